/*
 * Keeps one static boolean switch that callers set through setEnabled.
 */
package jp.selvedex.mle.soundtune.widget.flags;

public final class FlagHolder {

    private static boolean enabled;

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
