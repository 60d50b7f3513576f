package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * The splash screen shown at the app's start: it runs its countdown and then tells its host, which
 * takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Shows the splash as the main screen does, and removes it when told. */
    public static class Host extends AppCompatActivity implements SplashScreenFragment.ViewUpdateListener {
        int finished;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, SplashScreenFragment.builder().addListener(this), "splash").commitNow();
        }

        @Override
        public void onSplashScreenFinished() {
            finished++;
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentByTag("splash")).commit();
        }
    }

    @Test
    public void theCountdownEndsByTellingTheHost() throws InterruptedException {
        // The app starts with no processor attached.
        assertEquals(ConnectionType.UNKNOWN, SoundTuneServiceClient.getInstance().getConnectionMode());
        // The countdown starts as the screen resumes.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).create().start();
        Host host = controller.get();
        // With no processor there is no car maker's line.
        assertEquals(View.GONE, host.findViewById(R.id.textViewAsp).getVisibility());
        controller.resume().visible();

        long end = System.currentTimeMillis() + 10_000;
        while (host.finished == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, host.finished);
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("splash"));
    }
}
