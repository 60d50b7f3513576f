/*
 * Puts AccountFragment inside a host activity and a library fragment that play the parts of the
 * main screen and its library tab, and drives it under Robolectric. setUp resets PrefManager and
 * the click debounce, starts the host, and takes the account fragment and its SettingsFragment out
 * of the nested child fragment managers by tag. Helpers tap settings past the debounce, press
 * buttons of the latest dialog, and plug a processor in or out by broadcast until the service
 * client's connection mode follows. The tests rename the user, open and close the licence page,
 * and run the reset. They also check that a connected processor turns the reset into a refusal,
 * even when it connects after the question is shown.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * The account screen in a host that does for it what the library tab does: the user name, the
 * legal documents and the reset of all settings, with the rule that a connected processor blocks it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    /** The activity side of the library: lends the toolbar. */
    public static class Host extends AppCompatActivity implements LibraryBrowserListener {
        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the AppCompat widgets the screens inflate
            // find their attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
            // commitNow makes the library, and through it the account screen, exist before setup()
            // returns, so setUp can look them up at once.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new Library()).commitNow();
        }

        @Override
        public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
        }

        @Override
        public void onNavigationRequested() {
        }

        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) {
            // Making the toolbar the action bar puts the account screen's menu on it, which the
            // first test's edit menu click needs.
            setSupportActionBar(toolbar);
        }
    }

    /** The library fragment's side: holds the account screen in its child fragment manager. */
    public static class Library extends Fragment implements LibraryBrowserListener {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The library's own container reuses R.id.content. The child fragment manager looks
            // that id up in this fragment's view, not in the activity's.
            FrameLayout content = new FrameLayout(inflater.getContext());
            content.setId(R.id.content);
            return content;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            // The "account" tag is what setUp uses to find this fragment.
            getChildFragmentManager().beginTransaction().replace(R.id.content,
                    AccountFragmentBuilder.builder().withId(R.string.view_title_account).build(), "account").commitNow();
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

    private Host host;
    private AccountFragment account;
    private SettingsFragment settings;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsReporter.init(app);
        PrefManager prefs = PrefManager.getInstance().init(app);
        prefs.initialize();
        prefs.reset();
        // Prefs are reset first, then the EULA is marked agreed. Each test thus starts with the
        // default user name and with an agreement the reset is expected to clear.
        prefs.setEulaAgreed(true);
        // The debounce of the settings' taps keeps its last tap for the process, and each test
        // starts a new clock.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);

        host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment library = host.getSupportFragmentManager().findFragmentById(R.id.content);
        account = (AccountFragment) library.getChildFragmentManager().findFragmentByTag("account");
        // The SettingsFragment is tagged with its class name, inside the account screen's own
        // child fragment manager.
        settings = (SettingsFragment) account.getChildFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    private String userName() {
        return ((TextView) account.requireView().findViewById(R.id.avatarText)).getText().toString();
    }

    /** Taps a settings item as a user does, apart from the last tap. */
    private void tapSetting(int keyId) {
        // Moving the main looper's clock one second on puts this tap clear of the debounce window
        // opened by the tap before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.findPreference(host.getString(keyId)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, the root
     * included, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Casts to the androidx AlertDialog, so the latest dialog must be one built by that class.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A processor plugged in or out as a USB accessory, as the system tells the app's service
     * (which takes such news once it has started).
     */
    private static void plug(boolean in) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UsbAccessory accessory = new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001");
        String action = "jp.selvedex.mle.soundtune.sys.usb.action."
                + (in ? "ACTION_USB_SHOULD_OPEN_ACCESSORY" : "ACTION_USB_SHOULD_CLOSE_ACCESSORY");
        ConnectionType expected = in ? ConnectionType.AOA : ConnectionType.UNKNOWN;
        // Sends the broadcast again until the connection mode matches, at most 400 times with 25
        // ms sleeps (about ten seconds), since the service may not take it at first. The sleep
        // gives other threads time to move on.
        for (int i = 0; i < 400 && SoundTuneServiceClient.getInstance().getConnectionMode() != expected; i++) {
            // Setting the package makes the broadcast explicit to the app itself.
            app.sendBroadcast(new Intent(action).putExtra("accessory", accessory).setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // Fails the test if the mode never changed within the tries.
        assertEquals(expected, SoundTuneServiceClient.getInstance().getConnectionMode());
    }

    private int shownMessageTitle() {
        FragmentManager fm = account.getChildFragmentManager();
        AppDialogs.MessageDialogFragment dialog = (AppDialogs.MessageDialogFragment)
                fm.findFragmentByTag(AppDialogs.MessageDialogFragment.class.getName());
        // The dialog keeps its title as a string resource id in its arguments, so the tests
        // compare ids, not text.
        return dialog.requireArguments().getInt("title");
    }

    @Test
    public void theUserRenamesReadsTheLicenceAndResetsAllSettings() {
        // Before any edit, the screen shows the default name from R.string.username.
        assertEquals(host.getString(R.string.username), userName());

        shadowOf(host).clickMenuItem(R.id.menu_account_edit);
        ShadowLooper.idleMainLooper();
        // The edit dialog's text field is found by type rather than by id.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Driver");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Driver", userName());
        assertEquals("Driver", PrefManager.getInstance().getUserName());

        // The licence is read from the assets (the English page for a missing language) and can
        // only be closed here.
        tapSetting(R.string.key_terms_of_service);
        FragmentManager fm = account.getChildFragmentManager();
        LegalDocumentDialogFragment document =
                (LegalDocumentDialogFragment) fm.findFragmentByTag(LegalDocumentDialogFragment.class.getName());
        View page = document.requireView();
        // Robolectric has the WebView record the last URL it was asked to load.
        assertEquals("file:///android_asset/html/EULA/EULA_en.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.agreeButton).getVisibility());
        page.findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag(LegalDocumentDialogFragment.class.getName()));

        tapSetting(R.string.key_reset);
        assertEquals(R.string.alert_title_reset_all_settings, shownMessageTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // A confirmed reset puts the default name back in both the preferences and the screen, and
        // clears the EULA agreement.
        assertEquals(host.getString(R.string.username), PrefManager.getInstance().getUserName());
        assertEquals(host.getString(R.string.username), userName());
        assertFalse(PrefManager.getInstance().isEulaAgreed());
    }

    @Test
    public void resetIsRefusedWhileAProcessorIsConnected() throws InterruptedException {
        // A name set beforehand shows whether a refused reset leaves the preferences alone.
        PrefManager.getInstance().setUserName("Driver");
        plug(true);
        tapSetting(R.string.key_reset);
        assertEquals(R.string.alert_title_cannot_reset_all_settings_while_connection, shownMessageTitle());
        press(DialogInterface.BUTTON_NEGATIVE);

        // A processor connected while the question is open blocks it too.
        plug(false);
        tapSetting(R.string.key_reset);
        assertEquals(R.string.alert_title_reset_all_settings, shownMessageTitle());
        // Connects after the question is shown but before it is answered.
        plug(true);
        press(DialogInterface.BUTTON_POSITIVE);

        // The name and the EULA agreement are unchanged, so the positive answer reset nothing.
        assertEquals("Driver", PrefManager.getInstance().getUserName());
        assertTrue(PrefManager.getInstance().isEulaAgreed());
    }
}
