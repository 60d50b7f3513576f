/*
 * Builds a request made only of the common header and the transaction id, with code 9, and lets it
 * be passed through a Parcel. toBytes writes the Packet header, then the id, and logs a summary
 * when debug logging is on. Because no fields are added, the parcel form is exactly what Packet
 * writes, and the parcel constructor only reads that back.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.UserConfigHeader;

public final class GetVolumeTransaction extends Packet {
    private static final String tag = "ASP[" + GetVolumeTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances from a Parcel, through the public parcel
     * constructor.
     */
    public static final Parcelable.Creator<GetVolumeTransaction> CREATOR = new Parcelable.Creator<GetVolumeTransaction>() {
        @Override
        public GetVolumeTransaction createFromParcel(Parcel source) {
            return new GetVolumeTransaction(source);
        }

        @Override
        public GetVolumeTransaction[] newArray(int size) {
            return new GetVolumeTransaction[size];
        }
    };

    public GetVolumeTransaction() { }

    public short getCode() {
        return 9;
    }


    @Override
    public int getLength() { return UserConfigHeader.UserConfigHeaderFields.totalBitLength(); }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Used only as the stream's starting capacity; the stream grows if more bytes are written.
        int totalBytes = UserConfigHeader.headerLength;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header must come before the id; the receiver reads them in that order.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary is only built when debug logging is on.
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public String toString() {
        // On any exception while appending, the error is logged and the partial text is returned.
        StringBuilder buffer = new StringBuilder(100);
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(GetVolumeTransaction.class.getSimpleName());
        }
        catch (Exception e) {
            Logger2.logException(tag, e.toString(), e);
        }
        return buffer.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only Packet state is written; the parcel constructor reads the same fields back in the
        // same order.
        super.writeToParcel(dest, flags);
    }

    /**
     * Public, so other code can rebuild from a Parcel directly as well as through CREATOR.
     */
    public GetVolumeTransaction(Parcel in) {
        super(in);
    }
}
