/*
 * Mutable holder that pairs a track with an int position and a long timestamp, all public fields.
 */
package jp.selvedex.mle.soundtune.library;

import jp.selvedex.mle.soundtune.model.media.Track;

public class QueueEntry {
    public Track track;
    public int position;
    public long timestamp;
    public QueueEntry(Track track, int position, long timestamp) {
        this.track = track;
        this.position = position;
        this.timestamp = timestamp;
    }
}
