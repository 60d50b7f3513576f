/*
 * Serializes a request made of the header from the inherited writeHeader plus the inherited
 * transactionId, tagged with the fixed value from getCode. Its length comes from AckRequest.
 * toBytes logs a fixed marker on every call, and it logs a toString summary only when
 * Packet.isDebugEnabled() is true. There is no state beyond Packet's, so parcelling is delegated
 * entirely.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.AckRequest;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class StatusRequestPacket2  extends Packet {

    private static final String TAG = "ASP[" + StatusRequestPacket2.class.getSimpleName() + "]";

    /**
     * The creator can call the protected Parcel constructor because it is nested in this class.
     */
    public static final Parcelable.Creator<StatusRequestPacket2> CREATOR = new Parcelable.Creator<StatusRequestPacket2>() {
        @Override
        public StatusRequestPacket2 createFromParcel(Parcel parcel) {
            return new StatusRequestPacket2(parcel);
        }

        @Override
        public StatusRequestPacket2[] newArray(int size) {
            return new StatusRequestPacket2[size];
        }
    };

    public StatusRequestPacket2() {
        super();
    }

    @Override
    public short getCode() {
        return 32;
    }

    @Override
    public int getLength() {
        return AckRequest.AckRequestFields.totalSize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // This log line runs on every call, independent of Packet.isDebugEnabled().
        Logger2.debug(TAG, "getBytesData");
        // AckRequest.TOTAL_LENGTH is just a capacity hint for the stream.
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(AckRequest.TOTAL_LENGTH);

        writeHeader(byteBuff);

        // The body after the header is the transaction ID alone.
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
        // Failures while building the summary are logged, not rethrown, so toString always returns
        // a string.
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(StatusRequestPacket2.class.getSimpleName());
        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    protected StatusRequestPacket2(Parcel parcel) {
        super(parcel);
    }
}
