/*
 * Shows a list of general car presets. Once views are bound, it shows a progress bar and has
 * TuningDataLoader fetch presets whose tuningDataType equals the general preset label, with this
 * fragment as the listener. onSuccess keeps region-filtered general presets and falls back to
 * LocalPresetStore when none remain, while onFailure goes straight to that local store. Both paths
 * hide the bar, then either fill the RecyclerView or show a Firestore error dialog (TYPE_516 after
 * success, TYPE_515 after failure). Tapping a row replaces the CarCreatingActivity container with
 * a CarProfileFragment on the back stack, and the Close button and system back both pop the parent
 * back stack.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarListArguments;
import jp.selvedex.mle.soundtune.preset.provider.LocalPresetStore;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningDataListener;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * Car list page for general presets.
 */ 
@EFragment(R.layout.fragment_general_preset_car_list)
public class GeneralPresetCarListFragment extends Fragment
        implements TuningDataListener
{
    /**
     * Filled in by the annotation framework after the layout is inflated; may be null before then
     * or if the layout lacks the id.
     */
    @Nullable
    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @Nullable
    @ViewById(R.id.closeButton)
    Button closeButton;

    @Nullable
    @ViewById(R.id.firestore_database_loading)
    ProgressBar loadingBar;

    /**
     * Passed on to CarProfileFragment through CarListArguments.createCarProfile when a preset is
     * chosen.
     */
    @FragmentArg
    protected int listType;

    /**
     * Callback used by {@link PresetAdapter} when a listed preset is clicked.
     */
    private interface CarSelectListener {
        /** Opens car creating page for this car preset */
        void onCarSelected(TuningData tuningData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates the same layout named in @EFragment; attachToRoot is false because the
        // container attaches the view itself.
        View v = inflater.inflate(R.layout.fragment_general_preset_car_list, container, false);

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Registered with this fragment as lifecycle owner, so the callback is active only
            // while the fragment is at least started and is removed when it is destroyed; being
            // enabled, it takes back presses ahead of the activity's default handling.
            activity.getOnBackPressedDispatcher().addCallback(this,
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            closeFragment();
                        }
                    });
        }
    }

    /**
     * Creates a new instance of this fragment.
     *
     */
    public static GeneralPresetCarListFragment newInstance(int listType) {
        // Built through PresetCarListFragment's builder, which receives listType as the setting
        // processor id.
        return PresetCarListFragment.builder()
                .setSettingProcessorId(listType)
                .build();
    }

    /**
     * Starts loading the general presets and sets up the close button.
     */
    @AfterViews
    void loadPresetsFromServer() {
        loadingBar.setVisibility(View.VISIBLE);

        TuningDataLoader loader = new TuningDataLoader(this);
        // Only documents whose tuningDataType field equals the GENERAL_PRESET label are requested;
        // results come back through onSuccess or onFailure on this fragment.
        Query query = loader.createQuery()
                .whereEqualTo("tuningDataType", TuningData.PresetType.GENERAL_PRESET.getLabel());
        loader.fetch(query);

        // Exits this car list by clicking 'Close' button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    /**
     * Local fallback: reads the stored general presets and applies the same region filter used for
     * server data; without a context it returns an empty list.
     */
    private List<TuningData> loadGeneralPresets() {
        List<TuningData> generalPresets = new ArrayList<>();
        Context context = getContext();
        if (context != null) {
            List<TuningData> presets = LocalPresetStore.loadAll(context,
                    TuningData.PresetType.GENERAL_PRESET);
            return TuningDataLoader.filterByRegion(presets, context);
        }

        return generalPresets;
    }

    /**
     * Close the car list.
     */
    private void closeFragment() {
        // Popping removes this list only if it was added with addToBackStack; with an empty stack
        // nothing is popped.
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Shows the car list.
     */
    private void showPresets(List<TuningData> filteredPresets) {
        // Views that are not bound mean the loaded presets are dropped without display.
        if (recyclerView == null) {
            return;
        }

        // Each preset is wrapped in a PresetItem; the adapter receives only the ordered item list.
        PresetAdapter.PresetList list = new PresetAdapter.PresetList(filteredPresets);
        PresetAdapter adapter = new PresetAdapter(list.items, carSelectListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Implement callback function when users select a car preset in the list,
     * navigate to the car creating page.
     */
    private CarSelectListener carSelectListener = new CarSelectListener() {
        @Override
        public void onCarSelected(TuningData tuningData) {
            // A detached fragment ignores the tap, since the transaction needs the activity's
            // fragment manager.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // listType reaches the profile page through CarListArguments together with the
                // chosen preset.
                CarProfileFragment newFragment =
                        CarProfileFragment.newInstance(
                                CarListArguments.createCarProfile(listType),
                                tuningData
                        );

                // Uses the activity's support manager, whereas closeFragment pops the parent
                // manager's stack.
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager
                        .beginTransaction()
                        // Replace the content of CarCreatingActivity with this fragment,
                        .replace(R.id.CarCreatingActivity, newFragment);

                // Add the transaction to the back stack so users can return back with system back navigation button.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    };

    /**
     * Callback called when the tuning data has been loaded.
     */
    @Override
    public void onSuccess(List<TuningData> tuningData) {
        // A list that comes once the page has left its activity has no region to filter by.
        if (getContext() == null) {
            return;
        }
        List<TuningData> filteredPresets = new ArrayList<>();

        // Keeps presets that pass the region filter and whose type is GENERAL_PRESET. For example,
        // five results with three in region and two of those general give a list of two, so a
        // result holding only other types counts as empty.
        if (tuningData != null && tuningData.size() > 0) {
            List<TuningData> presets = TuningDataLoader.filterByRegion(tuningData, getContext());
            for (TuningData preset : presets) {
                if (preset.getPresetType() == TuningData.PresetType.GENERAL_PRESET) {
                    filteredPresets.add(preset);
                }
            }
        }

        // An empty server result, or one fully filtered out, falls back to locally stored presets.
        if (filteredPresets.size() == 0) {
            filteredPresets = loadGeneralPresets();
        }


        // The bar is hidden only after the local fallback has run, so it stays visible during that
        // read.
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        // Empty even after the fallback: the TYPE_516 dialog is shown and the RecyclerView gets no
        // new adapter.
        if (filteredPresets.size() == 0) {
            // show Firebase error message
            showErrorMessage(BaseMazdaPresetFragment.NoticeType.TYPE_516);
        } else {
            showPresets(filteredPresets);
        }
    }

    /**
     * Callback called when loading the tuning data failed.
     */
    @Override
    public void onFailure() {
        // On failure no server data exists, so only local presets are tried.
        List<TuningData> filteredPresets = loadGeneralPresets();
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }


        // No local presets either: the TYPE_515 dialog is shown instead of the list.
        if (filteredPresets.size() == 0) {
            // show Firebase error message
            showErrorMessage(BaseMazdaPresetFragment.NoticeType.TYPE_515);
        } else {


            showPresets(filteredPresets);
        }
    }

    private void showErrorMessage(BaseMazdaPresetFragment.NoticeType errorType) {
        FragmentActivity activity = getActivity();
        // Without an activity no dialog can be shown, so the error is dropped silently.
        if (activity == null) {
            return;
        }

        // Any type other than TYPE_516 falls through to the 515 dialog.
        switch (errorType) {
            case TYPE_516:
                AppDialogs.SyncStatusAlerts.showFirestoreError516(activity);
                break;

            case TYPE_515:
            default:
                AppDialogs.SyncStatusAlerts.showFirestoreError515(activity);
                break;
        }
    }

    /**
     * Adapter class populates rows for list based on updates.
     * Methods are called when {@link RecyclerView#setAdapter(RecyclerView.Adapter)} is set.
     */
    private static class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.CarViewHolder> {
        private final CarSelectListener listener;
        private final List<PresetList.PresetItem> items;

        /**
         * Initializes the adapter with the preset items and the click listener.
         */
        private PresetAdapter(List<PresetList.PresetItem> items,
                              CarSelectListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_general_preset_car_list_item, parent, false);
            return new CarViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CarViewHolder holder, int position) {
            // The item is stored on the holder, and the click listener reads holder.item at click
            // time, so a tap always reports the preset currently bound to that row.
            holder.item = items.get(position);
            TuningData preset = holder.item.preset;

            Context context = holder.rootView.getContext();
            // Brand and model names are localized through TuningDataLoader with the row's context
            // before display.
            String brand = TuningDataLoader.getLocalizedString(preset.getBrandName(), context);
            String model = TuningDataLoader.getLocalizedString(preset.getCarModelName(), context);

            holder.brandText.setText(brand);
            holder.modelText.setText(model);

            // A fresh listener is set on every bind, replacing the one from the row's previous
            // position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegate the click event to the onCarSelected function
                    if (listener != null) {
                        listener.onCarSelected(holder.item.preset);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count is the size of the list handed in at construction; the adapter never
            // changes it.
            return items.size();
        }

        /**
         * Inner class holding the views and data bound to each car item of the {@link RecyclerView}.
         */
        public class CarViewHolder extends RecyclerView.ViewHolder {
            /** Whole model row view */
            public final View rootView;

            /** Brand TextView reference */
            private final TextView brandText;

            /** Model TextView reference */
            public final TextView modelText;

            public PresetList.PresetItem item;

            private CarViewHolder(View view) {
                super(view);
                rootView = view;
                brandText = view.findViewById(R.id.brandText);
                modelText = view.findViewById(R.id.modelText);
            }

            @Override
            public String toString() {
                // Appends the model text in quotes to the default holder description.
                return super.toString() + " '" + modelText.getText() + "'";
            }
        }

        public static class PresetList {
            final List<PresetItem> items = new ArrayList<>();
            /**
             * Keyed by each preset's hashCode; presets with equal hash codes overwrite each other
             * here while both remain in items.
             */
            final Map<Integer, PresetItem> itemsById = new HashMap<>();

            PresetList(List<TuningData> presets) {
                if (presets != null) {
                    for (TuningData preset : presets) {
                        addItem(new PresetItem(preset));
                    }
                }
            }

            public int addItem(PresetItem item) {
                items.add(item);
                itemsById.put(item.key, item);
                // Returns the new item's index: adding to a list of three items returns 3.
                return items.size() - 1;
            }

            public static class PresetItem {
                public final int key;
                public final TuningData preset;

                PresetItem(TuningData preset) {
                    // A null preset throws NullPointerException here, so the list passed to
                    // PresetList must hold no null entries.
                    this.key = preset.hashCode();
                    this.preset = preset;
                }
            }
        }
    }
}
