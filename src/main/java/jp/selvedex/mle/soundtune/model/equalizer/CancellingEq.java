/*
 * Holds a list of float gains for each channel side, added to the fields inherited from
 * TuningPreset. fromFloatArray splits a flat, interleaved gain array into a left list and a right
 * list, ready for setValues. writeToParcel writes the parent's fields first, then an entry count,
 * then each side's integer value and its serialized list. The Parcel constructor calls super(in)
 * and reads them back in that same order.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class CancellingEq extends TuningPreset {
    private static final long serialVersionUID = 2177841140620942289L;
    private static final String TAG = "SoundTune[" + CancellingEq.class.getSimpleName() + "]";

    public static final Parcelable.Creator<CancellingEq> CREATOR = new Parcelable.Creator<CancellingEq>() {
        @Override
        public CancellingEq createFromParcel(Parcel in) {
            return new CancellingEq(in);
        }

        @Override
        public CancellingEq[] newArray(int size) {
            return new CancellingEq[size];
        }
    };

    /**
     * Each channel side maps to its gain list; setValues stores the caller's map itself, so later
     * changes to that map show up here.
     */
    private HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> values = new HashMap<>();

    public CancellingEq() {
    }

    public CancellingEq setValues(@NonNull HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> values) {
        this.values = values;
        return this;
    }

    public HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> getValues() {
        return this.values;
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
        // Parent fields must come first because the Parcel constructor reads them through
        // super(in) before it reads the count.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.values.size());

        for (Map.Entry<SourceCalibration.ChannelSide, ArrayList<Float>> ceqParameter : values.entrySet()) {
            dest.writeInt(ceqParameter.getKey().getValue());
            dest.writeSerializable(ceqParameter.getValue());
        }
    }

    @Nullable
    public static HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> fromFloatArray(@NonNull float[] ceqGain) {
        // The array must hold twice the BAND_13 band count: one gain per band for each of the two
        // sides.
        final int bandCount = MultiBandEq.BandType.BAND_13.getBandCount() * 2;
        HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> model = null;
        // Any other length logs an error and returns null instead of a map, so callers must check
        // for null.
        if (ceqGain.length == bandCount) {
            model = new HashMap<>();
            ArrayList<Float> leftGain = new ArrayList<Float>();
            ArrayList<Float> rightGain = new ArrayList<Float>();
            // Gains are interleaved: even indices are left, odd indices are right.
            for (int i = 0; i < bandCount; ++i) {
                float g = ceqGain[i];
                // For example, {a, b, c, d, ...} yields a left list of [a, c, ...] and a right
                // list of [b, d, ...].
                if (i % 2 == 0) {
                    leftGain.add(g);
                } else {
                    rightGain.add(g);
                }
            }
            model.put(SourceCalibration.ChannelSide.LEFT, leftGain);
            model.put(SourceCalibration.ChannelSide.RIGHT, rightGain);
        } else {
            Logger2.error(TAG, "convertCancellingEQ() size error.");
        }
        return model;
    }

    protected CancellingEq(Parcel in) {
        super(in);

        // This is the count writeToParcel wrote; each pass reads one side value and one list and
        // puts them into the map created at the field.
        int valueSize = in.readInt();

        for (int i = 0; i < valueSize; ++i) {
            SourceCalibration.ChannelSide channelSide = SourceCalibration.ChannelSide.fromValue(in.readInt());

            ArrayList<Float> ceqParameters;
            // API 33 (TIRAMISU) and later use the typed readSerializable overload; older releases
            // fall back to the untyped one and an unchecked cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ceqParameters = (ArrayList<Float>) in.readSerializable(ArrayList.class.getClassLoader(), ArrayList.class);
            } else {
                ceqParameters = (ArrayList<Float>) in.readSerializable();
            }

            values.put(channelSide, ceqParameters);
        }
    }
}
