/*
 * A receiver registered with AspClient gets session, data, error and bank events. Its
 * sendMidiMessage3 transmits bytes, and returning false stops AspClient from offering those bytes
 * to later receivers.
 */
package jp.selvedex.mle.soundtune.asp;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.transaction.Packet;

public interface AspListener {

    void onSessionStart();

    void onSessionStop();

    void onSessionError(Class<? extends Packet> requestType, AspError error);

    void onDataReceived(AspMessage aspMessage);

    void onError3(AspError error);

    boolean sendMidiMessage3(byte[] data, int dataSize);

    void onBankChanged(Bank bank);

}
