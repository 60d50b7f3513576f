/*
 * Runs the USB accessory path end to end under Robolectric. The StandInAccessory shadow takes over
 * UsbConnectionPlayer's prepare, open and close, so the player exchanges data with an
 * AccessoryLink built around a ProcessorCore; the player package is listed as instrumented so that
 * the shadow applies to it. The first test starts from the service bound at app start and sends
 * the open-accessory broadcast. The second builds MainActivity_, connects through
 * AttachedProcessor, then detaches and reattaches. Both poll with await for state that changes off
 * the test thread, and the static link must be set before the player opens the accessory.
 */
package jp.selvedex.mle.soundtune.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.player.UsbConnectionPlayer;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.standin.processor.AccessoryLink;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The processor stand-in attached as a USB accessory: the service opens the link, the ASP
 * handshake runs, the main screen is started, and a setter from the client reaches the stand-in
 * and comes back by broadcast. Unplugged and plugged in again, the link opens again.
 *
 * <p>Robolectric's UsbManager gives an accessory a descriptor on a plain file, which cannot carry
 * two directions; the player's accessory open and close are pointed at the stand-in's stream pair
 * instead.</p>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessorLinkTest.StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class ProcessorLinkTest {

    /** Opens the accessory on the stand-in's streams rather than on the descriptor's. */
    @Implements(UsbConnectionPlayer.class)
    public static class StandInAccessory {
        /**
         * Read only when _openAOA runs, so replacing it between unplug and replug gives the
         * reopened accessory a new pair of streams.
         */
        public static AccessoryLink link;

        @RealObject
        private UsbConnectionPlayer player;

        @Implementation
        protected boolean _prepareAOA() {
            // Always reports success; no descriptor is needed because opening uses the link's
            // streams.
            return true;
        }

        @Implementation
        protected PMGPlayer.ResultCode _openAOA() {
            // The result goes both to the caller and into aoaOpened, which is true only for
            // SUCCESS; _closeAOA sets it back to false.
            PMGPlayer.ResultCode result = player.openAccessory(link.getInputStream(), link.getOutputStream());
            ReflectionHelpers.setField(player, "aoaOpened", result == PMGPlayer.ResultCode.SUCCESS);
            return result;
        }

        /** Unplugged: the accessory's streams are let go, as the descriptor's close does. */
        @Implementation
        protected void _closeAOA() {
            player.closeAccessory();
            ReflectionHelpers.setField(player, "aoaOpened", false);
        }
    }

    /**
     * Closed after every test; in the first test a local Intent of the same name hides this field.
     */
    private final AttachedProcessor attached = new AttachedProcessor();

    @After
    public void tearDown() throws Exception {
        attached.close();
    }

    @Test
    public void theHandshakeRunsTheMainScreenOpensAndASetterComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProcessorCore processor = new ProcessorCore();
        StandInAccessory.link = new AccessoryLink(processor);
        ServicePrefManager store = ServicePrefManager.getInstance();

        // The app's own service, bound at the app's start, ignores USB intents until its worker
        // has finished starting.
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        // Idling the main looper delivers the binding; the service's private worker looper is then
        // idled so that its start has finished before the USB broadcast arrives.
        ShadowLooper.idleMainLooper();
        SoundTuneService service = ReflectionHelpers.getField(client, "service");
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();

        UsbAccessory accessory = new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001");
        Intent attached = new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).setPackage(app.getPackageName());
        // setPackage makes the broadcast explicit to this app, and idling the main looper lets the
        // service react: the first activity it starts must be MainActivity_.
        app.sendBroadcast(attached);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), started.getComponent().getClassName());

        // The handshake completes off the main looper, so the status is polled with await instead
        // of idling.
        assertTrue("handshake", await(() -> store.getConnectionStatus() == ActivationState.ACTIVATED));
        assertTrue(client.isBound());

        AtomicInteger modeUpdates = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modeUpdates.incrementAndGet();
            }
        }, new IntentFilter("ACTION_ASP_SOURCE_MODE_UPDATED"), Context.RECEIVER_NOT_EXPORTED);

        // The setter must travel out to the ProcessorCore, in the code SourceMapper gives for the
        // type, and come back both as a broadcast and as the client's value.
        client.setSourceMode(SourceType.SP_OTHER_SOURCE);

        assertTrue(await(() -> processor.getSourceMode() == SourceMapper.toSourceCode(SourceType.SP_OTHER_SOURCE)));
        assertTrue(await(() -> modeUpdates.get() > 0));
        assertEquals(SourceType.SP_OTHER_SOURCE, client.getSourceMode());
        // After the round trip the store holds a sound processor.
        assertNotNull(store.getSoundProcessor());
    }

    @Test
    public void pluggedInAgainTheLinkOpensAgainAndAVolumeSetInTheRouteTabReachesTheProcessor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume before connecting.
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        attached.connect();
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        UsbAccessory accessory = new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001");

        // Unplugged: the system says so, and the accessory's streams end.
        StandInAccessory.link.close();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        assertTrue(await(() -> client.getConnectionMode() == ConnectionType.UNKNOWN
                && client.getConnectionStatus() == ActivationState.DEACTIVATED));

        // Plugged in again with permission given: the system hands the accessory to the launcher activity.
        StandInAccessory.link = new AccessoryLink(attached.core);
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The shadow UsbManager reports the accessory as attached and permitted before newIntent
        // hands it to the running activity.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        main.newIntent(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        assertTrue("handshake", await(() -> client.getConnectionStatus() == ActivationState.ACTIVATED));

        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_route);
        // One second of main-looper time lets the tab switch and its fragment transactions
        // complete before the route fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment tab = main.get().getSupportFragmentManager().findFragmentById(R.id.content);
        // The button sits in a child fragment tagged "route" inside the fragment that fills
        // R.id.content.
        View down = tab.getChildFragmentManager().findFragmentByTag("route").requireView().findViewById(R.id.masterDownButton);
        // Captured before the click; a single press must lower the processor's volume by exactly
        // one.
        int volume = attached.core.getVolume();
        // The link is marked active before the route, and the tab refreshes on the broadcast after.
        assertTrue(await(down::isEnabled));
        down.performClick();
        assertTrue(await(() -> attached.core.getVolume() == volume - 1));
    }
}
