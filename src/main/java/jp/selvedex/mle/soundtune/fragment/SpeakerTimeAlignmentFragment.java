/*
 * Shows and edits the time-alignment part of a Bank that the host activity supplies through
 * SpeakerFragmentListener: power, preset or manual mode, the preset choice, per-channel distances
 * with phase, the distance unit and the listening position. initViews and onIndexChanged read the
 * bank and call refreshViews(true), which pushes bank values into the views through setters; each
 * setter writes back to the bank and notifies the listener only when the value differs. Distances
 * and listening position are edited in dialogs shown with setTargetFragment and returned through
 * onActivityResult with request codes 1 and 2. While a dialog is open, onIndexChanged and
 * onToggled forward events to it, found by its class-name tag.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * スピーカー設定画面(Time alignment)
 */
@EFragment(R.layout.fragment_speaker_time_alignment)
public class SpeakerTimeAlignmentFragment extends Fragment implements IndexCallback, ToggleCallback {

    @FragmentArg
    int initialPosition;

    @ViewById(R.id.taPosition)
    TextView positionLabel;

    @ViewById(R.id.powerButton)
    CompoundButton powerSwitch;

    @ViewById(R.id.moreButton)
    CompoundButton moreSwitch;

    @ViewById(R.id.taPresetPanel)
    View presetPanel;

    @ViewById(R.id.taManualPanel)
    View manualPanel;

    @ViewById(R.id.taModePresetRadio)
    RadioButton presetModeRadio;

    @ViewById(R.id.taModeManualRadio)
    RadioButton manualModeRadio;

    @ViewById(R.id.taPresetRadios)
    RadioGroup presetRadioGroup;

    @ViewById(R.id.taPreset1Radio)
    RadioButton preset1Radio;

    @ViewById(R.id.taPreset2Radio)
    RadioButton preset2Radio;

    @ViewById(R.id.taPreset3Radio)
    RadioButton preset3Radio;

    @ViewById(R.id.frontLeftText)
    TextView frontLeftText;

    @ViewById(R.id.frontRightText)
    TextView frontRightText;

    @ViewById(R.id.rearLeftText)
    TextView rearLeftText;

    @ViewById(R.id.rearRightText)
    TextView rearRightText;

    @ViewById(R.id.subWooferText)
    TextView subWooferText;

    @ViewById(R.id.phaseButton)
    CompoundButton phaseSwitch;

    @ViewById(R.id.taOptionPanel)
    View optionPanel;

    @ViewById(R.id.taOptionPanelBody)
    View optionPanelBody;

    @ViewById(R.id.taUnitCentiRadio)
    CompoundButton unitCentiRadio;

    @ViewById(R.id.taUnitInchRadio)
    CompoundButton unitInchRadio;

    @ViewById(R.id.taPositionText)
    TextView positionText;

    @ViewById(R.id.maskView)
    View maskView;

    /**
     * String resource shown for each selection, used both by positionText and by the dialog items;
     * ALL_OFF shows the please_select prompt, and REAR_ALL has a label here although it is not in
     * SELECTABLE_POSITIONS.
     */
    private static final Map<SpeakerSelection, Integer> LISTENING_POSITION_LABELS =
        new LinkedHashMap<SpeakerSelection, Integer>() {{
            put(SpeakerSelection.FRONT_LEFT, R.string.listening_position_front_left_seat);
            put(SpeakerSelection.FRONT_RIGHT, R.string.listening_position_front_right_seat);
            put(SpeakerSelection.FRONT_ALL, R.string.listening_position_front_all_seats);
            put(SpeakerSelection.REAR_ALL, R.string.listening_position_rear_all_seats);
            put(SpeakerSelection.ALL_ON, R.string.listening_position_all_seats);
            put(SpeakerSelection.ALL_OFF, R.string.please_select);
        }};

    /**
     * Order of the choices in the listening position dialog; a list index from the dialog maps
     * back to a selection through get(which), and a selection maps to an index through indexOf.
     */
    private static final List<SpeakerSelection> SELECTABLE_POSITIONS = Arrays.asList(
        SpeakerSelection.FRONT_LEFT,
        SpeakerSelection.FRONT_RIGHT,
        SpeakerSelection.FRONT_ALL,
        SpeakerSelection.ALL_ON
    );

    /**
     * Built by updateUnitLabels by formatting the unit resource with "%.1f" as its argument, so
     * the result is itself a format string with one decimal place that refreshViews fills per
     * channel; it must be set before the distance loop runs.
     */
    private String distanceFormat;

    /**
     * Pixel text sizes for the preset buttons: index 0 is the normal size and index 1 the checked
     * size, 1.25 times larger, for example 40px and 50px.
     */
    private float[] textSizes = new float[2];

    /**
     * Links each preset button id to its mode; updatePresetButton reads it to decide which button
     * is checked, and onPresetChecked reads it to turn a click into a mode.
     */
    private static final Map<Integer, ProcessorMode> PRESET_BY_BUTTON_ID =
        new HashMap<Integer, ProcessorMode>() {{
            put(R.id.taPreset1Radio, ProcessorMode.MODE_1);
            put(R.id.taPreset2Radio, ProcessorMode.MODE_2);
            put(R.id.taPreset3Radio, ProcessorMode.MODE_3);
        }};

    /** スピーカー設定の変更イベントを通知するリスナー */
    SpeakerFragmentListener listener;
    /** スピーカー設定 */
    private Bank speakerSettings;
    /**
     * Ordered front left, front right, rear left, rear right, subwoofer; index i is used in
     * parallel with the distances array, the enabled-channels array and SpeakerPosition.values(),
     * so this order must match theirs.
     */
    private TextView[] channelTexts;
    /**
     * Last position reported to the listener; it starts null, so the first setListeningPosition
     * call always notifies, and the position dialog reads its ordinal when opened.
     */
    private SpeakerSelection listeningPosition;

    @AfterViews
    void initViews() {

        // listener is set in onAttach before views are injected; without it speakerSettings stays
        // null and refreshViews returns early, leaving the views as inflated.
        if (listener != null) {
            speakerSettings = listener.getBank();
        }
        // The sizes must be captured before refreshViews, because setSoundPreset resizes the
        // preset buttons from them.
        textSizes[0] = preset1Radio.getTextSize();
        textSizes[1] = textSizes[0] * 1.25f;
        channelTexts = new TextView[] {
            frontLeftText, frontRightText, rearLeftText, rearRightText, subWooferText
        };

        // Programmatic setChecked calls inside these setters also fire the @CheckedChange
        // handlers, which call the same setters again; the equality checks against the bank stop a
        // second write or notification.
        refreshViews(true);
        // Starts with the option panel closed and jumps there without animating.
        animateOptionPanel(false, true);

        for (TextView textView : channelTexts) {
            textView.setOnClickListener(channelClickListener);
        }
        optionPanel.setOnClickListener(optionPanelClickListener);
        positionText.setOnClickListener(listeningPositionClickListener);
    }

    @Override
    public void onReset() {
    }

    /**
     * Reloads the view state from the currently bound speaker settings.
     */
    public void reload() {

        // Only redraws the distances, phase and label layout; power, mode, preset, unit and
        // position views are left as they are.
        refreshViews(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored while no bank is bound, because they are written straight into it.
        if (speakerSettings == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Code 1 comes from the channel distance dialog and code 2 from the listening position
            // dialog, as set in their click listeners.
            switch (requestCode) {
                case 1:
                    // dialog for each speaker distance
                    int[] current = DistanceCalculator.getSpeakerDistances(speakerSettings);
                    boolean phasePositive = DistanceCalculator.isPhasePositive(speakerSettings);

                    int[] distances = data.getIntArrayExtra(
                            TimeAlignmentDialogFragment.getDistancesKey());
                    // A missing phase extra falls back to the current phase, so phaseModified
                    // stays false.
                    boolean phase = data.getBooleanExtra(
                            TimeAlignmentDialogFragment.getPhasePositiveKey(), phasePositive);
                    boolean modified = !Arrays.equals(distances, current);
                    boolean phaseModified = phase != phasePositive;
                    if (modified) {
                        DistanceCalculator.setSpeakerDistances(speakerSettings, distances);
                        listener.onSpeakerDistanceChanged();
                    }
                    if (phaseModified) {
                        DistanceCalculator.setPhasePositive(speakerSettings, phase);
                        listener.onPhaseChanged();
                    }
                    // Views are refreshed once after both possible writes, and not at all when
                    // nothing changed.
                    if (modified || phaseModified) {
                        refreshViews(false);
                    }
                    break;
                case 2:
                    // The dialog returns a SpeakerSelection code, used here as an index into
                    // SpeakerSelection.values(); a missing extra gives 0.
                    int code = data.getIntExtra(ListeningPositionDialogFragment.getResultKey(), 0);
                    setListeningPosition(SpeakerSelection.values()[code]);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every other method reaches the host through listener, so a host that does not implement
        // the interface fails at attach time with a RuntimeException.
        if (!(context instanceof SpeakerFragmentListener)) {
            throw new RuntimeException(context.toString()
                + " must implement ISpeakerFragmentListener");
        }
        listener = (SpeakerFragmentListener) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // A new configuration can change the parent's height, so the label rows are placed again.
        layoutChannelLabels();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, which is why most methods check listener for null before use.
        listener = null;
    }

    /**
     * Preset mode shows the preset panel and hides the manual panel with INVISIBLE, which keeps
     * layout space; the bank's easy sound fit flag is written and reported only when it differs.
     */
    private void setPresetMode(boolean presetMode) {

        presetModeRadio.setChecked(presetMode);
        manualModeRadio.setChecked(!presetMode);
        presetPanel.setVisibility(presetMode ? View.VISIBLE : View.INVISIBLE);
        manualPanel.setVisibility(presetMode ? View.INVISIBLE : View.VISIBLE);

        if (speakerSettings != null && speakerSettings.isEasySoundFitModeEnabled() != presetMode) {
            speakerSettings.setEasySoundFitModeEnabled(presetMode);
            if (listener != null) {
                listener.onPresetModeChanged();
            }
        }

        // The listening position row is only shown in preset mode; GONE removes its space.
        setPositionVisible(presetMode);
    }

    private void setPositionVisible(boolean visible) {
        if (visible) {
            positionLabel.setVisibility(View.VISIBLE);
            positionText.setVisibility(View.VISIBLE);
        } else {
            positionLabel.setVisibility(View.GONE);
            positionText.setVisibility(View.GONE);
        }
    }

    /**
     * While off, the more button is hidden and maskView is shown; the bank's flag is written and
     * reported only on change.
     */
    private void setPowerState(boolean powerOn) {

        powerSwitch.setChecked(powerOn);
        moreSwitch.setVisibility(powerOn ? View.VISIBLE : View.INVISIBLE);
        maskView.setVisibility(powerOn ? View.INVISIBLE : View.VISIBLE);

        if (speakerSettings != null && speakerSettings.isTaEnabled() != powerOn) {
            speakerSettings.setTaEnabled(powerOn);
            if (listener != null) {
                listener.onPowerChanged();
            }
        }
    }

    private void setSoundPreset(ProcessorMode preset) {

        // All three buttons are updated so only the one mapped to preset ends up checked and
        // enlarged.
        updatePresetButton(preset1Radio, preset);
        updatePresetButton(preset2Radio, preset);
        updatePresetButton(preset3Radio, preset);
        if (speakerSettings != null && speakerSettings.getEasySoundFitMode() != preset) {
            speakerSettings.setEasySoundFitMode(preset);
            if (listener != null) {
                listener.onSoundPresetChanged();
            }
        }
    }

    /**
     * 指定したプリセットボタンの選択状態・テキストサイズを更新する
     * @param buttonView プリセットボタン
     * @param preset プリセット
     */
    private void updatePresetButton(CompoundButton buttonView, ProcessorMode preset) {

        // For example, with preset MODE_2, preset2Radio is checked at textSizes[1] and the other
        // two get textSizes[0].
        ProcessorMode value = PRESET_BY_BUTTON_ID.get(buttonView.getId());
        buttonView.setChecked(value == preset);
        // COMPLEX_UNIT_PX is needed because getTextSize returns pixels; the default unit of
        // setTextSize would scale the value again.
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            buttonView.isChecked() ? textSizes[1] : textSizes[0]);
    }

    /**
     * 前席・後席のスピーカー距離ラベルの配置を更新する
     */
    private void layoutChannelLabels() {

        // Front channels go on the upper row and rear channels on the lower row.
        alignLabelRows(new View[]{ frontLeftText, frontRightText },
            new View[]{ rearLeftText, rearRightText });
    }

    /**
     * 単位設定に応じて単位ラジオボタンと距離の表示フォーマットを更新し、
     * リスナーに通知する。
     */
    private void updateUnitLabels() {

        // The unit is a global preference, so both radios follow it; setChecked only fires
        // onUnitChanged when a state really changes, which ends the loop.
        boolean cm = PrefManager.getInstance().isUnitModeCm();
        unitCentiRadio.setChecked(cm);
        unitInchRadio.setChecked(!cm);
        int formatId = cm ? R.string.unit_format_cm : R.string.unit_format_inch;
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
        distanceFormat = String.format(Locale.ENGLISH, getString(formatId), "%.1f");

        if (listener != null) {
            // Unlike the other setters, the listener is told on every call, not only on change.
            listener.onUnitChanged();
        }
    }

    /**
     * スピーカー設定にもとづいてUIを更新する
     * @param init 初期化フラグ
     */
    private void refreshViews(boolean init) {

        if (speakerSettings == null) {
            return;
        }

        // A full init also pushes power, mode, preset, unit and position; updateUnitLabels runs
        // before the loop below so distanceFormat is ready.
        if (init) {
            setPowerState(speakerSettings.isTaEnabled());
            setPresetMode(speakerSettings.isEasySoundFitModeEnabled());
            setSoundPreset(speakerSettings.getEasySoundFitMode());
            updateUnitLabels();
            setListeningPosition(speakerSettings.getListeningPosition());
        }

        int distance;
        float distanceValue;
        // The stored distance is converted into the display unit chosen by the preference.
        boolean isMeter = PrefManager.getInstance().isUnitModeCm();
        int[] distances = DistanceCalculator.getSpeakerDistances(speakerSettings);
        for (int i = 0; i < channelTexts.length; i++) {
            // A channel with no entry keeps its previous text.
            if (distances == null || i >= distances.length) {
                continue;
            }
            distance = distances[i];
            distanceValue = DistanceCalculator.computeDistance(distance, isMeter);
            channelTexts[i].setText(String.format(Locale.ENGLISH, distanceFormat, distanceValue));
        }
        // Passing the bank's own phase means setPhaseState updates the switch without writing
        // anything back.
        setPhaseState(DistanceCalculator.isPhasePositive(speakerSettings));
        layoutChannelLabels();
    }

    @Override
    public void onToggled(boolean right) {

        // The dialog is found by the tag it was shown with, its class name, and only gets the
        // event if it implements ToggleCallback.
        FragmentManager parent = getParentFragmentManager();
        BaseCallback callback2 = BaseActivity.findDialogByTag(parent,
            TimeAlignmentDialogFragment.class.getName());
        if (callback2 instanceof ToggleCallback) {
            ((ToggleCallback) callback2).onToggled(right);
        }
    }

    @Override
    public void onIndexChanged(int position) {

        // Without a host there is no bank to reload, so nothing is updated.
        if (listener == null) {
            return;
        }

        // The bank is fetched again because the host may now hold a different one for the new
        // index.
        speakerSettings = listener.getBank();
        refreshViews(true);

        // Time alignment dialog
        FragmentManager parent = getParentFragmentManager();
        BaseCallback callback2 = BaseActivity.findDialogByTag(parent,
            TimeAlignmentDialogFragment.class.getName());
        // An open distance dialog is given the new bank's distances, options, phase and layout
        // before its own onIndexChanged runs, so it redraws from the new values.
        if (callback2 instanceof IndexCallback) {
            boolean easyMode = listener.isSimpleMode();
            int[] current = DistanceCalculator.getSpeakerDistances(speakerSettings);
            SpeakerPosition[] values = DistanceCalculator.getLevelOptions(speakerSettings, easyMode);
            boolean phaseSwitchOp = DistanceCalculator.isPhasePositive(speakerSettings);
            boolean phaseSwitchRt = DistanceCalculator.isPhaseEnabled(speakerSettings);
            ((TimeAlignmentDialogFragment) callback2).setValues(current, values,
                phaseSwitchOp, phaseSwitchRt, speakerSettings.getSpeakerLayout());
            ((IndexCallback) callback2).onIndexChanged(position);
        }

        // ListeningPosition dialog
        callback2 = BaseActivity.findDialogByTag(parent,
            ListeningPositionDialogFragment.class.getName());
        if (callback2 instanceof IndexCallback) {
            // The bank's position ordinal is stored as the dialog's checked item before it
            // refreshes its list.
            int position2 = speakerSettings.getListeningPosition().ordinal();
            ((ListeningPositionDialogFragment) callback2).setCheckedPosition(position2);
            ((IndexCallback) callback2).onIndexChanged(position);
        }
    }

    /**
     * 選択中のリスニングポジションを設定し、リスナーにイベントを通知。
     * UI の表示も更新する。
     */
    private void setListeningPosition(SpeakerSelection position) {

        // The label is always updated, but the listener is told only when the position differs
        // from the last one reported.
        positionText.setText(LISTENING_POSITION_LABELS.get(position));
        if (listeningPosition != position) {
            if (listener != null) {
                listener.onListeningPositionChanged(position);
            }
            // The field is updated after notifying, so the listener can still compare with the old
            // value through this fragment.
            listeningPosition = position;
        }
    }

    private void alignLabelRows(View[] top, View[] bottom) {
        // Both the simple-mode flag and the bank are needed below, so without either nothing is
        // laid out.
        if (this.listener == null) {
            return;
        }
        if (this.speakerSettings == null) {
            return;
        }
        // Fractions of the free vertical space at which the front and rear rows sit. For example,
        // with a 400px parent and 40px labels the free space is 360px, so a standard layout puts
        // the rows at 93.6px and 273.6px below the parent's top, and other layouts at 36px and
        // 162px.
        float[] ratios = { 0.26f, 0.76f };
        if (this.speakerSettings.getSpeakerLayout().getGroup() != SpeakerGroup.STANDARD) {
            float[] ratios2 = { 0.10f, 0.45f };
            ratios = ratios2;
        }

        final View parent = (View) top[0].getParent();
        final float[] finalRatios = ratios;
        // Heights are only known after layout, so the rows are placed in the next global layout
        // pass; the listener removes itself so it runs once per call.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (View v : top) {
                    v.setY(parent.getTop() + (parent.getHeight() - v.getHeight()) * finalRatios[0]);
                }
                for (View v : bottom) {
                    v.setY(parent.getTop() + (parent.getHeight() - v.getHeight()) * finalRatios[1]);
                }
            }
        });
        // Asks for a layout pass so the listener above fires even if nothing else changed.
        parent.requestLayout();

        // Channel state.
        boolean easyMode = this.listener.isSimpleMode();
        boolean[] availables = DistanceCalculator.getEnabledChannels(this.speakerSettings);
        boolean available;
        for (int i = 0; i < this.channelTexts.length; i++) {
            // In simple mode only channels whose SpeakerPosition is selectable are shown; in any
            // mode the bank must also enable the channel.
            available = !easyMode || SpeakerPosition.values()[i].isSelectable();
            this.channelTexts[i].setVisibility(
                availables[i] && available ? View.VISIBLE : View.INVISIBLE);
        }
        // The phase switch is only shown when the bank allows phase control.
        this.phaseSwitch.setVisibility(
            DistanceCalculator.isPhaseEnabled(this.speakerSettings) ? View.VISIBLE : View.INVISIBLE);

        // 設定ロック中なら以下の操作を無効にする
        this.presetModeRadio.setEnabled(!easyMode);
        for (int i = 0; i < this.presetRadioGroup.getChildCount(); i++) {
            this.presetRadioGroup.getChildAt(i).setEnabled(!easyMode);
        }
    }

    private void setOptionPanelOpen(boolean open) {

        // Always animated; only the init path in initViews jumps without animation.
        animateOptionPanel(open, false);
    }

    private void setPhaseState(boolean phaseSwitchOp) {

        // Needs the bank to know if phase can be changed and to write the new value.
        if (speakerSettings == null) {
            return;
        }
        // The switch is enabled only when phase is allowed, and the bank is written and reported
        // only when the value changes.
        phaseSwitch.setChecked(phaseSwitchOp);
        phaseSwitch.setEnabled(DistanceCalculator.isPhaseEnabled(speakerSettings));

        if (DistanceCalculator.isPhasePositive(speakerSettings) != phaseSwitchOp) {
            DistanceCalculator.setPhasePositive(speakerSettings, phaseSwitchOp);
            if (listener != null) {
                listener.onPhaseChanged();
            }
        }
    }

    @CheckedChange({R.id.taUnitCentiRadio, R.id.taUnitInchRadio})
    void onUnitChanged(Boolean checked, CompoundButton buttonView) {

        // Both unit radios fire when the selection moves; the unchecked one is ignored, so each
        // change updates once.
        if (!checked) {
            return;
        }
        PrefManager.getInstance().setUnitModeCm(buttonView.getId() == R.id.taUnitCentiRadio);
        updateUnitLabels();
        // Reformats the distances in the new unit; without it the texts keep the old unit.
        refreshViews(false);
    }

    @CheckedChange(R.id.phaseButton)
    void onPhaseChanged(boolean phaseSwitchOp, CompoundButton buttonView) {

        setPhaseState(phaseSwitchOp);
    }

    @CheckedChange(R.id.moreButton)
    void onModeToggled(Boolean open, CompoundButton buttonView) {

        // The more button rotates a quarter turn, counter-clockwise when opening and clockwise
        // when closing, taking the duration from resources.
        Animation transform = AnimationUtils.loadAnimation(getContext(),
            open ? R.anim.rotation90_ccw : R.anim.rotation90_cw);
        transform.setDuration(getResources().getInteger(R.integer.eq_panel_switch_duration));
        buttonView.startAnimation(transform);

        setOptionPanelOpen(open);
    }

    @CheckedChange({R.id.taPreset1Radio, R.id.taPreset2Radio, R.id.taPreset3Radio})
    void onPresetChecked(boolean checked, CompoundButton buttonView) {

        // Unchecking the previous preset also fires this handler; only the newly checked button
        // sets the preset.
        if (checked) {
            ProcessorMode preset = PRESET_BY_BUTTON_ID.get(buttonView.getId());
            setSoundPreset(preset);
        }
    }

    @CheckedChange({R.id.taModePresetRadio, R.id.taModeManualRadio})
    void onModeChanged(boolean checked, CompoundButton buttonView) {

        // Only the checked radio acts, so one switch of mode makes one call.
        if (checked) {
            setPresetMode(buttonView.getId() == R.id.taModePresetRadio);
        }
    }

    @CheckedChange(R.id.powerButton)
    void onPowerChanged(Boolean enable, CompoundButton buttonView) {

        setPowerState(enable);
    }

    /**
     * 現在のリスニングポジションを表示に反映する。
     */
    public void updatePosition() {
        // Reads the position from the bound bank again and shows it, notifying only if it changed.
        setListeningPosition(speakerSettings.getListeningPosition());
    }

    /** 設定エリアを開閉するアニメーション */
    private void animateOptionPanel(final boolean open, boolean init) {

        // Keeps the more button in step when the panel is opened or closed from elsewhere.
        moreSwitch.setChecked(open);

        // A height of zero means the body has not been laid out yet, so the closed scroll offset,
        // its full height, cannot be known.
        boolean targetNotLayedOut = optionPanelBody.getHeight() <= 0;
        if (targetNotLayedOut || init) {
            if (targetNotLayedOut) {
                ViewTreeObserver observer = optionPanelBody.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Returns if the view field is null by the time layout runs.
                        if (optionPanelBody == null) {
                            return;
                        }
                        optionPanelBody.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Closed means the body content is scrolled up by its full height, out of
                        // view; open means scroll 0.
                        optionPanelBody.setScrollY(open ? 0 : optionPanelBody.getHeight());
                    }
                });
            } else {
                optionPanelBody.setScrollY(open ? 0 : optionPanelBody.getHeight());
            }
            // Without animation the panel also jumps straight to its final alpha and visibility.
            optionPanel.setAlpha(open ? 1.0f : 0.0f);
            optionPanel.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // Both animations start from the current scroll and alpha, so reversing halfway continues
        // smoothly; setAutoCancel stops any running animator on the same target and property.
        ObjectAnimator anim1 = ObjectAnimator.ofInt(optionPanelBody, "scrollY",
            optionPanelBody.getScrollY(), open ? 0 : optionPanelBody.getHeight());
        anim1.setAutoCancel(true);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(optionPanel, "alpha",
            optionPanel.getAlpha(), open ? 1.0f : 0.0f);
        anim2.setAutoCancel(true);
        AnimatorSet set = new AnimatorSet().setDuration(200);
        set.playTogether(anim1, anim2);
        // The panel is made visible at the start of opening and hidden only at the end of closing,
        // so it stays visible while it fades.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!open && optionPanel != null) {
                    optionPanel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (open && optionPanel != null) {
                    optionPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        set.start();
    }

    private View.OnClickListener optionPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the panel outside its body closes it; unchecking fires onModeToggled, which
            // plays the close animation.
            moreSwitch.setChecked(false);
        }
    };

    private ClickGuard.DebouncedClickListener channelClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            if (listener == null || speakerSettings == null) {
                return;
            }
            // No dialog opens while the host reports it is busy.
            if (listener.isBusy()) {
                return;
            }

            boolean easyMode = listener.isSimpleMode();

            List<TextView> views = Arrays.asList(channelTexts);
            int[] current = DistanceCalculator.getSpeakerDistances(speakerSettings);
            boolean cm = PrefManager.getInstance().isUnitModeCm();
            SpeakerPosition[] values = DistanceCalculator.getLevelOptions(speakerSettings, easyMode);
            boolean phaseSwitchOp = DistanceCalculator.isPhasePositive(speakerSettings);
            boolean phaseSwitchRt = DistanceCalculator.isPhaseEnabled(speakerSettings);
            // The tapped text's index in channelTexts picks the SpeakerPosition with the same
            // ordinal; for example rearLeftText at index 2 gives values()[2].
            SpeakerPosition position = SpeakerPosition.values()[views.indexOf(v)];
            TimeAlignmentDialogFragment dialog = TimeAlignmentDialogFragment.newInstance(current,
                cm, position, values, phaseSwitchOp, phaseSwitchRt,
                speakerSettings.getSpeakerLayout());
            // Request code 1 routes the result to the distance branch of onActivityResult, and the
            // class-name tag lets onToggled and onIndexChanged find the dialog.
            dialog.setTargetFragment(SpeakerTimeAlignmentFragment.this, 1);
            dialog.show(getParentFragmentManager(), TimeAlignmentDialogFragment.class.getName());
        }
    };

    private View.OnClickListener listeningPositionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            if (listener.isBusy()) {
                return;
            }

            // The current selection's ordinal is passed; newInstance reads it as a code through
            // fromCode.
            ListeningPositionDialogFragment dialog = ListeningPositionDialogFragment
                    .newInstance(listeningPosition.ordinal());
            // Request code 2 routes the result to the listening position branch of
            // onActivityResult.
            dialog.setTargetFragment(SpeakerTimeAlignmentFragment.this, 2);
            dialog.show(getParentFragmentManager(), ListeningPositionDialogFragment.class.getName());
        }
    };

    /**
     * Single-choice dialog over SELECTABLE_POSITIONS; its arguments hold the checked list index
     * under the result key, and the result Intent carries the chosen selection's code under the
     * same key.
     */
    public static class ListeningPositionDialogFragment extends DialogFragment implements IndexCallback {

        public static String getResultKey() {
            return "result";
        }

        public static ListeningPositionDialogFragment newInstance(int position) {
            // indexOf gives -1 for a selection not offered, such as REAR_ALL, and AlertDialog then
            // shows no item checked.
            int index = SELECTABLE_POSITIONS.indexOf(SpeakerSelection.fromCode(position));
            ListeningPositionDialogFragment fragment = new ListeningPositionDialogFragment();
            Bundle args = new Bundle();
            args.putInt(getResultKey(), index);
            fragment.setArguments(args);
            return fragment;
        }

        public void setCheckedPosition(int position) {
            // Updates the arguments so that onIndexChanged and a recreated dialog both use the new
            // index.
            getArguments().putInt(getResultKey(), position);
        }

        @Override
        public void onIndexChanged(int position) {
            // Only touches the list while the dialog exists; otherwise the stored index is used
            // when onCreateDialog runs.
            int checked = getArguments().getInt(getResultKey());
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                dialog.getListView().setItemChecked(checked, true);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Items are built in SELECTABLE_POSITIONS order so list indices match the get(which)
            // lookup in the click listener.
            int checked = getArguments().getInt(getResultKey());
            int size = SELECTABLE_POSITIONS.size();
            String[] items = new String[size];
            for (int i = 0; i < size; i++) {
                items[i] = getString(LISTENING_POSITION_LABELS.get(SELECTABLE_POSITIONS.get(i)));
            }
            return new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_listening_position)
                .setPositiveButton(R.string.done, itemClickListener)
                .setSingleChoiceItems(items, checked, itemClickListener)
                .create();
        }

        /**
         * Shared by the items and the Done button: an item tap gives which of 0 or more and sends
         * the result, while the button gives a negative which and only dismisses.
         */
        DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    Fragment target = getTargetFragment();
                    // The result is sent only while the target fragment is still attached to a
                    // host.
                    if (target != null && target.getHost() != null) {
                        int result =
                            SELECTABLE_POSITIONS.get(which).getCode();
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            new Intent().putExtra(getResultKey(), result));
                    }
                }
                // The dialog closes right after any item tap or the Done button.
                dismiss();
            }
        };
    }
}
