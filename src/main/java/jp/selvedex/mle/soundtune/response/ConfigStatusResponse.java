/*
 * Decodes a configuration response holding a transaction id, an integer status and a config id,
 * and makes the result Parcelable. parse skips the common header and reads the three fields in
 * sequence, with widths from the ConfigIdResponse field descriptors, so the config id starts at
 * header size plus transaction id size plus status size. The Parcel write and read paths must
 * agree on the order: superclass data, then status, then configId.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.ConfigIdResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class ConfigStatusResponse extends AspMessage {

    private static final String TAG = "ASP[" + ConfigStatusResponse.class.getSimpleName() + "]";

    /**
     * Defaults to 0 and stays there if parse is given null.
     */
    private int status = 0;

    /**
     * Also stays 0 on null input; otherwise it is the third field after the header.
     */
    private int configId = 0;

    @Override
    public short getCode() {
        return 5;
    }

    /**
     * Returns this, so the caller can chain the call; with null input only the debug logging runs
     * and no field changes.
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
            // Skipping the header first makes the following reads line up with the response
            // fields.
            decodeOutStream.skip(PacketLayout.FieldSize.totalSize());

            // transactionID
            byte[] buf = new byte[ConfigIdResponse.ConfigIdResponseFields.TRANSACTION_ID.getSize()];
            decodeOutStream.read(buf);
            this.transactionId = ByteConverter.readLong(buf);

            // status
            buf = new byte[ConfigIdResponse.ConfigIdResponseFields.STATUS.getSize()];
            decodeOutStream.read(buf);
            this.status = ByteConverter.readInt(buf);

            // Config_ID
            buf = new byte[ConfigIdResponse.ConfigIdResponseFields.Config_ID.getSize()];
            decodeOutStream.read(buf);
            this.configId = ByteConverter.readInt(buf);
        }

        if (getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + this.toString() + "]");
        }

        return this;
    }

    /**
     * Delegates to a static check on ConfigIdResponse and does not look at status or configId.
     */
    @Override
    public boolean isSuccess() {
        return ConfigIdResponse.isResponse();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        // Logging and returning the partial text keeps toString from throwing out of the debug
        // summary in parse.
        try {
            sb.append("TransactionID: ");
            sb.append(this.transactionId);
            sb.append(", Class: ");
            sb.append(ConfigStatusResponse.class.getSimpleName());
            sb.append(", Status: ");
            sb.append(this.status);
            sb.append(", ConfigID: ");
            sb.append(this.configId);
        } catch (Exception ex) {
            Logger2.log(TAG, ex.toString(), ex);
        }

        return sb.toString();
    }

    public ConfigStatusResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (super, status, configId) must match the reads in the Parcel constructor,
        // or values would land in the wrong fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
        dest.writeInt(configId);
    }

    public ConfigStatusResponse(Parcel in) {
        super(in);
        status = in.readInt();
        configId = in.readInt();
    }

    /**
     * Creator that Android needs to unparcel this type; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Parcelable.Creator<ConfigStatusResponse> CREATOR =
            new Parcelable.Creator<ConfigStatusResponse>() {
                public ConfigStatusResponse createFromParcel(Parcel in) {
                    return new ConfigStatusResponse(in);
                }

                public ConfigStatusResponse[] newArray(int size) {
                    return new ConfigStatusResponse[size];
                }
            };

}
