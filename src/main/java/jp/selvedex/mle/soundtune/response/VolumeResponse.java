/*
 * Decodes a volume response into a transaction ID, a status and a volume value, and makes the
 * result Parcelable. parse skips the header and reads the body in order, with sizes from
 * VolumeResponseFields. Only when hasStatus() is false does it read the volume, which it passes
 * through SpeakerFilterHelper.toOffsetCode. The volume that is stored and parceled is the
 * converted value, not the raw one.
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
import jp.selvedex.mle.soundtune.messages.VolumeResponse.VolumeResponseFields;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class VolumeResponse extends AspMessage {

    private static final String TAG = "ASP[" + VolumeResponse.class.getSimpleName() + "]";

    private int   status = 0;
    /**
     * Holds the output of toOffsetCode, or 0 when the body is null or hasStatus() is true.
     */
    private int   volume = 0;

    public VolumeResponse() {}

    @Override
    public short getCode() {
        return 14;
    }

    @Override
    public AspMessage parse(byte[] body) throws IOException {
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, body);
        }
        if(body != null) {
            byte[] buf;
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            length = body.length;
            // Skips the header bytes counted by PacketLayout.FieldSize.totalSize(), so the
            // transaction ID is read next.
            bais.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[VolumeResponseFields.TRANSACTION_ID.getBitLength()];
            bais.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[VolumeResponseFields.STATUS.getBitLength()];
            bais.read(buf);
            status = ByteConverter.readInt(buf);

            if(!hasStatus()) {
                buf = new byte[VolumeResponseFields.VOLUME.getBitLength()];
                bais.read(buf);
                volume = ByteConverter.readInt(buf);
                // The conversion happens only here. The Parcel constructor reads the converted
                // value back directly, so applying toOffsetCode there as well would convert it
                // twice.
                volume = SpeakerFilterHelper.toOffsetCode(volume);
            }
        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;
    }

    public int getVolume() {
        return volume;
    }

    @Override
    public boolean isSuccess() {
        // Fully qualified because this class shares its simple name with the messages
        // VolumeResponse. The support flag comes from that class's static isSupported().
        return jp.selvedex.mle.soundtune.messages.VolumeResponse.isSupported();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("TransactionID: ").append(transactionId);
            sb.append(", Class: ").append(VolumeResponse.class.getSimpleName());
            sb.append(", Status: ").append(status);
            sb.append(", Volume: ").append(volume);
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
        // The order must match the Parcel constructor: status, then volume, both after the
        // superclass state.
        out.writeInt(volume);
    }

    public VolumeResponse(Parcel in) {
        super(in);
        status = in.readInt();
        volume = in.readInt();
    }

    public static final Parcelable.Creator<VolumeResponse> CREATOR = new Parcelable.Creator<VolumeResponse>() {

        @Override
        public VolumeResponse createFromParcel(Parcel in) {
            return new VolumeResponse(in);
        }

        @Override
        public VolumeResponse[] newArray(int size) {
            return new VolumeResponse[size];
        }

    };

}
