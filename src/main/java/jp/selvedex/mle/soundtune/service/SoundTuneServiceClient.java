/*
 * A single shared client that binds to STService_ and forwards most calls to the bound
 * SoundTuneService, while reads of stored settings go straight to ServicePrefManager and work
 * without a binding. init(application) must run first: it keeps a weak reference to the
 * application context and loads the preferences. bind() then asks Android to bind, and the
 * connection callback later fills in the service reference, sends a broadcast and registers this
 * client as an Unbindable. Forwarding methods go through getService(), so calls made while unbound
 * are dropped or answer a fixed default. endService() undoes the binding.
 */
package jp.selvedex.mle.soundtune.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.analyzer.SCAnalyzer;
import jp.selvedex.mle.soundtune.analyzer.FactoryTaEqController;
import jp.selvedex.mle.soundtune.dialog.DialogManager;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FcmData;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

public final class SoundTuneServiceClient extends SoundTuneClient
    implements PrefManager.RegionChangeListener {
  /**
   * Created eagerly when the class loads; with the private constructor, getInstance() always hands
   * out this one object, so every caller shares the same binding state.
   */
  private static final SoundTuneServiceClient INSTANCE = new SoundTuneServiceClient();
  private static final String TAG =
      "SoundTune[" + SoundTuneServiceClient.class.getSimpleName() + "]";

  /**
   * Null until init() runs; bind(), endService() and onServiceConnected call contextRef.get()
   * without a null check, so init() must come first. Once the referenced context is collected,
   * bind() and endService() only log.
   */
  private WeakReference<Context> contextRef = null;
  /**
   * Volatile because the whenBound polling thread reads it while the connection callbacks, which
   * Android runs on the main thread, write it.
   */
  private volatile boolean bound = false;
  /**
   * Set only in onServiceConnected and cleared on disconnect or in endService; isBound() needs
   * both this and bound.
   */
  private SoundTuneService service = null;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
      Logger2.debug(TAG, "onServiceConnected");

      // The cast only works for the local binder handed back within the same process; any other
      // IBinder throws ClassCastException here.
      SoundTuneService.LocalBinder localBinder = (SoundTuneService.LocalBinder) binder;
      synchronized (this) {
        // isBound() stays false until service is assigned on the next line, because it also checks
        // service != null.
        bound = true;
        service = localBinder.getService();
        Context context = contextRef.get();
        // If the context has been collected, the broadcast is skipped, but the client still
        // registers with the service below.
        if (context != null) {
          Intent intent = new Intent();
          intent.setAction("ACTION_NOTICE_SERVICE_BOUND_TO_CLIENT");
          SoundTuneService.sendPackageBroadcast(context, intent);
        }
        // Registers this client as an Unbindable of the service; both onServiceDisconnected and
        // endService remove it again.
        service.addUnbindable(SoundTuneServiceClient.this);
      }
    }
    // Android calls this when the service's process is lost, not on an explicit unbind. Clearing
    // service makes every forwarding call fall back to its default until the next
    // onServiceConnected.
    @Override public void onServiceDisconnected(ComponentName componentName) {
      Logger2.debug(TAG, "onServiceDisconnected");
      if (service != null) {
        service.removeUnbindable(SoundTuneServiceClient.this);
      }
      service = null;
      bound = false;
    }
  };

  private SoundTuneServiceClient() {}

  public static SoundTuneClient getInstance() {
    return INSTANCE;
  }

  /**
   * A static shortcut to the service's player. It checks the service field directly rather than
   * isBound(), and yields null with a warning when there is no service.
   */
  public static PlaybackController getEngine() {
    return INSTANCE.getSettings();
  }

  /**
   * Returns the service only when isBound() holds; otherwise it logs and returns null, so every
   * caller must null-check. For example, a call made between bind() and onServiceConnected gets
   * null.
   */
  private SoundTuneService getService() {
    SoundTuneService service = isBound() ? this.service : null;
    if (service == null) {
      Logger2.warning(TAG, "_getService() Service is unbound");
    }
    return service;
  }

  private PlaybackController getSettings() {
    if (service == null) {
      Logger2.warning(TAG, "_service == null");
      return null;
    }

    return service.getPlayer();
  }

  /**
   * Falls back to the FactoryTaEqController instance instead of null when there is no service, so
   * getAudioEngine() has an analyzer to return even before binding.
   */
  private SCAnalyzer getSoundEffect() {
    if (service == null) {
      Logger2.warning(TAG, "_service == null");
      return FactoryTaEqController.getInstance();
    }

    return service.getSourceCalibrationAnalyzer();
  }

  private void release() {}

  /**
   * True only while bound and the service reports a pending focus call; when unbound, the answer
   * is false.
   */
  @Override public boolean isReady() {
    SoundTuneService service = getService();
    if (service != null) {
      if (service.isFocusCallPending()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Unbinding with a dead context is skipped and only logged; otherwise the service and bound
   * fields are cleared here.
   */
  public void endService() {
    Context context = contextRef.get();
    if (context != null) {
      try {
        // Android throws IllegalArgumentException when this connection is not registered, for
        // example on a second endService() call. The exception is logged and cleanup still runs.
        context.unbindService(connection);
      } catch (IllegalArgumentException e) {
        Logger2.warning(TAG, "endSTService() service is not bound");
      }
      // Android does not call onServiceDisconnected after an explicit unbind, so the client
      // deregisters and clears its own fields here; without this, isBound() would stay true after
      // unbinding.
      if (service != null) {
        service.removeUnbindable(this);
      }
      service = null;
      bound = false;
    }
    else {
      Logger2.warning(TAG, "endSTService() context is NULL");
    }
    release();
  }

  /**
   * The Unbindable entry point, with the same effect as endService().
   */
  @Override public void unbind() {
    endService();
  }

  @Override public void onReset() {
    SoundTuneService service = getService();
    if (service != null) {
      service.onReset();
    }
  }

  @Override public void reset() {
    SoundTuneService service = getService();
    if (service != null) {
      service.reset();
    }
  }

  @Override public boolean isPlaying() {
    try {
      // When unbound, getService() returns null and the resulting NullPointerException is caught,
      // so the answer is false; otherwise it is the service's active-phone-call flag.
      return getService().isPhoneCallActive();
    } catch (Exception e) {
      return false;
    }
  }

  @Override public boolean isMuted() {
    try {
      // Same pattern as isPlaying(): it reports the service's other-audio flag, and false when
      // unbound or on any exception.
      return getService().isOtherAudioActive();
    } catch (Exception e) {
      return false;
    }
  }

  @Override public void onConnectionReset() {
    SoundTuneService service = getService();
    if (service != null) {
      service.onConnectionReset();
    }
  }

  @Override public void onSourceSelectionNeeded() {
    SoundTuneService service = getService();
    if (service != null) {
      service.onSourceSelectionNeeded();
    }
  }

  @Override public ConnectionType getConnectionMode() {
    // Read from stored preferences, so this answers even while unbound; getConnectionStatus()
    // works the same way.
    return ServicePrefManager.getInstance().getConnectionMode();
  }

  @Override public ActivationState getConnectionStatus() {
    return ServicePrefManager.getInstance().getConnectionStatus();
  }

  @Override public RepeatMode getRepeatMode() {
    SoundTuneService service = getService();
    // When unbound, the answer is RepeatMode.OFF.
    return service != null ? service.getRepeatMode() : RepeatMode.OFF;
  }

  /**
   * Reports whether the service binding is live, not a device link. The answer equals isBound(),
   * but this logs a warning when it is false.
   */
  @Override public boolean isConnected() {
    return getService() != null;
  }

  /**
   * Converts the stored FcmData to a Bundle and returns it only when it carries a dialogType other
   * than "0". For example, dialogType "2" returns the bundle, while a missing key or "0" returns
   * null.
   */
  @Override public Bundle getDialogBundle() {
    Bundle bundle = FcmData.toBundle(ServicePrefManager.getInstance().getFcmData());
    if(bundle==null){
      return null;
    }
    if(bundle.getString("dialogType")==null){
      return null;
    }
    if(bundle.getString("dialogType").equals("0")){
      return null;
    }
    return bundle;
  }

  /**
   * Bank and car reads below come from ServicePrefManager's stored copy and need no binding, while
   * the matching writes go through the service.
   */
  @Override public List<Bank> getBanks() {
    return ServicePrefManager.getInstance().getBanks();
  }

  @Override public Bank getCurrentBank() {
    return ServicePrefManager.getInstance().getCurrentBank();
  }

  @Override public int getCurrentCarIndex() {
    return ServicePrefManager.getInstance().getCurrentBankIndex();
  }

  @Override public void refreshState() {
    SoundTuneService service = getService();
    if (service != null) {
      service.refreshState();
    }
  }

  @Override protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // release() runs after the superclass finalizer, even if that finalizer throws.
      release();
    }
  }

  @Override public void pausePlayback() {
    SoundTuneService service = getService();
    if (service != null) {
      // Pauses through the service's player; getPlayer() is not null-checked once the service is
      // present.
      service.getPlayer().pause2();
    }
  }

  @Override public void startPlayback() {
    SoundTuneService service = getService();
    if (service != null) {
      service.startPlayback();
    }
  }

  @Override public List<CarProfile> getCars() {
    return ServicePrefManager.getInstance().getCars();
  }

  @Override public CarProfile getCurrentCar() {
    return ServicePrefManager.getInstance().getCurrentCar();
  }

  @Override public int getSelectedCarIndex() {
    return ServicePrefManager.getInstance().getSelectedCarIndex();
  }

  @Override public SourceType getSourceMode() {
    return ServicePrefManager.getInstance().getSourceMode();
  }

  @Override public int getMasterVolume() {
    return ServicePrefManager.getInstance().getMasterVolume();
  }

  /** A new region brings that region's default makeup EQ. */
  @Override public void onRegionChanged(boolean dirty) {
    // When dirty is false, the makeup EQ is kept; the new region is read back from PrefManager
    // rather than passed in.
    if (dirty) {
      ServicePrefManager.getInstance().resetMakeupEq(PrefManager.getInstance().getRegion());
    }
  }

  @Override public boolean isMasterVolumeLimitEnabled() {
    return ServicePrefManager.getInstance().isMasterLevelLimitEnabled();
  }

  @Override public SoundSwitch getMasterMuteState() {
    return ServicePrefManager.getInstance().getMasterMuteState();
  }

  @Override public EqualizerPreset getMakeupEq() {
    return ServicePrefManager.getInstance().getMakeupEq();
  }

  @Override public SourceLevelAdjuster getSourceLevelAdjuster() {
    return ServicePrefManager.getInstance().getSourceLevelAdjuster();
  }

  @Override public LiveSimulation getLiveSimulation() {
    return ServicePrefManager.getInstance().getLiveSimulation();
  }

  @Override public boolean isSoundEffectEnabled() {
    return ServicePrefManager.getInstance().isSoundEffectEnabled();
  }

  @Override public BeatBlasterLevel getSuperTodorokiSound() {
    return ServicePrefManager.getInstance().getSuperTodorokiSound();
  }

  @Override public EngineState getDrivingState() {
    return ServicePrefManager.getInstance().getDrivingState();
  }

  @Override public SoundProcessor getSoundProcessor() {
    return ServicePrefManager.getInstance().getSoundProcessor();
  }

  @Override public boolean isInterrupted() {
    SoundTuneService service = getService();
    // Unlike most reads here, the unbound default is true: having no service counts as
    // interrupted.
    return service != null ? service.isFocusLost() : true;
  }

  /**
   * Binds through the application context with BIND_AUTO_CREATE, which starts the service if
   * needed. The result arrives later in onServiceConnected, so isBound() is still false right
   * after this returns.
   */
  @Override public void bind() {
    final Context context = contextRef.get();
    if (context != null) {
      Context applicationContext = context.getApplicationContext();
      Intent serviceIntent = new Intent(applicationContext, STService_.class);
      context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }
    else {
      Logger2.warning(TAG, "startSTService() context is NULL");
    }
  }

  /**
   * Both conditions must hold; bound and service are set together on connect and cleared together
   * on disconnect or in endService.
   */
  @Override public boolean isBound() {
    return service != null && bound;
  }

  /**
   * Only requests audio focus from the service with an empty flag array; it leaves the binding
   * untouched and does nothing when the service field is null.
   */
  @Override public void unbindAll() {
    if (service != null) {
      service.requestAudioFocus(new boolean[0]);
    }
  }

  @Override public SCAnalyzer getAudioEngine() {
    return getSoundEffect();
  }

  /**
   * Keeps only the application context, weakly, then initializes and loads ServicePrefManager, so
   * preference reads have data before any binding.
   */
  private void initContext(final Application application) {
    Context context = application.getApplicationContext();
    contextRef = new WeakReference<>(context);
    ServicePrefManager.getInstance().init(application).load();
  }

  @Override public void deleteCar(int carIndex) {
    SoundTuneService service = getService();
    if (service != null) {
      service.deleteCar(carIndex);
    }
  }

  @Override public void setPlayerVolume(int volume) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setPlayerVolume(volume);
    }
  }

  @Override public void selectBank(int bankIndex) {
    SoundTuneService service = getService();
    if (service != null) {
      service.selectBank(bankIndex);
    }
  }

  @Override public void deleteBank(int bankIndex) {
    SoundTuneService service = getService();
    if (service != null) {
      service.deleteBank(bankIndex);
    }
  }

  @Override public void setMasterVolumeIndex(int index) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setMasterVolumeIndex(index);
    }
  }

  /**
   * Returns this so a caller can write getInstance().init(app).bind(); init must come before bind.
   */
  @Override public SoundTuneClient init(Application application) {
    initContext(application);
    return this;
  }

  @Override public void setSpeakers(ArrayList<Speaker> speakers) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSpeakers(speakers);
    }
  }

  @Override public void setMasterLevelLimitEnabled(boolean enabled) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setMasterLevelLimitEnabled(enabled);
    }
  }

  @Override public void setAutoSaveMode(boolean value) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setAutoSaveMode(value);
    }
  }

  /**
   * When bound, the callback runs at once on the caller's thread; otherwise a new thread checks
   * every 500 ms and runs it there, so UI work inside it must be posted to the main thread. For
   * example, a binding that completes 1.2 s later is seen on the check at about 1.5 s. There is no
   * timeout, and an interrupt ends the thread without running the callback.
   */
  @Override public void whenBound(Runnable callback) {
    if (!isBound()) {
      final Runnable callback_ = callback;
      // Poll on a background thread until the service is bound, then run the callback.
      new Thread() {
        @Override public void run() {
          try {
            while(!isBound()) {
              sleep(500);
            }
            callback_.run();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.start();
    }
    else {
      callback.run();
    }
  }

  @Override public void onFlagChanged(boolean isChecked) {
    SoundTuneService service = getService();
    if (service != null) {
      service.onFlagChanged(isChecked);
    }
  }

  @Override public void refreshCurrentBank() {
    SoundTuneService service = getService();
    if (service != null) {
      service.refreshCurrentBank();
    }
  }

  @Override public void setSoundEffectEnabled(boolean enabled) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSoundEffectEnabled(enabled);
    }
  }

  @Override public void replaceSpeakers(ArrayList<Speaker> speakers) {
    SoundTuneService service = getService();
    if (service != null) {
      service.replaceSpeakers(speakers);
    }
  }

  @Override public void onListReplaced(ArrayList<Track> tracks) {
    SoundTuneService service = getService();
    if (service != null) {
      service.onListReplaced(tracks);
    }
  }

  @Override public void setSelectedCarIndex(int index) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSelectedCarIndex(index);
    }
  }

  @Override public void replaceCurrentBank(Bank updatedBank) {
    SoundTuneService service = getService();
    if (service != null) {
      service.replaceCurrentBank(updatedBank);
    }
  }

  @Override public void addCar(CarProfile car) {
    SoundTuneService service = getService();
    if (service != null) {
      service.addCar(car);
    }
  }

  @Override public void setPhysicalConnectionFlag(boolean flag) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setPhysicalConnectionFlag(flag);
    }
  }

  @Override public void sendPacket(Packet packet) {
    SoundTuneService service = getService();
    if (service != null) {
      service.sendPacket(packet);
    }
  }

  @Override public void updateSpeakers(ArrayList<Speaker> speakers) {
    SoundTuneService service = getService();
    if (service != null) {
      service.updateSpeakers(speakers);
    }
  }

  @Override public void start() {
    SoundTuneService service = getService();
    if (service != null) {
      service.start();
    }
  }

  /**
   * False when unbound; otherwise the service's result. setBandGains below follows the same rule.
   */
  @Override public boolean applyBandGains(List<BandGain> gains, List<BandGain> peqGains) {
    SoundTuneService service = getService();
    return service != null ? service.applyBandGains(gains, peqGains) : false;
  }

  @Override public void setAudioFocusEnabled(boolean boolToSet) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setAudioFocusEnabled(boolToSet);
    }
  }

  @Override public void onVersionChanged(String version) {
    SoundTuneService service = getService();
    if (service != null) {
      service.onVersionChanged(version);
    }
  }

  @Override public void setBankIndex(int bankIndex) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setBankIndex(bankIndex);
    }
  }

  @Override public void setBankName(String name) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setBankName(name);
    }
  }

  @Override public void loadPreset(int bankIndex, String path) {
    SoundTuneService service = getService();
    if (service != null) {
      service.loadPreset(bankIndex, path);
    }
  }

  @Override public void setCurrentBank(Bank targetBank) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setCurrentBank(targetBank);
    }
  }

  @Override public void replaceBank(int bankIndex, Bank bankData) {
    SoundTuneService service = getService();
    if (service != null) {
      service.replaceBank(bankIndex, bankData);
    }
  }

  @Override public void duplicateBank(int sourceIndex, int destinationIndex, String bankName) {
    SoundTuneService service = getService();
    if (service != null) {
      service.duplicateBank(sourceIndex, destinationIndex, bankName);
    }
  }

  @Override public int findCarIndex(@NonNull CarProfile car) {
    // When unbound, the answer is -1, the same as a not-found index; getService() is called twice,
    // and each call checks isBound().
    return getService() != null ? getService().findCarIndex(car) : -1;
  }

  @Override public void insertCar(int carIndex, CarProfile car) {
    SoundTuneService service = getService();
    if (service != null) {
      service.insertCar(carIndex, car);
    }
  }

  @Override public void editCar(int carIndex, CarProfile car) {
    SoundTuneService service = getService();
    if (service != null) {
      service.editCar(carIndex, car);
    }
  }

  @Override public void setSourceMode(SourceType mode) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSourceMode(mode);
    }
  }

  @Override public void setMasterMuteState(SoundSwitch status) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setMasterMuteState(status);
    }
  }

  @Override public void setSourceLevelAdjuster(SourceLevelAdjuster level) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSourceLevelAdjuster(level);
    }
  }

  @Override public void setLiveSimulation(LiveSimulation state) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setLiveSimulation(state);
    }
  }

  @Override public void setSuperTodorokiSound(BeatBlasterLevel level) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSuperTodorokiSound(level);
    }
  }

  @Override public void setMakeupEq(EqualizerPreset eq) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setMakeupEq(eq);
    }
  }

  @Override public void setDialogBundle(Bundle bundle) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setDialogBundle(bundle);
    }
  }

  /** The screen in front shows the alert at once; else the next screen resumed shows it. */
  @Override public void handleAlertBundle(Bundle bundle) {
    // The bundle is stored through setDialogBundle, which drops it when unbound, before any screen
    // is asked to show it.
    setDialogBundle(bundle);
    Activity activity = DialogManager.INSTANCE.getActivity();
    // Only a BaseActivity from DialogManager is asked to show the alert now; any other activity,
    // or none, gets no call here.
    if (activity instanceof BaseActivity) {
      final BaseActivity screen = (BaseActivity) activity;
      screen.runOnUiThread(new Runnable() {
        @Override public void run() {
          // The state is checked inside the posted runnable, because the screen can leave the
          // resumed state between posting and running; a screen that is not resumed is skipped.
          if (screen.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            screen.showAlert();
          }
        }
      });
    }
  }

  @Override public void applySpeakers(ArrayList<Speaker> speakers) {
    SoundTuneService service = getService();
    if (service != null) {
      service.applySpeakers(speakers);
    }
  }

  @Override public void setFaderBalance(FaderBalance position) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setFaderBalance(position);
    }
  }

  @Override public void setProcessorMode(ProcessorMode mode) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setProcessorMode(mode);
    }
  }

  @Override public void setSpeakerSelection(SpeakerSelection selection) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSpeakerSelection(selection);
    }
  }

  @Override public void setSpeakerLayout(SpeakerLayout layout) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setSpeakerLayout(layout);
    }
  }

  @Override public void setFoundationPreset(FoundationPreset preset) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setFoundationPreset(preset);
    }
  }

  @Override public void setRepeatMode(RepeatMode mode) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setRepeatMode(mode);
    }
  }

  @Override public void setToggleState(ToggleState status) {
    SoundTuneService service = getService();
    if (service != null) {
      service.setToggleState(status);
    }
  }

  @Override public boolean setBandGains(List<BandGain> gains, List<BandGain> peqGains) {
    SoundTuneService service = getService();
    return service != null ? service.setBandGains(gains, peqGains) : false;
  }

  @Nullable @Override public Bank adjustBank(@Nullable CarProfile car, @NonNull Bank bank) {
    SoundTuneService service = getService();
    // Null when unbound, as the @Nullable return allows.
    return service != null ? service.adjustBank(car, bank) : null;
  }

  @Override public void populateModel(DeviceInfoModel value) {
    SoundTuneService service = getService();
    if (service != null) {
      service.populateModel(value);
    }
  }

  @Override public void onItemsChanged(ArrayList<Track> tracks, int startIndex) {
    SoundTuneService service = getService();
    if (service != null) {
      service.onItemsChanged(tracks, startIndex);
    }
  }

  @Override public void attachActivity(WeakReference<Activity> activityRef) {
    SoundTuneService service = getService();
    if (service != null) {
      service.attachActivity(activityRef);
    }
  }

  @Override public boolean isModelSupported(DeqModelCatalog.DeqModel model) {
    SoundTuneService service = getService();
    // When unbound, no model is reported as supported.
    return service != null ? service.isModelSupported(model) : false;
  }
}
