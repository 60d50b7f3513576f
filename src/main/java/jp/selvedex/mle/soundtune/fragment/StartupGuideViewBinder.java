/*
 * Extends StartupGuideFragment to bind its pager. onCreate makes this instance's notifier current
 * while registering itself, onCreateView keeps the superclass view or inflates the guide layout,
 * and onViewCreated fires the notifier. onViewChanged then assigns viewPager and calls
 * setupViewPager, so the pager is set up only after the field exists.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StartupGuideViewBinder
    extends StartupGuideFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans = new HashMap<>();

    private void registerListeners(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Returns null when no bean was stored for the class.
     */
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans.get(beanClass));
    }

    /**
     * Returns null while no root view exists, before onCreateView or after onDestroyView.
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
        // Swapping notifiers routes this fragment's registration into its own notifier, and the
        // previous notifier is restored after the superclass onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        registerListeners(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guide layout is inflated only when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_startup_guide, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // viewPager is cleared only after super.onDestroyView, because the superclass still uses
        // it to unregister its page callback.
        viewPager = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The field must be set before setupViewPager, which registers the callback and adapter on
        // it.
        viewPager = ((ViewPager2) hasViews.internalFindViewById(R.id.viewPager));
        setupViewPager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier.notifyViewChanged(this);
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans.put(beanClass, bean);
    }

}
