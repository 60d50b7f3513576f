/*
 * Receiver for PMGFactoryTaEqCancel. Each exec that is not cancelled ends, for each listener, in
 * exactly one of onCompleteCancelData or onError; onReceiveMidiMessage may come at any time
 * between open and close.
 */
package jp.selvedex.mle.pmg.factoryTaEqCancel;

/**
 * Results of a PMGFactoryTaEqCancel measurement and the MIDI it receives. The callbacks come on
 * the measurement or MIDI receive thread.
 */
public interface PMGFactoryTaEqCancelListener {

    /**
     * The measurement ended. taCancel holds the delay correction of the left and of the right
     * channel in ms; eqCancel the gain correction in dB of each of the 13 bands, left and right
     * interleaved (left at even indices); softRatioFunction how far each band can be trusted (0 to
     * 1).
     */
    void onCompleteCancelData(float[] taCancel, float[] eqCancel, float[] softRatioFunction);

    /**
     * Receives fromValue of the engine's code, or CAN_NOT_RECORD when the recorder does not start.
     */
    void onError(PMGFactoryTaEqCancel.ErrorCode errorCode);

    /**
     * message is a new array of exactly size bytes.
     */
    void onReceiveMidiMessage(byte[] message, int size);
}
