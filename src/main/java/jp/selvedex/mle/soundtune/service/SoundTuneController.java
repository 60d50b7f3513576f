/*
 * A command interface for the service client that merges preference views, ServiceCommands,
 * SoundLog and track-list callbacks, and adds reset() and attachActivity(). The ServiceCommands
 * methods are declared again here unchanged. attachActivity takes a WeakReference, so the Activity
 * passed in is not held strongly through it.
 */
package jp.selvedex.mle.soundtune.service;

import android.app.Activity;

import java.lang.ref.WeakReference;

import jp.selvedex.mle.soundtune.audio.SoundLog;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.player.TrackListListener;
import jp.selvedex.mle.soundtune.preferences.PrefsView;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

public interface SoundTuneController extends PrefsView, ServiceCommands, SoundLog, TrackListListener {
    void reset();

    @Override // jp.selvedex.mle.soundtune.service.ServiceCommands
    void onConnectionReset();

    @Override // jp.selvedex.mle.soundtune.service.ServiceCommands
    void onSourceSelectionNeeded();

    @Override
    ConnectionType getConnectionMode();

    @Override
    ActivationState getConnectionStatus();

    void attachActivity(WeakReference<Activity> activityRef);

    @Override
    boolean isModelSupported(DeqModelCatalog.DeqModel model);
}
