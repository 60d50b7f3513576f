/*
 * Links each boost level to a radio button id and a ring angle, and lets the screen find a preset
 * by level, by clicked view id, or by stepping to the next one. Both lookups scan values() in
 * declaration order and return the first match.
 */
package jp.selvedex.mle.soundtune.model;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;

/**
 * The boost settings of the boost screen: each level with its radio button and the angle of the
 * ring, whose usable arc runs from 2.5 to 266.5 degrees (0 to 100 percent).
 */
public enum BoostPreset {
    /**
     * Declaration order fixes the ordinals that next() cycles through, so the order must stay OFF,
     * LOW, HIGH; LOW's 134.5 is the midpoint of 2.5 and 266.5.
     */
    OFF(BeatBlasterLevel.OFF, R.id.boostOffRadioButton, 2.5f),
    LOW(BeatBlasterLevel.LOW, R.id.boostLowRadioButton, 134.5f),
    HIGH(BeatBlasterLevel.HIGH, R.id.boostHighRadioButton, 266.5f);

    public final BeatBlasterLevel level;
    @IdRes
    public final int radioId;
    public final float angle;

    BoostPreset(BeatBlasterLevel level, @IdRes int radioId, float angle) {
        this.level = level;
        this.radioId = radioId;
        this.angle = angle;
    }

    /**
     * The preset of a level; a missing level is OFF.
     */
    @NonNull
    public static BoostPreset fromMode(@Nullable BeatBlasterLevel level) {
        // Levels are compared by reference, so a null level or any level that no preset holds
        // matches nothing and falls through to OFF.
        for (BoostPreset preset : values()) {
            if (preset.level == level) {
                return preset;
            }
        }
        return OFF;
    }

    /**
     * The preset of a radio button, or null for any other view.
     */
    @Nullable
    public static BoostPreset fromViewId(@IdRes int viewId) {
        // Any id that is not one of the three radio buttons gives null, so callers must check the
        // result before using it.
        for (BoostPreset preset : values()) {
            if (preset.radioId == viewId) {
                return preset;
            }
        }
        return null;
    }

    /**
     * The preset that a tap on the ring moves to: the next stronger one, and OFF after HIGH.
     */
    @NonNull
    public BoostPreset next() {
        // The modulo wraps the last preset back to the first: HIGH has ordinal 2, and (2 + 1) % 3
        // = 0 gives OFF.
        return values()[(ordinal() + 1) % values().length];
    }
}
