package jp.selvedex.mle.soundtune.convert;

import android.util.Log;

/**
 * Provides a centralized toggle for enabling or disabling debug logging.
 *
 * <p>This class manages a static flag that controls whether debug log messages
 * should be emitted. It also includes a simple utility method for conditionally
 * printing debug messages using {@link Log#d}.
 *
 * <p>All methods are static.
 */
public final class DebugLog {

    /** Whether debug logging is currently enabled. */
    private static boolean sDebugLogEnabled = false;

    /**
     * Enables or disables debug logging.
     *
     * @param enabled true to enable debug logging; false to disable it
     */
    public static void setEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }

    /**
     * Returns whether debug logging is currently enabled.
     *
     * @return true if debug logging is enabled; false otherwise
     */
    public static boolean isEnabled() {
        return sDebugLogEnabled;
    }

    /**
     * Logs a debug message if debug logging is enabled.
     *
     * @param tag an identifier for the log message, typically the class or component name
     * @param msg a message string to be logged
     */
    public static void debugLog(String tag, String msg) {
        // Checked on every call, so toggling setEnabled takes effect immediately, though the
        // string argument is always built.
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }
}
