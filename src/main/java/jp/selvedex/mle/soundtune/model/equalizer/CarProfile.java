/*
 * Holds one car's identity (brand, type, year, steering side, manufacturer, model name key and
 * supported processor set) together with its banks and the selected bank index. It travels either
 * as an Android Parcel or through Java serialization. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and readObject replaces fields that come back null.
 * Equality, matches and isComplete look only at identifying fields, while getDisplayName and
 * getManufacturerName turn stored keys into text through StringResolver.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import jp.selvedex.mle.soundtune.convert.StringResolver;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.Manufacturer;

/**
 * <p>
 * <code>CarProfile</code> holds the data of one car: brand, type, year of
 * manufacture, steering side, manufacturer, model name key, the supported
 * processors and the banks of the car.
 * </p>
 * 
 */
public class CarProfile implements Parcelable, Serializable
{
    private static final long serialVersionUID = 166132994280121475L;

    /**
     * Steering side: unknown, left or right.
     * 
     */
    public static enum SteeringSide
    {
        /**
         * Parcels carry these numbers through getValue, not the ordinals, so constants may be
         * reordered but their numbers must stay fixed.
         */
        UNKNOWN(0), LEFT(1), RIGHT(2);

        private final int value;

        private SteeringSide(int val)
        {
            this.value = val;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Linear search over all constants; a number with no match, say 7, yields UNKNOWN, so the
         * result is never null.
         */
        public static SteeringSide fromValue(int value)
        {
            SteeringSide result = null;
            for (SteeringSide l : SteeringSide.values())
                if (l.getValue() == value)
                {
                    result = l;
                    break;
                }
            return result != null ? result : UNKNOWN;
        }
    };

    /**
     * Deprecated flag; still written to and read from parcels.
     */
    @Deprecated
    private boolean enabled = false;

    /**
     * @see SteeringSide
     */
    private SteeringSide handle = SteeringSide.UNKNOWN;

    private String brand = "";

    private String type = "";

    /**
     * Compared as a whole set in matches and equals, so insertion order does not count; parceled
     * as a count followed by each model's code.
     */
    private HashSet<DeqModel> supportedProcessors = new HashSet<DeqModel>();

    private Manufacturer carManufacturer = Manufacturer.NONE;

    private String carModelName = "";

    private int yearOfManufacture = 0;

    /**
     * Stored as given by the setter and parceled right after the year; nothing in this class
     * checks it against the size of banks.
     */
    private int selectedBankIndex = 0;
    private ArrayList<Bank> banks = new ArrayList<Bank>();

    /**
     * Whether tuning preset data is available for this car, as read from shared settings, which
     * may not carry the preset banks themselves.
     */
    private boolean tuningPresetDataAvailable = false;

    /**
     * Leaves every default in place (empty brand and type, year 0, UNKNOWN side), so a new profile
     * fails isComplete until those are set.
     */
    public CarProfile()
    {

    }

    public SteeringSide getHandle()
    {
        return handle;
    }

    public String getBrand()
    {
        return brand;
    }

    public String getType()
    {
        return type;
    }

    public int getYearOfManufacture()
    {
        return yearOfManufacture;
    }

    public int getSelectedBankIndex()
    {
        return selectedBankIndex;
    }

    /**
     * Returns the live list, so a caller that adds or removes banks changes this profile directly.
     */
    public ArrayList<Bank> getBanks()
    {
        return banks;
    }

    public String getCarModelName()
    {
        return carModelName;
    }

    public HashSet<DeqModel> getSupportedProcessors()
    {
        return supportedProcessors;
    }

    public Manufacturer getCarManufacturer()
    {
        return carManufacturer;
    }

    /**
     * Delegates to matches with the other car's brand, type, year, side and processor set;
     * manufacturer, model name, banks, selected index and both flags are ignored, so two cars
     * differing only in their banks compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof CarProfile)
        {
            CarProfile other = (CarProfile) o;
            return matches(other.getBrand(), other.getType(),
                    other.getYearOfManufacture(), other.getHandle(),
                    other.getSupportedProcessors());
        }
        return false;
    }

    /**
     * True when at least one bank is TUNING_PRESET or TUNING_PRESET_SHARED_DUPLICATED; an empty
     * bank list yields false, and tuningPresetDataAvailable is not consulted.
     */
    public boolean hasTuningPreset()
    {
        boolean result = false;
        for (Bank bank : this.banks)
        {
            switch (bank.getBankType())
            {
            case TUNING_PRESET:
            case TUNING_PRESET_SHARED_DUPLICATED:
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasThroughBank()
    {
        boolean result = false;
        for (Bank bank : this.banks)
            if (bank.getBankType() == Bank.BankType.THROUGH)
            {
                result = true;
                break;
            }

        return result;
    }

    @Override
    public String toString()
    {
        // Banks are left out of this text; dump logs them separately after it.
        StringBuilder sb = new StringBuilder(100);
        sb.append("Car{\n");
        sb.append("Brand: ").append(brand).append("\n");
        sb.append("Type: ").append(type).append("\n");
        sb.append("YearOfManufacture: ").append(yearOfManufacture).append("\n");
        sb.append("Handle: ").append(handle).append("\n");
        sb.append("SelectedBankIndex: ").append(selectedBankIndex).append("\n");
        sb.append("SupportedProcessors: ").append(supportedProcessors)
                .append("\n");
        sb.append("CarManufacturer: ").append(carManufacturer).append("\n");
        sb.append("CarModelNameKey: ").append(carModelName).append("\n");
        sb.append("\n}");
        return sb.toString();
    }

    /* Parcelable */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel constructor reads these back one for one in this order, so any field added
        // here needs the same position there.
        dest.writeInt(handle.getValue());
        dest.writeString(brand);
        dest.writeString(type);
        dest.writeInt(yearOfManufacture);
        dest.writeInt(selectedBankIndex);
        dest.writeTypedList(banks);
        /* support group */
        dest.writeInt(supportedProcessors.size());
        for (DeqModel supportedProcessor : supportedProcessors)
            dest.writeInt(supportedProcessor.getCode());
        /* manufacturer */
        dest.writeInt(carManufacturer.getCode());
        dest.writeString(this.carModelName);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    protected CarProfile(Parcel in)
    {
        this.handle = SteeringSide.fromValue(in.readInt());
        this.brand = in.readString();
        this.type = in.readString();
        this.yearOfManufacture = in.readInt();
        this.selectedBankIndex = in.readInt();
        this.banks = in.createTypedArrayList(Bank.CREATOR);
        /* support group */
        int size = in.readInt();
        for (int i = 0; i < size; ++i)
            this.supportedProcessors.add(DeqModel.fromCode(in.readInt()));
        /* manufacturer */
        this.carManufacturer = Manufacturer.fromCode(in.readInt());
        this.carModelName = in.readString();
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<CarProfile> CREATOR = new Creator<CarProfile>()
    {
        @Override
        public CarProfile createFromParcel(Parcel in)
        {
            return new CarProfile(in);
        }

        @Override
        public CarProfile[] newArray(int size)
        {
            return new CarProfile[size];
        }
    };

    /**
     * 設定項目が全てそろっているか
     * 
     * @param car
     * @return OK: true NG: false
     */
    public static boolean isComplete(CarProfile car)
    {
        if (null == car.getBrand() || car.getBrand().isEmpty())
        {
            return false;
        }
        if (null == car.getType() || car.getType().isEmpty())
        {
            return false;
        }
        if (0 == car.getYearOfManufacture())
        {
            return false;
        }
        if (null == car.getHandle()
                || SteeringSide.UNKNOWN == car.getHandle())
        {
            return false;
        }
        return true;
    }

    /*
     * 他CarProfileと全パラメータ比較を行う
     */
    public boolean matches(String brand, String type, int yearOfManufacture,
            SteeringSide handle, HashSet<DeqModel> supportedProcessors)
    {
        if (this.brand == null || !this.brand.equals(brand))
            return false;
        if (this.type == null || !this.type.equals(type))
            return false;
        if (this.yearOfManufacture != yearOfManufacture)
            return false;
        if (this.handle == null || this.handle != handle)
            return false;
        if (this.supportedProcessors == null
                || !this.supportedProcessors.equals(supportedProcessors))
            return false;
        return true;
    }

    /* logs this profile and every bank */
    public void dump(String tag)
    {
        Logger2.debug(tag, this.toString());
        int i = 0;
        for (Bank bank : banks)
        {
            Logger2.debug(tag, "bank index: " + i);
            Logger2.debug(tag, bank.toString());
            ++i;
        }
    }

    /* serialization support */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
    {
        System.out.println("readObject: " + this);
        stream.defaultReadObject();
        /*
         * In some cases above serializable field(s) holds null value even though
         * it has default value. In such cases, we have to fill a valid value.
         */
        if (null == this.supportedProcessors)
            this.supportedProcessors = new HashSet<DeqModel>();

        if (null == this.carManufacturer)
            this.carManufacturer = Manufacturer.NONE;
        if (null == this.carModelName)
            this.carModelName = "";
    }

    public void setHandle(SteeringSide handle) {
        this.handle = handle;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setYearOfManufacture(int yearOfManufacture) {
        this.yearOfManufacture = yearOfManufacture;
    }

    public void setSelectedBankIndex(int selectedBankIndex)
    {
        this.selectedBankIndex = selectedBankIndex;
    }

    public void setCarModelName(String carModelName)
    {
        this.carModelName = carModelName;
    }

    public void setBanks(ArrayList<Bank> banks)
    {
        this.banks = banks;
    }

    /**
     * Keeps the caller's set itself rather than a copy; it must not be null because writeToParcel
     * calls size on it.
     */
    public void setSupportedProcessors(
            @NonNull HashSet<DeqModel> supportedProcessors)
    {
        this.supportedProcessors = supportedProcessors;
    }

    public void setTuningPresetDataAvailable(boolean tuningPresetDataAvailable) {
        this.tuningPresetDataAvailable = tuningPresetDataAvailable;
    }

    public void setCarManufacturer(Manufacturer carManufacturer) {
        this.carManufacturer = carManufacturer;
    }

    @Deprecated
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With Manufacturer.NONE, or a null or empty model name key, the plain type is returned;
     * otherwise the key and the type both go to StringResolver.resolve. Example: manufacturer NONE
     * and type Sedan gives Sedan without using the context.
     */
    public String getDisplayName(@NonNull Context ctx) {
        if (getCarManufacturer() == Manufacturer.NONE) {
            return getType();
        } else {
            String key = getCarModelName();
            if (key == null || key.isEmpty()) {
                return getType();
            }
            return StringResolver.resolve(ctx, key, getType());
        }
    }

    /**
     * With Manufacturer.NONE the brand itself is returned; otherwise the manufacturer's key and
     * the brand go to StringResolver.resolve.
     */
    public String getManufacturerName(@NonNull Context ctx) {
        Manufacturer manufacturer = getCarManufacturer();
        if (manufacturer == Manufacturer.NONE) {
            return getBrand();
        }
        return StringResolver.resolve(ctx, manufacturer.getKey(), getBrand());
    }
}
