/*
 * Collects static helpers and enums that convert between a bank's stored values and what the EQ,
 * crossover, speaker and time alignment screens show. Crossover helpers map filter steps to Hz and
 * dB/oct and say which steps each speaker channel offers. DistanceCalculator turns a bank's
 * speakers into arrays indexed by SpeakerPosition ordinal and writes back only the entries that
 * changed. BandCount and BandCount2 handle the band layouts and the gain-to-progress scale. None
 * of them keeps state; each reads or writes the Bank it is given, so the caller owns the order of
 * steps, such as createFilterMap before applyFilters.
 */
package jp.selvedex.mle.soundtune.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterFrequency;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterSlope;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * The settings that the EQ, speaker and time alignment screens edit, and the conversions between
 * a bank's values and the values of the controls that show them.
 * <ul>
 * <li>EQ band gains are -12 to +12 dB in 0.1 dB steps; a control shows them as a progress from 0
 * to 240, where 120 is flat.</li>
 * <li>Crossover frequencies and slopes are the steps of {@link FilterFrequency} and
 * {@link FilterSlope}, shown in Hz and dB/oct.</li>
 * <li>Speaker distances are kept in millimetres and shown in centimetres or inches.</li>
 * </ul>
 */
public final class BandSettings {

    private BandSettings() {
    }

    // -------------------------------------------------------------------------
    // Connection
    // -------------------------------------------------------------------------

    /**
     * Connection state with the sound processor, as the EQ editor sees it.
     */
    public enum ConnectionState {
        Connected,
        InProgress,
        Disconnected
    }

    /**
     * Without a USB connection the processor is disconnected; while the connection has no source
     * mode or source type yet it is still in progress; otherwise it is connected.
     */
    @NonNull
    public static ConnectionState resolveConnectionState(@Nullable ConnectionType connectionMode,
            @Nullable SourceType sourceMode, @Nullable SourceType sourceType) {
        // Checked first, so with no known USB connection the state is Disconnected even when both
        // sources are known.
        if (connectionMode == null || connectionMode == ConnectionType.UNKNOWN) {
            return ConnectionState.Disconnected;
        }
        // Both the source mode and the source type must be known: a USB link with a known mode but
        // an UNKNOWN or null type is still InProgress.
        if (sourceMode == null || sourceMode == SourceType.UNKNOWN
                || sourceType == null || sourceType == SourceType.UNKNOWN) {
            return ConnectionState.InProgress;
        }
        return ConnectionState.Connected;
    }

    // -------------------------------------------------------------------------
    // Speakers and seats
    // -------------------------------------------------------------------------

    /**
     * The five speaker places of the speaker screens, in the order of their per-speaker arrays.
     * In a network layout the front places are the high range speakers and the rear places the
     * mid range speakers; in a layout whose rear output carries the subwoofer, both rear places
     * stand for that subwoofer.
     */
    public enum SpeakerPosition {
        /**
         * The constant order is the index of every per-speaker array in DistanceCalculator, from
         * FrontLeft at 0 to SubWoofer at 4, so reordering it shifts those arrays.
         */
        FrontLeft,
        FrontRight,
        RearLeft,
        RearRight,
        SubWoofer;

        /**
         * Only the subwoofer can still be adjusted while the easy (preset) mode is on.
         */
        public boolean isSelectable() {
            return this == SubWoofer;
        }

        @androidx.annotation.StringRes
        public int getLabelResId(@Nullable SpeakerGroup group) {
            // Any group other than NETWORK, null included, gets the standard front and rear
            // labels; the SubWoofer label never depends on the group.
            switch (this) {
                case FrontLeft:
                case FrontRight:
                    return group == SpeakerGroup.NETWORK ? R.string.high_range : R.string.speaker_front;
                case RearLeft:
                case RearRight:
                    return group == SpeakerGroup.NETWORK ? R.string.mid_range : R.string.speaker_rear;
                default:
                    return R.string.speaker_sub_woofer;
            }
        }

        /**
         * The label of a rear place whose output carries the subwoofer.
         */
        @androidx.annotation.StringRes
        public int getAlternateLabelResId(@Nullable SpeakerGroup group) {
            // Only the rear places change, to the subwoofer label; every other place falls back to
            // getLabelResId, so the front places still follow the group.
            switch (this) {
                case RearLeft:
                case RearRight:
                    return R.string.speaker_sub_woofer;
                default:
                    return getLabelResId(group);
            }
        }
    }

    /**
     * The seats of the car diagram, in the order of its seat state arrays.
     */
    public enum SeatPosition {
        FrontLeft,
        FrontRight,
        Rear
    }

    /**
     * The seats that each listening position covers.
     */
    public enum SpeakerTypes {
        /**
         * The three flags are the FrontLeft, FrontRight and Rear seats in SeatPosition order; for
         * example FRONT_ALL covers both front seats but not the rear.
         */
        FRONT_LEFT(SpeakerSelection.FRONT_LEFT, true, false, false),
        FRONT_RIGHT(SpeakerSelection.FRONT_RIGHT, false, true, false),
        FRONT_ALL(SpeakerSelection.FRONT_ALL, true, true, false),
        REAR_ALL(SpeakerSelection.REAR_ALL, false, false, true),
        ALL_ON(SpeakerSelection.ALL_ON, true, true, true),
        ALL_OFF(SpeakerSelection.ALL_OFF, false, false, false);

        private final SpeakerSelection selection;
        private final boolean[] seats;

        SpeakerTypes(SpeakerSelection selection, boolean frontLeft, boolean frontRight, boolean rear) {
            this.selection = selection;
            this.seats = new boolean[]{frontLeft, frontRight, rear};
        }

        /**
         * An unknown or missing listening position covers no seat.
         */
        @NonNull
        public static SpeakerTypes fromPosition(@Nullable SpeakerSelection position) {
            // Linear search by identity; null, or a selection that no constant lists, falls
            // through to ALL_OFF.
            for (SpeakerTypes type : values()) {
                if (type.selection == position) {
                    return type;
                }
            }
            return ALL_OFF;
        }

        /**
         * One state per {@link SeatPosition}, in its order.
         */
        @NonNull
        public boolean[] getSeatStates() {
            // Returns a clone, so a caller that changes the array cannot change the constant's
            // shared seat flags.
            return seats.clone();
        }
    }

    /**
     * The speaker layouts that can be chosen, per speaker group.
     */
    public static class SpeakerLayouts {

        /**
         * The default layout of each group, in the order of the groups after UNKNOWN.
         */
        @NonNull
        public static SpeakerLayout[] all() {
            // Builds a fresh array on each call, STANDARD first and NETWORK second, each entry
            // taken from defaultLayout.
            return new SpeakerLayout[]{
                    defaultLayout(SpeakerGroup.STANDARD),
                    defaultLayout(SpeakerGroup.NETWORK)
            };
        }

        /**
         * The layouts of the group, in their declaration order.
         */
        @NonNull
        public static SpeakerLayout[] forGroup(@Nullable SpeakerGroup group) {
            // Filters SpeakerLayout.values() by identity on getGroup, keeping declaration order
            // and always skipping UNKNOWN; a group that no layout reports gives an empty array.
            List<SpeakerLayout> layouts = new ArrayList<>();
            for (SpeakerLayout layout : SpeakerLayout.values()) {
                if (layout != SpeakerLayout.UNKNOWN && layout.getGroup() == group) {
                    layouts.add(layout);
                }
            }
            return layouts.toArray(new SpeakerLayout[0]);
        }

        /**
         * The layout that a new bank of the group starts with.
         */
        @NonNull
        public static SpeakerLayout defaultLayout(@Nullable SpeakerGroup group) {
            // Any group other than STANDARD and NETWORK, null included, gets UNKNOWN.
            if (group == SpeakerGroup.STANDARD) {
                return SpeakerLayout.STANDARD_FL_FR_RL_RR_SW;
            } else if (group == SpeakerGroup.NETWORK) {
                return SpeakerLayout.NETWORK_HL_HR_ML_MR_SW;
            }
            return SpeakerLayout.UNKNOWN;
        }
    }

    // -------------------------------------------------------------------------
    // Crossover frequencies and slopes
    // -------------------------------------------------------------------------

    /**
     * The cut-off frequencies, in Hz, one per {@link FilterFrequency} step.
     */
    public enum FreqConverter {
        /**
         * The constants rise in Hz, and next, previous, getMinHz and getMaxHz rely on that order;
         * the list jumps from 250 Hz straight to 1.25 kHz.
         */
        FREQ_25HZ(FilterFrequency.FREQ_25HZ, 25f),
        FREQ_31_5HZ(FilterFrequency.FREQ_31_5HZ, 31.5f),
        FREQ_40HZ(FilterFrequency.FREQ_40HZ, 40f),
        FREQ_50HZ(FilterFrequency.FREQ_50HZ, 50f),
        FREQ_63HZ(FilterFrequency.FREQ_63HZ, 63f),
        FREQ_80HZ(FilterFrequency.FREQ_80HZ, 80f),
        FREQ_100HZ(FilterFrequency.FREQ_100HZ, 100f),
        FREQ_125HZ(FilterFrequency.FREQ_125HZ, 125f),
        FREQ_160HZ(FilterFrequency.FREQ_160HZ, 160f),
        FREQ_200HZ(FilterFrequency.FREQ_200HZ, 200f),
        FREQ_250HZ(FilterFrequency.FREQ_250HZ, 250f),
        FREQ_1_25KHZ(FilterFrequency.FREQ_1_25KHZ, 1250f),
        FREQ_1_6KHZ(FilterFrequency.FREQ_1_6KHZ, 1600f),
        FREQ_2KHZ(FilterFrequency.FREQ_2KHZ, 2000f),
        FREQ_2_5KHZ(FilterFrequency.FREQ_2_5KHZ, 2500f),
        FREQ_3_15KHZ(FilterFrequency.FREQ_3_15KHZ, 3150f),
        FREQ_4KHZ(FilterFrequency.FREQ_4KHZ, 4000f),
        FREQ_5KHZ(FilterFrequency.FREQ_5kHZ, 5000f),
        FREQ_6_3KHZ(FilterFrequency.FREQ_6_3KHZ, 6300f),
        FREQ_8KHZ(FilterFrequency.FREQ_8KHZ, 8000f),
        FREQ_10KHZ(FilterFrequency.FREQ_10KHZ, 10000f),
        FREQ_12_5KHZ(FilterFrequency.FREQ_12_5KHZ, 12500f);

        /**
         * Marks a cut-off point that is not used; no frequency is negative.
         */
        private static final float OFF_VALUE = -1f;

        private final FilterFrequency frequency;
        private final float hz;

        FreqConverter(FilterFrequency frequency, float hz) {
            this.frequency = frequency;
            this.hz = hz;
        }

        @NonNull
        public static FreqConverter of(@NonNull FilterFrequency frequency) {
            // Linear search; a FilterFrequency with no converter constant throws
            // IllegalArgumentException instead of returning null.
            for (FreqConverter c : values()) {
                if (c.frequency == frequency) {
                    return c;
                }
            }
            throw new IllegalArgumentException("no frequency for " + frequency);
        }

        /**
         * The step nearest to hz.
         */
        @NonNull
        public static FreqConverter of(float hz) {
            // Snaps hz to a step first, so it never throws. Unlike fromHz it gives the off value
            // -1 no special treatment, so -1 returns the 25 Hz step.
            return of(nearest(hz));
        }

        public static float toHz(@NonNull FilterFrequency frequency) {
            return of(frequency).hz;
        }

        /**
         * The step nearest to hz on the logarithmic frequency axis, or null for the off value.
         */
        @Nullable
        public static FilterFrequency fromHz(float hz) {
            // Exact float comparison with -1; any other value, other negatives included, is
            // snapped by nearest.
            if (hz == OFF_VALUE) {
                return null;
            }
            return nearest(hz);
        }

        @NonNull
        private static FilterFrequency nearest(float hz) {
            // Starts at the lowest step with the largest distance, so the first constant always
            // replaces it; the strict less-than below keeps the lower step on an exact tie.
            FreqConverter best = FREQ_25HZ;
            double bestDistance = Double.MAX_VALUE;
            // Clamps hz to at least 1 so the log is defined; zero and negative inputs act as 1 Hz
            // and so give 25 Hz.
            double logHz = Math.log(Math.max(hz, 1f));
            for (FreqConverter c : values()) {
                // Distance is measured between logs, that is by ratio. 35.6 Hz lies above 35.5,
                // the geometric mean of 31.5 and 40, so it snaps to 40 Hz, though it is nearer
                // 31.5 Hz in plain Hz.
                double distance = Math.abs(Math.log(c.hz) - logHz);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = c;
                }
            }
            return best.frequency;
        }

        /**
         * The next higher step, or null above the highest one or for null.
         */
        @Nullable
        public static FilterFrequency next(@Nullable FilterFrequency frequency) {
            if (frequency == null) {
                return null;
            }
            // Steps through the converter order, not the FilterFrequency order: next of FREQ_250HZ
            // is FREQ_1_25KHZ, and next of FREQ_12_5KHZ is null. A step without a converter
            // throws.
            int i = of(frequency).ordinal() + 1;
            return i < values().length ? values()[i].frequency : null;
        }

        /**
         * The next lower step, or null below the lowest one or for null.
         */
        @Nullable
        public static FilterFrequency previous(@Nullable FilterFrequency frequency) {
            if (frequency == null) {
                return null;
            }
            // Mirror of next: previous of FREQ_25HZ is null, and previous of FREQ_1_25KHZ is
            // FREQ_250HZ.
            int i = of(frequency).ordinal() - 1;
            return i >= 0 ? values()[i].frequency : null;
        }

        public static float getOffValue() {
            return OFF_VALUE;
        }

        /**
         * The first and last constants, 25 and 12500 Hz; both follow the constant order.
         */
        public static float getMinHz() {
            return values()[0].hz;
        }

        public static float getMaxHz() {
            return values()[values().length - 1].hz;
        }

        public float getValue() {
            return hz;
        }

        /**
         * Hz below 1 kHz, otherwise kHz with a "k", as in "31.5 Hz" and "1.25k Hz".
         */
        @NonNull
        public String format(@NonNull Context context) {
            // Switches unit at 1000 Hz: 800 gives "800", and 1250 becomes 1.25 and then "1.25k".
            // The string is the argument of the unit_format_hz resource format.
            String number = hz < 1000f ? trim(hz) : trim(hz / 1000f) + "k";
            return String.format(Locale.ENGLISH, context.getString(R.string.unit_format_hz), number);
        }

        private static String trim(float value) {
            // Formats with two decimals in English, so the separator is a dot, then strips
            // trailing zeros and a dangling dot. 31.5 goes from "31.50" to "31.5"; 100 goes from
            // "100.00" to "100." to "100", because the dot stops the regex before the whole-number
            // zeros.
            String s = String.format(Locale.ENGLISH, "%.2f", value);
            s = s.replaceAll("0+$", "");
            return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        }
    }

    /**
     * The filter slopes, in dB per octave, one per {@link FilterSlope} step; a pass filter has
     * slope 0.
     */
    public enum GainConverter {
        /**
         * The constants rise from SLOPE_PASS at 0, and getValues and the tie rule of of(float)
         * rely on that order.
         */
        SLOPE_PASS(FilterSlope.SLOPE_PASS, 0f),
        SLOPE_6DB(FilterSlope.SLOPE_6DB, 6f),
        SLOPE_12DB(FilterSlope.SLOPE_12DB, 12f),
        SLOPE_18DB(FilterSlope.SLOPE_18DB, 18f),
        SLOPE_24DB(FilterSlope.SLOPE_24DB, 24f),
        SLOPE_30DB(FilterSlope.SLOPE_30DB, 30f),
        SLOPE_36DB(FilterSlope.SLOPE_36DB, 36f);

        private final FilterSlope slope;
        private final float dbPerOctave;

        GainConverter(FilterSlope slope, float dbPerOctave) {
            this.slope = slope;
            this.dbPerOctave = dbPerOctave;
        }

        @NonNull
        public static GainConverter of(@NonNull FilterSlope slope) {
            // Linear search; a FilterSlope with no converter throws IllegalArgumentException.
            for (GainConverter c : values()) {
                if (c.slope == slope) {
                    return c;
                }
            }
            throw new IllegalArgumentException("no slope for " + slope);
        }

        /**
         * The step nearest to the slope value; values below 0 give the pass filter and values above
         * 36 the steepest slope.
         */
        @NonNull
        public static GainConverter of(float value) {
            GainConverter best = SLOPE_PASS;
            for (GainConverter c : values()) {
                // The strict less-than keeps the lower step on a tie: 3 is 3 from both 0 and 6 and
                // gives SLOPE_PASS, 9 gives SLOPE_6DB, and -5 or 50 end at SLOPE_PASS or
                // SLOPE_36DB.
                if (Math.abs(c.dbPerOctave - value) < Math.abs(best.dbPerOctave - value)) {
                    best = c;
                }
            }
            return best;
        }

        public static float toValue(@NonNull FilterSlope slope) {
            return of(slope).dbPerOctave;
        }

        @NonNull
        public static FilterSlope fromValue(float value) {
            // Never throws, since of(float) always returns a constant; by the tie rule 15 gives
            // SLOPE_12DB.
            return of(value).slope;
        }

        /**
         * Every slope value, from the pass filter up.
         */
        @NonNull
        public static float[] getValues() {
            // A fresh array each call, in constant order: 0, 6, 12, 18, 24, 30, 36.
            float[] result = new float[values().length];
            for (int i = 0; i < result.length; i++) {
                result[i] = values()[i].dbPerOctave;
            }
            return result;
        }

        public float getValue() {
            return dbPerOctave;
        }

        /**
         * "Through" for the pass filter, otherwise the slope, as in "12dB/oct".
         */
        @NonNull
        public String format(@NonNull Context context) {
            if (this == SLOPE_PASS) {
                return context.getString(R.string.source_through);
            }
            // The cast to int prints slopes without decimals, and the unit_db string goes between
            // the number and "/oct".
            return String.format(Locale.ENGLISH, "%d%s/oct", (int) dbPerOctave, context.getString(R.string.unit_db));
        }
    }

    /**
     * Builds crossover filters and tells which frequencies and slopes each speaker channel offers.
     */
    public static class BandFactory {

        /**
         * The low range steps (25 to 250 Hz) and the high range steps (1.25 to 12.5 kHz).
         */
        private static final List<FilterFrequency> LOW_RANGE =
                steps(FilterFrequency.FREQ_25HZ, FilterFrequency.FREQ_250HZ);
        private static final List<FilterFrequency> HIGH_RANGE =
                steps(FilterFrequency.FREQ_1_25KHZ, FilterFrequency.FREQ_12_5KHZ);

        /**
         * Takes every FilterFrequency whose getValue lies between those of from and to, both ends
         * included, in FilterFrequency declaration order. It runs once, for LOW_RANGE and
         * HIGH_RANGE, and getFrequencyChoices copies those shared lists with addAll, so callers
         * never hold these lists themselves.
         */
        private static List<FilterFrequency> steps(FilterFrequency from, FilterFrequency to) {
            List<FilterFrequency> list = new ArrayList<>();
            for (FilterFrequency f : FilterFrequency.values()) {
                if (f.getValue() >= from.getValue() && f.getValue() <= to.getValue()) {
                    list.add(f);
                }
            }
            return list;
        }

        /**
         * A filter of the type; the frequencies and slopes that the type does not use, and null
         * ones, are left at their defaults.
         */
        @NonNull
        public static CrossoverFilter create(@NonNull FilterType type,
                @Nullable FilterFrequency hpfFrequency, @Nullable FilterSlope hpfSlope,
                @Nullable FilterFrequency lpfFrequency, @Nullable FilterSlope lpfSlope) {
            // Starts from a default CrossoverFilter, so every value skipped below keeps whatever
            // default that constructor sets.
            CrossoverFilter filter = new CrossoverFilter();
            filter.setFilterType(type);
            // BPF takes both the high pass and the low pass values, HPF only the high pass pair
            // and LPF only the low pass pair; an LPF, for example, ignores any hpfFrequency it is
            // given.
            if (type == FilterType.HPF || type == FilterType.BPF) {
                if (hpfFrequency != null) {
                    filter.setHpfFrequency(hpfFrequency);
                }
                if (hpfSlope != null) {
                    filter.setHpfSlope(hpfSlope);
                }
            }
            if (type == FilterType.LPF || type == FilterType.BPF) {
                if (lpfFrequency != null) {
                    filter.setLpfFrequency(lpfFrequency);
                }
                if (lpfSlope != null) {
                    filter.setLpfSlope(lpfSlope);
                }
            }
            return filter;
        }

        /**
         * The bank's filters of the channels that its speaker layout uses.
         */
        @NonNull
        public static Map<SpeakerChannel, CrossoverFilter> getCrossovers(@NonNull Bank bank) {
            Map<SpeakerChannel, CrossoverFilter> map = new ArrayMap<>();
            // Reads only the channels in the layout's getSpeakerKinds, so filters the bank holds
            // for other channels are left out. A channel in the layout with no filter is left out
            // too, unlike in createFilterMap.
            for (SpeakerChannel channel : bank.getSpeakerLayout().getSpeakerKinds()) {
                CrossoverFilter filter = bank.getFilters().get(channel);
                if (filter != null) {
                    map.put(channel, filter);
                }
            }
            return map;
        }

        /**
         * Copies of the bank's filters of the channels that its layout uses, to edit before
         * {@link #applyFilters}; a channel without a filter gets its default one.
         */
        @NonNull
        public static Map<SpeakerChannel, CrossoverFilter> createFilterMap(@NonNull Bank bank) {
            Map<SpeakerChannel, CrossoverFilter> map = new ArrayMap<>();
            for (SpeakerChannel channel : bank.getSpeakerLayout().getSpeakerKinds()) {
                CrossoverFilter filter = bank.getFilters().get(channel);
                // Copies go through copy, so editing the map does not touch the bank's filters
                // before applyFilters. A channel with no filter gets CrossoverFilter.defaultFor,
                // so every channel in the layout has an entry.
                map.put(channel, filter != null ? copy(filter) : CrossoverFilter.defaultFor(channel));
            }
            return map;
        }

        /**
         * Writes copies of the filters into the bank.
         */
        public static void applyFilters(@NonNull Bank bank, @NonNull Map<SpeakerChannel, CrossoverFilter> filters) {
            // Puts a copy for every entry, channels outside the layout included. Channels absent
            // from the map keep their current filter, and the caller's map stays detached from the
            // bank.
            for (Map.Entry<SpeakerChannel, CrossoverFilter> entry : filters.entrySet()) {
                bank.getFilters().put(entry.getKey(), copy(entry.getValue()));
            }
        }

        private static CrossoverFilter copy(CrossoverFilter filter) {
            // Rebuilds through create, so the copy keeps only the values its type uses: copying an
            // HPF filter sets its low pass frequency and slope back to the defaults.
            return create(filter.getFilterType(), filter.getHpfFrequency(), filter.getHpfSlope(),
                    filter.getLpfFrequency(), filter.getLpfSlope());
        }

        /**
         * The speaker places that a channel drives.
         */
        @NonNull
        public static SpeakerPosition[] getPositions(@Nullable SpeakerChannel channel) {
            // A null channel gives an empty array rather than reaching the switch.
            if (channel == null) {
                return new SpeakerPosition[0];
            }
            switch (channel) {
                case STANDARD_FRONT:
                case NETWORK_HIGH:
                    return new SpeakerPosition[]{SpeakerPosition.FrontLeft, SpeakerPosition.FrontRight};
                case STANDARD_REAR:
                // STANDARD_REARSW still maps to the two rear places, where the speaker screens
                // show a subwoofer carried on the rear output.
                case STANDARD_REARSW:
                case NETWORK_MID:
                    return new SpeakerPosition[]{SpeakerPosition.RearLeft, SpeakerPosition.RearRight};
                case SUBWOOFER:
                    return new SpeakerPosition[]{SpeakerPosition.SubWoofer};
                // Any other channel drives no place.
                default:
                    return new SpeakerPosition[0];
            }
        }

        /**
         * The frequencies that the channel's high pass (HPF) and low pass (LPF) offer, each in
         * ascending order, and empty for a pass the channel does not have. Speakers that play down
         * to the bass cut at 25 to 250 Hz, tweeters at 1.25 to 12.5 kHz; a subwoofer's low pass and
         * a mid range speaker's high pass lie in the low range, the mid range's low pass in the high
         * range. The group does not change the ranges.
         */
        @NonNull
        public static ArrayMap<FilterType, List<FilterFrequency>> getFrequencyChoices(
                @Nullable SpeakerChannel channel, @Nullable SpeakerGroup group) {
            // Both lists start empty, so a null channel, or one the switch does not name, gives
            // empty HPF and LPF lists. The map always holds both keys.
            List<FilterFrequency> hpf = new ArrayList<>();
            List<FilterFrequency> lpf = new ArrayList<>();
            if (channel != null) {
                switch (channel) {
                    case STANDARD_FRONT:
                    case STANDARD_REAR:
                        // addAll copies the shared range lists, so a caller that edits a returned
                        // list leaves LOW_RANGE and HIGH_RANGE as they are.
                        hpf.addAll(LOW_RANGE);
                        break;
                    case NETWORK_HIGH:
                        hpf.addAll(HIGH_RANGE);
                        break;
                    case NETWORK_MID:
                        // NETWORK_MID is the only channel with both passes, a band between the low
                        // range and the high range.
                        hpf.addAll(LOW_RANGE);
                        lpf.addAll(HIGH_RANGE);
                        break;
                    case STANDARD_REARSW:
                    // Both subwoofer channels get only a low pass, in the low range.
                    case SUBWOOFER:
                        lpf.addAll(LOW_RANGE);
                        break;
                    default:
                        break;
                }
            }
            ArrayMap<FilterType, List<FilterFrequency>> map = new ArrayMap<>();
            map.put(FilterType.HPF, hpf);
            map.put(FilterType.LPF, lpf);
            return map;
        }

        /**
         * The slopes that the channel's high pass and low pass offer, from the pass filter up, and
         * empty for a pass the channel does not have. A tweeter's high pass cannot be a pass
         * filter, which would send it the whole range.
         */
        @NonNull
        public static ArrayMap<FilterType, List<FilterSlope>> getSlopeChoices(
                @Nullable SpeakerChannel channel, @Nullable SpeakerGroup group) {
            // Slope choices follow the frequency choices, so a pass offers slopes only when it
            // offers frequencies; a SUBWOOFER's HPF slope list, for example, is empty.
            ArrayMap<FilterType, List<FilterFrequency>> freqs = getFrequencyChoices(channel, group);
            ArrayMap<FilterType, List<FilterSlope>> map = new ArrayMap<>();
            for (FilterType type : new FilterType[]{FilterType.HPF, FilterType.LPF}) {
                List<FilterSlope> slopes = new ArrayList<>();
                // freqs.get never returns null here, since getFrequencyChoices always puts both
                // HPF and LPF.
                if (!freqs.get(type).isEmpty()) {
                    // Arrays.asList gives a fixed-size list, so its slopes are copied into the
                    // ArrayList; that lets the remove below work.
                    slopes.addAll(Arrays.asList(FilterSlope.values()));
                    if (channel == SpeakerChannel.NETWORK_HIGH && type == FilterType.HPF) {
                        // Only the NETWORK_HIGH high pass loses SLOPE_PASS, so that list holds one
                        // slope fewer than the others.
                        slopes.remove(FilterSlope.SLOPE_PASS);
                    }
                }
                map.put(type, slopes);
            }
            return map;
        }
    }

    // -------------------------------------------------------------------------
    // Levels, distances and phase of the speakers
    // -------------------------------------------------------------------------

    /**
     * Reads and writes a bank's speaker levels, distances, states and phase as arrays with one
     * entry per {@link SpeakerPosition}, and converts distances for display.
     */
    public static class DistanceCalculator {

        /**
         * The bank speaker that a speaker place stands for in the layout.
         */
        @NonNull
        private static Speaker.SpeakerPosition toSpeakerPosition(@NonNull SpeakerLayout layout,
                @NonNull SpeakerPosition position) {
            // A layout counts as network only when its group is NETWORK; any other group maps to
            // the standard FRONT, REAR and SW speakers.
            boolean network = layout.getGroup() == SpeakerGroup.NETWORK;
            switch (position) {
                case FrontLeft:
                    return network ? Speaker.SpeakerPosition.HIGH_L : Speaker.SpeakerPosition.FRONT_L;
                case FrontRight:
                    return network ? Speaker.SpeakerPosition.HIGH_R : Speaker.SpeakerPosition.FRONT_R;
                case RearLeft:
                    // With the subwoofer on the rear output, both rear places map to REAR_R_SW,
                    // and so does SubWoofer below, so three array entries share one speaker.
                    if (layout.hasRearSwSplit()) {
                        return Speaker.SpeakerPosition.REAR_R_SW;
                    }
                    return network ? Speaker.SpeakerPosition.MID_L : Speaker.SpeakerPosition.REAR_L;
                case RearRight:
                    if (layout.hasRearSwSplit()) {
                        return Speaker.SpeakerPosition.REAR_R_SW;
                    }
                    return network ? Speaker.SpeakerPosition.MID_R : Speaker.SpeakerPosition.REAR_R;
                default:
                    return layout.hasRearSwSplit() ? Speaker.SpeakerPosition.REAR_R_SW : Speaker.SpeakerPosition.SW;
            }
        }

        @Nullable
        private static Speaker findSpeaker(@NonNull Bank bank, @NonNull SpeakerPosition position) {
            // Returns the first of the bank's speakers at the mapped position, or null; the
            // getters below read 0 or false for null, and the setters skip it.
            Speaker.SpeakerPosition target = toSpeakerPosition(bank.getSpeakerLayout(), position);
            for (Speaker speaker : bank.getSpeakers()) {
                if (speaker.getPosition() == target) {
                    return speaker;
                }
            }
            return null;
        }

        /**
         * Which places the bank's layout has. With the subwoofer on the rear output the rear places
         * stand for it and the subwoofer place is not used.
         */
        @NonNull
        public static boolean[] getEnabledChannels(@NonNull Bank bank) {
            SpeakerLayout layout = bank.getSpeakerLayout();
            List<Speaker.SpeakerPosition> present = layout.getSpeakerPositions();
            SpeakerPosition[] positions = SpeakerPosition.values();
            boolean[] enabled = new boolean[positions.length];
            for (int i = 0; i < positions.length; i++) {
                // A place is on when the layout lists its mapped speaker. With the rear split the
                // SubWoofer place is forced off, so only the two rear places stand for REAR_R_SW
                // on screen.
                enabled[i] = present.contains(toSpeakerPosition(layout, positions[i]))
                        && !(layout.hasRearSwSplit() && positions[i] == SpeakerPosition.SubWoofer);
            }
            return enabled;
        }

        /**
         * The places that can be edited; in the easy mode only the subwoofer's, which are the rear
         * places when the rear output carries it.
         */
        @NonNull
        public static SpeakerPosition[] getLevelOptions(@NonNull Bank bank, boolean simpleMode) {
            SpeakerLayout layout = bank.getSpeakerLayout();
            // The speaker that the SubWoofer place maps to: SW normally, REAR_R_SW with the rear
            // split.
            Speaker.SpeakerPosition subwoofer = toSpeakerPosition(layout, SpeakerPosition.SubWoofer);
            boolean[] enabled = getEnabledChannels(bank);
            List<SpeakerPosition> options = new ArrayList<>();
            for (SpeakerPosition position : SpeakerPosition.values()) {
                // In easy mode a place passes only when it maps to that subwoofer speaker:
                // normally just SubWoofer; with the rear split RearLeft and RearRight, because
                // SubWoofer is disabled then.
                if (enabled[position.ordinal()]
                        && (!simpleMode || toSpeakerPosition(layout, position) == subwoofer)) {
                    options.add(position);
                }
            }
            return options.toArray(new SpeakerPosition[0]);
        }

        /**
         * The label of each place in the layout, 0 for a place it does not have.
         */
        @NonNull
        public static int[] getTitleIds(@NonNull Bank bank) {
            SpeakerLayout layout = bank.getSpeakerLayout();
            boolean[] enabled = getEnabledChannels(bank);
            SpeakerPosition[] positions = SpeakerPosition.values();
            int[] ids = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                // Disabled places keep the array's 0. With the rear split every enabled place
                // takes its alternate label, so the rear places read as subwoofer.
                if (enabled[i]) {
                    ids[i] = layout.hasRearSwSplit()
                            ? positions[i].getAlternateLabelResId(layout.getGroup())
                            : positions[i].getLabelResId(layout.getGroup());
                }
            }
            return ids;
        }

        /**
         * The speaker levels in whole dB; 0 for a place without a speaker.
         */
        @NonNull
        public static int[] getLevels(@NonNull Bank bank) {
            SpeakerPosition[] positions = SpeakerPosition.values();
            int[] levels = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                // Math.round gives whole dB with halves rounded up: 2.5 reads as 3, and -2.5 as
                // -2.
                levels[i] = speaker != null ? Math.round(speaker.getLevel()) : 0;
            }
            return levels;
        }

        /**
         * Writes the levels that differ from the bank's, so of two places that stand for one
         * speaker the edited one wins.
         */
        public static void setLevels(@NonNull Bank bank, @NonNull int[] levels) {
            // Compares against a reading taken before any write. When RearLeft and RearRight share
            // REAR_R_SW, only a changed entry is written; if both changed, the later place in the
            // loop wins.
            int[] current = getLevels(bank);
            SpeakerPosition[] positions = SpeakerPosition.values();
            // Stops at the shorter of the place count and the array, so a short array leaves the
            // later places as they are. An entry equal to the rounded reading is not written, so a
            // level of 2.4 that reads as 2 stays 2.4.
            for (int i = 0; i < positions.length && i < levels.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                if (speaker != null && levels[i] != current[i]) {
                    speaker.setLevel(levels[i]);
                }
            }
        }

        /**
         * The speaker distances in millimetres; 0 for a place without a speaker.
         */
        @NonNull
        public static int[] getSpeakerDistances(@NonNull Bank bank) {
            SpeakerPosition[] positions = SpeakerPosition.values();
            int[] distances = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                // Centimetres times ten, rounded: 12.34 cm reads as 123 mm.
                distances[i] = speaker != null ? Math.round(speaker.getTimeAlignmentCm() * 10f) : 0;
            }
            return distances;
        }

        /**
         * Writes the distances, in millimetres, that differ from the bank's.
         */
        public static void setSpeakerDistances(@NonNull Bank bank, @NonNull int[] distances) {
            int[] current = getSpeakerDistances(bank);
            SpeakerPosition[] positions = SpeakerPosition.values();
            // Only changed entries are written, as distances / 10 in cm, so 123 mm becomes 12.3
            // cm. An untouched speaker keeps its finer stored value, such as 12.34 cm.
            for (int i = 0; i < positions.length && i < distances.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                if (speaker != null && distances[i] != current[i]) {
                    speaker.setTimeAlignmentCm(distances[i] / 10f);
                }
            }
        }

        /**
         * Whether each place's speaker is on; false for a place without a speaker.
         */
        @NonNull
        public static boolean[] getSpeakerStates(@NonNull Bank bank) {
            SpeakerPosition[] positions = SpeakerPosition.values();
            boolean[] states = new boolean[positions.length];
            for (int i = 0; i < positions.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                states[i] = speaker != null && speaker.isOn();
            }
            return states;
        }

        /**
         * Writes the states that differ from the bank's.
         */
        public static void setSpeakerStates(@NonNull Bank bank, @NonNull boolean[] states) {
            // Same rule as setLevels: only states that differ from the reading taken before the
            // loop are written, and a short array stops early.
            boolean[] current = getSpeakerStates(bank);
            SpeakerPosition[] positions = SpeakerPosition.values();
            for (int i = 0; i < positions.length && i < states.length; i++) {
                Speaker speaker = findSpeaker(bank, positions[i]);
                if (speaker != null && states[i] != current[i]) {
                    speaker.setOn(states[i]);
                }
            }
        }

        /**
         * A distance in millimetres in centimetres, or else in inches.
         */
        public static float computeDistance(float distanceMm, boolean centimeters) {
            // Millimetres to centimetres, then inches at 2.54 cm each: 254 mm gives 25.4 cm or 10
            // inches.
            float cm = distanceMm / 10f;
            return centimeters ? cm : cm / 2.54f;
        }

        /**
         * The phase of the subwoofer, which is the speaker on the rear output when that carries it.
         */
        public static boolean isPhasePositive(@NonNull Bank bank) {
            return Speaker.isSubwooferPositivePhase(bank.getSpeakers(), bank.getSpeakerLayout().hasRearSwSplit());
        }

        public static void setPhasePositive(@NonNull Bank bank, boolean positive) {
            // Goes through findSpeaker for the SubWoofer place, so it sets REAR_R_SW with the rear
            // split and SW otherwise; a bank without that speaker is left as it is.
            Speaker speaker = findSpeaker(bank, SpeakerPosition.SubWoofer);
            if (speaker != null) {
                speaker.setPositivePhase(positive);
            }
        }

        /**
         * Only a layout with a subwoofer, on its own output or on the rear one, has a phase to
         * switch.
         */
        public static boolean isPhaseEnabled(@NonNull Bank bank) {
            SpeakerLayout layout = bank.getSpeakerLayout();
            return layout.hasSubwoofer() || layout.hasRearSwSplit();
        }
    }

    // -------------------------------------------------------------------------
    // EQ bands
    // -------------------------------------------------------------------------

    /**
     * The band layouts of the EQ: 13 or 31 bands. A 13-band curve is drawn on the 31-band grid,
     * where its bands fall on every second point from the fifth (50 Hz) to the 29th (12.5 kHz).
     */
    public enum BandCount {
        /**
         * Each constant carries its frequency labels from MultiBandEq, and getLabels returns that
         * same list object.
         */
        B13(13, MultiBandEq.FREQ_LABELS_13),
        B31(31, MultiBandEq.FREQ_LABELS_31);

        /** The band counts of the small and the large layout. */
        public static final int SMALL = 13;
        public static final int LARGE = 31;

        /** Where the first 13-band point lies on the 31-band grid, and the step between points. */
        private static final int GRID_OFFSET = 4;
        /**
         * With GRID_OFFSET 4 and GRID_STEP 2, 13-band band b sits at grid index 4 + 2b, so bands 0
         * to 12 cover indices 4 to 28 of 0 to 30.
         */
        private static final int GRID_STEP = 2;

        private final int bandCount;
        private final List<String> labels;

        BandCount(int bandCount, List<String> labels) {
            this.bandCount = bandCount;
            this.labels = labels;
        }

        /**
         * The layout of a band count; any count other than 31 is the 13-band layout.
         */
        @NonNull
        public static BandCount fromBandCount(int count) {
            // Only exactly 31 gives B31; 0, negatives and any other count, such as 15, give B13.
            return count == LARGE ? B31 : B13;
        }

        public int getBandCount() {
            return bandCount;
        }

        /** The frequency label of each band. */
        @NonNull
        public List<String> getLabels() {
            return labels;
        }

        /** The EQ view has one column per band, none hidden. */
        public boolean isHidden(int column) {
            return false;
        }

        /**
         * Column, position, band index, item index and data index are the same number in both
         * layouts, so these mappings return their argument unchanged.
         */
        public int toPosition(int bandIndex) {
            return bandIndex;
        }

        public int toBandIndex(int column) {
            return column;
        }

        /** Every band of the layout can be shown and edited. */
        public boolean hasLimitedRange() {
            return false;
        }

        /** The band strip of the fine tune view has one item per band. */
        public int getItemCount() {
            return bandCount;
        }

        public int getMinIndex() {
            return 0;
        }

        /**
         * Item indices run from 0 to bandCount - 1, that is 0 to 12 for B13 and 0 to 30 for B31.
         */
        public int getMaxIndex() {
            return bandCount - 1;
        }

        public int toItemIndex(int dataIndex) {
            return dataIndex;
        }

        public int toDataIndex(int itemIndex) {
            return itemIndex;
        }

        /** Whether the preview draws this layout on the 31-band grid. */
        public boolean needsPadding() {
            return this == B13;
        }

        /** Where a band lies on the preview's grid. */
        public int toPreviewIndex(int bandIndex) {
            // Only B13 is spread over the grid, so its band 12 lands at 4 + 12 * 2 = 28; a B31
            // band keeps its own index.
            return needsPadding() ? GRID_OFFSET + bandIndex * GRID_STEP : bandIndex;
        }

        /**
         * Spreads 13 band values over the 31-band grid: the grid points before the first band take
         * lead, those after the last band take trail, and each point between two bands takes their
         * mean. Other counts are left as they are.
         */
        public static void fill(@NonNull List<Integer> values, int lead, int trail) {
            // A list whose size is not exactly 13 is left unchanged, one already padded to 31
            // included, so a second call does nothing.
            if (values.size() != SMALL) {
                return;
            }
            List<Integer> grid = new ArrayList<>();
            for (int i = 0; i < LARGE; i++) {
                // offset runs from -4 to 26. Offsets below 0 take lead and offsets above 24, the
                // last band's offset, take trail, which gives 4 lead points and 2 trail points.
                int offset = i - GRID_OFFSET;
                if (offset < 0) {
                    grid.add(lead);
                } else if (offset > (SMALL - 1) * GRID_STEP) {
                    grid.add(trail);
                } else if (offset % GRID_STEP == 0) {
                    // Even offsets are the bands themselves: offset 0 is band 0 at grid index 4,
                    // and offset 24 is band 12 at index 28.
                    grid.add(values.get(offset / GRID_STEP));
                } else {
                    // Odd offsets sit between band offset / 2 and the next band. Here offsets
                    // reach at most 23, so band + 1 is at most 12. The mean is rounded half up: 3
                    // and 4 give 4, and -3 and -4 give -3.
                    int band = offset / GRID_STEP;
                    grid.add(Math.round((values.get(band) + values.get(band + 1)) / 2f));
                }
            }
            // Rewrites the caller's list in place, so the list must be mutable; it grows from 13
            // to 31 entries.
            values.clear();
            values.addAll(grid);
        }

        /**
         * {@link #fill} for an array.
         */
        @NonNull
        public static int[] padValues(@NonNull int[] values, int lead, int trail) {
            // Boxes the values into an ArrayList that fill can rewrite; an array of any length
            // other than 13 comes back as a copy with the same values.
            List<Integer> list = new ArrayList<>();
            for (int v : values) {
                list.add(v);
            }
            fill(list, lead, trail);
            int[] result = new int[list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i);
            }
            return result;
        }

        /**
         * A progress value as a gain, as in "+1.5dB".
         */
        @NonNull
        public static String getLabel(@NonNull Context context, int progress) {
            // Clamps through BandCount2.toGain and prints one decimal with a sign, then the
            // unit_db string: progress 105 gives -1.5, and 240 gives +12.0.
            return String.format(Locale.ENGLISH, "%+.1f%s", BandCount2.toGain(progress),
                    context.getString(R.string.unit_db));
        }
    }

    /**
     * EQ band gains, -12 to +12 dB in 0.1 dB steps, and their progress values, 0 to 240 with 120
     * for 0 dB.
     */
    public static class BandCount2 {
        private static final int MAX_GAIN_DB = 12;
        private static final int STEPS_PER_DB = 10;
        /**
         * FLAT is 12 * 10 = 120 and MAX_VALUE is 240, so progress counts tenths of a dB up from
         * -12 dB at 0.
         */
        private static final int FLAT = MAX_GAIN_DB * STEPS_PER_DB;
        private static final int MAX_VALUE = FLAT * 2;

        public static int getMaxValue() {
            return MAX_VALUE;
        }

        /**
         * The progress of a gain, rounded to the nearest step and limited to the range.
         */
        public static int toProgress(float gain) {
            // Rounds to the nearest tenth before clamping: 1.5 dB gives 120 + 15 = 135, and -13 dB
            // gives -10, which is clamped to 0.
            int progress = FLAT + Math.round(gain * STEPS_PER_DB);
            return Math.max(0, Math.min(MAX_VALUE, progress));
        }

        /**
         * The gain of a progress, limited to the range.
         */
        public static float toGain(int progress) {
            // Clamps first, so out-of-range progress maps to the limits: 135 gives 1.5 dB, 300
            // gives 12.0 dB, and -5 gives -12.0 dB.
            int p = Math.max(0, Math.min(MAX_VALUE, progress));
            return (p - FLAT) / (float) STEPS_PER_DB;
        }

        /**
         * Puts every gain on a step within the range.
         */
        public static void adjust(@NonNull List<MultiBandEq.BandGain> bands) {
            for (MultiBandEq.BandGain band : bands) {
                // The round trip snaps each gain in place: 3.14 dB becomes progress 151 and then
                // 3.1 dB, and 20 dB becomes 12 dB.
                band.setGain(toGain(toProgress(band.getGain())));
            }
        }

        /**
         * {@link #adjust(List)} for every bank of the EQ.
         */
        public static void adjust(@NonNull MultiBandEq eq) {
            // Changes every band list of every bank in the EQ's bank map, through setGain on each
            // band.
            for (List<MultiBandEq.BandGain> bands : eq.getBankMap().values()) {
                adjust(bands);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Banks
    // -------------------------------------------------------------------------

    /**
     * Shows whether a bank is in sync with the sound processor.
     */
    public static class SyncStatusHelper {

        public enum SyncState {
            /** The processor's own bank. */
            PROCESSOR,
            SYNCED,
            UNSYNCED
        }

        /**
         * Cyan while the processor is connected and the bank matches it (the processor's own bank
         * always does), otherwise grey.
         */
        @androidx.annotation.ColorRes
        public static int getStatusColor(@Nullable Bank.BankType type, boolean synced, boolean aspConnected) {
            // A PROCESSOR bank counts as matching even when synced is false. Without a processor
            // connection the colour is always the grey one, even for a synced bank.
            boolean matches = synced || type == Bank.BankType.PROCESSOR;
            return aspConnected && matches ? R.color.colorHudCyan : R.color.colorEvenDarker;
        }

        /**
         * Shows the route button for the processor's own bank and the sync button for the others,
         * which can be used while the bank is not in sync, and colours the status symbol.
         */
        @NonNull
        public static SyncState applyStatus(@NonNull Context context, @Nullable Button aspButton,
                @Nullable Button syncButton, @Nullable CompoundButton syncStatus, boolean synced,
                @NonNull Bank bank, int iconColor) {
            SyncState state;
            // The bank type decides first, so a PROCESSOR bank is PROCESSOR whatever synced says.
            if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                state = SyncState.PROCESSOR;
            } else {
                state = synced ? SyncState.SYNCED : SyncState.UNSYNCED;
            }
            // Each view is optional: null views are skipped, and the state is still returned.
            if (aspButton != null) {
                aspButton.setVisibility(state == SyncState.PROCESSOR ? View.VISIBLE : View.GONE);
            }
            if (syncButton != null) {
                syncButton.setVisibility(state == SyncState.PROCESSOR ? View.GONE : View.VISIBLE);
                // The sync button shows for every bank but the processor's and can be pressed only
                // while the bank is UNSYNCED.
                syncButton.setEnabled(state == SyncState.UNSYNCED);
            }
            if (syncStatus != null) {
                syncStatus.setTextColor(iconColor);
                // The status symbol is checked for PROCESSOR and SYNCED and unchecked only for
                // UNSYNCED; its text colour is the iconColor as given.
                syncStatus.setChecked(state != SyncState.UNSYNCED);
            }
            return state;
        }

        /**
         * Tints the item's icon with the colour, or takes the tint off.
         */
        public static void applyMenuItemColor(@NonNull MenuItem item, boolean tinted, int color) {
            Drawable icon = item.getIcon();
            if (icon == null) {
                return;
            }
            // mutate gives the item its own drawable state, so the tint does not carry over to
            // other drawables loaded from the same resource.
            icon = icon.mutate();
            if (tinted) {
                icon.setTint(color);
            } else {
                // A null tint list clears the tint instead of setting a colour.
                icon.setTintList(null);
            }
            item.setIcon(icon);
        }
    }

    public static class BankUtils {

        public static boolean canEdit(@Nullable Bank bank) {
            // A null bank cannot be edited.
            return bank != null && bank.isEditable();
        }

        /**
         * The bank's last update in the device's date and time format, or "-" when it has none.
         */
        @NonNull
        public static String formatTimestamp(@NonNull Context context, @NonNull Bank bank) {
            long timestamp = bank.getTimestamp();
            // Any negative timestamp means the bank has none and shows "-"; zero and up are read
            // as milliseconds since the epoch.
            if (timestamp < 0) {
                return "-";
            }
            Date date = new Date(timestamp);
            // The date part and the time part use the device's date and time formats, joined by
            // one space.
            return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                    + android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
    }

    public static class BandUtils {

        /**
         * Puts the default filters of the bank's speaker group back.
         */
        public static void resetToDefault(@NonNull Bank bank) {
            // Replaces the bank's whole filter map with the one CrossoverFilter.buildAll gives for
            // the layout's group, so all edited filters are lost.
            bank.setFilters(CrossoverFilter.buildAll(bank.getSpeakerLayout().getGroup()));
        }
    }
}
