package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsActivity_;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsBaseActivity;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;

/**
 * The speaker summary of the audio tab opens the editor on the host's bank and hands the editor's
 * answer on to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSummaryTest {

    /** Stands in for the main screen, which hosts the summary. */
    public static class Host extends AppCompatActivity implements SpeakerSettingsFragment.SpeakerSettingsListener {
        final Bank bank = Bank.createInitialBank(RuntimeEnvironment.getApplication(), SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.content);
            setContentView(content);
        }

        @Override public Bank getBank() { return bank; }
        @Override public CarProfile.SteeringSide getDisplayMode() { return CarProfile.SteeringSide.RIGHT; }
        @Override public void prepareSpeakerSettings() { calls.add("prepare"); }
        @Override public int getBankIndex() { return 3; }
        @Override public boolean isSimpleMode() { return false; }
        @Override public void onBankSwitched(int index, boolean force) { calls.add("switched " + index + " " + force); }
        @Override public void onSettingsChanged(boolean changed) { calls.add("changed " + changed); }
        @Override public void onSpeakerUnmatch() { calls.add("unmatch"); }
        @Override public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) { }
        @Override public void onNavigationRequested() { }
        @Override public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) { }
    }

    @Test
    public void theEditorOpensOnTheHostsBankAndItsAnswersReachTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SpeakerSettingsFragment summary = SpeakerSettingsTipsFragment.builder().withTransitionName("speaker").build();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content, summary).commitNow();

        summary.getView().findViewById(R.id.editButton).performClick();
        ShadowActivity shadow = shadowOf(host);
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SpeakerSettingsActivity_.class.getName(), editor.getComponent().getClassName());
        assertEquals(3, editor.getIntExtra("bankIndex", -1));

        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("saving", true).putExtra("bank_index", 3));
        summary.getView().findViewById(R.id.editButton).performClick();
        editor = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("aborting", true).putExtra("bank_index", 2));
        summary.getView().findViewById(R.id.editButton).performClick();
        editor = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("force_aborting", true)
                .putExtra("force_aborting_cause", SpeakerSettingsBaseActivity.ForceAbortingCause.SpeakerUnmatch));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("prepare", "changed true", "prepare", "switched 2 false", "prepare", "unmatch"), host.calls);
        assertNotNull(summary.getView());
    }
}
