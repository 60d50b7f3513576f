/*
 * Decodes a response carrying status, source mode, volume, mute state and driving state, turning
 * the raw values into the app's enum types, and makes the result Parcelable. parse skips the
 * shared header and reads six fields in a fixed order with widths from the ModeResponse field
 * descriptors, passing each raw value through a mapper before storing it. For parcelling, enums
 * are written as integer codes and rebuilt with the matching fromValue or fromCode call, so both
 * directions must keep the same field order.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.RunStateMapper;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.messages.ModeResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class ModeVolumeStateResponse extends AspMessage {

    private static final String TAG = "ASP[" + ModeVolumeStateResponse.class.getSimpleName() + "]";

    /**
     * Left at 0 if parse receives null.
     */
    private int status = 0;
    /**
     * Starts as UNKNOWN and stays so until a non-null packet is parsed.
     */
    private SourceType mode = SourceType.UNKNOWN;
    /**
     * Initial value used when no packet has been parsed; after parsing it holds the converted
     * value, not the raw byte value.
     */
    private int volume = 28;
    /**
     * Defaults to UNKNOWN; parse replaces it with the mapped mute flag.
     */
    private SoundSwitch muteState = SoundSwitch.UNKNOWN;
    private EngineState drivingState = EngineState.UNKNOWN;

    @Override
    public short getCode() {
        return 11;
    }

    /**
     * Each field is read in turn from one stream, so the order of the blocks below must follow the
     * packet layout; with null input nothing is decoded and this is returned as is.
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
            decodeOutStream.skip(PacketLayout.FieldSize.totalSize());

            // transactionID
            byte[] buf = new byte[ModeResponse.ModeResponseFields.TRANSACTION_ID.getBitLength()];
            decodeOutStream.read(buf);
            this.transactionId = ByteConverter.readLong(buf);

            // status
            buf = new byte[ModeResponse.ModeResponseFields.STATUS.getBitLength()];
            decodeOutStream.read(buf);
            this.status = ByteConverter.readInt(buf);

            // MODE
            buf = new byte[ModeResponse.ModeResponseFields.MODE.getBitLength()];
            decodeOutStream.read(buf);
            // The raw integer is mapped to a SourceType instead of being stored directly.
            this.mode = SourceMapper.toSourceType(ByteConverter.readInt(buf));

            // ASP_STATE_VOLUME
            buf = new byte[ModeResponse.ModeResponseFields.ASP_STATE_VOLUME.getBitLength()];
            decodeOutStream.read(buf);
            // Volume is stored after conversion by SpeakerFilterHelper, so getVolume returns the
            // converted value and not the raw field.
            this.volume = SpeakerFilterHelper.toOffsetCode(ByteConverter.readInt(buf));

            // ASP_STATE_MUTE_STATE
            buf = new byte[ModeResponse.ModeResponseFields.ASP_STATE_MUTE_STATE.getBitLength()];
            decodeOutStream.read(buf);
            // Mute state is read as a boolean and then mapped to a SoundSwitch value.
            this.muteState =
                    SoundStateMapper.toSoundState(ByteConverter.readBoolean(buf));

            // ASP_STATE_DRIVING_STATE
            buf = new byte[ModeResponse.ModeResponseFields.ASP_STATE_DRIVING_STATE.getBitLength()];
            decodeOutStream.read(buf);
            // Last field in the packet; read as a boolean and mapped to an EngineState.
            this.drivingState = RunStateMapper.toRunState(ByteConverter.readBoolean(buf));
        }

        if (getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + this.toString() + "]");
        }

        return this;
    }

    public SourceType getMode() {
        return this.mode;
    }

    /**
     * Uses a static ModeResponse check; the decoded status is exposed on its own through
     * getStatus.
     */
    @Override
    public boolean isSuccess() {
        return ModeResponse.isResponse();
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    public int getVolume() { return this.volume; }

    public SoundSwitch getMuteState() { return this.muteState; }

    public EngineState getDrivingState() { return this.drivingState; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        // Formatting errors are logged and the partial text is returned, so the debug summary in
        // parse never throws.
        try {
            sb.append("TransactionID: ");
            sb.append(this.transactionId);
            sb.append(", Class: ");
            sb.append(ModeVolumeStateResponse.class.getSimpleName());
            sb.append(", Status: ");
            sb.append(this.status);
            sb.append(", Mode: ");
            sb.append(this.mode);
            sb.append(", Volume: ");
            sb.append(this.volume);
            sb.append(", MuteState: ");
            sb.append(this.muteState);
            sb.append(", DrivingState: ");
            sb.append(this.drivingState);
        } catch (Exception ex) {
            Logger2.log(TAG, ex.toString(), ex);
        }

        return sb.toString();
    }

    public ModeVolumeStateResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes superclass data, then status, mode code, volume, mute code and driving code; the
        // Parcel constructor reads the same six values in this order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.status);
        // Enums cross the Parcel as integers: mode and drivingState through getValue, muteState
        // through getCode.
        dest.writeInt(this.mode.getValue());
        dest.writeInt(this.volume);
        dest.writeInt(this.muteState.getCode());
        dest.writeInt(this.drivingState.getValue());
    }

    public ModeVolumeStateResponse(Parcel in) {
        super(in);
        this.status = in.readInt();
        // Each integer is turned back into its enum with the factory matching the getter used when
        // writing.
        this.mode = SourceType.fromValue(in.readInt());
        this.volume = in.readInt();
        this.muteState = SoundSwitch.fromCode(in.readInt());
        this.drivingState = EngineState.fromValue(in.readInt());
    }

    /**
     * Android's creator for rebuilding this type from a Parcel through the constructor above.
     */
    public static final Parcelable.Creator<ModeVolumeStateResponse> CREATOR =
            new Parcelable.Creator<ModeVolumeStateResponse>() {
                public ModeVolumeStateResponse createFromParcel(Parcel in) {
                    return new ModeVolumeStateResponse(in);
                }

                public ModeVolumeStateResponse[] newArray(int size) {
                    return new ModeVolumeStateResponse[size];
                }
            };
}
