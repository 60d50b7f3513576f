/*
 * An empty final subclass of SoundTuneService; SoundTuneServiceClient binds to this class, and
 * lint's registered-component check is suppressed for it.
 */
package jp.selvedex.mle.soundtune.service;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public final class STService_ extends SoundTuneService {
}
