package jp.selvedex.mle.soundtune.playlist;

import android.util.Log;

/**
 * Debug mode ON /OFF Logging
 *
 */
public final class Logger2 {

    /**
     * Affects debug output only; errors are always logged.
     */
    private static boolean enabled;

    /**
     * Enables or disables the debug logs
     */
    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

}
