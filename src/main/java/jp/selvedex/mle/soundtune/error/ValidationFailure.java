/*
 * Message-only checked exception that callers must catch or declare.
 */
package jp.selvedex.mle.soundtune.error;

public class ValidationFailure extends Exception {
    public ValidationFailure(String message) {
        super(message);
    }
}
