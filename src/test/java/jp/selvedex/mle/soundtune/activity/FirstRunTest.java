/*
 * Drives the first-run flow in Robolectric. A fresh MainActivity_ start hands over to
 * PermissionActivity_, whose pages are checked by fragment tag: three agreement documents, the
 * audio-library permission, three optional permissions, then the startup guide, whose button leads
 * back to the main screen. setUp resets the preferences so each test begins as a first run.
 * tearDown restores the static EULA version default that one test raises. The helpers idle the
 * main looper after each start or click, because page swaps and dialog dismissals are posted
 * rather than run at once.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.fragment.GetStartedFragment;
import jp.selvedex.mle.soundtune.fragment.LegalDocumentDialogFragment;
import jp.selvedex.mle.soundtune.fragment.StartupGuideFragment;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

/**
 * The first-run page as the app's start opens it: the agreements, the permissions, the startup
 * guide and "get started" that leads to the main screen, and the version rule that asks for an
 * agreement again.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Captured before any test changes it, because eulaVersionDefault is a static that outlives a
     * single test.
     */
    private final int eulaVersion = PrefManager.eulaVersionDefault;
    /**
     * A listener that ignores the dirty flag it receives, handed to the preferences before reset.
     */
    private final PrefManager.RegionChangeListener regionListener = dirty -> { };

    @Before
    public void setUp() {
        // Analytics and preferences are initialised against the Robolectric application, and reset
        // clears stored answers; the first test depends on this when it asserts isRequired() is
        // true.
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsReporter.init(app);
        PrefManager prefs = PrefManager.getInstance().init(app);
        prefs.initialize();
        prefs.setListener(regionListener);
        prefs.reset();
    }

    @After
    public void tearDown() {
        PrefManager.eulaVersionDefault = eulaVersion;
    }

    /** The app's start as the launcher opens it: on a first run the main screen hands over to the first-run page. */
    private static PermissionActivity launch() {
        // On a first run MainActivity_ starts PermissionActivity_ and finishes itself; the intent
        // it fired is replayed, so the test drives the intent the app built.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return start(next);
    }

    private static PermissionActivity start(Intent intent) {
        ActivityController<PermissionActivity_> controller = Robolectric.buildActivity(PermissionActivity_.class, intent);
        // The theme is applied before setup, so the views created during onCreate get it.
        controller.get().setTheme(R.style.AppTheme);
        // The intent may be null, as in the version test; the page shown is still the first
        // unanswered one.
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static Fragment page(PermissionActivity activity) {
        // Idling first lets a pending fragment transaction commit before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the document of the agreement page shown and answers it. */
    private static void answerDocument(PermissionActivity activity, boolean agree) {
        // On an agreement page the accept button opens the document dialog rather than agreeing;
        // the answer is given in the dialog, found by its class-name tag.
        click(activity.findViewById(R.id.acceptPermissionButton));
        FragmentManager fm = activity.getSupportFragmentManager();
        LegalDocumentDialogFragment document =
                (LegalDocumentDialogFragment) fm.findFragmentByTag(LegalDocumentDialogFragment.class.getName());
        click(document.requireView().findViewById(agree ? R.id.agreeButton : R.id.disagreeButton));
        // Either answer must dismiss the dialog.
        assertNull(fm.findFragmentByTag(LegalDocumentDialogFragment.class.getName()));
    }

    @Test
    public void firstStartLeadsThroughConsentPermissionsAndTheGuideToTheMainScreen() {
        assertTrue(PermissionActivity.isRequired());
        PermissionActivity activity = launch();

        assertEquals("usageNote", page(activity).getTag());
        assertEquals(activity.getString(R.string.title_please_agree_with_usage_note),
                ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        // The decline button is hidden on agreement pages, so refusal is possible only inside the
        // document.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notAcceptPermissionButton).getVisibility());
        // A refused agreement keeps the page.
        answerDocument(activity, false);
        assertEquals("usageNote", page(activity).getTag());
        assertFalse(PrefManager.getInstance().isUsageNoteAgreed());

        // The agreements come in a fixed order: usage note, then EULA, then privacy policy.
        answerDocument(activity, true);
        assertEquals("EULA", page(activity).getTag());
        answerDocument(activity, true);
        assertEquals("privacyPolicy", page(activity).getTag());
        answerDocument(activity, true);
        PrefManager prefs = PrefManager.getInstance();
        assertTrue(prefs.isUsageNoteAgreed() && prefs.isEulaAgreed() && prefs.isPrivacyPolicyAgreed());

        // The music library: the system's answer moves on.
        assertEquals("externalStorage", page(activity).getTag());
        click(activity.findViewById(R.id.acceptPermissionButton));
        // Only READ_MEDIA_AUDIO may be requested here; the assertion pins the exact list.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(requested));
        // No system dialog appears, so the test grants the permission and delivers the result
        // itself with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        activity.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_GRANTED});

        // The optional permissions can be declined.
        for (String type : new String[]{"mic", "phone", "location"}) {
            assertEquals(type, page(activity).getTag());
            click(activity.findViewById(R.id.notAcceptPermissionButton));
        }

        Fragment guide = page(activity);
        assertTrue(guide instanceof StartupGuideFragment);
        ViewPager2 pager = guide.requireView().findViewById(R.id.viewPager);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The get-started fragment exists only while the pager shows index 3; moving to index 2
        // removes it, so the pager returns to 3 before the button inside it is tapped. Passing
        // false makes each switch immediate.
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertNotNull(fm.findFragmentByTag(GetStartedFragment.class.getName()));
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag(GetStartedFragment.class.getName()));
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();

        click(activity.findViewById(R.id.igsGetStartedButton));
        // Get started records the guide as done, which turns isRequired() false and starts the
        // main screen.
        assertTrue(prefs.isStartupGuideDone());
        assertFalse(PermissionActivity.isRequired());
        assertEquals(MainActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second start shows the main screen directly.
        shadowOf(activity).clearNextStartedActivities();
        // With everything answered, a new main screen stays open and starts nothing.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.findViewById(R.id.navigation));
    }

    @Test
    public void anAgreementIsKeptAcrossStartsUntilItsVersionChanges() {
        PermissionActivity activity = start(null);
        answerDocument(activity, true);
        answerDocument(activity, true);
        answerDocument(activity, true);
        PrefManager prefs = PrefManager.getInstance();
        // The guide is marked done so that isRequired() depends only on the agreements.
        prefs.setStartupGuideDone(true);

        // The next start checks the stored versions: the same ones keep the agreements.
        prefs.updateVersionInfo();
        assertFalse(PermissionActivity.isRequired());

        // Raising only the EULA version makes the flow required again while the usage-note
        // agreement survives, so a fresh start opens on the EULA page instead of the usage note.
        PrefManager.eulaVersionDefault = eulaVersion + 1;
        prefs.updateVersionInfo();
        assertTrue(PermissionActivity.isRequired());
        assertTrue(prefs.isUsageNoteAgreed());
        assertEquals("EULA", page(start(null)).getTag());
    }
}
