/*
 * Static helpers that run raw SQL through a SoundTuneDbHelper and turn each cursor row into an
 * object through a CursorMapper. Rows are collected into a list, or into a LongSparseArray keyed
 * by getId. queryLong and exists read a single number. runInTransaction drives a TransactionTask
 * through prepare, execute and, on failure, onError.
 */
package jp.selvedex.mle.soundtune.playlist.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.LongSparseArray;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.database.Identifiable;
import jp.selvedex.mle.soundtune.database.Playlist;

public final class DbQueries {

  private static final Normalizer.Form normalizeForm = Normalizer.Form.NFKC;
  private static String separator = ",";
  private static Pattern numberPattern = Pattern.compile("\\d+");

  /**
   * Joins the numbers with the separator
   */
  public static <T extends Number> String join(List<T> array) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    // Items are appended by their string form. For example, [3, 7, 12] gives "3,7,12", and an
    // empty list gives an empty string.
    for (Object item : array) {
      if (first) {
        first = false;
      } else {
        sb.append(separator);
      }
      sb.append(item);
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  public static <T extends Identifiable, C extends Cursor> LongSparseArray<T> queryById(
      SoundTuneDbHelper db, String query, SQLiteDatabase.CursorFactory cursorFactory,
      CursorMapper<T, C> mapper) {
    // Stays null when no row matches, so callers get null for no rows as well as for a null
    // helper, never an empty array.
    LongSparseArray<T> result = null;
    T item = null;
    if (db == null) {
      return null;
    }
    SQLiteDatabase rdb = db.getReadableDatabase();
    Cursor c = rdb.rawQueryWithFactory(cursorFactory, query, null, null);
    if (c.moveToFirst()) {
      do {
        // Unchecked cast: cursorFactory is relied on to produce cursors of type C.
        item = mapper.map((C) c);
        if (result == null) {
          // Sized from the row count once the first row has been mapped.
          result = new LongSparseArray<>(c.getCount());
        }
        // append is quickest when ids arrive in ascending order; ids out of order still land in
        // the right place.
        result.append(item.getId(), item);
      } while (c.moveToNext());
    }
    c.close();
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T, C extends Cursor> ArrayList<T> queryList(
      SoundTuneDbHelper db, String query, SQLiteDatabase.CursorFactory cursorFactory,
      CursorMapper<T, C> mapper) {
    // Null for both a null helper and a query with no rows.
    ArrayList<T> result = null;
    T item = null;
    if (db == null) {
      return null;
    }
    SQLiteDatabase rdb = db.getReadableDatabase();
    Cursor c = rdb.rawQueryWithFactory(cursorFactory, query, null, null);
    if (c.moveToFirst()) {
      do {
        item = mapper.map((C) c);
        if (result == null) {
          result = new ArrayList<>(c.getCount());
        }
        result.add(item);
      } while (c.moveToNext());
    }
    c.close();
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T, C extends Cursor> ArrayList<T> queryListOrDefault(
      SoundTuneDbHelper db,
      String query,
      SQLiteDatabase.CursorFactory cursorFactory,
      CursorMapper<T, C> mapper
  ) {
    ArrayList<T> result = null;
    T item;
    if (db == null) {
      return null;
    }
    SQLiteDatabase rdb = db.getReadableDatabase();
    Cursor c = rdb.rawQueryWithFactory(cursorFactory, query, null, null);
    if (c.moveToFirst()) {
      do {
        item = mapper.map((C) c);
        if (result == null) {
          result = new ArrayList<>(c.getCount());
        }
        result.add(item);
      } while (c.moveToNext());
    } else {
        // Create two default playlists, one for each shuffle mode value 0 and 1
      result = new ArrayList<>(2);
      for (int i = 0; i < 2; i++) {
        Playlist playlist = new Playlist();
        playlist.shuffleMode = ToggleState.fromValue(i);
        // Unchecked: T is erased, so this cast is not checked here. Callers must ask for a
        // Playlist-compatible T, or the failure appears only when they read the list.
        result.add((T) playlist);
      }
    }
    c.close();
    return result;
  }

  public static long queryLong(SQLiteDatabase db, String sql, String[] selectionArgs) {
    // -1 stands for a null sql, no row, or any exception swallowed by the empty catch. A real -1
    // in the data looks the same.
    long result = -1;
    if (sql == null) {
      return result;
    }
    Cursor cursor = null;
    try {
      cursor = db.rawQuery(sql, selectionArgs);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          result = cursor.getLong(0);
        }
      }
    } catch (Exception ignored) {

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Data presence check
   */
  public static boolean exists(SoundTuneDbHelper db, String tblField, String value, String tblName) {
    // Table and field names are formatted into the SQL text, while value is bound as an argument.
    // For example, tblName playlists and tblField _id give SELECT COUNT(*) FROM playlists WHERE
    // _id=?;
    String sql = String.format(
        Locale.ENGLISH,
        "SELECT COUNT(*) FROM %s WHERE %s=?;", tblName, tblField);
    SQLiteDatabase handle = db.getReadableDatabase();
    long count = queryLong(handle, sql, new String[]{value});
    // A failed query yields -1 and therefore false.
    return count > 0;
  }
  
  public static void runInTransaction(SoundTuneDbHelper db, TransactionTask task) {
    if (db == null) {
      return;
    }
    SQLiteDatabase handle = db.getWritableDatabase();
    // prepare runs before the transaction starts and outside the try, so its exceptions reach the
    // caller.
    List<SQLiteStatement> s = task.prepare(handle);
    handle.beginTransaction();
    try {
      task.execute(s, handle);
      handle.setTransactionSuccessful();
    } catch (Exception e) {
      // onError runs while the transaction is still open. Without setTransactionSuccessful,
      // endTransaction then rolls back whatever execute wrote.
      task.onError(e, handle);
    } finally {
      handle.endTransaction();
    }
  }
}
