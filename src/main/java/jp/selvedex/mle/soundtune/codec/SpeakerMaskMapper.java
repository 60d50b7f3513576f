/*
 * Packs speaker on/off states into a bit mask and reads them back. Every position listed below
 * maps to one of six channel groups, each owning a single bit. Paired positions such as FRONT_L
 * and HIGH_L share a bit, so they are effectively switched as one.
 */
package jp.selvedex.mle.soundtune.codec;

import java.util.List;

import jp.selvedex.mle.soundtune.model.equalizer.Speaker;

public class SpeakerMaskMapper {
    // A set bit marks a channel group whose speaker is switched off.
    public static int toSpeakerMask(List<Speaker> speakers) {
        // Bits are only ever ORed in, so list order does not matter and an empty list gives 0,
        // which means every group is enabled.
        int mask = 0;
        for (Speaker speaker : speakers) {
            ChannelGroup group;
            switch (speaker.getPosition()) {
                case FRONT_L:
                case HIGH_L:
                    group = ChannelGroup.FL_HL;
                    break;
                case FRONT_R:
                case HIGH_R:
                    group = ChannelGroup.FR_HR;
                    break;
                case REAR_L:
                case MID_L:
                    group = ChannelGroup.RL_ML;
                    break;
                case REAR_R:
                case MID_R:
                    group = ChannelGroup.RR_MR;
                    break;
                case SW:
                    group = ChannelGroup.SW;
                    break;
                case REAR_R_SW:
                    group = ChannelGroup.RSW;
                    break;
                default:
                    group = null;
                    break;
            }

            // A group's bit is set if any speaker in it is off. For example, FRONT_L off and
            // HIGH_L on gives mask 0x01, and both positions then read back as disabled.
            if (!speaker.isOn()) {
                mask |= group.getMask();
            }
        }
        return mask;
    }

    /**
     * Returns true only when the position's group bit is clear. For example, with mask 0x05,
     * REAR_L (0x04) reports false and FRONT_R (0x02) reports true.
     */
    public static boolean isSpeakerEnabled(int speakerMask, Speaker.SpeakerPosition position) {
        ChannelGroup group;
        switch (position) {
            case FRONT_L:
            case HIGH_L:
                group = ChannelGroup.FL_HL;
                break;
            case FRONT_R:
            case HIGH_R:
                group = ChannelGroup.FR_HR;
                break;
            case REAR_L:
            case MID_L:
                group = ChannelGroup.RL_ML;
                break;
            case REAR_R:
            case MID_R:
                group = ChannelGroup.RR_MR;
                break;
            case SW:
                group = ChannelGroup.SW;
                break;
            case REAR_R_SW:
                group = ChannelGroup.RSW;
                break;
            default:
                group = null;
                break;
        }

        return (speakerMask & group.getMask()) == 0;
    }

    /**
     * Each group's mask is a distinct single bit from 0x01 to 0x20, so all six fit in the low six
     * bits and never overlap.
     */
    private enum ChannelGroup {
        FL_HL(0x01), FR_HR(0x02),
        RL_ML(0x04), RR_MR(0x08),
        SW(0x10), RSW(0x20);

        private int mask;

        ChannelGroup(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return this.mask;
        }
    }

}
