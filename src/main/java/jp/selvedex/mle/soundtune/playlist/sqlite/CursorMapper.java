/*
 * Turns the cursor's current row into one object for the query helpers.
 */
package jp.selvedex.mle.soundtune.playlist.sqlite;

import android.database.Cursor;

public interface CursorMapper<T, C extends Cursor> {
  T map(C cursor);
}
