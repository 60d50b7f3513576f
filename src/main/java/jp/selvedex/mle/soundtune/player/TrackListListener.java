package jp.selvedex.mle.soundtune.player;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

//
// Listener which listens track list events.
//
public interface TrackListListener {
    //
    // Called to notify new track list is set.
    //
    public void onListReplaced( ArrayList<Track> newList );


    //
    // Called to notify the section of current track list which begins with the specified position is updated.
    //
    public void onItemsChanged( ArrayList<Track> updateList, int startPos );
}
