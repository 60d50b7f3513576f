/*
 * Tests the speaker summary in two ways. In a bare Host that records its listener calls, the tests
 * check the editor intent and how each kind of answer maps to listener calls. From the real main
 * screen with an attached processor, they change settings and check the processor and the summary.
 * Those tests must call openSummary, openEditor and then save or answer in that order, because the
 * main and opened fields carry the activity and the request between them. Robolectric never starts
 * the editor, so it is built from the recorded intent, and its result is handed back by hand. Each
 * processor check compares a configuration against a snapshot taken before the change. The public
 * contrast helpers measure what the summary draws against the nearest plain colour under it.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsActivity_;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsBaseActivity;
import jp.selvedex.mle.soundtune.app.TestApp;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.service.StoredCar;
import jp.selvedex.mle.soundtune.widget.SpCarView;
import jp.selvedex.mle.soundtune.widget.SpLevelFineTuneView;
import jp.selvedex.mle.soundtune.widget.SpLevelView;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The speaker summary of the audio tab opens the editor on the host's bank and hands the editor's
 * answer on to the host; from the app's start, with the processor stand-in attached, what the
 * editor changes reaches the processor and, saved, shows on the summary; a steering side given up
 * is put back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class, instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class SpeakerSummaryTest {

    /** Stands in for the main screen, which hosts the summary. */
    public static class Host extends AppCompatActivity implements SpeakerSettingsFragment.SpeakerSettingsListener {
        /**
         * A fresh bank for each Host, handed to the summary through getBank().
         */
        final Bank bank = Bank.createInitialBank(RuntimeEnvironment.getApplication(), SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        /**
         * Records listener calls in order, so the test can check both which calls came and their
         * order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            // Set before super.onCreate, because AppCompat needs its theme before the window is
            // set up.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // Given the id that the summary is put into, so replace() has a container to use.
            content.setId(R.id.content);
            setContentView(content);
        }

        @Override public Bank getBank() { return bank; }
        @Override public CarProfile.SteeringSide getDisplayMode() { return CarProfile.SteeringSide.RIGHT; }
        @Override public void prepareSpeakerSettings() { calls.add("prepare"); }
        /**
         * The test expects this index as the editor's bankIndex extra.
         */
        @Override public int getBankIndex() { return 3; }
        @Override public boolean isSimpleMode() { return false; }
        @Override public void onBankSwitched(int index, boolean force) { calls.add("switched " + index + " " + force); }
        @Override public void onSettingsChanged(boolean changed) { calls.add("changed " + changed); }
        @Override public void onSpeakerUnmatch() { calls.add("unmatch"); }
        @Override public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) { }
        @Override public void onNavigationRequested() { }
        @Override public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) { }
    }

    /**
     * A new one for each test instance, closed in tearDown whether or not the test connected it.
     */
    private final AttachedProcessor attached = new AttachedProcessor();

    @After
    public void tearDown() throws Exception {
        attached.close();
    }

    @Test
    public void theEditorOpensOnTheHostsBankAndItsAnswersReachTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SpeakerSettingsFragment summary = SpeakerSettingsTipsFragment.builder().withTransitionName("speaker").build();
        // commitNow, so the summary's view exists before the edit button is looked up.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content, summary).commitNow();

        summary.getView().findViewById(R.id.editButton).performClick();
        ShadowActivity shadow = shadowOf(host);
        // getNextStartedActivityForResult takes the request off the queue, so each click is
        // matched with its own intent.
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SpeakerSettingsActivity_.class.getName(), editor.getComponent().getClassName());
        assertEquals(3, editor.getIntExtra("bankIndex", -1));

        // A save answer, expected to come through as "changed true".
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("saving", true).putExtra("bank_index", 3));
        summary.getView().findViewById(R.id.editButton).performClick();
        editor = shadow.getNextStartedActivityForResult().intent;
        // An abort answer that names bank 2, expected as "switched 2 false".
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("aborting", true).putExtra("bank_index", 2));
        summary.getView().findViewById(R.id.editButton).performClick();
        editor = shadow.getNextStartedActivityForResult().intent;
        // A forced abort for a speaker mismatch, expected as "unmatch".
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("force_aborting", true)
                .putExtra("force_aborting_cause", SpeakerSettingsBaseActivity.ForceAbortingCause.SpeakerUnmatch));
        shadowOf(Looper.getMainLooper()).idle();

        // Each of the three rounds records prepare before the call for its answer.
        assertEquals(List.of("prepare", "changed true", "prepare", "switched 2 false", "prepare", "unmatch"), host.calls);
        // The summary stays in place even after a forced abort.
        assertNotNull(summary.getView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the processor to hold another configuration frame under the id. */
    private static void assertReaches(ProcessorCore processor, int configId, byte[] before) throws InterruptedException {
        // The snapshot must be taken before the action. If it were taken after, a change that had
        // already arrived would sit in the snapshot and the wait would never end.
        assertTrue("configuration " + configId + " reaches the processor",
                await(() -> !Arrays.equals(before, processor.getConfiguration(configId))));
    }

    private MainActivity_ main;
    /**
     * Set by openEditor; answer() hands this same intent back, so the main screen matches the
     * result with its request.
     */
    private ShadowActivity.IntentForResult opened;

    /** Starts the app as the launcher does and opens the speaker summary of the audio tab. */
    private SpeakerSettingsFragment openSummary() {
        // A new main activity on every call; the restart tests call this twice, and the field then
        // holds the second one.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
        idle();
        AudioSettingsFragment tab = (AudioSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // Position 0 with the speaker settings title puts the summary into the tab's child
        // content.
        tab.onItemClick(0, R.string.view_title_speaker_settings, "", null);
        idle();
        return (SpeakerSettingsFragment) tab.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** The summary's edit button opens the editor. */
    private SpeakerSettingsActivity_ openEditor(SpeakerSettingsFragment summary) {
        summary.getView().findViewById(R.id.editButton).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SpeakerSettingsActivity_> controller =
                Robolectric.buildActivity(SpeakerSettingsActivity_.class, opened.intent);
        SpeakerSettingsActivity_ editor = controller.get();
        // The theme is set on the controller's activity before setup(), which runs onCreate.
        editor.setTheme(R.style.AppTheme);
        controller.setup();
        return editor;
    }

    /** Saves in the editor and hands its answer to the main screen. */
    private void save(SpeakerSettingsActivity_ editor) {
        shadowOf(editor).clickMenuItem(R.id.button_save);
        answer(editor);
    }

    /** Hands the closed editor's answer to the main screen. */
    private void answer(SpeakerSettingsActivity_ editor) {
        // Only a finished editor has a final result to hand back.
        assertTrue(editor.isFinishing());
        // Given the original intent, so receiveResult finds the request that opened the editor.
        shadowOf(main).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    @Test
    public void fromTheAppsStartSavedSpeakerChangesShowOnTheSummaryAndReachTheProcessor() throws Exception {
        ProcessorCore processor = attached.core;
        attached.connect();
        // Centimetres are set before the editor opens, so the distance dialog works in that unit.
        PrefManager.getInstance().setUnitModeCm(true);
        SpeakerSettingsFragment summary = openSummary();
        SpeakerSettingsActivity_ editor = openEditor(summary);
        Bank bank = editor.getBank();
        // The editor changes the client's current bank itself, not a copy, so the changes show
        // after the save.
        assertSame(SoundTuneServiceClient.getInstance().getCurrentBank(), bank);
        FragmentManager fm = editor.getSupportFragmentManager();
        TabLayout pages = editor.findViewById(R.id.tabLayout);

        // A level, tapped on the middle of the front left speaker's level slider: -7 of -24..10.
        pages.getTabAt(1).select();
        idle();
        SpeakerLevelFragment levels = (SpeakerLevelFragment) fm.findFragmentById(R.id.content);
        // Snapshot of configuration 0, taken before the slider is touched.
        byte[] speakerSettings = processor.getConfiguration(0);
        levels.frontLeftText.performClick();
        idle();
        SpeakerLevelDialogFragment levelDialog = (SpeakerLevelDialogFragment) fm.findFragmentByTag(SpeakerLevelDialogFragment.class.getName());
        SpLevelFineTuneView slider = levelDialog.levelView;
        // The dialog gets its size in a later layout pass, so the midpoint is computed only after
        // the height is set.
        assertTrue("the dialog is laid out", await(() -> slider.getHeight() > 0));
        // The middle of -24..10 is (-24 + 10) / 2 = -7, the value that the level text must show.
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertReaches(processor, 0, speakerSettings);
        assertEquals("-7dB", levelDialog.levelText.getText().toString());
        levelDialog.dismiss();

        // A crossover filter: the page opens on the subwoofer, whose low pass goes one step down.
        pages.getTabAt(2).select();
        idle();
        // The subwoofer's low pass in Hz before the click, for comparison.
        float lowPass = BandSettings.FreqConverter.toHz(bank.getFilters().get(SpeakerChannel.SUBWOOFER).getLpfFrequency());
        byte[] channels = processor.getConfiguration(11);
        fm.findFragmentById(R.id.content).getView().findViewById(R.id.lpfFreqLeftButton).performClick();
        // Read again from the bank, which the button changes right away.
        float lowered = BandSettings.FreqConverter.toHz(bank.getFilters().get(SpeakerChannel.SUBWOOFER).getLpfFrequency());
        assertTrue(lowered < lowPass);
        assertReaches(processor, 11, channels);

        // The time alignment: the front right speaker's distance, 122.5 cm, picked on the number picker.
        pages.getTabAt(3).select();
        idle();
        byte[] delays = processor.getConfiguration(10);
        fm.findFragmentById(R.id.content).getView().findViewById(R.id.frontRightText).performClick();
        idle();
        TimeAlignmentDialogFragment distanceDialog = (TimeAlignmentDialogFragment) fm.findFragmentByTag(TimeAlignmentDialogFragment.class.getName());
        distanceDialog.distanceText.performClick();
        idle();
        NumberPickerDialogFragment picker = (NumberPickerDialogFragment) fm.findFragmentByTag(NumberPickerDialogFragment.class.getName());
        // Values move in steps of 25, so index 49 gives 49 × 25 = 1225, which is 122.5 cm held in
        // tenths.
        picker.picker.setValue(1225 / 25);
        picker.getView().findViewById(R.id.npDoneButton).performClick();
        distanceDialog.dismiss();
        idle();
        // The bank's distances are indexed by speaker position ordinal.
        assertEquals(1225, BandSettings.DistanceCalculator.getSpeakerDistances(bank)[BandSettings.SpeakerPosition.FrontRight.ordinal()]);
        assertReaches(processor, 10, delays);

        // The listening position, the driver's seat, picked in the preset mode of the same page.
        View page = fm.findFragmentById(R.id.content).getView();
        page.findViewById(R.id.taModePresetRadio).performClick();
        page.findViewById(R.id.taPositionText).performClick();
        idle();
        ((AlertDialog) ((SpeakerTimeAlignmentFragment.ListeningPositionDialogFragment) fm.findFragmentByTag(
                SpeakerTimeAlignmentFragment.ListeningPositionDialogFragment.class.getName())).getDialog())
                .getListView().performItemClick(null, 0, 0);
        idle();

        // The layout, without the rear speakers, from the menu.
        byte[] channelsNow = processor.getConfiguration(11);
        shadowOf(editor).clickMenuItem(R.id.menu_speaker_layout);
        idle();
        SpeakerLayoutDialog layoutDialog = (SpeakerLayoutDialog) fm.findFragmentByTag(SpeakerLayoutDialog.class.getName());
        // The layout is chosen first and confirmed with the done button, and only then does it
        // reach the bank.
        layoutDialog.onSpeakerLayoutSelected(SpeakerLayout.STANDARD_FL_FR_SW);
        layoutDialog.getView().findViewById(R.id.doneButton).performClick();
        idle();
        assertEquals(SpeakerLayout.STANDARD_FL_FR_SW, bank.getSpeakerLayout());
        assertReaches(processor, 11, channelsNow);

        save(editor);

        // The save keeps the same bank object as the client's current one.
        assertSame(bank, SoundTuneServiceClient.getInstance().getCurrentBank());
        View rearLeft = summary.getView().findViewById(R.id.rearLeftLevel);
        // The layout without rear speakers hides the rear level, but it still keeps its place.
        assertEquals(View.INVISIBLE, rearLeft.getVisibility());
        SpLevelView frontLeft = summary.getView().findViewById(R.id.frontLeftLevel);
        assertEquals(-7, ((SpLevelView.SpLevel) ReflectionHelpers.getField(frontLeft, "levelMeter")).getLevel());
        SpLevelView frontRight = summary.getView().findViewById(R.id.frontRightLevel);
        // The summary shows the distance in the same tenths of a centimetre as the bank, 1225.
        assertEquals(1225f, (float) ReflectionHelpers.getField(frontRight, "distance"), 0f);
        SpLevelView subWoofer = summary.getView().findViewById(R.id.subWooferLevel);
        assertEquals(lowered, ((float[]) ReflectionHelpers.getField(subWoofer, "frequencies"))[0], 0f);
        Map<?, ?> seats = ReflectionHelpers.getField(summary.getView().findViewById(R.id.carView), "seats");
        boolean[] shown = new boolean[3];
        // Reads the selected flag of the first three seat positions from the car view's private
        // map.
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ReflectionHelpers.getField(seats.get(BandSettings.SeatPosition.values()[i]), "selected");
        }
        assertArrayEquals(new boolean[]{true, false, false}, shown);
    }

    /** Picks the steering side other than the car's in the editor's picker; true for left. */
    private static boolean pickOtherSide(SpeakerSettingsActivity_ editor) {
        // True when the car's side isn't LEFT, so the pick is always the side the car doesn't
        // have.
        boolean left = SoundTuneServiceClient.getInstance().getCurrentCar().getHandle() != CarProfile.SteeringSide.LEFT;
        shadowOf(editor).clickMenuItem(R.id.menu_steering_side);
        idle();
        HandlePickerDialogFragment picker = (HandlePickerDialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(HandlePickerDialogFragment.class.getName());
        picker.getView().findViewById(left ? R.id.handleLeftRadio : R.id.handleRightRadio).performClick();
        picker.getView().findViewById(R.id.doneButton).performClick();
        return left;
    }

    private static void assertShowsSide(SpeakerSettingsFragment summary, boolean left) {
        SpCarView car = summary.getView().findViewById(R.id.carView);
        // Compares by identity with the view's static spec for each side.
        assertSame(ReflectionHelpers.getStaticField(SpCarView.class, left ? "handleLeft" : "handleRight"),
                ReflectionHelpers.getField(ReflectionHelpers.getField(car, "handle"), "spec"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theEditorsTabNamesAreOneLineEachOnAPhone() {
        TabLayout pages = openEditor(openSummary()).findViewById(R.id.tabLayout);
        for (int i = 0; i < pages.getTabCount(); i++) {
            TextView name = ReflectionHelpers.getField(pages.getTabAt(i).view, "textView");
            assertEquals(name.getText().toString(), 1, name.getLineCount());
            // Checks that the single line also isn't cut short with an ellipsis.
            assertEquals(0, name.getLayout().getEllipsisCount(0));
        }
    }

    @Test
    public void aSteeringSideChangedAloneSurvivesSaveAndARestart() throws Exception {
        attached.connect();
        SpeakerSettingsActivity_ editor = openEditor(openSummary());
        // The title that the editor passes shows on its toolbar.
        assertEquals(editor.getString(R.string.view_title_speaker_settings), editor.getSupportActionBar().getTitle());
        boolean left = pickOtherSide(editor);
        save(editor);
        // Changing only the side must still count as a change, so the editor's answer asks to
        // save.
        assertTrue("the side is a change to save", shadowOf(editor).getResultIntent().getBooleanExtra("saving", false));

        // A restart reads what was stored.
        StoredCar.reload();
        assertShowsSide(openSummary(), left);
    }

    @Test
    public void aSteeringSideDiscardedIsTheOldOneAndTheUnitIsKeptAcrossANewStart() throws Exception {
        attached.connect();
        SpeakerSettingsFragment summary = openSummary();
        SpeakerSettingsActivity_ editor = openEditor(summary);
        // The other unit, on the time alignment page.
        boolean cm = PrefManager.getInstance().isUnitModeCm();
        ((TabLayout) editor.findViewById(R.id.tabLayout)).getTabAt(3).select();
        idle();
        editor.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(cm ? R.id.taUnitInchRadio : R.id.taUnitCentiRadio).performClick();
        assertEquals(!cm, PrefManager.getInstance().isUnitModeCm());

        // The other side, given up with Back and "don't save".
        boolean left = !pickOtherSide(editor);
        editor.onBackPressed();
        idle();
        ((androidx.appcompat.app.AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("abort_editing")).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        answer(editor);
        assertShowsSide(summary, left);

        // A new start of the app on the same preferences.
        ((TestApp) RuntimeEnvironment.getApplication()).restart();
        StoredCar.reload();
        assertShowsSide(openSummary(), left);
        assertEquals(!cm, PrefManager.getInstance().isUnitModeCm());
    }

    /**
     * The colour shows on what lies under the view (the first plain colour that it or a parent is
     * filled with): their contrast is 3:1 at least.
     */
    public static void assertShowsOn(View view, int colour) {
        View ground = view;
        // Climbs the parents until it finds a plain colour fill. ColorUtils.calculateContrast
        // needs an opaque background, so this one is the ground.
        while (!(ground.getBackground() instanceof ColorDrawable)) {
            ground = (View) ground.getParent();
        }
        // 3:1 is the least contrast allowed.
        assertTrue(ColorUtils.calculateContrast(colour, ((ColorDrawable) ground.getBackground()).getColor()) >= 3);
    }

    /** Every text and glyph that the view draws shows on what lies under it. */
    public static void assertDrawnTextShows(View view) {
        List<Integer> colours = new ArrayList<>();
        // At least 1×1, because Bitmap.createBitmap rejects a zero size when the view has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // This canvas records the paint colour of every drawText call and draws no text itself.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
                colours.add(paint.getColor());
            }

            @Override
            public void drawText(@NonNull CharSequence text, int start, int end, float x, float y, @NonNull Paint paint) {
                colours.add(paint.getColor());
            }
        });
        // With nothing drawn, the loop below would pass without checking anything.
        assertFalse(colours.isEmpty());
        for (int colour : colours) {
            // Each colour is measured against the view's own ground, the same one every time.
            assertShowsOn(view, colour);
        }
    }

    /** The speaker's name, level, filter and distance that the summary draws show on what lies under them. */
    @Test
    public void theSummarysLabelsShowOnTheirGround() throws Exception {
        attached.connect();
        // Checks the front left level, with a processor connected so the summary has values to
        // draw.
        assertDrawnTextShows(openSummary().getView().findViewById(R.id.frontLeftLevel));
    }
}
