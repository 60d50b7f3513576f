/*
 * Serializes a request made of the header written by the inherited writeHeader followed by the
 * inherited transactionId and nothing else. getCode returns a fixed value and getLength defers to
 * ConfigHeader. No extra state exists, so the Parcel constructor and writeToParcel just pass
 * through to Packet. toBytes logs a toString summary only when Packet.isDebugEnabled() is true.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.ConfigHeader;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class ResetRequestPacket extends Packet {

    private static final String TAG = "ASP[" + ResetRequestPacket.class.getSimpleName() + "]";

    /**
     * Rebuilds a packet from a Parcel through the Parcel constructor, which must mirror
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<ResetRequestPacket> CREATOR = new Parcelable.Creator<ResetRequestPacket>() {
        @Override
        public ResetRequestPacket createFromParcel(Parcel parcel) {
            return new ResetRequestPacket(parcel);
        }

        @Override
        public ResetRequestPacket[] newArray(int size) {
            return new ResetRequestPacket[size];
        }
    };
    public ResetRequestPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 17;
    }

    @Override
    public int getLength() {
        return ConfigHeader.ConfigHeaderFields.totalBitLength();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // ConfigHeader.headerLength is only the initial buffer size; writing more makes the stream
        // grow rather than fail.
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(ConfigHeader.headerLength);

        writeHeader(byteBuff);

        // The transaction ID must follow the header; swapping these two writes changes the byte
        // layout the packet produces.
        byteBuff.write(ByteConverter.fromLong(transactionId));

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
        // Any exception here is logged and swallowed, and the partially built string is still
        // returned.
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(ResetRequestPacket.class.getSimpleName());

        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    public ResetRequestPacket(Parcel parcel) {
        super(parcel);
    }
}
