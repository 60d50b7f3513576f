/*
 * Serializes a request whose body, after the header written by the inherited writeHeader, is only
 * the inherited transactionId. The packet is tagged with the fixed value returned by getCode. It
 * adds no fields of its own, so parcelling through CREATOR, the Parcel constructor and
 * writeToParcel is left to Packet. toBytes logs a summary built by toString only when
 * Packet.isDebugEnabled() is true.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.TransactionIdHeader;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class BasicRequestPacket extends Packet {

    private static final String TAG = "ASP[" + BasicRequestPacket.class.getSimpleName() + "]";

    /**
     * Android uses this creator to rebuild instances from a Parcel; it routes to the Parcel
     * constructor, which must read back exactly what writeToParcel wrote.
     */
    public static final Parcelable.Creator<BasicRequestPacket> CREATOR = new Parcelable.Creator<BasicRequestPacket>() {
        @Override
        public BasicRequestPacket createFromParcel(Parcel parcel) {
            return new BasicRequestPacket(parcel);
        }

        @Override
        public BasicRequestPacket[] newArray(int size) {
            return new BasicRequestPacket[size];
        }
    };
    public BasicRequestPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 22;
    }

    @Override
    public int getLength() {
        return TransactionIdHeader.TransactionIdHeaderFields.totalBitLength();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // The capacity from TransactionIdHeader is only an initial size; the stream grows if the
        // written bytes exceed it.
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(TransactionIdHeader.headerLength);

        // The header goes first so that the transaction ID lands directly after it in the returned
        // array.
        writeHeader(byteBuff);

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
        // Any exception while appending is logged and swallowed, so the method returns whatever
        // was built so far instead of throwing.
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(BasicRequestPacket.class.getSimpleName());

        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    public BasicRequestPacket(Parcel parcel) {
        super(parcel);
    }
}
