/*
 * These are the operations the rest of the app calls on the client. They register and remove
 * listeners, set the request provider, header and transport details, activate or deactivate the
 * session, queue outgoing packets with onDataReceived, feed received bytes to notifyReceiveData2,
 * and query the session state or pending request types.
 */
package jp.selvedex.mle.soundtune.asp;

import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.transaction.Packet;

public interface AspClientApi {

    void setTimeout(int timeoutMs);

    void setRequestProvider(AspRequestProvider aspRequestProvider);

    void addReceiver(AspListener aspListener);

    void setConnectivityType(ConnectivityType type);

    void onDataReceived(Packet packet);


    void setUsbListener(ConnectionType connectionType);

    void notifyReceiveData2(byte[] bytes);

    void setSysExHeader(byte[] headerBytes, byte[] idBytes);

    boolean hasRequestOfType(Class<? extends Packet> requestType);

    void activate();

    void removeReceiver(AspListener aspListener);

    void deactivate();

    void permanentlyDeactivate();

    void pauseRequests();

    void clearRequests();

    ActivationState getSessionState();

    void startRequests();

    void stopRequests();

}
