/*
 * Builds an outgoing request that carries one on/off flag after the common header and transaction
 * id, and lets it be passed through a Parcel. A caller creates it with the no-argument
 * constructor, sets the flag with setEnableFlag, then calls toBytes. toBytes writes the Packet
 * header, the id and the flag in that order. writeToParcel and the parcel constructor mirror each
 * other: the Packet fields come first, then the flag, so both must keep that order.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.EnableFlagRequest;

public final class EnableFlagTransaction extends Packet {
    private static final String tag =
            "ASP[" + EnableFlagTransaction.class.getSimpleName() + "]";

    /**
     * Android uses this factory to rebuild instances from a Parcel; createFromParcel goes through
     * the protected parcel constructor.
     */
    public static final Parcelable.Creator<EnableFlagTransaction> CREATOR =
            new Parcelable.Creator<EnableFlagTransaction>() {
        @Override
        public EnableFlagTransaction createFromParcel(Parcel source) {
            return new EnableFlagTransaction(source);
        }

        @Override
        public EnableFlagTransaction[] newArray(int size) {
            return new EnableFlagTransaction[size];
        }
    };

    /**
     * Defaults to false, so a transaction serialized without a call to setEnableFlag carries
     * false.
     */
    private boolean enableFlag = false;

    public EnableFlagTransaction() {
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public short getCode() {
        return 25;
    }


    @Override
    public int getLength() {
        return EnableFlagRequest.EnableFlagRequestFields.getSize();
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        int totalBytes = EnableFlagRequest.TOTAL_LENGTH;
        // The length only sets the starting capacity; the stream still grows if the header, id and
        // flag need more room.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The header goes first, then the id, then the flag; this order is the byte layout the
        // receiver gets.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        buffer.write(ByteConverter.toBytes(enableFlag));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary string is only built when debug logging is on, so ordinary calls skip the
        // toString work.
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
            buffer.append(", Class: ").append(EnableFlagTransaction.class.getSimpleName());
            buffer.append(", EnableFlag: ").append(enableFlag);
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
        super.writeToParcel(dest, flags);
        // Written after the Packet fields so that the parcel constructor, which calls super(in)
        // first, finds the flag at the same position.
        dest.writeValue(enableFlag);
    }

    public void setEnableFlag(boolean flag) {
        this.enableFlag = flag;
    }

    @SuppressLint("ParcelClassLoader")
    protected EnableFlagTransaction(Parcel in) {
        super(in);
        // A boxed Boolean is a platform type, so readValue needs no class loader; the cast unboxes
        // it into the field.
        this.enableFlag = (Boolean) in.readValue(null);
    }
}
