/*
 * Holds one static boolean that is set through a static method.
 */
package jp.selvedex.mle.soundtune.widget;

public final class SlaveModeFlags {
    private static boolean flag = false;

    public static void setFlag(boolean flag2) {
        flag = flag2;
    }
}
