/*
 * Builds a request made only of the common header and the transaction id, with code 26, and lets
 * it be passed through a Parcel. toBytes writes the Packet header, then the id, and logs a summary
 * when debug logging is enabled. The class adds no fields, so writeToParcel and the protected
 * parcel constructor simply delegate to Packet.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ClockHeader;

public final class SetPresetTransaction extends Packet {
    private static final String tag =
            "ASP[" + SetPresetTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances; it reaches the protected parcel constructor,
     * which code outside this class and package cannot call.
     */
    public static final Parcelable.Creator<SetPresetTransaction> CREATOR =
            new Parcelable.Creator<SetPresetTransaction>() {
                @Override
                public SetPresetTransaction createFromParcel(Parcel source) {
                    return new SetPresetTransaction(source);
                }

                @Override
                public SetPresetTransaction[] newArray(int size) {
                    return new SetPresetTransaction[size];
                }
            };

    public SetPresetTransaction() {
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public short getCode() {
        return 26;
    }


    @Override
    public int getLength() {
        // The value comes from the ClockHeader field table, not from the bytes toBytes writes.
        return ClockHeader.ClockHeaderFields.totalBitLength();
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Used only as the stream's starting capacity; more bytes just make the stream grow.
        int totalBytes = ClockHeader.headerLength;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header must be written before the id, matching the layout the receiver reads.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary is built only when debug logging is on.
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        // If appending throws, the exception is logged and the partial text is returned instead of
        // propagating the exception.
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(SetPresetTransaction.class.getSimpleName());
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
        // Only the Packet fields are written; the parcel constructor reads the same fields back in
        // order.
        super.writeToParcel(dest, flags);
    }

    protected SetPresetTransaction(Parcel in) {
        super(in);
    }
}
