package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarCreatingActivity_;
import jp.selvedex.mle.soundtune.activity.SettingsBankActivity_;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningDataListener;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;

/**
 * Car creation from the tuning data the Firestore stand-in serves: the lists, the region rules,
 * the localized names and the entries a bad format leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public class CarCreationTest {

    private File file;

    /** One tuning entry as the tuningData collection holds it; the fields change per case. */
    private static String entry(String id, String type, String areas, String extra) {
        return "{\"id\":\"" + id + "\",\"formatVersion\":\"1.0\",\"tuningDataType\":\"" + type + "\","
                + "\"supportedProcessors\":[\"DEQ-1000A\"],"
                + "\"brandName\":{\"default\":\"Brand " + id + "\",\"jp\":\"ブランド " + id + "\"},"
                + "\"brandNameModifiable\":false,"
                + "\"carModelName\":{\"default\":\"Model " + id + "\"},\"carModelNameModifiable\":false,"
                + areas + ",\"modelYear\":{\"startYear\":2015,\"endYear\":2020,\"defaultYear\":2018},"
                + "\"defaultHandlePosition\":2,\"handlePositionChangeable\":false,"
                + "\"bank\":[{\"bankData\":\"{}\",\"bankName\":{\"default\":\"Bank\"}}],\"sortOrder\":1,"
                + "\"updateTimestamp\":{\"$timestamp\":\"2024-01-01T00:00:00Z\"},"
                + "\"accessKey\":\"<ACCESS_KEY>\",\"deleteFlag\":false" + extra + "}";
    }

    private static final String ANY_AREA = "\"disableAreas\":[],\"enableAreas\":[]";

    private void serve(String... entries) throws Exception {
        file = File.createTempFile("tuningData", ".json");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"tuningData\":[" + String.join(",", entries) + "]}");
        }
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, file.getPath());
    }

    @Before
    public void inJapan() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
    }

    @After
    public void noFile() {
        System.clearProperty(FirebaseFirestore.FILE_PROPERTY);
        if (file != null) {
            file.delete();
        }
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createsACarFromAPresetOfTheRegionAndOpensItsBanks() throws Exception {
        serve(entry("a", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"jp\"]", ""),
                entry("b", "GeneralPreset", "\"disableAreas\":[\"jp\"],\"enableAreas\":[]", ""),
                entry("c", "Template", ANY_AREA, ""));

        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), CarCreatingActivity_.class).putExtra("CreateMode", 1));
        controller.get().setTheme(R.style.AppTheme);
        CarCreatingActivity_ activity = controller.setup().get();
        View root = activity.getWindow().getDecorView();

        // The welcome page, then how to set up: one page per kind of tuning data, and a custom one.
        activity.findViewById(R.id.startText).performClick();
        ShadowLooper.idleMainLooper();
        layOut(root);
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertTrue(current instanceof SelectSettingTypeFragment);
        SelectSettingTypeFragment2 generalPage = null;
        for (Fragment page : current.getChildFragmentManager().getFragments()) {
            if (page instanceof SelectSettingTypeFragment2 && ((SelectSettingTypeFragment2) page).pageType == 0) {
                generalPage = (SelectSettingTypeFragment2) page;
            }
        }
        assertEquals(3, ((SelectSettingTypeFragment) current).viewPager.getAdapter().getItemCount());
        assertNotNull(generalPage);
        generalPage.bodyLayout.performClick();
        ShadowLooper.idleMainLooper();
        layOut(root);

        // The preset cars of the region, named in its language.
        GeneralPresetCarListFragment list = (GeneralPresetCarListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        View row = list.recyclerView.getChildAt(0);
        assertEquals("ブランド a", ((TextView) row.findViewById(R.id.brandText)).getText().toString());
        assertEquals("Model a", ((TextView) row.findViewById(R.id.modelText)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        layOut(root);

        // The car profile is filled from the preset, and registering it opens the car's banks.
        CarProfileFragment profile = (CarProfileFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertEquals("ブランド a", profile.brandText.getText().toString());
        assertEquals("2018", profile.yearText.getText().toString());
        assertEquals(CarProfile.SteeringSide.RIGHT, profile.carProfile.getHandle());
        assertTrue(profile.registerButton.isEnabled());
        profile.registerButton.performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsBankActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("bankType", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dropsEntriesOfABadFormatAndKeepsOnlyThoseOfTheRegion() throws Exception {
        serve(entry("a-any", "GeneralPreset", ANY_AREA, ""),
                entry("b-jp", "MazdaPreset", "\"disableAreas\":[],\"enableAreas\":[\"jp\"]", ""),
                entry("c-us", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"us\"]", ""),
                entry("d-not-jp", "Template", "\"disableAreas\":[\"jp\"],\"enableAreas\":[]", ""),
                entry("e-deleted", "GeneralPreset", ANY_AREA, "").replace("\"deleteFlag\":false", "\"deleteFlag\":true"),
                entry("f-no-format", "GeneralPreset", ANY_AREA, "").replace("\"formatVersion\":\"1.0\",", ""),
                entry("g-no-type", "", ANY_AREA, ""),
                entry("h-no-banks", "GeneralPreset", ANY_AREA, "").replace("{\"bankData\":\"{}\",\"bankName\":{\"default\":\"Bank\"}}", ""),
                entry("i-other-key", "GeneralPreset", ANY_AREA, "").replace("<ACCESS_KEY>", "another"));

        final List<TuningData> loaded = new ArrayList<>();
        TuningDataLoader loader = new TuningDataLoader(new TuningDataListener() {
            @Override
            public void onSuccess(List<TuningData> tuningData) {
                loaded.addAll(tuningData);
            }

            @Override
            public void onFailure() {
            }
        });
        assertTrue(loader.fetch(loader.createQuery()));
        ShadowLooper.idleMainLooper();

        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (TuningData data : loaded) {
            names.add(TuningDataLoader.getLocalizedString(data.getBrandName(), context));
        }
        assertEquals(5, names.size());
        names.clear();
        for (TuningData data : TuningDataLoader.filterByRegion(loaded, context)) {
            names.add(TuningDataLoader.getLocalizedString(data.getBrandName(), context));
        }
        assertEquals(List.of("ブランド a-any", "ブランド b-jp"), names);

        Map<String, String> onlyDefault = new HashMap<>();
        assertEquals("", TuningDataLoader.getLocalizedString(onlyDefault, context));
        onlyDefault.put("default", "Brand");
        assertEquals("Brand", TuningDataLoader.getLocalizedString(onlyDefault, context));
    }

    private static int cautionOfAList(String file) {
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, file);
        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), CarCreatingActivity_.class).putExtra("CreateMode", 1));
        controller.get().setTheme(R.style.AppTheme);
        CarCreatingActivity_ activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.CarCreatingActivity, GeneralPresetCarListFragment.newInstance(R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a))
                .commitNow();
        ShadowLooper.idleMainLooper();

        GeneralPresetCarListFragment list = (GeneralPresetCarListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertEquals(View.INVISIBLE, list.loadingBar.getVisibility());
        assertTrue(list.recyclerView.getAdapter() == null);
        ShadowLooper.idleMainLooper();
        Fragment caution = activity.getSupportFragmentManager().findFragmentByTag("firestore_database_error");
        return caution.getArguments().getInt("title");
    }

    @Test
    public void aListWithNothingForTheRegionOrNoDataTellsWhich() throws Exception {
        serve(entry("c-us", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"us\"]", ""));
        assertEquals(R.string.app_caution516_title, cautionOfAList(file.getPath()));
        assertEquals(R.string.app_caution515_title, cautionOfAList(file.getPath() + ".missing"));
    }
}
