/*
 * Builds a request made only of the common header and the transaction id, with code 18, and lets
 * it be passed through a Parcel. toBytes writes the Packet header and then the id, and logs a
 * summary when debug logging is on. No fields are added to Packet, so writeToParcel and the parcel
 * constructor only hand the work to the superclass.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ChannelHeader;

public final class SetInputTransaction extends Packet {
    private static final String tag =
            "ASP[" + SetInputTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances from a Parcel, through the public parcel
     * constructor.
     */
    public static final Parcelable.Creator<SetInputTransaction> CREATOR =
            new Parcelable.Creator<SetInputTransaction>() {
                @Override
                public SetInputTransaction createFromParcel(Parcel source) {
                    return new SetInputTransaction(source);
                }

                @Override
                public SetInputTransaction[] newArray(int size) {
                    return new SetInputTransaction[size];
                }
            };

    public SetInputTransaction() {
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public short getCode() {
        return 18;
    }


    @Override
    public int getLength() {
        // The value is taken from the ChannelHeader field table, independent of how many bytes
        // toBytes writes.
        return ChannelHeader.ChannelHeaderFields.totalBitLength();
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Sets only the stream's starting capacity; the stream grows if more bytes arrive.
        int totalBytes = ChannelHeader.headerLength;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header must precede the id; the receiver expects them in that order.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary is built and logged only when debug logging is enabled.
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        // Any exception while appending is logged, and the partial text is still returned to the
        // caller.
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(SetInputTransaction.class.getSimpleName());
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
        // Only the Packet fields are written, and the parcel constructor reads them back in the
        // same order.
        super.writeToParcel(dest, flags);
    }

    public SetInputTransaction(Parcel in) {
        super(in);
    }
}
