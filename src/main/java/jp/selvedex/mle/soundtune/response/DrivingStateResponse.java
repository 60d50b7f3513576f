/*
 * Decodes a driving-state reply into a transaction id, a status and an EngineState, and passes
 * them through Android Parcels. parse skips the shared packet header and reads the id and status.
 * Only when hasStatus() is false does it read one field, turn it into a boolean with
 * ByteConverter.readBoolean, and map that with RunStateMapper. The state is parcelled as
 * EngineState.getValue() and restored with EngineState.fromValue.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.RunStateMapper;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.DrivingStateResponse.DrivingStateResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;

/**
 *
 * AspMessageのうちレスポンスとするもののみアプリ処理側で必要とされるものへ展開する
 *
 */
public final class DrivingStateResponse extends AspMessage {

    private static final String TAG = "ASP[" + DrivingStateResponse.class.getSimpleName()
            + "]";

    private int status = 0;
    /**
     * Stays UNKNOWN when data is null or hasStatus() is true.
     */
    private EngineState drivingState = EngineState.UNKNOWN;

    public DrivingStateResponse() {
        super();
    }

    @Override
    public short getCode() {
        return 17;
    }

    @Override
    public AspMessage parse(byte[] data) throws IOException {

        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, data);
        }

        if (data != null) {

            final ByteArrayInputStream is = new ByteArrayInputStream(data);

            length = data.length;
            // Positions the stream at the transaction id. length and transactionId are inherited
            // from AspMessage.
            is.skip(PacketLayout.FieldSize.totalSize());

            // Sized by the layout's getBitLength(). If the packet is short, read copies only what
            // remains and the rest of tmp stays zero.
            byte tmp[] = new byte[DrivingStateResponseFields.TRANSACTION_ID
                    .getBitLength()];
            is.read(tmp);
            transactionId = ByteConverter.readLong(tmp);

            tmp = new byte[DrivingStateResponseFields.STATUS.getBitLength()];
            is.read(tmp);
            status = ByteConverter.readInt(tmp);

            if (!hasStatus()) {
                tmp = new byte[DrivingStateResponseFields.DRIVING_STATE
                        .getBitLength()];
                is.read(tmp);
                // The field is read as a boolean, so the parse can only yield the two states
                // RunStateMapper gives for true and false.
                drivingState = RunStateMapper.toRunState(ByteConverter.readBoolean(tmp));
            }
        }

        if (AspMessage.getDebugEnabled()) Logger2.log(TAG, "Summary[" + toString() + "]");

        return this;
    }

    public EngineState getDrivingState() {
        return drivingState;
    }

    @Override
    public boolean isSuccess() {
        // Comes from the static DrivingStateResponse.isSupported() in the messages package, not
        // from status.
        return jp.selvedex.mle.soundtune.messages.DrivingStateResponse.isSupported();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {

        StringBuilder output = new StringBuilder(100);

        try {
            output.append("TransactionID: ");
            output.append(transactionId);
            output.append(", Class: ");
            output.append(DrivingStateResponse.class.getSimpleName());
            output.append(", Status: ");
            output.append(status);
            output.append(", DrivingState: ");
            output.append(drivingState.name());
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }
        return output.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(status);
        // Must stay in step with the Parcel constructor: status first, then the state value.
        dest.writeInt(drivingState.getValue());
    }

    public DrivingStateResponse(Parcel in) {
        super(in);

        this.status = in.readInt();
        this.drivingState = EngineState.fromValue(in.readInt());
    }

    public static final Parcelable.Creator<DrivingStateResponse> CREATOR = new Parcelable.Creator<DrivingStateResponse>() {

        @Override
        public DrivingStateResponse createFromParcel(Parcel source) {
            return new DrivingStateResponse(source);
        }

        @Override
        public DrivingStateResponse[] newArray(int size) {
            return new DrivingStateResponse[size];
        }
    };
}
