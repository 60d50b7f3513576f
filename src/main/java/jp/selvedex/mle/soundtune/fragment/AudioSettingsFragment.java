package jp.selvedex.mle.soundtune.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.selvedex.mle.soundtune.R;

/**
 * The audio settings tab: holds the bank menu (and the screens it opens) in its own R.id.content.
 */
public class AudioSettingsFragment extends Fragment {

    /** Kept across re-creation by the generated subclass. */
    int savedOrientation;

    void setupViews() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction()
                    .replace(R.id.content, AudioSettingsFragment2.builder().build())
                    .commit();
        }
    }
}
