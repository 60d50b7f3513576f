/*
 * Polls, on its own thread, whether audio from elsewhere is playing while the service's own player
 * is idle, and broadcasts a package-scoped intent each time the observed result flips. The loop in
 * start2 calls detectOtherAudio every pollIntervalMs and stores the answer in observedState, which
 * isOtherAudioPlaying returns; once stop clears running, isOtherAudioPlaying runs the detection
 * itself instead. start2 must supply the service first, since detection reads both the service and
 * the AudioManager it sets.
 */
package jp.selvedex.mle.soundtune.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.Semaphore;

import jp.selvedex.mle.soundtune.service.SoundTuneService;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * The detect of the other audio playing status
 * class.
 */
public class OtherAudioDetector {

    private static final String TAG = "ASP[" + OtherAudioDetector.class.getSimpleName() + "]";

    private SoundTuneService service;

    private boolean running;
    private AudioManager audioManager;

    /**
     * With 100 ms polling and a threshold of 3, detection fires on the fourth consecutive active
     * poll, about 300 ms after the first.
     */
    private final long pollIntervalMs;
    private final int detectThreshold;

    private boolean otherAudioPlaying;
    private boolean observedState;
    private int detectCounter;

    private Semaphore lock;

    private static OtherAudioDetector INSTANCE = new OtherAudioDetector();

    public OtherAudioDetector() {
        pollIntervalMs = 100;
        detectThreshold = 3;
        service = null;
        running = true;
        audioManager = null;
        otherAudioPlaying = false;
        observedState = false;
        detectCounter = 0;

        lock = new Semaphore(1);
    }

    private boolean detectOtherAudio() {

        boolean allowed = service.canRequestAudioFocus();
        boolean isPlaying = audioManager.isMusicActive();
        boolean pending = service.isFocusCallPending();
        boolean isInterrupt = service.isFocusLost();

        if (!otherAudioPlaying && allowed) {
            // Music must stay active for several polls before it counts as other audio
            if (!service.getPlayer().isPlayingState() && isPlaying) {
                // The post-increment compares the old count: counts 0, 1 and 2 return false, and
                // the fourth poll sees 3, passes, and the counter is reset below.
                if (detectCounter++ < detectThreshold) {
                    return false;
                }

                detectCounter = 0;

                Logger2.debug(TAG, "Detected Other Audio Playing.");
                return otherAudioPlaying = true;
            }
            // Any poll where the own player is playing or music is silent breaks the streak, so
            // the active polls must be consecutive.
            detectCounter = 0;
            return false;
        } else if (!otherAudioPlaying) {
            otherAudioPlaying = true;
        }

        // Once flagged, the result follows focus: true while focus may be requested, or while a
        // focus call is pending and focus has not been lost.
        return allowed || (pending && !isInterrupt) ;
    }

    public boolean isOtherAudioPlaying() {
        if (service != null && !running) {
            observedState = detectOtherAudio();
        }

        return observedState;
    }

    public void stop() { running = false; }

    public static OtherAudioDetector getInstance() {
        return INSTANCE;
    }

    public void start2(SoundTuneService service) {
        this.service = service;
        audioManager = (AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);


        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                boolean _last;
                boolean _value;

                while (running) {
                    _last = observedState;
                    observedState = _value = detectOtherAudio();

                    // Broadcasts only on a change, so listeners get one intent per transition
                    // rather than one per poll.
                    if (_value != _last) {
                        Logger2.debug(TAG, "Observing other audio state is changed -> " + _value);
                        intent = new Intent("jp.selvedex.mle.soundtune.sys.action.ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED");
                        intent.setPackage(service.getApplicationContext().getPackageName());
                        intent.putExtra("EXTRA_BOOLEAN_OTHER_AUDIO_PLAYING_STATE", _value);
                        service.getApplicationContext().sendBroadcast(intent);
                    }

                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                        Logger2.error(TAG, "InterruptedException error, " + e);
                    }
                }
            }
        }).start();
    }
}
