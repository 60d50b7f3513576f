package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.AddonStoreActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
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
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SoundTuneClient service = SoundTuneServiceClient.getInstance();
    private MainActivity_ main;
    private PlaybackController engine;

    /** Runs what the screens posted, laid out on a phone's screen, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i == 0 || (i < 500 && !condition.getAsBoolean()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A view of the screen that the library tab shows now; null while it has none. */
    private <T extends View> T view(int id) {
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment screen = tab.getChildFragmentManager().findFragmentById(R.id.content);
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    /** The titles of the rows that the list shows. */
    private List<String> rows(int listId) {
        RecyclerView list = view(listId);
        List<String> rows = new ArrayList<>();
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
        await(() -> true);
    }

    /** The app started as the launcher does, with a song of the library tab playing. */
    @Before
    public void playASong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackControllerTest.hostTheEngine(app, tmp.getRoot());
        File dir = tmp.newFolder("Music");
        FakeMediaStore.install().addSong(dir, "Solo", "Art", 8, "Alpha", 21, 1, 10000);
        PlaybackControllerTest.writeTone(new File(dir, "Solo.mp3"), 440, 10);

        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        tap(R.id.recyclerView, "Songs");
        tap(R.id.libraryBrowserRecyclerView, "Solo");
        engine = SoundTuneServiceClient.getEngine();
        await(() -> engine != null && engine.isPlayingState());
        main.onBackPressed();
    }

    private FilterStatus filters() {
        return engine.player.getFilterStatus();
    }

    @Test
    public void aSoundFieldAndItsSwitchReachTheEngineAndABoostTurnsTheSoundFieldOff() throws Exception {
        tap(R.id.recyclerView, "Sound effects");
        assertEquals(Arrays.asList("Off", "Concert hall", "Open air", "Club", "Cafe", "Opera hall", "DJ dance party"),
                rows(R.id.effectRecyclerView, 7));
        assertEquals("Off", ((TextView) view(R.id.effectTypeText)).getText().toString());
        tap(R.id.effectRecyclerView, "Club");
        assertEquals(LiveSimulation.SoundFieldMode.CLUB, service.getLiveSimulation().getMode());
        assertEquals(FilterStatus.SoundFieldMode.LIVE_REC, filters().getSoundFieldMode());
        assertEquals("Club", ((TextView) view(R.id.effectTypeText)).getText().toString());

        view(R.id.effectSwitch).performClick();
        await(() -> filters().getApplauseEffectMode() == FilterStatus.ApplauseEffectMode.ApplauseModeClub_M);
        assertTrue(service.isSoundEffectEnabled());
        view(R.id.effectSwitch).performClick();
        await(() -> filters().getApplauseEffectMode() == FilterStatus.ApplauseEffectMode.ApplauseModeOff);
        assertFalse(service.isSoundEffectEnabled());

        main.onBackPressed();
        tap(R.id.recyclerView, "Boost");
        await(() -> view(R.id.boostLowRadioButton) != null);
        view(R.id.boostLowRadioButton).performClick();
        await(() -> filters().getBeatBlasterMode() == FilterStatus.BeatBlasterMode.LOW);
        // The boost goes with no sound field: the service turns it off.
        assertEquals(LiveSimulation.SoundFieldMode.OFF, service.getLiveSimulation().getMode());
        assertEquals(FilterStatus.SoundFieldMode.OFF, filters().getSoundFieldMode());
        view(R.id.boostHighRadioButton).performClick();
        await(() -> filters().getBeatBlasterMode() == FilterStatus.BeatBlasterMode.HIGH);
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
        custom.getBankMap().get(MultiBandEq.EqBank.B).get(5).setGain(3f);
        PrefManager.getInstance().setCustomMakeupEq(custom);

        tap(R.id.recyclerView, "Makeup EQ");
        assertEquals(Arrays.asList("Super bass", "Powerful", "Natural", "Vocal", "Vivid", "Dynamic", "Flat",
                "Custom 1", "Custom 2"), rows(R.id.recyclerView, 9));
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
        await(() -> true);
        assertEquals(AddonStoreActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EqualizerPreset.EqPresetType.CUSTOM, service.getMakeupEq().getPresetType2());
    }
}
