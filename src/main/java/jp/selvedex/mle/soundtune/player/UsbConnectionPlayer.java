/*
 * Drives the PMG playback engine over a USB link, either as a USB host talking to a device (OTG)
 * or as an Android Open Accessory (AOA), and applies equalizer and time-alignment settings to it.
 * openPlayerIfNeeded is the main entry point. It maps the connection type and source mode to an
 * external mode, decides whether the player and the COM port must be closed and reopened, and
 * after a successful open applies output level, filters, mix style and applause effect before
 * running the caller's callbacks. Opening the COM port takes two steps: openComPort gets a USB
 * connection or file descriptor from UsbManager, then _openComPort hands it to the engine. The
 * fields opened, lastExternalMode and sourceMode record what the player was opened with, and
 * closePlayerIfNeeded3 resets them. The EQ helpers convert between 13- and 31-band layouts through
 * the engine, add the tuning, foundation and source-cancelling curves with ±12 dB clamping, and
 * send the result with setMultiBandEqualizer.
 */
package jp.selvedex.mle.soundtune.player;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.EqualizerType;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.PresetId;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset.EqPresetType;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandType;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration.ChannelSide;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset.PresetType;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * Holds the USB handles, the open flags and the defaults passed to the engine's open(). The lock
 * object is held only by the three getters isOtgOpen, isAoaOpen and isPlayerOpen. The assignments
 * to those flags elsewhere in the class do not take it.
 */
public final class UsbConnectionPlayer extends PMGPlayer {
    /**
     * Log tag built from the simple class name, so messages appear as ASP[UsbConnectionPlayer].
     */
    private static final String TAG = "ASP[" + UsbConnectionPlayer.class.getSimpleName() + "]";
    private final Object lock = new Object();
    /**
     * Set to true by openPlayerIfNeeded after a successful open() or when an open player is
     * reused. Cleared by closePlayerIfNeeded3, and only after close() reports SUCCESS.
     */
    private boolean opened = false;
    /**
     * Weak so that the player does not keep the Context alive. getContext() can therefore return
     * null once the context is collected, and _prepareOTG, _prepareAOA and getNativeLibraryDir
     * dereference it directly.
     */
    private WeakReference<Context> contextRef = null;

    // default values
    public String dataPath = ""; //$NON-NLS-1$
    public String unusedPath = ""; //$NON-NLS-1$
    /**
     * A trailing "/" is appended to this path before it is passed to applauseEffectInitialize
     * after each fresh open.
     */
    public String applauseEffectPath = ""; //$NON-NLS-1$
    /**
     * Passed unchanged as the sample rate argument of open(); it stays 0 unless a caller assigns
     * it first.
     */
    public int sampleRate = 0;
    /**
     * Passed as the last argument of open(); nothing in this class changes it.
     */
    private boolean enableFlag = true;

    /**
     * External mode of the current open, or null after closePlayerIfNeeded3. isExternalModeChanged
     * and the OTG branch of needsComPortReopen compare new modes against it.
     */
    public ExternalMode lastExternalMode = null;

    /**
     * Source mode recorded at open. When an open player is reused, a change of this value is what
     * makes openPlayerIfNeeded run onGeneralConfigurationComplete again.
     */
    private SourceType sourceMode = null;

    /**
     * OTG device given by setOtgDevice. _prepareOTG opens it, and its ids, name and raw
     * descriptors are passed to the engine in _openOTG.
     */
    private UsbDevice device = null;
    /**
     * Connection returned by UsbManager#openDevice. Its file descriptor goes to the engine, and
     * _closeOTG closes it and sets the field to null.
     */
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbAccessory accessory = null;
    /**
     * Descriptor from UsbManager#openAccessory, stored only when it yields a non-null
     * FileDescriptor. _openAOA wraps it in streams and _closeAOA closes it.
     */
    private ParcelFileDescriptor accessoryDescriptor = null;

    /**
     * True only after the engine accepted the device through setUsbDevice; a connection that was
     * only prepared leaves it false.
     */
    private boolean otgOpened = false;
    /**
     * True only after the engine's openAccessory returned SUCCESS on the accessory streams.
     */
    private boolean aoaOpened = false;

    public UsbConnectionPlayer(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Limits a gain to the range −12 to +12 dB; for example 15 becomes 12, −20 becomes −12 and 3.5
     * is unchanged. NaN fails both comparisons and is returned as NaN.
     */
    private float clampDb(float db) {
        db = (db < -12 ? -12 : db);
        db = (db > 12 ? 12 : db);
        return db;
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * First step of the OTG COM port. Returns true only when a device has been set and
     * UsbManager#openDevice returned a connection. That connection is kept in usbDeviceConnection
     * for _openOTG.
     */
    private boolean _prepareOTG() {
        if (device == null) {
            _logMessage("_prepareOTG():No suitable UsbDevice found");
        } else {
            UsbManager usbManager = (UsbManager)getContext().getSystemService(Context.USB_SERVICE);
            usbDeviceConnection = usbManager.openDevice(device);
            if (usbDeviceConnection == null) {
                _logMessage("_prepareOTG():UsbManager#openDevice failed");
            } else {
                _logMessage("_prepareOTG():UsbManager#openDevice succeeded");
                return true;
            }
        }
        return false;
    }

    /**
     * Second step of the OTG COM port, to be called after _prepareOTG. Hands the connection's file
     * descriptor, product and vendor ids, device name and raw descriptor bytes to the engine.
     * Returns FAILED without calling the engine when the connection or its descriptors are
     * missing.
     */
    private ResultCode _openOTG() {
        ResultCode result = ResultCode.FAILED;

        UsbDeviceConnection deviceConnection = usbDeviceConnection;
        if (deviceConnection == null) {
            _logMessage("_openOTG():UsbDeviceConnection is null");
        } else {
            // UsbDeviceConnection#getRawDescriptors returns null when the descriptors cannot be
            // read, so this check keeps null away from setUsbDevice.
            byte[] rawDescriptors = deviceConnection.getRawDescriptors();
            if (rawDescriptors == null) {
                _logMessage("_openOTG():rawDescriptors are null");
            } else {
                result = setUsbDevice(
                        deviceConnection.getFileDescriptor(),
                        device.getProductId(), device.getVendorId(), device.getDeviceName(),
                        rawDescriptors, rawDescriptors.length);
                // otgOpened reflects only the engine's acceptance. A connection that opened but
                // was rejected stays prepared with the flag false, so needsComPortReopen will ask
                // for a reopen.
                if (result == ResultCode.SUCCESS) {
                    otgOpened = true;
                }
            }

            _logMessage(String.format(Locale.ENGLISH, "_openOTG(): setUsbDevice=%s", result.toString()));
        }

        return result;
    }

    /**
     * Runs only when both a device and a connection exist. The device is kept so that a later
     * _prepareOTG can open it again, while the connection and flag are reset.
     */
    private void _closeOTG() {
        if (device != null && usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            otgOpened = false;
            Logger2.debug(TAG, "_closeOTG()");
        }
    }


    /**
     * First step of the AOA COM port. Returns true only when an accessory has been set,
     * openAccessory returned a descriptor and that descriptor's FileDescriptor is non-null. Only
     * then is the descriptor kept for _openAOA.
     */
    private boolean _prepareAOA() {
        if (accessory == null) {
            _logMessage("_prepareAOA(): No suitable Accessory found");
        } else {
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            ParcelFileDescriptor fileDescriptor = usbManager.openAccessory(accessory);
            if (fileDescriptor == null) {
                _logMessage("_prepareAOA(): UsbManager#openAccessory failed");
            } else {
                FileDescriptor fd = fileDescriptor.getFileDescriptor();

                if (fd != null) {
                    accessoryDescriptor = fileDescriptor;
                    _logMessage("_prepareAOA(): getFileDescriptor succeeded");
                    return true;
                } else {
                    _logMessage("_prepareAOA(): getFileDescriptor failed");
                }
            }
        }
        return false;
    }

    /**
     * Second step of the AOA COM port. It reads accessoryDescriptor straight away, so it expects
     * _prepareAOA to have stored a descriptor first.
     */
    private ResultCode _openAOA() {
        ResultCode result = ResultCode.FAILED;
        FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor();
        if (accessoryDescriptor == null) {
            _logMessage("_openAOA(): ParcelFileDescriptor is null");
        } else {
            // Both streams wrap the same file descriptor and are not closed here; the descriptor
            // is released through accessoryDescriptor.close() in _closeAOA.
            FileInputStream in = new FileInputStream(fileDescriptor);
            FileOutputStream out = new FileOutputStream(fileDescriptor);
            result = openAccessory(in, out);
            if (result == ResultCode.SUCCESS) {
                aoaOpened = true;
            }
            _logMessage(String.format(Locale.ENGLISH, "_openAOA(): openAccessory=%s", result.toString()));

        }
        return result;
    }

    /**
     * Skipped entirely unless both an accessory and a descriptor are set. The field and aoaOpened
     * are cleared in the finally block, so they reset even if close() throws.
     */
    private void _closeAOA() {
        if (accessory != null && accessoryDescriptor != null) {
            if (accessoryDescriptor != null) {
                try {
                    accessoryDescriptor.close();
                    Logger2.debug(TAG, "_closeAOA()");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    accessoryDescriptor = null;
                    aoaOpened = false;
                }
            }
            // The engine is told to close its accessory side only after the Android descriptor has
            // been closed.
            closeAccessory();
        }
    }

    public boolean isOtgOpen() {
        synchronized (lock){
            return otgOpened;
        }
    }

    public boolean isAoaOpen() {
        synchronized (lock) {
            return aoaOpened;
        }
    }

    /**
     * Integer division truncates the engine's millisecond position, so 5999 ms reports 5 seconds.
     */
    public int getPositionSeconds() {
        final int playerPositionMSec = getCurrentPosition();
        return (playerPositionMSec / 1000);
    }

    /**
     * Looks up the duration of whichever music id the engine currently reports, truncated to whole
     * seconds like getPositionSeconds.
     */
    public int trackDurationSeconds() {

        final int currentMusicId = getCurrentMusicID();
        final int durationMSec = getDuration(currentMusicId);

        return (durationMSec / 1000);
    }

    /**
     * Pauses playback and clears the playlist if the player is open
     */
    public void clearPlayer2() {
        Logger2.debug(TAG, "clearPlayer()");

        // Does nothing when the player is not open. The pause and clear results are only logged,
        // so a failure here does not stop the caller.
        if (isPlayerOpen()) {
            // If playing, pause it
            if (isPlaying()) {
                final ResultCode stopResult = pause();
                reportOnContext(stopResult, "pause()");
            }

            // Clear playlist
            {
                final ResultCode clearResult = clearPlaylist();
                reportOnContext(clearResult, "clearPlaylist()");
            }
        }
    }

    /**
     * Closes the OTG and AOA ports
     */
    public void closeComPortIfNeeded2() {
        // Closes OTG first, then AOA; each close method checks its own handles and does nothing
        // when they are absent.
        Logger2.debug(TAG, "closeComPortIfNeeded()");
        _closeOTG();
        _closeAOA();
    }

    /**
     * Receives failure messages from reportResult. Its body is empty, so failures only reach the
     * log.
     */
    private void onStatus(Context context, String msg) {
        // intentionally empty
    }

    /**
     * Whether the given connection and source mode need a COM port.
     * @param connectionType connection type
     * @param sourceMode source mode
     * @return true if needs comport, false otherwise
     */
    public boolean isComPortRequired(ConnectionType connectionType, SourceType sourceMode) {
        // OTG needs the port for every source except STAND_ALONE; AOA needs it for every source
        // except CAR_SOURCE and STAND_ALONE; any other connection type never needs it. For OTG or
        // AOA, sourceMode must be non-null because switching on a null enum throws
        // NullPointerException.
        boolean r = true;

        if (connectionType == ConnectionType.OTG) {
            switch (sourceMode) {
                case STAND_ALONE:
                    r = false;
                    break;
                default:
                    break;
            }
        } else if (connectionType == ConnectionType.AOA) {
            switch (sourceMode) {
                case CAR_SOURCE:
                case STAND_ALONE:
                    r = false;
                    break;
                default:
                    break;
            }
        } else {
            r = false;
        }
        return r;
    }

    /**
     * @return whether the player is open
     */
    public boolean isPlayerOpen() {
        synchronized (lock) {
            return opened;
        }
    }

    /**
     * Static mapping with no player state. OTG with CAR_SOURCE gives EXTERNAL_MODE_USB_AUDIO_INOUT
     * and OTG with any other source gives EXTERNAL_MODE_USB_AUDIO_OUT. Every AOA source and every
     * other connection type gives EXTERNAL_MODE_OFF.
     */
    public static ExternalMode preferredExternalMode2(ConnectionType connectionMode,
                                                      SourceType sourceMode) {
        ExternalMode externalMode;

        if (connectionMode == ConnectionType.OTG) {
            switch (sourceMode) {
                case CAR_SOURCE:
                    externalMode = ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT;
                    break;
                default:
                    externalMode = ExternalMode.EXTERNAL_MODE_USB_AUDIO_OUT;
            }
        } else if (connectionMode == ConnectionType.AOA) {
            switch (sourceMode) {
                case UNKNOWN:
                    externalMode = ExternalMode.EXTERNAL_MODE_OFF;
                    break;
                case STAND_ALONE:
                    externalMode = ExternalMode.EXTERNAL_MODE_OFF;
                    break;

                case THROUGH:
                case CAR_SOURCE:
                case SP_OTHER_SOURCE:
                case MIX_OTHER_SOURCE:
                    externalMode = ExternalMode.EXTERNAL_MODE_OFF;
                    break;

                case SP_GENUINE_SOURCE:
                case MIX_GENUINE_SOURCE:
                    externalMode = ExternalMode.EXTERNAL_MODE_OFF;
                    break;
                default:
                    externalMode = ExternalMode.EXTERNAL_MODE_OFF;
            }
        } else {
            externalMode = ExternalMode.EXTERNAL_MODE_OFF;
        }

        Logger2.debug(TAG, "preferredExternalMode(connectionMode:"
                + connectionMode + " sourceMode:" + sourceMode + "):" + externalMode);

        return externalMode;
    }

    /**
     * Truncates to whole seconds; for example 183500 ms gives 183.
     */
    public int getDurationSeconds(int musicId) {
        final int durationMSec = getDuration(musicId);
        return (durationMSec / 1000);
    }

    /**
     * Runs the finalizer first, then pauses and clears the playlist, then closes the engine; the
     * returned code is close()'s. Returns SUCCESS without doing anything when the player is not
     * open. It does not reset opened or lastExternalMode, which closePlayerIfNeeded3 does after a
     * SUCCESS.
     */
    private ResultCode _closePlayer(Runnable finalizer) {
        ResultCode result = ResultCode.SUCCESS;
        if (isPlayerOpen()) {
            if (finalizer != null) {
                finalizer.run();
            }
            clearPlayer2();

            result = close();
            result = reportOnContext(result, "close()");

            Logger2.debug(TAG, "_closePlayer(): " + result);
        } else {
            Logger2.debug(TAG, "Not Open");
        }

        return result;
    }


    public ResultCode seekSeconds(int seconds) {
        // The multiplication is in int, so values above 2,147,483 seconds overflow before reaching
        // seek().
        final int milliseconds = seconds * 1000;
        final ResultCode seekResult = seek(milliseconds);
        return seekResult;
    }

    /**
     * Same test openPlayerIfNeeded uses to choose a fresh open, but without its forceInternal
     * override, so the two can disagree when forceInternal is true.
     */
    public boolean shouldOpenPlayer(ConnectionType connectionMode, SourceType sourceMode) {
        ExternalMode externalMode = preferredExternalMode2(connectionMode, sourceMode);
        return needsOpenPlayer2(connectionMode, sourceMode) &&
                isExternalModeChanged(externalMode);
    }

    /**
     * Opens the player and the COM port when the connection and source mode need them,
     * closing a player that was opened with another external mode first.
     */
    public ResultCode openPlayerIfNeeded(
            final int playerNo,
            final int bufferNumber,
            final ConnectionType connectionMode,
            final SourceType sourceMode,
            final Runnable onGeneralConfigurationComplete,
            final Runnable onComPortOpened,
            final Runnable finalizer,
            boolean forceInternal) {
        // Stays null on some branches, for example AOA with CAR_SOURCE, where no open is needed
        // and no COM port is required. Callers must accept a null result.
        ResultCode result = null;

        ExternalMode externalMode = preferredExternalMode2(connectionMode, sourceMode);

        // Applied after the mapping, so both the change test and the open() call use
        // EXTERNAL_MODE_OFF, whatever preferredExternalMode2 returned.
        if (forceInternal) {
            Logger2.debug(TAG, "openPlayerIfNeeded: Forced EXTERNAL_MODE_OFF");
            externalMode = ExternalMode.EXTERNAL_MODE_OFF;
        }

        if (needsOpenPlayer2(connectionMode, sourceMode)) {
            boolean isExternalModeChanged = isExternalModeChanged(externalMode);
            // Set when the prepare step succeeds. The engine hand-off (_openComPort) is then
            // delayed until open() has succeeded and the player has been configured.
            boolean needsReopenForAuto = false;
            if (isExternalModeChanged) {
                // Closes a player opened with another external mode, running the finalizer. After
                // a successful close lastExternalMode is null and any OTG connection is closed, so
                // the OTG reopen test below becomes true.
                closePlayerIfNeeded3(finalizer);

                if (isComPortRequired(connectionMode, sourceMode)) {
                    // Example: OTG with CAR_SOURCE while the player runs with USB_AUDIO_OUT. The
                    // mode changes to INOUT, the close above drops the OTG port,
                    // needsComPortReopen returns true, the device is prepared here, and _openOTG
                    // runs after open().
                    if (needsComPortReopen(connectionMode, externalMode)) {
                        closeComPortIfNeeded2();
                        needsReopenForAuto = openComPort(connectionMode);
                    } else {
                        Logger2.debug(TAG, "openPlayer: No reopen ComPort required");
                    }
                }

                result = open(
                        playerNo,
                        bufferNumber,
                        dataPath,
                        sampleRate,
                        getNativeLibraryDir(getContext()),
                        externalMode.getValue(),
                        enableFlag);

                Logger2.debug(TAG, "openPlayer: sourceMode:" + sourceMode + " externalMode:" + externalMode + " result:" + result);
                // If open() fails, no state is recorded, no settings are applied, no callback
                // runs, and a COM port prepared above is not handed to the engine.
                if (result == ResultCode.SUCCESS) {
                    opened = true;
                    this.lastExternalMode = externalMode;
                    this.sourceMode = sourceMode;

                    // −4 dB for an UNKNOWN connection and −14 dB for all others. The same values
                    // are reapplied whenever an open player is reused.
                    float outputVolume;
                    if (connectionMode == ConnectionType.UNKNOWN) {
                        outputVolume = -4.0f;
                    } else {
                        outputVolume = -14.0f;
                    }
                    ResultCode outputVolumeResult = setOutputLevel(outputVolume);
                    reportOnContext(outputVolumeResult, "setOutputLevel(" + outputVolume + ")");

                    // The three filter function ids are ORed into one bit mask, so all three
                    // filters are enabled in a single setFilterConfig call.
                    int filterConfig = FilterStatus.FilterFunctionId.BEAT_BLASTER.getValue()
                            | FilterStatus.FilterFunctionId.SOUND_FIELD_CONTROLLER.getValue()
                            | FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.getValue();
                    // From here the method's result is setFilterConfig's, unless the COM port
                    // hand-off below replaces it. Output level, mix style and applause effect
                    // results are only logged.
                    result = setFilterConfig(filterConfig);
                    reportOnContext(result, "setFilterConfig()");

                    ResultCode mixStyleResult = setMixStyle(PlayerStatus.MixStyle.NONE);
                    reportOnContext(mixStyleResult, "setMixStyle(NONE)");

                    ResultCode applauseEffectResult = applauseEffectInitialize(applauseEffectPath + "/");
                    reportOnContext(applauseEffectResult, "applauseEffectInitialize()");

                    if (needsReopenForAuto) {
                        result = _openComPort(connectionMode);
                        result = reportOnContext(result, "_openComPort(" + connectionMode + ")");
                        if (result == ResultCode.SUCCESS) {
                            if (onComPortOpened != null) {
                                onComPortOpened.run();
                            }
                        }
                    }

                    // Runs after every fresh successful open, even if the COM port hand-off above
                    // failed.
                    if (onGeneralConfigurationComplete != null) {
                        onGeneralConfigurationComplete.run();
                    }
                }
            } else {
                // Reuse path: the player is already open with the same external mode, so it is
                // left running and only state and output level are refreshed.
                Logger2.debug(TAG, "openPlayer: No reopen required");

                result = ResultCode.SUCCESS;

                boolean onStatusNeeded = false;

                opened = true;
                lastExternalMode = externalMode;
                // Example: OTG moving from STAND_ALONE to THROUGH keeps USB_AUDIO_OUT. No reopen
                // happens, but the source changed, so onGeneralConfigurationComplete runs.
                if (this.sourceMode != null) {
                    onStatusNeeded = this.sourceMode != sourceMode;
                } else {
                    onStatusNeeded = true;
                }
                this.sourceMode = sourceMode;

                float outputVolume;
                if (connectionMode == ConnectionType.UNKNOWN) {
                    outputVolume = -4.0f;
                } else {
                    outputVolume = -14.0f;
                }
                ResultCode outputVolumeResult = setOutputLevel(outputVolume);
                reportOnContext(outputVolumeResult, "setOutputLevel(" + outputVolume + ")");

                // Since the player is already open, the prepare and hand-off steps run back to
                // back here instead of being split around open().
                if (isComPortRequired(connectionMode, sourceMode)) {
                    if (needsComPortReopen(connectionMode, externalMode)) {
                        closeComPortIfNeeded2();
                        if (openComPort(connectionMode)) {
                            // Replaces the SUCCESS set above, so a failed hand-off is returned; if
                            // preparing fails, the result stays SUCCESS.
                            result = _openComPort(connectionMode);
                            result = reportOnContext(result, "_openComPort(" + connectionMode + ")");
                            if (result == ResultCode.SUCCESS) {
                                if (onComPortOpened != null) {
                                    onComPortOpened.run();
                                }
                            }
                        }
                    } else {
                        Logger2.debug(TAG, "openPlayer: No reopen ComPort required");
                    }
                }

                if (onStatusNeeded) {
                    if (onGeneralConfigurationComplete != null) {
                        onGeneralConfigurationComplete.run();
                    }
                }
            }
        } else {
            // No player is needed, but a required COM port may still be opened. Example: AOA with
            // THROUGH closes the player, then opens the accessory if it is not open yet.
            Logger2.debug(TAG, "openPlayer: No open required");

            closePlayerIfNeeded3(finalizer);

            if (isComPortRequired(connectionMode, sourceMode)) {
                if (needsComPortReopen(connectionMode, externalMode)) {
                    closeComPortIfNeeded2();
                    if (openComPort(connectionMode)) {
                        result = _openComPort(connectionMode);
                        result = reportOnContext(result, "_openComPort(" + connectionMode + ")");

                        if (result == ResultCode.SUCCESS) {
                            if (onComPortOpened != null) {
                                onComPortOpened.run();
                            }
                        }
                    }
                } else {
                    Logger2.debug(TAG, "openPlayer: No reopen ComPort required");

                    // SUCCESS is set here only when the port is already in the wanted state; a
                    // failed prepare leaves the result null.
                    result = ResultCode.SUCCESS;
                }
            }
        }

        Logger2.debug(TAG, "result: " + result);
        return result;
    }

    /**
     * True for OTG and for connection types other than AOA. For AOA it is false for UNKNOWN,
     * THROUGH, CAR_SOURCE, SP_OTHER_SOURCE and MIX_OTHER_SOURCE, and true for the remaining
     * sources. A null sourceType with AOA throws NullPointerException.
     */
    public static boolean needsOpenPlayer2(ConnectionType connectionType, SourceType sourceType) {
        boolean result = true;
        if (connectionType == ConnectionType.OTG) {
            // always open
        } else if (connectionType == ConnectionType.AOA) {
            switch (sourceType) {
                case UNKNOWN:
                case THROUGH:
                case CAR_SOURCE:
                case SP_OTHER_SOURCE:
                case MIX_OTHER_SOURCE:
                    result = false;
                    break;

                case STAND_ALONE:
                case SP_GENUINE_SOURCE:
                case MIX_GENUINE_SOURCE:
                    break;
            }
        }

        Logger2.debug(TAG, "needsOpenPlayer(" + sourceType + "): " + result);
        return result;
    }

    /**
     * Second step of opening a COM port: hands an already prepared OTG connection or AOA
     * descriptor to the engine. Connection types other than OTG and AOA give FAILED.
     */
    private ResultCode _openComPort(ConnectionType connectionMode) {
        switch (connectionMode) {
            case OTG:
                return _openOTG();
            case AOA:
                return _openAOA();
            default:
                return ResultCode.FAILED;
        }
    }

    /**
     * ConvertEQBand 31 To 13
     *
     * @param originBands Original band
     * @param convertBands Converted band
     * @return Successful conversion
     */
    public boolean convertBands31To13(List<MultiBandEq.BandGain> originBands, List<MultiBandEq.BandGain> convertBands) {
        // convertBands must be an empty, non-null list, and originBands must hold exactly the
        // BAND_31 count of entries. Converted gains are appended only on success, so on any
        // failure convertBands stays empty.
        boolean result = false;
        if ((convertBands != null) && (originBands != null) && (convertBands.isEmpty())) {
            final int bandCount13 =  MultiBandEq.BandType.BAND_13.getBandCount();
            final int bandCount31 =  MultiBandEq.BandType.BAND_31.getBandCount();
            final int originSize = originBands.size();

            if (bandCount31 == originSize) {
                float[] originDb = new float[bandCount31];
                float[] convertDb = new float[bandCount13];

                for (int i = 0; i < bandCount31; i++) {
                    originDb[i] = originBands.get(i).getGain();
                }

                // Delegates to the array form, which checks both lengths again and calls the
                // engine.
                result = convertBand31To13(originDb, convertDb);
                if (result) {
                    for (int i = 0; i < bandCount13; i++) {
                        convertBands.add(new MultiBandEq.BandGain(convertDb[i]));
                    }
                }
            } else {
                Logger2.error(TAG, "convertEQBand31To13() size error." + originSize);
            }
        } else {
            Logger2.error(TAG, "convertEQBand31To13() parameter error.");
        }
        return result;
    }

    /**
     * Convert EQBand 31 To 13
     *
     * @param originDb Original band in dB
     * @param convertDb Converted band in dB
     * @return Successful conversion
     */
    public boolean convertBand31To13(float[] originDb, float[] convertDb) {
        // The engine fills convertDb in place in CONVERT_EQ_MODE_31_13. Returns false on null
        // arrays, on lengths that differ from the BAND_31 and BAND_13 counts, or when the engine
        // does not report SUCCESS.
        boolean result = false;
        if ((originDb != null) && (convertDb != null)) {
            final int bandCount13 =  MultiBandEq.BandType.BAND_13.getBandCount();
            final int bandCount31 =  MultiBandEq.BandType.BAND_31.getBandCount();
            if (originDb.length == bandCount31 && convertDb.length == bandCount13) {
                final ResultCode convertResult = convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_31_13, originDb, convertDb);
                if (convertResult == ResultCode.SUCCESS) {
                    result = true;

                    Logger2.debug(TAG, "convertEQBand31To13() " + Arrays.toString(convertDb));
                } else {
                    Logger2.error(TAG, "convertEQBand31To13() ResultCode:" + convertResult);
                }
            } else {
                Logger2.error(TAG, "convertEQBand31To13() invalidParameter. in size:"
                        + originDb.length + " out size:" + convertDb.length);
            }
        } else {
            Logger2.error(TAG, "convertEQBand31To13() null error.");
        }
        return result;
    }

    /**
     * Get EQ Preset
     *
     * @param bandType 13 or 31
     * @param eqPresetType Preset type
     * @return Preset EQ array
     */
    public float[] getPresetEqualizer(@NonNull MultiBandEq.BandType bandType, @NonNull EqPresetType eqPresetType) {
        // Unboxes the engine's preset list into a float array of the same length.
        ArrayList<Float> gains = fetchPresetBands(bandType, eqPresetType);
        float[] result = new float[gains.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = gains.get(i);
        }
        return result;
    }

    /**
     * Close player(if needed)
     *
     * @param finalizer Operation after closing the player
     */
    public void closePlayerIfNeeded3(Runnable finalizer) {
        // The state is reset only when the close succeeds; after a failed close opened stays true,
        // so the next call tries again. An open OTG connection is closed together with the player,
        // while an AOA accessory is left open.
        if (isPlayerOpen()) {
            Logger2.debug(TAG, "closePlayerIfNeeded()");
            final ResultCode closeResult = _closePlayer(finalizer);
            if (closeResult == ResultCode.SUCCESS) {
                if (isOtgOpen()) {
                    _closeOTG();
                }

                opened = false;
                lastExternalMode = null;
                sourceMode = null;
                Logger2.debug(TAG, "lastExternalMode = null");
            }
        } else {
            Logger2.debug(TAG, "closePlayerIfNeeded(): Not Open");
        }
    }

    /**
     * Whether the external mode differs from the one the player was opened with
     * (always true while the player is closed)
     * @param newExternalMode new external mode value
     * @return true if changed, false otherwise
     */
    public boolean isExternalModeChanged(ExternalMode newExternalMode) {
        // While closed this is always true. While open it compares with the mode recorded at open;
        // for example, open with USB_AUDIO_OUT and a new USB_AUDIO_INOUT gives true.
        return !isPlayerOpen() ? true : newExternalMode != lastExternalMode;
    }

    /**
     * For OTG, a reopen is needed when the port is not open or the external mode differs from the
     * recorded one. For AOA, only when the port is not open. Other connection types never need
     * one.
     */
    public boolean needsComPortReopen(ConnectionType connectionType, ExternalMode newExternalMode) {
        boolean result = false;

        if (connectionType == ConnectionType.OTG) {
            result = !isOtgOpen() ? true : newExternalMode != lastExternalMode;
        } else if (connectionType == ConnectionType.AOA) {
            result = !isAoaOpen();
        }

        return result;
    }

    /**
     * Passing null closes both the OTG and the AOA ports before the device is cleared. A non-null
     * device is only stored; it is opened later by openPlayerIfNeeded.
     */
    public void setOtgDevice(@Nullable UsbDevice device) {
        if (device == null) {
            this.closeComPortIfNeeded2();
        }
        this.device = device;
    }

    /**
     * Like setOtgDevice: null closes both ports, and a non-null accessory is only stored until the
     * next open.
     */
    public void setAoaAccessory(@Nullable UsbAccessory accessory) {
        if (accessory == null) {
            this.closeComPortIfNeeded2();
        }
        this.accessory = accessory;
    }

    /**
     * First step of opening a COM port: gets the OS-level handle without involving the engine.
     * Connection types other than OTG and AOA give false.
     */
    private boolean openComPort(ConnectionType connectionMode) {
        switch (connectionMode) {
            case OTG:
                return _prepareOTG();
            case AOA:
                return _prepareAOA();
            default:
                return false;
        }
    }

    /**
     * Speaker selection picks the seat (LEFT only for FRONT_LEFT) and the segment family;
     * processor mode picks the segment. FRONT_LEFT and FRONT_RIGHT use the same segment ids and
     * differ only by seat, and REAR_ALL and ALL_ON share the ALL ids. Any other combination
     * returns null without asking the engine.
     */
    public TimeAlignmentValue getTimeAlignment(SpeakerSelection speakerSelection, ProcessorMode processorMode) {
        TimeAlignmentValue timeAlignment = null;
        TimeAlignmentStatus.PresetId presetId = null;
        TimeAlignmentStatus.SeatPosition seatPosition = null;


        switch (speakerSelection) {
            case FRONT_ALL: {
                seatPosition = TimeAlignmentStatus.SeatPosition.RIGHT;
                switch (processorMode) {
                    case MODE_1: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_A_FRONT;
                        break;
                    }
                    case MODE_2: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_B_FRONT;
                        break;
                    }
                    case MODE_3: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_C_FRONT;
                        break;
                    }
                }
                break;
            }
            case REAR_ALL:
            case ALL_ON: {
                seatPosition = TimeAlignmentStatus.SeatPosition.RIGHT;
                switch (processorMode) {
                    case MODE_1: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_A_ALL;
                        break;
                    }
                    case MODE_2: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_B_ALL;
                        break;
                    }
                    case MODE_3: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_C_ALL;
                        break;
                    }
                }
                break;
            }
            case FRONT_RIGHT: {
                seatPosition = TimeAlignmentStatus.SeatPosition.RIGHT;
                switch (processorMode) {
                    case MODE_1: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_A;
                        break;
                    }
                    case MODE_2: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_B;
                        break;
                    }
                    case MODE_3: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_C;
                        break;
                    }
                }
                break;
            }
            case FRONT_LEFT: {
                seatPosition = TimeAlignmentStatus.SeatPosition.LEFT;
                switch (processorMode) {
                    case MODE_1: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_A;
                        break;
                    }
                    case MODE_2: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_B;
                        break;
                    }
                    case MODE_3: {
                        presetId = TimeAlignmentStatus.PresetId.MIX_PLY_SEGMENT_ID_C;
                        break;
                    }
                }
                break;
            }
        }

        // Both must be resolved, so an unlisted speaker selection or processor mode never reaches
        // getTimeAlignmentPreset.
        if ((presetId != null) && (seatPosition != null)) {
            Logger2.debug(TAG, "presetId:" + presetId + ", SeatPosition:" + seatPosition);
            timeAlignment = getTimeAlignmentPreset(presetId, seatPosition);
        }
        return timeAlignment;
    }


    /**
     * ConvertEQBand 13 To  31
     *
     * @param originBands Original band
     * @param convertBands Converted band
     * @return Successful conversion
     */
    public boolean convertBands13To31(List<MultiBandEq.BandGain> originBands, List<MultiBandEq.BandGain> convertBands) {
        // Mirror of convertBands31To13: originBands must hold the BAND_13 count and convertBands
        // must be empty. Results are appended only on success.
        boolean result = false;
        if ((convertBands != null) && (originBands != null) && (convertBands.isEmpty())) {
            final int bandCount13 =  MultiBandEq.BandType.BAND_13.getBandCount();
            final int bandCount31 =  MultiBandEq.BandType.BAND_31.getBandCount();
            final int originSize = originBands.size();

            if (bandCount13 == originSize) {
                float[] originDb = new float[bandCount13];
                float[] convertDb = new float[bandCount31];

                for (int i = 0; i < bandCount13; i++) {
                    originDb[i] = originBands.get(i).getGain();
                }

                result = convertBand13To31(originDb, convertDb);
                if (result) {
                    for (int i = 0; i < bandCount31; i++) {
                        convertBands.add(new MultiBandEq.BandGain(convertDb[i]));
                    }
                }
            } else {
                Logger2.error(TAG, "convertEQBand13To31() size error." + originSize);
            }
        } else {
            Logger2.error(TAG, "convertEQBand13To31() parameter error.");
        }
        return result;
    }

    /**
     * Convert EQ Band 13 To 31
     *
     * @param originDb Original band in dB
     * @param convertDb Converted band in dB
     * @return Successful conversion
     */
    public boolean convertBand13To31(float[] originDb, float[] convertDb) {
        // The engine fills convertDb in place in CONVERT_EQ_MODE_13_31. Returns false on null
        // arrays, wrong lengths or any engine result other than SUCCESS.
        boolean result = false;
        if ((originDb != null) && (convertDb != null)) {
            final int bandCount13 =  MultiBandEq.BandType.BAND_13.getBandCount();
            final int bandCount31 =  MultiBandEq.BandType.BAND_31.getBandCount();

            if (originDb.length == bandCount13 && convertDb.length == bandCount31) {
                final ResultCode convertResult = convertBand(MultiBandEQConvertBandMode.CONVERT_EQ_MODE_13_31, originDb, convertDb);
                if (convertResult == ResultCode.SUCCESS) {
                    result = true;

                    Logger2.debug(TAG, "convertEQBand13To31() " + Arrays.toString(convertDb));
                } else {
                    Logger2.error(TAG, "convertEQBand13To31() ResultCode:" + convertResult);
                }
            } else {
                Logger2.error(TAG, "convertEQBand13To31() invalidParameter. in size:"
                        + originDb.length + " out size:" + convertDb.length);
            }
        } else {
            Logger2.error(TAG, "convertEQBand13To31() null error.");
        }
        return result;
    }

    /**
     * Set Preset EQ (apply to the source)
     *
     * @param sourceType Source type
     * @param eqPresetType Preset EQ
     * @return Successful setting
     */

    public boolean setPresetEq(SourceType sourceType, EqPresetType eqPresetType) {
        // For the sources in the first group, the preset id is sent as a 31-band equalizer preset;
        // false is returned if the player is closed or the engine fails. The other-source modes
        // change nothing and return true.
        boolean result = true;
        switch (sourceType) {
            case UNKNOWN:
            case STAND_ALONE:
            case CAR_SOURCE:
            case SP_GENUINE_SOURCE:
            case MIX_GENUINE_SOURCE: {
                final PresetId presetId = toPresetId(eqPresetType);
                ResultCode setResult = ResultCode.FAILED;
                if (isPlayerOpen()) {
                    setResult = setMultiBandEqualizer(EqualizerType.TYPE_31_BAND, presetId);
                } else {
                    Logger2.error(TAG, "setPresetEQ() Player is not opened.");
                }
                if (setResult != ResultCode.SUCCESS) {
                    result = false;
                }
                break;
            }

            case THROUGH:
            case SP_OTHER_SOURCE:
            case MIX_OTHER_SOURCE: {
                // nothing to apply
                break;
            }
        }
        return result;
    }

    /**
     * Several app presets share an engine preset: FORRO uses DYNAMIC, JAZZ uses VIVID, ULTRA_BASS
     * uses SBASS, TRUE_ACOUSTIC uses NATURAL and EDM_BEAST uses ELETRONICA. Unlisted values map to
     * CUSTOM, and a null argument throws NullPointerException.
     */
    private PresetId toPresetId(EqPresetType eqPresetType) {
        PresetId result;

        switch (eqPresetType){
            case CUSTOM:        result = PresetId.CUSTOM; break;
            case FLAT:          result = PresetId.FLAT; break;
            case SUPER_BASS:    result = PresetId.SBASS; break;
            case POWERFUL:      result = PresetId.POWERFULL; break;
            case NATURAL:       result = PresetId.NATURAL; break;
            case VOCAL:         result = PresetId.VOCAL; break;
            case TODOROKI:      result = PresetId.TODOROKI; break;
            case POP_ROCK:      result = PresetId.POP_ROCK; break;
            case ELETRONICA:    result = PresetId.ELETRONICA; break;
            case SAMBA:         result = PresetId.SAMBA; break;
            case SERTANEJO:     result = PresetId.SERTANEJO; break;
            case PRO:           result = PresetId.PRO; break;
            case BANDA:         result = PresetId.BANDA; break;
            case DYNAMIC:       result = PresetId.DYNAMIC; break;
            case FORRO:         result = PresetId.DYNAMIC; break;
            case VIVID:         result = PresetId.VIVID; break;
            case JAZZ:          result = PresetId.VIVID; break;
            case ULTRA_BASS:    result = PresetId.SBASS; break;
            case TRUE_ACOUSTIC: result = PresetId.NATURAL; break;
            case EDM_BEAST:     result = PresetId.ELETRONICA; break;
            default:            result = PresetId.CUSTOM; break;
        }

        Logger2.debug(TAG, "EQ Id:" + result);
        return result;
    }

    /**
     * Maps BAND_13 and BAND_31 to the engine's equalizer types; any other value leaves the result
     * null.
     */
    @NonNull
    private EqualizerType toEqualizerType(@NonNull MultiBandEq.BandType bandType) {
        EqualizerType result = null;
        switch (bandType) {
            case BAND_13: {
                result = EqualizerType.TYPE_13_BAND;
                break;
            }
            case BAND_31: {
                result = EqualizerType.TYPE_31_BAND;
                break;
            }

        }
        return result;
    }

    /**
     * Set EQ (apply to the source)
     * [EQ Value] = [tuning EQ] [Makeup EQ] [Foundation EQ] [Source EQ]
     *
     * @param sourceType Source type
     * @param tuningEq EQ information
     * @param foundationEq Foundation EQ information
     * @param sourceCalibration Source correction information
     * @return Successful setting
     */
    public boolean setEq(@NonNull SourceType sourceType, @NonNull EqualizerPreset tuningEq
            , @NonNull FoundationPreset foundationEq, @NonNull SourceCalibration sourceCalibration) {
        // The returned value is false unless setEqBands or setPresetEq reports success for the
        // branch taken; the no-op sources return true.
        boolean result = false;

        // [EQ Value] = [tuning EQ] [Makeup EQ] [Foundation EQ] [Source EQ]
        List<MultiBandEq.BandGain> tuningBandGains = (List) tuningEq.getBankMap().get(tuningEq.getBank());

        final BandType eQ31BandType = BandType.BAND_31;
        int eQ31BandSize = eQ31BandType.getBandCount();

        switch (sourceType) {
            // For UNKNOWN, only the tuning curve is used. A makeup preset goes through setPresetEq
            // as a preset id, any other preset sends its own bands, and the foundation and
            // calibration are ignored.
            case UNKNOWN: {
                result = true;
                if (tuningEq.getPresetType() == PresetType.MAKEUP_PRESET) {
                    result = setPresetEq(sourceType, tuningEq.getPresetType2());
                } else {
                    ArrayList<Float> presetBandsFloat = MultiBandEq.toFloatList(tuningBandGains);
                    if (!setEqBands(presetBandsFloat)) {
                        result = false;
                    }
                }
                break;
            }
            case THROUGH:
            case STAND_ALONE:
            case SP_OTHER_SOURCE:
            case MIX_OTHER_SOURCE:{
                // nothing to apply
                result = true;
                break;
            }

            // Tuning, foundation and, when present, the source-cancelling curve are added band by
            // band.
            case CAR_SOURCE: {
                boolean convertResult = true;
                final BandType foundationEqBandType;
                final BandType tuningEqBandType;
                float[] tuningBandsDb = null;
                float[] foundationBandsDb = null;
                float[] cancellingBandsDb = null;

                // A makeup preset's curve is fetched from the engine in the 31-band layout,
                // whatever band type the preset object reports.
                if (tuningEq.getPresetType() == PresetType.MAKEUP_PRESET) {
                    tuningBandsDb = getPresetEqualizer(eQ31BandType , tuningEq.getPresetType2());
                    tuningEqBandType = eQ31BandType;
                } else {
                    tuningEqBandType = tuningEq.getBandType();
                    tuningBandsDb = MultiBandEq.toFloatArray(tuningBandGains);
                }

                foundationBandsDb = MultiBandEq.toFloatArray((List) foundationEq.getBankMap().get(foundationEq.getBank()));
                foundationEqBandType = foundationEq.getBandType();
                if (sourceType == SourceType.CAR_SOURCE) {
                    CancellingEq cancellingEq = sourceCalibration.getCancellingEq();
                    // The cancelling curve is used only when calibration is enabled and available
                    // and an EQ exists. convertCancellingToArray always returns the BAND_13 count
                    // of entries.
                    if (sourceCalibration.isEnabled() && sourceCalibration.isAvailable() && cancellingEq != null) {
                        cancellingBandsDb = convertCancellingToArray(cancellingEq.getValues());
                    }
                }

                // If either curve is 31-band, every 13-band curve is first converted up to 31.
                // Example: a 13-band tuning with a 31-band foundation converts only the tuning,
                // plus the cancelling curve when it exists.
                if ((tuningEqBandType == eQ31BandType) || (foundationEqBandType == eQ31BandType)) {
                    float[] afterTuningEqDb, afterFoundationEqDb, afterCancellingEqDb;
                    afterTuningEqDb = afterFoundationEqDb = afterCancellingEqDb = null;

                    if (tuningEqBandType == BandType.BAND_13) {
                        afterTuningEqDb = new float[eQ31BandSize];
                        convertResult = convertBand13To31(tuningBandsDb, afterTuningEqDb);
                    } else {
                        afterTuningEqDb = tuningBandsDb;
                    }

                    if (foundationEqBandType == BandType.BAND_13) {
                        afterFoundationEqDb = new float[eQ31BandSize];
                        convertResult = convertBand13To31(foundationBandsDb, afterFoundationEqDb);
                    } else {
                        afterFoundationEqDb = foundationBandsDb;
                    }

                    // The cancelling conversion is skipped when the foundation conversion failed.
                    // In that case the unconverted array is kept, but nothing is sent because
                    // convertResult is false.
                    if (convertResult && cancellingBandsDb != null)  {
                        afterCancellingEqDb = new float[eQ31BandSize];
                        convertResult = convertBand13To31(cancellingBandsDb, afterCancellingEqDb);
                    } else {
                        afterCancellingEqDb = cancellingBandsDb;
                    }

                    // When a conversion fails, result stays false and no equalizer is sent.
                    if (convertResult) {
                        ArrayList<Float> mixBandsFloat = mixBands3(eQ31BandType, afterTuningEqDb, afterFoundationEqDb, afterCancellingEqDb);
                        result = setEqBands(mixBandsFloat);
                    }
                } else {
                    // Both curves are 13-band here, so the cancelling curve, which is always 13
                    // entries, is mixed without conversion.
                    ArrayList<Float> mixBandsFloat = mixBands3(BandType.BAND_13, tuningBandsDb, foundationBandsDb, cancellingBandsDb);
                    result = setEqBands(mixBandsFloat);
                }
                break;
            }

            // Same as CAR_SOURCE but without the source-cancelling curve.
            case SP_GENUINE_SOURCE:
            case MIX_GENUINE_SOURCE: {
                boolean convertResult = true;
                final BandType foundationEqBandType;
                final BandType tuningEqBandType;
                float[] tuningBandsDb = null;
                float[] foundationBandsDb = null;

                if (tuningEq.getPresetType() == PresetType.MAKEUP_PRESET) {
                    tuningBandsDb = getPresetEqualizer(eQ31BandType , tuningEq.getPresetType2());
                    tuningEqBandType = eQ31BandType;
                } else {
                    tuningEqBandType = tuningEq.getBandType();
                    tuningBandsDb = MultiBandEq.toFloatArray(tuningBandGains);
                }

                foundationBandsDb = MultiBandEq.toFloatArray((List) foundationEq.getBankMap().get(foundationEq.getBank()));
                foundationEqBandType = foundationEq.getBandType();

                if ((tuningEqBandType == eQ31BandType) || (foundationEqBandType == eQ31BandType)) {
                    float[] afterTuningEqDb, afterFoundationEqDb;
                    afterTuningEqDb = afterFoundationEqDb = null;

                    if (tuningEqBandType == BandType.BAND_13) {
                        afterTuningEqDb = new float[eQ31BandSize];
                        convertResult = convertBand13To31(tuningBandsDb, afterTuningEqDb);
                    } else {
                        afterTuningEqDb = tuningBandsDb;
                    }

                    if (foundationEqBandType == BandType.BAND_13) {
                        afterFoundationEqDb = new float[eQ31BandSize];
                        convertResult = convertBand13To31(foundationBandsDb, afterFoundationEqDb);
                    } else {
                        afterFoundationEqDb = foundationBandsDb;
                    }

                    if (convertResult) {
                        ArrayList<Float> mixBandsFloat = mixBands2(eQ31BandType, afterTuningEqDb, afterFoundationEqDb);
                        result = setEqBands(mixBandsFloat);
                    }
                } else {
                    ArrayList<Float> mixBandsFloat = mixBands2(BandType.BAND_13, tuningBandsDb, foundationBandsDb);
                    result = setEqBands(mixBandsFloat);
                }
                break;
            }
        }

        Logger2.debug(TAG, "setEQ() result:" + result);
        return result;
    }

    /**
     * Get the eq preset value
     *
     * @param bandType 13 or 31
     * @param eqPresetType Preset type
     * @return Preset EQ array
     */
    public ArrayList<Float> fetchPresetBands(@NonNull MultiBandEq.BandType bandType, @NonNull EqPresetType eqPresetType) {
        // Converts both enums to engine types and returns the engine's preset gains as it gives
        // them.
        EqualizerType equalizerType = toEqualizerType(bandType);
        PresetId presetId = toPresetId(eqPresetType);

        ArrayList<Float> bands = getMultiBandEqualizerPreset(equalizerType, presetId);
        Logger2.debug(TAG, "pmgPlayer.getMultiBandEqualizerPreset() " + bands);

        return bands;
    }

    @NonNull
    private float[] convertCancellingToArray(HashMap<ChannelSide, ArrayList<Float>> sourceCancellingEQInfoMap) {
        final int bandCount13 = BandType.BAND_13.getBandCount();
        float[] cancellingEqDb = new float[bandCount13];
        int i;

        for (i = 0; i < bandCount13; ++i) {
            cancellingEqDb[i] = 0.0f;
        }

        if (sourceCancellingEQInfoMap == null) {
            Logger2.error(TAG, "_convertCancellingEQToArray() null error.");
        } else {
            ArrayList<Float> sourceCancellingEQInfoLeft = sourceCancellingEQInfoMap.get(ChannelSide.LEFT);
            ArrayList<Float> sourceCancellingEQInfoRight = sourceCancellingEQInfoMap.get(ChannelSide.RIGHT);

            if ((sourceCancellingEQInfoLeft != null) && (sourceCancellingEQInfoRight != null)) {
                if ((sourceCancellingEQInfoLeft.size() == bandCount13) && (sourceCancellingEQInfoRight.size() == bandCount13)) {
                    float eqDb;
                    for (i = 0; i < bandCount13; ++i) {
                        eqDb = sourceCancellingEQInfoLeft.get(i) + sourceCancellingEQInfoRight.get(i);
                        // Skipping the division for a zero sum gives the same value as dividing.
                        if (eqDb != 0.0f) {
                            eqDb /= 2.0f;
                        }
                        cancellingEqDb[i] = eqDb;
                    }
                } else {
                    Logger2.error(TAG, "_convertCancellingEQToArray() size error.");
                }
            } else {
                Logger2.error(TAG, "_convertCancellingEQToArray() null error.");
            }
        }
        return cancellingEqDb;
    }

    /**
     * Each input is clamped to ±12 dB before adding, and the sum is clamped again. Example: tuning
     * 10, foundation 8 and cancelling −3 give 15, then 12. Each array needs at least bandCount
     * entries, and a null cancelling curve falls back to mixBands2.
     */
    private ArrayList<Float> mixBands3(@NonNull  MultiBandEq.BandType bandType, @NonNull float[] tuningEqDb
                                    , @NonNull float[] foundationEqDb, @Nullable float[] cancellingEQDb) {
        ArrayList<Float> result = null;

        // Sum all EQ values
        if (cancellingEQDb == null) {
            result = mixBands2(bandType, tuningEqDb, foundationEqDb);
        } else {
            final int bandCount = bandType.getBandCount();

            result = new ArrayList<>();
            for ( int i = 0; i <  bandCount; i++ ) {
                float valueDb = clampDb(tuningEqDb[i]) + clampDb(foundationEqDb[i]);
                valueDb = valueDb + clampDb(cancellingEQDb[i]);
                valueDb = clampDb(valueDb);
                result.add(valueDb);
            }
        }
        return result;
    }

    /**
     * Same clamping as mixBands3 with two curves. Example: a tuning of 15 becomes 12, and with a
     * foundation of −4 the band is 8; 9 plus 6 gives 15, clamped to 12.
     */
    private ArrayList<Float> mixBands2(@NonNull MultiBandEq.BandType bandType, @NonNull float[] tuningEqDb, @NonNull float[] foundationEqDb) {
        ArrayList<Float> result = null;
        final int bandCount =  bandType.getBandCount();
        result = new ArrayList<>();
        for ( int i = 0; i < bandCount; i++ ) {
            float valueDb = clampDb(tuningEqDb[i]) + clampDb(foundationEqDb[i]);
            valueDb = clampDb(valueDb);
            result.add(valueDb);
        }
        return result;
    }

    /**
     * Directory passed to open() as the engine's native library path. A null context throws
     * NullPointerException here.
     */
    private static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * The list size chooses the engine equalizer: the BAND_13 count sends a 13-band equalizer, the
     * BAND_31 count a 31-band one. Any other size, or a closed player, returns false without
     * calling the engine.
     */
    private boolean setEqBands(ArrayList<Float> eqSetBand) {
        boolean result = false;

        ResultCode setResult = ResultCode.FAILED;
        final int size = eqSetBand.size();

        Logger2.debug(TAG, "_setEQ() setMultiBandEqualizer:" + eqSetBand.toString());

        if (size == BandType.BAND_13.getBandCount()) {
            if (isPlayerOpen()) {
                setResult = setMultiBandEqualizer(EqualizerType.TYPE_13_BAND, eqSetBand);
            } else {
                Logger2.error(TAG, "_setEQ() Player is not opened.");
            }
        } else if (size == BandType.BAND_31.getBandCount()) {
            if (isPlayerOpen()) {
                setResult = setMultiBandEqualizer(EqualizerType.TYPE_31_BAND, eqSetBand);
            } else {
                Logger2.error(TAG, "_setEQ() Player is not opened.");
            }
        } else {
            Logger2.error(TAG, "_setEQ() invalid size error,");
        }

        if (setResult == ResultCode.SUCCESS) {
            result = true;
        } else {
            Logger2.error(TAG, "_setEQ() ResultConde:" + setResult);
        }
        return result;
    }

    /**
     * Logs "name=result" under the caller's tag and returns the result unchanged, so a call can be
     * wrapped inline.
     */
    public static ResultCode logCodeResult(Context context, String TAG, ResultCode result, String codeExpressionName) {
        Logger2.debug(TAG, String.format(Locale.ENGLISH, "%s=%s", codeExpressionName, result.toString()));
        return result;
    }

    /**
     * Every result is logged. Only a non-SUCCESS result with a non-null context is passed on to
     * onStatus. The result is returned unchanged so that callers can reassign it.
     */
    private ResultCode reportResult(Context context, ResultCode result, String message) {
        String logMessage = String.format(Locale.ENGLISH, "%s=%s", message, result.toString());
        _logMessage(logMessage);

        // only report if failed
        if (result != ResultCode.SUCCESS && context != null) {
            onStatus(context, logMessage);
        }

        return result;
    }
    /**
     * Uses the weakly held context, which may be null; reportResult then only logs.
     */
    private ResultCode reportOnContext(ResultCode result, String message) {
        return reportResult(getContext(), result, message);
    }

    private void _logMessage(String message) {
        Logger2.debug(TAG, message);
    }
}
