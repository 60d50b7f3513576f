/*
 * Checked exception that carries only a text message.
 */
package jp.selvedex.mle.soundtune.codec;

public class SettingsException extends Exception {
    public SettingsException(String message) {
        super(message);
    }
}
