/*
 * Describes one speaker channel's crossover: a filter type plus cut-off frequency and slope for
 * the low pass and high pass sides, with per-channel defaults from defaultFor and a full map from
 * buildAll. The type gates the setters: low pass values are taken only for LPF or BPF, high pass
 * values only for HPF or BPF, and anything else logs a warning and keeps the old value, so
 * setFilterType must come first. All four values are parceled whatever the type, as codes that
 * fromValue maps back with fallbacks.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;

import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Crossover filter setting: the filter type plus cut-off frequency and slope
 * of the low pass and the high pass part.
 * 
 */
public class CrossoverFilter implements Parcelable, Serializable
{
    private static final long serialVersionUID = 6784959373527221665L;
    private static final String TAG = "SoundTune["
            + CrossoverFilter.class.getSimpleName() + "]";

    /* config */
    private FilterType filterType = FilterType.UNKNOWN;

    /* config Low Pass Filter */
    private FilterFrequency lpfFrequency = FilterFrequency.FREQ_25HZ;
    private FilterSlope lpfSlope = FilterSlope.SLOPE_12DB;

    /* config High Pass Filter */
    private FilterFrequency hpfFrequency = FilterFrequency.FREQ_25HZ;
    private FilterSlope hpfSlope = FilterSlope.SLOPE_12DB;

    /* Filter Type Definition */
    public static enum FilterType
    {

        /**
         * These numbers go into parcels; UNKNOWN goes out as -1 and comes back as UNKNOWN, as does
         * any number with no match.
         */
        UNKNOWN(-1), HPF(0), BPF(1), LPF(2);

        private final int value;

        private FilterType(int val)
        {
            this.value = val;
        }

        public int getValue()
        {
            return this.value;
        }

        public static FilterType fromValue(int value)
        {
            FilterType result = null;
            for (FilterType l : FilterType.values())
                if (l.getValue() == value)
                {
                    result = l;
                    break;
                }
            return result != null ? result : UNKNOWN;
        }
    }

    /* cut-off frequency definition */
    public static enum FilterFrequency
    {
        /**
         * Codes are explicit and run 0 to 21 without gaps, with FREQ_250HZ at 10 followed directly
         * by FREQ_1_25KHZ at 11; a new constant needs its own unused code.
         */
        FREQ_25HZ(0),
        FREQ_31_5HZ(1),
        FREQ_40HZ(2),
        FREQ_50HZ(3),
        FREQ_63HZ(4),
        FREQ_80HZ(5),
        FREQ_100HZ(6),
        FREQ_125HZ(7),
        FREQ_160HZ(8),
        FREQ_200HZ(9),
        FREQ_250HZ(10),
        FREQ_1_25KHZ(11),
        FREQ_1_6KHZ(12),
        FREQ_2KHZ(13),
        FREQ_2_5KHZ(14),
        FREQ_3_15KHZ(15),
        FREQ_4KHZ(16),
        FREQ_5kHZ(17),
        FREQ_6_3KHZ(18),
        FREQ_8KHZ(19),
        FREQ_10KHZ(20),
        FREQ_12_5KHZ(21);

        private final int value;

        private FilterFrequency(int val)
        {
            this.value = val;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * An unmatched code, for example 30, falls back to FREQ_25HZ rather than null.
         */
        public static FilterFrequency fromValue(int value)
        {
            FilterFrequency result = null;
            for (FilterFrequency l : FilterFrequency.values())
                if (l.getValue() == value)
                {
                    result = l;
                    break;
                }
            return result != null ? result : FREQ_25HZ;
        }
    };

    public static enum FilterSlope
    {
        SLOPE_PASS(0),
        SLOPE_6DB(1),
        SLOPE_12DB(2),
        SLOPE_18DB(3),
        SLOPE_24DB(4),
        SLOPE_30DB(5),
        SLOPE_36DB(6);

        private final int value;

        private FilterSlope(int val)
        {
            this.value = val;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Unmatched codes fall back to SLOPE_12DB, not to SLOPE_PASS, which holds code 0.
         */
        public static FilterSlope fromValue(int value)
        {
            FilterSlope result = null;
            for (FilterSlope l : FilterSlope.values())
                if (l.getValue() == value)
                {
                    result = l;
                    break;
                }
            return result != null ? result : SLOPE_12DB;
        }
    };

    public CrossoverFilter()
    {
    }

    /* accessor */
    public void setFilterType(FilterType filtertype)
    {
        this.filterType = filtertype;
    }

    public FilterType getFilterType()
    {
        return this.filterType;
    }

    /**
     * Stores the value only when the type is LPF or BPF; with UNKNOWN or HPF it logs a warning and
     * the previous frequency stays.
     */
    public void setLpfFrequency(FilterFrequency freq)
    {
        /*
         * WARNING must be configure filterType before setting value, check the
         * filterType.
         */
        if (filterType == FilterType.UNKNOWN)
        {
            Logger2.warn(TAG, "cutOffFreqLPF() configure Type before setting value!");
        }
        else
        {
            switch (filterType)
            {
            case LPF:
            case BPF:
                lpfFrequency = freq;
                break;
            default:
                Logger2.warn(TAG, "cutOffFreqLPF() wrong Type! -> "
                        + filterType);
                break;
            }
        }
    }

    public FilterFrequency getLpfFrequency()
    {
        return this.lpfFrequency;
    }

    /**
     * Same gate as setLpfFrequency: only LPF or BPF store the slope.
     */
    public void setLpfSlope(FilterSlope slope)
    {
        /*
         * WARNING must be configure filterType before setting value, check the
         * filterType.
         */
        if (filterType == FilterType.UNKNOWN)
        {
            Logger2.warn(TAG, "slopeLPF() configure Type before setting value!");
        }
        else
        {
            switch (filterType)
            {
            case LPF:
            case BPF:
                lpfSlope = slope;
                break;
            default:
                Logger2.warn(TAG, "slopeLPF() wrong Type! -> " + filterType);
                break;
            }
        }
    }

    public FilterSlope getLpfSlope()
    {
        return this.lpfSlope;
    }

    /**
     * Stores the value only for HPF or BPF; an LPF or UNKNOWN filter logs a warning and keeps its
     * frequency.
     */
    public void setHpfFrequency(FilterFrequency freq)
    {
        /*
         * WARNING must be configure filterType before setting value, check the
         * filterType.
         */
        if (filterType == FilterType.UNKNOWN)
        {
            Logger2.warn(TAG, "cutOffFreqHPF() configure Type before setting value!");
        }
        else
        {
            switch (filterType)
            {
            case HPF:
            case BPF:
                hpfFrequency = freq;
                break;
            default:
                Logger2.warn(TAG, "cutOffFreqHPF() wrong Type! -> "
                        + filterType);
                break;
            }
        }
    };

    public FilterFrequency getHpfFrequency()
    {
        return this.hpfFrequency;
    }

    /**
     * Same gate as setHpfFrequency: only HPF or BPF store the slope.
     */
    public void setHpfSlope(FilterSlope slope)
    {
        /*
         * WARNING must be configure filterType before setting value, check the
         * filterType.
         */
        if (filterType == FilterType.UNKNOWN)
        {
            Logger2.warn(TAG, "slopeHPF() configure Type before setting value!");
        }
        else
        {
            switch (filterType)
            {
            case HPF:
            case BPF:
                hpfSlope = slope;
                break;
            default:
                Logger2.warn(TAG, "slopeHPF() wrong Type! -> " + filterType);
                break;
            }
        }
    }

    public FilterSlope getHpfSlope()
    {
        return this.hpfSlope;
    }

    /**
     * Prints only the sides the type uses: HPF or LPF on one line each, BPF with both on one line
     * and the high pass side first, UNKNOWN as just the word.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Filter: ").append(filterType).append("{").append("\n");

        switch (filterType)
        {
        case HPF:
            sb.append("HPF: ").append(hpfFrequency).append(" ")
                    .append(hpfSlope).append("\n");
            break;

        case BPF:
            sb.append("HPF: ").append(hpfFrequency).append(" ")
                    .append(hpfSlope).append(" ");
            sb.append("LPF: ").append(lpfFrequency).append(" ")
                    .append(lpfSlope).append("\n");
            break;

        case LPF:
            sb.append("LPF: ").append(lpfFrequency).append(" ")
                    .append(lpfSlope).append("\n");
            break;

        case UNKNOWN:
            sb.append("UNKNOWN");
            break;

        default:
            break;
        }
        sb.append("}").append("\n");
        return sb.toString();
    }

    /* Parcelable */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i)
    {
        /* filter */
        dest.writeInt(this.filterType.getValue());
        /* low pass filter */
        dest.writeInt(lpfFrequency.getValue());
        dest.writeInt(lpfSlope.getValue());
        /* high pass filter */
        dest.writeInt(hpfFrequency.getValue());
        dest.writeInt(hpfSlope.getValue());
    }

    /**
     * These defaults are overwritten at once by the reads below, which follow writeToParcel's
     * order: type, low pass frequency and slope, then high pass frequency and slope.
     */
    protected CrossoverFilter(Parcel in)
    {
        /* just initialize */
        lpfFrequency = FilterFrequency.FREQ_25HZ;
        lpfSlope = FilterSlope.SLOPE_12DB;
        hpfFrequency = FilterFrequency.FREQ_25HZ;
        hpfSlope = FilterSlope.SLOPE_12DB;
        /* filter */
        this.filterType = FilterType.fromValue(in.readInt());
        /* low pass filter */
        this.lpfFrequency = FilterFrequency.fromValue(in.readInt());
        this.lpfSlope = FilterSlope.fromValue(in.readInt());
        /* high pass filter */
        this.hpfFrequency = FilterFrequency.fromValue(in.readInt());
        this.hpfSlope = FilterSlope.fromValue(in.readInt());
    }

    public static final Creator<CrossoverFilter> CREATOR = new Creator<CrossoverFilter>()
    {
        @Override
        public CrossoverFilter createFromParcel(Parcel in)
        {
            return new CrossoverFilter(in);
        }

        @Override
        public CrossoverFilter[] newArray(int size)
        {
            return new CrossoverFilter[size];
        }
    };

    /**
     * Sets the channel's own filter type first so that the setters below are accepted. Example:
     * STANDARD_FRONT gets HPF at 100 Hz with SLOPE_PASS, its low pass side left at 25 Hz and 12
     * dB; NETWORK_MID gets BPF with an 80 Hz 12 dB high pass and a 5 kHz SLOPE_PASS low pass.
     * UNKNOWN has no case and returns an UNKNOWN filter with all defaults.
     */
    @NonNull
    public static CrossoverFilter defaultFor(SpeakerChannel speaker) {
        FilterType type = speaker.getFilterType();
        CrossoverFilter filter = new CrossoverFilter();
        filter.setFilterType(type);
        switch (speaker) {
            case STANDARD_FRONT:
            case STANDARD_REAR:
                filter.setHpfFrequency(FilterFrequency.FREQ_100HZ);
                filter.setHpfSlope(FilterSlope.SLOPE_PASS);
                break;
            case NETWORK_MID:
                filter.setHpfFrequency(FilterFrequency.FREQ_80HZ);
                filter.setHpfSlope(FilterSlope.SLOPE_12DB);
                filter.setLpfFrequency(FilterFrequency.FREQ_5kHZ);
                filter.setLpfSlope(FilterSlope.SLOPE_PASS);
                break;
            case NETWORK_HIGH:
                filter.setHpfFrequency(FilterFrequency.FREQ_5kHZ);
                filter.setHpfSlope(FilterSlope.SLOPE_12DB);
                break;
            case STANDARD_REARSW:
            case SUBWOOFER:
                filter.setLpfFrequency(FilterFrequency.FREQ_80HZ);
                filter.setLpfSlope(FilterSlope.SLOPE_18DB);
                break;
        }
        return filter;
    }

    /**
     * Builds one default filter per channel kind in the group; a channel listed twice keeps its
     * first entry, and an empty group gives an empty map.
     */
    public static HashMap<SpeakerChannel, CrossoverFilter> buildAll(SpeakerGroup group) {
        HashMap<SpeakerChannel, CrossoverFilter> map = new HashMap<>();
        for (SpeakerChannel speaker : group.getSpeakerKinds()) {
            if (!map.containsKey(speaker)) {
                map.put(speaker, defaultFor(speaker));
            }
        }
        return map;
    }
}
