/*
 * Turns a response packet into a transaction id and a status code and lets the result be passed
 * through a Parcel. parse skips the shared header and reads the two fields with widths from the
 * EnableFlagResponse field descriptors. The Parcel constructor reads back exactly what
 * writeToParcel wrote, superclass part first.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.EnableFlagResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class ExtendedStatusResponse extends AspMessage {

    private static final String TAG = "ASP[" + ExtendedStatusResponse.class.getSimpleName() + "]";

    /**
     * Remains 0 if parse receives null.
     */
    private int status = 0;

    @Override
    public short getCode() {
        return 25;
    }

    /**
     * A null array skips decoding entirely; length, transactionId and status then keep their
     * earlier values.
     */
    @Override
    public AspMessage parse(byte[] byteArray) throws IOException {
        // dump byte-array
        if (getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, byteArray);
        }

        if (byteArray != null) {
            ByteArrayInputStream decodeOutStream = new ByteArrayInputStream(byteArray);
            this.length = byteArray.length;
            // Header size comes from PacketLayout, so every field offset below depends on it.
            decodeOutStream.skip(PacketLayout.FieldSize.totalSize());

            // transactionID
            byte[] buf = new byte[EnableFlagResponse.EnableFlagResponseFields.TRANSACTION_ID.getSize()];
            decodeOutStream.read(buf);
            // The transaction id is stored in the inherited field, which is why the superclass
            // handles it when parcelling.
            this.transactionId = ByteConverter.readLong(buf);

            // status
            buf = new byte[EnableFlagResponse.EnableFlagResponseFields.STATUS.getSize()];
            decodeOutStream.read(buf);
            // Status is read only after the transaction id bytes are consumed, because both come
            // from the same sequential stream.
            this.status = ByteConverter.readInt(buf);
        }

        if (getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + this.toString() + "]");
        }

        return this;
    }

    /**
     * Result comes from a static EnableFlagResponse check, not from the decoded status.
     */
    @Override
    public boolean isSuccess() {
        return EnableFlagResponse.isResponse();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        // Exceptions during formatting are logged rather than thrown, so the caller always gets a
        // string.
        try {
            sb.append("TransactionID: ");
            sb.append(this.transactionId);
            sb.append(", Class: ");
            sb.append(ExtendedStatusResponse.class.getSimpleName());
            sb.append(", Status: ");
            sb.append(this.status);
        } catch (Exception ex) {
            Logger2.log(TAG, ex.toString(), ex);
        }

        return sb.toString();
    }

    public ExtendedStatusResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first so that super(in) in the Parcel constructor reads them back
        // before status.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public ExtendedStatusResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /**
     * Static creator used by Android to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ExtendedStatusResponse> CREATOR =
            new Parcelable.Creator<ExtendedStatusResponse>() {
                @Override
                public ExtendedStatusResponse createFromParcel(Parcel in) {
                    return new ExtendedStatusResponse(in);
                }

                @Override
                public ExtendedStatusResponse[] newArray(int size) {
                    return new ExtendedStatusResponse[size];
                }
            };

}
