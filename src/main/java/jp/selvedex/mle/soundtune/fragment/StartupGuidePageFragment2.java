/*
 * Adds view binding and argument reading to StartupGuidePageFragment. In onCreate, the title and
 * body resource ids are read from the arguments before the superclass runs. onCreateView keeps the
 * root view and falls back to the guide page layout. onViewCreated then fires the notifier, whose
 * onViewChanged looks up the two text views and calls populateViews. The nested builder stores the
 * ids under the same keys that readArguments_ reads.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StartupGuidePageFragment2 extends StartupGuidePageFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Owned by this fragment; onCreate installs it only while init_ registers the listener, so the
     * notify in onViewCreated reaches this fragment.
     */
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    private View rootView_;
    /**
     * Beans are keyed by class; getBean returns null for any class that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
    }

    public static StartupGuidePageFragmentBuilder_ builder() {
        return new StartupGuidePageFragmentBuilder_();
    }

    @Override
    public <T >T getBean(Class<T> beanClass) {
        return((T) beans_ .get(beanClass));
    }

    @Override
    public <T >void putBean(Class<T> beanWeakRef, T bean) {
        beans_ .put(beanWeakRef, bean);
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        View view = rootView_;
        if (view == null) {
            return(null);
        }
        return(T) view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is swapped in so that the registration in init_ goes to it, and the
        // previous notifier is restored afterwards. Arguments are read before super.onCreate, so
        // the superclass already sees the resource ids.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the superclass supplies no view, the guide page layout is inflated without attaching
        // it to the container.
        if (rootView_ == null) {
            rootView_ = inflater.inflate(R.layout.fragment_startup_guide_page, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and the bound views after destruction makes internalFindViewById
        // return null and keeps old views from being held until the next onCreateView.
        rootView_ = null;
        titleText = null;
        bodyText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies after the superclass's setup, so onViewChanged binds the views against the
        // finished root.
        viewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleText = hasViews.internalFindViewById(R.id.titleText);
        bodyText = hasViews.internalFindViewById(R.id.bodyText);
        // Runs once both views are looked up; an id missing from the layout leaves its field null.
        populateViews();
    }

    private void readArguments_() {
        BaseBundle args = getArguments();
        if (args!= null) {
            // Each key is read only if present, so an absent key leaves the field's current value.
            if (args.containsKey("title")) {
                titleResId = args.getInt("title");
            }
            if (args.containsKey("body")) {
                bodyResId = args.getInt("body");
            }
        }
    }

    public static class StartupGuidePageFragmentBuilder_
        extends FragmentBuilder<StartupGuidePageFragmentBuilder_, StartupGuidePageFragment>
    {


        @Override
        public StartupGuidePageFragment build() {
            StartupGuidePageFragment2 fragment_ = new StartupGuidePageFragment2();
            // The builder's args hold whatever titleResId and bodyResId stored under "title" and
            // "body". It is declared to return the base type, but the instance is this subclass.
            fragment_.setArguments(args);
            return fragment_;
        }

        public StartupGuidePageFragmentBuilder_ titleResId(int titleResId) {
            args.putInt("title", titleResId);
            return this;
        }

        public StartupGuidePageFragmentBuilder_ bodyResId(int bodyResId) {
            args.putInt("body", bodyResId);
            return this;
        }

    }

}
