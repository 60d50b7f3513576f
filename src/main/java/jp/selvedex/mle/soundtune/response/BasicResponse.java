/*
 * Decodes a response body into an object holding its transaction ID and status, and makes that
 * object Parcelable. parse walks the body with one ByteArrayInputStream: it skips the packet
 * header, then reads the transaction ID and the status, each into a buffer sized by the
 * UserStatusResponseFields definitions. The inherited length and transactionId fields are set
 * along with status. writeToParcel and the Parcel constructor must agree on order: superclass
 * state first, then status.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.UserStatusResponse;
import jp.selvedex.mle.soundtune.messages.UserStatusResponse.UserStatusResponseFields;

public final class BasicResponse extends AspMessage {

    private static final String TAG = "ASP[" + BasicResponse.class.getSimpleName() + "]";

    private int status = 0;

    public BasicResponse() {}

    @Override
    public short getCode() {
        return 2;
    }

    @Override
    public AspMessage parse(byte[] pBody) throws IOException {
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, pBody);
        }
        // A null body reads nothing: status keeps its value, and the method still logs and returns
        // this.
        if(pBody != null) {
            byte[] buf;
            ByteArrayInputStream is = new ByteArrayInputStream(pBody);
            length = pBody.length;
            // Moves past the header bytes counted by PacketLayout.FieldSize.totalSize(), so the
            // next read starts at the transaction ID.
            is.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[UserStatusResponseFields.TRANSACTION_ID.getBitLength()];
            // If the body ends early, read fills only part of buf and the rest of the new array
            // stays zero, so the value is decoded from those zeros.
            is.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[UserStatusResponseFields.STATUS.getBitLength()];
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
        // Taken from the static UserStatusResponse.isSupported(); it does not read this instance's
        // fields.
        return UserStatusResponse.isSupported();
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
            sb.append(", Class: ").append(BasicResponse.class.getSimpleName());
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

    public BasicResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    public static final Parcelable.Creator<BasicResponse> CREATOR = new Parcelable.Creator<BasicResponse>() {

        @Override
        public BasicResponse createFromParcel(Parcel in) {
            return new BasicResponse(in);
        }

        @Override
        public BasicResponse[] newArray(int size) {
            return new BasicResponse[size];
        }

    };

}
