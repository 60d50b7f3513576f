/*
 * Holds eleven long counters, with a getter and a setter for each: a boot-up count, a total
 * operating time and nine per-source times. writeToParcel writes them in one fixed sequence, and
 * the Parcel constructor reads them back in exactly that sequence, so both must change together.
 * toString renders one labelled line per counter for logging.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class UserLog implements Parcelable, Serializable {
    public static final Creator<UserLog> CREATOR = new Creator<UserLog>() {
        @Override
        public UserLog createFromParcel(Parcel in) {
            return new UserLog(in);
        }

        @Override
        public UserLog[] newArray(int size) {
            return new UserLog[size];
        }
    };

    /**
     * A fixed serialVersionUID keeps Java-serialized forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1219237668664689174L;
    /**
     * Every counter starts at zero; this class never changes one except through its setter, the
     * Parcel constructor or Java deserialization.
     */
    private long bootUpCount = 0;
    private long totalOperatingTime = 0;
    /**
     * The nine source times form a three-by-three grid of ios, otg and aoa prefixes, each with
     * Car, SpGen and SpOther variants, declared in the order they are parcelled.
     */
    private long iosCarSourceTime = 0;
    private long iosSpGenSourceTime = 0;
    private long iosSpOtherSourceTime = 0;
    private long otgCarSourceTime = 0;
    private long otgSpGenSourceTime = 0;
    private long otgSpOtherSourceTime = 0;
    private long aoaCarSourceTime = 0;
    private long aoaSpGenSourceTime = 0;
    private long aoaSpOtherSourceTime = 0;

    public UserLog() {
    }

    public long getBootUpCount() {
        return bootUpCount;
    }

    public long getTotalOperatingTime() {
        return totalOperatingTime;
    }

    public long getIosCarSourceTime() {
        return iosCarSourceTime;
    }

    public long getIosSpGenSourceTime() {
        return iosSpGenSourceTime;
    }

    public long getIosSpOtherSourceTime() {
        return iosSpOtherSourceTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getOtgCarSourceTime() {
        return otgCarSourceTime;
    }

    public long getOtgSpGenSourceTime() {
        return otgSpGenSourceTime;
    }

    public long getOtgSpOtherSourceTime() {
        return otgSpOtherSourceTime;
    }

    public long getAoaCarSourceTime() {
        return aoaCarSourceTime;
    }

    public long getAoaSpGenSourceTime() {
        return aoaSpGenSourceTime;
    }

    public long getAoaSpOtherSourceTime() {
        return aoaSpOtherSourceTime;
    }

    @Override
    public String toString() {
        // The starting capacity of 100 characters is smaller than the eleven lines, so the builder
        // grows while appending.
        StringBuilder sb = new StringBuilder(100);
        // Each line is a label, the getter's value and a newline, e.g. "BootUpCount: 3\n"; an
        // exception appends its text instead of propagating.
        try {
            String LF = "\n";
            sb.append("BootUpCount: " + getBootUpCount() + LF);
            sb.append("TotalOperatingTime: " + getTotalOperatingTime() + LF);
            sb.append("iOSCarSourceTime: " + getIosCarSourceTime() + LF);
            sb.append("iOSSpGenSourceTime: " + getIosSpGenSourceTime() + LF);
            sb.append("iOSSpOtherSourceTime: " + getIosSpOtherSourceTime() + LF);
            sb.append("OTGCarSourceTime: " + getOtgCarSourceTime() + LF);
            sb.append("OTGSpGenSourceTime: " + getOtgSpGenSourceTime() + LF);
            sb.append("OTGSpOtherSourceTime: " + getOtgSpOtherSourceTime() + LF);
            sb.append("AOACarSourceTime: " + getAoaCarSourceTime() + LF);
            sb.append("AOASpGenSourceTime: " + getAoaSpGenSourceTime() + LF);
            sb.append("AOASpOtherSourceTime: " + getAoaSpOtherSourceTime() + LF);
        } catch (Exception e) {
            sb.append(e.toString());
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: bootUpCount, then totalOperatingTime, then the ios, otg
        // and aoa groups, each in Car, SpGen, SpOther order.
        dest.writeLong(bootUpCount);
        dest.writeLong(totalOperatingTime);
        dest.writeLong(iosCarSourceTime);
        dest.writeLong(iosSpGenSourceTime);
        dest.writeLong(iosSpOtherSourceTime);
        dest.writeLong(otgCarSourceTime);
        dest.writeLong(otgSpGenSourceTime);
        dest.writeLong(otgSpOtherSourceTime);
        dest.writeLong(aoaCarSourceTime);
        dest.writeLong(aoaSpGenSourceTime);
        dest.writeLong(aoaSpOtherSourceTime);
    }

    public void setBootUpCount(long bootUpCount) {
        this.bootUpCount = bootUpCount;
    }

    public void setTotalOperatingTime(long totalOperatingTime) {
        this.totalOperatingTime = totalOperatingTime;
    }

    public void setIosCarSourceTime(long iosCarSourceTime) {
        this.iosCarSourceTime = iosCarSourceTime;
    }

    public void setIosSpGenSourceTime(long iosSpGenSourceTime) {
        this.iosSpGenSourceTime = iosSpGenSourceTime;
    }

    public void setIosSpOtherSourceTime(long iosSpOtherSourceTime) {
        this.iosSpOtherSourceTime = iosSpOtherSourceTime;
    }

    public void setOtgCarSourceTime(long otgCarSourceTime) {
        this.otgCarSourceTime = otgCarSourceTime;
    }

    public void setOtgSpGenSourceTime(long otgSpGenSourceTime) {
        this.otgSpGenSourceTime = otgSpGenSourceTime;
    }

    public void setOtgSpOtherSourceTime(long otgSpOtherSourceTime) {
        this.otgSpOtherSourceTime = otgSpOtherSourceTime;
    }

    public void setAoaCarSourceTime(long aoaCarSourceTime) {
        this.aoaCarSourceTime = aoaCarSourceTime;
    }

    public void setAoaSpGenSourceTime(long aoaSpGenSourceTime) {
        this.aoaSpGenSourceTime = aoaSpGenSourceTime;
    }

    public void setAoaSpOtherSourceTime(long aoaSpOtherSourceTime) {
        this.aoaSpOtherSourceTime = aoaSpOtherSourceTime;
    }

    /**
     * Mirrors writeToParcel field by field; an extra, missing or reordered read would shift every
     * later counter into the wrong field.
     */
    protected UserLog(Parcel in) {
        this.bootUpCount = in.readLong();
        this.totalOperatingTime = in.readLong();
        this.iosCarSourceTime = in.readLong();
        this.iosSpGenSourceTime = in.readLong();
        this.iosSpOtherSourceTime = in.readLong();
        this.otgCarSourceTime = in.readLong();
        this.otgSpGenSourceTime = in.readLong();
        this.otgSpOtherSourceTime = in.readLong();
        this.aoaCarSourceTime = in.readLong();
        this.aoaSpGenSourceTime = in.readLong();
        this.aoaSpOtherSourceTime = in.readLong();
    }
}
