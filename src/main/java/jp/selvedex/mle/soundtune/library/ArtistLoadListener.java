/*
 * Callback for a finished artist query, passing its cursor and default names keyed by int.
 */
package jp.selvedex.mle.soundtune.library;

import android.util.SparseArray;

import androidx.annotation.Nullable;

public interface ArtistLoadListener {
    void onArtistsLoaded(@Nullable ArtistCursor cursor, @Nullable SparseArray<String> defaultArtistNames);
}
