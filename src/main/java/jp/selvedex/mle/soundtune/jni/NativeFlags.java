/*
 * Keeps one process-wide boolean flag, false until setEnabled changes it.
 */
package jp.selvedex.mle.soundtune.jni;

public final class NativeFlags {
    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        NativeFlags.enabled = value;
    }
}
