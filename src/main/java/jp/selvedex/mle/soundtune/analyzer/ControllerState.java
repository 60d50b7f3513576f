/*
 * Keeps the reached steps as bits of one int plus an aborted flag, and derives from them the phase
 * questions asked during a session. Every method synchronizes on the instance, so steps entered on
 * one thread are seen by queries on another.
 */
package jp.selvedex.mle.soundtune.analyzer;

/**
 * The steps a source calibration session of FactoryTaEqController has passed: prepare (switch the
 * head unit to car source, close the player, open the OTG session), measure, then finalize (write
 * the calibration, close the session, restore the source mode). Each step is a bit; a step once
 * entered stays reached until clearStates().
 */
final class ControllerState {

    // Prepare
    static final int RESUME_START = 1;
    static final int WAITING_SET_MODE = 1 << 1;
    static final int SET_MODE_RECEIVED = 1 << 2;
    static final int CHANGING_MODE_TO_CAR = 1 << 3;
    static final int PLAYER_CLOSED = 1 << 4;
    static final int OPENING_FACTORY_TA_EQ = 1 << 5;
    static final int FACTORY_TA_EQ_OPENED = 1 << 6;
    static final int READY = 1 << 7;
    // Measure
    static final int STARTED = 1 << 8;
    static final int CALLBACK_RESULT = 1 << 9;
    // Finalize
    static final int FINALIZE_REQUESTED = 1 << 10;
    static final int FINALIZE_WITH_CALIBRATION = 1 << 11;
    static final int FINALIZE_RESPONSE_RECEIVED = 1 << 12;
    static final int APPLYING_TUNING = 1 << 13;
    static final int CLOSING_FACTORY_TA_EQ = 1 << 14;
    static final int FACTORY_TA_EQ_CLOSED = 1 << 15;
    static final int BANK_CALLBACK_DONE = 1 << 16;
    static final int APP_RESUMING = 1 << 17;
    static final int RESUMING_SOURCE = 1 << 18;
    static final int FINALIZED = 1 << 19;

    /**
     * NAMES[i] names the bit 1 << i; a new step needs its name at the same position, or toString
     * prints the wrong names.
     */
    private static final String[] NAMES = {
            "RESUME_START", "WAITING_SET_MODE", "SET_MODE_RECEIVED", "CHANGING_MODE_TO_CAR",
            "PLAYER_CLOSED", "OPENING_FACTORY_TA_EQ", "FACTORY_TA_EQ_OPENED", "READY",
            "STARTED", "CALLBACK_RESULT",
            "FINALIZE_REQUESTED", "FINALIZE_WITH_CALIBRATION", "FINALIZE_RESPONSE_RECEIVED",
            "APPLYING_TUNING", "CLOSING_FACTORY_TA_EQ", "FACTORY_TA_EQ_CLOSED", "BANK_CALLBACK_DONE",
            "APP_RESUMING", "RESUMING_SOURCE", "FINALIZED",
    };

    private int reached = 0;
    /** The session gave up the steps left before finalizing (forced finish, or nothing to write). */
    private boolean aborted = false;

    synchronized void enter(int step) {
        // Steps are only ever added; clearStates is the one way back to none.
        reached |= step;
    }

    synchronized boolean hasReached(int step) {
        // A mask of several steps counts only when all of them are set:
        // hasReached(WAITING_SET_MODE | SET_MODE_RECEIVED) is true after begin().
        return (reached & step) == step;
    }

    /** The head unit already plays the car source: the mode change steps count as done. */
    synchronized void begin() {
        reached |= WAITING_SET_MODE | SET_MODE_RECEIVED;
    }

    /** Nothing is left to measure or to write: the session goes straight to finalizing. */
    synchronized void abort() {
        aborted = true;
    }

    /** The session started in car source, so there is no source mode to restore. */
    synchronized void finishCancel() {
        // Marks the last two steps before FINALIZED as passed.
        reached |= APP_RESUMING | RESUMING_SOURCE;
    }

    synchronized void clearStates() {
        reached = 0;
        // Resets the aborted flag too, so a new session starts with nothing reached.
        aborted = false;
    }

    /** A session has started and is not finalized. */
    synchronized boolean isInProgress() {
        // Example: with only begin() called this is false, since begin does not set RESUME_START.
        return hasReached(RESUME_START) && !hasReached(FINALIZED);
    }

    /** Between the start and the opened OTG session (the mode change to car source included). */
    synchronized boolean isInPrepare() {
        // Example: after enter(RESUME_START) this is true; abort() makes it false even though
        // READY was never entered.
        return hasReached(RESUME_START) && !hasReached(READY) && !aborted;
    }

    /** The measurement runs: started and no result yet. */
    synchronized boolean isInCancel() {
        return hasReached(STARTED) && !hasReached(CALLBACK_RESULT);
    }

    synchronized boolean isInFinalize() {
        // After abort() this holds without FINALIZE_REQUESTED, until FINALIZED is entered.
        return (hasReached(FINALIZE_REQUESTED) || aborted) && !hasReached(FINALIZED);
    }

    /** The calibration was handed over for writing and its write response has not arrived. */
    synchronized boolean isWaitingForSync() {
        // After abort() this is false even while the write response is still missing.
        return hasReached(FINALIZE_WITH_CALIBRATION) && !hasReached(FINALIZE_RESPONSE_RECEIVED) && !aborted;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("ControllerState[");
        for (int i = 0; i < NAMES.length; i++) {
            // Example: with reached 0b101 the text is "ControllerState[ RESUME_START
            // SET_MODE_RECEIVED ]".
            if ((reached & (1 << i)) != 0) {
                sb.append(' ').append(NAMES[i]);
            }
        }
        if (aborted) {
            sb.append(" (aborted)");
        }
        return sb.append(" ]").toString();
    }
}
