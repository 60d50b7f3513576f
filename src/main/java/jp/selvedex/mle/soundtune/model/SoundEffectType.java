/*
 * Effect types, each paired with an int value fixed at declaration; toString spells out the name
 * of each constant, with UNKNOWN reached through the default branch, so the text matches the
 * constant's own name.
 */
package jp.selvedex.mle.soundtune.model;

/**
 * Enumeration representing the different types of effects.
 */
public enum SoundEffectType {

    UNKNOWN(0),
    MAKEUP_EQ(1),
    LIVE_SIMULATION(2),
    SUPER_TODOROKI_SOUND(3);

    private final int value;

    SoundEffectType(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        switch (this) {
            case MAKEUP_EQ:
                return "MAKEUP_EQ";
            case LIVE_SIMULATION:
                return "LIVE_SIMULATION";
            case SUPER_TODOROKI_SOUND:
                return "SUPER_TODOROKI_SOUND";
            default:
                return "UNKNOWN";
        }
    }
}
