/*
 * Drives SoundTuneService through the client singleton and through broadcasts to the app's
 * package, reading the results back from ServicePrefManager. setUp lets the service bound at app
 * start finish starting on its worker looper, then marks the connection as AOA so the source-mode
 * rules for an attached processor apply. Each broadcast helper idles the main looper, so the
 * receivers have run by the time it returns. The last test reloads the store to check what it
 * persisted.
 */
package jp.selvedex.mle.soundtune.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.sys.PhoneCallReceiver;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * The service as the client reaches it: its setters through the client, and the source-mode
 * rules it follows around phone calls and other apps' audio while a processor is attached.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTuneServiceTest {

    private Application app;
    private ServicePrefManager store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = ServicePrefManager.getInstance();
        // Lets the app's own service, bound at the app's start, finish its start before the test
        // sets the connection up.
        ShadowLooper.idleMainLooper();
        // service and workerLooper are private, so they are read by reflection; idling the worker
        // finishes the start it queued.
        SoundTuneService service = ReflectionHelpers.getField(SoundTuneServiceClient.getInstance(), "service");
        shadowOf((Looper) ReflectionHelpers.getField(service, "workerLooper")).idle();
        store.setConnectionMode(ConnectionType.AOA);
    }

    /**
     * Restricted to this app's receivers; idling afterwards runs them before the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The call state enum travels as the intent extra.
     */
    private void call(PhoneCallReceiver.CallState state) {
        send(new Intent("jp.selvedex.mle.soundtune.sys.action.ACTION_PHONE_CALL_STATE_CHANGED")
                .putExtra("EXTRA_INT_EXTRA_INT_PHONE_CALL_STATE", state));
    }

    private void otherAudio(boolean playing) {
        send(new Intent("jp.selvedex.mle.soundtune.sys.action.ACTION_OTHER_AUDIO_PLAYING_STATE_CHANGED")
                .putExtra("EXTRA_BOOLEAN_OTHER_AUDIO_PLAYING_STATE", playing));
    }

    @Test
    public void theClientsSettersReachTheService() {
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        assertTrue(client.isBound());

        // Nothing is idled between the setters and the asserts, so these calls must take effect
        // before they return.
        client.setMasterVolumeIndex(17);
        client.setMasterMuteState(SoundSwitch.SOUND_OFF);
        client.setSourceMode(SourceType.SP_GENUINE_SOURCE);

        assertEquals(17, store.getMasterVolume());
        assertEquals(SoundSwitch.SOUND_OFF, store.getMasterMuteState());
        assertEquals(SourceType.SP_GENUINE_SOURCE, client.getSourceMode());
    }

    @Test
    public void aPhoneCallPutsAMixSourceThroughAndTheEndOfTheCallRestoresIt() {
        store.setSourceMode(SourceType.MIX_GENUINE_SOURCE);

        // Ringing switches a mix source to THROUGH and keeps the previous mode in the service's
        // static interruptedSourceMode.
        call(PhoneCallReceiver.CallState.ringing);
        assertEquals(SourceType.THROUGH, store.getSourceMode());
        assertEquals(SourceType.MIX_GENUINE_SOURCE, SoundTuneService.interruptedSourceMode);

        // Answering the ringing call is the same interruption: what is restored stays the same.
        call(PhoneCallReceiver.CallState.offHook);
        assertEquals(SourceType.MIX_GENUINE_SOURCE, SoundTuneService.interruptedSourceMode);

        // At idle the kept mode is written back to the store.
        call(PhoneCallReceiver.CallState.idle);
        assertEquals(SourceType.MIX_GENUINE_SOURCE, store.getSourceMode());
    }

    @Test
    public void otherAudioMovesTheSourceToItsOtherVariantAndBack() {
        store.setSourceMode(SourceType.SP_GENUINE_SOURCE);

        // With other audio playing, SP_GENUINE_SOURCE becomes SP_OTHER_SOURCE; when it stops, the
        // mode goes back to SP_GENUINE_SOURCE.
        otherAudio(true);
        assertEquals(SourceType.SP_OTHER_SOURCE, store.getSourceMode());

        otherAudio(false);
        assertEquals(SourceType.SP_GENUINE_SOURCE, store.getSourceMode());
    }

    @Test
    public void theStoreReadsBackWhatItSavedOnTheNextStart() {
        store.setMasterVolume(23);
        store.setSuperTodorokiSound(BeatBlasterLevel.HIGH);
        CarProfile car = new CarProfile();
        car.setBrand("stand-in car");
        List<CarProfile> cars = new ArrayList<>();
        cars.add(car);
        store.setCars(cars);
        // Changed after setCars: the reload must still show the brand as it was when it was saved.
        car.setBrand("changed after saving");

        // The next start is a new process: nothing is loaded yet when the store loads.
        store.unloaded = true;
        // init attaches the context again before load reads the saved preferences.
        store.init(app).load();

        assertEquals(23, store.getMasterVolume());
        assertEquals(BeatBlasterLevel.HIGH, store.getSuperTodorokiSound());
        assertEquals("stand-in car", store.getCars().get(0).getBrand());
    }
}
