/*
 * Starts EQSettingsActivity_ from the intent its builder makes for a plain fragment hosted in a
 * bare FragmentActivity, editing a fresh EqualizerPreset, and drives the editor fragment tagged
 * "eq" through its own views. finishEditing presses back and reads the MultiBandEq the editor
 * returns, so every check is made on what a caller would receive.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The EQ editor, started with the intent its builder makes: a band edit comes back to the caller,
 * bank A's curve is copied onto bank B, and going down to 13 bands asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class EqSettingsActivityTest {

    /**
     * Rebuilt before every test, along with editor, the root view of the "eq" fragment.
     */
    private EQSettingsActivity_ activity;
    private View editor;

    @Before
    public void startEditor() {
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment list = new Fragment();
        // commitNow attaches the fragment at once, before the intent is built from it.
        caller.getSupportFragmentManager().beginTransaction().add(list, "list").commitNow();
        // A fresh preset has 31 bands at 0 dB in both banks, bank A showing.
        Intent intent = EQSettingsActivity_.visibleDialogOrNull(list)
                .setEqType(TuningPreset.PresetType.MAKEUP_CUSTOM)
                .setMultiBandEq(new EqualizerPreset())
                .setTargetBankIndex(0)
                .get();
        ActivityController<EQSettingsActivity_> controller = Robolectric.buildActivity(EQSettingsActivity_.class, intent);
        // The theme goes on the instance before setup creates the views, so they inflate themed.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        editor = activity.getSupportFragmentManager().findFragmentByTag("eq").requireView();
    }

    private MultiBandEq finishEditing() {
        // Back is the way out of the editor: it must finish with RESULT_OK and put the edited
        // preset under "multi_band_eq" as a serializable extra.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (MultiBandEq) shadowOf(activity).getResultIntent().getSerializableExtra("multi_band_eq");
    }

    @Test
    public void bankACurveIsPastedOntoBankBAndReturned() {
        // Band 3 of bank A gets raw value 150; the others stay at 0 dB.
        assertTrue(activity.acceptBandGain(3, 150));
        // Copy is taken while bank A shows, then bank B is selected and the copy pasted onto it.
        editor.findViewById(R.id.eqCopyButton).performClick();
        editor.findViewById(R.id.eqBankBRadio).performClick();
        editor.findViewById(R.id.eqPasteButton).performClick();

        MultiBandEq edited = finishEditing();
        List<MultiBandEq.BandGain> a = edited.getBankMap().get(MultiBandEq.EqBank.A);
        List<MultiBandEq.BandGain> b = edited.getBankMap().get(MultiBandEq.EqBank.B);
        // The bank showing at the end, B, is returned as the preset's current bank.
        assertEquals(MultiBandEq.EqBank.B, edited.getBank());
        assertEquals(BandSettings.BandCount2.toGain(150), a.get(3).getGain(), 0.001f);
        assertEquals(a.get(3).getGain(), b.get(3).getGain(), 0.001f);
        // Band 2 is 0 dB in A's curve, so it stays 0 in B after the paste.
        assertEquals(0f, b.get(2).getGain(), 0.001f);
    }

    @Test
    public void goingDownTo13BandsAsksFirstAndCancelKeeps31() {
        // Choosing 13 bands does not convert at once; it shows the "convert_eq" dialog after the
        // looper runs.
        editor.findViewById(R.id.eqBandsSmallRadio).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("convert_eq"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so the 31-band radio must be checked again and the curve
        // keeps 31 bands.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(((RadioButton) editor.findViewById(R.id.eqBandsLargeRadio)).isChecked());
        assertEquals(31, finishEditing().getBankMap().get(MultiBandEq.EqBank.A).size());
    }
}
