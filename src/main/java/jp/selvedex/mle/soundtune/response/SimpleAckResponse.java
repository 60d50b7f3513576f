/*
 * Decodes a response body made of a header, a transaction ID and a status into a Parcelable
 * message object. parse reads these in that order from one ByteArrayInputStream, sizing each
 * buffer from AlertResponseFields, and sets the inherited length and transactionId along with
 * status. Nothing after the status is read, so any further bytes in the body are ignored.
 * writeToParcel appends status after the superclass state, and the Parcel constructor reads it
 * back in the same position.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.AlertResponse;
import jp.selvedex.mle.soundtune.messages.AlertResponse.AlertResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class SimpleAckResponse extends AspMessage {

    private static final String TAG = "ASP[" + SimpleAckResponse.class.getSimpleName() + "]";

    private int status = 0;

    public SimpleAckResponse() {}

    @Override
    public short getCode() {
        // Fixed code for this class; each response class shown here returns its own value.
        return 29;
    }

    @Override
    public AspMessage parse(byte[] pBody) throws IOException {
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, pBody);
        }
        if(pBody != null) {
            byte[] buf;
            ByteArrayInputStream is = new ByteArrayInputStream(pBody);
            length = pBody.length;
            // Skips the header bytes counted by PacketLayout.FieldSize.totalSize() before the
            // transaction ID.
            is.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[AlertResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[AlertResponseFields.STATUS.getBitLength()];
            is.read(buf);
            status = ByteConverter.readInt(buf);

        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static AlertResponse.isSupported(), not from the parsed status.
        return AlertResponse.isSupported();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("TransactionID: ").append(transactionId);
            sb.append(", Class: ").append(SimpleAckResponse.class.getSimpleName());
            sb.append(", Status: ").append(status);
        } catch(Exception e) {
            Logger2.log(TAG, e.toString(), e);
        }
        return sb.toString();
    }

   // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(status);
    }

    public SimpleAckResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances from a Parcel.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SimpleAckResponse> CREATOR = new Parcelable.Creator<SimpleAckResponse>() {

        @Override
        public SimpleAckResponse createFromParcel(Parcel in) {
            return new SimpleAckResponse(in);
        }

        @Override
        public SimpleAckResponse[] newArray(int size) {
            return new SimpleAckResponse[size];
        }

    };

}
