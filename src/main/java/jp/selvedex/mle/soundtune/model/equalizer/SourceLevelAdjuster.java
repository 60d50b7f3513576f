/*
 * Holds four integer source levels with plain getters and setters, and copies them through a
 * Parcel or through Java serialization. All levels start at 0, and the setters store whatever
 * value they are given, with no range check or clamping. Parcel reading and writing depend on the
 * four fields keeping one shared order: car, SP genuine, mix, SP other.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * <p>
 * SourceLevelAdjuster holds the input level of each source route (car, SP genuine, mix and SP
 * other), each from -4 to +4 as SpeakerFilterHelper converts it to and from the processor's codes.
 * </p>
 */
public class SourceLevelAdjuster implements Parcelable, Serializable
{
    /**
     * A fixed id lets serialized copies load after a rebuild, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3841529876043512207L;

    /* configuration */
    private int carSourceLevel = 0;
    private int spGenuineSourceLevel = 0;
    private int mixSourceLevel = 0;
    private int spOtherSourceLevel = 0;

    public SourceLevelAdjuster()
    {
    }

    public int getCarSourceLevel()
    {
        return this.carSourceLevel;
    }

    public int getSpGenuineSourceLevel()
    {
        return this.spGenuineSourceLevel;
    }

    public int getMixSourceLevel()
    {
        return this.mixSourceLevel;
    }

    public int getSpOtherSourceLevel()
    {
        return this.spOtherSourceLevel;
    }

    public void setCarSourceLevel(int level)
    {
        this.carSourceLevel = level;
    }

    public void setSpGenuineSourceLevel(int level)
    {
        this.spGenuineSourceLevel = level;
    }

    public void setMixSourceLevel(int level)
    {
        this.mixSourceLevel = level;
    }

    public void setSpOtherSourceLevel(int level)
    {
        this.spOtherSourceLevel = level;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // With every level at its default, this builds "Car: 0 SpGenuine: 0 Mix: 0 SpOther: 0".
        sb.append("Car: ").append(carSourceLevel).append(" ");
        sb.append("SpGenuine: ").append(spGenuineSourceLevel).append(" ");
        sb.append("Mix: ").append(mixSourceLevel).append(" ");
        sb.append("SpOther: ").append(spOtherSourceLevel);
        return sb.toString();
    }

    /**
     * Car, SP genuine, mix, SP other; the Parcel constructor reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.carSourceLevel);
        dest.writeInt(this.spGenuineSourceLevel);
        dest.writeInt(this.mixSourceLevel);
        dest.writeInt(this.spOtherSourceLevel);
    }

    /**
     * Reads the four ints back in the order writeToParcel writes them, so adding a field means
     * changing both places at the same position.
     */
    protected SourceLevelAdjuster(Parcel in)
    {
        this.carSourceLevel = in.readInt();
        this.spGenuineSourceLevel = in.readInt();
        this.mixSourceLevel = in.readInt();
        this.spOtherSourceLevel = in.readInt();
    }

    /**
     * Android rebuilds instances from a parcel through this public static field named CREATOR.
     */
    public static final Creator<SourceLevelAdjuster> CREATOR = new Creator<SourceLevelAdjuster>()
    {
        @Override
        public SourceLevelAdjuster createFromParcel(Parcel in)
        {
            return new SourceLevelAdjuster(in);
        }

        @Override
        public SourceLevelAdjuster[] newArray(int size)
        {
            return new SourceLevelAdjuster[size];
        }
    };
}
