/*
 * Callback with two steps: first the playlist cursor with its default names, then the media items
 * of a playlist.
 */
package jp.selvedex.mle.soundtune.library;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public interface PlaylistLoadListener {
    void onPlaylistsLoaded(@Nullable PlaylistCursor cursor, @Nullable SparseArray<String> defaultPlaylistNames);
    /**
     * The list may be null, so implementations must check before iterating.
     */
    void onPlaylistItemsLoaded(@Nullable ArrayList<PlaylistLoader.MediaItem> results);
}
