package jp.selvedex.mle.soundtune.activity;

import android.util.Log;

/**
 * プロジェクトで用いるログ出力機能のクラスです。
 */
public final class AspLog {
    /**
     * False until set, so debug output stays off by default.
     */
    private static boolean debugEnabled;

    public static void setDebugEnabled(boolean value) {
        debugEnabled = value;
    }

    /**
     * エラーメッセージをログ出力します。
     *
     * @param tag     タグ名
     * @param message メッセージテキスト
     */
    public static void logError(String tag, String message) {
        // Errors are always logged, whatever the debug setting.
        Log.e(tag, message);
    }

    /**
     * デバッグ用ログのメッセージをログ出力します。
     *
     * @param tag     タグ名
     * @param message メッセージテキスト
     */
    public static void logDebug(String tag, String message) {
        // Debug messages are dropped unless setDebugEnabled(true) has been called.
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }
}
