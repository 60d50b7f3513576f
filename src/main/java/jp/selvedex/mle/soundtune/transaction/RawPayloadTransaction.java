/*
 * Holds a byte payload that callers build up and read back, and lets it be passed through a Parcel
 * together with the Packet fields. setPayload appends each given array to a growable buffer, and
 * getPayload returns the whole accumulated content. toString reports only the id and class, not
 * the payload. writeToParcel and the parcel constructor keep one order: the Packet fields first,
 * then the buffer.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;

/**
 * Transaction that carries a raw payload buffer.
 */
public final class RawPayloadTransaction extends Packet {
    private static final String tag =
        "ASP[" + RawPayloadTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances; createFromParcel goes through the public parcel
     * constructor, which restores the payload buffer.
     */
    public static final Parcelable.Creator<RawPayloadTransaction> CREATOR =
        new Parcelable.Creator<RawPayloadTransaction>() {
            @Override
            public RawPayloadTransaction createFromParcel(Parcel source) {
                return new RawPayloadTransaction(source);
            }

            @Override
            public RawPayloadTransaction[] newArray(int size) {
                return new RawPayloadTransaction[size];
            }
        };

    // Marked not final to support Parcelable
    private GrowableByteBuffer payload = new GrowableByteBuffer();

    public RawPayloadTransaction() {
    }

    public short getCode() { return 0; }

    /**
     * Returns the payload bytes of this message.
     *
     * @return the payload bytes, empty by default.
     */
    public byte[] getPayload() {
        // Empty until setPayload has been called; after several calls it holds their bytes in call
        // order.
        return payload.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        try {
            // Only the id and class name are shown; the payload bytes do not appear in the
            // summary.
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(RawPayloadTransaction.class.getSimpleName());
        }
        catch (Exception e) {
            Logger2.logException(tag, e.toString(), e);
        }
        return buffer.toString();
    }

    public byte[] toBytes() { return null; }

    public int getLength() { return 0; }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RawPayloadTransaction(Parcel in) {
        super(in);
        // On TIRAMISU and later the typed readParcelable overload is used, because the loader-only
        // overload is deprecated there; older platforms only have the loader-only form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The buffer class's own loader lets the Parcel find this app class when it rebuilds
            // the payload.
            payload = in.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
        } else {
            payload = in.readParcelable(GrowableByteBuffer.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the Packet fields, matching the order in which the parcel constructor
        // reads them.
        dest.writeParcelable(payload, 0);
    }

    /**
     * Appends the given bytes to the payload buffer of this object.
     */
    public void setPayload(byte[] buffer) {
        try {
            // Appends rather than replaces: passing {1,2} and then {3} leaves {1,2,3}. An
            // IOException is only logged, so the caller is not told that the write failed.
            payload.writeBytes(buffer);
        }
        catch(IOException e) {
            Logger2.logError(tag, e.toString());
        }
    }

}
