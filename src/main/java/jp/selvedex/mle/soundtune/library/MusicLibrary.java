/*
 * Reads songs, playlists, artists and albums from Android's MediaStore through a single shared
 * instance that holds the application context weakly. Each query method first checks the context
 * and the storage permission, and returns null, -1 or an empty string when either is missing. The
 * asynchronous loaders queue a small BackgroundTask on the shared thread pool, and that task calls
 * the matching load method on getInstance(). Each load method queries the content resolver, turns
 * the rows into Track lists or cursor wrappers, and often builds a letter-section index. It posts
 * one result to the main looper, so the listener runs on the UI thread. setContext must be called
 * before any query, because every method reads contextRef.
 */
package jp.selvedex.mle.soundtune.library;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.media.MediaStoreQuery;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.sys.PermissionManager;
import jp.selvedex.mle.soundtune.task.BackgroundTask;

public class MusicLibrary {
    /**
     * Log tag prefix passed to Logger2 when album art cannot be read.
     */
    private static String TAG = "SoundTune[" + MusicLibrary.class.getSimpleName() + "]";

    /**
     * Eagerly created singleton; the static task classes reach the library through getInstance(),
     * so they all use the context stored here by setContext.
     */
    private static final MusicLibrary INSTANCE = new MusicLibrary();

    /** Supported audio mime types. */
    private static final String[] MIME_TYPES = new String[] {
            "audio/mpeg", "audio/mp4", "audio/3gpp", "audio/x-wav", "audio/wav",
            "audio/aac", "audio/aac-adts", "audio/quicktime", "audio/flac", "audio/x-flac"
    };

    /**
     * Base song projection that readSong reads by column name. Methods that need extra columns
     * clone this list before adding to it, so the shared static list keeps its nine entries.
     */
    private static final ArrayList<String> COLUMNS = new ArrayList<String>() {{
        add(MediaStore.Audio.Media._ID);
        add(MediaStore.Audio.Media.TITLE);
        add(MediaStore.Audio.Media.ARTIST);
        add(MediaStore.Audio.Media.ALBUM);
        add(MediaStore.Audio.Media.ALBUM_ID);
        add(MediaStore.Audio.Media.DURATION);
        add(MediaStore.Audio.Media.TRACK);
        add(MediaStore.Audio.Media.YEAR);
        add(MediaStore.Audio.Media.DATA);
    }};

    /** Weak reference to context (to prevent memory leak) */
    private WeakReference<Context> contextRef;

    /*========================================================================
     * Statics
     *========================================================================*/

    private static Track readSong(Cursor c) {
        // Rows with a null file path yield null instead of a Track, and every caller that loops
        // over a cursor skips null results.
        final String audioPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        if (audioPath != null) {
            Track song = new Track();
            // Columns are looked up by name, so the projection order does not matter and extra
            // columns such as DATE_ADDED or AUDIO_ID are allowed. A column missing from the
            // projection makes getColumnIndexOrThrow throw IllegalArgumentException.
            song.setId(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
            song.setTitle(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            song.setArtist(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            song.setAlbum(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
            song.setAlbumId(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
            song.setYear(c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
            song.setDuration(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
            song.setPath(audioPath);
            return song;
        } else {
            return null;
        }
    }

    public static String buildMusicSelection() {
        // Matches music entries whose mime type is one of the supported types
        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.Media.IS_MUSIC).append(" = 1 AND (");
        selection.append(MediaStore.Audio.Media.MIME_TYPE);

        final int lastIdx = MIME_TYPES.length - 1;
        for(int i = 0; i < lastIdx; i++) {
            selection.append(" = '").append(MIME_TYPES[i]).append("' OR ").append(MediaStore.Audio.Media.MIME_TYPE);
        }

        selection.append(" = '").append(MIME_TYPES[lastIdx]).append("')");
        return selection.toString();
    }

    /*========================================================================
     * Static Access
     *========================================================================*/

    public static MusicLibrary getInstance() {
        // Returns the same instance on every call, so a context set once is seen by all callers
        // and background tasks.
        return INSTANCE;
    }

    /*========================================================================
     * Context
     *========================================================================*/

    public void setContext(Context context) {
        // Only a weak reference is kept. Once the context is collected, contextRef.get() returns
        // null and the query methods fall back to their empty results until setContext is called
        // again.
        contextRef = new WeakReference<>(context);
    }

    @NonNull
    public String getPlaylistName(long playlistId) {
        // Every failure path of this method returns "" rather than null, which keeps the @NonNull
        // contract: a cleared context, no permission, a null cursor, no matching row, or a null
        // NAME value.
        final Context context = contextRef.get();
        if(context == null) {
            return "";
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return  "";
        }
        final String[] projection = new String[] {
                MediaStore.Audio.Playlists.NAME
        };

        // The playlist ID is concatenated straight into the selection, so at most the rows with
        // that _ID match. The NAME sort order does not change which row comes first when only one
        // row matches.
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Playlists._ID + " = " + playlistId, null,  MediaStore.Audio.Playlists.NAME);

        if (cursor == null) {
            return "";
        }
        String name ="";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
        }
        if (name == null) {
            name = "";
        }
        cursor.close();
        return name;
    }


    /**
     * Retrieves an album art image from the content resolver.
     *
     * @param albumId Album ID
     * @return Bitmap if found, <tt>null</tt> otherwise
     */
    @Nullable
    public Bitmap getAlbumArt(Long albumId) {
        // Any exception inside the try is caught and logged, and null is returned. This covers a
        // missing artwork file, a null albumId failing on unboxing in withAppendedId, and a
        // cleared context.
        final Context context = contextRef.get();
        Bitmap bm = null;
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // Appends the album ID as the last path segment of the album-art content URI, so album
            // 42 becomes ".../albumart/42".
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

            // The descriptor is closed once the bitmap is decoded.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // decodeFileDescriptor returns null when the data cannot be decoded, so bm can
                // also be null without an exception being thrown.
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception e) {
            Logger2.log(TAG, "Failed to get Bitmap:" + e.toString());
        }
        return bm;
    }

    @Nullable
    public Track getSong(long songId) {
        // Looks up one song by its MediaStore _ID with the full COLUMNS projection. It returns
        // null when there is no context, no permission, no cursor, no row, or when the row has a
        // null DATA path (through readSong).
        final Context context = contextRef.get();
        if(context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        final String[] projection = COLUMNS.toArray(new String[COLUMNS.size()]);

        // This query uses no music or MIME filter, so any audio row with that ID can be returned,
        // not only rows that buildMusicSelection would accept.
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns._ID + " = " + songId, null, null);

        if (cursor == null) {
            return null;
        }
        Track track = null;
        // Only the first row is converted. Matching on _ID means at most one row is expected.
        if (cursor.moveToFirst()) {
            track = readSong(cursor);
        }
        cursor.close();

        return track;
    }

    /**
     * Counts songs with the same selection and sort order as the song list, but projects only _ID
     * to keep the query small. It returns 0 when querySongs returns null because of a missing
     * context, missing permission or a failed query.
     */
    public int getSongCount() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add(MediaStore.Audio.Media._ID);
        final Cursor cursor = querySongs(columns);
        return cursor != null ? cursor.getCount() : 0;
    }

    public void loadSongsAsync(@NonNull SongListLoadListener callback) {
        // Starts a SongsIndexTask on the shared pool. The callback is later invoked on the main
        // thread by loadSongsIndexed, not by the task's onPostExecute.
        new SongsIndexTask().executeOnExecutor(BackgroundTask.THREAD_POOL, callback);
    }

    private void loadSongsIndexed(SongListLoadListener callback) {
        final Context context = contextRef.get();
        // The handler is bound to the main looper, so every callback below runs on the UI thread
        // even though this method runs on a pool thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // Each early exit posts exactly one callback with all-null arguments, so listeners must
        // handle nulls instead of waiting for a result that never comes.
        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSongListLoaded(null, null, null);
                }
            });

            return;
        }

        // Passes a copy of COLUMNS so the callee works on its own list rather than the shared
        // static one.
        final Cursor cursor = querySongs((ArrayList<String>)COLUMNS.clone());

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSongListLoaded(null, null, null);
                }
            });

            return;
        }

        SparseArray<String> sectionIndex = null;

        // buildSectionIndex moves the cursor through the rows, and can stop early at a "#" key.
        // sectionIndex stays null when the cursor is empty.
        if (cursor.moveToFirst()) {
            sectionIndex = buildSectionIndex(cursor, MediaStore.Audio.Media.TITLE);
        }

        ArrayList<Track> tracks = new ArrayList<>();
        // Rewinds to the first row because the section scan above left the cursor somewhere past
        // the start.
        if (cursor.moveToFirst()) {
            do {
                Track track = readSong(cursor);
                if (track != null) {
                    tracks.add(track);
                }
            } while (cursor.moveToNext());
        }

        // The cursor is not closed here. It is wrapped and handed to the callback together with
        // the section index and the Track list built from the same rows, so list positions and
        // cursor positions match.
        final SongItemCursor sc = new SongItemCursor(cursor);
        final SparseArray<String> sectionFinal = sectionIndex;
        final ArrayList<Track> tracksfinal = tracks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSongListLoaded(sc, sectionFinal, tracksfinal);
            }
        });
    }

    /**
     * Shared song query for getSongCount and loadSongsIndexed. It returns null without a context
     * or storage permission, and otherwise the resolver's cursor, which may also be null.
     */
    private Cursor querySongs(ArrayList<String> columns) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        final String[] projection = columns.toArray(new String[columns.size()]);
        // Sorts titles that start with an ASCII letter case-insensitively, and pushes all other
        // titles after them by prefixing '~', which compares above 'Z'. For example "beta" →
        // "BETA", "Alpha" → "ALPHA" and "3am" → "~3AM" sort as Alpha, beta, 3am. The raw title
        // breaks ties.
        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE);
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, buildMusicSelection(), null, sortOrder);
    }

    /**
     * Builds a map from audio _ID to Track over all external audio rows, with no music or MIME
     * filter. It returns null when the context, permission or cursor is missing, and an empty map
     * when no rows match.
     */
    @Nullable
    public LongSparseArray<Track> getSongMap() {
        final Context context = contextRef.get();
        if(context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        ArrayList<String> columns = (ArrayList<String>)COLUMNS.clone();
        final String[] projection = columns.toArray(new String[columns.size()]);
        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TITLE);
        // Uses the same title sort as the song list, but the sort has no effect on the lookup map
        // built below.
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, sortOrder);

        if (cursor == null) {
            return null;
        }
        LongSparseArray<Track> songs = new LongSparseArray<>();
        if (cursor.moveToFirst()) {
            do {
                Track track = readSong(cursor);
                if (track != null) {
                    // Rows come in title order, so the IDs do not rise steadily.
                    // LongSparseArray.append still places out-of-order keys correctly by falling
                    // back to an ordered insert.
                    songs.append(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)), track);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return songs;
    }


    /**
     * Returns the newest audio row by DATE_ADDED, together with the total row count and that row's
     * timestamp. When the newest row has a null path, null is returned without trying the next
     * row.
     */
    @Nullable
    public QueueEntry getLatestAdded() {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }

        ArrayList<String> columns = (ArrayList<String>)COLUMNS.clone();
        // DATE_ADDED is added to a clone, so the shared COLUMNS list is not extended for other
        // queries.
        columns.add(MediaStore.Audio.Media.DATE_ADDED);
        final String[] projection = columns.toArray(new String[columns.size()]);
        // Descending order puts the most recently added row first, so moveToFirst lands on it.
        final String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC ";
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, sortOrder);

        if (cursor == null) {
            return null;
        }

        QueueEntry entry = null;

        if (cursor.moveToFirst()) {
            Track track = readSong(cursor);
            if (track != null) {
                // getCount is the number of rows over all external audio, with no selection, not
                // just this one entry.
                int count = cursor.getCount();
                long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                cursor.close();
                entry = new QueueEntry(track, count, dateAdded);
                return entry;
            }
        }

        cursor.close();
        return null;
    }


    /*========================================================================
     * Playlist API
     *========================================================================*/

    public void loadPlaylistsAsync(@NonNull PlaylistLoadListener callback) {
        // Starts a SongsTask, which picks loadPlaylists or loadPlaylistIndex based on the SDK
        // level.
        new SongsTask().executeOnExecutor(BackgroundTask.THREAD_POOL, callback);
    }

    /**
     * Loads all playlists sorted by name and posts a PlaylistCursor with a letter-section index. A
     * missing context, missing permission or null cursor posts (null, null).
     */
    public void loadPlaylistIndex(@NonNull PlaylistLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaylistsLoaded(null, null);
                }
            });
            return;
        }
        final String[] projection = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };

        // Same letter-first ordering as the title sort, applied to playlist names, so the section
        // index sees letter names first and other names after them.
        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME);

        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaylistsLoaded(null, null);
                }
            });

            return;
        }

        SparseArray<String> sectionIndex = null;

        // Builds the index only when at least one playlist exists. Otherwise null is passed on
        // with an empty cursor.
        if (cursor.moveToFirst()) {
            sectionIndex = buildSectionIndex(cursor, MediaStore.Audio.Playlists.NAME);
        }

        // The cursor stays open and is handed to the callback inside the wrapper. The section
        // positions refer to its rows.
        final PlaylistCursor pc = new PlaylistCursor(cursor);
        final SparseArray<String> sectionFinal = sectionIndex;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlaylistsLoaded(pc, sectionFinal);
            }
        });
    }

    /**
     * Loads the songs of one playlist, keeping only rows that pass buildMusicSelection. It posts
     * the open cursor wrapped in SongCursor together with a Track list, or (null, null) on
     * failure.
     */
    public void loadPlaylistSongs(long playlistId, @NonNull SongLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSongsLoaded(null, null);
                }
            });

            return;
        }

        ArrayList<String> columns = (ArrayList<String>)COLUMNS.clone();
        // AUDIO_ID is appended to a clone of COLUMNS. On the members table _ID identifies the
        // membership row, so the audio item's own ID must come from AUDIO_ID.
        columns.add(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        final String[] projection = columns.toArray(new String[columns.size()]);
        final String selection = buildMusicSelection();

        // The members URI is scoped to one playlist on the "external" volume, so the query returns
        // only that playlist's entries.
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Orders by member row _ID ascending, not by title.
        final String sortOrder = MediaStore.Audio.Playlists.Members._ID + " ASC ";

        final Cursor cursor = context.getContentResolver().query(
                uri, projection, selection, null, sortOrder);

        if (cursor == null) {
             handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSongsLoaded(null, null);
                }
            });

            return;
        }

        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Track track = readSong(cursor);
                if (track != null) {
                    // Replaces the membership _ID that readSong stored with the audio ID, so these
                    // Tracks carry the same IDs as Tracks from song queries.
                    track.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                    tracks.add(track);
                }
            } while (cursor.moveToNext());
        }

        // The cursor is left open and handed over with the list, whose order matches the cursor
        // rows minus any null-path rows that were skipped.
        final SongCursor sc = new SongCursor(cursor);
        final ArrayList<Track> tracksfinal = tracks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSongsLoaded(sc, tracksfinal);
            }
        });
    }

    /**
     * Gets playlists from MediaStoreQuery rather than through a direct resolver query here. An
     * empty or null result is reported as null through onPlaylistItemsLoaded.
     */
    public void loadPlaylists(@NonNull PlaylistLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        // No context or permission check happens in this method, so a cleared context reaches
        // MediaStoreQuery as null.
        ArrayList pl = MediaStoreQuery.getPlaylists(context);

        if (pl == null || pl.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaylistItemsLoaded(null);
                }
            });

            return;
        }

        final ArrayList plfinal = pl;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlaylistItemsLoaded(plfinal);
            }
        });
    }

    /**
     * Runs the search on the calling thread and posts the result to the main thread.
     */
    public void searchSongs(String criteria, @NonNull SongLoadListener callback) {
        // A null or empty criteria returns at once without calling the callback at all, unlike the
        // other loaders, which post a null result.
        if (criteria == null || criteria.isEmpty()) {
            return;
        }
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        // Whatever MediaStoreQuery returns, including null, is passed unchanged to onItemsLoaded.
        final ArrayList<Track> tracks = MediaStoreQuery.searchSongs(context, criteria);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onItemsLoaded(tracks);
            }
        });
    }

    /*========================================================================
     * Artist API
     *========================================================================*/

    public void loadArtistsAsync(@NonNull ArtistLoadListener callback) {
        // Starts an ArtistsTask; results arrive through loadArtistsIndexed on the main thread.
        new ArtistsTask().executeOnExecutor(BackgroundTask.THREAD_POOL, callback);
    }

    public void loadAlbumsOfArtistAsync(long artistId, @NonNull AlbumDetailListener callback) {
        // Packs the artist ID and callback into one request, because the task takes a single
        // parameter type.
        new AlbumsOfArtistTask().executeOnExecutor(BackgroundTask.THREAD_POOL,
                new ArtistAlbumsRequest(artistId, callback));
    }

    /**
     * Loads artists sorted by name with a letter-section index and posts an ArtistCursor, or
     * (null, null) when the context, permission or cursor is missing.
     */
    private void loadArtistsIndexed(@NonNull ArtistLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onArtistsLoaded(null, null);
                }
            });

            return;
        }

        final Uri uri;
        final String[] projection;
        // Below Q the media table is queried and the first column is prefixed with DISTINCT. From
        // Q on, the albums table is queried as is.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Putting "DISTINCT " before the first projected column turns the statement into
            // SELECT DISTINCT over all three columns. Rows are unique per artist-ID, artist and
            // album-ID triple, so an artist with several albums still gives several rows.
            projection = new String[] {
                    "DISTINCT " + MediaStore.Audio.AudioColumns.ARTIST_ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM_ID
            };
        } else {
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            projection = new String[] {
                    MediaStore.Audio.AudioColumns.ARTIST_ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM_ID
            };
        }
        // Rows without an artist name are left out, so buildSectionIndex never reads a null
        // ARTIST.
        final String selection = MediaStore.Audio.AudioColumns.ARTIST + " IS NOT NULL";
        // Letter-first ordering on the artist name, matching the section index built on ARTIST
        // below.
        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ARTIST);

        final Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onArtistsLoaded(null, null);
                }
            });

            return;
        }

        SparseArray<String> sectionIndex = null;

        // The index is built only when at least one row is present.
        if (cursor.moveToFirst()) {
            sectionIndex = buildSectionIndex(cursor, MediaStore.Audio.AudioColumns.ARTIST);
        }

        // The cursor is left open for the wrapper; the callback receives it with the section
        // index.
        final ArtistCursor ac = new ArtistCursor(cursor);
        final SparseArray<String> sectionFinal = sectionIndex;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onArtistsLoaded(ac, sectionFinal);
            }
        });
    }

    /**
     * Returns the artist name from the first media row with the given ARTIST_ID, or null when
     * nothing matches or the context, permission or cursor is missing.
     */
    @Nullable
    public String getArtistName(long artistId) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        final String[] projection = new String[] {
                MediaStore.Audio.Media.ARTIST
        };

        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.ARTIST_ID + " = " + artistId, null, null);

        if (cursor == null) {
            return null;
        }
        String name = null;
        if (cursor.moveToFirst()) {
            // Index 0 is ARTIST, the only projected column.
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    /**
     * For one artist, posts that artist's albums as an AlbumDetailCursor with a section index,
     * plus a flat list of all their tracks. The list is grouped album by album in album-name
     * order, with each album's tracks in track order.
     */
    private void loadAlbumsOfArtist(long artistId, @NonNull AlbumDetailListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAlbumDetailsLoaded(null, null, null);
                }
            });

            return;
        }
        final String[] projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.AlbumColumns.ALBUM,
                MediaStore.Audio.AlbumColumns.ARTIST
        };

        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM);

        // Filters the albums table by ARTIST_ID and sorts by album name with the letter-first
        // rule.
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AlbumColumns.ARTIST_ID + " = " + artistId, null, sortOrder);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAlbumDetailsLoaded(null, null, null);
                }
            });

            return;
        }

        SparseArray<String> sectionIndex = null;

        // The section scan moves the album cursor, so the track loop below rewinds with
        // moveToFirst.
        if (cursor.moveToFirst()) {
            sectionIndex = buildSectionIndex(cursor, MediaStore.Audio.AlbumColumns.ALBUM);
        }

        Cursor songCursor;
        ArrayList<Track> tracks = new ArrayList<>();
        // Runs one track query per album row, so the number of queries grows with the artist's
        // album count.
        if (cursor.moveToFirst()) {
            do {
                // Cursor to songs for this album
                songCursor = queryAlbumTracks(context,
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)));

                // songCursor is used without a null check. It is closed before the next album is
                // read.
                if (songCursor.moveToFirst()) {
                    do {
                        Track track = readSong(songCursor);
                        if (track != null) {
                            tracks.add(track);
                        }
                    } while (songCursor.moveToNext());
                }
                songCursor.close();
            } while (cursor.moveToNext());
        }

        // The album cursor is not closed; it goes to the callback inside the wrapper.
        final AlbumDetailCursor dc = new AlbumDetailCursor(cursor);
        final SparseArray<String> sectionFinal = sectionIndex;
        final ArrayList<Track> tracksfinal = tracks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAlbumDetailsLoaded(dc, sectionFinal, tracksfinal);
            }
        });
    }

    /**
     * Returns a wrapper around the open cursor for one album row with ID, name, artist and song
     * count. The cursor is not moved here, so the caller must position it.
     */
    @Nullable
    public AlbumSummaryCursor getAlbum(long albumId) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        final String[] projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Albums._ID + " = " + albumId, null, null);

        if (cursor == null) {
            return null;
        }

        // The cursor can be empty when the ID does not exist; that case is still returned as a
        // wrapper rather than null.
        return new AlbumSummaryCursor(cursor);
    }

    /*========================================================================
     * Album API
     *========================================================================*/

    public long getAlbumIdOfSong(long playlistId) {
        // Despite the method name, the argument is a playlist ID. The method returns the album ID
        // of that playlist's first member in TITLE_KEY order, or -1 when there is no context, no
        // permission, no cursor or no member.
        final Context context = contextRef.get();
        long albumId = -1;
        if (context == null) {
            return albumId;
        }
        if (!PermissionManager.getInstance().hasStoragePermission(context)) {
            return albumId;
        }

        final String[] projection = new String[] {
                MediaStore.Audio.AudioColumns.ALBUM_ID
        };
        // Members are ordered by TITLE_KEY, so "first" means first by title key, not first added.
        final String orderBy = MediaStore.Audio.Playlists.Members.TITLE_KEY;
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        final Cursor cursor = context.getContentResolver().query(
                uri, projection, null, null, orderBy);

        if (cursor == null) {
            return -1;
        }
        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // The loop keeps going only while the value read is -1. A real album ID therefore
                // ends it after the first row; for example, members with album IDs 7 then 3 return
                // 7.
                albumId = cursor.getLong(0);
            } while (cursor.moveToNext() && albumId == -1);
        }

        cursor.close();
        return albumId;
    }

    /**
     * Starts an AlbumsTask, which calls loadAlbumsIndexed.
     */
    public void loadAlbumsAsync(@NonNull AlbumLoadListener callback) {
        new AlbumsTask().executeOnExecutor(BackgroundTask.THREAD_POOL, callback);
    }

    public void loadAlbumTracksAsync(long albumId, @NonNull TrackLoadListener callback) {
        // Wraps the album ID and callback for AlbumTracksTask.
        new AlbumTracksTask().executeOnExecutor(BackgroundTask.THREAD_POOL,
                new AlbumTracksRequest(albumId, callback));
    }

    public void loadAllAlbumSongsAsync(@NonNull ItemsLoadListener callback) {
        // Starts an AllAlbumSongsTask, which calls loadAllAlbumSongs.
        new AllAlbumSongsTask().executeOnExecutor(BackgroundTask.THREAD_POOL, callback);
    }

    /**
     * Queries every album sorted by name with the letter-first rule. It does no context or
     * permission check itself; callers do that first.
     */
    @Nullable
    private Cursor queryAlbums(Context context) {
        final String[] projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.AlbumColumns.ALBUM,
                MediaStore.Audio.AlbumColumns.ARTIST
        };

        final String sortOrder = String.format(Locale.ENGLISH,
                "CASE WHEN (%s GLOB '[a-zA-Z]*') THEN UPPER(%s) ELSE '~' || UPPER(%s) END, %s ASC ",
                MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM);

        return context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);
    }

    /**
     * Posts an AlbumCursor with a letter-section index over album names, or (null, null) when the
     * context, permission or cursor is missing.
     */
    public void loadAlbumsIndexed(@NonNull AlbumLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAlbumsLoaded(null, null);
                }
            });

            return;
        }

        final Cursor cursor = queryAlbums(context);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAlbumsLoaded(null, null);
                }
            });

            return;
        }

        SparseArray<String> sectionIndex = null;

        if (cursor.moveToFirst()) {
            sectionIndex = buildSectionIndex(cursor, MediaStore.Audio.AlbumColumns.ALBUM);
        }

        // The cursor stays open for the wrapper passed to the callback.
        final AlbumCursor ac = new AlbumCursor(cursor);
        final SparseArray<String> sectionFinal = sectionIndex;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAlbumsLoaded(ac, sectionFinal);
            }
        });
    }

    /**
     * Builds one flat Track list of every album's tracks: albums in name order, each album's
     * tracks in track order. It posts that list, or null when the context, permission or album
     * cursor is missing.
     */
    public void loadAllAlbumSongs(ItemsLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onItemsLoaded(null);
                }
            });

            return;
        }

        // Unlike loadAlbumsOfArtist, each per-album track cursor below is null-checked, so a
        // failed track query skips that album instead of throwing.
        final Cursor cursor = queryAlbums(context);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onItemsLoaded(null);
                }
            });

            return;
        }

        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Cursor to songs for this album
                Cursor songCursor = queryAlbumTracks(context,
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)));

                if (songCursor != null) {
                    if (songCursor.moveToFirst()) {
                        do {
                            Track track = readSong(songCursor);
                            if (track != null) {
                                tracks.add(track);
                            }
                        } while (songCursor.moveToNext());
                    }
                    songCursor.close();
                }
            } while (cursor.moveToNext());
        }

        // Only the Track list is passed on, so the album cursor can be closed here.
        cursor.close();

        final ArrayList<Track> tracksfinal = tracks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onItemsLoaded(tracksfinal);
            }
        });
    }

    /**
     * Returns the music rows of one album, filtered by ALBUM_ID and buildMusicSelection, with the
     * full COLUMNS projection.
     */
    private Cursor queryAlbumTracks(Context context, long albumId) {
        final String[] projection = COLUMNS.toArray(new String[COLUMNS.size()]);

        // Both conditions are joined with AND. buildMusicSelection brings its own brackets, so its
        // OR list stays grouped.
        final String selection = MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + albumId
                + " AND " + buildMusicSelection();
        final String sortOrder;

        // On exactly Q the TRACK column is cast before sorting, which makes the ordering numeric.
        // On all other levels TRACK is sorted as stored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            sortOrder = String.format(Locale.ENGLISH,
                    "CAST(%s AS SIGNED) ASC", MediaStore.Audio.AudioColumns.TRACK);
        } else {
            sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC ";
        }

        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, sortOrder);
    }

    /**
     * Posts a TrackCursor for one album plus the matching Track list, or (null, null) when the
     * context, permission or cursor is missing.
     */
    private void loadAlbumTracks(long albumId, @NonNull TrackLoadListener callback) {
        final Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTracksLoaded(null, null);
                }
            });

            return;
        }

        final Cursor cursor = queryAlbumTracks(context, albumId);

        if (cursor == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTracksLoaded(null, null);
                }
            });

            return;
        }

        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Track track = readSong(cursor);
                if (track != null) {
                    tracks.add(track);
                }
            } while (cursor.moveToNext());
        }

        // The cursor is left open for the wrapper, and its rows match the Track list except for
        // rows with a null path, which were skipped.
        final TrackCursor tc = new TrackCursor(cursor);
        final ArrayList<Track> tracksfinal = tracks;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTracksLoaded(tc, tracksfinal);
            }
        });
    }

    /*========================================================================
     * Generic Tasks
     *========================================================================*/

    /**
     * Asynchronous task for reading song data from Android's MediaStore.
     */
    private static class SongsIndexTask extends BackgroundTask<SongListLoadListener, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {

        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(SongListLoadListener... params) {
            // Each listener passed to execute gets its own load run on this pool thread.
            // onPostExecute stays empty because the load posts its own result to the main thread.
            for (SongListLoadListener param : params) {
                MusicLibrary.getInstance().loadSongsIndexed(param);
            }

            return null;
        }
    }

    /**
     * Asynchronous task for reading artist data from Android's MediaStore.
     */
    private static class ArtistsTask extends BackgroundTask<ArtistLoadListener, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {

        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(ArtistLoadListener... params) {
            // Runs loadArtistsIndexed for each listener on the background thread; results reach
            // the UI through the handler inside that method.
            for (ArtistLoadListener param : params) {
                MusicLibrary.getInstance().loadArtistsIndexed(param);
            }
            return null;
        }
    }

    /**
     * Used by {@link AlbumsOfArtistTask}.
     */
    private static class ArtistAlbumsRequest {

        /**
         * Plain holder passed as the task parameter; the task reads both fields directly.
         */
        public long artistId;
        public AlbumDetailListener callback;

        /**
         * Constructor of <tt>ArtistAlbumsRequest</tt>.
         *
         * @param artistId The ID of the requested artist
         * @param callback The callback to execute on load completion
         */
        ArtistAlbumsRequest(long artistId, AlbumDetailListener callback) {
            this.artistId = artistId;
            this.callback = callback;
        }
    }

    /**
     * Asynchronous task for reading album data for a given artist from Android's MediaStore.
     */
    private static class AlbumsOfArtistTask extends BackgroundTask<ArtistAlbumsRequest, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {

        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(ArtistAlbumsRequest... params) {
            // Runs one artist-albums load per request, in the order the requests were given.
            for (ArtistAlbumsRequest param : params) {
                MusicLibrary.getInstance().loadAlbumsOfArtist(param.artistId, param.callback);
            }

            return null;
        }
    }

    /**
     * Asynchronous task for reading album data from Android's MediaStore.
     */
    private static class AlbumsTask extends BackgroundTask<AlbumLoadListener, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {

        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(AlbumLoadListener... params) {
            // Runs loadAlbumsIndexed for each listener; the empty onPostExecute relies on that
            // method to post the result.
            for (AlbumLoadListener param : params) {
                MusicLibrary.getInstance().loadAlbumsIndexed(param);
            }

            return null;
        }
    }

    /**
     * Used by {@link AlbumTracksTask}.
     */
    private static class AlbumTracksRequest {

        /**
         * Holder pairing the album ID with its listener, read field by field by AlbumTracksTask.
         */
        public long albumId;
        public TrackLoadListener callback;

        /**
         * Constructor of <tt>AlbumTracksRequest</tt>.
         *
         * @param albumId The ID of the requested album
         * @param callback The callback to execute on load completion
         */
        AlbumTracksRequest(long albumId, TrackLoadListener callback) {
            this.albumId = albumId;
            this.callback = callback;
        }
    }

    /**
     * Asynchronous task for reading track data for a given album from Android's MediaStore.
     */
    private static class AlbumTracksTask extends BackgroundTask<AlbumTracksRequest, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {}

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(AlbumTracksRequest... params) {
            // Runs one album-tracks load per request on the pool thread.
            for (AlbumTracksRequest param : params) {
                MusicLibrary.getInstance().loadAlbumTracks(param.albumId, param.callback);
            }

            return null;
        }
    }

    /**
     * Asynchronous task for reading playlists.
     */
    private static class SongsTask extends BackgroundTask<PlaylistLoadListener, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {}

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(PlaylistLoadListener... params) {
            // Despite its name, this task loads playlists, choosing the source per listener as
            // described below.
            for (PlaylistLoadListener param : params) {
                // From S on, playlists come from MediaStoreQuery and are reported through
                // onPlaylistItemsLoaded. Earlier versions use a sectioned cursor and report through
                // onPlaylistsLoaded.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    MusicLibrary.getInstance().loadPlaylists(param);
                } else {
                    MusicLibrary.getInstance().loadPlaylistIndex(param);
                }
            }

            return null;
        }
    }

    /**
     * Asynchronous task for reading album tracks for all albums from
     * Android's MediaStore.
     */
    private static class AllAlbumSongsTask extends BackgroundTask<ItemsLoadListener, Void, Void> {

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {

        }

        /**
         * Runs loadAllAlbumSongs for each listener on the background thread.
         */
        @Override
        protected Void doInBackground(ItemsLoadListener... params) {
            for (ItemsLoadListener param : params) {
                MusicLibrary.getInstance().loadAllAlbumSongs(param);
            }

            return null;
        }
    }

    /*========================================================================
     * Section-aware Lists
     *========================================================================*/

    /**
     * Builds a sparse array map of indices at which the first letter of a sort order
     * key changes. This allows for a list to set up sections by letter.
     *
     * @param cursor Cursor positioned at its first row
     * @param columnName Column holding the sort key
     * @return Built sparse array index
     */
    private static SparseArray<String> buildSectionIndex(Cursor cursor, String columnName) {
        // Holds the section letter last written, so consecutive rows with the same first letter
        // add only one entry.
        String lastKey = null;
        String firstLetter;

        // The column must be in the cursor's projection, or getColumnIndexOrThrow throws. The
        // cursor must already be on a row, because the do-while reads before it moves.
        int colIdx = cursor.getColumnIndexOrThrow(columnName);

        SparseArray<String> sectionIndex = new SparseArray<>();

        // Keys are cursor positions. For example, names "Apple", "Avocado", "Banana" give {0:"A",
        // 2:"B"}.
        do {
            int position = cursor.getPosition();
            String sortKey = cursor.getString(colIdx);
            // Upper-cases the first character with the default locale. Null or empty values
            // produce no entry and do not change lastKey.
            firstLetter = (sortKey != null && sortKey.length() > 0)
                    ? sortKey.substring(0, 1).toUpperCase() : null;
            if (firstLetter != null && firstLetter.length() > 0) {
                // The first key outside the bucket range gets a "#" entry, and the scan stops
                // there. Later rows, which the '~' sort prefix pushes to the end, fall under that
                // one "#" section.
                if (!isLetterBucket(firstLetter)) {
                    sectionIndex.append(position, "#");
                    break;
                } else if (lastKey == null || !sameSectionKey(firstLetter, lastKey)) {
                    // A new section starts on the first row or when sameSectionKey reports a
                    // different letter from the previous section.
                    sectionIndex.append(position, firstLetter);
                    lastKey = firstLetter;
                }
            }
        } while (cursor.moveToNext());

        return sectionIndex;
    }

    /**
     * True when the first code point, reduced to its low 16 bits, lies between 0x21 ('!') and 0x5A
     * ('Z'). That covers ASCII punctuation, digits and upper-case letters. For example "A" (0x41)
     * is a bucket, while a key starting with a code point above 0x5A is not.
     */
    private static boolean isLetterBucket(String key) {
        int keyCodePoint = key.codePointAt(0);
        // Keeps only the low 16 bits, so a supplementary code point is compared by its low half.
        keyCodePoint = keyCodePoint&0xFFFF;
        return 0x21 <= keyCodePoint && keyCodePoint <= 0x5A;
    }

    /**
     * Compares two section keys by their first code point after the same transform: keep the low
     * byte, then subtract 0x20 when the value is above 0x3A. For example "A" (0x41→0x21) and "B"
     * (0x42→0x22) differ, while two "A" keys match.
     */
    private static boolean sameSectionKey(String key, String lastKey) {
        int keyCode = key.codePointAt(0);
        keyCode = keyCode & 0xFF;//int input축소.
        if(0x3a < keyCode) keyCode -= 0x20;//대문자아닌것은 대문자로.
        int lastCode = lastKey.codePointAt(0);
        lastCode = lastCode & 0xFF;
        if(0x3a < lastCode) lastCode -= 0x20;//대문자아닌것은 대문자로.
        // Both codes went through the same steps, so keys differing only in the bits dropped by
        // the 0xFF mask compare as equal.
        return keyCode == lastCode;
    }
}
