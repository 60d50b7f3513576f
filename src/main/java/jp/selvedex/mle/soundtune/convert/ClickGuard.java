package jp.selvedex.mle.soundtune.convert;

import android.os.SystemClock;
import android.view.View;

import androidx.preference.Preference;

/**
 * Provides click-throttling utilities to prevent rapid repeated clicks
 * on Views and Preferences. This class offers reusable abstract listeners
 * that automatically ignore clicks occurring within a short time interval.
 */
public class ClickGuard {

    /**
     * Debounced click listener for Preferences.
     * Ignores consecutive clicks occurring within a predefined timeout.
     */
    public static abstract class DebouncedPreferenceClickListener implements Preference.OnPreferenceClickListener  {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // A rejected click returns false, reporting the preference click as not handled.
            if (!isClickAllowed()) {
                return false;
            }
            return onPreferenceClicked(preference);
        }

        public abstract boolean onPreferenceClicked(Preference preference);
    }


    /**
     * Time of the last click. Used for global debouncing.
     */
    private static long lastClickTime = 0;

    /**
     * Determines whether a new click is allowed based on a timeout window.
     * Every call, allowed or not, restarts the window.
     *
     * @return {@code true} if more than 300 ms have passed since the last click,
     * {@code false} if the click should be ignored
     */
    private static boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        // Strictly greater than 300, so a click exactly 300 ms later is still ignored.
        boolean allowed = (now - lastClickTime) > 300;
        // Updated even when rejected, so continuous tapping every 200 ms never passes.
        lastClickTime = now;
        return allowed;
    }


    /**
     * Debounced click listener for Views.
     * Automatically ignores clicks occurring too quickly after the previous one.
     */
    public static abstract class DebouncedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!isClickAllowed()) {
                return;
            }
            onViewClicked(view);
        }

        public abstract void onViewClicked(View view);
    }

}
