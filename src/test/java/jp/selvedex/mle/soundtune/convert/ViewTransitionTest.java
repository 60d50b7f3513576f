/*
 * Checks that ViewTransition, built over a maxi view with a bounds step from a mini view and an
 * alpha curve, sets translation, scale and alpha from a progress value between 0 and 1. It also
 * checks that a reverse curve runs from 1 down to 0.
 */
package jp.selvedex.mle.soundtune.convert;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player panel's slide: a maxi-player view starts over its mini twin and fades in at the end. */
@RunWith(RobolectricTestRunner.class)
public class ViewTransitionTest {

    @Test
    public void aViewMovesFromItsMiniPlaceToItsOwnAndFadesByItsCurve() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        View mini = new View(root.getContext());
        View maxi = new View(root.getContext());
        root.addView(mini);
        root.addView(maxi);
        // The mini view is 20 px wide at (10, 500) and the maxi view is 80 px wide at (100, 100).
        // So at progress 0 the expected offsets are 10 − 100 = −90 and 500 − 100 = 400, and the
        // scale is 20 / 80 = 0.25.
        mini.layout(10, 500, 30, 520);
        maxi.layout(100, 100, 180, 180);

        ViewTransition transition = new ViewTransition(maxi)
                .withBounds(new ViewTransition.ViewBoundsTransition(mini, maxi, root))
                .withCurve(new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Normal, 0.2f));

        transition.update(0f);
        assertEquals(-90f, maxi.getTranslationX(), 0.01f);
        assertEquals(400f, maxi.getTranslationY(), 0.01f);
        assertEquals(0.25f, maxi.getScaleX(), 0.01f);
        assertEquals(0f, maxi.getAlpha(), 0.01f);

        // The expected 0.5 fits a fade held back to the last 0.2 of progress: (0.9 − 0.8) / 0.2 =
        // 0.5.
        transition.update(0.9f);
        assertEquals(0.5f, maxi.getAlpha(), 0.01f);

        transition.update(1f);
        assertEquals(0f, maxi.getTranslationX(), 0.01f);
        assertEquals(0f, maxi.getTranslationY(), 0.01f);
        assertEquals(1f, maxi.getScaleY(), 0.01f);
        assertEquals(1f, maxi.getAlpha(), 0.01f);

        // With 0.5 the reverse curve is already at 0 by progress 0.6, so it ends well before
        // progress 1.
        ViewTransition.TransitionCurve reverse =
                new ViewTransition.TransitionCurve(ViewTransition.TransitionCurve.CurveType.Reverse, 0.5f);
        assertEquals(1f, reverse.evaluate(0f), 0.01f);
        assertEquals(0f, reverse.evaluate(0.6f), 0.01f);
    }
}
