/*
 * Vehicle manufacturers, each pairing an int code with a string key; fromCode scans the constants
 * in declaration order and falls back to NONE, so an unknown code such as 5 and the code 0 both
 * give NONE.
 */
package jp.selvedex.mle.soundtune.model;

import androidx.annotation.NonNull;

/**
 * Vehicle manufacturers, each with a numeric code and a key.
 *
 */
public enum Manufacturer {
    /**
     * No manufacturer selected
     */
    NONE(0,"none"),
    MAZDA(1,"manufacturer_mazda");

    Manufacturer(int code, String key) {
        this.code = code;
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public static Manufacturer fromCode(int code) {
        Manufacturer manufacturerResult = null;
        for (Manufacturer manufacturer : Manufacturer.values()) {
            if(manufacturer.getCode() == code) {
                manufacturerResult = manufacturer;
                break;
            }
        }

        return (manufacturerResult != null)
                ? manufacturerResult
                : NONE;
    }

    private final int code;

    private final String key;
}
