/*
 * Gathers a device settings record: format and app version strings, platform, device name, a
 * timestamp, the selected car index, a source level adjuster, a makeup equalizer preset and a list
 * of car profiles. The no-argument constructor is private, so new instances start from
 * createDefault or from a Parcel and are then filled in through setters. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order. Nested objects travel as
 * parcelables and the cars as a typed list. dump logs the scalar fields in one block and then has
 * each car log itself.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class DeviceInfoModel implements Parcelable {
    public static final Creator<DeviceInfoModel> CREATOR = new Creator<DeviceInfoModel>() {
        @Override
        public DeviceInfoModel createFromParcel(Parcel in) {
            return new DeviceInfoModel(in);
        }

        @Override
        public DeviceInfoModel[] newArray(int size) {
            return new DeviceInfoModel[size];
        }
    };

    private String formatVersion = "";
    private String appVersion = "";
    private String platform = "";
    private String deviceName = "";
    private Date timestamp = new Date();
    private int selectedCarIndex = 0;
    private SourceLevelAdjuster sourceLevel = new SourceLevelAdjuster();
    private EqualizerPreset makeupEq = new EqualizerPreset();
    private List<CarProfile> cars = new ArrayList<>();
    /**
     * Tag of the codec that last parsed into this model, for the logs; not parcelled.
     */
    private String lastParseTag = "";

    /**
     * Private; createDefault wraps it and sets format version "3.0" and platform "Android" on top
     * of the field defaults.
     */
    private DeviceInfoModel() {
    }

    public static DeviceInfoModel createDefault() {
        DeviceInfoModel model = new DeviceInfoModel();
        model.setFormatVersion("3.0");
        model.setPlatform("Android");
        return model;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPlatform() {
        return platform;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getSelectedCarIndex() {
        return selectedCarIndex;
    }

    public List<CarProfile> getCars() {
        return cars;
    }

    public EqualizerPreset getMakeupEq() {
        return makeupEq;
    }

    public SourceLevelAdjuster getSourceLevelAdjuster() {
        return sourceLevel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.formatVersion);
        dest.writeString(this.appVersion);
        dest.writeString(this.platform);
        dest.writeString(this.deviceName);
        // A null timestamp is written as -1, and the Parcel constructor turns that sentinel back
        // into null.
        dest.writeLong(this.timestamp != null ? this.timestamp.getTime() : -1L);
        dest.writeInt(this.selectedCarIndex);
        // writeParcelable also records each nested object's class, so the reader can rebuild it
        // with the matching class loader.
        dest.writeParcelable(this.sourceLevel, flags);
        dest.writeParcelable(this.makeupEq, flags);
        // Cars come last as a typed list and are read back through CarProfile.CREATOR.
        dest.writeTypedList(this.cars);
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Builds one debug block from the scalar fields and logs it. It then logs each car's index
     * before calling that car's own dump. Any Exception from a field's toString or a car's dump is
     * caught and logged as an error, so it does not reach the caller.
     */
    public void dump(String tag) {
        StringBuilder sb = new StringBuilder(100);
        try {
            String LF = "\n";
            sb.append("\n---- Dump AudioPreferences Begin ----\n")
                .append("AudioPreferences{ \n")
                .append("FormatVersion: ").append(this.formatVersion).append(LF)
                .append("AppVersion: ").append(this.appVersion).append(LF)
                .append("Platform: ").append(this.platform).append(LF)
                .append("DeviceName: ").append(this.deviceName).append(LF)
                .append("Timestamp: ").append(this.timestamp).append(LF)
                .append("SelectedCarIndex: ").append(this.selectedCarIndex).append(LF)
                .append("SourceLevelAdjuster: ").append(this.sourceLevel).append(LF)
                .append("MakeupEQ: ").append(this.makeupEq).append(LF)
                .append("LastParseTag: ").append(this.lastParseTag).append(LF);

            Logger2.debug(tag, sb.toString());

            // Cars are logged after the header block, so each car's lines follow its own index
            // line.
            int carCount = this.cars.size();
            for (int i = 0; i < carCount; ++i) {
                Logger2.debug(tag, "car index: " + i);
                CarProfile car = this.cars.get(i);
                car.dump(tag);
            }

            Logger2.debug(tag, "---- Dump AudioPreferences End ----");
        } catch (Exception e) {
            Logger2.error(tag, e.toString());
        }
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSelectedCarIndex(int selectedCarIndex) {
        this.selectedCarIndex = selectedCarIndex;
    }

    public void setCars(List<CarProfile> cars) {
        this.cars = cars;
    }

    public void setMakeupEq(EqualizerPreset makeupEq) {
        this.makeupEq = makeupEq;
    }

    public void setLastParseTag(String lastParseTag) {
        this.lastParseTag = lastParseTag;
    }

    public void setSourceLevelAdjuster(SourceLevelAdjuster sourceLevel) {
        this.sourceLevel = sourceLevel;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; changing one side without the other
     * would misalign every later field.
     */
    protected DeviceInfoModel(Parcel in) {
        this.formatVersion = in.readString();
        this.appVersion = in.readString();
        this.platform = in.readString();
        this.deviceName = in.readString();
        long tmpTimestamp = in.readLong();
        // The -1 sentinel maps back to null, not to a Date at that millisecond.
        this.timestamp = tmpTimestamp == -1 ? null : new Date(tmpTimestamp);
        this.selectedCarIndex = in.readInt();
        // API 33 and later use the typed readParcelable overload; earlier releases use the
        // overload that takes only a class loader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.sourceLevel = in.readParcelable(SourceLevelAdjuster.class.getClassLoader(), SourceLevelAdjuster.class);
            this.makeupEq = in.readParcelable(EqualizerPreset.class.getClassLoader(), EqualizerPreset.class);
        } else {
            this.sourceLevel = in.readParcelable(SourceLevelAdjuster.class.getClassLoader());
            this.makeupEq = in.readParcelable(EqualizerPreset.class.getClassLoader());
        }
        // lastParseTag is not in the parcel, so it keeps its empty-string default here.
        this.cars = in.createTypedArrayList(CarProfile.CREATOR);
    }
}
