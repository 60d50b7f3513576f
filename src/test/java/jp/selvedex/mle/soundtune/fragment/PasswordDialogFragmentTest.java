/*
 * Checks the data lock password dialog against a bank that setup locks with "secret". The host
 * routes the dialog's listener calls straight to the current bank's lock and unlock, so the test
 * can read the result from the bank's locked flag and from whether an error dialog sits under
 * ERROR_TAG. The service client must be initialised before the host is built, because the host
 * reaches the bank only through that singleton.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The data lock password dialog on a locked bank: a wrong password keeps the bank locked and says
 * so, the right one unlocks it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordDialogFragmentTest {

    /**
     * The tag under which the test expects the error dialog in the host's fragment manager after a
     * wrong entry; the same tag is passed to AppDialogs.dismissByTag to close it.
     */
    private static final String ERROR_TAG = "SoundTune[PasswordDialogFragment]";

    /** A host that locks and unlocks the current bank, as the audio tab's activity does. */
    public static class Host extends FragmentActivity implements PasswordDialogFragment.PasswordListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean setPassword(String password) {
            // The bank's own result is returned unchanged, so a refused lock reaches the dialog as
            // false.
            return SoundTuneServiceClient.getInstance().getCurrentBank().lock(password);
        }

        @Override
        public boolean verifyPassword(String password) {
            // Whether an entry is accepted depends only on unlock: "guess" gives false and
            // "secret" true, given the lock made in setup.
            return SoundTuneServiceClient.getInstance().getCurrentBank().unlock(password);
        }
    }

    private Host host;

    @Before
    public void lockTheCurrentBank() {
        // The client must be bound to the application before getCurrentBank can be read. The
        // asserts end the test early if there is no bank or if lock refuses the password.
        SoundTuneServiceClient.getInstance().init(RuntimeEnvironment.getApplication());
        assertNotNull(SoundTuneServiceClient.getInstance().getCurrentBank());
        assertTrue(SoundTuneServiceClient.getInstance().getCurrentBank().lock("secret"));
        // The host is built only after the lock, so every dialog this test opens acts on a bank
        // already locked with "secret".
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private void enter(String password) {
        // Each entry shows a fresh dialog fragment. Idling runs the pending show transaction so
        // that getLatestDialog finds this dialog rather than an older one.
        new PasswordDialogFragment().show(host.getSupportFragmentManager(), "password");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // The positive button submits the typed text. The second idle runs what the click posted,
        // so any dialog added in response is in the fragment manager before the caller looks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wrongPasswordKeepsTheBankLockedAndRightOneUnlocksIt() {
        enter("guess");
        assertTrue(SoundTuneServiceClient.getInstance().getCurrentBank().getLocked());
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag(ERROR_TAG));

        // The first error dialog is closed and the looper idled before the second entry. Without
        // this, the null check below would find the old dialog instead of proving that the right
        // password added none.
        AppDialogs.dismissByTag(host.getSupportFragmentManager(), ERROR_TAG);
        ShadowLooper.idleMainLooper();
        enter("secret");
        assertFalse(SoundTuneServiceClient.getInstance().getCurrentBank().getLocked());
        assertNull(host.getSupportFragmentManager().findFragmentByTag(ERROR_TAG));
    }
}
