/*
 * Serializes a request whose body is the inherited transactionId followed by a fixed timeout
 * written as an int, after the header from the inherited writeHeader. The timeout is not stored,
 * and getTimeoutMillis supplies the same value to both toBytes and toString. Nothing beyond
 * Packet's data is parcelled. toBytes logs a fixed marker on every call and a toString summary
 * only when Packet.isDebugEnabled() is true.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.TimeoutIntervalRequest;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class TimeoutRequestPacket extends Packet {
    private static final String TAG = "ASP[" + TimeoutRequestPacket.class.getSimpleName() + "]";

    public static final Parcelable.Creator<TimeoutRequestPacket> CREATOR = new Parcelable.Creator<TimeoutRequestPacket>() {
        @Override
        public TimeoutRequestPacket createFromParcel(Parcel parcel) {
            return new TimeoutRequestPacket(parcel);
        }

        @Override
        public TimeoutRequestPacket[] newArray(int size) {
            return new TimeoutRequestPacket[size];
        }
    };

    /**
     * Always 10,000 (1_000 * 10); changing it changes both the wire value and the logged summary.
     */
    private int getTimeoutMillis() {
        return 1_000 * 10;
    }

    public TimeoutRequestPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 33;
    }

    @Override
    public int getLength() {
        return TimeoutIntervalRequest.TimeoutIntervalRequestFields.totalSize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {

        Logger2.debug(TAG, "getBytesData");
        // TimeoutIntervalRequest.TOTAL_LENGTH is only the initial capacity of the stream.
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(TimeoutIntervalRequest.TOTAL_LENGTH);

        writeHeader(byteBuff);

        byteBuff.write(ByteConverter.fromLong(transactionId));
        // The timeout follows the transaction ID, so the body layout after the header is ID then
        // timeout.
        byteBuff.write(ByteConverter.fromInt(getTimeoutMillis()));

        byte[] bytes = byteBuff.toByteArray();
        byteBuff.close();

        if (Packet.isDebugEnabled()) {
            Logger2.debug(TAG, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        // An exception while appending is logged and swallowed, returning the partial summary.
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(TimeoutRequestPacket.class.getSimpleName());

            // Printed from the same getter toBytes uses, so the log matches the value sent.
            sb.append(", TimeoutInterval: ");
            sb.append(getTimeoutMillis());

        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    protected TimeoutRequestPacket(Parcel parcel) {
        super(parcel);
    }
}
