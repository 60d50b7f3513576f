/*
 * Pairs a codec output index with its byte count; both are fixed at construction.
 */
package jp.selvedex.mle.pmg.player.decoder;

/**
 * One decoded output buffer of the MediaCodec: its index in the codec and the number of valid
 * bytes.
 */
public class DecodeBuffer {
    private final int mIndex;
    private final int mSize;

    public DecodeBuffer(int index, int size) {
        mIndex = index;
        mSize = size;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getSize() {
        return mSize;
    }
}
