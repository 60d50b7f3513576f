/*
 * Collects bytes in a heap array that grows on demand, and can be passed through an Android
 * Parcel. Every append lands at count after ensureCapacity has made room, and size and toByteArray
 * expose only that written prefix. The write methods and toByteArray are synchronized on the
 * instance, so concurrent appends and snapshots don't interleave.
 */
package jp.selvedex.mle.soundtune.b.buffer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class GrowableByteBuffer implements Parcelable {

    private int initialCapacity = 32;

    /**
     * Backing array; only indices below count hold written data, the rest is spare room.
     */
    private byte[] buffer;

    private int count;

    /**
     * Grows the buffer to twice the required size when {@code extra} more bytes don't fit.
     */
    private void ensureCapacity(int extra) {
        int newCount = count + extra;
        if (newCount <= buffer.length) {
            return;
        }
        // Example: count 30 and extra 5 on a 32-byte array give newCount 35, so a 70-byte array is
        // made and the 30 bytes are copied.
        int newLength = newCount * 2;
        byte[] newBuffer = new byte[newLength];
        System.arraycopy(buffer, 0, newBuffer, 0, count);
        buffer = newBuffer;
    }


    public synchronized void writeByte(int oneByte) {
        if (count == buffer.length) {
            // We can't fit it any further without expanding.
            ensureCapacity(1);
        }
        buffer[count++] = (byte) oneByte;
    }

    public GrowableByteBuffer() {
        this(32);
    }

    public GrowableByteBuffer(int i) {
        if (i < 0) {
            throw new IllegalArgumentException("size < 0");
        }
        // A size of 0 is allowed; the first writeByte then grows the array to 2 bytes.
        buffer = new byte[i];
        initialCapacity = i;
    }

    /**
     * Declared like an output stream's write, so callers handle a failed write as an IOException.
     */
    public synchronized void writeBytes(byte[] buffer) throws IOException {
        writeBytesRange(buffer, 0, buffer.length);
    }

    public synchronized byte[] toByteArray() {
        // Returns a copy trimmed to count, so later writes don't change it.
        byte[] newArray = new byte[count];
        System.arraycopy(buffer, 0, newArray, 0, count);
        return newArray;
    }

    public synchronized void writeBytesRange(byte[] buffer, int offset,
                                             int len) {
        if (len == 0) {
            return;
        }

        ensureCapacity(len);
        // The parameter shadows the field, so the source is the caller's array and the target is
        // this.buffer at count.
        System.arraycopy(buffer, offset, this.buffer, count, len);
        count += len;
    }

    public int size() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Length goes first so the parcel constructor can allocate a matching array before
        // readByteArray fills it; both sides keep the order length, bytes, count.
        dest.writeInt(buffer.length);
        dest.writeByteArray(buffer);
        dest.writeInt(count);
    }

    public static final Creator<GrowableByteBuffer> CREATOR = new Parcelable.Creator<GrowableByteBuffer>() {
        @Override
        public GrowableByteBuffer createFromParcel(Parcel source) {
            return new GrowableByteBuffer(source);
        }

        @Override
        public GrowableByteBuffer[] newArray(int size) {
            return new GrowableByteBuffer[size];
        }
    };

    private GrowableByteBuffer(Parcel in) {
        buffer = new byte[in.readInt()];
        in.readByteArray(buffer);
        count = in.readInt();
    }
}
