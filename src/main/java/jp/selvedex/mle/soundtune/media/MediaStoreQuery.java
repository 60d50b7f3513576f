/*
 * Finds playlist files in the external MediaStore files table and turns one such file into the
 * library's tracks. getPlaylists yields MediaItem entries whose uri is the file path. searchSongs
 * takes that path back as criteria, reads the file line by line and looks each entry up in the
 * audio table before asking MusicLibrary for the Track. Both methods return null without a context
 * or storage permission, and an empty list rather than null when nothing matches.
 */
package jp.selvedex.mle.soundtune.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.library.PlaylistLoader;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.PermissionManager;

/**
 * MediaStore look-ups for playlists from API 31 on, where playlists are the playlist files
 * (.m3u) that MediaStore indexes rather than rows of the playlists table.
 */
public final class MediaStoreQuery {
    private static final String TAG = "SoundTune[" + MediaStoreQuery.class.getSimpleName() + "]";

    /**
     * Changing this changes both the LIKE pattern and how many characters are cut from each title.
     */
    private static final String PLAYLIST_EXTENSION = ".m3u";

    private MediaStoreQuery() {
    }

    /**
     * Lists the playlist files by name. The title is the file name without ".m3u" and the uri is
     * the file path. Null when the library cannot be read.
     */
    @Nullable
    public static ArrayList<PlaylistLoader.MediaItem> getPlaylists(@Nullable Context context) {
        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        // The files table of the external volume, which also lists non-audio files such as
        // playlists.
        final Uri uri = MediaStore.Files.getContentUri("external");
        final String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA
        };
        // Only the path column is read, filtered by a suffix match; rows are sorted by path, so
        // titles come grouped by folder, then by name.
        final String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        final String[] selectionArgs = new String[] { "%" + PLAYLIST_EXTENSION };
        final Cursor cursor = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, MediaStore.Files.FileColumns.DATA + " ASC");
        if (cursor == null) {
            return null;
        }
        ArrayList<PlaylistLoader.MediaItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String name = new File(path).getName();
                // The matched path ends in ".m3u", so the name has at least four characters and
                // the cut cannot fail: "/sdcard/Music/Road.m3u" gives "Road".
                String title = name.substring(0, name.length() - PLAYLIST_EXTENSION.length());
                // -1 marks no artwork, as MediaItem expects.
                items.add(new PlaylistLoader.MediaItem(title, path, -1L));
            }
        } finally {
            // Closed in finally so a failing read still releases the cursor.
            cursor.close();
        }
        return items;
    }

    /**
     * Reads the playlist file at criteria and returns its songs in the file's order. Lines that
     * are empty or start with '#' are skipped; a relative entry is taken from the playlist's
     * folder. Entries that the library does not hold as music are left out. Null when the library
     * or the file cannot be read.
     */
    @Nullable
    public static ArrayList<Track> searchSongs(@Nullable Context context, String criteria) {
        if (context == null || !PermissionManager.getInstance().hasStoragePermission(context)) {
            return null;
        }
        // criteria is taken as a file path, the same form getPlaylists puts in MediaItem.uri.
        final File playlistFile = new File(criteria);
        final ArrayList<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(playlistFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed first, so an indented "#" comment or a line of spaces is
                // skipped too.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                File entry = new File(line);
                if (!entry.isAbsolute()) {
                    // "/sdcard/Music/Road.m3u" with entry "songs/a.mp3" gives
                    // "/sdcard/Music/songs/a.mp3". A criteria with no folder has a null parent,
                    // and the entry then stays as written.
                    entry = new File(playlistFile.getParentFile(), line);
                }
                paths.add(entry.getPath());
            }
        } catch (IOException e) {
            Logger2.log(TAG, "Failed to read playlist:" + e.toString());
            return null;
        }

        final ArrayList<Track> tracks = new ArrayList<>();
        final String[] projection = new String[] {
                MediaStore.Audio.Media._ID
        };
        // Each path must equal a stored DATA value exactly and also pass MusicLibrary's music
        // filter; paths are not normalized, so an entry like "./a.mp3" is compared as written.
        final String selection = MediaStore.Audio.Media.DATA + " = ? AND "
                + MusicLibrary.buildMusicSelection();
        // One query per entry in file order; an entry listed twice yields its Track twice.
        for (String path : paths) {
            final Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    new String[] { path }, null);
            if (cursor == null) {
                continue;
            }
            // -1 stands for no matching row; such entries, and those MusicLibrary cannot resolve,
            // are dropped without a log.
            long songId = -1;
            if (cursor.moveToFirst()) {
                songId = cursor.getLong(0);
            }
            cursor.close();
            if (songId != -1) {
                Track track = MusicLibrary.getInstance().getSong(songId);
                if (track != null) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }
}
