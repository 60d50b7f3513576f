/*
 * Shows the Mazda preset car list screen by extending BaseMazdaPresetFragment with view binding
 * and a per-instance bean map. On creation it registers itself with its own view-change notifier.
 * Once the view exists, it looks up the recycler view, close button, non-preset button and loading
 * bar, then calls setupViews(). Those references are dropped again in onDestroyView. The nested
 * builder is how callers obtain an instance.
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
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the views for BaseMazdaPresetFragment; only this type, made by the builder, gets
 * its view fields filled.
 */
public final class MazdaPresetCarListFragment
    extends jp.selvedex.mle.soundtune.fragment.BaseMazdaPresetFragment
    implements BeanHolder, HasViews , OnViewChangedListener
{

    /**
     * Per-instance notifier; onViewCreated fires it so onViewChanged runs once for each new view
     * hierarchy.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's one during init_, so the
        // registration inside init_ lands here; the previous notifier is put back after
        // super.onCreate so other objects are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent class wins; the layout is inflated only when the parent
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment system adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_mazda_preset_car_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the parent's own view setup finishes before the fields are bound and
        // setupViews() is called.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MazdaPresetCarListFragmentBuilder builder() {
        return new MazdaPresetCarListFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields null
        // and the bound fields become null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields stay null for ids absent from the layout; setupViews() runs after all four are looked
        // up.
        recyclerView = hasViews.internalFindViewById(R.id.recyclerView);
        closeButton = hasViews.internalFindViewById(R.id.closeButton);
        nonPresetButton = hasViews.internalFindViewById(R.id.nonPresetButton);
        loadingBar = hasViews.internalFindViewById(R.id.firestore_database_loading);
        setupViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view and every bound field lets the old hierarchy be released while the
        // fragment instance lives on, for example on the back stack.
        contentView_ = null;
        recyclerView = null;
        closeButton = null;
        nonPresetButton = null;
        loadingBar = null;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class never passed to putBean; a second putBean for the same class
        // replaces the first.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class MazdaPresetCarListFragmentBuilder
        extends FragmentBuilder<jp.selvedex.mle.soundtune.fragment.MazdaPresetCarListFragment.MazdaPresetCarListFragmentBuilder, jp.selvedex.mle.soundtune.fragment.BaseMazdaPresetFragment>
    {


        @Override
        public jp.selvedex.mle.soundtune.fragment.BaseMazdaPresetFragment build() {
            // Arguments gathered by the FragmentBuilder are attached before the fragment is
            // returned, so they can be read in onCreate; the result is typed as the base class.
            jp.selvedex.mle.soundtune.fragment.MazdaPresetCarListFragment fragment_ = new jp.selvedex.mle.soundtune.fragment.MazdaPresetCarListFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
