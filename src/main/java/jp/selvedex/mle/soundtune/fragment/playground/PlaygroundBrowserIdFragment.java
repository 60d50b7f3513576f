/*
 * Concrete subclass of PlaygroundBrowserFragment. It reads menuType from the "id" argument,
 * inflates playground_browser, binds the toolbar and recyclerView, and then calls initViews. In
 * onCreate it makes its own OnViewChangedNotifier current while registering and running the base
 * onCreate, then restores the previous notifier. onViewCreated later fires that notifier, which
 * calls onViewChanged. Instances come from the builder, which puts the id in the arguments bundle
 * before the fragment is attached.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaygroundBrowserIdFragment extends PlaygroundBrowserFragment implements BeanHolder, HasViews, OnViewChangedListener {
   /**
    * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null while it
    * is unset.
    */
   private View rootView;
   private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
   /**
    * Objects stored by putBean, keyed by class; getBean returns null for a class never stored.
    */
   private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    private void initialize(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Reading the argument during onCreate sets menuType before the views are bound and
        // initViews reads it.
        readIdArgument();
    }

    public static jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment.PlaygroundBrowserIdFragmentBuilder newBuilder() {
        return new jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment.PlaygroundBrowserIdFragmentBuilder();
    }

    private void readIdArgument() {
        Bundle args = getArguments();
        if (args != null) {
            // Without an "id" key, menuType keeps its default of 0, the first menu table.
            if (args.containsKey("id")) {
                menuType = (args.getInt("id"));
            }
        }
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
        // registerOnViewChangedListener adds to whichever notifier is current, so the swap must
        // come first. Restoring the previous notifier afterwards leaves other registrations
        // untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base returns null, so the layout is inflated here; a non-null base view would be
        // kept instead.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.playground_browser, container, false);
        }
        rootView = view;
        return rootView;
    }

    public  void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references avoids holding the destroyed hierarchy; the next
        // onViewChanged binds them again.
        rootView = null;
        toolbar = null;
        recyclerView = null;
    }

    /**
     * Lookups go through the rootView set in onCreateView, so this must run after it. initViews
     * then sees the bound fields.
     */
    public void onViewChanged(HasViews hasviews) {
        toolbar = (Toolbar) hasviews.internalFindViewById(R.id.toolbar);
        recyclerView = (RecyclerView) hasviews.internalFindViewById(R.id.recyclerView);
        initViews();
    }

    public  void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the binding only once the view exists, so lookups find the inflated children.
        viewChangedNotifier_.notifyViewChanged(this);
    }

    public  <T> void putBean(Class<T> beanclass, T t) {
        beans_.put(beanclass, t);
    }

    public static class PlaygroundBrowserIdFragmentBuilder extends FragmentBuilder<jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment.PlaygroundBrowserIdFragmentBuilder, PlaygroundBrowserFragment> {

        public PlaygroundBrowserFragment build() {
            // The arguments bundle is attached before the fragment is returned, so the id can be
            // read in onCreate.
            jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment fragment_ = new jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Example: withId(2) stores 2 under "id", which onCreate turns into menuType 2.
         */
        public jp.selvedex.mle.soundtune.fragment.playground.PlaygroundBrowserIdFragment.PlaygroundBrowserIdFragmentBuilder withId(int i) {
            args.putInt("id", i);
            return this;
        }

    }

}
