/*
 * Packet with code 27 that carries a mute state. It is laid out like MuteStatePacket but is sized
 * by the mute state query layout and exposes the state through getMuteState. toBytes writes the
 * header, the transaction id and the sound-off flag, and the parcel form stores the SoundSwitch
 * code after the base fields.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.messages.MuteStateQuery;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class MuteStateReplyPacket
        extends Packet {
    private static final String TAG = "ASP[" + MuteStateReplyPacket.class.getSimpleName() + "]";
    private SoundSwitch muteState = SoundSwitch.SOUND_OFF;

    public short getCode() {
        return 27;
    }

    public int getLength() {
        // The header length is the mute state query layout's total size, which also sizes the
        // stream in toBytes.
        return MuteStateQuery.MuteStateQueryFields.totalSize();
    }


    public int describeContents() {
        return 0;
    }


    public byte[] toBytes()
            throws IOException {
        Logger2.log(TAG, "getBytesData");
        ByteArrayOutputStream stream = new ByteArrayOutputStream(MuteStateQuery.TOTAL_LENGTH);

        writeHeader(stream);
        stream.write(ByteConverter.fromLong(this.transactionId));
        // Encodes only whether muteState counts as sound off, not its SoundSwitch code.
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


    /**
     * Returns SOUND_OFF until setMuteState or unparcelling changes it.
     */
    public SoundSwitch getMuteState() {
        return this.muteState;
    }


    public String toString() {
        StringBuilder msgStringBuffer = new StringBuilder(100);
        try {
            msgStringBuffer.append("TransactionID: ").append(this.transactionId);
            msgStringBuffer.append(", Class: ").append(MuteStateReplyPacket.class.getSimpleName());
            // Exceptions here are logged and the partial text is returned, so toString doesn't
            // pass an Exception up to the logging in toBytes.
            msgStringBuffer.append(", MuteState: ").append(this.muteState);
        } catch (Exception e) {
            Logger2.logException(TAG, e.toString(), e);
        }
        return msgStringBuffer.toString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must mirror the parcel constructor: base fields first, then this code.
        dest.writeInt(this.muteState.getCode());
    }

    public static final Parcelable.Creator<MuteStateReplyPacket> CREATOR = new Parcelable.Creator<MuteStateReplyPacket>() {
        public MuteStateReplyPacket createFromParcel(Parcel source) {
            return new MuteStateReplyPacket(source);
        }


        public MuteStateReplyPacket[] newArray(int size) {
            return new MuteStateReplyPacket[size];
        }
    };

    public MuteStateReplyPacket() {
    }

    /**
     * Protected, but CREATOR, declared inside this class, can still call it.
     */
    protected MuteStateReplyPacket(Parcel in) {
        super(in);
        this.muteState = SoundSwitch.fromCode(in.readInt());
    }

    public void setMuteState(SoundSwitch muteState) {
        this.muteState = muteState;
    }
}
