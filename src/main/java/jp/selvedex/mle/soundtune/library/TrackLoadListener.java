/*
 * Callback for a finished track query, passing its cursor and track list, either of which may be
 * null.
 */
package jp.selvedex.mle.soundtune.library;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

public interface TrackLoadListener {
    void onTracksLoaded(@Nullable TrackCursor cursor, @Nullable ArrayList<Track> trackList);
}
