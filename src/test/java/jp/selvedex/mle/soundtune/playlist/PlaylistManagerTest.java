/*
 * Replaces the singleton PlaylistManager by reflection so that each test works against what the
 * database holds, with ten songs added to a FakeMediaStore beforehand. Each test first calls
 * restart, then queue, which gives the songs music ids 100 to 109 and sets them as the queue at a
 * start index. The assertions then read the ids, the index and what the move methods return. The
 * registered flag is shared by the queue calls of one test: the first call assigns music ids and
 * later calls reuse the rows it created. The deletion test advances the main looper's clock so
 * that the work the MediaStore observer posts gets to run.
 */
package jp.selvedex.mle.soundtune.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.selvedex.mle.soundtune.database.MediaItem;
import jp.selvedex.mle.soundtune.library.FakeMediaStore;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.model.media.Track;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play queue kept in SQLite: its order under shuffle and repeat, a restart, and the purge of deleted songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The files that addSong creates live under this folder's root, and the deletion test removes
     * one of them from there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeMediaStore store;
    /**
     * MediaStore ids as addSong returned them, in the order added: index i is the song titled
     * "Song i", which queue gives music id 100 + i.
     */
    private final List<Long> songIds = new ArrayList<>();
    /**
     * False until the first queue call of a test; JUnit builds a new instance for every test, so
     * each test starts with it false.
     */
    private boolean registered = false;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any song is read through MusicLibrary.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        store = FakeMediaStore.install();
        MusicLibrary.getInstance().setContext(app);
        for (int i = 0; i < 10; i++) {
            // The songs differ only by title and by the seventh argument, i + 1; the file for each
            // is placed under the temporary root.
            songIds.add(store.addSong(tmp.getRoot(), "Song " + i, "A", 1, "X", 1, i + 1, 1000));
        }
    }

    /**
     * A new PlaylistManager, as after a restart of the app, loaded from the database. The one
     * before it (at first the one the app's player loaded) stops watching MediaStore, as it
     * would with its process: the changes already on their way to it are let in first, and the
     * rescan they set going is dropped with it.
     */
    private static PlaylistManager restart(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // unregisterObserver is private, so it is reached by reflection, and it is invoked on
        // whatever getInstance returns before the swap, which is the previous manager.
        Method unregister = PlaylistManager.class.getDeclaredMethod("unregisterObserver");
        unregister.setAccessible(true);
        unregister.invoke(PlaylistManager.getInstance());
        // The private constructor yields a manager with nothing in memory; writing it into the
        // static instance field makes every later getInstance return this one.
        Constructor<PlaylistManager> c = PlaylistManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        PlaylistManager manager = c.newInstance();
        Field instance = PlaylistManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
        // After registering, load2 fills the new manager from the database: the restart test shows
        // the queue, index and repeat mode all come back through it.
        manager.registerObserver(app);
        manager.load2(app);
        return manager;
    }

    /**
     * Queues the songs as the player does: the first time each gets a music id (100 + its index)
     * and a media row, later the ids come back from those rows.
     */
    private ArrayList<Track> queue(PlaylistManager manager, int start) {
        ArrayList<Track> tracks = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < songIds.size(); i++) {
            Track track = MusicLibrary.getInstance().getSong(songIds.get(i));
            // Only the first call of a test sets music ids and collects persistent ids, so later
            // calls pass an empty set as the second argument of updateMusicIds and rely on
            // associateMusicIds to fill the ids in from the stored rows.
            if (!registered) {
                track.setMusicId(100 + i);
                ids.add(track.getPersistentId());
            }
            tracks.add(track);
        }
        registered = true;
        // Ids are associated and updated before setTracks, so the queue is set from tracks that
        // already carry their music ids.
        manager.associateMusicIds(tracks);
        manager.updateMusicIds(tracks, ids, new HashSet<>());
        manager.setTracks(tracks, start);
        return tracks;
    }

    /**
     * Half-open range: range(100, 110) is 100 through 109, the ten music ids in queue order.
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i < to; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void repeatDecidesWhatFollowsTheEndAndShuffleKeepsItsOwnOrder() throws Exception {
        PlaylistManager manager = restart(app);
        queue(manager, 8);
        assertEquals(range(100, 110), manager.getCurrentMusicIds());
        assertEquals(8, manager.getCurrentIndex());

        // Starting at index 8, one step reaches 109 at index 9; the next step has nothing after it
        // and gives null while repeat is at its default.
        assertEquals(109, manager.moveNext(false).libMusicId);
        assertNull(manager.moveNext(false));
        manager.setRepeatMode(RepeatMode.ONE);
        // Repeat ONE replays 109 when the argument is false, but with true the same call returns
        // null.
        assertEquals(109, manager.moveNext(false).libMusicId);
        assertNull(manager.moveNext(true));
        manager.setRepeatMode(RepeatMode.ALL);
        // Repeat ALL wraps from the last track to 100 at index 0, yet stepping back from index 0
        // still gives null.
        assertEquals(100, manager.moveNext(false).libMusicId);
        assertNull(manager.movePrevious(false));

        manager.setShuffleMode(ToggleState.ON);
        // Queued again with shuffle on and start 3, the song at 3 is moved to the front of the
        // shuffled order, so the current index is 0 and moving next gives the shuffled list's
        // second id.
        queue(manager, 3);
        List<Integer> shuffled = manager.getCurrentMusicIds();
        assertNotEquals(range(100, 110), shuffled);
        List<Integer> sorted = new ArrayList<>(shuffled);
        Collections.sort(sorted);
        assertEquals(range(100, 110), sorted);
        assertEquals(0, manager.getCurrentIndex());
        assertEquals((int) shuffled.get(1), manager.moveNext(false).libMusicId);

        manager.setShuffleMode(ToggleState.OFF);
        assertEquals(range(100, 110), manager.getCurrentMusicIds());
        // Turning shuffle off restores the queue order and puts the index back at 3, the position
        // of the current song in that order.
        assertEquals(3, manager.getCurrentIndex());
    }

    @Test
    public void shuffleTurnedOnAfterTheQueueIsSetPlaysItShuffled() throws Exception {
        PlaylistManager manager = restart(app);
        queue(manager, 0);
        // Shuffle is applied to a queue already set, not only to one set afterwards.
        manager.setShuffleMode(ToggleState.ON);
        List<Integer> shuffled = manager.getCurrentMusicIds();
        assertNotEquals(range(100, 110), shuffled);
        List<Integer> sorted = new ArrayList<>(shuffled);
        Collections.sort(sorted);
        assertEquals(range(100, 110), sorted);
    }

    @Test
    public void theQueueAndItsPlaceAreThereAgainAfterARestart() throws Exception {
        PlaylistManager manager = restart(app);
        // Repeat is set before queuing, and two steps from 0 leave the index at 2; savePlaylists
        // writes this state before the restart reads it.
        manager.setRepeatMode(RepeatMode.ALL);
        queue(manager, 0);
        manager.moveNext(false);
        manager.moveNext(false);
        manager.savePlaylists();

        PlaylistManager restarted = restart(app);
        assertEquals(range(100, 110), restarted.getCurrentMusicIds());
        assertEquals(2, restarted.getCurrentIndex());
        assertEquals(RepeatMode.ALL, restarted.getRepeatMode());
        // Index 2 resolves to the media item titled "Song 2", so a restored position points at the
        // same song.
        assertEquals("Song 2", restarted.getCurrentMediaItem().getTitle());
    }

    @Test
    public void aSongDeletedFromMediaStoreLeavesTheQueueAndTheDatabase() throws Exception {
        PlaylistManager manager = restart(app);
        queue(manager, 0);
        List<List<Integer>> removed = new ArrayList<>();
        // A one-element array, so the anonymous listener can set a flag that the test then reads.
        boolean[] cleared = {false};
        manager.addListener(new SelectionListener() {
            @Override
            public void onIdsSelected(ArrayList<Integer> ids) {
                removed.add(ids);
            }

            @Override
            public void onUpdated() {
                cleared[0] = true;
            }
        });

        // The fifth song, which got music id 104 when it was queued.
        long gone = songIds.get(4);
        new File(tmp.getRoot(), "Song_4.mp3").delete();
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?",
                new String[]{String.valueOf(gone)});
        // Three seconds of main-looper time lets the delete notification and any rescan it posted
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Exactly one callback, naming only music id 104.
        assertEquals(Collections.singletonList(Collections.singletonList(104)), removed);
        assertTrue(cleared[0]);
        // Removing one song leaves no tracks in the queue at all, both in memory and after a
        // restart.
        assertEquals(0, manager.getTrackCount());
        List<Long> left = new ArrayList<>();
        PlaylistManager restarted = restart(app);
        assertEquals(0, restarted.getTrackCount());
        // database is a private field, so it is read by reflection to list the media rows left on
        // disk.
        Field db = PlaylistManager.class.getDeclaredField("database");
        db.setAccessible(true);
        for (MediaItem item : MediaItem.loadAll((jp.selvedex.mle.soundtune.playlist.sqlite.SoundTuneDbHelper) db.get(restarted))) {
            left.add(item.persistentId);
        }
        // Only left is sorted, so the comparison holds because addSong handed out the ids in
        // ascending order.
        List<Long> expected = new ArrayList<>(songIds);
        expected.remove(Long.valueOf(gone));
        Collections.sort(left);
        assertEquals(expected, left);
    }
}
