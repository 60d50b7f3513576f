package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.UserConfigResponse;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;

/**
 * Bank target response message.
 */
public final class BankTargetMessage extends AspMessage {

    /** Logging tag. */
    private static final String tag = "ASP[" + BankTargetMessage.class.getSimpleName() + "]";

    /** Index value when not set. */
    private static final int UNKNOWN_ID = -1;

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<BankTargetMessage> CREATOR = new Creator<BankTargetMessage>() {
        @Override
        public BankTargetMessage createFromParcel(final Parcel source) {
            return new BankTargetMessage(source);
        }

        @Override
        public BankTargetMessage[] newArray(final int size) {
            return new BankTargetMessage[size];
        }
    };

    /** status */
    private int status = 0;

    /** target bank */
    private Bank target = new Bank();

    /** target bank index */
    private int targetBankIndex = UNKNOWN_ID;

    /** target car index */
    private int targetCarIndex = UNKNOWN_ID;

    /** bank source type */
    private Bank.BankType targetBankSourceType = Bank.BankType.UNKNOWN;

    /** processors that support the bank data. */
    private HashSet<DeqModelCatalog.DeqModel> supportedProcessors = new HashSet<>();

    /**
     * Creates an empty message.
     */
    public BankTargetMessage() {
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        return 8;
    }

    /**
     * Parse given bytes.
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

        // Only the transaction ID and status come from the packet; target, indexes, source type
        // and processors are set only through the setters.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[UserConfigResponse.UserConfigResponseFields.TRANSACTION_ID.getBitLength()];
            // The result of read is not checked; a short packet leaves the buffer zeroed and the
            // field decodes as zero.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[UserConfigResponse.UserConfigResponseFields.STATUS.getBitLength()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

        }

        if (AspMessage.getDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return this;
    }

    /**
     * @return target bank
     */
    public Bank getTarget() {
        return this.target;
    }


    /**
     * check this response is in normal or not.
     * @see AspMessage#isSuccess
     * @return success flag
     */
    @Override
    public boolean isSuccess() {
        // The result comes from a static check and does not depend on this instance's decoded
        // fields.
        return UserConfigResponse.isResponse();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getStatus() {
        return this.status;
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

    /**
     * @return formatted data
     */
    @Override
    public String toString() {
        final StringBuilder dumps = new StringBuilder(100);
        try {
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(BankTargetMessage.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);
            dumps.append("\n");
            dumps.append("TargetBankIndex: ").append(targetBankIndex);
            dumps.append("\n");
            dumps.append("TargetCarIndex: ").append(targetCarIndex);
            dumps.append("\n");
            dumps.append("TargetBankSourceType: ").append(targetBankSourceType);
            dumps.append("\n");
            dumps.append("supportedProcessorsForBankData: ").append(supportedProcessors);
        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        super.writeToParcel(parcel, parcelFlags);

        parcel.writeInt(this.status);
        // Order is status, bank, both indexes, source type id, processor count, then one code per
        // processor; the parcel constructor reads in the same order.
        parcel.writeParcelable(this.target, parcelFlags);
        parcel.writeInt(this.targetBankIndex);
        parcel.writeInt(this.targetCarIndex);
        parcel.writeInt(this.targetBankSourceType.getId());
        // The count is written first so the reader knows how many processor codes follow.
        parcel.writeInt(this.supportedProcessors.size());
        for(DeqModelCatalog.DeqModel model : this.supportedProcessors) {
            parcel.writeInt(model.getCode());
        }
    }

    /**
     * Set the Bank target.
     * @param target Bank target
     */
    public void setTarget(final Bank target) {
        // The bank is stored by reference, so later changes to it are seen through getTarget.
        this.target = target;
    }

    /**
     * Set target bank index.
     * @param targetBankIndex index
     */
    public void setTargetBankIndex(int targetBankIndex) {
        this.targetBankIndex = targetBankIndex;
    }

    /**
     * set supported processor list.
     * @param supportedProcessors list
     */
    public void setSupportedProcessors(final HashSet<DeqModelCatalog.DeqModel> supportedProcessors) {
        // The set is stored by reference; a null set would make writeToParcel throw.
        this.supportedProcessors = supportedProcessors;
    }

    /**
     * set bank source type.
     * @param type bank source type
     */
    public void setTargetBankSourceType(Bank.BankType type) {
        this.targetBankSourceType = type;
    }

    /**
     * set target car index.
     * @param carIndex car index
     */
    public void setTargetCarIndex(int carIndex) {
        this.targetCarIndex = carIndex;
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    public BankTargetMessage(final Parcel in) {
        super(in);
        this.status = in.readInt();

        // The typed readParcelable overload is used only on API levels that provide it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.target = in.readParcelable(Bank.class.getClassLoader(), Bank.class);
        } else {
            this.target = in.readParcelable(Bank.class.getClassLoader());
        }

        this.targetBankIndex = in.readInt();
        this.targetCarIndex = in.readInt();
        this.targetBankSourceType = Bank.BankType.fromId(in.readInt());
        // Codes are re-added to the default set; duplicate models collapse into one entry.
        final int size = in.readInt();
        for (int i=0; i<size; i++) {
            DeqModelCatalog.DeqModel model = DeqModelCatalog.DeqModel.fromCode(in.readInt());
            this.supportedProcessors.add(model);
        }
    }



}
