package jp.selvedex.mle.soundtune.analyzer;

/**
 * Listener for Progress.
 */

public interface StatusListener {
    /**
     * Receives session-wide failures such as disconnection or an audio interruption.
     */
    void onStatusChanged(CommonError status);
}
