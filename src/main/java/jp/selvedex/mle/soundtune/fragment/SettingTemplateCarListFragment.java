/*
 * Adds AndroidAnnotations wiring to TemplateCarListFragment. It reads "settingProcessorId" from
 * the arguments, binds the list, the close button and the loading indicator, and then calls
 * setupViews to start loading. onCreate installs its own notifier so that init_ registers the
 * fragment as a view listener. onCreateView stores the root view that lookups search,
 * onViewCreated fires onViewChanged, and onDestroyView clears the bound fields again.
 * TemplateCarListFragment.create reaches this class through its builder.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingTemplateCarListFragment extends TemplateCarListFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    private View rootView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static SettingTemplateCarListFragmentBuilder newBuilder() {
        return new SettingTemplateCarListFragmentBuilder();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView_ == null) {
            return null;
        }
        return rootView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ targets the current notifier, so this swap lets onViewCreated's
        // notification reach this fragment; the previous notifier is restored once creation is
        // done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is kept when it is non-null; the layout is inflated here only as a
        // fallback.
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_template_car_list, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView_ = null;
        // Cleared after the parent's teardown, so the next onViewChanged binds views from the new
        // hierarchy instead of the destroyed one.
        recyclerView = null;
        closeButton = null;
        loadingIndicator = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if its id is absent from the current hierarchy, and setupViews
        // then runs with whatever was found.
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        closeButton = hasViews.internalFindViewById(R.id.closeButton);
        loadingIndicator = hasViews.internalFindViewById(R.id.firestore_database_loading);
        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so the views are bound and loading starts only
        // once the parent's view setup is complete.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before super.onCreate, so settingProcessorId is already set when the
        // parent's onCreate runs.
        readArguments_();
    }

    private void readArguments_() {
        Bundle args = getArguments();
        // Without arguments, or without the key, settingProcessorId keeps its prior value.
        if (args != null) {
            if (args.containsKey("settingProcessorId")) {
                settingProcessorId = args.getInt("settingProcessorId");
            }
        }
    }

    /**
     * setProcessorId writes the same key that readArguments_ looks for, and build returns a
     * SettingTemplateCarListFragment typed as its parent.
     */
    public static class SettingTemplateCarListFragmentBuilder extends FragmentBuilder<SettingTemplateCarListFragmentBuilder, TemplateCarListFragment> {

        public SettingTemplateCarListFragmentBuilder setProcessorId(int processorId) {
            args.putInt("settingProcessorId", processorId);
            return this;
        }

        @Override
        public TemplateCarListFragment build() {
            SettingTemplateCarListFragment fragment_ = new SettingTemplateCarListFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
