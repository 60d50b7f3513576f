/*
 * Tracks which steps of a session start sequence have finished, with one bit per step in a BitSet.
 * Each named constant holds a single bit, where the value 1 << n sets bit n. An instance changes
 * by OR-ing constants in with mergeFlags or clearing them with removeFlags. Call these on your own
 * instance, because the constants are shared objects. A sequence is in progress while STARTED is
 * set and the bits are not yet exactly those of ALL_FINISHED, the union of all 21 single-bit
 * constants, covering bits 0 through 20.
 */
package jp.selvedex.mle.soundtune.asp;

import java.util.BitSet;

public class SessionSequenceFlags {

    /**
     * Bit 0; restart leaves only this bit set, which makes isInProgress true until every other
     * step is marked.
     */
    static final SessionSequenceFlags STARTED = new SessionSequenceFlags(1);
    static final SessionSequenceFlags INITIALIZED = new SessionSequenceFlags(2);
    static final SessionSequenceFlags SYSTEM_ERROR_FLAGS_FINISHED = new SessionSequenceFlags(4);
    static final SessionSequenceFlags CRASH_REPORT_FINISHED = new SessionSequenceFlags(8);
    static final SessionSequenceFlags ERASE_CRASH_REPORT_FINISHED = new SessionSequenceFlags(16);
    static final SessionSequenceFlags VERSION_FINISHED = new SessionSequenceFlags(32);
    static final SessionSequenceFlags HW_INFO_FINISHED = new SessionSequenceFlags(64);
    static final SessionSequenceFlags USER_LOG_FINISHED = new SessionSequenceFlags(128);
    static final SessionSequenceFlags SYSTEM_SEQUENCE_FINISHED = new SessionSequenceFlags(256);
    static final SessionSequenceFlags EXTRA_SEQUENCE_FINISHED = new SessionSequenceFlags(512);
    static final SessionSequenceFlags READ_USER_CONFIG_FINISHED = new SessionSequenceFlags(1024);
    static final SessionSequenceFlags SET_OPAL_CONFIG_FULL_FINISHED = new SessionSequenceFlags(2048);
    static final SessionSequenceFlags SAVE_OPAL_CONFIG_FINISHED = new SessionSequenceFlags(4096);
    static final SessionSequenceFlags WRITE_USER_CONFIG_FINISHED = new SessionSequenceFlags(8192);
    static final SessionSequenceFlags SET_OPAL_CONFIG_EQ_FINISHED = new SessionSequenceFlags(16384);
    static final SessionSequenceFlags GET_OPAL_CONFIG_FINISHED = new SessionSequenceFlags(32768);
    static final SessionSequenceFlags SELF_SAVE_OPAL_CONFIG_FINISHED = new SessionSequenceFlags(65536);
    static final SessionSequenceFlags SET_MUTE_FIRST_FINISHED = new SessionSequenceFlags(131072);
    static final SessionSequenceFlags SET_VOLUME_FINISHED = new SessionSequenceFlags(262144);
    static final SessionSequenceFlags SET_MUTE_SECOND_FINISHED = new SessionSequenceFlags(524288);
    /**
     * Highest step, bit 20, since 1048576 is 1 << 20.
     */
    static final SessionSequenceFlags SET_MODE_FINISHED = new SessionSequenceFlags(1048576);

    /**
     * Value 0 gives an empty BitSet, so hasFlags(NONE) is false and merging or removing NONE
     * changes nothing.
     */
    static final SessionSequenceFlags NONE = new SessionSequenceFlags(0);
    static final SessionSequenceFlags ALL_FINISHED;

    static {
        // This block runs after the constant fields above are initialized in textual order, so
        // none of them is null here. The union sets bits 0 through 20, equal to the value 2097151.
        // Listing VERSION_FINISHED twice adds nothing, because OR is idempotent.
        ALL_FINISHED = new SessionSequenceFlags(SessionSequenceFlags.STARTED, SessionSequenceFlags.INITIALIZED, SessionSequenceFlags.SYSTEM_ERROR_FLAGS_FINISHED,
                SessionSequenceFlags.VERSION_FINISHED, SessionSequenceFlags.CRASH_REPORT_FINISHED, SessionSequenceFlags.ERASE_CRASH_REPORT_FINISHED, SessionSequenceFlags.VERSION_FINISHED,
                SessionSequenceFlags.HW_INFO_FINISHED, SessionSequenceFlags.USER_LOG_FINISHED, SessionSequenceFlags.EXTRA_SEQUENCE_FINISHED, SessionSequenceFlags.SYSTEM_SEQUENCE_FINISHED,
                SessionSequenceFlags.READ_USER_CONFIG_FINISHED, SessionSequenceFlags.SET_OPAL_CONFIG_FULL_FINISHED, SessionSequenceFlags.SAVE_OPAL_CONFIG_FINISHED,
                SessionSequenceFlags.WRITE_USER_CONFIG_FINISHED, SessionSequenceFlags.SET_OPAL_CONFIG_EQ_FINISHED, SessionSequenceFlags.GET_OPAL_CONFIG_FINISHED,
                SessionSequenceFlags.SELF_SAVE_OPAL_CONFIG_FINISHED, SessionSequenceFlags.SET_MUTE_FIRST_FINISHED, SessionSequenceFlags.SET_VOLUME_FINISHED, SessionSequenceFlags.SET_MUTE_SECOND_FINISHED,
                SessionSequenceFlags.SET_MODE_FINISHED);

    }

    /**
     * Bit n set means the step whose constant was built from 1 << n has finished.
     */
    private BitSet flagBits;

    /**
     * Sets one bit for every bit that is set in the given value.
     */
    public SessionSequenceFlags(int value) {
        this.flagBits = new BitSet();
        int position = 0;
        // Example: value 6 is 110 in binary, so the loop sets bits 1 and 2 and ends after three
        // shifts.
        while (value != 0) {
            if (value % 2 != 0) {
                this.flagBits.set(position);
            }
            // The unsigned shift fills with zeros, so a negative value also ends, after at most 32
            // rounds. Its odd test still works because -1 % 2 is -1, not 0.
            value >>>= 1;
            position++;
        }
    }

    public void markEraseCrashReportFinished() {
        this.mergeFlags(ERASE_CRASH_REPORT_FINISHED);
    }

    /**
     * The three config-write steps are marked together, and clearConfigWriteFinished removes the
     * same three. After a clear, all three must be set again before isCompleted can be true.
     */
    public void markConfigWriteFinished() {
        this.mergeFlags(SET_OPAL_CONFIG_FULL_FINISHED);
        this.mergeFlags(SAVE_OPAL_CONFIG_FINISHED);
        this.mergeFlags(WRITE_USER_CONFIG_FINISHED);
    }

    public void clearConfigWriteFinished() {
        this.removeFlags(SET_OPAL_CONFIG_FULL_FINISHED);
        this.removeFlags(SAVE_OPAL_CONFIG_FINISHED);
        this.removeFlags(WRITE_USER_CONFIG_FINISHED);
    }

    /**
     * Marks the two OPAL read steps together; within this class only clear or restart removes them
     * again.
     */
    public void markOpalConfigReadFinished() {
        this.mergeFlags(GET_OPAL_CONFIG_FINISHED);
        this.mergeFlags(SET_OPAL_CONFIG_EQ_FINISHED);
    }

    public boolean isInProgress() {
        // Example: after restart only bit 0 is set, so this is true. After clear no bit is set, so
        // it is false even though the sequence is not complete.
        return this.hasFlags(STARTED) && !this.isCompleted();
    }

    public void clear() {
        this.flagBits.clear();
    }

    public void restart() {
        // Clearing first matters, because otherwise bits from an earlier run would survive and the
        // new run could look complete at once.
        this.clear();
        this.mergeFlags(STARTED);
    }

    public boolean isCompleted() {
        // BitSet equality compares set bits only, so this is true for exactly bits 0 through 20.
        // An extra bit, such as bit 21 from new SessionSequenceFlags(2097152), keeps it false.
        return this.flagBits.equals(ALL_FINISHED.flagBits);
    }

    @Override
    public String toString() {
        // isInProgress and completed are derived values; each other line reports one step through
        // hasFlags.
        StringBuilder builder = new StringBuilder(100);
        builder.append("SessionSequenceFlag{\n");
        builder.append("isInProgress: ")
                .append(this.isInProgress())
                .append("\n");
        builder.append("completed: ")
                .append(this.isCompleted())
                .append("\n");
        builder.append("started: ")
                .append(this.hasFlags(STARTED))
                .append("\n");
        builder.append("getSystemErrorFlagsFinished: ")
                .append(this.hasFlags(SYSTEM_ERROR_FLAGS_FINISHED))
                .append("\n");
        builder.append("getCrashReportFinished: ")
                .append(this.hasFlags(CRASH_REPORT_FINISHED))
                .append("\n");
        builder.append("eraseCrashReportFinished: ")
                .append(this.hasFlags(ERASE_CRASH_REPORT_FINISHED))
                .append("\n");
        builder.append("getVersionFinished: ")
                .append(this.hasFlags(VERSION_FINISHED))
                .append("\n");
        builder.append("getHWInfoFinished: ")
                .append(this.hasFlags(HW_INFO_FINISHED))
                .append("\n");
        builder.append("getUserLogFinished: ")
                .append(this.hasFlags(USER_LOG_FINISHED))
                .append("\n");
        builder.append("readUserConfigFinished: ")
                .append(this.hasFlags(READ_USER_CONFIG_FINISHED))
                .append("\n");
        builder.append("setOpalConfigFullFinished: ")
                .append(this.hasFlags(SET_OPAL_CONFIG_FULL_FINISHED))
                .append("\n");
        builder.append("saveOpalConfigFinished: ")
                .append(this.hasFlags(SAVE_OPAL_CONFIG_FINISHED))
                .append("\n");
        builder.append("writeUserConfigFinished: ")
                .append(this.hasFlags(WRITE_USER_CONFIG_FINISHED))
                .append("\n");
        builder.append("setOpalConfigEQFinished: ")
                .append(this.hasFlags(SET_OPAL_CONFIG_EQ_FINISHED))
                .append("\n");
        builder.append("getOpalConfigFinished: ")
                .append(this.hasFlags(GET_OPAL_CONFIG_FINISHED))
                .append("\n");
        builder.append("selfSaveOpalConfigFinished: ")
                .append(this.hasFlags(SELF_SAVE_OPAL_CONFIG_FINISHED))
                .append("\n");
        builder.append("setMuteFirstFinished: ")
                .append(this.hasFlags(SET_MUTE_FIRST_FINISHED))
                .append("\n");
        builder.append("setVolumeFinished: ")
                .append(this.hasFlags(SET_VOLUME_FINISHED))
                .append("\n");
        builder.append("setMuteSecondFinished: ")
                .append(this.hasFlags(SET_MUTE_SECOND_FINISHED))
                .append("\n");
        builder.append("setModeFinished: ")
                .append(this.hasFlags(SET_MODE_FINISHED))
                .append("\n");
        builder.append("}");
        return builder.toString();
    }

    public void mergeFlags(SessionSequenceFlags flags) {
        // Only adds bits; bits already set stay set, and the argument is not changed.
        this.flagBits.or(flags.flagBits);
    }

    /**
     * True when the given flags are non-empty and all of them are set here.
     */
    public boolean hasFlags(SessionSequenceFlags flags) {
        // The clone keeps andNot from altering the argument, which is often a shared constant.
        BitSet tmp = (BitSet) flags.flagBits.clone();
        if (!tmp.isEmpty()) {
            // Example: with this at bits {0,1} and flags at {1}, tmp is empty after andNot, so the
            // result is true. Flags at {1,2} would leave {2} and give false.
            tmp.andNot(this.flagBits);
            return tmp.isEmpty();
        } else {
            return false;
        }
    }

    public void removeFlags(SessionSequenceFlags flags) {
        // Clears only the bits set in the argument; other bits are unaffected.
        this.flagBits.andNot(flags.flagBits);
    }

    /**
     * Being private, only this class can build unions such as ALL_FINISHED. With no arguments the
     * set stays empty, and duplicate arguments add nothing.
     */
    private SessionSequenceFlags(SessionSequenceFlags... flags) {
        this.flagBits = new BitSet();
        SessionSequenceFlags[] flagArray = flags;
        int length = flags.length;

        for (int i = 0; i < length; ++i) {
            SessionSequenceFlags flag = flagArray[i];
            this.flagBits.or(flag.flagBits);
        }

    }

}
