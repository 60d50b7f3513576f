/*
 * Drives the MusicLibrary singleton against FakeMediaStore. Each test inserts rows through the
 * store or the resolver, starts an asynchronous load, and waits for the listener to hand over its
 * result. The listener's arguments are packed into an Object array inside an AtomicReference,
 * which await polls while running the main looper, so array slots follow the listener's parameter
 * order. setUp grants the audio permission, installs a fresh store and points the library at the
 * application before each test. The last test withdraws the permission to check the unavailable
 * case.
 */
package jp.selvedex.mle.soundtune.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.selvedex.mle.soundtune.model.media.Track;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library over MediaStore: songs, artists, albums and playlists, their sections and search. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeMediaStore store;
    /**
     * getInstance returns one shared library, so setUp gives it the current application again for
     * every test.
     */
    private final MusicLibrary library = MusicLibrary.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any load so the library may read audio; the last test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        store = FakeMediaStore.install();
        library.setContext(app);
    }

    /** Waits for a load's result, which comes back through the main looper. */
    static Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Idling the main looper each round lets
        // the posted result run, and the loop stops as soon as the result is set.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A load that never reports fails here instead of handing null to the caller.
        assertNotNull("no result", result.get());
        return result.get();
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track t : tracks) {
            titles.add(t.getTitle());
        }
        return titles;
    }

    /**
     * Joins each section as its start position followed by its label, separated by spaces: section
     * A at 0 and B at 1 give 0A 1B.
     */
    private static String sections(SparseArray<String> s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.size(); i++) {
            sb.append(s.keyAt(i)).append(s.valueAt(i)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Six songs plus two rows the library is expected to drop: Alarm is flagged is_music 0 and
     * Aria is audio/ogg. The expected order puts the letter titles first, ignoring case, then the
     * title starting with a digit, then Ärger, so a non-ASCII first letter is not filed under A.
     */
    @Test
    public void songsComeInLetterSectionsWithOtherTitlesLastAndOnlySupportedMusic() throws Exception {
        File dir = tmp.getRoot();
        store.addSong(dir, "cherry", "C", 1, "X", 1, 1, 1000);
        store.addSong(dir, "Ärger", "C", 1, "X", 1, 2, 1000);
        store.addSong(dir, "Blue", "C", 1, "X", 1, 3, 1000);
        store.addSong(dir, "99 Luftballons", "C", 1, "X", 1, 4, 1000);
        store.addSong(dir, "apple", "C", 1, "X", 1, 5, 1000);
        store.addSong(dir, "banana", "C", 1, "X", 1, 6, 1000);
        ContentValues notMusic = new ContentValues();
        notMusic.put("title", "Alarm");
        notMusic.put("is_music", 0);
        notMusic.put("_data", new File(dir, "alarm.mp3").getPath());
        // Inserted straight through the resolver, so no file is made and is_music is 0 rather than
        // the table default of 1.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, notMusic);
        ContentValues ogg = new ContentValues();
        ogg.put("title", "Aria");
        ogg.put("mime_type", "audio/ogg");
        ogg.put("_data", new File(dir, "aria.ogg").getPath());
        // Only mime_type differs from a normal song, and is_music keeps its default of 1, so the
        // mime type alone must exclude it.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ogg);

        AtomicReference<Object[]> result = new AtomicReference<>();
        // The listener's arguments land in r in order: cursor, section names, track list.
        library.loadSongsAsync((cursor, names, tracks) -> result.set(new Object[]{cursor, names, tracks}));
        Object[] r = await(result);

        @SuppressWarnings("unchecked")
        ArrayList<Track> tracks = (ArrayList<Track>) r[2];
        assertEquals(Arrays.asList("apple", "banana", "Blue", "cherry", "99 Luftballons", "Ärger"), titles(tracks));
        // The string is split so that 4 and 9 read apart: positions 0, 1, 3, 4 and 5 start
        // sections A, B, C, 9 and #. B holds both banana and Blue, which is why C starts at 3.
        assertEquals("0A 1B 3C 4" + "9 5#", sections((SparseArray<String>) r[1]));
        SongItemCursor cursor = (SongItemCursor) r[0];
        // Six rows, so the two excluded rows are missing from the cursor as well.
        assertEquals(6, cursor.getCount());
        cursor.moveToPosition(1);
        assertEquals("banana", cursor.getTitle());
        // The path is the file addSong created, banana.mp3 in the temporary folder.
        assertEquals(new File(dir, "banana.mp3").getAbsolutePath(), tracks.get(1).getPath());
        cursor.close();
    }

    /**
     * Track numbers 1001 to 1003 are inserted out of order. The album's tracks are expected to
     * come sorted by them, with 1003 reading back as track 3.
     */
    @Test
    public void artistsAlbumsAndAnOpenedAlbumInTrackOrder() throws Exception {
        File dir = tmp.getRoot();
        store.addSong(dir, "Three", "Nina", 7, "Blue Moon", 20, 1003, 180000);
        store.addSong(dir, "One", "Nina", 7, "Blue Moon", 20, 1001, 120000);
        store.addSong(dir, "Two", "Nina", 7, "Blue Moon", 20, 1002, 60000);
        store.addSong(dir, "Solo", "Art", 8, "Alpha", 21, 1, 1000);
        store.addSong(dir, "Later", "Nina", 7, "Zebra", 22, 1, 1000);

        AtomicReference<Object[]> artists = new AtomicReference<>();
        library.loadArtistsAsync((cursor, names) -> artists.set(new Object[]{cursor, names}));
        Object[] a = await(artists);
        ArtistCursor artistCursor = (ArtistCursor) a[0];
        artistCursor.moveToFirst();
        // Art sorts before Nina and brings its one album id, 21.
        assertEquals("Art", artistCursor.getArtist());
        assertEquals(21, artistCursor.getAlbumId());
        // Two artists, each starting a section: A at 0 and N at 1.
        assertEquals("0A 1N", sections((SparseArray<String>) a[1]));
        artistCursor.close();

        AtomicReference<Object[]> albums = new AtomicReference<>();
        library.loadAlbumsAsync((cursor, names) -> albums.set(new Object[]{cursor, names}));
        AlbumCursor albumCursor = (AlbumCursor) await(albums)[0];
        List<String> albumNames = new ArrayList<>();
        for (albumCursor.moveToFirst(); !albumCursor.isAfterLast(); albumCursor.moveToNext()) {
            albumNames.add(albumCursor.getAlbum());
        }
        // Albums come sorted by name, not by id or insertion order.
        assertEquals(Arrays.asList("Alpha", "Blue Moon", "Zebra"), albumNames);
        albumCursor.close();

        AlbumSummaryCursor summary = library.getAlbum(20);
        summary.moveToFirst();
        assertEquals("Nina", summary.getArtist());
        // Three songs share album_id 20, the count the albums view produces.
        assertEquals(3, summary.getSongCount());
        summary.close();

        AtomicReference<Object[]> albumTracks = new AtomicReference<>();
        library.loadAlbumTracksAsync(20, (cursor, tracks) -> albumTracks.set(new Object[]{cursor, tracks}));
        Object[] t = await(albumTracks);
        @SuppressWarnings("unchecked")
        ArrayList<Track> tracks = (ArrayList<Track>) t[1];
        // Inserted as Three, One, Two; track number order gives One, Two, Three.
        assertEquals(Arrays.asList("One", "Two", "Three"), titles(tracks));
        TrackCursor trackCursor = (TrackCursor) t[0];
        trackCursor.moveToLast();
        assertEquals(3, trackCursor.getTrackNumber());
        trackCursor.close();
        // 120000 + 60000 + 180000 ms = 360000 ms, the three durations summed.
        assertEquals(360000L, ArtworkManager.totalDuration(tracks));

        AtomicReference<Object[]> ofArtist = new AtomicReference<>();
        // Artist 7 owns Blue Moon and Zebra; the third argument lists the songs of all that
        // artist's albums.
        library.loadAlbumsOfArtistAsync(7, (cursor, names, all) -> ofArtist.set(new Object[]{cursor, names, all}));
        Object[] o = await(ofArtist);
        @SuppressWarnings("unchecked")
        ArrayList<Track> artistTracks = (ArrayList<Track>) o[2];
        // Album by album: Blue Moon in track order, then Zebra. Solo belongs to artist 8 and is
        // absent.
        assertEquals(Arrays.asList("One", "Two", "Three", "Later"), titles(artistTracks));
        assertEquals("Nina", library.getArtistName(7));
        ((AlbumDetailCursor) o[0]).close();
    }

    /**
     * The playlist is an m3u file registered only in the files table. Its lines mix comments, a
     * relative path, a blank line, an absolute path and a file that does not exist.
     */
    @Test
    public void playlistFilesAreListedAndOpenInTheirOrder() throws Exception {
        File dir = tmp.newFolder("Music");
        store.addSong(dir, "First", "A", 1, "X", 1, 1, 1000);
        store.addSong(dir, "Second", "A", 1, "X", 1, 2, 1000);
        File playlist = new File(dir, "Drive.m3u");
        try (FileWriter w = new FileWriter(playlist)) {
            // Second.mp3 is relative to the playlist's folder, First.mp3 is written as an absolute
            // path, and Gone.mp3 has neither a file nor a song row.
            w.write("#EXTM3U\n#EXTINF:1,Second\nSecond.mp3\n\n"
                    + new File(dir, "First.mp3").getAbsolutePath() + "\nGone.mp3\n");
        }
        ContentValues file = new ContentValues();
        file.put("_data", playlist.getAbsolutePath());
        file.put("mime_type", "audio/x-mpegurl");
        // Only _data and the mpegurl mime type mark it as a playlist; nothing is written to the
        // playlists table.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);

        AtomicReference<Object[]> lists = new AtomicReference<>();
        // Either callback may fire. The cursor callback stores a marker string that the cast below
        // would reject, so the test requires the item list.
        library.loadPlaylistsAsync(new PlaylistLoadListener() {
            @Override
            public void onPlaylistsLoaded(PlaylistCursor cursor, SparseArray<String> names) {
                lists.set(new Object[]{"cursor"});
            }

            @Override
            public void onPlaylistItemsLoaded(ArrayList<PlaylistLoader.MediaItem> results) {
                lists.set(new Object[]{results});
            }
        });
        @SuppressWarnings("unchecked")
        ArrayList<PlaylistLoader.MediaItem> items = (ArrayList<PlaylistLoader.MediaItem>) await(lists)[0];
        assertEquals(1, items.size());
        // The title is the file name without its .m3u extension, and uri holds the file's absolute
        // path.
        assertEquals("Drive", items.get(0).title);
        assertEquals(playlist.getAbsolutePath(), items.get(0).uri);

        AtomicReference<Object[]> songs = new AtomicReference<>();
        // The playlist's path is passed as the search argument to load that playlist's songs.
        library.searchSongs(items.get(0).uri, new SongLoadListener() {
            @Override
            public void onSongsLoaded(SongCursor cursor, ArrayList<Track> trackList) {
                songs.set(new Object[]{"cursor"});
            }

            @Override
            public void onItemsLoaded(ArrayList<Track> results) {
                songs.set(new Object[]{results});
            }
        });
        @SuppressWarnings("unchecked")
        ArrayList<Track> tracks = (ArrayList<Track>) await(songs)[0];
        // File order is kept, Second before First. Gone.mp3 and the non-path lines yield no track.
        assertEquals(Arrays.asList("Second", "First"), titles(tracks));
    }

    /**
     * Denied after the song is added, so the row exists but the library must answer with nulls
     * rather than an empty list.
     */
    @Test
    public void withoutStoragePermissionTheLibraryIsUnavailableNotEmpty() throws Exception {
        long id = store.addSong(tmp.getRoot(), "Hidden", "A", 1, "X", 1, 1, 1000);
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);

        AtomicReference<Object[]> result = new AtomicReference<>();
        library.loadSongsAsync((cursor, names, tracks) -> result.set(new Object[]{cursor, names, tracks}));
        Object[] r = await(result);
        // Cursor and track list are both null; the section names are not checked.
        assertNull(r[0]);
        assertNull(r[2]);
        assertNull(library.getSong(id));
        assertNull(library.getLatestAdded());
    }
}
