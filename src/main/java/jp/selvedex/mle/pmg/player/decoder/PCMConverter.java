/*
 * setSamples takes in frames; mono is duplicated and only the first two channels of wider input
 * are used. convertSamples walks mInputPos across the input in steps of mStep and interpolates
 * each output frame. The input it has moved past is then dropped. getConvertSamples drains
 * mOutput. All four, with reset and isBuffering, lock the same object, so the decoder and PCM
 * threads can call them concurrently; setSamples and reset also wake a getConvertSamples that is
 * waiting.
 */
package jp.selvedex.mle.pmg.player.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts the 16-bit PCM that a MediaCodec puts out (any sample rate, one or more channels, native
 * byte order) to the engine's format: 44100 Hz, stereo, 16-bit. A mono source is copied to both
 * channels, a source with more than two channels keeps its first two, and other sample rates are
 * resampled by linear interpolation.
 *
 * Use: setSamples hands over a decoded buffer, convertSamples converts what was handed over, and
 * getConvertSamples takes the result out in bytes.
 */
public class PCMConverter {
    private static final int TARGET_SAMPLERATE = 44100;
    /** Input kept at most, in stereo frames; setSamples refuses a buffer that does not fit. */
    private static final int INPUT_CAPACITY_FRAMES = 131072;
    /** Wait of an empty converter asked for everything, in ms. */
    private static final int IDLE_WAIT_MSEC = 2;

    private final int mChannelCount;
    /**
     * Input frames per output frame. For example, 48000 Hz gives about 1.088 and 22050 Hz gives
     * 0.5.
     */
    private final double mStep;

    /** Stereo input frames not yet converted, interleaved. */
    private short[] mInput = new short[INPUT_CAPACITY_FRAMES * 2];
    private int mInputFrames = 0;
    /** Position of the next output frame, in input frames from the start of mInput. */
    private double mInputPos = 0.0;

    /** Converted stereo samples not yet taken, interleaved. */
    private short[] mOutput = new short[8192];
    private int mOutputStart = 0;
    private int mOutputEnd = 0;

    public PCMConverter(int sampleRate, int channelCount) {
        mChannelCount = Math.max(1, channelCount);
        mStep = (double) sampleRate / TARGET_SAMPLERATE;
    }

    /**
     * Takes all the samples between the position and the limit of the buffer.
     * @return false, with nothing taken, when they do not fit into what is kept
     */
    public synchronized boolean setSamples(ByteBuffer buffer) {
        // A duplicate is read, so the caller's position and byte order are left unchanged.
        ByteBuffer src = buffer.duplicate().order(ByteOrder.nativeOrder());
        // Bytes that do not make a whole frame are ignored. For example, 4096 bytes of 6 channels
        // give 341 frames.
        int frames = src.remaining() / 2 / mChannelCount;
        // This check makes setSamples all or nothing: either every frame is kept or none is.
        if (mInputFrames + frames > INPUT_CAPACITY_FRAMES) {
            return false;
        }
        int base = src.position();
        for (int i = 0; i < frames; i++) {
            int at = base + i * mChannelCount * 2;
            short left = src.getShort(at);
            short right = (mChannelCount == 1) ? left : src.getShort(at + 2);
            mInput[(mInputFrames + i) * 2] = left;
            mInput[(mInputFrames + i) * 2 + 1] = right;
        }
        mInputFrames += frames;
        notifyAll();
        return true;
    }

    /**
     * Converts the samples taken so far. An output frame that falls between two input frames needs
     * the later one, so it waits for more input, unless isEndOfDecode says none comes.
     */
    public synchronized void convertSamples(boolean isEndOfDecode) {
        while (true) {
            int index = (int) mInputPos;
            double fraction = mInputPos - index;
            boolean hasNext = index + 1 < mInputFrames;
            // The loop stops when the next output frame lies past the input. It also stops when
            // the frame needs an input frame that has not arrived yet.
            if (index >= mInputFrames || (fraction > 0.0 && !hasNext && !isEndOfDecode)) {
                break;
            }
            for (int ch = 0; ch < 2; ch++) {
                int a = mInput[index * 2 + ch];
                // At the end of decoding, the last frame is held instead of interpolated.
                int b = hasNext ? mInput[(index + 1) * 2 + ch] : a;
                // For example, a = 100, b = 200 and fraction 0.25 give 125.
                putOutput((short) Math.round(a + (b - a) * fraction));
            }
            mInputPos += mStep;
        }
        // Input frames wholly passed are removed, and the position is made relative again. For
        // example, mInputPos 10.5 with 12 frames drops 10, keeps 2, and leaves the position at
        // 0.5.
        int used = Math.min((int) mInputPos, mInputFrames);
        if (used > 0) {
            System.arraycopy(mInput, used * 2, mInput, 0, (mInputFrames - used) * 2);
            mInputFrames -= used;
            mInputPos -= used;
        }
    }

    /**
     * Copies converted samples to the start of buffer, in native byte order; the position of the
     * buffer is left at 0. Asked for everything (size -1) with nothing kept, it first waits a
     * moment for samples, so that a thread polling it does not spin.
     * @param size the most bytes to copy, or -1 for as many as the buffer holds
     * @return the bytes copied; 0 when nothing is converted
     */
    public synchronized int getConvertSamples(ByteBuffer buffer, int size) {
        // The wait ends early when setSamples or reset calls notifyAll. A caught interrupt is
        // restored for the caller to see.
        if (size < 0 && mOutputEnd == mOutputStart && mInputFrames == 0) {
            try {
                wait(IDLE_WAIT_MSEC);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // maxBytes is halved to whole samples, so an odd size leaves its last byte unused.
        int maxBytes = (size < 0) ? buffer.capacity() : Math.min(size, buffer.capacity());
        int samples = Math.min(mOutputEnd - mOutputStart, maxBytes / 2);
        // Each short is written at an absolute index through a duplicate, so only the final
        // position change reaches the buffer.
        ByteBuffer dst = buffer.duplicate().order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            dst.putShort(i * 2, mOutput[mOutputStart + i]);
        }
        mOutputStart += samples;
        // The indexes go back to 0 once everything is taken, so the array is refilled from its
        // start.
        if (mOutputStart == mOutputEnd) {
            mOutputStart = 0;
            mOutputEnd = 0;
        }
        buffer.position(0);
        return samples * 2;
    }

    /**
     * Whether samples are kept that have not been taken out yet.
     */
    public synchronized boolean isBuffering() {
        return mInputFrames > 0 || mOutputEnd > mOutputStart;
    }

    /**
     * Throws away everything kept, for a seek.
     */
    public synchronized void reset() {
        mInputFrames = 0;
        mInputPos = 0.0;
        mOutputStart = 0;
        mOutputEnd = 0;
        notifyAll();
    }

    private void putOutput(short value) {
        // When the array is full, the unread samples are moved to the front if space has been
        // freed there. Otherwise the array is doubled, so output is never dropped.
        if (mOutputEnd == mOutput.length) {
            if (mOutputStart > 0) {
                System.arraycopy(mOutput, mOutputStart, mOutput, 0, mOutputEnd - mOutputStart);
                mOutputEnd -= mOutputStart;
                mOutputStart = 0;
            } else {
                short[] larger = new short[mOutput.length * 2];
                System.arraycopy(mOutput, 0, larger, 0, mOutputEnd);
                mOutput = larger;
            }
        }
        mOutput[mOutputEnd++] = value;
    }
}
