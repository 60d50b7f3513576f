/*
 * Keeps a FIFO of DecodeBuffer entries under the object's own lock.
 */
package jp.selvedex.mle.pmg.player.decoder;

import java.util.ArrayDeque;

/**
 * Output buffers of the MediaCodec waiting to be converted, oldest first. The codec callback adds
 * to it and the PCM thread takes from it, so every method is synchronized.
 */
public class DecodeBufferList {
    private final ArrayDeque<DecodeBuffer> mList = new ArrayDeque<DecodeBuffer>();

    public synchronized void add(int index, int size) {
        mList.addLast(new DecodeBuffer(index, size));
    }

    /**
     * The oldest buffer, left in the list; null when the list is empty.
     */
    public synchronized DecodeBuffer get() {
        // Peeking instead of polling lets the caller release the buffer to the codec first and
        // call remove afterwards.
        return mList.peekFirst();
    }

    /**
     * Drops the oldest buffer, once it has been given back to the codec.
     */
    public synchronized void remove() {
        // This has no effect on an empty list.
        mList.pollFirst();
    }

    public synchronized void clear() {
        mList.clear();
    }

    public synchronized int size() {
        return mList.size();
    }
}
