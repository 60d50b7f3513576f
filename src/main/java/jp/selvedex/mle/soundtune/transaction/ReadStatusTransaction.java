/*
 * Builds a request made only of the common header and the transaction id, with code 2, and lets it
 * be passed through a Parcel. toBytes writes the Packet header and then the id, and logs a summary
 * only in debug mode. The class keeps no state of its own, so its parcel form is whatever Packet
 * writes; writeToParcel and the parcel constructor just delegate.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.UserHeader;

public final class ReadStatusTransaction extends Packet {
    private static final String tag =
            "ASP[" + ReadStatusTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances from a Parcel; it calls the public parcel
     * constructor.
     */
    public static final Parcelable.Creator<ReadStatusTransaction> CREATOR =
            new Parcelable.Creator<ReadStatusTransaction>() {
                @Override
                public ReadStatusTransaction createFromParcel(Parcel source) {
                    return new ReadStatusTransaction(source);
                }

                @Override
                public ReadStatusTransaction[] newArray(int size) {
                    return new ReadStatusTransaction[size];
                }
            };

    public ReadStatusTransaction() {
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public short getCode() {
        return 2;
    }


    @Override
    public int getLength() {
        // The value comes from the UserHeader field table, not from the bytes toBytes produces.
        return UserHeader.UserHeaderFields.totalBitLength();
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Only the starting capacity of the stream; if the header and id need more room, the
        // stream grows.
        int totalBytes = UserHeader.headerLength;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header is written before the id; this order is the layout on the wire.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary string is only built when debug logging is enabled.
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        // If appending throws, the exception is logged and whatever text was built is returned.
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(ReadStatusTransaction.class.getSimpleName());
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
        // Nothing follows the Packet fields; the parcel constructor reads back only those.
        super.writeToParcel(dest, flags);
    }

    public ReadStatusTransaction(Parcel in) {
        super(in);
    }
}
