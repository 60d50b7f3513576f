/*
 * Names the speaker output channels with fixed int codes and gives each one the filter type of its
 * default crossover; CrossoverFilter.defaultFor reads that type before filling in frequencies and
 * slopes.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;

/**
 * Speaker output channel; each channel has its default filter type.
 * 
 * 
 */
public enum SpeakerChannel
{

    UNKNOWN(-1), STANDARD_FRONT(0), STANDARD_REAR(1), STANDARD_REARSW(2), NETWORK_HIGH(
            3), NETWORK_MID(4), SUBWOOFER(5);

    private final int value;

    private SpeakerChannel(int val)
    {
        this.value = val;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * NETWORK_MID is the only band pass channel; UNKNOWN falls to the default branch and gets
     * FilterType.UNKNOWN.
     */
    public FilterType getFilterType() {
        switch (this) {
            case NETWORK_MID:
                return FilterType.BPF;
            case SUBWOOFER:
            case STANDARD_REARSW:
                return FilterType.LPF;
            case STANDARD_FRONT:
            case STANDARD_REAR:
            case NETWORK_HIGH:
                return FilterType.HPF;
            default:
                return FilterType.UNKNOWN;
        }
    }

    /**
     * Any code without a match, such as 9, yields UNKNOWN.
     */
    public static SpeakerChannel fromValue(int value)
    {
        SpeakerChannel result = null;
        for (SpeakerChannel l : SpeakerChannel.values())
            if (l.getValue() == value)
            {
                result = l;
                break;
            }
        return result != null ? result : UNKNOWN;
    }

}
