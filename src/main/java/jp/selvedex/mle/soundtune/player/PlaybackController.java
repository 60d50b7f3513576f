package jp.selvedex.mle.soundtune.player;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.selvedex.mle.pmg.player.PMGPlayer.ResultCode;
import jp.selvedex.mle.pmg.player.PMGPlayerListener;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.database.MediaItem;
import jp.selvedex.mle.soundtune.convert.ThreadChecker;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.notification.NotificationHelper;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.playlist.PlaylistManager;
import jp.selvedex.mle.soundtune.playlist.SelectionListener;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class PlaybackController implements PMGPlayerListener, SelectionListener {
    private static final String LOG_TAG =
        "Sound Tune[" + PlaybackController.class.getSimpleName() + "]";
    private static final String ASYNC_TASK_ID
        = "pmg_player_support_task";
    private static final String ASYNC_TASK_SERIAL
        = "pmg_player_support_thread";
    private static final int LIMIT_OFFSET_HEAD = 500;
    private static final int LIMIT_OFFSET_TAIL = 500;

    private class MediaRegistrationResult {
        Set<Long> persistentIds = new HashSet<>();
        Set<Integer> musicIds = new HashSet<>();
    }

    public UsbConnectionPlayer player;
    private boolean activated = false;
    private WeakReference<Context> contextRef;
    private WeakReference<ModelProvider> sourceStateRef = null;
    private WeakReference<PlayerEventListener> playerListenerRef = null;
    private WeakReference<DataSink> comPortListenerRef = null;
    private PlayerStatus.PlayStatus playStatus = PlayerStatus.PlayStatus.EMPTY;
    private PlayerStatus.MixStyle mixStyle = PlayerStatus.MixStyle.NONE;
    private PlayerStatus.RepeatMode repeatMode = PlayerStatus.RepeatMode.NONE;
    private List<Integer> trackIds = new ArrayList<>(0);
    private AtomicInteger busyCount = new AtomicInteger(0);
    private AtomicBoolean skipPending = new AtomicBoolean(false);
    private boolean permanentlyClosed = false;
    private final Object lock = new Object();
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent event = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra("android.intent.extra.KEY_EVENT", KeyEvent.class)
                    : (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            Logger2.debug(LOG_TAG, "onMediaButtonEvent():" + String.valueOf(event.getKeyCode()));
            return super.onMediaButtonEvent(intent);
        }

        @Override
        public void onPause() {
            Logger2.debug(LOG_TAG, "onPause()");
            if (PlaybackController.this.isPlayerControllable()) {
                PlaybackController.this.pause2();
            }
        }

        @Override
        public void onPlay() {
            Logger2.debug(LOG_TAG, "onPlay()");
            if (PlaybackController.this.isPlayerControllable()) {
                PlaybackController.this.play2();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Logger2.debug(LOG_TAG, "onPlayFromMediaId() media ID:" + mediaId);
        }

        @Override
        public void onSeekTo(long position) {
            Logger2.debug(LOG_TAG, "onSeekTo():" + position);
            if (PlaybackController.this.isPlayerControllable()) {
                // MediaSession positions are in milliseconds and the player seeks in whole
                // seconds. For example, 65999 ms becomes 65.
                PlaybackController.this.seekTo((int) (position / 1000L));
            }
        }

        @Override
        public void onSkipToNext() {
            Logger2.debug(LOG_TAG, "onSkipToNext()");
            if (PlaybackController.this.isPlayerControllable()) {
                PlaybackController.this.skipToNextTrack();
            }
        }

        @Override
        public void onSkipToPrevious() {
            Logger2.debug(LOG_TAG, "onSkipToPrevious()");
            if (PlaybackController.this.isPlayerControllable()) {
                PlaybackController.this.skipToPreviousTrack();
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            Logger2.debug(LOG_TAG, "onSkipToQueueItem():" + id);
        }

        @Override
        public void onStop() {
            Logger2.debug(LOG_TAG, "onStop()");
            if (PlaybackController.this.isPlayerControllable()) {
                PlaybackController.this.pause2();
            }
        }
    };

    /**
     * The constructor sets sampleRate to 10000, which is also used as the music database capacity
     * and the playlist trim limit.
     */
    public PlaybackController(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.player = new UsbConnectionPlayer(context);
        this.player.sampleRate = 10000;
        this.player.dataPath = this.getMusicDbPath();
        this.player.unusedPath = this.getLibraryDir();

        // Make sure the playlist manager instance exists.
        PlaylistManager.getInstance();
    }

    private String getMusicDbPath() {
        return this.getContext().getFilesDir() + "/music.db";
    }

    private String getApplauseEffectDir() {
        return this.getContext().getFilesDir() + "/ApplauseEffect";
    }

    private String getLibraryDir() {
        return this.getContext().getFilesDir().getParentFile().getAbsolutePath() + "/lib";
    }

    private List<String> getApplauseFileNames() {
        return java.util.Arrays.asList(
            "Applause2_0.bin",
            "Applause2_1.bin",
            "Applause2_2.bin",
            "Applause2_3.bin",
            "Applause4_0.bin",
            "Applause4_1.bin",
            "Applause4_2.bin",
            "Applause4_3.bin",
            "Applause6_0.bin",
            "Applause6_1.bin",
            "Applause6_2.bin",
            "Applause6_3.bin"
        );
    }

    private void release() {
        this.deactivate2();
    }

    private Context getContext() {
        return this.contextRef.get();
    }

    private ModelProvider getSourceState() {
        return this.sourceStateRef.get();
    }

    private PlayerEventListener getPlayerListener() {
        return this.playerListenerRef.get();
    }

    private DataSink getComPortListener() {
        return this.comPortListenerRef.get();
    }

    private void onWillClosePlayer() {
        Logger2.debug(LOG_TAG, "_onWillClosePlayer()");
        if (this.player.isPlayerOpen()) {
            this.saveCurrentPlayingState2();
            Context c = this.getContext();
            if (c != null) {
                ResultCode rc = this.player.stopPlayerService();
                this.logResult(rc, "stopPlayerService()");
            }
        }
    }

    /**
     * skipPending is cleared first, so tasks that are already queued but not yet cancelled return
     * without moving the track.
     */
    private void cancelAllAsyncTasks() {
        Logger2.debug(LOG_TAG, "_cancelAllAsyncTasks()");
        this.skipPending.set(false);
        BackgroundExecutor.cancelAll(ASYNC_TASK_ID, true);
        this.resetSkipCounter();
    }

    private void resetSkipCounter() {
        this.busyCount.set(0);
    }

    /**
     * Copies each applause asset only when its file is missing. Any I/O error stops the copy at
     * that file and is only logged, so a partly written file can remain.
     */
    private void copyApplauseEffectFilesIfNeeded() {
        try {
            String dirPath = this.getApplauseEffectDir();
            File path = new File(dirPath);
            if (!path.exists()) {
                path.mkdir();
            }
            String la = "";
            String basePath = dirPath + "/";
            for (String fileName : this.getApplauseFileNames()) {
                la = basePath + fileName;
                File f = new File(la);
                if (!f.exists()) {
                    Logger2.debug(LOG_TAG, "_copyApplauseEffectFileToLibraryIfNeeded() not exists:" + fileName);
                    InputStream is = this.getContext().getAssets().open("applause/" + fileName);
                    FileOutputStream fos = new FileOutputStream(la);
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = is.read(buf)) >= 0) {
                        fos.write(buf, 0, i);
                    }
                    fos.close();
                    is.close();
                } else {
                    Logger2.debug(LOG_TAG, "_copyApplauseEffectFileToLibraryIfNeeded() Exists exists:" + fileName);
                }
            }
            Logger2.debug(LOG_TAG, "_copyApplauseEffectFileToLibraryIfNeeded() DONE");
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error(LOG_TAG, "Copy Failed");
        }
    }

    /**
     * The playlist is cleared before it is re-added so the player holds only this list. An empty
     * ID list leaves the player's playlist unchanged.
     */
    private void registerPlaylist() {
        if (this.isPlayerOpened()) {
            List<Integer> ids = this.getTrackIds();
            // This copy is what the player receives, not the stored list itself.
            ArrayList<Integer> mids = new ArrayList<>(ids);
            int plCnt = mids.size();
            if (0 < plCnt) {
                this.unregisterPlaylist();
                PlayerStatus ps = this.player.getPlayerStatus();
                if (ps.getPlayStatus() == PlayerStatus.PlayStatus.EMPTY) {
                    Logger2.debug(LOG_TAG, "_registerPlaylist: PlayerStatus is EMPTY.");
                }
                ResultCode rc = this.player.addMusicToPlaylist(mids);
                if (rc == ResultCode.SUCCESS) {
                    this.notifyTrackUpdated();
                } else {
                    Logger2.error(LOG_TAG, "_registerPlaylist()");
                }
            }
        } else {
            Logger2.warn(LOG_TAG, "_registerPlaylist()");
        }
    }

    private void unregisterPlaylist() {
        if (this.isPlayerOpened()) {
            int plCnt = this.player.getPlaylistSize();
            if (0 < plCnt) {
                this.player.clearPlayer2();
            } else {
                Logger2.debug(LOG_TAG, "_unregisterPlaylist() No need to clear playlist");
            }
        } else {
            Logger2.warn(LOG_TAG, "_unregisterPlaylist()");
        }
    }

    private void notifyTrackUpdated () {
        this.broadcastAction("ACTION_CURRENTTRACK_UPDATED");
    }

    private void notifyListenerUpdated () {
        PlayerEventListener listener = this.getPlayerListener();
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * This is true only while the player is open and the source is one this controller drives. For
     * the excluded source types, the methods fall back to updating PlaylistManager only. A cleared
     * or unset source reference gives false.
     */
    private boolean isPlayerControllable() {
        ModelProvider state = this.getSourceState();
        if (state == null) {
            return false;
        }
        return this.isPlayerOpened() == true &&
            state.getSettings() != SourceType.CAR_SOURCE &&
            state.getSettings() != SourceType.SP_OTHER_SOURCE &&
            state.getSettings() != SourceType.MIX_OTHER_SOURCE;
    }

    @SuppressWarnings("EmptyMethod")
    private void onPlayerStateChanged() {
    }

    @SuppressWarnings("EmptyMethod")
    private void prepareTrackSwitch() {
    }

    @SuppressWarnings("EmptyMethod")
    private void resetPlayerState() {
    }

    /**
     * Transitional states such as WAIT_NEXT_MUSIC, PLAY_START and PLAYER_SWITCH also count as
     * playing.
     */
    public boolean isPlayingState() {
        PlayerStatus.PlayStatus playerStatus = this.getPlayStatus2();
        switch (playerStatus) {
        case PLAY:
        case MIX_PLAY:
        case WAIT_NEXT_MUSIC:
        case PLAY_START:
        case PLAYER_SWITCH:
            return true;
        default:
            return false;
        }
    }

    /**
     * Persists the player's current track and position in seconds to PlaylistManager. When the
     * player has no playlist, nothing is saved.
     */
    public void saveCurrentPlayingState2() {
        Logger2.debug(LOG_TAG, "saveCurrentPlayingState()");

        ArrayList<Integer> pl;
        pl = this.player.getPlaylist();
        if (pl != null && pl.size() > 0) {
            int trackNo = this.player.getCurrentTrackNo();
            int playCount = this.player.getPositionSeconds();

            PlaylistManager mgr = PlaylistManager.getInstance();
            mgr.setCurrentIndex(trackNo);
            mgr.setPlayCount(playCount);
            mgr.saveState();
            Logger2.debug(LOG_TAG, "saveCurrentPlayingState() save current track " + trackNo + " to media manager");
        }
    }

    public boolean isSkipIdle() {
        return (this.busyCount.get() == 0);
    }

    public void stopAsyncWork() {
        this.cancelAllAsyncTasks();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            this.release();
        }
    }

    /**
     * Once this flag is set, openPlayerIfNeeded2 returns immediately. It is set under the same
     * lock, so an open cannot overlap the close.
     */
    public void permanentlyClosePlayer2() {
        Logger2.debug(LOG_TAG, "permanentlyClosePlayer()");

        synchronized (this.lock) {
            this.closePlayerIfNeeded2();
            this.permanentlyClosed = true;
        }
    }

    public void clearSourceStateListener() {
        this.sourceStateRef.clear();
    }

    public void clearPlayerListener() {
        this.playerListenerRef.clear();
    }

    public void clearComPortListener() {
        this.comPortListenerRef.clear();
    }

    /**
     * An UNKNOWN USB state opens immediately. Otherwise the controller waits until the sound model
     * reports ACTIVATED.
     */
    public void prepareToPlay2() {
        ModelProvider source = this.getSourceState();
        if (source != null) {
            if (source.getUsbState() == ConnectionType.UNKNOWN) {
                this.openCurrentSourceNow();
            } else if (source.getSoundModel() == ActivationState.ACTIVATED) {
                this.openCurrentSourceNow();
            } else {
                Logger2.debug(LOG_TAG, "connectionStatus is not ACTIVATED yet. waiting ...");
            }
        } else {
            Logger2.error(LOG_TAG, "prepareToPlay()");
        }
    }

    public boolean isPlayerOpened() {
        return this.player.isPlayerOpen();
    }

    public List<Integer> getTrackIds() {
        return this.trackIds;
    }

    @Nullable
    public Track getCurrentTrackInfo() {
        return PlaylistManager.getInstance().getCurrentMediaItem();
    }

    @Override
    public void onCancelMusicAnalyze(int sid) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onCancelMusicAnalyze()");
        String msg = String.format(Locale.ENGLISH, "PMGPlayerListener:onCancelMusicAnalyze() onCancelMusicAnalyze: %d", sid);
        this.logInfo(msg);
    }

    @Override
    public void onCompleteMusicAnalyze(int sid, ByteBuffer buff, boolean result) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onCompleteMusicAnalyze()");
        String filepath = this.player.getMusicPath(sid);
        String msg = String.format(Locale.ENGLISH, "PMGPlayerListener:onCompleteMusicAnalyze() onCompleteMusicAnalyze: id=%d, file=%s, %s", sid, filepath, result ? "OK" : "NG");
        this.logInfo(msg);
    }

    @Override
    public void onCompletePlayMusic(PlayerStatus.PlayEndStatus status, boolean idling, int sid, int playedID, int currentID, int nextID) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onCompletePlayMusic()");
        String msg = String.format(Locale.ENGLISH, "PMGPlayerListener:onCompletePlayMusic() onCompletePlayMusic: %s, idling=%s, currentId=%d, nextId=%d", status.toString(), idling ? "true" : "false", currentID, nextID);
        this.logInfo(msg);

        AnalyticsReporter.getInstance().reportPlayStateChange(this.isPlayingState());

        PlaylistManager manager = PlaylistManager.getInstance();
        // nextID is mapped to a playlist index. A negative index means the ID is not in the
        // current playlist, and the stored position is left as is.
        int predictePlaylistIndex = manager.indexOfMusicId(nextID);
        Logger2.debug(LOG_TAG, "onCompletePlayMusic() predictePlaylistIndex:" + predictePlaylistIndex);
        if (0 <= predictePlaylistIndex) {
            manager.setCurrentIndex(predictePlaylistIndex);
            this.notifyTrackUpdated();
        }
    }

    @Override
    public void onCompletePostSpeAna(float[] spectrum, int type) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onCompletePostSpeAna()");
    }

    @Override
    public void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicIds) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onCompleteSmartShuffle()");
        String msg = String.format(Locale.ENGLISH,"PMGPlayerListener:onCompleteSmartShuffle() onCompleteSmartShuffle: %s=%s", musicIds.toString(), result ? "OK" : "NG");
        this.logInfo(msg);
    }

    @Override
    public void onError(PlayerStatus.ErrorStatus status, int sid) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onError()");

        String msg;

        msg = String.format(Locale.ENGLISH, "PMGPlayerListener:onError() PMGPlayer:onError: %s, song ID=%d", status.toString(), sid);
        this.showToast(msg);

        PlayerEventListener listener = this.getPlayerListener();
        // NONE and ERROR_MIDI_SEND release the data sink instead of reaching the player listener.
        // Every status is still shown as a toast.
        switch (status) {
        case NONE:
        case ERROR_MIDI_SEND:
        {
            DataSink comListener = this.getComPortListener();
            if (comListener != null) {
                comListener.release();
            }
            break;
        }
        default:
            if (listener != null) {
                listener.onError2(status, sid);
            }
            break;
        }
    }

    @Override
    public void onPauseMusic() {
        ThreadChecker.checkMainThread("PMGPlayerListener:onPauseMusic()");

        this.onPlayerStateChanged();

        PlayerStatus status = this.player.getPlayerStatus();
        PlayerStatus.PlayStatus playStatus = status.getPlayStatus();
        this.updatePlayStatus(playStatus);

        this.notifyListenerUpdated();
    }

    @Override
    public void onReceiveMidiMessage(byte[] data, int size) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onReceiveMidiMessage()");
        DataSink listener = this.getComPortListener();
        if (listener != null) {
            listener.write(data, size);
        } else {
            Logger2.error(LOG_TAG, "onReceiveMidiMessage()");
        }
    }

    @Override
    public void onStartPlayMusic(int sid) {
        ThreadChecker.checkMainThread("PMGPlayerListener:onStartPlayMusic()");
        String msg = String.format(Locale.ENGLISH, "PMGPlayerListener:onStartPlayMusic() onStartPlayMusic: id=%d", sid);
        this.logInfo(msg);
        this.onPlayerStateChanged();

        PlayerStatus status = this.player.getPlayerStatus();
        PlayerStatus.PlayStatus playStatus = status.getPlayStatus();
        this.updatePlayStatus(playStatus);

        this.notifyListenerUpdated();
    }

    public boolean isShuffleEnabled() {
        if (this.isPlayerControllable()) {
            PlaylistManager manager = PlaylistManager.getInstance();
            return manager.isAtStart();
        }
        return false;
    }

    public boolean isRepeatEnabled() {
        if (this.isPlayerControllable()) {
            PlaylistManager manager = PlaylistManager.getInstance();
            return manager.isAtEnd();
        }
        return false;
    }

    public ResultCode play2() {
        ResultCode rc = ResultCode.FAILED;
        if (this.isPlayerOpened() == true) {
            AnalyticsReporter.getInstance().reportPlayStateChange(true);

            rc = this.logResult(this.player.play(), "play()");
        } else {
            Logger2.error(LOG_TAG, "play()");
        }
        return rc;
    }

    public void pause2() {
        if (this.isPlayerOpened() == true) {
            AnalyticsReporter.getInstance().reportPlayStateChange(false);

            ResultCode rc = this.player.pause();
            this.logResult(rc, "pause()");
        } else {
            Logger2.error(LOG_TAG, "pause()");
        }
    }

    public void skipToNextTrack() {
        if (this.isPlayerControllable()) {
            // Setting this flag before queueing is required, because the background task returns
            // immediately when the flag is false.
            this.skipPending.set(true);
            this.skipForwardAsync();
        } else {
            // When the player cannot be controlled, only the stored playlist position moves, and
            // the play count restarts at 0.
            PlaylistManager manager = PlaylistManager.getInstance();
            MediaItem nextItem = manager.moveNext(true);
            if (nextItem != null) {
                manager.setPlayCount(0);
                this.notifyTrackUpdated();
            }
        }
    }

    /**
     * Runs on a single serial background thread under ASYNC_TASK_ID, so skips execute one at a
     * time in order. cancelAllAsyncTasks can cancel them as a group.
     */
    @Background(id = ASYNC_TASK_ID, serial = ASYNC_TASK_SERIAL)
    protected void skipForwardAsync() {
        Logger2.debug(LOG_TAG, "_asyncSkipForwardPMG()");

        // A queued skip does nothing if it was interrupted or if skipPending was cleared after it
        // was queued.
        if (Thread.currentThread().isInterrupted() == true)
            return;
        if (this.skipPending.get() == false)
            return;

        // busyCount is nonzero only while trackUp runs, which is what isSkipIdle and loadTracks
        // rely on. The decrement and increment must stay paired.
        this.adjustBusyCount(false);
        this.logResult(this.player.trackUp(), "trackUp()");
        this.adjustBusyCount(true);

        // A cancel during trackUp clears skipPending. Resetting the counter then keeps a stale
        // nonzero value from blocking isSkipIdle.
        if (this.skipPending.get() == false) {
            this.resetSkipCounter();
        }
    }

    public void skipToPreviousTrack() {
        if (this.isPlayerControllable()) {
            int seek = this.getCurrentPosition();
            // Within the first seconds go to the previous track, otherwise restart the current one
            if (seek < 3.0) {
                this.skipPending.set(true);
                this.skipBackwardAsync();
            } else {
                this.seekTo(0);
                boolean isPlaying = this.isPlayingState();
                // A playing player reports the track through its own callbacks. A paused one does
                // not, so the update is broadcast here.
                if (isPlaying == false) {
                    this.notifyTrackUpdated();
                }
            }
        } else {
            PlaylistManager manager = PlaylistManager.getInstance();
            MediaItem prevItem = manager.movePrevious(true);
            if (prevItem != null) {
                manager.setPlayCount(0);
                this.notifyTrackUpdated();
            }
        }
    }

    @Background(id = ASYNC_TASK_ID, serial = ASYNC_TASK_SERIAL)
    protected void skipBackwardAsync() {
        Logger2.debug(LOG_TAG, "_asyncSkipBackwardPMG()");

        // Same cancellation checks as skipForwardAsync: this skip is abandoned if it was
        // interrupted or no longer pending.
        if (Thread.currentThread().isInterrupted() == true)
            return;
        if (this.skipPending.get() == false)
            return;

        // Same busy bracket as the forward skip, so the count returns to 0 when trackDown
        // finishes.
        this.adjustBusyCount(false);
        this.logResult(this.player.trackDown(), "trackDown()");
        this.adjustBusyCount(true);

        if (this.skipPending.get() == false) {
            this.resetSkipCounter();
        }
    }

    public int getCurrentPosition() {
        int position = 0;
        if (this.isPlayerControllable()) {
            position = this.player.getPositionSeconds();
        } else {
            PlaylistManager manager = PlaylistManager.getInstance();
            position = manager.getPlayCount();
        }
        return position;
    }

    public int getDuration() {
        int duration = 0;
        if (this.isPlayerControllable()) {
            duration = this.player.trackDurationSeconds();
        } else {
            PlaylistManager manager = PlaylistManager.getInstance();
            Track track = manager.getCurrentMediaItem();
            if (track != null) {
                // Fractional seconds are truncated. For example, 185999 ms becomes 185.
                duration = (int)(track.getDurationMillis() / 1000.0);
            }
        }
        return duration;
    }

    public PlayerStatus.PlayStatus getPlayStatus2() {
        PlayerStatus status = this.player.getPlayerStatus();
        PlayerStatus.PlayStatus play = status.getPlayStatus();
        return play;
    }


    /**
     * This does nothing while PresetTables.forceDefault is set. Otherwise it runs once until
     * deactivate2: it opens the database and copies the applause assets before PlaylistManager
     * loads.
     */
    public void activate2() {
        if (PresetTables.forceDefault) {
            return;
        }

        if (this.activated == false) {
            Logger2.debug(LOG_TAG, "activate()");

            this.player.dataPath = this.getMusicDbPath();
            ResultCode rc = this.player.openMusicDB(this.player.dataPath, this.player.sampleRate);
            this.logResult(rc, "openMusicDB()");

            this.copyApplauseEffectFilesIfNeeded();
            this.player.applauseEffectPath = this.getApplauseEffectDir();

            Context c = this.getContext();
            if (c != null) {
                PlaylistManager manager = PlaylistManager.getInstance();
                manager.registerObserver(c);
                manager.addListener(this);
                manager.load2(c);
                if (manager.isLoaded() == true) {
                    this.broadcastAction("ACTION_IS_PREPARED_TO_READ_PLAYLIST_UPDATED");
                }
            }

            this.activated = true;
        }
    }

    /**
     * This is the reverse of activate2. Playlists are saved before the database and player are
     * closed, and a second call does nothing.
     */
    public void deactivate2() {
        if (this.activated == true) {
            Logger2.debug(LOG_TAG, "deactivate()");

            Context c = this.getContext();
            if (c != null) {
                PlaylistManager manager = PlaylistManager.getInstance();
                manager.savePlaylists();
                manager.removeListener(this);
            }

            ResultCode rc = this.player.closeMusicDB();
            this.logResult(rc, "closeMusicDB()");

            this.closePlayerIfNeeded2();

            this.activated = false;
        }
    }

    public void saveState() {
        Logger2.debug(LOG_TAG, "save()");
        Context c = this.getContext();
        if (c != null) {
            PlaylistManager manager = PlaylistManager.getInstance();
            manager.savePlaylists();
        }
    }

    public void openCurrentSource() {
        ModelProvider state = this.getSourceState();
        SourceType setting = state.getSettings();
        boolean reopen = false;
        this.openSourceMode(setting, reopen);
    }

    public void openCurrentSourceNow() {
        ModelProvider state = this.getSourceState();
        SourceType setting = state.getSettings();
        boolean reopen = false;
        this.openPlayerIfNeeded2(setting, reopen);
    }

    /**
     * Cancels pending skips and saves state through willClose, which the player runs before
     * closing. Afterwards the cached statuses return to their empty defaults, so a later open
     * starts clean.
     */
    public void closePlayerIfNeeded2() {
        Logger2.debug(LOG_TAG, "closePlayerIfNeeded()");
        synchronized (this.lock) {
            Runnable willClose = new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(LOG_TAG, "onWillCloseAction()");
                    PlaybackController.this.cancelAllAsyncTasks();
                    PlaybackController.this.onWillClosePlayer();
                }
            };
            this.player.closePlayerIfNeeded3(willClose);
            this.player.deleteListener(this);
            this.playStatus = PlayerStatus.PlayStatus.EMPTY;
            this.mixStyle = PlayerStatus.MixStyle.NONE;
            this.repeatMode = PlayerStatus.RepeatMode.NONE;
            this.resetPlayerState();
        }
    }

    public void openSourceMode(SourceType source, boolean firstTime) {
        this.openPlayerIfNeeded2(source, firstTime);
    }

    public void setUsbDevice(@Nullable UsbDevice device) {
        this.player.setOtgDevice(device);
    }

    public void setUsbAccessory(@Nullable UsbAccessory accessory) {
        this.player.setAoaAccessory(accessory);
    }

    public void setSourceState(ModelProvider state) {
        this.sourceStateRef = new WeakReference<>(state);
    }

    public void setPlayerListener(PlayerEventListener listener) {
        this.playerListenerRef = new WeakReference<>(listener);
    }

    public void setComPortListener(DataSink listener) {
        this.comPortListenerRef = new WeakReference<>(listener);
    }

    /**
     * Storing the list comes first, because registerPlaylist reads it back through getTrackIds. An
     * empty list clears the player's playlist instead.
     */
    public void setTrackIds(List<Integer> trackIds) {
        this.trackIds = trackIds;

        // prepare player
        int listSize = trackIds.size();
        if (0 < listSize) {
            this.openCurrentSourceNow();
            if (this.isPlayerControllable()) {
                // The player is paused before its playlist is replaced.
                if (this.isPlayingState() == true) {
                    this.pause2();
                }

                this.unregisterPlaylist();

                this.registerPlaylist();
            } else {
                Logger2.error(LOG_TAG, "setTracks() Can not RegisterPlaylist right now");
            }
        } else {
            this.unregisterPlaylist();
        }
    }

    /**
     * The toast is posted to the main looper so it can be called from background threads.
     */
    private void showToast(String msg) {
        Logger2.debug(LOG_TAG, msg);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(PlaybackController.this.getContext(), msg, Toast.LENGTH_LONG);
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Opens the player for the given source under lock. ready, comPortReady and willClose are
     * handed to the player, which invokes them later. ready restores the saved track, position and
     * repeat mode.
     */
    public void openPlayerIfNeeded2(SourceType state, boolean reopen) {
        Logger2.debug(LOG_TAG, "openPlayerIfNeeded()");
        // The flag is checked outside the lock. A close racing with this check is serialised by
        // the lock below.
        if (this.permanentlyClosed) {
            Logger2.debug(LOG_TAG, "Player is Already Permanently Closed");
            return;
        }

        synchronized (this.lock) {
            // The USB state is captured now, and comPortReady reports this captured value.
            ConnectionType comPortState = this.getSourceState().getUsbState();

            Runnable ready = new Runnable() {
                @Override
                public void run() {
                    // These source types open the player but load no playlist and fire no ready
                    // notifications.
                    if (state == SourceType.THROUGH ||
                        state == SourceType.SP_OTHER_SOURCE ||
                        state == SourceType.MIX_OTHER_SOURCE) {
                        return;
                    }

                    PlaybackController.this.prepareTrackSwitch();

                    // A car source keeps the player's own content. Playback is started directly
                    // after the open instead.
                    if (state != SourceType.CAR_SOURCE) {
                        PlaylistManager manager = PlaylistManager.getInstance();

                        // register new playlist
                        List<Integer> currentPlaylist = manager.getCurrentMusicIds();
                        // setTrackIds must run before selectTrackNo, because the track number
                        // refers to the playlist registered here.
                        PlaybackController.this.setTrackIds(currentPlaylist);

                        // apply playlist settings
                        int trackNo = manager.getCurrentIndex();
                        ResultCode rc = PlaybackController.this.player.selectTrackNo(trackNo);
                        PlaybackController.this.logResult(rc, "selectTrackNo():" + trackNo);
                        Logger2.debug(LOG_TAG, "resume track " + trackNo + " to player");

                        int playCount = manager.getPlayCount();
                        PlaybackController.this.seekTo(playCount);

                        RepeatMode repeatMode = manager.getRepeatMode();
                        PlayerStatus.RepeatMode playerRepeatMode = RepeatModeMapper.map(repeatMode);
                        rc = PlaybackController.this.player.setRepeatMode(playerRepeatMode);
                        PlaybackController.this.logResult(rc, "setRepeatMode():" + playerRepeatMode);

                        PlaybackController.this.notifyTrackUpdated();
                    }

                    PlaybackController.this.broadcastAction("ACTION_IS_PREPAREDTOPLAY_UPDATED");
                    PlayerEventListener listener = PlaybackController.this.getPlayerListener();
                    if (listener != null) {
                        listener.onStarted();
                    }
                }
            };

            Runnable comPortReady = new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(LOG_TAG, "onReadyComPortAction()");
                    PlayerEventListener listener = PlaybackController.this.getPlayerListener();
                    if (listener != null) {
                        PlaybackController.this.notifyTrackUpdated();
                        listener.onUsbStateChanged(comPortState);
                    }
                }
            };

            Runnable willClose = new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(LOG_TAG, "onWillCloseAction()");
                    PlaybackController.this.cancelAllAsyncTasks();
                    PlaybackController.this.onWillClosePlayer();
                }
            };

            ResultCode rc = this.player.openPlayerIfNeeded(44100,
                                                           2,
                                                           comPortState, state,
                                                           ready, comPortReady, willClose, reopen);

            if (rc == ResultCode.SUCCESS) {
                this.player.addListener(this);

                if (this.player.isPlayerOpen() == true) {
                    Context c = this.getContext();
                    if (c != null) {
                        Pair<Integer, Notification> settings = NotificationHelper.buildSettingsNotification(c);
                        int id = settings.first;
                        Notification n = settings.second;

                        ResultCode serviceResult = this.player.startPlayerService(c.getApplicationContext(), n, id);
                        this.logResult(serviceResult, "startPlayerService()");
                    }
                    if (state == SourceType.CAR_SOURCE) {
                        ResultCode playResult = this.player.play();
                        this.logResult(playResult, "play()");
                    }
                }
            } else {
                Logger2.error(LOG_TAG, "PMGPlayer open error occurred");
            }

            // A null result means the player does not support this source mode. It is still passed
            // to the listener below.
            if (rc == null) {
                Logger2.debug(LOG_TAG, "Not Supported For SourceMode:" + state);
            }

            PlayerEventListener listener = this.getPlayerListener();
            if (listener != null) {
                listener.onResult(rc);
            }

            if (this.isPlayerOpened() == false) {
                this.resetPlayerState();
            }
        }
    }

    /**
     * The position is in seconds. When the player is controllable, PlaylistManager is updated only
     * if the seek succeeded. Otherwise it is updated directly.
     */
    public void seekTo(int position) {
        if (this.isPlayerControllable()) {
            ResultCode rc = this.player.seekSeconds(position);
            rc = this.logResult(rc, "seek()");

            // update media manager
            if (rc == ResultCode.SUCCESS) {
                PlaylistManager manager = PlaylistManager.getInstance();
                manager.setPlayCount(position);
            }
        } else {
            PlaylistManager manager = PlaylistManager.getInstance();
            manager.setPlayCount(position);
        }
    }

    private void adjustBusyCount(boolean increase) {
        int value = increase ? 1 : -1;
        this.busyCount.addAndGet(value);
    }

    public void verifySourceGenuine(SourceType settings) {
        if (!settings.isGenuine()) {
            Logger2.debug(LOG_TAG, "isKindOfGenuine() false!");

            this.cancelAllAsyncTasks();
        }
    }

    /**
     * Replaces the playlist with items and starts at position init. It returns false without
     * changes while a skip is in flight. It also returns false when the requested track is
     * rejected or nothing playable remains. A negative init skips the acceptance check and starts
     * from index 0. A non-negative init must be within items, because items.get throws otherwise.
     */
    public boolean loadTracks(ArrayList<Track> items, int init) {
        Logger2.debug(LOG_TAG, "load()");

        boolean result = false;

        boolean isSkipIdle = this.isSkipIdle();
        if (isSkipIdle == false) {
            Logger2.warn(LOG_TAG, "PMG can not handle this operation right now...");
            return result;
        }

        boolean accepted = true;
        // Only the requested track is checked for acceptance. A rejection tells the listener to
        // stop and aborts the load.
        if (0 <= init) {
            Track checkTrack = items.get(init);
            if (checkTrack != null) {
                TrackListManager trackList = TrackListManager.getInstance();
                accepted = trackList.accept(checkTrack);
                if (accepted != true) {
                    PlayerEventListener listener = this.getPlayerListener();
                    if (listener != null) {
                        listener.onStopped();
                    }
                }
            } else {
                accepted = false;
            }
        }
        if (init < 0) {
            init = 0;
        }

        if (accepted != true) {
            return result;
        }

        Track requestItem  = null;
        int requestTrackNo = 0;
        requestItem = items.get(init);
        if (requestItem != null) {
            TrackListManager trackList = TrackListManager.getInstance();
            ArrayList<Track> accepted2 = trackList.copyList(items);
            int listSize = accepted2.size();
            if (0 < listSize) {
                int requestIndex = accepted2.indexOf(requestItem);

                // When the requested track was filtered out by copyList, playback starts from the
                // first remaining track instead of failing.
                if (requestIndex < 0) {
                    Logger2.warn(LOG_TAG, "Some tracks are not playable, but not for All, so give it a go!");
                    requestIndex = 0;
                }

                // limit the playlist around the requested index
                List<Integer> trackId = Arrays.asList(requestIndex);
                ArrayList<Long> removedIDs = this.trimToLimit(accepted2, trackId);
                int removedIdCount = removedIDs.size();
                if (0 < removedIdCount) {
                    Logger2.debug(LOG_TAG, "Playlist was cutout! removedIDs:" + removedIDs);
                }
                requestTrackNo = trackId.get(0);

                // register the playlist from above selection
                PlaylistManager mediaMgr = PlaylistManager.getInstance();
                // The order matters. Known IDs are associated first, then missing ones are
                // registered, then the IDs are updated from the registration result, and only then
                // are the tracks handed over.
                mediaMgr.associateMusicIds(accepted2);
                MediaRegistrationResult registered = this.registerMediaItemsIfNeeded2(accepted2);
                mediaMgr.updateMusicIds(accepted2, registered.persistentIds, registered.musicIds);
                mediaMgr.setTracks(accepted2, requestTrackNo);
            } else {
                PlayerEventListener listener = this.getPlayerListener();
                if (listener != null) {
                    listener.onSeekDone();
                }
                accepted = false;
            }
        } else {
            accepted = false;
        }

        if (accepted == true) {
            PlaylistManager mediaMgr = PlaylistManager.getInstance();
            List<Integer> currentPlaylist = mediaMgr.getCurrentMusicIds();
            int listSize = currentPlaylist.size();
            if (listSize <= 0) {
                Logger2.warn(LOG_TAG, "As a result of the evaluation, there was no playlist to be registered");
                return result;
            }

            // A new selection always starts from the beginning and is persisted before the player
            // is loaded.
            mediaMgr.setCurrentIndex(requestTrackNo);
            mediaMgr.setPlayCount(0);
            mediaMgr.saveState();

            for (Integer ID : currentPlaylist) {
                Logger2.debug(LOG_TAG, "Will Load Music ID: " + ID);
            }
            this.setTrackIds(currentPlaylist);

            if (this.isPlayerControllable()) {
                ResultCode rc = this.player.selectTrackNo(requestTrackNo);
                this.logResult(rc, "selectTrackNo():" + requestTrackNo);
                Logger2.debug(LOG_TAG, "resume track: " + requestTrackNo + " to player");

                // Playback starts from 0 seconds. A failed play returns false even though the
                // playlist was already stored.
                this.seekTo(0);
                rc = this.play2();
                if (rc != ResultCode.SUCCESS) {
                    return result;
                }
            }
        }

        result = accepted;
        return result;
    }

    /**
     * This always returns true. Failed deletions are logged, and the loop continues with the next
     * ID.
     */
    public boolean deleteMusicIds(List<Integer> items) {
        boolean result = false;

        if (this.player.isPlayerOpen() != true) {
            Logger2.debug(LOG_TAG, "deleteMusicIDs() Player Not Opened");
        }

        ResultCode rc;
        for (Integer musicId : items) {
            if (Logger2.isDebugEnabled() == true) {
                Logger2.debug(LOG_TAG, "deleteMusicIDs():--- id:" + musicId);
            }
            rc = this.player.deleteMusicData(musicId);
            if (rc != ResultCode.SUCCESS) {
                Logger2.warn(LOG_TAG, "deleteMusicIDs():--- deleteMusicData Failed: id:" + musicId);
            }
        }

        result = true;
        return result;
    }

    /**
     * Makes sure every track in items has a music ID in the player's database, and frees entries
     * when capacity runs short. sampleRate serves as the database capacity here (set to 10000 in
     * the constructor). The result holds the persistent IDs that needed registering and the music
     * IDs that were deleted or evicted. Tracks may have setMusicId called on them, which mutates
     * the caller's list.
     */
    public MediaRegistrationResult registerMediaItemsIfNeeded2(ArrayList<Track> items) {
        // A list larger than the capacity can never fit, so an empty result is returned and
        // nothing is touched. Callers are expected to run trimToLimit first.
        if (this.player.sampleRate < items.size()) {
            Logger2.error(LOG_TAG, "registerMediaItemsIfNeeded():items size:" + items.size() + " you should limit items first!");
            return new MediaRegistrationResult();
        }

        MediaRegistrationResult result = new MediaRegistrationResult();

        if (this.player.isPlayerOpen() != true) {
            Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded() Player Not Opened");
        }

        // A null ID list from the player takes the B branch, which re-registers every track from
        // scratch.
        List<Integer> listDB = null;
        int maxRegisterCount = this.player.sampleRate;
        listDB = this.player.getIDList();
        if (listDB != null) {
            int itemsCount = items.size();
            int listDBCount = listDB.size();
            // This is the number of free slots. Example: with capacity 10000 and 9990 IDs already
            // stored, 10 remain.
            int listDBRemains = maxRegisterCount - listDBCount;

            Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded() max:" + maxRegisterCount + " listDBCount:" + listDBCount + " listDBRemains:" + listDBRemains + " itemsCount:" + itemsCount);

            Set<Integer> requiredIDs = new HashSet<>(itemsCount);
            Set<Long> requiredPersistentIDs = new HashSet<>(itemsCount);
            {
                // A negative music ID marks a track that was never registered, so it is tracked by
                // persistent ID instead.
                for (Track item : items) {
                    int mediaId = item.getMusicId();
                    if (0 <= mediaId) {
                        requiredIDs.add(mediaId);
                    } else {
                        requiredPersistentIDs.add(item.getPersistentId());
                    }
                }
            }

            Set<Integer> listDBSet = new HashSet<>(listDB);
            Set<Integer> requiredIDsA = new HashSet<>(requiredIDs);
            requiredIDsA.retainAll(listDBSet);
            boolean isAllRequiredMusicIDsExists = requiredIDsA.size() == requiredIDs.size();

            Set<Integer> deletionCandidatesTempIDsSet = new HashSet<>();
            if (isAllRequiredMusicIDsExists == true) {
                Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-1");
            } else {
                // These are music IDs the tracks claim but the database no longer holds. They are
                // dropped from the required set and their tracks are re-registered by persistent
                // ID. They are also counted as freed slots.
                Set<Integer> requiredIDsB = new HashSet<>(requiredIDs);
                requiredIDsB.removeAll(listDBSet);
                if (0 < requiredIDsB.size()) {
                    Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-2");
                    requiredIDs.removeAll(requiredIDsB);
                    deletionCandidatesTempIDsSet.addAll(requiredIDsB);

                    Set<Long> tempPersistentIDs = new HashSet<>();
                    for (Track item : items) {
                        int mediaId = item.getMusicId();
                        if (0 <= mediaId) {
                            if (deletionCandidatesTempIDsSet.contains(mediaId) == true) {
                                tempPersistentIDs.add(item.getPersistentId());
                            }
                        }
                    }
                    requiredPersistentIDs.addAll(tempPersistentIDs);
                    listDBRemains += deletionCandidatesTempIDsSet.size();
                }
            }

            // Example: with 10 slots free and 25 tracks to register, 15 slots must be freed. Only
            // database IDs that no track in items needs are taken.
            if (requiredPersistentIDs.size() <= listDBRemains) {
                Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-3");
            } else {
                Set<Integer> irrelevantPlayerIDs = new HashSet<>(listDBSet);
                irrelevantPlayerIDs.removeAll(requiredIDs);

                int requiredSpaceFreeUp = requiredPersistentIDs.size() - listDBRemains;
                if (requiredSpaceFreeUp <= irrelevantPlayerIDs.size()) {
                    Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-4 requiredSpaceFreeUp:" + requiredSpaceFreeUp);
                    if (0 < irrelevantPlayerIDs.size()) {
                        Iterator<Integer> ite = irrelevantPlayerIDs.iterator();
                        Set<Integer> deletionIDsSet = new HashSet<>();
                        // The loop stops once enough IDs are collected, so at most
                        // requiredSpaceFreeUp entries are deleted.
                        while (ite.hasNext() == true && 0 < requiredSpaceFreeUp) {
                            Integer freeUpID = ite.next();
                            if (freeUpID != null) {
                                deletionCandidatesTempIDsSet.add(freeUpID);
                                deletionIDsSet.add(freeUpID);
                            }
                            requiredSpaceFreeUp--;
                        }
                        if (0 < deletionIDsSet.size()) {
                            irrelevantPlayerIDs.removeAll(deletionIDsSet);
                        }
                    } else {
                        Logger2.error(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-5 N/A Irrelevant Player Ids Set is Empty");
                    }
                } else {
                    // When even all irrelevant IDs are not enough, nothing extra is freed.
                    // Registration then goes ahead, and the player reports any evictions through
                    // deletedIDs.
                    int overflow = irrelevantPlayerIDs.size() - requiredSpaceFreeUp;
                    Logger2.error(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-6 N/A overflow:" + overflow);
                }
            }

            // delete the collected IDs from the player DB
            ResultCode rc = null;
            // The loop stops at the first failed delete, and any remaining candidates stay in the
            // database.
            rc = ResultCode.SUCCESS;
            for (Integer deletedID : deletionCandidatesTempIDsSet) {
                if (deletedID != null) {
                    rc = this.player.deleteMusicData(deletedID);
                    if (rc != ResultCode.SUCCESS) {
                        Logger2.warn(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-7 deleteMusicData Failed");
                        break;
                    }
                }
            }

            // register the items that still need a music ID
            for (Track item : items) {
                String path;

                Long persistentID = item.getPersistentId();
                path = null;
                // Only tracks picked out above are registered. Tracks whose music ID is already
                // present are skipped.
                boolean contains = requiredPersistentIDs.contains(persistentID);
                if (contains == true) {
                    path = item.getPath();
                } else {
                    continue;
                }

                if (path != null) {
                    // Slot 0 starts at -1. registerMusicData writes an evicted music ID there when
                    // the database is full, so a non-negative value means an existing entry was
                    // pushed out.
                    ArrayList<Integer> deletedIDs = new ArrayList<>(Arrays.asList(-1));
                    int musicId = this.player.registerMusicData(path, deletedIDs);
                    // When an eviction is reported, the new musicId is not stored on the track in
                    // this branch.
                    if (0 < deletedIDs.size() && 0 <= deletedIDs.get(0)) {
                        Logger2.warn(LOG_TAG, "DB Overflow");
                        Integer deletedID = deletedIDs.get(0);
                        Logger2.warn(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-10 deletedID:" + deletedID);
                        // Evicted IDs are added to the result so PlaylistManager can clear them
                        // from other tracks.
                        deletionCandidatesTempIDsSet.add(deletedID);
                    } else if (musicId == -1) {
                        Logger2.warn(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-9 registerMusicData Failed persistentID:" + persistentID);
                        continue;
                    } else {
                        item.setMusicId(musicId);
                    }
                } else {
                    Logger2.error(LOG_TAG, "registerMediaItemsIfNeeded():--- case A-11 path not exists");
                }
            }

            result.persistentIds = requiredPersistentIDs;
            result.musicIds = deletionCandidatesTempIDsSet;
        } else {
            Logger2.debug(LOG_TAG, ":--- case B-1");

            // Every track is treated as unregistered. Its old music ID is cleared to -1 and
            // recorded in the result before the track is registered again.
            Set<Long> requiredPersistentIDs = new HashSet<>(items.size());
            Set<Integer> deletionIDsSet = new HashSet<>();
            for (Track item : items) {
                int mediaId = item.getMusicId();
                if (0 <= mediaId) {
                    deletionIDsSet.add(mediaId);
                    item.setMusicId(-1);
                }

                requiredPersistentIDs.add(item.getPersistentId());
                String path = item.getPath();
                if (path != null) {
                    ArrayList<Integer> deletedIDs = new ArrayList<>(Arrays.asList(-1));
                    int musicId = this.player.registerMusicData(path, deletedIDs);
                    if (0 < deletedIDs.size() && 0 <= deletedIDs.get(0)) {
                        Logger2.warn(LOG_TAG, "DB Overflow");
                        Integer deletedID = deletedIDs.get(0);
                        Logger2.warn(LOG_TAG, "registerMediaItemsIfNeeded():--- case B-3 deletedID:" + deletedID);
                        deletionIDsSet.add(deletedID);
                    } else if (musicId == -1) {
                        Logger2.warn(LOG_TAG, "registerMediaItemsIfNeeded():--- case B-2 registerMusicData Failed persistentID:" + item.getPersistentId());
                        continue;
                    } else {
                        Logger2.debug(LOG_TAG, "registerMediaItemsIfNeeded():--- case B-1  registerMusicData musicID:" + musicId);
                        item.setMusicId(musicId);
                    }
                } else {
                    Logger2.error(LOG_TAG, "registerMediaItemsIfNeeded():--- case B-4 path not exists");
                }
            }

            result.persistentIds = requiredPersistentIDs;
            result.musicIds = deletionIDsSet;
        }

        return result;
    }

    public ArrayList<Long> trimToLimit(ArrayList<Track> items, List<Integer> index) {
        // get limit number
        int maxRegisterCount = this.player.sampleRate;

        return this.trimPlaylistWithinLimit(items, index,
                                            maxRegisterCount,
                                            LIMIT_OFFSET_HEAD,
                                            LIMIT_OFFSET_TAIL);
    }

    /**
     * Trims items in place so at most maxRegisterCount entries remain around the requested index,
     * and returns the persistent IDs it removed. The first offsetHead entries and the last
     * offsetTail entries are always kept. The cut is made only from the middle section, and a
     * window of keepCount entries is kept there. index works as both input and output: on return,
     * slot 0 holds the requested track's new position, or -1 if it could not be found again. A
     * list shorter than maxRegisterCount is returned untouched with an empty result.
     */
    private ArrayList<Long> trimPlaylistWithinLimit(ArrayList<Track> items,
                                                    List<Integer> index,
                                                    int maxRegisterCount,
                                                    int offsetHead, int offsetTail)
    {
        ArrayList<Long> removedIDs = new ArrayList<>();

        // Select request KeepID
        int requestIndex = index.get(0);
        ArrayList<Long> toBeRemoved = new ArrayList<>();
        ArrayList<Integer> toBeRemovedIndicies = new ArrayList<>();

        // OVERFLOW check
        if (maxRegisterCount <= items.size()) {
            Logger2.debug(LOG_TAG, "_processPlaylistLimit() overflow! max: " + maxRegisterCount + " items.size:" + items.size() + " index:" + requestIndex);

            // get current request persistent ID
            Track requestTrack = items.get(requestIndex);
            Long requestId = requestTrack.getPersistentId();

            // With trimToLimit's values (10000, 500, 500), keepCount is 9000. For 12000 items,
            // firstOutPoint is 499 and endInPoint is 11500.
            int marginCount = offsetHead + offsetTail;
            int keepCount = maxRegisterCount - marginCount;
            int firstInPoint = 0;
            int firstOutPoint = offsetHead - 1;
            int midInPoint = 0;
            int midOutPoint = 0;
            int endInPoint = items.size() - offsetTail;
            int endOutPoint = items.size() - 1;

            // Example with a request at 100: the kept window is 500..9499, and 9500..11499 is
            // removed. That leaves 500 + 9000 + 500 = 10000 items.
            if (requestIndex <= firstOutPoint) {
                // request is in the beginning portion
                midInPoint = firstOutPoint + 1;
                midOutPoint = midInPoint + keepCount - 1;
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() A firstInPoint: " + firstInPoint + " firstOutPoint:" + firstOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() A midInPoint: " + midInPoint + " midOutPoint:" + midOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() A endInPoint: " + endInPoint + " endOutPoint:" + endOutPoint);
            } else if (firstOutPoint < requestIndex && requestIndex < endInPoint) {
                // request is in the middle portion
                // condition A
                if (requestIndex < (firstOutPoint + (keepCount / 2))) {
                    midInPoint = Math.max(firstOutPoint + 1, requestIndex - (keepCount / 2));
                    midOutPoint = midInPoint + keepCount - 1;
                }
                // condition B
                else {
                    // Example with a request at 6000: midOutPoint = min(10501, 11500) - 1 = 10500
                    // and midInPoint = 1501. This removes 500..1500 and 10501..11499, which is
                    // 2000 items, so 10000 remain. The min keeps the window from running into the
                    // tail section.
                    midOutPoint = Math.min(requestIndex + (keepCount / 2) + 1, endInPoint) - 1;
                    midInPoint = midOutPoint - keepCount + 1;
                }
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() B firstInPoint: " + firstInPoint + " firstOutPoint:" + firstOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() B midInPoint: " + midInPoint + " midOutPoint:" + midOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() B endInPoint: " + endInPoint + " endOutPoint:" + endOutPoint);
            } else if (endInPoint <= requestIndex && requestIndex < items.size()) {
                // request is in the ending portion
                midInPoint = endInPoint - keepCount;
                midOutPoint = midInPoint + keepCount - 1;
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() C firstInPoint: " + firstInPoint + " firstOutPoint:" + firstOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() C midInPoint: " + midInPoint + " midOutPoint:" + midOutPoint);
                Logger2.debug(LOG_TAG, "_processPlaylistLimit() C endInPoint: " + endInPoint + " endOutPoint:" + endOutPoint);
            } else {
                // midInPoint and midOutPoint stay 0 here. The front loop then removes nothing, and
                // the back loop removes from 1 up to endInPoint.
                Logger2.warn(LOG_TAG, "_processPlaylistLimit() index out of bounds");
            }

            // marking removal portions
            // remove postion in front
            for (int i = firstOutPoint + 1; i < midInPoint; i++) {
                Track item = items.get(i);
                // save current IDs as removal reference
                toBeRemovedIndicies.add(i);

                // save current Persistent IDs
                toBeRemoved.add(item.getPersistentId());
            }
            // remove portion at back
            for (int i = midOutPoint + 1; i < endInPoint; i++) {
                Track item = items.get(i);
                // save current IDs as removal reference
                toBeRemovedIndicies.add(i);

                // save current Persistent IDs
                toBeRemoved.add(item.getPersistentId());
            }

            // Return values to remove
            removedIDs.addAll(toBeRemoved);

            // Remove by position, last index first so earlier positions stay valid
            for (int i = toBeRemovedIndicies.size() - 1; i >= 0; i--) {
                items.remove(toBeRemovedIndicies.get(i).intValue());
            }

            // Positions have shifted after the removal, so the requested track is found again by
            // its persistent ID and its new position is written back through index.
            boolean found = false;
            int index_ = 0;
            for (Track item : items) {
                if (item.getPersistentId() == requestId) {
                    found = true;
                    break;
                }
                index_++;
            }
            if (found == true) {
                index.set(0, index_);
            } else {
                // something went wrong
                index.set(0, -1);
            }
        }

        return removedIDs;
    }

    // SelectionListener
    @Override
    public void onIdsSelected(ArrayList<Integer> removedIDs) {
        Logger2.debug(LOG_TAG, "onFinishDeleteMusicIDs()");

        boolean rc = this.deleteMusicIds(removedIDs);
        if (rc != true) {
            Logger2.error(LOG_TAG, "onFinishDeleteMusicIDs()");
        }
    }


    /**
     * When the player is controllable, its playlist is cleared. Otherwise only the broadcast is
     * skipped.
     */
    @Override
    public void onUpdated() {
        Logger2.debug(LOG_TAG, "onShouldReloadPlaylist()");
        if (this.isPlayerControllable()) {
            this.unregisterPlaylist();

            this.notifyTrackUpdated();
        }
    }


    /**
     * When the player is controllable, the stored repeat mode changes only after the player
     * accepts it.
     */
    public void applyRepeatMode(RepeatMode repeatMode) {
        if (this.isPlayerControllable()) {
            PlayerStatus.RepeatMode pmgRepeatMode = RepeatModeMapper.map(repeatMode);
            ResultCode rc = this.player.setRepeatMode(pmgRepeatMode);
            rc = this.logResult(rc, "setRepeatMode()");

            // update media manager
            if (rc == ResultCode.SUCCESS) {
                PlaylistManager manager = PlaylistManager.getInstance();
                manager.setRepeatMode(repeatMode);
            }
        } else {
            PlaylistManager manager = PlaylistManager.getInstance();
            manager.setRepeatMode(repeatMode);
        }
    }

    public void applyMixStyle(ToggleState mixStyle) {
        PlaylistManager manager = PlaylistManager.getInstance();
        manager.setShuffleMode(mixStyle);
    }

    /**
     * A broadcast is sent only when the status actually changes, so repeated callbacks with the
     * same status stay silent.
     */
    private void updatePlayStatus(PlayerStatus.PlayStatus playStatus) {
        if (this.playStatus != playStatus) {
            this.playStatus = playStatus;
            this.broadcastAction("ACTION_PLAYBACKSTATUS_UPDATED");
        }
    }

    /**
     * The intent is limited to this app's own package.
     */
    private void sendBroadcastIntent(@NonNull Intent intent) {
        Context context = this.getContext();
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            Logger2.error(LOG_TAG, "_sendBroadcast() context is NULL");
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        this.sendBroadcastIntent(intent);
    }

    /**
     * A toast is shown only for failures and only while a context exists. The result is returned
     * unchanged so calls can be chained.
     */
    private ResultCode logAndNotifyResult(Context context, ResultCode result, String message) {
        String msg = String.format(Locale.ENGLISH, "%s=%s", message, result.toString());
        this.logInfo(msg);
        if (result != ResultCode.SUCCESS && context != null) {
            this.showToast(msg);
        }
        return result;
    }

    private ResultCode logResult(ResultCode result, String message) {
        Context context = getContext();
        return this.logAndNotifyResult(context, result, message);
    }

    private void logInfo(String message) {
        Logger2.debug(LOG_TAG, message);
    }
}
