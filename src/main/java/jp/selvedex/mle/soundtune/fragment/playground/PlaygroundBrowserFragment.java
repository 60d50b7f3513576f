/*
 * Shows a scrolling list of titled rows for one playground menu and passes row taps to a listener.
 * In initViews, the integer menuType picks both the toolbar title and an id-to-title map. The map
 * is copied into ItemList entries, and PlaygroundBrowserAdapter binds each entry to a row.
 * onAttach must run before initViews because it stores two listeners: the host activity gets
 * toolbar setup and Up navigation, and the parent fragment gets row clicks. onDetach clears both
 * fields, after which the toolbar and Up handling in this class skip the activity callbacks.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * The annotation names playground_browser as the layout. onCreateView here returns null, so a
 * subclass such as PlaygroundBrowserIdFragment inflates that layout and binds the toolbar and
 * recyclerView fields.
 */
@EFragment(R.layout.playground_browser)
public class PlaygroundBrowserFragment extends Fragment{

    /**
     * Chooses the title and the row map in initViews. Values 0 to 4 select the playground menu
     * tables, and the two string resource ids in the switch are also accepted. Any other value
     * leaves both title and titles null.
     */
    @FragmentArg
    int menuType;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    // アクティビティトランジションリスナー
    LibraryBrowserListener activityListener;
    /**
     * Parent fragment that receives row clicks through the adapter. It is set in onAttach, next to
     * the activity listener.
     */
    LibraryBrowserListener parentListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement LibraryBrowserListener; any other host fails attachment
        // with a RuntimeException.
        if (context instanceof LibraryBrowserListener) {
            activityListener = (LibraryBrowserListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
        }

        // Row clicks go to the enclosing fragment, so this fragment must be nested inside a
        // fragment that implements the listener.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LibraryBrowserListener) {
            parentListener = (LibraryBrowserListener) parentFragment;
        } else {
            throw new RuntimeException(parentFragment.toString() + " must implement IFragmentTransitionListener");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping both references lets the detached host be released. Later toolbar and Up
        // handling see null and do nothing.
        activityListener = null;
        parentListener = null;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Lets onOptionsItemSelected receive the toolbar's home item. Returning null leaves
        // inflation to the subclass, which inflates playground_browser when the base returns null.
        setHasOptionsMenu(true);

        return null;

    }

    /**
     * Runs once the views are bound, so menuType must already be read from the arguments. Example:
     * menuType 2 gives the title stored under key 2 of menuTitles and uses inAppBillingTitles as
     * the rows.
     */
    @AfterViews
    void initViews() {

        // タイトル文字列を取得
        String title = null;
        Map<Integer, String> titles = null;
        switch (menuType) {
            case 0:
                title = PlaygroundMenuFragment.menuTitles.get(menuType);
                titles = PlaygroundMenuFragment.uiTitles;
                break;
            case 1:
                title = PlaygroundMenuFragment.menuTitles.get(menuType);
                titles = PlaygroundMenuFragment.communicationTitles;
                break;
            case 2:
                title = PlaygroundMenuFragment.menuTitles.get(menuType);
                titles = PlaygroundMenuFragment.inAppBillingTitles;
                break;
            case 3:
                title = PlaygroundMenuFragment.menuTitles.get(menuType);
                titles = PlaygroundMenuFragment.demoTitles;
                break;
            // Case 4 takes both the rows and the title from PlaygroundFragment.titles, with the
            // title looked up under key 4.
            case 4:
                String separate = PlaygroundMenuFragment.menuTitles.get(menuType);
                titles = PlaygroundFragment.titles;
                title = titles.get(menuType);
                break;
            // The playground menu resource id shows its own string as the title and lists the
            // top-level menuTitles, so this screen can act as the menu's root.
            case R.string.library_menu_playground:
                title = getString(menuType);
                titles = PlaygroundMenuFragment.menuTitles;
                break;
            // For the tester id, the title comes from PlaygroundFragment.titles with the resource
            // id itself as the key.
            case R.string.library_menu_tester:
                titles = PlaygroundFragment.titles;
                title = titles.get(menuType);
                break;
        }

        // The listener is null once detached; the toolbar is then left as it is.
        if(activityListener != null) {
            activityListener.configureToolbar(toolbar, title, true);
        }

        if (recyclerView != null) {
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Rows follow the map's iteration order, so the order on screen depends on the Map
            // type behind each titles table.
            PlaygroundBrowserAdapter.ItemList items = new PlaygroundBrowserAdapter.ItemList(titles);
            // The adapter gets menuType and the parent listener, so every click reports which menu
            // it came from.
            recyclerView.setAdapter(new PlaygroundBrowserAdapter(menuType, items.items, parentListener));

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is consumed, and only while attached; everything else goes to the
        // default handling.
        if (id == android.R.id.home) {
            if (activityListener != null) {
                activityListener.onNavigationRequested();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * RecyclerViewの独自アダプター
     */
    public static class PlaygroundBrowserAdapter
            extends RecyclerView.Adapter<PlaygroundBrowserAdapter.ItemViewHolder> {

        private int menuType;
        private final List<ItemList.Item> items;
        private final LibraryBrowserListener listener;

        public PlaygroundBrowserAdapter(int menuType, List<ItemList.Item> items, LibraryBrowserListener listener) {
            this.items = items;
            this.listener = listener;
            this.menuType = menuType;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playground_browser_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // The bound item is kept on the holder so the click handler reads it at tap time.
            holder.item = items.get(position);
            holder.contentText.setText(items.get(position).text);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click reports menuType, the entry's map key as the id, an empty identifier
                    // and null as the last argument. With no listener, nothing happens.
                    if (null != listener) {
                        String identifier = "";
                        listener.onItemClick(menuType, holder.item.id, identifier, null);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * RecyclerViewのデータ保持
         */
        public static class ItemList {

            /***
             * アイテム
             */
            public class Item {
                /**
                 * Map key of the entry; it is passed back as the id on click.
                 */
                public final int id;
                public final String text;

                Item(int id, String text) {
                    this.id = id;
                    this.text = text;
                }
            }

            final List<Item> items = new ArrayList<>();

            /**
             * Copies each map entry into an Item in iteration order; an empty map gives no rows.
             * Item is an inner class, so Items are created only through an ItemList instance like
             * this one.
             */
            ItemList(Map<Integer, String> titles) {
                for (Map.Entry<Integer, String> entry : titles.entrySet()) {
                    Integer id = entry.getKey();
                    String text = entry.getValue();
                    items.add(new Item(id, text));
                }
            }
        }

        /**
         * RecyclerViewの独自ViewHolder
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ItemList.Item item;
            public final View root;
            public final TextView contentText;

            /**
             * Looks up contentText once per holder, so binding only has to set its text.
             */
            public ItemViewHolder(View view) {
                super(view);
                root = view;
                contentText = view.findViewById(R.id.contentText);
            }

            @Override
            public String toString() {
                // Appends the shown text so the holder can be told apart in logs.
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }
    }

}
