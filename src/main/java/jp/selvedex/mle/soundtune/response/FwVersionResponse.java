/*
 * Decodes a firmware-version response body into a transaction ID, a status and, when hasStatus()
 * is false, a version value, and makes the result Parcelable. parse reads the body in wire order
 * with one ByteArrayInputStream: the header is skipped, then come the transaction ID, the status
 * and the version, each sized by FirmwareVersionResponseFields. The version bytes are turned into
 * a float by ByteConverter.parseBcdFloat. The parcel form appends status and version after the
 * superclass state, and the Parcel constructor reads them back in that same order.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.FirmwareVersionResponse;
import jp.selvedex.mle.soundtune.messages.FirmwareVersionResponse.FirmwareVersionResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class FwVersionResponse extends AspMessage {

    private static final String TAG = "ASP[" + FwVersionResponse.class.getSimpleName() + "]";

    private int    status    = 0;
    /**
     * Stays 0f when the body is null or when hasStatus() is true after the status is parsed.
     */
    private float fwVersion = 0f;

    public FwVersionResponse() {}

    @Override
    public short getCode() {
        return 3;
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
            // Skips the header bytes counted by PacketLayout.FieldSize.totalSize(), so the
            // transaction ID is the next read.
            is.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[FirmwareVersionResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[FirmwareVersionResponseFields.STATUS.getBitLength()];
            is.read(buf);
            status = ByteConverter.readInt(buf);

            // The version field is read only in this branch. Otherwise the stream is left just
            // after the status and fwVersion is not touched.
            if(!hasStatus()) {
                buf = new byte[FirmwareVersionResponseFields.FW_VERSION.getBitLength()];
                is.read(buf);
                fwVersion = ByteConverter.parseBcdFloat(buf);
            }
        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;
    }

    public Float getFwVersion() {
        // The float is autoboxed, so the returned Float is never null.
        return fwVersion;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static FirmwareVersionResponse.isSupported() rather than from this
        // instance's fields.
        return FirmwareVersionResponse.isSupported();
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
            sb.append(", Class: ").append(FwVersionResponse.class.getSimpleName());
            sb.append(", Status: ").append(status);
            sb.append(", FwVersion: ").append(fwVersion);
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
        // The order here must match the Parcel constructor: status before fwVersion.
        out.writeInt(status);
        out.writeFloat(fwVersion);
    }

    public FwVersionResponse(Parcel in) {
        super(in);
        status = in.readInt();
        fwVersion = in.readFloat();
    }

    public static final Parcelable.Creator<FwVersionResponse> CREATOR = new Parcelable.Creator<FwVersionResponse>() {

        @Override
        public FwVersionResponse createFromParcel(Parcel in) {
            return new FwVersionResponse(in);
        }

        @Override
        public FwVersionResponse[] newArray(int size) {
            return new FwVersionResponse[size];
        }

    };

}
