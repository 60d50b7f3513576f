/*
 * Holds the equalizer type, its current band gains as a list, and one custom curve per type sized
 * by that type's band count (5, 13, 31, or 0 for TYPE_NONE). Custom curves are copied in and out,
 * so callers never share an array with the map, while the band gain list is kept by reference.
 */
package jp.selvedex.mle.pmg.player.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The equalizer type last set, its band gains, and the custom curve kept for each type.
 */
public class MultiBandEqualizerStatus {

    /** Equalizer types; the value is the engine's code. */
    public enum EqualizerType {
        TYPE_NONE(0),
        TYPE_5_BAND(1),
        TYPE_13_BAND(2),
        TYPE_31_BAND(3);

        private final int mValue;

        EqualizerType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Preset curves; the value is the engine's preset number. CUSTOM is kept here, not in the engine. */
    public enum PresetId {
        FLAT(0),
        SBASS(1),
        POWERFULL(2),
        NATURAL(3),
        VOCAL(4),
        TODOROKI(5),
        POP_ROCK(6),
        ELETRONICA(7),
        SAMBA(8),
        SERTANEJO(9),
        PRO(10),
        BANDA(11),
        DYNAMIC(12),
        VIVID(13),
        CUSTOM(99);

        private final int mValue;

        PresetId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Starts at TYPE_NONE, whose band count is 0.
     */
    private EqualizerType mEqualizerType = EqualizerType.TYPE_NONE;
    /**
     * The setter stores the caller's list and the getter returns that same list, so a change made
     * through either is visible through both.
     */
    private ArrayList<Float> mBandGainInfo = new ArrayList<Float>();
    /**
     * One curve per type; a later setCustomData for the same type replaces its curve.
     */
    private final HashMap<EqualizerType, float[]> mCustomData = new HashMap<EqualizerType, float[]>();

    /**
     * Number of bands of a type: 0 for TYPE_NONE.
     */
    public int getBandGainInfoSize(EqualizerType type) {
        // A null type throws NullPointerException, as switching on a null enum does.
        switch (type) {
            case TYPE_5_BAND:
                return 5;
            case TYPE_13_BAND:
                return 13;
            case TYPE_31_BAND:
                return 31;
            default:
                return 0;
        }
    }

    public EqualizerType getEqualizerType() {
        return mEqualizerType;
    }

    public void setEqualizerType(EqualizerType type) {
        mEqualizerType = type;
    }

    public ArrayList<Float> getBandGainInfo() {
        return mBandGainInfo;
    }

    public void setBandGainInfo(ArrayList<Float> bandGainInfo) {
        mBandGainInfo = bandGainInfo;
    }

    /**
     * Keeps a copy of the first band-count values of customData for the type.
     */
    public void setCustomData(EqualizerType type, float[] customData) {
        // TYPE_NONE gives an empty array. Shorter input leaves the rest at 0.0 and longer input is
        // cut: five values for TYPE_13_BAND give those five followed by eight zeros.
        float[] data = new float[getBandGainInfoSize(type)];
        // customData must not be null, since its length is read here.
        System.arraycopy(customData, 0, data, 0, Math.min(data.length, customData.length));
        mCustomData.put(type, data);
    }

    /**
     * Copies the custom curve of the type into out; a type with no custom curve gives 0 dB bands.
     */
    public void getCustomData(EqualizerType type, float[] out) {
        float[] data = mCustomData.get(type);
        // Only the first min(out.length, band count) entries of out are written; any further
        // entries keep their values.
        int size = Math.min(out.length, getBandGainInfoSize(type));
        for (int i = 0; i < size; i++) {
            out[i] = (data != null && i < data.length) ? data[i] : 0.0f;
        }
    }
}
