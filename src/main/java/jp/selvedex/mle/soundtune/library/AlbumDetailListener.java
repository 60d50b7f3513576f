/*
 * Callback that delivers an album's detail cursor, its default names keyed by int and its track
 * list together.
 */
package jp.selvedex.mle.soundtune.library;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

public interface AlbumDetailListener {
    /**
     * Every argument may be null, so implementations must check each one before use.
     */
    void onAlbumDetailsLoaded(@Nullable AlbumDetailCursor cursor, @Nullable SparseArray<String> defaultAlbumNames, @Nullable ArrayList<Track> trackList);
}
