// Stand-in for the sound processor's DSP library (pmg.util): the real library turns settings into
// the processor's DSP data, which only the device maker knows. This one carries the given values
// unchanged, in big-endian blocks; not the real library.
package jp.selvedex.mle.pmg.util;

import java.nio.ByteBuffer;

/**
 * Builds the data blocks of the EQ, the time alignment and the speaker filters.
 * <ul>
 * <li>13-band EQ (config id 0): the 13 gains as floats.</li>
 * <li>Time alignment (config id 1): the channel codes as ints.</li>
 * <li>Speaker filters (config ids 2 to 6, one block per filter slot): the mode (0 network,
 * 1 standard, 2 standard with the subwoofer on the rear output), the slot, the frequency and the
 * slope ordinals and the subwoofer phase change flag, one byte each.</li>
 * </ul>
 * Missing or wrongly sized input gives null.
 */
public class OpalParameter {

    private static final int EQ_BANDS = 13;
    private static final int FILTER_SLOTS = 5;
    private static final int CONFIG_EQ = 0;
    private static final int CONFIG_TIME_ALIGNMENT = 1;
    private static final int CONFIG_FILTER = 2;

    private static final int MODE_NETWORK = 0;
    private static final int MODE_STANDARD = 1;
    private static final int MODE_STANDARD_REAR = 2;

    public enum APP_FILTER_CUTOFF_FREQUENCY {
        FREQUENCY_25HZ,
        FREQUENCY_31_5HZ,
        FREQUENCY_40HZ,
        FREQUENCY_50HZ,
        FREQUENCY_63HZ,
        FREQUENCY_80HZ,
        FREQUENCY_100HZ,
        FREQUENCY_125HZ,
        FREQUENCY_160HZ,
        FREQUENCY_200HZ,
        FREQUENCY_250HZ,
        FREQUENCY_1_25KHZ,
        FREQUENCY_1_6KHZ,
        FREQUENCY_2KHZ,
        FREQUENCY_2_5KHZ,
        FREQUENCY_3_15KHZ,
        FREQUENCY_4KHZ,
        FREQUENCY_5kHZ,
        FREQUENCY_6_3KHZ,
        FREQUENCY_8KHZ,
        FREQUENCY_10KHZ,
        FREQUENCY_12_5KHZ
    }

    public enum APP_FILTER_SLOPE {
        SLOPE_PASS,
        SLOPE_6DB,
        SLOPE_12DB,
        SLOPE_18DB,
        SLOPE_24DB,
        SLOPE_30DB,
        SLOPE_36DB
    }

    /** Names this stand-in, since there is no library version. */
    public static String GetVersion() {
        return "stand-in";
    }

    public OpalSendData Make13BandEQ(float[] gains) {
        if (gains == null || gains.length != EQ_BANDS) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(gains.length * 4);
        for (float gain : gains) {
            buffer.putFloat(gain);
        }
        buffer.rewind();
        return new OpalSendData(CONFIG_EQ, buffer);
    }

    public OpalSendData MakeTimeAlignment(int[] channels) {
        if (channels == null || channels.length == 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(channels.length * 4);
        for (int channel : channels) {
            buffer.putInt(channel);
        }
        buffer.rewind();
        return new OpalSendData(CONFIG_TIME_ALIGNMENT, buffer);
    }

    public OpalSendData[] MakeSpeakerFilterNetworkMode(boolean changeSwPhase,
            APP_FILTER_CUTOFF_FREQUENCY[] freq, APP_FILTER_SLOPE[] slope) {
        return makeFilters(MODE_NETWORK, changeSwPhase, freq, slope);
    }

    public OpalSendData[] MakeSpeakerFilterStandardMode(boolean changeSwPhase,
            APP_FILTER_CUTOFF_FREQUENCY[] freq, APP_FILTER_SLOPE[] slope) {
        return makeFilters(MODE_STANDARD, changeSwPhase, freq, slope);
    }

    public OpalSendData[] MakeSpeakerFilterStandardRearMode(boolean changeSwPhase,
            APP_FILTER_CUTOFF_FREQUENCY[] freq, APP_FILTER_SLOPE[] slope) {
        return makeFilters(MODE_STANDARD_REAR, changeSwPhase, freq, slope);
    }

    private static OpalSendData[] makeFilters(int mode, boolean changeSwPhase,
            APP_FILTER_CUTOFF_FREQUENCY[] freq, APP_FILTER_SLOPE[] slope) {
        if (freq == null || slope == null || freq.length != FILTER_SLOTS || slope.length != FILTER_SLOTS) {
            return null;
        }
        OpalSendData[] blocks = new OpalSendData[FILTER_SLOTS];
        for (int slot = 0; slot < FILTER_SLOTS; slot++) {
            if (freq[slot] == null || slope[slot] == null) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocate(5);
            buffer.put((byte) mode);
            buffer.put((byte) slot);
            buffer.put((byte) freq[slot].ordinal());
            buffer.put((byte) slope[slot].ordinal());
            buffer.put((byte) (changeSwPhase ? 1 : 0));
            buffer.rewind();
            blocks[slot] = new OpalSendData(CONFIG_FILTER + slot, buffer);
        }
        return blocks;
    }
}
