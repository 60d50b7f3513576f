/*
 * Builds a notification that, when tapped, opens the system app-details settings screen for this
 * package, and registers the low-importance channel it posts to on API 26 and later. Both methods
 * use the channel id "MEDIA_PLAYBACK_CHANNEL", so the two strings must stay identical. On API 26
 * and later, createNotificationChannel must run before the built notification is posted, or it
 * will not be shown.
 */
package jp.selvedex.mle.soundtune.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;

public class NotificationHelper {
    private static final String tag = "SoundTune[" + NotificationHelper.class.getSimpleName() + "]";

    public static Pair<Integer, Notification> buildSettingsNotification(Context applicationContext) {
        // The "package:<name>" URI form is what ACTION_APPLICATION_DETAILS_SETTINGS expects in
        // order to pick the app.
        Uri uri = Uri.parse(String.format(Locale.ENGLISH, "package:%s", applicationContext.getPackageName()));
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        // API 31 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added there.
        // FLAG_UPDATE_CURRENT with request code 0 reuses any existing matching PendingIntent and
        // updates its extras.
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and later a builder without a channel id would produce a notification that is
        // never displayed.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(applicationContext, "MEDIA_PLAYBACK_CHANNEL") : new Notification.Builder(applicationContext);
        // The title resource is used as a format string, with the app name filled in as its
        // argument.
        String title = String.format(Locale.ENGLISH, applicationContext.getString(R.string.notification_android_title), applicationContext.getString(R.string.app_name));
        String text = applicationContext.getString(R.string.notification_android_text);
        // The two-argument getColor resolves the color against the current theme; older releases
        // use the single-argument form.
        int color = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? applicationContext.getResources().getColor(R.color.colorPrimary, applicationContext.getTheme()) : applicationContext.getResources().getColor(R.color.colorPrimary);

        builder.setContentTitle(title)
                .setColor(color)
                .setContentText(text)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentIntent(pendingIntent);

        // The returned id goes with the notification, so posting again with the same id replaces
        // it rather than adding a second one.
        return new Pair<>(384231, builder.build());
    }

    public static void createNotificationChannel(Context applicationContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                String channelName = applicationContext.getString(R.string.notification_android_channel_name);
                // IMPORTANCE_LOW shows the notification without sound, and turning off the badge
                // keeps the launcher icon free of a dot.
                NotificationChannel channel = new NotificationChannel("MEDIA_PLAYBACK_CHANNEL", channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
