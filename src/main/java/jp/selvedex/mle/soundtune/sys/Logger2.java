package jp.selvedex.mle.soundtune.sys;

import android.util.Log;

public final class Logger2 {
    /**
     * Starts false, so debug output stays off until setEnabled(true). Errors are always logged.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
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
