/*
 * Filters a raw integer of reply flags down to the three processor error flags the model knows.
 * Any other bits set in the input are dropped from the result.
 */
package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.ProcessorErrorFlags;

public class ChannelSetMapper {
    public static ProcessorErrorFlags toChannelSet(int value) {
        // Flags are added onto a fresh set, so one reply's errors never carry into the next.
        ProcessorErrorFlags flags = new ProcessorErrorFlags(0);
        // The raw value is wrapped only so it can be tested. The result starts empty and receives
        // just the matching flags. For example, an input holding OPAL_WRITE_ERROR plus an unlisted
        // bit yields a set with only OPAL_WRITE_ERROR.
        ProcessorErrorFlags targetFlags = new ProcessorErrorFlags(value);

        if (targetFlags.includesFlags(ProcessorErrorFlags.OPAL_WRITE_ERROR)) {
            flags.addFlags(ProcessorErrorFlags.OPAL_WRITE_ERROR);
        }
        if (targetFlags.includesFlags(ProcessorErrorFlags.EEPROM_WRITE_ERROR)) {
            flags.addFlags(ProcessorErrorFlags.EEPROM_WRITE_ERROR);
        }
        if (targetFlags.includesFlags(ProcessorErrorFlags.SPEAKER_DC_OFFSET_ERROR)) {
            flags.addFlags(ProcessorErrorFlags.SPEAKER_DC_OFFSET_ERROR);
        }

        return flags;
    }
}
