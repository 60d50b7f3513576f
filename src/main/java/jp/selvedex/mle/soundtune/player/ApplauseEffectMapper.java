/*
 * Translates a sound field choice into the player filter's applause effect mode, used alongside
 * SoundFieldMapper, which maps the same input enum to the filter's sound field mode.
 */
package jp.selvedex.mle.soundtune.player;

import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;

public class ApplauseEffectMapper
{
    public static FilterStatus.ApplauseEffectMode map( LiveSimulation.SoundFieldMode mode )
    {
        // Several inputs share an applause mode: CONCERT_HALL and OPEN_AIR both give Arena_M,
        // while CAFE, OPERA_HALL and DJ_DANCE_PARTY all give Hall_M. A null mode throws
        // NullPointerException at the switch.
        switch( mode ) {
                case OFF:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeOff;
                case CONCERT_HALL:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeArena_M;
                case OPEN_AIR:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeArena_M;
                case CLUB:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeClub_M;
                case CAFE:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeHall_M;
                case OPERA_HALL:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeHall_M;
                case DJ_DANCE_PARTY:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeHall_M;
                default:
                    return FilterStatus.ApplauseEffectMode.ApplauseModeOff;
        }
    }
}
