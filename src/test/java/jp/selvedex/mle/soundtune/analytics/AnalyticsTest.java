/*
 * Checks analytics through the log: Logger2 is switched on in each test so the reporter's send
 * lines get written, and sent() looks for a named event in the log Robolectric captures. The first
 * test starts MainActivity_ and then pauses and stops it. The second sets the SIM country against
 * the disable list, then repeats an accessory-open broadcast until the connect event shows up.
 */
package jp.selvedex.mle.soundtune.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Analytics: the app going to and from the background, and a connect, send their events; a country
 * on the remote disable list keeps collection off.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * An entry counts only when its message starts with the send prefix followed by this exact
     * name and a comma, so a longer name that merely begins with this one is not counted; with an
     * empty log the result is false.
     */
    private static boolean sent(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Analytics send Event. [" + event + ",")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theAppGoingToAndFromTheBackgroundIsReported() throws Exception {
        Logger2.setEnabled(true);
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(await(() -> sent("enter_forground")));
        // The start alone must not have sent the background event; it is looked for only after
        // pause and stop.
        assertFalse(sent("enter_background"));
        main.pause().stop();
        assertTrue(await(() -> sent("enter_background")));
    }

    @Test
    public void aConnectIsReportedAndABlockedCountryRefusesCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger2.setEnabled(true);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The list holds "JP" in upper case while the SIM reports "jp", so the refusal that
        // follows shows the country match ignores case.
        PrefManager.getInstance().setDisableLoggingAreas("cn,JP");

        shadowOf(telephony).setSimCountryIso("jp");
        assertFalse(AnalyticsReporter.getInstance().setCollectionEnabled(true));
        // An empty SIM country is refused as well; only "us", which is not on the list, lets
        // collection turn on.
        shadowOf(telephony).setSimCountryIso("");
        assertFalse(AnalyticsReporter.getInstance().setCollectionEnabled(true));
        shadowOf(telephony).setSimCountryIso("us");
        assertTrue(AnalyticsReporter.getInstance().setCollectionEnabled(true));

        // The system tells the app's service that the processor was plugged in as an accessory.
        UsbAccessory accessory = new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001");
        Intent attached = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY")
                .putExtra("accessory", accessory).setPackage(app.getPackageName());
        // The broadcast is sent again each round, with the main looper idled and a 25 ms sleep
        // between rounds, because the service may not take it yet; 400 rounds cap the sleeping at
        // about 10 s before the assertion below decides.
        for (int i = 0; i < 400 && !sent("asp_usb_os_connect"); i++) {
            app.sendBroadcast(attached);
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(sent("asp_usb_os_connect"));
    }
}
