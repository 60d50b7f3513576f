/*
 * Adds view-lifecycle wiring and state saving to AudioSettingsFragment through the
 * AndroidAnnotations API. During onCreate it makes its own OnViewChangedNotifier current, restores
 * savedOrientation from the bundle and registers itself as a listener. When the fragment's view
 * exists, onViewCreated fires that notifier, which calls setupViews. savedOrientation goes into
 * the bundle under "savedOrientation" and is read back from the same key.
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
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioSettingsFragment_ extends AudioSettingsFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier current, so the registration inside init_
        // attaches to it; the previous notifier is put back afterwards so other objects being
        // created are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Restoring before super.onCreate lets superclass code already see the restored
        // orientation.
        restoreSavedInstanceState_(savedInstanceState);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A null result means the superclass supplied no view, so the fragment_audio_settings
        // layout is inflated instead, not attached to the container.
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_audio_settings, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root makes internalFindViewById return null once the view is gone.
        rootView_ = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("savedOrientation", savedOrientation);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // getInt yields 0 when the key is absent.
        savedOrientation = savedInstanceState.getInt("savedOrientation");
    }

    @Override
    public <T> void putBean(final Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public <T> T getBean(final Class<T> beanClass) {
        // Unchecked cast; a class that was never registered gives null.
        return (T) beans_.get(beanClass);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged, and so setupViews, only after the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((rootView_ == null)?null:((T) rootView_.findViewById(id)));
    }

}
