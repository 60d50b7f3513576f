/*
 * Subclass of CalibrationPageFragment that wires argument reading, saved-state handling, view
 * lookup and click handling around fields the superclass declares. onCreate puts this instance's
 * notifier in place, registers the fragment as a view-change listener, then loads up to five
 * resource ids from the arguments and, when recreating, overwrites them with saved state, all
 * before the superclass's onCreate runs. onCreateView keeps the superclass's view or inflates a
 * layout, and onViewCreated fires the notifier so onViewChanged binds the views, attaches two
 * click handlers and calls setupViews. onSaveInstanceState writes the same keys back, and
 * onDestroyView drops every view reference.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfirmDialogFragment extends CalibrationPageFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView;
    /**
     * Holds the listeners registered during onCreate and calls them once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for getBean and putBean, keyed by class, so a second putBean with the same
     * class replaces the first bean.
     */
    private final Map<Class<?>, Object> objectGraph_ = new HashMap<Class<?> , Object>();

    public static ConfirmDialogFragment.ConfirmDialogFragmentBuilder builder() {
        return new ConfirmDialogFragment.ConfirmDialogFragmentBuilder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is used if it returns one; the layout is inflated only as a
        // fallback, with attachToRoot false because the container attaches it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        contentView = view;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_source_calibration_page, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment, whose lookups go through contentView, which
        // onCreateView has just set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Arguments are read before saved state, so on recreation the saved values win over the
     * arguments.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on first creation, leaving the values just taken from the arguments.
        if (savedInstanceState == null) {
            return;
        }
        // extraText is saved and restored here but never comes from arguments; a fresh instance
        // keeps whatever the superclass gave it.
        titleRes = savedInstanceState.getInt("title");
        bodyRes = savedInstanceState.getInt("body");
        extraText = savedInstanceState.getString("bodyDetail");
        // The "extra" key carries confirmRes, the same key the builder's setExtra writes.
        confirmRes = savedInstanceState.getInt("extra");
        negativeRes = savedInstanceState.getInt("negative");
        positiveRes = savedInstanceState.getInt("positive");
    }

    /**
     * Each key is checked first, so an absent argument leaves the superclass's value instead of
     * the 0 that getInt would give.
     */
    private void readArguments_() {
        BaseBundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("title")) {
                titleRes = args_.getInt("title");
            }
            if (args_.containsKey("body")) {
                bodyRes = args_.getInt("body");
            }
            if (args_.containsKey("extra")) {
                confirmRes = args_.getInt("extra");
            }
            if (args_.containsKey("negative")) {
                negativeRes = args_.getInt("negative");
            }
            if (args_.containsKey("positive")) {
                positiveRes = args_.getInt("positive");
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast; returns null for a class never passed to putBean.
        return (T) objectGraph_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        objectGraph_.put(clazz, bean);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so every lookup in
        // onViewChanged must allow for null.
        return (contentView==null)?null:(T) contentView.findViewById(id);
    }

    /**
     * Each setter stores an int in the builder's argument bundle; build attaches that bundle to a
     * new fragment, typed as the superclass.
     */
    public static class ConfirmDialogFragmentBuilder extends FragmentBuilder<ConfirmDialogFragmentBuilder, CalibrationPageFragment> {

        @Override
        public CalibrationPageFragment build() {
            ConfirmDialogFragment fragment_ = new ConfirmDialogFragment();
            // These arguments are only turned into field values in onCreate, through
            // readArguments_.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ConfirmDialogFragment.ConfirmDialogFragmentBuilder setBody(int body) {
            args.putInt("body", body);
            return this;
        }

        public ConfirmDialogFragment.ConfirmDialogFragmentBuilder setExtra(int extra) {
            args.putInt("extra", extra);
            return this;
        }

        public ConfirmDialogFragment.ConfirmDialogFragmentBuilder setNegative(int negative) {
            args.putInt("negative", negative);
            return this;
        }

        public ConfirmDialogFragment.ConfirmDialogFragmentBuilder setPositive(int positive) {
            args.putInt("positive", positive);
            return this;
        }

        public ConfirmDialogFragment.ConfirmDialogFragmentBuilder setTitle(int title) {
            args.putInt("title", title);
            return this;
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the inflated layout yields null for that field.
        titleText = ((TextView) hasViews.internalFindViewById(R.id.titleText));
        bodyText = ((TextView) hasViews.internalFindViewById(R.id.bodyText));
        extraButton = ((Button) hasViews.internalFindViewById(R.id.extraButton));
        confirmPanel = hasViews.internalFindViewById(R.id.confirmPanel);
        negativeText = ((TextView) hasViews.internalFindViewById(R.id.negativText));
        positiveText = ((TextView) hasViews.internalFindViewById(R.id.positivText));
        {
            View view = this.negativeText;
            // The listener is attached only when the view was found.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ConfirmDialogFragment.this.onNegativeClick();
                    }

                }
                );
            }
        }
        {
            View view = this.positiveText;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ConfirmDialogFragment.this.onPositiveClick();
                    }

                }
                );
            }
        }
        // Runs after every field and click listener above has been set.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped so the registration inside init_ lands on this fragment's
        // notifier; the previous one is put back afterwards so later registrations go elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so the superclass's onCreate already sees the argument and restored
        // values.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read by restoreSavedInstanceState_; extraText goes under "bodyDetail",
        // which the arguments never use.
        outState.putInt("title", this.titleRes);
        outState.putInt("body", this.bodyRes);
        outState.putString("bodyDetail", this.extraText);
        outState.putInt("extra", this.confirmRes);
        outState.putInt("negative", this.negativeRes);
        outState.putInt("positive", this.positiveRes);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the destroyed view hierarchy be released; lookups return null until
        // the next onCreateView.
        contentView = null;
        titleText = null;
        bodyText = null;
        extraButton = null;
        confirmPanel = null;
        negativeText = null;
        positiveText = null;
    }

}
