/*
 * Checks the static converters nested in BandSettings against fixed values: EQ gain to slider
 * progress, the 13-band layout placed on the 31-band grid, crossover frequencies and slopes,
 * filter choices per speaker channel, distances, and per-speaker levels and phase written into a
 * Bank. The converters are called directly, with no screens involved. The speaker test starts from
 * Bank.createInitialBank, so the speaker group and layout decide which positions the arrays
 * address.
 */
package jp.selvedex.mle.soundtune.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.convert.UnitConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount2;
import jp.selvedex.mle.soundtune.model.BandSettings.BandFactory;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.BandSettings.FreqConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.GainConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterFrequency;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterSlope;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions between a bank's values and the controls of the EQ, speaker and time alignment screens. */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsTest {

    /**
     * Gain runs from -12 to 12 dB in 0.1 dB steps, so progress = (gain + 12) × 10: 0 dB is 120, 12
     * dB is 240, and progress 121 is 0.1 dB.
     */
    @Test
    public void eqGainMapsToProgressAtItsEndsAndSteps() {
        assertEquals(0, BandCount2.toProgress(-12f));
        assertEquals(120, BandCount2.toProgress(0f));
        assertEquals(240, BandCount2.toProgress(12f));
        assertEquals(240, BandCount2.getMaxValue());
        assertEquals(0.1f, BandCount2.toGain(121), 0f);
        assertEquals(-12f, BandCount2.toGain(0), 0f);
        // Out of range values are held at the ends.
        assertEquals(0, BandCount2.toProgress(-15f));
        assertEquals(12f, BandCount2.toGain(300), 0f);

        List<BandGain> bands = new ArrayList<>(Arrays.asList(new BandGain(1.04f), new BandGain(-13f), new BandGain(2.36f)));
        // adjust rewrites each band in place: 1.04 rounds to 1.0 and 2.36 to 2.4 on the 0.1 dB
        // step, while -13 is held at -12.
        BandCount2.adjust(bands);
        assertEquals(1.0f, bands.get(0).getGain(), 0f);
        assertEquals(-12f, bands.get(1).getGain(), 0f);
        assertEquals(2.4f, bands.get(2).getGain(), 0f);
    }

    /**
     * The 13 bands sit on every second grid point from index 4 to 28 (4 + 2 × 12 = 28) and carry
     * 100, 110 … 220. Grid 5, between 100 and 110, reads 105. The points outside the 13-band span
     * take the 120 passed in.
     */
    @Test
    public void thirteenBandsArePlacedOnTheThirtyOneBandGrid() {
        int[] values = new int[13];
        for (int i = 0; i < values.length; i++) {
            values[i] = 100 + i * 10;
        }
        int[] grid = BandCount.padValues(values, 120, 120);
        assertEquals(31, grid.length);
        // 50 Hz is the fifth point of the grid and 12.5 kHz the 29th.
        assertEquals(BandCount.B31.getLabels().get(4), BandCount.B13.getLabels().get(0));
        // The last 13-band point maps through toPreviewIndex to the grid point with the same
        // label.
        assertEquals(BandCount.B31.getLabels().get(BandCount.B13.toPreviewIndex(12)), BandCount.B13.getLabels().get(12));
        assertEquals(120, grid[0]);
        assertEquals(100, grid[4]);
        assertEquals(105, grid[5]);
        assertEquals(220, grid[28]);
        assertEquals(120, grid[30]);
        // B31 already fills the grid, so it needs no padding.
        assertFalse(BandCount.B31.needsPadding());
    }

    @Test
    public void crossoverFrequenciesStepThroughTheFilterTable() {
        // The filter table runs from 25 Hz, which is also getMinHz, up to 12.5 kHz.
        assertEquals(25f, FreqConverter.toHz(FilterFrequency.FREQ_25HZ), 0f);
        assertEquals(12500f, FreqConverter.toHz(FilterFrequency.FREQ_12_5KHZ), 0f);
        assertEquals(FreqConverter.getMinHz(), FreqConverter.toHz(FilterFrequency.values()[0]), 0f);
        assertEquals(FilterFrequency.FREQ_31_5HZ, FreqConverter.fromHz(31.5f));
        // 5200 Hz is not in the table and resolves to the 5 kHz entry.
        assertEquals(FilterFrequency.FREQ_5kHZ, FreqConverter.fromHz(5200f));
        // The step above 250 Hz is 1.25 kHz; there is none past the ends, and no frequency for an off point.
        assertEquals(FilterFrequency.FREQ_1_25KHZ, FreqConverter.next(FilterFrequency.FREQ_250HZ));
        assertNull(FreqConverter.next(FilterFrequency.FREQ_12_5KHZ));
        assertNull(FreqConverter.previous(FilterFrequency.FREQ_25HZ));
        assertNull(FreqConverter.fromHz(FreqConverter.getOffValue()));

        assertEquals(0f, GainConverter.toValue(FilterSlope.SLOPE_PASS), 0f);
        assertEquals(36f, GainConverter.toValue(FilterSlope.SLOPE_36DB), 0f);
        // 13 dB is not a slope step and resolves to 12 dB.
        assertEquals(FilterSlope.SLOPE_12DB, GainConverter.fromValue(13f));
        // A negative value gives back the very SLOPE_PASS object, not merely an equal one.
        assertSame(GainConverter.SLOPE_PASS, GainConverter.of(-1f));
    }

    @Test
    public void filterChoicesFollowTheChannel() {
        // The network tweeter's high-pass choices span 1.25 kHz to 12.5 kHz, and none of its
        // high-pass slopes is a pass.
        List<FilterFrequency> tweeter = BandFactory.getFrequencyChoices(SpeakerChannel.NETWORK_HIGH, SpeakerGroup.NETWORK).get(FilterType.HPF);
        assertEquals(FilterFrequency.FREQ_1_25KHZ, tweeter.get(0));
        assertEquals(FilterFrequency.FREQ_12_5KHZ, tweeter.get(tweeter.size() - 1));
        assertFalse(BandFactory.getSlopeChoices(SpeakerChannel.NETWORK_HIGH, SpeakerGroup.NETWORK).get(FilterType.HPF).contains(FilterSlope.SLOPE_PASS));
        // A standard-group subwoofer has an empty high-pass list, and the eleventh entry of its
        // low-pass list is 250 Hz.
        assertEquals(0, BandFactory.getFrequencyChoices(SpeakerChannel.SUBWOOFER, SpeakerGroup.STANDARD).get(FilterType.HPF).size());
        assertEquals(FilterFrequency.FREQ_250HZ, BandFactory.getFrequencyChoices(SpeakerChannel.SUBWOOFER, SpeakerGroup.STANDARD).get(FilterType.LPF).get(10));
    }

    @Test
    public void distancesShowInCentimetresOrInches() {
        // Distances are stored in millimetres: 3500 mm shows as 350 cm, and 254 mm as 10 in, since
        // an inch is 25.4 mm.
        assertEquals(350f, DistanceCalculator.computeDistance(3500, true), 0.001f);
        assertEquals(10f, DistanceCalculator.computeDistance(254, false), 0.001f);
        // The time alignment dialog stores 30.0 in as millimetres; shown again it reads 30.0 in.
        int mm = Math.round(UnitConverter.cmToMm(UnitConverter.inchToCm(300 / 10.0f)));
        assertEquals(300, Math.round(DistanceCalculator.computeDistance(mm, false) * 10));
    }

    @Test
    public void speakerPlacesReadAndWriteTheLayoutsSpeakers() {
        Bank standard = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        DistanceCalculator.setSpeakerDistances(standard, new int[]{1000, 1005, 1500, 1500, 800});
        // In a standard bank, index 0 of the level array is the front left speaker and index 4 the
        // subwoofer.
        DistanceCalculator.setLevels(standard, new int[]{-3, 0, 0, 0, 4});
        assertArrayEquals(new int[]{1000, 1005, 1500, 1500, 800}, DistanceCalculator.getSpeakerDistances(standard));
        assertEquals(-3f, speaker(standard, Speaker.SpeakerPosition.FRONT_L).getLevel(), 0f);
        assertEquals(4f, speaker(standard, Speaker.SpeakerPosition.SW).getLevel(), 0f);

        Bank network = Bank.createInitialBank(null, SpeakerGroup.NETWORK, Bank.BankType.CUSTOM);
        // For the network group the same positions address other speakers: 0 is HIGH_L and 2 is
        // MID_L.
        DistanceCalculator.setLevels(network, new int[]{-5, 0, 2, 0, 0});
        assertEquals(-5f, speaker(network, Speaker.SpeakerPosition.HIGH_L).getLevel(), 0f);
        assertEquals(2f, speaker(network, Speaker.SpeakerPosition.MID_L).getLevel(), 0f);

        // With the subwoofer on the rear output, both rear places stand for it and the edited one wins.
        standard.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_RLSW_RRSW);
        // Still five places, with the last one switched off in this layout.
        assertArrayEquals(new boolean[]{true, true, true, true, false}, DistanceCalculator.getEnabledChannels(standard));
        // Index 3 is the rear right place, so its -6 ends up on REAR_R_SW.
        DistanceCalculator.setLevels(standard, new int[]{-3, 0, 0, -6, 0});
        assertEquals(-6f, speaker(standard, Speaker.SpeakerPosition.REAR_R_SW).getLevel(), 0f);
        assertArrayEquals(new SpeakerPosition[]{SpeakerPosition.RearLeft, SpeakerPosition.RearRight},
                DistanceCalculator.getLevelOptions(standard, true));
        // The phase is read back from REAR_R_SW, the subwoofer's speaker in this layout.
        DistanceCalculator.setPhasePositive(standard, false);
        assertFalse(speaker(standard, Speaker.SpeakerPosition.REAR_R_SW).isPositivePhase());
        assertFalse(DistanceCalculator.isPhasePositive(standard));
    }

    /**
     * Finds a bank's speaker by position; if none matches, the test fails with the position named
     * in the message.
     */
    private static Speaker speaker(Bank bank, Speaker.SpeakerPosition position) {
        for (Speaker speaker : bank.getSpeakers()) {
            if (speaker.getPosition() == position) {
                return speaker;
            }
        }
        throw new AssertionError("no speaker " + position);
    }
}
