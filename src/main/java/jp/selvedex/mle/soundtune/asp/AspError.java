/*
 * Error kinds that AspClient passes on to listeners through onError3 and onSessionError.
 */
package jp.selvedex.mle.soundtune.asp;

public enum AspError {

    NO_ERROR,
    UNKNOWN,
    NOT_ACTIVATED,
    USB_NOT_CONNECTED,
    SEND_MIDI_MESSAGE,
    COMMAND_TIMEOUT,
    INITIAL_SEQUENCES_ERROR
}
