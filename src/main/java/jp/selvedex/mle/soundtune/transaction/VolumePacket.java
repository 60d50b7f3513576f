/*
 * Packet with code 13 that sends a volume as an int after the header and transaction id. setVolume
 * stores the value already converted by SpeakerFilterHelper.toNegativeOffsetCode. So toBytes,
 * toString and the parcel form all carry the converted code, not the caller's number.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.VolumeRequest;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class VolumePacket
        extends Packet {
    private static final String TAG = "ASP[" + VolumePacket.class.getSimpleName() + "]";
    /**
     * Default stored code, used if setVolume is never called; it is written as is, without
     * conversion.
     */
    private int volume = 28;

    public short getCode() {
        return 13;
    }

    public int getLength() {
        return VolumeRequest.VolumeRequestFields.totalSize();
    }


    public int describeContents() {
        return 0;
    }


    public byte[] toBytes()
            throws IOException {
        Logger2.log(TAG, "getBytesData");
        ByteArrayOutputStream stream = new ByteArrayOutputStream(VolumeRequest.TOTAL_LENGTH);

        writeHeader(stream);
        stream.write(ByteConverter.fromLong(this.transactionId));
        stream.write(ByteConverter.fromInt(this.volume));

        byte[] result = stream.toByteArray();
        stream.close();
        if (isDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return result;
    }

    public int getMaxSize() {
        return 2000;
    }


    public String toString() {
        StringBuilder msgStringBuffer = new StringBuilder(100);
        try {
            msgStringBuffer.append("TransactionID: ").append(this.transactionId);
            msgStringBuffer.append(", Class: ").append(VolumePacket.class.getSimpleName());
            // Shows the stored converted code, not the value passed to setVolume.
            msgStringBuffer.append(", Volume: ").append(this.volume);
        } catch (Exception e) {
            Logger2.logException(TAG, e.toString(), e);
        }
        return msgStringBuffer.toString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stored after the base fields; the parcel constructor reads it back from the same
        // position.
        dest.writeInt(this.volume);
    }

    public static final Parcelable.Creator<VolumePacket> CREATOR = new Parcelable.Creator<VolumePacket>() {
        public VolumePacket createFromParcel(Parcel source) {
            return new VolumePacket(source);
        }


        public VolumePacket[] newArray(int size) {
            return new VolumePacket[size];
        }
    };

    public VolumePacket() {
    }

    public VolumePacket(Parcel in) {
        super(in);
        // Assigned directly rather than through setVolume, so the code isn't converted a second
        // time on unparcelling.
        this.volume = in.readInt();
    }

    public void setVolume(int volume) {
        // Changing this conversion changes what every later toBytes sends; a parcelled packet
        // keeps the code it was written with.
        this.volume = SpeakerFilterHelper.toNegativeOffsetCode(volume);
    }
}
