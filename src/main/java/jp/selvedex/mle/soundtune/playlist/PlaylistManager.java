/*
 * Keeps one process-wide record of the current play queue, the shuffle and repeat modes and the
 * play position, and keeps it in step with a SQLite store and the device media library. load2 must
 * run first: it opens the database, loads or creates the saved state and the two playlists (one
 * for shuffle off, one for shuffle on), and checks whether the library changed since the last run.
 * Navigation (moveNext, movePrevious, setCurrentIndex) reads and writes the position for whichever
 * shuffle mode is active. A ContentObserver registered through registerObserver batches
 * media-store changes and runs handleMediaLibraryChange on the main thread. That method drops
 * database rows for files that are gone, resets the playlists if they held any of them, and tells
 * listeners and broadcast receivers.
 */
package jp.selvedex.mle.soundtune.playlist;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.library.QueueEntry;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.database.MediaItem;
import jp.selvedex.mle.soundtune.database.Playlist;
import jp.selvedex.mle.soundtune.database.PlaylistMediaUtil;
import jp.selvedex.mle.soundtune.database.Properties;
import jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries;
import jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper;
import jp.selvedex.mle.soundtune.playlist.sqlite.TransactionTask;
import jp.selvedex.mle.soundtune.sys.PermissionManager;

/**
 * プレイリストと再生管理情報を管理するクラス
 */
public final class PlaylistManager {

    static private final String tag = "SoundTune[" + PlaylistManager.class.getSimpleName() + "]";
    /**
     * The instance is built eagerly; the constructor only creates the observer, so nothing is
     * registered with the system until registerObserver is called.
     */
    static private PlaylistManager instance = new PlaylistManager();

    /**
     * Listeners are keyed by their hashCode, so adding the same listener twice keeps one entry,
     * and a second listener with an equal hashCode replaces the first.
     */
    private SparseArray<SelectionListener> listeners = new SparseArray<>();
    private SoundTuneDbHelper database = null;
    private boolean updating = false; // メディアライブラリ更新中
    /**
     * Set to true only at the end of a load2 call that found a database helper.
     */
    private boolean loaded = false;
    /**
     * Set by load2. Before it is true, observer events are only remembered through changePending
     * instead of being scheduled.
     */
    private boolean started = false;
    /**
     * Set when the media store changes before load2 has run; load2 then runs the library check at
     * once and handleMediaLibraryChange clears it.
     */
    private boolean changePending = false;

    /**
     * Null until load2 has run. Every getter falls back to a default while it is null, and every
     * setter does nothing.
     */
    @Nullable
    private Properties state = null;
    /**
     * Indexed by ToggleState value: the entry at getShuffleMode().getValue() is the list played in
     * that mode. Null until load2 has run.
     */
    @Nullable
    private ArrayList<Playlist> playlists = null;
    /**
     * Holds the application context passed to registerObserver. Until then getContext returns null
     * and broadcasts are only logged.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Watches MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, including descendant URIs, once
     * registerObserver has run.
     */
    private ContentObserver mediaObserver;

    /** プレイリスト更新のタイマー */
    private boolean scheduled = false;
    /**
     * Both the delayed library check and the observer callbacks run on the main looper, so they do
     * not run at the same time as each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaChangeTask mediaChangeTask = new MediaChangeTask();
    /**
     * The wait, in milliseconds, between the first media-store change and the library check that
     * handles it.
     */
    private final long delayMillis = 2500;

    /**
     * プライベートコンストラクタ
     */
    private PlaylistManager() {
        // メディア変更イベント
        mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Logger2.logDebug(tag, "ContentObserver: selfChange -> " + selfChange);
                // After start, every change asks to schedule a check, and scheduleMediaChange
                // merges them. Before start, only the first change is recorded, because
                // changePending stays true until the check runs.
                if (!changePending) {
                    if (started) {
                        scheduleMediaChange();
                    } else {
                        changePending = true;
                    }
                }
            }
        };
    }

    /**
     * 再生管理情報の読み込み
     *
     * @return 読み込んだ再生管理情報。存在しない場合は null を返す。
     */
    private Properties loadState() {
        // Returns null when no state has been saved yet; load2 then creates a fresh Properties and
        // marks it for writing.
        return Properties.loadProperties(database);
    }

    /**
     * データベースのバージョン番号を返す。
     *
     * @return データベースのバージョン番号
     */
    public static int getDatabaseVersion() {
        // This value is given to the database helper and also written to the properties table as
        // db_version when the helper is created.
        return 1;
    }

    private void scheduleMediaChange() {
        // Changes are merged rather than the timer being restarted: with changes at 0 s, 1 s and 2
        // s, only one check runs, at 2.5 s, because scheduled stays true until MediaChangeTask
        // clears it.
        if (!this.scheduled) {
            this.scheduled = true;
            handler.postDelayed(mediaChangeTask, delayMillis);
        }
    }

    private void cancelScheduledChange() {
        // Removes a queued check that has not yet run and clears the flag, so a later change can
        // schedule again.
        if (this.scheduled) {
            try {
                handler.removeCallbacks(mediaChangeTask);
                scheduled = false;
            } catch (Exception ex) {
            }
        }
    }

    private void unregisterObserver() {
        // The pending check is cancelled first, so it cannot run after the observer has been
        // removed.
        cancelScheduledChange();

        Context ctx = getContext();
        if (ctx != null) {
            ctx.getApplicationContext().getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    @Nullable
    private Context getContext() {
        // Returns null both before registerObserver and after the context has been collected.
        Context rslt = null;
        if (contextRef != null) {
            rslt = contextRef.get();
        }
        return rslt;
    }

    /**
     * @return 現在の PlaylistEntry オブジェクト
     */
    @Nullable
    private MediaItem currentPlaylistEntry() {
        MediaItem rslt = null;
        if (playlists != null) {
            // Reads the list for the active shuffle mode at that mode's position. A position
            // outside the list, for example 0 on an empty list, gives null instead of throwing.
            List<MediaItem> currentTracks = this.playlists.get(getShuffleMode().getValue()).songs;
            int pos = getCurrentIndex();
            if (pos >= 0 && pos < currentTracks.size()) {
                rslt = currentTracks.get(pos);
            }
        }
        return rslt;
    }

    /**
     * シャッフルOFF での位置を取得する。
     *
     * @return シャッフルOFF での位置
     */
    private int getOffIndex() {
        // Falls back to 0 while no state is loaded, so navigation before load2 acts as if it were
        // at the start.
        int rslt = 0;
        if (state != null) {
            rslt = state.playlistIndex;
        }
        return rslt;
    }

    /**
     * シャッフルON での位置を取得する。
     *
     * @return シャッフルON での位置
     */
    private int getOnIndex() {
        int rslt = 0;
        if (state != null) {
            rslt = state.playlistIndexShuffled;
        }
        return rslt;
    }

    /**
     * 再生管理情報読み込み時、プライベートコンフィグレーション
     *
     * @return 成功した場合は true を返す。
     */
    private boolean configureOnLoad() {
        // Its return value becomes the return value of load2.
        Logger2.logDebug(tag, "_configureOnLoad()");
        return true;
    }

    private void notifyListenersClearPlaylist() {
        Logger2.logDebug(tag, "_notifyOnShouldClearCurrentPlaylistIfNeeded()");
        // Calls onUpdated on each registered listener. It is used after the saved playlists have
        // been reset because they contained removed media.
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            SelectionListener listener = this.listeners.valueAt(i);
            listener.onUpdated();
        }
    }

    private ArrayList<Playlist> loadPlaylists() {
        // A null result makes load2 build and save the default playlists.
        ArrayList<Playlist> rslt = Playlist.loadAll(this.database);
        return rslt;
    }

    private ArrayList<MediaItem> loadTracks() {
        // Returns every row of the medias table; handleMediaLibraryChange checks each row against
        // the library.
        ArrayList<MediaItem> rslt = MediaItem.loadAll(this.database);
        return rslt;
    }

    public ToggleState getShuffleMode() {
        // Shuffle is treated as OFF while no state is loaded.
        ToggleState rslt = ToggleState.OFF;
        if (state != null) {
            rslt = state.shuffleMode;
        }
        return rslt;
    }

    @Override
    protected void finalize() throws Throwable {
        // unregisterObserver runs inside finally, so it still runs if super.finalize throws.
        try {
            super.finalize();
        } finally {
            unregisterObserver();
        }
    }

    public RepeatMode getRepeatMode() {
        // Repeat is treated as OFF while no state is loaded.
        RepeatMode rslt = RepeatMode.OFF;
        if (state != null) {
            rslt = state.repeatMode;
        }
        return rslt;
    }

    public int getCurrentIndex() {
        // Each shuffle mode keeps its own position: playlistIndexShuffled when ON, playlistIndex
        // otherwise. Switching modes does not carry the position over.
        int rslt = 0;
        if (state != null) {
            ToggleState shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case ON:
                    rslt = getOnIndex();
                    break;
                case OFF:
                default:
                    rslt = getOffIndex();
                    break;

            }
        }
        return rslt;
    }

    /**
     * @return 先頭の位置にいる場合は true を返す。
     */
    public boolean isAtStart() {
        // With an empty playlist this still returns true, because the index defaults to 0.
        return (getCurrentIndex() == 0);
    }

    /**
     * @return 末尾の位置にいる場合は true を返す。
     */
    public boolean isAtEnd() {
        // With 5 tracks this is true at index 4. With 0 tracks it compares against -1, so it is
        // false.
        return (getCurrentIndex() == getTrackCount() - 1);
    }

    public int getPlayCount() {
        int rslt = 0;
        if (state != null) {
            // Returns the stored lastPlaybackTime field. load2 and setTracks reset it to 0, and
            // setPlayCount writes it.
            rslt = state.lastPlaybackTime;
        }
        return rslt;
    }

    /**
     * @return 現在のアルバム内の曲数
     */
    public int getTrackCount() {
        int rslt = 0;
        if (playlists != null) {
            // Counts only the list for the active shuffle mode; both lists hold the same items
            // after setTracks.
            rslt = this.playlists.get(getShuffleMode().getValue()).songs.size();
        }
        return rslt;
    }

    /**
     * @return 現在アクセスしている Track オブジェクト
     */
    @Nullable
    public Track getCurrentMediaItem() {
        Track rslt = null;
        // Maps the current playlist row to a library Track through its persistentId. The result is
        // null when there is no current row or the library has no song with that id.
        MediaItem entry = currentPlaylistEntry();
        if (entry != null) {
            long persistentID = entry.persistentId;
            MusicLibrary library = MusicLibrary.getInstance();
            rslt = library.getSong(persistentID);
        }
        return rslt;
    }

    /**
     * 現在のプレイリストに含まれる曲の音楽ID リストを返す。
     *
     * @return 現在のプレイリストに含まれる曲の音楽ID リスト
     */
    public ArrayList<Integer> getCurrentMusicIds() {
        ArrayList<Integer> rslt;
        if (playlists != null) {
            rslt = new ArrayList<Integer>();
            // Returns libMusicId for each song in the active mode's list, in play order. With
            // shuffle ON the order is the shuffled one.
            List<MediaItem> songs = this.playlists.get(getShuffleMode().getValue()).songs;
            if (songs != null) {
                rslt = new ArrayList<>(songs.size());
                for (MediaItem item : songs) {
                    rslt.add(item.libMusicId);
                }
            }
        } else {
            Logger2.logError(tag, "getCurrentTracks()");
            rslt = new ArrayList<>();
        }
        return rslt;
    }

    /**
     * PlaylistManager オブジェクトのロードが完了済みの場合は true を返す。
     */
    public synchronized boolean isLoaded() {
        return this.loaded;
    }

    /**
     * すべての管理情報をデータベースに保存する。
     *
     * @return 常に false を返す。
     */
    public boolean savePlaylists() {
        // A library check that is waiting on the timer is dropped here and does not run later
        // unless another media change arrives.
        cancelScheduledChange();

        DbQueries.runInTransaction(database, new TransactionTask() {

            @Override
            public List<SQLiteStatement> prepare(SQLiteDatabase database) {
                // The two statements are used in execute as get(0) for playlist rows and get(1)
                // for song rows. No statements are compiled when there are no playlists.
                if (playlists != null) {
                    return Arrays.asList(database.compileStatement("INSERT INTO playlists (_id) VALUES (?);"),
                                         database.compileStatement("INSERT INTO playlist_medias (playlist_id,media_id,sort_order) VALUES (?,?,?);")
                    );
                } else {
                    return null;
                }
            }

            @Override
            public void execute(List<SQLiteStatement> statements, SQLiteDatabase database) {
                if (state != null) {
                    // The state is stamped with the save time and written in the same transaction
                    // as the playlists.
                    state.dateModified = System.currentTimeMillis();
                    Properties.writeAll(state, database);
                }

                if (playlists != null) {
                    // The playlist tables are rebuilt before the rows are inserted, so the saved
                    // lists replace the old ones instead of adding to them.
                    Playlist.recreateTables(database);

                    SQLiteStatement playlistStmt = statements.get(0);
                    SQLiteStatement medialistStmt = statements.get(1);
                    for (Playlist playlist : playlists) {
                        // The row id of each playlist is its shuffle mode value, matching how the
                        // playlists list is indexed in memory.
                        long playlistId = playlist.shuffleMode.getValue();
                        playlistStmt.bindLong(1, playlistId);
                        playlistStmt.executeInsert();

                        // sort_order starts at 0 for each playlist, so a list [A, B, C] is saved
                        // as (id, A, 0), (id, B, 1), (id, C, 2).
                        int order = 0;
                        for (MediaItem item : playlist.songs) {
                            medialistStmt.bindLong(1, playlistId);
                            medialistStmt.bindLong(2, item.persistentId);
                            medialistStmt.bindLong(3, order++);
                            medialistStmt.executeInsert();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception ex, SQLiteDatabase database) {
                Logger2.logError(tag, "save() onError:" + ex);
            }
        });

        return false;
    }

    /**
     * 位置や日付などの再生管理情報をデータベースに保存する。
     */
    public void saveState() {
        if (state != null) {
            // Writes through Properties.saveProperties, without the transaction helper that
            // savePlaylists uses.
            Properties.saveProperties(state, database);
        }
    }

    /**
     * PlaylistManager のインスタンスを返す。
     *
     * @return PlaylistManager のインスタンス
     */
    public static PlaylistManager getInstance() {
        // Returns the instance created when the class is loaded; it is usable only after load2 has
        // run.
        return instance;
    }

    /**
     * シャッフルOFF の場合の再生位置を設定する。
     *
     * @param offIndex シャッフルOFF での再生位置
     */
    private void setOffIndex(int offIndex) {
        if (state != null) {
            state.playlistIndex = offIndex;

            // The new position is written to the database at once only on devices at or above
            // UPSIDE_DOWN_CAKE. On older ones it stays in memory until the state is saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                SQLiteDatabase db = database.getWritableDatabase();
                Properties.savePlaylistIndex(state, db);
            }
        }
    }

    /**
     * シャッフルON の場合の再生位置を設定する。
     *
     * @param onIndex シャッフルON での再生位置
     */
    private void setOnIndex(int onIndex) {
        if (state != null) {
            // Changes memory only; the shuffled position reaches the database when the state is
            // next saved.
            state.playlistIndexShuffled = onIndex;
        }
    }

    /**
     * リスナーを削除する。
     *
     * @param listener 削除するリスナー
     */
    public void removeListener(SelectionListener listener) {
        // Removal is by hashCode, so it removes whatever listener is stored under that key.
        this.listeners.remove(listener.hashCode());
    }

    public void registerObserver(Context context) {
        // Stores the application context, not the caller's, and watches descendant URIs too, so
        // changes to single media items also fire the observer.
        contextRef = new WeakReference<>(context.getApplicationContext());
        context.getApplicationContext().getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    /**
     * データベースを読み込む。
     */
    public boolean load2(Context context) {
        boolean rslt = false;
        boolean updateFlags = false;

        // The helper is created only on the first call; later calls reuse it and only reload the
        // state and playlists.
        if (this.database == null) {
            this.database = new SoundTuneDbHelper(context, "SoundTune.mediadata", getDatabaseVersion());
            // データベース準備
            SQLiteDatabase db = this.database.getWritableDatabase();
            Properties.saveProperty(this.database, "db_version", String.valueOf(getDatabaseVersion()));
        }
        if (this.database != null) {
            // 再生管理情報の読み込み
            this.state = loadState();
            // A missing saved state is replaced by a new Properties that is written back in the
            // transaction below.
            if (this.state == null) {
                this.state = new Properties();
                updateFlags = true;
            }
            // The value read through getPlayCount is reset to 0 on every load.
            this.state.lastPlaybackTime = 0;

            // 一部設定を初期化
            rslt = configureOnLoad();
            // From here on, observer events schedule a check through the timer instead of only
            // setting changePending.
            started = true;
            // A change seen before start is handled at once with delayed false, so this.playlists
            // is not replaced there; it is loaded from the database just below.
            if (changePending) {
                handleMediaLibraryChange(null, false);
            } else {
                // ライブラリの変更チェック
                if (PermissionManager.getInstance().hasStoragePermission(context)) {
                    MusicLibrary library = MusicLibrary.getInstance();
                    QueueEntry entry = library.getLatestAdded();
                    if (entry != null) {
                        long lastModifiedDate = entry.timestamp;
                        int lastTotalCount = entry.position;
                        long localLastModifiedDate = this.state.mediaLibraryLastModified;
                        int localLastTotalCount = this.state.mediaLibraryLastTotalCount;
                        Logger2.logDebug(tag, "load(): lastModifiedDate:" + lastModifiedDate + "  lastTotalount:" + lastTotalCount
                                + " localLastModifiedDate:" + localLastModifiedDate + " localLastTotalCount:" + localLastTotalCount);
                        // A stored stamp of 0 or less means no stamp has been saved, so the
                        // library values are recorded instead of compared. Stored 1000/50 against
                        // library 1200/50 counts as changed (newer time), and 1000/49 also counts
                        // (different count); 900/50 counts as unchanged.
                        if (0 < localLastModifiedDate) {
                            if (lastModifiedDate <= localLastModifiedDate && lastTotalCount == localLastTotalCount) {
                                Logger2.logDebug(tag, "load(): No Media Store Change");
                            } else {
                                Logger2.logDebug(tag, "load(): Media Store is propably changed!");
                                handleMediaLibraryChange(entry, false);
                            }
                        } else {
                            // This first-run stamp is written by the transaction below because
                            // updateFlags is now true.
                            this.state.mediaLibraryLastModified = lastModifiedDate;
                            this.state.mediaLibraryLastTotalCount = lastTotalCount;
                            updateFlags = true;
                        }
                    }
                } else {
                    Logger2.logDebug(tag, "load(): Can Not Access Media Library");
                }
            }

            // マスターエントリを読み込む
            this.playlists = loadPlaylists();
            boolean createPlaylist = false;
            // With no saved playlists, the defaults are created in memory and one playlists row
            // per default is inserted below.
            if (this.playlists == null) {
                Logger2.logDebug(tag, "load(): No Playlist Entry");
                // マスターエントリが存在しない場合、既定のプレイリストを作成する。
                this.playlists = Playlist.createDefaults();
                createPlaylist = true;
            }

            // The flags are copied into final locals so the anonymous TransactionTask can read
            // them.
            if (updateFlags || createPlaylist) {
                final boolean initState = updateFlags;
                final boolean createPlaylists = createPlaylist;
                DbQueries.runInTransaction(database, new TransactionTask() {

                    @Override
                    public List<SQLiteStatement> prepare(SQLiteDatabase database) {
                        if (createPlaylists) {
                            return Arrays.asList(database.compileStatement("INSERT INTO playlists (_id) VALUES (?);"));
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void execute(List<SQLiteStatement> statements, SQLiteDatabase database) {
                        if (initState) {
                            state.dateModified = System.currentTimeMillis();
                            Properties.writeAll(state, database);
                        }
                        if (createPlaylists) {
                            SQLiteStatement stmt = statements.get(0);
                            for (Playlist playlist : playlists) {
                                // Each default playlist's row id is its shuffle mode value, as in
                                // savePlaylists.
                                stmt.bindLong(1, playlist.shuffleMode.getValue());
                                stmt.executeInsert();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception ex, SQLiteDatabase database) {
                        Logger2.logError(tag, "updateAssociateMusicIDs() onError:" + ex);
                    }
                });
            }

            // This runs even when no statements were needed, so isLoaded becomes true whenever a
            // database helper exists.
            this.loaded = true;
        }
        return rslt;
    }

    /**
     * リスナーを追加する。
     *
     * @param listener 追加するリスナー
     */
    public void addListener(SelectionListener listener) {
        // The listener is stored under its hashCode; see the listeners field for duplicates.
        this.listeners.put(listener.hashCode(), listener);
    }

    /**
     * シャッフルモードを設定する。
     *
     * @param shuffleMode シャッフルモード
     */
    public void setShuffleMode(ToggleState shuffleMode) {
        if (state != null) {
            // Only the flag changes. Each mode's position stays as it was, so switching back
            // resumes where that mode left off.
            state.shuffleMode = shuffleMode;
        }
    }

    /**
     * リピートモードを設定する。
     *
     * @param repeatMode リピートモード
     */
    public void setRepeatMode(RepeatMode repeatMode) {
        if (state != null) {
            state.repeatMode = repeatMode;
        }
    }

    /**
     * 現在のプレイリスト内で指定した音楽ID の位置を返す。
     *
     * @param musicId 音楽ID
     * @return 位置。見つからない場合は -1 を返す。
     */
    public int indexOfMusicId(Integer musicId) {
        int rslt = -1;
        if (playlists != null) {
            boolean found = false;
            int pos = 0;
            // A linear search of the active mode's list that stops at the first match. For ids [7,
            // 3, 9] and musicId 9 it returns 2. musicId must not be null, because it is unboxed
            // with intValue.
            for (MediaItem item : this.playlists.get(getShuffleMode().getValue()).songs) {
                if (item.libMusicId == musicId.intValue()) {
                    found = true;
                    break;
                }
                pos++;
            }
            if (found) {
                rslt = pos;
            }
        }
        return rslt;
    }

    /**
     * 現在のシャッフルモードでの再生位置を設定する。
     *
     * @param index 再生位置
     */
    public void setCurrentIndex(int index) {
        ToggleState shuffleMode = getShuffleMode();
        // The index is written to the position of the active mode only; the other mode's position
        // is not changed.
        switch (shuffleMode) {
            case OFF:
                setOffIndex(index);
                break;
            case ON:
                setOnIndex(index);
                break;
            default:
                break;
        }
    }

    /**
     * プレイリストの曲を設定し、データベースに保存する。
     *
     * @param tracks 設定する Track リスト
     * @param index  シャッフルOFF での再生位置
     */
    public void setTracks(ArrayList<Track> tracks, final int index) {
        Logger2.logDebug(tag, "setTracks() Count:" + tracks.size() + " Index:" + index);
        // Tracks with no row in the medias table are dropped, so ordered can be shorter than
        // tracks.
        final ArrayList<MediaItem> ordered = convertToTracks(tracks);
        final ArrayList<MediaItem> shuffled = new ArrayList<>(ordered);
        Collections.shuffle(shuffled);
        // Both lists hold the same items; the ON list is always shuffled, so turning shuffle on
        // later plays the ON list in shuffled order.
        // playlists is indexed by ToggleState value, so it must already be loaded or this throws.
        this.playlists.get(ToggleState.OFF.getValue()).songs = ordered;
        this.playlists.get(ToggleState.ON.getValue()).songs = shuffled;

        DbQueries.runInTransaction(database, new TransactionTask() {

            @Override
            public List<SQLiteStatement> prepare(SQLiteDatabase database) {
                if (ordered.size() > 0) {
                    return Arrays.asList(database.compileStatement("INSERT INTO playlist_medias (playlist_id,media_id,sort_order) VALUES (?,?,?);"));
                } else {
                    return null;
                }
            }

            @Override
            public void execute(List<SQLiteStatement> statements, SQLiteDatabase database) {
                if (state != null) {
                    // The unshuffled position comes from the caller, and the shuffled one restarts
                    // at 0 because its order is new.
                    state.playlistIndex = index;
                    state.playlistIndexShuffled = 0;
                    state.lastPlaybackTime = 0;
                }
                Properties.writeAll(state, database);
                // The old playlist contents are discarded before both new lists are inserted.
                Playlist.recreateTables(database);
                if (ordered.size() > 0) {
                    Logger2.logDebug(tag, "setTracks() - Needs Insert " + ordered.size() + " items");
                    SQLiteStatement stmt = statements.get(0);
                    // Both lists are written with the same statement and differ only in
                    // playlist_id. For [A, B, C] shuffled to [C, A, B], the OFF rows are A0, B1,
                    // C2 and the ON rows are C0, A1, B2.
                    int offId = ToggleState.OFF.getValue();
                    int order = 0;
                    for (MediaItem item : ordered) {
                        stmt.bindLong(1, offId);
                        stmt.bindLong(2, item.persistentId);
                        stmt.bindLong(3, order);
                        stmt.executeInsert();
                        order++;
                    }
                    int onId = ToggleState.ON.getValue();
                    int shuffledOrder = 0;
                    for (MediaItem item : shuffled) {
                        stmt.bindLong(1, onId);
                        stmt.bindLong(2, item.persistentId);
                        stmt.bindLong(3, shuffledOrder);
                        stmt.executeInsert();
                        shuffledOrder++;
                    }
                }
            }

            @Override
            public void onError(Exception ex, SQLiteDatabase database) {
                Logger2.logError(tag, "setTracks() onError:" + ex);
            }
        });
    }

    /**
     * 次の曲へ移動する。
     *
     * @param ignoreRepeat true の場合はリピートモードを無視し、末尾では移動しない。
     * @return 移動先の MediaItem。移動できない場合は null を返す。
     */
    @Nullable
    public MediaItem moveNext(boolean ignoreRepeat) {
        if (playlists != null) {
            // The list and position both come from the active shuffle mode. The two branches below
            // differ only in which position is read and written.
            List<MediaItem> songs = this.playlists.get(getShuffleMode().getValue()).songs;
            ToggleState shuffleMode = getShuffleMode();
            RepeatMode repeatMode = getRepeatMode();
            int nextPos = 0;
            switch (shuffleMode) {
                case ON: {
                    int pos = getOnIndex();
                    // With ignoreRepeat, the move stops at the last track whatever the repeat mode
                    // is, and null is returned there.
                    if (ignoreRepeat) {
                        if (pos < getTrackCount() - 1) {
                            int next = pos + 1;
                            setOnIndex(next);
                            return songs.get(next);
                        }
                        return null;
                    }
                    switch (repeatMode) {
                        case OFF:
                            if (pos < getTrackCount() - 1) {
                                int next = pos + 1;
                                setOnIndex(next);
                                return songs.get(next);
                            }
                            break;
                        // ALL wraps to the start: with 5 tracks, from position 2 it moves to 3,
                        // and from 4 nextPos stays 0.
                        case ALL:
                            if (pos < getTrackCount() - 1) {
                                nextPos = pos + 1;
                            }
                            setOnIndex(nextPos);
                            return songs.get(nextPos);
                        // ONE returns the current item again without changing the position.
                        case ONE:
                            return songs.get(pos);
                        default:
                            return null;
                    }
                    // The OFF case breaks here at the last track, so the method returns null
                    // below, as the unshuffled branch does directly.
                    break;
                }
                default: {
                    int pos = getOffIndex();
                    if (ignoreRepeat) {
                        if (pos < getTrackCount() - 1) {
                            int next = pos + 1;
                            setOffIndex(next);
                            return songs.get(next);
                        }
                        return null;
                    }
                    switch (repeatMode) {
                        case OFF:
                            if (pos < getTrackCount() - 1) {
                                int next = pos + 1;
                                setOffIndex(next);
                                return songs.get(next);
                            }
                            return null;
                        case ALL:
                            if (pos < getTrackCount() - 1) {
                                nextPos = pos + 1;
                            }
                            setOffIndex(nextPos);
                            return songs.get(nextPos);
                        case ONE:
                            return songs.get(pos);
                        default:
                            return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 再生カウントを設定する。
     *
     * @param playCount 再生カウント
     */
    public void setPlayCount(int playCount) {
        if (state != null) {
            state.lastPlaybackTime = playCount;
        }
    }

    /**
     * 前の曲へ移動する。
     *
     * @param ignoreRepeat 使用しない
     * @return 移動先の MediaItem。先頭にいる場合は null を返す。
     */
    @Nullable
    public MediaItem movePrevious(boolean ignoreRepeat) {
        if (playlists != null) {
            // There is no wrap-around backwards: at position 0 the method returns null and the
            // position does not change.
            List<MediaItem> songs = this.playlists.get(getShuffleMode().getValue()).songs;
            ToggleState shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case ON: {
                    int pos = getOnIndex();
                    if (pos == 0) {
                        return null;
                    }
                    pos--;
                    setOnIndex(pos);
                    return songs.get(pos);
                }
                default: {
                    int pos = getOffIndex();
                    if (pos == 0) {
                        return null;
                    }
                    pos--;
                    setOffIndex(pos);
                    return songs.get(pos);
                }
            }
        }
        return null;
    }

    private ArrayList<MediaItem> convertToTracks(List<Track> queries) {
        ArrayList<MediaItem> rslt;

        // One database lookup for all ids. The output then follows the input order, and a track
        // listed twice gives the same MediaItem twice.
        List<Long> ids = toPersistentIds(queries);
        LongSparseArray<MediaItem> items = MediaItem.findByIds(ids, this.database);
        if (items != null) {
            rslt = new ArrayList<>(items.size());
            for (Track query : queries) {
                long persistentID = query.getPersistentId();
                MediaItem found = items.get(persistentID);
                if (found != null) {
                    rslt.add(found);
                } else {
                    Logger2.logError(tag, "_convert() media not found persistentID -> " + persistentID);
                }
            }
        } else {
            // When the lookup returns null, the result is an empty list, not null.
            rslt = new ArrayList<>();
        }
        return rslt;
    }

    /**
     * Track リストに含まれるアイテムに音楽ライブラリのIDを設定する。
     *
     * @param queries Track リスト
     */
    public void associateMusicIds(ArrayList<Track> queries) {
        // The music id is copied only onto tracks that have a medias row; other tracks keep the id
        // they already had.
        if (queries != null) {
            Logger2.logDebug(tag, "associateMusicIDs() " + queries.size() + " items");

            List<Long> ids = toPersistentIds(queries);
            LongSparseArray<MediaItem> dbItems = MediaItem.findByIds(ids, this.database);
            if (dbItems != null) {
                for (Track query : queries) {
                    long key = query.getPersistentId();
                    MediaItem item = dbItems.get(key);
                    if (item != null) {
                        query.setMusicId(item.libMusicId);
                    }
                }
            } else {
                Logger2.logDebug(tag, "associateMusicIDs() No Media entry");
            }
        } else {
            Logger2.logError(tag, "associateMusicIDs()");
        }
    }

    public void updateMusicIds(final ArrayList<Track> tracks, final Set<Long> persistentIds, final Set<Integer> orgMusicIds) {
        // persistentIds are the rows to insert and orgMusicIds the music ids to delete; with both
        // empty the method does nothing.
        if (orgMusicIds.size() <= 0 && persistentIds.size() <= 0) {
            Logger2.logDebug(tag, "updateAssociateMusicIDs() No need to Operate");
        } else {
            List<Long> persistentIdList = null;
            // The music ids being deleted are turned into persistent ids, so they can be checked
            // against the playlist contents.
            if (orgMusicIds.size() > 0) {
                LongSparseArray<MediaItem> dbItems = MediaItem.findByMusicIds(new ArrayList<>(orgMusicIds), this.database);
                if (dbItems != null) {
                    persistentIdList = new ArrayList<>(dbItems.size());
                    for (int i = 0; i < dbItems.size(); i++) {
                        persistentIdList.add(dbItems.keyAt(i));
                    }
                }
            }
            // The check runs before the transaction. If a deleted item is in a playlist, the
            // in-memory playlists are reset to defaults now, and their tables are rebuilt inside
            // the transaction.
            final boolean needPlaylists = PlaylistMediaUtil.isInAnyPlaylist(persistentIdList, this.database);
            if (needPlaylists) {
                this.playlists = Playlist.createDefaults();
            }

            DbQueries.runInTransaction(database, new TransactionTask() {

                @Override
                public List<SQLiteStatement> prepare(SQLiteDatabase database) {
                    if (persistentIds.size() > 0) {
                        return Arrays.asList(database.compileStatement("INSERT INTO medias (_id,music_id,last_modified_date) VALUES (?,?,?);"));
                    } else {
                        return null;
                    }
                }

                @Override
                public void execute(List<SQLiteStatement> statements, SQLiteDatabase database) {
                    // Deletion runs before insertion, so a music id that is both removed and
                    // re-added ends up with a fresh row.
                    if (orgMusicIds.size() > 0) {
                        Logger2.logDebug(tag, "updateAssociateMusicIDs() - Needs Delete " + orgMusicIds.size() + " Music IDs");
                        ArrayList<Integer> musicIdsToDelete = new ArrayList<>(orgMusicIds);
                        MediaItem.deleteByMusicIds(musicIdsToDelete, database);
                        if (needPlaylists) {
                            if (state != null) {
                                state.playlistIndex = 0;
                                state.playlistIndexShuffled = 0;
                                state.lastPlaybackTime = 0;
                            }
                            Properties.writeAll(state, database);
                            Playlist.recreateTables(database);
                        }
                    }
                    if (persistentIds.size() > 0) {
                        Logger2.logDebug(tag, "updateAssociateMusicIDs() - Needs Insert " + persistentIds.size() + " items");
                        SQLiteStatement stmt = statements.get(0);
                        long persistentID;
                        long currentMillis = System.currentTimeMillis();
                        // Only tracks whose persistent id is in persistentIds are inserted; every
                        // row of one call gets the same timestamp.
                        for (Track track : tracks) {
                            persistentID = track.getPersistentId();
                            if (persistentIds.contains(persistentID)) {
                                stmt.bindLong(1, persistentID);
                                stmt.bindLong(2, track.getMusicId());
                                stmt.bindLong(3, currentMillis);
                                stmt.executeInsert();
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception ex, SQLiteDatabase database) {
                    Logger2.logError(tag, "updateAssociateMusicIDs() onError:" + ex);
                }
            });
            // Listeners are told only after the transaction call has returned.
            if (needPlaylists) {
                notifyListenersClearPlaylist();
            }
        }
    }

    private void handleMediaLibraryChange(QueueEntry latest, boolean delayed) {
        Logger2.logDebug(tag, "_handleMediaLibraryChange()");

        // Receivers get a start broadcast and later an end broadcast around the check; without a
        // registered context both are only logged.
        sendBroadcast("ACTION_START_UPDATE_MEDIA_LIBRARY");
        updating = true;

        ArrayList<Integer> musicIdsToDelete = null;
        boolean needPlaylists = false;

        MusicLibrary library = MusicLibrary.getInstance();
        // When the timer starts the check, no entry is passed in, so the library's latest entry is
        // read here to update the stored stamp.
        if (latest == null) {
            latest = library.getLatestAdded();
        }
        ArrayList<MediaItem> dbEntries = loadTracks();
        if (dbEntries != null) {
            LongSparseArray<Track> libItems = library.getSongMap();
            if (libItems == null) {
                libItems = new LongSparseArray<>();
            }

            // データベースが保持しているライブラリのパスが正しいことをチェック
            musicIdsToDelete = new ArrayList<>();
            final ArrayList<Long> persistentIdsToDelete = new ArrayList<>();
            // A row counts as missing when the library has no song with its persistentId, the song
            // has no path, or the file at that path does not exist.
            for (MediaItem mediaInstn : dbEntries) {
                long persistentId = mediaInstn.persistentId;
                boolean fileMissing = true;
                Track song1 = libItems.get(persistentId);
                if (song1 != null) {
                    String filePath = song1.getPath();
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            fileMissing = false;
                        }
                    } else {
                        Logger2.logDebug(tag, "_handleMediaLibraryChange() File Path Not Exists");
                    }
                }
                // Negative ids are not collected, so a row without a music id still has its
                // persistent id deleted.
                if (fileMissing) {
                    int musicId = mediaInstn.libMusicId;
                    if (0 <= musicId) {
                        musicIdsToDelete.add(musicId);
                    } else {
                        Logger2.logDebug(tag, "_handleMediaLibraryChange() No Music ID");
                    }
                    if (0 <= persistentId) {
                        persistentIdsToDelete.add(persistentId);
                    }
                }
            }

            // The state stamp is only rewritten when at least one row is missing; otherwise
            // nothing is written here.
            if (persistentIdsToDelete.size() > 0) {
                needPlaylists = PlaylistMediaUtil.isInAnyPlaylist(persistentIdsToDelete, this.database);
                // Only the timer path replaces the in-memory playlists and inserts their rows
                // again; the load2 path reloads the playlists from the database afterwards.
                if (needPlaylists && delayed) {
                    this.playlists = Playlist.createDefaults();
                }

                final boolean needPlaylistsCopy = needPlaylists;
                final boolean delayedCopy = delayed;
                final QueueEntry latestCopy = latest;

                DbQueries.runInTransaction(database, new TransactionTask() {

                    @Override
                    public List<SQLiteStatement> prepare(SQLiteDatabase database) {
                        if (needPlaylistsCopy && delayedCopy) {
                            return Arrays.asList(database.compileStatement("INSERT INTO playlists (_id) VALUES (?);"));
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void execute(List<SQLiteStatement> statements, SQLiteDatabase database) {
                        // Playlists that held a removed item are emptied and both positions
                        // restart at 0.
                        if (needPlaylistsCopy) {
                            if (state != null) {
                                state.playlistIndex = 0;
                                state.playlistIndexShuffled = 0;
                                state.lastPlaybackTime = 0;
                            }
                            Playlist.recreateTables(database);
                        }
                        if (state != null) {
                            // Storing the library's latest timestamp and count means the next
                            // load2 compares against this check instead of finding the same change
                            // again.
                            if (latestCopy != null) {
                                state.mediaLibraryLastModified = latestCopy.timestamp;
                                state.mediaLibraryLastTotalCount = latestCopy.position;
                            }
                            state.dateModified = System.currentTimeMillis();
                        }
                        Properties.writeAll(state, database);
                        MediaItem.deleteByIds(persistentIdsToDelete, database);
                        // The default playlist rows are inserted after recreateTables, so the
                        // rebuilt tables hold one row per default playlist.
                        if (needPlaylistsCopy && delayedCopy) {
                            SQLiteStatement stmt = statements.get(0);
                            for (Playlist playlist : playlists) {
                                stmt.bindLong(1, playlist.shuffleMode.getValue());
                                stmt.executeInsert();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception ex, SQLiteDatabase database) {
                        Logger2.logError(tag, "_handleMediaLibraryChange() onError:" + ex);
                    }
                });
            }

        } else {
            Logger2.logDebug(tag, "_handleMediaLibraryChange() No Media Entry");
        }

        // Clearing changePending lets the observer record or schedule later changes again.
        changePending = false;
        updating = false;
        sendBroadcast("ACTION_END_UPDATE_MEDIA_LIBRARY");
        if (needPlaylists) {
            notifyListenersClearPlaylist();
        }
        // Whenever the medias table was read, listeners get the list of removed music ids, even
        // when it is empty.
        if (musicIdsToDelete != null) {
            int size = this.listeners.size();
            for (int i = 0; i < size; i++) {
                SelectionListener listener = this.listeners.valueAt(i);
                listener.onIdsSelected(musicIdsToDelete);
            }
        }
    }

    @NonNull
    private List<Long> toPersistentIds(List<Track> convertible) {
        List<Long> rslt;
        // A null input gives an empty list; otherwise ids keep the input order and duplicates.
        if (convertible != null) {
            rslt = new ArrayList<>(convertible.size());
            for (Track item : convertible) {
                rslt.add(item.getPersistentId());
            }
        } else {
            rslt = new ArrayList<>();
        }
        return rslt;
    }

    /**
     * アプリ自身のパッケージ宛のブロードキャストを送信する
     */
    public static void sendPackageBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // Setting the package makes the broadcast an explicit one that only this app's receivers
        // get.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void sendBroadcast(@NonNull String action) {
        // The context comes from registerObserver, so before that call the broadcast is skipped
        // and an error is logged.
        Context ctx = getContext();
        if (ctx != null) {
            sendPackageBroadcast(ctx, new Intent(action));
        } else {
            Logger2.logError(tag, "_sendBroadcast() context is NULL");
        }
    }

    /**
     * Runs on the main-looper handler after delayMillis and always handles the change with delayed
     * true, which rebuilds the in-memory playlists when needed.
     */
    private class MediaChangeTask implements Runnable {

        @Override
        public void run() {
            Logger2.logDebug(tag, "_handleMediaLibraryChange:");
            handleMediaLibraryChange(null, true);

            // The flag is cleared after the check, so changes that arrive while the check runs are
            // merged into this run instead of scheduling another.
            scheduled = false;
        }
    }
}
