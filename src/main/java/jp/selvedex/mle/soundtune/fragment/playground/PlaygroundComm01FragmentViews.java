/*
 * Subclass of PlaygroundComm01Fragment that inflates playground_comm01, binds nameText and then
 * calls initViews. During onCreate it makes its own OnViewChangedNotifier current so its
 * registration lands there, then restores the previous notifier. onViewCreated fires the notifier,
 * which calls onViewChanged with this fragment as the source of views.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaygroundComm01FragmentViews extends PlaygroundComm01Fragment implements BeanHolder, HasViews, OnViewChangedListener {
   /**
    * Root of the inflated layout, held from onCreateView until onDestroyView; lookups return null
    * outside that span.
    */
   private View rootView;
   private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
   private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    /**
     * Registers with whatever notifier is current, so onCreate must call this while
     * viewChangedNotifier_ is swapped in.
     */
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
        // The previous notifier is static state shared across instances, so it is put back after
        // the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base returns null, so playground_comm01 is inflated here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.playground_comm01, container, false);
        }
        rootView = view;
        return rootView;
    }

    public  void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Cleared with the view so the old hierarchy is not held; onViewChanged sets it again for
        // a new view.
        nameText = null;
    }

    public void onViewChanged(HasViews hasviews) {
        // Binding comes before initViews, which writes the title into nameText.
        nameText = (TextView) hasviews.internalFindViewById(R.id.nameText);
        initViews();
    }

    public  void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged can find nameText.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public  <T> void putBean(Class<T> beanclass, T t) {
        beans_.put(beanclass, t);
    }
}
