package jp.selvedex.mle.soundtune.convert;

import android.os.Looper;

/**
 * Utility class that logs whether the current thread is the main thread.
 */
public final class ThreadChecker {

    public static final String TAG_LOG = "SoundTune["+ ThreadChecker.class.getSimpleName()+"]";

    /**
     * Logs whether the current thread is the main thread,
     * when debug logging is enabled.
     *
     * @param tag label included in the log message
     */
    public static void checkMainThread(String tag) {
        // Skips the thread lookup and string building entirely when logging is off.
        if (DebugLog.isEnabled()) {

            // Compares Thread objects, which is exact regardless of thread names.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                DebugLog.debugLog(TAG_LOG,"[checkThread]:" + tag + ": is a main thread");

            } else {
                DebugLog.debugLog(TAG_LOG, "[checkThread]:" + tag
                        + ": is NOT a main thread"
                        + " [ID:" + Thread.currentThread().getId()
                        + ": name:" + Thread.currentThread().getName() + "]");
            }
        }
    }
}
