package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.AudioEqFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerSettingsTipsFragment;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * The audio tab of the main screen: its menu opens the foundation EQ (one entry per EQ bank of the
 * current bank; picking one switches the bank's EQ) and the speaker summary, hosted by the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTabTest {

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
    }
}
