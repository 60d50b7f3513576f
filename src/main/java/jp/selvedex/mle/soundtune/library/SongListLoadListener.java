/*
 * Callback for a loaded song list, delivering its cursor, default names keyed by int and the
 * matching tracks.
 */
package jp.selvedex.mle.soundtune.library;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

public interface SongListLoadListener {
    /**
     * Every argument may be null, so implementations must check each one before use.
     */
    void  onSongListLoaded(@Nullable SongItemCursor cursor, @Nullable SparseArray<String> defaultSongListNames, @Nullable ArrayList<Track> trackList);
}
