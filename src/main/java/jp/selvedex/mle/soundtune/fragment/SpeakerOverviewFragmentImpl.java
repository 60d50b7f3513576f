/*
 * Completes SpeakerOverviewFragment by doing what its AndroidAnnotations annotations declare: it
 * inflates fragment_speaker_overview, binds the five SpLevelView fields by id, copies the "id"
 * argument into speakerId and then calls setupViews. onCreate registers the instance with its own
 * OnViewChangedNotifier, onCreateView supplies the content view, and onViewCreated fires the
 * notifier so onViewChanged binds views before setupViews reads them. onDestroyView releases the
 * view references, and the builder returns instances with their arguments set.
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

public final class SpeakerOverviewFragmentImpl extends SpeakerOverviewFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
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
        // Returns null whenever no content view exists, before onCreateView or after
        // onDestroyView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current only while init_ registers on it, then puts the
        // previous one back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout when the superclass returns no view; false leaves attaching to the
        // fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_speaker_overview, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the destroyed hierarchy; the next onViewChanged binds fresh views.
        contentView_ = null;
        frontLeftLevel= null;
        frontRightLevel= null;
        rearLeftLevel= null;
        rearRightLevel= null;
        subWooferLevel= null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        frontLeftLevel = hasViews.internalFindViewById(R.id.frontLeftLevel);
        frontRightLevel = hasViews.internalFindViewById(R.id.frontRightLevel);
        rearLeftLevel = hasViews.internalFindViewById(R.id.rearLeftLevel);
        rearRightLevel = hasViews.internalFindViewById(R.id.rearRightLevel);
        subWooferLevel = hasViews.internalFindViewById(R.id.subWooferLevel);
        // Called only after all five fields are bound, since setupViews copies them into
        // levelViews.
        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> beanClazz, T bean) {
        beanClazzMap_.put(beanClazz, bean);
    }

    public static SpeakerOverviewFragmentBuilder builder() {
        return new SpeakerOverviewFragmentBuilder();
    }

    public static class SpeakerOverviewFragmentBuilder extends FragmentBuilder<SpeakerOverviewFragmentBuilder, SpeakerOverviewFragment> {

        @Override
        public SpeakerOverviewFragment build() {
            // The builder's args bundle becomes the fragment arguments that readArguments reads
            // during onCreate.
            SpeakerOverviewFragmentImpl fragment_ = new SpeakerOverviewFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    /**
     * A missing bundle or "id" key leaves speakerId unchanged, 0 for a new instance.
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
