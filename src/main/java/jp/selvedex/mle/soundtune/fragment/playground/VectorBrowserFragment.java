/*
 * Lists a fixed set of drawables in a RecyclerView, one row per drawable showing its name and
 * image. Tapping a row opens PlaygroundVectorDetailDialogFragment with that image as a shared
 * element. drawableNames sets the entries and their order, and VectorItemList turns it into items.
 * VectorBrowserAdapter binds each item and gives its image the transition name vector plus the row
 * position. A tap goes from the row through OnItemClickListener back to this fragment, which shows
 * the dialog in a transaction carrying that shared element. viewMode arrives as a fragment
 * argument and is passed to the adapter, and the host must implement LibraryBrowserListener.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_vector_browser)
public class VectorBrowserFragment extends Fragment {
    /**
     * A LinkedHashMap keeps insertion order, which becomes the row order; the anonymous subclass
     * fills it in its instance initialiser. Each display name is written by hand next to its
     * resource id, so the two must be kept in step.
     */
    private static final Map<Integer, String> drawableNames = new LinkedHashMap<Integer, String>() {{
        put(R.drawable.calibration_center_circle, "calibration_center_circle");
        put(R.drawable.calibration_circle_bg, "calibration_circle_bg");
        put(R.drawable.calibration_gear_ring, "calibration_gear_ring");
        put(R.drawable.calibration_sight_lockon, "calibration_sight_lockon");
        put(R.drawable.calibration_sight_ring_large, "calibration_sight_ring_large");
        put(R.drawable.calibration_sight_ring_small, "calibration_sight_ring_small");
        put(R.drawable.car_type_asegment, "car_type_asegment");
        put(R.drawable.car_type_bsegment, "car_type_bsegment");
        put(R.drawable.car_type_csegment, "car_type_csegment");
        put(R.drawable.car_type_dsegment, "car_type_dsegment");
        put(R.drawable.car_type_esegment, "car_type_esegment");
        put(R.drawable.car_type_truck, "car_type_truck");
        put(R.drawable.car_type_van, "car_type_van");
        put(R.drawable.car_wirframe, "car_wirframe");
        put(R.drawable.handle, "handle");
        put(R.drawable.level_bar_18, "level_bar_18");
        put(R.drawable.level_bar_35, "level_bar_35");
        put(R.drawable.level_bar_35_frame, "level_bar_35_frame");
        put(R.drawable.point_arrow_down, "point_arrow_down");
        put(R.drawable.point_arrow_left, "point_arrow_left");
        put(R.drawable.pointer, "pointer");
        put(R.drawable.seat, "seat");
        put(R.drawable.seat_pair, "seat_pair");
        put(R.drawable.speaker_high, "speaker_high");
        put(R.drawable.speaker_low, "speaker_low");
        put(R.drawable.speaker_mid, "speaker_mid");
        put(R.drawable.speaker_normal, "speaker_normal");
        put(R.drawable.todoroki_hud_core0, "todoroki_hud_core0");
        put(R.drawable.todoroki_hud_core1, "todoroki_hud_core1");
        put(R.drawable.todoroki_hud_core2, "todoroki_hud_core2");
        put(R.drawable.todoroki_hud_core3, "todoroki_hud_core3");
        put(R.drawable.todoroki_hud_core4, "todoroki_hud_core4");
        put(R.drawable.todoroki_hud_core5, "todoroki_hud_core5");
        put(R.drawable.todoroki_hud_core6, "todoroki_hud_core6");
        put(R.drawable.todoroki_hud_level_guide, "todoroki_hud_level_guide");
        put(R.drawable.todoroki_hud_level_mask, "todoroki_hud_level_mask");
    }};

    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null.
     */
    LibraryBrowserListener activityListener;

    /**
     * Builds the dialog from the drawable id and the tapped image's transition name. It then
     * registers the image as a shared element under that same name, so both sides of the
     * transition use one name.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int drawableId, String name, View view) {
            PlaygroundVectorDetailDialogFragment dialogFragment = PlaygroundVectorDetailDialogFragment
                    .newInstance(drawableId, view.getTransitionName());

            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.addSharedElement(view, view.getTransitionName());
            // Showing the dialog through the prepared transaction commits it together with the
            // shared-element mapping.
            dialogFragment.show(transaction, dialogFragment.getTag());
        }
    };

    /**
     * Read from the fragment arguments and handed to the adapter unchanged.
     */
    @FragmentArg
    int viewMode;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @AfterViews
    void setupRecyclerView() {
        if (null != activityListener) {
            // The toolbar is configured only while a host is attached.
            activityListener.configureToolbar(null, "Vector Browser", true);
        }

        // Set the adapter
        if (null != recyclerView) {
            // Setup is skipped when the layout has no recyclerView.
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Builds a new item list on each call, in drawableNames order.
            VectorBrowserAdapter.VectorItemList itemList = new VectorBrowserAdapter.VectorItemList(drawableNames);
            recyclerView.setAdapter(new VectorBrowserAdapter(viewMode, itemList.items, itemClickListener));
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host without LibraryBrowserListener fails at once with a RuntimeException.
        if (context instanceof LibraryBrowserListener) {
            activityListener = (LibraryBrowserListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentTransitionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning null leaves inflation to the fragment's binder class. The options menu is
        // enabled so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached host.
        activityListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            // Home asks the host to navigate; with no host attached it falls back to the default
            // handling.
            case android.R.id.home:
                if (null != activityListener) {
                    activityListener.onNavigationRequested();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over a fixed item list, inflating the same row layout for every position.
     */
    public static class VectorBrowserAdapter extends RecyclerView.Adapter<VectorBrowserAdapter.ItemViewHolder> {

        /**
         * The list is kept as passed in rather than copied, so getItemCount and binding follow it
         * directly.
         */
        private final List<VectorItemList.VectorItem> items;
        private final OnItemClickListener listener;
        private int viewMode;

        public VectorBrowserAdapter(int viewMode, List<VectorItemList.VectorItem> items, OnItemClickListener listener) {
            this.items = items;
            this.listener = listener;
            this.viewMode = viewMode;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.playground_vector_browser_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // The holder keeps its current item, so a click reads whatever item the latest rebind
            // set.
            holder.item = items.get(position);
            holder.titleView.setText(holder.item.name);
            holder.iconView.setImageResource(holder.item.drawableId);
            // Each position gets its own name; row 3 becomes vector3, which keeps the shared
            // element between list and dialog unambiguous.
            holder.iconView.setTransitionName(String.format(Locale.ENGLISH, "vector%d", position));

            // A new listener is set on every bind. It reads holder.item when clicked, not when
            // bound.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener, taps do nothing.
                    if (null != listener) {
                        listener.onItemClick(holder.item.drawableId, holder.item.name, holder.iconView);
                    }
                }
            });
        }

        /**
         * Looks up the title and image views once when the holder is created, so binding reuses
         * them.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView titleView;
            public final ImageView iconView;
            public VectorItemList.VectorItem item;

            public ItemViewHolder(View view) {
                super(view);
                rootView = view;
                titleView = view.findViewById(R.id.contentText);
                iconView = view.findViewById(R.id.imageView);
            }

            @Override
            public String toString() {
                // Appends the current title text to the default string for easier identification.
                return super.toString() + " '" + titleView.getText() + "'";
            }
        }

        /**
         * Turns a map of drawable id to name into a list, following the map's iteration order.
         */
        public static class VectorItemList {
            final List<VectorItem> items = new ArrayList<>();

            VectorItemList(Map<Integer, String> drawables) {
                for (Map.Entry<Integer, String> drawable : drawables.entrySet()) {
                    items.add(new VectorItem(drawable.getKey(), drawable.getValue()));
                }
            }

            /**
             * Fixed pair of a drawable id and its display name; as an inner class, each item
             * belongs to a list instance.
             */
            public class VectorItem {
                public final int drawableId;
                public final String name;

                VectorItem(int id, String name) {
                    this.drawableId = id;
                    this.name = name;
                }
            }
        }
    }

    /**
     * Called when a row is tapped, with the drawable id, its name and the tapped image view, which
     * serves as the shared element.
     */
    public interface OnItemClickListener {
        void onItemClick(int drawableId, String name, View view);
    }
}
