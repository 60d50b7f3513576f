/*
 * Models an equalizer preset. MultiBandEq supplies the per-bank band gains, the selected bank and
 * the band layout, and this class adds a preset identity from EqPresetType, its own lock flag,
 * availability, name, description, artwork list and color. Presets are built through the swappable
 * static presetFactory via fromName. The nested EqPresetItem pairs a preset type with an optional
 * bank and has its own swappable itemFactory. Both classes travel through Parcels: EqualizerPreset
 * writes the superclass fields first and then its own, and its Parcel constructor reads them back
 * in that same order, so the two sequences must change together.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

import jp.selvedex.mle.soundtune.config.PresetTables;

public class EqualizerPreset extends MultiBandEq {

    /**
     * Builds a preset from the given string; fromName is its caller here.
     */
    public interface EqPresetFactory{
        EqualizerPreset create(String flag);
    }

    /**
     * A preset type paired with a bank, or with no bank when built by the single-argument
     * constructor.
     */
    public static class EqPresetItem implements Parcelable, Serializable {

        private static final long serialVersionUID = 4698533778561805945L;

        public interface EqPresetItemFactory{
            EqPresetItem[] loadItems(String flag);
        }

        /**
         * Public and non-final, so any code can replace the loader of item arrays at runtime.
         */
        public static EqPresetItemFactory itemFactory = PresetTables.regionPresets;

        private EqPresetType presetType;

        public EqPresetType getPresetType() {
            return presetType;
        }

        public EqBank getBank() {
            return bank;
        }

        private EqBank bank;


        /**
         * Leaves the bank null, so toString prints "null" for it and writeToParcel writes only the
         * absent marker byte.
         */
        public EqPresetItem(EqPresetType presetType){
            this.presetType = EqPresetType.UNKNOWN;
            this.bank = null;
            this.presetType = presetType;
        }

        public EqPresetItem(EqPresetType presetType, EqBank bank){
            this.presetType = EqPresetType.UNKNOWN;
            this.presetType = presetType;
            this.bank = bank;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString(){
            // Yields the type, a space, the bank or "null", and a line break, e.g. "VIVID B\n".
            StringBuilder sb = new StringBuilder(100);
            sb.append(presetType).append(" ");
            sb.append(bank).append("\n");
            return sb.toString();
        }

        /**
         * Writes the preset code, then whether a bank is set and, if so, the bank code, since the
         * single-argument constructor leaves the bank null.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(presetType.getCode());
            parcel.writeByte((byte) (bank != null ? 1 : 0));
            if (bank != null) {
                parcel.writeInt(bank.getCode());
            }
        }

        public static final Creator<EqPresetItem> CREATOR = new Creator<EqPresetItem>() {
            @Override
            public EqPresetItem createFromParcel(Parcel source) {
                return new EqPresetItem(source);
            }

            @Override
            public EqPresetItem[] newArray(int size) {
                return new EqPresetItem[size];
            }
        };

        /**
         * Reads back what writeToParcel wrote. The type code goes through fromCode, so an unknown
         * code becomes UNKNOWN. Then comes the flag byte, and the bank code is read only when that
         * byte is non-zero.
         */
        protected EqPresetItem(Parcel source){
            this.presetType = EqPresetType.UNKNOWN;
            this.bank = null;
            this.presetType = EqPresetType.fromCode(source.readInt());
            this.bank = (source.readByte() != 0) ? EqBank.fromCode(source.readInt()) : null;
        }

    } // EqPresetItem

    private static final long serialVersionUID = -4782408358571507187L;

    /**
     * Public and non-final; fromName uses whatever factory is stored here at call time.
     */
    public static EqPresetFactory presetFactory = PresetTables.defaultPresets;

    /**
     * Each constant carries a numeric code used in Parcels and a string label. Codes run from 0 to
     * 20 with no duplicates, so fromCode finds at most one match.
     */
    public enum EqPresetType{
        /** 未定義 */
        UNKNOWN(0, "UNKNOWN")

        /** カスタムバンク */
        ,CUSTOM(1, "jp.selvedex.mle.soundtune.eq.custom")

        /** 初期状態 */
        ,FLAT(2, "jp.selvedex.mle.soundtune.eq.flat")
        /** Super Bass */
        ,SUPER_BASS(3, "jp.selvedex.mle.soundtune.eq.superbass")
        /** Powerful */
        ,POWERFUL(4, "jp.selvedex.mle.soundtune.eq.powerful")
        /** Natural */
        ,NATURAL(5, "jp.selvedex.mle.soundtune.eq.natural")
        /** Vocal */
        ,VOCAL(6, "jp.selvedex.mle.soundtune.eq.vocal")

        ,TODOROKI(7, "jp.selvedex.mle.soundtune.eq.todoroki")
        ,POP_ROCK(8, "jp.selvedex.mle.soundtune.eq.poprock")
        ,ELETRONICA(9, "jp.selvedex.mle.soundtune.eq.electronica")
        ,SAMBA(10, "jp.selvedex.mle.soundtune.eq.samba")
        ,SERTANEJO(11, "jp.selvedex.mle.soundtune.eq.setanejo")
        ,PRO(12, "jp.selvedex.mle.soundtune.eq.pro")
        ,BANDA(13, "jp.selvedex.mle.soundtune.eq.banda")
        ,DYNAMIC(14, "jp.selvedex.mle.soundtune.eq.dynamic")
        ,FORRO(15, "jp.selvedex.mle.soundtune.eq.forro")
        ,VIVID(16, "jp.selvedex.mle.soundtune.eq.vivid")
        ,JAZZ(17, "jp.selvedex.mle.soundtune.eq.jazz")

        ,ULTRA_BASS(18, "jp.selvedex.mle.soundtune.eq.ultra_bass")
        ,TRUE_ACOUSTIC(19, "jp.selvedex.mle.soundtune.eq.true_acoustic")
        ,EDM_BEAST(20, "jp.selvedex.mle.soundtune.eq.edm_beast")
        ;

        private final int code;
        private final String label;

        EqPresetType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Linear scan over all constants; a code with no match, e.g. 21 or -1, yields UNKNOWN
         * rather than null.
         */
        public static EqPresetType fromCode(int code){
            EqPresetType instance = null;
            for( EqPresetType default_val : values()){
                if(default_val.getCode() == code) {
                    instance = default_val;
                    break;
                }
            }
            return (instance == null) ? UNKNOWN : instance;
        } // fromCode

        /**
         * Exact, case-sensitive match on the labels. UNKNOWN comes back both for its own label and
         * for any label that matches no constant.
         */
        public static EqPresetType fromLabel(@NonNull String label){
            EqPresetType instance = null;
            for( EqPresetType default_val : values()){
                if(default_val.getLabel().equals(label)) {
                    instance = default_val;
                    break;
                }
            }
            return (instance == null) ? UNKNOWN : instance;
        } // fromLabel

    } // EqPresetType

    /**
     * Preset identity; it defaults to FLAT and is changed through setBandType.
     */
    private EqPresetType presetType2;
    /**
     * Separate from the locked flag in MultiBandEq. setLockedState and isLockedOrCustom use this
     * one, while setLocked and isLocked act on the superclass flag, and both flags are parcelled.
     */
    private boolean locked;
    private boolean available;
    private String name;
    private String description;
    private ArrayList<ArtworkInfo> artworkList;
    private int color;

    public EqualizerPreset(){
        this.presetType2 = EqPresetType.FLAT;
        this.locked = false;
        this.available = false;
        this.name = "";
        this.description = "";
        this.artworkList = new ArrayList<>();
        this.color = 0;
    }

    /**
     * Maps the identity onto the broader PresetType: only CUSTOM gives MAKEUP_CUSTOM, and every
     * other value, UNKNOWN included, gives MAKEUP_PRESET.
     */
    @Override
    public PresetType getPresetType() {
        PresetType result = PresetType.MAKEUP_PRESET;
        if(presetType2 == EqPresetType.CUSTOM)
            result = PresetType.MAKEUP_CUSTOM;
        return result;
    }

    /**
     * A CUSTOM preset counts as locked even when its own lock flag is false.
     */
    public boolean isLockedOrCustom(){
        boolean result = locked;
        if(presetType2 == EqPresetType.CUSTOM)
            result = true;
        return result;
    };

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EqPresetType getPresetType2() {
        return presetType2;
    }

    /**
     * Returns the stored list itself, so changes by the caller show in this preset.
     */
    public ArrayList<ArtworkInfo> getArtworkList() {
        return artworkList;
    }

    @Override
    public String toString(){
        // Prefixes the identity to the superclass dump; name, description, flags, artwork and
        // color are not printed.
        return "ID=" + presetType2 + "\n" + super.toString();
    }

    public static final Creator<EqualizerPreset> CREATOR = new Creator<EqualizerPreset>() {
        @Override
        public EqualizerPreset createFromParcel(Parcel source) {
            return new EqualizerPreset(source);
        }

        @Override
        public EqualizerPreset[] newArray(int size) {
            return new EqualizerPreset[size];
        }
    };

    /**
     * Superclass fields go first, then these fields in a fixed order that the Parcel constructor
     * mirrors. Booleans go through writeValue and so are read back with readValue.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(presetType2.getCode());
        parcel.writeValue(locked);
        parcel.writeValue(available);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeTypedList(artworkList);
        parcel.writeInt(color);
    }

    /**
     * Must read in exactly the order writeToParcel writes. A null class loader suffices for the
     * boxed booleans, and an unknown type code becomes UNKNOWN.
     */
    @SuppressLint("ParcelClassLoader")
    public EqualizerPreset(Parcel source){
        super(source);
        presetType2 = EqPresetType.fromCode(source.readInt());
        locked = (boolean) source.readValue(null);
        available = (boolean) source.readValue(null);
        name = source.readString();
        description = source.readString();
        artworkList = source.createTypedArrayList(ArtworkInfo.CREATOR);
        color = source.readInt();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Delegates to the current presetFactory, so the result depends entirely on that factory.
     */
    public static EqualizerPreset fromName(String name) {
        EqualizerPreset preset = presetFactory.create(name);
        return preset;
    }

    /**
     * Sets the preset identity (presetType2); the superclass BandType and band count are
     * unaffected.
     */
    public void setBandType(EqPresetType presetType) {
        this.presetType2 = presetType;
    }

    public void setLockedState(boolean locked) {
        this.locked = locked;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's list itself rather than a copy.
     */
    public void setArtworkList(ArrayList<ArtworkInfo> artworkList) {
        this.artworkList = artworkList;
    }
}
