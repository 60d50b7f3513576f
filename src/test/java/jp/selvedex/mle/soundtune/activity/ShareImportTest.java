/*
 * Exercises the .sttd round trip in Robolectric. The audio tab's share sheet either writes the
 * settings to a file handed on through FileProvider or copies them as Base64 text.
 * ReceiveDataActivity_ reads a URI back, and the tests poll its import step. setUp clears two
 * static caches by reflection and registers the FileProvider authority again, so each test's files
 * resolve in its own data folders. waitFor runs the looper in slices while wall-clock time passes,
 * because the reading goes on apart from the main looper, as the piped-stream test shows. Refused
 * files must end at the error step and leave the client's cars unchanged.
 */
package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.format.SharingMode;
import jp.selvedex.mle.soundtune.format.SttdFileManager;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings shared as a .sttd file (through the audio tab's share sheet and FileProvider) and
 * taken in again through ReceiveDataActivity_, and the files that import refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class ShareImportTest {

    /**
     * The authority registered in setUp and used by fileUri to build content URIs for the files
     * the test writes.
     */
    private static final String AUTHORITY = "jp.selvedex.mle.soundtune.fileprovider";

    private final SoundTuneClient client = SoundTuneServiceClient.getInstance();
    /**
     * Closed in tearDown after every test.
     */
    private final AttachedProcessor attached = new AttachedProcessor();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The clock starts again with each test, but the debounce's last click stays from the one before.
        java.lang.reflect.Field lastClick = ClickGuard.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        // FileProvider keeps an authority's roots from the first test, whose data folders are gone.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // A provider entry is built by hand, with the file_paths resource as its paths meta-data.
        // It is registered with the package manager and then created, so both getUriForFile and
        // the content resolver can resolve AUTHORITY.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = FileProvider.class.getName();
        info.packageName = app.getPackageName();
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    @After
    public void tearDown() throws Exception {
        attached.close();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s of real time. Each round sleeps 20 ms and idles the looper 50 ms of
        // virtual time, so results posted from other threads get run. A condition that turns true
        // after three rounds returns after about 60 ms of sleep; one still false at the deadline
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void click(View view) {
        // Past the 300 ms debounce of the page buttons.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.performClick();
        // Runs what the click posted, such as a page change.
        ShadowLooper.idleMainLooper();
    }

    private static DeviceInfoModel settings(String brand, String formatVersion) {
        // A minimal model: one car with one custom bank. Only the format version varies between
        // the tests that use it.
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        CarProfile car = new CarProfile();
        car.setBrand(brand);
        car.setType("Type");
        car.setBanks(new ArrayList<>(Collections.singletonList(bank)));
        DeviceInfoModel model = DeviceInfoModel.createDefault();
        model.setFormatVersion(formatVersion);
        model.setCars(new ArrayList<>(Collections.singletonList(car)));
        return model;
    }

    /** The file that the share chooser hands on, once it is written. */
    private Uri sharedFile() throws Exception {
        // The one-element array lets the lambda keep the intent it polled. Each poll takes the
        // next started intent off the queue, so intents started before the chooser are consumed
        // and skipped.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is the written file's URI.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private ReceiveDataActivity_ receive(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The URI arrives as ClipData on an ACTION_SEND intent.
        intent.setClipData(ClipData.newRawUri("", uri));
        org.robolectric.android.controller.ActivityController<ReceiveDataActivity_> controller =
                Robolectric.buildActivity(ReceiveDataActivity_.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        ReceiveDataActivity_ activity = controller.setup().get();
        // ImportTuningData is the step held while the file is read; callers then assert which step
        // came after it.
        waitFor(() -> activity.getImportState() != ImportDataActivity.ImportStep.ImportTuningData);
        return activity;
    }

    private static View page(ReceiveDataActivity_ activity) {
        // Past the page's transition, whose frames wait for the clock while the processor is attached.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // requireView throws if the page's fragment has no view yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
    }

    private Uri fileUri(String name, byte[] bytes) throws Exception {
        // The file goes in the cache's user folder; getUriForFile accepts it only if file_paths
        // lists a root that covers it.
        File file = new File(new File(app.getCacheDir(), "user"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    /** The titled banks of the cars, and their speaker distances. */
    private static List<String> banks(List<CarProfile> cars, String title) {
        // One string per matching bank across all cars, each the speaker distances as
        // Arrays.toString. A list comparison therefore checks how many banks carry the title and
        // what their distances are; two imports of one bank give two equal strings.
        List<String> found = new ArrayList<>();
        for (CarProfile car : cars) {
            for (Bank bank : car.getBanks()) {
                if (title.equals(bank.getTitle())) {
                    found.add(Arrays.toString(DistanceCalculator.getSpeakerDistances(bank)));
                }
            }
        }
        return found;
    }

    /** The app started, the stand-in attached, and the audio tab shown. */
    private MainActivity_ openAudioTab() throws InterruptedException {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        attached.connect();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_audio_settings);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** Opens the audio tab's share sheet and taps one of its entries. */
    private static void tapInTheShareSheet(MainActivity_ main, int entry) throws Exception {
        // The share item opens a dialog; the test waits until it exists before tapping the entry
        // by its view id.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_share_settings));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog().findViewById(entry));
    }

    @Test
    public void aBankSharedFromTheAudioTabComesBackIntoTheBanks() throws Exception {
        MainActivity_ main = openAudioTab();
        // Bank 0 is copied to index 1 as Weekend. Its five distances are set and written back with
        // replaceBank, so the shared bank differs from the defaults.
        client.duplicateBank(0, 1, "Weekend");
        Bank weekend = client.getBanks().get(1);
        DistanceCalculator.setSpeakerDistances(weekend, new int[]{900, 1200, 1500, 1500, 1000});
        client.replaceBank(1, weekend);
        List<String> shared = banks(client.getCars(), "Weekend");
        assertEquals(Collections.singletonList("[900, 1200, 1500, 1500, 1000]"), shared);

        tapInTheShareSheet(main, R.id.share);
        Uri uri = sharedFile();
        // The shared URI must name a .sttd file.
        assertTrue(SttdFileManager.getFileName(app, uri).endsWith(".sttd"));

        ReceiveDataActivity_ activity = receive(uri);
        assertEquals(ImportDataActivity.ImportStep.ConfirmImport, activity.getImportState());
        // The file, parsed before confirmation, holds the same Weekend bank as the app.
        assertEquals(shared, banks(activity.getTuningData().getCars(), "Weekend"));
        View confirm = page(activity);
        assertEquals(SttdFileManager.getFileName(app, uri), ((TextView) confirm.findViewById(R.id.fileText)).getText().toString());

        // Confirming imports the bank next to the existing one, so Weekend then appears twice with
        // equal distances.
        click(confirm.findViewById(R.id.positivText));
        assertEquals(ImportDataActivity.ImportStep.ImportTuningResult, activity.getImportState());
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.check).getVisibility());
        assertEquals(Arrays.asList(shared.get(0), shared.get(0)), banks(client.getCars(), "Weekend"));
    }

    @Test
    public void settingsCopiedFromTheAudioTabReadBackAsTheFileThatTheShareWrites() throws Exception {
        MainActivity_ main = openAudioTab();
        tapInTheShareSheet(main, R.id.clip);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the .sttd content as Base64 text; decoded with NO_WRAP and written to a
        // .sttd file, it imports like a shared file.
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        ReceiveDataActivity_ activity = receive(fileUri("copied.sttd", Base64.decode(copied, Base64.NO_WRAP)));
        assertEquals(ImportDataActivity.ImportStep.ConfirmImport, activity.getImportState());
        // The same car count shows that the copied text carries the whole settings, like the
        // shared file.
        assertEquals(client.getCars().size(), activity.getTuningData().getCars().size());
    }

    @Test
    public void aFileThatIsNotSttdDamagedOrNewerIsRefused() throws Exception {
        // A file of a newer format, as a later version of the app writes it.
        new SttdFileManager().exportByShare(Robolectric.buildActivity(Activity.class).setup().get(),
                SharingMode.MULTI_SHARING, settings("Future Motors", "4.0"));
        Uri newer = sharedFile();
        byte[] bytes = contentOf(newer);
        // Three refused inputs: the same bytes under a .txt name, the .sttd with its last 8 bytes
        // cut off, and the newer-format file itself.
        Uri[] refused = {
                fileUri("settings.txt", bytes),
                fileUri("damaged.sttd", Arrays.copyOf(bytes, bytes.length - 8)),
                newer,
        };
        // The car count before the imports, compared at the end to show nothing was added.
        int before = SoundTuneServiceClient.getInstance().getCars().size();
        for (Uri uri : refused) {
            ReceiveDataActivity_ activity = receive(uri);
            // The URI is the failure message, naming the case that failed.
            assertEquals(uri.toString(), ImportDataActivity.ImportStep.ImportTuningDataError, activity.getImportState());
            View error = page(activity);
            assertEquals(View.VISIBLE, error.findViewById(R.id.alert).getVisibility());
            // Acknowledging the error finishes the activity.
            click(error.findViewById(R.id.positivText));
            assertTrue(activity.isFinishing());
        }
        assertEquals(before, SoundTuneServiceClient.getInstance().getCars().size());
    }

    private byte[] contentOf(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The buffer is sized by available(), and a single read must fill it or the assertion
            // fails.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void aFileReadWhileTheAppIsInTheBackgroundWaitsForConfirmationOnReturn() throws Exception {
        // A file of the current format whose bytes are kept and fed in later through a pipe.
        new SttdFileManager().exportByShare(Robolectric.buildActivity(Activity.class).setup().get(),
                SharingMode.MULTI_SHARING, settings("Weekend Motors", "3.0"));
        Uri uri = sharedFile();
        byte[] bytes = contentOf(uri);
        // The file comes in only when the test writes it, so the reading outlasts the screen's stay.
        PipedOutputStream file = new PipedOutputStream();
        // The resolver hands the activity a piped stream for the URI; reading it blocks until the
        // test writes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new PipedInputStream(file));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClipData(ClipData.newRawUri("", uri));
        org.robolectric.android.controller.ActivityController<ReceiveDataActivity_> controller =
                Robolectric.buildActivity(ReceiveDataActivity_.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        ReceiveDataActivity_ activity = controller.setup().get();
        // setup returns while the read is still waiting on the empty pipe.
        assertEquals(ImportDataActivity.ImportStep.ImportTuningData, activity.getImportState());

        // The user leaves the app while the file is read; the reading ends meanwhile, and the user comes back.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Closing after the write ends the stream, so the read can finish while the activity is
        // stopped.
        file.write(bytes);
        file.close();
        // The step changes while the activity is still stopped.
        waitFor(() -> activity.getImportState() != ImportDataActivity.ImportStep.ImportTuningData);
        controller.restart().resume();
        // On return the confirm step stands and its page shows the file's name.
        assertEquals(ImportDataActivity.ImportStep.ConfirmImport, activity.getImportState());
        assertEquals(SttdFileManager.getFileName(app, uri),
                ((TextView) page(activity).findViewById(R.id.fileText)).getText().toString());
    }
}
