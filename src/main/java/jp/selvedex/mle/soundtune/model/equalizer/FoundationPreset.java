/*
 * Marks a multi-band EQ preset as the foundation kind: getPresetType answers FOUNDATION, and
 * parceling is handed wholly to MultiBandEq, so this class adds no fields of its own to the
 * parcel.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * FoundationPreset is the multi-band EQ preset of the foundation type.
 * </p>
 * 
 */
public class FoundationPreset extends MultiBandEq
{

    private static final long serialVersionUID = -6994982486646184296L;

    public FoundationPreset()
    {
    }

    @Override
    public PresetType getPresetType()
    {
        return PresetType.FOUNDATION;
    }

    /* Parcelable */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
    }

    protected FoundationPreset(Parcel in)
    {
        super(in);
    }

    /**
     * Lets parcel reading code rebuild a FoundationPreset, not a plain MultiBandEq, from the data
     * the superclass wrote.
     */
    public static final Parcelable.Creator<FoundationPreset> CREATOR = new Parcelable.Creator<FoundationPreset>()
    {
        @Override
        public FoundationPreset createFromParcel(Parcel in)
        {
            return new FoundationPreset(in);
        }

        @Override
        public FoundationPreset[] newArray(int size)
        {
            return new FoundationPreset[size];
        }
    };
}
