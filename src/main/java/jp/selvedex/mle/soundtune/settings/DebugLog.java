/*
 * Static switch that lets debug messages through to android.util.Log at debug level; nothing is
 * logged until setEnabled(true) is called.
 */
package jp.selvedex.mle.soundtune.settings;

import android.util.Log;

/**
 * Debug functions.
 */
public final class DebugLog {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public method
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Enables logging or not.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Puts log message.
     */
    public static void log(String tag, String message) {
        // When disabled, the caller has still built the message string; it is only dropped here.
        if (enabled) {
            Log.d(tag, message);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private field
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean enabled = false;
}
