/*
 * Replaces App so the binding App makes to its own service reaches a real STService_. On the first
 * onCreate the service is built and its binder registered, App's start runs, every first-run
 * agreement is marked done, and only then is the service created. restart() runs onCreate again on
 * the same instance; because the field is already set, no second service is built. onTerminate
 * stops that service's worker before the next test begins.
 */
package jp.selvedex.mle.soundtune.app;

import android.content.ComponentName;
import android.os.HandlerThread;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.STService_;

/**
 * Robolectric starts this in place of App (its Test-prefixed name): App as it is, with the app's
 * own service made and handed to the binding that App starts, which Robolectric doesn't do. The
 * first run is marked done, so a test's start opens the main screen (FirstRunTest undoes it).
 */
public class TestApp extends App {
    /**
     * Null until the first onCreate and kept after that, so it also marks whether this is the
     * first start.
     */
    private ServiceController<STService_> service;

    @Override
    public void onCreate() {
        boolean first = service == null;
        if (first) {
            service = Robolectric.buildService(STService_.class);
            // Registered before super.onCreate(), because the bind that App's start makes must
            // already find the binder.
            Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, STService_.class), service.get().onBind(null));
        }
        super.onCreate();
        PrefManager prefs = PrefManager.getInstance();
        prefs.setUsageNoteAgreed(true);
        prefs.setEulaAgreed(true);
        prefs.setPrivacyPolicyAgreed(true);
        prefs.setStartupGuideDone(true);
        if (first) {
            // Created after the agreements are stored, so the service's start sees them set.
            service.create();
        }
    }

    /**
     * The app's next start on the same preferences, as near as one process comes: the preferences
     * write nothing until they are read again, as in a new process, and App's start runs again (the
     * service, which Robolectric never ends, stays as it is).
     */
    public void restart() {
        // Set before onCreate runs again, so the preferences of the earlier start are not written
        // back during the rerun.
        PrefManager.getInstance().saveSuspended = true;
        // Removed before the rerun so the start's new registration does not stack on the earlier
        // one.
        unregisterActivityLifecycleCallbacks(AppState.getInstance());
        onCreate();
    }

    /**
     * Robolectric ends the test here: the service's worker finishes what it was given first, or it
     * would write the preferences on into the next test while that test's start waits for them.
     */
    @Override
    public void onTerminate() {
        // The worker is read by reflection from the service's private field.
        HandlerThread worker = ReflectionHelpers.getField(service.get(), "workerThread");
        // quitSafely lets messages already due run before the looper ends. The join waits at most
        // 5 s, and an interrupt is kept by setting the flag again.
        worker.quitSafely();
        try {
            worker.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.onTerminate();
    }
}
