package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.VolumeResponse;
import jp.selvedex.mle.soundtune.messages.TimeoutIntervalResponse;

/**
 * Status message.
 */
public final class StatusMessage extends AspMessage {
    /** Logging tag. */
    private static final String tag = "ASP[" + StatusMessage.class.getSimpleName() + "]";

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<StatusMessage> CREATOR = new Creator<StatusMessage>() {
        @Override
        public StatusMessage createFromParcel(final Parcel source) {
            return new StatusMessage(source);
        }

        @Override
        public StatusMessage[] newArray(final int size) {
            return new StatusMessage[size];
        }
    };

    /** status */
    private int status = 0;

    /**
     * Creates a StatusMessage.
     */
    public StatusMessage() {
        super();
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        return 33;
    }

    /**
     * Parse given bytes.
     *
     * <p>bytes include status only.</p>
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

        // A null packet leaves the status at zero.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[VolumeResponse.VolumeResponseFields.TRANSACTION_ID.getBitLength()];
            // Field sizes come from VolumeResponse, so this packet is assumed to start with the
            // same ID and status layout.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[VolumeResponse.VolumeResponseFields.STATUS.getBitLength()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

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
        return TimeoutIntervalResponse.isResponse();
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
     * @return status
     */
    @Override
    public String toString() {
        final StringBuilder dumps = new StringBuilder(100);
        try {
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(StatusMessage.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);

        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);
        // Only the status follows the base fields; the parcel constructor reads just that one int.
        parcel.writeInt(this.status);
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    protected StatusMessage(final Parcel in) {
        super(in);
        this.status = in.readInt();
    }
}
