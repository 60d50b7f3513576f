/*
 * Adds view binding, argument reading and a builder on top of RouteMenuDialogFragment. onCreate
 * installs this fragment's notifier, registers the fragment and copies the "title" argument into
 * the inherited field. onViewCreated fires the notifier, and onViewChanged then finds the six text
 * views by id and runs setupViews. onDestroyView clears those references again.
 */
package jp.selvedex.mle.soundtune.fragment;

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

public final class RouteMenuDialogFragmentImpl extends RouteMenuDialogFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Source for internalFindViewById; null before onCreateView and after onDestroyView.
     */
    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current during setup so registration in init_ reaches it; the previous
        // one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so title is already set when the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only when the superclass returns no view is fragment_route_menu_dialog inflated,
        // unattached.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_route_menu_dialog, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing after super releases the destroyed views while the fragment object lives on.
        super.onDestroyView();
        rootView = null;
        titleText = null;
        tuningText = null;
        resetText = null;
        usbText = null;
        masterLevelLimitText = null;
        cancelText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source, after rootView is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RouteMenuDialogBuilder builder() {
        return new RouteMenuDialogBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // A missing root view makes every lookup below return null.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // R.id.title fills titleText and R.id.cancel fills cancelText; the other ids match their
        // field names.
        titleText = (TextView) hasViews.internalFindViewById(R.id.title);
        tuningText = (TextView) hasViews.internalFindViewById(R.id.tuningText);
        resetText = (TextView) hasViews.internalFindViewById(R.id.resetText);
        usbText = (TextView) hasViews.internalFindViewById(R.id.usbText);
        masterLevelLimitText = (TextView) hasViews.internalFindViewById(R.id.masterLevelLimitText);
        cancelText = (TextView) hasViews.internalFindViewById(R.id.cancel);
        // setupViews uses these fields without null checks, so the layout must contain all six
        // ids.
        setupViews();
    }

    /**
     * Without a "title" key, title keeps its prior value and setupViews hides the title view when
     * that is empty.
     */
    private void readArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("title")) {
                title = args_.getString("title");
            }
        }
    }

    /**
     * Holds at most one bean per class; a later putBean for the same class replaces the earlier.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Example: builder().withTitle("Route").build() stores "title"="Route", and readArguments_
     * copies it into title during onCreate.
     */
    public static class RouteMenuDialogBuilder extends FragmentBuilder<RouteMenuDialogBuilder, RouteMenuDialogFragment> {
        @Override
        public RouteMenuDialogFragment build() {
            RouteMenuDialogFragmentImpl fragment_ = new RouteMenuDialogFragmentImpl();
            // Arguments are attached before the fragment is added, since they are read in
            // onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public RouteMenuDialogBuilder withTitle(String title) {
            args.putString("title", title);
            return this;
        }
    }
}
