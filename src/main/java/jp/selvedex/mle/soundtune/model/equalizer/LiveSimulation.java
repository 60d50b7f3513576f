/*
 * Holds the state of one sound-field mode: which SoundFieldMode it is, whether it is enabled and
 * available, and the title, description, artwork and color used for display. It moves between
 * components as a Parcel, with writeToParcel and the Parcel constructor sharing one field order,
 * and it is also Serializable.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveSimulation implements Parcelable, Serializable{

    private static final long serialVersionUID = 3528123768066981034L;

    /**
     * Each mode has a numeric code used in Parcels and a string label; codes 0 to 7 are unique.
     */
    public enum SoundFieldMode{

        UNKNOWN(0, "UNKNOWN"),
        OFF(1, "jp.selvedex.mle.soundtune.sfc.off"),
        CONCERT_HALL(2, "jp.selvedex.mle.soundtune.sfc.concerthall"),
        OPEN_AIR(3, "jp.selvedex.mle.soundtune.sfc.openair"),
        CLUB(4, "jp.selvedex.mle.soundtune.sfc.club"),
        CAFE(5, "jp.selvedex.mle.soundtune.sfc.cafe"),
        OPERA_HALL(6, "jp.selvedex.mle.soundtune.sfc.opera_hall"),
        DJ_DANCE_PARTY(7, "jp.selvedex.mle.soundtune.sfc.dj_dance_party")

        ;

        private final int code;
        private final String label;
        SoundFieldMode(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans all modes; an unmatched code, e.g. 8, gives UNKNOWN.
         */
        public static SoundFieldMode fromCode(int code){
            SoundFieldMode instance = null;
            for( SoundFieldMode default_val : values()){
                if(default_val.getCode() == code) {
                    instance = default_val;
                    break;
                }
            }
            return (instance == null) ? UNKNOWN : instance;
        } // fromCode

    } // SoundFieldMode


    private SoundFieldMode mode;
    private boolean enabled;
    private boolean available;
    private String title;
    private String description;
    private ArrayList<ArtworkInfo> artworkInfo;
    private int color;

    /**
     * Defaults to OFF rather than UNKNOWN, with both flags false and with empty text and artwork.
     */
    public LiveSimulation(){
        mode = SoundFieldMode.OFF;
        available = false;
        enabled = false;
        title = "";
        description = "";
        artworkInfo = new ArrayList<>();
        color = 0;
    }

    public SoundFieldMode getMode() {
        return mode;
    }

    public String getTitle() {
        return title;
    }

    public void setMode(SoundFieldMode mode) {
        this.mode = mode;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ArtworkInfo> getArtworkInfo() {
        return artworkInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(100);
        // The catch appends the exception text to whatever was already built instead of throwing,
        // so toString always returns a string.
        try {
            sb.append("LiveSimulation {");
            sb.append("\n");
            sb.append("ID: ");
            sb.append(mode);
            sb.append("\n");
            sb.append("Enabled: ");
            sb.append(enabled);
            sb.append("\n");
            sb.append("Available: ");
            sb.append(available);
            sb.append("\n");
            sb.append("Title: ");
            sb.append(title);
            sb.append("\n");
            sb.append("Description: ");
            sb.append(description);
            sb.append("\n");
            sb.append("ArtworkInfo: ");
            sb.append(artworkInfo);
            sb.append("\n");
            sb.append("Color: ");
            sb.append(color);
            sb.append("\n");
            sb.append("}\n");
        }catch (Exception e){
            sb.append(e.toString());
        }
        return sb.toString();
    }

    public static final Creator<LiveSimulation> CREATOR = new Creator<LiveSimulation>() {
        @Override
        public LiveSimulation createFromParcel(Parcel source) {
            return new LiveSimulation(source);
        }

        @Override
        public LiveSimulation[] newArray(int size) {
            return new LiveSimulation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here is mode code, available, enabled, then the rest, and the Parcel
        // constructor reads the same order. Swapping the two booleans on one side only would swap
        // their values.
        parcel.writeInt(mode.getCode());
        parcel.writeValue(available);
        parcel.writeValue(enabled);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeTypedList(artworkInfo);
        parcel.writeInt(color);
    }

    /**
     * An unknown mode code becomes UNKNOWN; the booleans are unboxed from readValue to match
     * writeValue on the write side.
     */
    @SuppressLint("ParcelClassLoader")
    public LiveSimulation(Parcel source){
        mode = SoundFieldMode.fromCode(source.readInt());
        available = (boolean) source.readValue(null);
        enabled = (boolean) source.readValue(null);
        title = source.readString();
        description = source.readString();
        artworkInfo = source.createTypedArrayList(ArtworkInfo.CREATOR);
        color = source.readInt();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps the caller's list itself.
     */
    public void setArtworkInfo(ArrayList<ArtworkInfo> artworkInfo) {
        this.artworkInfo = artworkInfo;
    }
}
