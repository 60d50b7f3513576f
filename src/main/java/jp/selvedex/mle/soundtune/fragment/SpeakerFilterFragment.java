/*
 * Lets the user edit the crossover filter of each speaker channel in the bank that the host
 * activity supplies: the high-pass and low-pass frequency and slope. The host is stored as the
 * listener in onAttach. initViews builds four steppers and then calls loadFilters, which builds
 * filterMap from the bank and selects a speaker. selectSpeaker narrows the stepper choices and
 * calls applyFilterSettings, which writes the filter back into the bank. Edits from SpFilterView
 * or the stepper buttons change a CrossoverFilter, redraw it, and call onFiltersChanged. The
 * channel dialog (request 1) and confirm dialog (request 2) answer through onActivityResult, and
 * most entry points return early once the listener is cleared on detach.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.BandSettings.BandFactory;
import jp.selvedex.mle.soundtune.model.BandSettings.BandUtils;
import jp.selvedex.mle.soundtune.model.BandSettings.FreqConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.GainConverter;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterFrequency;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterSlope;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.widget.SpFilterView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * Implements IndexCallback and ToggleCallback so the host can report a bank change
 * (onIndexChanged) or a pause toggle (onToggled).
 */
@EFragment(R.layout.fragment_speaker_filter)
public class SpeakerFilterFragment extends Fragment implements IndexCallback, ToggleCallback {
    @ViewById(R.id.filterRangeLeftButton)
    Button rangeLeftButton;
    @ViewById(R.id.filterRangeRightButton)
    Button rangeRightButton;
    @ViewById(R.id.filterRangeText)
    TextView rangeText;
    @ViewById(R.id.hpfLayout)
    View hpfLayout;
    @ViewById(R.id.lpfLayout)
    View lpfLayout;
    @ViewById(R.id.hpfFreqText)
    TextView hpfFreqText;
    @ViewById(R.id.hpfSlopeText)
    TextView hpfSlopeText;
    @ViewById(R.id.lpfFreqText)
    TextView lpfFreqText;
    @ViewById(R.id.lpfSlopeText)
    TextView lpfSlopeText;
    @ViewById(R.id.moreButton)
    CompoundButton moreButton;
    @ViewById(R.id.filterView)
    SpFilterView filterView;
    @FragmentArg
    int position;
    /**
     * Kept across recreation, then passed to filterView.selectGroup in loadFilters, whose returned
     * channel becomes the new selection.
     */
    @InstanceState
    protected SpeakerChannel speaker;
    SpeakerFragmentListener listener;
    /**
     * Rebuilt from the bank by loadFilters; stepper clicks change its CrossoverFilter objects in
     * place.
     */
    private Map<SpeakerChannel, CrossoverFilter> filterMap;
    /**
     * Holds only channels that have a filter; the range buttons move the selection by one index in
     * this list.
     */
    private List<SpeakerChannel> speakerOrder;
    private SpeakerFilterFragment.StepButtons hpfFreqStepper;
    private SpeakerFilterFragment.StepButtons lpfFreqStepper;
    private SpeakerFilterFragment.StepButtons hpfSlopeStepper;
    private SpeakerFilterFragment.StepButtons lpfSlopeStepper;
    /**
     * STANDARD_REARSW and SUBWOOFER share the same label resource.
     */
    Map<SpeakerChannel, Integer> speakerNames;

    public SpeakerFilterFragment() {
        this.speakerNames = new HashMap<SpeakerChannel, Integer>() {
            {
                this.put(SpeakerChannel.STANDARD_FRONT, R.string.speaker_front);
                this.put(SpeakerChannel.STANDARD_REAR, R.string.speaker_rear);
                this.put(SpeakerChannel.STANDARD_REARSW, R.string.speaker_sub_woofer);
                this.put(SpeakerChannel.NETWORK_HIGH, R.string.high_range);
                this.put(SpeakerChannel.NETWORK_MID, R.string.mid_range);
                this.put(SpeakerChannel.SUBWOOFER, R.string.speaker_sub_woofer);
            }
        };
    }

    /**
     * Replaces filterMap and speakerOrder with fresh data. If the listener or bank is null, the
     * previous map and order are kept.
     */
    private void loadFilters() {
        if (this.listener == null) {
            return;
        }
        Bank bank = this.listener.getBank();
        if (bank != null) {
            this.filterMap = BandSettings.BandFactory.createFilterMap(bank);
            this.speakerOrder = new ArrayList<>();

            // channels are collected in reverse declaration order
            for (SpeakerChannel channel : SpeakerChannel.values()) {
                if (this.filterMap.containsKey(channel)) {
                    // Inserting at 0 reverses the order: if channels A, B, C are all present,
                    // speakerOrder becomes [C, B, A].
                    this.speakerOrder.add(0, channel);
                }
            }

            // The view gets the map and group before selectGroup, so that call has the current
            // filters to choose from.
            this.filterView.setFilters(this.filterMap, bank.getSpeakerLayout().getGroup());
            this.selectSpeaker(this.speaker = this.filterView.selectGroup(this.speaker));
        }

    }

    /**
     * Expects speakerOrder to be non-empty; left is disabled on its first entry and right on its
     * last.
     */
    private void updateRangeButtons() {
        this.rangeLeftButton.setEnabled(this.speaker != (SpeakerChannel)this.speakerOrder.get(0));
        this.rangeRightButton.setEnabled(this.speaker != (SpeakerChannel)this.speakerOrder.get(this.speakerOrder.size() - 1));
    }

    /**
     * Request code 2 brings the answer back to onActivityResult, where it may reset the filters to
     * defaults.
     */
    private void showConfirmDialog() {
        AppDialogs.MessageDialogFragment dialog = AppDialogs.MessageDialogFragment.create(2, R.string.alert_title_are_you_sure, 0, R.string.ok, R.string.cancel);
        dialog.setTargetFragment(this, 2);
        dialog.show(this.getParentFragmentManager(), AppDialogs.MessageDialogFragment.class.getName());
    }

    @Click({2131296588, 2131296589})
    void onRangeClick(Button button) {
        // Left moves toward index 0. With order [C, B, A] and B selected, left picks C and right
        // picks A; an index outside the list is ignored.
        int delta = button.getId() == R.id.filterRangeLeftButton ? -1 : 1;
        int i = this.speakerOrder.indexOf(this.speaker) + delta;
        if (i >= 0 && i < this.speakerOrder.size()) {
            this.filterView.selectGroup(this.speakerOrder.get(i));
            // Reads the group back from the view rather than using the requested channel, so the
            // label and steppers match what the view selected.
            this.selectSpeaker(this.filterView.getFilterGroup());
        }

    }

    @AfterViews
    void initViews() {
        View parent = this.getView();
        // The steppers must exist before loadFilters, because selectSpeaker fills their value
        // lists.
        this.hpfFreqStepper = new SpeakerFilterFragment.StepButtons(FilterFrequency.values(), R.id.hpfFreqLeftButton, R.id.hpfFreqRightButton, parent);
        this.lpfFreqStepper = new SpeakerFilterFragment.StepButtons(FilterFrequency.values(), R.id.lpfFreqLeftButton, R.id.lpfFreqRightButton, parent);
        this.hpfSlopeStepper = new SpeakerFilterFragment.StepButtons(FilterSlope.values(), R.id.hpfSlopeLeftButton, R.id.hpfSlopeRightButton, parent);
        this.lpfSlopeStepper = new SpeakerFilterFragment.StepButtons(FilterSlope.values(), R.id.lpfSlopeLeftButton, R.id.lpfSlopeRightButton, parent);
        this.loadFilters();
        this.filterView.setOnFilterChangeListener(this.filterChangeListener);
        this.moreButton.setOnClickListener(this.moreClickListener);
    }

    private void setRangeLabel(SpeakerChannel channel) {
        // The Integer is used as a string resource id through setText(int).
        this.rangeText.setText((Integer)this.speakerNames.get(channel));
    }

    /**
     * Makes the channel current, limits each stepper to the values allowed for this channel and
     * speaker group, then refreshes the texts and range buttons.
     */
    private void selectSpeaker(SpeakerChannel channel) {
        if (this.listener == null) {
            return;
        }
        this.setRangeLabel(channel);
        this.speaker = channel;
        CrossoverFilter filter = this.filterMap.get(channel);
        if (this.hpfLayout != null) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE; applyFilterSettings sets these again
            // based on orientation.
            this.hpfLayout.setVisibility(filter.getFilterType() != FilterType.LPF ? 0 : 4);
        }

        if (this.lpfLayout != null) {
            this.lpfLayout.setVisibility(filter.getFilterType() != FilterType.HPF ? 0 : 4);
        }

        SpeakerGroup group = this.listener.getBank().getSpeakerLayout().getGroup();
        ArrayMap freqs = BandSettings.BandFactory.getFrequencyChoices(this.speaker, group);
        ArrayMap slopes = BandSettings.BandFactory.getSlopeChoices(this.speaker, group);
        this.hpfFreqStepper.setFreqValues((FilterFrequency[])((List)freqs.get(FilterType.HPF)).toArray(new FilterFrequency[0]));
        this.lpfFreqStepper.setFreqValues((FilterFrequency[])((List)freqs.get(FilterType.LPF)).toArray(new FilterFrequency[0]));
        this.hpfSlopeStepper.setSlopeValues((FilterSlope[])((List)slopes.get(FilterType.HPF)).toArray(new FilterSlope[0]));
        this.lpfSlopeStepper.setSlopeValues((FilterSlope[])((List)slopes.get(FilterType.LPF)).toArray(new FilterSlope[0]));
        // The filter comes from filterMap itself, so the identity check in applyFilterSettings
        // fails and the bank is not written; selecting only refreshes the display.
        this.applyFilter(channel, filter);
        this.updateRangeButtons();
    }

    private void applyFilter(SpeakerChannel speaker, CrossoverFilter filter) {
        this.applyFilterSettings(speaker, filter, false);
    }

    /**
     * A pass is shown unless the type is the opposite pass only, so a type that is neither HPF nor
     * LPF shows both. A hidden pass keeps "-" as its text and its stepper buttons are left
     * unchanged.
     */
    private void applyFilterSettings(SpeakerChannel speaker, CrossoverFilter filter, boolean forceApply) {
        if (this.listener == null) {
            return;
        }
        boolean visibleHpf = filter.getFilterType() != FilterType.LPF;
        boolean visibleLpf = filter.getFilterType() != FilterType.HPF;
        String freqHpfText = "-";
        String slopeHpfText = "-";
        String freqLpfText = "-";
        String slopeLpfText = "-";
        FreqConverter freq;
        GainConverter slope;
        if (visibleHpf) {
            freq = FreqConverter.of(filter.getHpfFrequency());
            slope = GainConverter.of(filter.getHpfSlope());
            freqHpfText = freq.format(this.getContext());
            slopeHpfText = slope.format(this.getContext());
            this.hpfFreqStepper.updateButtons(freq.getValue());
            this.hpfSlopeStepper.updateButtons(slope.getValue());
        }

        if (visibleLpf) {
            freq = FreqConverter.of(filter.getLpfFrequency());
            slope = GainConverter.of(filter.getLpfSlope());
            freqLpfText = freq.format(this.getContext());
            slopeLpfText = slope.format(this.getContext());
            this.lpfFreqStepper.updateButtons(freq.getValue());
            this.lpfSlopeStepper.updateButtons(slope.getValue());
        }

        this.hpfFreqText.setText(freqHpfText);
        this.hpfSlopeText.setText(slopeHpfText);
        this.lpfFreqText.setText(freqLpfText);
        this.lpfSlopeText.setText(slopeLpfText);
        // In landscape (orientation 2) a hidden pass is GONE (8) and frees its space; otherwise it
        // is INVISIBLE (4) and keeps the layout fixed.
        int gone = this.getResources().getConfiguration().orientation == 2 ? 8 : 4;
        this.hpfLayout.setVisibility(visibleHpf ? 0 : gone);
        this.lpfLayout.setVisibility(visibleLpf ? 0 : gone);
        Bank bank = this.listener.getBank();
        // Writes back only when a different filter object arrives, as from the filter view, or
        // when forced. Stepper clicks change the stored object in place, so they must pass true.
        if (bank != null && (this.filterMap.get(speaker) != filter || forceApply)) {
            this.filterMap.put(speaker, filter);
            BandFactory.applyFilters(bank, this.filterMap);
            this.listener.onFiltersChanged();
        }

    }

    @Override
    public void onToggled(boolean enabled) {
        this.filterView.setPaused(enabled);
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onIndexChanged(int index) {
        if (this.listener == null) {
            return;
        }
        this.loadFilters();
        Bank bank = this.listener.getBank();
        BaseCallback dialog = BaseActivity.findDialogByTag(this.getParentFragmentManager(), SpeakerFilterDialogFragment.class.getName());
        if (dialog instanceof IndexCallback) {
            boolean[] visibles = BandSettings.DistanceCalculator.getSpeakerStates(bank);
            ((SpeakerFilterDialogFragment)dialog).updateSpeakers(visibles, bank.getSpeakerLayout());
            ((IndexCallback)dialog).onIndexChanged(index);
        }

    }

    private SpFilterView.FilterChangeListener filterChangeListener = new SpFilterView.FilterChangeListener() {
        @Override
        public void onGroupChanged(SpeakerChannel group) {
            SpeakerFilterFragment.this.selectSpeaker(group);
        }

        @Override
        public void onFilterChanged(SpeakerChannel speaker, CrossoverFilter filter) {
            SpeakerFilterFragment.this.applyFilter(speaker, filter);
        }

        @Override
        public void onSlopeChanging(SpeakerChannel speaker, int pass, float gain) {
            // Pass 0 updates the HPF slope text and any other value updates the LPF text. Only the
            // label changes while the slope is being dragged; nothing is written to the bank.
            TextView slopeText = pass == 0 ? SpeakerFilterFragment.this.hpfSlopeText : SpeakerFilterFragment.this.lpfSlopeText;
            slopeText.setText(GainConverter.of(gain).format(SpeakerFilterFragment.this.getContext()));
        }
    };

    @Click({R.id.hpfFreqLeftButton, R.id.hpfFreqRightButton, R.id.lpfFreqLeftButton, R.id.lpfFreqRightButton})
    void onFreqClick(Button button) {
        int id = button.getId();
        CrossoverFilter filter = this.filterMap.get(this.speaker);
        switch(id) {
            case R.id.hpfFreqLeftButton:
            case R.id.hpfFreqRightButton:
                // Converts the stored frequency to Hz, steps to the neighbouring allowed value,
                // then converts back to a FilterFrequency.
                float value = this.hpfFreqStepper.step(FreqConverter.toHz(filter.getHpfFrequency()), id == R.id.hpfFreqLeftButton ? -1 : 1);
                filter.setHpfFrequency(FreqConverter.fromHz(value));
                break;
            case R.id.lpfFreqLeftButton:
            case R.id.lpfFreqRightButton:
                value = this.lpfFreqStepper.step(FreqConverter.toHz(filter.getLpfFrequency()), id == R.id.lpfFreqLeftButton ? -1 : 1);
                filter.setLpfFrequency(FreqConverter.fromHz(value));
        }

        // The view is redrawn first, then forceApply pushes the changed filter into the bank even
        // though the map already holds it.
        this.filterView.setFilter(this.speaker, filter);
        this.applyFilterSettings(this.speaker, filter, true);
    }

    @Click({R.id.hpfSlopeLeftButton, R.id.hpfSlopeRightButton, R.id.lpfSlopeLeftButton, R.id.lpfSlopeRightButton})
    void onSlopeClick(Button button) {
        int id = button.getId();
        CrossoverFilter filter = this.filterMap.get(this.speaker);
        switch(id) {
            case R.id.hpfSlopeLeftButton:
            case R.id.hpfSlopeRightButton:
                // Works like the frequency case, using GainConverter values in place of Hz.
                float value = this.hpfSlopeStepper.step(GainConverter.toValue(filter.getHpfSlope()), id == R.id.hpfSlopeLeftButton ? -1 : 1);
                filter.setHpfSlope(GainConverter.fromValue(value));
                break;
            case R.id.lpfSlopeLeftButton:
            case R.id.lpfSlopeRightButton:
                value = this.lpfSlopeStepper.step(GainConverter.toValue(filter.getLpfSlope()), id == R.id.lpfSlopeLeftButton ? -1 : 1);
                filter.setLpfSlope(GainConverter.fromValue(value));
        }

        this.filterView.setFilter(this.speaker, filter);
        this.applyFilterSettings(this.speaker, filter, true);
    }

    private ClickGuard.DebouncedClickListener moreClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            SpeakerFilterFragment.this.showChannelDialog();
        }
    };

    /**
     * Does nothing while the listener reports busy. Request code 1 sends the chosen speaker states
     * back to onActivityResult.
     */
    void showChannelDialog() {
        if (this.listener == null) {
            return;
        }
        if (this.listener.isBusy()) {
            return;
        }
        Bank bank = this.listener.getBank();
        if (bank != null) {
            boolean[] visibles = BandSettings.DistanceCalculator.getSpeakerStates(bank);
            SpeakerFilterDialogFragment dialog = SpeakerFilterDialogFragment.newInstance(visibles, bank.getSpeakerLayout());
            dialog.setTargetFragment(this, 1);
            dialog.show(this.getParentFragmentManager(), SpeakerFilterDialogFragment.class.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.listener == null) {
            return;
        }
        // -1 is Activity.RESULT_OK; cancelled results are ignored.
        if (resultCode == -1) {
            switch(requestCode) {
                case 1:
                    boolean[] visibles = data.getBooleanArrayExtra(SpeakerFilterDialogFragment.resultKey());
                    boolean changeFilters = data.getBooleanExtra(SpeakerFilterDialogFragment.resetFilterKey(), false);
                    Bank bank = this.listener.getBank();
                    if (bank != null) {
                        // Speaker states are written, and onSpeakersChanged is called, only when
                        // they differ from the bank's current states.
                        if (!Arrays.equals(BandSettings.DistanceCalculator.getSpeakerStates(bank), visibles)) {
                            BandSettings.DistanceCalculator.setSpeakerStates(bank, visibles);
                            this.listener.onSpeakersChanged();
                        }

                        // The reset option is not applied yet; it first opens the confirm dialog,
                        // which answers with request code 2.
                        if (changeFilters) {
                            this.showConfirmDialog();
                        }
                    }
                    break;
                case 2:
                    int result = data.getIntExtra(AppDialogs.MessageDialogFragment.getResultKey(), -2);
                    // Only a result of -1 resets the filters; a missing extra reads as -2 and does
                    // nothing.
                    if (result == -1) {
                        BandUtils.resetToDefault(this.listener.getBank());
                        // Reloading after the reset puts the new default filters into filterMap
                        // and the view before listeners are told.
                        this.loadFilters();
                        this.listener.onFiltersChanged();
                    }
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SpeakerFragmentListener, or attaching throws.
        if (context instanceof SpeakerFragmentListener) {
            this.listener = (SpeakerFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ISpeakerFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach hit the null checks and return.
        this.listener = null;
    }

    /**
     * Holds an ordered list of allowed values with a left and a right button. Its position search
     * assumes the list is ascending, since it stops at the first entry greater than the value.
     */
    private static class StepButtons {
        private final List<Float> values = new ArrayList<>();
        private final View[] buttons = new View[2];

        public void setFreqValues(FilterFrequency[] values) {
            this.values.clear();

            for (FilterFrequency freq : values) {
                this.values.add(FreqConverter.toHz(freq));
            }

        }

        public void setSlopeValues(FilterSlope[] values) {
            this.values.clear();

            for (FilterSlope slope : values) {
                this.values.add(GainConverter.toValue(slope));
            }

        }

        /**
         * With values [10, 20, 30], 20 gives position 1 and enables both buttons. 5 gives -0.5,
         * which disables left, and 35 gives 2.5, which disables right.
         */
        public void updateButtons(float value) {
            float pos = this.valueToPosition(value);
            if (this.buttons[0] != null) {
                this.buttons[0].setEnabled(pos > 0.0F);
                this.buttons[1].setEnabled(pos < (float)(this.values.size() - 1));
            }

        }

        // a value between two entries maps to the half position after the lower one
        private float valueToPosition(float value) {
            // An exact match returns its index.
            if (this.values.contains(value)) {
                return (float)this.values.indexOf(value);
            } else {
                float pos = -1.0F;

                // For 25 in [10, 20, 30]: i = 0 and i = 1 pass, so pos becomes 1, and 30 stops the
                // loop, giving 1.5. A value below all entries gives -1 + 0.5 = -0.5.
                for(int i = 0; i < this.values.size() && !((Float)this.values.get(i) > value); ++i) {
                    pos = (float)i;
                }

                return pos + 0.5F;
            }
        }

        public float step(float value, int dir) {
            double pos = this.valueToPosition(value) + dir;
            // Rounding toward the start lands on the nearest entry in the step direction. For
            // position 1.5, dir -1 gives ceil(0.5) = 1, which is 20, and dir +1 gives floor(2.5) =
            // 2, which is 30.
            float index = (float)(dir < 0 ? Math.ceil(pos) : Math.floor(pos));
            // An index outside the list returns the input unchanged and leaves the buttons as they
            // were.
            if (0.0F <= index && index < this.values.size()) {
                value = (Float)this.values.get((int)index);
                this.updateButtons(value);
            }

            return value;
        }

        /**
         * The view arrays hold the left button at 0 and the right at 1, as updateButtons expects.
         */
        StepButtons(float[] values, View left, View right) {
            for (float v : values) {
                this.values.add(v);
            }

            this.buttons[0] = left;
            this.buttons[1] = right;
        }

        StepButtons(float[] values, int left, int right, View parent) {
            this(values, parent.findViewById(left), parent.findViewById(right));
        }

        /**
         * Starts with an empty list and fills it with Hz values; setFreqValues clears the list, so
         * selectSpeaker later replaces it with the channel's own choices.
         */
        StepButtons(FilterFrequency[] values, int left, int right, View parent) {
            this(new float[0], left, right, parent);
            this.setFreqValues(values);
        }

        StepButtons(FilterSlope[] values, int left, int right, View parent) {
            this(new float[0], left, right, parent);
            this.setSlopeValues(values);
        }
    }
}
