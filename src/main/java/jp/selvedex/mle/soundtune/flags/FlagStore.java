package jp.selvedex.mle.soundtune.flags;

/**
 * Holder for a global boolean flag.
 */
public final class FlagStore {

    /**
     * The stored global flag.
     */
    private static boolean sflag = false;

    /**
     * Updates the global flag.
     *
     * @param v new flag value
     */
    public static void setFlag(boolean v) {
        // Not volatile or synchronized, so a write on one thread may not be seen promptly on
        // another.
        sflag = v;
    }
}
