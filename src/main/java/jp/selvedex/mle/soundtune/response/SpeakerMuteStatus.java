package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SpeakerMaskMapper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.SpeakerMuteResponse;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;

/**
 * Speaker mute states response message.
 */
public final class SpeakerMuteStatus extends AspMessage {

    /** Logging tag. */
    private static final String tag = "ASP[" + SpeakerMuteStatus.class.getSimpleName() + "]";

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<SpeakerMuteStatus> CREATOR = new Creator<SpeakerMuteStatus>() {
        @Override
        public SpeakerMuteStatus createFromParcel(final Parcel source) {
            return new SpeakerMuteStatus(source);
        }

        @Override
        public SpeakerMuteStatus[] newArray(final int size) {
            return new SpeakerMuteStatus[size];
        }
    };

    /** status */
    private int status = 0;
    /** speaker mute states as a bit mask. */
    private int speakerMuteBits;

    /**
     * Creates an empty message.
     */
    public SpeakerMuteStatus() {
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        return 19;
    }

    /**
     * Parse given bytes.
     *
     * <p>bytes include status and speakerMuteBits.</p>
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

        // A null packet leaves every field at its previous value and still returns this.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            // Records the full packet size, header included.
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[SpeakerMuteResponse.SpeakerMuteResponseFields.TRANSACTION_ID.getBitLength()];
            // The result of read is not checked; a short packet leaves the rest of the buffer
            // zeroed, so missing fields decode from zero bytes.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[SpeakerMuteResponse.SpeakerMuteResponseFields.STATUS.getBitLength()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

            // parse field - speaker mute states
            byte[] stateBytes = new byte[SpeakerMuteResponse.SpeakerMuteResponseFields.SPEAKER_MUTE_STATES.getBitLength()];
            in.read(stateBytes);
            // Each bit of the mask is looked up per speaker position by SpeakerMaskMapper.
            this.speakerMuteBits = ByteConverter.readInt(stateBytes);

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
        return SpeakerMuteResponse.isResponse();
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
     * @return mute states
     */
    @Override
    public String toString() {
        final StringBuilder dumps = new StringBuilder(100);
        try {
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(SpeakerMuteStatus.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);
            dumps.append(", Bit: ").append(Integer.toBinaryString(this.speakerMuteBits));

        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);
        // Written after the base fields; the parcel constructor must read status and then the mask
        // in this same order.
        parcel.writeInt(this.status);
        parcel.writeInt(this.speakerMuteBits);
    }

    /**
     * Update speaker states from the mute bits.
     *
     * @param speakers list of speaker
     * @return true when no speaker state changed
     */
    public boolean syncSpeakerStates(List<Speaker> speakers) {
        // Starts true and becomes false on the first speaker whose on state differs, so true means
        // nothing was changed.
        boolean hit = true;
        boolean spkStatus;
        for (Speaker spk : speakers) {
            // the rear L sub-woofer is skipped.
            if ( spk.getPosition() != Speaker.SpeakerPosition.REAR_L_SW ) {
                // update from SpeakerMaskMapper
                spkStatus = SpeakerMaskMapper.isSpeakerEnabled(this.speakerMuteBits, spk.getPosition());
                // Only speakers whose state differs are written, which keeps the return value
                // exact.
                if (spk.isOn() != spkStatus) {
                    spk.setOn(spkStatus);
                    hit = false;
                }
            }
        }
        return hit;
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    public SpeakerMuteStatus(final Parcel in) {
        // The base fields must be read first because writeToParcel writes them first.
        super(in);
        this.status = in.readInt();
        this.speakerMuteBits = in.readInt();
    }
}
