/*
 * Completes SpeakerLevelFragment by doing what its AndroidAnnotations annotations declare: it
 * inflates fragment_speaker_level, binds the fifteen view fields by id, copies the "id" argument
 * into speakerId and then calls initViews. onCreate registers this object with its own
 * OnViewChangedNotifier, onCreateView supplies the content view, and onViewCreated fires that
 * notifier, which calls onViewChanged. onDestroyView drops every view reference, and the builder
 * creates instances with their arguments attached.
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

public final class SpeakerLevelFragmentImpl extends SpeakerLevelFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Belongs to this instance alone; onCreate makes it the current notifier only while init_
     * registers listeners.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by class for getBean and putBean; a class with no entry yields null.
     */
    private final Map<Class<?>, Object> beanClazzMap_ = new HashMap<Class<?>, Object>();

    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public <T> T getBean(Class<T> beanClazz) {
        return (T) beanClazzMap_.get(beanClazz);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, when there is no content view to
        // search.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this instance's notifier in so the registration in init_ lands on it, then
        // restores the previous one so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the superclass supplies no view the layout is inflated here; false leaves attaching
        // to the container to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_speaker_level, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears references into the destroyed view hierarchy; onViewChanged binds fresh views
        // when a new one is created.
        contentView_ = null;
        frontLeftPanel= null;
        frontRightPanel= null;
        rearLeftPanel= null;
        rearRightPanel= null;
        subWooferPanel= null;
        frontLeftLevel= null;
        frontRightLevel= null;
        rearLeftLevel= null;
        rearRightLevel= null;
        subWooferLevel= null;
        frontLeftText= null;
        frontRightText= null;
        rearLeftText= null;
        rearRightText= null;
        subWooferText= null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every field must be bound before initViews runs, since initViews places them in its
        // arrays and sets their listeners.
        frontLeftPanel = hasViews.internalFindViewById(R.id.frontLeftPanel);
        frontRightPanel = hasViews.internalFindViewById(R.id.frontRightPanel);
        rearLeftPanel = hasViews.internalFindViewById(R.id.rearLeftPanel);
        rearRightPanel = hasViews.internalFindViewById(R.id.rearRightPanel);
        subWooferPanel = hasViews.internalFindViewById(R.id.subWooferPanel);
        frontLeftLevel = hasViews.internalFindViewById(R.id.frontLeftLevel);
        frontRightLevel = hasViews.internalFindViewById(R.id.frontRightLevel);
        rearLeftLevel = hasViews.internalFindViewById(R.id.rearLeftLevel);
        rearRightLevel = hasViews.internalFindViewById(R.id.rearRightLevel);
        subWooferLevel = hasViews.internalFindViewById(R.id.subWooferLevel);
        frontLeftText = hasViews.internalFindViewById(R.id.frontLeftText);
        frontRightText = hasViews.internalFindViewById(R.id.frontRightText);
        rearLeftText = hasViews.internalFindViewById(R.id.rearLeftText);
        rearRightText = hasViews.internalFindViewById(R.id.rearRightText);
        subWooferText = hasViews.internalFindViewById(R.id.subWooferText);
        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The content view now exists, so this triggers onViewChanged on this instance.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> beanClazz, T bean) {
        beanClazzMap_.put(beanClazz, bean);
    }

    public static SpeakerLevelFragmentBuilder builder() {
        return new SpeakerLevelFragmentBuilder();
    }

    public static class SpeakerLevelFragmentBuilder extends FragmentBuilder<SpeakerLevelFragmentBuilder, SpeakerLevelFragment> {

        @Override
        public SpeakerLevelFragment build() {
            // Builds this subclass so the binding above applies, with the arguments the builder
            // collected.
            SpeakerLevelFragmentImpl fragment_ = new SpeakerLevelFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    /**
     * With no arguments or no "id" key, speakerId keeps its value, 0 for a new instance.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("id")) {
                speakerId = args.getInt("id");
            }
        }
    }
}
