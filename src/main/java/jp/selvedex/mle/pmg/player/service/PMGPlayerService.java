/*
 * Ties the service's foreground state to a player held in a static field. setPMGPlayer must be
 * called before the service starts. onStartCommand then asks that player for its notification and
 * id, and onTaskRemoved tells it to pause. Without a player or notification the service stops at
 * once.
 */
package jp.selvedex.mle.pmg.player.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Foreground service that keeps the process alive while PMGPlayer plays. PMGPlayer.startPlayerService
 * registers the player here and starts the service; the service shows the player's notification.
 */
public class PMGPlayerService extends Service {
    private static final String LOG_TAG = "LIBPMG";

    /** The player whose notification is shown; set before the service is started. */
    private static PMGPlayer sPMGPlayer = null;

    public static void setPMGPlayer(PMGPlayer pmgPlayer) {
        sPMGPlayer = pmgPlayer;
    }

    /**
     * Goes to the foreground with the player's notification. Without a player or notification there
     * is nothing to show, and the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The field is copied once into a local, so the check and the use see the same player.
        PMGPlayer player = sPMGPlayer;
        Notification notification = (player != null) ? player.getNotification() : null;
        if (notification != null) {
            startForeground(player.getNotificationId(), notification);
        } else {
            Logger2.w(LOG_TAG, "PMGPlayerService : no notification, stop.");
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    /**
     * The app's task is gone: playback pauses and the player forgets this service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PMGPlayer player = sPMGPlayer;
        if (player != null) {
            player.forcePause();
        }
        // The service stops even when no player is set.
        stopSelf();
    }
}
