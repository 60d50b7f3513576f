/*
 * Checked exception built only from a message string, with no cause.
 */
package jp.selvedex.mle.soundtune.error;

public class ParseFailure extends Exception {
    public ParseFailure(String message) {
        super(message);
    }
}
