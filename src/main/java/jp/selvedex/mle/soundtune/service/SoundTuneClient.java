/*
 * Abstract base for the client side of the sound-tuning service. It joins SoundTuneController's
 * commands with Unbindable's unbind(), and adds binding control (init, bind, isBound, whenBound,
 * unbindAll) and read-only state queries. init(application) returns the client, so binding can
 * follow in the same expression. SoundTuneServiceClient is the implementation shown, and it
 * forwards these calls to the bound service.
 */
package jp.selvedex.mle.soundtune.service;

import android.app.Application;
import android.os.Bundle;

import jp.selvedex.mle.soundtune.analyzer.SCAnalyzer;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public abstract class SoundTuneClient implements SoundTuneController, Unbindable {
  public abstract void bind();
  public abstract boolean isBound();
  public abstract void unbindAll();
  public abstract SCAnalyzer getAudioEngine();
  public abstract SoundTuneClient init(Application application);
  public abstract boolean isMuted();
  public abstract boolean isPlaying();
  public abstract boolean isReady();
  /**
   * In SoundTuneServiceClient the runnable may run on a background thread rather than the caller's
   * thread.
   */
  public abstract void whenBound(Runnable runnable);
  public abstract boolean isConnected();
  public abstract Bundle getDialogBundle();
  /** A push alert: stored, and shown by the screen in front at once. */
  public abstract void handleAlertBundle(Bundle bundle);
  public abstract int getSelectedCarIndex();
  public abstract int getMasterVolume();
  public abstract boolean isMasterVolumeLimitEnabled();
  public abstract SoundSwitch getMasterMuteState();
  public abstract EngineState getDrivingState();
  public abstract boolean isInterrupted();
  public abstract void pausePlayback();
}
