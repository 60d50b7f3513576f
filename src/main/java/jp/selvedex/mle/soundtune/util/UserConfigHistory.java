/*
 * Holds one process-wide slot for the latest UserConfigurationData. record writes it and
 * getLastTime reads it, both through the single INSTANCE.
 */
package jp.selvedex.mle.soundtune.util;

import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.model.UserConfigurationData;

/**
 * Keeps the user configuration last handed to a write request, so that the write response can
 * report what was written. Process-wide; null until the first record.
 */
public final class UserConfigHistory {

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final UserConfigHistory INSTANCE = new UserConfigHistory();

    @Nullable
    private UserConfigurationData last = null;

    private UserConfigHistory() {
    }

    public static UserConfigHistory getInstance() {
        return INSTANCE;
    }

    /**
     * A newer record replaces the earlier one.
     */
    public synchronized void record(UserConfigurationData userConfig) {
        // Stores the reference as given; both methods lock on the instance, so a reader sees
        // either the old record or the new one.
        last = userConfig;
    }

    /**
     * The configuration of the latest write request, or null if none was recorded.
     */
    @Nullable
    public synchronized UserConfigurationData getLastTime() {
        return last;
    }
}
