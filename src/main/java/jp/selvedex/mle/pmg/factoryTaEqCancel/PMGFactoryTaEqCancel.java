/*
 * Drives one factory measurement of the head unit's delay and EQ over USB. open hands the device
 * to the engine, builds the pink-noise signal once, opens the recorder with it and starts a MIDI
 * polling thread. exec then runs a measurement on a second thread, which plays and records for the
 * signal's length and passes either the result or an error to a snapshot of the listeners. cancel
 * and close stop that work. The required order is open, then exec (one run at a time), then close;
 * the public state changes are synchronized on the instance, while both worker threads read
 * volatile flags.
 */
package jp.selvedex.mle.pmg.factoryTaEqCancel;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Measures the time alignment and the EQ that the car's head unit applies, to cancel them: over a
 * USB device (OTG) it plays a pink noise to the processor, records what comes back, and the engine
 * works out the corrections from the two. The USB device and the engine's recorder are held from
 * open to close; MIDI to and from the processor goes through the recorder meanwhile.
 */
public class PMGFactoryTaEqCancel {
    private static final String LOG_TAG = "LIBPMG";

    /** Measurement signal: two seconds of 44100 Hz stereo 16-bit. */
    private static final int SIGNAL_BYTES = 44100 * 2 * 2 * 2;
    private static final float SIGNAL_LOUDNESS = -20.0f;
    /**
     * Size of the taCancel array passed to the engine: one value per channel.
     */
    private static final int TA_CANCEL_SIZE = 2;
    /**
     * Bands per channel: eqCancel gets twice this (26 values, left and right interleaved) and
     * softRatio gets 13.
     */
    private static final int EQ_BAND_COUNT = 13;
    /**
     * Sleep between MIDI polls when the recorder has no message waiting.
     */
    private static final int MIDI_POLL_MSEC = 50;
    /**
     * Return of getFactoryTaEqCancelData that means success; any other value goes through
     * ErrorCode.fromValue.
     */
    private static final int RESULT_NO_ERROR = 0;

    /** Measurement errors; the value is the engine's code. */
    public enum ErrorCode {
        RECORDING_VOLUME_IS_LOW(1),
        RECORDING_VOLUME_TOO_HIGH(2),
        CAN_NOT_RECORD(3),
        SYNCHRONIZATION_ADDITION_FAILURE(4),
        RECORDING_TIME_IS_SHORT(5),
        WRONG_SIGNAL(6),
        ONE_SIDE_CHANNEL_CAN_NOT_RECORD(7),
        ONE_SIDE_CHANNEL_RECORDING_VOLUME_TOO_LOW(8),
        ONE_SIDE_CHANNEL_RECORDING_VOLUME_TOO_HIGH(9);

        private final int mValue;

        ErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** A code the engine does not document is reported as CAN_NOT_RECORD. */
        public static ErrorCode fromValue(int value) {
            // Linear search over the nine constants; measure passes only nonzero results here.
            for (ErrorCode code : values()) {
                if (code.mValue == value) {
                    return code;
                }
            }
            return CAN_NOT_RECORD;
        }
    }

    /**
     * Guarded by the instance lock; the worker threads iterate copies taken by listeners()
     * instead.
     */
    private final ArrayList<PMGFactoryTaEqCancelListener> mListeners = new ArrayList<PMGFactoryTaEqCancelListener>();
    private final PMGJni mPMGJni = PMGJni.getInstance();
    /**
     * Direct buffer holding the pink noise; set by a successful open and set to null by close or
     * by a failed recorder open.
     */
    private ByteBuffer mSignal = null;
    /**
     * True between a successful open and close; exec and sendMidiMessage check it before doing
     * anything.
     */
    private boolean mOpened = false;
    /**
     * Written by cancel on the caller's thread and read by measure on its own thread, hence
     * volatile; exec clears it before each run.
     */
    private volatile boolean mCancelRequested = false;
    /**
     * Thread of the latest exec; it is kept after it ends so that exec and cancel can check
     * isAlive.
     */
    private Thread mMeasureThread = null;
    /**
     * Loop condition of the MIDI thread; close clears it.
     */
    private volatile boolean mMidiRunning = false;
    private Thread mMidiRcvThread = null;

    public synchronized void addListener(PMGFactoryTaEqCancelListener listener) {
        // Null and a listener already present (by equals) are ignored, so each listener is called
        // once per event.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void deleteListener(PMGFactoryTaEqCancelListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Takes the USB device and opens the engine's recorder on it with the measurement signal.
     * @return false when the device or the recorder does not open
     */
    public synchronized boolean open(int fd, int productId, int vendorId, String deviceName,
                                     byte[] rawDescriptors, int rawDescriptorsLength) {
        // A second open is a no-op that reports success, so the device arguments of that call are
        // not used.
        if (mOpened) {
            return true;
        }
        // Any return other than 100 counts as failure.
        if (mPMGJni.setUsbDevice(fd, productId, vendorId, deviceName, rawDescriptors, rawDescriptorsLength) != 100) {
            Logger2.e(LOG_TAG, "FactoryTaEqCancel: setUsbDevice failed");
            return false;
        }
        // SIGNAL_BYTES is 352800 bytes, two seconds of 16-bit stereo at 44100 Hz; the engine fills
        // a heap array first.
        byte[] noise = new byte[SIGNAL_BYTES];
        if (!mPMGJni.generatePinkNoise(noise, SIGNAL_BYTES, SIGNAL_LOUDNESS)) {
            Logger2.e(LOG_TAG, "FactoryTaEqCancel: generatePinkNoise failed");
            return false;
        }
        // The noise is copied into a direct buffer, whose memory native code can reach in place.
        // flip sets position 0 and limit 352800 so the whole signal is readable; without it,
        // remaining() would be 0.
        mSignal = ByteBuffer.allocateDirect(SIGNAL_BYTES);
        mSignal.put(noise);
        mSignal.flip();
        if (!mPMGJni.openUsbRecorder(mSignal, 0, 0, 0, 0, 1, 1, deviceName, rawDescriptors, rawDescriptorsLength)) {
            Logger2.e(LOG_TAG, "FactoryTaEqCancel: openUsbRecorder failed");
            // A failed recorder open drops the signal; mOpened stays false, so the next open
            // repeats every step.
            mSignal = null;
            return false;
        }
        mOpened = true;
        // The MIDI thread starts only once the recorder is open, since it polls the recorder.
        startMidiReceive();
        return true;
    }

    /**
     * Ends a measurement, the MIDI receive and the recorder.
     */
    public synchronized boolean close() {
        // Closing when not open succeeds and does nothing.
        if (!mOpened) {
            return true;
        }
        // The measurement is stopped first, so its thread sees mCancelRequested and reports
        // nothing before the recorder is closed. cancel is synchronized too, but the lock is
        // reentrant, so this call does not block.
        cancel();
        // The flag ends the MIDI loop at its next check, and the interrupt wakes the thread from
        // its poll sleep, after which it returns at once.
        mMidiRunning = false;
        if (mMidiRcvThread != null) {
            mMidiRcvThread.interrupt();
            mMidiRcvThread = null;
        }
        // The recorder is closed last. close returns the result of closeUsbRecorder, and the
        // instance counts as closed even when that call fails.
        boolean result = mPMGJni.closeUsbRecorder();
        mOpened = false;
        mSignal = null;
        return result;
    }

    /**
     * Starts a measurement on its own thread; the result goes to the listeners.
     * @return false when not open or a measurement runs already
     */
    public synchronized boolean exec() {
        // One measurement at a time: a thread that is still alive blocks a new one, while a
        // finished one is replaced.
        if (!mOpened || (mMeasureThread != null && mMeasureThread.isAlive())) {
            return false;
        }
        // Cleared before the thread starts, so a cancel of the previous run does not end this one.
        mCancelRequested = false;
        // Captured under the lock, so the thread keeps the buffer even if close later sets mSignal
        // to null.
        final ByteBuffer signal = mSignal;
        mMeasureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                measure(signal);
            }
        }, "PMGFactoryTaEqCancel");
        mMeasureThread.start();
        return true;
    }

    /**
     * Stops a running measurement; no result is reported for it.
     * @return false when no measurement runs
     */
    public synchronized boolean cancel() {
        // Nothing is stopped when no exec ran or its thread has ended; cancel returns false and
        // leaves the recorder alone.
        Thread thread = mMeasureThread;
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        // The flag is set before the interrupt, so measure already sees it when woken from its
        // sleep and returns without a callback.
        mCancelRequested = true;
        thread.interrupt();
        // cancel returns the result of stopping the recorder; measure does not stop it again when
        // cancelled.
        return mPMGJni.stopUsbRecorder();
    }

    /**
     * Not synchronized: it may run during a measurement and goes straight to the recorder.
     */
    public boolean sendMidiMessage(byte[] message, int size) {
        if (!mOpened) {
            return false;
        }
        return mPMGJni.sendMidiMessageRecorder(message, size);
    }

    /**
     * Plays and records the signal for its length, then has the engine compare the two.
     */
    private void measure(ByteBuffer signal) {
        // Runs on the measurement thread; if the recorder does not start, the listeners get
        // CAN_NOT_RECORD.
        if (!mPMGJni.startUsbRecorder()) {
            notifyError(ErrorCode.CAN_NOT_RECORD);
            return;
        }
        // Play time of the signal, computed in long: 352800 bytes * 1000 / 176400 bytes per second
        // = 2000 ms.
        long lengthMsec = (long) SIGNAL_BYTES * 1000 / (44100 * 2 * 2);
        try {
            Thread.sleep(lengthMsec);
        } catch (InterruptedException e) {
            // cancelled: the recorder is stopped by cancel()
        }
        // Checked after the sleep, so a cancel during play ends the run with no analysis and no
        // callback.
        if (mCancelRequested) {
            return;
        }
        // On a normal end the recorder is stopped here, before the engine compares the recording
        // with the signal.
        mPMGJni.stopUsbRecorder();
        float[] taCancel = new float[TA_CANCEL_SIZE];
        float[] eqCancel = new float[EQ_BAND_COUNT * 2];
        float[] softRatio = new float[EQ_BAND_COUNT];
        // The engine fills the three arrays in place and returns RESULT_NO_ERROR or an error code.
        int result = mPMGJni.getFactoryTaEqCancelData(signal, taCancel, eqCancel, softRatio);
        // Checked again because a cancel may arrive during the analysis; the results are then
        // dropped.
        if (mCancelRequested) {
            return;
        }
        if (result == RESULT_NO_ERROR) {
            // Every listener gets the same three arrays, so a change made by one listener is seen
            // by the next.
            for (PMGFactoryTaEqCancelListener listener : listeners()) {
                listener.onCompleteCancelData(taCancel, eqCancel, softRatio);
            }
        } else {
            notifyError(ErrorCode.fromValue(result));
        }
    }

    /**
     * Called from the measurement thread, using the same listener snapshot as result delivery.
     */
    private void notifyError(ErrorCode errorCode) {
        for (PMGFactoryTaEqCancelListener listener : listeners()) {
            listener.onError(errorCode);
        }
    }

    private synchronized ArrayList<PMGFactoryTaEqCancelListener> listeners() {
        // The copy is taken under the lock, so callbacks run without holding it, and a listener
        // added or removed during delivery does not change the loop under way.
        return new ArrayList<PMGFactoryTaEqCancelListener>(mListeners);
    }

    /**
     * Polls the recorder for MIDI from the processor while open.
     */
    private void startMidiReceive() {
        // Set before the thread starts, so its first loop check passes.
        mMidiRunning = true;
        mMidiRcvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mMidiRunning) {
                    // Size of the next waiting message; 0 or less means nothing is waiting.
                    int size = mPMGJni.getMidiMessageSizeRecorder();
                    if (size > 0) {
                        // A fresh array per message, so a listener may keep it.
                        byte[] message = new byte[size];
                        // A message that fails to read is dropped without a callback.
                        if (mPMGJni.getMidiMessageRecorder(message, size)) {
                            for (PMGFactoryTaEqCancelListener listener : listeners()) {
                                listener.onReceiveMidiMessage(message, size);
                            }
                        }
                        // No sleep after a message, so queued messages are drained back to back.
                        continue;
                    }
                    try {
                        Thread.sleep(MIDI_POLL_MSEC);
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by close, ends the thread.
                        return;
                    }
                }
            }
        }, "PMGFactoryTaEqCancelMidi");
        mMidiRcvThread.start();
    }
}
