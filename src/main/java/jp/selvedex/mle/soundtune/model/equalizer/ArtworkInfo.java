/*
 * Holds an artwork index, a drawable resource id and an availability flag, and carries them
 * between components by Parcel or by Java serialization. The public constructor sets only the
 * index, so resourceId stays 0 and available stays false unless the object is rebuilt from a
 * parcel. The Parcel constructor must read fields in the order writeToParcel writes them.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Artwork of a preset or a sound field: an optional index (-1 when there is none), a drawable
 * resource id (0 when there is none) and whether it can be shown.
 */
public class ArtworkInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = 7316625483021847715L;

    /**
     * A value of -1 means no index; hasIndex treats any negative value the same way.
     */
    private int index = -1;
    private int resourceId = 0;
    private boolean available = false;

    public ArtworkInfo(int index) {
        this.index = index;
    }

    public boolean hasIndex() {
        // An index of 0 counts as present and -1 does not.
        return index >= 0;
    }

    public int getIndex() {
        return index;
    }

    public int getResourceId() {
        return resourceId;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Artwork{index=" + index + ", resourceId=" + resourceId + ", available=" + available + "}";
    }

    /**
     * Index, resource id, then the available flag; the Parcel constructor reads them in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(index);
        parcel.writeInt(resourceId);
        // writeValue writes the flag as a boxed, tagged value rather than a plain int, so the
        // reader must use readValue for this field.
        parcel.writeValue(available);
    }

    @SuppressLint("ParcelClassLoader")
    protected ArtworkInfo(Parcel source) {
        index = source.readInt();
        resourceId = source.readInt();
        // The boxed Boolean from readValue is cast and unboxed here, which would fail if the
        // stream held a different type at this position.
        available = (boolean) source.readValue(null);
    }

    /**
     * Android finds the Creator through this public static field named CREATOR when it rebuilds
     * the object.
     */
    public static final Creator<ArtworkInfo> CREATOR = new Creator<ArtworkInfo>() {
        @Override
        public ArtworkInfo createFromParcel(Parcel source) {
            return new ArtworkInfo(source);
        }

        @Override
        public ArtworkInfo[] newArray(int size) {
            return new ArtworkInfo[size];
        }
    };
}
