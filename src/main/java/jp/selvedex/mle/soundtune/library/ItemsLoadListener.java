/*
 * Callback that hands back a list of tracks, which may be null.
 */
package jp.selvedex.mle.soundtune.library;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

public interface ItemsLoadListener {
    void onItemsLoaded(@Nullable ArrayList<Track> results);
}
