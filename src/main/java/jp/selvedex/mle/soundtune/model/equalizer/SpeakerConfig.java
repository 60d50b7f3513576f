/*
 * Describes one speaker by size, enabled flag, label and channel count, and parcels these four
 * fields in that order. The nested SpeakerSize enum converts between constants and integer codes.
 * Its fromCode falls back to UNKNOWN for any code that matches none, so the size survives a parcel
 * round trip as its code.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SpeakerConfig implements Parcelable, Serializable {
    public static final Creator<SpeakerConfig> CREATOR = new Creator<SpeakerConfig>() {
        @Override
        public SpeakerConfig createFromParcel(Parcel in) {
            return new SpeakerConfig(in);
        }

        @Override
        public SpeakerConfig[] newArray(int size) {
            return new SpeakerConfig[size];
        }
    };

    private static final long serialVersionUID = 5652009288810274034L;
    private SpeakerSize size = SpeakerSize.UNKNOWN;
    private boolean enabled = false;
    private String label = "";
    private int channels = 0;

    public SpeakerConfig() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getChannels() {
        return channels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The size travels as its integer code; enabled goes through writeValue, which tags it as
        // a Boolean for readValue to rebuild.
        dest.writeInt(size.getCode());
        dest.writeValue(enabled);
        dest.writeString(label);
        dest.writeInt(channels);
    }

    public enum SpeakerSize {
        UNKNOWN(-1),
        SMALL(0),
        LARGE(1);

        private final int code;

        SpeakerSize(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static SpeakerSize fromCode(int code) {
            SpeakerSize type = null;
            for (SpeakerSize t : SpeakerSize.values()) {
                if (t.getCode() == code) {
                    type = t;
                    break;
                }
            }
            // For example, code 7 matches no constant and yields UNKNOWN instead of null.
            if (type == null) type = UNKNOWN;
            return type;
        }
    }

    public SpeakerConfig(SpeakerSize size, boolean enabled, String label, int channels) {
        this.size = SpeakerSize.UNKNOWN;
        this.enabled = false;
        this.label = "";
        this.channels = 0;
        this.size = size;
        this.enabled = enabled;
        this.label = label;
        this.channels = channels;
    }

    @SuppressLint("ParcelClassLoader")
    protected SpeakerConfig(Parcel in) {
        this.size = SpeakerSize.UNKNOWN;
        this.enabled = false;
        this.label = "";
        this.channels = 0;
        this.size = SpeakerSize.fromCode(in.readInt());
        // readValue returns the Boolean written by writeValue, which is unboxed here; reads must
        // keep the write order of size, enabled, label and channels.
        this.enabled = (Boolean) in.readValue(null);
        this.label = in.readString();
        this.channels = in.readInt();
    }
}
