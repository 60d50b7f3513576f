/*
 * Wraps an artist cursor and reads the artist name, artist id and album id from the current row.
 * The name uses the Artists column while both ids use Media columns.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class ArtistCursor extends CursorWrapper {
    ArtistCursor(Cursor cursor) {
        super(cursor);
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
    }

    public long getArtistId() {
        // The query behind this cursor must select ARTIST_ID, or getColumnIndexOrThrow throws.
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
    }

    public long getAlbumId() {
        // Needs ALBUM_ID in the projection as well.
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
    }
}
