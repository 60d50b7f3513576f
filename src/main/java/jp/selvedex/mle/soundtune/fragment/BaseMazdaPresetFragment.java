/*
 * Lists MAZDA_PRESET tuning data as cars the user can pick to start a new car profile. setupViews
 * shows a spinner and starts a TuningDataLoader query. The loader answers through onSuccess or
 * onFailure, which narrow the list by region and preset type, fall back to presets stored on the
 * device when nothing is left, and then either fill the RecyclerView or show a sync-status alert.
 * Tapping a row, or the non-preset button, replaces the CarCreatingActivity container with the
 * next screen on the back stack. The close button and the system back press both pop that stack.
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

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarListArguments;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningData.PresetType;
import jp.selvedex.mle.soundtune.tuning.TuningDataListener;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;
import jp.selvedex.mle.soundtune.preset.provider.LocalPresetStore;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Instances come from newInstance, which goes through the MazdaPresetCarListFragment builder.
 */
@EFragment(R.layout.fragment_mazda_preset_car_list)
public class BaseMazdaPresetFragment extends Fragment
    implements TuningDataListener {
    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;
    @ViewById(R.id.closeButton)
    Button closeButton;
    @ViewById(R.id.nonPresetButton)
    Button nonPresetButton;
    @ViewById(R.id.firestore_database_loading)
    ProgressBar loadingBar;

    /**
     * The adapter calls this on a row tap. It opens CarProfileFragment for the chosen car with
     * car-profile arguments, and is ignored when the fragment has no activity.
     */
    private CarSelectedListener carSelectedListener = new CarSelectedListener() {
        @Override
        public void onCarSelected(final TuningData car) {
            FragmentActivity activity = getActivity();

            if(activity != null) {
                final CarProfileFragment fragment =
                        CarProfileFragment.newInstance(
                                CarListArguments.createCarProfile(R.string.add_new_car_button__d_e_q1000_a_m_z),
                                car);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding to the back stack is what lets back, or closePage on the next screen,
                // return to this list.
                transaction.replace(R.id.CarCreatingActivity, fragment)
                           .addToBackStack(null)
                           .commit();
            }
        }
    };

    /**
     * Private, so only this class and its nested adapter can implement or call it.
     */
    private interface CarSelectedListener {
        void onCarSelected(TuningData car);
    }

    // Presets stored on the device, used when the remote list is unavailable
    @NonNull
    private List<TuningData> getCars() {
        // Stays empty without a context; callers then treat it as "no presets".
        List<TuningData> cars = new ArrayList<>();

        Context context = this.getContext();
        if(context != null) {
            // Local presets get the same region filter as the queried list.
            cars = TuningDataLoader.filterByRegion(
                            LocalPresetStore.loadAll(context, TuningData.PresetType.MAZDA_PRESET),
                            context);
        }

        return cars;
    }

    // ============================================================================================
    // Lifecycle
    // ============================================================================================

    @AfterViews
    void setupViews() {
        // Stays visible until onSuccess or onFailure hides it.
        loadingBar.setVisibility(View.VISIBLE);
        // The loader reports back to this fragment through the TuningDataListener methods.
        TuningDataLoader loader = new TuningDataLoader(this);
        // The query already limits tuningDataType to the preset label, yet onSuccess still checks
        // each item's preset type.
        loader.fetch(loader.createQuery().
                whereEqualTo("tuningDataType", PresetType.MAZDA_PRESET.getLabel()));

        // Closing only pops the back stack; nothing is returned to the previous screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePage();
            }
        });

        // Skips preset selection: opens SelectSettingTypeFragment in the same container, on the
        // back stack.
        nonPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    final SelectSettingTypeFragment fragment =
                            SelectSettingTypeFragment.newInstance(R.string.add_new_car_button__d_e_q1000_a_m_z);
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.CarCreatingActivity, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
    }

    /**
     * The callback is tied to this fragment's lifecycle. It intercepts back only while the
     * fragment is started and goes away when it is destroyed.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ComponentActivity activity = this.getActivity();
        if(activity != null) {
            OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
            dispatcher.addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    closePage();
                }
            });
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // The superclass result is discarded; the list layout is always inflated here, unattached.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_mazda_preset_car_list, container, false);

        return view;
    }

    // ============================================================================================
    // TuningDataListener
    // ============================================================================================

    @Override
    public void onSuccess(List<TuningData> cars) {
        // A list that comes once the page has left its activity has no region to filter by.
        if (getContext() == null) {
            return;
        }
        // Example: three queried cars, region filter keeps two, one of which is not MAZDA_PRESET,
        // so one row is shown.
        List<TuningData> tuningDataList = new ArrayList<>();
        if(cars != null && cars.size() > 0) {
            // A null or empty result skips filtering and goes straight to the local fallback.
            cars = TuningDataLoader.filterByRegion(cars, getContext());

            for (TuningData car : cars) {
                if (car.getPresetType() == PresetType.MAZDA_PRESET) {
                    tuningDataList.add(car);
                }
            }
        }

        // Local presets are loaded only when the queried list ended up empty.
        if(tuningDataList.size() == 0) {
            tuningDataList = getCars();
        }

        // The view field may be null here, so the spinner is hidden only when present.
        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if(tuningDataList.size() == 0) {
            // An answer with nothing usable, local included, shows alert 516; onFailure with
            // nothing local shows 515.
            showNotice(NoticeType.TYPE_516);
        } else {
            showCars(tuningDataList);
        }
    }

    /**
     * Picks which sync-status alert showNotice displays.
     */
    enum NoticeType {
        TYPE_515,
        TYPE_516
    }

    private void showNotice(NoticeType type) {
        FragmentActivity activity = getActivity();
        // Without an activity no alert is shown.
        if(activity != null) {
            switch (type) {
                case TYPE_516:
                    AppDialogs.SyncStatusAlerts.showFirestoreError516(activity);
                    break;

                case TYPE_515:
                // Any unlisted type falls through to the 515 alert.
                default:
                    AppDialogs.SyncStatusAlerts.showFirestoreError515(activity);
                    break;
            }
        }
    }

    private void closePage() {
        // Pops the top entry of the manager holding this fragment, returning to the previous
        // screen.
        FragmentManager fragmentManager = getParentFragmentManager();
        if(fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    public static BaseMazdaPresetFragment newInstance() {
        return MazdaPresetCarListFragment.builder().build();
    }

    @Override
    public void onFailure() {
        // On failure only local presets are shown, still region-filtered by getCars.
        List<TuningData> cars = getCars();

        if(loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if(cars.size() == 0) {
            showNotice(NoticeType.TYPE_515);
        } else {
            showCars(cars);
        }
    }

    private void showCars(List<TuningData> tuningDataList) {
        // Each call sets a fresh adapter, replacing any earlier list; nothing happens when the
        // RecyclerView is absent.
        if(this.recyclerView != null) {
            PresetCarAdapter.PresetCarItems items =
                    new PresetCarAdapter.PresetCarItems(tuningDataList);
            recyclerView.setAdapter(new PresetCarAdapter(items.items, carSelectedListener));
        }
    }

    /**
     * Static, so it holds no fragment reference of its own; row taps reach the fragment only
     * through the listener passed in.
     */
    private static class PresetCarAdapter
            extends RecyclerView.Adapter<PresetCarAdapter.PresetCarViewHolder> {
        private final List<PresetCarItems.PresetCarItem> items;
        private final CarSelectedListener listener;

        @Override
        public int getItemCount() { return items.size(); }

        private PresetCarAdapter(List<PresetCarItems.PresetCarItem> items,
                                 CarSelectedListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull final PresetCarViewHolder holder,
                                     int position) {
            // holder.item is reassigned on every bind, and the click handler reads it at click
            // time, so a recycled row reports the car now shown.
            holder.item = items.get(position);
            final TuningData car = holder.item.car;

            Context context = holder.rootView.getContext();
            // Brand and model names go through getLocalizedString with the row's context before
            // display.
            String brandName = TuningDataLoader.getLocalizedString(car.getBrandName(), context);
            String modelName = TuningDataLoader.getLocalizedString(car.getCarModelName(), context);

            holder.brandText.setText(brandName);
            holder.modelText.setText(modelName);

            // A new click listener per bind replaces the one from the holder's previous position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onCarSelected(holder.item.car);
                    }
                }
            });
        }

        @NonNull
        @Override
        public PresetCarViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                               int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_mazda_preset_car_list_item, parent, false);
            return new PresetCarViewHolder(view);
        }

        /**
         * Keeps items in insertion order for display and also indexes them by id.
         */
        public static class PresetCarItems {
            public static class PresetCarItem {
                public final int id;
                public final TuningData car;

                PresetCarItem(TuningData car) {
                    // The id is the car's hashCode. Two cars with equal hashes share one map key,
                    // so the later replaces the earlier in itemsById while both stay in items.
                    this.id = car.hashCode();
                    this.car = car;
                }
            }

            final List<PresetCarItem> items = new ArrayList<>();
            final Map<Integer, PresetCarItem> itemsById = new HashMap<>();

            PresetCarItems(List<TuningData> cars) {
                // A null list yields no items and an empty adapter.
                if(cars != null) {
                    for (TuningData car : cars) {
                        addItem(new PresetCarItem(car));
                    }
                }
            }

            /**
             * Returns the new item's index; the third add returns 2.
             */
            public int addItem(PresetCarItem item) {
                items.add(item);
                itemsById.put(item.id, item);
                return items.size() - 1;
            }
        }

        /**
         * Inner class of the adapter; its text views are looked up once per holder, not on each
         * bind.
         */
        public class PresetCarViewHolder extends RecyclerView.ViewHolder {
            public PresetCarItems.PresetCarItem item;
            public final View rootView;
            public final TextView brandText;
            public final TextView modelText;

            private PresetCarViewHolder(final View view) {
                super(view);
                rootView = view;
                this.brandText = view.findViewById(R.id.brandText);
                this.modelText = view.findViewById(R.id.modelText);
            }

            @Override
            public String toString() {
                // Adds the shown model name to the default description, e.g. for logging.
                return super.toString() + " '" + modelText.getText() + "'";
            }
        }
    }
}
