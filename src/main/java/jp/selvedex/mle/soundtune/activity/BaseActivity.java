/*
 * Shared base of the screens. While a screen is started it listens for the service's state
 * broadcasts and passes each action, with its bank-flag extra, to onBroadcastReceived. On resume,
 * once the service client is bound, it attaches itself to the session and shows any pending push
 * alert. After creation it calls onLayoutReady. Subclasses override these two hooks; the receiver
 * is registered in onStart and removed in onStop, so the two must stay paired.
 */
package jp.selvedex.mle.soundtune.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import jp.selvedex.mle.soundtune.firebase.FcmDataManager;
import jp.selvedex.mle.soundtune.fragment.BaseCallback;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * Base of the app's screens: the session with the processor (through the service client), the
 * service's state broadcasts handed to {@link #onBroadcastReceived} while the screen is started,
 * and the toolbar and dialog look-ups that the fragments use.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The service's state broadcasts; the bank flag rides along as the attribute. */
    private static final String[] STATE_ACTIONS = {
            "ACTION_ASP_CONNECTION_STATUS_UPDATED",
            "ACTION_ASP_USB_CONNECTION_MODE_UPDATED",
            "ACTION_ASP_SOURCE_MODE_UPDATED",
            "ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED",
            "ACTION_ASP_MASTER_VOLUME_UPDATED",
            "ACTION_ASP_MASTER_MUTE_STATE_UPDATED",
            "ACTION_ASP_DRIVING_STATE_UPDATED",
            "ACTION_ASP_SOURCE_LEVEL_ADJUSTER_UPDATED",
    };

    /**
     * One client instance shared by every screen, so state set through it outlives any single
     * activity.
     */
    protected final SoundTuneClient aspSession = SoundTuneServiceClient.getInstance();

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reports 0 as its attribute.
            onBroadcastReceived(intent.getAction(), intent.getIntExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 0));
        }
    };

    /** A state broadcast of the service arrived while this screen is started. */
    protected void onBroadcastReceived(String action, int attribute) {
    }

    /** The layout is set and its views bound. */
    protected void onLayoutReady() {
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onStart and after any state restore, so the hook sees a fully
        // created screen.
        onLayoutReady();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String action : STATE_ACTIONS) {
            filter.addAction(action);
        }
        // The export flag is available from API 33; not exported means only this app's own
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The screen in front shows the service's error dialogs and the push alerts: one that a
     * notification opened this screen with, or one that came while no screen was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // whenBound defers the work until the service connection exists; runOnUiThread keeps the
        // dialog work on the main thread whichever thread the callback uses.
        aspSession.whenBound(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A weak reference, so the session does not keep a closed screen alive.
                        aspSession.attachActivity(new WeakReference<Activity>(BaseActivity.this));
                        if (FcmDataManager.hasDialogType(getIntent())) {
                            aspSession.setDialogBundle(FcmDataManager.extractAlertBundle(getIntent()));
                            // Removing the extra stops the same alert from being stored again on
                            // the next resume of this screen.
                            getIntent().removeExtra("dialogType");
                        }
                        showAlert();
                    }
                });
            }
        });
    }

    /** Shows the push alert that is stored, once: it is cleared as it shows. */
    public void showAlert() {
        Bundle alert = aspSession.getDialogBundle();
        if (alert != null) {
            AlertDialog dialog = FcmDataManager.createAlertDialog(alert, BaseActivity.this);
            FcmDataManager.sendEmptyAlert();
            // createAlertDialog can give null; the stored alert is cleared even then, so nothing
            // is shown.
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    protected void onStop() {
        // Must match the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(stateReceiver);
        super.onStop();
    }

    /**
     * Makes the fragment's toolbar this screen's action bar. A null title shows no title (not the
     * activity's label), so a page that shows its own title is not covered by it.
     */
    public void configureToolbar(Toolbar toolbar, String title, boolean hasParent) {
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setDisplayShowTitleEnabled(title != null);
            actionBar.setDisplayHomeAsUpEnabled(hasParent);
        }
    }

    /** The processor plays this app's audio (a genuine source). */
    protected boolean isSourceActive() {
        SourceType source = aspSession.getSourceMode();
        // A null source mode counts as not active.
        return source != null && source.isGenuine();
    }

    @Nullable
    public static BaseCallback findDialogById(@NonNull FragmentManager fm, int id) {
        Fragment fragment = fm.findFragmentById(id);
        // instanceof is false for null, so a missing fragment and a fragment of another type both
        // give null.
        return fragment instanceof BaseCallback ? (BaseCallback) fragment : null;
    }

    @Nullable
    public static BaseCallback findDialogByTag(@NonNull FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment instanceof BaseCallback ? (BaseCallback) fragment : null;
    }
}
