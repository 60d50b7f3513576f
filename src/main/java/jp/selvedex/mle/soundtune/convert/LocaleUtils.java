package jp.selvedex.mle.soundtune.convert;

import android.os.Build;

import java.util.Locale;

/**
 * Utility class for retrieving locale information.
 *
 * <p>This class provides a single entry point to obtain the display locale
 * (the locale used by the system UI) with version-aware fallbacks.
 */
public class LocaleUtils {

    /**
     * Returns the display Locale.
     * <p>
     * Uses Locale.Category.DISPLAY on API 26+.
     * Falls back to Locale.getDefault() on older versions.
     */
    public static Locale getDisplayLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The display locale can differ from the default format locale on API 26+.
            return Locale.getDefault(Locale.Category.DISPLAY);
        }
        return Locale.getDefault();
    }
}
