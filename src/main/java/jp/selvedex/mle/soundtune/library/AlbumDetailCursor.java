/*
 * Wraps an album cursor for the detail view and reads the album, artist and id of whichever row
 * the cursor currently points at.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class AlbumDetailCursor extends CursorWrapper {
    /**
     * Package-private, so only the library package creates it.
     */
    AlbumDetailCursor(Cursor cursor) {
        super(cursor);
    }

    public String getAlbum() {
        // Throws IllegalArgumentException if the underlying query did not select this column.
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
    }

    public long getId() {
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
    }
}
