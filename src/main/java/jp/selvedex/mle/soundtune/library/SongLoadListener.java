/*
 * Callback with two entry points: one for a song cursor with its tracks, one for a plain track
 * list.
 */
package jp.selvedex.mle.soundtune.library;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

public interface SongLoadListener{
    void onSongsLoaded(@Nullable SongCursor cursor, @Nullable ArrayList<Track> trackList);
    void onItemsLoaded(@Nullable ArrayList<Track> results);
}
