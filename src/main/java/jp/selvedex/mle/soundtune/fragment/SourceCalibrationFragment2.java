/*
 * Performs the AndroidAnnotations wiring for SourceCalibrationFragment as a subclass. In onCreate
 * it registers for view notifications, reads the builder arguments and then restores saved state.
 * After the view is created, onViewChanged binds the toolbar, progress and error views, wires the
 * prev, next and both error buttons, and calls initialize. The four keys written in
 * onSaveInstanceState are the ones restoreState reads back. The Up button from the options menu is
 * routed to onHomeSelected.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public final class SourceCalibrationFragment2 extends SourceCalibrationFragment implements BeanHolder, HasViews, OnViewChangedListener {
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @SuppressWarnings("unused")
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) (contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        progressPanel = hasViews.internalFindViewById(R.id.progressPanel);
        gearView = hasViews.internalFindViewById(R.id.progressView);
        prevText = hasViews.internalFindViewById(R.id.prevText);
        nextText = hasViews.internalFindViewById(R.id.nextText);
        errorPanel = hasViews.internalFindViewById(R.id.errorPanel);
        // The two error buttons are held only as locals because only their clicks are needed; both
        // call onErrorButtonClick with the clicked view so the handler can tell them apart.
        View errorNegativeText = hasViews.internalFindViewById(R.id.errorNegativeText);
        View errorPositiveText = hasViews.internalFindViewById(R.id.errorPositiveText);
        if (nextText != null) {
            nextText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SourceCalibrationFragment2.this.onNextClick();
                }
            });
        }
        // The prev text calls onCancelClick.
        if (prevText != null) {
            prevText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SourceCalibrationFragment2.this.onCancelClick();
                }
            });
        }
        if (errorNegativeText != null) {
            errorNegativeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SourceCalibrationFragment2.this.onErrorButtonClick(view);
                }
            });
        }
        if (errorPositiveText != null) {
            errorPositiveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SourceCalibrationFragment2.this.onErrorButtonClick(view);
                }
            });
        }
        // initialize runs last, once every binding and listener is in place.
        initialize();
    }

    private Map<Class<?>, Object> beans = new HashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> id) {
        return (T) beans.get(id);
    }

    @Override
    public <T> void putBean(Class<T> id, T bean) {
        beans.put(id, bean);
    }
    private void initOnCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before saved state, so a restored pageIndex overrides the one from
        // arguments; e.g. arguments pageIndex 0 and saved pageIndex 2 give stepIndex 2.
        readArguments();
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_source_calibration, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier around initOnCreate makes the registration land on
        // onViewChangedNotifier_, which onViewCreated fires; the old notifier is restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        initOnCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match restoreState exactly; "pageIndex" is also the argument key, so both
        // paths feed stepIndex.
        outState.putInt("pageIndex", stepIndex);
        outState.putSerializable("analyzeState", processState);
        outState.putBoolean("hasGlobalErrorOccurred", errorVisible);
        outState.putBoolean("_wasFinalizeFailed", errorShown);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the bindings keeps references to a destroyed view from outliving it.
        contentView_ = null;
        toolbar = null;
        progressPanel = null;
        gearView = null;
        prevText = null;
        nextText = null;
        errorPanel = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up navigation is consumed here; other items fall through to the parent.
                onHomeSelected(item);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void readArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each key is copied only when present, so a missing argument leaves its field
            // untouched.
            if (args_.containsKey("id")) {
                initialStep = args_.getInt("id");
            }
            if (args_.containsKey("transitionName")) {
                transitionName = args_.getString("transitionName");
            }
            if (args_.containsKey("pageIndex")) {
                stepIndex = args_.getInt("pageIndex");
            }
        }
    }

    private void restoreState(Bundle inState) {
        // A fresh start has no saved Bundle and keeps the argument values.
        if (inState == null) {
            return;
        }
        // Missing keys read as 0, null or false, the defaults of these Bundle getters.
        stepIndex = inState.getInt("pageIndex");
        processState = (ProcessState) inState.getSerializable("analyzeState");
        errorVisible = inState.getBoolean("hasGlobalErrorOccurred");
        errorShown = inState.getBoolean("_wasFinalizeFailed");
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SourceCalibrationFragment> {

        /**
         * Always returns SourceCalibrationFragment2, so the wiring above applies.
         */
        public SourceCalibrationFragment build() {
            SourceCalibrationFragment2 fragment_ = new SourceCalibrationFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored under "id", which readArguments copies into initialStep.
         */
        public FragmentBuilder_ setId(int id) {
            args.putInt("id", id);
            return this;
        }

        /**
         * Stored under "transitionName", which readArguments copies into transitionName.
         */
        public FragmentBuilder_ setTransitionName(String transitionName) {
            args.putString("transitionName", transitionName);
            return this;
        }
    }
}
