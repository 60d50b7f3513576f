/*
 * Runs the audio settings tab as a small navigator over its child fragment manager. setupViews
 * puts the bank menu into R.id.content once. Each menu item replaces the menu with another screen
 * and pushes it on the back stack, so going back returns to the menu. Toolbar requests from child
 * screens are passed up to the hosting activity when it is a BaseActivity.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;

/**
 * The audio settings tab: holds the bank menu, and the screens that its items open, in its own
 * R.id.content.
 */
public class AudioSettingsFragment extends Fragment implements LibraryBrowserListener {

    /** Kept across re-creation by the generated subclass. */
    int savedOrientation;

    void setupViews() {
        FragmentManager fm = getChildFragmentManager();
        // Checking first keeps a child restored after re-creation, instead of laying a second menu
        // over it.
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction()
                    .replace(R.id.content, AudioSettingsFragment2.builder().build())
                    .commit();
        }
    }

    /**
     * A menu item: the source calibration, the foundation EQ and the speaker summary open in the
     * tab, the data lock asks for the password.
     */
    @Override
    public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
        FragmentManager fm = getChildFragmentManager();
        // Items are told apart by the string resource id that itemId carries; an id not listed
        // here does nothing.
        if (itemId == R.string.view_title_foundation_e_q) {
            fm.beginTransaction()
                    .replace(R.id.content, AudioEqFragment.builder()
                            .withEqType(TuningPreset.PresetType.FOUNDATION).withTransitionName("eq").build())
                    .addToBackStack(null)
                    .commit();
        } else if (itemId == R.string.view_title_speaker_settings) {
            fm.beginTransaction()
                    .replace(R.id.content, SpeakerSettingsTipsFragment.builder().withTransitionName("speaker").build())
                    .addToBackStack(null)
                    .commit();
        } else if (itemId == R.string.view_title_source_calibration) {
            fm.beginTransaction()
                    .replace(R.id.content, SourceCalibrationFragment2.builder().build())
                    .addToBackStack(null)
                    .commit();
        } else if (itemId == R.string.button_data_lock) {
            // The dialog is shown over the tab instead of replacing content, so it adds no back
            // stack entry.
            new PasswordDialogFragment().show(fm, "password");
        }
    }

    @Override
    public void onNavigationRequested() {
        // Does nothing when the stack is empty, so on the menu itself this request has no effect.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) {
        FragmentActivity activity = getActivity();
        // Any other host leaves the toolbar unconfigured.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).configureToolbar(toolbar, title, canNavigateUp);
        }
    }
}
