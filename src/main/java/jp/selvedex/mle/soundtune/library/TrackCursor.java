/*
 * Wraps a MediaStore track cursor and reads the title, artist, album, album id and track number
 * from the current row. Callers position the cursor before calling the getters.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class TrackCursor extends CursorWrapper {
    /**
     * Package-private, so only the library package creates it.
     */
    TrackCursor(Cursor cursor) {
        super(cursor);
    }

    public String getTitle() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    }

    public String getArtist() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
    }

    public String getAlbum() {
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
    }

    public long getAlbumId() {
        // The query must include ALBUM_ID, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
    }

    /**
     * For example, a stored value of 2005 gives 5, and 7 stays 7.
     */
    public int getTrackNumber() {
        // the thousands hold the disc number; keep only the track part
        return getWrappedCursor().getInt(getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)) % 1000;
    }
}
