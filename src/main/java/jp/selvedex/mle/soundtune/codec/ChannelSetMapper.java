package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.ProcessorErrorFlags;

public class ChannelSetMapper {
    /**
     * Only the three listed error bits are copied; every other bit in value is dropped.
     */
    public static ProcessorErrorFlags toChannelSet(int value) {
        // Flags are added onto the shared NONE instance, not onto a new object.
        ProcessorErrorFlags flags = ProcessorErrorFlags.NONE;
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
