package jp.selvedex.mle.soundtune.convert;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import jp.selvedex.mle.soundtune.R;

/**
 * Provides a utility for opening URLs using Custom Tabs.
 * If no activity can handle the intent, the launcher falls back
 * to a toast message.
 */
public class CustomTabLauncher {

    /**
     * Opens the given URL in a Custom Tab.
     *
     * <p>If no activity can handle the intent, an error toast is
     * requested through {@link ToastUtils} instead.</p>
     *
     * @param context Context used to launch the Custom Tab.
     * @param uri     URI of the URL to be opened.
     */
    public static void launchUrl(Context context, Uri uri) {

        // A new default intent per call; no toolbar colour or other options are set.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        try {
            customTabsIntent.launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            // The toast is subject to ToastUtils' own condition and may not appear.
            ToastUtils.showToast(context, R.string.error_chrome_not_found, Toast.LENGTH_LONG);
        }

    }


}
