/*
 * The switch lists all four model modes; an unlisted constant reaches the fallback below.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.model.RepeatMode;

/**
 * Maps the model's RepeatMode to PlayerStatus.RepeatMode.
 **/
public class RepeatModeMapper
{
    public static PlayerStatus.RepeatMode map( RepeatMode repeat )
    {
        switch( repeat ) {
        case OFF:
            return PlayerStatus.RepeatMode.NONE;
        case ALL:
            return PlayerStatus.RepeatMode.ALL_MUSIC_REPEAT;
        case ONE:
            return PlayerStatus.RepeatMode.ONE_MUSIC_REPEAT;
        case ONESHOT:
            return PlayerStatus.RepeatMode.ONE_MUSIC_PLAY;
        }

        // Any mode that no case matches plays with no repeat.
        return PlayerStatus.RepeatMode.NONE;
    }
}
