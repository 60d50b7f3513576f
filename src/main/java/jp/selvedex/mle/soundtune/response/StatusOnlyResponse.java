/*
 * Decodes a reply holding only a transaction id and a status, sized by the StatusResponse field
 * layout, and carries the status across Android Parcels after the superclass state. parse reads no
 * fields after the status.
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
import jp.selvedex.mle.soundtune.messages.StatusResponse;

/**
 *
 * AspMessageのうちレスポンスとするもののみアプリ処理側で必要とされるものへ展開する
 *
 */
public final class StatusOnlyResponse extends AspMessage {

    private static final String TAG = "ASP[" + StatusOnlyResponse.class.getSimpleName() + "]";

    private int status = 0;

    public StatusOnlyResponse() {
        super();
    }

    @Override
    public short getCode() {
        return 22;
    }

    @Override
    public AspMessage parse(byte[] data) throws IOException {

        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, data);
        }

        // With null data, status stays 0 and transactionId keeps its inherited value, but the
        // summary is still logged.
        if (data != null) {

            final ByteArrayInputStream is = new ByteArrayInputStream(data);

            length = data.length;
            // length records the whole packet, and the skip moves past the common header to the
            // transaction id.
            is.skip(PacketLayout.FieldSize.totalSize());

            byte tmp[] = new byte[StatusResponse.StatusResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            // If the packet ends early, read fills fewer bytes and the rest of tmp stays zero
            // before readInt decodes it.
            tmp = new byte[StatusResponse.StatusResponseFields.STATUS.getBitLength()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static StatusResponse.isSupported(), not from this instance's status.
        return StatusResponse.isSupported();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {

        StringBuilder output = new StringBuilder(100);

        try {
            output.append("TransactionID: ");
            output.append(transactionId);
            output.append(", Class: ");
            output.append(StatusOnlyResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }
        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The Parcel constructor reads status back at this same position, after the superclass
        // state.
        dest.writeInt(status);
    }

    public StatusOnlyResponse(Parcel in) {
        super(in);

        this.status = in.readInt();
    }

    public static final Parcelable.Creator<StatusOnlyResponse> CREATOR = new Parcelable.Creator<StatusOnlyResponse>() {

        @Override
        public StatusOnlyResponse createFromParcel(Parcel source) {
            return new StatusOnlyResponse(source);
        }

        @Override
        public StatusOnlyResponse[] newArray(int size) {
            return new StatusOnlyResponse[size];
        }
    };
}
