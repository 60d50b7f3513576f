/*
 * Maps three levels to the integer codes -1, 0 and 1 and back; fromValue is the reverse lookup.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

public enum BeatBlasterLevel {
    OFF(-1),
    LOW(0),
    HIGH(1);
    private final int value;

    BeatBlasterLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static BeatBlasterLevel fromValue(int value) {
        BeatBlasterLevel level = null;
        for (BeatBlasterLevel l : BeatBlasterLevel.values()) {
            if (l.getValue() == value) {
                level = l;
                break;
            }
        }
        // An unmatched code, e.g. 5, leaves level null and becomes OFF, so callers never get null.
        if (level == null) level = OFF;
        return level;
    }
}
