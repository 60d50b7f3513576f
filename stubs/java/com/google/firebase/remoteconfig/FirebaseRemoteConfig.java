// Stand-in for Firebase Remote Config: there is no server, so a fetch succeeds with no new values
// and every key answers the library's static default; not the real library.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Keeps the settings last applied. No value ever becomes active (nothing is fetched and the app
 * sets no defaults), so every key answers "" from getString, as the real client does for a key
 * that has no value.
 */
public class FirebaseRemoteConfig {

    /** What getString answers for a key that has no value. */
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            // The settings are only stored here; the real client uses the minimum fetch interval
            // to throttle fetches.
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    /**
     * Succeeds at once. The result is whether the active values changed, which is never the case
     * here since there is no server to bring any.
     */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    @NonNull
    public String getString(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        return DEFAULT_VALUE_FOR_STRING;
    }
}
