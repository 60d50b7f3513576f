/*
 * Checks the start-up order in a Robolectric run: the splash fragment over the main screen must
 * run out and be removed before the app starts the first-connection guide for a processor that was
 * already connected. An AttachedProcessor is connected before the main activity exists and is
 * closed after each test. The activity is driven in two stages. Create and start come first, so
 * the splash state can be checked before the screen is resumed. Then resume and visible let the
 * countdown run, and the test waits for the fragment to go.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.InitialConnectionGuideActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;

/**
 * The splash screen over the main screen at the app's start: it runs its countdown and goes, and
 * only then does the service record the processor connected meanwhile, offering the first-connection
 * guide of its model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class SplashScreenTest {

    /**
     * Processor attachment shared by the test and tearDown; each test connects it and tearDown
     * closes it, so no connection carries over into the next test.
     */
    private final AttachedProcessor attached = new AttachedProcessor();

    @After
    public void tearDown() throws Exception {
        attached.close();
    }

    @Test
    public void theSplashEndsAndThenTheProcessorsFirstConnectionGuideIsOffered() throws Exception {
        // Connects with a maker name and the DEQ_1000A_MZ model label before any activity exists,
        // so the processor is already there when the splash begins.
        attached.connect("Pioneer", DeqModel.DEQ_1000A_MZ.getLabel());
        App app = (App) RuntimeEnvironment.getApplication();
        // Drops activities started earlier, so the getNextStartedActivity check at the end sees
        // only what this start-up launched.
        shadowOf(app).clearNextStartedActivities();

        // The splash stands over the main screen, with the car maker's line of the processor; its
        // countdown runs while the screen is in front.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).create().start();
        MainActivity_ main = controller.get();
        // Checked after start but before resume, while the splash is still pending.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewAsp).getVisibility());
        assertTrue(app.isSplashPending());
        // Resume and visible put the screen in front, which the countdown needs in order to run.
        controller.postCreate(null).resume().visible();

        // Uses AttachedProcessor.await to wait until no fragment tagged "splash" remains in the
        // activity's fragment manager.
        assertTrue(await(() -> main.getSupportFragmentManager().findFragmentByTag("splash") == null));
        assertFalse(app.isSplashPending());
        // The guide is expected as the next started activity only once the splash has ended, which
        // shows the connection was recorded after it.
        assertEquals(InitialConnectionGuideActivity_.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
