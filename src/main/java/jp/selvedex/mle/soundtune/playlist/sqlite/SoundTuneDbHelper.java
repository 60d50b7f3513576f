/*
 * Creates the playlist database schema and seeds the properties table with its keys and starting
 * values. The schema has properties, playlists, playlist_medias and medias, with an index on
 * music_id. onCreate builds the tables once, onDowngrade drops and rebuilds them and loses all
 * data, and onUpgrade only logs. Both creation paths go through createTables. It runs every
 * statement and every property write in one transaction, so a failure leaves none of them applied.
 */
package jp.selvedex.mle.soundtune.playlist.sqlite;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.playlist.Logger2;

/**
 * Open helper of the playlist database<br>
 *
 */
public final class SoundTuneDbHelper extends SQLiteOpenHelper {

    private final static String tag = "Sound Tune["+ SoundTuneDbHelper.class.getSimpleName() + "]";

    public SoundTuneDbHelper(@Nullable Context context,
                             @Nullable String name, int version) {
        // No cursor factory is passed, so queries return the platform's default cursors.
        super(context, name, null, version);
    }

    private void createTables(SQLiteDatabase db, boolean dropExisted) {
        // Statements end with semicolons because they are later split on ';' and run one by one,
        // so no statement may hold a semicolon inside a literal. ON CONFLICT REPLACE means an
        // insert that repeats a playlist_id, media_id and sort_order triple removes the old row
        // first.
        String text =
                "CREATE TABLE IF NOT EXISTS properties (key TEXT PRIMARY KEY NOT NULL, value TEXT DEFAULT '0' );\n" +
                        "CREATE TABLE IF NOT EXISTS playlists (_id INTEGER(1) PRIMARY KEY NOT NULL DEFAULT(0) );\n" +
                        "CREATE TABLE IF NOT EXISTS playlist_medias (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , playlist_id INTEGER(1) NOT NULL DEFAULT(-1), media_id INTEGER(8) NOT NULL DEFAULT(-1), sort_order INTEGER(2) NOT NULL DEFAULT(0), UNIQUE(playlist_id,media_id,sort_order) ON CONFLICT REPLACE);\n" +
                        "CREATE TABLE IF NOT EXISTS medias (_id INTEGER(8) PRIMARY KEY NOT NULL DEFAULT(-1), last_modified_date INTEGER(8) NOT NULL DEFAULT(-1), music_id INTEGER(4) NOT NULL DEFAULT(-1) );\n" +
                        "CREATE INDEX IF NOT EXISTS index_media_music_id ON medias (music_id COLLATE BINARY ASC);";
        // The drop path removes the old tables before recreating them. Plain concatenation is
        // enough because every statement ends with its own semicolon.
        if(dropExisted) {
            String[] statements = {
                    "DROP TABLE IF EXISTS properties;",
                    "DROP TABLE IF EXISTS playlists;",
                    "DROP TABLE IF EXISTS playlist_medias;",
                    "DROP TABLE IF EXISTS medias;",
                    "DROP TABLE IF EXISTS index_media_music_id;",
                    "CREATE TABLE IF NOT EXISTS properties (key TEXT PRIMARY KEY NOT NULL, value TEXT DEFAULT '0' );",
                    "CREATE TABLE IF NOT EXISTS playlists (_id INTEGER(1) PRIMARY KEY NOT NULL DEFAULT(0) );",
                    "CREATE TABLE IF NOT EXISTS playlist_medias (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , playlist_id INTEGER(1) NOT NULL DEFAULT(-1), media_id INTEGER(8) NOT NULL DEFAULT(-1), sort_order INTEGER(2) NOT NULL DEFAULT(0), UNIQUE(playlist_id,media_id,sort_order) ON CONFLICT REPLACE);",
                    "CREATE TABLE IF NOT EXISTS medias (_id INTEGER(8) PRIMARY KEY NOT NULL DEFAULT(-1), last_modified_date INTEGER(8) NOT NULL DEFAULT(-1), music_id INTEGER(4) NOT NULL DEFAULT(-1) );",
                    "CREATE INDEX IF NOT EXISTS index_media_music_id ON medias (music_id COLLATE BINARY ASC);"
            };
            text = "";
            for (String s : statements) {
                text += s;
            }
        }

        // SQLiteOpenHelper already wraps onCreate and onDowngrade in a transaction. This one nests
        // inside it, so its outcome joins that of the version change.
        db.beginTransaction();

        try {
            // execSQL runs one statement per call, hence the split; blank pieces are skipped.
            String[] statements = text.split("\\;");
            for (String s : statements) {
                if (s.trim().length() > 0) {
                    db.execSQL(s);
                }
            }

            // Insert default
            // default property
            insertDefaultProperties(db);

            // date_created and date_modified share the same millisecond timestamp.
            long now = System.currentTimeMillis();
            updateProperty(db, "date_created", String.valueOf(now));
            updateProperty(db, "date_modified", String.valueOf(now));
            updateProperty(db, "shuffle_mode", String.valueOf(ToggleState.OFF.getValue()));
            updateProperty(db, "repeat_mode", String.valueOf(RepeatMode.OFF.getValue()));
            updateProperty(db, "playlist_index", String.valueOf(0));
            updateProperty(db, "playlist_index_shuffled", String.valueOf(0));
            updateProperty(db, "last_playback_time", String.valueOf(0));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db, false);
    }

    @Override
    public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // Wipe all tables and re-create them
        if (oldVersion > newVersion) {
            try {
                Logger2.logDebug(tag, "onDowngrade newVersion:"+newVersion+
                        " oldVersion:"+oldVersion);
                createTables(db, true);
            } catch (SQLException e) {
                Logger2.logError(tag, "onDowngrade : " + e.toString());
                // Rethrown after logging, so opening the database fails instead of going on with a
                // partly rebuilt schema.
                throw e;
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema is left as it is on upgrade; only the two version numbers are logged.
        Logger2.logDebug(tag, "onUpgrade newVersion:"+newVersion+
                " oldVersion:"+oldVersion);
    }

    private void insertDefaultProperties(SQLiteDatabase db) {
        // A plain INSERT on the primary-key column fails on a duplicate key, so this relies on a
        // properties table that is new or was just dropped.
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "db_version"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "date_created"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "date_modified"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "media_library_last_modified"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "media_library_last_total_count"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "shuffle_mode"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "repeat_mode"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "playlist_index"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "playlist_index_shuffled"));
        db.execSQL(String.format(Locale.ENGLISH,"INSERT INTO properties (key) VALUES ('%s');", "last_playback_time"));
    }

    private void updateProperty(SQLiteDatabase db, String key, String value) {
        // Precondition: key and value must not contain a single quote, since both are formatted
        // between quotes. The callers here pass fixed keys and numeric strings.
        String sql = String.format(Locale.ENGLISH,"UPDATE properties SET value='%s' WHERE key='%s' ;", value, key);
        db.execSQL(sql);
    }
}
