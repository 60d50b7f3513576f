package jp.selvedex.mle.soundtune.compat;

/**
 * Represents the outcome of audio configuration validation.
 *
 * Semantics:
 * - {@link #OK}:
 *   No violation was detected.
 *
 * - {@link #FORBIDDEN}:
 *   The combination is not allowed.
 *
 * - {@link #SPEC_VIOLATION}:
 *   Conflicting states were detected; revert actions were handed
 *   to the caller to restore consistency.
 */
public enum ValidationResult {
    /**
     * The numeric codes are stored but never read inside this enum; ordinal order matches them.
     */
    OK(0),
    FORBIDDEN(1),
    SPEC_VIOLATION(2);

    /** Numeric code of the result. */
    private final int code;

    /**
     * Enum constructors are implicitly private; codes are fixed at declaration.
     */
    ValidationResult(int code) {
        this.code = code;
    }
}
