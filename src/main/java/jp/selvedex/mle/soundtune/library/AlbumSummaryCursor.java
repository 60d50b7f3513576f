/*
 * Wraps an album cursor for summary rows, reading the album name, artist and song count from the
 * row the cursor is on.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class AlbumSummaryCursor extends CursorWrapper {
    /**
     * Package-private, so only the library package builds it.
     */
    AlbumSummaryCursor(Cursor cursor) {
        super(cursor);
    }

    public String getAlbum() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
    }

    public long getSongCount() {
        // The count comes from the NUMBER_OF_SONGS column, which the query must include or this
        // throws IllegalArgumentException.
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
    }
}
