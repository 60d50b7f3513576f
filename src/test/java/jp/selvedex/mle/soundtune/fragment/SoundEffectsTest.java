/*
 * Runs the whole app under Robolectric with a hosted playback engine and a fake media store
 * holding one generated tone. Setup starts that song from the library tab; each test then opens an
 * effects page and checks that a pick lands both in the service client and in the engine player's
 * filter or EQ status. The page helpers look through two fragment managers, the main content and
 * then the tab's child content. They poll with await, which idles the looper and lays the window
 * out at 1080 by 1920 each round, so list rows exist and have real sizes. One test restarts the
 * app to check that the makeup EQ order is kept in the preferences.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.AddonStoreActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.app.TestApp;
import jp.selvedex.mle.soundtune.library.FakeMediaStore;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.player.PlaybackController;
import jp.selvedex.mle.soundtune.player.PlaybackControllerTest;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * The player's effects, opened from the library tab's menu of the app's start while a song plays:
 * the sound field and its switch, the boost (which turns the sound field off) and the makeup EQ
 * (the region's presets; the custom ones play, the others lead to the add-on store) reach the
 * engine. On a phone's screen each makeup EQ cell shows its name, and a reorder is kept by the next
 * start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectsTest {

    /**
     * A fresh folder for each test holds the engine's files and the Music directory with the fake
     * song.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SoundTuneClient service = SoundTuneServiceClient.getInstance();
    private MainActivity_ main;
    /**
     * Set only once setup sees playback running; the tests read its player's filter and EQ status.
     */
    private PlaybackController engine;

    /** Runs what the screens posted, laid out on a phone's screen, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The loop always runs at least once, even when the condition already holds, so await(()
        // -> true) serves as a single idle-and-layout pass. It gives up after 500 rounds of 10 ms,
        // about five seconds, and then fails with "timed out".
        for (int i = 0; i == 0 || (i < 500 && !condition.getAsBoolean()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            View root = main.getWindow().getDecorView();
            // The window is measured and laid out by hand at a fixed phone size. This makes
            // RecyclerViews bind their rows and gives views the widths that the fit checks rely
            // on.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A view of the screen that the library tab shows now; null while it has none. */
    private <T extends View> T view(int id) {
        // Returns null rather than failing while no page or page view exists yet, so callers can
        // keep polling through await.
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment screen = tab.getChildFragmentManager().findFragmentById(R.id.content);
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    /** The titles of the rows that the list shows. */
    private List<String> rows(int listId) {
        RecyclerView list = view(listId);
        List<String> rows = new ArrayList<>();
        // A missing list yields an empty list of rows, which keeps the await in rows(listId,
        // count) polling instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.contentText)).getText().toString());
        }
        return rows;
    }

    /** The rows of the list once it shows this many. */
    private List<String> rows(int listId, int count) throws InterruptedException {
        await(() -> rows(listId).size() == count);
        return rows(listId);
    }

    /** Taps the row with this title of the list, once it shows. */
    private void tap(int listId, String title) throws InterruptedException {
        await(() -> rows(listId).contains(title));
        ((RecyclerView) view(listId)).getChildAt(rows(listId).indexOf(title)).performClick();
        // Titles are read in child order, so the index of a title is also the index of its child
        // view. The final pass lets the work posted by the click run.
        await(() -> true);
    }

    /** The app started as the launcher does, with a song of the library tab playing. */
    @Before
    public void playASong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is hosted and the tone written before the activity starts, so the library
        // finds the song when it first loads.
        PlaybackControllerTest.hostTheEngine(app, tmp.getRoot());
        File dir = tmp.newFolder("Music");
        FakeMediaStore.install().addSong(dir, "Solo", "Art", 8, "Alpha", 21, 1, 10000);
        PlaybackControllerTest.writeTone(new File(dir, "Solo.mp3"), 440, 10);

        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // From the start page to Songs and then Solo, which starts playback. The engine is read
        // only after that tap and is awaited until it reports a playing state.
        tap(R.id.recyclerView, "Songs");
        tap(R.id.libraryBrowserRecyclerView, "Solo");
        engine = SoundTuneServiceClient.getEngine();
        await(() -> engine != null && engine.isPlayingState());
        // Back returns to the library menu page, where each test's first tap is made.
        main.onBackPressed();
    }

    /** The makeup EQ list of the region (none given here), as a first start sets it up. */
    private static final List<String> REGION_ORDER = Arrays.asList("Super bass", "Powerful", "Natural", "Vocal",
            "Vivid", "Dynamic", "Flat", "Custom 1", "Custom 2");

    /** The control lies within the cell, as laid out. */
    private static void assertInside(View control, View cell) {
        // Compares window positions, so the cell's own offset within the list counts. A control of
        // zero width also fails the check.
        int[] at = new int[2];
        int[] cellAt = new int[2];
        control.getLocationInWindow(at);
        cell.getLocationInWindow(cellAt);
        assertTrue(control.getWidth() > 0 && at[0] >= cellAt[0]
                && at[0] + control.getWidth() <= cellAt[0] + cell.getWidth());
    }

    /**
     * The names that the makeup EQ list's cells show, read from the cells as laid out while the list
     * scrolls to its end: each name gets the width of its text, and the cell's controls fit.
     */
    private List<String> shownNames() throws InterruptedException {
        RecyclerView list = view(R.id.recyclerView);
        Map<Integer, String> names = new TreeMap<>();
        // Rows are keyed by adapter position in a TreeMap, so a row seen twice while scrolling
        // counts once and the names come out in list order. The loop stops after 10 passes or once
        // every item has been seen.
        for (int i = 0; i < 10 && names.size() < list.getAdapter().getItemCount(); i++) {
            await(() -> true);
            for (int c = 0; c < list.getChildCount(); c++) {
                View cell = list.getChildAt(c);
                TextView name = cell.findViewById(R.id.contentText);
                String text = name.getText().toString();
                // The text must fit in the label's width less its padding, so a clipped name
                // fails, with its width given in the message.
                assertTrue(text + " gets " + name.getWidth() + "px", name.getWidth() - name.getTotalPaddingLeft()
                        - name.getTotalPaddingRight() >= name.getPaint().measureText(text));
                assertInside(cell.findViewById(R.id.addButton), cell);
                assertInside(cell.findViewById(R.id.dragButton), cell);
                names.put(list.getChildAdapterPosition(cell), text);
            }
            // Each pass scrolls half the list's height so that rows overlap between passes.
            // Afterwards the list goes back to the top, so a later drag starts from the first
            // cell.
            list.scrollBy(0, list.getHeight() / 2);
        }
        list.scrollToPosition(0);
        await(() -> true);
        return new ArrayList<>(names.values());
    }

    /** Drags the first cell by its Move handle over the second, as a finger does, once the splash has gone. */
    private void dragFirstOverSecond() throws InterruptedException {
        // The drag is made only once the app reports no splash pending.
        await(() -> !((App) main.getApplication()).isSplashPending());
        RecyclerView list = view(R.id.recyclerView);
        View handle = list.getChildAt(0).findViewById(R.id.dragButton);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // The finger goes down at the handle's centre, moves one step and then two steps, and is
        // lifted at two. For example, if the second cell's left edge is at 300 px, the step is 180
        // and the finger ends 360 px to the right, past where the second cell starts.
        float step = list.getChildAt(1).getLeft() * 0.6f;
        View window = main.getWindow().getDecorView();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart from a down time of 0, and an idle-and-layout pass follows
            // each one so the list reacts before the next event.
            window.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, action, x + step * Math.min(i, 2), y, 0));
            await(() -> true);
        }
    }

    /** A new start of the app on the same preferences, on to the makeup EQ page of its main screen. */
    private void restartToTheMakeupEq() throws InterruptedException {
        ((TestApp) RuntimeEnvironment.getApplication()).restart();
        // The application is restarted on the same preferences, so the order shown can come only
        // from what was stored.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        tap(R.id.recyclerView, "Makeup EQ");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheMakeupEqCellsShowTheirNamesAndAReorderIsKeptAcrossANewStart() throws Exception {
        tap(R.id.recyclerView, "Makeup EQ");
        assertEquals(REGION_ORDER, shownNames());
        dragFirstOverSecond();
        List<String> reordered = new ArrayList<>(REGION_ORDER);
        // The expected order after the drag: the first two names traded, everything else
        // unchanged.
        Collections.swap(reordered, 0, 1);
        assertEquals(reordered, shownNames());
        restartToTheMakeupEq();
        assertEquals(reordered, shownNames());

        // After a reset of all settings the next start sets the region's order up again.
        PrefManager.getInstance().reset();
        main.onBackPressed();
        tap(R.id.recyclerView, "Makeup EQ");
        dragFirstOverSecond();
        assertEquals(reordered, shownNames());
        restartToTheMakeupEq();
        assertEquals(REGION_ORDER, shownNames());
    }

    private FilterStatus filters() {
        // The engine's player is the source of truth for what actually reaches the audio.
        return engine.player.getFilterStatus();
    }

    @Test
    public void aSoundFieldAndItsSwitchReachTheEngineAndABoostTurnsTheSoundFieldOff() throws Exception {
        tap(R.id.recyclerView, "Sound effects");
        // Passing the count of 7 makes this wait until all seven rows are bound before reading
        // them.
        assertEquals(Arrays.asList("Off", "Concert hall", "Open air", "Club", "Cafe", "Opera hall", "DJ dance party"),
                rows(R.id.effectRecyclerView, 7));
        assertEquals("Off", ((TextView) view(R.id.effectTypeText)).getText().toString());
        tap(R.id.effectRecyclerView, "Club");
        // The picked name (white) and the others (grey) show on the list's ground.
        RecyclerView fields = view(R.id.effectRecyclerView);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView name = fields.getChildAt(i).findViewById(R.id.contentText);
            SpeakerSummaryTest.assertShowsOn(name, name.getCurrentTextColor());
        }
        assertEquals(LiveSimulation.SoundFieldMode.CLUB, service.getLiveSimulation().getMode());
        // One pick reaches both places: the client's LiveSimulation becomes CLUB and the engine's
        // filter reports LIVE_REC.
        assertEquals(FilterStatus.SoundFieldMode.LIVE_REC, filters().getSoundFieldMode());
        assertEquals("Club", ((TextView) view(R.id.effectTypeText)).getText().toString());

        // With Club picked, switching on gives the ApplauseModeClub_M applause mode, and switching
        // off gives ApplauseModeOff. The client's enabled flag follows each change.
        view(R.id.effectSwitch).performClick();
        await(() -> filters().getApplauseEffectMode() == FilterStatus.ApplauseEffectMode.ApplauseModeClub_M);
        assertTrue(service.isSoundEffectEnabled());
        view(R.id.effectSwitch).performClick();
        await(() -> filters().getApplauseEffectMode() == FilterStatus.ApplauseEffectMode.ApplauseModeOff);
        assertFalse(service.isSoundEffectEnabled());

        main.onBackPressed();
        tap(R.id.recyclerView, "Boost");
        await(() -> view(R.id.boostLowRadioButton) != null);
        // Picking low boost sets the engine's boost to LOW and turns the sound field off in both
        // the client and the filter.
        view(R.id.boostLowRadioButton).performClick();
        await(() -> filters().getBeatBlasterMode() == FilterStatus.BeatBlasterMode.LOW);
        // The boost goes with no sound field: the service turns it off.
        assertEquals(LiveSimulation.SoundFieldMode.OFF, service.getLiveSimulation().getMode());
        assertEquals(FilterStatus.SoundFieldMode.OFF, filters().getSoundFieldMode());
        view(R.id.boostHighRadioButton).performClick();
        await(() -> filters().getBeatBlasterMode() == FilterStatus.BeatBlasterMode.HIGH);
        // The client reports the boost level through getSuperTodorokiSound, which must match the
        // engine's HIGH.
        assertEquals(BeatBlasterLevel.HIGH, service.getSuperTodorokiSound());

        // A tap on the ring moves on to the next level, OFF after HIGH.
        view(R.id.ring).performClick();
        await(() -> filters().getBeatBlasterMode() == FilterStatus.BeatBlasterMode.OFF);
        assertEquals(BeatBlasterLevel.OFF, service.getSuperTodorokiSound());
    }

    @Test
    public void theMakeupEqListsTheRegionsPresetsAndACustomPickReachesTheEngine() throws Exception {
        // The user's custom curve: bank B lifts its sixth band.
        EqualizerPreset custom = new EqualizerPreset();
        // Index 5 of bank B is the sixth band; a gain of 3 there is the only change made to the
        // preset.
        custom.getBankMap().get(MultiBandEq.EqBank.B).get(5).setGain(3f);
        PrefManager.getInstance().setCustomMakeupEq(custom);

        tap(R.id.recyclerView, "Makeup EQ");
        assertEquals(REGION_ORDER, rows(R.id.recyclerView, 9));
        // Picking Custom 2 selects the CUSTOM preset on bank B. The engine's 31 band gains then
        // read 3 at index 5 and 0 at its neighbour, index 4, so the curve reaches the player
        // unshifted.
        tap(R.id.recyclerView, "Custom 2");
        assertEquals(EqualizerPreset.EqPresetType.CUSTOM, service.getMakeupEq().getPresetType2());
        assertEquals(MultiBandEq.EqBank.B, service.getMakeupEq().getBank());
        List<Float> played = engine.player.getMultiBandEqualizerStatus().getBandGainInfo();
        assertEquals(31, played.size());
        assertEquals(3f, played.get(5), 0.001f);
        assertEquals(0f, played.get(4), 0.001f);

        // A preset not bought asks first, and its Get opens the add-on store; the player keeps its EQ.
        tap(R.id.recyclerView, "Super bass");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One pass lets the store activity start before it is read. The final check confirms the
        // picked preset is still CUSTOM.
        await(() -> true);
        assertEquals(AddonStoreActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EqualizerPreset.EqPresetType.CUSTOM, service.getMakeupEq().getPresetType2());
    }
}
