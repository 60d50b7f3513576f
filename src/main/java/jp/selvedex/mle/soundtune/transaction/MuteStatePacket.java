/*
 * Request packet that turns mute on or off. toBytes writes the shared header, the transaction id
 * and the bytes ByteConverter gives for whether muteState counts as sound off. The parcel form
 * stores the SoundSwitch by its code and rebuilds it with SoundSwitch.fromCode.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.messages.MuteStateRequest;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class MuteStatePacket
        extends Packet {
    private static final String TAG = "ASP[" + MuteStatePacket.class.getSimpleName() + "]";
    /**
     * Starts as SOUND_OFF, so a packet sent without setMuteState encodes the sound-off case.
     */
    private SoundSwitch muteState = SoundSwitch.SOUND_OFF;

    public short getCode() {
        return 15;
    }

    public int getLength() {
        return MuteStateRequest.MuteStateRequestFields.totalSize();
    }


    public int describeContents() {
        return 0;
    }


    public byte[] toBytes()
            throws IOException {
        Logger2.log(TAG, "getBytesData");
        ByteArrayOutputStream stream = new ByteArrayOutputStream(MuteStateRequest.TOTAL_LENGTH);

        writeHeader(stream);
        stream.write(ByteConverter.fromLong(this.transactionId));
        // Only the sound-off test goes on the wire, so the payload is a boolean, not the
        // SoundSwitch code.
        stream.write(ByteConverter.toBytes(SoundStateMapper.isSoundOff(this.muteState)));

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
            msgStringBuffer.append(", Class: ").append(MuteStatePacket.class.getSimpleName());
            // An exception while building the text is logged and the partial text is returned, so
            // the debug summary in toBytes can't throw.
            msgStringBuffer.append(", MuteState: ").append(this.muteState);
        } catch (Exception e) {
            Logger2.logException(TAG, e.toString(), e);
        }
        return msgStringBuffer.toString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, the same order the parcel constructor reads; muteState
        // must be non-null here.
        dest.writeInt(this.muteState.getCode());
    }

    public static final Parcelable.Creator<MuteStatePacket> CREATOR = new Parcelable.Creator<MuteStatePacket>() {
        public MuteStatePacket createFromParcel(Parcel source) {
            return new MuteStatePacket(source);
        }


        public MuteStatePacket[] newArray(int size) {
            return new MuteStatePacket[size];
        }
    };

    public MuteStatePacket() {
    }

    /**
     * Used by CREATOR; super(in) consumes the base fields first.
     */
    public MuteStatePacket(Parcel in) {
        super(in);
        this.muteState = SoundSwitch.fromCode(in.readInt());
    }

    public void setMuteState(SoundSwitch muteState) {
        this.muteState = muteState;
    }
}
