/*
 * Converts the model's beat blaster level into the player filter's beat blaster mode.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;

public class BeatBlasterMapper
{
    public static FilterStatus.BeatBlasterMode map( BeatBlasterLevel level )
    {
        switch( level ) {
            case LOW:
                return FilterStatus.BeatBlasterMode.LOW;
            case HIGH:
                return FilterStatus.BeatBlasterMode.HIGH;
            // Any level other than LOW or HIGH turns the effect OFF.
            default:
                return FilterStatus.BeatBlasterMode.OFF;
        }
    }
}
