/*
 * Wraps a MediaStore song cursor and reads the title, artist and album id from the row the cursor
 * is on.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class SongCursor extends CursorWrapper {
    /**
     * Package-private, so only code in this package creates it.
     */
    SongCursor(Cursor cursor) {
        super(cursor);
    }

    public String getTitle() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
    }

    public long getAlbumId() {
        // The album id read here must be selected by the query, or this throws
        // IllegalArgumentException.
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
    }
}
