package jp.selvedex.mle.soundtune.convert;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import jp.selvedex.mle.soundtune.config.PresetTables;

/**
 * Provides a utility wrapper around {@link Toast} for displaying messages.
 * Toasts are shown only while PresetTables.autoApply is set.
 * Provides overloads to accept either string content or string resources.
 */
public class ToastUtils {

    /**
     * Displays a toast message if {@link PresetTables#autoApply} is enabled.
     *
     * @param context  The Context used to display the toast.
     * @param message  The message text to display.
     * @param duration Duration of the toast ({@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}).
     */
    public static void showToast(Context context, CharSequence message, int duration) {
        // When autoApply is false every toast, including error toasts, is silently dropped.
        if (PresetTables.autoApply) {
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * Displays a toast using a string resource.
     *
     * @param context  The Context used to display the toast.
     * @param resId    Resource ID of the string to display.
     * @param duration Duration of the toast ({@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}).
     */
    public static void showToast(Context context, @StringRes int resId, int duration) {
        // getText keeps styled text spans, unlike getString.
        showToast(context, context.getResources().getText(resId), duration);
    }
}
