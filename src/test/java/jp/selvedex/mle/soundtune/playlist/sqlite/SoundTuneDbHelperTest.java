/*
 * Opens queue.db through SoundTuneDbHelper at version 2 and checks the default properties. It then
 * writes a media row and a playlist index, and reopens the same file at version 1 to check that
 * the downgrade empties medias and resets the properties.
 */
package jp.selvedex.mle.soundtune.playlist.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The play queue's database: its schema and defaults, and the rebuild on a downgrade. */
@RunWith(RobolectricTestRunner.class)
public class SoundTuneDbHelperTest {

    /**
     * Expects the key to exist: an absent key leaves the cursor with no row, and getString on it
     * throws.
     */
    private static String property(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT value FROM properties WHERE key = ?", new String[]{key})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        // The table name is joined into the SQL, and only literal names are passed to it.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void createsTheQueueWithPlaybackModesOffAndRebuildsItOnDowngrade() {
        SoundTuneDbHelper helper = new SoundTuneDbHelper(RuntimeEnvironment.getApplication(), "queue.db", 2);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals("0", property(db, "shuffle_mode"));
        assertEquals("0", property(db, "repeat_mode"));
        assertEquals("0", property(db, "playlist_index"));
        ContentValues media = new ContentValues();
        media.put("_id", 7);
        media.put("music_id", 3);
        db.insert("medias", null, media);
        db.execSQL("UPDATE properties SET value = '5' WHERE key = 'playlist_index'");
        // Closing first lets the version-1 helper open the file itself, which is when its
        // downgrade runs.
        helper.close();

        SQLiteDatabase downgraded = new SoundTuneDbHelper(RuntimeEnvironment.getApplication(), "queue.db", 1)
                .getWritableDatabase();
        // The row inserted with _id 7 is gone, and the index written as '5' is back to '0'.
        assertEquals(0, count(downgraded, "medias"));
        assertEquals("0", property(downgraded, "playlist_index"));
        // Ten rows after the rebuild: the full default set, more than the three keys checked
        // above.
        assertEquals(10, count(downgraded, "properties"));
    }
}
