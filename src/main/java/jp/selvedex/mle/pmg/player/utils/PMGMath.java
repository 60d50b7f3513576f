/*
 * Converts between microseconds and interleaved stereo 16-bit samples at a fixed 44100 Hz, with
 * integer arithmetic.
 */
package jp.selvedex.mle.pmg.player.utils;

/**
 * Conversions between time and samples of the engine's output format: 44100 Hz stereo, counted as
 * interleaved samples (one second is 88200 samples). Fractions are truncated toward zero.
 */
public final class PMGMath {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;

    private PMGMath() {
    }

    /**
     * For example, 1000000 us gives 88200 samples.
     */
    public static int uSec2Sample(long uSec) {
        // The multiply is done in long before dividing, and only the result is narrowed to int.
        return (int) (uSec * SAMPLE_RATE * CHANNEL_COUNT / 1000000L);
    }

    /**
     * For example, 88200 samples give 1000000 us.
     */
    public static long sample2USec(int samples) {
        // The cast to long comes before the multiply, because samples times 1000000 passes the int
        // range above 2147 samples.
        return (long) samples * 1000000L / (SAMPLE_RATE * CHANNEL_COUNT);
    }
}
