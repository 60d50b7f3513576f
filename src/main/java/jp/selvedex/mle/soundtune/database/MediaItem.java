/*
 * Maps rows of the medias table to MediaItem objects and runs the reads and deletes on that table.
 * Each read builds its SELECT text. It then hands that text, a MediaCursorFactory and a row mapper
 * to DbQueries, which returns either an ordered list or a LongSparseArray. The mapper copies _id,
 * music_id and last_modified_date into a fresh MediaItem. The deletes take an already open
 * SQLiteDatabase instead of the helper, so the caller chooses the transaction they run in.
 */
package jp.selvedex.mle.soundtune.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.LongSparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper;

public final class MediaItem implements Identifiable
{
    private static final String LOG_TAG = "SoundTune[" + MediaItem.class.getSimpleName() + "]";

    /**
     * Row _id, kept at -1 for an item not filled from the database; getId returns this value.
     */
    public long     persistentId         = -1;
    /**
     * Value of the music_id column, -1 until set.
     */
    public int      libMusicId           = -1;
    /**
     * Value of last_modified_date; loadAll sorts on this column.
     */
    public long     lastModifiedMillis   = -1;
    /**
     * Starts as null, and none of the queries in this class fill it.
     */
    public @Nullable
    Set<Long> ids = null;

    @Override
    public long getId()
    {
        return persistentId;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(100);
        // Any exception while appending is swallowed, so the text built up to that point is
        // returned.
        try {
            sb.append("Media" + "{")
              .append("PersistentID: ").append(persistentId).append(" ")
              .append("LibMusicID: ").append(libMusicId).append(" ")
              .append("lastModifiedDateMillis: ").append(lastModifiedMillis)
              .append("} \n");
        } catch (Exception ignored) {}
        return sb.toString();
    }



    public static ArrayList<MediaItem> loadAll(SoundTuneDbHelper dbHelper)
    {
        // Returns at most 10000 rows, oldest last_modified_date first; rows beyond that cap are
        // not returned.
        String sql = "SELECT _id, music_id, last_modified_date FROM medias ORDER BY last_modified_date ASC LIMIT 10000";

        return queryMediaList(sql, dbHelper);
    }



    public static LongSparseArray<MediaItem> findByIds(List<Long> ids, SoundTuneDbHelper dbHelper)
    {
        String sql = "SELECT _id, music_id, last_modified_date FROM medias AS m WHERE m._id IN (%s) LIMIT 10000";
        // The text from DbQueries.join(ids) is placed as is inside IN (...), so the ids become
        // part of the SQL text rather than bound parameters.
        sql = String.format(Locale.ENGLISH, sql, jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.join(ids));

        return queryMediaMap(sql, dbHelper);
    }

    public static LongSparseArray<MediaItem> findByMusicIds(List<Integer> ids, SoundTuneDbHelper dbHelper)
    {
        // Matches on the music_id column instead of _id, with the same 10000-row cap.
        String sql = "SELECT _id, music_id, last_modified_date FROM medias AS m WHERE m.music_id IN (%s) LIMIT 10000";
        sql = String.format(Locale.ENGLISH, sql, jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.join(ids));

        return queryMediaMap(sql, dbHelper);
    }

    /**
     * Shared by both find methods; DbQueries.queryById builds the sparse array from the items the
     * mapper returns.
     */
    private static LongSparseArray<MediaItem> queryMediaMap(String sql, SoundTuneDbHelper dbHelper)
    {
        return jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.queryById(dbHelper, sql, new MediaCursor.MediaCursorFactory(), new jp.selvedex.mle.soundtune.playlist.sqlite.CursorMapper<MediaItem, MediaCursor>() {
            @Override
            public MediaItem map(MediaCursor cursor)
            {
                // One new MediaItem per row; ids is left null.
                MediaItem mediaItem = new MediaItem();
                mediaItem.persistentId = cursor.getId();
                mediaItem.libMusicId = cursor.getMusicId();
                mediaItem.lastModifiedMillis = cursor.getLastModifiedDate();

                return mediaItem;
            }
        });
    }

    /**
     * Used by loadAll; the list keeps the row order given by the ORDER BY in the SQL.
     */
    private static ArrayList<MediaItem> queryMediaList(String sql, SoundTuneDbHelper dbHelper)
    {
        return jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.queryList(dbHelper, sql, new MediaCursor.MediaCursorFactory(), new jp.selvedex.mle.soundtune.playlist.sqlite.CursorMapper<MediaItem, MediaCursor>() {
            @Override
            public MediaItem map(MediaCursor cursor)
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.persistentId = cursor.getId();
                mediaItem.libMusicId = cursor.getMusicId();
                mediaItem.lastModifiedMillis = cursor.getLastModifiedDate();

                return mediaItem;
            }
        });
    }

    /**
     * Runs on the caller's database with no transaction of its own and removes only medias rows;
     * playlist_medias rows that point at them are left in place.
     */
    public static void deleteByIds(List<Long> ids, SQLiteDatabase database)
    {
        String sql = "DELETE FROM medias WHERE _id IN (%s);";
        sql = String.format(Locale.ENGLISH, sql, jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.join(ids));

        database.execSQL(sql);
    }

    /**
     * Same as deleteByIds but matches the music_id column.
     */
    public static void deleteByMusicIds(List<Integer> ids, SQLiteDatabase database)
    {
        String sql = "DELETE FROM medias WHERE music_id IN (%s);";
        sql = String.format(Locale.ENGLISH, sql, jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.join(ids));

        database.execSQL(sql);
    }

    /**
     * Each getter looks its column up by name, so any SQL used with this cursor must select _id,
     * music_id and last_modified_date, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static final class MediaCursor extends SQLiteCursor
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

        public MediaCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
        {
            super(driver, editTable, query);
        }

        /**
         * Passed to DbQueries so that the cursor handed to the CursorMapper is a MediaCursor
         * rather than a plain SQLiteCursor.
         */
        public static class MediaCursorFactory implements SQLiteDatabase.CursorFactory
        {
            @Override
            public MediaCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
            {
                return new MediaCursor(driver, editTable, query);
            }
        }

    }


}
