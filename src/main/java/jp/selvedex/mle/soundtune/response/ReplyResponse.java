/*
 * Decodes a short response body into a transaction ID and a status and makes the result
 * Parcelable. parse skips the packet header and then reads the two fields in order, each into a
 * buffer sized by the ClockResponseFields definitions, and fills the inherited length and
 * transactionId as it goes. With a null body no field is read, and the method still returns this.
 * The parcel form holds the superclass state followed by status.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.ClockResponse;
import jp.selvedex.mle.soundtune.messages.ClockResponse.ClockResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class ReplyResponse extends AspMessage {

    private static final String TAG = "ASP[" + ReplyResponse.class.getSimpleName() + "]";

    private int status = 0;

    public ReplyResponse() {}

    @Override
    public short getCode() {
        return 26;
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
            // The header length comes from PacketLayout.FieldSize.totalSize(). Skipping it puts
            // the stream on the transaction ID.
            is.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[ClockResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[ClockResponseFields.STATUS.getBitLength()];
            is.read(buf);
            // A body that ends before the status leaves buf partly or wholly zero, and that is
            // what readInt decodes.
            status = ByteConverter.readInt(buf);

        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;
    }

    @Override
    public boolean isSuccess() {
        // Delegates to the static ClockResponse.isSupported(), so every instance gives the same
        // answer.
        return ClockResponse.isSupported();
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
            sb.append(", Class: ").append(ReplyResponse.class.getSimpleName());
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

    /**
     * Protected, so code outside this package rebuilds instances only through CREATOR. status is
     * read after super(in), matching the order in writeToParcel.
     */
    protected ReplyResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    public static final Parcelable.Creator<ReplyResponse> CREATOR = new Parcelable.Creator<ReplyResponse>() {

        @Override
        public ReplyResponse createFromParcel(Parcel in) {
            return new ReplyResponse(in);
        }

        @Override
        public ReplyResponse[] newArray(int size) {
            return new ReplyResponse[size];
        }

    };

}
