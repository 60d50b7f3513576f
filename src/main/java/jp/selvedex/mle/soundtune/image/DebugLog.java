/*
 * Global switch for debug logging: logDebug writes to Log.d only while enabled, which is off by
 * default, while logError writes to Log.e unconditionally.
 */
package jp.selvedex.mle.soundtune.image;

import android.util.Log;

public final class DebugLog {

    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean isDebugEnabled){
        DebugLog.debugEnabled = isDebugEnabled;
    }

    public static void logError(String tag, String message){
        Log.e(tag, message);
    }
    public static boolean isDebugEnabled(){
        return debugEnabled;
    }

    public static void logDebug(String tag, String message){
        if(debugEnabled) {
            Log.d(tag, message);
        }
    }
}
