/*
 * Builds a request whose body after the inherited header is the transactionId, then
 * SyncRequest.keyBytes, then debugMode converted by ByteConverter.toBytes, then an int zero.
 * debugMode is this class's only state. It starts false, and the Parcel is the only place it is
 * reassigned, where it is read back after Packet's own data. toString shows the key as a hex dump
 * along with the flag.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.SyncRequest;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;

public final class SyncWordPacket extends Packet {
    private static final String TAG = "ASP[" + SyncWordPacket.class.getSimpleName() + "]";

    public static final Parcelable.Creator<SyncWordPacket> CREATOR = new Parcelable.Creator<SyncWordPacket>() {
        @Override
        public SyncWordPacket createFromParcel(Parcel parcel) {
            return new SyncWordPacket(parcel);
        }

        @Override
        public SyncWordPacket[] newArray(int size) {
            return new SyncWordPacket[size];
        }
    };

    /**
     * Sent in the body and carried through the Parcel; only the Parcel constructor reassigns it,
     * so a newly constructed packet sends false.
     */
    private boolean debugMode = false;

    public SyncWordPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 0;
    }

    @Override
    public int getLength() {
        return SyncRequest.SyncRequestFields.totalSize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        Logger2.debug(TAG, "getBytesData");
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(SyncRequest.TOTAL_LENGTH);

        writeHeader(byteBuff);

        byteBuff.write(ByteConverter.fromLong(transactionId));
        // The key bytes come from a static field of SyncRequest and are written unchanged for
        // every packet.
        byteBuff.write(SyncRequest.keyBytes);
        byteBuff.write(ByteConverter.toBytes(debugMode));
        // A trailing int of zero ends the body, giving the layout transaction ID, key, flag, zero
        // after the header.
        byteBuff.write(ByteConverter.fromInt(0));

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
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(SyncWordPacket.class.getSimpleName());

            sb.append(", SyncWord: ");
            sb.append(HexDumper.toHexDump(SyncRequest.keyBytes));

            sb.append(", DebugMode: ");
            sb.append(debugMode);
        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Written after Packet's data, so the Parcel constructor must read it after super(parcel)
        // at the same position.
        parcel.writeValue(debugMode);
    }

    @SuppressLint("ParcelClassLoader")
    public SyncWordPacket(Parcel parcel) {
        super(parcel);
        // readValue returns Object; the cast to Boolean and its unboxing into the field throw if
        // that Parcel slot holds anything else or null.
        debugMode = (Boolean) parcel.readValue(null);
    }
}
