package jp.selvedex.mle.soundtune.app;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import jp.selvedex.mle.soundtune.service.STService_;

/**
 * Robolectric starts this in place of App (its Test-prefixed name): App as it is, with the app's
 * own service made and handed to the binding that App starts, which Robolectric doesn't do.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ServiceController<STService_> service = Robolectric.buildService(STService_.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, STService_.class), service.get().onBind(null));
        super.onCreate();
        service.create();
    }
}
