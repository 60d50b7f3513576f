/*
 * Wraps a MediaStore playlist cursor and reads the name and id of the row the cursor currently
 * points at.
 */
package jp.selvedex.mle.soundtune.library;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

public class PlaylistCursor extends CursorWrapper {
    /**
     * Package-private, so only the library package creates it.
     */
    PlaylistCursor(Cursor cursor) {
        super(cursor);
    }

    public String getName() {
        // Throws IllegalArgumentException if NAME is missing from the query's projection.
        return getWrappedCursor().getString(getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
    }

    public long getId() {
        return getWrappedCursor().getLong(getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
    }

    public long getTrackCount() {
        return MusicLibrary.getInstance().getAlbumIdOfSong(getId());
    }
}
