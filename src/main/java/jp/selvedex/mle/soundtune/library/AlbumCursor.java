/*
 * Wraps a MediaStore album cursor and reads the album name, artist and id from the current row.
 * Callers move the cursor first, then call the getters.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class AlbumCursor extends CursorWrapper {
    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    AlbumCursor(Cursor cursor) {
        super(cursor);
    }

    public String getAlbum() {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query's projection lacks
        // the column.
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
    }

    public long getId() {
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
    }
}
