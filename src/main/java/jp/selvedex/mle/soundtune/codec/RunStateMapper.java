/*
 * Converts between EngineState and a running boolean.
 */
package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.EngineState;

public class RunStateMapper {
    public static boolean isRunning(EngineState engineState) {
        // Only NOT_RUNNING counts as stopped, and every other state, including any added later,
        // reports running.
        switch (engineState) {
            case NOT_RUNNING:
                return false;
            case RUNNING:
            default:
                return true;
        }
    }

    public static EngineState toRunState(boolean isRunning) {
        return isRunning ? EngineState.RUNNING : EngineState.NOT_RUNNING;
    }
}
