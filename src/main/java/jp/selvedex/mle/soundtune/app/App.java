/*
 * Starts the app's shared parts once per process. The lifecycle tracker is registered first. Every
 * debug logger is then switched by one debuggable-build check. The service client and preferences
 * are initialised before the preference manager is handed the client as its region-change
 * listener. The library, notification channel, USB filters, Remote Config and audio route come
 * next, and binding the client is the very last step. Two static fields outlive any screen and
 * hold the last library queue entry.
 */
package jp.selvedex.mle.soundtune.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import jp.selvedex.mle.soundtune.activity.AspLog;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.analytics.RemoteConfigManager;
import jp.selvedex.mle.soundtune.audio.AudioRouteManager;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.jni.NativeFlags;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.notification.NotificationHelper;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnectionChecker;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.widget.flags.FlagHolder;

/**
 * The application: sets the app's parts going (preferences, loggers, the music library, the
 * notification channel, the USB filters, analytics, Remote Config, the audio route and the
 * service client).
 */
public class App extends Application {

    /** The library list's last queue entry, so a repeated one is not played twice. */
    public static long lastTimestamp = -1L;
    /**
     * Paired with lastTimestamp; -1 in both means no entry has been recorded yet.
     */
    public static int lastPosition = -1;

    /** True until the splash screen has been shown once. */
    private boolean splashPending = true;

    public boolean isSplashPending() {
        return splashPending;
    }

    public void setSplashPending(boolean splashPending) {
        this.splashPending = splashPending;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before anything else so AppState counts every activity started from now on,
        // including the first screen; the instance is shared, so the count covers the whole
        // process.
        registerActivityLifecycleCallbacks(AppState.getInstance());

        // FLAG_DEBUGGABLE is set only in debuggable builds, so each switch below turns logging on
        // there and off in any other build.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger2.setEnabled(debug);
        // Several logger classes share the names Logger2 and DebugLog in different packages, hence
        // the fully qualified names; each keeps its own switch and must be set separately.
        jp.selvedex.mle.soundtune.playlist.Logger2.setEnabled(debug);
        jp.selvedex.mle.soundtune.convert.DebugLog.setEnabled(debug);
        jp.selvedex.mle.soundtune.image.DebugLog.setDebugEnabled(debug);
        jp.selvedex.mle.soundtune.settings.DebugLog.setEnabled(debug);
        AspLog.setDebugEnabled(debug);
        AspMessage.setDebugEnabled(debug);
        Packet.setDebugEnabled(debug);
        NativeFlags.setEnabled(debug);
        FlagHolder.setEnabled(debug);

        AnalyticsReporter.init(this);
        // init returns the client used by the rest of onCreate, so it has to run before the
        // preference manager is given it as a listener and before bind at the end.
        SoundTuneClient client = SoundTuneServiceClient.getInstance().init(this);
        PrefManager prefManager = PrefManager.getInstance().init(this);
        // The cast requires the client returned by init to also implement
        // PrefManager.RegionChangeListener; if it did not, a ClassCastException here would stop
        // startup.
        prefManager.setListener((PrefManager.RegionChangeListener) client);
        prefManager.initialize();
        prefManager.updateVersionInfo();
        // The region's makeup EQ order and unit are set up: later starts reset them only when
        // the region changes, or after a reset of all settings sets the flag again.
        prefManager.setFirstAppLaunched(false);

        MusicLibrary.getInstance().setContext(this);
        NotificationHelper.createNotificationChannel(this);
        UsbConnectionChecker.setAllowedFilters(PresetTables.UsbDeviceLists.usbDeviceInfos,
                PresetTables.UsbDeviceLists.usbVidPids);
        RemoteConfigManager.getInstance().fetchConfig();
        AudioRouteManager.getInstance().init(this);
        // Binding is the last step, after preferences, the library, the USB filters and the audio
        // route have all been initialised.
        client.bind();
    }
}
