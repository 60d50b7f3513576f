package jp.selvedex.mle.pmg.player;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.ErrorStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.RepeatMode;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Two decoder slots are kept: mPlayerIdCurrent is the one playing and mPlayerIdNext is the one
 * preloaded for the mix or track change. Every use of mPlayerInfo is guarded by
 * isEnablePlayerInfo(), because a close on another thread can drop it mid-operation.
 */
public class PMGPlayer {
    private static final String LIBPMG_TAG = "LIBPMG";
    private static final int MIDI_MESSAGE_SIZE_INVALID = -1;
    private static final int MIDI_THREAD_PRIORITY = 0;
    private static int mPlayerIdCurrent;
    private PMGJni mPMGJni;
    private PMGPlayer mPMGPlayer;
    private PMGPlayerInformation[] mPlayerInfo;
    private int mPlayerIdNext;
    private int mSamplingRate;
    private int mChannels;
    private int mDBID;
    private int mCurrentTrackNo;
    private int mSelectedTrackNo;
    private int mChangedTrackNo;
    private int mErrorMusicID;
    private RepeatMode mPlayerRepeatMode;
    private boolean mIsSmartShuffling;
    private SmartShuffleThread mSmartShuffleThread;
    private ArrayList<PMGPlayerListener> mListeners;
    private PlayerStatus mPlayerStatus;
    private int mMidiUse;
    private boolean mMidiStart;
    private Thread mMidiRcvThread;
    private PMGMidiRcvThread mMidiRcvThreadRunnable;
    private boolean mUsbConnected;
    private boolean mMidiSending;
    private Thread mMidiTxThread;
    private Intent mPlayerServiceIntent;
    private Context mContext;

    /**
     * Polls the native MIDI input for as long as mMidiStart is true. Clearing the flag ends the
     * loop only after the current sleep, so an interrupt alone does not stop it; the catch
     * swallows the interrupt and the loop re-checks the flag.
     */
    private class PMGMidiRcvThread implements Runnable {
        @Override
        public void run() {
            Process.setThreadPriority(MIDI_THREAD_PRIORITY);
            while (mMidiStart) {
                try {
                    int midiMessageSize = mPMGJni.getMidiMessageSize();
                    // A size of -1 means no message is pending, and no buffer is allocated then.
                    if (midiMessageSize != MIDI_MESSAGE_SIZE_INVALID) {
                        byte[] buf = new byte[midiMessageSize];
                        if (mPMGJni.getMidiMessage(buf, midiMessageSize)) {
                            onReceiveMidiMessage(buf, midiMessageSize);
                        }
                    }
                    Thread.sleep((long) mMidiRcvThreadTimes);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MidiTxDataType {
        /**
         * A fixed 6000-byte payload per queued entry; size tells how much of it is valid.
         */
        public byte[] txData = new byte[6000];
        public int size = 0;
        /**
         * Used as bytes per millisecond of pause after a send. A value of 0 or less disables the
         * pause.
         */
        public int delay_factor = 10;
    }

    /**
     * This single static lock guards the transmit queue and the mMidiSending flag across all
     * instances.
     */
    private static class midiLock {
        static Object mMidiTxQueLock = new Object();
    }

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
    }

    private enum PlayerSwitchType {
        /**
         * The numeric values are passed to the native getPlayRange and must match what it expects.
         */
        MIX_PLAY(0),
        TRACK_UP(1);
        
        private int mValue;

        private PlayerSwitchType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    public enum ResultCode {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC,
        TIME_OUT
    }

    private boolean savePlayRange(PlayerType playerType, PlayerSwitchType playerSwitchType, boolean isSwitching) {
        boolean playRange;
        boolean saved;
        if (!isPlayerReady()) {
            return false;
        }
        int[] playRangePoints = new int[]{0, 0, 0, 0};
        int playerId = getPlayerId(playerType, isSwitching);
        if (playerId == -1) {
            Logger2.e(LIBPMG_TAG, "save play range faild. player id is invalid.");
            return false;
        }
        // The switch type picks which set of points the native side reports, either for a mix or
        // for a track skip.
        playRange = this.mPMGJni.getPlayRange(playerId, playRangePoints, playerSwitchType.getValue());
        if (isEnablePlayerInfo()) {
            if (playRange) {
                boolean exceedsTotal;
                this.mPlayerInfo[playerId].setPlayRange(playRangePoints);
                // Extend the total length when any of the points lies past it
                exceedsTotal = this.mPlayerInfo[playerId].getAheadPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getInPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getMixPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getOutPoint() > this.mPlayerInfo[playerId].getTotalSample();
                if (exceedsTotal) {
                    // Moves the total to one second of interleaved samples past the out point. For
                    // example, at 44100 Hz stereo this adds 44100 * 2 = 88200 samples, so the out
                    // point always stays inside the total.
                    this.mPlayerInfo[playerId].setTotalSample(this.mPlayerInfo[playerId].getOutPoint() + (this.mSamplingRate * this.mChannels));
                }
                Logger2.d(LIBPMG_TAG, "savePlayRange type=" + playerType.toString());
                Logger2.d(LIBPMG_TAG, "savePlayRange t=" + this.mPlayerInfo[playerId].getTotalSample());
                Logger2.d(LIBPMG_TAG, "savePlayRange a=" + this.mPlayerInfo[playerId].getAheadPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange i=" + this.mPlayerInfo[playerId].getInPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange m=" + this.mPlayerInfo[playerId].getMixPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange o=" + this.mPlayerInfo[playerId].getOutPoint());
            } else {
                Logger2.w(LIBPMG_TAG, "save play range faild. get play range faild.  type=" + playerType + " switchType=" + playerSwitchType);
                // On failure the stored range is reset, so a stale range from an earlier track is
                // never used for this one.
                this.mPlayerInfo[playerId].initPlayRange();
            }
            // The result of the native query is returned even when the stored info was reset.
            saved = playRange;
        } else {
            Logger2.e(LIBPMG_TAG, "Player is already closed.");
            return false;
        }
        return saved;
    }

    private void setDeocdeWaitEnabled(boolean enabled) {
        this.mPMGJni.setDeocdeWaitEnabled(mPlayerIdCurrent, enabled);
    }

    private void setMidiSending(boolean sending) {
        // Taken under the queue lock so the check-then-set in the transmit thread and the flush in
        // stopUsb see a consistent flag.
        synchronized (midiLock.mMidiTxQueLock) {
            this.mMidiSending = sending;
        }
    }

    private synchronized void setPlayEndStatus(PlayEndStatus playEndStatus) {
        Logger2.d(LIBPMG_TAG, "change play end status : " + this.mPlayerStatus.getPlayEndStatus() + " -> " + playEndStatus);
        this.mPlayerStatus.setPlayEndStatus(playEndStatus);
    }

    private synchronized void setPlayerStatus(PlayStatus playStatus) {
        Logger2.d(LIBPMG_TAG, "change player status : " + this.mPlayerStatus.getPlayStatus() + " -> " + playStatus);
        this.mPlayerStatus.setPlayStatus(playStatus);
    }

    private void smartShuffleCompleted(boolean result, ArrayList<Integer> arrayList) {
        // Listeners are notified before the thread reference is cleared, so a listener still sees
        // mIsSmartShuffling as true.
        for (PMGPlayerListener listener : this.mListeners) {
            listener.onCompleteSmartShuffle(result, arrayList);
        }
        if (this.mSmartShuffleThread != null) {
            this.mSmartShuffleThread.interrupt();
        }
        this.mIsSmartShuffling = false;
        this.mSmartShuffleThread = null;
    }

    private boolean startMidiMsgTxThread() {
        if (this.mPMGJni == null) {
            return false;
        }
        // At most one transmit thread exists. It drains the queue and then nulls itself out, so a
        // later call starts a fresh one.
        if (this.mMidiTxThread != null) {
            return true;
        }
        this.mMidiTxThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(10);
                while (!PMGPlayer.this.isMidiQueEmpty()) {
                    // Another sender holds the queue, so the thread polls every 10 ms until that
                    // sender releases it.
                    if (PMGPlayer.this.isMidiSending()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    } else {
                        PMGPlayer.this.setMidiSending(true);
                        while (!PMGPlayer.this.isMidiQueEmpty()) {
                            MidiTxDataType midiDataFromTxQue = PMGPlayer.this.getMidiDataFromTxQue();
                            if (midiDataFromTxQue != null && PMGPlayer.this.mPMGJni != null) {
                                if (PMGPlayer.this.mPMGJni.sendMidiMessage(midiDataFromTxQue.txData, midiDataFromTxQue.size)) {
                                    int delayFactor = midiDataFromTxQue.delay_factor;
                                    if (delayFactor > 0) {
                                        try {
                                            // The pause scales with the payload. For example, 6000
                                            // bytes at a factor of 10 gives a 600 ms sleep before
                                            // the next message.
                                            Thread.sleep((long) (midiDataFromTxQue.size / delayFactor));
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // A failed send drops every queued message and reports the USB
                                    // error instead of retrying.
                                    PMGPlayer.this.clearMidiTxQue();
                                    PMGPlayer.this.usbMidiSendError();
                                    break;
                                }
                            }
                        }
                        PMGPlayer.this.setMidiSending(false);
                    }
                }
                // Cleared on exit so that startMidiMsgTxThread can spawn a new thread once more
                // data is queued.
                PMGPlayer.this.mMidiTxThread = null;
            }
        });
        this.mMidiTxThread.start();
        return true;
    }

    private ResultCode startService() {
        ResultCode resultCode = ResultCode.FAILED;
        if (!isPlayerServiceActive()) {
            return resultCode;
        }
        ComponentName startService;
        String str;
        StringBuilder stringBuilder;
        // From API 26 a background start must use startForegroundService. The service then has to
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT < 26) {
            Logger2.d(LIBPMG_TAG, "API Level < 26. startService() called.");
            startService = this.mContext.startService(this.mPlayerServiceIntent);
        } else {
            Logger2.d(LIBPMG_TAG, "API Level >= 26. startForegroundService() called.");
            startService = this.mContext.startForegroundService(this.mPlayerServiceIntent);
        }
        if (startService != null) {
            resultCode = ResultCode.SUCCESS;
        }
        str = LIBPMG_TAG;
        stringBuilder = new StringBuilder();
        stringBuilder.append("PMGPlayer : startService = ");
        stringBuilder.append(resultCode);
        Logger2.d(str, stringBuilder.toString());
        return resultCode;
    }

    private void startUsb() {
        // Registers the native USB fatal-error callback by passing a JNI class path and method
        // names. These strings must match the PMGJni class and its members exactly.
        this.mPMGJni.setUsbAudioErrorCB(this.mPMGPlayer, "jp/selvedex/mle/pmg/jni/PMGJni", "getInstance", "usbAudioFatalErrorCallBack");
        this.mPMGJni.startUsb();
        // MIDI threads are only set up when mMidiUse is 1.
        if (this.mMidiUse == 1) {
            this.mPMGJni.startMidi();
            this.mMidiStart = true;
            if (this.mMidiRcvThreadRunnable == null) {
                this.mMidiRcvThreadRunnable = new PMGMidiRcvThread();
                if (this.mMidiRcvThread != null) {
                    // A new runnable needs a new Thread, because a Thread object cannot be
                    // restarted once it has finished.
                    this.mMidiRcvThread = null;
                }
            }
            if (this.mMidiRcvThread == null && this.mMidiRcvThreadRunnable != null) {
                this.mMidiRcvThread = new Thread(this.mMidiRcvThreadRunnable);
            }
            if (this.mMidiRcvThread != null) {
                if (this.mMidiRcvThread.isAlive()) {
                    Logger2.w(LIBPMG_TAG, "mMidiRcvThread is Alive");
                } else {
                    try {
                        this.mMidiRcvThread.start();
                    } catch (IllegalThreadStateException e) {
                        Logger2.e(LIBPMG_TAG, "mMidiRcvThread already started");
                    }
                }
            } else {
                Logger2.e(LIBPMG_TAG, "mMidiRcvThread is null");
            }
        }
    }

    private ResultCode stopService() {
        ResultCode resultCode = ResultCode.FAILED;
        if (!isPlayerServiceActive()) {
            return resultCode;
        }
        // From API 26 the service is not stopped here and success is reported unconditionally; the
        // service is left to stop itself.
        boolean stopService = Build.VERSION.SDK_INT < 26 ? this.mContext.stopService(this.mPlayerServiceIntent) : true;
        if (stopService) {
            resultCode = ResultCode.SUCCESS;
        }
        Logger2.d(LIBPMG_TAG, "PMGPlayer : stopService = " + resultCode);
        return resultCode;
    }

    private void stopUsb() {
        if (this.mMidiUse == 1) {
            // The transmit thread is dropped before the queue is cleared, so it finds the queue
            // empty and exits.
            if (this.mMidiTxThread != null) {
                this.mMidiTxThread.interrupt();
                this.mMidiTxThread = null;
            }
            clearMidiTxQue();
            setMidiSending(false);
            this.mPMGJni.stopMidi();
            this.mMidiUse = 0;
            // This flag is cleared to end the receive loop. The interrupt that follows only cuts
            // its sleep short.
            this.mMidiStart = false;
            if (this.mMidiRcvThread != null) {
                this.mMidiRcvThread.interrupt();
            }
            this.mMidiRcvThreadRunnable = null;
            this.mMidiRcvThread = null;
        }
        this.mUsbConnected = false;
        this.mPMGJni.stopUsb();
    }

    private void testPrintOffset() {
        float[] musicOffsetFloat = new float[]{1.0f};
        int[] offsetTime = new int[]{0};
        int[] saOffsetTime = new int[]{0};
        int[] musicOffsetValue = new int[]{0};
        int i = 0;
        while (i < this.mPMGJni.getPlaylistSize()) {
            int playIDinPlaylist = this.mPMGJni.getPlayIDinPlaylist(i);
            this.mPMGJni.getMusicOffsetData(this.mDBID, playIDinPlaylist, musicOffsetFloat, musicOffsetValue, offsetTime);
            this.mPMGJni.getSADataOffset(this.mDBID, playIDinPlaylist, saOffsetTime);
            Logger2.i(LIBPMG_TAG, this.mPMGJni.getMusicPath(this.mDBID, playIDinPlaylist));
            Logger2.i(LIBPMG_TAG, "[saOffsetTime+offsetTime=Offset]:" + saOffsetTime[0] + "+" + offsetTime[0] + "=" + (saOffsetTime[0] + offsetTime[0]));
            i++;
        }
    }

    /**
     * Changes track up, down or to mSelectedTrackNo. While playing, it reloads the slave slot and
     * seeks the master to its end so that the native side switches players. While paused, it tears
     * down both slots and reloads the master and then the slave directly. A change already in
     * progress returns BUSY.
     */
    private ResultCode trackChange(TrackChgMode trackChgMode) {
        int nextTrackNo;
        PlayStatus playStatus;
        ResultCode resultCode = ResultCode.SUCCESS;
        if (!isEnableTrackUp()) {
            return ResultCode.FAILED;
        }
        if (isTrackChanging()) {
            return ResultCode.BUSY;
        }
        // Blocks until any player switch in progress has settled, so the current and next ids are
        // stable.
        waitPlayerStatusSwitched(PlayStatus.PLAYER_SWITCH, false);
        // -1 means no deferred track change is pending.
        this.mChangedTrackNo = -1;
        playStatus = this.mPlayerStatus.getPlayStatus();
        RepeatMode repeatMode = this.mPlayerStatus.getRepeatMode();
        if (isEnablePlayerInfo()) {
            switch (trackChgMode) {
                case TRACK_UP:
                    nextTrackNo = getNextTrackNo(this.mCurrentTrackNo, repeatMode, true);
                    break;
                case TRACK_DOWN:
                    nextTrackNo = getPrevTrackNo(this.mCurrentTrackNo, repeatMode, true);
                    break;
                case TRACK_SELECT:
                    nextTrackNo = this.mSelectedTrackNo;
                    break;
                default:
                    return ResultCode.FAILED;
            }
            PlayEndStatus playEndStatus = this.mPlayerStatus.getPlayEndStatus();
            PlayEndStatus trackChangeStatus = PlayEndStatus.TRACK_CHANGE;
            if (playEndStatus != trackChangeStatus) {
                // TRACK_CHANGE is set before any reload so that the end of the current track is
                // reported as a track change rather than a normal mix end.
                setPlayEndStatus(trackChangeStatus);
            }
            ResultCode changeResult;
            int playRangeTime;
            int playedTime;
            int musicID;
            if (playStatus == PlayStatus.PLAY_START || playStatus == PlayStatus.PLAY || playStatus == PlayStatus.MIX_PLAY || playStatus == PlayStatus.WAIT_NEXT_MUSIC) {
                if (isMusicDataLoaded(this.mPlayerIdNext)) {
                    if (nextTrackNo != -1) {
                        if (isEnablePlayerInfo()) {
                            if (this.mPlayerInfo[this.mPlayerIdNext].getTrackNo() != nextTrackNo) {
                                if (playStatus == PlayStatus.MIX_PLAY) {
                                    // Main playback is paused around the slave reload during a mix
                                    // and resumed afterwards.
                                    pauseMain();
                                }
                                changeResult = loadMusicData(PlayerType.SLAVE, nextTrackNo);
                                if (changeResult == resultCode) {
                                    this.mPlayerRepeatMode = repeatMode;
                                } else {
                                    notifyError(ErrorStatus.ERROR_LOAD_MUSIC, this.mErrorMusicID);
                                    // A load error is reported to listeners but still treated as
                                    // success, so the track change goes ahead.
                                    changeResult = resultCode;
                                }
                                if (playStatus == PlayStatus.MIX_PLAY) {
                                    play();
                                }
                            } else {
                                changeResult = resultCode;
                            }
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        changeResult = ResultCode.FAILED;
                    }
                } else {
                    Logger2.w(LIBPMG_TAG, "player wait next music.");
                    if (nextTrackNo != -1) {
                        // The next slot is not loaded yet, so the target track is recorded for the
                        // pending load to use.
                        this.mChangedTrackNo = nextTrackNo;
                        this.mPlayerRepeatMode = repeatMode;
                        if (isEnablePlayerInfo()) {
                            if (this.mPlayerInfo[this.mPlayerIdNext].getTrackNo() != -1 && true == this.mPlayerInfo[this.mPlayerIdNext].getLoadError() && nextTrackNo != this.mPlayerInfo[this.mPlayerIdNext].getTrackNo()) {
                                // Clears a stale load error from a different track so that the new
                                // target is attempted.
                                this.mPlayerInfo[this.mPlayerIdNext].setLoadError(false);
                            }
                            changeResult = resultCode;
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        changeResult = ResultCode.FAILED;
                    }
                }
                // On failure the end status goes back to MIX_PLAY_END, so that normal mixing
                // resumes.
                if (changeResult != resultCode) {
                    PlayEndStatus currentEndStatus = this.mPlayerStatus.getPlayEndStatus();
                    PlayEndStatus mixPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
                    if (currentEndStatus != mixPlayEndStatus) {
                        setPlayEndStatus(mixPlayEndStatus);
                    }
                    return ResultCode.FAILED;
                }
                if (isEnablePlayerInfo()) {
                    int totalSample = this.mPlayerInfo[this.mPlayerIdCurrent].getTotalSample();
                    // A total of 0 means the current track has no usable length, and the seek is
                    // skipped.
                    if (totalSample != 0) {
                        boolean seekNeeded;
                        PlayerType masterPlayerType = PlayerType.MASTER;
                        PlayerSwitchType playerSwitchType = PlayerSwitchType.TRACK_UP;
                        savePlayRange(masterPlayerType, playerSwitchType, true);
                        PlayerType slavePlayerType = PlayerType.SLAVE;
                        savePlayRange(slavePlayerType, playerSwitchType, true);
                        Logger2.d(LIBPMG_TAG, "Track change seek start cur=" + this.mPlayerIdCurrent + " next=" + this.mPlayerIdNext);
                        // Seek to the end only when more than 500 ms remain before the out point
                        if (this.mPlayerInfo[this.mPlayerIdCurrent].getOutPoint() - this.mPMGJni.getCurrentPosition(this.mPlayerIdCurrent) > msecToChannelSample(500)) {
                            seekNeeded = true;
                        } else {
                            seekNeeded = false;
                        }
                        if (seekNeeded && !this.mPMGJni.seekTo(totalSample)) {
                            Logger2.e(LIBPMG_TAG, "track change failed. seek failed. cur=" + this.mPlayerIdCurrent + " next=" + this.mPlayerIdNext);
                            PlayerSwitchType mixPlaySwitchType = PlayerSwitchType.MIX_PLAY;
                            // After a failed seek, the mix-play ranges are restored so that the
                            // normal crossfade still works.
                            savePlayRange(masterPlayerType, mixPlaySwitchType, true);
                            savePlayRange(slavePlayerType, mixPlaySwitchType, true);
                            if (!isEnablePlayerInfo()) {
                                Logger2.e(LIBPMG_TAG, "Player is already closed.");
                                return ResultCode.FAILED;
                            }
                        } else if (!waitPlayEndStatusSwitched(trackChangeStatus, false)) {
                            // If the switch does not complete, the end status is forced back
                            // without notifying the setter's log.
                            this.mPlayerStatus.setPlayEndStatus(PlayEndStatus.MIX_PLAY_END);
                        }
                    }
                } else {
                    Logger2.e(LIBPMG_TAG, "Player is already closed.");
                    return ResultCode.FAILED;
                }
                resultCode = changeResult;
            } else if (playStatus == PlayStatus.PAUSE || playStatus == PlayStatus.PAUSE_START || playStatus == PlayStatus.LOAD_ERROR) {
                waitPlayEnd();
                if (nextTrackNo != -1) {
                    ResultCode loadResult;
                    // Timing and music id are captured before the teardown, because initAll clears
                    // them.
                    playRangeTime = getPlayRangeTime();
                    playedTime = getPlayedTime();
                    if (isEnablePlayerInfo()) {
                        musicID = this.mPlayerInfo[this.mPlayerIdCurrent].getMusicID();
                        this.mPMGJni.audioStop();
                        if (isMusicDataLoaded(this.mPlayerIdNext)) {
                            decoderCloseProxy(this.mPlayerIdNext);
                            this.mPlayerInfo[this.mPlayerIdNext].initAll();
                            // Re-initialises the native data source only when a next track had
                            // been preloaded into it.
                            this.mPMGJni.initializeDataSource();
                        }
                        decoderCloseProxy(this.mPlayerIdCurrent);
                        this.mPlayerInfo[this.mPlayerIdCurrent].initAll();
                        loadResult = loadMusicData(PlayerType.MASTER, nextTrackNo);
                        if (isEnablePlayerInfo()) {
                            int nextMusicID;
                            if (loadResult == resultCode) {
                                nextMusicID = this.mPlayerInfo[this.mPlayerIdCurrent].getMusicID();
                                this.mCurrentTrackNo = nextTrackNo;
                            } else {
                                nextMusicID = this.mErrorMusicID;
                                // The track number advances even on a load failure, so the next
                                // skip moves on from the failed track.
                                this.mCurrentTrackNo = nextTrackNo;
                                loadResult = ResultCode.FAILED_LOAD_MUSIC;
                            }
                            // Reports the old track as finished due to a track change. On a failed
                            // load the error id is passed as the next music.
                            onCompletePlayMusic(trackChangeStatus, playedTime, playRangeTime, musicID, nextMusicID);
                            if (loadResult == resultCode) {
                                this.mPlayerRepeatMode = repeatMode;
                                savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
                                int followingTrackNo = getNextTrackNo(this.mCurrentTrackNo, repeatMode, false);
                                if (followingTrackNo != -1) {
                                    ResultCode slaveResult = loadMusicData(PlayerType.SLAVE, followingTrackNo);
                                    if (slaveResult != resultCode) {
                                        notifyError(ErrorStatus.ERROR_LOAD_MUSIC, this.mErrorMusicID);
                                    } else {
                                        // On a slave load failure the result stays SUCCESS from
                                        // before, because the master track did load.
                                        resultCode = slaveResult;
                                    }
                                } else {
                                    resultCode = loadResult;
                                }
                            } else {
                                resultCode = loadResult;
                            }
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        Logger2.e(LIBPMG_TAG, "Player is already closed.");
                        return ResultCode.FAILED;
                    }
                } else {
                    resultCode = ResultCode.FAILED;
                }
                PlayEndStatus currentEndStatus = this.mPlayerStatus.getPlayEndStatus();
                PlayEndStatus mixPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
                if (currentEndStatus != mixPlayEndStatus) {
                    setPlayEndStatus(mixPlayEndStatus);
                }
            }
            return resultCode;
        }
        Logger2.e(LIBPMG_TAG, "Player is already closed.");
        return ResultCode.FAILED;
    }

    /**
     * Pauses main playback and waits for the PAUSE state. In LOAD_ERROR there is nothing playing,
     * so this is skipped. Returns false only if the wait times out.
     */
    private boolean waitPlayEnd() {
        waitPlayerStatusSwitched(PlayStatus.PLAYER_SWITCH, false);
        if (this.mPlayerStatus.getPlayStatus() != PlayStatus.LOAD_ERROR) {
            pauseMain();
            // An INITIALIZED player never reaches PAUSE, so it is not waited on.
            if (this.mPlayerStatus.getPlayStatus() != PlayStatus.INITIALIZED && !waitPlayerStatusSwitched(PlayStatus.PAUSE, true)) {
                return false;
            }
        }
        return true;
    }
}
