/*
 * Pairs ON and OFF with the integers 1 and 0, and converts in both directions with OFF as the
 * fallback.
 */
package jp.selvedex.mle.soundtune.model;

/**
 * ON/OFF
 */
public enum ToggleState {
    OFF(0),
    ON(1),
    ;
    private final int value;
    ToggleState(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    @Override
    public String toString() {
        switch(this) {
            case ON:
                return "ON";
            default:
                return "OFF";
        }
    }
    /**
     * Only 1 yields ON. Any other value, for example 2 or -1, yields OFF.
     */
    public static ToggleState fromValue(int value) {
        ToggleState state = null;
        for (ToggleState s : ToggleState.values()) {
            if (s.getValue() == value) state = s;
        }
        if (state == null) state = OFF;
        return state;
    }
}
