/*
 * Holds the player's saved settings, which the properties table keeps as key/value text rows.
 * loadProperties walks every row and, going by its key, parses the value into the matching field
 * of one Properties object. saveProperty writes one key inside a transaction and inserts it if it
 * is absent. saveProperties, writeAll, savePlaylistIndex and updateProperty only update rows that
 * already exist. PropertyCursor does the parsing, with one getter per field, and all the getters
 * read the same value column.
 */
package jp.selvedex.mle.soundtune.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;

public final class Properties implements Identifiable
{
    private static final String LOG_TAG = "SoundTune[" + Properties.class.getSimpleName() + "]";

    /**
     * Filled from the db_version row; writeAll never writes it back.
     */
    public int         dbVersion                  = 0;
    /**
     * Set to the construction time; loadProperties replaces it only when a date_created row
     * exists, and writeAll does not store it.
     */
    public long        dateCreated                = System.currentTimeMillis();
    /**
     * writeAll stores the current time under date_modified, not this field.
     */
    public long        dateModified               = System.currentTimeMillis();
    public long        mediaLibraryLastModified   = 0;
    public int         mediaLibraryLastTotalCount = 0;
    public ToggleState shuffleMode                = ToggleState.OFF;
    public RepeatMode  repeatMode                 = RepeatMode.OFF;
    public int         playlistIndex              = 0;
    public int         playlistIndexShuffled      = 0;
    public int		   lastPlaybackTime			  = 0;

    @Override
    public long getId()
    {
        // Constant 0: there is a single settings record, so every instance has the same id.
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(200);
        try {
            sb.append("Property" + "{ \n")
              .append("dbVersion: ").append(dbVersion).append("\n")
              .append("dateDBCreated: ").append(dateCreated).append("\n")
              .append("dateDBModified: ").append(dateModified).append("\n")
              .append("mediaLibraryLastModified: ").append(mediaLibraryLastModified).append("\n")
              .append("mediaLibraryLastTotalCount: ").append(mediaLibraryLastTotalCount).append("\n")
              .append("shuffleMode: ").append(shuffleMode).append("\n")
              .append("repeatMode: ").append(repeatMode).append("\n")
              .append("playlistIndex: ").append(playlistIndex).append("\n")
              .append("playlistIndexShuffled: ").append(playlistIndexShuffled).append("\n")
              .append("lastPlaybackTime: ").append(lastPlaybackTime).append("\n")
              .append("} \n");
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * Each typed getter parses the current row's value column, so the caller must check getKey
     * first; for example, getDbVersion on a date_created row would parse the date. A non-numeric
     * value makes Integer.valueOf or Long.valueOf throw NumberFormatException.
     */
    public static final class PropertyCursor extends SQLiteCursor
    {
        public String getKey()
        {
            return getString(getColumnIndexOrThrow("key"));
        }

        public String getValue()
        {
            return getString(getColumnIndexOrThrow("value"));
        }

        public int getDbVersion()
        {
            return Integer.valueOf(getValue());
        }

        public long getDateCreated()
        {
            return Long.valueOf(getValue());
        }

        public long getDateModified()
        {
            return Long.valueOf(getValue());
        }

        public long getMediaLibraryLastModified()
        {
            return Long.valueOf(getValue());
        }

        public int getMediaLibraryLastTotalCount()
        {
            return Integer.valueOf(getValue());
        }

        public ToggleState getShuffleMode()
        {
            // Example: a shuffle_mode row whose value is "1" gives ToggleState.fromValue(1).
            return ToggleState.fromValue(Integer.valueOf(getValue()));
        }

        public RepeatMode getRepeatMode()
        {
            return RepeatMode.fromValue(Integer.valueOf(getValue()));
        }

        public int getPlaylistIndex()
        {
            return Integer.valueOf(getValue());
        }


        public int getPlaylistIndexShuffled()
        {
            return Integer.valueOf(getValue());
        }

        public int getLastPlaybackTime()
        {
            return Integer.valueOf(getValue());
        }

        public PropertyCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
        {
            super(driver, editTable, query);
        }

        public static class PropertyCursorFactory implements SQLiteDatabase.CursorFactory
        {
            @Override
            public PropertyCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
            {
                return new PropertyCursor(driver, editTable, query);
            }

        }
    }

    public static Properties loadProperties(SoundTuneDbHelper dbHelper)
    {
        // Stays null when dbHelper is null or the table has no rows, so callers must handle null.
        Properties result = null;

        if (dbHelper != null) {
            final SQLiteDatabase database = dbHelper.getReadableDatabase();

            // The factory makes rawQueryWithFactory build a PropertyCursor, which is why this cast
            // holds.
            final PropertyCursor cursor = (PropertyCursor) database.rawQueryWithFactory(
                          new PropertyCursor.PropertyCursorFactory(), "SELECT * FROM properties ", null, null
            );

            Properties tempProperty;
            if (cursor.moveToFirst()) {

                // A field with no matching row keeps its default; for example, repeatMode stays
                // RepeatMode.OFF.
                tempProperty = new Properties();
                do {
                    String key = cursor.getKey();
                    // Rows with unknown keys fall to default and are ignored; if a key occurs
                    // twice, the later row overwrites the earlier value.
                    switch (key) {
                        case "date_created":
                            tempProperty.dateCreated = cursor.getDateCreated();
                            break;
                        case "date_modified":
                            tempProperty.dateModified = cursor.getDateModified();
                            break;
                        case "db_version":
                            tempProperty.dbVersion = cursor.getDbVersion();
                            break;
                        case "media_library_last_modified":
                            tempProperty.mediaLibraryLastModified = cursor.getMediaLibraryLastModified();
                            break;
                        case "media_library_last_total_count":
                            tempProperty.mediaLibraryLastTotalCount = cursor.getMediaLibraryLastTotalCount();
                            break;
                        case "playlist_index":
                            tempProperty.playlistIndex = cursor.getPlaylistIndex();
                            break;
                        case "playlist_index_shuffled":
                            tempProperty.playlistIndexShuffled = cursor.getPlaylistIndexShuffled();
                            break;
                        case "repeat_mode":
                            tempProperty.repeatMode = cursor.getRepeatMode();
                            break;
                        case "shuffle_mode":
                            tempProperty.shuffleMode = cursor.getShuffleMode();
                            break;
                        case "last_playback_time":
                            tempProperty.lastPlaybackTime = cursor.getLastPlaybackTime();
                            break;
                        default:
                            break;
                    }
                } while (cursor.moveToNext());
                result = tempProperty;
            }

            // Closed only after the loop has read every row into tempProperty.
            cursor.close();
        }
        return result;
    }

    public static void saveProperty(final SoundTuneDbHelper dbHelper, final String key, final String value)
    {
        // prepare returns null, so no statements are compiled ahead of time and all the work
        // happens in execute.
        jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.runInTransaction(dbHelper, new jp.selvedex.mle.soundtune.playlist.sqlite.TransactionTask() {
            @Override
            public List<SQLiteStatement> prepare(SQLiteDatabase database)
            {
                return null;
            }

            @Override
            public void execute(List<SQLiteStatement> preparedStatements, SQLiteDatabase database)
            {
                SQLiteStatement statement;
                String sql;
                // The existence check goes through dbHelper rather than the database argument; it
                // picks UPDATE for a key that exists and INSERT for a new one.
                if (jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.exists(dbHelper, "key", key, "properties")) {
                    sql = "UPDATE properties SET value=? WHERE key=? ;";
                } else {
                    sql = "INSERT INTO properties('key',value) VALUES (?,?);";
                    statement = database.compileStatement(sql);
                    // INSERT binds key then value, the reverse of the UPDATE below, to match the
                    // order of its placeholders.
                    statement.bindString(1, key);
                    statement.bindString(2, value);
                    statement.executeInsert();
                    return;
                }
                // The arguments follow the placeholders: value for SET value=?, then key for WHERE
                // key=?.
                database.execSQL(sql, new Object[]{value, key});
            }

            @Override
            public void onError(Exception e, SQLiteDatabase database) {}
        });
    }

    public static void saveProperties(final Properties properties, SoundTuneDbHelper dbHelper)
    {
        jp.selvedex.mle.soundtune.playlist.sqlite.DbQueries.runInTransaction(dbHelper, new jp.selvedex.mle.soundtune.playlist.sqlite.TransactionTask() {
            @Override
            public List<SQLiteStatement> prepare(SQLiteDatabase database)
            {
                return null;
            }

            @Override
            public void execute(List<SQLiteStatement> preparedStatements, SQLiteDatabase database)
            {
                // Every key is written inside the one transaction that DbQueries.runInTransaction
                // opens.
                Properties.writeAll(properties, database);
            }

            @Override
            public void onError(Exception e, SQLiteDatabase database) {}
        });
    }

    /**
     * Writes only playlist_index; the caller supplies the database and any transaction.
     */
    public static void savePlaylistIndex(Properties properties, SQLiteDatabase database)
    {
        updateProperty(database, "playlist_index", String.valueOf(properties.playlistIndex));
    }
    public static void writeAll(Properties properties, SQLiteDatabase database)
    {
		// date_modified takes the current time, not properties.dateModified; db_version and
		// date_created are not written.
		updateProperty(database, "date_modified", String.valueOf(System.currentTimeMillis()));
		updateProperty(database, "media_library_last_modified", String.valueOf(properties.mediaLibraryLastModified));
		updateProperty(database, "media_library_last_total_count", String.valueOf(properties.mediaLibraryLastTotalCount));
		// Enums are stored as the number from getValue(), which the PropertyCursor getters turn
		// back through fromValue.
		updateProperty(database, "shuffle_mode", String.valueOf(properties.shuffleMode.getValue()));
		updateProperty(database, "repeat_mode", String.valueOf(properties.repeatMode.getValue()));
		updateProperty(database, "playlist_index", String.valueOf(properties.playlistIndex));
		updateProperty(database, "playlist_index_shuffled", String.valueOf(properties.playlistIndexShuffled));
		updateProperty(database, "last_playback_time", String.valueOf(properties.lastPlaybackTime));
    }

    public static void updateProperty(SQLiteDatabase database, String key, String value)
    {
        // An UPDATE on a missing key changes zero rows and adds nothing; of the save paths, only
        // saveProperty inserts new keys.
        String sql = "UPDATE properties SET value=? WHERE key=? ;";
        database.execSQL(sql, new Object[]{value, key});
    }

}
