/*
 * Links a ProcessorCore to the app's SoundTuneServiceClient as a USB accessory. connect puts an
 * AccessoryLink in StandInAccessory.link and broadcasts the accessory intent until the client
 * reports an AOA connection, then waits for ACTIVATED. send pushes notices through that same link,
 * and close undoes the connection and takes the service off the session. await is the shared
 * polling loop, and it also runs the main looper. Call connect before send, and call close after
 * each test.
 */
package jp.selvedex.mle.soundtune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.soundtune.asp.AspClient;
import jp.selvedex.mle.soundtune.asp.AspListener;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.standin.processor.AccessoryLink;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * Test helper: the processor stand-in plugged in as the USB accessory of the app's own service.
 * A test class using it runs with {@code @Config(shadows = StandInAccessory.class,
 * instrumentedPackages = "jp.selvedex.mle.soundtune.player")} and calls {@link #close()} after
 * each test.
 */
public final class AttachedProcessor {

    /**
     * Public so that tests can inspect the processor's state; every link this helper makes talks
     * to this one core.
     */
    public final ProcessorCore core = new ProcessorCore();
    private final SoundTuneClient client = SoundTuneServiceClient.getInstance();

    /**
     * Waits for the link's threads, moving the clock on for the requests the app spaces out. Frame
     * animations that never end (the route image, the calibration gears) wait for the clock
     * instead of moving it on, or idling the main looper would never return.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        // 400 rounds, each with 25 ms of looper time and 25 ms of real sleep, so about 10 s of
        // looper time passes before it returns false.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Plugs the stand-in in (the service takes it once it has started) and waits for the handshake. */
    public AttachedProcessor connect() throws InterruptedException {
        return connect("Interface Co.,Ltd.", "ASP");
    }

    /**
     * Plugs the stand-in in as the accessory of the maker and model given (the app takes the
     * accessory's model for the processor's model) and waits for the handshake.
     */
    public AttachedProcessor connect(String manufacturer, String model) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A static field that the shadow reads, so it holds one link at a time; close clears it.
        StandInAccessory.link = new AccessoryLink(core);
        UsbAccessory accessory = new UsbAccessory(manufacturer, model, "stand-in", "1", null, "0001");
        Intent attached = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).setPackage(app.getPackageName());
        if (!await(() -> {
            // The broadcast is sent again each round until the service takes the accessory,
            // because the service takes it only once it has started.
            if (client.getConnectionMode() != ConnectionType.AOA) {
                app.sendBroadcast(attached);
            }
            return client.getConnectionMode() == ConnectionType.AOA;
        })) {
            throw new AssertionError("the accessory was not taken");
        }
        // The handshake with the core is awaited only after the connection mode has become AOA.
        if (!await(() -> client.getConnectionStatus() == ActivationState.ACTIVATED)) {
            throw new AssertionError("no handshake");
        }
        return this;
    }

    /** A change made on the processor itself, told to the app by its status notice. */
    public void send(byte[] notice) throws Exception {
        StandInAccessory.link.send(notice);
    }

    /**
     * Unplugs the stand-in, waiting for the service to store the closed link while this test's app
     * is there (a write left for later would hold the next test's start), and takes the service off
     * the session, which outlives the test's app.
     */
    public void close() throws Exception {
        // Runs only when await has paused the choreographer. Shown dialogs are dismissed, and the
        // looper then runs for 100 ms so their teardown finishes.
        if (ShadowChoreographer.isPaused()) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (StandInAccessory.link != null) {
            StandInAccessory.link.close();
            StandInAccessory.link = null;
            // Up to 200 rounds of 10 ms, about 2 s, waiting for the mode to return to UNKNOWN. If
            // it does not, the loop simply ends.
            for (int i = 0; i < 200 && client.getConnectionMode() != ConnectionType.UNKNOWN; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        // Reads the client's private service field by reflection so that it can be removed as a
        // receiver of the AspClient singleton.
        AspClient.getInstance().removeReceiver((AspListener) ReflectionHelpers.getField(client, "service"));
    }
}
