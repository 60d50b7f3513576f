/*
 * Checks SpeakerSettingsActivity_ editing bank 1 of a stored car. The test holds the same Bank
 * object that the car stores, so edits made through the pages show on it at once. Tests switch
 * pages by selecting a tab and idling the looper. They feed dialog results straight into
 * onActivityResult or onResult rather than driving the dialogs. Then they read the bank back, or
 * the result Intent the activity finished with.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.AppDialogs;
import jp.selvedex.mle.soundtune.fragment.NumberPickerDialogFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerLevelDialogFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerLayoutDialog;
import jp.selvedex.mle.soundtune.fragment.TimeAlignmentDialogFragment;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.StoredCar;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;

/**
 * The speaker editor on a car whose current bank is a standard custom bank at index 1 (index 0 is
 * the processor's bank), opened as the speaker summary opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsActivityTest {

    /**
     * The very object the car stores at index 1, which the first test confirms with assertSame.
     */
    private Bank edited;
    private CarProfile car;
    private ActivityController<SpeakerSettingsActivity_> controller;
    private SpeakerSettingsActivity_ activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Preferences are set up before the bank and the activity, which read the unit mode and
        // other settings from them.
        PrefManager.getInstance().init(app);
        edited = Bank.createInitialBank(app, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        // The 1 here matches the bankIndex extra below, so the editor opens on this bank.
        car = StoredCar.install(app, Collections.singletonList(edited), 1);

        Intent intent = new Intent(app, SpeakerSettingsActivity_.class).putExtra("bankIndex", 1);
        controller = Robolectric.buildActivity(SpeakerSettingsActivity_.class, intent);
        activity = controller.get();
        // The theme is set before setup, so the pages inflate with the app's theme.
        activity.setTheme(R.style.AppTheme);
        controller.setup();
    }

    private Fragment showPage(int page) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(page).select();
        // Idling commits the tab's fragment transaction before the content fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private Intent finishedWith() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // Every leaving path in these tests returns RESULT_OK; save, cancel and forced abort
        // differ only in the extras.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private void answerLeaveDialog(int button) {
        // Idling lets the dialog fragment be added before its tag is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AppDialogs.MessageDialogFragment dialog = (AppDialogs.MessageDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("abort_editing");
        assertNotNull("leaving with changes asks first", dialog);
        // The dialog's answer is given through onResult with REQUEST_LEAVE, standing in for a
        // click on its button.
        activity.onResult(SpeakerSettingsBaseActivity.REQUEST_LEAVE, button, new Intent());
    }

    @Test
    public void aLevelChangedAndNotSavedIsPutBackOnLeaving() {
        Fragment levels = showPage(1);
        // FrontLeft gets -5, and the array goes back as the level dialog's result under its
        // content key.
        int[] changed = BandSettings.DistanceCalculator.getLevels(edited);
        changed[BandSettings.SpeakerPosition.FrontLeft.ordinal()] = -5;
        levels.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(SpeakerLevelDialogFragment.getContentView(), changed));
        // Read at [0], the slot that FrontLeft.ordinal() indexes above.
        assertEquals(-5, BandSettings.DistanceCalculator.getLevels(edited)[0]);

        activity.onBackPressed();
        // An unsaved change makes back ask first instead of finishing.
        assertFalse(activity.isFinishing());
        // The negative answer leaves without saving.
        answerLeaveDialog(DialogInterface.BUTTON_NEGATIVE);

        Intent result = finishedWith();
        // The default of true makes a missing extra fail the check.
        assertFalse(result.getBooleanExtra("saving", true));
        assertEquals(1, result.getIntExtra("bank_index", -1));
        // The level is put back to 0 in place, and the car still holds the same bank object.
        assertEquals(0, BandSettings.DistanceCalculator.getLevels(edited)[0]);
        assertSame(edited, car.getBanks().get(1));
    }

    @Test
    public void crossoverStepsStopAtTheChannelsRangeAndSaveKeepsThem() {
        Fragment filters = showPage(2);
        // The page opens on the subwoofer; the front speakers are the last channel to the right.
        View nextChannel = filters.getView().findViewById(R.id.filterRangeRightButton);
        // Up to 5 steps to the right, stopping when the button disables at the last channel.
        for (int i = 0; i < 5 && nextChannel.isEnabled(); i++) {
            nextChannel.performClick();
        }
        View higher = filters.getView().findViewById(R.id.hpfFreqRightButton);
        // The front speakers' high pass goes from 25 to 250 Hz; stepping past the top stays there.
        for (int i = 0; i < 20 && higher.isEnabled(); i++) {
            higher.performClick();
        }
        assertFalse(higher.isEnabled());
        // toHz converts the stored frequency value, and the delta of 0 demands exactly 250 Hz.
        assertEquals(250f, BandSettings.FreqConverter.toHz(
                edited.getFilters().get(SpeakerChannel.STANDARD_FRONT).getHpfFrequency()), 0f);
        View steeper = filters.getView().findViewById(R.id.hpfSlopeRightButton);
        // SLOPE_36DB is the steepest slope the button reaches.
        for (int i = 0; i < 20 && steeper.isEnabled(); i++) {
            steeper.performClick();
        }
        assertFalse(steeper.isEnabled());
        assertEquals(CrossoverFilter.FilterSlope.SLOPE_36DB,
                edited.getFilters().get(SpeakerChannel.STANDARD_FRONT).getHpfSlope());

        shadowOf(activity).clickMenuItem(R.id.button_save);
        Intent result = finishedWith();
        assertTrue(result.getBooleanExtra("saving", false));
        // Save writes the slope through to the car's bank 1.
        assertEquals(CrossoverFilter.FilterSlope.SLOPE_36DB,
                car.getBanks().get(1).getFilters()
                        .get(SpeakerChannel.STANDARD_FRONT).getHpfSlope());
    }

    @Test
    public void aDistancePickedInInchesIsStoredInMillimetresAndSentAsItsDelay() {
        // Inch mode, so the picker's value is read as tenths of an inch.
        PrefManager.getInstance().setUnitModeCm(false);
        Fragment timeAlignment = showPage(3);
        // Taps closer than 300 ms to the last one are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the front-right distance opens the time alignment dialog, tagged with its class
        // name.
        timeAlignment.getView().findViewById(R.id.frontRightText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimeAlignmentDialogFragment dialog = (TimeAlignmentDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TimeAlignmentDialogFragment.class.getName());
        assertNotNull(dialog);
        // The picker gives tenths of an inch: 30.0 in is 76.2 cm.
        dialog.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(NumberPickerDialogFragment.getResultKey(), 300));
        int[] distances = BandSettings.DistanceCalculator.getSpeakerDistances(edited);
        // The distance is stored as 762, which is 76.2 cm counted in millimetres.
        assertEquals(762, distances[BandSettings.SpeakerPosition.FrontRight.ordinal()]);
        // The other speakers keep their starting 0.
        assertEquals(0, distances[BandSettings.SpeakerPosition.FrontLeft.ordinal()]);

        // The processor's delay slots take the distances in millimetres, up to 350 cm.
        distances[BandSettings.SpeakerPosition.FrontLeft.ordinal()] = 5000;
        BandSettings.DistanceCalculator.setSpeakerDistances(edited, distances);
        int[] delays = new int[5];
        SoundTuneTransaction.fillChannelArray(delays, edited.getSpeakers(), edited.getSpeakerLayout());
        // The five slots carry FrontLeft capped at 3500, FrontRight at 762, and zeros for the
        // rest.
        assertArrayEquals(new int[]{3500, 762, 0, 0, 0}, delays);
    }

    @Test
    public void aLayoutWithoutRearSpeakersHidesTheirChannels() {
        Fragment levels = showPage(1);
        View rearLeft = levels.getView().findViewById(R.id.rearLeftPanel);
        assertEquals(View.VISIBLE, rearLeft.getVisibility());

        // The layout dialog's result picks a layout with the two front speakers only.
        activity.onResult(new Intent().putExtra(SpeakerLayoutDialog.getResultKey(), SpeakerLayout.STANDARD_FL_FR));
        assertEquals(SpeakerLayout.STANDARD_FL_FR, edited.getSpeakerLayout());
        // INVISIBLE, not GONE, so the hidden panels keep their space in the layout.
        assertEquals(View.INVISIBLE, rearLeft.getVisibility());
        assertEquals(View.INVISIBLE, levels.getView().findViewById(R.id.subWooferPanel).getVisibility());
        assertEquals(View.VISIBLE, levels.getView().findViewById(R.id.frontLeftPanel).getVisibility());
        // Only the first two channels stay enabled.
        assertArrayEquals(new boolean[]{true, true, false, false, false},
                BandSettings.DistanceCalculator.getEnabledChannels(edited));
    }

    @Test
    public void aBankReplacedWithAnotherLayoutClosesTheEditor() {
        // A copy with another layout replaces bank 1 in the car, so the editor's bank no longer
        // matches the stored one.
        Bank reloaded = edited.copy();
        reloaded.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_SW);
        car.getBanks().set(1, reloaded);
        activity.onBroadcastReceived("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED", 16);

        Intent result = finishedWith();
        // The forced abort sets force_aborting and gives SpeakerUnmatch as its cause.
        assertTrue(result.getBooleanExtra("force_aborting", false));
        assertEquals(SpeakerSettingsBaseActivity.ForceAbortingCause.SpeakerUnmatch,
                result.getSerializableExtra("force_aborting_cause"));
    }
}
