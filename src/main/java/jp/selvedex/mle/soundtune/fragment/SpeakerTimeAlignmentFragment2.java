/*
 * Adds view binding, check-change wiring and argument reading to SpeakerTimeAlignmentFragment for
 * the speaker time alignment screen. onCreate registers the fragment with its own notifier and
 * reads the "id" argument into initialPosition. It then lets the parent run. When the view is
 * created, onViewChanged looks up every switch, radio, panel and text view, attaches listeners
 * that forward to the parent's handlers, and finally calls initViews(). onDestroyView nulls all of
 * those references, so the next view creation binds them afresh.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of SpeakerTimeAlignmentFragment whose view fields are filled only when an instance of
 * this type receives onViewCreated; the builder below creates instances of this class.
 */
public final class SpeakerTimeAlignmentFragment2
    extends jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment
    implements BeanHolder, HasViews , OnViewChangedListener
{

    /**
     * Notified in onViewCreated, which calls back into onViewChanged on this same fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced only for the duration of onCreate so that init_
        // registers with this instance, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are read before super.onCreate so the parent sees initialPosition already set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one; otherwise the time alignment layout is
        // inflated, not attached, for the fragment system to add.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_speaker_time_alignment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens only after the parent's onViewCreated has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SpeakerTimeAlignmentFragmentBuilder builder() {
        return new SpeakerTimeAlignmentFragmentBuilder();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no content view, lookups return null, which leaves every field null and skips every
        // listener below.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is missing from the inflated layout; the null checks
        // below rely on that.
        powerSwitch = hasViews.internalFindViewById(R.id.powerButton);
        moreSwitch = hasViews.internalFindViewById(R.id.moreButton);
        presetPanel = hasViews.internalFindViewById(R.id.taPresetPanel);
        manualPanel = hasViews.internalFindViewById(R.id.taManualPanel);
        presetModeRadio = hasViews.internalFindViewById(R.id.taModePresetRadio);
        manualModeRadio = hasViews.internalFindViewById(R.id.taModeManualRadio);
        presetRadioGroup = hasViews.internalFindViewById(R.id.taPresetRadios);
        preset1Radio = hasViews.internalFindViewById(R.id.taPreset1Radio);
        preset2Radio = hasViews.internalFindViewById(R.id.taPreset2Radio);
        preset3Radio = hasViews.internalFindViewById(R.id.taPreset3Radio);
        frontLeftText = hasViews.internalFindViewById(R.id.frontLeftText);
        frontRightText = hasViews.internalFindViewById(R.id.frontRightText);
        rearLeftText = hasViews.internalFindViewById(R.id.rearLeftText);
        rearRightText = hasViews.internalFindViewById(R.id.rearRightText);
        subWooferText = hasViews.internalFindViewById(R.id.subWooferText);
        phaseSwitch = hasViews.internalFindViewById(R.id.phaseButton);
        optionPanel = hasViews.internalFindViewById(R.id.taOptionPanel);
        optionPanelBody = hasViews.internalFindViewById(R.id.taOptionPanelBody);
        unitCentiRadio = hasViews.internalFindViewById(R.id.taUnitCentiRadio);
        unitInchRadio = hasViews.internalFindViewById(R.id.taUnitInchRadio);
        positionLabel = hasViews.internalFindViewById(R.id.taPosition);
        positionText = hasViews.internalFindViewById(R.id.taPositionText);
        maskView = hasViews.internalFindViewById(R.id.maskView);
        // Each listener is attached only when its view was found; a found view must be a
        // CompoundButton or the cast throws ClassCastException.
        if (powerSwitch!= null) {
            ((CompoundButton) powerSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onPowerChanged(isChecked, compoundButton);
                }

            });
        }
        // The more switch goes to onModeToggled, while the preset and manual radios further down
        // go to onModeChanged; the two routes stay separate.
        if (moreSwitch!= null) {
            ((CompoundButton) moreSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onModeToggled(isChecked, compoundButton);
                }

            });
        }
        // Both unit radios share onUnitChanged, and the handler receives unchecks as well as
        // checks, so it must test isChecked. If the radios share a RadioGroup, moving from
        // centimetres to inches gives two calls: false for the centi radio, then true for the inch
        // radio.
        if (unitCentiRadio!= null) {
            ((CompoundButton) unitCentiRadio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onUnitChanged(isChecked, compoundButton);
                }

            });
        }
        if (unitInchRadio!= null) {
            ((CompoundButton) unitInchRadio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onUnitChanged(isChecked, compoundButton);
                }

            });
        }
        // The preset and manual mode radios share one handler; the compoundButton argument tells
        // the handler which radio changed.
        if (presetModeRadio!= null) {
            ((CompoundButton) presetModeRadio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onModeChanged(isChecked, compoundButton);
                }

            });
        }
        if (manualModeRadio!= null) {
            ((CompoundButton) manualModeRadio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onModeChanged(isChecked, compoundButton);
                }

            });
        }
        // All three preset radios route to onPresetChecked; the handler must compare
        // compoundButton with preset1Radio to preset3Radio to learn which preset changed.
        if (preset1Radio!= null) {
            ((CompoundButton) preset1Radio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onPresetChecked(isChecked, compoundButton);
                }

            });
        }
        if (preset2Radio!= null) {
            ((CompoundButton) preset2Radio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onPresetChecked(isChecked, compoundButton);
                }

            });
        }
        if (preset3Radio!= null) {
            ((CompoundButton) preset3Radio).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onPresetChecked(isChecked, compoundButton);
                }

            });
        }
        // The phase switch has its own handler, called with the new checked state.
        if (phaseSwitch!= null) {
            ((CompoundButton) phaseSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SpeakerTimeAlignmentFragment2.this.onPhaseChanged(isChecked, compoundButton);
                }

            });
        }
        // initViews() runs last, after every field and listener is in place.
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every field bound in onViewChanged is cleared here; a field added there needs a matching
        // line here, or the old view stays reachable.
        contentView_ = null;
        powerSwitch = null;
        moreSwitch = null;
        presetPanel = null;
        manualPanel = null;
        presetModeRadio = null;
        manualModeRadio = null;
        presetRadioGroup = null;
        preset1Radio = null;
        preset2Radio = null;
        preset3Radio = null;
        frontLeftText = null;
        frontRightText = null;
        rearLeftText = null;
        rearRightText = null;
        subWooferText = null;
        phaseSwitch = null;
        optionPanel = null;
        optionPanelBody = null;
        unitCentiRadio = null;
        unitInchRadio = null;
        positionLabel = null;
        positionText = null;
        maskView = null;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // A missing class gives null; the map is per instance and is not saved across recreation.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    private void readArguments() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // getInt is read only when the key is present, so a missing key never overwrites
            // initialPosition with 0.
            if (args_.containsKey("id")) {
                // initialPosition keeps its previous value when the arguments lack the "id" key or are absent.
                initialPosition = ((int) args_.getInt("id"));
            }
        }
    }

    /**
     * Builder for this screen; the inherited args bundle is where an "id" entry for readArguments
     * has to be placed.
     */
    public static class SpeakerTimeAlignmentFragmentBuilder
        extends FragmentBuilder<jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment2 .SpeakerTimeAlignmentFragmentBuilder, jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment>
    {


        @Override
        public jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment build() {
            // The concrete subclass is created and handed the builder's arguments, which
            // readArguments then reads in onCreate.
            jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment2 fragment_ = new jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment2();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
