/*
 * Holds a track record: an integer type, a start time, name, label, summary and note strings, a
 * duration, a level and a timestamp. writeToParcel writes these nine fields in declaration order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package jp.selvedex.mle.soundtune.model.track;

import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {
    private static final String TAG = "SoundTune[" + Track.class.getSimpleName() + "]";

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * -1 is the type a Track has until setType is called; the other fields default to zero or
     * empty strings.
     */
    private int type = -1;
    private long startTime = 0L;
    private String name = "";
    private String label = "";
    private String summary = "";
    private long duration = 0L;
    private int level = 0;
    private long timestamp = 0L;
    private String note = "";

    public Track() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the stored summary unchanged; a null string read from a Parcel stays null.
     */
    public String getSummary() {
        String str = summary;
        return str;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is int, long, three strings, long, int, long, string, and Track(Parcel) must
        // read in exactly this order.
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(summary);
        dest.writeLong(duration);
        dest.writeInt(level);
        dest.writeLong(timestamp);
        dest.writeString(note);
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Any change here needs the same change in writeToParcel, or later fields receive values meant
     * for others.
     */
    protected Track(Parcel in) {
        this.type = in.readInt();
        this.startTime = in.readLong();
        this.name = in.readString();
        this.label = in.readString();
        this.summary = in.readString();
        this.duration = in.readLong();
        this.level = in.readInt();
        this.timestamp = in.readLong();
        this.note = in.readString();
    }
}
