/*
 * Base for all protocol packets. It holds the transaction id and the source and destination
 * addresses, writes the common header and defines the parcel layout that subclasses extend. A
 * subclass's toBytes calls writeHeader first, which asks the subclass for getCode and getLength,
 * and then appends its own fields. Parcelling writes the three base longs before any subclass
 * data, and copy relies on that layout plus each subclass's CREATOR to clone a packet.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.asp.SizedPayload;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public abstract class Packet
        implements Parcelable, SizedPayload {
    private static final String TAG = "ASP[" + Packet.class.getSimpleName() + "]";
    protected long transactionId;
    private long sourceAddress = -1L;
    /**
     * Both addresses stay -1 until a setter or the parcel constructor assigns them.
     */
    private long destinationAddress = -1L;
    /**
     * Integer.MIN_VALUE marks no cached length, so writeHeader falls back to getLength.
     */
    private int cachedLength = Integer.MIN_VALUE;
    /**
     * Static, so one switch turns summary logging on or off for every packet instance.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enable) {
        debugEnabled = enable;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }


    public void setSourceAddress(long sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public short getOpcode() {
        return PacketLayout.Header.firstProtocolId;
    }

    public long getTransactionId() {
        return this.transactionId;
    }

    public long getSourceAddress() {
        return this.sourceAddress;
    }

    public long getDestinationAddress() {
        return this.destinationAddress;
    }

    public Packet() {
    }

    public Packet(Parcel in) {
        this.transactionId = in.readLong();
        this.sourceAddress = in.readLong();
        this.destinationAddress = in.readLong();
    }

    // Copies this packet by writing it to a parcel and reading it back.
    public final Packet copy() {
        Parcel p = null;
        Packet packetCopy = null;
        try {
            p = Parcel.obtain();
            p.writeParcelable(this, 0);
            // Rewinds so reading starts at the class name writeParcelable put first;
            // readParcelable then uses that class's CREATOR.
            p.setDataPosition(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packetCopy = p.readParcelable(getClass().getClassLoader(), getClass());
            } else {
                packetCopy = p.readParcelable(getClass().getClassLoader());
            }
        } finally {
            // Recycling in finally returns the parcel to the pool even when reading throws.
            if (p != null) {
                p.recycle();
            }
        }
        return packetCopy;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.transactionId);
        dest.writeLong(this.sourceAddress);
        dest.writeLong(this.destinationAddress);
    }

    public abstract int getMaxSize();

    public abstract byte[] toBytes()
            throws IOException;

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setDestinationAddress(long destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void writeHeader(OutputStream stream)
            throws IOException {
        // Writes opcode, code and length as two shorts and an int in that order; for example, a
        // VolumePacket header is the opcode, 13, then its layout size.
        short type = getOpcode();
        short code = getCode();
        int length;
        if (this.cachedLength == Integer.MIN_VALUE) {
            length = getLength();
        } else {
            length = this.cachedLength;
        }
        Logger2.log(TAG, "PacketHeader type:" + type + ", code:" + code + ", length:" + length);
        stream.write(ByteConverter.fromShort(type));
        stream.write(ByteConverter.fromShort(code));
        stream.write(ByteConverter.fromInt(length));
    }
}
