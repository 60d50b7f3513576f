/*
 * Wraps WelcomeFragment so that fragment_audio_settings_initial is used when the parent supplies
 * no view, and exposes that view to id lookups and a class-keyed bean map. It follows the same
 * notifier swap in onCreate and the same notification in onViewCreated as its sibling fragments.
 * However, init_ is empty and the class is not a view listener itself, so nothing in this class
 * binds views or reads arguments. Instances come from its builder, which passes on an argument
 * bundle without adding any keys.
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
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioSettingsInitialFragment extends WelcomeFragment implements BeanHolder, HasViews {

    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Held only between onCreateView and onDestroyView; internalFindViewById returns null outside
     * that span.
     */
    private View rootView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static AudioSettingsInitialFragmentBuilder newBuilder() {
        return new AudioSettingsInitialFragmentBuilder();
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
        // The notifier is swapped around init_ and super.onCreate and then restored, so any
        // listener registered during creation stays in viewChangedNotifier_ for onViewCreated.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it is non-null; this layout is inflated only when the
        // parent returns null.
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_audio_settings_initial, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies listeners registered during onCreate once the parent's view setup is done; this
        // class registers none of its own.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * build always returns an AudioSettingsInitialFragment typed as WelcomeFragment, carrying
     * whatever arguments were placed in the builder.
     */
    public static class AudioSettingsInitialFragmentBuilder extends FragmentBuilder<AudioSettingsInitialFragmentBuilder, WelcomeFragment> {

        @Override
        public WelcomeFragment build() {
            AudioSettingsInitialFragment fragment_ = new AudioSettingsInitialFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
