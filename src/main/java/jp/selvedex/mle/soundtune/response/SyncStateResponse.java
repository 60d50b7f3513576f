/*
 * Decodes the sync reply into a transaction id, a status, a sync word, a volume, a mute state and
 * a driving state, and carries them across Android Parcels. parse skips the packet header and
 * reads the id and status. Only when hasStatus() is false does it read the four state fields in
 * SyncCommand.Response.Field order. Volume is converted through SpeakerFilterHelper.toOffsetCode,
 * and the two switches are read as booleans and mapped to enums. The Parcel form writes the sync
 * word length-first and the enums as integers, read back in the same order.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.RunStateMapper;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.SyncCommand;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class SyncStateResponse extends AspMessage {

    private static final String TAG = "ASP[" + SyncStateResponse.class.getSimpleName() + "]";

    private int status = 0;
    /**
     * Empty instead of null, so toString and writeToParcel work when parse read no sync word.
     */
    private byte[] syncWord = new byte[0];
    /**
     * Kept as 28 when data is null or hasStatus() is true, since only the parse branch overwrites
     * it.
     */
    private int volume = 28;
    private SoundSwitch muteState = SoundSwitch.UNKNOWN;
    private EngineState drivingState = EngineState.UNKNOWN;

    public SyncStateResponse() {
        super();
    }

    @Override
    public short getCode() {
        // Code 0 sets this reply apart from the other responses here, which use 4, 17, 21, 22 and
        // 31.
        return 0;
    }

    @Override
    public AspMessage parse(byte[] data) throws IOException {

        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, data);
        }

        if (data != null) {

            final ByteArrayInputStream is = new ByteArrayInputStream(data);

            length = data.length;
            is.skip(PacketLayout.FieldSize.totalSize());

            // Sizes here come from getSize() on SyncCommand.Response.Field, and the reads must
            // follow that field order.
            byte tmp[] = new byte[SyncCommand.Response.Field.TRANSACTION_ID.getSize()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            tmp = new byte[SyncCommand.Response.Field.STATUS.getSize()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);

            if (!hasStatus()) {
                // The sync word keeps the raw bytes as read. If the packet is short, its unread
                // tail stays zero.
                tmp = new byte[SyncCommand.Response.Field.SYSNCWORD.getSize()];
                is.read(tmp);
                syncWord = tmp;

                tmp = new byte[SyncCommand.Response.Field.ASP_STATE_VOLUME.getSize()];
                is.read(tmp);
                // The wire integer passes through toOffsetCode, so getVolume returns the converted
                // value, not the raw one.
                volume = SpeakerFilterHelper.toOffsetCode(ByteConverter.readInt(tmp));

                tmp = new byte[SyncCommand.Response.Field.ASP_STATE_MUTE_STATE.getSize()];
                is.read(tmp);
                // Mute and driving state are each read as a boolean, then mapped to SoundSwitch
                // and EngineState respectively.
                muteState = SoundStateMapper.toSoundState(ByteConverter.readBoolean(tmp));

                tmp = new byte[SyncCommand.Response.Field.ASP_STATE_DRIVING_STATE.getSize()];
                is.read(tmp);
                drivingState = RunStateMapper.toRunState(ByteConverter.readBoolean(tmp));

            }
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    public int getVolume() {
        return volume;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static SyncCommand.Response.isSupported(), not from the parsed status.
        return SyncCommand.Response.isSupported();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public SoundSwitch getMuteState() {
        return muteState;
    }

    public EngineState getDrivingState() {
        return drivingState;
    }

    @Override
    public String toString() {

        StringBuilder output = new StringBuilder(100);

        try {
            output.append("TransactionID: ");
            output.append(transactionId);
            output.append(", Class: ");
            output.append(SyncStateResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
            output.append(", SyncWord: ");
            output.append(HexDumper.toHexDump(syncWord));
            output.append(", Volume: ");
            output.append(volume);
            output.append(", MuteState: ");
            output.append(muteState);
            output.append(", DrivingState: ");
            output.append(drivingState);
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }
        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status);
        // The length goes first so the Parcel constructor can allocate the exact array before
        // readByteArray.
        dest.writeInt(syncWord.length);
        dest.writeByteArray(syncWord);
        dest.writeInt(volume);
        // The enums travel as integers, via getCode and getValue, and are rebuilt with fromCode
        // and fromValue.
        dest.writeInt(muteState.getCode());
        dest.writeInt(drivingState.getValue());
    }

    public SyncStateResponse(Parcel in) {
        super(in);

        this.status = in.readInt();
        // These reads must mirror writeToParcel's order: status, length, bytes, volume, mute, then
        // driving state.
        this.syncWord = new byte[in.readInt()];
        in.readByteArray(this.syncWord);
        this.volume = in.readInt();
        this.muteState = SoundSwitch.fromCode(in.readInt());
        this.drivingState = EngineState.fromValue(in.readInt());
    }

    public static final Parcelable.Creator<SyncStateResponse> CREATOR = new Parcelable.Creator<SyncStateResponse>() {

        @Override
        public SyncStateResponse createFromParcel(Parcel source) {
            return new SyncStateResponse(source);
        }

        @Override
        public SyncStateResponse[] newArray(int size) {
            return new SyncStateResponse[size];
        }
    };
}
