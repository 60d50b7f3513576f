/*
 * Bottom-sheet editor for per-speaker distance and subwoofer/rear phase. distances holds one value
 * per SpeakerPosition ordinal, in tenths of a centimetre. The gauge and the text work in tenths of
 * the display unit, cm or inch. User gauge scrolls, number-picker results (request code 1) and
 * paste confirmations go through applyGaugeValue or write distances directly. They then send the
 * whole array and phasePositive to the target fragment through its onActivityResult. The switcher
 * changes the edited position and redraws the label, the gauge and the phase controls. Pending
 * gauge movement is committed before the picker opens, before input is toggled off, and on
 * dismiss.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.convert.UnitConverter;
import jp.selvedex.mle.soundtune.convert.blur.BlurHelper;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;
import jp.selvedex.mle.soundtune.widget.SymbolButton;
import jp.selvedex.mle.soundtune.widget.TaGaugeView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_time_alignment_dialog)
public class TimeAlignmentDialogFragment extends BottomSheetFragment
        implements IndexCallback, ToggleCallback
{
    @FragmentArg
    @InstanceState
    protected int[] distances;

    @FragmentArg
    @InstanceState
    protected boolean useCentimeters;

    @FragmentArg
    @InstanceState
    protected BandSettings.SpeakerPosition position;

    @FragmentArg
    @InstanceState
    protected BandSettings.SpeakerPosition[] validPositions;

    @FragmentArg
    @InstanceState
    protected boolean phasePositive;

    @FragmentArg
    @InstanceState
    protected boolean phaseEnabled;

    @FragmentArg
    @InstanceState
    protected SpeakerLayout listeningSetting;

    /**
     * Null until a distance is copied; onConfirmClicked writes it only when set.
     */
    @InstanceState protected Integer selectedValue = null;

    @ViewById(R.id.positionText) TextView positionText;
    @ViewById(R.id.unitText) TextView unitText;
    @ViewById(R.id.distanceText) TextView distanceText;
    @ViewById(R.id.phaseButton) SymbolButton phaseButton;
    @ViewById(R.id.phaseText) TextView phaseText;
    @ViewById(R.id.gaugeView) TaGaugeView gaugeView;
    @ViewById(R.id.switcherView) SpSwitcherView switcherView;
    @ViewById(R.id.pasteButton) Button pasteButton;
    /**
     * Gates every notification to the target fragment.
     */
    private boolean notifyOnChange = true;

    TaGaugeView.IndexChangeListener gaugeScrollListener = new TaGaugeView.IndexChangeListener() {
        @Override
        public void onIndexChanged(int index, boolean fromUser) {
            // Only user drags change distances; programmatic index moves from showValue do not
            // come back here.
            if (fromUser) {
                applyGaugeValue(index);
            }
        }
    };

    SpSwitcherView.SwitchListener switchListener = new SpSwitcherView.SwitchListener() {
        @Override
        public void onPositionSelected(BandSettings.SpeakerPosition position) {
            // Re-runs updatePhaseButtons with the current phasePositive, so the enabled state fits
            // the new position.
            TimeAlignmentDialogFragment.this.position = position;
            positionText.setText(getPositionLabelRes(position));
            updateDisplay(toGaugeIndex(distances[TimeAlignmentDialogFragment.this.position.ordinal()]));
            updatePhaseButtons(phasePositive);
        }
    };

    View.OnClickListener distanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Commits any gauge value still in motion, so the picker opens on the latest distance.
            int index = gaugeView.commitIndex();
            if (index >= 0) {
                applyGaugeValue(index);
            }

            int min = 0;
            int max;
            int step;
            int value;
            if (useCentimeters) {
                step = 25;
                max = 3500;
                value = (int)distances[TimeAlignmentDialogFragment.this.position.ordinal()];
                // Rounds to 2.5 cm steps; for example, 1013 becomes 41 × 25 = 1025, shown by the
                // picker (scale 10) as 102.5.
                value = Math.round((float)value / step) * step;
            } else {
                // Converts tenths of a centimetre to centimetres, then to inches. The picker value
                // is in tenths of an inch rounded to whole inches; for example, 39.37 in becomes
                // 390.
                float inch = (float)UnitConverter.cmToInch(distances[TimeAlignmentDialogFragment.this.position.ordinal()] / 10.0f);
                step = 10;
                max = 1400;
                value = Math.round(inch * 10 / step) * step;
            }

            NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(
                    NumberPickerDialogFragment.NumberPickerOptions.builder()
                            .value(value)
                            .min(min)
                            .max(max)
                            .step(step)
                            .scale(10)
                            .format("%.1f")
                            .title(getString(R.string.select_distance_from_listening_position))
                            .build(), true
            );
            // Request code 1 is what onActivityResult checks to take the picker's value.
            dialog.setTargetFragment(TimeAlignmentDialogFragment.this, 1);
            dialog.show(getParentFragmentManager(), NumberPickerDialogFragment.class.getName());
        }
    };

    private void updateGaugeRange() {
        int gaugeMaxIndex = 0;
        int quantizeRes = 0;
        int quantizeMaxValue = 0;

        // The gauge covers 0 to 350 cm in 2.5 cm steps, or 0 to 140 in in 1 in steps; both are
        // expressed in tenths of the unit.
        if (useCentimeters) {
            // for cm
            gaugeMaxIndex = (int)UnitConverter.cmToMm(350);
            quantizeRes = (int)UnitConverter.cmToMm(2.5f);
            quantizeMaxValue = (int)UnitConverter.cmToMm(350);
            unitText.setText(R.string.unit_cm);
        } else {
            // for inch
            gaugeMaxIndex = 1400;
            quantizeRes = 10;
            quantizeMaxValue = 1400;
            unitText.setText(R.string.unit_inch);
        }

        gaugeView.setGaugeMaxIndex(gaugeMaxIndex);
        gaugeView.setQuantizeResolution(quantizeRes);
        gaugeView.setQuantizeMaxValue(quantizeMaxValue);
    }

    private void refreshViews() {
        positionText.setText(getPositionLabelRes(position));
        updateDisplay(toGaugeIndex(distances[position.ordinal()]));
        switcherView.setPosition(position);

        // Valid positions and the group's vertical offsets are set only when a layout is known;
        // otherwise the switcher keeps its current ones.
        if (listeningSetting != null) {
            // set valid speaker positions
            switcherView.setValidPositions(validPositions);

            // set vertical offsets depending on the speaker group
            SpeakerGroup group = listeningSetting.getGroup();
            if (group == SpeakerGroup.STANDARD) {
                switcherView.setVerticalOffsets(new float[]{0.35f, 0.68f});
            } else {
                switcherView.setVerticalOffsets(new float[]{0.165f, 0.47f});
            }
        }

        updatePhaseButtons(phasePositive);
    }

    /**
     * Set the selected value.
     */
    private void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        pasteButton.setEnabled(this.selectedValue != null);
    }

    private int toGaugeIndex(int distance) {
        // Scales the computed display-unit distance by ten into a gauge index in tenths of the
        // unit.
        return Math.round(BandSettings.DistanceCalculator.computeDistance(distance, useCentimeters) * 10);
    }

    private int clampValue(int value) {
        if (useCentimeters) {
            // Snaps to the step and caps at the range end. For example, in cm mode 1234 becomes
            // 1225, and 3612 snaps to 3600 and is then capped to 3500.
            return Math.min(3500, Math.round((float)value / 25) * 25);
        } else {
            return Math.min(1400, Math.round((float)value / 10) * 10);
        }
    }

    private void showValue(int value, boolean discreteMove) {
        float v = clampValue(value);
        float disp = v / 10.0f;
        distanceText.setText(String.format(Locale.ENGLISH,"%.1f", disp));
        if (discreteMove) {
            // A picker result jumps the gauge; refreshes animate it.
            gaugeView.setIndexFast(value);
        } else {
            gaugeView.setIndex(value, true);
        }
    }

    private void applyGaugeValue(int value) {
        // Update value display
        float v = clampValue(value);
        float disp = v / 10.0f;
        distanceText.setText(String.format(Locale.ENGLISH,"%.1f", disp));

        // In inch mode, the clamped tenths of an inch are turned back into tenths of a centimetre
        // before comparing and storing. For example, 1234 clamps to 1230, which is 123.0 in.
        int newDistance = clampValue(value);
        if (!useCentimeters) {
            newDistance = Math.round(UnitConverter.cmToMm(UnitConverter.inchToCm(newDistance / 10.0f)));
        }

        // Unchanged values neither write nor notify. When the layout splits rear and subwoofer,
        // editing either rear side sets both rear distances.
        if (newDistance != distances[TimeAlignmentDialogFragment.this.position.ordinal()]) {
            if (listeningSetting != null && listeningSetting.hasRearSwSplit() &&
                    (position == SpeakerPosition.RearLeft || position == SpeakerPosition.RearRight)) {
                distances[SpeakerPosition.RearLeft.ordinal()] = newDistance;
                distances[SpeakerPosition.RearRight.ordinal()] = newDistance;
            } else {
                distances[TimeAlignmentDialogFragment.this.position.ordinal()] = newDistance;
            }
            if (notifyOnChange) {
                notifyTargetFragment();
            }
        }
    }

    /**
     * Update the enabled/disabled state and the positive/negative indication of the phase buttons.
     */
    private void updatePhaseButtons(boolean positive) {
        boolean enabled = false;

        // Phase can change only for the subwoofer (when the layout has one) or for a rear side in
        // a split layout. Any other position shows positive and checked, whatever value is passed.
        if (listeningSetting != null && listeningSetting.hasSubwoofer() &&
                position == SpeakerPosition.SubWoofer) {
            enabled = true;
        } else if (listeningSetting != null && listeningSetting.hasRearSwSplit() &&
                (position == SpeakerPosition.RearLeft || position == SpeakerPosition.RearRight)) {
            enabled = true;
        }

        phaseText.setEnabled(enabled && phaseEnabled);
        phaseText.setText(positive || !enabled ? PhaseLabel.Positive.resId :
                PhaseLabel.Negative.resId);

        phaseButton.setEnabled(enabled && phaseEnabled);
        phaseButton.setChecked(positive || !enabled);

        // Stores and reports a phase only when it differs, so redraws that pass the current value
        // do not notify.
        if (phasePositive != positive) {
            phasePositive = positive;
            if (notifyOnChange) {
                notifyTargetFragment();
            }
        }
    }

    private int getPositionLabelRes(SpeakerPosition position) {
        SpeakerGroup speakerGroup = listeningSetting != null ? listeningSetting.getGroup() :
                SpeakerGroup.STANDARD;
        // Rear sides in a split layout use the alternate label. Without a layout, labels use the
        // STANDARD group.
        if (listeningSetting != null && listeningSetting.hasRearSwSplit() &&
                (position == SpeakerPosition.RearLeft || position == SpeakerPosition.RearRight)) {
            return position.getAlternateLabelResId(speakerGroup);
        } else {
            return position.getLabelResId(speakerGroup);
        }
    }

    private void notifyTargetFragment() {
        Fragment target = getTargetFragment();
        // Skips when there is no target or when the target is no longer attached to a host.
        if (target == null || target.getHost() == null) return;
        Intent intent = new Intent();
        intent.putExtra("distances", distances);
        intent.putExtra("phasePositive", phasePositive);
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onReset() {
        // do nothing
    }

    @AfterViews
    void afterViews() {
        updateGaugeRange();

        // Restores the paste state after recreation from the saved selectedValue.
        pasteButton.setEnabled(selectedValue != null);
        distanceText.setOnClickListener(distanceClickListener);
        gaugeView.setOnScrollListener(gaugeScrollListener);
        switcherView.setOnSwitchListener(switchListener);

        // Runs after updateGaugeRange so the first display uses the correct unit and range.
        refreshViews();
    }

    @Click(2131296469)
    void onPasteClicked() {
        // Copies the current position's distance; onConfirmClicked later writes it to whichever
        // position is then selected.
        setSelectedValue(distances[position.ordinal()]);
    }

    @Click(2131296904)
    void onConfirmClicked() {
        if (selectedValue != null) {
            // Writes only the current position, even for rear sides in a split layout, unlike
            // applyGaugeValue.
            distances[position.ordinal()] = selectedValue;
            updateDisplay(toGaugeIndex(selectedValue));

            if (notifyOnChange) {
                notifyTargetFragment();
            }
        }
    }

    @Click(2131296908)
    void onPhaseClicked(Button button) {
        boolean checked = ((CompoundButton)button).isChecked();
        updatePhaseButtons(checked);
    }

    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent data) {
        super.onActivityResult(requestCode, returnCode, data);
        if (returnCode == Activity.RESULT_OK && requestCode == 1) {
            // A missing extra reads as 0. The gauge is moved first, and then the value is clamped,
            // converted and stored.
            int value = data.getIntExtra(NumberPickerDialogFragment.getResultKey(), 0);
            showValue(value, true);
            applyGaugeValue(value);
        }
    }

    public static String getDistancesKey() {
        return "distances";
    }

    public static String getPhasePositiveKey() {
        return "phasePositive";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gaugeView.setOnScrollListener(null);
    }

    // Apply the pending gauge value when the dialog is dismissed
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is removed before committing, so the final index is applied once here and
        // not through the scroll listener.
        gaugeView.setOnScrollListener(null);

        // A negative index means nothing is pending.
        int index = gaugeView.commitIndex();
        if (index >= 0) {
            applyGaugeValue(index);
        }
    }

    public static TimeAlignmentDialogFragment newInstance(@NonNull int[] distances, boolean useCentimeters, @NonNull SpeakerPosition position, @Nullable SpeakerPosition[] validPositions, boolean phasePositive, boolean phaseEnabled, @Nullable SpeakerLayout listeningSetting) {
        // A null list of valid positions means every SpeakerPosition is allowed.
        SpeakerPosition[] positions = validPositions != null ? validPositions : SpeakerPosition.values();
        return TimeAlignmentFragment.newBuilder()
                .setDistances(distances)
                .setMetric(useCentimeters)
                .setPosition(position)
                .setPositions(positions)
                .setPhasePositive(phasePositive)
                .setPhaseEnabled(phaseEnabled)
                .setSpeakerLayout(listeningSetting)
                .build();
    }

    private void updateDisplay(int value) {
        showValue(value, false);
    }

    @Override
    protected void onBlurHelperCreated(BlurHelper helper) {
        super.onBlurHelperCreated(helper);
        helper.setBlurEnabled(true);
    }

    public void setValues(@NonNull int[] distances, @Nullable SpeakerPosition[] positions, boolean phasePositive, boolean phaseEnabled, @Nullable SpeakerLayout listeningSetting) {
        positions = positions != null ? positions : SpeakerPosition.values();
        // If the current position is not among the new valid ones, the first valid position is
        // used. The views are not redrawn here.
        if (!Arrays.asList(positions).contains(this.position) && positions != null && positions.length > 0) {
            this.position = positions[0];
        }
        this.distances = distances;
        this.validPositions = positions;
        this.phasePositive = phasePositive;
        this.phaseEnabled  = phaseEnabled;
        this.listeningSetting = listeningSetting;
    }

    @Override
    public void onToggled(boolean toggled) {
        // Apply the pending gauge value before disabling input
        if (toggled) {
            // Commits the pending gauge value before disabling input, so a drag in progress is not
            // lost.
            int index = gaugeView.commitIndex();
            if (index >= 0) {
                applyGaugeValue(index);
            }
        }

        gaugeView.setEnabled(!toggled);
        distanceText.setEnabled(!toggled);

        // Forwards the toggle to an open number picker found by its class-name tag, if it handles
        // toggles.
        BaseCallback d = BaseActivity.findDialogByTag(this.getParentFragmentManager(),
                NumberPickerDialogFragment.class.getName());

        if (d instanceof ToggleCallback) {
            ((ToggleCallback)d).onToggled(toggled);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        refreshViews();

        BaseCallback b = BaseActivity.findDialogByTag(getParentFragmentManager(),
                NumberPickerDialogFragment.class.getName());
        if (b instanceof IndexCallback) {
            // Seeds an open picker with the current position's distance before passing the index
            // on.
            int value = distances[position.ordinal()];
            NumberPickerDialogFragment f = (NumberPickerDialogFragment)b;
            f.setSelectedValue(value);
            ((IndexCallback)b).onIndexChanged(index);
        }
    }

    /**
     * Maps the phase shown on phaseText to its string resource.
     */
    private enum PhaseLabel {
        Positive(R.string.positive_phase),
        Negative(R.string.negative_phase);

        public final int resId;

        PhaseLabel(int resId) {
            this.resId = resId;
        }
    }
}
