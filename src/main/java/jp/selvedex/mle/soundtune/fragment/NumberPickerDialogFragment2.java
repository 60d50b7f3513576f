/*
 * Subclasses the number picker dialog to supply its inputs and views. Its builder stores the
 * options Parcelable and the on-the-fly flag in the argument Bundle, and onCreate reads them back
 * before the superclass's onCreate runs, letting a saved-instance option replace the argument one.
 * Once the view exists, onViewCreated fires this instance's notifier, whose onViewChanged looks up
 * the title and picker views, attaches the button click handlers and calls setupPicker.
 * onDestroyView drops the view references it holds.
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

public final class NumberPickerDialogFragment2 extends NumberPickerDialogFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; onCreate makes it the current one so init can register this fragment
     * on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Root view from onCreateView, searched by internalFindViewById; it is null before creation
     * and after onDestroyView, and every lookup then returns null.
     */
    private View contentView_;
    /**
     * Objects kept per class through putBean and getBean; a second put for the same class replaces
     * the first, and getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static NumberPickerDialogFragmentBuilder builder() {
        return new NumberPickerDialogFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier as the current one while init runs, then restores
        // whichever was current before, so the registration in init attaches to this instance's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so options and applyOnChange are already set when the
        // superclass's onCreate runs.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass's view when it returns one, otherwise inflates
        // fragment_number_picker_dialog without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_number_picker_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps no destroyed view reachable; a view created later is bound again
        // through onViewChanged.
        contentView_ = null;
        titleView = null;
        picker = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments load first and saved state second, so a restored option wins: with option A in
        // the arguments and B saved, options ends up as B.
        loadArguments();

        loadOptionFromBundle(savedInstanceState);
    }

    private void loadOptionFromBundle(Bundle savedInstanceState) {
        // On a first creation there is no saved Bundle and the option from the arguments stands.
        if (savedInstanceState == null) return;

        options = savedInstanceState.getParcelable("option");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "option" key that loadOptionFromBundle reads back after recreation.
        outState.putParcelable("option", options);
    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the fields the superclass uses; each lookup yields null if the id is missing from
        // the root view, and a button that is not found gets no listener.
        titleView = hasViews.internalFindViewById(R.id.npTitle);
        picker = hasViews.internalFindViewById(R.id.datePicker);
        View npCloseButton = hasViews.internalFindViewById(R.id.npCloseButton);
        View npDoneButton = hasViews.internalFindViewById(R.id.npDoneButton);

        if (npCloseButton != null) {
            npCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NumberPickerDialogFragment2.this.onDoneClicked(view);
                }
            });
        }

        if (npDoneButton != null) {
            npDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NumberPickerDialogFragment2.this.onDoneClicked(view);
                }
            });
        }

        // Called last so the picker is set up only after titleView and picker are bound.
        setupPicker();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this instance once the superclass has handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> void putBean(Class<T> cls, T t) {
        beans_.put(cls, t);
    }

    @Override
    public <T> T getBean(Class<T> cls) {
        return (T) beans_.get(cls);
    }

    private void loadArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each value is read only when its key is present, so a missing key leaves the field
            // as the superclass initialised it.
            if (args_.containsKey("option")) {
                options = (NumberPickerDialogFragment.NumberPickerOptions) args_.getParcelable("option");
            }
            if (args_.containsKey("onTheFly")) {
                applyOnChange = args_.getBoolean("onTheFly");
            }
        }
    }

    public static class NumberPickerDialogFragmentBuilder extends FragmentBuilder<NumberPickerDialogFragmentBuilder, NumberPickerDialogFragment> {

        @Override
        public NumberPickerDialogFragment build() {
            // Returns this subclass so the argument loading and view binding above take effect;
            // the arguments are whatever the setters put in the builder's Bundle.
            NumberPickerDialogFragment2 fragment_ = new NumberPickerDialogFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }

        public NumberPickerDialogFragmentBuilder setOption(NumberPickerOptions option) {
            // This key must match the one loadArguments and loadOptionFromBundle read.
            args.putParcelable("option", option);
            return this;
        }

        /**
         * フライでValueが変わった時にリスナを発火するかどうか
         */
        public NumberPickerDialogFragmentBuilder setOnTheFly(boolean onChange) {
            // Read back by loadArguments into applyOnChange.
            args.putBoolean("onTheFly", onChange);
            return this;
        }
    }
}
