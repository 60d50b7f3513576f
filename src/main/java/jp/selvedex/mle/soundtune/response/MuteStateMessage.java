package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.messages.MuteStateQueryResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

/**
 * Current mute-state response message.
 */
public final class MuteStateMessage extends AspMessage {

    /** Logging tag. */
    private static final String tag = "ASP[" + MuteStateMessage.class.getSimpleName() + "]";

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<MuteStateMessage> CREATOR = new Creator<MuteStateMessage>() {
        @Override
        public MuteStateMessage createFromParcel(final Parcel source) {
            return new MuteStateMessage(source);
        }

        @Override
        public MuteStateMessage[] newArray(final int size) {
            return new MuteStateMessage[size];
        }
    };

    /** status */
    private int status = 0;
    /** mute state */
    private SoundSwitch muteState = SoundSwitch.SOUND_OFF;

    /**
     * Creates an empty message.
     */
    public MuteStateMessage() {
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        return 27;
    }

    /**
     * Parse given bytes.
     *
     * <p>bytes include status and muteState.</p>
     *
     * @param bytes Packet bytes received from the BT device.
     * @return packet frame.
     * @throws IOException When read failed.
     */
    @Override
    public AspMessage parse(final byte[] bytes) throws IOException {
        // Dump before the null check, so a null packet is still logged when debug is on.
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(tag, bytes);
        }

        // A null packet keeps the default SOUND_OFF state and zero status.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[MuteStateQueryResponse.MuteStateQueryResponseFields.TRANSACTION_ID.getSize()];
            // The result of read is not checked; a short packet leaves the buffer zeroed and the
            // field decodes as zero.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[MuteStateQueryResponse.MuteStateQueryResponseFields.STATUS.getSize()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

            // parse field - mute state
            byte[] muteBytes = new byte[MuteStateQueryResponse.MuteStateQueryResponseFields.MUTE_STATE.getSize()];
            in.read(muteBytes);

            // The mute field is read as a single flag and then mapped to a SoundSwitch value.
            boolean muteFlag = ByteConverter.readBoolean(muteBytes);
            this.muteState = SoundStateMapper.toSoundState(muteFlag);

        }

        if (AspMessage.getDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return this;
    }

    /**
     * Is this command response success.
     * @see AspMessage#isSuccess
     * @return success flag
     */
    @Override
    public boolean isSuccess() {
        // The result comes from a static check and does not depend on this instance's decoded
        // fields.
        return MuteStateQueryResponse.isResponse();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    /**
     * return dump string.
     * @return mute state
     */
    @Override
    public String toString() {
        final StringBuilder dumps = new StringBuilder(100);
        try {
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(MuteStateMessage.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);
            dumps.append(", MuteState: ").append(this.muteState);

        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);
        parcel.writeInt(this.status);
        // The state is written as its code, so fromCode in the parcel constructor must map every
        // code back.
        parcel.writeInt(this.muteState.getCode());
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    public MuteStateMessage(final Parcel in) {
        super(in);
        this.status = in.readInt();
        // Reads status, then the state code, matching the write order in writeToParcel.
        this.muteState = SoundSwitch.fromCode(in.readInt());
    }
}
