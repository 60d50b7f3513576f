package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarCreatingActivity_;
import jp.selvedex.mle.soundtune.activity.SoundProcessorTuningActivity_;
import jp.selvedex.mle.soundtune.audio.AudioRouteManager;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.widget.SlaSeekBar;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * The route tab in a host that does for it what the main screen does, with the processor stand-in
 * attached as the USB accessory: the processor's state on the screen, the user's changes sent to
 * the processor, the tuning entry, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class RouteTabTest {

    /**
     * The route tab's host: pops the route pages back for tuning and lends no toolbar.
     */
    public static class Host extends AppCompatActivity
            implements ProcessorFragment.ProcessorFragmentListener, LibraryBrowserListener {

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The container gets R.id.content so that both the replace below and tryPopRoute find
            // the processor fragment in it. commitNow makes the fragment present by the time
            // setup() returns.
            content.setId(R.id.content);
            setContentView(content);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, ProcessorFragmentImpl.builder().build()).commitNow();
        }

        /**
         * Returns false and does nothing when R.id.content holds anything but a ProcessorFragment.
         * Otherwise it asks that fragment to pop its route back stack, passing skipCurrent
         * through, and reports true.
         */
        @Override
        public boolean tryPopRoute(boolean skipCurrent) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
            if (!(current instanceof ProcessorFragment)) {
                return false;
            }
            ((ProcessorFragment) current).popRouteBackStack(skipCurrent);
            return true;
        }

        /**
         * These callbacks are left empty because no test here checks navigation, library clicks or
         * the toolbar.
         */
        @Override
        public void onNavigationRequested() {
        }

        @Override
        public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
        }

        @Override
        public void configureToolbar(Toolbar toolbar, String title, boolean canNavigateUp) {
        }
    }

    /**
     * The same singleton the app uses, so the source mode, current car and source level set or
     * read here are the ones the tab sees.
     */
    private final SoundTuneClient client = SoundTuneServiceClient.getInstance();
    private final AttachedProcessor attached = new AttachedProcessor();
    private final ProcessorCore processor = attached.core;
    private Host host;

    @After
    public void tearDown() throws Exception {
        // The link is closed first. SourceMode is then reset to OTG, because the AOA list set by
        // one test would otherwise remain for the next.
        attached.close();
        AudioRouteFragment.SourceMode.updateForUsbMode(ConnectionType.OTG);
    }

    /** Connects the stand-in and puts it in the app's source, its output the selected route. */
    private void connect() throws InterruptedException {
        attached.connect();
        client.setSourceMode(SourceType.SP_GENUINE_SOURCE);
        assertTrue(await(() -> processor.getSourceMode() == SourceMapper.toSourceCode(SourceType.SP_GENUINE_SOURCE)));
        AudioRouteManager.getInstance().setAspEnabled(true);
    }

    private void onProcessor(byte[] notice) throws Exception {
        // Sends a notice built by the core back over the link, as though the processor had raised
        // it itself.
        attached.send(notice);
    }

    private AudioRouteFragment openRouteTab() {
        // The idle lets the processor fragment add its child pages. The route page is looked up by
        // its "route" tag, and the cast fails if something else holds that tag.
        host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment tab = host.getSupportFragmentManager().findFragmentById(R.id.content);
        return (AudioRouteFragment) tab.getChildFragmentManager().findFragmentByTag("route");
    }

    @Test
    public void showsTheProcessorsStateAndSendsTheUsersChangesToIt() throws Exception {
        // Set before connecting so the tab reads it on opening. The test expects the bar's
        // progress to equal the processor value plus 62, so 20 - 62 shows as 20, and later 21 as
        // 21 - 62 and 33 - 62 as 33.
        processor.turnVolume(20 - 62);
        connect();
        AudioRouteFragment route = openRouteTab();

        assertEquals(host.getString(R.string.source_app), route.modeText.getText().toString());
        assertEquals(20, route.masterSeek.getProgress());
        assertFalse(route.masterMuteButton.isChecked());

        // The user's changes show at once and reach the processor.
        route.modeNextButton.performClick();
        assertEquals(host.getString(R.string.source_mix), route.modeText.getText().toString());
        assertTrue(await(() -> processor.getSourceMode() == SourceMapper.toSourceCode(SourceType.MIX_GENUINE_SOURCE)));
        route.masterUpButton.performClick();
        assertEquals(21, route.masterSeek2.getProgress());
        assertTrue(await(() -> processor.getVolume() == 21 - 62));
        // Requests of kind 5 are counted before the tap, so the await below passes only once a new
        // one arrives after the SLA step.
        int writes = processor.getRequestCount(5);
        route.slaUpButton.performClick();
        // After one step up, both the bar and the client's mix source level must read 1, which
        // shows the tap changed the client as well as the view.
        assertEquals(1, route.slaSeek.getValue());
        assertEquals(1, client.getSourceLevelAdjuster().getMixSourceLevel());
        assertTrue(await(() -> processor.getRequestCount(5) > writes));

        // The processor's own volume knob and mute key come back; muted, the volume is held.
        onProcessor(processor.turnVolume(33 - 62));
        // turnVolume changes the core and returns the matching notice. Sending that notice is what
        // moves the bar to 33.
        assertTrue(await(() -> route.masterSeek.getProgress() == 33));
        onProcessor(processor.pressMute(true));
        assertTrue(await(() -> route.masterMuteButton.isChecked()));
        // While muted, the up button and the bar are disabled. Tapping the mute button again must
        // unmute the processor itself, not only the button.
        assertFalse(route.masterUpButton.isEnabled());
        assertFalse(route.masterSeek.isEnabled());
        route.masterMuteButton.performClick();
        assertTrue(await(() -> !processor.isMuted()));

        // The output route chooser.
        route.getView().findViewById(R.id.usbText).performClick();
        // Only that some dialog is showing is checked, not which choices it offers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRunningEngineHoldsTheSourceAndTheLevel() throws Exception {
        connect();
        AudioRouteFragment route = openRouteTab();
        // With the driving flag set, the SLA bar becomes disabled and a source step is ignored.
        // The label stays on the app source, and the processor keeps the SP_GENUINE_SOURCE code.
        onProcessor(processor.setDriving(true));
        assertTrue(await(() -> !route.slaSeek.isEnabled()));
        route.modeNextButton.performClick();
        assertEquals(host.getString(R.string.source_app), route.modeText.getText().toString());
        assertEquals(SourceMapper.toSourceCode(SourceType.SP_GENUINE_SOURCE), processor.getSourceMode());
    }

    @Test
    public void theTuningEntryOpensCarCreationForAnIncompleteCarAndTuningForAComplete() {
        AudioRouteFragment route = openRouteTab();

        // Feeds the tab the route menu's result as if R.id.tuningText were picked. With the car in
        // its default state, the tab starts car creation with CreateMode 1.
        Intent result = new Intent().putExtra(RouteMenuDialogFragment.getResultKey(), R.id.tuningText);
        route.onActivityResult(1, android.app.Activity.RESULT_OK, result);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(CarCreatingActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("CreateMode", 0));

        // Filling in brand, type, year and steering side on the client's current car is what makes
        // the same entry lead to tuning instead of car creation.
        CarProfile car = client.getCurrentCar();
        car.setBrand("Brand");
        car.setType("Model");
        car.setYearOfManufacture(2018);
        car.setHandle(CarProfile.SteeringSide.LEFT);

        // Through the guide page: its start pops back to the route page and opens tuning.
        route.getView().findViewById(R.id.resetText).performClick();
        // The reset text pushes the guide page onto the child stack, so the stack holds two
        // entries. The guide's start pops it back to one and starts the tuning activity.
        ShadowLooper.idleMainLooper();
        Fragment tab = host.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(2, tab.getChildFragmentManager().getBackStackEntryCount());
        Fragment guide = tab.getChildFragmentManager().findFragmentByTag("guide");
        guide.getView().findViewById(R.id.startText).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
        next = shadowOf(host).getNextStartedActivity();
        assertEquals(SoundProcessorTuningActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theProcessorAllowsNoCarSourceOverTheAccessoryLink() {
        // Under AOA the list has three modes with Through at index 0; under OTG it has four. So
        // CarSource appears only on the OTG list.
        AudioRouteFragment.SourceMode.updateForUsbMode(ConnectionType.AOA);
        assertEquals(Arrays.asList(AudioRouteFragment.SourceMode.Through, AudioRouteFragment.SourceMode.SmartphoneSource,
                AudioRouteFragment.SourceMode.MixSource), Arrays.asList(AudioRouteFragment.SourceMode.getAll()));
        assertEquals(0, AudioRouteFragment.SourceMode.Through.getIndex());

        AudioRouteFragment.SourceMode.updateForUsbMode(ConnectionType.OTG);
        assertEquals(4, AudioRouteFragment.SourceMode.getAll().length);
        // A route of no mode counts as the mix; another app's audio gives the "other" route.
        assertEquals(AudioRouteFragment.SourceMode.MixSource, AudioRouteFragment.SourceMode.fromRouteType(SourceType.UNKNOWN));
        AudioRouteFragment.SourceMode.applyRouteType(SourceType.MIX_OTHER_SOURCE);
        assertEquals(SourceType.MIX_OTHER_SOURCE, AudioRouteFragment.SourceMode.MixSource.getRouteType());
        assertEquals(R.string.source_app_other, AudioRouteFragment.SourceMode.SmartphoneSource.getTitle());
        assertEquals(SourceType.CAR_SOURCE, AudioRouteFragment.SourceMode.CarSource.getRouteType());
        // Applying a genuine-source route puts MixSource back on MIX_GENUINE_SOURCE, undoing the
        // other-source change. Because these values are static, leaving them changed would carry
        // into later tests.
        AudioRouteFragment.SourceMode.applyRouteType(SourceType.SP_GENUINE_SOURCE);
        assertEquals(SourceType.MIX_GENUINE_SOURCE, AudioRouteFragment.SourceMode.MixSource.getRouteType());
    }

    @Test
    public void theSlaLevelStaysWithinFourStepsEitherWay() {
        // Built with no attributes, the bar still has its range of -4 to 4.
        SlaSeekBar bar = new SlaSeekBar(RuntimeEnvironment.getApplication(), null);
        final List<Integer> told = new ArrayList<>();
        bar.setOnSlaSeekBarChangeListener(new SlaSeekBar.OnSlaSeekBarChangeListener() {
            @Override
            public void onValueChanged(int value, boolean fromUser) {
                told.add(value);
            }
        });
        // Worked through: 9 is clamped to 4 and reported; the second 4 is no change, so nothing is
        // reported; -7 is clamped to -4 and reported. The listener therefore hears only 4 and then
        // -4.
        bar.updateValue(9, true);
        bar.updateValue(4, true);
        bar.updateValue(-7, true);
        assertEquals(Arrays.asList(4, -4), told);
        assertEquals(-4, bar.getMin());
        assertEquals(4, bar.getMax());
    }
}
