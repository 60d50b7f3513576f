/*
 * Concrete subclass of TimeAlignmentDialogFragment that connects it to its layout and inputs.
 * Builder setters put distances, unit, speaker positions, phase flags and speaker layout into the
 * arguments. readArguments_ copies each present key into the parent's fields, and on recreation
 * restoreSavedState_ then overwrites them from the saved bundle, which also carries selectedValue.
 * Once the view is created, onViewChanged stores the views in the parent's fields, attaches the
 * click handlers and calls afterViews; onDestroyView clears those fields again.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;
import jp.selvedex.mle.soundtune.widget.SymbolButton;
import jp.selvedex.mle.soundtune.widget.TaGaugeView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * [TimeAlignmentFragment.java]
 *  Fragment for Time alignment setting
 */
public final class TimeAlignmentFragment extends TimeAlignmentDialogFragment
        implements BeanHolder, HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final java.util.Map<Class<?>, Object> beans_ = new java.util.HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is active only while init_ and super.onCreate run, so the
        // listener registers here; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier_);
        // Arguments are applied first and saved state second, so after recreation the saved values
        // win over the original arguments.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback inflate of the dialog layout, used only when the parent returns no view.
            contentView_ = inflater.inflate(R.layout.fragment_time_alignment_dialog, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view reference is dropped when the view goes away; the parent must not use them
        // again until onViewChanged fills them.
        contentView_ = null;
        positionText = null;
        unitText = null;
        distanceText = null;
        phaseButton = null;
        phaseText = null;
        gaugeView = null;
        switcherView = null;
        pasteButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments_();
        restoreSavedState_(savedInstanceState);
    }

    private void restoreSavedState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Each field is read with the same key onSaveInstanceState wrote, so the two lists must
        // stay in step; an array saved as null comes back as null.
        distances = savedInstanceState.getIntArray("distances");
        useCentimeters = savedInstanceState.getBoolean("isMetric");
        position = (BandSettings.SpeakerPosition) savedInstanceState.getSerializable("position");
        validPositions = (BandSettings.SpeakerPosition[]) savedInstanceState.getSerializable("positions");
        phasePositive = savedInstanceState.getBoolean("phasePositive");
        phaseEnabled = savedInstanceState.getBoolean("phaseEnabled");
        listeningSetting = (SpeakerLayout) savedInstanceState.getSerializable("speakerLayout");
        // selectedValue exists only in saved state under "clipboardDistance"; the builder has no
        // setter for it, so a new fragment starts with the parent's default.
        selectedValue = (Integer) savedInstanceState.getSerializable("clipboardDistance");
    }

    public static TimeAlignmentFragmentBuilder newBuilder() {
        return new TimeAlignmentFragmentBuilder();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the parent's current values rather than the original arguments, so changes made in
        // the dialog survive recreation.
        outState.putIntArray("distances", distances);
        outState.putBoolean("isMetric", useCentimeters);
        outState.putSerializable("position", position);
        outState.putSerializable("positions", validPositions);
        outState.putBoolean("phasePositive", phasePositive);
        outState.putBoolean("phaseEnabled", phaseEnabled);
        outState.putSerializable("speakerLayout", listeningSetting);
        outState.putSerializable("clipboardDistance", selectedValue);
    }

    private void readArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Only keys present in the bundle are copied, so any setter the caller skipped leaves
            // the parent's default untouched.
            if (args.containsKey("distances")) {
                distances = args.getIntArray("distances");
            }
            if (args.containsKey("isMetric")) {
                useCentimeters = args.getBoolean("isMetric");
            }
            if (args.containsKey("position")) {
                position = (BandSettings.SpeakerPosition) args.getSerializable("position");
            }
            if (args.containsKey("positions")) {
                validPositions = (BandSettings.SpeakerPosition[]) args.getSerializable("positions");
            }
            if (args.containsKey("phasePositive")) {
                phasePositive = args.getBoolean("phasePositive");
            }
            if (args.containsKey("phaseEnabled")) {
                phaseEnabled = args.getBoolean("phaseEnabled");
            }
            if (args.containsKey("speakerLayout")) {
                listeningSetting = (SpeakerLayout) args.getSerializable("speakerLayout");
            }
        }
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume these ids use these widget types; an id missing from the layout leaves
        // its field null.
        positionText = (TextView) hasViews.internalFindViewById(R.id.positionText);
        unitText = (TextView) hasViews.internalFindViewById(R.id.unitText);
        distanceText = (TextView) hasViews.internalFindViewById(R.id.distanceText);
        phaseButton = (SymbolButton) hasViews.internalFindViewById(R.id.phaseButton);
        phaseText = (TextView) hasViews.internalFindViewById(R.id.phaseText);
        gaugeView = (TaGaugeView) hasViews.internalFindViewById(R.id.gaugeView);
        switcherView = (SpSwitcherView) hasViews.internalFindViewById(R.id.switcherView);
        pasteButton = (Button) hasViews.internalFindViewById(R.id.pasteButton);
        {
            // The copyButton view is looked up without being kept in a field, and its click runs
            // onPasteClicked.
            View view = hasViews.internalFindViewById(R.id.copyButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimeAlignmentFragment.this.onPasteClicked();
                    }
                });
            }
        }
        {
            // Reuses the pasteButton field found above; its click runs onConfirmClicked.
            View view = pasteButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimeAlignmentFragment.this.onConfirmClicked();
                    }
                });
            }
        }
        {
            View view = phaseButton;
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked view is passed on as a Button, so onPhaseClicked gets the
                        // button itself.
                        TimeAlignmentFragment.this.onPhaseClicked((Button) v);
                    }
                });
            }
        }
        // Runs last, once every view field and listener above is in place.
        afterViews();
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class TimeAlignmentFragmentBuilder extends FragmentBuilder<TimeAlignmentFragmentBuilder, TimeAlignmentDialogFragment> {

        @Override
        public TimeAlignmentDialogFragment build() {
            // Builds this subclass but returns it typed as the parent, with the collected
            // arguments attached.
            TimeAlignmentFragment fragment_ = new TimeAlignmentFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

        public TimeAlignmentFragmentBuilder setPhasePositive(boolean phasePositive) {
            args.putBoolean("phasePositive", phasePositive);
            return this;
        }

        public TimeAlignmentFragmentBuilder setPhaseEnabled(boolean phaseEnabled) {
            args.putBoolean("phaseEnabled", phaseEnabled);
            return this;
        }

        /**
         * Stored under "distances" and restored into the parent's distances field by
         * readArguments_.
         */
        public TimeAlignmentFragmentBuilder setDistances(int[] distances) {
            args.putIntArray("distances", distances);
            return this;
        }

        /**
         * Stored under "isMetric" and read back into useCentimeters.
         */
        public TimeAlignmentFragmentBuilder setMetric(boolean isMetric) {
            args.putBoolean("isMetric", isMetric);
            return this;
        }

        public TimeAlignmentFragmentBuilder setPosition(
                BandSettings.SpeakerPosition position) {
            args.putSerializable("position", position);
            return this;
        }

        public TimeAlignmentFragmentBuilder setPositions(
                BandSettings.SpeakerPosition[] positions) {
            // The array goes in as a Serializable and is cast back to SpeakerPosition[] on read.
            args.putSerializable("positions", positions);
            return this;
        }

        public TimeAlignmentFragmentBuilder setSpeakerLayout(SpeakerLayout speakerLayout) {
            // Stored under "speakerLayout" and read back into listeningSetting.
            args.putSerializable("speakerLayout", speakerLayout);
            return this;
        }
    }
}
