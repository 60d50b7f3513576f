package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.fragment.AudioEqFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsMenuFragment;
import jp.selvedex.mle.soundtune.fragment.SourceCalibrationFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerSettingsTipsFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerSummaryTest;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The audio tab of the main screen: its menu opens the foundation EQ (one entry per EQ bank of the
 * current bank; picking one switches the bank's EQ), the speaker summary and the calibration
 * wizard, hosted by the main screen. From the app's start with the processor stand-in attached:
 * the bank menu switches the processor to another bank and renames it, the EQ editor opened from
 * the list and the list's pick send the curve, and the data lock locks and unlocks the bank on the
 * processor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class AudioTabTest {

    private final SoundTuneClient client = SoundTuneServiceClient.getInstance();
    private final AttachedProcessor attached = new AttachedProcessor();
    private final ProcessorCore processor = attached.core;
    private MainActivity_ main;

    @After
    public void tearDown() throws Exception {
        attached.close();
    }

    /** The app started, the stand-in attached, and the audio tab shown. */
    private AudioSettingsFragment openAudioTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        attached.connect();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
        settle();
        return (AudioSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** What the processor keeps of the settings: the configurations written and the user record. */
    private String processorState() {
        StringBuilder state = new StringBuilder();
        for (int id : processor.getConfigurationIds()) {
            state.append(id).append(Arrays.toString(processor.getConfiguration(id)));
        }
        return state.append(Arrays.toString(processor.getUserConfiguration())).toString();
    }

    /** Runs what the screens posted; the clock moves on, since the stand-in's link pauses frames. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean reachesTheProcessor(String before) throws InterruptedException {
        return await(() -> !before.equals(processorState()));
    }

    /** The text field of a dialog built around one, which has no id. */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the second bank in the bank menu's list, which shows every bank. */
    private void switchToTheSecondBank() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_switch_settings_bank));
        Intent picker = shadowOf(main).getNextStartedActivity();
        ListView banks = Robolectric.buildActivity(SettingsBankActivity_.class, picker).setup().get().bankList;
        assertEquals(client.getBanks().size(), banks.getCount());
        banks.performItemClick(banks.getChildAt(1), 1, 1);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        settle();
    }

    /** The colour that the toolbar's sync item draws in its middle. */
    private int drawnSyncIcon() {
        View item = main.findViewById(R.id.menu_sync_to_asp);
        Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(bitmap));
        int colour = bitmap.getPixel(item.getWidth() / 2, item.getHeight() / 2);
        SpeakerSummaryTest.assertShowsOn(item, colour);
        return colour;
    }

    @Test
    public void theSyncItemsIconShowsWhetherAUserBankIsWrittenToTheProcessor() throws Exception {
        openAudioTab();
        client.duplicateBank(0, 1, "Weekend");
        // The processor holds its answers for a moment: the bank switched to is not written yet.
        processor.setResponsive(false);
        switchToTheSecondBank();
        assertFalse(client.getCurrentBank().isSynced());
        int unsynced = drawnSyncIcon();

        processor.setResponsive(true);
        // The service marks the bank synced, then broadcasts it; the screen tints on the broadcast.
        assertTrue(await(() -> client.getCurrentBank().isSynced() && drawnSyncIcon() != unsynced));
    }

    @Test
    public void theBankMenuSwitchesTheProcessorToAnotherBankAndRenamesIt() throws Exception {
        AudioSettingsFragment tab = openAudioTab();
        client.duplicateBank(0, 1, "Weekend");

        String before = processorState();
        switchToTheSecondBank();
        assertEquals(1, client.getCurrentCarIndex());
        assertEquals(Bank.BankType.CUSTOM, client.getCurrentBank().getBankType());
        assertTrue(reachesTheProcessor(before));
        // Once the processor has answered, the header shows the bank synced.
        View header = tab.requireView();
        assertTrue(await(() -> ((CompoundButton) header.findViewById(R.id.syncStatus)).isChecked()
                && !header.findViewById(R.id.syncButton).isEnabled()));

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_edit_bank_title));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Night drive");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The bank's title is the app's own: the header and the bank list show the new one.
        assertEquals("Night drive", ((TextView) tab.requireView().findViewById(R.id.titleText)).getText().toString());
        assertEquals("Night drive", client.getBanks().get(1).getDisplayName(main));
    }

    @Test
    public void aBankCopiedInFrontOfTheCurrentLastBankLeavesThatBankCurrent() throws Exception {
        openAudioTab();
        client.duplicateBank(0, client.getBanks().size(), "Weekend");
        client.selectBank(client.getBanks().size() - 1);
        settle();
        client.duplicateBank(0, 1, "Holiday");
        assertEquals("Weekend", client.getCurrentBank().getTitle());
    }

    @Test
    public void aBandEditedInTheEditorAndThePresetPickedInTheListReachTheProcessor() throws Exception {
        AudioSettingsFragment tab = openAudioTab();
        // The processor's foundation EQ is edited while it plays the app's source.
        client.setSourceMode(SourceType.SP_GENUINE_SOURCE);
        assertTrue(await(() -> processor.getSourceMode() == SourceMapper.toSourceCode(SourceType.SP_GENUINE_SOURCE)));
        tab.onItemClick(0, R.string.view_title_foundation_e_q, "", null);
        settle();
        AudioEqFragment list = (AudioEqFragment) tab.getChildFragmentManager().findFragmentById(R.id.content);
        assertEquals(0, main.getSelectedIndex());

        list.requireView().findViewById(R.id.editButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<EQSettingsActivity_> controller = Robolectric.buildActivity(EQSettingsActivity_.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        EQSettingsActivity_ editor = controller.setup().get();
        assertFalse(editor.isFinishing());
        String flat = processorState();
        // 200 Hz, a band the processor's 13 have too.
        assertTrue(editor.acceptBandGain(10, 150));
        assertTrue(reachesTheProcessor(flat));
        editor.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        MultiBandEq eq = client.getCurrentBank().getFoundationEq();
        assertEquals(BandSettings.BandCount2.toGain(150), eq.getBankMap().get(MultiBandEq.EqBank.A).get(10).getGain(), 0.001f);

        // Bank B's curve, still flat, goes to the processor when its entry is picked.
        String edited = processorState();
        RecyclerView entries = list.requireView().findViewById(R.id.recyclerView);
        entries.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertEquals(MultiBandEq.EqBank.B, client.getCurrentBank().getFoundationEq().getBank());
        assertTrue(reachesTheProcessor(edited));
        assertEquals(flat, processorState());
    }

    private void enterPassword(AudioSettingsFragment tab, String password) {
        tab.onItemClick(0, R.string.button_data_lock, "", null);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void theDataLockLocksAndUnlocksTheBankOnTheProcessor() throws Exception {
        AudioSettingsFragment tab = openAudioTab();
        String unlocked = processorState();
        enterPassword(tab, "secret");
        assertTrue(client.getCurrentBank().getLocked());
        assertTrue(reachesTheProcessor(unlocked));

        String locked = processorState();
        enterPassword(tab, "secret");
        assertFalse(client.getCurrentBank().getLocked());
        assertTrue(reachesTheProcessor(locked));
    }

    @Test
    public void theMenuOpensTheFoundationEqOfTheCurrentBankAndTheSpeakerSummary() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
        ShadowLooper.idleMainLooper();
        AudioSettingsFragment tab = (AudioSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);

        tab.onItemClick(0, R.string.view_title_foundation_e_q, "", null);
        ShadowLooper.idleMainLooper();
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.content) instanceof AudioEqFragment);
        MultiBandEq[] presets = activity.getPresets();
        assertEquals(2, presets.length);
        assertEquals(MultiBandEq.EqBank.A, presets[0].getBank());
        assertEquals(MultiBandEq.EqBank.B, presets[1].getBank());
        activity.onIndexChanged(1);
        assertEquals(MultiBandEq.EqBank.B,
                SoundTuneServiceClient.getInstance().getCurrentBank().getFoundationEq().getBank());
        assertEquals(1, activity.getSelectedIndex());

        tab.getChildFragmentManager().popBackStackImmediate();
        tab.onItemClick(0, R.string.view_title_speaker_settings, "", null);
        ShadowLooper.idleMainLooper();
        Fragment speaker = tab.getChildFragmentManager().findFragmentById(R.id.content);
        assertTrue(speaker instanceof SpeakerSettingsTipsFragment);
        assertTrue(speaker.getView() != null);

        // Back closes the page that the menu opened; the menu's calibration opens the wizard.
        activity.onBackPressed();
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.content) instanceof AudioSettingsMenuFragment);
        tab.onItemClick(0, R.string.view_title_source_calibration, "", null);
        ShadowLooper.idleMainLooper();
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.content) instanceof SourceCalibrationFragment);
    }

    @Test
    public void theProcessorBanksRouteButtonSaysTheProcessorIsNotConnectedOnceItIsUnplugged() throws Exception {
        AudioSettingsFragment tab = openAudioTab();
        assertEquals(Bank.BankType.PROCESSOR, client.getCurrentBank().getBankType());
        assertTrue(await(() -> client.getCurrentBank().isSynced()));

        // Unplugged: the system says so, and the accessory's streams end.
        StandInAccessory.link.close();
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY,
                new UsbAccessory("Interface Co.,Ltd.", "ASP", "stand-in", "1", null, "0001")));
        assertTrue(await(() -> client.getConnectionStatus() == ActivationState.DEACTIVATED));
        assertEquals(Bank.BankType.PROCESSOR, client.getCurrentBank().getBankType());

        View route = tab.requireView().findViewById(R.id.aspButton);
        assertEquals(View.VISIBLE, route.getVisibility());
        route.performClick();
        settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("asp_not_connected"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("asp_connected"));
    }
}
