/*
 * Sends one processor command through the ASP command screen and checks that its reply is shown.
 * StandInAccessory.link is given an AccessoryLink over a ProcessorCore, and tearDown closes it.
 * The app's service is then brought up and sent the open-accessory broadcast. The test waits for
 * the handshake to reach ACTIVATED before building the Host activity around
 * PlaygroundCommAspFragmentViews. It clicks the "Get Version" row's exec button and expects an
 * AlertDialog whose message carries the firmware version.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.service.SoundTuneService;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.standin.processor.AccessoryLink;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The ASP command sender with the processor stand-in attached as the accessory: a command row
 * goes out to the stand-in and its reply is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class CommandSenderTest {

    /**
     * Minimal activity that hosts the command fragment; the LibraryBrowserListener callbacks do
     * nothing, since this test never navigates.
     */
    public static class Host extends AppCompatActivity implements LibraryBrowserListener {
        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompat views look up their
            // attributes from the theme while they are being created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
            // commitNow, not commit, so the fragment's views exist as soon as setup() returns and
            // findViewById in the test can find them.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new PlaygroundCommAspFragmentViews()).commitNow();
        }

        @Override
        public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
        }

        @Override
        public void onNavigationRequested() {
        }

        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) {
        }
    }

    @After
    public void tearDown() throws Exception {
        // The link is a static field set by the test, so it is closed here to stop it leaking into
        // later tests.
        StandInAccessory.link.close();
    }

    /** Waits, the main looper's clock (the dispatcher's timers) keeping up with the wall clock. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms looper time plus 25 ms real sleep, about 10 s in all; the
        // sleep lets the service's own threads make progress between checks.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string, or null;
     * contentEquals also matches styled text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCommandRowReachesTheStandInAndItsReplyIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before the broadcast below, because opening the accessory goes through
        // StandInAccessory and uses this link.
        StandInAccessory.link = new AccessoryLink(new ProcessorCore());
        // The app's own service, bound at the app's start, once its worker has finished starting.
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        // Idling lets the service binding that began at app start reach the client, so its service
        // field is set before the reflection read below.
        ShadowLooper.idleMainLooper();
        SoundTuneService service = ReflectionHelpers.getField(client, "service");
        // The worker looper is idled separately, because it is not the main looper and
        // idleMainLooper does not run its tasks.
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();
        UsbAccessory accessory = new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001");
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).setPackage(app.getPackageName()));
        // The handshake runs across the looper and the link, so it is polled until ACTIVATED or
        // the await times out.
        assertTrue("handshake", await(() -> client.getConnectionStatus() == ActivationState.ACTIVATED));

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The screen is expected to show the state's enum name, here "ACTIVATED".
        assertEquals(ActivationState.ACTIVATED.name(),
                ((TextView) host.findViewById(R.id.connection)).getText().toString());
        host.findViewById(R.id.command_button).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the command button fills the list; the label is then searched for under
        // containerFrameLayout.
        View label = findText(host.findViewById(R.id.containerFrameLayout), "Get Version");
        assertNotNull(label);
        // Walks up until the parent is the RecyclerView, so the view reached is the whole row,
        // which holds its own exec button.
        while (!(label.getParent() instanceof RecyclerView)) {
            label = (View) label.getParent();
        }
        label.findViewById(R.id.playground_commasp_exec_button).performClick();

        // Every reply is shown, the app's own too: the one asked for is among them.
        String version = "version:" + client.getSoundProcessor().getFirmwareVersion();
        // Any shown AlertDialog may match, since other replies also open dialogs.
        assertTrue("reply", await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d instanceof AlertDialog && version.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))));
    }
}
