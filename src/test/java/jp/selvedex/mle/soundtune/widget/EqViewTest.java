/*
 * One view goes through the steps in order: 31 bands set and read back, a switch to 13, then the
 * refused count 20 last, so the catch can confirm 13 bands remain.
 */
package jp.selvedex.mle.soundtune.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The EQ editor's band view: switching between 13 and 31 bands rebuilds its sliders, and no other
 * band count is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class EqViewTest {

    @Test
    public void bandCountSwitchRebuildsTheSlidersAndRefusesOtherCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EqView view = new EqView(activity, Robolectric.buildAttributeSet().build());

        view.setCoding(31);
        int[] values = new int[31];
        // Values 100 to 130 differ per band, so any misplaced value fails the compare.
        for (int i = 0; i < values.length; i++) {
            values[i] = 100 + i;
        }
        view.setEqValues(values);
        assertArrayEquals(values, view.getEqValues());

        view.setCoding(13);
        assertEquals(13, view.getEqValues().length);

        // fail throws an AssertionError, not a RuntimeException, so it escapes the catch below.
        try {
            view.setCoding(20);
            fail("a band count other than 13 or 31 must be refused");
        } catch (RuntimeException expected) {
            assertEquals(13, view.getEqValues().length);
        }
    }
}
