/*
 * Wraps a song cursor for list items and reads the title, artist and album id from the current
 * row, each by MediaStore column name.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class SongItemCursor extends CursorWrapper {
    /**
     * Package-private, so only the library package builds it.
     */
    SongItemCursor(Cursor cursor) {
        super(cursor);
    }

    public String getTitle() {
        // Throws IllegalArgumentException if the projection lacks this column.
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
    }

    public long getAlbumId() {
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
    }
}
