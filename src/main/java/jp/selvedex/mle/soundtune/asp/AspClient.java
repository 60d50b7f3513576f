/*
 * A single client links packet traffic to a set of listeners. One AspClient and one shared
 * RequestDispatcher are built at class load. Callers use the AspClientApi side to register
 * listeners, supply a request provider, activate the session and queue packets. activate hands
 * this same object to the dispatcher as its listener. Packets given to onNextRequestReady2 are
 * turned into SysEx bytes and passed to the listeners to transmit. Received bytes go through
 * notifyReceiveData2, are unpacked and signalled to the dispatcher, and dispatcher events fan out
 * to every listener.
 */
package jp.selvedex.mle.soundtune.asp;

import android.util.SparseArray;

import java.io.IOException;

import jp.selvedex.mle.soundtune.b.config.SysExHeader;
import jp.selvedex.mle.soundtune.codec.ActivationStateMapper;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.Md5Hasher;
import jp.selvedex.mle.soundtune.codec.PacketPacker;
import jp.selvedex.mle.soundtune.codec.PacketUnpacker;
import jp.selvedex.mle.soundtune.codec.SoundTuneCodec;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.RawPayloadTransaction;

public final class AspClient implements AspClientApi, AspDispatcher {

    private static final String logTag = ("ASP[" + AspClient.class.getSimpleName() + "]");

    private static AspClient instance;

    /**
     * Static and shared, so every method here that touches the queue goes through this one
     * dispatcher, which is also created in the static block.
     */
    private static RequestDispatcher requestQueue;

    /**
     * Listeners are keyed by hashCode, so two listeners with equal hash codes share one slot and
     * the later addReceiver replaces the earlier one.
     */
    private SparseArray<AspListener> receivers;

    /**
     * Starts as UNKNOWN; within this class it is read only for the log line in notifyReceiveData2.
     */
    private ConnectivityType connectivityType;

    /**
     * Once true it stays true, since nothing in this class resets it, and activate returns early
     * while it is set.
     */
    private boolean permanentlyDeactivated;

    /**
     * Guards the start and release steps of activate, deactivate and permanentlyDeactivate so they
     * do not interleave.
     */
    private final Object lock;

    private AspClient() {
        this.receivers = new SparseArray<>();
        this.connectivityType = ConnectivityType.UNKNOWN;
        this.permanentlyDeactivated = false;
        this.lock = new Object();
    }

    /**
     * Sends the message to every receiver; stops at the first one that fails.
     */
    private boolean sendMidiMessage(byte[] data, int dataSize) {
        Logger2.debug(logTag, "_sendMidiMessage()");
        // With no receivers the loop never runs and the result stays false, so a send with nobody
        // registered counts as failed.
        boolean result = false;
        // SparseArray iterates by ascending key, so receivers are tried in hashCode order, not in
        // the order they were added; the same holds for every fan-out loop below.
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            result = receivers.valueAt(i).sendMidiMessage3(data, dataSize);
            if (!result) {
                break;
            }
        }
        return result;
    }

    @Override
    public void setSysExHeader(byte[] headerBytes, byte[] idBytes) {
        SysExHeader header = new SysExHeader();
        header.setHeaderBytes(headerBytes);
        header.setIdBytes(idBytes);
        // One header object is given to both packer and unpacker, so outgoing and incoming frames
        // use the same header and id bytes.
        PacketPacker.setSysExHeader(header);
        PacketUnpacker.setSysExHeader(header);
    }

    @Override
    public void removeReceiver(AspListener aspListener) {
        // Removal is by hashCode, so it drops whatever listener is stored under that hash, even a
        // different object with an equal hash.
        receivers.remove(aspListener.hashCode());
    }

    @Override
    public boolean onNextRequestReady2(Packet packet) {
        Logger2.debug(logTag, "onNextRequestReady()");
        byte[] bytes;
        boolean result = false;
        try {
            // Raw payload transactions are sent byte for byte; every other packet is packed into a
            // frame by PacketPacker first.
            if (packet instanceof RawPayloadTransaction) {
                bytes = ((RawPayloadTransaction) packet).getPayload();
                Logger2.debug(logTag, "[MIDISysEXRequest]\n" + HexDumper.toHexDump(bytes));
            } else {
                bytes = PacketPacker.pack2(packet);
                Logger2.debug(logTag, "Dump pack begin");
                Logger2.debug(logTag, "request class:" + packet.getClass().getSimpleName());
                HexDumper.dumpMidiSend(logTag, bytes);
                Logger2.debug(logTag, "Dump pack end");
            }
            result = sendMidiMessage(bytes, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setTimeout(int timeoutMs) {
        // The timeout value is passed unchanged to the dispatcher's setMasterVolumeLimit.
        requestQueue.setMasterVolumeLimit(timeoutMs);
    }

    @Override
    public void setConnectivityType(ConnectivityType type) {
        this.connectivityType = type;
        Logger2.debug(logTag, "setConnectivityType:" + type);
    }

    @Override
    public void addReceiver(AspListener aspListener) {
        receivers.put(aspListener.hashCode(), aspListener);
    }

    @Override
    public void setRequestProvider(AspRequestProvider aspRequestProvider) {
        requestQueue.setDataSource(aspRequestProvider);
    }

    @Override
    public void activate() {
        // This check runs before the lock is taken; once permanentlyDeactivate has run, activation
        // is refused without touching the dispatcher.
        if (permanentlyDeactivated) {
            Logger2.debug(logTag, "ASPClient is Already Permanently Deactivated");
            return;
        }
        synchronized (lock) {
            // The dispatcher is started first and then given this client as its listener;
            // deactivate undoes the two steps in reverse order.
            requestQueue.start();
            requestQueue.setSessionControllerListener(this);
        }
    }

    @Override
    public void deactivate() {
        synchronized (lock) {
            // Unlike activate, this runs even after permanent deactivation, so each call releases
            // the dispatcher again.
            requestQueue.release();
            requestQueue.clearSessionListener();
        }
    }

    @Override
    public void permanentlyDeactivate() {
        Logger2.debug(logTag, "permanentlyDecativate()");
        synchronized (lock) {
            // deactivate takes the same lock again, which does not block because Java monitors are
            // reentrant; the flag is set only after the dispatcher has been released.
            deactivate();
            permanentlyDeactivated = true;
        }
    }

    @Override
    public void pauseRequests() {
        requestQueue.clearDataSource();
    }

    @Override
    public void clearRequests() {
        requestQueue.prepare2();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void setUsbListener(ConnectionType connectionType) {
        requestQueue.setConnectionMode(connectionType);
    }

    @Override
    public void startRequests() {
        requestQueue.retryWaitingResponseRequests2();
    }

    @Override
    public void notifySessionStart() {
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onSessionStart();
        }
    }

    @Override
    public void onDataReceived(Packet packet) {
        Logger2.debug(logTag, "performRequest()");
        // Packets are only queued here; nothing is sent during this call.
        requestQueue.addRequest(packet);
    }

    @Override
    public void onDataReceived(AspMessage message) {
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onDataReceived(message);
        }
    }

    @Override
    public void onError(AspError error) {
        Logger2.debug(logTag, "onASPSessionErrorOccurred");
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onError3(error);
        }
    }

    @Override
    public void onSessionError(Class<? extends Packet> requestType, AspError aspError) {
        Logger2.debug(logTag, "onASPSessionErrorOccurred");
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onSessionError(requestType, aspError);
        }
    }

    @Override
    public void notifyReceiveData2(byte[] bytes) {
        Logger2.debug(logTag, "notifyReceiveData()" + this.connectivityType);
        // If unpacking yields null, the bytes are dropped with no signal to the dispatcher.
        AspMessage response = PacketUnpacker.unpack2(bytes);
        if (response != null) {
            requestQueue.signal2(response);
        }
    }

    @Override
    public ActivationState getSessionState() {
        // Converts the dispatcher's connection status into the model's activation state through
        // ActivationStateMapper.
        return ActivationStateMapper.toActivationStatus(requestQueue.getConnectionStatus());
    }

    /**
     * Same as calcBankHash with the flag set to false.
     */
    public static String calcDefaultBankHash(Bank bank) {
        return calcBankHash(bank, false);
    }

    @Override
    public void onBankChanged(Bank bank) {
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onBankChanged(bank);
        }
    }

    /**
     * Never null once the class is loaded, since the static block sets it.
     */
    public static AspClientApi getInstance() {
        return instance;
    }

    @Override
    public boolean hasRequestOfType(Class<? extends Packet> requestType) {
        return requestQueue.containsPendingRequest(requestType);
    }

    @Override
    public void notifySessionStop() {
        for (int i = 0, receiverCount = receivers.size(); i < receiverCount; i++) {
            receivers.valueAt(i).onSessionStop();
        }
    }

    @Override
    public void stopRequests() {
        requestQueue.forceRewriteInitialSequence();
    }

    /**
     * Encodes the bank with SoundTuneCodec, passing null as the third argument, and returns the
     * MD5 of the result as hex. An encoding failure is logged and yields an empty string, so two
     * empty results do not mean two equal banks.
     */
    public static String calcBankHash(Bank bank, boolean includeDefaultBank) {
        String result = "";
        try {
            result = Md5Hasher.digestHex(SoundTuneCodec.encode(bank, includeDefaultBank, null));
        } catch (IOException ex) {
            Logger2.error(logTag, "calcBankHash:" + ex.toString());
        }
        return result;
    }

    static {
        // Runs at class load, before any method can be called. The constructor does not use
        // requestQueue, so creating instance first is fine.
        instance = new AspClient();
        requestQueue = new RequestDispatcher();
    }

}
