/*
 * Performs the AndroidAnnotations wiring for SoundEffectsFragment as a subclass. onCreate
 * temporarily installs this instance's OnViewChangedNotifier so the registration made in
 * initAnnotations lands on it. onCreateView inflates fragment_sound_effects when the parent
 * returns no view. onViewCreated then fires onViewChanged, which binds the four views, attaches
 * the switch click and calls initViews. onDestroyView clears the bindings, and the builder creates
 * this subclass with the given arguments.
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

public final class SoundEffectsFragmentGenerated extends SoundEffectsFragment implements BeanHolder, HasViews, OnViewChangedListener {
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @SuppressWarnings("unused")
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists, so lookups before onCreateView or after onDestroyView
        // give null fields.
        return (T) (contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = hasViews.internalFindViewById(R.id.effectRecyclerView);
        effectImage = hasViews.internalFindViewById(R.id.effectImage);
        effectTypeText = hasViews.internalFindViewById(R.id.effectTypeText);
        effectSwitch = hasViews.internalFindViewById(R.id.effectSwitch);
        // The switch is wired only if the layout contains it.
        if (effectSwitch != null) {
            effectSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundEffectsFragmentGenerated.this.onEffectSwitchClick(view);
                }
            });
        }
        // initViews runs here because the bindings exist only from this point; it returns early
        // when no host is attached.
        initViews();
    }

    /**
     * Holds beans by class for BeanHolder; getBean returns null for a class that was never put.
     */
    private Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> id) {
        return (T) beans.get(id);
    }

    @Override
    public <T> void putBean(Class<T> id, T bean) {
        beans.put(id, bean);
    }
    private void initAnnotations(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sound_effects, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back after super.onCreate, so only registrations made
        // inside this window go to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        initAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the view fields lets the scroll listener in initViews return early if it fires
        // after the view is gone.
        contentView_ = null;
        recyclerView = null;
        effectImage = null;
        effectTypeText = null;
        effectSwitch = null;
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SoundEffectsFragment> {


        @Override
        public SoundEffectsFragment build() {
            // build always returns the generated subclass, carrying the builder's arguments.
            SoundEffectsFragmentGenerated fragment_ = new SoundEffectsFragmentGenerated();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
