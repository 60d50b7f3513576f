/*
 * Runs BackgroundPlayerSupport end to end in Robolectric's instrumentation looper mode, where the
 * main looper runs on its own thread and the test thread only polls. setUp prepares the engine's
 * host, then creates the controller and gives it a source and a listener that records events.
 * tearDown closes the player, then deactivates. The one test writes two five-second WAVE tones,
 * loads them as tracks, and checks each step through the controller's state and the recorded
 * events.
 */
package jp.selvedex.mle.soundtune.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.media.Track;
import jp.selvedex.mle.soundtune.playlist.PlaylistManager;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The music player as the service drives it (BackgroundPlayerSupport over the engine and the
 * native stand-in): open, load two local files, play, skip to the next, seek and pause.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlaybackControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackgroundPlayerSupport controller;

    /** Standalone play, no USB device. Held here: the controller keeps it weakly. */
    private final ModelProvider source = new ModelProvider() {
        @Override public ActivationState getSoundModel() { return ActivationState.ACTIVATED; }
        @Override public SourceType getSettings() { return SourceType.STAND_ALONE; }
        @Override public ConnectionType getUsbState() { return ConnectionType.UNKNOWN; }
    };

    /**
     * Synchronized because listener callbacks can arrive on a thread other than the test's while
     * the test reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final PlayerEventListener listener = new PlayerEventListener() {
        @Override public void onStarted() { events.add("started"); }
        @Override public void onStopped() { events.add("stopped"); }
        @Override public void onSeekDone() { }
        @Override public void onFinished() { }
        // Open results are recorded as open: followed by the result code, e.g. open:SUCCESS.
        @Override public void onResult(PMGPlayer.ResultCode result) { events.add("open:" + result); }
        @Override public void onError2(PlayerStatus.ErrorStatus status, int err) { events.add("error:" + status); }
        @Override public void onUsbStateChanged(ConnectionType connection) { }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before create, so the permission, the native folder and the decoder are in place
        // when the controller is built.
        hostTheEngine(app, tmp.getRoot());
        MusicLibrary.getInstance().setContext(app);
        controller = BackgroundPlayerSupport.create(app);
        controller.setSourceState(source);
        controller.setPlayerListener(listener);
    }

    @After
    public void tearDown() {
        // Closes the player before deactivating, the reverse of the activate-then-prepare order in
        // the test.
        controller.permanentlyClosePlayer2();
        controller.deactivate2();
    }

    @Test
    public void playsSkipsSeeksAndPausesTwoLocalFiles() throws Exception {
        controller.activate2();
        controller.prepareToPlay2();
        assertTrue(controller.isPlayerOpened());
        // Both events are already in the list when prepareToPlay2 returns, with started first.
        assertEquals(Arrays.asList("started", "open:SUCCESS"), events);

        ArrayList<Track> tracks = new ArrayList<>(Arrays.asList(
                track(9001, tone("first.wav", 330)), track(9002, tone("second.wav", 550))));
        // Starts from index 0; playback begins asynchronously, hence the wait.
        assertTrue(controller.loadTracks(tracks, 0));
        await(controller::isPlayingState);
        int first = controller.player.getCurrentMusicID();
        assertEquals(tracks.get(0).getMusicId(), first);

        controller.skipToNextTrack();
        // Waits for both the second track's id and an idle skip, so the seek below doesn't overlap
        // the skip.
        await(() -> controller.player.getCurrentMusicID() == tracks.get(1).getMusicId() && controller.isSkipIdle());
        assertNotEquals(first, controller.player.getCurrentMusicID());

        controller.seekTo(2);
        // Both tracks have been played by the time of the seek.
        assertEquals(2, PlaylistManager.getInstance().getPlayCount());
        // getCurrentPosition reports at least the 2 sought to.
        assertTrue(controller.getCurrentPosition() >= 2);
        assertTrue(controller.isPlayingState());

        controller.pause2();
        await(() -> controller.getPlayStatus2() == PlayerStatus.PlayStatus.PAUSE);
        // Position sampled once paused; it must not move in the next 300 ms.
        int position = controller.player.getCurrentPosition();
        Thread.sleep(300);
        assertEquals(position, controller.player.getCurrentPosition());
        assertEquals(PMGPlayer.ResultCode.SUCCESS, controller.play2());
        // After play2 the position must pass the paused one, which shows playback resumed.
        await(() -> controller.player.getCurrentPosition() > position);
        // The event list goes into the message, so a failure shows which error arrived.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error:")));
    }

    /**
     * Builds a Track carrying only id, path and a title taken from the file name.
     */
    private static Track track(long id, File file) {
        Track track = new Track();
        track.setId(id);
        track.setTitle(file.getName());
        track.setPath(file.getPath());
        return track;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 20 s deadline; the condition is polled every 5 ms with no looper calls, since the main
        // looper runs on its own in this mode.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Five seconds of a tone, 44100 Hz stereo 16-bit WAVE. */
    private File tone(String name, int hz) throws IOException {
        File file = tmp.newFile(name);
        writeTone(file, hz, 5);
        return file;
    }

    /**
     * The engine's host: the music permission, the native stand-in's folder and the decoders'
     * MediaCodec (PCM passes through, in buffers of 16384 bytes).
     */
    public static void hostTheEngine(Application app, File nativeDir) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        // Raw PCM decoder whose callback copies each input buffer unchanged into the output, with
        // 16384-byte buffers both ways.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    /** Writes seconds of a tone of hz, 44100 Hz stereo 16-bit WAVE, into the file. */
    public static void writeTone(File file, int hz, int seconds) throws IOException {
        // A frame is two 16-bit samples, 4 bytes. Five seconds are 220500 frames, 882000 bytes of
        // data.
        int frames = 44100 * seconds;
        // 44-byte header plus the samples; WAVE fields are little-endian.
        ByteBuffer data = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        data.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVE".getBytes());
        // fmt chunk: 16 bytes long, format 1 (PCM), 2 channels, 44100 Hz, 176400 bytes per second,
        // 4-byte frames, 16 bits per sample.
        data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100)
                .putInt(44100 * 4).putShort((short) 4).putShort((short) 16);
        data.put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // Amplitude 8000 of a possible 32767; the same sample goes to both left and right.
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100.0));
            data.putShort(s).putShort(s);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // array() is the whole backing buffer, and the puts above fill it exactly.
            out.write(data.array());
        }
    }
}
