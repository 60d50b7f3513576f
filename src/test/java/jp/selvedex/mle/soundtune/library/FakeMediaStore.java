/*
 * Serves a MediaStore-shaped content provider for Robolectric tests, backed by an in-memory SQLite
 * database that onCreate builds. install registers it under the media authority. From then on,
 * resolver calls reach query, insert and delete, which map the URI path to a table or view through
 * tableOf. Songs added with addSong go through the resolver's insert, so change notifications fire
 * as they would for any other insert. The albums and members views are derived from audio, so
 * album song counts and playlist rows follow whatever songs exist. openFile serves album art only
 * from artFolder, which a test sets before any art is read.
 */
package jp.selvedex.mle.soundtune.library;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test fixture: a MediaStore ("media" authority) over an in-memory SQLite database, with the audio,
 * album, playlist, playlist member and file tables the library reads. Album art is served from
 * files named albumart/ID.png under the given folder.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * In-memory database, a new one for each provider instance, so a fresh install starts with
     * empty tables.
     */
    private SQLiteDatabase db;
    /**
     * Root for album art lookups; while it is null, every openFile call fails with
     * FileNotFoundException.
     */
    public File artFolder;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that lives only in memory and goes away with this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, track INTEGER,"
                + " year INTEGER, _data TEXT, is_music INTEGER DEFAULT 1, mime_type TEXT DEFAULT 'audio/mpeg',"
                + " date_added INTEGER DEFAULT 0)");
        // albums is a view, so the song count per album is computed at query time: three songs
        // with album_id 20 give one row with numsongs 3. The artist comes from whichever row of
        // the group SQLite picks.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id,"
                + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER)");
        // members joins each playlist entry to its song, so one query yields the song columns of a
        // playlist; inserts aimed at it are redirected to playlist_members.
        db.execSQL("CREATE VIEW members AS SELECT pm._id AS _id, pm.playlist_id AS playlist_id,"
                + " pm.audio_id AS audio_id, a.title, a.title_key, a.artist, a.album, a.album_id, a.duration,"
                + " a.track, a.year, a._data, a.is_music, a.mime_type FROM playlist_members pm"
                + " JOIN audio a ON a._id = pm.audio_id");
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
        return true;
    }

    private static String tableOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 2 && seg.get(1).equals("file")) {
            return "files";
        }
        switch (seg.get(2)) {
            case "media":
                return "audio";
            case "albums":
                return "albums";
            case "playlists":
                return seg.size() >= 5 ? "members" : "playlists";
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableOf(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // members is filtered to one playlist by the id in the fourth segment. Parsing it as a
        // long keeps anything but a number out of the SQL and throws NumberFormatException
        // instead.
        if (table.equals("members")) {
            builder.appendWhere("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
        }
        // No grouping or having; the builder ANDs the caller's selection with the playlist filter.
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        // The view can't take inserts, so the row goes to playlist_members with its playlist id
        // taken from the URI. This also changes the caller's ContentValues.
        if (table.equals("members")) {
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            table = "playlist_members";
        }
        // insertOrThrow raises SQLException on a bad row instead of returning -1, so a test with a
        // mistyped column fails right here.
        long id = db.insertOrThrow(table, null, values);
        // Observers registered on this URI are told of the change.
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's URI, e.g. .../audio/media/7 for id 7; addSong parses the id back out of
        // it.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(tableOf(uri), selection, selectionArgs);
        // Notifies even when nothing matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The art for id 21 is albumart/21.png under artFolder. parseId reads the URI's last
        // segment.
        File art = new File(artFolder, "albumart/" + ContentUris.parseId(uri) + ".png");
        // With a null folder the File above is still built as a relative path, so this null check
        // is what turns that case into FileNotFoundException.
        if (artFolder == null || !art.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Adds a music file (a real, empty file in folder) and returns its id. */
    public long addSong(File folder, String title, String artist, long artistId, String album, long albumId,
                        int track, long durationMs) throws Exception {
        // Every character outside A-Z, a-z and 0-9 becomes an underscore, so 99 Luftballons is
        // stored as 99_Luftballons.mp3. Titles that differ only in such characters map to the same
        // file.
        File file = new File(folder, title.replaceAll("[^A-Za-z0-9]", "_") + ".mp3");
        // The file exists but is empty, which is enough for code that checks the path on disk.
        file.createNewFile();
        ContentValues v = new ContentValues();
        v.put("title", title);
        // title_key is only the lower-cased title, using the default locale.
        v.put("title_key", title.toLowerCase());
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("track", track);
        v.put("duration", durationMs);
        v.put("_data", file.getAbsolutePath());
        // Seconds since the epoch, the unit MediaStore uses for date_added.
        v.put("date_added", System.currentTimeMillis() / 1000);
        // Going through the resolver rather than db reaches insert above, so the audio URI is
        // notified and the id comes back in the returned URI.
        Uri uri = getContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return ContentUris.parseId(uri);
    }
}
