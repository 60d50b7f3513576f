/*
 * Runs the source calibration wizard end to end under Robolectric, from the app's start to a
 * stored calibration, a cancelled analysis or a failed one. setUp binds the app's service and
 * drains its worker looper. attachOverOtg then broadcasts a USB device and waits for activation
 * and a source-mode update. open starts the main activity once and clicks the audio menu's first
 * entry, and next and extra click through the pages while moving the main looper's clock. The
 * service, client and activity controller fields are shared by these helpers. tearDown destroys
 * the activity, asks for the device to close and destroys the service, so each test starts from
 * nothing.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.pmg.factoryTaEqCancel.PMGFactoryTaEqCancel;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.analyzer.FactoryTaEqController;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SoundTuneService;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * The source calibration wizard, opened from the audio tab's menu of the app's main screen, with the
 * processor attached as a USB device (OTG) to the engine's stand-in: the steps to a stored
 * calibration, from car source and from the source the processor plays once plugged in, and the
 * ways it stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SourceCalibrationWizardTest.OtgConnection.class)
public class SourceCalibrationWizardTest {

    /** A device connection as the kernel gives one: a descriptor and the raw USB descriptors. */
    @Implements(UsbDeviceConnection.class)
    public static class OtgConnection {
        /**
         * A fixed descriptor, so the code that takes the connection gets the same value in every
         * test.
         */
        @Implementation
        protected int getFileDescriptor() {
            return 7;
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            return new byte[]{18, 1, 0, 2};
        }

        /**
         * Does nothing, so closing the connection in tearDown has no device to release.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * Read from the client by reflection in setUp, and destroyed by hand in tearDown.
     */
    private SoundTuneService service;
    private SoundTuneClient client;
    /**
     * Null until open() first builds the activity; later calls to open() in the same test reuse
     * it.
     */
    private ActivityController<MainActivity_> main;

    /** The app's own service, bound at the app's start, once its worker has finished starting. */
    @Before
    public void setUp() {
        // The gear's idle motion runs until the analysis ends; frames wait for the clock instead
        // of moving it on, so idling the main looper doesn't run the clock ahead of the analysis.
        ShadowChoreographer.setPaused(true);
        // The clock starts again with each test, but the debounce's last click stays from the one before.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        client = SoundTuneServiceClient.getInstance();
        // Lets the bind run on the main looper before the client's private service field is read.
        ShadowLooper.idleMainLooper();
        service = ReflectionHelpers.getField(client, "service");
        // Drains the service's worker, so its start-up tasks finish before any test sends it work.
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();
    }

    @After
    public void tearDown() {
        // Guarded because a test that fails before open() never builds the activity.
        if (main != null) {
            main.destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Sent in every test, including those that never attached a device; setPackage keeps the
        // broadcast inside this app.
        app.sendBroadcast(new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE")
                .setPackage(app.getPackageName()));
        // The broadcast is delivered on the main looper, so it has to run before the service is
        // destroyed.
        ShadowLooper.idleMainLooper();
        // The app's service ends with the test's app, leaving the ASP session to the next one.
        service.onDestroy();
    }

    /** Waits, the main looper's clock (the dispatcher's timers) keeping up with the wall clock. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the clock 25 ms and then sleeps 25 ms of real time, so the background
        // threads can move too. 600 rounds give up after about 15 s of each and return false.
        // Callers wrap it in assertTrue.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Attaches the processor as a USB device and waits for the handshake, in the source given. */
    private void attachOverOtg(SourceType source) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A device gives the app the directory of its native libraries; Robolectric leaves it unset.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        // Created without calling a constructor, so its name and ids are set by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x1234);
        ReflectionHelpers.setField(device, "mProductId", 0x5678);
        app.sendBroadcast(new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE")
                .putExtra("device", device).setPackage(app.getPackageName()));
        // The source mode is changed only after activation, because the client is not yet
        // connected before then.
        assertTrue("handshake", await(() -> client.getConnectionStatus() == ActivationState.ACTIVATED));
        AtomicInteger modeUpdates = new AtomicInteger();
        // Registered before setSourceMode, so an update sent at once can't be missed. Any update
        // counts, whatever mode it reports.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modeUpdates.incrementAndGet();
            }
        }, new IntentFilter("ACTION_ASP_SOURCE_MODE_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        client.setSourceMode(source);
        assertTrue(await(() -> modeUpdates.get() > 0));
    }

    /** The page shown in the audio tab of the main screen. */
    private Fragment audioPage() {
        // Two levels: the activity's content holds the audio tab, and the tab's child content
        // holds either its menu or the wizard.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** The app started as the launcher does; the audio tab's menu opens the wizard. */
    private View open() throws InterruptedException {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity_.class).setup();
            ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
            // One second of clock lets the tab switch's transaction and animations finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        RecyclerView menu = audioPage().requireView().findViewById(R.id.recyclerView);
        // The list binds its rows later than the page appears, so row 0 is awaited before it is
        // clicked.
        assertTrue(await(() -> menu.findViewHolderForAdapterPosition(0) != null));
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Its transaction can wait for the clock while the processor is attached.
        assertTrue("the wizard shows", await(() -> audioPage().getView() != null
                && audioPage().getView().findViewById(R.id.nextText) != null));
        return audioPage().requireView();
    }

    private static String title(View wizard) {
        return ((TextView) wizard.findViewById(R.id.titleText)).getText().toString();
    }

    private static String body(View wizard) {
        return ((TextView) wizard.findViewById(R.id.bodyText)).getText().toString();
    }

    private static String text(View wizard, int id) {
        return wizard.getContext().getString(id);
    }

    /** The page's extra button (its clicks are debounced against the clock). */
    private static void extra(View wizard) {
        // The clock moves a second first, so the debounce doesn't drop a click that comes right
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        wizard.findViewById(R.id.extraButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next text; the new page slides in (config_mediumAnimTime) over the old one. */
    private static void next(View wizard) {
        wizard.findViewById(R.id.nextText).performClick();
        // 500 ms covers the slide, so the next lookup finds the new page's views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** From the introduction to the running analysis. */
    private void startAnalysis(View wizard) throws InterruptedException {
        next(wizard);
        next(wizard);
        // Awaited rather than checked at once, because this page may take more than one next() to
        // come.
        assertTrue("prepared", await(() ->
                title(wizard).equals(text(wizard, R.string.sc_analyzer_are_you_ready_title))));
        next(wizard);
        next(wizard);
        // Checked right after the fourth next(), together with the controller's in-progress flag.
        assertEquals(text(wizard, R.string.sc_analyzer_analyzing_title), title(wizard));
        assertTrue(FactoryTaEqController.getInstance().isInProgress());
    }

    /** From the introduction to the stored calibration, and out of the wizard. */
    private void calibrate() throws InterruptedException {
        View wizard = open();
        startAnalysis(wizard);
        assertTrue("analysed", await(() ->
                body(wizard).equals(text(wizard, R.string.sc_analyzer_analyzing_state_completed))));

        // From the completed analysis to the finalize page; the extra button there stores the
        // result.
        next(wizard);
        extra(wizard);
        assertTrue("finalized", await(() ->
                body(wizard).equals(text(wizard, R.string.sc_analyzer_finalize_body_completed))));

        // A stored calibration shows as a cancel setting on the current bank that is both
        // available and enabled. The connection must also survive writing it.
        Bank bank = client.getCurrentBank();
        assertTrue(bank.getCancel().isAvailable());
        assertTrue(bank.getCancel().isEnabled());
        assertFalse(FactoryTaEqController.getInstance().isInProgress());
        assertEquals(ActivationState.ACTIVATED, client.getConnectionStatus());
        // The last next leaves the wizard and puts the menu back in the tab.
        next(wizard);
        assertTrue(audioPage() instanceof AudioSettingsMenuFragment);
    }

    @Test
    public void withoutUsbTheWizardStopsAtTheConnectionPage() throws Exception {
        // No device is attached, so two pages in, the wizard asks for a USB connection and never
        // starts the analysis.
        View wizard = open();
        next(wizard);
        next(wizard);

        assertEquals(text(wizard, R.string.sc_analyzer_require_u_s_b_connection_title), title(wizard));
        assertFalse(FactoryTaEqController.getInstance().isInProgress());
    }

    @Test
    public void theCalibrationIsMeasuredStoredAndWrittenToTheProcessor() throws Exception {
        attachOverOtg(SourceType.CAR_SOURCE);
        calibrate();
    }

    /** Started from the source the processor plays once plugged in, which is restored at the end. */
    @Test
    public void aCalibrationStartedFromThroughEndsWithTheSourceRestored() throws Exception {
        attachOverOtg(SourceType.THROUGH);
        calibrate();
        // Awaited, because the source is put back after the wizard has already closed.
        assertTrue(await(() -> client.getSourceMode() == SourceType.THROUGH));
    }

    @Test
    public void aCancelledOrFailedAnalysisStoresNothing() throws Exception {
        attachOverOtg(SourceType.CAR_SOURCE);
        View wizard = open();
        startAnalysis(wizard);
        // The extra button during the analysis cancels it.
        extra(wizard);
        assertTrue("cancelled", await(() ->
                body(wizard).equals(text(wizard, R.string.sc_analyzer_analyzing_state_cancelled))));

        // Leaving the screen ends the session, and a new one fails in the engine.
        main.get().onBackPressed();
        assertTrue(await(() -> !FactoryTaEqController.getInstance().isInProgress()));
        // Reuses the same activity, so the wizard opens again from the menu.
        View again = open();
        startAnalysis(again);
        // Reports the engine error straight to the controller's singleton, as the engine itself
        // would.
        FactoryTaEqController.getInstance().onError(PMGFactoryTaEqCancel.ErrorCode.RECORDING_VOLUME_IS_LOW);
        assertTrue("failed", await(() ->
                body(again).startsWith(text(again, R.string.app_caution506_body))));
        assertEquals(text(again, R.string.sc_analyzer_faq),
                ((TextView) again.findViewById(R.id.extraButton)).getText().toString());
        // Neither the cancelled run nor the failed one left a calibration on the bank.
        assertFalse(client.getCurrentBank().getCancel().isAvailable());
    }
}
