/*
 * Exposes the version string of the native soundtune-core library, which the static initializer
 * loads the first time this class is used.
 */
package jp.selvedex.mle.soundtune.jni;

import androidx.annotation.NonNull;

public final class AspCore {

    @SuppressWarnings("unused")
    private static final String tag = "ASP[" + AspCore.class.getSimpleName() + "]";

    static {
        // Runs once when the class initializes, so the library is present before _getVersion can
        // be called.
        System.loadLibrary("soundtune-core");
    }

    @NonNull
    public static String getVersion() {
        return _getVersion();
    }

    private static native String _getVersion();
}
