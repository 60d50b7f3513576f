package jp.selvedex.mle.soundtune.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.InitialConnectionGuideActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.asp.AspClient;
import jp.selvedex.mle.soundtune.asp.AspError;
import jp.selvedex.mle.soundtune.asp.AspListener;
import jp.selvedex.mle.soundtune.asp.AspRequestProvider;
import jp.selvedex.mle.soundtune.asp.AspSession;
import jp.selvedex.mle.soundtune.asp.AspTransport.ConnectivityType;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SettingsParser;
import jp.selvedex.mle.soundtune.status.AspStatus;
import jp.selvedex.mle.soundtune.asp.event.CommunicationErrorEvent;
import jp.selvedex.mle.soundtune.asp.event.DrivingStateEvent;
import jp.selvedex.mle.soundtune.asp.event.InvalidPacketEvent;
import jp.selvedex.mle.soundtune.asp.event.ModeChangeEvent;
import jp.selvedex.mle.soundtune.asp.event.MuteEvent;
import jp.selvedex.mle.soundtune.asp.event.NextTrackEvent;
import jp.selvedex.mle.soundtune.asp.event.PauseEvent;
import jp.selvedex.mle.soundtune.asp.event.PlayEvent;
import jp.selvedex.mle.soundtune.asp.event.PreviousTrackEvent;
import jp.selvedex.mle.soundtune.asp.event.SystemErrorEvent;
import jp.selvedex.mle.soundtune.asp.event.VolumeEvent;
import jp.selvedex.mle.soundtune.asp.protocol.AspStatusCodes;
import jp.selvedex.mle.soundtune.transaction.EnableFlagTransaction;
import jp.selvedex.mle.soundtune.transaction.MuteStatePacket;
import jp.selvedex.mle.soundtune.transaction.MuteStateReplyPacket;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.SetInputTransaction;
import jp.selvedex.mle.soundtune.transaction.SetMuteTransaction;
import jp.selvedex.mle.soundtune.transaction.SetPresetTransaction;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.SourceModeTransaction;
import jp.selvedex.mle.soundtune.asp.request.SpeakerMuteStatesPacket;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket;
import jp.selvedex.mle.soundtune.transaction.SyncWordPacket;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;
import jp.selvedex.mle.soundtune.transaction.VolumePacket;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.response.BankTargetMessage;
import jp.selvedex.mle.soundtune.response.ChannelMuteResponse;
import jp.selvedex.mle.soundtune.response.ConfigResponse;
import jp.selvedex.mle.soundtune.response.ConfigStatusResponse;
import jp.selvedex.mle.soundtune.response.DeviceIdResponse;
import jp.selvedex.mle.soundtune.response.DrivingStateResponse;
import jp.selvedex.mle.soundtune.response.FwVersionResponse;
import jp.selvedex.mle.soundtune.response.ModeResponse;
import jp.selvedex.mle.soundtune.response.ModeVolumeStateResponse;
import jp.selvedex.mle.soundtune.response.MuteStateResponse2;
import jp.selvedex.mle.soundtune.response.SimpleStatusResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteStatus;
import jp.selvedex.mle.soundtune.asp.response.StatusResponse;
import jp.selvedex.mle.soundtune.response.UserConfigurationResponse;
import jp.selvedex.mle.soundtune.response.UserLogResponse;
import jp.selvedex.mle.soundtune.response.VolumeMessage;
import jp.selvedex.mle.soundtune.response.VolumeResponse;
import jp.selvedex.mle.soundtune.audio.AudioRouteManager;
import jp.selvedex.mle.soundtune.audio.OtherAudioDetector;
import jp.selvedex.mle.soundtune.audio.UsbAudioCardHelper;
import jp.selvedex.mle.soundtune.analyzer.CommonError;
import jp.selvedex.mle.soundtune.analyzer.FactoryTaEqController;
import jp.selvedex.mle.soundtune.compat.AoaDeviceCheck;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.RevertCallback;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.dialog.DialogManager;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ShuffleMode;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.DrivingState;
import jp.selvedex.mle.soundtune.model.equalizer.EasySoundFitMode;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.ExternalSettings;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.ListeningPosition;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.Preset;
import jp.selvedex.mle.soundtune.model.equalizer.ProfileOption;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.UserLog;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.player.BackgroundPlayerSupport;
import jp.selvedex.mle.soundtune.player.DataSink;
import jp.selvedex.mle.soundtune.player.FilterModes;
import jp.selvedex.mle.soundtune.player.ModelProvider;
import jp.selvedex.mle.soundtune.player.OtgPlayer;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.player.PlayerEventListener;
import jp.selvedex.mle.soundtune.player.UsbConnectionPlayer;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.sync.ProcessorBankSync;
import jp.selvedex.mle.soundtune.service.sync.TimeAlignmentConverter;
import jp.selvedex.mle.soundtune.sys.PhoneCallReceiver;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnection.ConnectionType;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnectionChecker;
import jp.selvedex.mle.soundtune.sys.usb.UsbDetachReceiver;
import jp.selvedex.mle.soundtune.util.DebugTrace;
import jp.selvedex.mle.soundtune.util.Launcher;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.util.UserConfigHistory;

import org.androidannotations.annotations.EService;

@SuppressLint("Registered")
@EService
public class SoundTuneService extends Service implements
        AspListener, DataSink, ModelProvider, PlayerEventListener, DialogManager.ResultListener,
        SoundTuneController, AspRequestProvider, FactoryTaEqController.ControllerListener {

    private static final String LOG_TAG = "SoundTune[" + SoundTuneService.class.getSimpleName() + "]";

    /**
     * Static, so every instance and the interruption handlers share it; it is set when playback
     * was paused by an interruption and cleared once resumption has been handled.
     */
    public static boolean pausedInInterruption = false;
    public static SourceType interruptedSourceMode;
    /**
     * The chained assignment sets both interruptedSourceMode and sourceModeOverride to UNKNOWN at
     * class load.
     */
    public static SourceType sourceModeOverride = interruptedSourceMode = SourceType.UNKNOWN;
    /**
     * Source mode saved when other audio took over, so it can be restored afterwards. Null means
     * nothing is saved; a granted audio focus request clears it.
     */
    public static SourceType changedOtherAudioSourceMode = null;

    /**
     * These worker-thread fields are volatile because they are written in initialize()/release()
     * on the main thread and read from receivers and callbacks on other threads.
     */
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private volatile Handler mainHandler;
    private volatile Looper workerLooper;
    private UsbDetachReceiver usbReceiver;
    private PlaybackController player;
    /**
     * While true, sendMidiMessage reports success even if the player could not send, and
     * onReadyComPort restarts the ASP session. It is set around player close/reopen for
     * calibration or a source change, and cleared on errors or a drop to UNKNOWN.
     */
    private volatile boolean forceSendSuccess = false;
    /**
     * Stays false until the worker thread has finished the initialize message; the USB receiver
     * drops intents until then.
     */
    private volatile boolean serviceReady = false;

    private final LocalBinder binder = new LocalBinder();

    /**
     * Clients which bind the service and get notified when the task is removed.
     */
    private SparseArray<Unbindable> requestCallbacks = new SparseArray<>();

    private FactoryTaEqController sourceCalibrationAnalyzer = FactoryTaEqController.getInstance();

    /**
     * Runs on the worker thread. Negative "what" values are internal commands: -9999 initialize,
     * -9998 close the ASP session, -9997 connection status changed, -9996 attach the processor to
     * a bank. Packets and responses arrive with what == 0, and the obj type picks the path.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            DebugTrace.mark(LOG_TAG + "handleMessage");
            if (msg.what == -9999) {
                Logger2.debug(LOG_TAG, "initialize SoundTune Service");
                AspSession service = AspClient.getInstance();
                // The session is configured and this service is registered as listener and request
                // provider before start(), so the first traffic already uses these settings.
                service.setProtocolVersion(31);
                service.setQValueFormat(PresetTables.QVALUE_FRACTION_DIGIT_MAP,
                        PresetTables.QVALUE_ROUNDING_MODE_MAP);
                service.addListener(SoundTuneService.this);
                setConnectionMode(ConnectionType.UNKNOWN);
                service.setRequestProvider(SoundTuneService.this);
                service.start();
                // The result only shows whether a device or accessory was found now; the actual
                // open happens later through the USB broadcasts.
                boolean connected = UsbConnectionChecker.requestUsbPermission(SoundTuneService.this);
                if (connected == false) {
                    Logger2.debug(LOG_TAG, "No Device/Accessory Found");
                    setConnectionMode(ConnectionType.UNKNOWN);
                } else {
                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    AudioManager am = (AudioManager) getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    // During an active call the stored mode is forced to THROUGH, whatever it was
                    // before.
                    if (isPhoneCallActive()) {
                        SourceType newSouce = SourceType.THROUGH;
                        manager.setLastSourceMode(newSouce);
                        manager.setSourceMode(newSouce);
                    } else {
                        boolean isOtherAudioActive = am.isMusicActive();
                        Logger2.debug(LOG_TAG, "_messageReceiver: _MESSAGE_INITIALIZE_SEQUENCE, isOtherAudioActive ->" + isOtherAudioActive);
                        // If other audio is already playing, the saved mode is moved to its OTHER
                        // variant (MIX_GENUINE becomes MIX_OTHER, anything not already OTHER
                        // becomes SP_OTHER). If not, OTHER modes are moved back to GENUINE.
                        if (isOtherAudioActive) {
                            if (last == SourceType.MIX_GENUINE_SOURCE) {
                                last = SourceType.MIX_OTHER_SOURCE;
                            } else if (last == SourceType.MIX_OTHER_SOURCE) {
                            } else if (last == SourceType.SP_OTHER_SOURCE) {
                            } else {
                                last = SourceType.SP_OTHER_SOURCE;
                            }
                        } else if (last == SourceType.SP_OTHER_SOURCE) {
                            last = SourceType.SP_GENUINE_SOURCE;
                        } else if (last == SourceType.MIX_OTHER_SOURCE) {
                            last = SourceType.MIX_GENUINE_SOURCE;
                        }
                        // STAND_ALONE is never restored at startup; it is turned into UNKNOWN.
                        if (last == SourceType.STAND_ALONE) {
                            Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                            last = SourceType.UNKNOWN;
                        }
                        manager.setLastSourceMode(last);
                        manager.setSourceMode(last);
                    }
                }
                // Set only after the whole initialize sequence, so USB intents that arrive earlier
                // are ignored.
                serviceReady = true;
            } else if (msg.what == -9998) {
                AspClient.getInstance().close();
            } else if (msg.what == -9997) {
                onConnectionStatusChanged();
            } else if (msg.what == -9996) {
                Bank targetBank = (Bank) msg.obj;
                attachProcessorToBank(targetBank);
            }
            // This runs for every message, including the command ones above. A -9996 message
            // carries a Bank, so it falls through and returns false.
            if (msg.obj instanceof Packet) {
                Packet request = (Packet) msg.obj;
                // This check never fails after the instanceof test; a null obj does not reach this
                // branch.
                if (request != null) {
                    AspSession service = AspClient.getInstance();
                    service.send(request);
                }
                return true;
            } else if (msg.obj instanceof AspMessage) {
                AspMessage response = (AspMessage) msg.obj;
                handleResponseInThread(response);
                return true;
            }
            return false;
        }
    };

    private final BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Intents that arrive before the worker thread has finished initializing are dropped,
            // not queued.
            if (serviceReady == false) {
                return;
            }
            final String action = intent.getAction();
            if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY".equals(action)) {
                toast("ACTION_USB_SHOULD_OPEN_ACCESSORY");
                UsbAccessory accessory;
                // From API 33 the typed getParcelableExtra overload is used; older releases only
                // have the untyped, deprecated one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accessory = intent.getParcelableExtra("accessory", UsbAccessory.class);
                } else {
                    accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                }
                // Without an accessory extra nothing changes, and the connection mode stays as it
                // was.
                if (accessory != null) {
                    setConnectionMode(ConnectionType.AOA);
                    AspClient.getInstance().setConnectivity(ConnectivityType.USB_OVER_AOA);
                    AnalyticsReporter.getInstance().reportConnected();

                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    // STAND_ALONE is discarded as last mode only when no current mode is known
                    // yet.
                    if (last == SourceType.STAND_ALONE && manager.getSourceMode() == SourceType.UNKNOWN) {
                        Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                        last = SourceType.UNKNOWN;
                    }
                    manager.setLastSourceMode(last);

                    // Order matters: the accessory is set on the player before resetState/open,
                    // and the car info and activity launch use the same accessory afterwards.
                    player.setUsbAccessory(accessory);
                    player.resetState();
                    player.open();
                    setUsbAccessoryInfo(accessory);
                    launchMainOrGuide();
                }
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_ACCESSORY".equals(action)) {
                // Close is handled only while in AOA mode; the disconnect is reported to analytics
                // in every case.
                if (getConnectionMode() == ConnectionType.AOA) {
                    toast("ACTION_USB_SHOULD_CLOSE_ACCESSORY");
                    UsbAccessory accessory;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        accessory = intent.getParcelableExtra("accessory", UsbAccessory.class);
                    } else {
                        accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                    }

                    // The cast picks the UsbAccessory overload of setUsbAccessory for the null
                    // argument.
                    player.setUsbAccessory((UsbAccessory) null);
                    setConnectionMode(ConnectionType.UNKNOWN);
                    AspClient.getInstance().setConnectivity(ConnectivityType.UNKNOWN);
                    requestSourceModeIfChanged(SourceType.UNKNOWN);
                    // The player is reset and paused only when the intent named an accessory; the
                    // mode and connectivity are cleared either way.
                    if (accessory != null) {
                        player.resetState();
                        if (player.isPrepared()) {
                            player.pause();
                        }
                        player.refresh();
                    }
                }
                AnalyticsReporter.getInstance().reportDisconnected();
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE".equals(action)) {
                toast("ACTION_USB_SHOULD_OPEN_DEVICE");
                UsbDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra("device", UsbDevice.class);
                } else {
                    device = (UsbDevice) intent.getParcelableExtra("device");
                }
                if (device != null) {
                    setConnectionMode(ConnectionType.OTG);
                    AspClient.getInstance().setConnectivity(ConnectivityType.USB_OVER_OTG);
                    AnalyticsReporter.getInstance().reportConnected();

                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    if (last == SourceType.STAND_ALONE && manager.getSourceMode() == SourceType.UNKNOWN) {
                        Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                        last = SourceType.UNKNOWN;
                    }
                    manager.setLastSourceMode(last);

                    player.setUsbDevice(device);
                    player.resetState();
                    player.open();
                    OtgPlayer.setUsbDevice(device);
                    setUsbDeviceInfo(device);
                    // The OTG alert is shown on every OTG open, before the main or guide screen is
                    // launched.
                    showOtgAudioError();
                    launchMainOrGuide();
                }
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE".equals(action)) {
                toast("ACTION_USB_SHOULD_CLOSE_DEVICE");
                UsbDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra("device", UsbDevice.class);
                } else {
                    device = (UsbDevice) intent.getParcelableExtra("device");
                }
                // Unlike the accessory close, the device close runs whatever the current
                // connection mode is.
                player.setUsbDevice((UsbDevice) null);
                OtgPlayer.setUsbDevice((UsbDevice) null);
                setConnectionMode(ConnectionType.UNKNOWN);
                AspClient.getInstance().setConnectivity(ConnectivityType.UNKNOWN);
                requestSourceModeIfChanged(SourceType.UNKNOWN);
                if (device != null) {
                    player.resetState();
                    if (player.isPrepared()) {
                        player.pause();
                    }
                    player.refresh();
                }
                AnalyticsReporter.getInstance().reportDisconnected();
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_STATE_CHANGE".equals(action)) {
                boolean usbConnected = intent.getBooleanExtra("USB_CONNECTED", false);
                Logger2.debug(LOG_TAG, "ACTION_USB_STATE connected: " + usbConnected);
                final ConnectionType connectionMode = getConnectionMode();
                // Only a USB disconnect while in AOA mode is acted on; a connect report, or a
                // report in any other mode, is ignored.
                if (connectionMode == ConnectionType.AOA && !usbConnected) {
                    toast("ACTION_USB_STATE");
                    player.setUsbAccessory((UsbAccessory) null);
                    setConnectionMode(ConnectionType.UNKNOWN);
                    AspClient.getInstance().setConnectivity(ConnectivityType.UNKNOWN);
                    requestSourceModeIfChanged(SourceType.UNKNOWN);
                    player.resetState();
                    if (player.isPrepared()) {
                        player.pause();
                    }
                    player.refresh();
                }
            }
        }
    };

    /**
     * Last call-active value that was broadcast; the change broadcast is sent only when this
     * flips.
     */
    private boolean latestPhoneCallActive = false;

    /**
     * Whether playback should be resumed when the source mode changes back to a genuine source.
     */
    private boolean playWhenChangingToGenuineMode = true;

    /**
     * What onReadyComPort still has to do after an interruption: nothing, only restore
     * sourceModeOverride, or restore it and then resume playback.
     */
    enum PendingSourceAction {
        none,
        onlySourceMode,
        resumeInterruption
    }

    /**
     * Set when other audio stops while a calibration had been interrupted; onReadyPlayer then
     * re-arms playWhenChangingToGenuineMode and clears this flag.
     */
    private boolean pendingPlayAfterReady = false;
    private boolean sourceCalibrationInterrupted = false;
    private PendingSourceAction interruptionState = PendingSourceAction.none;
    /**
     * Guards interruptionBegan/interruptionEnd, so repeated ringing/offHook or idle broadcasts run
     * the begin or end logic only once.
     */
    private boolean interrupted = false;
    /**
     * One-shot action run after the next successful ModeVolumeStateResponse, then cleared. A newer
     * assignment replaces a pending one.
     */
    private Runnable pendingSourceModeAction = null;
    // -1 while audio focus has not been requested yet
    private int audioFocusState = -1;
    /**
     * focusLost is set on focus loss and cleared on gain. focusCallPending marks a transient loss
     * that happened while a call was not idle.
     */
    private boolean focusLost = false;
    private boolean focusCallPending = false;

    private final BroadcastReceiver phoneCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED".equals(action)) {
                PhoneCallReceiver.CallState callState;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The extra key is matched exactly as PhoneCallReceiver sends it.
                    callState = intent.getSerializableExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE", PhoneCallReceiver.CallState.class);
                } else {
                    callState = (PhoneCallReceiver.CallState) intent.getSerializableExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE");
                }
                final ConnectionType targetConnectionType = getConnectionMode();
                // callState must be non-null here; a switch on a null enum throws
                // NullPointerException.
                switch (callState) {
                    case idle: {
                        // In OTG mode the USB audio card is marked disconnected while ringing and
                        // connected again when idle. offHook does not change it.
                        if (targetConnectionType == ConnectionType.OTG) {
                            UsbAudioCardHelper.getInstance().setUsbDeviceConnected(Boolean.TRUE);
                        }
                        interruptionEnd();
                        break;
                    }
                    case ringing: {
                        if (targetConnectionType == ConnectionType.OTG) {
                            UsbAudioCardHelper.getInstance().setUsbDeviceConnected(Boolean.FALSE);
                        }
                        interruptionBegan();
                        break;
                    }
                    case offHook: {
                        interruptionBegan();
                        break;
                    }
                    default:
                        break;
                }
                // Checked after the interruption handling, so receivers of the broadcast already
                // see the updated state.
                boolean callActive = isPhoneCallActive();
                if (callActive != latestPhoneCallActive) {
                    latestPhoneCallActive = callActive;
                    sendPhoneCallActiveChanged();
                }
            }
        }
    };

    private final PhoneStateHelper.Listener phoneStateListener = new PhoneStateHelper.Listener() {};

    private final BroadcastReceiver otherAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.selvedex.mle.soundtune.sys.action.ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED".equals(action)) {
                boolean otherAudioPlaying = intent.getBooleanExtra("EXTRA_BOOLEAN_OTHER_AUDIO_PLAYING_STATE", false);
                Logger2.debug(LOG_TAG, "_otherAudioInterruptionReceiver, otherAudioPlaying = " + otherAudioPlaying);
                setOtherAudioPlayingMode(otherAudioPlaying);
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Logger2.debug(LOG_TAG, "_otherAudioInterruptionReceiver, ACTION_AUDIO_BECOMING_NOISY");
                // A noisy event (audio output becoming unplugged) only pauses playback; nothing
                // resumes it.
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    };

    private int pendingCounter = 0;
    private boolean debugFlag = false;

    /**
     * False when no processor is connected; otherwise the processor decides for the current car.
     */
    private boolean isSpecificGuideNeeded() {
        SoundProcessor processorBank = this.getSoundProcessor();
        boolean isSpecificGuideNeeded = false;
        if (null != processorBank) {
            isSpecificGuideNeeded = processorBank.needsSpecificGuide(getCurrentCar());
        }
        return isSpecificGuideNeeded;
    }

    /**
     * The player is refreshed first. prepare() runs only if isPrepared() already reports true, and
     * play() only if the player is not playing.
     */
    private void restartPlayback() {
        player.refresh();
        if (player.isPrepared()) {
            player.prepare();
        }
        if (!player.isPlaying()) {
            player.play();
        }
    }

    private void initialize() {
        DebugTrace.mark(LOG_TAG + "_initialize");
        this.serviceReady = false;
        DialogManager.INSTANCE.setResultListener(this);
        // The player is created and wired to this service (model, events, data) before any
        // receiver is registered that could call into it.
        this.player = BackgroundPlayerSupport.create(getApplicationContext());
        this.player.setModelProvider((ModelProvider) this);
        this.player.setEventListener((PlayerEventListener) this);
        this.player.setDataSink((DataSink) this);
        this.player.initialize();
        // USB handler
        IntentFilter usbBroadcastFilter = new IntentFilter("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_ACCESSORY");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_STATE_CHANGE");
        int sdkInt = Build.VERSION.SDK_INT;
        // The app-internal actions must not be deliverable from other apps.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(this.usbBroadcastReceiver, usbBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(this.usbBroadcastReceiver, usbBroadcastFilter);
        }
        // Phone call handler
        IntentFilter phoneCallBroadcastFilter = new IntentFilter("jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED");
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(this.phoneCallReceiver, phoneCallBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(this.phoneCallReceiver, phoneCallBroadcastFilter);
        }
        // PhoneCallReceiver registers its own receiver; it is not unregistered in release().
        PhoneCallReceiver.register(getApplicationContext());
        // Audio handler
        IntentFilter otherAudioFilter = new IntentFilter("jp.selvedex.mle.soundtune.sys.action.ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED");
        otherAudioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(this.otherAudioReceiver, otherAudioFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(this.otherAudioReceiver, otherAudioFilter);
        }
        // The USB detach receiver is registered as exported because its filter is built by
        // UsbDetachReceiver.createIntentFilter() and must be reachable by broadcasts from outside
        // the app.
        usbReceiver = new UsbDetachReceiver();
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(usbReceiver, UsbDetachReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(usbReceiver, UsbDetachReceiver.createIntentFilter());
        }
        // Worker thread at background priority. All ASP packets and responses are handled on it,
        // in order.
        workerThread = new HandlerThread("THREAD_SOUNDTUNE_SERVICE",
                Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerLooper = workerThread.getLooper();
        workerHandler = new Handler(workerLooper, handlerCallback);
        // Dialogs and alerts are posted to the main looper through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
        OtherAudioDetector.getInstance().start(this);
        // The initialize message is queued only after workerHandler exists, so handlerCallback can
        // rely on it.
        workerHandler.sendEmptyMessage(-9999);
        FactoryTaEqController analyzer = getSourceCalibrationAnalyzer();
        // The analyzer calls back into this service both as app engine and as listener.
        analyzer.appEngine = this;
        analyzer.listener = this;
        analyzer.init(getApplicationContext());
    }

    /**
     * synchronized, so release() does not run twice at the same time (onDestroy and onTaskRemoved
     * both call it).
     */
    private synchronized void release() {
        Logger2.debug(LOG_TAG, "_release");
        DialogManager.INSTANCE.release();

        this.player.removeListeners();
        this.player.releasePlayer();
        this.player.releaseSession();
        this.player.releaseResources();

        // unregister broadcast receivers
        unregisterReceiverSafely(this.usbBroadcastReceiver);
        unregisterReceiverSafely(this.phoneCallReceiver);
        unregisterReceiverSafely(this.otherAudioReceiver);
        unregisterReceiverSafely(this.usbReceiver);

        // After the looper quits, workerHandler is nulled, so dispatch() silently drops any later
        // message instead of posting to a dead queue.
        workerLooper.quit();
        workerThread.quit();
        workerHandler = null;
        OtherAudioDetector.getInstance().stop();
        AspSession aspSession = AspClient.getInstance();
        aspSession.stop();
        aspSession.close();
        // The listener is removed last, after stop/close, so responses produced by closing are
        // still delivered.
        aspSession.removeListener(this);
    }

    private void stopForegroundService() {
        Logger2.debug(LOG_TAG, "_stopForeground");
        // From API 33 the flag form of stopForeground is used; the boolean form removes the
        // notification on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private void cancelCalibrationIfNeeded() {
        if (sourceCalibrationAnalyzer.isInProgress()) {
            sourceCalibrationAnalyzer.cancel();
        }
    }

    private void onConnectionStatusChanged() {
        ActivationState status = AspClient.getInstance().getConnectionStatus();
        Logger2.debug(LOG_TAG, "onConnectionStatusChanged() ConnectionStatus:" + status);
        ServicePrefManager.getInstance().setConnectionStatus(status);
        // The audio route is marked active exactly when the ASP status is ACTIVATED.
        AudioRouteManager.getInstance().setActivated(status == ActivationState.ACTIVATED);
        // After an AOA activation on a device that does not support AOA, the error dialog is shown
        // 2000 ms later on the main thread.
        if (status == ActivationState.ACTIVATED && getConnectionMode() == ConnectionType.AOA
                && !AoaDeviceCheck.isAoaSupported()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.INSTANCE.showError(AppErrorCode.UNSUPPORTED_DEVICE_AOA);
                }
            }, 2000L);
        }
        // On deactivation, the driving state and source mode are reset to UNKNOWN so the UI does
        // not keep stale values.
        if (status == ActivationState.DEACTIVATED) {
            setDrivingState(DrivingState.UNKNOWN);
            notifySourceModeUpdatedIfNeeded(SourceType.UNKNOWN);
        }
        sendApp("ACTION_ASP_CONNECTION_STATUS_UPDATED");
    }

    private void launchMainOrGuide() {
        DialogManager manager = DialogManager.INSTANCE;
        // If an activity is visible, only the connection guide can be opened, and only for a
        // first-time device. Otherwise the main activity is started in a new task, because this is
        // a Service context.
        if (manager.isActivityShown()) {
            Activity currentActivity = manager.getCurrentActivity();
            if (currentActivity != null && registerDeviceConnectionHistoryIfNeeded()) {
                Intent intent = InitialConnectionGuideActivity_.intent(this).get();
                currentActivity.startActivity(intent);
            }
        } else {
            Intent intent = MainActivity_.intent(this)
                    .action(Intent.ACTION_MAIN).category(Intent.CATEGORY_LAUNCHER)
                    .get()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void makeConnectionRequest() {
        Logger2.debug(LOG_TAG, "_makeConnectionRequest");
        // A sync word packet starts the ASP connection handshake.
        Packet connectionRequest = new SyncWordPacket();
        this.sendRequest(connectionRequest);
    }

    private void clearAspRequests() {
        AspSession service = AspClient.getInstance();
        service.clearRequests();
    }

    /**
     * The bank lists are synced into ProcessorBankSync before the broadcast, so receivers read
     * updated banks. The flag value tells receivers which kind of bank update happened.
     */
    private void sendBankUpdatedBroadcast() {
        ServicePrefManager servicePrefManager = ServicePrefManager.getInstance();
        ProcessorBankSync.updateBanks(servicePrefManager.getBanks(), servicePrefManager.getWorkingBank());
        Intent intent = new Intent();
        intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
        intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 0x100);
        sendBroadcastIntent(intent);
    }

    private void sendBankFlagCleared() {
        ServicePrefManager servicePrefManager = ServicePrefManager.getInstance();
        // Broadcasts only when the current bank index actually changes to 0; a repeated call sends
        // nothing.
        if (servicePrefManager.getCurrentBankIndex() != 0) {
            servicePrefManager.setCurrentBankIndex(0);
            Intent intent = new Intent();
            intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
            intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 0x200);
            sendBroadcastIntent(intent);
        }
    }

    private void sendPhoneCallActiveChanged() {
        Logger2.debug(LOG_TAG, "_sendIntentPhoneCallActiveChangedIfNeeded, _latestPhoneCallActive = " + latestPhoneCallActive);
        Intent intent = new Intent("ACTION_IS_PHONE_CALL_ACTIVE_UPDATED");
        sendBroadcastIntent(intent);
    }

    /**
     * Does nothing in CAR_SOURCE. For genuine or unknown modes the media state is saved first.
     * pausedInInterruption is set only when something was actually playing.
     */
    private void pauseByInterruptionWhenPlayingSong() {
        SourceType mode = getSourceMode();
        if (mode == SourceType.CAR_SOURCE) {
            return;
        }
        if (mode.isGenuineSource() || mode == SourceType.UNKNOWN) {
            saveCurrentMediaPlayingState();
        }
        PlayerStatus.PlayStatus status = player.getPlayStatus();
        Logger2.debug(LOG_TAG, "_pauseByInterruptionWhenPlayingSong, status -> " + status.toString());
        if (player.isPlaying()) {
            pausedInInterruption = true;
            player.pause();
        }
    }

    /**
     * Resumes only what was paused by an interruption. In every path playWhenChangingToGenuineMode
     * ends true and pausedInInterruption ends false.
     */
    private void resumeAfterInterruption() {
        Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 1");
        if (getSourceMode() == SourceType.CAR_SOURCE) {
            playWhenChangingToGenuineMode = true;
            pausedInInterruption = false;
            return;
        }
        // Without a pending call, resuming needs audio focus; if focus is not held, the flags are
        // reset and nothing plays.
        if (focusCallPending == false) {
            if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
                playWhenChangingToGenuineMode = true;
                pausedInInterruption = false;
                return;
            }
        }
        Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 2");
        final ConnectionType connectionMode = getConnectionMode();
        // The AOA/OTG branch and the other branch currently do the same prepare-then-play steps.
        if (connectionMode == ConnectionType.AOA || connectionMode == ConnectionType.OTG) {
            Logger2.debug(LOG_TAG, "_resumeAfterInterruption: pausedInInterruption = " + pausedInInterruption);
            if (pausedInInterruption) {
                Logger2.debug(LOG_TAG, "_resumeAfterInterruption: play()");
                if (player.isPrepared() == false) {
                    player.prepare();
                }
                if (player.isPlaying() == false) {
                    player.play();
                }
            }
        } else {
            if (pausedInInterruption) {
                Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 3");
                if (player.isPrepared() == false) {
                    player.prepare();
                }
                if (player.isPlaying() == false) {
                    player.play();
                }
            }
        }
        playWhenChangingToGenuineMode = true;
        pausedInInterruption = false;
    }

    /**
     * The steps differ by state. A running calibration is interrupted and the mode is forced to
     * THROUGH, with restoration left to onReadyComPort. Unknown mode or connection only pauses.
     * THROUGH and STAND_ALONE do nothing. Other modes pause where needed and then switch to
     * THROUGH.
     */
    private void beginInterruption() {
        final ConnectionType targetConnectionType = getConnectionMode();
        final ServicePrefManager sharedPrefs = ServicePrefManager.getInstance();
        final SourceType sourceMode = sharedPrefs.getSourceMode();
        final boolean analyzerInProgress = sourceCalibrationAnalyzer.isInProgress();
        Logger2.debug(LOG_TAG, "_interruptionBegan: isSourceCalibrationAnalyzerInProgress -> " + analyzerInProgress);
        if (analyzerInProgress) {
            sourceCalibrationInterrupted = true;
            // The analyzer's mode, not the stored one, is saved, so the mode that was being
            // calibrated is the one restored later.
            interruptedSourceMode = sourceCalibrationAnalyzer.getSourceMode();
            sourceCalibrationAnalyzer.interruptByCall();
            interruptionState = PendingSourceAction.onlySourceMode;
            sourceModeOverride = SourceType.THROUGH;
            // The player switches to THROUGH directly, without a SourceModeTransaction;
            // onReadyComPort later requests sourceModeOverride.
            player.changeSourceMode(SourceType.THROUGH, false);
            return;
        }
        sourceCalibrationInterrupted = false;
        // Cleared so a genuine-mode switch during the call does not auto-play.
        playWhenChangingToGenuineMode = false;
        interruptedSourceMode = sourceMode;
        if (sourceMode == SourceType.UNKNOWN || targetConnectionType == ConnectionType.UNKNOWN) {
            pauseByInterruptionWhenPlayingSong();
            return;
        }
        if (sourceMode == SourceType.THROUGH || sourceMode == SourceType.STAND_ALONE) {
            return;
        }
        if (sourceMode == SourceType.SP_GENUINE_SOURCE) {
            pauseByInterruptionWhenPlayingSong();
        } else {
            if (sourceMode == SourceType.MIX_GENUINE_SOURCE || sourceMode == SourceType.SP_OTHER_SOURCE) {
                pauseByInterruptionWhenPlayingSong();
            }
            // Runs after the THROUGH mode response; in AOA the player is refreshed to pick up the
            // new route.
            pendingSourceModeAction = new Runnable() {
                @Override
                public void run() {
                    if (getSourceMode() == SourceType.THROUGH && getConnectionMode() == ConnectionType.AOA) {
                        player.refresh();
                    }
                }
            };
            Logger2.debug(LOG_TAG, "ringing: setSourceMode(SourceMode.THROUGH)");
            requestSourceModeIfChanged(SourceType.THROUGH);
        }
    }

    /**
     * Guarded by the interrupted flag, so only the first begin notification acts.
     */
    private void interruptionBegan() {
        if (interrupted) {
            return;
        }
        interrupted = true;
        Logger2.debug(LOG_TAG, "--- Interruption Began ---");
        beginInterruption();
    }

    /**
     * Restores the mode saved in interruptedSourceMode. Where a mode change is needed, resumption
     * waits for the mode response, and the pending action checks that the mode actually reached
     * the saved value before resuming.
     */
    private void interruptionEnded() {
        final ConnectionType targetConnectionType = getConnectionMode();
        final SourceType resumeSourceMode = interruptedSourceMode;
        if (targetConnectionType == ConnectionType.AOA) {
            Logger2.debug(LOG_TAG, "_interruptionEnded: AOA interruptedSourceMode -> " + interruptedSourceMode);
            // In AOA, MIX and CAR modes are restored through a mode request; SP modes resume
            // directly.
            if (resumeSourceMode == SourceType.MIX_GENUINE_SOURCE || resumeSourceMode == SourceType.MIX_OTHER_SOURCE || resumeSourceMode == SourceType.CAR_SOURCE) {
                pendingSourceModeAction = new Runnable() {
                    @Override
                    public void run() {
                        Logger2.debug(LOG_TAG, "getSourceMode() = " + getSourceMode() + ", resumeSourceMode = " + String.valueOf(resumeSourceMode));
                        if (getSourceMode() == resumeSourceMode) {
                            resumeAfterInterruption();
                        }
                    }
                };
                Logger2.debug(LOG_TAG, "idle: setSourceMode(" + resumeSourceMode.toString() + ")");
                requestSourceModeIfChanged(resumeSourceMode);
            } else if (resumeSourceMode == SourceType.THROUGH || resumeSourceMode == SourceType.STAND_ALONE) {
                playWhenChangingToGenuineMode = true;
            } else {
                resumeAfterInterruption();
            }
        } else if (targetConnectionType == ConnectionType.OTG) {
            final SourceType sourceMode = getSourceMode();
            Logger2.debug(LOG_TAG, "_interruptionEnded: OTG interruptedSourceMode -> " + interruptedSourceMode);
            if (resumeSourceMode == SourceType.SP_GENUINE_SOURCE || resumeSourceMode == SourceType.SP_OTHER_SOURCE) {
                // In OTG, SP modes need a mode request only when the device is still in THROUGH.
                // interruptionState makes onReadyComPort repeat the request after a player reopen.
                if (sourceMode == SourceType.THROUGH) {
                    interruptionState = PendingSourceAction.resumeInterruption;
                    sourceModeOverride = resumeSourceMode;
                    pendingSourceModeAction = new Runnable() {
                        @Override
                        public void run() {
                            if (getSourceMode() == resumeSourceMode) {
                                resumeAfterInterruption();
                            }
                        }
                    };
                    requestSourceModeIfChanged(resumeSourceMode);
                } else {
                    resumeAfterInterruption();
                }
            } else if (resumeSourceMode == SourceType.THROUGH || resumeSourceMode == SourceType.STAND_ALONE) {
                playWhenChangingToGenuineMode = true;
                player.refresh();
            } else {
                interruptionState = PendingSourceAction.resumeInterruption;
                sourceModeOverride = resumeSourceMode;
                pendingSourceModeAction = new Runnable() {
                    @Override
                    public void run() {
                        if (getSourceMode() == resumeSourceMode) {
                            resumeAfterInterruption();
                        }
                    }
                };
                requestSourceModeIfChanged(resumeSourceMode);
            }
        } else {
            Logger2.debug(LOG_TAG, "_interruptionEnded: UNKNOWN");
            resumeAfterInterruption();
        }
    }

    /**
     * Guarded by the interrupted flag, so an idle broadcast without an earlier ringing/offHook
     * does nothing.
     */
    private void interruptionEnd() {
        if (interrupted == false) {
            return;
        }
        interrupted = false;
        Logger2.debug(LOG_TAG, "--- Interruption End ---");
        interruptionEnded();
    }

    private void showOtgAudioError() {
        String messageBody = getString(R.string.alert_body_cannot_play_other_audio_in_otg_mode);
        showAppAlert(getString(R.string.app_name), messageBody);
    }

    /**
     * Returns true only for a first connection of an MZ model whose guide was never shown. Even
     * then the model is added to the connection history, so the guide is offered once. Nothing is
     * done while the splash is pending, or when no processor or connection mode is known.
     */
    private boolean registerDeviceConnectionHistoryIfNeeded() {
        boolean isNeed = false;
        final Application application = getApplication();
        if (application instanceof App) {
            boolean isSplashPending = ((App) application).isSplashPending();
            if (isSplashPending) {
                Logger2.debug(LOG_TAG, "The splash screen has not diplayed yet.");
            } else {
                SoundProcessor processorBank = getSoundProcessor();
                if (null == processorBank || ConnectionType.UNKNOWN == getConnectionMode()) {
                    Logger2.debug(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() invalid parameter.");
                } else {
                    DeqModelCatalog.DeqModel deqModel = DeqModelCatalog.DeqModel
                            .fromProductName(processorBank.getProductName());
                    ServicePrefManager prefManager = ServicePrefManager.getInstance();
                    boolean isDeqModelConnected = prefManager.getConnectionHistory().contains(deqModel);
                    if (isDeqModelConnected) {
                        Logger2.debug(LOG_TAG,
                                "_registerDeviceConnectionHistoryIfNeeded() already connected to this device.");
                    } else {
                        Logger2.debug(LOG_TAG, "This is a new device connection");
                        if (processorBank.isMzModel() && !prefManager.hasShownConnectionGuide(deqModel)) {
                            Logger2.debug(LOG_TAG, "Show Specific Device Connection Guide");
                            isNeed = true;
                        } else {
                            Logger2.error(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() invalid parameter.");
                        }
                    }
                    Logger2.debug(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() register device :"
                            + deqModel);
                    // Reached for both new and known devices once the processor and connection
                    // mode are valid.
                    prefManager.getConnectionHistory().add(deqModel);
                }
            }
        }
        Logger2.debug(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() need to show:" + isNeed);
        return isNeed;
    }

    /**
     * Makes the rear switch reflection request.
     */
    @Nullable
    private SoundTuneTransaction buildRearSwitchRequest(@Nullable final Bank bank) {
        // Null when the bank has no layout, or when the layout's speaker group does not match the
        // connected processor's.
        SoundTuneTransaction rearSwitchRequest = null;
        if (null == bank) {
            return null;
        }
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null == speakerLayout) {
            return null;
        }
        if (this.checkSpeakerMode(speakerLayout.getSpeakerGroup())) {
            rearSwitchRequest = new SoundTuneTransaction();
            rearSwitchRequest.setRearSwitchOn(speakerLayout.isRearSwitchOn());
        }
        return rearSwitchRequest;
    }

    /**
     * Makes the crossover filter reflection request.
     */
    @Nullable
    private SoundTuneTransaction buildChannelConfigRequest(@Nullable final Bank bank) {
        SoundTuneTransaction channelConfigPacket = null;
        if (bank == null) {
            return null;
        }
        // A missing layout, crossover map or speaker list gives null, so no channel config is
        // sent.
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null == speakerLayout) {
            Logger2.error(LOG_TAG, "null error.");
        } else if (this.checkSpeakerMode(speakerLayout.getSpeakerGroup())) {
            HashMap<SpeakerChannel, CrossoverFilter> channelConfigMap = bank.getCrossoverFilters();
            ArrayList<Speaker> speakerList = bank.getSpeakers();
            if (null != channelConfigMap && null != speakerList) {
                channelConfigPacket = new SoundTuneTransaction();
                channelConfigPacket.setCrossover(speakerLayout, channelConfigMap, speakerList);
            } else {
                Logger2.error(LOG_TAG, "null error.");
            }
        }
        return channelConfigPacket;
    }

    @Override
    public void analyzerOnFailedOpenFactoryTaEq() {
        Logger2.debug(LOG_TAG, "analyzerOnFailedOpenFactoryTaEq()");
        // Opening the factory TA/EQ failed, so MIDI sends stop being forced to success.
        forceSendSuccess = false;
    }

    @Override
    public SourceType getLastSourceMode() {
        return ServicePrefManager.getInstance().getLastSourceMode();
    }

    @Override
    public boolean isSoundEffectEnabled() {
        return ServicePrefManager.getInstance().isSoundEffectEnabled();
    }

    @Override
    public void notifyConnectionStatusChanged() {
        // Handled on the worker thread, so status updates keep their order relative to responses.
        postEmpty(-9997, true);
    }

    @Override
    public void onTriggeredMasterVolumeLimit() {
        Logger2.debug(LOG_TAG, "onTriggeredMasterVolumeLimit()");
        showAppAlert(getString(R.string.app_caution_title_triggered_master_volume_limit),
                getString(R.string.app_caution_body_triggered_master_volume_limit));
    }

    @Override
    public void onPlayerCommunicationError() {
        showError(AppErrorCode.APPERR_602);
    }

    @Override
    public SourceType getCurrentSourceMode() {
        return ServicePrefManager.getInstance().getSourceMode();
    }

    @Override
    public ConnectionType getUsbConnectionMode() {
        return ServicePrefManager.getInstance().getConnectionMode();
    }

    @Override
    public ActivationState getAspConnectionStatus() {
        return AspClient.getInstance().getConnectionStatus();
    }

    /**
     * Reapplies the stored effects and EQ each time the player becomes ready, and may resume
     * playback.
     */
    @Override
    public void onReadyPlayer() {
        Logger2.debug(LOG_TAG, "onReadyPlayer():");
        resumeAudioSettingsIfNeeded();
        if (pendingPlayAfterReady) {
            playWhenChangingToGenuineMode = true;
            pendingPlayAfterReady = false;
        }
    }

    @Override
    public void onCouldNotLoadTrack() {
        showAppAlert("[DEBUG] Could Not Load Track", "Cannnot access track because is is stored in DRM protected.");
    }

    @Override
    public void onCouldNotLoadTracks() {
        showAppAlert("[DEBUG] Could Not Load Tracks", "Cannnot access track because is is stored in DRM protected.");
    }

    @Override
    public void onPlayerStateChanged() {}

    @Override
    public void resetPreferences() {
        ServicePrefManager.getInstance().resetSettings();
    }

    @Override
    public void handleSplashFinished() {
        Logger2.debug(LOG_TAG, "handleSplashFinished()");
        if (registerDeviceConnectionHistoryIfNeeded()) {
            Activity activity = DialogManager.INSTANCE.getCurrentActivity();
            if (activity != null) {
                activity.startActivity(InitialConnectionGuideActivity_.intent(this).get());
            }
        }
    }

    /**
     * True while PhoneCallReceiver's last known state counts as active.
     */
    public boolean isPhoneCallActive() {
        return PhoneCallReceiver.isActive(PhoneCallReceiver.getCallState());
    }

    public boolean isOtherAudioActive() {
        return OtherAudioDetector.getInstance().isOtherAudioActive();
    }

    @Override
    public void reconnect() {
        // While deactivated a new handshake (sync word) is needed; otherwise re-sending the input
        // selection is enough.
        sendRequest(getConnectionStatus() == ActivationState.DEACTIVATED ? new SyncWordPacket() : new SetInputTransaction());
    }

    @Override
    public void requestStatus() {
        sendRequest(new StatusRequestPacket());
    }

    @Override
    public ConnectionType getConnectionMode() {
        return ServicePrefManager.getInstance().getConnectionMode();
    }

    @Override
    public ActivationState getConnectionStatus() {
        return ServicePrefManager.getInstance().getConnectionStatus();
    }

    public PlaybackController getPlayer() {
        return player;
    }

    public FactoryTaEqController getSourceCalibrationAnalyzer() {
        return sourceCalibrationAnalyzer;
    }

    /**
     * Returns the player's usbPlayer field directly; callers below check it for null.
     */
    public UsbConnectionPlayer getUsbPlayer() {
        return player.usbPlayer;
    }

    public void resumePlaybackIfNeeded() {
        SourceType sourceMode = getSourceMode();
        Logger2.debug(LOG_TAG, "resumePlaybackIfNeeded: sourceMode -> " + sourceMode + ", _playWhenChangingToGenuineMode -> " + playWhenChangingToGenuineMode);
        // Auto-resumes only in a genuine mode and only while playWhenChangingToGenuineMode is set.
        if ((sourceMode == SourceType.SP_GENUINE_SOURCE || sourceMode == SourceType.MIX_GENUINE_SOURCE) && playWhenChangingToGenuineMode) {
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPrepared() == false) {
                playbackController.prepare();
            }
            if (playbackController.isPlaying() == false) {
                playbackController.play();
            }
        }
    }

    public boolean isFocusCallPending() {
        return focusCallPending;
    }

    @Override
    public RepeatMode getRepeatMode() {
        return ServicePrefManager.getInstance().getRepeatMode();
    }

    public void saveCurrentMediaPlayingState() {
        Logger2.debug(LOG_TAG, "saveCurrentMediaPlayingState");
        player.saveState();
    }

    public boolean canRequestAudioFocus() {
        // Focus can be requested only while no request has been made (-1) and focus was not lost.
        return audioFocusState == -1 && !focusLost;
    }

    public boolean isFocusLost() {
        return focusLost;
    }

    /**
     * Does nothing during a call. Without USB, focus is requested first if not held. Genuine modes
     * restart playback at once. THROUGH, UNKNOWN and similar modes switch to SP_GENUINE and
     * restart after the mode response. OTHER modes only request focus.
     */
    public void playIfPossible() {
        if (!isPhoneCallActive() && player != null) {
            final ConnectionType connectionMode = getConnectionMode();
            final SourceType sourceMode = getSourceMode();
            if (connectionMode != ConnectionType.AOA && connectionMode != ConnectionType.OTG) {
                if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
                    // An empty array means the analytics snapshot uses the "other" trigger.
                    requestAudioFocus(new boolean[0]);
                } else {
                    restartPlayback();
                }
            } else if (sourceMode.isGenuineSource()) {
                restartPlayback();
            } else if (sourceMode != SourceType.SP_OTHER_SOURCE && sourceMode != SourceType.MIX_OTHER_SOURCE) {
                pendingSourceModeAction = new Runnable() {
                    @Override
                    public void run() {
                        restartPlayback();
                    }
                };
                requestSourceModeIfChanged(SourceType.SP_GENUINE_SOURCE);
            } else {
                requestAudioFocus(new boolean[0]);
            }
            return;
        }
        Logger2.debug(LOG_TAG, "Cannot Play. (isPhoneCallActive == true)");
    }

    public boolean checkVersionUpNeeded() {
        PrefManager prefManager = PrefManager.getInstance();
        VersionOrder order = compareVersions(prefManager.getAppVersion(), prefManager.getLatestAppVersion());
        boolean needUpdate;
        // An update is demanded only if the app is older than the latest version and the OS meets
        // the required version. When that happens, playback and the ASP link are torn down.
        if (order == VersionOrder.DESCEND
                && compareVersions(Build.VERSION.RELEASE, prefManager.getRequiredOsVersion()) != VersionOrder.DESCEND) {
            Logger2.debug("TAG", "Need to VersionUp");
            showError(AppErrorCode.APPERR_010);
            player.terminate();
            AspClient.getInstance().disconnect();
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        return needUpdate;
    }

    @Override
    public EqualizerPreset getMakeupEq() {
        return ServicePrefManager.getInstance().getMakeupEq();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The binder is returned for every intent, including null or action-less ones.
        if (null != intent) {
            Logger2.info(LOG_TAG, "onBind() intent.getAction: " + intent.getAction());
            if (null != intent.getAction()) {
                return binder;
            }
            return binder;
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug(LOG_TAG, "onCreate");
        initialize();
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger2.debug(LOG_TAG, "onStartCommand");
        // Not restarted by the system if killed; clients bind again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.debug(LOG_TAG, "onTaskRemoved");
        // Resources are released before stopping. Bound clients are then told to terminate, since
        // the service no longer works.
        release();
        stopForegroundService();
        stopSelf();
        // Ask the bound clients to terminate themselves
        int count = requestCallbacks.size();
        for (int i = 0; i < count; i++) {
            requestCallbacks.valueAt(i).onServiceTerminated();
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public SourceLevelAdjuster getSourceLevelAdjuster() {
        return ServicePrefManager.getInstance().getSourceLevelAdjuster();
    }

    @Override
    public LiveSimulation getLiveSimulation() {
        return ServicePrefManager.getInstance().getLiveSimulation();
    }

    @Override
    public boolean isApplauseEffectEnabled() {
        return ServicePrefManager.getInstance().isApplauseEffectEnabled();
    }

    @Override
    public BeatBlasterLevel getBeatBlaster() {
        return ServicePrefManager.getInstance().getBeatBlaster();
    }

    @Override
    public SoundProcessor getSoundProcessor() {
        return ServicePrefManager.getInstance().getConnectedDevice();
    }

    @Override
    public boolean isSoundEffectOn() {
        return ServicePrefManager.getInstance().isSoundEffectEnabled();
    }

    @Override
    public void analyzerOnRequestingStopPlayback() {
        Logger2.debug(LOG_TAG, "analyzerOnRequestingClosePlayer()");
        SourceType sourceMode = getSourceMode();
        if (sourceMode == SourceType.SP_GENUINE_SOURCE || sourceMode == SourceType.MIX_GENUINE_SOURCE) {
            boolean playing = getPlayer().isPlaying();
            Logger2.debug(LOG_TAG, "analyzerOnRequestingClosePlayer(): playing -> " + playing);
            setPlayWhenChangingToGenuineMode(playing);
            if (playing) {
                getPlayer().pause();
            }
        }
    }

    @Override
    public boolean analyzerOnRequestingClosePlayer() {
        Logger2.debug(LOG_TAG, "analyzerOnRequestingClosePlayer()");
        ServicePrefManager.getInstance();
        // The player is about to close for calibration, so MIDI sends report success until the
        // analyzer finishes opening.
        forceSendSuccess = true;
        getPlayer().close();
        return true;
    }

    @Override
    public void analyzerWillCloseFactoryTaEq() {
        Logger2.debug(LOG_TAG, "analyzerWillCloseFactoryTaEq()");
        forceSendSuccess = true;
    }

    @Override
    public void analyzerOnFinishedOpenFactoryTaEq() {
        Logger2.debug(LOG_TAG, "analyzerOnFinishedOpenFactoryTaEq()");
        forceSendSuccess = false;
    }

    /**
     * Runs on the worker thread (-9996). Without a connected processor the bank is left unchanged.
     */
    private void attachProcessorToBank(final Bank bank) {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        SoundProcessor processorBank = sharedPref.getConnectedDevice();
        if (null == processorBank) {
            Logger2.error(LOG_TAG, "ConnectedDevice doesn't exist.");
        } else {
            bank.setName(processorBank.getProductName());
            bank.setProcessorAttached(true);
            sharedPref.setProcessorBank(bank);
        }
    }

    /**
     * The stored volume is updated, and the app notified, only when the value changes.
     */
    private void setMasterVolumeIndexInternal(final int volume) {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        if (sharedPref.getMasterVolume() != volume) {
            sharedPref.setMasterVolume(volume);
            Logger2.debug(LOG_TAG,
                    "sendBroadcast:ACTION_ASP_MASTER_VOLUME_UPDATED, Volume:"
                            + volume);
            sendApp("ACTION_ASP_MASTER_VOLUME_UPDATED");
        }
    }

    private void sendOpalDelayFor(final Bank bank) {
        sendRequest(buildOpalDelayRequest(bank));
    }

    private void sendOpalEqFor(final Bank bank) {
        sendRequest(buildOpalEqRequest(bank));
    }

    /**
     * The player EQ is always set up; the EQ request goes to the ASP only while ACTIVATED.
     */
    private void applyEqAndSend(final Bank bank) {
        setupEqForCurrentMode(bank);
        if (getConnectionStatus() == ActivationState.ACTIVATED) {
            sendRequest(buildOpalEqRequest(bank));
        }
    }

    @Override
    public void requestWriteProcessorBank(Bank bank) {
        post(-9996, bank, true);
    }

    @Override
    public List<CarProfile> getCars() {
        return ServicePrefManager.getInstance().getCars();
    }

    @Override
    public CarProfile getCurrentCar() {
        return ServicePrefManager.getInstance().getCurrentCar();
    }

    @Override
    public int getCurrentCarIndex() {
        return ServicePrefManager.getInstance().getCurrentCarIndex();
    }

    @Override
    public SourceType getSourceMode() {
        return ServicePrefManager.getInstance().getSourceMode();
    }

    /**
     * No request is sent when the mode already equals the stored one, so a pending action waiting
     * for a mode response may not run.
     */
    private void requestSourceModeIfChanged(SourceType mode) {
        if (mode != ServicePrefManager.getInstance().getSourceMode()) {
            setSourceMode(mode);
        }
    }

    /**
     * When the USB player must be reopened for the mode, sends are forced to success during the
     * reopen and the mode is applied on reopen. Otherwise the mode is set directly. Refresh runs
     * in both cases.
     */
    private void reopenPlayerIfNeeded(final SourceType sourceMode) {
        boolean reopenRequired = this.player.usbPlayer.isReopenRequired(getConnectionMode(), sourceMode);
        Logger2.debug(LOG_TAG, "reopenRequired: " + reopenRequired);
        if (reopenRequired) {
            forceSendSuccess = true;
        } else {
            this.player.setSourceMode(sourceMode);
        }
        player.refresh();
    }

    /**
     * Finds the connected product by its product name.
     */
    private DeqModelCatalog.DeqModel findDeqModel(String productName) {
        // Exact, case-sensitive product-name match against the known models. Any other name,
        // including empty, gives UNKNOWN.
        final DeqModelCatalog.DeqModel model_1000a = DeqModelCatalog.DeqModel.DEQ_1000A;
        if (productName.equals(model_1000a.getProductName())) {
            return model_1000a;
        }
        final DeqModelCatalog.DeqModel model_s_1000a = DeqModelCatalog.DeqModel.DEQ_S1000A;
        if (productName.equals(model_s_1000a.getProductName())) {
            return model_s_1000a;
        }
        final DeqModelCatalog.DeqModel model_1000a_mz = DeqModelCatalog.DeqModel.DEQ_1000A_MZ;
        if (productName.equals(model_1000a_mz.getProductName())) {
            return model_1000a_mz;
        }
        final DeqModelCatalog.DeqModel model_1000a_mk2 = DeqModelCatalog.DeqModel.DEQ_1000A_MK2;
        if (productName.equals(model_1000a_mk2.getProductName())) {
            return model_1000a_mk2;
        }
        final DeqModelCatalog.DeqModel model_s1000a2 = DeqModelCatalog.DeqModel.DEQ_S1000A2;
        if (productName.equals(model_s1000a2.getProductName())) {
            return model_s1000a2;
        }
        final DeqModelCatalog.DeqModel model_1000a_mz_mk2 = DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2;
        if (productName.equals(model_1000a_mz_mk2.getProductName())) {
            return model_1000a_mz_mk2;
        }
        final DeqModelCatalog.DeqModel model_unknown = DeqModelCatalog.DeqModel.UNKNOWN;
        if (productName.equals(model_unknown.getProductName())) {
            return model_unknown;
        }
        return model_unknown;
    }

    private void notifySourceModeUpdated(final SourceType mode) {
        ServicePrefManager.getInstance().setSourceMode(mode);
        Logger2.debug(LOG_TAG,
                "_notifySourceModeUpdated sendBroadcast:ACTION_ASP_SOURCE_MODE_UPDATED, SourceMode:"
                        + mode);
        sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
    }

    /**
     * Syncs the given bank to the ASP.
     * @param bankIndex the target bank index
     */
    private void syncToAsp(int bankIndex) {
        Logger2.debug(LOG_TAG, "_syncToAsp() start");
        final ServicePrefManager sharedPrefs = ServicePrefManager.getInstance();
        final int currentBankIndex = this.getCurrentBankIndex();
        boolean sync = true;
        boolean setOpal = (bankIndex != currentBankIndex);
        Bank targetBank = setOpal ? sharedPrefs.getBank(bankIndex) : this.getCurrentBank();
        if (null == targetBank) {
            return;
        }
        // Banks with an UNKNOWN speaker group are skipped entirely, with no requests sent.
        if (targetBank.getSpeakerLayout().getSpeakerGroup() == SpeakerGroup.UNKNOWN) {
            Logger2.error(LOG_TAG, "_syncToAsp() invalid parameter error.");
        } else {
            final Bank savedAspBank = sharedPrefs.getSyncedBank();
            if (null == savedAspBank) {
                // With no synced bank yet, the full reflection is sent only when switching to
                // another bank; sync stays true, so the write still follows.
                if (setOpal) {
                    sendRequests(buildAllRequests(targetBank, getSourceMode()));
                }
            } else {
                final String uidBank = AspClient.getBankUid(targetBank);
                final String uidSyncBank = AspClient.getBankUid(savedAspBank);
                sync = !uidBank.equals(uidSyncBank);
                if (sync && setOpal) {
                    // Compare again with the synced bank's EQ flag to see whether the OPAL settings differ
                    MultiBandEq targetEq = targetBank.getFoundationEq();
                    MultiBandEq savedEq = savedAspBank.getFoundationEq();
                    boolean targetEqEnabled = targetEq.isEnabled();
                    // The foundation EQ's enabled flag is copied from the synced bank only for the
                    // UID comparison, then restored at the end. A difference in just that flag
                    // therefore does not trigger a full reflection.
                    targetEq.setEnabled(savedEq.isEnabled());
                    setOpal = !AspClient.getBankUid(targetBank).equals(uidSyncBank);
                    if (setOpal) {
                        sendRequests(buildAllRequests(targetBank, getSourceMode()));
                    }
                    targetEq.setEnabled(targetEqEnabled);
                }
            }
            if (sync) {
                sharedPrefs.setCurrentBank(targetBank);
                // Preset set before the write, so the device stores the configuration into the
                // selected slot.
                sendRequest(new SetPresetTransaction());
                // The bank is touched before the packet is built, so the written configuration
                // carries the new timestamp.
                targetBank.touch();
                final UserConfigurationPacket writeRequest = buildUserConfigPacket(targetBank);
                if (writeRequest != null) {
                    this.sendRequest(writeRequest);
                } else {
                    Logger2.error(LOG_TAG, "failed to write. ");
                }
            }
            Logger2.debug(LOG_TAG, "_syncToAsp() setOpal:" + setOpal);
            Logger2.debug(LOG_TAG, "_syncToAsp() sync:" + sync);
        }
    }

    @Nullable
    private SoundTuneTransaction buildSpeakerSettingsRequest(@Nullable final Bank bank) {
        return buildSpeakerSettingsPacket(bank, getSourceMode());
    }

    /**
     * Builds the phase inversion and time alignment reflection request.
     */
    @Nullable
    private SoundTuneTransaction buildOpalDelayRequest(@Nullable final Bank bank) {
        if (null == bank) {
            return null;
        }
        final boolean isFactoryTuneEnabled = bank.isFactoryTuneEnabled();
        ArrayList<Speaker> speakerList = bank.getSpeakers();
        EasySoundFitMode easySoundFitMode = bank.getEasySoundFitMode();
        ListeningPosition listeningPosition = bank.getListeningPosition();
        SourceCalibration sourceCalibration = bank.getSourceCalibration();
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null != speakerList && null != easySoundFitMode && null != listeningPosition && null != sourceCalibration && null != speakerLayout) {
            // Five delay slots; Java already zero-fills, the loop only makes the default explicit.
            int[] phaseInversionMap = new int[5];
            for (int i = 0; i < 5; i++) {
                phaseInversionMap[i] = 0;
            }
            if (isFactoryTuneEnabled) {
                if (bank.isTaEnabled()) {
                    if (easySoundFitMode != EasySoundFitMode.OFF) {
                        UsbConnectionPlayer usbPlayer = getUsbPlayer();
                        if (null == usbPlayer) {
                            Logger2.error(LOG_TAG, "Player not exists");
                        } else {
                            TimeAlignmentValue taValue = usbPlayer.getTimeAlignment(listeningPosition,
                                    easySoundFitMode);
                            if (null == taValue) {
                                Logger2.error(LOG_TAG, "taValue == null");
                            } else {
                                TimeAlignmentConverter.apply(phaseInversionMap, taValue, speakerLayout);
                            }
                        }
                    }
                } else {
                    SoundTuneTransaction.fillPhaseInversion(phaseInversionMap, speakerList, speakerLayout);
                }
            }
            // The time-alignment map starts as a copy of the phase map, so source calibration
            // changes only the TA values and not the phase values.
            int[] timeAlignmentMap = (int[]) phaseInversionMap.clone();
            if (sourceCalibration.isEnabled() && sourceCalibration.isValid()) {
                OpalConverter.applySourceCalibration(timeAlignmentMap, sourceCalibration, speakerLayout);
            }
            // Both maps are clamped before they are packed into the transaction.
            OpalConverter.clamp(timeAlignmentMap);
            OpalConverter.clamp(phaseInversionMap);
            final SoundTuneTransaction transaction = new SoundTuneTransaction();
            transaction.setDelays(timeAlignmentMap, phaseInversionMap);
            return transaction;
        }
        Logger2.error(LOG_TAG, "_makeOpalDelayRequest() null error.");
        return null;
    }

    /**
     * Builds the EQ reflection request.
     */
    @Nullable
    private SoundTuneTransaction buildOpalEqRequest(@Nullable final Bank bank) {
        // Returns null without a USB player, a makeup preset, a foundation EQ or a source
        // calibration, and also when a 13-band conversion or preset lookup fails.
        UsbConnectionPlayer usbPlayer = this.getUsbPlayer();
        SoundTuneTransaction transaction = null;
        if (null != usbPlayer && null != bank) {
            EqualizerPreset makeupPreset = getMakeupEq();
            MultiBandEq foundationEq = bank.getFoundationEq();
            SourceCalibration sourceCalibration = bank.getSourceCalibration();
            if (null != makeupPreset && null != foundationEq && null != sourceCalibration) {
                float[] makeupLevels = MultiBandEq.toLevels((List) makeupPreset.getLevelsMap().get(makeupPreset.getCurrentIndex()));
                final MultiBandEq.BandType makeupBandType = makeupPreset.getBandType();
                float[] foundationLevels = MultiBandEq.toLevels((List) foundationEq.getLevelsMap().get(foundationEq.getCurrentIndex()));
                final MultiBandEq.BandType foundationBandType = foundationEq.getBandType();
                boolean fillAll = true;
                // Makeup presets are read from the player as 13 bands by preset id; a missing
                // table stops the request.
                if (makeupPreset.getPresetType() == Preset.PresetType.MAKEUP_PRESET) {
                    makeupLevels = usbPlayer.getPresetLevels(MultiBandEq.BandType.BAND_13, makeupPreset.getPresetId());
                    if (null == makeupLevels) {
                        fillAll = false;
                    }
                } else if (makeupBandType == MultiBandEq.BandType.BAND_31) {
                    // 31-band curves are reduced to 13 bands, because the merge below is done with
                    // BAND_13.
                    float[] fillLevels = new float[MultiBandEq.BandType.BAND_13.size()];
                    fillAll = usbPlayer.convertTo13Bands(makeupLevels, fillLevels);
                    makeupLevels = fillLevels;
                }
                // Skipped once an earlier conversion has failed, so fillAll stays false.
                if (foundationBandType == MultiBandEq.BandType.BAND_31 && fillAll) {
                    float[] fillLevels = new float[MultiBandEq.BandType.BAND_13.size()];
                    fillAll = usbPlayer.convertTo13Bands(foundationLevels, fillLevels);
                    foundationLevels = fillLevels;
                }
                if (fillAll) {
                    float[] eqLevels;
                    float[] eqLevelsWithoutCancelling;
                    // The cancelling EQ is merged only when calibration is enabled, valid and has
                    // one. The second array is always the curve without cancelling.
                    if (sourceCalibration.isEnabled() && sourceCalibration.isValid()) {
                        CancellingEq cancellingEq = sourceCalibration.getCancellingEq();
                        if (null == cancellingEq) {
                            eqLevels = OpalConverter.mergeEq(MultiBandEq.BandType.BAND_13, makeupLevels, foundationLevels);
                            eqLevelsWithoutCancelling = (float[]) eqLevels.clone();
                        } else {
                            float[] cancelLevels = OpalConverter.toLevels(cancellingEq.getLevels());
                            MultiBandEq.BandType bandType = MultiBandEq.BandType.BAND_13;
                            eqLevels = OpalConverter.mergeEq(bandType, makeupLevels, foundationLevels, cancelLevels);
                            eqLevelsWithoutCancelling = OpalConverter.mergeEq(bandType, makeupLevels, foundationLevels);
                        }
                    } else {
                        eqLevels = OpalConverter.mergeEq(MultiBandEq.BandType.BAND_13, makeupLevels, foundationLevels);
                        eqLevelsWithoutCancelling = (float[]) eqLevels.clone();
                    }
                    transaction = new SoundTuneTransaction();
                    transaction.setEq(eqLevels, eqLevelsWithoutCancelling);
                } else {
                    Logger2.error(LOG_TAG, "_makeOpalEQRequest() fail");
                }
                return transaction;
            }
            Logger2.error(LOG_TAG, "_makeOpalEQRequest() null error.");
            return null;
        }
        Logger2.error(LOG_TAG, "_makeOpalEQRequest() null error.");
        return null;
    }

    /**
     * Always queued on the worker thread; a null packet is queued but never sent, because
     * instanceof fails.
     */
    public void sendRequest(final Packet request) {
        postObject(request, true);
    }

    public synchronized void removeUnbindable(Unbindable unbindable) {
        // Entries are keyed by hashCode, so two clients with the same hash replace each other.
        requestCallbacks.remove(unbindable.hashCode());
    }

    private void setConnectionMode(final ConnectionType connectionMode) {
        final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        final ConnectionType currentConnectionMode = sharedPref.getConnectionMode();
        Logger2.debug(LOG_TAG, "_setConnectionMode:" + currentConnectionMode.toString() + " -> "
                + connectionMode.toString());
        sharedPref.setConnectionMode(connectionMode);
        AspClient.getInstance().setConnectionMode(connectionMode);
        // UNKNOWN clears the need for a connection handshake and stops forced MIDI success. Any
        // real connection mode requires the handshake on the next com-port ready.
        if (connectionMode == ConnectionType.UNKNOWN) {
            sharedPref.setConnectionRequestNeeded(false);
            this.forceSendSuccess = false;
        } else {
            sharedPref.setConnectionRequestNeeded(true);
        }
        // The disconnect error and calibration cancel fire only on a transition into UNKNOWN, not
        // on repeated UNKNOWN calls.
        if (currentConnectionMode != connectionMode && connectionMode == ConnectionType.UNKNOWN) {
            cancelCalibrationIfNeeded();
            showError(AppErrorCode.APPERR_603);
        }
        if (connectionMode != ConnectionType.UNKNOWN) {
            DialogManager.INSTANCE.dismissError(AppErrorCode.APPERR_603);
        }
        if (currentConnectionMode != connectionMode) {
            sendApp("ACTION_ASP_USB_CONNECTION_MODE_UPDATED");
        }
    }

    private void setCarInfo(final String carId, final String carName) {
        final SoundProcessor processorBank = ServicePrefManager.getInstance().getConnectedDevice();
        if (null == processorBank) {
            Logger2.error(LOG_TAG, "ConnectedDevice is not exists.");
        } else {
            // Null ids and names become empty strings; the supported models are reset, then set to
            // the single matched model if it is known.
            processorBank.setCarId(carId == null ? "" : carId);
            processorBank.setProductName(carName != null ? carName : "");
            processorBank.setSupportedModels(new HashSet<DeqModelCatalog.DeqModel>());
            DeqModelCatalog.DeqModel deqModel = findDeqModel(carName != null ? carName : "");
            if (deqModel != DeqModelCatalog.DeqModel.UNKNOWN) {
                HashSet<DeqModelCatalog.DeqModel> deqModelSet = new HashSet<>();
                deqModelSet.add(deqModel);
                processorBank.setSupportedModels(deqModelSet);
            }
        }
    }

    /**
     * Sets the other audio playing state.
     * Triggered by ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED and audio focus changes.
     */
    private synchronized void setOtherAudioPlayingMode(boolean otherAudioPlaying) {
        Logger2.debug(LOG_TAG, "_setOtherAudioPlayingMode ->" + otherAudioPlaying);
        if (sourceCalibrationAnalyzer.isInProgress()) {
            if (otherAudioPlaying) {
                SourceType analyzerMode = sourceCalibrationAnalyzer.getSourceMode();
                // The mode before the switch is saved, so it can be restored when other audio
                // stops.
                changedOtherAudioSourceMode = analyzerMode;
                sourceCalibrationInterrupted = true;
                if (analyzerMode == SourceType.MIX_GENUINE_SOURCE) {
                    analyzerMode = SourceType.MIX_OTHER_SOURCE;
                } else if (analyzerMode != SourceType.SP_OTHER_SOURCE && analyzerMode != SourceType.MIX_OTHER_SOURCE) {
                    analyzerMode = SourceType.SP_OTHER_SOURCE;
                }
                sourceModeOverride = analyzerMode;
                sourceCalibrationAnalyzer.interruptByOtherAudio();
                interruptionState = PendingSourceAction.onlySourceMode;
                player.changeSourceMode(analyzerMode, false);
            }
            return;
        }
        final SourceType sourceMode = getSourceMode();
        final ConnectionType connectionMode = getConnectionMode();
        if (connectionMode == ConnectionType.AOA || connectionMode == ConnectionType.OTG) {
            if (otherAudioPlaying) {
                sourceCalibrationInterrupted = false;
                playWhenChangingToGenuineMode = false;
                changedOtherAudioSourceMode = sourceMode;
                pauseByInterruptionWhenPlayingSong();
                // Any pending resume is dropped, so it cannot start playback over the other audio.
                pendingSourceModeAction = null;
                SourceType target = SourceType.SP_OTHER_SOURCE;
                if (sourceMode == SourceType.MIX_GENUINE_SOURCE) {
                    requestSourceModeIfChanged(SourceType.MIX_OTHER_SOURCE);
                } else if (sourceMode == SourceType.SP_OTHER_SOURCE) {
                    sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
                } else if (sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
                } else {
                    Logger2.debug(LOG_TAG, "forced " + target + ", changedOtherAudioSourceMode = " + changedOtherAudioSourceMode);
                    requestSourceModeIfChanged(target);
                }
            } else {
                // After an interrupted calibration, resumption waits for onReadyPlayer instead of
                // the mode response.
                if (sourceCalibrationInterrupted == true) {
                    pendingPlayAfterReady = true;
                    pendingSourceModeAction = null;
                } else {
                    pendingSourceModeAction = new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug(LOG_TAG, "_setOtherAudioPlayingMode: _sourceModeChangeResultHandler");
                            resumeAfterInterruption();
                        }
                    };
                }
                SourceType backupMode = changedOtherAudioSourceMode;
                // The saved pre-interruption mode takes priority; otherwise OTHER modes go back to
                // their GENUINE variant.
                if (backupMode != null && backupMode != sourceMode) {
                    requestSourceModeIfChanged(backupMode);
                    Logger2.debug(LOG_TAG, "backed " + changedOtherAudioSourceMode);
                } else if (sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    requestSourceModeIfChanged(SourceType.MIX_GENUINE_SOURCE);
                } else if (sourceMode == SourceType.SP_OTHER_SOURCE) {
                    requestSourceModeIfChanged(SourceType.SP_GENUINE_SOURCE);
                } else {
                    // No mode change is needed, so the pending action would never run; it is
                    // dropped and auto play is re-enabled.
                    playWhenChangingToGenuineMode = true;
                    pendingSourceModeAction = null;
                    sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
                }
            }
        } else {
            playWhenChangingToGenuineMode = true;
            sourceCalibrationInterrupted = false;
            pendingPlayAfterReady = false;
            if (otherAudioPlaying) {
                pauseByInterruptionWhenPlayingSong();
            } else {
                resumeAfterInterruption();
            }
        }
    }

    @Override
    public void applyCurrentBankAudioSettings() {
        final Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (null == bank) {
            Logger2.error(LOG_TAG, "CurrentBank not exists");
        } else {
            Logger2.debug(LOG_TAG, "applyCurrentBankAudioSettings()");
            sendRequests(buildAllRequests(bank, getSourceMode()));
        }
    }

    private void handleResponse(final AspMessage response) {
        // Any error other than status -9 shows APPERR_601. Only a failed ConfigStatusResponse also
        // clears the queued requests.
        if (checkFailedResponse(response)) {
            handleFailedResponse(response);
        }
        if (response instanceof StatusResponse) {
            if (response.isSuccess()) {
                final StatusResponse statusResponse = (StatusResponse) response;
                setMasterVolumeIndexInternal(statusResponse.getVolume());
                setMasterMuteStateInternal(statusResponse.getMuteState());
                setDrivingState(statusResponse.getDrivingState());
            }
        } else if (response instanceof FwVersionResponse) {
            if (response.isSuccess()) {
                final FwVersionResponse firmwareVersionResponse = (FwVersionResponse) response;
                final SoundProcessor processorBank = ServicePrefManager.getInstance().getConnectedDevice();
                if (null == processorBank) {
                    Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                } else {
                    processorBank.setFirmwareVersion(String.valueOf(firmwareVersionResponse.getVersion()));
                }
            }
        } else if (response instanceof DeviceIdResponse) {
            if (response.isSuccess()) {
                final DeviceIdResponse deviceIdResponse = (DeviceIdResponse) response;
                ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                final SoundProcessor processorBank = sharedPref.getConnectedDevice();
                if (null == processorBank) {
                    Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                } else {
                    processorBank.setDeviceId(HexDumper.toHexString(deviceIdResponse.getDeviceId()));
                    processorBank.setSerialNumber(deviceIdResponse.getSerialNumber());
                    AnalyticsReporter.getInstance().reportDeviceInfo(sharedPref.getMasterVolume());
                }
            }
        } else if (response instanceof ConfigStatusResponse) {
            // The success flag is not checked; the calibration analyzer gets config status
            // responses regardless.
            response.isSuccess();
            if (sourceCalibrationAnalyzer.isInProgress()) {
                final ConfigStatusResponse configStatusResponse = (ConfigStatusResponse) response;
                sourceCalibrationAnalyzer.handleResponse(configStatusResponse);
            }
        } else if (response instanceof ConfigResponse) {
            if (response.isSuccess()) {
                ConfigResponse configResponse = (ConfigResponse) response;
                // Only a read from start address 0 is parsed, and into the source level adjuster
                // only; the fader balance is parsed into a throwaway object.
                if (configResponse.getStartAddress() == 0L) {
                    SourceLevelAdjuster sla = new SourceLevelAdjuster();
                    SettingsParser.parse(sla, new FaderBalance(), configResponse.getData());
                    ServicePrefManager.getInstance().setSourceLevelAdjuster(sla);
                    final Intent intent = new Intent();
                    intent.setAction("ACTION_ASP_SOURCE_LEVEL_ADJUSTER_UPDATED");
                    sendBroadcastIntent(intent);
                }
            }
        } else if (response instanceof SimpleStatusResponse) {
            response.isSuccess();
        } else {
            boolean isBankTargetMessage = response instanceof BankTargetMessage;
            UserConfigurationData userConfiguration = null;
            Bank processorTargetBank = null;
            int written = 0;
            if (isBankTargetMessage) {
                if (response.isSuccess()) {
                    BankTargetMessage bankResponse = (BankTargetMessage) response;
                    Bank targetBank = bankResponse.getTargetBank();
                    if (targetBank == null) {
                        Logger2.error(LOG_TAG, "targetBank not exists.");
                    } else {
                        AnalyticsReporter.getInstance().reportBankWrite(UserConfigHistory.getInstance().getLastTime());
                        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                        final SoundProcessor processorBank = sharedPref.getConnectedDevice();
                        // A processor bank is stored as-is. Other banks are copied back into their
                        // car/bank slot only if that slot still exists and its UID (second
                        // argument true) matches what was written.
                        if (targetBank.getBankType() == Bank.BankType.PROCESSOR) {
                            targetBank.setLastUpdateTime(System.currentTimeMillis());
                            processorTargetBank = targetBank.copy();
                            written = 1;
                        } else {
                            final List<CarProfile> carProfileList = getCars();
                            final int sourceCarIndex = bankResponse.getCarIndex();
                            // Car and bank indexes come from the response and are bounds-checked,
                            // since the lists may have changed while the write was in flight.
                            if (sourceCarIndex < 0 || sourceCarIndex >= carProfileList.size()) {
                                Logger2.error(LOG_TAG,
                                        "WriteUserConfigurationResponse: Something Wrong! sourceBank not exists");
                            } else {
                                final List sourceBankList = carProfileList.get(sourceCarIndex).getBanks();
                                final int sourceBankIndex = bankResponse.getBankIndex();
                                if (sourceBankIndex < 0 || sourceBankIndex >= sourceBankList.size()) {
                                    Logger2.error(LOG_TAG,
                                            "WriteUserConfigurationResponse: Something Wrong! sourceBank not exists");
                                } else {
                                    final Bank sourceBank = (Bank) sourceBankList.get(sourceBankIndex);
                                    if (!AspClient.getBankUid(sourceBank, true)
                                            .equals(AspClient.getBankUid(targetBank, true))) {
                                        Logger2.error(LOG_TAG,
                                                "WriteUserConfigurationResponse: Something Wrong! sourceBank has changed");
                                    } else {
                                        // The source keeps the write time as its timestamp, so a
                                        // later UID/time check sees it as synced.
                                        targetBank.setLastUpdateTime(targetBank.getTimestamp());
                                        sourceBank.copyFrom(targetBank);
                                        processorTargetBank = targetBank.toProcessorBank(processorBank);
                                        written = 1;
                                    }
                                }
                            }
                        }
                        if (written != 0) {
                            processorBank.setHistoryUpdated(bankResponse.isHistoryUpdated());
                            sharedPref.setProcessorBank(processorTargetBank);
                            sharedPref.setSyncedBank(targetBank.copy());
                            sendBankUpdatedBroadcast();
                        }
                    }
                }
                // Forwarded to the analyzer whether or not the write succeeded.
                if (sourceCalibrationAnalyzer.isInProgress()) {
                    final BankTargetMessage deviceBankResponse = (BankTargetMessage) response;
                    sourceCalibrationAnalyzer.handleResponse(deviceBankResponse);
                }
            } else if (response instanceof UserConfigurationResponse) {
                if (response.isSuccess()) {
                    final UserConfigurationResponse userConfigurationResponse = (UserConfigurationResponse) response;
                    final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                    userConfiguration = userConfigurationResponse.getConfiguration();
                    if (userConfiguration == null) {
                        showError(AppErrorCode.APPERR_501);
                    } else {
                        final Bank processorBank = userConfiguration.getBank();
                        final SoundProcessor soundProcessor = sharedPref.getConnectedDevice();
                        // The bank read from the device is marked as PROCESSOR, and the synced
                        // copy is taken from it, so the next sync compares against device state.
                        processorBank.setBankType(Bank.BankType.PROCESSOR);
                        if (null != soundProcessor) {
                            processorBank.setName(soundProcessor.getProductName());
                            soundProcessor.setDeviceSettings(userConfiguration.getDeviceSettings());
                            HashSet<DeqModelCatalog.DeqModel> deqModelSet = new HashSet<>();
                            // MZ processors support both MZ models; any other processor gets an
                            // empty model set.
                            if (this.getSoundProcessor().isMzModel()) {
                                deqModelSet.add(DeqModelCatalog.DeqModel.DEQ_1000A_MZ);
                                deqModelSet.add(DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2);
                            }
                            soundProcessor.setSupportedModels(deqModelSet);
                        }
                        processorBank.setProcessorAttached(true);
                        sharedPref.setProcessorBank(processorBank);
                        sharedPref.setSyncedBank(processorBank.copy());
                        sendBankUpdatedBroadcast();
                    }
                }
                // Reported even on failure, with a null configuration.
                AnalyticsReporter.getInstance().reportUserConfiguration(userConfiguration);
            } else if (response instanceof UserLogResponse) {
                if (response.isSuccess()) {
                    final UserLogResponse userLogResponse = (UserLogResponse) response;
                    final SoundProcessor processorBank = ServicePrefManager.getInstance().getConnectedDevice();
                    if (null == processorBank) {
                        Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                    } else {
                        final UserLog userLog = userLogResponse.getUserLog();
                        processorBank.setUserLog(userLog);
                        AnalyticsReporter.getInstance().reportUserLog(userLog);
                    }
                }
            } else if (response instanceof ModeVolumeStateResponse) {
                if (response.isSuccess()) {
                    final ModeVolumeStateResponse modeStateResponse = (ModeVolumeStateResponse) response;
                    final SourceType sourceMode = modeStateResponse.getSourceMode();
                    final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                    final SourceType lastSourceMode = sharedPref.getLastSourceMode();
                    Logger2.debug(LOG_TAG, "SetModeResponse -> SourceMode = " + sourceMode +
                            ", lastSourceMode -> " + lastSourceMode);
                    // The first mode response after a calibration interruption, once calibration
                    // is over, re-enables auto play.
                    if (this.sourceCalibrationInterrupted && !sourceCalibrationAnalyzer.isInProgress()) {
                        Logger2.debug(LOG_TAG, "SetModeResponse: 1");
                        this.playWhenChangingToGenuineMode = true;
                        this.sourceCalibrationInterrupted = false;
                    }
                    // When the mode actually changed, playback is paused unless the old mode was
                    // CAR or OTHER, and the state is saved unless the old mode was THROUGH, CAR or
                    // OTHER.
                    if (lastSourceMode != sourceMode) {
                        if (lastSourceMode != SourceType.CAR_SOURCE
                                && lastSourceMode != SourceType.SP_OTHER_SOURCE
                                && lastSourceMode != SourceType.MIX_OTHER_SOURCE
                                && player.isPlaying()) {
                            player.pause();
                        }
                        if (lastSourceMode != SourceType.THROUGH
                                && lastSourceMode != SourceType.CAR_SOURCE
                                && lastSourceMode != SourceType.SP_OTHER_SOURCE
                                && lastSourceMode != SourceType.MIX_OTHER_SOURCE) {
                            saveCurrentMediaPlayingState();
                        }
                    }
                    setLastSourceMode(sourceMode);
                    notifySourceModeUpdated(sourceMode);
                    // Audio focus is requested (analytics trigger set_mode_response) except in
                    // STAND_ALONE and OTHER modes.
                    if (sourceMode != SourceType.STAND_ALONE && sourceMode != SourceType.SP_OTHER_SOURCE && sourceMode != SourceType.MIX_OTHER_SOURCE) {
                        requestAudioFocus(new boolean[]{true});
                    }
                    // The first mode response after a handshake clears the bank flag; after that,
                    // handshakes are no longer needed.
                    if (sharedPref.isConnectionRequestNeeded()) {
                        sendBankFlagCleared();
                    }
                    sharedPref.setConnectionRequestNeeded(false);
                    reopenPlayerIfNeeded(sourceMode);
                    sendRequest(new SetMuteTransaction());
                    setMasterVolumeIndexInternal(modeStateResponse.getVolume());
                    setMasterMuteStateInternal(modeStateResponse.getMuteState());
                    setDrivingState(modeStateResponse.getDrivingState());
                    // The pending action runs after all state above is updated, and is cleared
                    // after it runs. An action it sets itself is then cleared too.
                    Runnable action = this.pendingSourceModeAction;
                    if (action != null) {
                        action.run();
                        this.pendingSourceModeAction = null;
                    }
                }
                if (sourceCalibrationAnalyzer.isInProgress()) {
                    final ModeVolumeStateResponse modeSoundSettingResponse = (ModeVolumeStateResponse) response;
                    sourceCalibrationAnalyzer.handleResponse(modeSoundSettingResponse);
                }
            } else if (response instanceof VolumeMessage) {
                if (response.isSuccess()) {
                    // Volume echoes are ignored while another volume request is queued, so the UI
                    // does not jump back to an older value. Mute at 1955 follows the same rule.
                    if (!AspClient.getInstance().hasPendingRequest(VolumePacket.class)) {
                        setMasterVolumeIndexInternal(((VolumeMessage) response).getVolume());
                    } else {
                        Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(VolumePacket.class));
                    }
                }
            } else if (response instanceof ModeResponse) {
                if (response.isSuccess()) {
                    final SourceType sourceMode = ((ModeResponse) response).getSourceMode();
                    setLastSourceMode(sourceMode);
                    if (notifySourceModeUpdatedIfNeeded(sourceMode)) {
                        reopenPlayerIfNeeded(sourceMode);
                    }
                }
            } else if (response instanceof VolumeResponse) {
                if (response.isSuccess()) {
                    setMasterVolumeIndexInternal(((VolumeResponse) response).getVolume());
                }
            } else if (response instanceof MuteStateResponse2) {
                if (response.isSuccess()) {
                    if (!AspClient.getInstance().hasPendingRequest(MuteStatePacket.class)) {
                        setMasterMuteStateInternal(((MuteStateResponse2) response).getMuteState());
                    } else {
                        Logger2.debug(LOG_TAG, "There is more pending requests for "
                                + String.valueOf(MuteStatePacket.class));
                    }
                }
            } else if (response instanceof ChannelMuteResponse) {
                if (response.isSuccess()) {
                    setMasterMuteStateInternal(((ChannelMuteResponse) response).getMuteState());
                }
            } else if (response instanceof DrivingStateResponse) {
                if (response.isSuccess()) {
                    final DrivingStateResponse driveModeResponse = (DrivingStateResponse) response;
                    ServicePrefManager.getInstance().setDrivingState(driveModeResponse.getDrivingState());
                }
            } else if (response instanceof SpeakerMuteStatus) {
                if (response.isSuccess()) {
                    final SpeakerMuteStatus muteStatus = (SpeakerMuteStatus) response;
                    final Bank currentBank = ServicePrefManager.getInstance().getCurrentBank();
                    if (null != currentBank && !muteStatus.matches(currentBank.getSpeakers())) {
                        Logger2.error(LOG_TAG, "SpeakerMuteState Unmatched!");
                        Intent intent = new Intent();
                        intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
                        intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 1);
                        sendBroadcastIntent(intent);
                    }
                }
            } else if (response instanceof SpeakerMuteResponse && response.isSuccess()) {
                final SpeakerMuteResponse muteStateResponse = (SpeakerMuteResponse) response;
                final Bank currentBank = ServicePrefManager.getInstance().getCurrentBank();
                if (null != currentBank && !muteStateResponse.matches(currentBank.getSpeakers())) {
                    Logger2.error(LOG_TAG, "SpeakerMuteState Unmatched!");
                    final Intent intent = new Intent();
                    intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
                    intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 1);
                    sendBroadcastIntent(intent);
                }
            }
        }
    }

    /**
     * Returns true only when the stored mode changed; null never changes it.
     */
    private boolean notifySourceModeUpdatedIfNeeded(SourceType sourceMode) {
        if (sourceMode != null) {
            ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            if (sharedPref.getSourceMode() != sourceMode) {
                sharedPref.setSourceMode(sourceMode);
                Logger2.debug(LOG_TAG,
                        "_notifySourceModeUpdatedIfNeeded sendBroadcast:ACTION_ASP_SOURCE_MODE_UPDATED, SourceMode:"
                                + sourceMode);
                sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
                return true;
            }
        }
        return false;
    }

    private void setLastSourceMode(final SourceType mode) {
        ServicePrefManager.getInstance().setLastSourceMode(mode);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * swallowed so release() can run more than once.
     */
    private void unregisterReceiverSafely(@Nullable BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger2.debug(LOG_TAG, "This receiver is not registered");
            }
        }
    }

    private void handleFailedResponse(final AspMessage response) {
        clearAspRequests();
    }

    @Override
    public void saveSelectedPageIndex(int index) {
        ServicePrefManager.getInstance().setSelectedPageIndex(index);
    }

    /**
     * Each packet is queued on the worker thread in list order.
     */
    public void sendRequests(@NonNull List<Packet> packetList) {
        for (Packet packet : packetList) {
            sendRequest(packet);
        }
    }

    @Override
    public int getCurrentBankIndex() {
        return ServicePrefManager.getInstance().getCurrentBankIndex();
    }

    @Override
    public void setPlaybackOption(boolean enabled) {
        ServicePrefManager.getInstance().setPlaybackOption(enabled);
        player.applySettings();
    }

    /**
     * The parameter name aside, this only sets whether a genuine-mode change resumes playback.
     */
    public void setPlayWhenChangingToGenuineMode(boolean requiresReloadWhenModeChanged) {
        this.playWhenChangingToGenuineMode = requiresReloadWhenModeChanged;
    }

    @Override
    public void selectCar(final int index) {
        List<CarProfile> carProfileList = this.getCars();
        // Selecting a car also resets its selected bank to 0; an out-of-range index changes
        // nothing.
        if (index >= 0 && index < carProfileList.size()) {
            ServicePrefManager.getInstance().setCurrentCarIndex(index);
            carProfileList.get(index).setSelectedBankIndex(0);
        } else {
            Logger2.error(LOG_TAG, "selectCar(). index error " + index);
        }
    }

    @Override
    public void updateCurrentBankLastUpdateTime() {
        updateBankLastUpdateTimeIfNeeded(getCurrentBankIndex());
    }

    public synchronized void addUnbindable(Unbindable unbindable) {
        requestCallbacks.put(unbindable.hashCode(), unbindable);
    }

    @Override
    public void setMasterVolume(final int volume) {
        // The stored volume is updated before the echo arrives; echoes are ignored while this
        // packet is pending.
        ServicePrefManager.getInstance().setMasterVolume(volume);
        final VolumePacket volumePacket = new VolumePacket();
        volumePacket.setVolume(volume);
        sendRequest(volumePacket);
    }

    private void toast(final String message) {
        Logger2.debug(LOG_TAG, message);
        ToastUtils.show(this, message, 1);
    }

    @Override
    public void onDialogResult(int resultCode, Intent intent) {
        Logger2.debug(LOG_TAG, "onDialogResult");
        int sdkInt = Build.VERSION.SDK_INT;
        Serializable serializableExtra;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed getSerializableExtra overload is used. Non-AppErrorCode extras
            // and non-OK results are ignored.
            serializableExtra = intent.getSerializableExtra("error", Serializable.class);
        } else {
            serializableExtra = intent.getSerializableExtra("error");
        }
        if (serializableExtra instanceof AppErrorCode) {
            AppErrorCode errorCode = (AppErrorCode) serializableExtra;
            if (resultCode == Activity.RESULT_OK) {
                switch (errorCode) {
                    case APPERR_010:
                        if (DialogManager.INSTANCE.getCurrentActivity() != null) {
                            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=jp.selvedex.mle.soundtune"))
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // From API 34 the store intent is limited to this app's package.
                                storeIntent.setPackage(getApplicationContext().getPackageName());
                                startActivity(storeIntent);
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=jp.selvedex.mle.soundtune"))
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            // The update error is shown again, so the app stays blocked until it
                            // is updated.
                            showError(AppErrorCode.APPERR_010);
                        }
                        break;
                    case APPERR_501:
                        AspClient.getInstance().retryUserConfiguration();
                        break;
                    case APPERR_600:
                    case APPERR_601:
                    case APPERR_602:
                    case APPERR_604:
                    case APPERR_605:
                    case APPERR_701:
                    case APPERR_702:
                        // Communication errors are retried the same way as reconnect().
                        sendRequest(getAspConnectionStatus() == ActivationState.DEACTIVATED ? new SyncWordPacket()
                                : new SetInputTransaction());
                        break;
                    case APPERR_801: {
                        Activity activity = DialogManager.INSTANCE.getCurrentActivity();
                        if (activity != null) {
                            Launcher.Browser.open(activity,
                                    Uri.parse(getString(R.string.url_f_a_q_p_m_g_library_unexpected_error__android)));
                        }
                        break;
                    }
                    case UNSUPPORTED_DEVICE_AOA: {
                        Activity activity = DialogManager.INSTANCE.getCurrentActivity();
                        if (activity != null) {
                            Launcher.Browser.open(activity, Uri.parse(getString(R.string.url_f_a_q__android)));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the communication error for failed responses.
     * @return true only when a failed factory calibration status response has to reset the requests
     */
    private boolean checkFailedResponse(final AspMessage response) {
        // Status -9 never shows the error.
        if (response.isError() && response.getStatus() != -9) {
            showError(AppErrorCode.APPERR_601);
            if (response instanceof ConfigStatusResponse) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean sendMidiMessage(byte[] data, int size) {
        Logger2.debug(LOG_TAG, "_sendMidiMessage()");
        boolean analyzerInProgress = sourceCalibrationAnalyzer.isInProgress();
        boolean result = true;
        boolean sent;
        // During calibration, and outside player mode, the analyzer sends MIDI, unless the USB
        // player is itself analyzing.
        if (analyzerInProgress && !sourceCalibrationAnalyzer.isPlayerMode() && !player.usbPlayer.isAnalyzing()) {
            sent = sourceCalibrationAnalyzer.sendMidiMessage(data, size);
        } else {
            PMGPlayer.ResultCode code = getUsbPlayer().sendMidiMessage(data, size);
            switch (code) {
                case SUCCESS:
                    Logger2.debug(LOG_TAG, "_sendMidiMessage:SUCCESS");
                    sent = true;
                    break;
                case FAILED:
                    Logger2.error(LOG_TAG, "_sendMidiMessage:FAILED");
                    sent = false;
                    break;
                case BUSY:
                    Logger2.error(LOG_TAG, "_sendMidiMessage:BUSY");
                    sent = false;
                    break;
                case BEING_ANALYZED:
                    Logger2.error(LOG_TAG, "_sendMidiMessage:BEING_ANALYZED");
                    sent = false;
                    break;
                case NOT_SUPPORTED:
                    Logger2.error(LOG_TAG, "_sendMidiMessage:NOT_SUPPORTED");
                    sent = false;
                    break;
                default:
                    sent = false;
                    break;
            }
        }
        // With the force flag set, failures neither show APPERR_602 nor return false.
        if (forceSendSuccess) {
            Logger2.debug(LOG_TAG, "_sendMidiMessage: Force to return success");
        } else {
            result = sent;
        }
        if (!result) {
            showError(AppErrorCode.APPERR_602);
        }
        return result;
    }

    @Override
    public void setDataSharingEnabled(boolean isEnabled) {
        ServicePrefManager.getInstance().setDataSharingEnabled(isEnabled);
    }

    @Override
    @Nullable
    public UserConfigurationPacket makeUserConfigurationRequest(@NonNull final Bank bank) {
        // Building the packet also records it in UserConfigHistory. On success the connected
        // processor is marked PROCESSOR and its model set is cleared.
        UserConfigurationPacket userConfigurationPacket = buildUserConfigPacket(bank);
        if (userConfigurationPacket != null) {
            final SoundProcessor processorBank = this.getSoundProcessor();
            if (processorBank != null) {
                processorBank.setBankType(Bank.BankType.PROCESSOR);
                processorBank.setSupportedModels(new HashSet<DeqModelCatalog.DeqModel>());
            }
        }
        return userConfigurationPacket;
    }

    @Override
    public void onReceiveMidiMessage(byte[] data, int size) {
        DebugTrace.mark("IMIDIReceiver:onReceiveMidiMessage()");
        Logger2.debug(LOG_TAG, "IMIDIReceiver:onReceiveMidiMessage: size:" + size);
        // Incoming MIDI bytes go straight to the ASP parser; the size argument is not used to trim
        // the data.
        AspClient.getInstance().receive(data);
    }

    @Override
    public void loadTracks(final ArrayList<Track> trackList) {
        // Index -1 is passed to the player as the start index.
        load(trackList, -1);
    }

    @Override
    public List<Bank> getBanks() {
        return ServicePrefManager.getInstance().getBanks();
    }

    @Override
    public void saveSelectedTabIndex(int index) {
        ServicePrefManager.getInstance().setSelectedTabIndex(index);
    }

    private boolean checkDuplicateCar(@Nullable final CarProfile carProfile) {
        for (final CarProfile car : this.getCars()) {
            if (car.matches(carProfile.getMakerName(), carProfile.getCarName(), carProfile.getGrade(),
                    carProfile.getCarId(), carProfile.getSupportedModels())) {
                Logger2.error(LOG_TAG, "_checkDuplicationOfCars() The car is duplicated.");
                return true;
            }
        }
        return false;
    }

    private void showAppAlert(@Nullable final String title, @Nullable final String message) {
        Logger2.debug(LOG_TAG, "_notifyAppErrorIfNeeded()" + title);
        // Dialogs must be shown on the main thread, because callers run on the worker or binder
        // threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.INSTANCE.showAlert(title, message);
            }
        });
    }

    /**
     * Makes the user configuration write request.
     */
    @Nullable
    private UserConfigurationPacket buildUserConfigPacket(@NonNull final Bank bank) {
        UserConfigurationPacket userConfigurationPacket = null;
        final CarProfile currentCar = getCurrentCar();
        if (null == currentCar) {
            Logger2.error(LOG_TAG, "currentCar == null");
        } else {
            UserConfigurationPacket writeRequest = new UserConfigurationPacket();
            UserConfigurationData userConfig = new UserConfigurationData();
            userConfig.setBank(bank);
            // Registered cars send their manufacturer and model; processor banks use the
            // processor's instead. Unregistered cars send NONE, an empty model and no supported
            // models.
            if (CarProfile.isRegistered(currentCar)) {
                userConfig.setManufacturer(currentCar.getManufacturer());
                userConfig.setModelName(currentCar.getModelName());
                if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                    SoundProcessor processorBank = this.getSoundProcessor();
                    if (null != processorBank) {
                        userConfig.setManufacturer(processorBank.getManufacturer());
                        userConfig.setModelName(processorBank.getModelName());
                    }
                } else {
                    userConfig.setBankType(bank.getBankType());
                    userConfig.setSupportedModels(currentCar.getSupportedModels());
                }
            } else {
                userConfig.setManufacturer(Manufacturer.NONE);
                userConfig.setModelName("");
                userConfig.setBankType(bank.getBankType());
                userConfig.setSupportedModels(new HashSet<DeqModelCatalog.DeqModel>());
            }
            // Recorded in history, and given the current bank and car indexes, only when setData
            // accepted the data; the write response later uses those indexes.
            if (writeRequest.setData(userConfig)) {
                UserConfigHistory.getInstance().record(userConfig);
                writeRequest.setBankIndex(this.getCurrentBankIndex());
                writeRequest.setCarIndex(this.getCurrentCarIndex());
                userConfigurationPacket = writeRequest;
            } else {
                Logger2.error(LOG_TAG, "failed to write. ");
            }
        }
        return userConfigurationPacket;
    }

    private void checkErrorCode(AppErrorCode errorCode) {
        errorCode.ordinal();
    }

    @Override
    public void setCurrentTimeAlignment(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentTA() null error.");
        }
    }

    /**
     * Events go to handleEvent and responses to handleResponse. Every non-null message is then
     * also broadcast within the package for the debug/test action.
     */
    private void handleResponseInThread(final AspMessage response) {
        if (response != null) {
            final int status = response.getStatus();
            if (Logger2.isEnabled()) {
                Logger2.debug(LOG_TAG, "_handleResponseInThread():" + response.getClass().getSimpleName());
                Logger2.debug(LOG_TAG, "response:" + response.toString());
                Logger2.debug(LOG_TAG,
                        "_handleResponseInThread() Status = "
                                + AspStatusCodes.Status.nameOf(status));
            }
            if (response instanceof AspStatus) {
                handleEvent((AspStatus) response);
            } else {
                handleResponse(response);
            }
            // For debugging
            final Intent intent = new Intent();
            intent.setAction("TEST_ASP_ACTION_COMMAND");
            intent.putExtra("TEST_EXTRA_ASP_RESPONSE", response);
            sendBroadcastIntent(intent);
        } else {
            Logger2.debug(LOG_TAG, "_handleResponseInThread() response is NULL");
        }
    }

    @Override
    public void onResponseReceived(final AspMessage response) {
        if (Logger2.isEnabled()) {
            DebugTrace.mark(LOG_TAG + "onResponseReceived()");
        }
        // Responses arrive on the session's thread and are handed to the worker thread, so all
        // handling stays single-threaded.
        postObject(response, true);
    }

    @Override
    public void setCurrentTaEnabled(boolean enabled) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (bank == null) {
            Logger2.error(LOG_TAG, "setCurrentTaEnabled() null error.");
        } else {
            bank.setTaEnabled(enabled);
            sendOpalDelayFor(bank);
        }
    }

    @Override
    public void onASPSessionErrorOccurred(final Class<? extends Packet> requestClass, final AspError reason) {
        Logger2.debug(LOG_TAG, "onASPSessionErrorOccurred() requestClass:" + requestClass.getSimpleName() + " reason:" + reason);
        switch (reason) {
            // Only command timeouts show an error; other session errors are logged only.
            case COMMAND_TIMEOUT:
                showError(AppErrorCode.APPERR_600);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAspSessionError(final AspError reason) {
        Logger2.debug(LOG_TAG, "onASPSessionErrorOccurred() reason" + reason);
    }

    @Override
    public void setCurrentFilter(final Bank bank) {
        if (bank == null) {
            Logger2.error(LOG_TAG, "setCurrentFilter() null error.");
        } else {
            ServicePrefManager.getInstance().setCurrentBank(bank);
            // The bank becomes current even if no filter packet can be built.
            final SoundTuneTransaction filterPacket = buildChannelConfigRequest(bank);
            if (filterPacket != null) {
                sendRequest(filterPacket);
            }
        }
    }

    @Override
    public void onReadyComPort(final ConnectionType connectionType) {
        Logger2.debug(LOG_TAG, "onReadyComPort():" + connectionType);
        final ServicePrefManager manager = ServicePrefManager.getInstance();
        // After a forced reopen the ASP session is restarted, and the force flag is cleared in
        // every case.
        if (this.forceSendSuccess) {
            AspClient.getInstance().restart();
        }
        this.forceSendSuccess = false;
        // A pending handshake takes priority; the interruption mode restore then waits until the
        // next ready without a handshake.
        if (manager.isConnectionRequestNeeded()) {
            makeConnectionRequest();
        } else {
            // onlySourceMode only restores sourceModeOverride. resumeInterruption also resumes
            // playback after that mode response.
            if (this.interruptionState == PendingSourceAction.onlySourceMode || this.interruptionState == PendingSourceAction.resumeInterruption) {
                if (this.interruptionState == PendingSourceAction.resumeInterruption) {
                    this.pendingSourceModeAction = new Runnable() {
                        @Override
                        public void run() {
                            resumeAfterInterruption();
                        }
                    };
                } else {
                    this.pendingSourceModeAction = null;
                }
                requestSourceModeIfChanged(sourceModeOverride);
                this.interruptionState = PendingSourceAction.none;
            }
        }
    }

    private void sendGlobalBroadcast(@NonNull final Context context, @NonNull final Intent intent) {
        // Unlike sendPackageBroadcast, this is not limited to the package, so external music
        // players receive the command.
        context.sendBroadcast(intent);
    }

    /**
     * Builds the speaker settings request.
     */
    @Nullable
    private SoundTuneTransaction buildSpeakerSettingsPacket(@Nullable Bank bank, @Nullable SourceType sourceMode) {
        SoundTuneTransaction spkrSetRequest = null;
        // Null when the bank, mode, level adjuster, fader balance or speaker list is missing.
        if (null != bank && null != sourceMode) {
            SourceLevelAdjuster sourceLevelAdjuster = getSourceLevelAdjuster();
            FaderBalance faderBalance = bank.getFaderBalance();
            ArrayList<Speaker> speakerList = bank.getSpeakers();
            if (null != sourceLevelAdjuster && null != faderBalance && null != speakerList) {
                spkrSetRequest = new SoundTuneTransaction();
                spkrSetRequest.setSpeakerSettings(sourceLevelAdjuster, faderBalance, speakerList, sourceMode);
            }
        }
        return spkrSetRequest;
    }

    private void clearAspRequestsOnEvent(AspStatus event) {
        clearAspRequests();
    }

    /**
     * A null mute state is ignored; the app is notified only on change.
     */
    private void setMasterMuteStateInternal(final SoundSwitch muteState) {
        if (muteState != null) {
            final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            if (sharedPref.getMasterMuteState() != muteState) {
                sharedPref.setMasterMuteState(muteState);
                Logger2.debug(LOG_TAG,
                        "sendBroadcast:ACTION_ASP_MASTER_MUTE_STATE_UPDATED, MuteState:"
                                + muteState);
                sendApp("ACTION_ASP_MASTER_MUTE_STATE_UPDATED");
            }
        }
    }

    @Override
    public void notifyBankUpdated() {
        sendBankUpdatedBroadcast();
    }

    private boolean setupEqForCurrentMode(@Nullable final Bank bank) {
        return setupEqToPlayer(bank, getSourceMode());
    }

    @Override
    public void syncCurrentBank() {
        syncBank(getCurrentBankIndex());
    }

    @Override
    public void setCurrentBankIndex(int index) {
        ServicePrefManager.getInstance().setCurrentBankIndex(index);
    }

    @Override
    public void onPlayerError(PlayerStatus.ErrorStatus status, int code) {
        AnalyticsReporter.getInstance().reportPlaying(Boolean.valueOf(player.isPlaying()));
        // A null status shows the generic player error; ERROR_LOAD_MUSIC shows nothing.
        if (status == null) {
            Logger2.error(LOG_TAG, "onPlayerError errorStatus == null");
            showError(AppErrorCode.APPERR_800);
        } else {
            switch (status) {
                case ERROR_LOAD_MUSIC:
                    break;
                case ERROR_PLAY_MUSIC:
                    showError(AppErrorCode.APPERR_110);
                    break;
                case ERROR_UNEXPECTED:
                    showError(AppErrorCode.APPERR_801);
                    break;
                default:
                    showError(AppErrorCode.APPERR_800);
                    break;
            }
        }
    }

    public void insertNewBank(int index, String targetTitle) {
        if (targetTitle == null) {
            Logger2.error(LOG_TAG, "insertNewBank() null error.");
        } else {
            Bank bank = new Bank();
            bank.setName(targetTitle);
            bank.setBankType(Bank.BankType.CUSTOM);
            bank.setFoundationEq(new FoundationPreset());
            ServicePrefManager.getInstance().insertBank(index, bank);
        }
    }

    @Override
    public void onPlayerResult(PMGPlayer.ResultCode code) {
        if (code != null) {
            switch (code) {
                case FAILED:
                    showError(AppErrorCode.APPERR_602);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void addCar(final CarProfile car) {
        if (checkDuplicateCar(car)) {
            return;
        }
        // Integer.MAX_VALUE is passed as the index to append the car; duplicates are dropped
        // silently.
        insertCar(Integer.MAX_VALUE, car);
    }

    private void showError(final AppErrorCode error) {
        Logger2.debug(LOG_TAG, "_notifyAppErrorIfNeeded()" + error);
        // The call to checkErrorCode dereferences the code, so a null error throws here before
        // anything is posted.
        checkErrorCode(error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.INSTANCE.showError(error);
            }
        });
        // Codes from APPERR_600 to APPERR_820, except APPERR_603, count as connection errors for
        // analytics; the connection-error event is reported only once, on the first such error.
        if (error.getCode() >= AppErrorCode.APPERR_600.getCode()
                && error.getCode() <= AppErrorCode.APPERR_820.getCode()
                && error.getCode() != AppErrorCode.APPERR_603.getCode()) {
            AnalyticsReporter.getInstance().reportError(error);
            if (!PrefManager.getInstance().isConnectionError()) {
                PrefManager.getInstance().setConnectionError(Boolean.TRUE);
                AnalyticsReporter.getInstance().reportConnectionError();
                Logger2.debug(LOG_TAG, "PrefManager.isConnectionError was true");
            }
        }
    }

    public void insertCar(int index, CarProfile targetCar) {
        ServicePrefManager.getInstance().insertCar(index, targetCar);
    }

    @Override
    public void setApplauseEffectEnabled(final boolean enabled) {
        ValidationResult result = ConfigValidator.validate(getApplicationContext(), enabled, this,
                new RevertCallback() {
                    @Override
                    public void onRevert(@Nullable List<Runnable> list) {
                        if (list != null) {
                            for (Runnable runnable : list) {
                                runnable.run();
                            }
                        }
                    }
                });
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        AnalyticsReporter.getInstance().reportSoundSettings(sharedPref.getMakeupEq(), sharedPref.getBeatBlaster(),
                sharedPref.getLiveSimulation(), enabled);
        // Only FORBIDDEN blocks the change; SPEC_VIOLATION still applies it. The setting is stored
        // even when the player is not prepared and is applied on onReadyPlayer.
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setApplauseEffectEnabled(enabled);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPrepared()) {
                if (enabled) {
                    // With the effect enabled, its mode follows the live simulation mode.
                    FilterStatus.ApplauseEffectMode mode = FilterModes.ApplauseEffectMapper.toMode(sharedPref.getLiveSimulation().getMode());
                    UsbConnectionPlayer.logResult(getApplicationContext(), LOG_TAG,
                            playbackController.usbPlayer.applauseEffectSetMode(mode),
                            "applauseEffectSetMode(" + mode + ")");
                } else {
                    UsbConnectionPlayer.logResult(getApplicationContext(), LOG_TAG,
                            playbackController.usbPlayer.applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOff),
                            "applauseEffectSetMode(ApplauseModeOff)");
                }
            }
        }
    }

    private void setUsbAccessoryInfo(UsbAccessory accessory) {
        // Id and name both come from the model string.
        setCarInfo(accessory.getModel(), accessory.getModel());
    }

    private void setUsbDeviceInfo(UsbDevice device) {
        setCarInfo(device.getProductName(), device.getProductName());
    }

    /**
     * Message.obtain() reuses pooled messages; what stays 0, so only the obj type routes it.
     */
    private void postObject(Object obj, boolean async) {
        Message message = Message.obtain();
        message.obj = obj;
        dispatch(message, async);
    }

    @Override
    public void setCurrentSpeakersMuteStates(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            SpeakerMuteStatesPacket packet = new SpeakerMuteStatesPacket();
            packet.setSpeakers(speakerList);
            sendRequest(packet);
        } else {
            Logger2.error(LOG_TAG, "setCurrentSpeakersMuteStates() null error.");
        }
    }

    private void postEmpty(int what, boolean async) {
        Message message = Message.obtain();
        message.what = what;
        dispatch(message, async);
    }

    private void post(int what, Object obj, boolean async) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        dispatch(message, async);
    }

    public void setCurrentSourceCalibration(SourceCalibration sourceCalibration) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        // Both the delay and the EQ are resent, because source calibration changes both.
        if (sourceCalibration != null && bank != null) {
            bank.setSourceCalibration(sourceCalibration);
            sendOpalDelayFor(bank);
            sendOpalEqFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentSourceCalibration() null error.");
        }
    }

    /**
     * Async posts to the worker queue. Sync runs the callback on the caller's thread. Both are
     * dropped after release().
     */
    private void dispatch(Message message, boolean async) {
        if (workerHandler != null) {
            if (async) {
                workerHandler.sendMessage(message);
            } else {
                workerHandler.dispatchMessage(message);
            }
        }
    }

    @Override
    public boolean getFactoryTaEqValues(final List<MultiBandEq.Band> factoryTaValueList,
                                        final List<MultiBandEq.Band> factoryEqValueList) {
        return getUsbPlayer().getFactoryTaEq(factoryTaValueList, factoryEqValueList);
    }

    private void handleEvent(final AspStatus event) {
        if (event instanceof DrivingStateEvent) {
            setDrivingState(((DrivingStateEvent) event).getDrivingState());
        } else if (event instanceof NextTrackEvent) {
            SourceType sourceMode = ServicePrefManager.getInstance().getSourceMode();
            // Track events control the built-in player in genuine modes, and send a music-service
            // command to other apps in OTHER modes; other modes ignore them. Previous, play and
            // pause follow the same rule.
            if (sourceMode != SourceType.SP_GENUINE_SOURCE && sourceMode != SourceType.MIX_GENUINE_SOURCE) {
                if (sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    final Context context = this.getApplicationContext();
                    if (null != context) {
                        Intent aspControlIntent = new Intent("com.android.music.musicservicecommand");
                        aspControlIntent.putExtra("command", "next");
                        sendGlobalBroadcast(context, aspControlIntent);
                    }
                }
            } else {
                player.next();
            }
        } else if (event instanceof PreviousTrackEvent) {
            SourceType sourceMode = ServicePrefManager.getInstance().getSourceMode();
            if (sourceMode != SourceType.SP_GENUINE_SOURCE && sourceMode != SourceType.MIX_GENUINE_SOURCE) {
                if (sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    final Context context = this.getApplicationContext();
                    if (null != context) {
                        Intent aspControlIntent = new Intent("com.android.music.musicservicecommand");
                        aspControlIntent.putExtra("command", "previous");
                        sendGlobalBroadcast(context, aspControlIntent);
                    }
                }
            } else {
                player.previous();
            }
        } else if (event instanceof ModeChangeEvent) {
            final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            final SourceType sourceMode = sharedPref.getSourceMode();
            final ConnectionType connectionMode = sharedPref.getConnectionMode();
            if (null != connectionMode && null != sourceMode) {
                // Mode-change presses are ignored during a call or a running calibration.
                if (isPhoneCallActive()) {
                    Logger2.debug(LOG_TAG, "The ModeChange request is ignored because in interruption.");
                } else if (sourceCalibrationAnalyzer.isInProgress()) {
                    Logger2.debug(LOG_TAG, "The ModeChange request is ignored because Source Calibration Analyzer Now In Progress.");
                    Logger2.error(LOG_TAG, AppErrorCode.APPERR_523.toString());
                } else {
                    // The next mode depends on whether other audio is active and on the connection
                    // type.
                    final SourceType nextMode = sourceMode.nextMode(this.isOtherAudioActive(), connectionMode);
                    if (null == nextMode) {
                        Logger2.error(LOG_TAG, "_handleEvent null error. nextMode == null");
                    } else {
                        final SourceModeTransaction sourceModeTransaction = new SourceModeTransaction();
                        sourceModeTransaction.setSourceMode(nextMode);
                        sendRequest(sourceModeTransaction);
                    }
                }
            } else {
                Logger2.error(LOG_TAG, "_handleEvent null error. connectionMode == null || sourceMode == null");
            }
        } else if (event instanceof PlayEvent) {
            SourceType sourceMode = ServicePrefManager.getInstance().getSourceMode();
            if (sourceMode != SourceType.SP_GENUINE_SOURCE && sourceMode != SourceType.MIX_GENUINE_SOURCE) {
                if (sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    final Context context = this.getApplicationContext();
                    if (null != context) {
                        Intent aspControlIntent = new Intent("com.android.music.musicservicecommand");
                        aspControlIntent.putExtra("command", "play");
                        sendGlobalBroadcast(context, aspControlIntent);
                    }
                }
            } else {
                player.play();
            }
        } else if (event instanceof PauseEvent) {
            SourceType sourceMode = ServicePrefManager.getInstance().getSourceMode();
            if (sourceMode != SourceType.SP_GENUINE_SOURCE && sourceMode != SourceType.MIX_GENUINE_SOURCE) {
                if (sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    final Context context = this.getApplicationContext();
                    if (null != context) {
                        Intent aspControlIntent = new Intent("com.android.music.musicservicecommand");
                        aspControlIntent.putExtra("command", "pause");
                        sendGlobalBroadcast(context, aspControlIntent);
                    }
                }
            } else {
                player.pause();
            }
        } else if (event instanceof VolumeEvent) {
            if (!AspClient.getInstance().hasPendingRequest(VolumePacket.class)) {
                setMasterVolumeIndexInternal(((VolumeEvent) event).getVolume());
            } else {
                Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(VolumePacket.class));
            }
        } else if (event instanceof MuteEvent) {
            if (!AspClient.getInstance().hasPendingRequest(MuteStatePacket.class)) {
                setMasterMuteStateInternal(((MuteEvent) event).getMuteState());
            } else {
                Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(MuteStatePacket.class));
            }
        } else if (event instanceof SystemErrorEvent) {
            // System, invalid-packet and communication error events all drop the queued requests
            // first.
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "System ErrorOccurred Event received");
            final SystemErrorEvent errorEvent = (SystemErrorEvent) event;
            // Code 8000 maps to APPERR_701 and 8001 to APPERR_702; other codes only clear
            // requests.
            if (errorEvent.getErrorCode() == 8000) {
                showError(AppErrorCode.APPERR_701);
            } else if (errorEvent.getErrorCode() == 8001) {
                showError(AppErrorCode.APPERR_702);
            }
        } else if (event instanceof InvalidPacketEvent) {
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "Invalid PacketReceived Event received");
            showError(AppErrorCode.APPERR_605);
        } else if (event instanceof CommunicationErrorEvent) {
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "Communication ErrorOccurred Event received");
            showError(AppErrorCode.APPERR_604);
        } else {
            Logger2.error(LOG_TAG, "unsupported event.");
        }
    }

    private boolean setupEqToPlayer(@Nullable final Bank bank, final SourceType mode) {
        if (null != bank && null != mode) {
            EqualizerPreset makeupPreset = getMakeupEq();
            FoundationPreset foundationEq = bank.getFoundationEq();
            SourceCalibration sourceCalib = bank.getSourceCalibration();
            if (null != makeupPreset && null != foundationEq && null != sourceCalib) {
                // Returns the player's result; any missing input gives false without touching the
                // player.
                return getUsbPlayer().setupEq(mode, makeupPreset, foundationEq, sourceCalib);
            }
            Logger2.error(LOG_TAG, "_setupEQToPlayer() null error.");
        } else {
            Logger2.error(LOG_TAG, "_setupEQToPlayer() null error.");
        }
        return false;
    }

    @Override
    public void setAccountId(String accountId) {
        ServicePrefManager.getInstance().setAccountId(accountId);
    }

    private void load(ArrayList<Track> trackList, int index) {
        Logger2.debug(LOG_TAG, "_load()");
        // An empty list is rejected. Playback is attempted only when the player accepts the load.
        if (trackList.size() > 0) {
            if (player.load(trackList, index)) {
                playIfPossible();
            }
        } else {
            Logger2.error(LOG_TAG, "No playlist to be registered");
        }
    }

    @Override
    public boolean analyzerOnRequestingReopenPlayer(SourceType sourceMode) {
        SourceType currentSourceMode = getSourceMode();
        Logger2.debug(LOG_TAG, "analyzerOnRequestingReopenPlayer() :" + sourceMode);
        // Playing state is saved only in modes where the built-in player may be active.
        if (currentSourceMode == SourceType.UNKNOWN || currentSourceMode == SourceType.STAND_ALONE
                || currentSourceMode == SourceType.SP_GENUINE_SOURCE || currentSourceMode == SourceType.MIX_GENUINE_SOURCE) {
            Logger2.debug(LOG_TAG, "analyzerOnRequestingReopenPlayer: saveCurrentMediaPlayingState, currentSourceMode -> " + currentSourceMode);
            saveCurrentMediaPlayingState();
        }
        // The new mode is stored only as the last mode; the current mode is left as it is.
        ServicePrefManager.getInstance().setLastSourceMode(sourceMode);
        getPlayer().refresh();
        return true;
    }

    private void setDrivingState(final DrivingState drivingState) {
        if (null != drivingState) {
            ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            if (sharedPref.getDrivingState() != drivingState) {
                sharedPref.setDrivingState(drivingState);
                Logger2.debug(LOG_TAG,
                        "sendBroadcast:ACTION_ASP_DRIVING_STATE_UPDATED, DrivingState:"
                                + drivingState);
                sendApp("ACTION_ASP_DRIVING_STATE_UPDATED");
            }
        }
    }

    private void sendBroadcastIntent(@NonNull final Intent intent) {
        final Context context = getApplicationContext();
        if (null != context) {
            sendPackageBroadcast(context, intent);
        } else {
            Logger2.error(LOG_TAG, "_sendBroadcast() context is NULL");
        }
    }

    public static void sendPackageBroadcast(@NonNull final Context context,
                                            @NonNull final Intent intent) {
        // Limited to this app's package, so the app-internal actions do not reach other apps.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Focus is requested only once per service lifetime (state -1); later calls only report the
     * analytics snapshot. The listener keeps audioFocusState in sync with the latest focus change.
     */
    public void requestAudioFocus(boolean... doSetMode) {
        int focusState = this.audioFocusState;
        if (focusState == -1) {
            final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            final AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Any focus change, including CAN_DUCK, replaces the stored state, so
                    // canRequestAudioFocus stays false after the first result.
                    audioFocusState = focusChange;
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        focusLost = true;
                        focusCallPending = false;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS, isMusicActive = " + audioManager.isMusicActive());
                        setOtherAudioPlayingMode(true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        focusLost = true;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT1, isMusicActive = " + audioManager.isMusicActive());
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                if (telephonyManager.getCallStateForSubscription() == TelephonyManager.CALL_STATE_IDLE) {
                                    Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT2-A, isMusicActive = " + audioManager.isMusicActive());
                                    focusCallPending = false;
                                    setOtherAudioPlayingMode(true);
                                } else {
                                    Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT2-B, isMusicActive = " + audioManager.isMusicActive());
                                    // Focus was taken by a call; wait for it to end
                                    focusCallPending = true;
                                }
                            }
                        } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT2-A, isMusicActive = " + audioManager.isMusicActive());
                            focusCallPending = false;
                            setOtherAudioPlayingMode(true);
                        } else {
                            Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT2-B, isMusicActive = " + audioManager.isMusicActive());
                            // Focus was taken by a call; wait for it to end
                            focusCallPending = true;
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, isMusicActive = " + audioManager.isMusicActive());
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN1, isMusicActive = " + audioManager.isMusicActive());
                        focusLost = false;
                        // A gain after a call-caused loss leaves resumption to the interruption
                        // end logic instead.
                        if (!focusCallPending) {
                            setOtherAudioPlayingMode(false);
                        }
                        focusCallPending = false;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN2, isMusicActive = " + audioManager.isMusicActive());
                    }
                    AnalyticsReporter.getInstance().reportSnapshot(AnalyticsReporter.EventTrigger.on_audio_focus_change);
                }
            };
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(listener).build());
            } else {
                result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // A denied request leaves the state at -1, so a later call retries.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                changedOtherAudioSourceMode = null;
                final SourceType sourceMode = getSourceMode();
                Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN, sourceMode -> " + sourceMode);
                // If focus had been lost or an OTHER mode is active, restoration runs as if
                // playback had been paused by the interruption.
                if (focusLost || sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    pausedInInterruption = true;
                    setOtherAudioPlayingMode(false);
                    focusLost = false;
                }
                focusCallPending = false;
                this.audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
                // Once focus is held, focus callbacks report other audio, so the separate detector
                // is stopped.
                OtherAudioDetector.getInstance().stop();
            }
        }

        AnalyticsReporter.EventTrigger analyticsDataSnapKey = AnalyticsReporter.EventTrigger.other;
        // Any true argument switches the snapshot trigger to set_mode_response.
        for (boolean sourceModeRequest : doSetMode) {
            if (sourceModeRequest) {
                analyticsDataSnapKey = AnalyticsReporter.EventTrigger.set_mode_response;
            }
        }
        AnalyticsReporter.getInstance().reportSnapshot(analyticsDataSnapKey);
    }

    private void sendApp(@NonNull final String action) {
        final Context context = getApplicationContext();
        if (null != context) {
            sendPackageBroadcast(context, new Intent(action));
        } else {
            Logger2.error(LOG_TAG, "_sendBroadcast() context is NULL");
        }
    }

    @Override
    public Bank getCurrentBank() {
        return ServicePrefManager.getInstance().getCurrentBank();
    }

    @Override
    public void updateBankLastUpdateTimeIfNeeded(final int bankIndex) {
        List<Bank> bankList = this.getBanks();
        if (null == bankList) {
            Logger2.error(LOG_TAG, "updateBankLastUpdateTimeIfNeeded() null error.");
        } else if (0 <= bankIndex && bankIndex < bankList.size()) {
            Bank syncedBank = ServicePrefManager.getInstance().getSyncedBank();
            if (syncedBank == null) {
                Logger2.error(LOG_TAG, "updateBankLastUpdateTimeIfNeeded() null error.");
            } else {
                Bank targetBank = bankList.get(bankIndex);
                if (ProcessorBankSync.isUnchanged(targetBank, syncedBank)) {
                    Logger2.debug(LOG_TAG, "updateBankLastUpdateTimeIfNeeded() NoChanged");
                } else {
                    Logger2.debug(LOG_TAG, "updateBankLastUpdateTimeIfNeeded() Changed");
                    targetBank.touch();
                    if (targetBank.getBankType() != Bank.BankType.PROCESSOR) {
                        sendBankUpdatedBroadcast();
                    }
                }
            }
        } else {
            Logger2.error(LOG_TAG, "updateBankLastUpdateTimeIfNeeded() out of bands error.");
        }
    }

    @Override
    public void setDialogActivity(WeakReference<Activity> dialogActivity) {
        DialogManager.INSTANCE.setActivity(dialogActivity);
    }

    @Override
    public boolean isDeviceConnectedBefore(DeqModelCatalog.DeqModel deqModel) {
        return ServicePrefManager.getInstance().getConnectionHistory().contains(deqModel);
    }

    @Override
    public void testRequestStart(final Packet packet) {
        if (packet == null) {
            Logger2.error(LOG_TAG, "testRequestStart() null error.");
        } else {
            sendRequest(packet);
        }
    }

    @Override
    public void resumeAudioSettingsIfNeeded() {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        SourceType sourceMode = getSourceMode();
        // The applause effect is flagged as an error in CAR_SOURCE but is still reapplied below.
        if (sourceMode == SourceType.CAR_SOURCE && isApplauseEffectEnabled()) {
            showError(AppErrorCode.APPERR_421);
        }
        setBeatBlaster(sharedPref.getBeatBlaster());
        setLiveSimulation(sharedPref.getLiveSimulation());
        setupEqForCurrentMode(getCurrentBank());
        Logger2.debug(LOG_TAG, "resumeAudioSettingsIfNeeded: sourceMode -> " + sourceMode);
        resumePlaybackIfNeeded();
    }

    @Override
    public void setCurrentFactoryTuneEnabled(boolean enabled) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (bank == null) {
            Logger2.error(LOG_TAG, "setCurrentTaEnabled() null error.");
        } else {
            bank.setFactoryTuneEnabled(enabled);
            sendOpalDelayFor(bank);
        }
    }

    @Override
    public void setCurrentPhase(ArrayList<Speaker> speakerList) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            SoundTuneTransaction filterPacket = buildChannelConfigRequest(bank);
            if (filterPacket != null) {
                sendRequest(filterPacket);
            }
        } else {
            Logger2.error(LOG_TAG, "setCurrentPhase() null error.");
        }
    }

    @Override
    public void enableAutoSaveEQMode(boolean auto) {
        Logger2.debug(LOG_TAG, "enableAutoSaveEQMode() auto: " + auto);
        EnableFlagTransaction transaction = new EnableFlagTransaction();
        transaction.setEnabled(auto);
        sendRequest(transaction);
    }

    @Override
    public void syncBank(int bankIndex) {
        // Nothing is done unless ACTIVATED. When isSpecificGuideNeeded() is false, APPERR_512 is
        // shown instead of syncing.
        if (getConnectionStatus() == ActivationState.ACTIVATED) {
            if (isSpecificGuideNeeded()) {
                syncToAsp(bankIndex);
            } else {
                DialogManager.INSTANCE.showError(AppErrorCode.APPERR_512);
            }
        }
    }

    @NonNull
    private List<Packet> buildAllRequests(final Bank bank, final SourceType sourceMode) {
        // Internal full reflection: player EQ setup plus speaker off/on around the settings.
        return buildFullReflectionRequests(bank, sourceMode, true, true);
    }

    @Override
    @Nullable
    public SoundTuneTransaction makeOpalEqRequest(@Nullable final Bank bank) {
        if (bank == null) {
            // A null bank falls back to the working bank.
            return buildOpalEqRequest(ServicePrefManager.getInstance().getWorkingBank());
        }
        return buildOpalEqRequest(bank);
    }

    @Override
    public void addNewBank(final String title) {
        // Integer.MAX_VALUE is passed as the index to append the new bank.
        insertNewBank(Integer.MAX_VALUE, title);
    }

    @Override
    public void editBankTitle(int index, String targetTitle) {
        if (targetTitle == null) {
            Logger2.error(LOG_TAG, "editBankTitle() null error.");
        } else {
            ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            List<Bank> bankList = sharedPref.getBanks();
            if (index >= 0 && index < bankList.size()) {
                bankList.get(index).setName(targetTitle);
                sharedPref.saveBanks();
            }
        }
    }

    @Override
    public void replaceCurrentBank(Bank bank) {
        if (null == bank) {
            Logger2.error(LOG_TAG, "replaceCurrentBank null error");
        } else {
            ServicePrefManager.getInstance().setCurrentBank(bank);
        }
    }

    @Override
    public void replaceBank(int index, Bank modifiedBank) {
        if (null == modifiedBank) {
            Logger2.error(LOG_TAG, "replaceCurrentBank null error");
        } else {
            ServicePrefManager.getInstance().replaceBank(index, modifiedBank);
        }
    }

    @Override
    public void duplicateBank(int index, int duplicatedIndex, String targetTitle) {
        if (targetTitle == null) {
            Logger2.error(LOG_TAG, "duplicateBank() null error.");
        } else {
            ServicePrefManager.getInstance().duplicateBank(index, duplicatedIndex, targetTitle);
        }
    }

    @Override
    public int indexOfCar(@NonNull CarProfile car) {
        List<CarProfile> list = getCars();
        int index;
        // Returns the first match under the same fields as the duplicate check, or -1.
        for (index = 0; index < list.size(); index++) {
            if (list.get(index).matches(car.getMakerName(), car.getCarName(), car.getGrade(), car.getCarId(), car.getSupportedModels())) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    @Override
    public void editCar(final int index, final CarProfile car) {
        List<CarProfile> list = ServicePrefManager.getInstance().getCars();
        if (index >= 0 && index < list.size()) {
            list.set(index, car);
            ServicePrefManager.getInstance().updateCar(list.get(index));
        } else {
            Logger2.error(LOG_TAG, "editCars index error. " + index);
        }
    }

    @Override
    public void setSourceMode(final SourceType mode) {
        if (mode == null) {
            Logger2.error(LOG_TAG, "setSourceMode() null error.");
        } else {
            final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            // The mode is stored at once. While activation is in progress it is kept as the last
            // mode instead of being sent, so the mode response can compare against it.
            sharedPref.setSourceMode(mode);
            if (getConnectionStatus() != ActivationState.ACTIVATE_IN_PROGRESS) {
                final SourceModeTransaction sourceModeTransaction = new SourceModeTransaction();
                sourceModeTransaction.setSourceMode(mode);
                this.sendRequest(sourceModeTransaction);
            } else {
                sharedPref.setLastSourceMode(mode);
            }
        }
    }

    @Override
    public void setMasterMuteState(SoundSwitch muteState) {
        if (muteState == null) {
            Logger2.error(LOG_TAG, "setMasterMuteState() null error");
        } else {
            ServicePrefManager.getInstance().setMasterMuteState(muteState);
            MuteStatePacket packet = new MuteStatePacket();
            packet.setMuteState(muteState);
            sendRequest(packet);
        }
    }

    @Override
    public void setSourceLevelAdjuster(final SourceLevelAdjuster sourceLevelAdjuster) {
        final Bank bank = this.getCurrentBank();
        if (null != sourceLevelAdjuster && null != bank) {
            ServicePrefManager.getInstance().setSourceLevelAdjuster(sourceLevelAdjuster);
            sendRequest(buildSpeakerSettingsRequest(bank));
        } else {
            Logger2.error(LOG_TAG, "setSourceLevelAdjuster() null error");
        }
    }

    @Override
    public void setLiveSimulation(final LiveSimulation liveSimulation) {
        ValidationResult result = ConfigValidator.validate(getApplicationContext(), liveSimulation, this,
                new RevertCallback() {
                    @Override
                    public void onRevert(@Nullable List<Runnable> list) {
                        if (list != null) {
                            for (Runnable runnable : list) {
                                runnable.run();
                            }
                        }
                    }
                });
        // SPEC_VIOLATION shows a warning but still applies; only FORBIDDEN blocks. The same holds
        // in setBeatBlaster and setMakeupEQ.
        if (result == ValidationResult.SPEC_VIOLATION) {
            showError(AppErrorCode.APPERR_422);
        }
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        AnalyticsReporter.getInstance().reportSoundSettings(sharedPref.getMakeupEq(), sharedPref.getBeatBlaster(),
                liveSimulation, sharedPref.isApplauseEffectEnabled());
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setLiveSimulation(liveSimulation);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPrepared()) {
                FilterStatus.SoundFieldMode mode = FilterModes.SoundFieldMapper.toMode(liveSimulation.getMode());
                UsbConnectionPlayer.logResult(getApplicationContext(), LOG_TAG,
                        playbackController.usbPlayer.setFilterSoundFieldMode(mode),
                        "setFilterSoundFieldMode(" + mode + ")");
                // The applause effect is reapplied because its mode follows the live simulation
                // mode.
                setApplauseEffectEnabled(sharedPref.isApplauseEffectEnabled());
            }
        }
    }

    @Override
    public void setBeatBlaster(final BeatBlasterLevel beatBlaster) {
        ValidationResult result = ConfigValidator.validate(getApplicationContext(), beatBlaster, this,
                new RevertCallback() {
                    @Override
                    public void onRevert(@Nullable List<Runnable> list) {
                        if (list != null) {
                            for (Runnable runnable : list) {
                                runnable.run();
                            }
                        }
                    }
                });
        if (result == ValidationResult.SPEC_VIOLATION) {
            showError(AppErrorCode.APPERR_220);
        }
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        AnalyticsReporter.getInstance().reportSoundSettings(sharedPref.getMakeupEq(), beatBlaster,
                sharedPref.getLiveSimulation(), sharedPref.isApplauseEffectEnabled());
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setBeatBlaster(beatBlaster);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPrepared()) {
                FilterStatus.BeatBlasterMode mode = FilterModes.BeatBlasterMapper.toMode(beatBlaster);
                UsbConnectionPlayer.logResult(getApplicationContext(), LOG_TAG,
                        playbackController.usbPlayer.setFilterBeatBlasterMode(mode),
                        "setFilterBeatBlasterMode(" + mode + ")");
            }
        }
    }

    @Override
    public void setMakeupEQ(final EqualizerPreset makeupEq) {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        Bank bank = sharedPref.getCurrentBank();
        if (makeupEq != null && bank != null) {
            ValidationResult result = ConfigValidator.validate(getApplicationContext(), makeupEq, this,
                    new RevertCallback() {
                        @Override
                        public void onRevert(@Nullable List<Runnable> list) {
                            if (list != null) {
                                for (Runnable runnable : list) {
                                    runnable.run();
                                }
                            }
                        }
                    });
            if (result == ValidationResult.SPEC_VIOLATION) {
                showError(AppErrorCode.APPERR_320);
            }
            // Analytics are reported only when the preset id changes.
            if (sharedPref.getMakeupEq().getPresetId() != makeupEq.getPresetId()) {
                AnalyticsReporter.getInstance().reportSoundSettings(makeupEq, sharedPref.getBeatBlaster(),
                        sharedPref.getLiveSimulation(), sharedPref.isApplauseEffectEnabled());
            }
            if (result != ValidationResult.FORBIDDEN) {
                sharedPref.setMakeupEq(makeupEq);
                applyEqAndSend(bank);
            }
        } else {
            Logger2.error(LOG_TAG, "setMakeupEQ() null error.");
        }
    }

    @Override
    public void applySettingsBundle(Bundle bundle) {
        ServicePrefManager.getInstance().setExternalSettings(ExternalSettings.fromBundle(bundle));
    }

    @Override
    public void setCurrentSpeakerLevels(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            sendRequest(buildSpeakerSettingsRequest(bank));
        } else {
            Logger2.error(LOG_TAG, "setCurrentSpeakerLevels() null error.");
        }
    }

    @Override
    public void setCurrentFaderBalance(FaderBalance faderBalance) {
        Bank bank = getCurrentBank();
        if (faderBalance != null && bank != null) {
            bank.setFaderBalance(faderBalance);
            sendRequest(buildSpeakerSettingsRequest(bank));
        } else {
            Logger2.error(LOG_TAG, "setCurrentFaderBalance() null error.");
        }
    }

    @Override
    public void setCurrentEasySoundFitMode(EasySoundFitMode easySoundFitMode) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (easySoundFitMode != null && bank != null) {
            bank.setEasySoundFitMode(easySoundFitMode);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentEasySoundFitMode() null error");
        }
    }

    @Override
    public void setCurrentListeningPosition(ListeningPosition listeningPosition) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (listeningPosition != null && bank != null) {
            bank.setListeningPosition(listeningPosition);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentListeningPosition() null error");
        }
    }

    @Override
    public void setCurrentSpeakerLayout(SpeakerLayout speakerLayout) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (speakerLayout != null && bank != null) {
            bank.setSpeakerLayout(speakerLayout);
            // A layout change affects every setting, so the full reflection is sent.
            sendRequests(buildAllRequests(bank, getSourceMode()));
        } else {
            Logger2.error(LOG_TAG, "setCurrentSpeakerLayout null error.");
        }
    }

    @Override
    public void setCurrentFoundationEQ(FoundationPreset foundationEq) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (foundationEq != null && bank != null) {
            bank.setFoundationEq(foundationEq);
            applyEqAndSend(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentFoundationEQ null error.");
        }
    }

    @Override
    public void setRepeatMode(RepeatMode repeatMode) {
        ServicePrefManager.getInstance().setRepeatMode(repeatMode);
        player.setRepeatMode(repeatMode);
    }

    @Override
    public void setShuffleMode(ShuffleMode shuffleMode) {
        player.setShuffleMode(shuffleMode);
    }

    @Override
    public boolean setFactoryTaEqValues(final List<MultiBandEq.Band> factoryTaValueList,
                                        final List<MultiBandEq.Band> factoryEqValueList) {
        return getUsbPlayer().setFactoryTaEq(factoryTaValueList, factoryEqValueList);
    }

    /**
     * Makes the full reflection request list.
     */
    @NonNull
    private List<Packet> buildFullReflectionRequests(final Bank bank,
                                                     final SourceType sourceMode,
                                                     boolean setupPlayer,
                                                     boolean withSpeakerSwitch) {
        final List spReflectionList = new ArrayList<>();
        // Speakers are switched off first and back on after the settings are reflected
        if (withSpeakerSwitch) {
            MuteStateReplyPacket speakerOffRequest = new MuteStateReplyPacket();
            speakerOffRequest.setSoundSwitch(SoundSwitch.SOUND_OFF);
            spReflectionList.add(speakerOffRequest);
        }
        final SoundTuneTransaction tuningRequest = buildSpeakerSettingsPacket(bank, sourceMode);
        if (tuningRequest != null) {
            spReflectionList.add(tuningRequest);
        }
        final SoundTuneTransaction processorPlayerSync = buildOpalDelayRequest(bank);
        if (processorPlayerSync != null) {
            spReflectionList.add(processorPlayerSync);
        }
        final SoundTuneTransaction channelConfigRequest = buildChannelConfigRequest(bank);
        if (channelConfigRequest != null) {
            spReflectionList.add(channelConfigRequest);
        }
        if (setupPlayer) {
            setupEqToPlayer(bank, sourceMode);
        }
        final SoundTuneTransaction frequencyResSend = buildOpalEqRequest(bank);
        if (frequencyResSend != null) {
            spReflectionList.add(frequencyResSend);
        }
        final SoundTuneTransaction rearSpeakerRequest = buildRearSwitchRequest(bank);
        if (rearSpeakerRequest != null) {
            spReflectionList.add(rearSpeakerRequest);
        }
        if (withSpeakerSwitch) {
            MuteStateReplyPacket speakerOnPacket = new MuteStateReplyPacket();
            speakerOnPacket.setSoundSwitch(SoundSwitch.SOUND_ON);
            spReflectionList.add(speakerOnPacket);
        }
        Logger2.debug(LOG_TAG, "_makeOpalFullReflectionRequests num: " + spReflectionList.size());
        return spReflectionList;
    }

    /**
     * True only when the requested group and the connected processor's group are equal and neither
     * is UNKNOWN.
     */
    private boolean checkSpeakerMode(final SpeakerGroup speakerMode) {
        final SoundProcessor soundProcessor = ServicePrefManager.getInstance().getConnectedDevice();
        if (speakerMode != null && soundProcessor != null) {
            final SpeakerGroup processorSpeakerMode = soundProcessor.getSpeakerGroup();
            if (speakerMode != SpeakerGroup.UNKNOWN && processorSpeakerMode != SpeakerGroup.UNKNOWN && processorSpeakerMode == speakerMode) {
                return true;
            }
            Logger2.error(LOG_TAG, "_checkSpeakerMode() SpeakerMode error.");
        } else {
            Logger2.error(LOG_TAG, "_checkSpeakerMode() null error.");
        }
        return false;
    }

    @Override
    @Nullable
    public Bank loadTuningPresetBank(@Nullable final CarProfile car, @NonNull final Bank sourceBank) {
        Logger2.debug(LOG_TAG, "loadTuningPresetBank");
        if (null == car || !sourceBank.getBankType().isTuningPreset()) {
            Logger2.debug(LOG_TAG, "This bank is not related to tuninng preset type");
        }
        return null;
    }

    @Override
    @Nullable
    public Bank createBank(SpeakerGroup speakerMode, Bank.BankType type) {
        return Bank.create(getApplicationContext(), speakerMode, type);
    }

    @Override
    public List<Packet> makeOpalFullReflectionRequests(final Bank bank, final SourceType sourceMode) {
        // The external variant skips the player EQ setup and the speaker off/on.
        return buildFullReflectionRequests(bank, sourceMode, false, false);
    }

    @Override
    public void setProfileOption(ProfileOption option) {
        ServicePrefManager.getInstance().setProfileOption(option);
    }

    @Override
    public void loadTracks(ArrayList<Track> trackList, int index) {
        load(trackList, index);
    }

    @Override
    public void analyzerOnRequestingApplySourceCalibrationData(SourceCalibration sourceCalibration) {
        Logger2.debug(LOG_TAG, "analyzerOnRequestingApplySourceCalibrationData() :" + sourceCalibration);
        Bank bank = getCurrentBank();
        if (bank != null) {
            setCurrentSourceCalibration(sourceCalibration);
            updateCurrentBankLastUpdateTime();
            // Only processor banks are written back to the device after calibration data is
            // applied.
            if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                sendRequest(new SetPresetTransaction());
                bank.touch();
                if (getCurrentCar() == null) {
                    Logger2.error(LOG_TAG, "currentCar == null");
                } else {
                    UserConfigurationPacket writeRequest = buildUserConfigPacket(bank);
                    if (writeRequest != null) {
                        sendRequest(writeRequest);
                    } else {
                        Logger2.error(LOG_TAG, "failed to write. ");
                    }
                }
            }
        }
    }

    @Override
    public void analyzerOnError(CommonError error) {
        // An analyzer error ends forced MIDI success.
        forceSendSuccess = false;
    }

    @Override
    public void analyzerOnReceiveMidiMessage(byte[] data, int size) {
        DebugTrace.mark("ISourceCalibrationAnalyzer:analyzerOnReceiveMidiMessage()");
        Logger2.debug(LOG_TAG, "ISourceCalibrationAnalyzer:analyzerOnReceiveMidiMessage: size:" + size);
        AspClient.getInstance().receive(data);
    }

    /**
     * Compares two dotted version strings.
     * @return DESCEND if currentVersion is older than targetVersion, ASCEND if newer
     */
    public VersionOrder compareVersions(String currentVersion, String targetVersion) {
        String[] targetParts = targetVersion.split(Pattern.quote("."), 0);
        String[] currentParts = currentVersion.split(Pattern.quote("."), 0);
        // The longer length is used, so trailing parts of either version still count.
        int count = targetParts.length > currentParts.length ? targetParts.length : currentParts.length;
        for (int i = 0; i < count; i++) {
            String currentPart = "0";
            String targetPart;
            if (targetParts.length > i) {
                targetPart = targetParts[i];
            } else {
                targetPart = "0";
            }
            if (currentParts.length > i) {
                currentPart = currentParts[i];
            }
            int target;
            if (!targetPart.isEmpty() && TextUtils.isDigitsOnly(targetPart)) {
                // A digit-only part too large for int makes parseInt throw.
                target = Integer.parseInt(targetPart);
            } else {
                target = 0;
            }
            int current;
            if (!currentPart.isEmpty() && TextUtils.isDigitsOnly(currentPart)) {
                current = Integer.parseInt(currentPart);
            } else {
                current = 0;
            }
            if (current < target) {
                return VersionOrder.DESCEND;
            }
            if (current > target) {
                return VersionOrder.ASCEND;
            }
        }
        return VersionOrder.SAME;
    }

    /**
     * Local-only binder; clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        SoundTuneService getService() {
            return SoundTuneService.this;
        }
    }

    private enum VersionOrder {
        SAME,
        ASCEND,
        DESCEND
    }
}
