/*
 * Base for tuning presets, carrying a preset type that defaults to MAKEUP_PRESET. writeToParcel
 * writes only the type's code and the parcel constructor reads only that code, so a subclass that
 * extends the format must keep its own fields in the same order on both sides.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * <p>
 * Base class of the tuning presets. It holds the preset type and writes it to
 * parcels.
 * </p>
 * 
 */
public abstract class TuningPreset implements Parcelable, Serializable
{
    private static final long serialVersionUID = -5445692477200124491L;

    public static enum PresetType
    {
        MAKEUP_PRESET(0), MAKEUP_CUSTOM(1), FOUNDATION(2), CANCELLING(3);

        private final int value;

        PresetType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        public static PresetType fromValue(int value)
        {
            PresetType result = null;
            for (PresetType l : PresetType.values())
                if (l.getValue() == value)
                {
                    result = l;
                    break;
                }
            // An unknown code, say 9, falls back to MAKEUP_PRESET rather than null.
            return result != null ? result : MAKEUP_PRESET;
        }

    };

    private PresetType presetType = PresetType.MAKEUP_PRESET;

    /**
     * Returns the stored field; a subclass can override this to report a fixed type instead.
     */
    public PresetType getPresetType()
    {
        return presetType;
    }

    /* Parcelable */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.presetType.getValue());
    }

    public TuningPreset()
    {
    }

    protected TuningPreset(Parcel in)
    {
        /* abstract class(can not create this class) */
        this.presetType = PresetType.fromValue(in.readInt());
    }
}
