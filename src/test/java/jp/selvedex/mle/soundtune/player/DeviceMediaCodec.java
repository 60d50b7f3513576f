/*
 * Adds a started flag to Robolectric's MediaCodec shadow. native_start sets the flag, and
 * native_stop and native_release clear it. While the flag is clear, getting an input buffer or
 * queueing input throws IllegalStateException.
 */
package jp.selvedex.mle.soundtune.player;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec, but with a device's answer to input once the codec is stopped or
 * released: getInputBuffer and queueInputBuffer throw IllegalStateException until it is started
 * again. ShadowMediaCodec leaves native_stop and native_release unshadowed, so there a released
 * codec still hands out its buffers and takes input, whose output no callback receives.
 * Registered for every test in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {

    // Callbacks run on the main looper while another thread stops or starts the codec.
    private volatile boolean started;

    @Override
    @Implementation
    protected void native_start() {
        // Set only after the shadow's own start returns, so a start that throws leaves the codec
        // counted as stopped.
        super.native_start();
        started = true;
    }

    @Implementation
    protected void native_stop() {
        // The flag is the only state this changes.
        started = false;
    }

    @Implementation
    protected void native_release() {
        started = false;
    }

    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        // Output buffers are still handed out; only input is refused.
        if (input && !started) {
            throw new IllegalStateException("codec is not started");
        }
        return super.getBuffer(input, index);
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        // Checked before the shadow takes the buffer, so nothing is queued on a stopped codec.
        if (!started) {
            throw new IllegalStateException("codec is not started");
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
