/*
 * Decodes a crash-report reply packet into a transaction id, a status and the raw report bytes,
 * and carries them across Android Parcels. parse skips the common packet header and reads the id
 * and then the status. Only when hasStatus() is false does it copy every remaining byte into a
 * growable buffer. The Parcel form holds the superclass state, then status, then the buffer, read
 * back in that same order.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.CrashReportResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

/**
 *
 * AspMessageのうちレスポンスとするもののみアプリ処理側で必要とされるものへ展開する
 *
 */
public final class ClashReportResponse extends AspMessage {

    private static final String TAG = "ASP[" + ClashReportResponse.class.getSimpleName()
            + "]";

    private int status = 0;
    /**
     * Starts empty, so a default-built response that gets null data or a status still returns a
     * non-null, empty buffer from getClashReport.
     */
    private GrowableByteBuffer clashReport = new GrowableByteBuffer();

    public ClashReportResponse() {
        super();
    }

    @Override
    public short getCode() {
        return 21;
    }

    @Override
    public AspMessage parse(byte[] data) throws IOException {

        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, data);
        }

        // A null packet leaves every field at its default, but the summary is still logged and
        // this object is still returned.
        if (data != null) {

            final ByteArrayInputStream is = new ByteArrayInputStream(data);

            length = data.length;
            // length and transactionId are inherited fields. skip stops at the end of a short
            // array, and later reads then leave tmp zeroed.
            is.skip(PacketLayout.FieldSize.totalSize());

            byte tmp[] = new byte[CrashReportResponse.CrashReportResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            tmp = new byte[CrashReportResponse.CrashReportResponseFields.STATUS.getBitLength()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);

            if (!hasStatus()) {
                // available() counts every byte left after the status, so the report has no fixed
                // size. If the header, id and status take 32 bytes of a 40-byte packet, 8 bytes
                // are appended.
                tmp = new byte[is.available()];
                is.read(tmp);
                clashReport.writeBytes(tmp);
            }
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    public GrowableByteBuffer getClashReport() {
        return clashReport;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static CrashReportResponse.isSupported(), not from this instance's
        // status.
        return CrashReportResponse.isSupported();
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

        // Any formatting error is logged, and the text built so far is returned instead of
        // throwing.
        try {
            output.append("TransactionID: ");
            output.append(transactionId);
            output.append(", Class: ");
            output.append(ClashReportResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
            output.append(", ClashReport: ");
            output.append(HexDumper.toHexDump(clashReport.toByteArray()));
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }
        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status);
        dest.writeParcelable(clashReport, 0);
    }

    public ClashReportResponse(Parcel in) {
        super(in);

        this.status = in.readInt();

        // API 33 added the typed readParcelable overload, and older releases only offer the
        // class-loader form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.clashReport = in.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
        } else {
            this.clashReport = in.readParcelable(GrowableByteBuffer.class.getClassLoader());
        }
    }

    public static final Parcelable.Creator<ClashReportResponse> CREATOR = new Parcelable.Creator<ClashReportResponse>() {

        @Override
        public ClashReportResponse createFromParcel(Parcel source) {
            return new ClashReportResponse(source);
        }

        @Override
        public ClashReportResponse[] newArray(int size) {
            return new ClashReportResponse[size];
        }
    };
}
