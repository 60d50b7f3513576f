/*
 * AspClient implements these callbacks and hands them to its request dispatcher in activate. In
 * AspClient each event fans out to all listeners, and onNextRequestReady2 returns whether sending
 * succeeded.
 */
package jp.selvedex.mle.soundtune.asp;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.transaction.Packet;

public interface AspDispatcher {
    void onDataReceived(AspMessage message);

    void onError(AspError error);

    void onSessionError(Class<? extends Packet> requestType, AspError error);

    void onBankChanged(Bank bank);

    boolean onNextRequestReady2(Packet packet);

    void notifySessionStart();

    void notifySessionStop();
}
