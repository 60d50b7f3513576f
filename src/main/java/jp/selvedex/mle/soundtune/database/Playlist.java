/*
 * Models the stored playlists, an ordered one and a shuffled one, each keyed by the numeric value
 * of its ToggleState. loadAll reads up to two ids from the playlists table and turns each back
 * into a ToggleState. For each playlist it then joins playlist_medias with medias to fill the
 * songs in sort_order. createDefaults builds the same pair in memory. recreateTables drops and
 * rebuilds both tables.
 */
package jp.selvedex.mle.soundtune.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper;
import jp.selvedex.mle.soundtune.model.ToggleState;

public final class Playlist implements Identifiable
{
    private static final String LOG_TAG = "SoundTune[" + Playlist.class.getSimpleName() + "]";

    /**
     * Also acts as the playlist's key: getId returns its value, and loadAll uses it as
     * playlist_id.
     */
    public ToggleState   shuffleMode = ToggleState.OFF;
    /**
     * When filled by loadAll, the list follows playlist_medias.sort_order.
     */
    public List<MediaItem> songs       = new ArrayList<>();
    public static ArrayList<Playlist> createDefaults()
    {
        // The ordered playlist comes first and the shuffled one second; both start with an empty
        // song list.
        final ArrayList<Playlist> playlists = new ArrayList<>(2);

        final Playlist orderedPlaylist = new Playlist();
        orderedPlaylist.shuffleMode = ToggleState.OFF;

        final Playlist shuffledPlaylist = new Playlist();
        shuffledPlaylist.shuffleMode = ToggleState.ON;

        playlists.add(orderedPlaylist);
        playlists.add(shuffledPlaylist);

        return playlists;
    }

    // A playlist is identified by its shuffle mode
    @Override
    public long getId()
    {
        // The same number is stored as playlists._id and as playlist_medias.playlist_id, which
        // lets PlaylistCursor.getMode turn _id back into a ToggleState.
        return shuffleMode.getValue();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(50);
        try {
            sb.append("Playlist" + "{")
              .append("ShuffleMode: ").append(shuffleMode).append(" ")
              .append("Songs Count: ").append(songs.size())
              .append("} \n");
        } catch (Exception ignored) {}
        return sb.toString();
    }

    public static ArrayList<Playlist> loadAll(SoundTuneDbHelper dbHelper)
    {
        // Reads at most two playlist ids in ascending order; the null check below covers a null
        // result from queryListOrDefault.
        final ArrayList<Playlist> playlists = jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.queryListOrDefault(dbHelper,
                                                                           "SELECT _id FROM playlists ORDER BY _id ASC LIMIT 2",
                                                                           new Playlist.PlaylistCursor.PlaylistCursorFactory(),
                                                                           new jp.selvedex.mle.soundtune.playlist.sqlite.CursorMapper<Playlist, PlaylistCursor>() {
            @Override
            public Playlist map(PlaylistCursor cursor)
            {
                final Playlist playlist = new Playlist();
                playlist.shuffleMode = cursor.getMode();
                return playlist;
            }
        });

        if (playlists != null) {
            for (Playlist playlist : playlists) {
                // Joins playlist_medias to medias on media_id and keeps only this playlist's rows;
                // a playlist_medias row whose media is missing from medias drops out of the join.
                String sql = "SELECT m._id AS _id, m.music_id AS music_id, last_modified_date FROM playlist_medias AS pm, medias AS m "
                        + "WHERE pm.media_id=m._id AND pm.playlist_id=%d ORDER BY pm.sort_order ASC LIMIT 10000";
                // Locale.ENGLISH keeps %d as ASCII digits, so playlist_id=1 is always written with
                // Latin numerals whatever the device locale.
                sql = String.format(Locale.ENGLISH, sql, playlist.shuffleMode.getValue());

                final ArrayList<MediaItem> songs = jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.queryList(dbHelper, sql, new PlaylistMediaCursor.PlaylistMediaCursorFactory(), new jp.selvedex.mle.soundtune.playlist.sqlite.CursorMapper<MediaItem, PlaylistMediaCursor>() {
                    @Override
                    public MediaItem map(PlaylistMediaCursor cursor)
                    {
                        final MediaItem mediaItem = new MediaItem();
                        mediaItem.persistentId = cursor.getId();
                        mediaItem.libMusicId = cursor.getMusicId();
                        mediaItem.lastModifiedMillis = cursor.getLastModifiedDate();

                        return mediaItem;
                    }
                });

                // A null result still leaves songs as an empty list, so toString and other callers
                // can call size() safely.
                if (songs != null) {
                    playlist.songs = songs;
                } else {
                    playlist.songs = new ArrayList<>();
                }
            }
        }
        return playlists;
    }

    /**
     * Reads playlists._id and hands it to ToggleState.fromValue to get the shuffle mode.
     */
    public static final class PlaylistCursor extends SQLiteCursor
    {
        public ToggleState getMode()
        {
            return ToggleState.fromValue(getInt(getColumnIndexOrThrow("_id")));
        }

        public PlaylistCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
        {
            super(driver, editTable, query);
        }

        public static class PlaylistCursorFactory implements SQLiteDatabase.CursorFactory
        {
            @Override
            public PlaylistCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
            {
                return new PlaylistCursor(driver, editTable, query);
            }
        }
    }

    /**
     * Same column getters as MediaItem.MediaCursor, for the joined query whose aliases _id and
     * music_id match the names these getters look up.
     */
    public static final class PlaylistMediaCursor extends SQLiteCursor
    {
        public long getId()
        {
            return getLong(getColumnIndexOrThrow("_id"));
        }

        public int getMusicId()
        {
            return getInt(getColumnIndexOrThrow("music_id"));
        }

        public long getLastModifiedDate()
        {
            return getLong(getColumnIndexOrThrow("last_modified_date"));
        }

        public PlaylistMediaCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
        {
            super(driver, editTable, query);
        }

        public static class PlaylistMediaCursorFactory implements SQLiteDatabase.CursorFactory
        {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                                    String editTable, SQLiteQuery query)
            {
                return new PlaylistMediaCursor(driver, editTable, query);
            }
        }

    }

    /**
     * Dropping before creating means every stored playlist row is lost; CREATE ... IF NOT EXISTS
     * then always builds fresh, empty tables.
     */
    public static void recreateTables(SQLiteDatabase database)
    {
        // UNIQUE(playlist_id,media_id,sort_order) ON CONFLICT REPLACE makes an insert that repeats
        // all three values replace the old row instead of failing; the same media can still appear
        // twice in one playlist at different sort_order values.
        String[] sql = {
                "DROP TABLE IF EXISTS playlists;",
                "DROP TABLE IF EXISTS playlist_medias;",

                "CREATE TABLE IF NOT EXISTS playlists (_id INTEGER(1) PRIMARY KEY NOT NULL DEFAULT(0) );",

                "CREATE TABLE IF NOT EXISTS playlist_medias (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , playlist_id INTEGER(1) NOT NULL DEFAULT(-1), media_id INTEGER(8) NOT NULL DEFAULT(-1), sort_order INTEGER(2) NOT NULL DEFAULT(0), UNIQUE(playlist_id,media_id,sort_order) ON CONFLICT REPLACE);",
        };
        for (String s: sql) {
            // Blank entries are skipped so execSQL is never handed an empty statement.
            if (s.trim().length() > 0) {
                database.execSQL(s);
            }
        }
    }

}
