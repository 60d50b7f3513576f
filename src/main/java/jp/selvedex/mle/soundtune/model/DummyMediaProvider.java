/*
 * Serves a read-only, in-memory music library through the ContentProvider query interface:
 * artists, albums, songs, playlists and playlist entries, generated with random names the first
 * time any query runs. query checks the URI against the matcher and then passes the first path
 * segment to the DummyMediaData singleton. Its query2 picks the row list and default projection
 * for that table and hands them to queryRows. queryRows keeps rows that meet every equality
 * condition parsed from the selection, sorts them with a Japanese Collator when a sort order is
 * given, and copies the requested columns into a MatrixCursor.
 */
package jp.selvedex.mle.soundtune.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

public class DummyMediaProvider extends ContentProvider {

    /**
     * Maps each table path under the provider's authority to its MediaTable code. A URI that
     * matches nothing gives UriMatcher.NO_MATCH (-1), which no code2 equals, so getType and
     * validateUri reject it.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table is registered as one exact path with no wildcard segment, so a URI such as
        // .../song/5 does not match and is rejected.
        URI_MATCHER.addURI(
            "jp.selvedex.mle.soundtune.dummymediaprovider",
            MediaTable.Artist.path,
            MediaTable.Artist.code2);
        URI_MATCHER.addURI(
            "jp.selvedex.mle.soundtune.dummymediaprovider",
            MediaTable.Album.path,
            MediaTable.Album.code2);
        URI_MATCHER.addURI(
            "jp.selvedex.mle.soundtune.dummymediaprovider",
            MediaTable.Song.path,
            MediaTable.Song.code2);
        URI_MATCHER.addURI(
            "jp.selvedex.mle.soundtune.dummymediaprovider",
            MediaTable.Playlist.path,
            MediaTable.Playlist.code2);
        URI_MATCHER.addURI(
            "jp.selvedex.mle.soundtune.dummymediaprovider",
            MediaTable.PlaylistSong.path,
            MediaTable.PlaylistSong.code2);
    }

    @Override
    public boolean onCreate() {
        // No data is built here; DummyMediaData is created lazily by the first query.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Throws IllegalArgumentException before any data is touched when the URI is not one of
        // the five registered tables.
        validateUri(uri);

        // For a registered URI the first path segment equals MediaTable.path (for example
        // "album"), which is the key query2 branches on.
        Cursor cursor = DummyMediaData.getInstance().query2(
            uri.getPathSegments().get(0), projection, selection, selectionArgs, sortOrder);

        // Ties the cursor to this URI, so observers registered for it through the ContentResolver
        // are told of changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Example: .../playlist matches code2 30 (ordinal 3 times 10), so the playlist MIME type
        // is returned.
        int code2 = URI_MATCHER.match(uri);
        for (MediaTable table : MediaTable.values()) {
            if (code2 == table.code2) {
                return table.mimeType;
            }
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Insert, delete and update leave the generated rows untouched and report that nothing
        // changed.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns the matched code when it belongs to a MediaTable and throws otherwise; query calls
     * it only for that check.
     */
    private int validateUri(Uri uri) {
        int code = URI_MATCHER.match(uri);
        for (MediaTable table : MediaTable.values()) {
            if (code == table.code2) {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }


    /**
     * Each constant derives its path, matcher code, content URI and MIME type from its name and
     * position; its column list is both the default projection in query2 and the column order of
     * the returned cursor.
     */
    public enum MediaTable {
        Artist("_id", "name"),
        Album("_id", "name", "artist", "artist_id"),
        Song("_id", "name", "artist", "artist_id", "album", "album_id"),
        Playlist("_id", "name"),
        PlaylistSong("_id", "name", "artist", "album", "playlist", "playlist_id");

        private final String path;
        /**
         * Matcher code is ordinal times 10: Artist 0, Album 10, Song 20, Playlist 30, PlaylistSong
         * 40. Reordering the constants changes these codes.
         */
        private final int code2;
        /* to be public accessible */
        public final List<String> columns;
        public final Uri contentUri;
        public final String mimeType;

        MediaTable(String... columns) {
            // The path is the lower-cased constant name, so PlaylistSong becomes "playlistsong"
            // and its content URI and MIME type end in that word.
            this.path = name().toLowerCase();
            this.code2 = ordinal() * 10;
            // columns
            this.columns = Collections.unmodifiableList(Arrays.asList(columns));
            // contentUri
            this.contentUri = Uri.parse(
                    "content://jp.selvedex.mle.soundtune.dummymediaprovider/" + path);
            // mimeType
            this.mimeType = "vnd.android.cursor.dir/vnd.pioneer." + path;
        }
    }

    /**
     * Holds the generated rows for all five tables and answers queries against them; getInstance
     * creates one shared instance on first use and keeps it in a static field.
     */
    private static class DummyMediaData {
        private static DummyMediaData instance = null;

        private List<ArtistRow> artists;
        private List<AlbumRow> albums;
        private List<SongRow> songs;
        private List<PlaylistRow> playlists;
        private List<PlaylistSongRow> playlistSongs;

        public static DummyMediaData getInstance() {
            if (instance == null) {
                instance = new DummyMediaData();
            }
            return instance;
        }

        /**
         * The provider only reaches this through getInstance, so the rows, including their random
         * names and playlist contents, stay the same between queries.
         */
        public DummyMediaData() {
            populate();
        }

        /**
         * Builds 10 artists with 10 albums each and 10 songs per album (100 albums, 1000 songs),
         * then 20 playlists of 10 songs each. Ids count up from 1 in creation order within each
         * table.
         */
        private void populate() {
            artists = new ArrayList<>();
            albums = new ArrayList<>();
            songs = new ArrayList<>();
            playlists = new ArrayList<>();
            playlistSongs = new ArrayList<>();

            final int namePopulationFactor = 10; // PlaylistやSong, AlbumなどテーブルごとのName要素のプール
            final String chars = "abcdefghijklmnopqrstuvwxyzあいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほやゆよわをん";
            Random random = new Random();

            int artistIndex = 1;
            int albumIndex = 1;
            int songIndex = 1;
            int playlistIndex = 1;

            // A name is one random character from chars, then the loop counter as two digits, then
            // the table word. Because the character is random and the counter restarts in each
            // nested loop, names can repeat across rows.
            for (int audioCount = 0; audioCount < namePopulationFactor; audioCount++) {
                // アーティスト追加
                ArtistRow artistRow = new ArtistRow(artistIndex, String.format(Locale.ENGLISH, "%s%02d artist", chars.charAt(random.nextInt(chars.length())), audioCount));
                artists.add(artistRow);
                ++artistIndex;

                for (int albumCount = 0; albumCount < namePopulationFactor; albumCount++) {
                    // アルバム追加
                    AlbumRow albumRow = new AlbumRow(albumIndex, String.format(Locale.ENGLISH, "%s%02d album", chars.charAt(random.nextInt(chars.length())), albumCount), artistRow);
                    albums.add(albumRow);
                    ++albumIndex;

                    // Song ids follow from the nesting. The song at artist loop a, album loop b
                    // and song loop c (all counted from 0) gets _id a*100 + b*10 + c + 1. For a=2,
                    // b=4, c=7 that is 248, with album_id 25 and artist_id 3.
                    for (int songCount = 0; songCount < namePopulationFactor; songCount++) {
                        // ソング追加
                        SongRow songRow = new SongRow(songIndex, String.format(Locale.ENGLISH, "%s%02d song", chars.charAt(random.nextInt(chars.length())), songCount), albumRow);
                        songs.add(songRow);
                        ++songIndex;
                    }

                }

            }

            // namePopulationFactor << 1 is 20, so there are twice as many playlists as artists.
            for (int playlistCount = 0; playlistCount < namePopulationFactor << 1; playlistCount++) {
                // プレイリスト追加
                PlaylistRow playlistRow = new PlaylistRow(playlistIndex, String.format(Locale.ENGLISH, "%s%02d playlist", chars.charAt(random.nextInt(chars.length())), playlistCount));
                playlists.add(playlistRow);
                ++playlistIndex;

                // それぞれのプレイリストに対して、ソングを追加
                for (int iPlaylistSong = 0; iPlaylistSong < namePopulationFactor; iPlaylistSong++) {
                    SongRow song = songs.get(random.nextInt(songs.size()));
                    PlaylistSongRow playlistSongRow = new PlaylistSongRow(song, playlistRow);
                    playlistSongs.add(playlistSongRow);
                }


            }
        }

        /**
         * Returns null when path names no table; through query this does not happen, because
         * validateUri has already rejected such URIs.
         */
        @Nullable
        public Cursor query2(@NonNull String path, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            MatrixCursor result = null;

            if (path.equals(MediaTable.Artist.path)) {
                if (projection == null) {
                    // A null projection means all of the table's columns, in the order MediaTable
                    // lists them.
                    projection = (String[]) MediaTable.Artist.columns.toArray(new String[MediaTable.Artist.columns.size()]);
                }
                result = queryRows(artists, projection, selection, selectionArgs, sortOrder);
            } else if (path.equals(MediaTable.Album.path)) {
                if (projection == null) {
                    projection = (String[]) MediaTable.Album.columns.toArray(new String[MediaTable.Album.columns.size()]);
                }
                result = queryRows(albums, projection, selection, selectionArgs, sortOrder);
            } else if (path.equals(MediaTable.Song.path)) {
                if (projection == null) {
                    projection = (String[]) MediaTable.Song.columns.toArray(new String[MediaTable.Song.columns.size()]);
                }
                result = queryRows(songs, projection, selection, selectionArgs, sortOrder);
            } else if (path.equals(MediaTable.Playlist.path)) {
                if (projection == null) {
                    projection = (String[]) MediaTable.Playlist.columns.toArray(new String[MediaTable.Playlist.columns.size()]);
                }
                result = queryRows(playlists, projection, selection, selectionArgs, sortOrder);
            } else if (path.equals(MediaTable.PlaylistSong.path)) {
                if (projection == null) {
                    projection = (String[]) MediaTable.PlaylistSong.columns.toArray(new String[MediaTable.PlaylistSong.columns.size()]);
                }
                result = queryRows(playlistSongs, projection, selection, selectionArgs, sortOrder);
            }

            return result;
        }

        /**
         * Each record is cast to Row, so T must be a Row subclass; a list of any other type fails
         * with ClassCastException.
         */
        private <T> MatrixCursor queryRows(List<T> records, @NonNull String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // One array is refilled for every row. Its length equals projection.length, which
            // MatrixCursor.addRow requires.
            Object[] values = new Object[projection.length];
            SelectionFilter filter = new SelectionFilter(selection, selectionArgs);
            List<Row> filteredRecords = new ArrayList<>();
            // selection の条件にすべて一致するレコードだけを残す
            for (T record : records) {
                boolean match = true;
                // With no selection the condition map is empty and every record passes; otherwise
                // a record must equal all conditions, as an AND.
                for (Map.Entry<String, String> whereClause : filter.conditions.entrySet()) {
                    if (!((Row)record).matches(whereClause.getKey(), whereClause.getValue())) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    filteredRecords.add((Row) record);
                }
            }
            if (sortOrder != null) {
                // Sorting runs after filtering and before projection, so sort keys may name
                // columns that are not in the projection.
                Collections.sort(filteredRecords, new RowComparator(sortOrder));
            }
            // 要求されたカラムを選定する
            for (Row record : filteredRecords) {
                int index = 0;
                for (String column : projection) {
                    // A column the row does not hold, such as "playlist_id" on a song, puts null
                    // in the cursor rather than raising an error.
                    values[index++] = record.getValue(column);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Stores one record as a map from column name to value. Every row sets _id (an Integer)
         * and name, and subclasses add the other columns their table lists.
         */
        private class Row {
            HashMap<String, Object> values;
            Row(int id, String name) {
                this.values = new HashMap<String, Object>();
                putValue("_id", id);
                putValue("name", name);
            }
            protected void putValue(String key, Object value) {
                values.put(key, value);
            }
            public Object getValue(String key) {
                return values.get(key);
            }
            public boolean matches(String key, String value) {
                // Compares text. The stored value is turned into a string, so an Integer 25
                // matches the condition "25", and a missing column matches only "null".
                String v = String.valueOf(getValue(key));
                return value.equals(v);
            }
        }

        private class ArtistRow extends Row {
            ArtistRow(int i, String name) {
                super(i, name);
            }
        }

        private class AlbumRow extends Row {
            AlbumRow(int i, String name, ArtistRow artistRow) {
                super(i, name);
                // Album rows copy their artist's id and name when built, so albums can be filtered
                // by artist_id without a join.
                putValue("artist_id", artistRow.getValue("_id"));
                putValue("artist", artistRow.getValue("name"));
            }
        }

        private class SongRow extends Row {
            SongRow(int i, String name, AlbumRow albumRow) {
                super(i, name);
                // Song rows take their artist fields from the album rather than the artist row,
                // which keeps all three levels consistent.
                putValue("artist_id", albumRow.getValue("artist_id"));
                putValue("artist", albumRow.getValue("artist"));
                putValue("album_id", albumRow.getValue("_id"));
                putValue("album", albumRow.getValue("name"));
            }
        }

        private class PlaylistRow extends Row {
            PlaylistRow(int i, String name) {
                super(i, name);
            }
        }

        private class PlaylistSongRow extends Row {
            PlaylistSongRow(SongRow songRow, PlaylistRow playlistRow) {
                // The casts rely on the Row constructor having stored _id as an Integer and name
                // as a String.
                super(
                    (int)songRow.getValue("_id"),
                    (String)songRow.getValue("name")
                );
                putValue("artist", songRow.getValue("artist"));
                putValue("album", songRow.getValue("album"));
                putValue("playlist_id", playlistRow.getValue("_id"));
                putValue("playlist", playlistRow.getValue("name"));
            }
        }

        /**
         * Parses a SQL-like selection into column/value pairs; it understands only column=value
         * terms joined by AND.
         */
        private class SelectionFilter {
            public Map<String, String> conditions;
            SelectionFilter(String selection, String[] selectionArgs) {
                parseSelection(selection, selectionArgs);
            }
            private void parseSelection(String selection, String[] selectionArgs) {
                conditions = new HashMap<String, String>();
                if (selection == null) return;
                if (selectionArgs != null) {
                    // "?" を先頭から順に引数で置き換える
                    for (String arg : selectionArgs) {
                        // Each argument replaces the leftmost remaining "?", with quoteReplacement
                        // so that $ or \ in it is inserted literally; arguments beyond the number
                        // of placeholders change nothing. Example: "artist_id = ? AND album_id=?"
                        // with {"3", "25"} becomes "artist_id = 3 AND album_id=25".
                        selection = selection.replaceFirst("\\?", Matcher.quoteReplacement(arg));
                    }
                }
                // Terms come from splitting on "and", in any case, with whitespace around it. Each
                // term is split once on "=" with the spaces around it dropped, so the example
                // yields artist_id -> "3" and album_id -> "25". A term without "=" is dropped, the
                // value is kept verbatim including any quotes, and a repeated column keeps its
                // last value.
                for (String sub : selection.split("(?i)\\s+and\\s+")) {
                    String[] pair = sub.split("\\s*=\\s*", 2);
                    if (pair.length >= 2) {
                        conditions.put(pair[0], pair[1]);
                    }
                }
            }
        }

        /**
         * Orders rows by the comma-separated parts of sortOrder, using each part verbatim as a
         * column name; a later key decides only when all earlier keys tie.
         */
        private class RowComparator implements Comparator<Row> {
            private final String[] keys;
            RowComparator(String sortOrder) {
                keys = sortOrder.split("\\s*,\\s*");
            }
            @Override
            public int compare(DummyMediaData.Row row1, DummyMediaData.Row row2) {
                // Use an appropriate Collator for locale-aware string comparison
                final Collator collator = Collator.getInstance(Locale.JAPANESE);
                for (final String key : keys) {
                    // Values are compared as text by the Japanese Collator, in ascending order
                    // only, so numbers sort by their characters: _id 10 comes before 9.
                    int ret = collator.compare(String.valueOf(row1.getValue(key)), String.valueOf(row2.getValue(key)));
                    if (ret != 0) {return ret;}
                }
                return 0;
            }
        }
    }

}
