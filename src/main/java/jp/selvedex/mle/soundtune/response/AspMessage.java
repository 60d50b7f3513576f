package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import jp.selvedex.mle.soundtune.asp.SizedPayload;

/**
 * Base class for parcelable ASP messages.
 */
public abstract class AspMessage implements Parcelable, SizedPayload {

    /**
     * Process-wide flag shared by every message type; when set, each parse dumps the raw bytes and
     * logs a summary.
     */
    private static boolean debugEnabled;


    /**
     * Helper set of debug mode.
     *
     * @param enabled Whether debug mode enabled.
     */
    public static void setDebugEnabled(final boolean enabled) {
        AspMessage.debugEnabled = enabled;
    }

    /**
     * Helper get of debug mode.
     *
     * @return Whether debug mode enabled.
     */
    public static boolean getDebugEnabled() {
        return AspMessage.debugEnabled;
    }


    /** Transaction ID of this message. */
    protected long transactionId = 0;
    /** Length for parcel and debug. */
    protected int length = 0;

    /**
     * Creates an empty message.
     */
    public AspMessage() {
    }

    /**
     * Parse given bytes.
     *
     * @param bytes Packet bytes received from the BT device.
     * @return packet frame.
     * @throws IOException When read failed.
     */
    public abstract AspMessage parse(final byte[] bytes) throws IOException;

    /**
     * Get transaction ID of this command.
     *
     * @return The transaction ID of this command.
     */
    public long getTransactionId() {
        return transactionId;
    }

    /**
     * Length of the packet this message was parsed from.
     *
     * @return The length in bytes, header included; 0 before parse.
     */
    @Override
    public int getLength() {
        return length;
    }

    /**
     * Is this message a reply that carries a status code.
     *
     * @return true for replies; the unsolicited status notices answer false.
     */
    public boolean isStatus() {
        return true;
    }

    /**
     * Get status code of this command acknowledge response.
     *
     * @return The status code of this command acknowledge response.
     */
    public abstract int getStatus();

    /**
     * Is this command response has status code.
     *
     * @return true when have status code.
     */
    public boolean hasStatus() {
        // A status of zero counts as "no status", so a zero-status response is never passed to
        // isSuccess.
        return getStatus() != 0;
    }

    /**
     * Is this command response is valid.
     * @return true when the response contents is valid.
     */
    public boolean isValid() {
        // Responses without a status are treated as valid; only those carrying a status defer to
        // isSuccess.
        if (hasStatus()) {
            return isSuccess();
        } else {
            return true;
        }
    }

    /**
     * Is this command response success.
     * @return true when the command success.
     */
    public abstract boolean isSuccess();


    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int parcelFlags) {
        // Subclasses call this first and then append their own fields, so the parcel order here
        // must match the order read by the parcel constructor.
        parcel.writeLong(transactionId);
        parcel.writeInt(length);
    }

    /**
     * Creates a message from the given parcel.
     *
     * @param in Parcel to decode.
     */
    public AspMessage(final Parcel in) {
        // Reads in the same order writeToParcel wrote: transaction ID, then length.
        this.transactionId = in.readLong();
        this.length = in.readInt();
    }


}
