/*
 * Drives the main activity's library tab under Robolectric. The library is a fake MediaStore
 * holding nine songs, one of them playable for real by a hosted engine, plus one M3U playlist. The
 * helpers walk the tab by row titles: await pumps the main looper and lays the window out until a
 * condition holds, screen finds the tab's current page, and open, tap and back move between pages.
 * touch and at turn fractions of a view into window points and send a finger gesture there. Every
 * helper reads the activity field, so the store and engine must be filled before the activity is
 * built.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserAdapter;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryDetailFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryMenuFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerSummaryTest;
import jp.selvedex.mle.soundtune.library.FakeMediaStore;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.ToggleState;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.player.PlaybackControllerTest;
import jp.selvedex.mle.soundtune.playlist.PlaylistManager;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The library tab of the main screen over songs in MediaStore: its menu lists songs (with their
 * letter index), artists, albums and playlists; a tapped song plays through the engine and shows
 * in the mini player; an album and a playlist open in their order, and the album's shuffle and
 * repeat buttons change the order the engine plays and the queue's repeat mode; the player panel
 * dragged open shows the full player, whose seek bar moves playback.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest {

    /**
     * A fresh folder for each test. It holds the engine's host root and the music folder, and it
     * is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once the fake store and the engine are ready. Each helper reads it, so calling one
     * earlier throws a NullPointerException.
     */
    private MainActivity_ activity;

    /**
     * Checks the condition before each round and runs at most 500 rounds of 10 ms sleep, looper
     * idle and layout, which is a little over 5 s. The explicit measure and layout at a fixed 1080
     * by 1920 gives the views real sizes. That lets RecyclerView bind rows for getChildCount and
     * gives at() positions to read. A condition that is already true runs no round at all.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        // The timeout message names the page on show, so a failure tells where the tab stopped.
        assertTrue("timed out on " + screen(), condition.getAsBoolean());
    }

    /** The screen the library tab shows now. */
    private Fragment screen() {
        // The cast assumes the library tab is the selected tab; any other tab fragment throws a
        // ClassCastException here.
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The library tab shows its pages in its own child manager, under the same content id as
        // the activity's container.
        return ((LibraryFragment) tab).getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * getView is null until the page has created its view, so callers wait for it first.
     */
    private RecyclerView list(int id) {
        return screen().getView().findViewById(id);
    }

    /** The titles of the rows the list shows. */
    private static List<String> rows(RecyclerView list) {
        // Only attached children are read: the rows laid out inside the 1920 px window, not every
        // adapter item.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row layout must carry a contentText TextView, or this throws.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.contentText)).getText().toString());
        }
        return rows;
    }

    /** Opens the row with this title of the shown list, as a tap does. */
    private void tap(int listId, String title) throws InterruptedException {
        RecyclerView list = list(listId);
        // indexOf takes the first row whose title matches, so duplicate titles always open the
        // first one.
        int i = rows(list).indexOf(title);
        assertTrue(title + " not in " + rows(list), i >= 0);
        // performClick fires the row's click listener directly, with no touch events.
        list.getChildAt(i).performClick();
        await(() -> true);
    }

    /** Opens a menu entry and waits for its list to show that many rows. */
    private RecyclerView open(String entry, int count) throws InterruptedException {
        // The menu page's list is the one with the plain recyclerView id.
        tap(R.id.recyclerView, entry);
        // The count is of rows on screen, so a list longer than the window cannot reach it.
        await(() -> screen() instanceof LibraryBrowserFragment && screen().getView() != null
                && list(R.id.libraryBrowserRecyclerView).getChildCount() == count);
        return list(R.id.libraryBrowserRecyclerView);
    }

    /** Goes back to the screen before, as the back key does. */
    private void back() throws InterruptedException {
        // Remembers the page being left, so the wait ends only when a different page has its view.
        Fragment from = screen();
        activity.onBackPressed();
        await(() -> screen() != from && screen().getView() != null);
    }

    /** A finger goes down at the first point (x, y in the window), moves on and comes up at the last. */
    private void touch(float... points) {
        // All events share one down time. Each event is stamped 10 ms times its array index, so
        // the points fall 0, 20, 40 ms after the down.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and the rest are MOVE. touch(x, y, x, y)
            // is therefore a tap in place. An odd number of floats reads past the array.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Sent to the decor view, so the event reaches whichever view lies under the point, as
            // a real finger would.
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(down, down + 10 * i, action, points[i], points[i + 1], 0));
        }
    }

    /** Where the view's point at these fractions of its width and height is in the window. */
    private float[] at(int id, float fx, float fy) {
        View view = activity.findViewById(id);
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Window position plus fractions of the view's size. For example, 0.5 and 0.9 on the mini
        // player gives its centre column near the bottom edge. The sizes come from the layout
        // await performs.
        return new float[]{xy[0] + fx * view.getWidth(), xy[1] + fy * view.getHeight()};
    }

    private String currentTitle() {
        // Reads the PlaylistManager singleton's current item, which the engine and the mini player
        // follow.
        return PlaylistManager.getInstance().getCurrentMediaItem().getTitle();
    }

    @Test
    public void listsTheLibraryOpensAnAlbumAndPlaysItWithShuffleAndRepeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is hosted under the test's folder before the activity is built, so the
        // activity finds it running.
        PlaybackControllerTest.hostTheEngine(app, tmp.getRoot());
        // Installed before the activity starts, so the library tab's first query reads this store.
        FakeMediaStore store = FakeMediaStore.install();
        File dir = tmp.newFolder("Music");
        List<String> album = Arrays.asList("One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight");
        // Songs are added from Eight down to One, with One given 1 and Eight given 8. The album
        // page's One-to-Eight order therefore cannot come from insertion order.
        for (int i = album.size() - 1; i >= 0; i--) {
            store.addSong(dir, album.get(i), "Nina", 7, "Blue Moon", 20, i + 1, 10000);
            // A real tone file at each song's path gives the engine something to open.
            PlaybackControllerTest.writeTone(new File(dir, album.get(i) + ".mp3"), 440, 10);
        }
        // Solo, by another artist on another album, makes the two artists and two albums that the
        // browse lists check.
        store.addSong(dir, "Solo", "Art", 8, "Alpha", 21, 1, 10000);
        PlaybackControllerTest.writeTone(new File(dir, "Solo.mp3"), 440, 10);
        // The platform's extractor tells the player the song's length.
        MediaFormat solo = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
        // KEY_DURATION is in microseconds, so this is 10 s.
        solo.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // The track is registered under Solo's path with no sample bytes. Only Solo gets a known
        // length, and the seek checks run on Solo.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(dir, "Solo.mp3").getPath()), solo, new byte[0]);
        File playlist = new File(dir, "Drive.m3u");
        try (FileWriter w = new FileWriter(playlist)) {
            // The two entries are in this file order, Solo then Two, which the playlist page must
            // keep.
            w.write("#EXTM3U\nSolo.mp3\nTwo.mp3\n");
        }
        ContentValues file = new ContentValues();
        file.put("_data", playlist.getAbsolutePath());
        // The playlist file is entered in MediaStore's external Files table under its _data path,
        // so the library can find it among the files.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);

        // setup() runs create, start, resume and makes the window visible.
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // There are seven menu rows: the four library lists and three more entries.
        await(() -> screen() instanceof LibraryMenuFragment && list(R.id.recyclerView).getChildCount() == 7);
        assertEquals(Arrays.asList("Songs", "Artists", "Albums", "Playlists", "Sound effects", "Boost", "Makeup EQ"),
                rows(list(R.id.recyclerView)));

        // Nine rows: the eight album songs plus Solo.
        RecyclerView songs = open("Songs", 9);
        // The page passes no title: its toolbar, and the collapsing bar that copies the toolbar's,
        // show none over the page's own.
        Toolbar bar = screen().getView().findViewById(R.id.toolbar);
        assertTrue(TextUtils.isEmpty(bar.getTitle()));
        assertTrue(TextUtils.isEmpty(((CollapsingToolbarLayout) bar.getParent()).getTitle()));
        // Sorted by title, not by album, track number or insertion.
        assertEquals(Arrays.asList("Eight", "Five", "Four", "One", "Seven", "Six", "Solo", "Three", "Two"), rows(songs));
        LibraryBrowserAdapter index = (LibraryBrowserAdapter) songs.getAdapter();
        // getLabel gives each row the first letter of its title, and repeats it for rows that
        // share one: F for Five and Four, S for Seven, Six and Solo.
        assertEquals(Arrays.asList("E", "F", "F", "O", "S", "S", "S", "T", "T"),
                Arrays.asList(index.getLabel(0), index.getLabel(1), index.getLabel(2), index.getLabel(3),
                        index.getLabel(4), index.getLabel(5), index.getLabel(6), index.getLabel(7), index.getLabel(8)));
        // Tapping a song queues the whole list of nine, with the tapped one current.
        tap(R.id.libraryBrowserRecyclerView, "Solo");
        await(() -> PlaylistManager.getInstance().getTrackCount() == 9);
        assertEquals("Solo", currentTitle());
        PlaybackController engine = SoundTuneServiceClient.getEngine();
        // Waits for the engine and the mini player's text together, since each updates on its own
        // time.
        await(() -> engine.isPlayingState()
                && "Solo".contentEquals(((TextView) activity.findViewById(R.id.miniSongText)).getText()));
        // The mini play button is checked while playing, and a click pauses. Pausing keeps
        // playback from moving the position the seek checks read.
        assertTrue(((Checkable) activity.findViewById(R.id.miniPlayButton)).isChecked());
        activity.findViewById(R.id.miniPlayButton).performClick();
        await(() -> !engine.isPlayingState());

        // The panel dragged up from the mini player shows the full player, whose seek bar moves
        // playback; dragged down, the mini player again. The start's splash, over the whole
        // screen, has gone first.
        await(() -> !((App) activity.getApplication()).isSplashPending());
        // The start point is 90% down the mini player. It moves 40 px up, then to the window's
        // top, where the finger lifts.
        float[] from = at(R.id.miniPlayer, 0.5f, 0.9f);
        touch(from[0], from[1], from[0], from[1] - 40, from[0], 0, from[0], 0);
        await(() -> activity.findViewById(R.id.maxPlayer).getVisibility() == View.VISIBLE);
        from = at(R.id.seekBar, 0.9f, 0.5f);
        // A tap at 90% of the seek bar's width.
        touch(from[0], from[1], from[0], from[1]);
        await(() -> engine.getCurrentPosition() >= 8);
        from = at(R.id.seekBar, 0.1f, 0.5f);
        touch(from[0], from[1], from[0], from[1]);
        await(() -> engine.getCurrentPosition() <= 2);
        from = at(R.id.maxPlayer, 0.5f, 0.02f);
        // The reverse drag: from the top 2% of the full player, down 40 px, then to the window's
        // bottom at 1920.
        touch(from[0], from[1], from[0], from[1] + 40, from[0], 1920, from[0], 1920);
        await(() -> activity.findViewById(R.id.miniPlayer).getVisibility() == View.VISIBLE);
        // Back from the songs page to the menu.
        back();

        // Two artists, sorted by name.
        open("Artists", 2);
        assertEquals(Arrays.asList("Art", "Nina"), rows(list(R.id.libraryBrowserRecyclerView)));
        // An artist's page is another browser page, listing that artist's albums.
        tap(R.id.libraryBrowserRecyclerView, "Nina");
        await(() -> screen() instanceof LibraryBrowserFragment && screen().getView() != null
                && rows(list(R.id.libraryBrowserRecyclerView)).equals(Collections.singletonList("Blue Moon")));
        // Two backs: first to the artists list, then to the menu.
        back();
        back();

        open("Playlists", 1);
        assertEquals(Collections.singletonList("Drive"), rows(list(R.id.libraryBrowserRecyclerView)));
        tap(R.id.libraryBrowserRecyclerView, "Drive");
        // A playlist opens in the detail page, like an album does, with its rows in file order.
        await(() -> screen() instanceof LibraryDetailFragment && screen().getView() != null
                && list(R.id.libraryDetailRecyclerView).getChildCount() == 2);
        assertEquals(Arrays.asList("Solo", "Two"), rows(list(R.id.libraryDetailRecyclerView)));
        // Its header names the playlist, and its toolbar holds no album's placeholder.
        assertEquals("Drive", ((TextView) screen().getView().findViewById(R.id.contentText)).getText().toString());
        assertNotEquals("Album", ((TextView) screen().getView().findViewById(R.id.titleText)).getText().toString());
        back();
        back();

        // The albums are sorted by title.
        open("Albums", 2);
        assertEquals(Arrays.asList("Alpha", "Blue Moon"), rows(list(R.id.libraryBrowserRecyclerView)));
        tap(R.id.libraryBrowserRecyclerView, "Blue Moon");
        await(() -> screen() instanceof LibraryDetailFragment && screen().getView() != null
                && list(R.id.libraryDetailRecyclerView).getChildCount() == 8);
        // All eight album rows must fit the window to be counted. They come in album order, not
        // sorted by title.
        assertEquals(album, rows(list(R.id.libraryDetailRecyclerView)));
        // Each track's number shows on the ground under it.
        View number = list(R.id.libraryDetailRecyclerView).getChildAt(0).findViewById(R.id.imageView);
        SpeakerSummaryTest.assertDrawnTextShows(number);

        // Tapping an album track replaces the queue of nine with the album's eight, with Three
        // current.
        tap(R.id.libraryDetailRecyclerView, "Three");
        PlaylistManager queue = PlaylistManager.getInstance();
        await(() -> queue.getTrackCount() == 8 && "Three".equals(currentTitle()));
        // Captured before shuffling, in album order, for comparison after the shuffle.
        List<Integer> ordered = queue.getCurrentMusicIds();
        await(engine::isPlayingState);
        // The engine plays in the queue's order.
        assertEquals(ordered, engine.getTrackIds());
        assertEquals("Three", engine.getCurrentTrackInfo().getTitle());
        await(() -> "Three".contentEquals(((TextView) activity.findViewById(R.id.miniSongText)).getText()));

        screen().getView().findViewById(R.id.shuffleButton).performClick();
        await(() -> queue.getShuffleMode() == ToggleState.ON);
        List<Integer> shuffled = queue.getCurrentMusicIds();
        assertNotEquals(ordered, shuffled);
        // Sorted copies of both orders must be equal. Shuffling only reorders the ids; none is
        // lost or doubled.
        List<Integer> sorted = new ArrayList<>(shuffled);
        Collections.sort(sorted);
        List<Integer> expected = new ArrayList<>(ordered);
        Collections.sort(expected);
        assertEquals(expected, sorted);
        // The engine follows the new order as well.
        assertEquals(shuffled, engine.getTrackIds());

        // One click gives ALL, and both the service client and the queue report the same mode.
        screen().getView().findViewById(R.id.repeatButton).performClick();
        assertEquals(RepeatMode.ALL, SoundTuneServiceClient.getInstance().getRepeatMode());
        assertEquals(RepeatMode.ALL, queue.getRepeatMode());
    }
}
