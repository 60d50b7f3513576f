/*
 * Drives FcmDataManager with RemoteMessage data and opens MainActivity_ under Robolectric to check
 * which alert dialog the main screen shows. A message that comes before the screen exists is held
 * and shown when the screen opens. One that comes while the screen is in front shows after the
 * main looper runs, and neither shows again after a pause and resume. The file also checks that a
 * link alert's action button starts a view intent, and that a forced-update version set in
 * PrefManager before the service starts ends in the APPERR_010 error dialog.
 */
package jp.selvedex.mle.soundtune.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.STService_;

/** Push alerts and the forced-update check, as the main screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    /**
     * Reads the text of the standard message view, the one an AlertDialog puts its message in.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Click handlers may post work, such as a dismiss or an activity start, so the main looper
        // is run before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    private static ActivityController<MainActivity_> openMainScreen() {
        // setup() runs create, start and resume. The idle after it lets work posted during them,
        // such as a pending alert, show before the caller looks for a dialog.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void aPushMessageIsShownOnceOnTheScreenInFront() {
        FcmDataManager fcm = Robolectric.setupService(FcmDataManager.class);
        // In Java source this body holds a backslash followed by n, while the assertion below
        // expects a real line break. So the escape is turned into a line break on the way to the
        // screen.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("dialogType", "1")
                .addData("bodyAppAlert", "Line one\\nLine two").addData("closeButtonString", "0").build());

        ActivityController<MainActivity_> main = openMainScreen();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Line one\nLine two", message(alert));

        alert.dismiss();
        // Clearing the shadow's record means any dialog found after the pause and resume is a new
        // one, so null proves the same alert is not shown twice.
        ShadowDialog.reset();
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // One that comes while the screen is in front shows at once, and once too.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("dialogType", "1")
                .addData("bodyAppAlert", "Now").addData("closeButtonString", "0").build());
        ShadowLooper.idleMainLooper();
        alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Now", message(alert));
        alert.dismiss();
        ShadowDialog.reset();
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theActionButtonOfALinkAlertOpensTheLink() {
        Robolectric.setupService(FcmDataManager.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("dialogType", "2").addData("bodyAppAlert", "New site").addData("closeButtonString", "0")
                .addData("actionButtonString", "1").addData("androidLinkUrl", "https://example.com/news").build());

        Activity main = openMainScreen().get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
        // No package is set, so the system may hand the link to any app that can view it.
        assertNull(view.getPackage());
    }

    @Test
    public void anAppOlderThanTheRequiredVersionIsStoppedWithTheUpdateError() {
        PrefManager.getInstance().setForceUpdateVersion("99.0");
        PrefManager.getInstance().setForceUpdateOsVersion("1");
        // The service is created before the screen opens, and the error is expected on the screen
        // that opens after it.
        Robolectric.buildService(STService_.class).create();

        Activity main = openMainScreen().get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // Only the start is compared, because the message may carry more text after the error's
        // body.
        assertTrue(message(error).startsWith(main.getString(AppErrorCode.APPERR_010.getBodyResId())));
        press(error, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button starts an activity with no package set.
        assertNull(shadowOf(main).getNextStartedActivity().getPackage());
    }
}
