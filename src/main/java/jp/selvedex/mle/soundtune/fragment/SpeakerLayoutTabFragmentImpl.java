/*
 * Gives SpeakerLayoutTabFragment its AndroidAnnotations behaviour. Before the base onCreate it
 * copies the "speakerLayout" argument, then any saved state, into the field. It inflates the tab
 * layout when the base supplies no view. On onViewCreated it finds the annotated views by id and
 * calls initViews, and it clears those references in onDestroyView. Instances come from the nested
 * builder, which stores the layout in the arguments bundle.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpCarView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeakerLayoutTabFragmentImpl extends SpeakerLayoutTabFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root of the inflated view; internalFindViewById returns null while this is null, that is,
     * before onCreateView and after onDestroyView.
     */
    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Beans registered through putBean, looked up by exact class; a class never put gives null.
     */
    private final Map<Class<?>, Object> beans = new HashMap<>();

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (rootView == null ? null : (T) rootView.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only for the duration of onCreate, so the registration inside
        // init_ attaches this fragment to its own notifier. The previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        // Runs before super.onCreate so the layout field is already set when base code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base returns no view, the tab layout is inflated without attaching it to
        // container; the framework attaches the returned view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_speaker_layout_tab, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views die with the layout, so every bound field is cleared; base code that reaches
        // them after this point sees null.
        rootView = null;
        bodyLayout = null;
        checkToggle = null;
        carView = null;
        standardModeGuidance = null;
        networkModeGuidance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the argument, so restoreState reads back the value saved here.
        outState.putSerializable("speakerLayout", speakerLayout);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binding happens only here, after the view exists, and initViews then runs with every
        // field set; an id missing from the layout leaves its field null.
        bodyLayout = (View) hasViews.internalFindViewById(R.id.bodyLayout);
        checkToggle = (CompoundButton) hasViews.internalFindViewById(R.id.checkToggle);
        carView = (SpCarView) hasViews.internalFindViewById(R.id.carView);
        standardModeGuidance = (View) hasViews.internalFindViewById(R.id.standardModeGuidance);
        networkModeGuidance = (View) hasViews.internalFindViewById(R.id.networkModeGuidance);
        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged through the notifier that onCreate registered this fragment with.
        viewChangedNotifier.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read first and saved state second, so after recreation the saved value
        // replaces the argument value.
        restoreArguments();
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // When a saved bundle exists, the value stored by onSaveInstanceState replaces the one
        // from the arguments.
        speakerLayout = (SpeakerLayout) savedInstanceState.getSerializable("speakerLayout");
    }

    private void restoreArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Only a present key overwrites the field, so a fragment built without calling
            // withSpeakerLayout keeps a null layout.
            if (args.containsKey("speakerLayout")) {
                speakerLayout = (SpeakerLayout) args.getSerializable("speakerLayout");
            }
        }
    }

    public static SpeakerLayoutTabFragmentBuilder builder() {
        return new SpeakerLayoutTabFragmentBuilder();
    }

    /**
     * Keeps values in the args bundle inherited from FragmentBuilder, and build hands that bundle
     * to a new fragment, so with-methods must be called before build.
     */
    public static class SpeakerLayoutTabFragmentBuilder extends FragmentBuilder<SpeakerLayoutTabFragmentBuilder, SpeakerLayoutTabFragment> {
        @Override
        public SpeakerLayoutTabFragment build() {
            SpeakerLayoutTabFragmentImpl fragment_ = new SpeakerLayoutTabFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SpeakerLayoutTabFragmentBuilder withSpeakerLayout(SpeakerLayout speakerLayout) {
            args.putSerializable("speakerLayout", speakerLayout);
            return this;
        }
    }

}
