/*
 * Chooses how a new setting is started: from a general preset, from a template or from scratch,
 * shown as numbered tabs in a ViewPager2. onStart either reuses the static pageTypes list or shows
 * the loading bar and fetches remote tuning data, with this fragment as the listener. onSuccess
 * and onFailure both lead to showSettingTypes, which merges the result with local presets and
 * refills pageTypes. It then either sets up the pager or, when no presets exist, goes straight to
 * the car profile screen. Each page reports a choice through onTypeSelected, which opens the
 * matching list or profile fragment.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarListArguments;
import jp.selvedex.mle.soundtune.preset.provider.LocalPresetStore;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningDataListener;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_select_setting_type)
public class SelectSettingTypeFragment extends Fragment implements SelectSettingTypeFragment2.OnSettingTypeSelectedListener, TuningDataListener {
    /**
     * Page codes: 0 for general presets, 1 for templates, 2 for a new profile. The list is static,
     * so it is shared with the adapter and outlives this instance. It is either empty or holds at
     * least two entries, because 2 is appended whenever 0 or 1 is present.
     */
    private static ArrayList<Integer> pageTypes = new ArrayList();
    @FragmentArg
    protected int settingTypeId;
    @ViewById(R.id.header)
    ConstraintLayout headerLayout;
    @ViewById(R.id.bodyBackground)
    ConstraintLayout bodyBackgroundLayout;
    @ViewById(R.id.body)
    ConstraintLayout bodyLayout;
    @ViewById(R.id.firestore_database_loading)
    ProgressBar loadingBar;
    @ViewById(R.id.tabLayout)
    TabLayout tabLayout;
    @ViewById(R.id.viewPager)
    ViewPager2 viewPager;
    /**
     * Page to restore in setupViewPager; captured from the pager in onStop.
     */
    private int savedPageIndex = 0;

    @NonNull
    private List<TuningData> loadSettingTypes() {
        List<TuningData> types = new ArrayList<>();

        Context context = getContext();
        if (context != null) {
            List<TuningData> presets = new ArrayList<>();
            presets.addAll(LocalPresetStore.loadAll(context, TuningData.PresetType.GENERAL_PRESET));
            presets.addAll(LocalPresetStore.loadAll(context, TuningData.PresetType.TEMPLATE));

            types = TuningDataLoader.filterByRegion(presets, context);
        }

        return types;
    }

    /**
     * Shared by the back callback and the close button; popping returns to whatever screen added
     * this one.
     */
    private void goBack() {
        FragmentManager fragManager = getParentFragmentManager();
        if (fragManager != null) {
            fragManager.popBackStack();
        }
    }

    /**
     * Replaces this screen without adding to the back stack, so Back does not return to the empty
     * chooser.
     */
    private void openSettingsFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CarProfileFragment fragment = CarProfileFragment.newInstance(CarListArguments.createCarProfile(settingTypeId), null);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.CarCreatingActivity,fragment).commit();
        }
    }

    private void setupViewPager() {
        Activity activity = getActivity();
        if (activity != null) {
            headerLayout.setVisibility(View.VISIBLE);
            bodyBackgroundLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);

            // The close button lives in the activity's layout, not in this fragment's, and is cast
            // to TextView; each call sets its listener again.
            View closeText = activity.findViewById(R.id.closeButton);
            ((TextView) closeText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });

            viewPager.setAdapter(new SettingTypePagerAdapter(this));
            // Keeps every page alive; since pageTypes holds at least two entries whenever this
            // runs, the limit is at least 1.
            viewPager.setOffscreenPageLimit(pageTypes.size()-1);

            viewPager.setPageTransformer(new ViewPager2.PageTransformer() {
                @Override
                public void transformPage(@NonNull View view, float pos) {
                    // Shifts each page against its scroll offset by 15% of the pager width: with a
                    // width of 1000, a page at position 1 moves by -150 px, pulling neighbouring
                    // pages toward the centre.
                    view.setTranslationX(pos * (float) (viewPager.getWidth() * -1.0F * 0.15));
                }
            });

            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    // Tabs are labelled by one-based position, so position 0 shows 1.
                    String text = String.valueOf(position+1);
                    tab.setText(text);
                }
            }).attach();
            // Restores the page saved in onStop without animation; on first show this is page 0.
            viewPager.setCurrentItem(savedPageIndex, false);
        }
    }

    @Override
    public void onFailure() {
        // A result that comes once the view is gone or the state is saved is dropped: onStart
        // loads again.
        if (getView() == null || isStateSaved()) {
            return;
        }
        // A failed fetch still shows whatever local presets exist.
        showSettingTypes(null);
    }

    @Override
    public void onTypeSelected(int type, int page) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // 表示中のページ以外からのイベントは無視する
            if (page != viewPager.getCurrentItem()) {
                return;
            }

            // Codes match those in pageTypes, and any other value is ignored; each target is added
            // to the back stack so that Back returns here.
            if (type == 0) {
                Fragment frag = GeneralPresetCarListFragment.newInstance(settingTypeId);
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.CarCreatingActivity, frag).addToBackStack(null).commit();
            } else if (type == 1) {
                Fragment frag = TemplateCarListFragment.create(settingTypeId);
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.CarCreatingActivity, frag).addToBackStack(null).commit();
            } else if (type == 2) {
                Fragment frag = CarProfileFragment.newInstance(CarListArguments.createCarProfile(settingTypeId), null);
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.CarCreatingActivity, frag).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ComponentActivity activity = getActivity();
        if (activity != null) {
            // Tied to this fragment's lifecycle, so the callback is removed when the fragment is
            // destroyed and intercepts Back only while the fragment is at least started.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    goBack();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_setting_type, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A filled pageTypes skips fetching, so data loaded by an earlier instance is reused.
        if (pageTypes.size() > 0) {
            setupViewPager();
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            // The loader reports back through onSuccess or onFailure on this fragment.
            TuningDataLoader loader = new TuningDataLoader(this);
            loader.fetch(loader.createQuery());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved so that a restart, which rebuilds the adapter in onStart, lands on the same page.
        savedPageIndex = viewPager.getCurrentItem();
    }

    public static SelectSettingTypeFragment newInstance(int settingTypeId) {
        // Builds the ProcessorSettingTypeFragment subclass, which reads the id back into
        // settingTypeId.
        return ProcessorSettingTypeFragment.builder().setSettingProcessorId(settingTypeId).build();
    }

    @Override
    public void onSuccess(List<TuningData> types) {
        if (getView() == null || isStateSaved()) {
            return;
        }
        // The remote list is filtered by region like the local one, and showSettingTypes then
        // appends to the list returned here.
        types = TuningDataLoader.filterByRegion(types, getContext());
        showSettingTypes(types);
    }

    private void showSettingTypes(@Nullable List<TuningData> types) {
        if (types == null) {
            types = new ArrayList<>();
        }
        // Local presets are appended after the remote ones.
        types.addAll(loadSettingTypes());

        boolean existGeneral = false;
        boolean existTemplate = false;

        // Only the presence of each kind matters, so the loop stops as soon as both are seen;
        // other preset types are ignored.
        for (TuningData type: types) {
            switch (type.getPresetType()) {
                case GENERAL_PRESET:
                    existGeneral = true;
                    break;
                case TEMPLATE:
                    existTemplate = true;
                    break;
                default:
                    break;
            }
            if (existGeneral && existTemplate) {
                break;
            }
        }

        // Example: templates alone give pageTypes [1, 2] and two tabs; no presets at all leave the
        // list empty and open the profile screen directly.
        loadingBar.setVisibility(View.INVISIBLE);
        pageTypes.clear();
        if (existGeneral) {
            pageTypes.add(0);
        }
        if (existTemplate) {
            pageTypes.add(1);
        }

        if (pageTypes.size() > 0) {
            pageTypes.add(2);
            setupViewPager();
        } else {
            openSettingsFragment();
        }
    }

    /**
     * Creates one SelectSettingTypeFragment2 per entry of the static pageTypes, passing its code
     * and position; onTypeSelected compares that position with the current item.
     */
    static class SettingTypePagerAdapter extends FragmentStateAdapter {

        private SettingTypePagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return SelectSettingTypeFragment2.newInstance(pageTypes.get(position), position);
        }

        @Override
        public int getItemCount() {
            return pageTypes.size();
        }
    }
}
