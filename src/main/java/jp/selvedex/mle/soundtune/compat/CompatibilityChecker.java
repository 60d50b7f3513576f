package jp.selvedex.mle.soundtune.compat;

import androidx.annotation.NonNull;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Provides version compatibility checks for audio configuration rewriting.
 * Evaluates whether stored user configurations require a full rewrite
 * or remain fully compatible with the current system version.
 */
public class CompatibilityChecker {

    public static final String logTag = "SoundTune[" + CompatibilityChecker.class.getSimpleName() + "]";

    /**
     * Status returned after comparing stored and current config versions.
     */
    public enum RewriteStatus {
        /** Stored config matches current version. */
        OK,

        /** Config must be rewritten to current version. */
        NG_REWRITING_NEEDED
    }

    /**
     * Result of validating an audio preference version value.
     */
    public enum AudioPrefVersionResult {

        /** Compatible; no completion required. */
        OK,

        /** Compatible, but V1 data must be completed later. */
        OK_BUT_COMPLETION_NEEDED_FOR_V1,

        /** Cannot parse or no supported version found. */
        NG_UNABLE_TO_PARSE
    }

    /**
     * Compares the previously stored user configuration version
     * with the current version required by the system.
     *
     * Policy:
     * - Equal versions are treated as compatible (OK).
     * - Any mismatch requires rewriting.
     *
     * @param storedVersion  version stored in persistent storage
     * @param currentVersion version supported by the system
     * @return compatibility result
     */
    @NonNull
    public static RewriteStatus checkConfigCompatibility(long storedVersion, long currentVersion) {
        // Any difference, older or newer, requires a rewrite; there is no downgrade path.
        RewriteStatus result =
                (storedVersion == currentVersion)
                        ? RewriteStatus.OK
                        : RewriteStatus.NG_REWRITING_NEEDED;

        Logger2.debug(logTag, "checkUserConfigurationCompatibility() returns " + result);
        return result;
    }

    /**
     * Determines whether the stored audio preference version can be fully applied,
     * needs completion, or is unsupported.
     *
     * Expected inputs:
     * - "1.0" : partial V1 data (completion required)
     * - "2.0" : full V2 data
     * - "3.0" : full V3 data
     *
     * @param version string representation of the preference schema version
     * @return compatibility result
     */
    @NonNull
    public static AudioPrefVersionResult checkAudioPrefVersion(@NonNull String version) {

        AudioPrefVersionResult result = AudioPrefVersionResult.OK;

        // Boxed Float so that null can mark a parse failure after the catch.
        Float v = null;
        try {
            // parseFloat accepts forms such as "3", "2.00", "1e0" or " 1.0 ", which therefore
            // match the supported versions too.
            v = Float.parseFloat(version);
        }  catch (NumberFormatException e) {
            Logger2.error(logTag, "format error. " + version);
        }

        if (v == null) {
            result = AudioPrefVersionResult.NG_UNABLE_TO_PARSE;
        } else if (v == 3.0f) {
            result = AudioPrefVersionResult.OK;
        } else if (v == 2.0f) {
            result = AudioPrefVersionResult.OK;
        } else if (v == 1.0f) {
            result = AudioPrefVersionResult.OK_BUT_COMPLETION_NEEDED_FOR_V1;
        } else {
            // A parsable but unsupported number such as "4.0" is reported the same as an
            // unparsable string.
            result = AudioPrefVersionResult.NG_UNABLE_TO_PARSE;
        }

        Logger2.debug(logTag, "checkAudioPrefVersionCompatibility() returns "+ result);
        return result;
    }
}
