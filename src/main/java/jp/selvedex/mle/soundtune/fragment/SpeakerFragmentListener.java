/*
 * Contract between the speaker editor pages and their host: two getters for the edited bank and
 * the editor's modes, one busy check, then change callbacks. Every callback except
 * onListeningPositionChanged takes no argument, so the host has to read the new values from the
 * bank itself.
 */
package jp.selvedex.mle.soundtune.fragment;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;

/**
 * What the pages of the speaker editor ask of their activity: the bank under edit, the editor's
 * state, and the changes they made to that bank, which the activity sends on to the processor.
 */
public interface SpeakerFragmentListener {

    /** The bank under edit; the pages change it in place. */
    Bank getBank();

    /** Only the subwoofer can be adjusted (the bank is a car's tuning preset). */
    boolean isSimpleMode();

    /** The editor is frozen for now; no editing dialog opens. */
    boolean isBusy();

    void notifyLevelsChanged();

    void onFiltersChanged();

    /** The speakers switched on and off. */
    void onSpeakersChanged();

    /**
     * Takes no argument, so it does not say which speaker's distance changed.
     */
    void onSpeakerDistanceChanged();

    void onPhaseChanged();

    /** Time alignment switched on or off. */
    void onPowerChanged();

    /** The time alignment preset mode switched on or off. */
    void onPresetModeChanged();

    /** Another time alignment preset was chosen. */
    void onSoundPresetChanged();

    /** The distance unit (cm or inch) changed. */
    void onUnitChanged();

    /** The listening position shown was set; the bank is not written yet. */
    void onListeningPositionChanged(SpeakerSelection position);
}
