/*
 * Static helper that has no instances and asks the PMGJni singleton for the engine's version
 * string on every call.
 */
package jp.selvedex.mle.pmg;

import jp.selvedex.mle.pmg.jni.PMGJni;

/**
 * Version of the PMG library in use.
 */
public final class PMGInformation {

    private PMGInformation() {
    }

    /**
     * The version string of the engine (libPMGJni).
     */
    public static String getPMGClassLibraryVersion() {
        return PMGJni.getInstance().getLibVersion();
    }
}
