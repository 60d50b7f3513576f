/*
 * Serializes a request whose body is only the inherited transactionId, written after the header
 * from the inherited writeHeader. The packet is tagged by the fixed value from getCode, and its
 * length is taken from PingHeader. It keeps no state of its own, so Parcel round-trips rely
 * entirely on Packet. toBytes logs a toString summary only when Packet.isDebugEnabled() is true.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.PingHeader;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class ReadRequestPacket extends Packet {

    private static final String TAG = "ASP[" + ReadRequestPacket.class.getSimpleName() + "]";

    /**
     * The creator delegates to the Parcel constructor, which has nothing to read beyond what
     * Packet wrote in writeToParcel.
     */
    public static final Parcelable.Creator<ReadRequestPacket> CREATOR = new Parcelable.Creator<ReadRequestPacket>() {
        @Override
        public ReadRequestPacket createFromParcel(Parcel parcel) {
            return new ReadRequestPacket(parcel);
        }

        @Override
        public ReadRequestPacket[] newArray(int size) {
            return new ReadRequestPacket[size];
        }
    };
    public ReadRequestPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 21;
    }

    @Override
    public int getLength() {
        return PingHeader.PingHeaderFields.totalBitLength();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // PingHeader.headerLength sets only the starting capacity; ByteArrayOutputStream expands
        // if more is written.
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(PingHeader.headerLength);

        writeHeader(byteBuff);

        // Writing the ID after writeHeader fixes the layout as header then transaction ID.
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
        // Exceptions during building are logged rather than thrown, so logging a summary never
        // interrupts toBytes.
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(ReadRequestPacket.class.getSimpleName());

        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    public ReadRequestPacket(Parcel parcel) {
        super(parcel);
    }
}
