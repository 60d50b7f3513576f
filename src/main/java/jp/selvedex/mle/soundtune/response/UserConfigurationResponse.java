/*
 * Decodes a user-configuration response into a transaction ID, a status and a
 * UserConfigurationData object, and makes the result Parcelable. parse reads the fixed fields
 * using sizes from UserConfigResponseFields. When hasStatus() is false, it copies every remaining
 * byte into a new stream and hands that stream to SoundTuneCodec.INSTANCE.decode, which fills the
 * existing userConfiguration object. A failure in that step is logged rather than thrown, and it
 * leaves userConfiguration null. The parcel form is the superclass state, then status, then the
 * configuration as a nested Parcelable.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SoundTuneCodec;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.UserConfigResponse;
import jp.selvedex.mle.soundtune.messages.UserConfigResponse.UserConfigResponseFields;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;

public final class UserConfigurationResponse extends AspMessage {

    private static final String TAG = "ASP[" + UserConfigurationResponse.class.getSimpleName() + "]";

    private int  status            = 0;
    /**
     * Starts as an empty object that decode fills in place. It stays empty when the body is null
     * or hasStatus() is true, and becomes null after a failed decode.
     */
    private UserConfigurationData userConfiguration = new UserConfigurationData();

    public UserConfigurationResponse() {}

    @Override
    public short getCode() {
        return 9;
    }

    @Override
    public AspMessage parse(byte[] body) throws IOException {
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(TAG, body);
        }
        if(body != null) {
            byte[] buf;
            ByteArrayInputStream bais = new ByteArrayInputStream(body);
            length = body.length;
            // Skips the header counted by PacketLayout.FieldSize.totalSize(), so reading starts at
            // the transaction ID.
            bais.skip(PacketLayout.FieldSize.totalSize());

            buf = new byte[UserConfigResponseFields.TRANSACTION_ID.getBitLength()];
            bais.read(buf);
            transactionId = ByteConverter.readLong(buf);

            buf = new byte[UserConfigResponseFields.STATUS.getBitLength()];
            bais.read(buf);
            status = ByteConverter.readInt(buf);

            if(!hasStatus()) {
                boolean decoded = false;
                try {
                    // On a ByteArrayInputStream, available() is exactly the number of unread
                    // bytes, so buf takes the whole rest of the body. For example, if a 40-byte
                    // body has 16 bytes already consumed, buf gets the remaining 24.
                    buf = new byte[bais.available()];
                    bais.read(buf);
                    HexDumper.dumpBytes(TAG, buf);
                    ByteArrayInputStream bbais = new ByteArrayInputStream(buf);
                    SoundTuneCodec.INSTANCE.decode(bbais, userConfiguration);
                    decoded = true;
                } catch(Exception e) {
                    Logger2.log(TAG, e.toString(), e);
                } finally {
                    // drop the configuration unless it was decoded completely
                    if (!decoded) {
                        userConfiguration = null;
                    }
                }
            }
        }
        if (AspMessage.getDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return this;
    }

    public UserConfigurationData getUserConfiguration() {
        // Returns the same object that parse filled, not a copy.
        return userConfiguration;
    }

    @Override
    public boolean isSuccess() {
        return UserConfigResponse.isSupported();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("TransactionID: ").append(transactionId);
            sb.append(", Class: ").append(UserConfigurationResponse.class.getSimpleName());
            sb.append(", Status: ").append(status);
            sb.append(", UserConfiguration: ").append(this.userConfiguration);
        } catch(Exception e) {
            Logger2.log(TAG, e.toString(), e);
        }
        return sb.toString();
    }

   // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(status);
        // A null userConfiguration is written as a null entry, which readParcelable turns back
        // into null.
        out.writeParcelable(userConfiguration, flags);
    }

    public UserConfigurationResponse(Parcel in) {
        super(in);
        status = in.readInt();
        // API 33 (TIRAMISU) added the typed readParcelable overload. Older releases use the
        // untyped one and cast the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            userConfiguration =
                in.readParcelable(UserConfigurationData.class.getClassLoader(), UserConfigurationData.class);
        } else {
            // suppress deprecation warning of the pre-33 method.
            @SuppressWarnings("deprecation")
            Parcelable deprecationSuppressed =
                in.readParcelable(UserConfigurationData.class.getClassLoader());
            userConfiguration = (UserConfigurationData) deprecationSuppressed;
        }
    }

    public static final Parcelable.Creator<UserConfigurationResponse> CREATOR = new Parcelable.Creator<UserConfigurationResponse>() {

        @Override
        public UserConfigurationResponse createFromParcel(Parcel in) {
            return new UserConfigurationResponse(in);
        }

        @Override
        public UserConfigurationResponse[] newArray(int size) {
            return new UserConfigurationResponse[size];
        }

    };

}
