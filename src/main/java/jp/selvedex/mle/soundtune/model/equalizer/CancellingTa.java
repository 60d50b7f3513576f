/*
 * Holds one float gain per channel side. It moves through a Parcel as an entry count followed by
 * pairs of side value and float, and the Parcel constructor reads them back in the same order.
 * fromFloatArray builds such a map from an array with one element per side, using each side's
 * integer value as its array index.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class CancellingTa implements Parcelable, Serializable {
    private static final long serialVersionUID = -5653089278318136311L;
    private static final String TAG = "SoundTune[" + CancellingTa.class.getSimpleName() + "]";

    public static final Creator<CancellingTa> CREATOR = new Creator<CancellingTa>() {
        @Override
        public CancellingTa createFromParcel(Parcel in) {
            return new CancellingTa(in);
        }

        @Override
        public CancellingTa[] newArray(int size) {
            return new CancellingTa[size];
        }
    };

    /**
     * Each side maps to a single gain; setValues replaces this map with the caller's map, not a
     * copy.
     */
    private HashMap<SourceCalibration.ChannelSide, Float> values = new HashMap<>();

    public CancellingTa() {
    }

    public CancellingTa setValues(@NonNull HashMap<SourceCalibration.ChannelSide, Float> values) {
        this.values = values;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "Values: " + this.values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No superclass fields come before the count here, so the parcel starts directly with the
        // size.
        dest.writeInt(this.values.size());

        for (Map.Entry<SourceCalibration.ChannelSide, Float> cta : values.entrySet()) {
            dest.writeInt(cta.getKey().getValue());
            dest.writeFloat(cta.getValue());
        }
    }

    public HashMap<SourceCalibration.ChannelSide, Float> getValues() {
        return values;
    }

    protected CancellingTa(Parcel in) {
        int valueSize = in.readInt();

        for (int i = 0; i < valueSize; ++i) {
            SourceCalibration.ChannelSide channelSide = SourceCalibration.ChannelSide.fromValue(in.readInt());

            float cta = in.readFloat();

            values.put(channelSide, cta);
        }
    }

    public static HashMap<SourceCalibration.ChannelSide, Float> fromFloatArray(@NonNull float[] ctaGains) {
        HashMap<SourceCalibration.ChannelSide, Float> model = null;
        // The length must equal the number of ChannelSide constants; otherwise an error is logged
        // and null is returned.
        if (ctaGains.length == SourceCalibration.ChannelSide.values().length) {
            // Array positions come from each side's own value, so element order follows those
            // values, not a fixed left-then-right layout.
            int l = SourceCalibration.ChannelSide.LEFT.getValue();
            int r = SourceCalibration.ChannelSide.RIGHT.getValue();

            final float leftGain = ctaGains[l];
            final float rightGain = ctaGains[r];

            model = new HashMap<>();
            model.put(SourceCalibration.ChannelSide.LEFT, leftGain);
            model.put(SourceCalibration.ChannelSide.RIGHT, rightGain);
        } else {
            Logger2.error(TAG, "convertCancellingTA() size error.");
        }
        return model;
    }
}
