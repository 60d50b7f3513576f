package jp.selvedex.mle.soundtune.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.format.SharingMode;
import jp.selvedex.mle.soundtune.format.SttdFileManager;
import jp.selvedex.mle.soundtune.fragment.ShareDialogFragment;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings shared as a .sttd file (through the share sheet and FileProvider) and taken in
 * again through ReceiveDataActivity_, and the files that import refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {

    private static final String AUTHORITY = "jp.selvedex.mle.soundtune.fileprovider";

    /** Stands where MainActivity will host the share sheet. */
    public static class ShareHost extends FragmentActivity implements ShareDialogFragment.ShareDialogListener {
        DeviceInfoModel model;
        boolean exported;

        @Override
        public void onShare() {
            SttdFileManager files = new SttdFileManager();
            files.addListener(new SttdFileManager.TransferListener() {
                @Override
                public void onExported(boolean success) {
                    exported = success;
                }

                @Override
                public void onImported(boolean success, DeviceInfoModel model) {
                }
            });
            files.exportByShare(this, SharingMode.MULTI_SHARING, model);
        }

        @Override
        public void onClip() {
        }
    }

    private Application app;
    private ShareHost host;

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
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = FileProvider.class.getName();
        info.packageName = app.getPackageName();
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        org.robolectric.android.controller.ActivityController<ShareHost> controller =
                Robolectric.buildActivity(ShareHost.class);
        controller.get().setTheme(R.style.AppTheme);
        host = controller.setup().get();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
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
        ShadowLooper.idleMainLooper();
    }

    private static DeviceInfoModel settings(String brand, String formatVersion) {
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        bank.setTitle("Shared bank");
        DistanceCalculator.setSpeakerDistances(bank, new int[]{900, 1200, 1500, 1500, 1000});
        CarProfile car = new CarProfile();
        car.setBrand(brand);
        car.setType("Type");
        car.setBanks(new ArrayList<>(Collections.singletonList(bank)));
        DeviceInfoModel model = DeviceInfoModel.createDefault();
        model.setFormatVersion(formatVersion);
        model.setDeviceName("Phone A");
        model.setCars(new ArrayList<>(Collections.singletonList(car)));
        return model;
    }

    /** Exports through the share sheet and returns the shared file's uri. */
    private Uri share(DeviceInfoModel model) throws Exception {
        host.model = model;
        host.exported = false;
        ShareDialogFragment.newInstance("Share").show(host.getSupportFragmentManager(), "share");
        ShadowLooper.idleMainLooper();
        ShareDialogFragment sheet = (ShareDialogFragment) host.getSupportFragmentManager().findFragmentByTag("share");
        click(sheet.requireView().findViewById(R.id.share));
        waitFor(() -> host.exported);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private ReceiveDataActivity_ receive(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClipData(ClipData.newRawUri("", uri));
        org.robolectric.android.controller.ActivityController<ReceiveDataActivity_> controller =
                Robolectric.buildActivity(ReceiveDataActivity_.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        ReceiveDataActivity_ activity = controller.setup().get();
        waitFor(() -> activity.getImportState() != ImportDataActivity.ImportStep.ImportTuningData);
        return activity;
    }

    private static View page(ReceiveDataActivity_ activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
    }

    private Uri fileUri(String name, byte[] bytes) throws Exception {
        File file = new File(new File(app.getCacheDir(), "user"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    @Test
    public void sharedSettingsComeBackIntoTheBanks() throws Exception {
        Uri uri = share(settings("Round Trip Motors", "3.0"));
        assertTrue(SttdFileManager.getFileName(app, uri).endsWith(".sttd"));

        ReceiveDataActivity_ activity = receive(uri);
        assertEquals(ImportDataActivity.ImportStep.ConfirmImport, activity.getImportState());
        assertEquals("Phone A", activity.getTuningData().getDeviceName());
        View confirm = page(activity);
        assertEquals(SttdFileManager.getFileName(app, uri), ((TextView) confirm.findViewById(R.id.fileText)).getText().toString());

        click(confirm.findViewById(R.id.positivText));
        assertEquals(ImportDataActivity.ImportStep.ImportTuningResult, activity.getImportState());
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.check).getVisibility());
        CarProfile imported = null;
        for (CarProfile car : SoundTuneServiceClient.getInstance().getCars()) {
            if ("Round Trip Motors".equals(car.getBrand())) {
                imported = car;
            }
        }
        assertNotNull(imported);
        Bank bank = imported.getBanks().get(0);
        assertEquals("Shared bank", bank.getTitle());
        assertArrayEquals(new int[]{900, 1200, 1500, 1500, 1000}, DistanceCalculator.getSpeakerDistances(bank));
    }

    @Test
    public void aFileThatIsNotSttdDamagedOrNewerIsRefused() throws Exception {
        Uri newer = share(settings("Future Motors", "4.0"));
        byte[] bytes;
        try (InputStream in = app.getContentResolver().openInputStream(newer)) {
            bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
        }
        Uri[] refused = {
                fileUri("settings.txt", bytes),
                fileUri("damaged.sttd", Arrays.copyOf(bytes, bytes.length - 8)),
                newer,
        };
        int before = SoundTuneServiceClient.getInstance().getCars().size();
        for (Uri uri : refused) {
            ReceiveDataActivity_ activity = receive(uri);
            assertEquals(uri.toString(), ImportDataActivity.ImportStep.ImportTuningDataError, activity.getImportState());
            View error = page(activity);
            assertEquals(View.VISIBLE, error.findViewById(R.id.alert).getVisibility());
            click(error.findViewById(R.id.positivText));
            assertTrue(activity.isFinishing());
        }
        assertEquals(before, SoundTuneServiceClient.getInstance().getCars().size());
    }
}
