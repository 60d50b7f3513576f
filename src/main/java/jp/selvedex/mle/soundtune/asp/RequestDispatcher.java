/*
 * Sends request packets to a sound processor one transaction at a time and matches each response
 * back to its request by transaction id. addRequest admits or rejects a packet based on the
 * connection mode and activation state. enqueueAndSend merges a packet with a queued one of the
 * same kind or adds it to a priority queue ordered by enqueue time, and sendNextRequestIfNeeded
 * sends the queue head only while no request awaits a response, keeping at least 100 ms between
 * sends. signal2 takes responses, completes the transaction, and feeds
 * handleInitialSequenceResponse, which enqueues the next step of the connection sequence after
 * each successful reply until the flags report completion. Three main-looper Handlers created in
 * start run 1000 ms response timeouts with up to three resends, a 9000 ms idle ping and deferred
 * sends, so start must run before any packet is sent. addRequest, signal2 and prepare2 are
 * synchronized on the instance, and every Handler callback locks the same monitor.
 */
package jp.selvedex.mle.soundtune.asp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import jp.selvedex.mle.soundtune.audio.OtherAudioDetector;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.CompatibilityChecker;
import jp.selvedex.mle.soundtune.convert.LogHistory;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.response.BasicResponse;
import jp.selvedex.mle.soundtune.response.ClashReportResponse;
import jp.selvedex.mle.soundtune.response.BankTargetMessage;
import jp.selvedex.mle.soundtune.response.ConfigResponse;
import jp.selvedex.mle.soundtune.response.ConfigStatusResponse;
import jp.selvedex.mle.soundtune.response.ConfigurationTableMessage;
import jp.selvedex.mle.soundtune.response.DeviceIdResponse;
import jp.selvedex.mle.soundtune.response.ExtendedStatusResponse;
import jp.selvedex.mle.soundtune.response.FwVersionResponse;
import jp.selvedex.mle.soundtune.response.ModeVolumeStateResponse;
import jp.selvedex.mle.soundtune.response.MuteStateResponse2;
import jp.selvedex.mle.soundtune.response.OpenStatusResponse;
import jp.selvedex.mle.soundtune.response.PlainResponse;
import jp.selvedex.mle.soundtune.response.SimpleStatusResponse;
import jp.selvedex.mle.soundtune.response.StatusMessage;
import jp.selvedex.mle.soundtune.response.StatusOnlyResponse;
import jp.selvedex.mle.soundtune.response.SyncStateResponse;
import jp.selvedex.mle.soundtune.response.SystemErrorResponse;
import jp.selvedex.mle.soundtune.response.UserConfigurationResponse;
import jp.selvedex.mle.soundtune.response.UserLogResponse;
import jp.selvedex.mle.soundtune.response.VolumeMessage;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.status.AspStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.transaction.BasicRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ConfigIdRequest;
import jp.selvedex.mle.soundtune.transaction.ConfigurationTablePacket;
import jp.selvedex.mle.soundtune.transaction.EnableFlagTransaction;
import jp.selvedex.mle.soundtune.transaction.GetVolumeTransaction;
import jp.selvedex.mle.soundtune.transaction.MuteStatePacket;
import jp.selvedex.mle.soundtune.transaction.MuteStateReplyPacket;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.ReadRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ReadStatusTransaction;
import jp.selvedex.mle.soundtune.transaction.SetInputTransaction;
import jp.selvedex.mle.soundtune.transaction.SetMuteTransaction;
import jp.selvedex.mle.soundtune.transaction.SetStringTransaction;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest03;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest04;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest10;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest23;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.SourceModeTransaction;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket2;
import jp.selvedex.mle.soundtune.transaction.SyncWordPacket;
import jp.selvedex.mle.soundtune.transaction.TimeoutRequestPacket;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;
import jp.selvedex.mle.soundtune.transaction.VolumePacket;

/**
 * The constructor is package-private; callers outside the package drive the instance through the
 * public methods, and the AspDispatcher listener and AspRequestProvider data source are injected
 * by setters.
 */
public final class RequestDispatcher {
  private static final String TAG = "ASP[" + RequestDispatcher.class.getSimpleName() + "]";
  /**
   * Holds the connection-sequence progress flags, the speaker mode reported by the hardware, the
   * working bank and the count of outstanding configuration writes; it is reset on any failed step
   * and by prepare2.
   */
  private SessionStartInfo sequenceState = new SessionStartInfo();
  /**
   * Moves DEACTIVATED to ACTIVATE_IN_PROGRESS when a SyncWordPacket is added, and to ACTIVATED
   * once the sequence flags report completion; addRequest uses it to decide which packets may
   * pass.
   */
  private ActivationState connectionStatus = ActivationState.DEACTIVATED;
  /**
   * Set to IN_PROGRESS when a request starts waiting for a reply, to READY when a reply completes
   * it, and to TIMEOUT_OCCURRED after the resends run out; it is only logged.
   */
  private SequenceStatus sequenceStatus = SequenceStatus.READY;
  /**
   * UNKNOWN makes addRequest reject every packet with USB_NOT_CONNECTED; AOA changes the source
   * mode that sendSourceStatus picks for CAR_SOURCE.
   */
  private ConnectionType connectionMode = ConnectionType.UNKNOWN;
  /**
   * Counter behind generateTransactionId; initializeData resets it to 0, so the first packet sent
   * after a reset gets id 1.
   */
  private long transactionId = 0;

  /**
   * Ordered by RequestComparator: earliest source-address stamp (the enqueue time in ms) first,
   * and on a tie the larger getMaxSize first.
   */
  private final
  PriorityQueue<Packet> pendingRequests;
  /**
   * Requests sent and not yet answered, keyed by transaction id; sendNextRequestIfNeeded starts a
   * send only while this map is empty, and onTransactionCompleted clears it.
   */
  private final Map<Long, Packet> waitingResponseRequests = new HashMap<>();
  /**
   * Millisecond time of the last successful send, written through onTimeout; 0 means nothing has
   * been sent since construction, and calculateDelay then adds no delay.
   */
  private long lastSendTime = 0L;
  /**
   * Number of resends made for the current transaction; cancelTimeoutTimers resets it, so every
   * completed transaction gives the next one a fresh budget of three.
   */
  private short retryCount = 0;
  /**
   * Tracked so cancelTimeoutTimers can remove the posted tasks; TimeoutListenerImpl treats an
   * empty list as "already canceled" and then does nothing.
   */
  private final List<TimeoutTask> timeoutTasks = new ArrayList<>();
  /**
   * The listeners are held strongly here because the posted tasks keep only weak references to
   * them.
   */
  private TimeoutListener timeoutListener = new RequestDispatcher.TimeoutListenerImpl();
  private SendListener sendListener = new RequestDispatcher.SendListenerImpl();
  private final List<Runnable> pingTasks = new ArrayList<>();
  private PingListener pingListener = new RequestDispatcher.PingListenerImpl();
  /**
   * The three handlers stay null until start creates them on the main looper, so timer callbacks
   * run on the main thread.
   */
  private Handler timeoutHandler;
  private Handler pingHandler;
  private Handler delayHandler;
  /**
   * Code of the last completed response; signal2 silently ignores an unmatched response carrying
   * this same code instead of reporting a mismatch.
   */
  private int lastSequenceNumber;
  /**
   * Upper volume bound set from outside; during the connection sequence the processor volume is
   * compared with it, and the limit itself is written back as the volume.
   */
  private int masterVolumeLimit = 0;
  /**
   * Captured from the SyncStateResponse at the start of the sequence; later steps use it to decide
   * whether to unmute before the volume write and mute again after it.
   */
  private boolean soundOff = false;
  private AspDispatcher sessionControllerListener;
  private AspRequestProvider dataSource;

  /**
   * Initial capacity 1 only sizes the heap at first; PriorityQueue grows as packets are added.
   */
  RequestDispatcher() {
    this.pendingRequests = new PriorityQueue<>(1, new RequestDispatcher.RequestComparator());
  }

  /**
   * Asks the data source to build a bank packet from a null bank; returns true when no packet
   * could be enqueued.
   */
  private boolean sendBankWriteRequestDefault() {
    return this.sendWriteBankRequest((Bank)null);
  }

  /**
   * Enqueues an EnableFlagTransaction with the flag set; it is used once the user configuration is
   * known to be written to the processor.
   */
  private void sendCompleteInitialSequence() {
    EnableFlagTransaction request = new EnableFlagTransaction();
    request.setEnableFlag(true);
    this.addRequest(request);
  }

  /**
   * Picks the source mode sent to the processor from the data source's processing mode and whether
   * other audio is playing. For example SP_OTHER_SOURCE with no other audio becomes
   * SP_GENUINE_SOURCE, SP_GENUINE_SOURCE with other audio becomes SP_OTHER_SOURCE, and
   * MIX_GENUINE_SOURCE with other audio becomes SP_OTHER_SOURCE.
   */
  private void sendSourceStatus() {
    SourceModeTransaction response = new SourceModeTransaction();
    SourceType processingSourceMode;
    if (this.dataSource != null) {
      processingSourceMode = this.dataSource.getProcessingMode();
    } else {
      processingSourceMode = SourceType.UNKNOWN;
    }

    // An UNKNOWN mode (also the value used when no data source is set) or a playing
    // SoundTuneServiceClient sends THROUGH instead.
    if (processingSourceMode != SourceType.UNKNOWN && !SoundTuneServiceClient.getInstance().isPlaying()) {
      // CAR_SOURCE over an AOA connection is downgraded to THROUGH before the other-audio check is
      // made.
      if (processingSourceMode == SourceType.CAR_SOURCE && this.connectionMode == ConnectionType.AOA) {
        response.setSourceMode(SourceType.THROUGH);
      } else {
        boolean isOtherAudioPlaying = OtherAudioDetector.getInstance().isOtherAudioPlaying();
        if (processingSourceMode == SourceType.SP_OTHER_SOURCE && !isOtherAudioPlaying) {
          response.setSourceMode(SourceType.SP_GENUINE_SOURCE);
        } else if (processingSourceMode == SourceType.SP_GENUINE_SOURCE && isOtherAudioPlaying) {
          response.setSourceMode(SourceType.SP_OTHER_SOURCE);
        } else if (processingSourceMode == SourceType.MIX_OTHER_SOURCE && !isOtherAudioPlaying) {
          response.setSourceMode(SourceType.MIX_GENUINE_SOURCE);
        } else if (processingSourceMode == SourceType.MIX_GENUINE_SOURCE && isOtherAudioPlaying) {
          response.setSourceMode(SourceType.SP_OTHER_SOURCE);
        } else {
          response.setSourceMode(processingSourceMode);
        }
      }
    } else {
      response.setSourceMode(SourceType.THROUGH);
    }

    this.addRequest(response);
  }

  /**
   * Cancels both the response timeouts (which also resets the retry count) and the idle ping
   * timer; posted DelayTasks are not tracked in any list and are not removed here.
   */
  private void stopTimers() {
    Logger2.debug(TAG, "_stopTimers()");
    this.cancelTimeoutTimers();
    this.cancelDisconnectionTimer();
  }

  /**
   * setConnectionStatus notifies the listener only if the state actually changes, so resetting an
   * already deactivated dispatcher does not notify it.
   */
  private void initializeStatus() {
    Logger2.debug(TAG, "_initializeStatus()");
    this.sequenceState.reset();
    this.setConnectionStatus(ActivationState.DEACTIVATED);
    this.setSequenceStatus(SequenceStatus.READY);
  }

  /**
   * Drops every queued and awaiting packet and restarts transaction ids at 0; called on reset and
   * when the resends run out.
   */
  private void initializeData() {
    Logger2.debug(TAG, "_initializeData()");
    this.pendingRequests.clear();
    this.waitingResponseRequests.clear();
    this.resetRetryCount();
    this.transactionId = 0L;
  }

  /**
   * Returns null when the queue is empty, logging a warning instead of throwing.
   */
  private Packet pollRequest() {
    Packet nextItem = this.pendingRequests.poll();
    if (nextItem != null) {
      Logger2.debug(TAG, "_requestQueuePoll():" + nextItem.toString());
    } else {
      Logger2.warn(TAG, "_requestQueue.isEmpty");
    }

    this.onQueueChanged();
    return nextItem;
  }

  /**
   * Returns true only when a send was started or scheduled; onTransactionCompleted uses that to
   * decide whether to arm the idle ping timer. Passing null makes sendRequest2 poll the queue head
   * at send time rather than fixing the packet now.
   */
  private boolean sendNextRequestIfNeeded() {
    Logger2.debug(TAG, "_sendNextRequestIfNeeded() Hi, plz check this out!");
    // Both conditions are needed: a queued packet is sent only when no other request is awaiting
    // its reply.
    if (!this.pendingRequests.isEmpty() && this.waitingResponseRequests.isEmpty()) {
      this.delaySendRequest((Packet)null);
      return true;
    } else {
      if (this.pendingRequests.isEmpty() && !this.waitingResponseRequests.isEmpty()) {
        Logger2.debug(TAG, "Hi man, Nothing have to send request and under the transaction now, Bye!");
      } else if (this.pendingRequests.isEmpty() && this.waitingResponseRequests.isEmpty()) {
        Logger2.debug(TAG, "Hi man, Nothing have to send request, Bye!");
      } else if (!this.pendingRequests.isEmpty() && !this.waitingResponseRequests.isEmpty()) {
        Logger2.debug(TAG, "Hi man, Currently under the transaction, check again later! ");
      }

      return false;
    }
  }

  private void onQueueChanged() {
  }

  private void logWaitingResponses() {
    Logger2.debug(TAG, "waitingResponseRequests size:" + this.waitingResponseRequests.size());
    Iterator<Long> keys = this.waitingResponseRequests.keySet().iterator();

    while(keys.hasNext()) {
      Long key = keys.next();
      Packet request = this.waitingResponseRequests.get(key);
      if (request != null) {
        Logger2.debug(TAG, "     KEY:" + key + ", TIME:" + request.getDestinationAddress() + " " + request.toString());
      } else {
        Logger2.warn(TAG, "_waitingResponseRequests contain null");
      }
    }

  }

  /**
   * Arms a single PingTask 9000 ms ahead; onTransactionCompleted calls this when the queue had
   * nothing to send.
   */
  private void startDisconnectionTimer() {
    RequestDispatcher.PingTask timerTask = new RequestDispatcher.PingTask(this.pingListener);
    this.pingTasks.add(timerTask);
    this.pingHandler.postDelayed(timerTask, 9000L);
  }

  /**
   * Clearing the list matters as well as removing the callbacks, because PingListenerImpl treats
   * an empty list as a canceled timer.
   */
  private void cancelDisconnectionTimer() {
    Logger2.debug(TAG, "[PING] _disconnectionTimerCancel()");
    Iterator<Runnable> tasks = this.pingTasks.iterator();

    while(tasks.hasNext()) {
      Runnable task = tasks.next();
      this.pingHandler.removeCallbacks(task);
    }

    this.pingTasks.clear();
  }

  /**
   * Resets the retry count before removing the tasks, so a completed transaction never carries its
   * resends over to the next one.
   */
  private void cancelTimeoutTimers() {
    Logger2.debug(TAG, "[TIMEOUT] _timeoutTimerCancel()");
    this.resetRetryCount();
    Iterator<TimeoutTask> tasks = this.timeoutTasks.iterator();

    while(tasks.hasNext()) {
      TimeoutTask task = tasks.next();
      this.timeoutHandler.removeCallbacks(task);
    }

    this.timeoutTasks.clear();
  }

  private void increaseRetryCount() {
    ++this.retryCount;
    Logger2.debug(TAG, "[TIMEOUT] retryCount:" + this.retryCount);
  }

  private void resetRetryCount() {
    Logger2.debug(TAG, "[TIMEOUT] _resetRetryCount");
    this.retryCount = 0;
  }

  /**
   * Pre-increments, so ids start at 1 after a reset and are unique until the next initializeData.
   */
  private long generateTransactionId() {
    ++this.transactionId;
    Logger2.debug(TAG, "generate TransactionID:" + this.transactionId);
    return this.transactionId;
  }

  /**
   * Returns how long to wait so that at least 100 ms pass between sends. For example, last send at
   * 1000 and now 1030 gives 100 - 30 = 70 ms; now 1250 gives -150, which is clamped to 0.
   */
  private long calculateDelay() {
    long delayTime = 0L;
    if (this.lastSendTime != 0L) {
      long currentTime = System.currentTimeMillis();
      // keep at least 100 ms between two sent requests
      delayTime = 100L - (currentTime - this.lastSendTime);
      if (0L > delayTime) {
        delayTime = 0L;
      }

      Logger2.debug(TAG, "[DELAY] currentTime:" + currentTime + " delayTime:" + delayTime);
    } else {
      Logger2.debug(TAG, "[DELAY] no delay.");
    }

    return delayTime;
  }

  /**
   * Builds a PROCESSOR bank for the speaker mode stored from DeviceIdResponse, keeps it in
   * sequenceState, and enqueues the data source's packets for it with THROUGH as the source. The
   * packet count is stored so the ConfigStatusResponse branch can count the acknowledgements down,
   * for example 5 packets need 5 acknowledgements. Returns true only when no data source is set.
   */
  private boolean sendInitialValues() {
    boolean hasError = false;
    if (this.dataSource == null) {
      Logger2.warn(TAG, "[InitialSeq] dataSource not exists");
      hasError = true;
    } else {
      Bank targetBank = this.dataSource.createBank(this.sequenceState.getSpeakerMode(), Bank.BankType.PROCESSOR);
      this.sequenceState.setBank(targetBank);
      List<Packet> requestList = this.dataSource.createRequests(targetBank, SourceType.THROUGH);
      this.sequenceState.setPendingSetOpalRequests(requestList.size());
      Iterator<Packet> requests = requestList.iterator();

      while(requests.hasNext()) {
        Packet transaction = requests.next();
        this.addRequest(transaction);
      }
    }

    return hasError;
  }

  /**
   * Writes the bank kept in sequenceState as user configuration; returns false only when the data
   * source produced a packet and it was enqueued.
   */
  private boolean sendWriteUserConfiguration() {
    boolean hasError = true;
    Bank targetBank = this.sequenceState.getBank();
    if (targetBank == null) {
      Logger2.warn(TAG, "[InitialSeq] TargetBank not found!");
    } else {
      Logger2.debug(TAG, "[InitialSeq] WriteUserConfigurationRequest TargetBank:\n" + targetBank.toString());
      UserConfigurationPacket response = this.dataSource.buildProgramRequest(targetBank);
      if (response != null) {
        this.addRequest(response);
        hasError = false;
      }
    }

    return hasError;
  }

  /**
   * Resets status, queues and timers exactly as prepare2 does.
   */
  private void stopSession() {
    Logger2.debug(TAG, "_stop()");
    this.prepare2();
  }

  /**
   * Besides resetting, drops the timeout and delay handlers and the ping listener, so start must
   * run again before packets can be sent or timed.
   */
  public void release() {
    this.prepare2();
    this.timeoutHandler = null;
    this.pingListener = null;
    this.delayHandler = null;
  }

  void clearSessionListener() {
    this.sessionControllerListener = null;
  }

  public void clearDataSource() {
    this.dataSource = null;
  }

  ActivationState getConnectionStatus() {
    return this.connectionStatus;
  }

  /**
   * Status is reset first, so the listener sees the change to DEACTIVATED, then the queues are
   * emptied and the timers canceled.
   */
  public synchronized void prepare2() {
    Logger2.debug(TAG, "prepare()");
    this.initializeStatus();
    this.initializeData();
    this.stopTimers();
  }

  /**
   * Moves every awaiting packet back into the queue with a fresh enqueue stamp. The calls to
   * sendNextRequestIfNeeded inside enqueueAndSend send nothing while the map is still filled; only
   * the call after clear starts a send.
   */
  public synchronized void retryWaitingResponseRequests2() {
    Logger2.debug(TAG, "retryWaitingResponseRequests()");
    Iterator<Map.Entry<Long, Packet>> entries = this.waitingResponseRequests.entrySet().iterator();

    while(entries.hasNext()) {
      Map.Entry<Long, Packet> entry = entries.next();
      this.enqueueAndSend(entry.getValue());
    }

    this.waitingResponseRequests.clear();
    this.sendNextRequestIfNeeded();
  }

  /**
   * Only while the sequence is running: marks the user and configuration reads done, clears the
   * config-write flag, and rebuilds and resends the initial values so the configuration is written
   * again.
   */
  public synchronized void forceRewriteInitialSequence() {
    Logger2.debug(TAG, "forceRewriteUserConfigurationInInitialSequence()");
    if (this.sequenceState.getSequenceFlags().isInProgress()) {
      this.sequenceState.getSequenceFlags().clearConfigWriteFinished();
      this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.READ_USER_CONFIG_FINISHED);
      this.sequenceState.getSequenceFlags().markOpalConfigReadFinished();
      this.sendInitialValues();
    }

  }

  /**
   * Matches the exact runtime class, so a subclass of type does not count.
   */
  private boolean containsWaitingResponse(Class<? extends Packet> type) {
    Iterator<Map.Entry<Long, Packet>> entries = this.waitingResponseRequests.entrySet().iterator();

    while(entries.hasNext()) {
      Map.Entry<Long, Packet> entry = entries.next();
      if (entry.getValue().getClass() == type) {
        Logger2.debug(TAG, "_containsInWaitingResponseRequestsBool " + type);
        return true;
      }
    }

    return false;
  }

  /**
   * The task carries only the transaction id; after 1000 ms TimeoutListenerImpl looks that id up
   * in the waiting map to see whether a reply has arrived.
   */
  private void scheduleTimeout(@NonNull Packet request) {
    RequestDispatcher.TimeoutTask timerTask = new RequestDispatcher.TimeoutTask(request.getTransactionId(), this.timeoutListener);
    this.timeoutTasks.add(timerTask);
    this.timeoutHandler.postDelayed(timerTask, 1000L);
  }

  /**
   * When the 100 ms spacing is already met, the packet (or the queue head when null) is sent at
   * once; otherwise a DelayTask calls SendListenerImpl.onSend, which runs sendNextRequestIfNeeded
   * under the lock when it fires.
   */
  private void delaySendRequest(@Nullable Packet request) {
    Logger2.debug(TAG, "_delaySendRequest()");
    RequestDispatcher.DelayTask timerTask = new RequestDispatcher.DelayTask(this.sendListener);
    long delayTime = this.calculateDelay();
    if (delayTime > 0L) {
      this.delayHandler.postDelayed(timerTask, delayTime);
    } else {
      this.sendRequest2(request);
    }

  }

  /**
   * Exact class match; PriorityQueue iteration follows heap order, not priority order, so with
   * several matches any one may be returned.
   */
  private Packet findPendingRequest(Class<? extends Packet> type) {
    Iterator<Packet> requests = this.pendingRequests.iterator();

    Packet item;
    do {
      if (!requests.hasNext()) {
        return null;
      }

      item = requests.next();
    } while(item.getClass() != type);

    Logger2.debug(TAG, "containsInPendingRequests " + type.getSimpleName());
    return item;
  }

  /**
   * Advances the connection sequence: while the flags report it in progress, each recognised
   * response without an error status sets its step flag and enqueues the next request. hasError
   * stays true for an unknown type, an error status or a missing bank or data source, and that
   * resets sequenceState. Returns true when the step failed.
   */
  private boolean handleInitialSequenceResponse(AspMessage response) {
    boolean hasError = true;
    if (this.sequenceState.getSequenceFlags().isInProgress()) {
      Logger2.debug(TAG, "[InitialSeq] in initial sequence " + response.toString());
      // A successful sync response records the mute state and volume; a volume above the limit
      // with a ready data source marks the sequence started, for example limit 20 and volume 35
      // gives started, which makes later steps lower the volume to 20.
      if (response instanceof SyncStateResponse) {
        if (!response.hasStatus()) {
          hasError = false;
          this.soundOff = ((SyncStateResponse)response).getMuteState() == SoundSwitch.SOUND_OFF;
          int processorVolume = ((SyncStateResponse)response).getVolume();
          if (processorVolume > this.masterVolumeLimit) {
            boolean isReady = false;
            if (this.dataSource != null) {
              isReady = this.dataSource.isReady();
            }

            if (isReady) {
              Logger2.debug(TAG, "[InitialSeq] Master volume excesses the upper limit, must reduce volume");
              Logger2.debug(TAG, "[InitialSeq] Master volume: " + processorVolume + " limit: " + this.masterVolumeLimit);
              this.sequenceState.setStarted(true);
            } else {
              Logger2.debug(TAG, "[InitialSeq] Master Volume is over half but volume limit func is disabled now. ignore...");
            }
          }

          // Mark2 processors get an extra TimeoutRequestPacket step before INITIALIZED is set by
          // the StatusMessage branch; Mark1 sets INITIALIZED here and moves straight to
          // SoundTuneRequest23.
          if (SoundTuneServiceClient.getInstance().getSoundProcessor().isMark2()) {
            Logger2.debug(TAG, "This sequence is for MK2.");
            this.addRequest(new TimeoutRequestPacket());
          } else {
            Logger2.debug(TAG, "This sequence is for MK1.");
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.INITIALIZED);
            this.addRequest(new SoundTuneRequest23());
          }
        }
      } else {
        int crashLogStatus;
        if (response instanceof StatusMessage) {
          if (!response.hasStatus()) {
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.INITIALIZED);
            this.addRequest(new SoundTuneRequest23());
          }
        } else if (response instanceof SystemErrorResponse) {
          if (!response.hasStatus()) {
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SYSTEM_ERROR_FLAGS_FINISHED);
            this.addRequest(new ReadRequestPacket());
          }
        } else if (response instanceof ClashReportResponse) {
          crashLogStatus = response.getStatus();
          if (crashLogStatus == 0) {
            Logger2.debug(TAG, "[InitialSeq] There is crash log on Processor, fetch n erase it!");
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.CRASH_REPORT_FINISHED);
            this.addRequest(new BasicRequestPacket());
          } else if (crashLogStatus == -9) {
            Logger2.debug(TAG, "[InitialSeq] There is no crash log on Processor, OK");
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.CRASH_REPORT_FINISHED);
            this.sequenceState.getSequenceFlags().markEraseCrashReportFinished();
            this.addRequest(new SoundTuneRequest03());
          }
        } else if (response instanceof StatusOnlyResponse) {
          if (!response.hasStatus()) {
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.ERASE_CRASH_REPORT_FINISHED);
            this.addRequest(new SoundTuneRequest03());
          }
        } else if (response instanceof FwVersionResponse) {
          if (!response.hasStatus()) {
            hasError = false;
            this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.VERSION_FINISHED);
            this.addRequest(new SoundTuneRequest04());
          }
        } else {
          DeviceIdResponse modeInfo;
          // The hardware speaker mode stored here is later used to build the initial bank and
          // compared with the speaker mode of the stored configuration.
          if (response instanceof DeviceIdResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.HW_INFO_FINISHED);
              modeInfo = (DeviceIdResponse)response;
              this.sequenceState.setSpeakerMode(modeInfo.getSpeakerMode());
              this.addRequest(new SoundTuneRequest10());
            }
          } else if (response instanceof UserLogResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.USER_LOG_FINISHED);
              if (SoundTuneServiceClient.getInstance().getSoundProcessor().isMark2()) {
                Logger2.debug(TAG, "This sequence is for MK2.");
                this.addRequest(new StatusRequestPacket2());
              } else {
                Logger2.debug(TAG, "This sequence is for MK1.");
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SYSTEM_SEQUENCE_FINISHED);
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.EXTRA_SEQUENCE_FINISHED);
                this.addRequest(new GetVolumeTransaction());
              }
            }
          } else if (response instanceof ConfigurationTableMessage) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SYSTEM_SEQUENCE_FINISHED);
              byte[] tableFromProcessor = ((ConfigurationTableMessage)response).getConfigurationTable();
              // The preference holds comma-separated decimal byte values, for example "1,2,3"
              // gives {1, 2, 3}; Byte.valueOf throws NumberFormatException for an entry that is
              // not a number or lies outside -128..127.
              String strTablePrefs = PrefManager.getInstance().getUsbSignalConditionTable();
              String[] strTablePrefsArray = strTablePrefs.split(",");
              byte[] tablePrefs = new byte[strTablePrefsArray.length];

              int i;
              for(i = 0; i < strTablePrefsArray.length; ++i) {
                tablePrefs[i] = Byte.valueOf(strTablePrefsArray[i]);
              }

              // Compares only as many entries as the preference holds; the first difference is
              // enough to request a rewrite.
              for(i = 0; i < strTablePrefsArray.length; ++i) {
                if (tableFromProcessor[i] != tablePrefs[i]) {
                  hasError = true;
                  break;
                }
              }

              if (hasError) {
                Logger2.debug(TAG, "Need to update Configuration Table");
                this.addRequest(new ConfigurationTablePacket());
              } else {
                Logger2.debug(TAG, "No need to update Configuration Table");
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.EXTRA_SEQUENCE_FINISHED);
                this.addRequest(new GetVolumeTransaction());
              }

              // Reset so that a table mismatch does not count as a sequence error.
              hasError = false;
            }
          } else if (response instanceof PlainResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.EXTRA_SEQUENCE_FINISHED);
              this.addRequest(new GetVolumeTransaction());
            }
          } else if (response instanceof UserConfigurationResponse) {
            if (response.hasStatus()) {
              if (response.getStatus() == -9) {
                Logger2.debug(TAG, "[InitialSeq] ReadUserConfigurationResponse noEntry");
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.READ_USER_CONFIG_FINISHED);
                this.sequenceState.getSequenceFlags().markOpalConfigReadFinished();
                hasError = this.sendInitialValues();
              }
            } else {
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.READ_USER_CONFIG_FINISHED);
              Logger2.debug(TAG, "[InitialSeq] ReadUserConfigurationResponse Data is available skipWriteInitialValueSequence");
              this.sequenceState.getSequenceFlags().markConfigWriteFinished();
              UserConfigurationData moduleResponse = ((UserConfigurationResponse)response).getUserConfiguration();
              if (moduleResponse != null) {
                Bank bank = moduleResponse.getBank();
                CompatibilityChecker.RewriteStatus rewriteStatus = CompatibilityChecker.checkConfigCompatibility(moduleResponse.getFormatVersion(), 3L);
                switch(rewriteStatus) {
                // Same format and same speaker mode reuse the stored configuration through a bank
                // write built from null; a different speaker mode discards it and writes fresh
                // initial values.
                case OK:
                  SpeakerGroup speakerMode = bank.getSpeakerLayout().getGroup();
                  if (speakerMode == this.sequenceState.getSpeakerMode()) {
                    Logger2.debug(TAG, "[InitialSeq] SpeakerMode is Same! OK (H/W vs Configuration): " + speakerMode);
                    Logger2.debug(TAG, "[InitialSeq] Processor Bank Info: " + bank.toString());
                    hasError = this.sendBankWriteRequestDefault();
                  } else {
                    Logger2.debug(TAG, "[InitialSeq] H/W Speaker Mode:" + this.sequenceState.getSpeakerMode() + " Configuration:" + speakerMode);
                    Logger2.debug(TAG, "[InitialSeq] H/W Speaker Mode not equal to Configuration's Speaker Mode");
                    this.sequenceState.getSequenceFlags().clearConfigWriteFinished();
                    this.sequenceState.getSequenceFlags().markOpalConfigReadFinished();
                    hasError = this.sendInitialValues();
                  }
                  break;
                // An old format keeps the stored bank but rewrites it, clearing
                // WRITE_USER_CONFIG_FINISHED so the user configuration is written again later.
                case NG_REWRITING_NEEDED:
                  Logger2.debug(TAG, "[InitialSeq] This configuration's format-version is diffrent.");
                  this.sequenceState.getSequenceFlags().removeFlags(SessionSequenceFlags.WRITE_USER_CONFIG_FINISHED);
                  this.sequenceState.setBank(bank);
                  hasError = this.sendWriteBankRequest(bank.copy());
                  break;
                // Any other compatibility result leaves hasError true, which resets the sequence.
                default:
                  break;
                }
              } else {
                Logger2.warn(TAG, "[InitialSeq] Cannot read UserConfiguration");
                hasError = false;
              }
            }
          } else if (response instanceof ConfigStatusResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              SessionSequenceFlags flags = this.sequenceState.getSequenceFlags();
              if (flags.hasFlags(SessionSequenceFlags.SET_OPAL_CONFIG_FULL_FINISHED)) {
                flags.mergeFlags(SessionSequenceFlags.SET_OPAL_CONFIG_EQ_FINISHED);
                this.sendSetConfigId(0);
              } else {
                this.sequenceState.setPendingSetOpalRequests(this.sequenceState.getPendingSetOpalRequests() - 1);
                Logger2.debug(TAG, "[InitialSeq] NumOfPendingSetOpalRequests:" + this.sequenceState.getPendingSetOpalRequests());
                if (this.sequenceState.getPendingSetOpalRequests() == 0) {
                  flags.mergeFlags(SessionSequenceFlags.SET_OPAL_CONFIG_FULL_FINISHED);
                  this.addRequest(new SetMuteTransaction());
                } else {
                  Logger2.debug(TAG, "[InitialSeq] Keep waiting... " + this.sequenceState.getPendingSetOpalRequests() + " times left.");
                }
              }
            }
          } else if (response instanceof SimpleStatusResponse) {
            if (!response.hasStatus()) {
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SAVE_OPAL_CONFIG_FINISHED);
              hasError = this.sendWriteUserConfiguration();
            }
          } else if (response instanceof BankTargetMessage) {
            if (!response.hasStatus()) {
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.WRITE_USER_CONFIG_FINISHED);
              Bank bankInfo = this.sequenceState.getBank();
              if (bankInfo == null) {
                Logger2.warn(TAG, "[InitialSeq] TargetBank not found!");
              } else {
                this.notifyTargetBank(bankInfo.copy());
                this.sendCompleteInitialSequence();
                hasError = false;
              }
            }
          } else if (response instanceof ConfigResponse) {
            if (!response.hasStatus()) {
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.GET_OPAL_CONFIG_FINISHED);
              if (!this.sequenceState.getSequenceFlags().hasFlags(SessionSequenceFlags.WRITE_USER_CONFIG_FINISHED)) {
                hasError = this.sendWriteUserConfiguration();
              } else {
                this.sendCompleteInitialSequence();
                hasError = false;
              }
            }
          } else if (response instanceof ExtendedStatusResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SELF_SAVE_OPAL_CONFIG_FINISHED);
              if (this.sequenceState.isStarted()) {
                MuteStatePacket muteRequest;
                if (this.soundOff) {
                  muteRequest = new MuteStatePacket();
                  muteRequest.setMuteState(SoundSwitch.SOUND_ON);
                  this.addRequest(muteRequest);
                } else {
                  VolumePacket volumeRequest = new VolumePacket();
                  volumeRequest.setVolume(this.masterVolumeLimit);
                  this.addRequest(volumeRequest);
                }
              } else {
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_MUTE_FIRST_FINISHED);
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_VOLUME_FINISHED);
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_MUTE_SECOND_FINISHED);
                this.sendSourceStatus();
              }
            }
          } else if (response instanceof MuteStateResponse2) {
            if (!response.hasStatus()) {
              hasError = false;
              SessionSequenceFlags flags = this.sequenceState.getSequenceFlags();
              if (!flags.hasFlags(SessionSequenceFlags.SET_MUTE_FIRST_FINISHED)) {
                flags.mergeFlags(SessionSequenceFlags.SET_MUTE_FIRST_FINISHED);
                VolumePacket volumeRequest = new VolumePacket();
                volumeRequest.setVolume(this.masterVolumeLimit);
                this.addRequest(volumeRequest);
              } else {
                flags.mergeFlags(SessionSequenceFlags.SET_MUTE_SECOND_FINISHED);
                this.sendSourceStatus();
              }
            }
          } else if (response instanceof VolumeMessage) {
            if (!response.hasStatus()) {
              hasError = false;
              if (this.sessionControllerListener == null) {
                Logger2.warn(TAG, "_sessionControllerListener == null");
              } else {
                this.sessionControllerListener.notifySessionStop();
              }

              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_VOLUME_FINISHED);
              if (this.soundOff) {
                MuteStatePacket muteRequest = new MuteStatePacket();
                muteRequest.setMuteState(SoundSwitch.SOUND_OFF);
                this.addRequest(muteRequest);
              } else {
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_MUTE_FIRST_FINISHED);
                this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_MUTE_SECOND_FINISHED);
                this.sendSourceStatus();
              }
            }
          } else if (response instanceof ModeVolumeStateResponse) {
            if (!response.hasStatus()) {
              hasError = false;
              this.sequenceState.getSequenceFlags().mergeFlags(SessionSequenceFlags.SET_MODE_FINISHED);
            }
          } else if (response instanceof BasicResponse && !response.hasStatus()) {
            hasError = false;
          }
        }
      }

      // After a reset, whether isInProgress still holds decides below if the error is reported.
      if (hasError) {
        this.sequenceState.reset();
      }

      Logger2.debug(TAG, "[InitialSeq] StartSeqInfo " + this.sequenceState);
      // On completion the working bank is dropped and the state becomes ACTIVATED; the
      // connected-processor preference is set and reported only the first time.
      if (this.sequenceState.getSequenceFlags().isCompleted()) {
        this.sequenceState.clearBank();
        this.setConnectionStatus(ActivationState.ACTIVATED);
        AnalyticsReporter.getInstance().reportSoundTuneConnect();
        if (!PrefManager.getInstance().getConnectedProcessor()) {
          PrefManager.getInstance().setConnectedProcessor(true);
          AnalyticsReporter.getInstance().reportConnectionProcessor();
          Logger2.debug(TAG, "PrefManager.isConnectedProcessor was true");
        }
      } else if (!this.sequenceState.getSequenceFlags().isInProgress()) {
        Logger2.warn(TAG, "[InitialSeq] Something wrong. Error Occurred");
        this.notifyError(AspError.INITIAL_SEQUENCES_ERROR);
        this.setConnectionStatus(ActivationState.DEACTIVATED);
      }
    }

    return hasError;
  }

  /**
   * Handlers are bound to the main looper, so timeouts, pings and delayed sends run on the main
   * thread; prepare2 then resets the state.
   */
  public void start() {
    this.timeoutHandler = new Handler(Looper.getMainLooper());
    this.pingHandler = new Handler(Looper.getMainLooper());
    this.delayHandler = new Handler(Looper.getMainLooper());
    this.prepare2();
  }

  /**
   * Assigns a fresh transaction id and hands the packet to the listener. On success, the send time
   * is recorded and the packet waits for a reply with a 1000 ms timeout. On failure, the whole
   * session is reset and SEND_MIDI_MESSAGE is reported.
   */
  private void sendRequest2(@Nullable Packet request) {
    boolean result = false;
    if (request == null) {
      request = this.pollRequest();
      Logger2.debug(TAG, "Hi man, You are now available to send " + request.getClass().getSimpleName() + "Take care :)");
    }

    request.setTransactionId(this.generateTransactionId());
    Logger2.debug(TAG, "sendRequest():" + request.toString());
    long nowTime = System.currentTimeMillis();
    if (this.sessionControllerListener == null) {
      Logger2.warn(TAG, "_sessionControllerListener == null");
    } else {
      Logger2.debug(TAG, "call onNextRequestReady()");
      Logger2.debug(TAG, "send timestamp:" + nowTime);
      result = this.sessionControllerListener.onNextRequestReady2(request);
      LogHistory.getInstance().logRequest(request, result);
    }

    if (result) {
      // The destination address field holds the send time in ms, which logWaitingResponses prints;
      // onTimeout stores the same time for the 100 ms spacing.
      request.setDestinationAddress(nowTime);
      this.onTimeout(nowTime);
      // SetInputTransaction and StatusRequestPacket are one-way: they get no waiting entry and no
      // timeout.
      if (!(request instanceof SetInputTransaction) && !(request instanceof StatusRequestPacket)) {
        this.waitingResponseRequests.put(request.getTransactionId(), request);
        this.logWaitingResponses();
        this.setSequenceStatus(SequenceStatus.IN_PROGRESS);
        this.scheduleTimeout(request.copy());
      } else {
        Logger2.debug(TAG, "send one way request.");
      }
    } else {
      this.stopSession();
      Logger2.debug(TAG, "sendMidiMessage fail.");
      this.notifyErrorWithRequest(AspError.SEND_MIDI_MESSAGE, request);
    }

  }

  /**
   * Merges a new packet with a queued one that it supersedes: the same class for VolumePacket and
   * MuteStatePacket, the same mute state for MuteStateReplyPacket, and the same config id for
   * SoundTuneTransaction. For example, two VolumePackets added before a send leave only the newer
   * one, at the older one's place. Returns false when nothing was replaced.
   */
  private boolean tryOptimizeRequest(Packet request) {
    if (!(request instanceof VolumePacket) && !(request instanceof MuteStatePacket)) {
      if (request instanceof MuteStateReplyPacket) {
        Packet pendingRequest = this.findSystemMuteRequest((MuteStateReplyPacket)request);
        return this.replacePendingRequest(pendingRequest, request);
      } else if (request instanceof SoundTuneTransaction) {
        Packet pendingRequest = this.findSetOpalRequest(((SoundTuneTransaction)request).getConfigId());
        return this.replacePendingRequest(pendingRequest, request);
      } else {
        return false;
      }
    } else {
      Packet pendingRequest = this.findPendingRequest(request.getClass());
      return this.replacePendingRequest(pendingRequest, request);
    }
  }

  /**
   * Uses instanceof, so subclasses of SoundTuneTransaction also match; the lock is reentrant, so
   * calling this from synchronized methods is fine.
   */
  private synchronized SoundTuneTransaction findSetOpalRequest(int configId) {
    Iterator<Packet> requests = this.pendingRequests.iterator();

    while(requests.hasNext()) {
      Packet item = requests.next();
      if (item instanceof SoundTuneTransaction) {
        SoundTuneTransaction request = (SoundTuneTransaction)item;
        if (request.getConfigId() == configId) {
          Logger2.debug(TAG, "containsSetOpalRequestInPendingRequests configId:" + configId);
          return request;
        }
      }
    }

    return null;
  }

  void setSessionControllerListener(AspDispatcher listener) {
    this.sessionControllerListener = listener;
  }

  public void setDataSource(AspRequestProvider dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Setting UNKNOWN resets the session before the mode is stored, and addRequest then rejects
   * every packet.
   */
  public synchronized void setConnectionMode(ConnectionType connectionMode) {
    Logger2.debug(TAG, "setConnectionMode:" + connectionMode.toString());
    if (connectionMode == ConnectionType.UNKNOWN) {
      this.stopSession();
    }

    this.connectionMode = connectionMode;
  }

  /**
   * The enqueue time becomes the sort key, so packets leave in arrival order unless a replacement
   * inherits an earlier stamp.
   */
  private void enqueueAndSend(@NonNull Packet request) {
    request.setSourceAddress(System.currentTimeMillis());
    if (!this.tryOptimizeRequest(request)) {
      this.pendingRequests.add(request);
    }

    this.onQueueChanged();
    this.sendNextRequestIfNeeded();
  }

  /**
   * Admits a packet according to the connection state; rejected packets are reported to the
   * listener with the packet's class and an error code.
   */
  public synchronized void addRequest(@NonNull Packet request) {
    Logger2.debug(TAG, "add()" + request.toString());
    if (this.connectionMode == ConnectionType.UNKNOWN) {
      Logger2.debug(TAG, "USB disconnected.");
      this.notifyErrorWithRequest(AspError.USB_NOT_CONNECTED, request);
    } else if (this.connectionStatus == ActivationState.ACTIVATED) {
      if (request instanceof SyncWordPacket) {
        this.stopSession();
        this.setConnectionStatus(ActivationState.ACTIVATE_IN_PROGRESS);
      } else if (request instanceof SetInputTransaction) {
        this.pendingRequests.clear();
        this.onQueueChanged();
        this.stopSession();
      }

      this.enqueueAndSend(request);
    } else if (this.connectionStatus == ActivationState.ACTIVATE_IN_PROGRESS) {
      if (this.sequenceState.getSequenceFlags().isInProgress()) {
        if (request instanceof SoundTuneRequest23 || request instanceof ReadRequestPacket || request instanceof BasicRequestPacket || request instanceof SoundTuneRequest03 || request instanceof SoundTuneRequest04 || request instanceof SoundTuneRequest10 || request instanceof GetVolumeTransaction || request instanceof SoundTuneTransaction || request instanceof SetMuteTransaction || request instanceof UserConfigurationPacket || request instanceof ConfigIdRequest || request instanceof EnableFlagTransaction || request instanceof MuteStatePacket || request instanceof VolumePacket || request instanceof SourceModeTransaction || request instanceof ConfigurationTablePacket || request instanceof StatusRequestPacket2 || request instanceof TimeoutRequestPacket) {
          Logger2.debug(TAG, "[InitialSeq] accept request " + request.toString());
          this.enqueueAndSend(request);
        }
      } else {
        Logger2.debug(TAG, "not activated, not initial sequence");
        this.notifyErrorWithRequest(AspError.NOT_ACTIVATED, request);
      }
    } else if (request instanceof SyncWordPacket) {
      this.setConnectionStatus(ActivationState.ACTIVATE_IN_PROGRESS);
      this.pendingRequests.clear();
      this.onQueueChanged();
      this.waitingResponseRequests.clear();
      this.logWaitingResponses();
      this.enqueueAndSend(request);
    } else {
      Logger2.debug(TAG, "not activated.");
      this.notifyErrorWithRequest(AspError.NOT_ACTIVATED, request);
    }

  }

  /**
   * Clears the whole waiting map, notifies the listener (except for BasicResponse and
   * OpenStatusResponse), and cancels the ping and timeout timers. It then sends the next packet or
   * arms the idle ping. signal2 calls it before the sequence handler, so the next sequence request
   * finds the map empty and can go out at once.
   */
  private void onTransactionCompleted(@NonNull AspMessage response) {
    Logger2.debug(TAG, "_onTransactionCompleted() Transaction ID:" + response.getTransactionId() + ", Timestamp:" + System.currentTimeMillis());
    this.waitingResponseRequests.clear();
    this.setSequenceStatus(SequenceStatus.READY);
    if (!(response instanceof BasicResponse) && !(response instanceof OpenStatusResponse)) {
      this.notifySessionListener(response);
    }

    this.lastSequenceNumber = response.getCode();
    this.cancelDisconnectionTimer();
    this.cancelTimeoutTimers();
    if (this.sendNextRequestIfNeeded()) {
      Logger2.debug(TAG, "[PING] no need to start disconnection timer.");
    } else {
      this.startDisconnectionTimer();
    }
  }

  private void notifySessionListener(@NonNull AspMessage response) {
    if (this.sessionControllerListener == null) {
      Logger2.warn(TAG, "_sessionControllerListener == null");
    } else {
      this.sessionControllerListener.onDataReceived(response);
    }

  }

  /**
   * Returns true when no data source is set or it builds no packet; a null bank is passed through
   * unchanged.
   */
  private boolean sendWriteBankRequest(Bank targetBank) {
    boolean hasError = true;
    if (this.dataSource == null) {
      Logger2.warn(TAG, "[InitialSeq] dataSource not exists");
    } else {
      SoundTuneTransaction response = this.dataSource.buildBankRequest(targetBank);
      if (response != null) {
        this.addRequest(response);
        hasError = false;
      }
    }

    return hasError;
  }

  private void sendSetConfigId(int configId) {
    ConfigIdRequest request = new ConfigIdRequest();
    request.setConfigId(configId);
    this.addRequest(request);
  }

  /**
   * Exact-class test like findPendingRequest, but synchronized and returning only presence.
   */
  public synchronized boolean containsPendingRequest(Class<? extends Packet> type) {
    Iterator<Packet> requests = this.pendingRequests.iterator();

    Packet item;
    do {
      if (!requests.hasNext()) {
        return false;
      }

      item = requests.next();
    } while(item.getClass() != type);

    Logger2.debug(TAG, "containsInPendingRequests " + type);
    return true;
  }

  /**
   * Matches a queued MuteStateReplyPacket with the same mute state as target, so only an identical
   * mute request is replaced.
   */
  private Packet findSystemMuteRequest(@NonNull MuteStateReplyPacket target) {
    Iterator<Packet> requests = this.pendingRequests.iterator();

    Packet item;
    do {
      if (!requests.hasNext()) {
        return null;
      }

      item = requests.next();
    } while(!(item instanceof MuteStateReplyPacket) || ((MuteStateReplyPacket)item).getMuteState() != target.getMuteState());

    Logger2.debug(TAG, "containsInPendingRequests SetSystemMuteStateRequest");
    return item;
  }

  /**
   * AspStatus messages are unsolicited and are passed to the listener without matching. Every
   * other response must match a waiting transaction id; a successful sync response restarts the
   * sequence flags and a failed one resets them. Then fields are copied, the transaction completes
   * and the sequence advances, in that order.
   */
  public synchronized void signal2(@NonNull AspMessage response) {
    Logger2.debug(TAG, "signal()" + response.toString());
    if (response instanceof AspStatus) {
      this.notifySessionListener(response);
      LogHistory.getInstance().logEvent(response);
    } else {
      if (!this.waitingResponseRequests.isEmpty()) {
        Packet request = this.waitingResponseRequests.get(response.getTransactionId());
        Logger2.debug(TAG, "response:" + response.toString());
        if (request != null) {
          if (response instanceof SyncStateResponse) {
            if (!response.hasStatus()) {
              this.sequenceState.getSequenceFlags().restart();
              AnalyticsReporter.getInstance().reportConnectionDevice();
            } else {
              this.sequenceState.reset();
            }
          }

          this.copyConfigurationFields(request, response);
          this.onTransactionCompleted(response);
          this.handleInitialSequenceResponse(response);
        } else if (response.getCode() == this.lastSequenceNumber) {
          Logger2.debug(TAG, "_waitingResponseRequests is empty.");
        } else if (this.connectionStatus == ActivationState.ACTIVATE_IN_PROGRESS && this.containsWaitingResponse(SyncWordPacket.class)) {
          Logger2.debug(TAG, "TransactionID mismatch error occurred. but now in ACTIVATE_IN_PROGRESS. So ignore this error Waiting ConnectionResponse...");
        } else {
          StringBuilder log = new StringBuilder();
          log.append("TransactionID mismatch error.\n");
          log.append("actual response:");
          log.append(response.toString());
          log.append("\n");
          log.append("waiting request\n");
          Iterator<Long> keys = this.waitingResponseRequests.keySet().iterator();

          while(keys.hasNext()) {
            Long key = keys.next();
            Packet request2 = this.waitingResponseRequests.get(key);
            if (request2 != null) {
              log.append("    KEY:");
              log.append(key);
              log.append(request2.toString());
              log.append("\n");
            }
          }

          this.notifyErrorMessage(log.toString());
          Logger2.warn(TAG, "TransactionID mismatch error.");
        }
      } else if (response.getCode() == this.lastSequenceNumber) {
        Logger2.debug(TAG, "_waitingResponseRequests is empty.");
      } else {
        this.notifyErrorMessage("Session Controller have not sent a request yet.\nactual response:" + response.toString());
        Logger2.warn(TAG, "_waitingResponseRequests is empty.Session Controller have not sent a request yet.");
      }

      LogHistory.getInstance().logResponse(response);
    }

  }

  public synchronized void setMasterVolumeLimit(int volume) {
    this.masterVolumeLimit = volume;
  }

  /**
   * The new packet inherits the old one's enqueue stamp, so removing and re-adding keeps its place
   * in the order; returns false when either packet is null.
   */
  private boolean replacePendingRequest(Packet pendingRequest, Packet newRequest) {
    if (pendingRequest != null && newRequest != null) {
      newRequest.setSourceAddress(pendingRequest.getSourceAddress());
      this.pendingRequests.remove(pendingRequest);
      this.pendingRequests.add(newRequest);
      Logger2.debug(TAG, "containsInPending:" + newRequest.getClass().getSimpleName() + "  replace request for the Command Optimization");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Stores the send time that calculateDelay measures the 100 ms spacing from.
   */
  private void onTimeout(long time) {
    this.lastSendTime = time;
  }

  /**
   * Reports the packet's class and error to the listener, or only logs when no listener is set.
   */
  private void notifyErrorWithRequest(@NonNull AspError errorCode, @NonNull Packet request) {
    if (this.sessionControllerListener == null) {
      Logger2.warn(TAG, "_sessionControllerListener == null");
    } else {
      this.sessionControllerListener.onSessionError(request.getClass(), errorCode);
    }

  }

  private void notifyError(@NonNull AspError errorCode) {
    if (this.sessionControllerListener == null) {
      Logger2.warn(TAG, "_sessionControllerListener == null");
    } else {
      this.sessionControllerListener.onError(errorCode);
    }

  }

  private void notifyTargetBank(Bank bank) {
    if (this.sessionControllerListener == null) {
      Logger2.warn(TAG, "_sessionControllerListener == null");
    } else {
      this.sessionControllerListener.onBankChanged(bank);
    }

  }

  /**
   * Sends the text to the processor through enqueueAndSend, bypassing addRequest's connection
   * checks; a timeout of this packet is not reported to the listener.
   */
  private void notifyErrorMessage(String log) {
    Logger2.warn(TAG, log);
    SetStringTransaction request = new SetStringTransaction();
    request.setString(log);
    this.enqueueAndSend(request);
  }

  /**
   * The listener's notifySessionStart is called on every real state change, whatever the new
   * state; setting the same state again does nothing.
   */
  private void setConnectionStatus(ActivationState status) {
    if (this.connectionStatus != status) {
      this.connectionStatus = status;
      Logger2.debug(TAG, "ConnectionStatus:" + this.connectionStatus.name());
      if (this.sessionControllerListener == null) {
        Logger2.warn(TAG, "_sessionControllerListener == null");
      } else {
        this.sessionControllerListener.notifySessionStart();
      }

    }
  }

  private void setSequenceStatus(SequenceStatus status) {
    if (this.sequenceStatus != status) {
      this.sequenceStatus = status;
      Logger2.debug(TAG, " SessionStatus:" + this.sequenceStatus.name());
    }

  }

  /**
   * Copies the bank data, bank and car indices, bank source type and supported processors from the
   * sent UserConfigurationPacket into a BankTargetMessage reply, so the listener gets the written
   * target with the response.
   */
  private void copyConfigurationFields(Packet pendingRequest, AspMessage response) {
    if(pendingRequest instanceof UserConfigurationPacket && response instanceof BankTargetMessage) {
      ((BankTargetMessage)response).setTarget( ((UserConfigurationPacket) pendingRequest).getBankData() );
      ((BankTargetMessage)response).setTargetBankIndex( ((UserConfigurationPacket) pendingRequest).getTargetBankIndex() );
      ((BankTargetMessage)response).setTargetCarIndex( ((UserConfigurationPacket) pendingRequest).getTargetCarIndex() );
      ((BankTargetMessage)response).setTargetBankSourceType( ((UserConfigurationPacket) pendingRequest).getTargetBankSourceType() );
      ((BankTargetMessage)response).setSupportedProcessors( ((UserConfigurationPacket) pendingRequest).getSupportedProcessors() );
    }

  }

  /**
   * Sorts by enqueue stamp, earliest first, and breaks ties by getMaxSize, largest first; for
   * example two packets stamped 5000 with sizes 10 and 4 leave as 10, then 4.
   */
  private final class RequestComparator implements Comparator<Packet> {
    private RequestComparator() {
    }

    @Override
    public int compare(Packet lhs, Packet rhs) {
      long lhsBefore = lhs.getSourceAddress();
      long rhsBefore = rhs.getSourceAddress();
      int compareBefore = rhsBefore < lhsBefore ? 1 : (rhsBefore > lhsBefore ? -1 : 0);
      if (compareBefore == 0) {
        long lhsSize = lhs.getMaxSize();
        long rhsSize = rhs.getMaxSize();
        compareBefore = lhsSize < rhsSize ? 1 : (lhsSize > rhsSize ? -1 : 0);
      }

      return compareBefore;
    }
  }

  /**
   * Runs from a DelayTask on the main looper and takes the dispatcher's lock before checking the
   * queue.
   */
  private class SendListenerImpl implements SendListener {
    @Override
    public void onSend() {
      synchronized(RequestDispatcher.this) {
        RequestDispatcher.this.sendNextRequestIfNeeded();
      }
    }
  }

  private interface TimeoutListener {
    void onTimeout(long transactionId);
  }

  private interface SendListener {
    void onSend();
  }

  /**
   * Fires 9000 ms after the dispatcher went idle. It does nothing if the timer was canceled or any
   * packet is queued or awaited; otherwise it sends a ReadStatusTransaction, and that reply rearms
   * the timer, so pings repeat while idle.
   */
  private class PingListenerImpl implements PingListener {
    @Override
    public void onPing() {
      synchronized(RequestDispatcher.this) {
        if (RequestDispatcher.this.pingTasks.isEmpty()) {
          Logger2.debug(RequestDispatcher.TAG, "[PING] timer has already been canceled.");
        } else if (!RequestDispatcher.this.pendingRequests.isEmpty() || RequestDispatcher.this.waitingResponseRequests.size() > 0) {
          Logger2.debug(RequestDispatcher.TAG, "[PING] _requestQueue is not empty.");
        } else {
          ReadStatusTransaction pingTransaction = new ReadStatusTransaction();
          RequestDispatcher.this.delaySendRequest(pingTransaction);
        }

      }
    }
  }

  /**
   * If no reply has arrived, the request is resent as a copy until retryCount reaches 3; the
   * fourth timeout deactivates, clears the queues and stops the timers. For example, timeouts at
   * counts 0, 1 and 2 resend, and the one at 3 fails. COMMAND_TIMEOUT is reported except for pings
   * and string packets.
   */
  private class TimeoutListenerImpl implements TimeoutListener {
    @Override
    public void onTimeout(long transactionId) {
      synchronized(RequestDispatcher.this) {
        if (RequestDispatcher.this.timeoutTasks.isEmpty()) {
          Logger2.warn(RequestDispatcher.TAG, "[TIMEOUT] This Timeout Timer was already canceled.");
        } else {
          Logger2.debug(RequestDispatcher.TAG, "[TIMEOUT] timeoutDetected(), timestamp:" + System.currentTimeMillis());
          Packet request = RequestDispatcher.this.waitingResponseRequests.get(transactionId);
          if (request == null) {
            Logger2.debug(RequestDispatcher.TAG, "[TIMEOUT] Already transaction has been completed. OK");
          } else if (RequestDispatcher.this.retryCount >= 3L) {
            Logger2.warn(RequestDispatcher.TAG, "[TIMEOUT] timeout occurred for " + request.getClass().getSimpleName());
            RequestDispatcher.this.setConnectionStatus(ActivationState.DEACTIVATED);
            RequestDispatcher.this.setSequenceStatus(RequestDispatcher.SequenceStatus.TIMEOUT_OCCURRED);
            RequestDispatcher.this.initializeData();
            RequestDispatcher.this.stopTimers();
            if (RequestDispatcher.this.sessionControllerListener == null) {
              Logger2.warn(RequestDispatcher.TAG, "[TIMEOUT] _sessionControllerListener == null");
            } else if (!(request instanceof ReadStatusTransaction) && !(request instanceof SetStringTransaction)) {
              RequestDispatcher.this.notifyErrorWithRequest(AspError.COMMAND_TIMEOUT, request);
            }
          } else {
            RequestDispatcher.this.increaseRetryCount();
            RequestDispatcher.this.delaySendRequest(request.copy());
          }
        }

      }
    }
  }

  private interface PingListener {
    void onPing();
  }

  /**
   * Holds the listener weakly; if the listener has been collected, the run only logs.
   */
  private static class PingTask implements Runnable {
    private WeakReference<RequestDispatcher.PingListener> listenerRef;

    @Override
    public void run() {
      Logger2.debug(RequestDispatcher.TAG, "[PING] DisconnectionTimerTask run()");
      RequestDispatcher.PingListener listener = this.listenerRef.get();
      if (listener == null) {
        Logger2.warn(RequestDispatcher.TAG, "[PING] listener == null");
      } else {
        listener.onPing();
      }

    }

    private PingTask(RequestDispatcher.PingListener listener) {
      this.listenerRef = new WeakReference<>(listener);
    }
  }

  /**
   * Carries the transaction id to check when the 1000 ms timeout fires; the listener is held
   * weakly like in PingTask.
   */
  private static class TimeoutTask implements Runnable {
    private long transactionId;
    private WeakReference<RequestDispatcher.TimeoutListener> listenerRef;

    private long getTransactionId() {
      return this.transactionId;
    }

    @Override
    public void run() {
      Logger2.debug(RequestDispatcher.TAG, "[TIMEOUT] TimeoutTask run()");
      RequestDispatcher.TimeoutListener listener = this.listenerRef.get();
      if (listener == null) {
        Logger2.warn(RequestDispatcher.TAG, "[TIMEOUT] listener == null");
      } else {
        listener.onTimeout(this.getTransactionId());
      }

    }

    private TimeoutTask(long transactionId, RequestDispatcher.TimeoutListener listener) {
      this.transactionId = transactionId;
      this.listenerRef = new WeakReference<>(listener);
    }
  }

  /**
   * Carries no packet: when it fires it only asks the listener to run sendNextRequestIfNeeded.
   */
  private static class DelayTask implements Runnable {
    private WeakReference<RequestDispatcher.SendListener> listenerRef;

    @Override
    public void run() {
      Logger2.debug(RequestDispatcher.TAG, "[DELAY] DelayTask run()");
      RequestDispatcher.SendListener listener = this.listenerRef.get();
      if (listener == null) {
        Logger2.warn(RequestDispatcher.TAG, "[DELAY] listener == null");
      } else {
        listener.onSend();
      }

    }

    private DelayTask(RequestDispatcher.SendListener listener) {
      this.listenerRef = new WeakReference<>(listener);
    }
  }

  /**
   * Transaction state recorded in sequenceStatus.
   */
  public enum SequenceStatus {
    READY,
    IN_PROGRESS,
    TIMEOUT_OCCURRED
  }
}
