/*
 * Builds a request that carries a transaction id followed by encoded text, and lets it be passed
 * through a Parcel. setString encodes each string with ByteConverter.encodeDefault and appends the
 * result to a growable buffer, so several calls concatenate. getLength adds the id field's size to
 * the number of buffered bytes. toBytes writes the Packet header, then the id, then every buffered
 * byte. writeToParcel and the parcel constructor keep one order: the Packet fields first, then the
 * buffer.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.DataRequest;

public final class SetStringTransaction extends Packet {
    private static final String tag =
            "ASP[" + SetStringTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances; createFromParcel uses the public parcel
     * constructor, which also restores the text buffer.
     */
    public static final Parcelable.Creator<SetStringTransaction> CREATOR =
            new Parcelable.Creator<SetStringTransaction>() {
                @Override
                public SetStringTransaction createFromParcel(Parcel source) {
                    return new SetStringTransaction(source);
                }

                @Override
                public SetStringTransaction[] newArray(int size) {
                    return new SetStringTransaction[size];
                }
            };

    // not final to support Parcelable
    private GrowableByteBuffer payload = new GrowableByteBuffer();

    public SetStringTransaction() {
    }

    @Override
    public short getCode() {
        return 1;
    }


    @Override
    public int getLength() {
        // Grows with the text: if the id field's size were 8 and two strings encoded to 3 and 4
        // bytes, this would give 8 + 3 + 4 = 15.
        int payloadLength = DataRequest.DataRequestFields.TRANSACTION_ID.getSize() + payload.size();
        return payloadLength;
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Only the starting capacity of the stream; a long payload makes the stream grow beyond
        // it.
        int totalBytes = DataRequest.TOTAL_LENGTH;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        // The payload follows the id and holds all strings appended by setString, in the order of
        // the calls.
        buffer.write(payload.toByteArray());
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(SetStringTransaction.class.getSimpleName());
            // Appends the buffer object's own string form, not decoded text.
            buffer.append(", Data: ").append(payload);
        }
        catch (Exception e) {
            // Unlike the other classes here, a failure is only printed to the stack trace rather
            // than logged through Logger2; the partial text is still returned.
            e.printStackTrace();
        }
        return buffer.toString();
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the Packet fields so that the parcel constructor, which calls super(in)
        // first, reads the buffer from the same position.
        dest.writeParcelable(payload, 0);
    }

    /**
     * Appends the encoded string to the payload of this message.
     *
     * @param str the string to append.
     */
    public void setString(String str) {
        try {
            // Appends rather than replaces: setString("ab") followed by setString("c") leaves the
            // encoding of "ab" and then that of "c". An IOException is logged and not rethrown, so
            // the caller is not told of the failure.
            payload.writeBytes(ByteConverter.encodeDefault(str));
        }
        catch (IOException e) {
            Logger2.logException(tag, e.toString(), e);
        }
    }

    public SetStringTransaction(Parcel in) {
        super(in);
        // On TIRAMISU and later the typed readParcelable overload is used, because the loader-only
        // form is deprecated there; older platforms only offer the loader-only form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            payload = in.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
        } else {
            payload = in.readParcelable(GrowableByteBuffer.class.getClassLoader());
        }
    }
}
