/*
 * Abstract base for multi-band equalizer data. It keeps banks A and B, each a list of per-band
 * gains, plus the selected bank, the band layout (13 or 31 bands) and a lock flag. A new instance
 * fills every bank with zero gains for the 31-band default. Subclasses such as EqualizerPreset
 * call the Parcel constructor and writeToParcel of this class first, so these fields sit after the
 * TuningPreset data and before the subclass's own. Static helpers flatten a gain list into floats,
 * and the label lists name the band centers.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiBandEq extends TuningPreset {

    private static final long serialVersionUID = 1929795152918693052L;

    /**
     * Display labels for the 13-band layout, one per band in ascending frequency.
     */
    public static final List<String> FREQ_LABELS_13 = Arrays.asList(
            "50", "80", "125", "200", "315", "500", "800",
            "1.25k", "2k", "3.15k", "5k", "8k", "12.5k"
    );

    /**
     * Labels for the 31-band layout; the list holds 31 entries, one per band of BAND_31.
     */
    public static final List<String> FREQ_LABELS_31 = Arrays.asList(
            "20", "25", "31.5", "40", "50", "63", "80", "100",
            "125", "160", "200", "250", "315", "400", "500", "630",
            "800", "1k", "1.25k", "1.6k", "2k", "2.5k", "3.15k", "4k",
            "5k", "6.3k", "8k", "10k", "12.5k", "16k", "20k"
    );

    /**
     * Copies each gain in list order, e.g. gains 1.5 and -2 give [1.5, -2.0]; an empty list gives
     * an empty result.
     */
    public static ArrayList<Float> toFloatList(List<BandGain> bandList){
        ArrayList<Float> floatList = new ArrayList<>();
        for (BandGain bandGain: bandList) {
            floatList.add(bandGain.getGain());
        }
        return floatList;
    }

    /**
     * Like toFloatList, but fills a primitive array sized exactly to the list.
     */
    public static float[] toFloatArray(List<BandGain> bandList)
    {
        float[] gainList = new float[bandList.size()];
        for(int i = 0; i < bandList.size(); ++i){
            gainList[i] = bandList.get(i).getGain();
        }
        return gainList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One band's gain as a mutable float; setGain returns this, so calls can chain.
     */
    public static class BandGain implements Parcelable, Serializable {

        private static final long serialVersionUID = 6842633350789345012L;
        private float gain;

        public BandGain(){
            this.gain = 0;
        }

        public BandGain(float gain){
            this.gain = gain;
        }

        public BandGain setGain(float gain) {
            this.gain = gain;
            return this;
        }

        public float getGain() {
            return gain;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString(){
            return String.valueOf(gain);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeFloat(gain);
        }

        public static final Creator<BandGain> CREATOR = new Creator<BandGain>() {
            @Override
            public jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain createFromParcel(Parcel source) {
                return new jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain(source);
            }

            @Override
            public jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain[] newArray(int size) {
                return new jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain[size];
            }
        };

        /**
         * Reads the single float written by writeToParcel.
         */
        protected BandGain(Parcel source){
            gain = 0;
            this.gain = source.readFloat();
        }
    } // BandGain


    /**
     * Band layout; the code doubles as the band count.
     */
    public enum BandType{
        BAND_13(13),
        BAND_31(31)
        ;

        private final int code;

        BandType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public int getBandCount() {
            return this.getCode();
        }

        /**
         * Unmatched codes, e.g. 10, fall back to BAND_13, not to the 31-band default of the
         * constructor.
         */
        public static BandType fromCode(int code){
            BandType instance = null;
            for( BandType default_val : values()){
                if(default_val.getCode() == code) {
                    instance = default_val;
                    break;
                }
            }
            return (instance == null) ? BAND_13 : instance;
        } // fromCode

    } // BandType

    /**
     * Bank selector; its code is written to Parcels both for the selected bank and as the key of
     * each parcelled bank-map entry.
     */
    public enum EqBank{
        A(0),
        B(1)
        ;

        private final int code;

        EqBank(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Any code other than 1 gives A.
         */
        public static EqBank fromCode(int code){
            EqBank instance = null;
            for( EqBank default_val : values()){
                if(default_val.getCode() == code) {
                    instance = default_val;
                    break;
                }
            }
            return (instance == null) ? A : instance;
        } // fromCode

    } // EqBank

    /**
     * Currently selected bank; setBank does not check that bankMap has an entry for it.
     */
    private EqBank bank;
    private BandType bandType;
    private boolean locked;
    /**
     * Gains per bank; the default constructor gives every bank an entry.
     */
    private HashMap<EqBank, ArrayList<BandGain>> bankMap;

    public MultiBandEq() {
        bank = EqBank.A;
        bandType = BandType.BAND_31;
        locked = false;
        bankMap = new HashMap<>();
        // Every bank starts with one zero gain per band
        HashMap<EqBank, ArrayList<BandGain>> data = new HashMap<>();
        for(EqBank i:EqBank.values()){
            ArrayList<BandGain> bandGains = new ArrayList<>();
            // With BAND_31 this gives 31 zero gains per bank, 62 BandGain objects in all.
            for (int band = 0; band < bandType.getBandCount(); band++){
                bandGains.add(new BandGain());
            }
            data.put(i, bandGains);
        }
        this.bankMap = data;
    } // constructor

    public EqBank getBank() {
        return bank;
    }

    public boolean isLocked() {
        return locked;
    }

    public BandType getBandType() {
        return bandType;
    }

    /**
     * Returns the map itself, so changes go straight into this object.
     */
    public HashMap<EqBank, ArrayList<BandGain>> getBankMap() {
        return bankMap;
    }

    public MultiBandEq setBank(EqBank bank) {
        this.bank = bank;
        return this;
    }

    public MultiBandEq setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("MultiBandEQ{\n");
            sb.append("Locked: ");
            sb.append(locked);
            sb.append("\n");
            sb.append("BandType: ");
            sb.append(bandType);
            sb.append("\n");
            sb.append("SelectedBank: ");
            sb.append(bank);
            sb.append("\n");
            sb.append("Bank: ");
            sb.append(bankMap.toString());
            sb.append("\n");
            sb.append("}\n");
        }catch (Exception e){
            sb.append(e.toString());
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the superclass first, then the bank, band type, lock flag, entry count, and each
        // bank code followed by its gain list; the Parcel constructor reads the same sequence.
        // Entry order follows HashMap iteration, which does not matter because each list is tagged
        // with its bank code.
        super.writeToParcel(parcel, i);
        parcel.writeInt(bank.getCode());
        parcel.writeInt(bandType.getCode());
        parcel.writeValue(locked);
        parcel.writeInt(bankMap.size());
        for(Map.Entry<EqBank, ArrayList<BandGain>> item : bankMap.entrySet()){
            parcel.writeInt(item.getKey().getCode());
            parcel.writeTypedList(item.getValue());
        }
    }

    @SuppressLint("ParcelClassLoader")
    public MultiBandEq(Parcel source){
        super(source);
        locked = false;
        bankMap = new HashMap<>();
        bank = EqBank.fromCode(source.readInt());
        bandType = BandType.fromCode(source.readInt());
        locked = (boolean) source.readValue(null);
        int size = source.readInt();
        for(int i = 0; i < size; ++i){
            EqBank key = EqBank.fromCode(source.readInt());
            ArrayList<BandGain> array = source.createTypedArrayList(BandGain.CREATOR);
            bankMap.put(key, array);
        }
    }

    /**
     * Changes only the layout; the gain lists in bankMap keep their current length.
     */
    public MultiBandEq setBandType(BandType bandType) {
        this.bandType = bandType;
        return this;
    }

    public void setBankMap(HashMap<EqBank, ArrayList<BandGain>> bankMap) {
        this.bankMap = bankMap;
    }


}
