/*
 * Converts between SpeakerGroup and an integer network flag: NETWORK is 1 and STANDARD is 0. The
 * mapping is not symmetric for unknown values. toNetworkMode(2) gives UNKNOWN, and
 * toNetworkFlag(UNKNOWN) then gives 0, which reads back as STANDARD.
 */
package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

public class NetworkModeMapper {
    public static int toNetworkFlag(SpeakerGroup mode) {
        switch (mode) {
            case NETWORK:
                return 1;
            case STANDARD:
                return 0;
            default:
                return 0;
        }
    }

    public static SpeakerGroup toNetworkMode(int flag) {
        SpeakerGroup mode;
        // Only 0 and 1 are recognised. Every other flag becomes UNKNOWN instead of being forced to
        // a mode.
        switch (flag) {
            case 0:
                mode = SpeakerGroup.STANDARD;
                break;
            case 1:
                mode = SpeakerGroup.NETWORK;
                break;
            default:
                mode = SpeakerGroup.UNKNOWN;
                break;
        }
        return mode;
    }
}
