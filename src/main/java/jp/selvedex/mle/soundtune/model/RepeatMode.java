/*
 * Maps repeat modes to integer values 0 to 3 and back, with OFF as the fallback both for text and
 * for unknown values.
 */
package jp.selvedex.mle.soundtune.model;

/**
 * リピートモード
 * OFF, ALL, ONE, ONESHOT
 */
public enum RepeatMode {
    OFF(0),
    ALL(1),
    ONE(2),
    ONESHOT(3)
    ;
    private final int value;
    RepeatMode(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    @Override
    public String toString() {
        // The default branch returns the text for OFF, the only constant without its own case.
        switch(this) {
            case ALL:
                return "ALL";
            case ONE:
                return "ONE";
            case ONESHOT:
                return "ONESHOT";
            default:
                return "OFF";
        }
    }
    /**
     * Any value outside 0 to 3, such as 4 or -1, comes back as OFF rather than null.
     */
    public static RepeatMode fromValue(int value) {
        RepeatMode state = null;
        for (RepeatMode mode : RepeatMode.values()) {
            if (mode.getValue() == value) state = mode;
        }
        if (state == null) state = OFF;
        return state;
    }
}
