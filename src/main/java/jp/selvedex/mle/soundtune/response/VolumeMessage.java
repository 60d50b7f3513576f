package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.VolumeResponse;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

/**
 * Get Volume response message.
 */
public final class VolumeMessage extends AspMessage {

    /** Logging tag. */
    private static final String tag = "ASP[" + VolumeMessage.class.getSimpleName() + "]";

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<VolumeMessage> CREATOR = new Creator<VolumeMessage>() {
        @Override
        public VolumeMessage createFromParcel(final Parcel source) {
            return new VolumeMessage(source);
        }

        @Override
        public VolumeMessage[] newArray(final int size) {
            return new VolumeMessage[size];
        }
    };

    /** status */
    private int status = 0;
    /** Volume */
    private int volume;

    /**
     * Creates an empty message.
     */
    public VolumeMessage() {
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        return 13;
    }

    /**
     * Parse given bytes.
     *
     * <p>bytes include status and volume.</p>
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

        // A null packet leaves the volume unset at zero.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[VolumeResponse.VolumeResponseFields.TRANSACTION_ID.getBitLength()];
            // The result of read is not checked; a short packet leaves the buffer zeroed and the
            // field decodes as zero.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[VolumeResponse.VolumeResponseFields.STATUS.getBitLength()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

            // parse field - volume
            byte[] lengthBytes = new byte[VolumeResponse.VolumeResponseFields.VOLUME.getBitLength()];
            in.read(lengthBytes);
            // The stored volume is the converted offset code, not the raw wire value, and the
            // parcel carries that converted value.
            this.volume = SpeakerFilterHelper.toOffsetCode(ByteConverter.readInt(lengthBytes));

        }

        if (AspMessage.getDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return this;
    }

    /**
     * @return volume value
     */
    public int getVolume() {
        return this.volume;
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
        return VolumeResponse.isResponse();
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
     * @return dump string
     */
    @Override
    public String toString() {
        final StringBuilder dumps = new StringBuilder(100);
        try {
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(VolumeMessage.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);
            dumps.append(", Volume: ").append(this.volume);

        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);
        parcel.writeInt(this.status);
        // The value is written already converted, so the parcel constructor must not convert it
        // again.
        parcel.writeInt(this.volume);
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    public VolumeMessage(final Parcel in) {
        super(in);
        this.status = in.readInt();
        this.volume = in.readInt();
    }
}
