/*
 * Callback for a finished album query, passing its cursor and default names keyed by int.
 */
package jp.selvedex.mle.soundtune.library;

import android.util.SparseArray;

import androidx.annotation.Nullable;

public interface AlbumLoadListener {
    void onAlbumsLoaded(@Nullable AlbumCursor cursor, @Nullable SparseArray<String> defaultAlbumNames);
}
