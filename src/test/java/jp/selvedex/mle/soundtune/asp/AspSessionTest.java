/*
 * Runs AspClient's session against ProcessorCore over an AccessoryLink with the looper paused, so
 * app time moves only when step() idles it. connect() lets the app's start finish, removes the
 * app's service as a receiver and installs Receiver. Receiver writes each outgoing frame into the
 * link and counts the ones that expect an answer. step() reads answer frames back from the link,
 * feeds them to notifyReceiveData2 and advances the looper 100 ms. The tests then check the
 * per-code request counts ProcessorCore kept, the session state and the errors Receiver collected.
 */
package jp.selvedex.mle.soundtune.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.service.SoundTuneService;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest14;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.SyncWordPacket;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;
import jp.selvedex.mle.standin.processor.AccessoryLink;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The session of AspClient and its RequestDispatcher against the processor stand-in over the
 * accessory's pair of streams: the connect handshake, keep-alive, and the timeout and retry of an
 * unanswered request.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AspSessionTest {

    /**
     * JUnit makes a new test instance for each test, so ProcessorCore's counts start at zero each
     * time; the client is the shared singleton, which is why disconnect() deactivates it.
     */
    private final ProcessorCore processor = new ProcessorCore();
    private AccessoryLink link;
    private final AspClientApi client = AspClient.getInstance();
    private final Receiver receiver = new Receiver();

    @Before
    public void connect() {
        // The app's own service, started with the app, has finished its start and steps aside:
        // the session here runs on the test's side of the link alone.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is taken by reflection from SoundTuneServiceClient's private field, and its
        // worker looper is idled so the service's pending start work finishes before it is removed
        // as a receiver.
        SoundTuneService service = ReflectionHelpers.getField(SoundTuneServiceClient.getInstance(), "service");
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();
        client.removeReceiver(service);
        link = new AccessoryLink(processor);
        client.addReceiver(receiver);
        client.activate();
        client.setUsbListener(ConnectionType.AOA);
        client.setRequestProvider(new Provider());
        client.setTimeout(62);
    }

    @After
    public void disconnect() throws IOException {
        client.deactivate();
        client.removeReceiver(receiver);
        link.close();
    }

    @Test
    public void theHandshakeActivatesTheSessionAndAReconnectKeepsTheStoredRecord() throws Exception {
        // Handing the client a SyncWordPacket starts the connect handshake.
        client.onDataReceived(new SyncWordPacket());
        runUntilActivated();
        assertEquals(ActivationState.ACTIVATED, client.getSessionState());
        // nothing was stored: the initial values went out, were saved, and the record was written
        assertEquals(2, processor.getRequestCount(5));
        assertEquals(1, processor.getRequestCount(7));
        assertNotNull(processor.getUserConfiguration());
        // One onBankChanged arrived during the handshake.
        assertEquals(1, receiver.banks.size());
        assertEquals(4, processor.getSourceMode());

        // idle for 9 s: a keep-alive read goes out
        int reads = processor.getRequestCount(2);
        // 100 steps of 100 ms; the assertion expects exactly one more read of code 2 in that time.
        run(Duration.ofSeconds(10));
        assertEquals(reads + 1, processor.getRequestCount(2));

        // connecting again finds the record: the bank is rewritten and read back, not saved anew
        client.onDataReceived(new SyncWordPacket());
        runUntilActivated();
        assertEquals(ActivationState.ACTIVATED, client.getSessionState());
        // The counts add to those of the first connect: code 5 goes from 2 to 3, code 7 stays at
        // 1, and code 6 appears for the first time.
        assertEquals(3, processor.getRequestCount(5));
        assertEquals(1, processor.getRequestCount(6));
        assertEquals(1, processor.getRequestCount(7));
    }

    @Test
    public void anUnansweredRequestIsSentFourTimesThenTheSessionEndsWithATimeout() throws Exception {
        client.onDataReceived(new SyncWordPacket());
        runUntilActivated();
        processor.setResponsive(false);
        // With no answers coming, nextFrame stops waiting up to 500 ms per step. Each step then
        // stays near 12 ms of real time, keeping the ratio between wall clock and looper clock
        // that the timing relies on.
        answering = false;
        client.onDataReceived(new SoundTuneRequest14());
        // 60 steps. In that time request 14 goes out four times in all, and the session ends.
        run(Duration.ofSeconds(6));
        assertEquals(4, processor.getRequestCount(14));
        assertEquals(ActivationState.DEACTIVATED, client.getSessionState());
        // The only error is COMMAND_TIMEOUT, reported through onSessionError together with the
        // type of the unanswered request.
        assertEquals(Arrays.asList(AspError.COMMAND_TIMEOUT), receiver.errors);
        assertEquals(SoundTuneRequest14.class, receiver.errorTypes.get(0));
    }

    @Test
    public void theBankHashFollowsTheRecordContent() {
        Bank bank = standardBank();
        String hash = AspClient.calcBankHash(bank, false);
        assertEquals(32, hash.length());
        // A copy hashes the same and a renamed bank does not, so the hash follows the bank's
        // content rather than the object.
        assertEquals(hash, AspClient.calcBankHash(bank.copy(), false));
        bank.setName("Other");
        assertNotEquals(hash, AspClient.calcBankHash(bank, false));
    }

    // ------------------------------------------------------------ the app's side of the link

    private void runUntilActivated() throws Exception {
        // At most 400 steps, about 40 s of looper time; the loop ends without failing, and the
        // caller's assertion reports a handshake that never finished.
        for (int i = 0; i < 400 && client.getSessionState() != ActivationState.ACTIVATED; i++) {
            step();
        }
    }

    /** Lets the app's time pass. */
    private void run(Duration duration) throws Exception {
        // One step per started 100 ms, so 10 s gives 100 steps and 150 ms would give 2.
        for (long t = 0; t < duration.toMillis(); t += 100) {
            step();
        }
    }

    /**
     * Delivers what the processor answered, then lets 100 ms of the app's time pass. The
     * dispatcher spaces its sends by the wall clock (100 ms) but times out and pings by the
     * looper's clock, so 100 ms of the looper's is 12 ms of real.
     */
    private void step() throws Exception {
        Thread.sleep(12);
        // Idling first lets queued sends reach the link. Each answer is then fed in and the looper
        // idled again, so whatever that answer triggers runs before the next frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] frame;
        while ((frame = nextFrame()) != null) {
            client.notifyReceiveData2(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean answering = true;

    /** The next whole SysEx frame from the accessory stream, waiting briefly for an answer. */
    @Nullable
    private byte[] nextFrame() throws IOException, InterruptedException {
        InputStream in = link.getInputStream();
        // The wait of up to 500 ms applies only while answers are expected and more frames have
        // been sent than answered; for example, 3 sent and 2 answered waits, 3 and 3 does not.
        // With a deadline of 0 the do-while still checks the stream once.
        long deadline = System.nanoTime() + (answering && receiver.sent > receiver.answered ? 500_000_000L : 0L);
        do {
            while (in.available() > 0) {
                int b = in.read();
                // 0xF0 opens a frame, so any bytes left over from before it are dropped. The
                // buffer lives across calls, so a frame that arrives in pieces is finished on a
                // later call.
                if (b == 0xF0) {
                    pending.reset();
                }
                pending.write(b);
                if (b == 0xF7) {
                    // Any complete frame counts as answered, whether or not a request asked for
                    // it.
                    receiver.answered++;
                    return pending.toByteArray();
                }
            }
            Thread.sleep(1);
        } while (System.nanoTime() < deadline);
        return null;
    }

    /**
     * Takes the service's place as AspListener: frames the client sends go into the link, and
     * errors and bank changes are recorded for the assertions.
     */
    private final class Receiver implements AspListener {
        final List<AspError> errors = new ArrayList<>();
        final List<Class<? extends Packet>> errorTypes = new ArrayList<>();
        final List<Bank> banks = new ArrayList<>();
        int sent = 0;
        int answered = 0;

        @Override
        public boolean sendMidiMessage3(byte[] data, int dataSize) {
            try {
                link.getOutputStream().write(data, 0, dataSize);
            } catch (IOException e) {
                // A failed write reports failure to the client and is not counted as sent.
                return false;
            }
            // requests 18 and 24 get no answer
            int code = ProcessorCore.unframe(data)[2];
            if (code != 18 && code != 24) {
                sent++;
            }
            return true;
        }

        @Override
        public void onSessionError(Class<? extends Packet> requestType, AspError error) {
            errorTypes.add(requestType);
            errors.add(error);
        }

        @Override
        public void onError3(AspError error) {
            errors.add(error);
        }

        @Override
        public void onBankChanged(Bank bank) {
            banks.add(bank);
        }

        @Override
        public void onSessionStart() {
        }

        @Override
        public void onSessionStop() {
        }

        @Override
        public void onDataReceived(AspMessage aspMessage) {
        }
    }

    private static Bank standardBank() {
        Bank bank = new Bank();
        bank.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_RL_RR_SW);
        bank.setName("Commute");
        return bank;
    }

    /** The app's requests for a bank, as the service builds them. */
    private static final class Provider implements AspRequestProvider {
        @Override
        public SourceType getProcessingMode() {
            return SourceType.UNKNOWN;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public List<Packet> createRequests(Bank bank, SourceType sourceType) {
            SoundTuneTransaction rear = new SoundTuneTransaction();
            rear.setRearSwitch(false);
            SoundTuneTransaction defaults = new SoundTuneTransaction();
            defaults.applyDefaultConfig();
            return Arrays.asList(rear, defaults);
        }

        @Override
        public Bank createBank(SpeakerGroup speakerMode, Bank.BankType bankType) {
            Bank bank = standardBank();
            bank.setBankType(bankType);
            return bank;
        }

        @Override
        public SoundTuneTransaction buildBankRequest(@Nullable Bank bank) {
            SoundTuneTransaction rear = new SoundTuneTransaction();
            rear.setRearSwitch(true);
            return rear;
        }

        @Nullable
        @Override
        public UserConfigurationPacket buildProgramRequest(@NonNull Bank bank) {
            UserConfigurationData data = new UserConfigurationData();
            data.setBank(bank);
            data.setFormatVersion(3);
            UserConfigurationPacket request = new UserConfigurationPacket();
            request.loadFromState(data);
            return request;
        }
    }
}
