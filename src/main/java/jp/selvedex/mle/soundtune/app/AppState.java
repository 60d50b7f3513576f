/*
 * Tells whether any screen of the app is visible by counting started activities across the
 * process. It reports to analytics only when the count crosses zero: the first start enters the
 * foreground, and the stop that brings the count back to zero enters the background. One shared
 * instance is registered by App, and the count is guarded by that instance's lock so reads and
 * updates don't interleave.
 */
package jp.selvedex.mle.soundtune.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;

/**
 * Whether one of the app's screens is started (the app is in the foreground), followed through the
 * activity lifecycle callbacks that {@link App} registers; going to and from the background is
 * reported to analytics.
 */
public final class AppState implements Application.ActivityLifecycleCallbacks {

    private static final AppState instance = new AppState();

    private int startedActivities = 0;

    public static AppState getInstance() {
        return instance;
    }

    public synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        // Post-increment tests the old value, so only 0 to 1 reports the foreground; moving
        // between two screens starts the new one before stopping the old one (1, 2, 1), so no
        // report is sent.
        if (startedActivities++ == 0) {
            AnalyticsReporter.getInstance().reportEnterForeground();
        }
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        // Pre-decrement tests the new value, so only the step from 1 to 0 reports the background.
        if (--startedActivities == 0) {
            AnalyticsReporter.getInstance().reportEnterBackground();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
