/*
 * Drives PMGPlayer end to end under Robolectric. Each test opens a player on a temporary database,
 * registers WAVE files that it writes itself, queues them and then waits for listener callbacks.
 * The Recorder listener turns each callback into a short string in events, or into bytes in midi,
 * so the assertions compare ordered strings such as start:id or complete:STATUS:id>next. Calls
 * must go open, register, queue, then play or analyze. await polls from the test thread while the
 * player works on its own threads, and closePlayer releases the player after every test.
 */
package jp.selvedex.mle.pmg.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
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

import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.standin.processor.ProcessorCore;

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
 * The engine with the native stand-in (real-time output): the order of play under the repeat
 * modes, the end of the queue, a file that fails to load, the smart shuffle order and MIDI over
 * the USB device. The main looper runs on its own thread, as on a device, for the decoders'
 * MediaCodec callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PMGPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PMGPlayer player;
    /**
     * Synchronized because callbacks append to it from the player's threads while the test thread
     * reads it. Iterating still needs the list's lock, which withoutErrors takes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // The decoders' MediaCodec: PCM passes through, in buffers of 16384 bytes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    @After
    public void closePlayer() {
        // Null when a test failed before open built a player, so close runs only on a player that
        // exists.
        if (player != null) {
            player.close();
        }
    }

    @Test
    public void playsTheQueueToItsEndAndPauses() throws Exception {
        open(0);
        // The 0.4 s tones keep the whole queue short. A completion event names the track that
        // finished and, after >, the track that follows it; -1 marks the end of the queue.
        int first = register(tone("a.wav", 0.4));
        int second = register(tone("b.wav", 0.4));
        queue(first, second);

        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.play());
        await(() -> events.contains("pause"));

        // The second track's end reports -1 as the next track, and the engine then pauses rather
        // than starting anything else, as the status check below confirms.
        assertEquals(Arrays.asList("start:" + first, "complete:MIX_PLAY_END:" + first + ">" + second,
                "complete:MIX_PLAY_END:" + second + ">-1", "pause"), events);
        assertEquals(PlayerStatus.PlayStatus.PAUSE, player.getPlayerStatus().getPlayStatus());
    }

    @Test
    public void repeatModeChoosesTheTrackAfterTheCurrentOne() throws Exception {
        open(0);
        // The 1.5 s tracks leave time to change the repeat mode while the repeated first track is
        // still near its start.
        int first = register(tone("a.wav", 1.5));
        int second = register(tone("b.wav", 1.5));
        queue(first, second);
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.setRepeatMode(PlayerStatus.RepeatMode.ONE_MUSIC_REPEAT));

        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.play());
        // Under one-track repeat, the first track's end names the first track itself as the next
        // one.
        await(() -> events.contains("complete:MIX_PLAY_END:" + first + ">" + first));
        // Early in the repeated track: the preloaded next track is replaced at once.
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.setRepeatMode(PlayerStatus.RepeatMode.ALL_MUSIC_REPEAT));
        // After the switch to all-track repeat, the first track leads on to the second, and the
        // second wraps back to the first.
        await(() -> events.contains("complete:MIX_PLAY_END:" + second + ">" + first));
        // More events may arrive before the pause takes effect, so only the first four events are
        // compared.
        player.pause();

        assertEquals(Arrays.asList("start:" + first, "complete:MIX_PLAY_END:" + first + ">" + first,
                "complete:MIX_PLAY_END:" + first + ">" + second,
                "complete:MIX_PLAY_END:" + second + ">" + first), events.subList(0, 4));
    }

    @Test
    public void aFileThatFailsToLoadEndsThePlayBeforeIt() throws Exception {
        open(0);
        int good = register(tone("good.wav", 0.4));
        File missing = tone("missing.wav", 0.4);
        int bad = register(missing);
        // Deleted after it is registered, so the database knows the track but loading its file
        // fails.
        assertTrue(missing.delete());
        queue(good, bad);

        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.play());
        await(() -> events.contains("pause"));

        // withoutErrors drops the error events, so this checks only the order of start, completion
        // and pause. The load error is checked on its own just below.
        assertEquals(Arrays.asList("start:" + good, "complete:ERROR_NEXT_MUSIC:" + good + ">" + bad, "pause"),
                withoutErrors());
        assertTrue(events.contains("error:ERROR_LOAD_MUSIC:" + bad));
        // Chosen while paused, the file is the one to play and cannot be.
        assertEquals(PMGPlayer.ResultCode.FAILED_LOAD_MUSIC, player.selectTrackNo(1));
        // The failed select leaves the status at LOAD_ERROR instead of PAUSE.
        assertEquals(PlayerStatus.PlayStatus.LOAD_ERROR, player.getPlayerStatus().getPlayStatus());
    }

    @Test
    public void smartShuffleStartsAtTheSeedAndFollowsTheNearestTempo() throws Exception {
        open(0);
        // Beats every 60, 43 and 30 blocks of 512 frames: 86, 120 and 172 BPM.
        int slow = register(clicks("slow.wav", 60 * 512));
        int mid = register(clicks("mid.wav", 43 * 512));
        int fast = register(clicks("fast.wav", 30 * 512));
        // Registered but not submitted for analysis, so the shuffle has no tempo for this track.
        int notAnalyzed = register(tone("plain.wav", 0.4));

        assertEquals(PMGPlayer.ResultCode.SUCCESS,
                player.executeMusicAnalyze(new ArrayList<>(Arrays.asList(slow, mid, fast))));
        // Waits for exactly three analysis callbacks, one for each submitted id.
        await(() -> events.stream().filter(e -> e.startsWith("analyzed:")).count() == 3);
        // The input list puts the unanalyzed track first and the seed last, so the expected order
        // cannot simply follow the input order.
        assertEquals(PMGPlayer.ResultCode.SUCCESS,
                player.executeSmartShuffle(mid, new ArrayList<>(Arrays.asList(notAnalyzed, fast, slow, mid))));
        await(() -> events.stream().anyMatch(e -> e.startsWith("shuffle:")));

        assertTrue(events.containsAll(Arrays.asList("analyzed:" + slow + ":true", "analyzed:" + mid + ":true",
                "analyzed:" + fast + ":true")));
        // Trace: the seed mid (120 BPM) comes first. slow (86 BPM, 34 away) comes before fast (172
        // BPM, 52 away). The track with no tempo comes last.
        assertTrue(events.contains("shuffle:true:" + Arrays.asList(mid, slow, fast, notAnalyzed)));
    }

    @Test
    public void midiOverTheUsbDeviceReachesTheProcessorAndItsReplyComesBack() throws Exception {
        // Opens in the USB audio-out external mode, the mode under which this test gives the
        // player a USB device.
        open(PMGPlayer.ExternalMode.EXTERNAL_MODE_USB_AUDIO_OUT.getValue());
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.setUsbDevice(7, 0x1234, 0x5678, "/dev/bus/usb/001/002",
                new byte[]{18, 1, 0, 2}, 4));
        // Request 3 (firmware version) with transaction id 42.
        ByteBuffer packet = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Fills the 16-byte little-endian buffer exactly (2 + 2 + 4 + 8 bytes): the type and
        // command as shorts, the int 8, and then transaction id 42 as a long.
        packet.putShort(ProcessorCore.TYPE_REQUEST).putShort((short) 3).putInt(8).putLong(42L);
        // ProcessorCore.frame wraps the packet into the bytes that sendMidiMessage carries, and
        // ProcessorCore.unframe below reverses it.
        byte[] frame = new ProcessorCore().frame(packet.array());

        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.sendMidiMessage(frame, frame.length));
        // The reply arrives on another thread through onReceiveMidiMessage, which fills midi.
        await(() -> !midi.isEmpty());

        ByteBuffer reply = ByteBuffer.wrap(ProcessorCore.unframe(midi.get(0))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(ProcessorCore.TYPE_REPLY, reply.getShort());
        assertEquals(3, reply.getShort());
        // Skips the int that sits where the request carried 8; its value in the reply is not
        // checked.
        reply.getInt();
        assertEquals(42L, reply.getLong());
        assertEquals(0, reply.getInt());
    }

    /**
     * Declared here but filled by Recorder, like events; it holds copies cut to the size each
     * callback reports.
     */
    private final List<byte[]> midi = Collections.synchronizedList(new ArrayList<byte[]>());

    private void open(int externalMode) {
        Application app = RuntimeEnvironment.getApplication();
        player = new PMGPlayer();
        String db = new File(tmp.getRoot(), "music.db").getPath();
        assertEquals(PMGPlayer.ResultCode.SUCCESS,
                player.open(44100, 2, db, 100, tmp.getRoot().getPath(), externalMode, true));
        player.addListener(new Recorder());
        Notification notification = new Notification.Builder(app, "test").build();
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.startPlayerService(app, notification, 1));
    }

    private int register(File file) {
        int id = player.registerMusicData(file.getPath(), new ArrayList<Integer>());
        // Fails the test if registration gives an id of 0 or less.
        assertTrue(id > 0);
        return id;
    }

    private void queue(Integer... ids) {
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.addMusicToPlaylist(new ArrayList<>(Arrays.asList(ids))));
        // Selecting index 0 makes the first queued id the track that play starts from.
        assertEquals(PMGPlayer.ResultCode.SUCCESS, player.selectTrackNo(0));
    }

    private List<String> withoutErrors() {
        List<String> list = new ArrayList<>();
        synchronized (events) {
            for (String e : events) {
                if (!e.startsWith("error:")) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Allows 60 s; the failure message includes every event gathered so far.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A 44100 Hz stereo 16-bit WAVE file of a 440 Hz tone. */
    private File tone(String name, double seconds) throws IOException {
        // For example, 0.4 s gives 17640 frames.
        int frames = (int) (44100 * seconds);
        short[] samples = new short[frames];
        for (int i = 0; i < frames; i++) {
            // An amplitude of 8000 out of the 16-bit range; sample i is sin(2π · 440 · i / 44100).
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        return wav(name, samples);
    }

    /** Eight seconds of 10 ms clicks (1 kHz), one every period frames. */
    private File clicks(String name, int period) throws IOException {
        // 44100 × 8 = 352800 frames.
        short[] samples = new short[44100 * 8];
        for (int i = 0; i < samples.length; i++) {
            int phase = i % period;
            // The first 441 frames of each period (10 ms at 44100 Hz) hold the click and the rest
            // are silent. This needs a period above 441; the periods used here are 15360 frames
            // and up.
            samples[i] = phase < 441 ? (short) (16000 * Math.sin(2 * Math.PI * 1000 * phase / 44100.0)) : 0;
        }
        return wav(name, samples);
    }

    private File wav(String name, short[] mono) throws IOException {
        int frames = mono.length;
        // A 44-byte header plus 4 bytes per frame: two channels of 16 bits each.
        ByteBuffer data = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8, that is, the 36 header bytes that follow it
        // plus the data.
        data.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVE".getBytes());
        // The fmt chunk: 16 bytes long, PCM format 1, 2 channels, 44100 Hz, a byte rate of 176400,
        // a block align of 4 and 16 bits per sample.
        data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100)
                .putInt(44100 * 4).putShort((short) 4).putShort((short) 16);
        data.put("data".getBytes()).putInt(frames * 4);
        for (short s : mono) {
            // Each mono sample is written to both channels.
            data.putShort(s).putShort(s);
        }
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return file;
    }

    private class Recorder implements PMGPlayerListener {
        @Override public void onCancelMusicAnalyze(int musicID) { }
        @Override public void onCompleteMusicAnalyze(int musicID, ByteBuffer data, boolean result) {
            events.add("analyzed:" + musicID + ":" + result);
        }
        @Override public void onCompletePlayMusic(PlayerStatus.PlayEndStatus status, boolean idling, int playedTime,
                                                  int playRangeTime, int musicID, int nextMusicID) {
            events.add("complete:" + status + ":" + musicID + ">" + nextMusicID);
        }
        @Override public void onCompletePostSpeAna(float[] spectrum, int maxBand) { }
        @Override public void onCompleteSmartShuffle(boolean result, ArrayList<Integer> musicIDList) {
            events.add("shuffle:" + result + ":" + musicIDList);
        }
        @Override public void onError(PlayerStatus.ErrorStatus errorStatus, int musicID) {
            events.add("error:" + errorStatus + ":" + musicID);
        }
        @Override public void onPauseMusic() {
            events.add("pause");
        }
        @Override public void onReceiveMidiMessage(byte[] message, int size) {
            // Copies the first size bytes, so the stored array does not share the caller's buffer.
            midi.add(Arrays.copyOf(message, size));
        }
        @Override public void onStartPlayMusic(int musicID) {
            events.add("start:" + musicID);
        }
    }
}
