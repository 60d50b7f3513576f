/*
 * Subclass of RegionSpinnerFragment that inflates playground_region, binds the view with id
 * spinner into regionSpinner and then calls setupSpinner. onCreate makes this fragment's notifier
 * current while registering and running the base onCreate, then restores the previous notifier.
 * onViewCreated fires the notifier, which calls onViewChanged.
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

public final class PlaygroundRegionFragmentViews extends RegionSpinnerFragment implements BeanHolder, HasViews, OnViewChangedListener {
   /**
    * Root of the inflated layout, held from onCreateView until onDestroyView; lookups return null
    * outside that span.
    */
   private View rootView;
   private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
   private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    private void registerViewChangedListener(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public  <T> T getBean(Class<T> beanclass) {
        return (T) beans_.get(beanclass);
    }

    public  <T extends View> T internalFindViewById(int id) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(id);
    }

    public  void onCreate(Bundle savedInstanceState) {
        // Registration adds to whichever notifier is current, so this swap must come first.
        // Restoring afterwards leaves the shared static notifier unchanged for others.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates playground_region only when the base onCreateView returns null; a non-null base
        // view is kept.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.playground_region, container, false);
        }
        rootView = view;
        return rootView;
    }

    public  void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Cleared with the view; onViewChanged sets it again when a new view is created.
        regionSpinner = null;
    }

    public void onViewChanged(HasViews hasviews) {
        // The field is regionSpinner but the layout id is spinner. It is bound before
        // setupSpinner, which runs after it.
        regionSpinner = (Spinner) hasviews.internalFindViewById(R.id.spinner);
        setupSpinner();
    }

    public  void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the view exists, so the lookup in onViewChanged can find the spinner.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public  <T> void putBean(Class<T> beanclass, T t) {
        beans_.put(beanclass, t);
    }
}
