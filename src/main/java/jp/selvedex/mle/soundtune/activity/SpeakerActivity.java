/*
 * Turns each page report into up to three steps: the bank is marked modified, every page that
 * listens for data changes redraws, and, only if the edited bank is the processor's current one,
 * one session call sends the changed part. Which call is used depends on the report: level,
 * filter, speaker and delay changes each go through a different speaker method, the sound preset
 * through the processor mode, and the listening position through the speaker selection.
 */
package jp.selvedex.mle.soundtune.activity;

import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.fragment.SpeakerFragmentListener;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;

/**
 * Base of the speaker editor. The pages change the bank under edit in place and report what they
 * changed; each change marks the bank modified and, while the bank is the processor's current one,
 * goes to the processor through the service, which builds the packets from that bank.
 */
public abstract class SpeakerActivity extends BaseActivity implements SpeakerFragmentListener {

    /**
     * A page that shows what the other pages change (the overview), told to redraw from the bank.
     */
    public interface DataChangeListener {
        void onDataChanged();
    }

    /** The bank under edit, the very object in the service's bank list. */
    protected Bank bank;

    /** The bank has changes that are not saved. */
    protected boolean modified;

    /** Editing is frozen while the editor waits for an answer. */
    protected boolean busy;

    /**
     * Changes go to the processor only while the edited bank is its current one; the service sends
     * what it builds from its current bank.
     */
    protected boolean isLive() {
        // Compared by identity: an equal copy of the current bank does not count as live.
        return bank != null && aspSession.getCurrentBank() == bank;
    }

    /** Marks the bank modified and lets the pages that show the whole bank redraw. */
    protected void onBankChanged() {
        modified = true;
        notifyDataChanged();
    }

    protected void notifyDataChanged() {
        // Only fragments of this activity's own fragment manager are asked, not their child
        // fragments.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataChangeListener) {
                ((DataChangeListener) fragment).onDataChanged();
            }
        }
    }

    /**
     * Puts another speaker layout on the bank. A layout of another speaker group has other
     * channels, so the bank then gets that group's default filters and speakers. The whole bank is
     * sent again, since the layout decides how every setting reaches the outputs.
     *
     * @return true if the layout changed
     */
    protected boolean applySpeakerLayout(SpeakerLayout layout) {
        // Layouts are compared by reference; choosing the layout the bank already has does nothing
        // and reports false.
        if (bank == null || layout == null || layout == bank.getSpeakerLayout()) {
            return false;
        }
        // Example: a layout of the same group keeps the filters and speakers and only swaps the
        // layout; a layout of another group rebuilds both before the layout is set.
        if (layout.getGroup() != bank.getSpeakerLayout().getGroup()) {
            bank.setFilters(CrossoverFilter.buildAll(layout.getGroup()));
            bank.setSpeakers(Speaker.createSpeakerList(layout.getGroup()));
        }
        bank.setSpeakerLayout(layout);
        onBankChanged();
        // The bank is updated and marked modified even when not live; the processor then gets
        // nothing now.
        if (isLive()) {
            aspSession.setSpeakerLayout(layout);
        }
        return true;
    }

    //region SpeakerFragmentListener
    @Override
    public Bank getBank() {
        return bank;
    }

    /**
     * A car's tuning preset keeps its speaker settings; only the subwoofer, which the car's own
     * tuning does not cover, can be adjusted.
     */
    @Override
    public boolean isSimpleMode() {
        return bank != null && bank.getBankType().isTuningPreset();
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public void notifyLevelsChanged() {
        onBankChanged();
        if (isLive()) {
            // Level changes go out through applySpeakers with the whole speaker list, not only the
            // changed speaker.
            aspSession.applySpeakers(bank.getSpeakers());
        }
    }

    @Override
    public void onFiltersChanged() {
        onBankChanged();
        if (isLive()) {
            // The channel configuration carries the bank's crossover filters.
            aspSession.updateSpeakers(bank.getSpeakers());
        }
    }

    @Override
    public void onSpeakersChanged() {
        onBankChanged();
        if (isLive()) {
            aspSession.replaceSpeakers(bank.getSpeakers());
        }
    }

    @Override
    public void onSpeakerDistanceChanged() {
        // Distance, phase, power and preset mode reports all end in the same setSpeakers call
        // through sendDelays.
        sendDelays();
    }

    @Override
    public void onPhaseChanged() {
        sendDelays();
    }

    @Override
    public void onPowerChanged() {
        sendDelays();
    }

    @Override
    public void onPresetModeChanged() {
        sendDelays();
    }

    @Override
    public void onSoundPresetChanged() {
        onBankChanged();
        if (isLive()) {
            // The processor mode sent is the bank's easy sound fit mode, read after the page
            // changed it.
            aspSession.setProcessorMode(bank.getEasySoundFitMode());
        }
    }

    /**
     * Only redraws: modified stays as it was, so a unit change alone never makes leaving ask to
     * save.
     */
    @Override
    public void onUnitChanged() {
        // The unit is a preference, not part of the bank; the pages only show it.
        notifyDataChanged();
    }

    @Override
    public void onListeningPositionChanged(SpeakerSelection position) {
        // The page reports the position it shows, also the bank's own one when it opens.
        if (bank == null || position == null || position == bank.getListeningPosition()) {
            // Returning early for the bank's own position keeps a page that just opened from
            // marking the bank modified.
            return;
        }
        bank.setListeningPosition(position);
        onBankChanged();
        if (isLive()) {
            aspSession.setSpeakerSelection(position);
        }
    }
    //endregion

    /** Distances, phase and the time alignment switches all go in the delay settings. */
    private void sendDelays() {
        onBankChanged();
        if (isLive()) {
            aspSession.setSpeakers(bank.getSpeakers());
        }
    }
}
