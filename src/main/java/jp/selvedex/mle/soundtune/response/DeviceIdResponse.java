/*
 * Decodes the device-info reply into a transaction id, a status, a raw device id and a speaker
 * mode, and moves them across Android Parcels. parse skips the packet header and reads the id and
 * status. Only when hasStatus() is false does it read the device id, skip the reserved field, and
 * map the speaker-mode integer through NetworkModeMapper.toNetworkMode. The Parcel form stores the
 * device id with its length first, and the mode as the integer from toNetworkFlag.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.NetworkModeMapper;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.DeviceInfoResponse.DeviceInfoResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

/**
 *
 * AspMessageのうちレスポンスとするもののみアプリ処理側で必要とされるものへ展開する
 *
 */
public final class DeviceIdResponse extends AspMessage {

    private static final String TAG = "ASP[" + DeviceIdResponse.class.getSimpleName() + "]";

    private int status = 0;
    /**
     * Empty rather than null, so toString and writeToParcel work on a response whose parse read no
     * device id.
     */
    private byte[] deviceId = new byte[0];
    private SpeakerGroup speakerMode = SpeakerGroup.UNKNOWN;

    public DeviceIdResponse() {
        super();
    }

    @Override
    public short getCode() {
        return 4;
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

            // Each array is sized by the field's getBitLength() value, so the reads must follow
            // the DeviceInfoResponseFields order exactly.
            byte tmp[] = new byte[DeviceInfoResponseFields.TRANSACTION_ID.getBitLength()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            tmp = new byte[DeviceInfoResponseFields.STATUS.getBitLength()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);

            if (!hasStatus()) {

                tmp = new byte[DeviceInfoResponseFields.DEVICE_ID.getBitLength()];
                is.read(tmp);
                deviceId = tmp;

                // The reserved bytes between the device id and the speaker mode are passed over
                // unread. Without this skip, the speaker mode would be read from the reserved
                // bytes.
                is.skip(DeviceInfoResponseFields.RESERVED.getBitLength());

                tmp = new byte[DeviceInfoResponseFields.SPEAKER_MODE.getBitLength()];
                is.read(tmp);
                // The integer is turned into a SpeakerGroup by the mapper, and UNKNOWN remains
                // when this branch is not taken.
                speakerMode = NetworkModeMapper.toNetworkMode(ByteConverter.readInt(tmp));
            }
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it change this response.
     */
    public byte[] getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static DeviceInfoResponse.isResponse(), independent of the parsed status.
        return jp.selvedex.mle.soundtune.messages.DeviceInfoResponse.isResponse();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public SpeakerGroup getSpeakerMode() {
        return speakerMode;
    }

    @Override
    public String toString() {

        StringBuilder output = new StringBuilder(100);

        try {
            output.append("TransactionID: ");
            output.append(transactionId);
            output.append(", Class: ");
            output.append(DeviceIdResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
            output.append(", DeviceId: ");
            output.append(HexDumper.toHexDump(deviceId));
            output.append(", DeviceId ASCII: ");
            output.append(HexDumper.toAsciiOrZeros(deviceId));
            output.append(", SpeakerMode: ");
            output.append(speakerMode.name());
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }

        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status);
        // The length goes first so the Parcel constructor can allocate an array of exactly that
        // size before readByteArray fills it.
        dest.writeInt(deviceId.length);
        dest.writeByteArray(deviceId);
        // The mode travels as the mapper's flag integer and is restored with toNetworkMode.
        dest.writeInt(NetworkModeMapper.toNetworkFlag(speakerMode));
    }

    public DeviceIdResponse(Parcel in) {
        super(in);

        this.status = in.readInt();
        this.deviceId = new byte[in.readInt()];
        in.readByteArray(deviceId);
        this.speakerMode = NetworkModeMapper.toNetworkMode(in.readInt());
    }

    public static final Parcelable.Creator<DeviceIdResponse> CREATOR = new Parcelable.Creator<DeviceIdResponse>() {

        @Override
        public DeviceIdResponse createFromParcel(Parcel source) {
            return new DeviceIdResponse(source);
        }

        @Override
        public DeviceIdResponse[] newArray(int size) {
            return new DeviceIdResponse[size];
        }
    };
}
