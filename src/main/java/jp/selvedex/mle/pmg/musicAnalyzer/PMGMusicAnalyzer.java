/*
 * Feeds a decoded music file to the native analyzer in one of two ways, both through decodeTo.
 * getLocalAnalyzeData streams the whole file pass by pass into setTrackStream, between
 * setStartAnalyze and endTrackStream, and then fetches the work and feature data.
 * getMusicFeatureOffsetData instead gathers the first ten seconds in one buffer and asks the
 * engine for the level and the start point. Each call opens its own decoder and finalizes it
 * before returning, and a cancel sets a flag that every decode loop checks on each pass.
 */
package jp.selvedex.mle.pmg.musicAnalyzer;

import java.nio.ByteBuffer;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.decoder.DecoderMain;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Analyzes a music file for the engine: the file is decoded here (44100 Hz stereo PCM) and the
 * samples are streamed to the native analyzer, which fills the feature data. One instance serves
 * one request.
 */
public class PMGMusicAnalyzer {
    private static final String LOG_TAG = "LIBPMG";
    /** Samples read from the decoder per pass (one tenth of a second). */
    private static final int READ_SAMPLES = 8820;
    /** Samples decoded for the offset data (ten seconds). */
    private static final int OFFSET_SAMPLES = 882000;
    /** Time without decoded data after which the file is given up, in ms. */
    private static final int DECODE_TIMEOUT_MSEC = 5000;
    /**
     * A 5 ms poll against the 5000 ms timeout allows about 1000 empty polls before giving up.
     */
    private static final int DECODE_POLL_MSEC = 5;

    /**
     * Engine binding supplied by the caller; this class never fetches the singleton itself.
     */
    private final PMGJni mPMGJni;
    /**
     * Written by cancelGetLocalAnalyzeData on another thread and read by the decode loop, hence
     * volatile. It is never cleared, so after a cancel every later call on this instance returns
     * false.
     */
    private volatile boolean mIsCancel = false;

    public PMGMusicAnalyzer(PMGJni pmgJni) {
        mPMGJni = pmgJni;
    }

    /**
     * Decodes the whole file into the native analyzer, then takes the result.
     * @param filePath the music file
     * @param waitUsec pause after each pass, in microseconds, to leave time to other threads
     * @param workData filled with the analysis work data
     * @param featureData filled with the feature data
     * @return false when the file does not decode, the analysis fails or is cancelled
     */
    public boolean getLocalAnalyzeData(String filePath, int waitUsec, ByteBuffer workData, ByteBuffer featureData) {
        DecoderMain decoder = new DecoderMain();
        // A failed open returns before setStartAnalyze, so the engine never sees an analysis
        // start.
        if (!decoder.initialize(filePath)) {
            Logger2.e(LOG_TAG, "analyze: decoder open failed. " + filePath);
            return false;
        }
        boolean result = false;
        // Marks the start of the analysis in the engine before the first setTrackStream.
        mPMGJni.setStartAnalyze(0);
        // One pass of 8820 16-bit samples is 17640 bytes; decodeTo reuses this buffer for every
        // pass.
        ByteBuffer pcm = ByteBuffer.allocateDirect(READ_SAMPLES * 2);
        // Integer.MAX_VALUE as the limit means read until the decoder ends. On a timeout or
        // cancel, endTrackStream is skipped and the result stays false.
        if (decodeTo(decoder, pcm, Integer.MAX_VALUE, waitUsec, true)) {
            int[] control = {0};
            mPMGJni.endTrackStream(control);
            // A cancel that arrives during endTrackStream still drops the result.
            if (!mIsCancel) {
                result = mPMGJni.getLocalAnalyzeDataDirect(workData, featureData);
            }
        }
        // The decoder is finalized whatever the outcome once it has opened.
        decoder.finalize();
        return result;
    }

    /**
     * Stops a running getLocalAnalyzeData after its current pass.
     */
    public boolean cancelGetLocalAnalyzeData() {
        // The flag is set first, so the decode loop stops at its next pass even while the engine
        // call below runs.
        mIsCancel = true;
        return mPMGJni.cancelGetLocalAnalyzeData();
    }

    /**
     * Measures the start of the file: the level correction, and where the sound begins, as an
     * interleaved sample offset and as a time in ms.
     * @param filePath the music file
     * @param featureData the music's feature data (not needed by this measurement)
     * @param soundLevel filled with the level correction (a gain factor)
     * @param offsetSample filled with the sample where the sound begins
     * @param offsetTime filled with the same point in ms
     */
    public boolean getMusicFeatureOffsetData(String filePath, ByteBuffer featureData, float[] soundLevel,
                                             int[] offsetSample, int[] offsetTime) {
        DecoderMain decoder = new DecoderMain();
        if (!decoder.initialize(filePath)) {
            Logger2.e(LOG_TAG, "offset: decoder open failed. " + filePath);
            return false;
        }
        // 882000 samples * 2 bytes = 1764000 bytes, room for all ten seconds that decodeTo may
        // gather.
        ByteBuffer pcm = ByteBuffer.allocateDirect(OFFSET_SAMPLES * 2);
        boolean result = false;
        // A file that yields no samples (position 0) fails here instead of reaching the engine
        // with an empty buffer.
        if (decodeTo(decoder, pcm, OFFSET_SAMPLES, 0, false) && pcm.position() > 0) {
            // flip turns the filled part, from 0 to the bytes written, into what the engine reads.
            pcm.flip();
            double[] level = {0.0};
            int[] point = {0};
            // The outputs are written only when both engine calls succeed; otherwise they keep
            // their old values.
            if (mPMGJni.getOffsetLevel(pcm, level) && mPMGJni.getOffsetSamplePoint(pcm, point)) {
                soundLevel[0] = (float) level[0];
                offsetSample[0] = point[0];
                // Interleaved stereo has 88200 samples per second, so a point of 44100 gives 500
                // ms; the product is taken in long.
                offsetTime[0] = (int) ((long) point[0] * 1000 / (44100 * 2));
                result = true;
            }
        }
        decoder.finalize();
        return result;
    }

    /**
     * Reads decoded samples until the end of the file or maxSamples. With stream set, each pass
     * goes to the native analyzer and the reading buffer is reused; otherwise the samples are
     * gathered in buffer.
     * @return false on a timeout or a cancel
     */
    private boolean decodeTo(DecoderMain decoder, ByteBuffer buffer, int maxSamples, int waitUsec, boolean stream) {
        // Counted in 16-bit samples, not bytes.
        int total = 0;
        long lastData = System.currentTimeMillis();
        // In stream mode the caller's buffer is the pass buffer. Otherwise a one-pass buffer is
        // allocated here and its contents are appended to buffer after each pass.
        ByteBuffer pass = stream ? buffer : ByteBuffer.allocateDirect(READ_SAMPLES * 2);
        while (total < maxSamples && !mIsCancel) {
            // The last pass is shortened so total never exceeds maxSamples: a limit of 882000
            // gives exactly 100 full passes of 8820.
            int want = Math.min(READ_SAMPLES, maxSamples - total);
            int read = decoder.getDecodeData(pass, want, true, false);
            // A negative count is taken as the end of the data, the same as isEndOfDecode.
            if (read < 0) {
                return true;
            }
            if (read == 0) {
                if (decoder.isEndOfDecode()) {
                    return true;
                }
                // Gives up after 5000 ms with no data since the last pass or since the start.
                if (System.currentTimeMillis() - lastData > DECODE_TIMEOUT_MSEC) {
                    Logger2.e(LOG_TAG, "analyze: decode time out.");
                    return false;
                }
                sleepMsec(DECODE_POLL_MSEC);
                continue;
            }
            // Any data resets the timeout clock.
            lastData = System.currentTimeMillis();
            total += read;
            pass.position(0);
            // Two bytes per sample: the limit exposes only the bytes decoded in this pass.
            pass.limit(read * 2);
            if (stream) {
                mPMGJni.setTrackStream(read, pass);
            } else {
                // put copies from position to limit and advances the position of buffer, which
                // getMusicFeatureOffsetData uses as its fill level.
                buffer.put(pass);
            }
            if (waitUsec > 0) {
                // Microseconds become milliseconds, with a minimum of 1: 500 gives 1 ms and 2500
                // gives 2 ms.
                sleepMsec(Math.max(1, waitUsec / 1000));
            }
        }
        // The loop ends either by reaching maxSamples or by a cancel; only the first counts as
        // success.
        return !mIsCancel;
    }

    private static void sleepMsec(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of being lost, so code further up the stack
            // can see it.
            Thread.currentThread().interrupt();
        }
    }
}
