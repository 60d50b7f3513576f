/*
 * Holds the mutable state of one session start: its sequence flags, a started flag, the hardware
 * speaker mode, a count of pending set-OPAL requests and an optional bank. reset returns every
 * field to its constructor value but clears the flags object in place rather than replacing it. A
 * reference taken from getSequenceFlags therefore stays live and sees the cleared bits.
 */
package jp.selvedex.mle.soundtune.asp;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

public class SessionStartInfo {

    private static final String logTag = ("ASP[" + SessionStartInfo.class.getSimpleName() + "]");

    private SessionSequenceFlags sequenceFlags;
    private boolean started;
    private SpeakerGroup speakerMode;
    private int pendingSetOpalRequests;
    /**
     * Null until setBank is called, and null again after clearBank or reset.
     */
    private Bank bank;

    public SessionStartInfo() {
        // Starts out as a new instance rather than the shared NONE one, so changes made through
        // clear or merge act on this session's own object.
        this.sequenceFlags = new SessionSequenceFlags(0);
        this.started = false;
        this.speakerMode = SpeakerGroup.UNKNOWN;
        this.pendingSetOpalRequests = 0;
    }

    public void clearBank() {
        this.bank = null;
    }

    public void reset() {
        this.clearBank();
        this.sequenceFlags.clear();
        this.started = false;
        this.speakerMode = SpeakerGroup.UNKNOWN;
        this.pendingSetOpalRequests = 0;
    }

    public SessionSequenceFlags getSequenceFlags() {
        // Returns the live object, not a copy, so calling mergeFlags or restart on it changes this
        // session's state.
        return this.sequenceFlags;
    }

    public boolean isStarted() {
        return this.started;
    }

    public SpeakerGroup getSpeakerMode() {
        return this.speakerMode;
    }

    public int getPendingSetOpalRequests() {
        return this.pendingSetOpalRequests;
    }

    public Bank getBank() {
        return this.bank;
    }

    @Override
    public String toString() {

        // Embeds the flags' own multi-line toString output.
        return "ASPSessionStartSequenceInfo{" +
                "\nHardware Speaker Mode:" +
                this.speakerMode +
                "\n" +
                "numOfPendingSetOpalRequests=" + this.pendingSetOpalRequests +
                "\n" +
                this.sequenceFlags +
                "\n" +
                '}';
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setSpeakerMode(SpeakerGroup speakerMode) {
        this.speakerMode = speakerMode;
    }

    public void setPendingSetOpalRequests(int pendingSetOpalRequests) {
        this.pendingSetOpalRequests = pendingSetOpalRequests;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

}
