/*
 * Decodes a table-enumeration reply from the BT device into a parcelable message holding a
 * transaction ID, a status, a 12-byte configuration table, an enumeration timeout and a table
 * index. parse walks the packet with a ByteArrayInputStream: it skips the ASP header, then reads
 * each field in order using sizes from the TableEnumerationResponse fields. writeToParcel and the
 * Parcel constructor must keep the same field order, after the base class's transaction ID and
 * length. Hex dumps and summary logs appear only while the static AspMessage debug flag is set.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.TableEnumerationResponse;

/**
 * Configuration table message.
 */
public final class ConfigurationTableMessage extends AspMessage {
    /** Logging tag. */
    private static final String tag = "ASP[" + ConfigurationTableMessage.class.getSimpleName() + "]";

    /**
     * Parcelable.Creator instance.
     */
    public static final Creator<ConfigurationTableMessage> CREATOR = new Creator<ConfigurationTableMessage>() {
        @Override
        public ConfigurationTableMessage createFromParcel(final Parcel source) {
            // Rebuilds the message through the protected Parcel constructor, which reads the
            // fields in the order writeToParcel writes them.
            return new ConfigurationTableMessage(source);
        }

        @Override
        public ConfigurationTableMessage[] newArray(final int size) {
            return new ConfigurationTableMessage[size];
        }
    };

    /** status */
    private int status = 0;

    /** configuration table size 12 byte */
    private byte[] configurationTable = new byte[]{
            (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
            (byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,};

    /** enumeration timeout */
    private int enumerationTimeout = 0;

    /** table index */
    private int tableIndex = 0;

    /**
     * Creates an empty message.
     */
    public ConfigurationTableMessage() {
        // The configuration table starts as twelve 0xFF bytes until parse or the Parcel
        // constructor replaces it.
        super();
    }

    /**
     * @return  command code
     */
    @Override
    public short getCode() {
        // Fixed code for this response class; it is not read from the packet.
        return 32;
    }

    /**
     * Parse given bytes.
     *
     * <p>bytes include status, configurationTable, enumerationTimeout and tableIndex.</p>
     *
     * @param bytes Packet bytes received from the BT device.
     * @return packet frame.
     * @throws IOException When read failed.
     */
    @Override
    public AspMessage parse(final byte[] bytes) throws IOException {
        // The debug flag is static on AspMessage, so one switch turns dumps on or off for every
        // message type.
        if (AspMessage.getDebugEnabled()) {
            HexDumper.dumpBytes(tag, bytes);
        }

        // With null input nothing is read: length, transaction ID and all fields keep their
        // earlier values, and the same object is still returned.
        if (bytes != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            length = bytes.length;

            // skip the ASP header.
            in.skip(PacketLayout.FieldSize.totalSize());

            // parse field - transaction ID
            byte[] idBytes = new byte[TableEnumerationResponse.TableEnumerationResponseFields.TRANSACTION_ID.getSize()];
            // Each read consumes bytes in sequence, so this field order must match the packet
            // layout; if the packet ends early, read fills fewer bytes and the rest of the buffer
            // stays zero.
            in.read(idBytes);
            this.transactionId = ByteConverter.readLong(idBytes);

            // parse field - status
            byte[] statusBytes = new byte[TableEnumerationResponse.TableEnumerationResponseFields.STATUS.getSize()];
            in.read(statusBytes);
            this.status = ByteConverter.readInt(statusBytes);

            // parse field - configurationTable
            byte[] configurationTable = new byte[TableEnumerationResponse.TableEnumerationResponseFields.CONFIGURATION_TABLE.getSize()];
            in.read(configurationTable);
            // The stored table is the array returned by ByteConverter.reverseIfLittleEndian, which
            // may differ from the received byte order.
            this.configurationTable = ByteConverter.reverseIfLittleEndian(configurationTable);

            // parse field - enumerationTimeout
            byte[] enumerationTimeoutBytes = new byte[TableEnumerationResponse.TableEnumerationResponseFields.ENUMERATION_TIMEOUT.getSize()];
            in.read(enumerationTimeoutBytes);
            this.enumerationTimeout = ByteConverter.readInt(enumerationTimeoutBytes);

            // parse field - tableIndex
            byte[] tableIndex = new byte[TableEnumerationResponse.TableEnumerationResponseFields.TABLE_INDEX.getSize()];
            in.read(tableIndex);
            this.tableIndex = ByteConverter.readInt(tableIndex);

        }

        if (AspMessage.getDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return this;
    }

    /**
     * return configuration table.
     * @return configuration table
     */
    public byte[] getConfigurationTable() {
        // Returns the internal array itself, so changes made by the caller alter this message and
        // what it later writes to a parcel.
        return this.configurationTable;
    }

    /**
     * Is this command response is success.
     * @return true when the command success.
     */
    @Override
    public boolean isSuccess() {
        // The result comes from the static TableEnumerationResponse.isResponse() and ignores this
        // message's status; AspMessage.isValid consults it only when status is non-zero.
        return TableEnumerationResponse.isResponse();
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
            String configurationTable = "";
            for(int i=0; i< this.configurationTable.length; i++) {
                // Bytes are signed, so 0xFF prints as -1: a table {0x01, 0xFF} gives 1, -1, and
                // the default table prints -1 twelve times.
                configurationTable += (int)this.configurationTable[i];
                if (i != this.configurationTable.length-1) configurationTable += ", ";
            }
            dumps.append("TransactionID: ").append(transactionId);
            dumps.append(", Class: ").append(ConfigurationTableMessage.class.getSimpleName());
            dumps.append(", Status: ").append(this.status);
            dumps.append(", ConfigurationTable: ").append(configurationTable);
            dumps.append(", EnumerationTimeout: ").append(this.enumerationTimeout);
            dumps.append(", TableIndex: ").append(this.tableIndex);

        } catch (Exception e) {
            Logger2.log(tag, e.toString(), e);
        }

        return dumps.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        // The base class writes transaction ID and length first; the Parcel constructor reads them
        // back through super(in) before these fields.
        super.writeToParcel(parcel, parcelFlags);
        parcel.writeInt(this.status);
        parcel.writeByteArray(this.configurationTable);
        parcel.writeInt(this.enumerationTimeout);
        parcel.writeInt(this.tableIndex);
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    protected ConfigurationTableMessage(final Parcel in) {
        super(in);
        this.status = in.readInt();
        // readByteArray copies into the existing 12-byte array rather than allocating one, so the
        // parceled table must also be 12 bytes long.
        in.readByteArray(this.configurationTable);
        this.enumerationTimeout = in.readInt();
        this.tableIndex = in.readInt();
    }
}
