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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import jp.selvedex.mle.pmg.factoryTaEqCancel.PMGFactroyTaEqCancel;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analyzer.FactoryTaEqController;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SoundTuneService;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * The source calibration wizard on the service, with the processor attached as a USB device (OTG)
 * to the engine's stand-in: the steps to a stored calibration, and the ways it stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SourceCalibrationWizardTest.OtgConnection.class)
public class SourceCalibrationWizardTest {

    /** A device connection as the kernel gives one: a descriptor and the raw USB descriptors. */
    @Implements(UsbDeviceConnection.class)
    public static class OtgConnection {
        @Implementation
        protected int getFileDescriptor() {
            return 7;
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            return new byte[]{18, 1, 0, 2};
        }

        @Implementation
        protected void close() {
        }
    }

    /** The audio settings' host: hands the wizard its toolbar and takes its exit. */
    public static class Host extends AppCompatActivity implements SourceCalibrationFragment.InteractionListener {
        int exits;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SourceCalibrationFragment2.builder().build()).commitNow();
        }

        @Override
        public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
        }

        @Override
        public void onNavigationRequested() {
            exits++;
        }

        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) {
        }
    }

    private SoundTuneService service;
    private SoundTuneClient client;
    private ActivityController<Host> host;

    /** The app's own service, bound at the app's start, once its worker has finished starting. */
    @Before
    public void setUp() {
        // The gear's idle motion runs until the analysis ends; frames wait for the clock instead
        // of moving it on, so idling the main looper doesn't run the clock ahead of the analysis.
        ShadowChoreographer.setPaused(true);
        client = SoundTuneServiceClient.getInstance();
        ShadowLooper.idleMainLooper();
        service = ReflectionHelpers.getField(client, "service");
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE")
                .setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // The app's service ends with the test's app, leaving the ASP session to the next one.
        service.onDestroy();
    }

    /** Waits, the main looper's clock (the dispatcher's timers) keeping up with the wall clock. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Attaches the processor as a USB device and waits for the handshake, in car source. */
    private void attachOverOtg() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A device gives the app the directory of its native libraries; Robolectric leaves it unset.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x1234);
        ReflectionHelpers.setField(device, "mProductId", 0x5678);
        app.sendBroadcast(new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE")
                .putExtra("device", device).setPackage(app.getPackageName()));
        assertTrue("handshake", await(() -> client.getConnectionStatus() == ActivationState.ACTIVATED));
        AtomicInteger modeUpdates = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modeUpdates.incrementAndGet();
            }
        }, new IntentFilter("ACTION_ASP_SOURCE_MODE_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        client.setSourceMode(SourceType.CAR_SOURCE);
        assertTrue(await(() -> modeUpdates.get() > 0));
    }

    private Host open() {
        host = Robolectric.buildActivity(Host.class).setup();
        ShadowLooper.idleMainLooper();
        return host.get();
    }

    private static String title(Host host) {
        return ((TextView) host.findViewById(R.id.titleText)).getText().toString();
    }

    private static String body(Host host) {
        return ((TextView) host.findViewById(R.id.bodyText)).getText().toString();
    }

    /** The page's extra button (its clicks are debounced against the clock). */
    private static void extra(Host host) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.findViewById(R.id.extraButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next text; the new page slides in (config_mediumAnimTime) over the old one. */
    private static void next(Host host) {
        host.findViewById(R.id.nextText).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** From the introduction to the running analysis. */
    private void startAnalysis(Host host) throws InterruptedException {
        next(host);
        next(host);
        assertTrue("prepared", await(() ->
                title(host).equals(host.getString(R.string.sc_analyzer_are_you_ready_title))));
        next(host);
        next(host);
        assertEquals(host.getString(R.string.sc_analyzer_analyzing_title), title(host));
        assertTrue(FactoryTaEqController.getInstance().isInProgress());
    }

    @Test
    public void withoutUsbTheWizardStopsAtTheConnectionPage() {
        Host host = open();
        next(host);
        next(host);

        assertEquals(host.getString(R.string.sc_analyzer_require_u_s_b_connection_title), title(host));
        assertFalse(FactoryTaEqController.getInstance().isInProgress());
    }

    @Test
    public void theCalibrationIsMeasuredStoredAndWrittenToTheProcessor() throws Exception {
        attachOverOtg();
        Host host = open();
        startAnalysis(host);
        assertTrue("analysed", await(() ->
                body(host).equals(host.getString(R.string.sc_analyzer_analyzing_state_completed))));

        next(host);
        extra(host);
        assertTrue("finalized", await(() ->
                body(host).equals(host.getString(R.string.sc_analyzer_finalize_body_completed))));

        Bank bank = client.getCurrentBank();
        assertTrue(bank.getCancel().isAvailable());
        assertTrue(bank.getCancel().isEnabled());
        assertFalse(FactoryTaEqController.getInstance().isInProgress());
        next(host);
        assertEquals(1, host.exits);
    }

    @Test
    public void aCancelledOrFailedAnalysisStoresNothing() throws Exception {
        attachOverOtg();
        Host host = open();
        startAnalysis(host);
        extra(host);
        assertTrue("cancelled", await(() ->
                body(host).equals(host.getString(R.string.sc_analyzer_analyzing_state_cancelled))));

        // Leaving the screen ends the session, and a new one fails in the engine.
        this.host.destroy();
        this.host = null;
        assertFalse(FactoryTaEqController.getInstance().isInProgress());
        Host again = open();
        startAnalysis(again);
        FactoryTaEqController.getInstance().onError(PMGFactroyTaEqCancel.ErrorCode.RECORDING_VOLUME_IS_LOW);
        assertTrue("failed", await(() ->
                body(again).startsWith(again.getString(R.string.app_caution506_body))));
        assertEquals(again.getString(R.string.sc_analyzer_faq),
                ((TextView) again.findViewById(R.id.extraButton)).getText().toString());
        assertFalse(client.getCurrentBank().getCancel().isAvailable());
    }
}
