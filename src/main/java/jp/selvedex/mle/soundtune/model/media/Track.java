/*
 * Holds one media-library track as plain mutable fields with getters and setters and no checks.
 * Every field starts at a default (ids of -1, empty strings, a year and duration of zero, a null
 * path) until whoever reads the library sets it.
 */
package jp.selvedex.mle.soundtune.model.media;

/**
 * A music track of the device's media library, as the library reads it and the player plays it.
 * The persistent (content) ID is the media library's ID of the track; the music ID is the ID the
 * player's music database gave it, -1 until it is registered there. The duration is in ms.
 */
public class Track {
    /**
     * Backs both getPersistentId and getContentId, so a single setId call changes both at once.
     */
    private long id = -1L;
    /**
     * Stays -1 until setMusicId is called; nothing in this class registers the track.
     */
    private int musicId = -1;
    private String title = "";
    private String artist = "";
    private String album = "";
    private long albumId = -1L;
    private int year = 0;
    private long duration = 0L;
    /**
     * Starts as null rather than an empty string, unlike the text fields above, until setPath is
     * called.
     */
    private String path = null;

    public void setId(long id) {
        this.id = id;
    }

    public long getPersistentId() {
        return id;
    }

    public long getContentId() {
        return id;
    }

    public int getMusicId() {
        return musicId;
    }

    public void setMusicId(int musicId) {
        this.musicId = musicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the same field as getDuration, so both give milliseconds.
     */
    public long getDurationMillis() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
