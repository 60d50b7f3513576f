/*
 * Runs a one-at-a-time calibration session on an OTG player in three phases: prepare, measure,
 * finalize. Prepare switches the engine to car source mode, has the host close its player, then
 * opens the OTG session. Measure starts the player, and results arrive through the cancel-data,
 * error and MIDI callbacks. Finalize gives any calibration data to the host, waits for a write or
 * data-setup response, closes the session and, if needed, restores the saved source mode. A shared
 * ControllerState and the session fields gate every step. Results are posted to the main thread
 * through the one-shot callbacks.
 */
package jp.selvedex.mle.soundtune.analyzer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.selvedex.mle.pmg.factoryTaEqCancel.PMGFactoryTaEqCancelListener;
import jp.selvedex.mle.pmg.factoryTaEqCancel.PMGFactoryTaEqCancel;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.response.BankTargetMessage;
import jp.selvedex.mle.soundtune.response.ConfigStatusResponse;
import jp.selvedex.mle.soundtune.response.ModeVolumeStateResponse;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingTa;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.player.OtgPlayer;
import jp.selvedex.mle.soundtune.service.SoundTuneController;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

@SuppressWarnings("WeakerAccess")
public final class FactoryTaEqController implements SCAnalyzer, PMGFactoryTaEqCancelListener {

    private static final String TAG = "SoundTune[" + FactoryTaEqController.class.getSimpleName() + "]";
    /**
     * Created eagerly and the constructor is private, so getInstance always returns this one
     * object and its session state is shared by every caller.
     */
    private static FactoryTaEqController INSTANCE = new FactoryTaEqController();
    /**
     * Static and keyed by each listener's hashCode, so two listeners with equal hash codes replace
     * each other. notifyAllListeners reads this array on the main thread.
     */
    private static SparseArray<StatusListener> listeners = new SparseArray<>();
    public SoundTuneController appEngine = null;
    public ControllerListener listener = null;
    /**
     * Captured in setOpenListener as the mode to return to after finalizing. Reset puts it back to
     * UNKNOWN.
     */
    public SourceType sourceMode = SourceType.UNKNOWN;
    /**
     * Starts true and reset sets it to true again. It becomes false only when a write or
     * data-setup response reports no status. While true, finalize failures use their
     * _DATA_SETUP_FAILED variants.
     */
    private boolean setupFailed = true;
    private boolean waitingForSync = false;
    private OpenListener prepareCallback = null;
    private AnalyzeListener startCallback = null;
    private FinalizeListener finalizeCallback = null;
    private ControllerState state = new ControllerState();
    /**
     * Created on first use by getOrCreateCancel. closeFactoryTaEqIfNeeded sets it to null, so the
     * next session gets a new player.
     */
    private OtgPlayer factoryTaEqCancel = null;
    private SourceCalibration calibrationData = null;
    /**
     * Set from the current bank's type in setFinalizeListener. When true, only onDataSetupResponse
     * completes finalize. When false, onWriteUserConfigurationResponse does.
     */
    private boolean processorBank = false;
    /**
     * Starts null, so setContext has to run before a prepare reaches getContext. The weak
     * reference lets the singleton hold the context without keeping it alive.
     */
    private WeakReference<Context> contextRef = null;

    private FactoryTaEqController() {}

    public static FactoryTaEqController getInstance() {
        return INSTANCE;
    }

    private Context getContext() {
        // Returns null once the context has been collected. prepareSeqOpenFactoryTaEq checks for
        // that.
        return contextRef.get();
    }

    /**
     * Clears per-session data and states but keeps the callbacks and the player. Callers close the
     * player before calling this.
     */
    private void reset() {
        Logger2.d(TAG, "_reset()");
        setupFailed = true;
        calibrationData = null;
        processorBank = false;
        sourceMode = SourceType.UNKNOWN;
        state.clearStates();
    }

    /**
     * Registering this controller as the player's listener sends cancel data, errors and MIDI
     * messages back to the callbacks below.
     */
    private OtgPlayer getOrCreateCancel() {
        if (factoryTaEqCancel == null) {
            factoryTaEqCancel = new OtgPlayer();
            factoryTaEqCancel.addListener(this);
        }
        return factoryTaEqCancel;
    }

    /**
     * Cleans up, closes, reports OPERATION_FAILED to the status listeners and the controller
     * listener, then resets. Reset comes last so the close step can still see the cancel state and
     * stop a running measurement.
     */
    private void handleAudioInterruption() {
        Logger2.d(TAG, "_handleAudioInterruption()");
        if (listener != null) {
            listener.onCleanup();
        }
        closeFactoryTaEqIfNeeded();
        CommonError err = CommonError.OPERATION_FAILED;
        notifyAllListeners(err);
        if (listener != null) {
            listener.onOperationResult(err);
        }
        reset();
    }

    /**
     * Reached once the engine is in car mode, either straight from setOpenListener or after
     * onSetModeResponse. The sequence continues only if the host reports that it closed its
     * player.
     */
    private void prepareSeqAfterChangeModeToCar() {
        Logger2.d(TAG, "_prepareSeqAfterChangeModeToCar()");
        if (listener != null) {
            state.enter(ControllerState.CHANGING_MODE_TO_CAR);
            if (listener.tryClosePlayer()) {
                state.enter(ControllerState.PLAYER_CLOSED);
                prepareSeqOpenFactoryTaEq();
            } else {
                notifyPrepareResult(OpenResult.PMGPLAYER_CLOSE_FAILED);
            }
            logState();
        } else {
            Logger2.e(TAG, "internalListener null");
        }
    }

    /**
     * If the context has been collected, this only logs, and the prepare callback never receives a
     * result.
     */
    private void prepareSeqOpenFactoryTaEq() {
        Logger2.d(TAG, "_prepareSeqOpenFactoryTaEq()");
        OtgPlayer player = getOrCreateCancel();
        state.enter(ControllerState.OPENING_FACTORY_TA_EQ);
        Context ctx = getContext();
        if (ctx != null) {
            if (player.openOtg(ctx)) {
                // Both states are entered on success. setAnalyzeListener refuses to start until
                // READY has been reached.
                state.enter(ControllerState.FACTORY_TA_EQ_OPENED);
                state.enter(ControllerState.READY);
                if (listener != null) {
                    listener.onFactoryTaEqOpened();
                }
                notifyPrepareResult(OpenResult.OK_READY_TO_GO);
                logState();
            } else {
                if (listener != null) {
                    listener.onFactoryTaEqOpenFailed();
                }
                notifyPrepareResult(OpenResult.FACTORY_TA_EQ_CANCEL_OPEN_FAILED);
                logState();
            }
        } else {
            Logger2.e(TAG, "context is null");
        }
    }

    /**
     * Shared tail of finalize. It runs directly from setFinalizeListener when no calibration data
     * exists, otherwise after the write or data-setup response.
     */
    private void finalizeSeqAfterApplyTuningData() {
        Logger2.d(TAG, "_finalizeSeqAfterApplyTuningData()");
        state.enter(ControllerState.APPLYING_TUNING);
        if (listener != null) {
            listener.onCleanup();
        }
        if (closeFactoryTaEqIfNeeded()) {
            state.enter(ControllerState.CLOSING_FACTORY_TA_EQ);
            state.enter(ControllerState.FACTORY_TA_EQ_CLOSED);
            // When the saved mode was not car, the engine is switched back and completion arrives
            // later in onSetModeResponse's finalize branch. When it was car, the session ends
            // here.
            boolean mustReopenPmgPlay = (sourceMode != SourceType.CAR_SOURCE);
            if (!mustReopenPmgPlay) {
                state.finishCancel();
            }
            logState();
            if (listener != null) {
                if (listener.shouldReopenPlayer(sourceMode)) {
                    state.enter(ControllerState.BANK_CALLBACK_DONE);
                    if (mustReopenPmgPlay) {
                        state.enter(ControllerState.APP_RESUMING);
                        if (appEngine != null) {
                            appEngine.setSourceMode(sourceMode);
                        } else {
                            Logger2.e(TAG, "appEngine is null");
                        }
                    } else {
                        state.enter(ControllerState.FINALIZED);
                        notifyFinalizeResult(FinalizeResult.SUCCESS);
                        finishFinalize();
                    }
                } else {
                    // Example: when finalize runs without calibration data, setupFailed is still
                    // true, so a refused reopen reports REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED.
                    notifyFinalizeResult(setupFailed ? FinalizeResult.REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED : FinalizeResult.REOPEN_PLAYER_FAILED);
                    finishFinalize();
                }
            } else {
                Logger2.e(TAG, "internalListener is null");
            }
        } else {
            notifyFinalizeResult(setupFailed ? FinalizeResult.CLOSE_FACTORYTAEQ_FAILED_DATA_SETUP_FAILED : FinalizeResult.CLOSE_FACTORYTAEQ_FAILED);
            finishFinalize();
        }
    }

    /**
     * Closing does nothing if the player is already null, so this can follow an earlier close.
     */
    private void finishFinalize() {
        Logger2.d(TAG, "forceFinalize()");
        closeFactoryTaEqIfNeeded();
        reset();
    }

    private void logState() {
        Logger2.d(TAG, state.toString());
    }

    /**
     * Returns true when there is no player. While in the cancel state it stops the measurement
     * first. The reference is dropped even when close fails, so a second call returns true.
     */
    private boolean closeFactoryTaEqIfNeeded() {
        Logger2.d(TAG, "_closeFactoryTaEqIfNeeded(), _factoryTaEqCancel ==" + (factoryTaEqCancel != null));
        boolean ret = true;
        if (factoryTaEqCancel != null) {
            if (state.isInCancel()) {
                boolean succeeded = factoryTaEqCancel.cancel();
                Logger2.d(TAG, "FactoryTaEqCancel.cancel(): " + succeeded);
            }
            if (factoryTaEqCancel.close()) {
                factoryTaEqCancel.deleteListener(this);
            } else {
                Logger2.e(TAG, "close() error");
                ret = false;
            }
            factoryTaEqCancel = null;
        }
        return ret;
    }

    public synchronized boolean isInProgress() {
        return state.isInProgress();
    }

    public synchronized boolean isInPrepare() {
        return state.isInPrepare();
    }

    /** The player carries the MIDI: while preparing, and once the OTG session has closed. */
    public synchronized boolean isPlayerMode() {
        return state.isInPrepare() || state.hasReached(ControllerState.FACTORY_TA_EQ_CLOSED);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Same cleanup as an audio interruption, except that the controller listener receives no
     * onOperationResult.
     */
    @SuppressWarnings("unused")
    public void handleDisconnection() {
        Logger2.d(TAG, "handleDisconnection()");
        if (listener != null) {
            listener.onCleanup();
        }
        closeFactoryTaEqIfNeeded();
        notifyAllListeners(CommonError.OPERATION_FAILED);
        reset();
    }

    @SuppressWarnings("unused")
    public void handlePhoneCallInterruption() {
        Logger2.d(TAG, "handlePhoneCallInterruption()");
        handleAudioInterruption();
    }

    @SuppressWarnings("unused")
    public void handleOtherAudioInterruption() {
        Logger2.d(TAG, "handleOtherAudioInterruption()");
        handleAudioInterruption();
    }

    public SourceType getSourceMode() {
        return sourceMode;
    }

    // --- Implementation of PMGFactoryTaEqCancelListener Start ---
    @Override
    public void onCompleteCancelData(float[] taCancel, float[] eqCancel, float[] softRatioFunction) {
        // softRatioFunction is only logged here and is never stored.
        Logger2.d(TAG, "onCompleteCancelData()"
                + " taCancel:" + Arrays.toString(taCancel)
                + " eqCancel:" + Arrays.toString(eqCancel)
                + " stlCancel:" + Arrays.toString(softRatioFunction));
        // Data that arrives outside the cancel phase is logged and dropped.
        if (state.isInCancel()) {
            HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> compEqCurve = CancellingEq.fromFloatArray(eqCancel);
            HashMap<SourceCalibration.ChannelSide, Float> taDelay = CancellingTa.fromFloatArray(taCancel);
            // If either array fails to parse, calibrationData stays null and the later finalize
            // takes the path without calibration data.
            if (compEqCurve != null && taDelay != null) {
                calibrationData = new SourceCalibration();
                CancellingEq cancellingEq = new CancellingEq();
                cancellingEq.setValues(compEqCurve);
                CancellingTa cancellingTa = new CancellingTa();
                cancellingTa.setValues(taDelay);
                calibrationData.withCancellingEq(cancellingEq);
                calibrationData.withCancellingTa(cancellingTa);
                // This object is what setFinalizeListener later passes to
                // listener.onCalibrationData.
                calibrationData.setAvailable(true);
                calibrationData.setEnabled(true);
                state.enter(ControllerState.CALLBACK_RESULT);
                notifyStartResult(AnalyzeResult.SUCCESS);
                logState();
            } else {
                state.enter(ControllerState.CALLBACK_RESULT);
                notifyStartResult(AnalyzeResult.PARSE_CALIBRATION_DATA_FAILED);
                logState();
            }
        } else {
            Logger2.e(TAG, "Not In Progress! Something Wrong!");
        }
    }

    @Override
    public void onError(PMGFactoryTaEqCancel.ErrorCode errorCode) {
        Logger2.d(TAG, "onError() errorCode:" + errorCode.toString());

        if (state.isInCancel()) {
            state.enter(ControllerState.CALLBACK_RESULT);
            AppErrorCode err = null;
            // Maps the player's error to an app error code. Any code without a case leaves err
            // null, and that null is delivered to the start callback.
            switch (errorCode) {
                case RECORDING_VOLUME_IS_LOW:
                    err = AppErrorCode.APPERR_506;
                    break;
                case RECORDING_VOLUME_TOO_HIGH:
                    err = AppErrorCode.APPERR_507;
                    break;
                case CAN_NOT_RECORD:
                    err = AppErrorCode.APPERR_508;
                    break;
                case SYNCHRONIZATION_ADDITION_FAILURE:
                    err = AppErrorCode.APPERR_509;
                    break;
                case RECORDING_TIME_IS_SHORT:
                    err = AppErrorCode.APPERR_502;
                    break;
                case WRONG_SIGNAL:
                    err = AppErrorCode.APPERR_530;
                    break;
                case ONE_SIDE_CHANNEL_CAN_NOT_RECORD:
                    err = AppErrorCode.APPERR_531;
                    break;
                case ONE_SIDE_CHANNEL_RECORDING_VOLUME_TOO_LOW:
                    err = AppErrorCode.APPERR_532;
                    break;
                case ONE_SIDE_CHANNEL_RECORDING_VOLUME_TOO_HIGH:
                    err = AppErrorCode.APPERR_533;
                    break;
            }
            notifyStartResultWithError(AnalyzeResult.FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE, err);
            logState();
        } else {
            Logger2.e(TAG, "Not In Progress! Something Wrong!");
        }
    }

    @Override
    public void onReceiveMidiMessage(byte[] message, int size) {
        // Forwarded with no state check, on whatever thread the player uses for its callbacks.
        if (listener != null) {
            listener.onMidiMessage(message, size);
        }
    }
    // --- Implementation of PMGFactoryTaEqCancelListener End ---

    @SuppressWarnings("unused")
    public void setContext(Context ctx) {
        // Keeps the application context rather than the caller's context.
        contextRef = new WeakReference<>(ctx.getApplicationContext());
    }

    @Override
    public void analyze() throws FactoryTaEqException {
        Logger2.d(TAG, "cancel()");
        if (state.isInCancel()) {
            if (getOrCreateCancel().cancel()) {
                Logger2.d(TAG, "cancel() succeeded.");
                Logger2.e(TAG, AppErrorCode.APPERR_512.toString());
                state.enter(ControllerState.CALLBACK_RESULT);
                notifyStartResult(AnalyzeResult.CANCELLED);
            } else {
                Logger2.d(TAG, "cancel() failed.");
                state.enter(ControllerState.CALLBACK_RESULT);
                notifyStartResultWithError(AnalyzeResult.FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE, AppErrorCode.APPERR_534);
            }
            logState();
        } else {
            throw new FactoryTaEqException("Not In Progress!");
        }
    }

    @Override
    public void finish() throws FactoryTaEqException {
        Logger2.d(TAG, "forceFinalize()");
        if (appEngine == null) {
            throw new FactoryTaEqException("appEngine is null");
        }
        if (state.isInProgress()) {
            state.abort();
            state.enter(ControllerState.APPLYING_TUNING);
            if (listener != null) {
                listener.onCleanup();
            }
            closeFactoryTaEqIfNeeded();
            state.enter(ControllerState.CLOSING_FACTORY_TA_EQ);
            state.enter(ControllerState.FACTORY_TA_EQ_CLOSED);
            boolean mustReopenPmgPlay = (sourceMode != SourceType.CAR_SOURCE);
            if (!mustReopenPmgPlay) {
                state.finishCancel();
            }
            logState();
            if (listener != null) {
                if (listener.shouldReopenPlayer(sourceMode)) {
                    state.enter(ControllerState.BANK_CALLBACK_DONE);
                    if (mustReopenPmgPlay) {
                        state.enter(ControllerState.APP_RESUMING);
                        if (appEngine != null) {
                            appEngine.setSourceMode(sourceMode);
                        } else {
                            throw new FactoryTaEqException("appEngine is null");
                        }
                    } else {
                        state.enter(ControllerState.FINALIZED);
                        finishFinalize();
                    }
                } else {
                    finishFinalize();
                }
            } else {
                throw new FactoryTaEqException("internalListener is null");
            }
        } else {
            Logger2.w(TAG, "forceFinalize() Not in Progress");
        }
    }

    public synchronized boolean sendMidiMessage(byte[] message, int size) {
        // Sends only while a session is in progress and a player exists. Otherwise it returns
        // false.
        if (state.isInProgress() && (factoryTaEqCancel != null)) {
            return factoryTaEqCancel.sendMidiMessage(message, size);
        }
        Logger2.e(TAG, "sendMidiMessage() FAILED");
        return false;
    }

    /**
     * One handler serves two phases. Prepare needs a valid response in CAR_SOURCE mode. Finalize
     * needs the saved sourceMode. Example: a session that began in another mode and gets
     * CAR_SOURCE back while finalizing reports RESUME_SOURCE_MODE_FAILED, or its data-setup
     * variant.
     */
    public void onSetModeResponse(ModeVolumeStateResponse result) {
        if (state.isInPrepare()) {
            Logger2.d(TAG, "-- isInPrepare");
            boolean isOk = result.isValid() && (result.getMode() == SourceType.CAR_SOURCE);
            if (isOk) {
                state.enter(ControllerState.SET_MODE_RECEIVED);
            }
            if (isOk) {
                prepareSeqAfterChangeModeToCar();
            } else {
                Logger2.e(TAG, "-- isInPrepare:" + result.getMode());
                notifyPrepareResult(OpenResult.SET_MODE_FAILED);
            }
            logState();
        } else if (state.isInFinalize()) {
            Logger2.d(TAG, "-- isInFinalize");
            boolean isOk = result.isValid() && (result.getMode() == sourceMode);
            if (isOk) {
                state.enter(ControllerState.RESUMING_SOURCE);
            }
            if (isOk) {
                state.enter(ControllerState.FINALIZED);
                notifyFinalizeResult(FinalizeResult.SUCCESS);
                finishFinalize();
            } else {
                Logger2.e(TAG, "-- isInFinalize:" + result.getMode());
                notifyFinalizeResult(setupFailed ? FinalizeResult.RESUME_SOURCE_MODE_FAILED_DATA_SETUP_FAILED : FinalizeResult.RESUME_SOURCE_MODE_FAILED);
                finishFinalize();
            }
            logState();
        }
    }

    @Override
    public void removeProgressListener(StatusListener listener) {
        // Removes whatever listener was stored under this hashCode.
        listeners.remove(listener.hashCode());
    }

    /**
     * For a processor bank this response is ignored and onDataSetupResponse completes finalize. A
     * response with a status means setup failed.
     */
    public void onWriteUserConfigurationResponse(ConfigStatusResponse result) {
        if (state.isInFinalize() && state.isWaitingForSync()) {
            if (processorBank) {
                Logger2.d(TAG, "Now Sync To Asp. Waiting WriteUserConfigurationResponse...");
            } else {
                setupFailed = result.hasStatus();
                Logger2.d(TAG, "Success:" + !setupFailed);
                state.enter(ControllerState.FINALIZE_RESPONSE_RECEIVED);
                finalizeSeqAfterApplyTuningData();
            }
        }
    }

    public void onDataSetupResponse(BankTargetMessage result) {
        // Completes finalize only for a processor bank that is waiting for sync.
        if (state.isInFinalize() && state.isWaitingForSync() && processorBank) {
            setupFailed = result.hasStatus();
            Logger2.d(TAG, "Success:" + !setupFailed);
            state.enter(ControllerState.FINALIZE_RESPONSE_RECEIVED);
            finalizeSeqAfterApplyTuningData();
        }
    }

    @Override
    public CheckResult check() throws FactoryTaEqException {
        if (appEngine == null) {
            throw new FactoryTaEqException("appEngine is null");
        }
        ConnectionType connType = appEngine.getConnectionMode();
        switch (connType) {
            case OTG:
                Bank currentBank = appEngine.getCurrentBank();
                if (currentBank == null) {
                    throw new FactoryTaEqException("currentBank not exists");
                }
                return currentBank.getCancel().isAvailable() ? (
                        currentBank.getBankType() == Bank.BankType.PROCESSOR ?
                                CheckResult.CALIBRATION_DATA_ALREADY_EXISTS_ON_PROCESSOR_BANK :
                                CheckResult.CALIBRATION_DATA_ALREADY_EXISTS_ON_OTHER_BANK) : CheckResult.OK_READY_TO_GO;
            case AOA:
                return CheckResult.REQUIRED_OTG_CONNECTION;
            default:
                return CheckResult.DISCONNECTED;
        }
    }

    @Override
    public void setOpenListener(OpenListener listener) throws FactoryTaEqException {
        if (appEngine == null) {
            throw new FactoryTaEqException("appEngine is null");
        }
        reset();
        state.enter(ControllerState.RESUME_START);
        prepareCallback = listener;
        sourceMode = appEngine.getSourceMode();
        Logger2.d(TAG, "targetResumeSourceMode:" + sourceMode.toString());
        if (this.listener != null) {
            this.listener.onModeChangeStart();
        }
        if (sourceMode != SourceType.CAR_SOURCE) {
            state.enter(ControllerState.WAITING_SET_MODE);
            appEngine.setSourceMode(SourceType.CAR_SOURCE);
            Logger2.d(TAG, "Waiting Set Mode Response...");
        } else {
            state.begin();
            prepareSeqAfterChangeModeToCar();
        }
        logState();
    }

    @Override
    public void setAnalyzeListener(AnalyzeListener listener) throws FactoryTaEqException {
        Logger2.d(TAG, "start()");
        if (!state.hasReached(ControllerState.READY)) {
            throw new FactoryTaEqException("You Should Prepare First!");
        }
        startCallback = listener;
        if (getOrCreateCancel().exec()) {
            state.enter(ControllerState.STARTED);
        } else {
            notifyStartResultWithError(AnalyzeResult.FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE, AppErrorCode.APPERR_502);
        }
        logState();
    }

    @Override
    public void setFinalizeListener(FinalizeListener listener) throws FactoryTaEqException {
        Logger2.d(TAG, "finalize()");
        if (appEngine == null) {
            throw new FactoryTaEqException("appEngine is null");
        }
        finalizeCallback = listener;
        state.enter(ControllerState.FINALIZE_REQUESTED);
        if (calibrationData != null) {
            final Bank currentBank = appEngine.getCurrentBank();
            if (currentBank == null) {
                throw new FactoryTaEqException("currentBank is null");
            }
            processorBank = (currentBank.getBankType() == Bank.BankType.PROCESSOR);
            state.enter(ControllerState.FINALIZE_WITH_CALIBRATION);
            logState();
            if (this.listener != null) {
                this.listener.onCalibrationData(calibrationData);
            }
        } else {
            state.abort();
            logState();
            finalizeSeqAfterApplyTuningData();
        }
    }

    @Override
    public void setProgressListener(StatusListener listener) {
        // Adding the same listener again replaces its entry.
        listeners.put(listener.hashCode(), listener);
    }

    private void notifyPrepareResult(final OpenResult result) {
        if (prepareCallback != null) {
            // Posts to the main thread. The callback field is read when the runnable runs, not
            // when it is posted.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepareCallback.onResult(result);
                }
            });
        } else {
            Logger2.e(TAG, "Handler Not Exists");
        }
    }

    private void notifyStartResult(AnalyzeResult result) {
        notifyStartResultWithError(result, AppErrorCode.NOERROR);
    }

    private void notifyStartResultWithError(final AnalyzeResult result, final AppErrorCode error) {
        if (startCallback != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    startCallback.onResult(result, error);
                }
            });
        } else {
            Logger2.e(TAG, "Handler Not Exists");
        }
    }

    private void notifyFinalizeResult(final FinalizeResult result) {
        Logger2.d(TAG, "_notifyFinalizeResult()");
        if (finalizeCallback != null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalizeCallback.onResult(result);
                }
            });
        } else {
            Logger2.e(TAG, "Handler Not Exists");
        }
    }

    private void notifyAllListeners(final CommonError error) {
        // Posts even when no listener is registered.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0, size = listeners.size(); i < size; i++) {
                    StatusListener listener = listeners.valueAt(i);
                    if (listener != null) {
                        listener.onStatusChanged(error);
                    }
                }
            }
        });
    }

    /**
     * Host hooks. tryClosePlayer and shouldReopenPlayer decide whether prepare and finalize
     * continue.
     */
    public interface ControllerListener {
        void onOperationResult(CommonError error);

        void onModeChangeStart();

        /**
         * Called once the mode has changed to car source.
         *
         * @return whether the player was closed
         */
        boolean tryClosePlayer();

        void onFactoryTaEqOpened();

        void onFactoryTaEqOpenFailed();

        void onMidiMessage(byte[] message, int arg);

        /**
         * When this returns false, finalize ends with a REOPEN_PLAYER_FAILED result.
         */
        boolean shouldReopenPlayer(SourceType sourceType);

        void onCleanup();

        void onCalibrationData(SourceCalibration calibrationData);
    }
}
