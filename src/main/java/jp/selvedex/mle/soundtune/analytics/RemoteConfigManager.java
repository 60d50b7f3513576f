/*
 * Singleton that fetches Firebase Remote Config and copies three string parameters into
 * PrefManager. The instance is built when the class initializes, which sets a minimum fetch
 * interval of one day. fetchConfig is asynchronous and writes the preferences only when
 * fetch-and-activate succeeds; on failure they stay as they were.
 */
package jp.selvedex.mle.soundtune.analytics;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import jp.selvedex.mle.soundtune.preferences.PrefManager;

public final class RemoteConfigManager {

    public static final String TAG = "SoundTune[" + RemoteConfigManager.class.getSimpleName() + "]";

    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private RemoteConfigManager() {
        configure();
    }

    private void configure() {
        // Reassigns the field set by its initializer; getInstance returns the default
        // FirebaseRemoteConfig instance both times.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(24 * 60 * 60)     // 24時間をMin値とする
                .build();
        // Applied asynchronously; the returned Task is not awaited.
        remoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
    }

    private void applySettings() {
        // Reads activated values, so it must run after activation, as the listener in fetchConfig
        // does.
        String force_update_version = remoteConfig.getString("update_android_application_version");
        String disable_logging_areas = remoteConfig.getString("disable_logging_areas");
        String force_update_osversion = remoteConfig.getString("update_android_os_version");

        PrefManager prefManager = PrefManager.getInstance();
        prefManager.setForceUpdateVersion(force_update_version);
        prefManager.setDisableLoggingAreas(disable_logging_areas);
        prefManager.setForceUpdateOsVersion(force_update_osversion);
    }

    public void fetchConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // The Boolean result, whether new values were activated, is ignored, so settings
                // are written again even when nothing changed.
                if (task.isSuccessful()) {
                    applySettings();
                }
            }
        });
    }

    public static RemoteConfigManager getInstance() {
        return instance;
    }
}
