/*
 * Attaches PlaygroundRegionFragment to its layout through the same notifier cycle as the menu
 * binder. onCreate registers this object on a private notifier, and onCreateView stores the root
 * view. onViewCreated then notifies so that onViewChanged finds R.id.spinner and calls
 * populateSpinner. The spinner is looked up again after every view creation and cleared in
 * onDestroyView, so populateSpinner gets the current view's spinner.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of PlaygroundRegionFragment (the error dialog tester) that inflates its layout, binds
 * the spinner and then fills it.
 */
public final class PlaygroundRegionFragment_ extends PlaygroundRegionFragment implements BeanHolder, HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * One object per class: putBean with the same class replaces the earlier one, and getBean of
     * an unset class returns null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    public <T> T getBean(Class<T> beanclass) {
        return (T) beans_.get(beanclass);
    }

    public <T> void putBean(Class<T> beanclass, T t) {
        beans_.put(beanclass, t);
    }

    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Registration reaches viewChangedNotifier_ only because it is the current notifier at
        // this point; the old one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            // Used when the superclass builds no view of its own.
            view = inflater.inflate(R.layout.playground_region, container, false);
        }
        // Stored before returning so internalFindViewById works once onViewCreated notifies.
        rootView = view;
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Cleared with the view so no reference to the destroyed spinner is kept until the next
        // onViewChanged.
        spinner = null;
    }

    public void onViewChanged(HasViews hasviews) {
        // If the layout has no R.id.spinner, spinner is null when populateSpinner runs.
        spinner = (Spinner) hasviews.internalFindViewById(R.id.spinner);
        populateSpinner();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier_.notifyViewChanged(this);
    }
}
