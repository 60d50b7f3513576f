/*
 * Stores bytes in a fixed array as a circular queue: mReadPos is where reading starts and mCount
 * is how many bytes are held. Every queue operation runs under the object's monitor. write and
 * consume call notifyAll, so a writer waiting for room wakes when bytes are taken, stop is called
 * or the buffer is reset. Reads never block. The read methods call mDecoder.notifyDecodeBufferRead
 * only after leaving the monitor.
 */
package jp.selvedex.mle.pmg.player.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ring buffer of converted PCM (16-bit, 44100 Hz stereo, native byte order) between the PCM thread
 * of a DecoderMain and the player that reads it. Sizes handed to write are in bytes; counts read
 * are in samples (16-bit values).
 *
 * While started, a writer that finds the buffer full waits for a reader. It stops waiting when the
 * buffer is stopped, or when another thread waits for the decoder's mCreatePcmLock (a seek or a
 * close, which throws the buffered data away): the bytes that do not fit are then dropped.
 */
public class OutputPCMFifo {
    /**
     * Waits are bounded because mCreatePcmLock gives no notification; a writer rechecks
     * hasQueuedThreads at least this often.
     */
    private static final int WAIT_MSEC = 10;

    private final byte[] mBuffer;
    private final DecoderMain mDecoder;
    private int mReadPos = 0;
    private int mCount = 0;
    /**
     * A new buffer starts in the started state, so writers wait before start is ever called.
     */
    private boolean mStarted = true;

    public OutputPCMFifo(int size, DecoderMain decoder) {
        mBuffer = new byte[size];
        mDecoder = decoder;
    }

    /**
     * Copies size bytes from the position of src into the buffer.
     * @param isWait wait for room while the buffer is started
     * @param isEndOfDecode whether the decoder has read the whole file
     * @return the bytes taken
     */
    public synchronized int write(ByteBuffer src, int size, boolean isWait, boolean isEndOfDecode) {
        int offset = src.position();
        int written = 0;
        while (written < size) {
            int room = mBuffer.length - mCount;
            if (room == 0) {
                if (isWait && mStarted && !mDecoder.mCreatePcmLock.hasQueuedThreads()) {
                    try {
                        wait(WAIT_MSEC);
                    } catch (InterruptedException e) {
                        // An interrupt ends the write early, and the bytes taken so far are
                        // returned.
                        break;
                    }
                    continue;
                }
                break;
            }
            int chunk = Math.min(room, size - written);
            // The write position follows the held bytes. For example, with length 8, mReadPos 6
            // and mCount 3, writing starts at index 1.
            int writePos = (mReadPos + mCount) % mBuffer.length;
            for (int i = 0; i < chunk; i++) {
                // Reads use absolute indexes, so the position of src is not moved.
                mBuffer[(writePos + i) % mBuffer.length] = src.get(offset + written + i);
            }
            mCount += chunk;
            written += chunk;
            notifyAll();
        }
        return written;
    }

    /**
     * Copies samples to the start of byteBuff as bytes.
     * @param maxSamples the most samples to copy
     * @param isAllSamplesGet copy only when maxSamples are there, unless decoding has ended
     * @param isEndOfDecode whether the decoder has read the whole file
     * @return the samples copied
     */
    public int read(ByteBuffer byteBuff, int maxSamples, boolean isAllSamplesGet, boolean isEndOfDecode) {
        int samples;
        synchronized (this) {
            // The count is settled under the lock, so the bytes copied are exactly those consumed.
            samples = takeCount(maxSamples, isAllSamplesGet, isEndOfDecode);
            int bytes = samples * 2;
            byteBuff.clear();
            for (int i = 0; i < bytes; i++) {
                byteBuff.put(i, mBuffer[(mReadPos + i) % mBuffer.length]);
            }
            byteBuff.limit(bytes);
            consume(bytes);
        }
        if (samples > 0) {
            // The decoder is called outside this monitor, so the FIFO lock is never held during
            // that call.
            mDecoder.notifyDecodeBufferRead();
        }
        return samples;
    }

    /**
     * Same as read, but puts the samples as shorts in the byte order of byteBuff.
     */
    public int readShortDirect(ByteBuffer byteBuff, int maxSamples, boolean isAllSamplesGet, boolean isEndOfDecode) {
        int samples;
        synchronized (this) {
            samples = takeCount(maxSamples, isAllSamplesGet, isEndOfDecode);
            byteBuff.clear();
            for (int i = 0; i < samples; i++) {
                int lo = mBuffer[(mReadPos + i * 2) % mBuffer.length] & 0xff;
                // The stored bytes are in native order; the pair is put back together into one
                // short, with the high byte keeping its sign.
                int hi = mBuffer[(mReadPos + i * 2 + 1) % mBuffer.length];
                short value = (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
                        ? (short) ((hi << 8) | lo) : (short) ((lo << 8) | (hi & 0xff));
                // putShort writes in byteBuff's own order, so the caller's order decides the
                // output bytes.
                byteBuff.putShort(i * 2, value);
            }
            byteBuff.limit(samples * 2);
            consume(samples * 2);
        }
        if (samples > 0) {
            mDecoder.notifyDecodeBufferRead();
        }
        return samples;
    }

    /** Lets writers wait for room again. */
    public synchronized void start() {
        mStarted = true;
    }

    /** Releases a waiting writer; until start, writers drop what does not fit. */
    public synchronized void stop() {
        mStarted = false;
        notifyAll();
    }

    /** Throws the buffered samples away. */
    public synchronized void reset() {
        mReadPos = 0;
        mCount = 0;
        notifyAll();
    }

    private int takeCount(int maxSamples, boolean isAllSamplesGet, boolean isEndOfDecode) {
        // An odd byte left over from a write is not counted until its pair arrives.
        int available = mCount / 2;
        // For example, asking for 1024 samples with 500 held gives 0, unless decoding has ended;
        // then it gives 500.
        if (isAllSamplesGet && available < maxSamples && !isEndOfDecode) {
            return 0;
        }
        return Math.min(available, maxSamples);
    }

    private void consume(int bytes) {
        mReadPos = (mReadPos + bytes) % mBuffer.length;
        mCount -= bytes;
        // This wakes a writer that is waiting for room.
        notifyAll();
    }
}
