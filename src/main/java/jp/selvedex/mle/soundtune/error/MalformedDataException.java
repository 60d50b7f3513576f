/*
 * Checked exception that wraps either an underlying cause or a message.
 */
package jp.selvedex.mle.soundtune.error;

public class MalformedDataException extends Exception {
    public MalformedDataException(Throwable throwable) {
        super(throwable);
    }

    public MalformedDataException(String message) {
        super(message);
    }
}
