/*
 * Subclass of SelectSettingTypeFragment2 that carries out what its AndroidAnnotations annotations
 * declare. In onCreate it swaps in its own view notifier, copies "pageType" and "pagePosition"
 * from the arguments, then overwrites them from saved state if any, and restores the previous
 * notifier. After the view exists, onViewCreated fires the notifier, which leads to onViewChanged
 * binding the three views and calling setupViews. onSaveInstanceState writes both values back and
 * onDestroyView drops the view references. The nested builder collects the arguments and always
 * creates this subclass.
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

public final class SelectSettingTypeFragmentImpl extends SelectSettingTypeFragment2 implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;
    /**
     * Collects listeners registered during init_ so they can be told once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has set to this instance's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Saved state is read after the arguments so that, on recreation, the saved values win.
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // A missing key leaves the field at its default 0.
            if (args_.containsKey("pageType")) {
                int pageType_ = args_.getInt("pageType");
                this.pageType = pageType_;
            }
            if (args_.containsKey("pagePosition")) {
                int pagePosition_ = (int) args_.getInt("pagePosition");
                this.pagePosition = pagePosition_;
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null for a class that was never put.
        return (T) beans.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans.put(beanClass, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created or after it is destroyed.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this instance's and put back after super.onCreate,
        // so registration in init_ lands on this fragment only.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates the page layout itself if the parent's onCreateView returned null.
            contentView_ = inflater.inflate(R.layout.fragment_select_setting_type_page, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references after the view is destroyed so stale views are not held.
        contentView_ = null;
        titleText = null;
        commentText = null;
        bodyLayout = null;
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // On first creation there is nothing to restore and the argument values stay.
            return;
        }
        this.pageType = savedInstanceState.getInt("pageType");
        this.pagePosition = savedInstanceState.getInt("pagePosition");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, so a restore reads back exactly these two values.
        outState.putInt("pageType", this.pageType);
        outState.putInt("pagePosition", this.pagePosition);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleText = hasViews.internalFindViewById(R.id.titleText);
        commentText = hasViews.internalFindViewById(R.id.commentText);
        bodyLayout = hasViews.internalFindViewById(R.id.selectTypeBodyLayout);
        // setupViews runs only after all three views are bound, since it uses each of them.
        setupViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the view exists, which leads to onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SelectSettingTypeFragmentBuilder newBuilder() {
        return new SelectSettingTypeFragmentBuilder();
    }

    public static class SelectSettingTypeFragmentBuilder extends FragmentBuilder<SelectSettingTypeFragmentBuilder, SelectSettingTypeFragment2> {

        public SelectSettingTypeFragmentBuilder withPagePosition(int pagePosition) {
            args.putInt("pagePosition", pagePosition);
            return this;
        }

        public SelectSettingTypeFragmentBuilder withPageType(int pageType) {
            args.putInt("pageType", pageType);
            return this;
        }

        @Override
        public SelectSettingTypeFragment2 build() {
            // The builder always returns this subclass, so the annotation wiring is present on
            // every instance it creates.
            SelectSettingTypeFragmentImpl fragment_ = new SelectSettingTypeFragmentImpl();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
