package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.MainActivity;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.model.equalizer.ArtworkInfo;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * The sound effects and boost screens in the main screen, which hosts them: what they show comes
 * from the service, and the user's changes go back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectsTest {

    private final SoundTuneClient service = SoundTuneServiceClient.getInstance();
    private MainActivity main;

    private <T extends Fragment> T show(T screen) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** A sound field as the service holds it: a title and its (one) artwork. */
    private static LiveSimulation soundField(LiveSimulation.SoundFieldMode mode, String title) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(-1);
        parcel.writeInt(0);
        parcel.writeValue(true);
        parcel.setDataPosition(0);
        LiveSimulation field = new LiveSimulation();
        field.setMode(mode);
        field.setTitle(title);
        field.setArtworkInfo(new ArrayList<>(Collections.singletonList(ArtworkInfo.CREATOR.createFromParcel(parcel))));
        parcel.recycle();
        return field;
    }

    @Test
    public void theEffectSwitchAndTheBoostLevelReachTheServiceAndABoostTurnsTheSoundFieldOff() {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ShadowLooper.idleMainLooper();
        service.setLiveSimulation(soundField(LiveSimulation.SoundFieldMode.CLUB, "Club"));

        SoundEffectsFragment effects = show(SoundEffectsFragmentGenerated.builder().build());
        assertEquals("Club", effects.effectTypeText.getText().toString());
        assertFalse(effects.effectSwitch.isChecked());
        effects.effectSwitch.performClick();
        assertTrue(service.isSoundEffectEnabled());

        BoostFragment boost = show(BoostFragmentViews.builder().build());
        assertEquals(R.id.boostOffRadioButton, boost.boostRadios.getCheckedRadioButtonId());
        boost.getView().findViewById(R.id.boostHighRadioButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BeatBlasterLevel.HIGH, service.getSuperTodorokiSound());
        // The boost goes with no sound field: the service turns it off.
        assertEquals(LiveSimulation.SoundFieldMode.OFF, service.getLiveSimulation().getMode());
        assertFalse(service.isSoundEffectEnabled());

        // A tap on the ring moves on to the next level, OFF after HIGH.
        boost.ring.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.boostOffRadioButton, boost.boostRadios.getCheckedRadioButtonId());
        assertEquals(BeatBlasterLevel.OFF, service.getSuperTodorokiSound());
    }
}
