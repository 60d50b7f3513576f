/*
 * Carries a user configuration block for a target bank and serializes it as the inherited header,
 * the transactionId, then the bytes collected in a GrowableByteBuffer. loadFromState fills the
 * buffer by encoding a UserConfigurationData through SoundTuneCodec.tryWriteRecord, and also takes
 * that data's bank, bank source type and supported processors. setUserConfiguration2 fills it from
 * raw bytes instead. Both zero-pad up to the USER_CONFIGURATION field size. Target bank and car
 * indexes are set separately. Like the other fields, they appear only in toString and the Parcel,
 * not in toBytes.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;

import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.messages.UserConfigurationRequest;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.SoundTuneCodec;

public final class UserConfigurationPacket extends Packet {
    private static final String TAG = "ASP[" + UserConfigurationPacket.class.getSimpleName() + "]";

    public static final Parcelable.Creator<UserConfigurationPacket> CREATOR = new Parcelable.Creator<UserConfigurationPacket>() {
        @Override
        public UserConfigurationPacket createFromParcel(Parcel parcel) {
            return new UserConfigurationPacket(parcel);
        }

        @Override
        public UserConfigurationPacket[] newArray(int size) {
            return new UserConfigurationPacket[size];
        }
    };

    /**
     * Holds the encoded configuration; toBytes sends its whole content, so it must be filled
     * before serialization.
     */
    private GrowableByteBuffer userConfiguration = new GrowableByteBuffer();
    private Bank bankData = new Bank();
    /**
     * Stays -1 until setTargetBankIndex runs; the car index below follows the same rule.
     */
    private int targetBankIndex = -1;
    private int targetCarIndex = -1;
    private Bank.BankType targetBankSourceType = Bank.BankType.UNKNOWN;   // 対象バンクの音源;
    /**
     * Field initializers run before the Parcel constructor body, so this set already exists when
     * that constructor adds decoded models to it.
     */
    private HashSet<DeqModel> supportedProcessors = new HashSet<>();

    public UserConfigurationPacket() {
        super();
    }

    @Override
    public short getCode() {
        return 8;
    }

    @Override
    public int getLength() {
        return UserConfigurationRequest.UserConfigurationRequestFields.totalSize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(UserConfigurationRequest.TOTAL_LENGTH);

        writeHeader(byteBuff);

        byteBuff.write(ByteConverter.fromLong(transactionId));
        // Only the buffer follows the transaction ID; bank data, indexes, source type and
        // processors are not part of the wire bytes.
        byteBuff.write(userConfiguration.toByteArray());

        byte[] bytes = byteBuff.toByteArray();
        byteBuff.close();

        if (Packet.isDebugEnabled()) {
            Logger2.debug(TAG, "Summary[" + this.toString() + "]");
        }

        return bytes;
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    public Bank getBankData() {
        return bankData;
    }

    public int getTargetBankIndex() {
        return targetBankIndex;
    }

    public int getTargetCarIndex() {
        return targetCarIndex;
    }

    public Bank.BankType getTargetBankSourceType() {
        return targetBankSourceType;
    }

    public HashSet<DeqModel> getSupportedProcessors() {
        return supportedProcessors;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        try {
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(UserConfigurationPacket.class.getSimpleName());

            sb.append("\n");
            sb.append("TargetBankIndex: ");
            sb.append(targetBankIndex);

            sb.append("\n");
            sb.append("TargetCarIndex: ");
            sb.append(targetCarIndex);

            sb.append("\n");
            sb.append("TargetBankSourceType: ");
            sb.append(targetBankSourceType);

            sb.append("\n");
            sb.append("supportedProcessorsForBankData: ");
            sb.append(supportedProcessors);
        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The order is buffer, bank, two indexes, source type id, processor count, then processor
        // codes. It must match the reads in the Parcel constructor exactly.
        parcel.writeParcelable(userConfiguration, 0);
        parcel.writeParcelable(bankData, 0);
        parcel.writeInt(targetBankIndex);
        parcel.writeInt(targetCarIndex);
        parcel.writeInt(targetBankSourceType.getId());

        // The set is flattened to a count followed by each model's code; HashSet iteration order
        // does not matter because the reader rebuilds a set.
        parcel.writeInt(supportedProcessors.size());
        for (DeqModel model : supportedProcessors) {
            parcel.writeInt(model.getCode());
        }
    }

    public void setTargetBankIndex(int targetBankIndex) {
        this.targetBankIndex = targetBankIndex;
    }

    public void setTargetCarIndex(int targetCarIndex) {
        this.targetCarIndex = targetCarIndex;
    }

    /**
     * Returns true only when tryWriteRecord succeeds, the written record is shorter than the
     * USER_CONFIGURATION field, and the zero padding is written; a record that exactly fills or
     * exceeds the field leaves the result false.
     */
    public boolean loadFromState(@NonNull UserConfigurationData data) {
        //バンクレコードを取得
        bankData = data.getBank();
        targetBankSourceType = data.getBankSourceType();
        // The set returned by data replaces the one this packet created.
        supportedProcessors = data.getSupportedProcessors();

        boolean result = false;
        // バンクデータセット
        if (SoundTuneCodec.tryWriteRecord(userConfiguration, data)) {
            int size = userConfiguration.size();
            // Example: with a field size of 100 and 60 bytes written, rest is 40 and 40 zero bytes
            // are appended, bringing the block to exactly 100 bytes.
            int rest = UserConfigurationRequest.UserConfigurationRequestFields.USER_CONFIGURATION.getSize() - size;
            Logger2.debug(TAG, "UserConfiguration size (writing):" + size);
            if (rest > 0) {
                try {
                    userConfiguration.writeBytes(new byte[rest]);
                    result = true;
                } catch (IOException e) {
                    // An IOException from padding is logged, and result stays false.
                    Logger2.error(TAG, "setUserConfiguration()" + e.toString());
                }
            }
        }
        Logger2.debug(TAG, "setUserConfiguration:" + result);
        return result;

    }

    public UserConfigurationPacket(Parcel parcel) {
        super(parcel);
        // From API 33 (TIRAMISU) the typed readParcelable overload is used; earlier versions fall
        // back to the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            userConfiguration = parcel.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
            bankData = parcel.readParcelable(Bank.class.getClassLoader(), Bank.class);
        } else {
            userConfiguration = parcel.readParcelable(GrowableByteBuffer.class.getClassLoader());
            bankData = parcel.readParcelable(Bank.class.getClassLoader());
        }
        targetBankIndex = parcel.readInt();
        targetCarIndex = parcel.readInt();
        // Restores the source type from the id written by writeToParcel.
        targetBankSourceType = Bank.BankType.fromId(parcel.readInt());

        // Reads the count written by writeToParcel, then that many codes; codes that map to the
        // same model collapse into one set entry.
        int size = parcel.readInt();
        for (int i = 0; i < size; ++i) {
            DeqModel model = DeqModel.fromCode(parcel.readInt());
            supportedProcessors.add(model);
        }
    }

    /**
     * ユーザーコンフィグ内容を設定
     *
     * @param data 内容
     */
    public void setUserConfiguration2(byte[] data) {
        try {
            // Padding below is computed from the buffer's total size after this write, not from
            // the length of data.
            userConfiguration.writeBytes(data);
            // サイズが十分でない場合は0パディング
            int rest = UserConfigurationRequest.UserConfigurationRequestFields.USER_CONFIGURATION.getSize() - userConfiguration.size();
            // Example: a field size of 100 with 30 bytes held gives rest 70; if the buffer already
            // holds 100 or more, nothing is added.
            if (rest > 0) {
                userConfiguration.writeBytes(new byte[rest]);
            }
        } catch (IOException e) {
            // The exception is logged and not rethrown, so the caller gets no signal that the
            // write failed.
            Logger2.error(TAG, "setUserConfiguration()" + e.toString());
        }
    }
}
