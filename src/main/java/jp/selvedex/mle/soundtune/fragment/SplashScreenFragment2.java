/*
 * Extends SplashScreenFragment to bind its view fields. onCreate makes this instance's notifier
 * current while registering itself, onCreateView keeps the superclass view or inflates the splash
 * layout, and onViewCreated fires the notifier. onViewChanged then looks up the progress bar and
 * subtitle and calls updateCarLabel. onDestroyView drops the view references, and the nested
 * builder creates instances carrying the given arguments.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashScreenFragment2
    extends SplashScreenFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans = new HashMap<>();

    /**
     * savedInstanceState is not used; the only step is registering this fragment with the notifier
     * currently installed.
     */
    private void registerListeners(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static SplashScreenFragmentBuilder newBuilder() {
        return new SplashScreenFragmentBuilder();
    }

    /**
     * Returns null when no bean was stored for the class.
     */
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans.get(beanClass));
    }

    /**
     * Returns null before onCreateView and after onDestroyView, when rootView is unset.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = rootView;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerListeners add this fragment to its own notifier, and restoring
        // the previous one afterwards leaves other fragments' registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        registerListeners(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins, and the splash layout is inflated only when it returns
        // null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        progressBar = null;
        subtitleText = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are assigned before updateCarLabel runs, so it can use them.
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarSplash));
        subtitleText = ((TextView) hasViews.internalFindViewById(R.id.textViewAsp));
        updateCarLabel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans.put(beanClass, bean);
    }

    public static class SplashScreenFragmentBuilder
        extends FragmentBuilder<SplashScreenFragmentBuilder, SplashScreenFragment>
    {


        @Override
        public SplashScreenFragment build() {
            // Returns the subclass so the view binding above applies, with the builder's arguments
            // attached.
            SplashScreenFragment2 fragment_ = new SplashScreenFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
