package jp.selvedex.mle.soundtune.compat;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Checks for device models on which Android Open Accessory (AOA)
 * is treated as unsupported.
 *
 * In this app:
 * AOA is enabled only when Build.MODEL is NOT in the blocked list.
 * If Build.MODEL is null → treat as supported.
 */
public final class AoaDeviceCheck {

    /** Log tag used for debugging / traceability. */
    public static final String logTag =
            "SoundTune[" + AoaDeviceCheck.class.getSimpleName() + "]";

    /**
     * List of device models that must not use AOA.
     */
    public static List<String> aoaBlockedModels = Arrays.asList(
        "Nexus 6",
        "SCV33"
    );


    /**
     * Returns whether AOA is supported on the current device model.
     *
     * Behavior:
     * - Build.MODEL is in blocked list → unsupported.
     * - Build.MODEL is not in blocked list → supported (default-allow).
     * - If Build.MODEL is null → treat as supported (default-allow).
     *
     * @return true if AOA is allowed on this device, false otherwise.
     */
    public static boolean isAoaSupported() {
        // Starts as true so that a null Build.MODEL falls through as supported without a separate
        // branch.
        boolean isSupported = true;
        String model = Build.MODEL;

        if (model != null) {
            // contains() uses exact, case-sensitive String equality, so "nexus 6" or a model with
            // extra suffix text is not blocked.
            isSupported = !aoaBlockedModels.contains(model);
        }

        // Logged on every call, so callers that poll this will produce one debug line per check.
        Logger2.debug(logTag,
                "isAOASupportedOnThisDevice():" + isSupported +
                        "  Model: " + model);

        return isSupported;
    }
}
