/*
 * Runs TimeAlignmentConverter.fillTimeAlignment twice on one preset, once per layout, and checks
 * the slot order left 0, right 0, left 1, right 1, rear centre.
 */
package jp.selvedex.mle.soundtune.service.sync;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

/**
 * The preset time alignment (left/right per channel pair, rear centre) goes to the processor's
 * delay slots of the layout's speakers; a slot the layout has no speaker for keeps its value.
 */
public class TimeAlignmentConverterTest {

    @Test
    public void eachSpeakerGetsItsOwnSidesDelay() {
        // Each field gets its own value, so a delay written to the wrong slot fails the assert.
        TimeAlignmentValue ta = new TimeAlignmentValue();
        ta.setLeft_ch0(1);
        ta.setRight_ch0(2);
        ta.setLeft_ch1(3);
        ta.setRight_ch1(4);
        ta.setRear_center(5);

        int[] network = new int[5];
        TimeAlignmentConverter.fillTimeAlignment(network, ta, SpeakerLayout.NETWORK_HL_HR_ML_MR_SW);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, network);

        // Prefilled with 9 so the slots STANDARD_FL_FR_SW must leave alone, 2 and 3, stand out.
        int[] frontAndSub = {9, 9, 9, 9, 9};
        TimeAlignmentConverter.fillTimeAlignment(frontAndSub, ta, SpeakerLayout.STANDARD_FL_FR_SW);
        assertArrayEquals(new int[]{1, 2, 9, 9, 5}, frontAndSub);
    }
}
