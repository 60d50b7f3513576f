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
import android.telephony.PhoneStateListener;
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
import jp.selvedex.mle.soundtune.asp.AspClientApi;
import jp.selvedex.mle.soundtune.asp.ConnectivityType;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SettingsParser;
import jp.selvedex.mle.soundtune.status.AspStatus;
import jp.selvedex.mle.soundtune.status.ReservedStatus14;
import jp.selvedex.mle.soundtune.status.DrivingStateStatus;
import jp.selvedex.mle.soundtune.status.ReservedStatus12;
import jp.selvedex.mle.soundtune.status.ReservedStatus6;
import jp.selvedex.mle.soundtune.status.MuteStatus;
import jp.selvedex.mle.soundtune.status.ReservedStatus3;
import jp.selvedex.mle.soundtune.status.ReservedStatus8;
import jp.selvedex.mle.soundtune.status.ReservedStatus7;
import jp.selvedex.mle.soundtune.status.ReservedStatus4;
import jp.selvedex.mle.soundtune.status.SystemErrorStatus;
import jp.selvedex.mle.soundtune.status.VolumeStatus;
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
import jp.selvedex.mle.soundtune.transaction.ChannelListPacket;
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
import jp.selvedex.mle.soundtune.response.SyncStateResponse;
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
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FcmData;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.model.equalizer.UserLog;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.player.BackgroundPlayerSupport;
import jp.selvedex.mle.soundtune.player.DataSink;
import jp.selvedex.mle.soundtune.player.ApplauseEffectMapper;
import jp.selvedex.mle.soundtune.player.BeatBlasterMapper;
import jp.selvedex.mle.soundtune.player.SoundFieldMapper;
import jp.selvedex.mle.soundtune.player.ModelProvider;
import jp.selvedex.mle.soundtune.player.OtgPlayer;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.player.PlayerEventListener;
import jp.selvedex.mle.soundtune.player.UsbConnectionPlayer;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.sync.ProcessorBankSync;
import jp.selvedex.mle.soundtune.service.sync.TimeAlignmentConverter;
import jp.selvedex.mle.soundtune.sys.PhoneCallReceiver;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnectionChecker;
import jp.selvedex.mle.soundtune.sys.usb.UsbDetachReceiver;
import jp.selvedex.mle.soundtune.convert.ThreadChecker;
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.util.UserConfigHistory;

import org.androidannotations.annotations.EService;

/**
 * The one instance plays many roles at once: it is the ASP listener and request provider for
 * AspClient, the data sink, model provider and event listener for the player, the result listener
 * for DialogManager and the controller callback for the factory calibration analyzer. Because of
 * this, a change to one interface method can be reached from the player, the ASP session, the
 * dialogs or the analyzer, and often on different threads.
 */
@SuppressLint("Registered")
@EService
public class SoundTuneService extends Service implements
        AspListener, DataSink, ModelProvider, PlayerEventListener, DialogManager.ResultListener,
        SoundTuneController, AspRequestProvider, FactoryTaEqController.ControllerListener {

    /**
     * The tag is also concatenated with method names and passed to ThreadChecker, so the
     * thread-check messages carry the same prefix as the log lines.
     */
    private static final String LOG_TAG = "SoundTune[" + SoundTuneService.class.getSimpleName() + "]";

    /**
     * Set to true by pauseByInterruptionWhenPlayingSong only when it actually paused a playing
     * player, and by requestAudioFocus when focus is granted after a loss or while in an
     * other-source mode. resumeAfterInterruption plays again only while this is true and then
     * clears it. Being static, the value outlives a single service instance.
     */
    public static boolean pausedInInterruption = false;
    /**
     * Source mode captured when an interruption begins, either from the preferences or, while a
     * calibration runs, from the analyzer; interruptionEnded reads it back to decide which mode to
     * request again.
     */
    public static SourceType interruptedSourceMode;
    /**
     * The chained assignment starts both fields at UNKNOWN. sourceModeOverride is the mode
     * onUsbStateChanged requests after the player has been reopened, used when interruptionState
     * is onlySourceMode or resumeInterruption.
     */
    public static SourceType sourceModeOverride = interruptedSourceMode = SourceType.UNKNOWN;
    /**
     * Holds the source mode that was active when other audio took over;
     * setOtherAudioPlayingMode(false) requests it back if it differs from the current mode, and a
     * granted audio-focus request resets it to null.
     */
    public static SourceType changedOtherAudioSourceMode = null;

    /**
     * The worker fields are volatile because initialize writes them on the main thread while
     * dispatch reads workerHandler from whatever thread posts; releaseService sets workerHandler
     * to null so later posts are dropped instead of reaching a quit looper.
     */
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    private volatile Handler mainHandler;
    private volatile Looper workerLooper;
    private UsbDetachReceiver usbReceiver;
    /**
     * Created in initialize by BackgroundPlayerSupport; its public player field is the
     * UsbConnectionPlayer that getUsbPlayer returns and that the MIDI, EQ and time-alignment calls
     * use.
     */
    private PlaybackController player;
    /**
     * While true, sendMidiMessage3 reports success even if the player could not send, and
     * onUsbStateChanged restarts the ASP session. It is set around player close/reopen for
     * calibration or a source change, and cleared on errors or a drop to UNKNOWN.
     */
    private volatile boolean forceSendSuccess = false;
    /**
     * Stays false until the worker has run the initialization message; until then
     * usbBroadcastReceiver ignores every broadcast so USB handling never runs against an ASP
     * session that has not been activated.
     */
    private volatile boolean serviceReady = false;

    private final LocalBinder binder = new LocalBinder();

    /**
     * Clients which bind the service and get notified when the task is removed.
     */
    private SparseArray<Unbindable> requestCallbacks = new SparseArray<>();

    /**
     * A shared singleton; initialize sets this service as its engine and listener and gives it the
     * application context, so it must not be used for calibration before initialize has run.
     */
    private FactoryTaEqController sourceCalibrationAnalyzer = FactoryTaEqController.getInstance();

    /**
     * Runs on the worker looper. The what codes are internal: -9999 runs the startup sequence,
     * -9998 pauses ASP requests, -9997 re-reads the session state and -9996 attaches a Bank to the
     * processor. Independently of what, the obj type then decides the routing: a Packet goes to
     * AspClient and an AspMessage to handleResponseInThread. Messages built by postObject have
     * what 0, so only the obj check applies to them; a Bank or null obj makes the callback return
     * false.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            ThreadChecker.checkMainThread(LOG_TAG + "handleMessage");
            // Startup sequence posted once by initialize. It configures and activates the ASP
            // session, asks for USB permission and, if a device or accessory is present, chooses
            // the stored source mode from the phone and other-audio state.
            if (msg.what == -9999) {
                Logger2.debug(LOG_TAG, "initialize SoundTune Service");
                AspClientApi service = AspClient.getInstance();
                // The session is configured and this service is registered as listener and request
                // provider before activate(), so the first traffic already uses these settings.
                service.setTimeout(31);
                // The SysEx headers come from PresetTables and must be set before activate so that
                // the first messages already carry them.
                service.setSysExHeader(PresetTables.eqHeader,
                        PresetTables.ackHeader);
                service.addReceiver(SoundTuneService.this);
                // Resets the stored connection mode before activation. If the stored mode from a
                // previous run was not UNKNOWN, setConnectionMode treats this as a disconnect,
                // cancels any calibration and shows APPERR_603; if it was already UNKNOWN nothing
                // is shown or broadcast.
                setConnectionMode(ConnectionType.UNKNOWN);
                service.setRequestProvider(SoundTuneService.this);
                service.activate();
                // The returned flag tells whether a device or accessory was found; when false the
                // mode is set to UNKNOWN again, which changes nothing because it already is
                // UNKNOWN, and the source mode in preferences is left as it was.
                boolean connected = UsbConnectionChecker.requestUsbPermission(SoundTuneService.this);
                if (connected == false) {
                    Logger2.debug(LOG_TAG, "No Device/Accessory Found");
                    setConnectionMode(ConnectionType.UNKNOWN);
                } else {
                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    AudioManager am = (AudioManager) getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    // During a call the source mode is forced to THROUGH in both the last and the
                    // current preference, whatever was stored before.
                    if (isPhoneCallActive()) {
                        SourceType newSouce = SourceType.THROUGH;
                        manager.setLastSourceMode(newSouce);
                        manager.setSourceMode(newSouce);
                    } else {
                        // With no call, the stored mode is adjusted to whether music from other
                        // apps is playing right now. Playing: MIX_GENUINE_SOURCE becomes
                        // MIX_OTHER_SOURCE, MIX_OTHER_SOURCE and SP_OTHER_SOURCE stay, any other
                        // mode becomes SP_OTHER_SOURCE. Not playing: SP_OTHER_SOURCE becomes
                        // SP_GENUINE_SOURCE and MIX_OTHER_SOURCE becomes MIX_GENUINE_SOURCE.
                        // Example: last mode SP_GENUINE_SOURCE with music playing gives
                        // SP_OTHER_SOURCE.
                        boolean isOtherAudioActive = am.isMusicActive();
                        Logger2.debug(LOG_TAG, "_messageReceiver: _MESSAGE_INITIALIZE_SEQUENCE, isOtherAudioActive ->" + isOtherAudioActive);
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
                        // This check runs after the other-audio mapping, so STAND_ALONE only
                        // reaches here, and is turned into UNKNOWN, when no other audio is
                        // playing; with other audio it has already become SP_OTHER_SOURCE.
                        if (last == SourceType.STAND_ALONE) {
                            Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                            last = SourceType.UNKNOWN;
                        }
                        // Only the preferences are written here; no SourceModeTransaction is sent,
                        // so the device learns the mode later through the normal mode requests.
                        manager.setLastSourceMode(last);
                        manager.setSourceMode(last);
                    }
                }
                // Set after the whole sequence even when no device was found, which lets later USB
                // broadcasts be handled.
                serviceReady = true;
            } else if (msg.what == -9998) {
                AspClient.getInstance().pauseRequests();
            } else if (msg.what == -9997) {
                onConnectionStatusChanged();
            } else if (msg.what == -9996) {
                // The Bank comes from onBankChanged; handling it on the worker keeps the write to
                // the processor bank in the same thread as the response handling that also writes
                // it.
                Bank targetBank = (Bank) msg.obj;
                attachProcessorToBank(targetBank);
            }
            // This check runs for every message after the what branch, so a message could trigger
            // both; the what-coded messages here carry either no obj or a Bank, which match
            // neither type.
            if (msg.obj instanceof Packet) {
                Packet request = (Packet) msg.obj;
                if (request != null) {
                    AspClientApi service = AspClient.getInstance();
                    service.onDataReceived(request);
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

    /**
     * Handles the app's own USB broadcasts. Each open action sets the connection mode and ASP
     * connectivity, fixes a stale STAND_ALONE last mode, hands the device to the player, opens the
     * current source and brings up the UI. Each close action clears the player's device, falls
     * back to UNKNOWN mode and source and, if the intent carried the device, pauses and refreshes
     * the player.
     */
    private final BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts that arrive before the startup message has run on the worker are dropped,
            // not queued, so a connection present at start-up is covered by the permission request
            // in the startup sequence instead.
            if (serviceReady == false) {
                return;
            }
            final String action = intent.getAction();
            if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY".equals(action)) {
                toast("ACTION_USB_SHOULD_OPEN_ACCESSORY");
                UsbAccessory accessory;
                // On API 33 and later the typed getParcelableExtra is used; older releases only
                // have the untyped overload, which needs the cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    accessory = intent.getParcelableExtra("accessory", UsbAccessory.class);
                } else {
                    accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                }
                if (accessory != null) {
                    setConnectionMode(ConnectionType.AOA);
                    AspClient.getInstance().setConnectivityType(ConnectivityType.USB_OVER_AOA);
                    AnalyticsReporter.getInstance().reportUsbConnect();

                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    // A last mode of STAND_ALONE is cleared to UNKNOWN only while the current mode
                    // is also UNKNOWN, so a STAND_ALONE that is the active mode is kept.
                    if (last == SourceType.STAND_ALONE && manager.getSourceMode() == SourceType.UNKNOWN) {
                        Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                        last = SourceType.UNKNOWN;
                    }
                    manager.setLastSourceMode(last);

                    // The player gets the accessory before its async work is stopped and the
                    // current source is opened, so the reopened source uses the new accessory.
                    player.setUsbAccessory(accessory);
                    player.stopAsyncWork();
                    player.openCurrentSource();
                    // The accessory model string is used both as the car id and as the model name
                    // given to setCarInfo.
                    setUsbAccessoryInfo(accessory);
                    launchMainOrGuide();
                }
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_ACCESSORY".equals(action)) {
                // The close-accessory action is acted on only while the stored mode is AOA; the
                // disconnect is reported to analytics in either case.
                if (getConnectionMode() == ConnectionType.AOA) {
                    toast("ACTION_USB_SHOULD_CLOSE_ACCESSORY");
                    UsbAccessory accessory;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        accessory = intent.getParcelableExtra("accessory", UsbAccessory.class);
                    } else {
                        accessory = (UsbAccessory) intent.getParcelableExtra("accessory");
                    }

                    player.setUsbAccessory((UsbAccessory) null);
                    setConnectionMode(ConnectionType.UNKNOWN);
                    AspClient.getInstance().setConnectivityType(ConnectivityType.UNKNOWN);
                    // requestSourceModeIfChanged stores UNKNOWN and, unless the session is still
                    // activating, also queues a SourceModeTransaction for it.
                    requestSourceModeIfChanged(SourceType.UNKNOWN);
                    // The player is paused and refreshed only if the intent actually carried the
                    // accessory; without it only the mode and connectivity are reset.
                    if (accessory != null) {
                        player.stopAsyncWork();
                        if (player.isPlayerOpened()) {
                            player.pause2();
                        }
                        player.prepareToPlay2();
                    }
                }
                AnalyticsReporter.getInstance().reportUsbDisconnect();
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE".equals(action)) {
                toast("ACTION_USB_SHOULD_OPEN_DEVICE");
                UsbDevice device;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra("device", UsbDevice.class);
                } else {
                    device = (UsbDevice) intent.getParcelableExtra("device");
                }
                if (device != null) {
                    // Same steps as the accessory path, with OTG connectivity; in addition the
                    // static OtgPlayer gets the device and an alert about other audio in OTG mode
                    // is shown on each OTG connection.
                    setConnectionMode(ConnectionType.OTG);
                    AspClient.getInstance().setConnectivityType(ConnectivityType.USB_OVER_OTG);
                    AnalyticsReporter.getInstance().reportUsbConnect();

                    ServicePrefManager manager = ServicePrefManager.getInstance();
                    SourceType last = manager.getLastSourceMode();
                    if (last == SourceType.STAND_ALONE && manager.getSourceMode() == SourceType.UNKNOWN) {
                        Logger2.debug(LOG_TAG, "Last Source Mode == STAND_ALONE");
                        last = SourceType.UNKNOWN;
                    }
                    manager.setLastSourceMode(last);

                    player.setUsbDevice(device);
                    player.stopAsyncWork();
                    player.openCurrentSource();
                    OtgPlayer.setUsbDevice(device);
                    setUsbDeviceInfo(device);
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
                player.setUsbDevice((UsbDevice) null);
                OtgPlayer.setUsbDevice((UsbDevice) null);
                setConnectionMode(ConnectionType.UNKNOWN);
                AspClient.getInstance().setConnectivityType(ConnectivityType.UNKNOWN);
                requestSourceModeIfChanged(SourceType.UNKNOWN);
                if (device != null) {
                    player.stopAsyncWork();
                    if (player.isPlayerOpened()) {
                        player.pause2();
                    }
                    player.prepareToPlay2();
                }
                AnalyticsReporter.getInstance().reportUsbDisconnect();
            } else if ("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_STATE_CHANGE".equals(action)) {
                // A missing USB_CONNECTED extra counts as disconnected. Only an AOA connection is
                // torn down here; an OTG connection is left to the close-device action.
                boolean usbConnected = intent.getBooleanExtra("USB_CONNECTED", false);
                Logger2.debug(LOG_TAG, "ACTION_USB_STATE connected: " + usbConnected);
                final ConnectionType connectionMode = getConnectionMode();
                if (connectionMode == ConnectionType.AOA && !usbConnected) {
                    toast("ACTION_USB_STATE");
                    player.setUsbAccessory((UsbAccessory) null);
                    setConnectionMode(ConnectionType.UNKNOWN);
                    AspClient.getInstance().setConnectivityType(ConnectivityType.UNKNOWN);
                    requestSourceModeIfChanged(SourceType.UNKNOWN);
                    player.stopAsyncWork();
                    if (player.isPlayerOpened()) {
                        player.pause2();
                    }
                    player.prepareToPlay2();
                }
            }
        }
    };

    /**
     * Last value sent with ACTION_IS_PHONE_CALL_ACTIVE_UPDATED; the phone receiver broadcasts only
     * when the freshly computed value differs from it.
     */
    private boolean latestPhoneCallActive = false;

    /**
     * Whether playback should be resumed when the source mode changes back to a genuine source.
     */
    private boolean playWhenChangingToGenuineMode = true;

    /**
     * What onUsbStateChanged still has to do after an interruption: nothing, only restore
     * sourceModeOverride, or restore it and then resume playback.
     */
    enum PendingSourceAction {
        none,
        onlySourceMode,
        resumeInterruption
    }

    /**
     * Set when other audio stops while a calibration had been interrupted; onStarted then
     * re-arms playWhenChangingToGenuineMode and clears this flag.
     */
    private boolean pendingPlayAfterReady = false;
    /**
     * Set when a phone call or other audio hits a running calibration; a successful
     * ModeVolumeStateResponse clears it, and re-arms playWhenChangingToGenuineMode, once the
     * analyzer is no longer in progress.
     */
    private boolean sourceCalibrationInterrupted = false;
    private PendingSourceAction interruptionState = PendingSourceAction.none;
    /**
     * Pairs begin and end: repeated ringing and offHook broadcasts start only one interruption,
     * and an idle broadcast with no interruption in progress does nothing.
     */
    private boolean interrupted = false;
    /**
     * One-shot action run by the next successful ModeVolumeStateResponse and then cleared. Only
     * one can be pending, so a newer assignment replaces an older action that has not run yet.
     */
    private Runnable pendingSourceModeAction = null;
    // -1 while audio focus has not been requested yet
    private int audioFocusState = -1;
    /**
     * Set on a full or transient focus loss and cleared on a focus gain or on a granted request;
     * while true, canRequestAudioFocus returns false.
     */
    private boolean focusLost = false;
    /**
     * True when a transient focus loss happened during a call that was not idle.
     * resumeAfterInterruption then skips its focus check, and the next focus gain clears the flag
     * without treating it as the end of other audio.
     */
    private boolean focusCallPending = false;

    /**
     * For OTG, ringing marks the USB audio card as disconnected and idle marks it connected again,
     * while offHook only starts the interruption. After the switch the call-active state is
     * recomputed and broadcast only when it changed.
     */
    private final BroadcastReceiver phoneCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED".equals(action)) {
                PhoneCallReceiver.CallState callState;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    callState = intent.getSerializableExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE", PhoneCallReceiver.CallState.class);
                } else {
                    callState = (PhoneCallReceiver.CallState) intent.getSerializableExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE");
                }
                final ConnectionType targetConnectionType = getConnectionMode();
                switch (callState) {
                    case idle: {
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
                boolean callActive = isPhoneCallActive();
                if (callActive != latestPhoneCallActive) {
                    latestPhoneCallActive = callActive;
                    sendPhoneCallActiveChanged();
                }
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {};

    /**
     * Other-audio state changes go to setOtherAudioPlayingMode; ACTION_AUDIO_BECOMING_NOISY, which
     * the platform sends when audio output is about to be rerouted, only pauses the player when it
     * is playing.
     */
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
                if (player.isPlayingState()) {
                    player.pause2();
                }
            }
        }
    };

    private int pendingCounter = 0;
    private boolean debugFlag = false;

    /**
     * Returns false when no processor is stored; otherwise asks the processor whether it matches
     * the current car. selectBank syncs a bank only when this is true.
     */
    private boolean isSpecificGuideNeeded() {
        SoundProcessor processorBank = this.getSoundProcessor();
        boolean isSpecificGuideNeeded = false;
        if (null != processorBank) {
            isSpecificGuideNeeded = processorBank.isForMazdaType(getCurrentCar());
        }
        return isSpecificGuideNeeded;
    }

    /**
     * The player is refreshed first. The source is opened only if the player is not opened yet, and
     * play() only if the player is not playing.
     */
    private void restartPlayback() {
        player.prepareToPlay2();
        if (player.isPlayerOpened() == false) {
            player.openCurrentSourceNow();
        }
        if (!player.isPlayingState()) {
            player.play2();
        }
    }

    /**
     * Order matters: the player is created and its listeners set before any receiver is
     * registered, because the receivers call into the player. The worker is started before the
     * startup message is posted, and the analyzer is wired last. The startup message runs
     * asynchronously, so serviceReady is still false when this method returns.
     */
    private void initialize() {
        ThreadChecker.checkMainThread(LOG_TAG + "_initialize");
        this.serviceReady = false;
        DialogManager.INSTANCE.setListener(this);
        this.player = BackgroundPlayerSupport.create(getApplicationContext());
        this.player.setSourceState((ModelProvider) this);
        this.player.setPlayerListener((PlayerEventListener) this);
        this.player.setComPortListener((DataSink) this);
        this.player.activate2();
        // USB handler
        IntentFilter usbBroadcastFilter = new IntentFilter("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_ACCESSORY");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_ACCESSORY");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_OPEN_DEVICE");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_SHOULD_CLOSE_DEVICE");
        usbBroadcastFilter.addAction("jp.selvedex.mle.soundtune.sys.usb.action.ACTION_USB_STATE_CHANGE");
        int sdkInt = Build.VERSION.SDK_INT;
        // The app-internal actions must not be deliverable from other apps.
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Every app-internal receiver is registered as not exported on API 34 and later; the
            // detach receiver below is the one registered as exported.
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
        // Seeds PhoneCallReceiver's latest call state before the startup message on the worker
        // reads it through isPhoneCallActive.
        PhoneCallReceiver.updateLatestCallState(getApplicationContext());
        // Audio handler
        IntentFilter otherAudioFilter = new IntentFilter("jp.selvedex.mle.soundtune.sys.action.ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED");
        otherAudioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(this.otherAudioReceiver, otherAudioFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(this.otherAudioReceiver, otherAudioFilter);
        }
        usbReceiver = new UsbDetachReceiver();
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplicationContext().registerReceiver(usbReceiver, UsbDetachReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(usbReceiver, UsbDetachReceiver.createIntentFilter());
        }
        // A single background-priority thread, so requests and responses are handled one at a time
        // in the order they were posted.
        workerThread = new HandlerThread("THREAD_SOUNDTUNE_SERVICE",
                Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerLooper = workerThread.getLooper();
        workerHandler = new Handler(workerLooper, handlerCallback);
        mainHandler = new Handler(Looper.getMainLooper());
        OtherAudioDetector.getInstance().start2(this);
        workerHandler.sendEmptyMessage(-9999);
        FactoryTaEqController analyzer = getSourceCalibrationAnalyzer();
        analyzer.appEngine = this;
        analyzer.listener = this;
        analyzer.setContext(getApplicationContext());
    }

    /**
     * Called from both onDestroy and onTaskRemoved, so it can run twice; synchronized keeps two
     * calls from interleaving, and unregisterReceiverSafely tolerates receivers that are already
     * unregistered.
     */
    private synchronized void releaseService() {
        Logger2.debug(LOG_TAG, "_release");
        DialogManager.INSTANCE.reset();

        this.player.clearSourceStateListener();
        this.player.clearPlayerListener();
        this.player.clearComPortListener();
        this.player.deactivate2();

        // unregister broadcast receivers
        unregisterReceiverSafely(this.usbBroadcastReceiver);
        unregisterReceiverSafely(this.phoneCallReceiver);
        unregisterReceiverSafely(this.otherAudioReceiver);
        unregisterReceiverSafely(this.usbReceiver);

        // Quitting the looper drops the messages still queued, so requests or responses posted
        // just before release are not handled; nulling workerHandler makes dispatch ignore later
        // posts.
        workerLooper.quit();
        workerThread.quit();
        workerHandler = null;
        OtherAudioDetector.getInstance().stop();
        // The ASP session is deactivated, its requests paused and this service removed as
        // receiver, the reverse of the startup sequence.
        AspClientApi aspSession = AspClient.getInstance();
        aspSession.deactivate();
        aspSession.pauseRequests();
        aspSession.removeReceiver(this);
    }

    private void stopForegroundService() {
        Logger2.debug(LOG_TAG, "_stopForeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Called when the connection drops to UNKNOWN so a calibration in progress is told about the
     * disconnection instead of waiting on a device that is gone.
     */
    private void cancelCalibrationIfNeeded() {
        if (sourceCalibrationAnalyzer.isInProgress()) {
            sourceCalibrationAnalyzer.handleDisconnection();
        }
    }

    /**
     * Runs on the worker after onSessionStart. It stores the session state, enables ASP routing
     * only when ACTIVATED and, for an activated AOA link on a device where AoaDeviceCheck says AOA
     * is not supported, shows that dialog on the main thread after two seconds. When DEACTIVATED
     * it resets the driving state and source mode to UNKNOWN without sending a transaction, and it
     * always broadcasts the status update.
     */
    private void onConnectionStatusChanged() {
        ActivationState status = AspClient.getInstance().getSessionState();
        Logger2.debug(LOG_TAG, "onConnectionStatusChanged() ConnectionStatus:" + status);
        ServicePrefManager.getInstance().setConnectionStatus(status);
        AudioRouteManager.getInstance().setAspEnabled(status == ActivationState.ACTIVATED);
        if (status == ActivationState.ACTIVATED && getConnectionMode() == ConnectionType.AOA
                && !AoaDeviceCheck.isAoaSupported()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.INSTANCE.show(AppErrorCode.UNSUPPORTED_DEVICE_AOA);
                }
            }, 2000L);
        }
        // notifySourceModeUpdatedIfNeeded only writes and broadcasts when the stored mode is not
        // already UNKNOWN.
        if (status == ActivationState.DEACTIVATED) {
            setDrivingState(EngineState.UNKNOWN);
            notifySourceModeUpdatedIfNeeded(SourceType.UNKNOWN);
        }
        sendApp("ACTION_ASP_CONNECTION_STATUS_UPDATED");
    }

    /**
     * With an activity attached, the connection guide is started only if
     * registerDeviceConnectionHistoryIfNeeded says it is needed, and that call also records the
     * device. Without an attached activity the main activity is started in a new task, which the
     * platform requires when starting an activity from a service context; in that case the device
     * is not recorded here.
     */
    private void launchMainOrGuide() {
        DialogManager manager = DialogManager.INSTANCE;
        if (manager.isActivityAttached()) {
            Activity currentActivity = manager.getActivity();
            if (currentActivity != null && registerDeviceConnectionHistoryIfNeeded()) {
                Intent intent = InitialConnectionGuideActivity_.intentFor(this).get();
                currentActivity.startActivity(intent);
            }
        } else {
            Intent intent = MainActivity_.intentFor(this)
                    .action(Intent.ACTION_MAIN).category(Intent.CATEGORY_LAUNCHER)
                    .get()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Queues the sync-word packet that starts the handshake; onUsbStateChanged calls it while the
     * physical-connection flag is still set.
     */
    private void makeConnectionRequest() {
        Logger2.debug(LOG_TAG, "_makeConnectionRequest");
        Packet connectionRequest = new SyncWordPacket();
        this.sendRequest(connectionRequest);
    }

    private void clearAspRequests() {
        AspClientApi service = AspClient.getInstance();
        service.clearRequests();
    }

    /**
     * The stored banks are synced into the processor bank first so that receivers of the
     * broadcast, which carries flag 0x100, read an updated processor bank.
     */
    private void sendBankUpdatedBroadcast() {
        ServicePrefManager servicePrefManager = ServicePrefManager.getInstance();
        ProcessorBankSync.syncBanksToProcessor(servicePrefManager.getBanks(), servicePrefManager.getProcessorBank());
        Intent intent = new Intent();
        intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
        intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 0x100);
        sendBroadcastIntent(intent);
    }

    /**
     * Resets the current bank index to 0 and broadcasts flag 0x200 only when the index was not
     * already 0, so repeated calls send nothing.
     */
    private void sendBankFlagCleared() {
        ServicePrefManager servicePrefManager = ServicePrefManager.getInstance();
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
     * CAR_SOURCE is left untouched. In genuine modes and UNKNOWN the player state is saved before
     * pausing; pausedInInterruption is set only if the player was really playing, so
     * resumeAfterInterruption does not start a player that was already stopped.
     */
    private void pauseByInterruptionWhenPlayingSong() {
        SourceType mode = getSourceMode();
        if (mode == SourceType.CAR_SOURCE) {
            return;
        }
        if (mode.isGenuine() || mode == SourceType.UNKNOWN) {
            saveCurrentMediaPlayingState();
        }
        PlayerStatus.PlayStatus status = player.getPlayStatus2();
        Logger2.debug(LOG_TAG, "_pauseByInterruptionWhenPlayingSong, status -> " + status.toString());
        if (player.isPlayingState()) {
            pausedInInterruption = true;
            player.pause2();
        }
    }

    /**
     * CAR_SOURCE only resets the flags. When no call is pending and focus is not held as
     * AUDIOFOCUS_GAIN, the flags are also reset without playing, so playback resumes only while
     * focus is held or after a call took it. Otherwise the player is opened if needed and played
     * if it was paused by the interruption; both connection branches do the same. Every path ends
     * with playWhenChangingToGenuineMode true and pausedInInterruption false.
     */
    private void resumeAfterInterruption() {
        Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 1");
        if (getSourceMode() == SourceType.CAR_SOURCE) {
            playWhenChangingToGenuineMode = true;
            pausedInInterruption = false;
            return;
        }
        if (focusCallPending == false) {
            if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
                playWhenChangingToGenuineMode = true;
                pausedInInterruption = false;
                return;
            }
        }
        Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 2");
        final ConnectionType connectionMode = getConnectionMode();
        if (connectionMode == ConnectionType.AOA || connectionMode == ConnectionType.OTG) {
            Logger2.debug(LOG_TAG, "_resumeAfterInterruption: pausedInInterruption = " + pausedInInterruption);
            if (pausedInInterruption) {
                Logger2.debug(LOG_TAG, "_resumeAfterInterruption: play()");
                if (player.isPlayerOpened() == false) {
                    player.openCurrentSourceNow();
                }
                if (player.isPlayingState() == false) {
                    player.play2();
                }
            }
        } else {
            if (pausedInInterruption) {
                Logger2.debug(LOG_TAG, "_resumeAfterInterruption: 3");
                if (player.isPlayerOpened() == false) {
                    player.openCurrentSourceNow();
                }
                if (player.isPlayingState() == false) {
                    player.play2();
                }
            }
        }
        playWhenChangingToGenuineMode = true;
        pausedInInterruption = false;
    }

    /**
     * The steps differ by state. A running calibration is interrupted and the mode is forced to
     * THROUGH, with restoration left to onUsbStateChanged. Unknown mode or connection only pauses.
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
            // Calibration case: the analyzer's mode is saved, the analyzer is told about the call
            // and onUsbStateChanged is left to request the override mode after the player has
            // switched.
            sourceCalibrationInterrupted = true;
            interruptedSourceMode = sourceCalibrationAnalyzer.getSourceMode();
            sourceCalibrationAnalyzer.handlePhoneCallInterruption();
            interruptionState = PendingSourceAction.onlySourceMode;
            sourceModeOverride = SourceType.THROUGH;
            // The player switches to THROUGH directly, without a SourceModeTransaction;
            // onUsbStateChanged later requests sourceModeOverride.
            player.openSourceMode(SourceType.THROUGH, false);
            return;
        }
        // From here on a normal interruption: clearing playWhenChangingToGenuineMode stops the
        // coming mode response from starting playback through resumePlaybackIfNeeded.
        sourceCalibrationInterrupted = false;
        playWhenChangingToGenuineMode = false;
        interruptedSourceMode = sourceMode;
        if (sourceMode == SourceType.UNKNOWN || targetConnectionType == ConnectionType.UNKNOWN) {
            pauseByInterruptionWhenPlayingSong();
            return;
        }
        if (sourceMode == SourceType.THROUGH || sourceMode == SourceType.STAND_ALONE) {
            return;
        }
        // SP_GENUINE_SOURCE only pauses and keeps its mode. MIX_GENUINE_SOURCE and SP_OTHER_SOURCE
        // pause and then switch to THROUGH; the remaining modes, such as MIX_OTHER_SOURCE and
        // CAR_SOURCE, switch to THROUGH without pausing. Example: MIX_OTHER_SOURCE on AOA requests
        // THROUGH, and after the response the pending action refreshes the player.
        if (sourceMode == SourceType.SP_GENUINE_SOURCE) {
            pauseByInterruptionWhenPlayingSong();
        } else {
            if (sourceMode == SourceType.MIX_GENUINE_SOURCE || sourceMode == SourceType.SP_OTHER_SOURCE) {
                pauseByInterruptionWhenPlayingSong();
            }
            // Runs after the THROUGH response; the player is refreshed only when the device really
            // ended up in THROUGH over AOA.
            pendingSourceModeAction = new Runnable() {
                @Override
                public void run() {
                    if (getSourceMode() == SourceType.THROUGH && getConnectionMode() == ConnectionType.AOA) {
                        player.prepareToPlay2();
                    }
                }
            };
            Logger2.debug(LOG_TAG, "ringing: setSourceMode(SourceMode.THROUGH)");
            requestSourceModeIfChanged(SourceType.THROUGH);
        }
    }

    private void interruptionBegan() {
        if (interrupted) {
            return;
        }
        interrupted = true;
        Logger2.debug(LOG_TAG, "--- Interruption Began ---");
        beginInterruption();
    }

    /**
     * Restores what beginInterruption changed, by connection type. resumeSourceMode is captured
     * now, so the pending actions compare against the mode from before the call even if the static
     * field changes meanwhile. Each pending action resumes playback only if the device really
     * returned to that mode.
     */
    private void interruptionEnded() {
        final ConnectionType targetConnectionType = getConnectionMode();
        final SourceType resumeSourceMode = interruptedSourceMode;
        if (targetConnectionType == ConnectionType.AOA) {
            Logger2.debug(LOG_TAG, "_interruptionEnded: AOA interruptedSourceMode -> " + interruptedSourceMode);
            // On AOA the MIX modes and CAR_SOURCE were switched to THROUGH, so their mode is
            // requested back and playback resumes after the response. THROUGH and STAND_ALONE only
            // re-arm the genuine-mode flag; SP modes and UNKNOWN resume at once.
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
                // interruptionState makes onUsbStateChanged repeat the request after a player reopen.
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
                player.prepareToPlay2();
            } else {
                // Any other remembered mode on OTG, UNKNOWN included, is stored as the override
                // and requested, so onUsbStateChanged can request it again after a reopen;
                // playback resumes once the response confirms it.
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
     * Returns true only when the application is App, its splash is no longer pending, a processor
     * is stored, the connection is known, the processor's model has not been recorded before, the
     * processor passes its model-family check and no car has a track for that model. Whenever
     * processor and connection are present after the splash, the model is recorded, so a second
     * connection of the same model returns false.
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
                            .fromLabel(processorBank.getModelName());
                    ServicePrefManager prefManager = ServicePrefManager.getInstance();
                    boolean isDeqModelConnected = prefManager.getConnectedDeviceHistory().isRecorded(deqModel);
                    if (isDeqModelConnected) {
                        Logger2.debug(LOG_TAG,
                                "_registerDeviceConnectionHistoryIfNeeded() already connected to this device.");
                    } else {
                        Logger2.debug(LOG_TAG, "This is a new device connection");
                        if (processorBank.isForMazdaModel() && !prefManager.hasTrackInAnyCar(deqModel)) {
                            Logger2.debug(LOG_TAG, "Show Specific Device Connection Guide");
                            isNeed = true;
                        } else {
                            Logger2.error(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() invalid parameter.");
                        }
                    }
                    Logger2.debug(LOG_TAG, "_registerDeviceConnectionHistoryIfNeeded() register device :"
                            + deqModel);
                    prefManager.getConnectedDeviceHistory().record(deqModel);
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
        SoundTuneTransaction rearSwitchRequest = null;
        if (null == bank) {
            return null;
        }
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null == speakerLayout) {
            return null;
        }
        if (this.checkSpeakerMode(speakerLayout.getGroup())) {
            rearSwitchRequest = new SoundTuneTransaction();
            rearSwitchRequest.setRearSwitch(speakerLayout.hasRearSwSplit());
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
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null == speakerLayout) {
            Logger2.error(LOG_TAG, "null error.");
        } else if (this.checkSpeakerMode(speakerLayout.getGroup())) {
            HashMap<SpeakerChannel, CrossoverFilter> channelConfigMap = bank.getFilters();
            ArrayList<Speaker> speakerList = bank.getSpeakers();
            if (null != channelConfigMap && null != speakerList) {
                channelConfigPacket = new SoundTuneTransaction();
                channelConfigPacket.setChannelConfig(speakerLayout, channelConfigMap, speakerList);
            } else {
                Logger2.error(LOG_TAG, "null error.");
            }
        }
        return channelConfigPacket;
    }

    /**
     * Clears forceSendSuccess so send failures after a failed open are reported as errors again.
     */
    @Override
    public void onFactoryTaEqOpenFailed() {
        Logger2.debug(LOG_TAG, "onFactoryTaEqOpenFailed()");
        forceSendSuccess = false;
    }

    /**
     * Returns the last source mode, the one recorded from device responses, not the requested mode
     * that getSourceMode reads.
     */
    @Override
    public SourceType getProcessingMode() {
        return ServicePrefManager.getInstance().getLastSourceMode();
    }

    @Override
    public boolean isSoundEffectEnabled() {
        return ServicePrefManager.getInstance().isSoundEffectEnabled();
    }

    /**
     * Called by the session; posting moves the state handling onto the worker so it is ordered
     * with response handling.
     */
    @Override
    public void onSessionStart() {
        postEmpty(-9997, true);
    }

    @Override
    public void onSessionStop() {
        Logger2.debug(LOG_TAG, "onSessionStop()");
        showAppAlert(getString(R.string.app_caution_title_triggered_master_volume_limit),
                getString(R.string.app_caution_body_triggered_master_volume_limit));
    }

    @Override
    public void release() {
        showError(AppErrorCode.APPERR_602);
    }

    @Override
    public SourceType getSettings() {
        return ServicePrefManager.getInstance().getSourceMode();
    }

    @Override
    public ConnectionType getUsbState() {
        return ServicePrefManager.getInstance().getConnectionMode();
    }

    @Override
    public ActivationState getSoundModel() {
        return AspClient.getInstance().getSessionState();
    }

    /**
     * refreshState reapplies effects and EQ and may resume playback before the pending flag is
     * re-armed, so the re-armed flag takes effect at the next resume check.
     */
    @Override
    public void onStarted() {
        Logger2.debug(LOG_TAG, "onStarted():");
        refreshState();
        if (pendingPlayAfterReady) {
            playWhenChangingToGenuineMode = true;
            pendingPlayAfterReady = false;
        }
    }

    @Override
    public void onStopped() {
        showAppAlert("[DEBUG] Could Not Load Track", "Cannnot access track because is is stored in DRM protected.");
    }

    @Override
    public void onSeekDone() {
        showAppAlert("[DEBUG] Could Not Load Tracks", "Cannnot access track because is is stored in DRM protected.");
    }

    @Override
    public void onFinished() {}

    @Override
    public void onReset() {
        ServicePrefManager.getInstance().reset3();
    }

    @Override
    public void start() {
        Logger2.debug(LOG_TAG, "start()");
        if (registerDeviceConnectionHistoryIfNeeded()) {
            Activity activity = DialogManager.INSTANCE.getActivity();
            if (activity != null) {
                activity.startActivity(InitialConnectionGuideActivity_.intentFor(this).get());
            }
        }
    }

    public boolean isPhoneCallActive() {
        return PhoneCallReceiver.isCallActive(PhoneCallReceiver.getLatestCallState());
    }

    public boolean isOtherAudioActive() {
        return OtherAudioDetector.getInstance().isOtherAudioPlaying();
    }

    /**
     * A deactivated session is restarted with the sync-word handshake; otherwise a
     * SetInputTransaction is queued.
     */
    @Override
    public void onConnectionReset() {
        sendRequest(getConnectionStatus() == ActivationState.DEACTIVATED ? new SyncWordPacket() : new SetInputTransaction());
    }

    @Override
    public void onSourceSelectionNeeded() {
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

    public UsbConnectionPlayer getUsbPlayer() {
        return player.player;
    }

    /**
     * Only SP_GENUINE_SOURCE and MIX_GENUINE_SOURCE with playWhenChangingToGenuineMode set start
     * playback; the player is opened first if needed and played only if it is not already playing.
     */
    public void resumePlaybackIfNeeded() {
        SourceType sourceMode = getSourceMode();
        Logger2.debug(LOG_TAG, "resumePlaybackIfNeeded: sourceMode -> " + sourceMode + ", _playWhenChangingToGenuineMode -> " + playWhenChangingToGenuineMode);
        if ((sourceMode == SourceType.SP_GENUINE_SOURCE || sourceMode == SourceType.MIX_GENUINE_SOURCE) && playWhenChangingToGenuineMode) {
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPlayerOpened() == false) {
                playbackController.openCurrentSourceNow();
            }
            if (playbackController.isPlayingState() == false) {
                playbackController.play2();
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

    /**
     * True only before the first focus request, while audioFocusState is still -1, and while focus
     * is not marked lost.
     */
    public boolean canRequestAudioFocus() {
        return audioFocusState == -1 && !focusLost;
    }

    public boolean isFocusLost() {
        return focusLost;
    }

    /**
     * A call blocks playback. Without USB, playback needs focus: if focus is not held it is
     * requested, otherwise the player restarts. Over USB, genuine modes restart, other-source
     * modes request focus, and the remaining modes first request SP_GENUINE_SOURCE and restart
     * after the response. Example: AOA in THROUGH queues SP_GENUINE_SOURCE and the pending action
     * restarts playback once the device confirms.
     */
    public void startPlayback() {
        if (!isPhoneCallActive() && player != null) {
            final ConnectionType connectionMode = getConnectionMode();
            final SourceType sourceMode = getSourceMode();
            if (connectionMode != ConnectionType.AOA && connectionMode != ConnectionType.OTG) {
                if (audioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
                    requestAudioFocus(new boolean[0]);
                } else {
                    restartPlayback();
                }
            } else if (sourceMode.isGenuine()) {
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

    /**
     * An update is needed only when the app version is older than the forced version and the OS
     * version is not older than the forced OS version. Example: app "1.2.0" against "1.3" gives
     * DESCEND, and OS "13" against "10" gives ASCEND, so the update error is shown and the player
     * and ASP session are closed permanently.
     */
    public boolean checkVersionUpNeeded() {
        PrefManager prefManager = PrefManager.getInstance();
        VersionOrder order = compareVersions(prefManager.getAppVersion(), prefManager.getForceUpdateVersion());
        boolean needUpdate;
        if (order == VersionOrder.DESCEND
                && compareVersions(Build.VERSION.RELEASE, prefManager.getForceUpdateOsVersion()) != VersionOrder.DESCEND) {
            Logger2.debug("TAG", "Need to VersionUp");
            showError(AppErrorCode.APPERR_010);
            player.permanentlyClosePlayer2();
            AspClient.getInstance().permanentlyDeactivate();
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

    /**
     * The same LocalBinder is returned whatever the intent or its action.
     */
    @Override
    public IBinder onBind(final Intent intent) {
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
        // initialize must come first, because the version check closes the player it creates.
        initialize();
        checkVersionUpNeeded();
    }

    @Override
    public void onDestroy() {
        releaseService();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger2.debug(LOG_TAG, "onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // service lives through its bindings.
        return Service.START_NOT_STICKY;
    }

    /**
     * Releases and stops the service, then asks every registered client to unbind so the bound
     * activities can finish themselves.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.debug(LOG_TAG, "onTaskRemoved");
        releaseService();
        stopForegroundService();
        stopSelf();
        // Ask the bound clients to terminate themselves
        int count = requestCallbacks.size();
        for (int i = 0; i < count; i++) {
            requestCallbacks.valueAt(i).unbind();
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again later.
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

    public boolean isApplauseEffectEnabled() {
        return ServicePrefManager.getInstance().isSoundEffectEnabled();
    }

    @Override
    public BeatBlasterLevel getSuperTodorokiSound() {
        return ServicePrefManager.getInstance().getSuperTodorokiSound();
    }

    @Override
    public SoundProcessor getSoundProcessor() {
        return ServicePrefManager.getInstance().getSoundProcessor();
    }

    @Override
    public boolean isReady() {
        return ServicePrefManager.getInstance().isSoundEffectEnabled();
    }

    /**
     * Only in genuine modes: records whether the player was playing into
     * playWhenChangingToGenuineMode and pauses it, so resumePlaybackIfNeeded after the change
     * restarts only what was playing.
     */
    @Override
    public void onModeChangeStart() {
        Logger2.debug(LOG_TAG, "tryClosePlayer()");
        SourceType sourceMode = getSourceMode();
        if (sourceMode == SourceType.SP_GENUINE_SOURCE || sourceMode == SourceType.MIX_GENUINE_SOURCE) {
            boolean playing = getPlayer().isPlayingState();
            Logger2.debug(LOG_TAG, "tryClosePlayer(): playing -> " + playing);
            setPlayWhenChangingToGenuineMode(playing);
            if (playing) {
                getPlayer().pause2();
            }
        }
    }

    /**
     * forceSendSuccess is set before the player closes so that sends during the closed period are
     * reported as successful and do not raise APPERR_602; onUsbStateChanged clears it and restarts
     * the ASP requests.
     */
    @Override
    public boolean tryClosePlayer() {
        Logger2.debug(LOG_TAG, "tryClosePlayer()");
        ServicePrefManager.getInstance();
        forceSendSuccess = true;
        getPlayer().closePlayerIfNeeded2();
        return true;
    }

    @Override
    public void onCleanup() {
        Logger2.debug(LOG_TAG, "onCleanup()");
        // Same reason as tryClosePlayer: sends made while the analyzer cleans up must not raise
        // the communication error.
        forceSendSuccess = true;
    }

    @Override
    public void onFactoryTaEqOpened() {
        Logger2.debug(LOG_TAG, "onFactoryTaEqOpened()");
        forceSendSuccess = false;
    }

    /**
     * Runs on the worker through the -9996 message. The bank is named after the processor model
     * and marked synced; without a stored processor nothing is changed.
     */
    private void attachProcessorToBank(final Bank bank) {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        SoundProcessor processorBank = sharedPref.getSoundProcessor();
        if (null == processorBank) {
            Logger2.error(LOG_TAG, "ConnectedDevice doesn't exist.");
        } else {
            bank.setName(processorBank.getModelName());
            bank.setSynced(true);
            sharedPref.setProcessorBank(bank);
        }
    }

    /**
     * Stores and broadcasts only on a real change, so repeated device reports of the same volume
     * do not flood the UI.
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

    /**
     * The builders may return null; a null request still goes through sendRequest but the worker
     * callback matches no type and drops it.
     */
    private void sendOpalDelayFor(final Bank bank) {
        sendRequest(buildOpalDelayRequest(bank));
    }

    private void sendOpalEqFor(final Bank bank) {
        sendRequest(buildOpalEqRequest(bank));
    }

    /**
     * The player's EQ is always updated; the device gets the EQ request only while the session is
     * ACTIVATED.
     */
    private void applyEqAndSend(final Bank bank) {
        setupEqForCurrentMode(bank);
        if (getConnectionStatus() == ActivationState.ACTIVATED) {
            sendRequest(buildOpalEqRequest(bank));
        }
    }

    @Override
    public void onBankChanged(Bank bank) {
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
        return ServicePrefManager.getInstance().getSelectedCarIndex();
    }

    @Override
    public SourceType getSourceMode() {
        return ServicePrefManager.getInstance().getSourceMode();
    }

    /**
     * Compares with the stored mode, which setSourceMode updates as soon as a request is made, so
     * a second identical request before the response is skipped.
     */
    private void requestSourceModeIfChanged(SourceType mode) {
        if (mode != ServicePrefManager.getInstance().getSourceMode()) {
            setSourceMode(mode);
        }
    }

    /**
     * When the player's COM port must be reopened for the external mode preferred by this
     * connection and source mode, forceSendSuccess covers the reopen and onUsbStateChanged ends
     * it; otherwise the player only checks the source. Both paths refresh the player.
     */
    private void reopenPlayerIfNeeded(final SourceType sourceMode) {
        boolean reopenRequired = this.player.player.needsComPortReopen(getConnectionMode(), UsbConnectionPlayer.preferredExternalMode2(getConnectionMode(), sourceMode));
        Logger2.debug(LOG_TAG, "reopenRequired: " + reopenRequired);
        if (reopenRequired) {
            forceSendSuccess = true;
        } else {
            this.player.verifySourceGenuine(sourceMode);
        }
        player.prepareToPlay2();
    }

    /**
     * Finds the connected product by its product name.
     */
    private DeqModelCatalog.DeqModel findDeqModel(String productName) {
        // Checks the labels in a fixed order and returns the first exact match; a name that
        // matches no label falls through to UNKNOWN. setCarInfo passes an empty string instead of
        // null.
        final DeqModelCatalog.DeqModel model_1000a = DeqModelCatalog.DeqModel.DEQ_1000A;
        if (productName.equals(model_1000a.getLabel())) {
            return model_1000a;
        }
        final DeqModelCatalog.DeqModel model_s_1000a = DeqModelCatalog.DeqModel.DEQ_S1000A;
        if (productName.equals(model_s_1000a.getLabel())) {
            return model_s_1000a;
        }
        final DeqModelCatalog.DeqModel model_1000a_mz = DeqModelCatalog.DeqModel.DEQ_1000A_MZ;
        if (productName.equals(model_1000a_mz.getLabel())) {
            return model_1000a_mz;
        }
        final DeqModelCatalog.DeqModel model_1000a_mk2 = DeqModelCatalog.DeqModel.DEQ_1000A_MK2;
        if (productName.equals(model_1000a_mk2.getLabel())) {
            return model_1000a_mk2;
        }
        final DeqModelCatalog.DeqModel model_s1000a2 = DeqModelCatalog.DeqModel.DEQ_S1000A2;
        if (productName.equals(model_s1000a2.getLabel())) {
            return model_s1000a2;
        }
        final DeqModelCatalog.DeqModel model_1000a_mz_mk2 = DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2;
        if (productName.equals(model_1000a_mz_mk2.getLabel())) {
            return model_1000a_mz_mk2;
        }
        final DeqModelCatalog.DeqModel model_unknown = DeqModelCatalog.DeqModel.UNKNOWN;
        if (productName.equals(model_unknown.getLabel())) {
            return model_unknown;
        }
        return model_unknown;
    }

    /**
     * Stores and broadcasts unconditionally, unlike notifySourceModeUpdatedIfNeeded, so listeners
     * hear every mode response.
     */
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
        // setOpal starts true when a different bank is chosen; sync starts true and is recomputed
        // only when a tuning bank has been saved.
        final int currentBankIndex = this.getCurrentBankIndex();
        boolean sync = true;
        boolean setOpal = (bankIndex != currentBankIndex);
        Bank targetBank = setOpal ? sharedPrefs.selectBank(bankIndex) : this.getCurrentBank();
        if (null == targetBank) {
            return;
        }
        // A bank whose layout group is UNKNOWN is only logged; nothing is sent and no state
        // changes.
        if (targetBank.getSpeakerLayout().getGroup() == SpeakerGroup.UNKNOWN) {
            Logger2.error(LOG_TAG, "_syncToAsp() invalid parameter error.");
        } else {
            final Bank savedAspBank = sharedPrefs.getTuningBank();
            // With no saved tuning bank the full settings are sent only when switching banks, and
            // the preset and configuration write below always follow.
            if (null == savedAspBank) {
                if (setOpal) {
                    sendRequests(buildAllRequests(targetBank, getSourceMode()));
                }
            } else {
                // The bank counts as changed when its default hash differs from the saved tuning
                // bank's.
                final String uidBank = AspClient.calcDefaultBankHash(targetBank);
                final String uidSyncBank = AspClient.calcDefaultBankHash(savedAspBank);
                sync = !uidBank.equals(uidSyncBank);
                if (sync && setOpal) {
                    // Compare again with the synced bank's EQ flag to see whether the OPAL settings differ
                    MultiBandEq targetEq = targetBank.getFoundationEq();
                    MultiBandEq savedEq = savedAspBank.getFoundationEq();
                    // The target's EQ lock flag is temporarily set to the saved bank's value and
                    // the hash recomputed, so a bank that differs only in that flag does not
                    // resend every setting. The flag is restored afterwards. Example: switching to
                    // a bank equal to the saved one except the lock flag gives setOpal false, so
                    // only the preset and configuration write are sent.
                    boolean targetEqEnabled = targetEq.isLocked();
                    targetEq.setLocked(savedEq.isLocked());
                    setOpal = !AspClient.calcDefaultBankHash(targetBank).equals(uidSyncBank);
                    if (setOpal) {
                        sendRequests(buildAllRequests(targetBank, getSourceMode()));
                    }
                    targetEq.setLocked(targetEqEnabled);
                }
            }
            // For a changed bank the stored current bank is replaced, SetPresetTransaction is
            // queued, the timestamp refreshed and the configuration write queued, in that order on
            // the worker.
            if (sync) {
                sharedPrefs.replaceCurrentBank(targetBank);
                sendRequest(new SetPresetTransaction());
                targetBank.updateTimestamp();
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
        final boolean isFactoryTuneEnabled = bank.isTaEnabled();
        ArrayList<Speaker> speakerList = bank.getSpeakers();
        ProcessorMode easySoundFitMode = bank.getEasySoundFitMode();
        SpeakerSelection listeningPosition = bank.getListeningPosition();
        SourceCalibration sourceCalibration = bank.getCancel();
        final SpeakerLayout speakerLayout = bank.getSpeakerLayout();
        if (null != speakerList && null != easySoundFitMode && null != listeningPosition && null != sourceCalibration && null != speakerLayout) {
            int[] phaseInversionMap = new int[5];
            for (int i = 0; i < 5; i++) {
                phaseInversionMap[i] = 0;
            }
            if (isFactoryTuneEnabled) {
                if (bank.isEasySoundFitModeEnabled()) {
                    if (easySoundFitMode != ProcessorMode.OFF) {
                        UsbConnectionPlayer usbPlayer = getUsbPlayer();
                        if (null == usbPlayer) {
                            Logger2.error(LOG_TAG, "Player not exists");
                        } else {
                            TimeAlignmentValue taValue = usbPlayer.getTimeAlignment(listeningPosition,
                                    easySoundFitMode);
                            if (null == taValue) {
                                Logger2.error(LOG_TAG, "taValue == null");
                            } else {
                                TimeAlignmentConverter.fillTimeAlignment(phaseInversionMap, taValue, speakerLayout);
                            }
                        }
                    }
                } else {
                    SoundTuneTransaction.fillChannelArray(phaseInversionMap, speakerList, speakerLayout);
                }
            }
            // Cloned before the adjustments so the transaction can carry the values both with and
            // without calibration.
            int[] timeAlignmentMap = (int[]) phaseInversionMap.clone();
            if (sourceCalibration.isEnabled() && sourceCalibration.isAvailable()) {
                SpeakerFilterHelper.addTargetAdjustments(timeAlignmentMap, sourceCalibration, speakerLayout);
            }
            SpeakerFilterHelper.clampAll(timeAlignmentMap);
            SpeakerFilterHelper.clampAll(phaseInversionMap);
            final SoundTuneTransaction transaction = new SoundTuneTransaction();
            transaction.setTimeAlignmentWithCancel(timeAlignmentMap, phaseInversionMap);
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
        UsbConnectionPlayer usbPlayer = this.getUsbPlayer();
        SoundTuneTransaction transaction = null;
        if (null != usbPlayer && null != bank) {
            EqualizerPreset makeupPreset = getMakeupEq();
            MultiBandEq foundationEq = bank.getFoundationEq();
            SourceCalibration sourceCalibration = bank.getCancel();
            if (null != makeupPreset && null != foundationEq && null != sourceCalibration) {
                float[] makeupLevels = MultiBandEq.toFloatArray((List) makeupPreset.getBankMap().get(makeupPreset.getBank()));
                final MultiBandEq.BandType makeupBandType = makeupPreset.getBandType();
                float[] foundationLevels = MultiBandEq.toFloatArray((List) foundationEq.getBankMap().get(foundationEq.getBank()));
                final MultiBandEq.BandType foundationBandType = foundationEq.getBandType();
                boolean fillAll = true;
                if (makeupPreset.getPresetType() == TuningPreset.PresetType.MAKEUP_PRESET) {
                    makeupLevels = usbPlayer.getPresetEqualizer(MultiBandEq.BandType.BAND_13, makeupPreset.getPresetType2());
                    if (null == makeupLevels) {
                        fillAll = false;
                    }
                } else if (makeupBandType == MultiBandEq.BandType.BAND_31) {
                    float[] fillLevels = new float[MultiBandEq.BandType.BAND_13.getBandCount()];
                    fillAll = usbPlayer.convertBand31To13(makeupLevels, fillLevels);
                    makeupLevels = fillLevels;
                }
                // If the makeup conversion already failed, the foundation conversion is skipped
                // because fillAll is false.
                if (foundationBandType == MultiBandEq.BandType.BAND_31 && fillAll) {
                    float[] fillLevels = new float[MultiBandEq.BandType.BAND_13.getBandCount()];
                    fillAll = usbPlayer.convertBand31To13(foundationLevels, fillLevels);
                    foundationLevels = fillLevels;
                }
                if (fillAll) {
                    float[] eqLevels;
                    float[] eqLevelsWithoutCancelling;
                    // With calibration enabled, available and a cancelling curve present, eqLevels
                    // mixes three curves while the second array mixes only makeup and foundation;
                    // in every other case both arrays hold the same two-curve mix.
                    if (sourceCalibration.isEnabled() && sourceCalibration.isAvailable()) {
                        CancellingEq cancellingEq = sourceCalibration.getCancellingEq();
                        if (null == cancellingEq) {
                            eqLevels = SpeakerFilterHelper.mixEqCurves(MultiBandEq.BandType.BAND_13, makeupLevels, foundationLevels);
                            eqLevelsWithoutCancelling = (float[]) eqLevels.clone();
                        } else {
                            float[] cancelLevels = SpeakerFilterHelper.cancellingEqToArray(cancellingEq.getValues());
                            MultiBandEq.BandType bandType = MultiBandEq.BandType.BAND_13;
                            eqLevels = SpeakerFilterHelper.mixEqCurves3(bandType, makeupLevels, foundationLevels, cancelLevels);
                            eqLevelsWithoutCancelling = SpeakerFilterHelper.mixEqCurves(bandType, makeupLevels, foundationLevels);
                        }
                    } else {
                        eqLevels = SpeakerFilterHelper.mixEqCurves(MultiBandEq.BandType.BAND_13, makeupLevels, foundationLevels);
                        eqLevelsWithoutCancelling = (float[]) eqLevels.clone();
                    }
                    transaction = new SoundTuneTransaction();
                    transaction.setEqBandsWithCancel(eqLevels, eqLevelsWithoutCancelling);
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
     * Safe to call from any thread: the packet is queued to the worker, which hands it to
     * AspClient, so requests reach the session in posting order.
     */
    public void sendRequest(final Packet request) {
        postObject(request, true);
    }

    /**
     * Removes by hashCode, the same key addUnbindable used.
     */
    public synchronized void removeUnbindable(Unbindable unbindable) {
        requestCallbacks.remove(unbindable.hashCode());
    }

    /**
     * Stores the mode and informs AspClient. A known mode sets the physical-connection flag, which
     * onUsbStateChanged and the first mode response use; UNKNOWN clears it and ends
     * forceSendSuccess. Example: AOA to UNKNOWN clears the flag, cancels a calibration, shows
     * APPERR_603 and broadcasts; UNKNOWN to UNKNOWN only clears the flag.
     */
    private void setConnectionMode(final ConnectionType connectionMode) {
        final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        final ConnectionType currentConnectionMode = sharedPref.getConnectionMode();
        Logger2.debug(LOG_TAG, "_setConnectionMode:" + currentConnectionMode.toString() + " -> "
                + connectionMode.toString());
        sharedPref.setConnectionMode(connectionMode);
        AspClient.getInstance().setUsbListener(connectionMode);
        if (connectionMode == ConnectionType.UNKNOWN) {
            sharedPref.setPhysicalConnectionFlag(false);
            this.forceSendSuccess = false;
        } else {
            sharedPref.setPhysicalConnectionFlag(true);
        }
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

    /**
     * The supported set is first cleared and then filled with the one model found by label; an
     * unknown name leaves it empty.
     */
    private void setCarInfo(final String carId, final String carName) {
        final SoundProcessor processorBank = ServicePrefManager.getInstance().getSoundProcessor();
        if (null == processorBank) {
            Logger2.error(LOG_TAG, "ConnectedDevice is not exists.");
        } else {
            processorBank.setName(carId == null ? "" : carId);
            processorBank.setModelName(carName != null ? carName : "");
            processorBank.setSupportedProcessors(new HashSet<DeqModelCatalog.DeqModel>());
            DeqModelCatalog.DeqModel deqModel = findDeqModel(carName != null ? carName : "");
            if (deqModel != DeqModelCatalog.DeqModel.UNKNOWN) {
                HashSet<DeqModelCatalog.DeqModel> deqModelSet = new HashSet<>();
                deqModelSet.add(deqModel);
                processorBank.setSupportedProcessors(deqModelSet);
            }
        }
    }

    /**
     * Sets the other audio playing state.
     * Triggered by ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED and audio focus changes.
     */
    private synchronized void setOtherAudioPlayingMode(boolean otherAudioPlaying) {
        Logger2.debug(LOG_TAG, "_setOtherAudioPlayingMode ->" + otherAudioPlaying);
        // During a calibration only the start of other audio is handled; its end is ignored here
        // and playback later follows onStarted. MIX_GENUINE_SOURCE maps to MIX_OTHER_SOURCE, the
        // two other-source modes keep their mode and anything else maps to SP_OTHER_SOURCE; the
        // player switches directly and onUsbStateChanged requests the override afterwards.
        if (sourceCalibrationAnalyzer.isInProgress()) {
            if (otherAudioPlaying) {
                SourceType analyzerMode = sourceCalibrationAnalyzer.getSourceMode();
                changedOtherAudioSourceMode = analyzerMode;
                sourceCalibrationInterrupted = true;
                if (analyzerMode == SourceType.MIX_GENUINE_SOURCE) {
                    analyzerMode = SourceType.MIX_OTHER_SOURCE;
                } else if (analyzerMode != SourceType.SP_OTHER_SOURCE && analyzerMode != SourceType.MIX_OTHER_SOURCE) {
                    analyzerMode = SourceType.SP_OTHER_SOURCE;
                }
                sourceModeOverride = analyzerMode;
                sourceCalibrationAnalyzer.handleOtherAudioInterruption();
                interruptionState = PendingSourceAction.onlySourceMode;
                player.openSourceMode(analyzerMode, false);
            }
            return;
        }
        final SourceType sourceMode = getSourceMode();
        final ConnectionType connectionMode = getConnectionMode();
        // Over USB, the start of other audio clears the resume flags, remembers the current mode,
        // pauses and drops any pending action. MIX_GENUINE_SOURCE switches to MIX_OTHER_SOURCE,
        // the other-source modes only rebroadcast, and anything else, THROUGH and CAR_SOURCE
        // included, switches to SP_OTHER_SOURCE.
        if (connectionMode == ConnectionType.AOA || connectionMode == ConnectionType.OTG) {
            if (otherAudioPlaying) {
                sourceCalibrationInterrupted = false;
                playWhenChangingToGenuineMode = false;
                changedOtherAudioSourceMode = sourceMode;
                pauseByInterruptionWhenPlayingSong();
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
                // After an interrupted calibration, resumption waits for onStarted instead of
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
                // A remembered mode that differs from the current one wins. Otherwise other-source
                // modes map back to their genuine mode, and any other mode sends no request,
                // re-arms the flag, drops the pending action and only rebroadcasts. Example:
                // current SP_OTHER_SOURCE with nothing remembered requests SP_GENUINE_SOURCE and
                // resumes after the response.
                SourceType backupMode = changedOtherAudioSourceMode;
                if (backupMode != null && backupMode != sourceMode) {
                    requestSourceModeIfChanged(backupMode);
                    Logger2.debug(LOG_TAG, "backed " + changedOtherAudioSourceMode);
                } else if (sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    requestSourceModeIfChanged(SourceType.MIX_GENUINE_SOURCE);
                } else if (sourceMode == SourceType.SP_OTHER_SOURCE) {
                    requestSourceModeIfChanged(SourceType.SP_GENUINE_SOURCE);
                } else {
                    playWhenChangingToGenuineMode = true;
                    pendingSourceModeAction = null;
                    sendApp("ACTION_ASP_SOURCE_MODE_UPDATED");
                }
            }
        } else {
            // Without USB no mode is switched; the flags are reset and playback is only paused or
            // resumed locally.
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
    public void refreshCurrentBank() {
        final Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (null == bank) {
            Logger2.error(LOG_TAG, "CurrentBank not exists");
        } else {
            Logger2.debug(LOG_TAG, "refreshCurrentBank()");
            // Sends the full reflection set, speaker off and back on around it, and also sets up
            // the player's EQ.
            sendRequests(buildAllRequests(bank, getSourceMode()));
        }
    }

    private void handleResponse(final AspMessage response) {
        // A status other than -9 shows APPERR_601, but queued requests are cleared only for a
        // failed ConfigStatusResponse; other response types continue to their own handling below.
        if (checkFailedResponse(response)) {
            handleFailedResponse(response);
        }
        // The sync-state reply carries volume, mute and driving state, each of which is stored and
        // broadcast only when it changed.
        if (response instanceof SyncStateResponse) {
            if (response.isSuccess()) {
                final SyncStateResponse statusResponse = (SyncStateResponse) response;
                setMasterVolumeIndexInternal(statusResponse.getVolume());
                setMasterMuteStateInternal(statusResponse.getMuteState());
                setDrivingState(statusResponse.getDrivingState());
            }
        } else if (response instanceof FwVersionResponse) {
            if (response.isSuccess()) {
                final FwVersionResponse firmwareVersionResponse = (FwVersionResponse) response;
                final SoundProcessor processorBank = ServicePrefManager.getInstance().getSoundProcessor();
                if (null == processorBank) {
                    Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                } else {
                    processorBank.setFirmwareVersion(String.valueOf(firmwareVersionResponse.getFwVersion()));
                }
            }
        } else if (response instanceof DeviceIdResponse) {
            if (response.isSuccess()) {
                final DeviceIdResponse deviceIdResponse = (DeviceIdResponse) response;
                ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                final SoundProcessor processorBank = sharedPref.getSoundProcessor();
                if (null == processorBank) {
                    Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                } else {
                    // The raw device id is stored as a hex string, and the current master volume
                    // is reported with it.
                    processorBank.setSerialNumber(HexDumper.toHexString(deviceIdResponse.getDeviceId()));
                    processorBank.setSpeakerMode(deviceIdResponse.getSpeakerMode());
                    AnalyticsReporter.getInstance().reportVolumeSetting(sharedPref.getMasterVolume());
                }
            }
        } else if (response instanceof ConfigStatusResponse) {
            response.isSuccess();
            // The configuration-status reply goes to the analyzer whenever a calibration is in
            // progress, whether it succeeded or not.
            if (sourceCalibrationAnalyzer.isInProgress()) {
                final ConfigStatusResponse configStatusResponse = (ConfigStatusResponse) response;
                sourceCalibrationAnalyzer.onWriteUserConfigurationResponse(configStatusResponse);
            }
        } else if (response instanceof ConfigResponse) {
            if (response.isSuccess()) {
                ConfigResponse configResponse = (ConfigResponse) response;
                // Only config id 0 is parsed, into a new source level adjuster; the fader balance
                // parsed alongside is not stored.
                if (configResponse.getConfigId() == 0L) {
                    SourceLevelAdjuster sla = new SourceLevelAdjuster();
                    SettingsParser.parseSettings(sla, new FaderBalance(), configResponse.getConfigBytes());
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
            // A write reply names the bank it wrote. A PROCESSOR bank is stamped with the current
            // time and copied. Any other bank is found in the car list by the car and bank indices
            // the request carried, checked by hash to be unchanged since the write, stamped with
            // its own timestamp and copied back. Only then are the processor and tuning banks
            // updated and the change broadcast.
            if (isBankTargetMessage) {
                if (response.isSuccess()) {
                    BankTargetMessage bankResponse = (BankTargetMessage) response;
                    Bank targetBank = bankResponse.getTarget();
                    if (targetBank == null) {
                        Logger2.error(LOG_TAG, "targetBank not exists.");
                    } else {
                        AnalyticsReporter.getInstance().reportSelfSettingExecute(UserConfigHistory.getInstance().getLastTime());
                        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                        final SoundProcessor processorBank = sharedPref.getSoundProcessor();
                        if (targetBank.getBankType() == Bank.BankType.PROCESSOR) {
                            targetBank.setSyncTime(System.currentTimeMillis());
                            processorTargetBank = targetBank.copy();
                            written = 1;
                        } else {
                            final List<CarProfile> carProfileList = getCars();
                            final int sourceCarIndex = bankResponse.getTargetCarIndex();
                            if (sourceCarIndex < 0 || sourceCarIndex >= carProfileList.size()) {
                                Logger2.error(LOG_TAG,
                                        "WriteUserConfigurationResponse: Something Wrong! sourceBank not exists");
                            } else {
                                final List sourceBankList = carProfileList.get(sourceCarIndex).getBanks();
                                final int sourceBankIndex = bankResponse.getTargetBankIndex();
                                if (sourceBankIndex < 0 || sourceBankIndex >= sourceBankList.size()) {
                                    Logger2.error(LOG_TAG,
                                            "WriteUserConfigurationResponse: Something Wrong! sourceBank not exists");
                                } else {
                                    final Bank sourceBank = (Bank) sourceBankList.get(sourceBankIndex);
                                    // If the user edited the source bank after the write was
                                    // queued, the hashes differ and nothing is copied, so newer
                                    // edits are not overwritten by the written version.
                                    if (!AspClient.calcBankHash(sourceBank, true)
                                            .equals(AspClient.calcBankHash(targetBank, true))) {
                                        Logger2.error(LOG_TAG,
                                                "WriteUserConfigurationResponse: Something Wrong! sourceBank has changed");
                                    } else {
                                        targetBank.setSyncTime(targetBank.getTimestamp());
                                        sourceBank.copyFrom(targetBank);
                                        processorTargetBank = targetBank.toProcessorBank(processorBank);
                                        written = 1;
                                    }
                                }
                            }
                        }
                        if (written != 0) {
                            processorBank.setBankSourceType(bankResponse.getTargetBankSourceType());
                            sharedPref.setProcessorBank(processorTargetBank);
                            sharedPref.setTuningBank(targetBank.copy());
                            sendBankUpdatedBroadcast();
                        }
                    }
                }
                // The analyzer receives the write reply while a calibration runs, even when the
                // write failed.
                if (sourceCalibrationAnalyzer.isInProgress()) {
                    final BankTargetMessage deviceBankResponse = (BankTargetMessage) response;
                    sourceCalibrationAnalyzer.onDataSetupResponse(deviceBankResponse);
                }
            } else if (response instanceof UserConfigurationResponse) {
                if (response.isSuccess()) {
                    final UserConfigurationResponse userConfigurationResponse = (UserConfigurationResponse) response;
                    final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                    userConfiguration = userConfigurationResponse.getUserConfiguration();
                    // A successful reply without configuration data shows APPERR_501.
                    if (userConfiguration == null) {
                        showError(AppErrorCode.APPERR_501);
                    } else {
                        final Bank processorBank = userConfiguration.getBank();
                        final SoundProcessor soundProcessor = sharedPref.getSoundProcessor();
                        // The read bank becomes the processor bank and is marked synced. The
                        // supported set holds the two listed models only when the processor passes
                        // its model-family check and is empty otherwise.
                        processorBank.setBankType(Bank.BankType.PROCESSOR);
                        if (null != soundProcessor) {
                            processorBank.setName(soundProcessor.getModelName());
                            soundProcessor.setBankSourceType(userConfiguration.getBankSourceType());
                            HashSet<DeqModelCatalog.DeqModel> deqModelSet = new HashSet<>();
                            if (this.getSoundProcessor().isForMazdaModel()) {
                                deqModelSet.add(DeqModelCatalog.DeqModel.DEQ_1000A_MZ);
                                deqModelSet.add(DeqModelCatalog.DeqModel.DEQ_1000A_MZ_MK2);
                            }
                            soundProcessor.setSupportedProcessors(deqModelSet);
                        }
                        processorBank.setSynced(true);
                        sharedPref.setProcessorBank(processorBank);
                        sharedPref.setTuningBank(processorBank.copy());
                        sendBankUpdatedBroadcast();
                    }
                }
                // Reported even for a failed reply, in which case the configuration passed is
                // null.
                AnalyticsReporter.getInstance().reportSettings(userConfiguration);
            } else if (response instanceof UserLogResponse) {
                if (response.isSuccess()) {
                    final UserLogResponse userLogResponse = (UserLogResponse) response;
                    final SoundProcessor processorBank = ServicePrefManager.getInstance().getSoundProcessor();
                    if (null == processorBank) {
                        Logger2.error(LOG_TAG, "_handleResponse processorBank == null");
                    } else {
                        final UserLog userLog = userLogResponse.getUserLog();
                        processorBank.setUserLog(userLog);
                        AnalyticsReporter.getInstance().reportUsageStatus(userLog);
                    }
                }
            } else if (response instanceof ModeVolumeStateResponse) {
                if (response.isSuccess()) {
                    final ModeVolumeStateResponse modeStateResponse = (ModeVolumeStateResponse) response;
                    final SourceType sourceMode = modeStateResponse.getMode();
                    final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
                    final SourceType lastSourceMode = sharedPref.getLastSourceMode();
                    Logger2.debug(LOG_TAG, "SetModeResponse -> SourceMode = " + sourceMode +
                            ", lastSourceMode -> " + lastSourceMode);
                    // Once a calibration interrupted earlier has finished, the genuine-mode flag
                    // is re-armed and the interruption mark cleared.
                    if (this.sourceCalibrationInterrupted && !sourceCalibrationAnalyzer.isInProgress()) {
                        Logger2.debug(LOG_TAG, "SetModeResponse: 1");
                        this.playWhenChangingToGenuineMode = true;
                        this.sourceCalibrationInterrupted = false;
                    }
                    // On a real change from the last confirmed mode, the player is paused if that
                    // mode was not CAR_SOURCE or an other-source mode, and its state saved if it
                    // was also not THROUGH. Example: last SP_GENUINE_SOURCE, new THROUGH while
                    // playing: pause and save.
                    if (lastSourceMode != sourceMode) {
                        if (lastSourceMode != SourceType.CAR_SOURCE
                                && lastSourceMode != SourceType.SP_OTHER_SOURCE
                                && lastSourceMode != SourceType.MIX_OTHER_SOURCE
                                && player.isPlayingState()) {
                            player.pause2();
                        }
                        if (lastSourceMode != SourceType.THROUGH
                                && lastSourceMode != SourceType.CAR_SOURCE
                                && lastSourceMode != SourceType.SP_OTHER_SOURCE
                                && lastSourceMode != SourceType.MIX_OTHER_SOURCE) {
                            saveCurrentMediaPlayingState();
                        }
                    }
                    // Stores both last and current mode and broadcasts. Focus is requested for
                    // every mode but STAND_ALONE and the two other-source modes, with the flag
                    // that tags the analytics report as a mode response.
                    setLastSourceMode(sourceMode);
                    notifySourceModeUpdated(sourceMode);
                    if (sourceMode != SourceType.STAND_ALONE && sourceMode != SourceType.SP_OTHER_SOURCE && sourceMode != SourceType.MIX_OTHER_SOURCE) {
                        requestAudioFocus(new boolean[]{true});
                    }
                    // The first mode reply after a physical connection resets the bank index to 0;
                    // clearing the flag afterwards means onUsbStateChanged no longer repeats the
                    // sync-word handshake.
                    if (sharedPref.isPhysicalConnectionFlag()) {
                        sendBankFlagCleared();
                    }
                    sharedPref.setPhysicalConnectionFlag(false);
                    reopenPlayerIfNeeded(sourceMode);
                    sendRequest(new SetMuteTransaction());
                    setMasterVolumeIndexInternal(modeStateResponse.getVolume());
                    setMasterMuteStateInternal(modeStateResponse.getMuteState());
                    setDrivingState(modeStateResponse.getDrivingState());
                    // The one-shot action runs after every other step, so it sees the new mode,
                    // volume and player state; it is cleared only after it ran.
                    Runnable action = this.pendingSourceModeAction;
                    if (action != null) {
                        action.run();
                        this.pendingSourceModeAction = null;
                    }
                }
                if (sourceCalibrationAnalyzer.isInProgress()) {
                    final ModeVolumeStateResponse modeSoundSettingResponse = (ModeVolumeStateResponse) response;
                    sourceCalibrationAnalyzer.onSetModeResponse(modeSoundSettingResponse);
                }
            } else if (response instanceof VolumeMessage) {
                if (response.isSuccess()) {
                    // The echoed volume is applied only while no VolumePacket is still queued, so
                    // a value the user has just set is not replaced by an earlier one.
                    if (!AspClient.getInstance().hasRequestOfType(VolumePacket.class)) {
                        setMasterVolumeIndexInternal(((VolumeMessage) response).getVolume());
                    } else {
                        Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(VolumePacket.class));
                    }
                }
            } else if (response instanceof ModeResponse) {
                if (response.isSuccess()) {
                    final SourceType sourceMode = ((ModeResponse) response).getMode();
                    setLastSourceMode(sourceMode);
                    // The player is reopened only when the reported mode differs from the stored
                    // one.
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
                    if (!AspClient.getInstance().hasRequestOfType(MuteStatePacket.class)) {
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
                    // When the device's speaker mute states do not match the current bank, the
                    // bank-updated broadcast with flag 1 is sent so listeners reload the speakers.
                    if (null != currentBank && !muteStatus.syncSpeakerStates(currentBank.getSpeakers())) {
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
                if (null != currentBank && !muteStateResponse.applySpeakerMutes(currentBank.getSpeakers())) {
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
     * Returns true when the mode was changed and broadcast; null or an unchanged mode returns
     * false.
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

    private void unregisterReceiverSafely(@Nullable BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logger2.debug(LOG_TAG, "This receiver is not registered");
            }
        }
    }

    /**
     * Drops every queued ASP request, not only the one that failed.
     */
    private void handleFailedResponse(final AspMessage response) {
        clearAspRequests();
    }

    @Override
    public void deleteCar(int index) {
        ServicePrefManager.getInstance().deleteCar2(index);
    }

    /**
     * Each packet is queued in list order, so the worker sends them in the order the builders
     * produced.
     */
    public void sendRequests(@NonNull List<Packet> packetList) {
        for (Packet packet : packetList) {
            sendRequest(packet);
        }
    }

    public int getCurrentBankIndex() {
        return ServicePrefManager.getInstance().getCurrentBankIndex();
    }

    @Override
    public void setMasterLevelLimitEnabled(boolean enabled) {
        ServicePrefManager.getInstance().setMasterLevelLimitEnabled(enabled);
        player.saveState();
    }

    public void setPlayWhenChangingToGenuineMode(boolean requiresReloadWhenModeChanged) {
        this.playWhenChangingToGenuineMode = requiresReloadWhenModeChanged;
    }

    /**
     * Selecting a car also resets its selected bank to 0; an index out of range is only logged.
     */
    @Override
    public void setSelectedCarIndex(final int index) {
        List<CarProfile> carProfileList = this.getCars();
        if (index >= 0 && index < carProfileList.size()) {
            ServicePrefManager.getInstance().setSelectedCarIndex(index);
            carProfileList.get(index).setSelectedBankIndex(0);
        } else {
            Logger2.error(LOG_TAG, "setSelectedCarIndex(). index error " + index);
        }
    }

    /**
     * Delegates to setPlayerVolume with the current index, which refreshes the bank's timestamp
     * only when the bank differs from the tuning bank.
     */
    public void updateCurrentBankLastUpdateTime() {
        setPlayerVolume(getCurrentBankIndex());
    }

    public synchronized void addUnbindable(Unbindable unbindable) {
        requestCallbacks.put(unbindable.hashCode(), unbindable);
    }

    /**
     * The stored volume is changed before the device replies, and echoes are ignored while the
     * VolumePacket is still queued.
     */
    @Override
    public void setMasterVolumeIndex(final int volume) {
        ServicePrefManager.getInstance().setMasterVolume(volume);
        final VolumePacket volumePacket = new VolumePacket();
        volumePacket.setVolume(volume);
        sendRequest(volumePacket);
    }

    private void toast(final String message) {
        Logger2.debug(LOG_TAG, message);
        ToastUtils.showToast(this, message, 1);
    }

    /**
     * Acts only on RESULT_OK and only when the dialog's error extra is an AppErrorCode. APPERR_010
     * opens the app's store listing and shows the same error again, APPERR_501 stops requests,
     * communication errors retry the connection and the help-related codes open a page in a custom
     * tab when an activity is attached.
     */
    @Override
    public void onResult(int resultCode, Intent intent) {
        Logger2.debug(LOG_TAG, "onDialogResult");
        int sdkInt = Build.VERSION.SDK_INT;
        Serializable serializableExtra;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            serializableExtra = intent.getSerializableExtra("error", Serializable.class);
        } else {
            serializableExtra = intent.getSerializableExtra("error");
        }
        if (serializableExtra instanceof AppErrorCode) {
            AppErrorCode errorCode = (AppErrorCode) serializableExtra;
            if (resultCode == Activity.RESULT_OK) {
                switch (errorCode) {
                    case APPERR_010:
                        if (DialogManager.INSTANCE.getActivity() != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=jp.selvedex.mle.soundtune"))
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            showError(AppErrorCode.APPERR_010);
                        }
                        break;
                    case APPERR_501:
                        AspClient.getInstance().stopRequests();
                        break;
                    case APPERR_600:
                    case APPERR_601:
                    case APPERR_602:
                    case APPERR_604:
                    case APPERR_605:
                    case APPERR_701:
                    case APPERR_702:
                        // Communication errors are retried the same way as onConnectionReset().
                        sendRequest(getSoundModel() == ActivationState.DEACTIVATED ? new SyncWordPacket()
                                : new SetInputTransaction());
                        break;
                    case APPERR_801: {
                        Activity activity = DialogManager.INSTANCE.getActivity();
                        if (activity != null) {
                            CustomTabLauncher.launchUrl(activity,
                                    Uri.parse(getString(R.string.url_f_a_q_p_m_g_library_unexpected_error__android)));
                        }
                        break;
                    }
                    case UNSUPPORTED_DEVICE_AOA: {
                        Activity activity = DialogManager.INSTANCE.getActivity();
                        if (activity != null) {
                            CustomTabLauncher.launchUrl(activity, Uri.parse(getString(R.string.url_f_a_q__android)));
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
        if (response.hasStatus() && response.getStatus() != -9) {
            showError(AppErrorCode.APPERR_601);
            if (response instanceof ConfigStatusResponse) {
                return true;
            }
        }
        return false;
    }

    /**
     * While a calibration runs outside player mode and the player is not analyzing, bytes go to
     * the analyzer; otherwise the player sends them and every result other than SUCCESS counts as
     * not sent. forceSendSuccess then overrides the result. Example: BUSY with the flag set
     * returns true and shows no error; BUSY without it returns false and shows APPERR_602.
     */
    @Override
    public boolean sendMidiMessage3(byte[] data, int size) {
        Logger2.debug(LOG_TAG, "_sendMidiMessage()");
        boolean analyzerInProgress = sourceCalibrationAnalyzer.isInProgress();
        boolean result = true;
        boolean sent;
        if (analyzerInProgress && !sourceCalibrationAnalyzer.isPlayerMode() && !player.player.isAnalyzing()) {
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
    public void onFlagChanged(boolean isEnabled) {
        PrefManager.getInstance().setAllowSendDiagnostics(isEnabled);
    }

    /**
     * A built packet also marks the processor's source type as PROCESSOR and empties its supported
     * models.
     */
    @Override
    @Nullable
    public UserConfigurationPacket buildProgramRequest(@NonNull final Bank bank) {
        UserConfigurationPacket userConfigurationPacket = buildUserConfigPacket(bank);
        if (userConfigurationPacket != null) {
            final SoundProcessor processorBank = this.getSoundProcessor();
            if (processorBank != null) {
                processorBank.setBankSourceType(Bank.BankType.PROCESSOR);
                processorBank.setSupportedProcessors(new HashSet<DeqModelCatalog.DeqModel>());
            }
        }
        return userConfigurationPacket;
    }

    /**
     * Bytes received from the player go to AspClient's parser, which reports parsed messages back
     * through onDataReceived.
     */
    @Override
    public void write(byte[] data, int size) {
        ThreadChecker.checkMainThread("IMIDIReceiver:write()");
        Logger2.debug(LOG_TAG, "IMIDIReceiver:onReceiveMidiMessage: size:" + size);
        AspClient.getInstance().notifyReceiveData2(data);
    }

    @Override
    public void onListReplaced(final ArrayList<Track> trackList) {
        // An index of -1 is passed to loadTracks when a whole list is replaced.
        load(trackList, -1);
    }

    @Override
    public List<Bank> getBanks() {
        return ServicePrefManager.getInstance().getBanks();
    }

    @Override
    public void deleteBank(int index) {
        ServicePrefManager.getInstance().deleteBank2(index);
    }

    /**
     * Two cars count as the same when brand, type, year, handle and supported processors all
     * match.
     */
    private boolean checkDuplicateCar(@Nullable final CarProfile carProfile) {
        for (final CarProfile car : this.getCars()) {
            if (car.matches(carProfile.getBrand(), carProfile.getType(), carProfile.getYearOfManufacture(),
                    carProfile.getHandle(), carProfile.getSupportedProcessors())) {
                Logger2.error(LOG_TAG, "_checkDuplicationOfCars() The car is duplicated.");
                return true;
            }
        }
        return false;
    }

    private void showAppAlert(@Nullable final String title, @Nullable final String message) {
        Logger2.debug(LOG_TAG, "_notifyAppErrorIfNeeded()" + title);
        // DialogManager is shown from the main thread, so the alert is posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.INSTANCE.showMessage(title, message);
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
            if (CarProfile.isComplete(currentCar)) {
                userConfig.setCarManufacturer(currentCar.getCarManufacturer());
                userConfig.setTitle(currentCar.getCarModelName());
                if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                    SoundProcessor processorBank = this.getSoundProcessor();
                    if (null != processorBank) {
                        userConfig.setCarManufacturer(processorBank.getManufacturer());
                        userConfig.setTitle(processorBank.getModelName());
                    }
                } else {
                    userConfig.setBankSourceType(bank.getBankType());
                    userConfig.setSupportedProcessors(currentCar.getSupportedProcessors());
                }
            } else {
                userConfig.setCarManufacturer(Manufacturer.NONE);
                userConfig.setTitle("");
                userConfig.setBankSourceType(bank.getBankType());
                userConfig.setSupportedProcessors(new HashSet<DeqModelCatalog.DeqModel>());
            }
            if (writeRequest.loadFromState(userConfig)) {
                UserConfigHistory.getInstance().record(userConfig);
                // The current bank and car indices are stored in the packet so the write reply can
                // find the source bank later.
                writeRequest.setTargetBankIndex(this.getCurrentBankIndex());
                writeRequest.setTargetCarIndex(this.getCurrentCarIndex());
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
    public void setSpeakers(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentTA() null error.");
        }
    }

    /**
     * AspStatus objects are device events and go to handleEvent; other replies go to
     * handleResponse. Every non-null reply is then broadcast inside the package with the test
     * action.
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
    public void onDataReceived(final AspMessage response) {
        if (Logger2.isEnabled()) {
            ThreadChecker.checkMainThread(LOG_TAG + "onDataReceived()");
        }
        postObject(response, true);
    }

    @Override
    public void setAudioFocusEnabled(boolean enabled) {
        // Sets the current bank's TA flag and resends the delay request, which reads that flag.
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (bank == null) {
            Logger2.error(LOG_TAG, "setAudioFocusEnabled() null error.");
        } else {
            bank.setTaEnabled(enabled);
            sendOpalDelayFor(bank);
        }
    }

    @Override
    public void onSessionError(final Class<? extends Packet> requestClass, final AspError reason) {
        Logger2.debug(LOG_TAG, "onSessionError() requestClass:" + requestClass.getSimpleName() + " reason:" + reason);
        // Only a command timeout shows an error, APPERR_600; other reasons are just logged.
        switch (reason) {
            case COMMAND_TIMEOUT:
                showError(AppErrorCode.APPERR_600);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError3(final AspError reason) {
        Logger2.debug(LOG_TAG, "onSessionError() reason" + reason);
    }

    @Override
    public void setCurrentBank(final Bank bank) {
        if (bank == null) {
            Logger2.error(LOG_TAG, "setCurrentBank() null error.");
        } else {
            // Only the channel configuration is resent; other settings of the new bank are not
            // sent here.
            ServicePrefManager.getInstance().replaceCurrentBank(bank);
            final SoundTuneTransaction filterPacket = buildChannelConfigRequest(bank);
            if (filterPacket != null) {
                sendRequest(filterPacket);
            }
        }
    }

    /**
     * Called after the player's connection changes. If forceSendSuccess was set for a reopen, the
     * ASP requests are restarted and the flag cleared. A fresh physical connection starts the
     * handshake; otherwise a pending interruption requests sourceModeOverride, with resumption for
     * resumeInterruption and without for onlySourceMode, and the pending state is cleared.
     */
    @Override
    public void onUsbStateChanged(final ConnectionType connectionType) {
        Logger2.debug(LOG_TAG, "onUsbStateChanged():" + connectionType);
        final ServicePrefManager manager = ServicePrefManager.getInstance();
        if (this.forceSendSuccess) {
            AspClient.getInstance().startRequests();
        }
        this.forceSendSuccess = false;
        if (manager.isPhysicalConnectionFlag()) {
            makeConnectionRequest();
        } else {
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

    /**
     * No package is set, so the command reaches music players in other apps.
     */
    private void sendGlobalBroadcast(@NonNull final Context context, @NonNull final Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Builds the speaker settings request.
     */
    @Nullable
    private SoundTuneTransaction buildSpeakerSettingsPacket(@Nullable Bank bank, @Nullable SourceType sourceMode) {
        SoundTuneTransaction spkrSetRequest = null;
        // Needs the bank, the source mode, the stored level adjuster, the fader balance and the
        // speakers; any of them missing gives null.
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
     * A null state is ignored; the state is stored and broadcast only when it changed.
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
    public void reset() {
        sendBankUpdatedBroadcast();
    }

    private boolean setupEqForCurrentMode(@Nullable final Bank bank) {
        return setupEqToPlayer(bank, getSourceMode());
    }

    public void syncCurrentBank() {
        // Passing the current index makes syncToAsp compare with the tuning bank without resending
        // the full settings.
        selectBank(getCurrentBankIndex());
    }

    @Override
    public void setBankIndex(int index) {
        ServicePrefManager.getInstance().setCurrentBankIndex(index);
    }

    @Override
    public void onError2(PlayerStatus.ErrorStatus status, int code) {
        // Playing state is reported for every error; ERROR_LOAD_MUSIC shows nothing, a null status
        // shows APPERR_800.
        AnalyticsReporter.getInstance().reportPlayStateChange(Boolean.valueOf(player.isPlayingState()));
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

    /**
     * A new bank is CUSTOM with a fresh foundation preset; a null title adds nothing.
     */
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
    public void onResult(PMGPlayer.ResultCode code) {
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
        // Duplicates are ignored silently; new cars are inserted with Integer.MAX_VALUE as the
        // index.
        if (checkDuplicateCar(car)) {
            return;
        }
        insertCar(Integer.MAX_VALUE, car);
    }

    /**
     * The dialog is posted to the main thread. Codes from 600 to 820, except 603, are also
     * reported to analytics, and the first of them marks a connection error and reports it once.
     * Example: 602 is reported, 603 and 421 are not.
     */
    private void showError(final AppErrorCode error) {
        Logger2.debug(LOG_TAG, "_notifyAppErrorIfNeeded()" + error);
        checkErrorCode(error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.INSTANCE.show(error);
            }
        });
        if (error.getCode() >= AppErrorCode.APPERR_600.getCode()
                && error.getCode() <= AppErrorCode.APPERR_820.getCode()
                && error.getCode() != AppErrorCode.APPERR_603.getCode()) {
            AnalyticsReporter.getInstance().reportErrorDetect(error);
            if (!PrefManager.getInstance().getConnectionError()) {
                PrefManager.getInstance().setConnectionError(Boolean.TRUE);
                AnalyticsReporter.getInstance().reportConnectionError();
                Logger2.debug(LOG_TAG, "PrefManager.isConnectionError was true");
            }
        }
    }

    public void insertCar(int index, CarProfile targetCar) {
        ServicePrefManager.getInstance().insertCar(index, targetCar);
    }

    /**
     * The validator may run revert runnables through the callback. FORBIDDEN keeps the old value;
     * SPEC_VIOLATION still applies it. With an open player, enabling maps the live-simulation mode
     * to an applause mode and disabling turns the applause effect off.
     */
    @Override
    public void setSoundEffectEnabled(final boolean enabled) {
        ValidationResult result = ConfigValidator.validateNoChange(getApplicationContext(), enabled, this,
                new RevertCallback() {
                    @Override
                    public void addRevertActions(@Nullable List<Runnable> list) {
                        if (list != null) {
                            for (Runnable runnable : list) {
                                runnable.run();
                            }
                        }
                    }
                });
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        AnalyticsReporter.getInstance().reportUserEffect(sharedPref.getMakeupEq(), sharedPref.getSuperTodorokiSound(),
                sharedPref.getLiveSimulation(), enabled);
        // Only FORBIDDEN blocks the change; SPEC_VIOLATION still applies it. The setting is stored
        // even when the player is not prepared and is applied on onStarted.
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setSoundEffectEnabled(enabled);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPlayerOpened()) {
                if (enabled) {
                    FilterStatus.ApplauseEffectMode mode = ApplauseEffectMapper.map(sharedPref.getLiveSimulation().getMode());
                    UsbConnectionPlayer.logCodeResult(getApplicationContext(), LOG_TAG,
                            playbackController.player.applauseEffectSetMode(mode),
                            "applauseEffectSetMode(" + mode + ")");
                } else {
                    UsbConnectionPlayer.logCodeResult(getApplicationContext(), LOG_TAG,
                            playbackController.player.applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOff),
                            "applauseEffectSetMode(ApplauseModeOff)");
                }
            }
        }
    }

    private void setUsbAccessoryInfo(UsbAccessory accessory) {
        setCarInfo(accessory.getModel(), accessory.getModel());
    }

    private void setUsbDeviceInfo(UsbDevice device) {
        setCarInfo(device.getProductName(), device.getProductName());
    }

    /**
     * The what field stays 0, so the worker routes the message only by the type of obj.
     */
    private void postObject(Object obj, boolean async) {
        Message message = Message.obtain();
        message.obj = obj;
        dispatch(message, async);
    }

    /**
     * Sends only the channel list, not the delay or filter settings.
     */
    @Override
    public void replaceSpeakers(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            ChannelListPacket packet = new ChannelListPacket();
            packet.setChannels(speakerList);
            sendRequest(packet);
        } else {
            Logger2.error(LOG_TAG, "replaceSpeakers() null error.");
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
        if (sourceCalibration != null && bank != null) {
            // The calibration affects both time alignment and EQ, so both requests are queued,
            // delay first.
            bank.setCancel(sourceCalibration);
            sendOpalDelayFor(bank);
            sendOpalEqFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setCurrentSourceCalibration() null error.");
        }
    }

    /**
     * async queues the message on the worker; the synchronous path runs it on the calling thread.
     * Every caller here passes true. A null workerHandler, after release, drops the message.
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
    public boolean applyBandGains(final List<MultiBandEq.BandGain> factoryTaValueList,
                                        final List<MultiBandEq.BandGain> factoryEqValueList) {
        // Converts the two gain lists from 31 to 13 bands through the USB player; setBandGains
        // does the reverse.
        return getUsbPlayer().convertBands31To13(factoryTaValueList, factoryEqValueList);
    }

    /**
     * Device events are handled by type. In genuine modes the local player skips, plays or pauses;
     * in other-source modes the same command is broadcast to other music players; other modes
     * ignore it. ReservedStatus6 asks for the next source mode unless a call or calibration is
     * active. Volume and mute are applied unless a request of that kind is queued, and error
     * statuses clear queued requests and show an error.
     */
    private void handleEvent(final AspStatus event) {
        if (event instanceof DrivingStateStatus) {
            setDrivingState(((DrivingStateStatus) event).getDrivingState());
        } else if (event instanceof ReservedStatus3) {
            SourceType sourceMode = ServicePrefManager.getInstance().getSourceMode();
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
                player.skipToNextTrack();
            }
        } else if (event instanceof ReservedStatus4) {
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
                player.skipToPreviousTrack();
            }
        } else if (event instanceof ReservedStatus6) {
            final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            final SourceType sourceMode = sharedPref.getSourceMode();
            final ConnectionType connectionMode = sharedPref.getConnectionMode();
            if (null != connectionMode && null != sourceMode) {
                if (isPhoneCallActive()) {
                    Logger2.debug(LOG_TAG, "The ModeChange request is ignored because in interruption.");
                } else if (sourceCalibrationAnalyzer.isInProgress()) {
                    Logger2.debug(LOG_TAG, "The ModeChange request is ignored because Source Calibration Analyzer Now In Progress.");
                    Logger2.error(LOG_TAG, AppErrorCode.APPERR_523.toString());
                } else {
                    // The next mode depends on whether other audio is playing and on the
                    // connection type; a null result sends nothing.
                    final SourceType nextMode = sourceMode.nextSourceType(this.isOtherAudioActive(), connectionMode);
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
        } else if (event instanceof ReservedStatus7) {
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
                player.play2();
            }
        } else if (event instanceof ReservedStatus8) {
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
                player.pause2();
            }
        } else if (event instanceof VolumeStatus) {
            if (!AspClient.getInstance().hasRequestOfType(VolumePacket.class)) {
                setMasterVolumeIndexInternal(((VolumeStatus) event).getVolume());
            } else {
                Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(VolumePacket.class));
            }
        } else if (event instanceof MuteStatus) {
            if (!AspClient.getInstance().hasRequestOfType(MuteStatePacket.class)) {
                setMasterMuteStateInternal(((MuteStatus) event).getSoundSwitch());
            } else {
                Logger2.debug(LOG_TAG, "There is more pending requests for " + String.valueOf(MuteStatePacket.class));
            }
        } else if (event instanceof SystemErrorStatus) {
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "System ErrorOccurred Event received");
            final SystemErrorStatus errorEvent = (SystemErrorStatus) event;
            // Two system error ids map to APPERR_701 and APPERR_702; other ids only clear the
            // queued requests.
            if (errorEvent.getSystemErrorId() == 8000) {
                showError(AppErrorCode.APPERR_701);
            } else if (errorEvent.getSystemErrorId() == 8001) {
                showError(AppErrorCode.APPERR_702);
            }
        } else if (event instanceof ReservedStatus12) {
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "Invalid PacketReceived Event received");
            showError(AppErrorCode.APPERR_605);
        } else if (event instanceof ReservedStatus14) {
            clearAspRequestsOnEvent(event);
            Logger2.debug(LOG_TAG, "Communication ErrorOccurred Event received");
            showError(AppErrorCode.APPERR_604);
        } else {
            Logger2.error(LOG_TAG, "unsupported event.");
        }
    }

    /**
     * Needs bank, mode, makeup preset, foundation EQ and calibration; returns the player's result,
     * or false when anything is missing.
     */
    private boolean setupEqToPlayer(@Nullable final Bank bank, final SourceType mode) {
        if (null != bank && null != mode) {
            EqualizerPreset makeupPreset = getMakeupEq();
            FoundationPreset foundationEq = bank.getFoundationEq();
            SourceCalibration sourceCalib = bank.getCancel();
            if (null != makeupPreset && null != foundationEq && null != sourceCalib) {
                return getUsbPlayer().setEq(mode, makeupPreset, foundationEq, sourceCalib);
            }
            Logger2.error(LOG_TAG, "_setupEQToPlayer() null error.");
        } else {
            Logger2.error(LOG_TAG, "_setupEQToPlayer() null error.");
        }
        return false;
    }

    @Override
    public void onVersionChanged(String accountId) {
        PrefManager.getInstance().setUserName(accountId);
    }

    private void load(ArrayList<Track> trackList, int index) {
        Logger2.debug(LOG_TAG, "_load()");
        // An empty list is only logged; playback starts only when the player accepted the tracks.
        if (trackList.size() > 0) {
            if (player.loadTracks(trackList, index)) {
                startPlayback();
            }
        } else {
            Logger2.error(LOG_TAG, "No playlist to be registered");
        }
    }

    /**
     * Player state is saved when the current mode is UNKNOWN, STAND_ALONE or genuine; the
     * requested mode becomes the last mode and the player is refreshed. The answer is always true.
     */
    @Override
    public boolean shouldReopenPlayer(SourceType sourceMode) {
        SourceType currentSourceMode = getSourceMode();
        Logger2.debug(LOG_TAG, "shouldReopenPlayer() :" + sourceMode);
        if (currentSourceMode == SourceType.UNKNOWN || currentSourceMode == SourceType.STAND_ALONE
                || currentSourceMode == SourceType.SP_GENUINE_SOURCE || currentSourceMode == SourceType.MIX_GENUINE_SOURCE) {
            Logger2.debug(LOG_TAG, "analyzerOnRequestingReopenPlayer: saveCurrentMediaPlayingState, currentSourceMode -> " + currentSourceMode);
            saveCurrentMediaPlayingState();
        }
        ServicePrefManager.getInstance().setLastSourceMode(sourceMode);
        getPlayer().prepareToPlay2();
        return true;
    }

    /**
     * A null state is ignored; the state is stored and broadcast only when it changed.
     */
    private void setDrivingState(final EngineState drivingState) {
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

    /**
     * Setting the package limits delivery to receivers in this app.
     */
    public static void sendPackageBroadcast(@NonNull final Context context,
                                            @NonNull final Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Focus is requested only while audioFocusState is -1; once any focus change arrives the value
     * changes, so later calls only report analytics. The listener turns losses into the start of
     * other audio and gains into its end, except while a call holds focus.
     */
    public void requestAudioFocus(boolean... doSetMode) {
        int focusState = this.audioFocusState;
        if (focusState == -1) {
            final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            final AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    audioFocusState = focusChange;
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        focusLost = true;
                        focusCallPending = false;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS, isMusicActive = " + audioManager.isMusicActive());
                        setOtherAudioPlayingMode(true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        focusLost = true;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT1, isMusicActive = " + audioManager.isMusicActive());
                        // On API 31 and later the call state is read only with READ_PHONE_STATE
                        // granted; without it nothing more happens beyond focusLost being set.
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
                        if (!focusCallPending) {
                            setOtherAudioPlayingMode(false);
                        }
                        focusCallPending = false;
                        Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN2, isMusicActive = " + audioManager.isMusicActive());
                    }
                    AnalyticsReporter.getInstance().reportAudioRoute(AnalyticsReporter.EventTrigger.on_audio_focus_change);
                }
            };
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(listener).build());
            } else {
                result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // On a granted request the remembered mode is dropped. If focus had been lost or the
            // mode is an other-source mode, playback is marked as paused by interruption and the
            // end of other audio is handled, which can request the genuine mode back. The detector
            // is then stopped, since focus callbacks now report other audio.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                changedOtherAudioSourceMode = null;
                final SourceType sourceMode = getSourceMode();
                Logger2.debug(LOG_TAG, "requestAudioFocus onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN, sourceMode -> " + sourceMode);
                if (focusLost || sourceMode == SourceType.SP_OTHER_SOURCE || sourceMode == SourceType.MIX_OTHER_SOURCE) {
                    pausedInInterruption = true;
                    setOtherAudioPlayingMode(false);
                    focusLost = false;
                }
                focusCallPending = false;
                this.audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
                OtherAudioDetector.getInstance().stop();
            }
        }

        AnalyticsReporter.EventTrigger analyticsDataSnapKey = AnalyticsReporter.EventTrigger.other;
        // Any true argument tags the analytics report as coming from a mode response; none or
        // false keeps the generic trigger.
        for (boolean sourceModeRequest : doSetMode) {
            if (sourceModeRequest) {
                analyticsDataSnapKey = AnalyticsReporter.EventTrigger.set_mode_response;
            }
        }
        AnalyticsReporter.getInstance().reportAudioRoute(analyticsDataSnapKey);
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

    /**
     * Out-of-range indices and a missing tuning bank are only logged. A bank that differs from the
     * tuning bank gets a new timestamp, and a non-PROCESSOR bank also triggers the bank-updated
     * broadcast.
     */
    @Override
    public void setPlayerVolume(final int bankIndex) {
        List<Bank> bankList = this.getBanks();
        if (null == bankList) {
            Logger2.error(LOG_TAG, "setPlayerVolume() null error.");
        } else if (0 <= bankIndex && bankIndex < bankList.size()) {
            Bank syncedBank = ServicePrefManager.getInstance().getTuningBank();
            if (syncedBank == null) {
                Logger2.error(LOG_TAG, "setPlayerVolume() null error.");
            } else {
                Bank targetBank = bankList.get(bankIndex);
                if (ProcessorBankSync.matchesProcessorBank(targetBank, syncedBank)) {
                    Logger2.debug(LOG_TAG, "setPlayerVolume() NoChanged");
                } else {
                    Logger2.debug(LOG_TAG, "setPlayerVolume() Changed");
                    targetBank.updateTimestamp();
                    if (targetBank.getBankType() != Bank.BankType.PROCESSOR) {
                        sendBankUpdatedBroadcast();
                    }
                }
            }
        } else {
            Logger2.error(LOG_TAG, "setPlayerVolume() out of bands error.");
        }
    }

    @Override
    public void attachActivity(WeakReference<Activity> dialogActivity) {
        DialogManager.INSTANCE.setActivity(dialogActivity);
    }

    @Override
    public boolean isModelSupported(DeqModelCatalog.DeqModel deqModel) {
        return ServicePrefManager.getInstance().getConnectedDeviceHistory().isRecorded(deqModel);
    }

    @Override
    public void sendPacket(final Packet packet) {
        if (packet == null) {
            Logger2.error(LOG_TAG, "sendPacket() null error.");
        } else {
            sendRequest(packet);
        }
    }

    @Override
    public void refreshState() {
        // CAR_SOURCE with the sound effect enabled shows APPERR_421. The beat blaster and live
        // simulation are reapplied, the latter also reapplying the sound effect, then the EQ, and
        // finally playback may resume.
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        SourceType sourceMode = getSourceMode();
        if (sourceMode == SourceType.CAR_SOURCE && isApplauseEffectEnabled()) {
            showError(AppErrorCode.APPERR_421);
        }
        setSuperTodorokiSound(sharedPref.getSuperTodorokiSound());
        setLiveSimulation(sharedPref.getLiveSimulation());
        setupEqForCurrentMode(getCurrentBank());
        Logger2.debug(LOG_TAG, "resumeAudioSettingsIfNeeded: sourceMode -> " + sourceMode);
        resumePlaybackIfNeeded();
    }

    @Override
    public void setPhysicalConnectionFlag(boolean enabled) {
        // Sets the bank's easy-sound-fit flag and resends the delay request, which reads it.
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (bank == null) {
            Logger2.error(LOG_TAG, "setAudioFocusEnabled() null error.");
        } else {
            bank.setEasySoundFitModeEnabled(enabled);
            sendOpalDelayFor(bank);
        }
    }

    @Override
    public void updateSpeakers(ArrayList<Speaker> speakerList) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            SoundTuneTransaction filterPacket = buildChannelConfigRequest(bank);
            if (filterPacket != null) {
                sendRequest(filterPacket);
            }
        } else {
            Logger2.error(LOG_TAG, "updateSpeakers() null error.");
        }
    }

    @Override
    public void setAutoSaveMode(boolean auto) {
        Logger2.debug(LOG_TAG, "setAutoSaveMode() auto: " + auto);
        EnableFlagTransaction transaction = new EnableFlagTransaction();
        transaction.setEnableFlag(auto);
        sendRequest(transaction);
    }

    @Override
    public void selectBank(int bankIndex) {
        // Does nothing unless the session is ACTIVATED. When the guide check fails, APPERR_512 is
        // shown directly through DialogManager, without showError's analytics and main-thread
        // post.
        if (getConnectionStatus() == ActivationState.ACTIVATED) {
            if (isSpecificGuideNeeded()) {
                syncToAsp(bankIndex);
            } else {
                DialogManager.INSTANCE.show(AppErrorCode.APPERR_512);
            }
        }
    }

    /**
     * Full set for the current bank: player EQ is set up and the speakers are switched off and on
     * around the settings.
     */
    @NonNull
    private List<Packet> buildAllRequests(final Bank bank, final SourceType sourceMode) {
        return buildFullReflectionRequests(bank, sourceMode, true, true);
    }

    @Override
    @Nullable
    public SoundTuneTransaction buildBankRequest(@Nullable final Bank bank) {
        // A null bank builds the EQ request for the stored processor bank.
        if (bank == null) {
            return buildOpalEqRequest(ServicePrefManager.getInstance().getProcessorBank());
        }
        return buildOpalEqRequest(bank);
    }

    @Override
    public void setBankName(final String title) {
        insertNewBank(Integer.MAX_VALUE, title);
    }

    @Override
    public void loadPreset(int index, String targetTitle) {
        if (targetTitle == null) {
            Logger2.error(LOG_TAG, "loadPreset() null error.");
        } else {
            ServicePrefManager sharedPref = ServicePrefManager.getInstance();
            List<Bank> bankList = sharedPref.getBanks();
            // The rename is written at once through persistNow; an out-of-range index is ignored
            // silently.
            if (index >= 0 && index < bankList.size()) {
                bankList.get(index).setName(targetTitle);
                sharedPref.persistNow();
            }
        }
    }

    @Override
    public void replaceCurrentBank(Bank bank) {
        if (null == bank) {
            Logger2.error(LOG_TAG, "replaceCurrentBank null error");
        } else {
            ServicePrefManager.getInstance().replaceCurrentBank(bank);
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
            ServicePrefManager.getInstance().duplicateBank2(index, duplicatedIndex, targetTitle);
        }
    }

    @Override
    public int findCarIndex(@NonNull CarProfile car) {
        List<CarProfile> list = getCars();
        int index;
        // Returns the index of the first car matching on brand, type, year, handle and supported
        // processors, or -1.
        for (index = 0; index < list.size(); index++) {
            if (list.get(index).matches(car.getBrand(), car.getType(), car.getYearOfManufacture(), car.getHandle(), car.getSupportedProcessors())) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    /**
     * Replaces the car at the index and stores the whole list; an index out of range is only
     * logged.
     */
    public void editCar(final int index, final CarProfile car) {
        List<CarProfile> list = ServicePrefManager.getInstance().getCars();
        if (index >= 0 && index < list.size()) {
            list.set(index, car);
            ServicePrefManager.getInstance().setCars(list);
        } else {
            Logger2.error(LOG_TAG, "editCars index error. " + index);
        }
    }

    /**
     * The requested mode is stored at once. While the session is activating no transaction is sent
     * and the mode also becomes the last mode, so it stands until the device reports one.
     */
    @Override
    public void setSourceMode(final SourceType mode) {
        if (mode == null) {
            Logger2.error(LOG_TAG, "setSourceMode() null error.");
        } else {
            final ServicePrefManager sharedPref = ServicePrefManager.getInstance();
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
            // The mute state is stored before sending, and device echoes are ignored while the
            // MuteStatePacket is queued.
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

    /**
     * SPEC_VIOLATION shows APPERR_422 but the value is still applied; only FORBIDDEN keeps the old
     * one. With an open player the sound-field mode is set and the sound effect reapplied, since
     * its applause mode is derived from the live-simulation mode.
     */
    @Override
    public void setLiveSimulation(final LiveSimulation liveSimulation) {
        ValidationResult result = ConfigValidator.validateLiveSimulation(getApplicationContext(), liveSimulation, this,
                new RevertCallback() {
                    @Override
                    public void addRevertActions(@Nullable List<Runnable> list) {
                        if (list != null) {
                            for (Runnable runnable : list) {
                                runnable.run();
                            }
                        }
                    }
                });
        if (result == ValidationResult.SPEC_VIOLATION) {
            showError(AppErrorCode.APPERR_422);
        }
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        AnalyticsReporter.getInstance().reportUserEffect(sharedPref.getMakeupEq(), sharedPref.getSuperTodorokiSound(),
                liveSimulation, sharedPref.isSoundEffectEnabled());
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setLiveSimulation(liveSimulation);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPlayerOpened()) {
                FilterStatus.SoundFieldMode mode = SoundFieldMapper.map(liveSimulation.getMode());
                UsbConnectionPlayer.logCodeResult(getApplicationContext(), LOG_TAG,
                        playbackController.player.setFilterSoundFieldMode(mode),
                        "setFilterSoundFieldMode(" + mode + ")");
                setSoundEffectEnabled(sharedPref.isSoundEffectEnabled());
            }
        }
    }

    /**
     * Same pattern as setLiveSimulation: SPEC_VIOLATION shows APPERR_220 and is still applied,
     * FORBIDDEN is not, and an open player gets the mapped beat-blaster mode.
     */
    @Override
    public void setSuperTodorokiSound(final BeatBlasterLevel beatBlaster) {
        ValidationResult result = ConfigValidator.validateSuperTodorokiSound(getApplicationContext(), beatBlaster, this,
                new RevertCallback() {
                    @Override
                    public void addRevertActions(@Nullable List<Runnable> list) {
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
        AnalyticsReporter.getInstance().reportUserEffect(sharedPref.getMakeupEq(), beatBlaster,
                sharedPref.getLiveSimulation(), sharedPref.isSoundEffectEnabled());
        if (result != ValidationResult.FORBIDDEN) {
            sharedPref.setSuperTodorokiSound(beatBlaster);
            PlaybackController playbackController = getPlayer();
            if (playbackController.isPlayerOpened()) {
                FilterStatus.BeatBlasterMode mode = BeatBlasterMapper.map(beatBlaster);
                UsbConnectionPlayer.logCodeResult(getApplicationContext(), LOG_TAG,
                        playbackController.player.setFilterBeatBlasterMode(mode),
                        "setFilterBeatBlasterMode(" + mode + ")");
            }
        }
    }

    /**
     * SPEC_VIOLATION shows APPERR_320 and is still applied. Analytics are reported only when the
     * preset type changes, and an accepted preset updates the player EQ and, while activated, the
     * device.
     */
    @Override
    public void setMakeupEq(final EqualizerPreset makeupEq) {
        ServicePrefManager sharedPref = ServicePrefManager.getInstance();
        Bank bank = sharedPref.getCurrentBank();
        if (makeupEq != null && bank != null) {
            ValidationResult result = ConfigValidator.validateMakeupEq(getApplicationContext(), makeupEq, this,
                    new RevertCallback() {
                        @Override
                        public void addRevertActions(@Nullable List<Runnable> list) {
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
            if (sharedPref.getMakeupEq().getPresetType2() != makeupEq.getPresetType2()) {
                AnalyticsReporter.getInstance().reportUserEffect(makeupEq, sharedPref.getSuperTodorokiSound(),
                        sharedPref.getLiveSimulation(), sharedPref.isSoundEffectEnabled());
            }
            if (result != ValidationResult.FORBIDDEN) {
                sharedPref.setMakeupEq(makeupEq);
                applyEqAndSend(bank);
            }
        } else {
            Logger2.error(LOG_TAG, "setMakeupEq() null error.");
        }
    }

    @Override
    public void setDialogBundle(Bundle bundle) {
        ServicePrefManager.getInstance().setFcmData(FcmData.fromBundle(bundle));
    }

    @Override
    public void applySpeakers(ArrayList<Speaker> speakerList) {
        Bank bank = getCurrentBank();
        if (speakerList != null && bank != null) {
            bank.setSpeakers(speakerList);
            sendRequest(buildSpeakerSettingsRequest(bank));
        } else {
            Logger2.error(LOG_TAG, "applySpeakers() null error.");
        }
    }

    @Override
    public void setFaderBalance(FaderBalance faderBalance) {
        Bank bank = getCurrentBank();
        if (faderBalance != null && bank != null) {
            bank.setFaderBalance(faderBalance);
            sendRequest(buildSpeakerSettingsRequest(bank));
        } else {
            Logger2.error(LOG_TAG, "setFaderBalance() null error.");
        }
    }

    @Override
    public void setProcessorMode(ProcessorMode easySoundFitMode) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (easySoundFitMode != null && bank != null) {
            bank.setEasySoundFitMode(easySoundFitMode);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setProcessorMode() null error");
        }
    }

    @Override
    public void setSpeakerSelection(SpeakerSelection listeningPosition) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (listeningPosition != null && bank != null) {
            bank.setListeningPosition(listeningPosition);
            sendOpalDelayFor(bank);
        } else {
            Logger2.error(LOG_TAG, "setSpeakerSelection() null error");
        }
    }

    @Override
    public void setSpeakerLayout(SpeakerLayout speakerLayout) {
        Bank bank = ServicePrefManager.getInstance().getCurrentBank();
        if (speakerLayout != null && bank != null) {
            bank.setSpeakerLayout(speakerLayout);
            // A new layout changes speakers, delays, filters and the rear switch, so the full set
            // is resent.
            sendRequests(buildAllRequests(bank, getSourceMode()));
        } else {
            Logger2.error(LOG_TAG, "setCurrentSpeakerLayout null error.");
        }
    }

    @Override
    public void setFoundationPreset(FoundationPreset foundationEq) {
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
        player.applyRepeatMode(repeatMode);
    }

    @Override
    public void setToggleState(ToggleState shuffleMode) {
        player.applyMixStyle(shuffleMode);
    }

    @Override
    public boolean setBandGains(final List<MultiBandEq.BandGain> factoryTaValueList,
                                        final List<MultiBandEq.BandGain> factoryEqValueList) {
        return getUsbPlayer().convertBands13To31(factoryTaValueList, factoryEqValueList);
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
            speakerOffRequest.setMuteState(SoundSwitch.SOUND_OFF);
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
        // The player's EQ is set before the EQ request is built, so both use the same bank and
        // mode.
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
            speakerOnPacket.setMuteState(SoundSwitch.SOUND_ON);
            spReflectionList.add(speakerOnPacket);
        }
        Logger2.debug(LOG_TAG, "_makeOpalFullReflectionRequests num: " + spReflectionList.size());
        return spReflectionList;
    }

    /**
     * True only when both the bank's group and the processor's group are known and equal.
     */
    private boolean checkSpeakerMode(final SpeakerGroup speakerMode) {
        final SoundProcessor soundProcessor = ServicePrefManager.getInstance().getSoundProcessor();
        if (speakerMode != null && soundProcessor != null) {
            final SpeakerGroup processorSpeakerMode = soundProcessor.getSpeakerMode();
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
    public Bank adjustBank(@Nullable final CarProfile car, @NonNull final Bank sourceBank) {
        Logger2.debug(LOG_TAG, "loadTuningPresetBank");
        if (null == car || !sourceBank.getBankType().isTuningPreset()) {
            Logger2.debug(LOG_TAG, "This bank is not related to tuninng preset type");
        }
        return null;
    }

    @Override
    @Nullable
    public Bank createBank(SpeakerGroup speakerMode, Bank.BankType type) {
        return Bank.createInitialBank(getApplicationContext(), speakerMode, type);
    }

    @Override
    public List<Packet> createRequests(final Bank bank, final SourceType sourceMode) {
        // Builds the same set as buildAllRequests without setting up the player and without the
        // speaker off and on packets.
        return buildFullReflectionRequests(bank, sourceMode, false, false);
    }

    @Override
    public void populateModel(DeviceInfoModel option) {
        ServicePrefManager.getInstance().exportTo(option);
    }

    @Override
    public void onItemsChanged(ArrayList<Track> trackList, int index) {
        load(trackList, index);
    }

    /**
     * Stores the calibration, queues delay and EQ and refreshes the bank's timestamp when it
     * differs from the tuning bank. For a PROCESSOR bank it also queues SetPresetTransaction and a
     * configuration write, skipped without a current car.
     */
    @Override
    public void onCalibrationData(SourceCalibration sourceCalibration) {
        Logger2.debug(LOG_TAG, "onCalibrationData() :" + sourceCalibration);
        Bank bank = getCurrentBank();
        if (bank != null) {
            setCurrentSourceCalibration(sourceCalibration);
            updateCurrentBankLastUpdateTime();
            if (bank.getBankType() == Bank.BankType.PROCESSOR) {
                sendRequest(new SetPresetTransaction());
                bank.updateTimestamp();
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
    public void onOperationResult(CommonError error) {
        // Any analyzer result ends the forced-success window.
        forceSendSuccess = false;
    }

    @Override
    public void onMidiMessage(byte[] data, int size) {
        ThreadChecker.checkMainThread("ISourceCalibrationAnalyzer:onMidiMessage()");
        Logger2.debug(LOG_TAG, "ISourceCalibrationAnalyzer:analyzerOnReceiveMidiMessage: size:" + size);
        // Bytes from the analyzer go to the same AspClient parser as bytes from the player.
        AspClient.getInstance().notifyReceiveData2(data);
    }

    /**
     * Compares two dotted version strings.
     * @return DESCEND if currentVersion is older than targetVersion, ASCEND if newer
     */
    public VersionOrder compareVersions(String currentVersion, String targetVersion) {
        // Splits on a literal dot and compares part by part as numbers. A missing part counts as
        // 0, and an empty or non-digit part also counts as 0. Example: "1.10" against "1.9" gives
        // ASCEND because 10 is greater than 9, and "2.0" against "2" gives SAME.
        String[] targetParts = targetVersion.split(Pattern.quote("."), 0);
        String[] currentParts = currentVersion.split(Pattern.quote("."), 0);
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
     * getService is package-private, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class LocalBinder extends Binder {
        SoundTuneService getService() {
            return SoundTuneService.this;
        }
    }

    /**
     * DESCEND means the first version is older, ASCEND that it is newer, SAME that every part is
     * equal.
     */
    private enum VersionOrder {
        SAME,
        ASCEND,
        DESCEND
    }
}
