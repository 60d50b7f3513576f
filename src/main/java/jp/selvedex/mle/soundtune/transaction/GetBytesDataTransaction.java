/*
 * Builds a request that carries nothing beyond the common header and the transaction id, and lets
 * it be passed through a Parcel. toBytes writes the Packet header and then the id. It logs a fixed
 * marker on every call and logs a summary only when debug logging is on. The class adds no fields,
 * so writeToParcel and the parcel constructor only delegate to Packet.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ProbeHeader;

public final class GetBytesDataTransaction extends Packet {
    private static final String tag = "ASP[" + GetBytesDataTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances; it reaches the protected parcel constructor,
     * which only this class and its package can call.
     */
    public static final Parcelable.Creator<GetBytesDataTransaction> CREATOR =
            new Parcelable.Creator<GetBytesDataTransaction>() {
                @Override
                public GetBytesDataTransaction createFromParcel(Parcel source) {
                    return new GetBytesDataTransaction(source);
                }

                @Override
                public GetBytesDataTransaction[] newArray(int size) {
                    return new GetBytesDataTransaction[size];
                }
            };

    public GetBytesDataTransaction() { }

    public short getCode() {
        return 30;
    }


    @Override
    public int getLength() { return ProbeHeader.ProbeHeaderFields.totalBitLength(); }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // This marker is logged on every call, unlike the summary below, which depends on
        // isDebugEnabled.
        Logger2.log(tag, "getBytesData");
        // Only the starting capacity of the stream; writing more bytes than this just makes the
        // stream grow.
        int totalBytes = ProbeHeader.headerLength;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        writeHeader(buffer);
        // Nothing follows the id, so the result is exactly the header bytes plus the id bytes.
        buffer.write(ByteConverter.fromLong(transactionId));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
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
        // If appending throws, the exception is logged and the text built so far is still
        // returned, so toString does not propagate it.
        StringBuilder buffer = new StringBuilder(100);
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(GetBytesDataTransaction.class.getSimpleName());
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
        // Any field later added to this class must be written here after super and read in the
        // same order in the parcel constructor.
        super.writeToParcel(dest, flags);
    }

    protected GetBytesDataTransaction(Parcel in) {
        super(in);
    }
}
