package jp.selvedex.mle.soundtune.player;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.model.media.Track;

//
// Manages tracks to be played.
//
public final class TrackListManager {

    private final static String logTag = "SoundTune[" + TrackListManager.class.getSimpleName() + "]";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static TrackListManager instance = new TrackListManager();

    public static TrackListManager getInstance() { return instance; }

    private TrackListManager() {}


    /**
     * Returns a new list holding the same Track objects, so later changes to the returned list do
     * not alter the caller's list.
     */
    public ArrayList<Track> copyList( ArrayList<Track> trackList ) {
        return new ArrayList<Track>( trackList );
    }

    // Decides whether to accept a track or not. Currently no track is rejected.
    public boolean accept( Track item ) {
        return true;
    }
}
