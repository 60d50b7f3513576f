/*
 * Builds the library's root menu list and binds it to rows. MenuItemList reads an array resource
 * of string ids in order and drops the playground and tester entries unless PresetTables.autoApply
 * is set. The adapter shows each entry as an icon character, looked up by title resource, next to
 * the resolved title text. A row click is passed to the listener with the title resource id as the
 * type argument, which is how the receiver tells rows apart.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

public class LibraryMenuAdapter extends RecyclerView.Adapter<LibraryMenuAdapter.MenuItemViewHolder> {

    /**
     * Kept as passed in and read on every count and bind, so it must stay in step with what the
     * RecyclerView was last told.
     */
    private final List<MenuItemList.MenuEntry> items;
    /**
     * May be null; the click handler checks it before each call, so rows still bind without a
     * listener.
     */
    private final LibraryBrowserListener clickListener;

    public LibraryMenuAdapter(List<MenuItemList.MenuEntry> items,
                              LibraryBrowserListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_library_menu_item, parent, false);
        return new MenuItemViewHolder(view);
    }

    /**
     * Maps a title string resource id to the character drawn in the icon view. A title with no key
     * here makes get return null, and that null is what the icon's setText receives.
     */
    private static final Map<Integer, String> iconCodes = new HashMap<Integer, String>(){{
        put(R.string.library_songs, "\ue914");
        put(R.string.library_artists, "\ue918");
        put(R.string.library_albums, "\ue917");
        put(R.string.library_playlists, "\ue916");
    }};

    @Override
    public void onBindViewHolder(final MenuItemViewHolder holder, int position) {
        // The entry is stored on the holder and read only when clicked, so a recycled holder
        // reports the entry it was last bound to.
        holder.item = items.get(position);
        holder.icon.setText(iconCodes.get(holder.item.titleRes));
        holder.label.setText(holder.itemView.getContext().getResources().getString(holder.item.titleRes));
        // Playground and tester rows have no icon character in iconCodes, so their icon view is
        // hidden.
        switch (holder.item.titleRes) {
            case R.string.library_menu_playground:
            case R.string.library_menu_tester:
                holder.icon.setVisibility(View.GONE);
                break;
            default: break;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The id argument is always 0 and the path empty; the fragment's forwarding
                    // listener replaces the id with its own position, so only the title resource
                    // id identifies the row.
                    clickListener.onItemClick(0, holder.item.titleRes, "", null);
                }
            }
        });
    }

    public class MenuItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final SymbolButton icon;
        public final TextView label;
        public MenuItemList.MenuEntry item;

        public MenuItemViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.icon = itemView.findViewById(R.id.imageView);
            this.label = itemView.findViewById(R.id.contentText);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + label.getText() + "'";
        }
    }

    public static class MenuItemList {

        /**
         * A non-static inner class, so an entry needs an enclosing MenuItemList; the list's
         * constructor always passes 0 for iconRes.
         */
        public class MenuEntry {
            public final int titleRes;
            final int iconRes;

            MenuEntry(@StringRes int titleRes, @DrawableRes int iconRes) {
                this.titleRes = titleRes;
                this.iconRes = iconRes;
            }
        }

        final List<MenuEntry> items = new ArrayList<>();
        /**
         * Keyed by title resource id; a title listed twice keeps both entries in items, but only
         * the later one here.
         */
        final Map<Integer, MenuEntry> itemsById = new HashMap<>();

        MenuItemList(Context context) {
            final TypedArray menuItems = context.getResources().obtainTypedArray(R.array.library_menu_items);
            for (int i = 0; i < menuItems.length(); i ++) {
                // An element that is not a resource reference yields 0, which falls to the default
                // case and is still added.
                final int element = menuItems.getResourceId(i, 0);
                switch (element) {
                    case R.string.library_menu_playground:
                    case R.string.library_menu_tester:
                        // continue skips addItem, so these two entries are left out entirely
                        // rather than hidden.
                        if (!PresetTables.autoApply) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                addItem(new MenuEntry(element, 0));
            }
            // Recycled only after the loop; the TypedArray must not be read after this call.
            menuItems.recycle();
        }

        private void addItem(MenuEntry item) {
            items.add(item);
            itemsById.put(item.titleRes, item);
        }
    }
}
