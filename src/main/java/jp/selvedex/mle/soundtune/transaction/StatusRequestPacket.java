/*
 * Packet with code 24 whose body is only the transaction id after the shared header, with no
 * fields of its own. Its parcel form holds just the base fields, so copying or unparcelling
 * restores only the transaction id and the addresses.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.KeepAliveRequest;

public final class StatusRequestPacket
        extends Packet {
    private static final String TAG = "ASP[" + StatusRequestPacket.class.getSimpleName() + "]";

    public short getCode() {
        return 24;
    }

    public int getLength() {
        // The header length uses the keep-alive request layout, which also sizes the output
        // stream.
        return KeepAliveRequest.KeepAliveRequestFields.totalSize();
    }


    public int describeContents() {
        return 0;
    }


    public byte[] toBytes()
            throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(KeepAliveRequest.TOTAL_LENGTH);

        writeHeader(stream);
        stream.write(ByteConverter.fromLong(this.transactionId));

        byte[] result = stream.toByteArray();
        stream.close();
        if (isDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return result;
    }

    public int getMaxSize() {
        return 2000;
    }


    public String toString() {
        StringBuilder msgStringBuffer = new StringBuilder(100);
        try {
            msgStringBuffer.append("TransactionID: ").append(this.transactionId);
            // An exception here is logged and the partial text is returned, so the summary can't
            // make toBytes fail.
            msgStringBuffer.append(", Class: ").append(StatusRequestPacket.class.getSimpleName());
        } catch (Exception e) {
            Logger2.logException(TAG, e.toString(), e);
        }
        return msgStringBuffer.toString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        // There are no extra fields, so the parcel constructor reads only what super writes; any
        // new field needs a matching read there.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<StatusRequestPacket> CREATOR = new Parcelable.Creator<StatusRequestPacket>() {
        public StatusRequestPacket createFromParcel(Parcel source) {
            return new StatusRequestPacket(source);
        }


        public StatusRequestPacket[] newArray(int size) {
            return new StatusRequestPacket[size];
        }
    };

    public StatusRequestPacket() {
    }

    /**
     * Reads the transaction id, source and destination through Packet's constructor.
     */
    public StatusRequestPacket(Parcel in) {
        super(in);
    }
}
