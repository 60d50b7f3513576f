/*
 * Builds a request whose body follows the inherited header with the transactionId, then a byte
 * table parsed from PrefManager's USB signal condition table string, then a fixed enumeration
 * timeout written as an int. The table is not stored in the packet. getConfigurationTable re-reads
 * and re-parses the preference on every toBytes and toString call, so both reflect the preference
 * value at call time. Only what Packet itself parcels crosses a Parcel.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.ConfigurationTableRequest;
import jp.selvedex.mle.soundtune.codec.ByteConverter;

public final class ConfigurationTablePacket extends Packet {
    private static final String TAG = "ASP[" + ConfigurationTablePacket.class.getSimpleName() + "]";

    public static final Parcelable.Creator<ConfigurationTablePacket> CREATOR = new Parcelable.Creator<ConfigurationTablePacket>() {
        @Override
        public ConfigurationTablePacket createFromParcel(Parcel parcel) {
            return new ConfigurationTablePacket(parcel);
        }

        @Override
        public ConfigurationTablePacket[] newArray(int size) {
            return new ConfigurationTablePacket[size];
        }
    };

    /**
     * Parses the comma-separated preference text into one byte per token, in order; for example
     * "1,2,-3" yields {1, 2, -3}.
     */
    private byte[] getConfigurationTable() {
        PrefManager pref = PrefManager.getInstance();
        String text = pref.getUsbSignalConditionTable();

        // Tokens are not trimmed. Byte.valueOf throws NumberFormatException for a token with
        // spaces, a non-number, a value outside -128..127, or the single empty token that an empty
        // string splits into.
        String[] tokens = text.split(",");
        byte[] result = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            result[i] = Byte.valueOf(tokens[i]);
        }

        return result;
    }


    /**
     * Always 10,000 (1_000 * 10); toBytes writes it as an int after the table, and toString prints
     * the same value.
     */
    private int getEnumerationTimeout() {
        return 1_000 * 10;
    }

    public ConfigurationTablePacket() {
        super();
    }

    @Override
    public short getCode() {
        return 31;
    }

    @Override
    public int getLength() {
        return ConfigurationTableRequest.ConfigurationTableRequestFields.totalSize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] toBytes() throws IOException {
        Logger2.debug(TAG, "getBytesData");
        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream(ConfigurationTableRequest.TOTAL_LENGTH);

        writeHeader(byteBuff);

        byteBuff.write(ByteConverter.fromLong(transactionId));
        // A parse failure in getConfigurationTable is unchecked and nothing here catches it, so it
        // propagates out of toBytes alongside the declared IOException.
        byteBuff.write(ByteConverter.reverseIfLittleEndianCopy(getConfigurationTable()));
        // The order transaction ID, table, timeout is the body layout after the header.
        byteBuff.write(ByteConverter.fromInt(getEnumerationTimeout()));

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


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        try {
            String s = "";
            // The table is parsed before anything is appended, so a parse failure jumps to the
            // catch and the method returns an empty string.
            byte[] array = getConfigurationTable();
            // Joins the bytes with ", ", so {1, 2, -3} prints as "1, 2, -3" with no trailing
            // separator.
            for (int i = 0; i < array.length; i++) {
                s += array[i];
                if (i != array.length - 1) {
                    s += ", ";
                }
            }
            sb.append("TransactionID: ");
            sb.append(transactionId);

            sb.append(", Class: ");
            sb.append(ConfigurationTablePacket.class.getSimpleName());

            sb.append(", ConfigurationTable: ");
            sb.append(s);

            sb.append(", EnumerationTimeout: ");
            sb.append(getEnumerationTimeout());

        } catch (Exception e) {
            Logger2.debugThrowable(TAG, e.toString(), e);
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    protected ConfigurationTablePacket(Parcel parcel) {
        super(parcel);
    }
}
