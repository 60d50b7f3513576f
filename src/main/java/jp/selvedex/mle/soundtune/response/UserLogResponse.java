/*
 * Decodes an operating-time report into a transaction ID, a status and a UserLog of eleven
 * counters, and makes the result Parcelable. parse skips the packet header and reads the
 * transaction ID and status. Only when hasStatus() is false does it read the eleven counters back
 * to back from the same stream. Each counter's buffer size comes from its
 * OperatingTimeReportFields entry, and ByteConverter.readUnsignedInt decodes its bytes into a long
 * before the matching UserLog setter stores it. The parcel form is the superclass state, then
 * status, then the UserLog as a nested Parcelable.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.OperatingTimeReport;
import jp.selvedex.mle.soundtune.messages.OperatingTimeReport.OperatingTimeReportFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.UserLog;

public final class UserLogResponse extends AspMessage {

    private static final String TAG = "ASP[" + UserLogResponse.class.getSimpleName() + "]";

    private int  status    = 0;
    /**
     * Filled in place by parse. With a null body, or when hasStatus() is true, it keeps whatever
     * UserLog's no-argument constructor set.
     */
    private UserLog userLog  = new UserLog();

    public UserLogResponse() {}

    @Override
    public short getCode() {
        return 10;
    }

    @Override
    public AspMessage parse(byte[] pBody) throws IOException {
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, pBody);
        }
        if(pBody != null) {
            byte[] buf;
            ByteArrayInputStream is = new ByteArrayInputStream(pBody);
            length = pBody.length;
            // Skips the header bytes counted by PacketLayout.FieldSize.totalSize(), so the
            // transaction ID is read next.
            is.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[OperatingTimeReportFields.TRANSACTION_ID.getBitLength()];
            is.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[OperatingTimeReportFields.STATUS.getBitLength()];
            is.read(buf);
            status = ByteConverter.readInt(buf);

            // The counters are read strictly in this order because each read advances the shared
            // stream. Reordering or dropping a block shifts every later counter onto the wrong
            // bytes.
            if(!hasStatus()) {
                long userLogValue;

                buf = new byte[OperatingTimeReportFields.BOOT_UP_COUNT.getBitLength()];
                is.read(buf);
                // A short body leaves buf partly or fully zero at this counter or any later one,
                // so missing counters are decoded from zero bytes rather than failing.
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setBootUpCount(userLogValue);

                buf = new byte[OperatingTimeReportFields.TOTAL_OPERATING_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setTotalOperatingTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.IOS_CAR_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setIosCarSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.IOS_SP_GENUINE_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setIosSpGenSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.IOS_SP_OTHER_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setIosSpOtherSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.OTG_CAR_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setOtgCarSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.OTG_SP_GENUINE_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setOtgSpGenSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.OTG_SP_OTHER_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setOtgSpOtherSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.AOA_CAR_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setAoaCarSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.AOA_SP_GENUINE_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                userLog.setAoaSpGenSourceTime(userLogValue);

                buf = new byte[OperatingTimeReportFields.AOA_SP_OTHER_SOURCE_TIME.getBitLength()];
                is.read(buf);
                userLogValue = ByteConverter.readUnsignedInt(buf);
                // This is the last counter read; any bytes after it in the body are ignored.
                userLog.setAoaSpOtherSourceTime(userLogValue);
            }
        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;

    }

    public UserLog getUserLog() {
        // Returns the field itself, so changes made through it affect this response.
        return userLog;
    }

    @Override
    public boolean isSuccess() {
        // Taken from the static OperatingTimeReport.isSupported(); no instance field is consulted.
        return OperatingTimeReport.isSupported();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Any exception raised while appending, such as one from UserLog's toString, is logged and
        // the partial text is still returned.
        StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("TransactionID: ").append(transactionId);
            sb.append(", Class: ").append(UserLogResponse.class.getSimpleName());
            sb.append(", Status: ").append(status);
            sb.append(", UserLog: ").append(userLog);
        } catch(Exception e) {
            Logger2.log(TAG, e.toString(), e);
        }
        return sb.toString();
    }

    // Parcelable

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(status);
        // Must stay after status, because the Parcel constructor reads status first and then the
        // UserLog.
        out.writeParcelable(userLog, flags);
    }

    public UserLogResponse(Parcel in) {
        super(in);
        status = in.readInt();
        // API 33 (TIRAMISU) added the class-typed readParcelable. Older releases fall back to the
        // untyped call and a cast to UserLog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            userLog = in.readParcelable(UserLog.class.getClassLoader(), UserLog.class);
        } else {
            // suppress deprecation warning of the pre-33 method.
            @SuppressWarnings("deprecation")
            Parcelable deprecationSuppressed = in.readParcelable(UserLog.class.getClassLoader());
            userLog = (UserLog) deprecationSuppressed;
        }
    }

    /**
     * Android requires this public static CREATOR to unparcel the class. It delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<UserLogResponse> CREATOR = new Parcelable.Creator<UserLogResponse>() {

        @Override
        public UserLogResponse createFromParcel(Parcel in) {
            return new UserLogResponse(in);
        }

        @Override
        public UserLogResponse[] newArray(int size) {
            return new UserLogResponse[size];
        }

    };

}
