/*
 * Holds MediaItem, the value type for one playlist entry, which MediaStoreQuery.getPlaylists
 * fills; the outer class has no instances.
 */
package jp.selvedex.mle.soundtune.library;

/**
 * Playlists as the library lists them from API 31 on: playlist files found in MediaStore, each
 * opened again by its file path.
 */
public final class PlaylistLoader {

    /**
     * Private, so the class serves only as a namespace for MediaItem.
     */
    private PlaylistLoader() {
    }

    /**
     * One playlist file. uri is its file path; artworkId is -1 when there is no artwork to show.
     */
    public static class MediaItem {
        public final String title;
        public final String uri;
        public final long artworkId;

        public MediaItem(String title, String uri, long artworkId) {
            this.title = title;
            this.uri = uri;
            this.artworkId = artworkId;
        }

        @Override
        public String toString() {
            // A list that shows items through toString, such as an ArrayAdapter, displays the
            // title.
            return this.title;
        }
    }
}
