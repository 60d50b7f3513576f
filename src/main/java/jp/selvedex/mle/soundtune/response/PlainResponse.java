/*
 * Decodes a reply that carries only a transaction id and a status. parse reads both after the
 * common header, using the VolumeResponse field sizes, and the status is parcelled after the
 * superclass state. Nothing follows the status in parse, so there is no hasStatus() check.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.TableEnumerationResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.VolumeResponse;

/**
 *
 * AspMessageのうちレスポンスとするもののみアプリ処理側で必要とされるものへ展開する
 *
 */
public final class PlainResponse extends AspMessage {

    private static final String TAG = "ASP[" + PlainResponse.class.getSimpleName() + "]";

    private int status = 0;

    public PlainResponse() {
        super();
    }

    @Override
    public short getCode() {
        return 31;
    }

    @Override
    public AspMessage parse(byte[] data) throws IOException {

        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, data);
        }

        // A null packet keeps status at 0, but still logs and returns this object.
        if (data != null) {

            final ByteArrayInputStream is = new ByteArrayInputStream(data);

            length = data.length;
            // length takes the full packet size, header included. The header is then skipped to
            // reach the transaction id.
            is.skip(PacketLayout.FieldSize.totalSize());

            // The widths come from VolumeResponse.VolumeResponseFields, so the id and status here
            // are read with that layout's sizes.
            byte tmp[] = new byte[VolumeResponse.VolumeResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            tmp = new byte[VolumeResponse.VolumeResponseFields.STATUS.getBitLength()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static TableEnumerationResponse.isResponse(), whatever status was parsed.
        return TableEnumerationResponse.isResponse();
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
            output.append(PlainResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
        } catch (Exception e) {
            // Errors while formatting are logged, and the partial text is returned.
            Logger2.logError(TAG, e.toString(), e);
        }
        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status);
    }

    /**
     * This constructor is protected, yet the CREATOR below can call it because it is declared in
     * the same class.
     */
    protected PlainResponse(Parcel in) {
        super(in);

        this.status = in.readInt();
    }

    public static final Parcelable.Creator<PlainResponse> CREATOR = new Parcelable.Creator<PlainResponse>() {

        @Override
        public PlainResponse createFromParcel(Parcel source) {
            return new PlainResponse(source);
        }

        @Override
        public PlainResponse[] newArray(int size) {
            return new PlainResponse[size];
        }
    };
}
