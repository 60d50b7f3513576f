/*
 * Converts between SoundSwitch and a sound-off boolean.
 */
package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public class SoundStateMapper {
    public static boolean isSoundOff(SoundSwitch soundSwitch) {
        // Only SOUND_ON counts as on, and any other value is reported as off.
        switch (soundSwitch) {
            case SOUND_ON:
                return false;
            case SOUND_OFF:
            default:
                return true;
        }
    }

    public static SoundSwitch toSoundState(boolean isSoundOff) {
        return isSoundOff ? SoundSwitch.SOUND_OFF : SoundSwitch.SOUND_ON;
    }
}
