/*
 * Builds a request made only of the common header and the transaction id, with code 7, and lets it
 * be passed through a Parcel. toBytes writes the Packet header followed by the id and logs a
 * summary only in debug mode. With no fields of its own, the class's parcel form is exactly
 * Packet's, so writeToParcel and the parcel constructor only delegate.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.TransactionIdRequest;

public final class SetMuteTransaction extends Packet {
    private static final String tag = "ASP[" + SetMuteTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances from a Parcel, through the public parcel
     * constructor.
     */
    public static final Parcelable.Creator<SetMuteTransaction> CREATOR = new Parcelable.Creator<SetMuteTransaction>() {
        @Override
        public SetMuteTransaction createFromParcel(Parcel source) {
            return new SetMuteTransaction(source);
        }

        @Override
        public SetMuteTransaction[] newArray(int size) {
            return new SetMuteTransaction[size];
        }
    };

    public SetMuteTransaction() { }


    public short getCode() {
        return 7;
    }


    @Override
    public int getLength() { return TransactionIdRequest.TransactionIdRequestFields.getSize(); }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Only the starting capacity of the stream; the stream grows if more bytes are written.
        int totalBytes = TransactionIdRequest.TOTAL_LENGTH;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header is written first and the id after it; this is the byte order the receiver
        // reads.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary text is only built when debug logging is on.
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
        StringBuilder buffer = new StringBuilder(100);
        // An exception while appending is logged, and the text built so far is returned.
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(SetMuteTransaction.class.getSimpleName());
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
        // Only Packet state is parceled; the parcel constructor restores the same fields in the
        // same order.
        super.writeToParcel(dest, flags);
    }

    public SetMuteTransaction(Parcel in) {
        super(in);
    }
}
