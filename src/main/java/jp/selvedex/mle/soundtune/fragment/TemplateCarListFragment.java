/*
 * Shows a list of template car presets and opens a car profile page for the one the user picks.
 * setupViews starts a query for template-type tuning data, and the loader reports back through
 * onSuccess or onFailure. A successful result is filtered by region and preset type. Either path
 * falls back to locally stored templates when it has nothing, and an empty final result shows a
 * notice dialog instead of the list. A tap on a row goes through selectListener, which pushes a
 * profile page onto the back stack; the close button and the system back action both pop that
 * stack.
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

@EFragment(R.layout.fragment_template_car_list)
public class TemplateCarListFragment extends Fragment implements TuningDataListener {

    @FragmentArg
    protected int settingProcessorId;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.closeButton)
    Button closeButton;

    @ViewById(R.id.firestore_database_loading)
    ProgressBar loadingIndicator;

    /**
     * The activity is looked up at tap time, so a tap after the fragment has left its activity
     * does nothing. Otherwise the chosen preset and settingProcessorId go to a new
     * CarProfileFragment, and addToBackStack lets back or close return to this list.
     */
    private CarSelectListener selectListener = new CarSelectListener() {
        @Override
        public void onCarSelected(TuningData car) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Fragment myFragment = CarProfileFragment.newInstance(CarListArguments.createCarProfile(settingProcessorId), car);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.CarCreatingActivity, myFragment).addToBackStack(null).commit();
            }
        }
    };

    /**
     * Builds through the subclass, so the processor id travels in the argument bundle, which the
     * framework keeps when the fragment is recreated.
     */
    public static TemplateCarListFragment create(int processorId) {
        return SettingTemplateCarListFragment.newBuilder().setProcessorId(processorId).build();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ComponentActivity activity = getActivity();
        if (activity != null) {
            OnBackPressedDispatcher onBackPressedDispatcher = activity.getOnBackPressedDispatcher();
            // Enabled from the start, so every back action while this fragment is active runs
            // goBack instead of the default handling.
            OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    goBack();
                }
            };

            // Passing this fragment as the lifecycle owner ties the callback to the fragment's
            // lifecycle, so it stops intercepting back once the fragment is destroyed.
            onBackPressedDispatcher.addCallback(this, onBackPressedCallback);
        }
    }

    @Override
    public void onSuccess(List<TuningData> carList) {
        // A list that comes once the page has left its activity has no region to filter by.
        if (getContext() == null) {
            return;
        }
        List<TuningData> activeTemplates = new ArrayList<>();
        // Region filtering comes first, then the type check. For example, if three presets arrive,
        // the region filter keeps two, and one of those is a template, then one row is shown.
        if (carList != null && carList.size() > 0) {
            List<TuningData> templateList = TuningDataLoader.filterByRegion(carList, getContext());
            for (TuningData t : templateList){
                if (t.getPresetType() == TuningData.PresetType.TEMPLATE) {
                    activeTemplates.add(t);
                }
            }
        }
        // Remote results with no matching template fall back to local ones before any error is
        // decided.
        if (activeTemplates.size() == 0) {
            activeTemplates = loadLocalTemplates();
        }
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
        // An empty result after both sources shows the TYPE_516 notice, which keeps this case
        // apart from the TYPE_515 notice that onFailure uses.
        if (activeTemplates.size() == 0) {
            showError(BaseMazdaPresetFragment.NoticeType.TYPE_516);
        } else {
            showTemplates(activeTemplates);
        }
    }

    @Override
    public void onFailure() {
        // A failed fetch uses only the local store; with no context this yields an empty list, and
        // the error dialog then still needs an activity.
        List<TuningData> templates = loadLocalTemplates();

        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
        if (templates.size() == 0) {
            showError(BaseMazdaPresetFragment.NoticeType.TYPE_515);
        } else {
            showTemplates(templates);
        }
    }

    // Locally stored template presets; empty when no context is available.
    private List<TuningData> loadLocalTemplates() {
        List<TuningData> templates = new ArrayList<>();
        Context context = getContext();
        if (context != null) {
            // Loads only presets stored as templates, then applies the same region filter as
            // remote results.
            List<TuningData> all = LocalPresetStore.loadAll(context, TuningData.PresetType.TEMPLATE);
            templates = TuningDataLoader.filterByRegion(all, context);
        }
        return templates;
    }

    private void goBack() {
        // Pops the most recent back-stack entry of the manager that holds this fragment.
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    private void showTemplates(List<TuningData> templates) {
        // Results that arrive after onDestroyView find recyclerView null and are dropped.
        if (recyclerView != null) {
            TemplateCarAdapter.CarItemList carItemList = new TemplateCarAdapter.CarItemList(templates);
            // Each call replaces the adapter, and with it every row.
            recyclerView.setAdapter(new TemplateCarAdapter(carItemList.items, selectListener));
        }
    }

    private void showError(BaseMazdaPresetFragment.NoticeType error) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only TYPE_516 has its own dialog; every other notice type, including TYPE_515, shows
            // the 515 dialog.
            switch (error) {
                case TYPE_516:
                    AppDialogs.SyncStatusAlerts.showFirestoreError516(activity);
                    break;
                default:
                    AppDialogs.SyncStatusAlerts.showFirestoreError515(activity);
                    break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent's return value is discarded, and a fresh view is inflated from
        // fragment_template_car_list on each call.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_template_car_list, container, false);
    }

    @AfterViews
    void setupViews() {
        // loadingIndicator and closeButton must already be bound, because neither is checked for
        // null here. The indicator stays visible until onSuccess or onFailure hides it.
        loadingIndicator.setVisibility(View.VISIBLE);
        TuningDataLoader tuningDataLoader = new TuningDataLoader(this);
        // Restricts the query to documents whose "tuningDataType" equals the template label;
        // onSuccess still checks the preset type of each result.
        Query query = tuningDataLoader.createQuery().whereEqualTo("tuningDataType", TuningData.PresetType.TEMPLATE.getLabel());
        tuningDataLoader.fetch(query);

        // Close behaves like back and pops the fragment back stack.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Rows are fixed when the adapter is constructed; changing the list means building a new
     * adapter, as showTemplates does.
     */
    private static class TemplateCarAdapter extends RecyclerView.Adapter<TemplateCarAdapter.CarViewHolder> {

        private final List<CarItemList.CarItemEntry> items;
        private final CarSelectListener listener;

        private TemplateCarAdapter(final List<CarItemList.CarItemEntry> items, final CarSelectListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @Override
        @NonNull
        public TemplateCarAdapter.CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_template_car_list_item, parent, false);

            return new CarViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CarViewHolder holder, int position) {
            // The entry is stored on the holder, and the click handler below reads it from there
            // when the row is tapped.
            holder.item = items.get(position);
            TuningData tuning = holder.item.template;
            Context context = holder.itemView.getContext();

            // Brand and model names are localized with the row's own context before display.
            String brandName = TuningDataLoader.getLocalizedString(tuning.getBrandName(), context);
            String modelName = TuningDataLoader.getLocalizedString(tuning.getCarModelName(), context);
            holder.brandText.setText(brandName);
            holder.modelText.setText(modelName);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onCarSelected(holder.item.template);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class CarViewHolder extends RecyclerView.ViewHolder {
            private final TextView brandText;
            public final TextView modelText;
            /**
             * Holds the same view as the inherited itemView; the click listener is set on this
             * view.
             */
            public final View itemView;
            public CarItemList.CarItemEntry item;

            private CarViewHolder(final View view) {
                super(view);
                itemView = view;
                brandText = view.findViewById(R.id.brandText);
                modelText = view.findViewById(R.id.modelText);
            }

            @NonNull
            @Override
            public String toString() {
                // Appends the displayed model name, in quotes, to the default description.
                return super.toString() + " '" + modelText.getText() + "'";
            }
        }

        public static class CarItemList {
            final List<CarItemEntry> items = new ArrayList<>();
            /**
             * Keyed by each template's hashCode. Two templates with equal hashes both keep a row
             * in items, but the map holds only the one added later.
             */
            final Map<Integer, CarItemEntry> itemsById = new HashMap<>();

            CarItemList(List<TuningData> templates) {
                // A null list yields an empty adapter rather than an error.
                if (templates != null) {
                    for (TuningData t : templates) {
                        addItem(new CarItemEntry(t));
                    }
                }
            }

            public int addItem(final CarItemEntry entry) {
                items.add(entry);
                itemsById.put(entry.hash, entry);
                // Returns the new entry's position, for example 0 for the first entry added.
                return items.size() - 1;
            }

            public static class CarItemEntry {
                public final int hash;
                public final TuningData template;

                CarItemEntry(TuningData template) {
                    // The hash is taken once, when the entry is made, and serves as the itemsById
                    // key.
                    this.hash = template.hashCode();
                    this.template = template;
                }
            }
        }
    }

    private interface CarSelectListener {
        void onCarSelected(TuningData template);
    }
}
