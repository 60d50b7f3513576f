/*
 * Converts a sound field choice into the player filter's sound field mode. Example: OPEN_AIR
 * becomes STADIUM here and ApplauseModeArena_M in ApplauseEffectMapper.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;

public class SoundFieldMapper
{
    public static FilterStatus.SoundFieldMode map( LiveSimulation.SoundFieldMode mode )
    {
        // CAFE, OPERA_HALL and DJ_DANCE_PARTY all become LIVE, and CLUB becomes LIVE_REC. A null
        // mode throws NullPointerException here.
        switch( mode ) {
            case OFF:
                return FilterStatus.SoundFieldMode.OFF;
            case CONCERT_HALL:
                return FilterStatus.SoundFieldMode.DOME;
            case OPEN_AIR:
                return FilterStatus.SoundFieldMode.STADIUM;
            case CLUB:
                return FilterStatus.SoundFieldMode.LIVE_REC;
            case CAFE:
                return FilterStatus.SoundFieldMode.LIVE;
            case OPERA_HALL:
                return FilterStatus.SoundFieldMode.LIVE;
            case DJ_DANCE_PARTY:
                return FilterStatus.SoundFieldMode.LIVE;
            default:
                return FilterStatus.SoundFieldMode.OFF;
        }
    }
}
