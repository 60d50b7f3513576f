/*
 * Drives car creation end to end under Robolectric. Each case writes a tuningData collection to a
 * temporary JSON file and points the Firestore property at it. It then walks the app's screens, or
 * calls the tuning data loader directly, and asserts on fragments, views, the service client's
 * current car and bank, and the attached processor's counters. The client is a singleton shared by
 * all cases, so the @Before methods reset its selected car and the click debounce. The @After
 * method closes the processor and clears the file property. The route-tab helper returns the
 * Intent that the tuning menu entry starts, and each case builds that Intent into an activity
 * itself.
 */
package jp.selvedex.mle.soundtune.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.selvedex.mle.soundtune.AttachedProcessor.await;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.AttachedProcessor;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.CarCreatingActivity_;
import jp.selvedex.mle.soundtune.activity.MainActivity_;
import jp.selvedex.mle.soundtune.activity.SettingsBankActivity_;
import jp.selvedex.mle.soundtune.activity.SoundProcessorTuningActivity_;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.format.SettingsJsonCodec;
import jp.selvedex.mle.soundtune.format.SharingMode;
import jp.selvedex.mle.soundtune.model.BandSettings.BandFactory;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.service.ProcessorLinkTest.StandInAccessory;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.UsbConnectionChecker;
import jp.selvedex.mle.soundtune.tuning.TuningData;
import jp.selvedex.mle.soundtune.tuning.TuningDataListener;
import jp.selvedex.mle.soundtune.tuning.TuningDataLoader;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * Car creation from the tuning data the Firestore stand-in serves, from the app's start with the
 * processor stand-in attached until the preset's bank is written to it: the lists, the region
 * rules, the localized names and the entries a bad format leaves out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInAccessory.class,
        instrumentedPackages = "jp.selvedex.mle.soundtune.player")
public class CarCreationTest {

    /**
     * The same instance in every case, so a car edited in one case stays for the next unless
     * aFirstStart overwrites it.
     */
    private final SoundTuneClient client = SoundTuneServiceClient.getInstance();
    private final AttachedProcessor attached = new AttachedProcessor();
    /**
     * The processor core behind the attached accessory. The first case reads its request count and
     * stored configuration before and after a bank is picked.
     */
    private final ProcessorCore processor = attached.core;
    /**
     * The last file that serve wrote; noFile deletes it after the case.
     */
    private File file;

    /** One tuning entry as the tuningData collection holds it; the fields change per case. */
    private static String entry(String id, String type, String areas, String extra) {
        // The areas argument goes in raw as the region members, and extra goes just before the
        // closing brace, so a non-empty extra must start with a comma. With id "a" the brand name
        // is "Brand a" by default and "ブランド a" for jp, while the model name has only the default
        // "Model a". bankData is a JSON string holding JSON, here "{}", the same shape
        // presetBankData returns.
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

    /**
     * Both region lists are empty; the cases use this for entries with no region limit, such as
     * a-any, which stays after the jp filter.
     */
    private static final String ANY_AREA = "\"disableAreas\":[],\"enableAreas\":[]";

    /**
     * Writes the entries as the tuningData array of a new temporary file and points the Firestore
     * property at it. With no arguments the array is empty, which the background case uses to
     * serve no tuning data.
     */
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
        // Sets the SIM country to jp before every case; the cases assert the entries enabled for
        // jp, the jp brand names and the jp bank title.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
    }

    /** Each case starts as the app's first start: a blank car, and no click before. */
    @Before
    public void aFirstStart() throws Exception {
        // The service's store and the debounce's last click stay from the case before.
        client.editCar(client.getSelectedCarIndex(), new CarProfile());
        // lastClickTime is static, so it is reached through reflection and set with a null target;
        // setting it to zero leaves no click time from the previous case behind.
        java.lang.reflect.Field lastClick = ClickGuard.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
    }

    @After
    public void noFile() throws Exception {
        // JUnit makes a new instance per case, so file is null when a case never called serve,
        // hence the check. The property is cleared so a later case that doesn't call serve can't
        // read this case's file.
        attached.close();
        System.clearProperty(FirebaseFirestore.FILE_PROPERTY);
        if (file != null) {
            file.delete();
        }
    }

    /** Runs the main looper a little on: with the processor attached, frames wait for the clock. */
    private static void idle() {
        // Fifty milliseconds covers the tasks due soon on the paused main looper; cases call this
        // after each click and page change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void layOut(View root) {
        // Idles first so pending fragment changes are in the tree, then measures and lays out the
        // whole window at exactly 1080 by 1920 pixels, then idles again for work the layout
        // posted. A RecyclerView only has child rows, such as the list's first row read later,
        // once it has been laid out.
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    /** A preset bank's settings as the tuning data carries them: the settings JSON of a bank with its header. */
    private static String presetBankData() {
        // A custom bank for the standard speaker group whose front channel gets a high-pass filter
        // at 63 Hz with a 24 dB slope.
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        bank.getFilters().put(SpeakerChannel.STANDARD_FRONT, BandFactory.create(CrossoverFilter.FilterType.HPF,
                CrossoverFilter.FilterFrequency.FREQ_63HZ, CrossoverFilter.FilterSlope.SLOPE_24DB, null, null));
        // The codec builds from a whole device model, so the bank is wrapped in a one-car model,
        // and the first bank of the first car is taken back out of the built JSON.
        CarProfile car = new CarProfile();
        car.setBrand("Brand");
        car.setType("Type");
        car.setBanks(new ArrayList<>(Collections.singletonList(bank)));
        DeviceInfoModel model = DeviceInfoModel.createDefault();
        model.setCars(new ArrayList<>(Collections.singletonList(car)));
        SettingsJsonCodec codec = new SettingsJsonCodec();
        codec.setModel(model);
        JsonObject data = codec.build(SharingMode.DEV).getAsJsonArray("cars").get(0).getAsJsonObject()
                .getAsJsonArray("banks").get(0).getAsJsonObject();
        // The header carries the format and data versions, an id, the handle side, the listening
        // position and the bank's speaker layout next to the settings.
        JsonObject header = new JsonObject();
        header.addProperty("formatVersion", "1.0");
        header.addProperty("dataVersion", "1");
        header.addProperty("uniqueId", "preset-a");
        header.addProperty("handlePosition", CarProfile.SteeringSide.RIGHT.getValue());
        header.addProperty("listeningPosition", 2);
        header.addProperty("layoutMode", bank.getSpeakerLayout().getValue());
        data.add("header", header);
        // Wrapping the text in a JsonPrimitive and printing it quotes and escapes it, so the
        // result drops into the entry template as a JSON string, just as the template's "{}" does.
        return new JsonPrimitive(data.toString()).toString();
    }

    @Test
    public void createsACarFromAPresetOfTheRegionAndAppliesItsBankToTheProcessor() throws Exception {
        // Entry a, enabled only for jp, gets the built bank and a bank name with a jp variant.
        // Entry b is disabled for jp and c is a template, so the preset list shows a alone, while
        // the setup pages count both GeneralPreset and Template.
        serve(entry("a", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"jp\"]", "")
                        .replace("\"bankData\":\"{}\",\"bankName\":{\"default\":\"Bank\"}",
                                "\"bankData\":" + presetBankData() + ",\"bankName\":{\"default\":\"Preset bank\",\"jp\":\"プリセット\"}"),
                entry("b", "GeneralPreset", "\"disableAreas\":[\"jp\"],\"enableAreas\":[]", ""),
                entry("c", "Template", ANY_AREA, ""));
        // The stand-in as a processor of a model the preset car supports (the app's accessory of the
        // first model): a car's banks go only to the processors it supports.
        UsbConnectionChecker.AccessoryId model = PresetTables.UsbDeviceLists.usbDeviceInfos.get(1);
        // Attaches with that model's manufacturer and model strings before the app starts, so the
        // processor is present when the bank is picked.
        attached.connect(model.manufacturer, model.model);

        // From the app's start: the route tab's menu, its tuning entry opens car creation for the blank car.
        Intent creating = tuningFromTheRouteTab();
        // The car is blank after aFirstStart, so the tuning entry leads to car creation rather
        // than to the tuning activity that the last case reaches with a complete car.
        assertEquals(CarCreatingActivity_.class.getName(), creating.getComponent().getClassName());

        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class, creating);
        // The theme is set before setup because the activity inflates its views during setup.
        controller.get().setTheme(R.style.AppTheme);
        CarCreatingActivity_ activity = controller.setup().get();
        View root = activity.getWindow().getDecorView();

        // The welcome page, then how to set up: one page per kind of tuning data, and a custom one.
        activity.findViewById(R.id.startText).performClick();
        // The click changes pages through the fragment manager; idling and laying out let the new
        // page and its ViewPager pages attach before they are looked up.
        idle();
        layOut(root);
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertTrue(current instanceof SelectSettingTypeFragment);
        SelectSettingTypeFragment2 generalPage = null;
        // Keeps the child page whose pageType is 0, the page whose body click opens the preset
        // list; if none matches, generalPage stays null and the assert below fails.
        for (Fragment page : current.getChildFragmentManager().getFragments()) {
            if (page instanceof SelectSettingTypeFragment2 && ((SelectSettingTypeFragment2) page).pageType == 0) {
                generalPage = (SelectSettingTypeFragment2) page;
            }
        }
        // Two kinds are served, GeneralPreset and Template, plus the custom page, which makes
        // three pages.
        assertEquals(3, ((SelectSettingTypeFragment) current).viewPager.getAdapter().getItemCount());
        assertNotNull(generalPage);
        generalPage.bodyLayout.performClick();
        idle();
        layOut(root);

        // The preset cars of the region, named in its language.
        GeneralPresetCarListFragment list = (GeneralPresetCarListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        // Of the three entries only a is a GeneralPreset enabled in jp, hence one row.
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        View row = list.recyclerView.getChildAt(0);
        // The brand has a jp variant and shows it; the model has only a default and falls back to
        // it.
        assertEquals("ブランド a", ((TextView) row.findViewById(R.id.brandText)).getText().toString());
        assertEquals("Model a", ((TextView) row.findViewById(R.id.modelText)).getText().toString());
        row.performClick();
        idle();
        layOut(root);

        // The car profile is filled from the preset, and registering it opens the car's banks.
        CarProfileFragment profile = (CarProfileFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        assertEquals("ブランド a", profile.brandText.getText().toString());
        // Taken from modelYear's defaultYear of 2018, not from the start year 2015 or the end year
        // 2020.
        assertEquals("2018", profile.yearText.getText().toString());
        assertEquals(CarProfile.SteeringSide.RIGHT, profile.carProfile.getHandle());
        // Enabled straight away, with no field typed in by hand.
        assertTrue(profile.registerButton.isEnabled());
        profile.registerButton.performClick();
        idle();

        // The bank screen is started and the creation activity finishes itself; the new car is
        // already the client's current car, with the jp brand stored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsBankActivity_.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(2, next.getIntExtra("bankType", 0));
        assertTrue(activity.isFinishing());
        assertEquals("ブランド a", client.getCurrentCar().getBrand());

        // The preset's bank, picked in the car's banks, is applied and written to the processor.
        SettingsBankActivity_ banks = Robolectric.buildActivity(SettingsBankActivity_.class, next).setup().get();
        // The bank screen's list is the first child of the content view, and its items are the
        // bank titles, so the jp title "プリセット" locates the preset's bank.
        ListView bankList = (ListView) ((ViewGroup) banks.findViewById(android.R.id.content)).getChildAt(0);
        int preset = -1;
        // preset stays -1 when no title matches; the check below needs more than zero, so the
        // preset must also not be the first row.
        for (int i = 0; i < bankList.getAdapter().getCount(); i++) {
            if ("プリセット".equals(bankList.getAdapter().getItem(i))) {
                preset = i;
            }
        }
        assertTrue(preset > 0);
        // Both values are taken before the click, so the wait below sees a change the click caused
        // and not an earlier one.
        int writes = processor.getRequestCount(5);
        byte[] stored = processor.getUserConfiguration();
        // The view is null, and the position and id are both the row found above.
        bankList.performItemClick(null, preset, preset);
        // Waits until the processor has had more requests of that kind than before and its stored
        // configuration bytes differ; the client's current bank is then the preset, typed as a
        // tuning preset.
        assertTrue(await(() -> processor.getRequestCount(5) > writes
                && !Arrays.equals(stored, processor.getUserConfiguration())));
        assertEquals("プリセット", client.getCurrentBank().getTitle());
        assertEquals(Bank.BankType.TUNING_PRESET, client.getCurrentBank().getBankType());
    }

    @Test
    public void dropsEntriesOfABadFormatAndKeepsOnlyThoseOfTheRegion() throws Exception {
        // Nine entries: four intact ones with different region rules, and five that each change
        // one field of the template (deleted, no format version, empty type, no banks, another
        // access key).
        serve(entry("a-any", "GeneralPreset", ANY_AREA, ""),
                entry("b-jp", "MazdaPreset", "\"disableAreas\":[],\"enableAreas\":[\"jp\"]", ""),
                entry("c-us", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"us\"]", ""),
                entry("d-not-jp", "Template", "\"disableAreas\":[\"jp\"],\"enableAreas\":[]", ""),
                entry("e-deleted", "GeneralPreset", ANY_AREA, "").replace("\"deleteFlag\":false", "\"deleteFlag\":true"),
                entry("f-no-format", "GeneralPreset", ANY_AREA, "").replace("\"formatVersion\":\"1.0\",", ""),
                entry("g-no-type", "", ANY_AREA, ""),
                entry("h-no-banks", "GeneralPreset", ANY_AREA, "").replace("{\"bankData\":\"{}\",\"bankName\":{\"default\":\"Bank\"}}", ""),
                entry("i-other-key", "GeneralPreset", ANY_AREA, "").replace("<ACCESS_KEY>", "another"));

        // Only the listener fills this list; onFailure leaves it empty, so the size check below
        // fails rather than waiting.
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
        // The answer arrives on the main looper, hence idling before loaded is read.
        assertTrue(loader.fetch(loader.createQuery()));
        ShadowLooper.idleMainLooper();

        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (TuningData data : loaded) {
            names.add(TuningDataLoader.getLocalizedString(data.getBrandName(), context));
        }
        // Five of the nine entries pass the loader.
        assertEquals(5, names.size());
        names.clear();
        // Of those, only a-any, open everywhere, and b-jp, enabled for jp, stay for the jp region,
        // in the order served; c-us (enabled only for us) and d-not-jp (disabled for jp) do not.
        for (TuningData data : TuningDataLoader.filterByRegion(loaded, context)) {
            names.add(TuningDataLoader.getLocalizedString(data.getBrandName(), context));
        }
        assertEquals(List.of("ブランド a-any", "ブランド b-jp"), names);

        Map<String, String> onlyDefault = new HashMap<>();
        // An empty map gives an empty string, and a map with only a default gives that default
        // even in jp.
        assertEquals("", TuningDataLoader.getLocalizedString(onlyDefault, context));
        onlyDefault.put("default", "Brand");
        assertEquals("Brand", TuningDataLoader.getLocalizedString(onlyDefault, context));
    }

    @Test
    public void aListThatComesWhileTheAppIsInTheBackgroundIsLoadedAgainOnReturn() throws Exception {
        serve();
        // The pages of an earlier case stay: this one loads the list as the first start does.
        java.lang.reflect.Field pages = SelectSettingTypeFragment.class.getDeclaredField("pageTypes");
        // pageTypes is a static list, so it is read with a null target and emptied in place.
        pages.setAccessible(true);
        ((List<?>) pages.get(null)).clear();
        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class, tuningFromTheRouteTab());
        controller.get().setTheme(R.style.AppTheme);
        CarCreatingActivity_ activity = controller.setup().get();
        activity.findViewById(R.id.startText).performClick();
        // The start click leads to the list loading; executePendingTransactions commits the page
        // change without running the looper, so the query's answer is still pending.
        activity.getSupportFragmentManager().executePendingTransactions();

        // The user leaves the app while the list loads; the list comes meanwhile, and the user comes back.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle();
        controller.restart().resume();
        idle();
        // No tuning data: the car profile is shown to make a car of one's own.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity) instanceof CarProfileFragment);
    }

    @Test
    public void aListThatComesOnceItsPageIsClosedIsDropped() throws Exception {
        // One entry per list page, so each page's query has something to return.
        serve(entry("a", "GeneralPreset", ANY_AREA, ""), entry("b", "Template", ANY_AREA, ""),
                entry("c", "MazdaPreset", ANY_AREA, ""));
        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), CarCreatingActivity_.class).putExtra("CreateMode", 1));
        controller.get().setTheme(R.style.AppTheme);
        FragmentManager fm = controller.setup().get().getSupportFragmentManager();
        // Each page is attached with commitNow and removed at once; the looper then runs the
        // answer its query left pending, after the page has gone.
        for (Fragment page : new Fragment[]{GeneralPresetCarListFragment.newInstance(R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a),
                TemplateCarListFragment.create(R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a), BaseMazdaPresetFragment.newInstance()}) {
            fm.beginTransaction().replace(R.id.CarCreatingActivity, page).commitNow();
            // The user closes the page before its list comes.
            fm.beginTransaction().remove(page).commitNow();
            ShadowLooper.idleMainLooper();
        }
        // None of the late answers led to the database error caution.
        assertNull(fm.findFragmentByTag("firestore_database_error"));
    }

    /**
     * Takes the path itself and sets the property directly, so it also works for a path that names
     * no file.
     */
    private static int cautionOfAList(String file) {
        System.setProperty(FirebaseFirestore.FILE_PROPERTY, file);
        ActivityController<CarCreatingActivity_> controller = Robolectric.buildActivity(CarCreatingActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), CarCreatingActivity_.class).putExtra("CreateMode", 1));
        controller.get().setTheme(R.style.AppTheme);
        CarCreatingActivity_ activity = controller.setup().get();
        // commitNow attaches the list page at once, and the first idle delivers the query's
        // answer.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.CarCreatingActivity, GeneralPresetCarListFragment.newInstance(R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a))
                .commitNow();
        ShadowLooper.idleMainLooper();

        GeneralPresetCarListFragment list = (GeneralPresetCarListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.CarCreatingActivity);
        // After the answer, the loading bar is hidden and no adapter was set, since no rows are
        // shown.
        assertEquals(View.INVISIBLE, list.loadingBar.getVisibility());
        assertTrue(list.recyclerView.getAdapter() == null);
        // The caution fragment is added after the answer, so a second idle runs before it is
        // looked up by tag; the title resource id in its arguments tells the two cases apart.
        ShadowLooper.idleMainLooper();
        Fragment caution = activity.getSupportFragmentManager().findFragmentByTag("firestore_database_error");
        return caution.getArguments().getInt("title");
    }

    @Test
    public void aListWithNothingForTheRegionOrNoDataTellsWhich() throws Exception {
        serve(entry("c-us", "GeneralPreset", "\"disableAreas\":[],\"enableAreas\":[\"us\"]", ""));
        // A file whose only entry is enabled just for us gives one title; the same path with
        // ".missing" appended names no file and gives the other.
        assertEquals(R.string.app_caution516_title, cautionOfAList(file.getPath()));
        assertEquals(R.string.app_caution515_title, cautionOfAList(file.getPath() + ".missing"));
    }

    /** From the app's start: the route tab's menu, its tuning entry; the activity that it starts. */
    private static Intent tuningFromTheRouteTab() {
        // A fresh main activity on each call, so the route tab starts from its own first state.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_route);
        idle();
        Fragment routeTab = main.getSupportFragmentManager().findFragmentById(R.id.content);
        AudioRouteFragment route = (AudioRouteFragment) routeTab.getChildFragmentManager().findFragmentByTag("route");
        // Activities started during the main activity's setup are cleared, so the intent returned
        // is the one the tuning entry starts.
        shadowOf(main).clearNextStartedActivities();
        // The wrong-route button opens the route menu as a dialog fragment, tagged with its class
        // name, in the route fragment's parent manager.
        route.getView().findViewById(R.id.wrongRouteButton).performClick();
        idle();
        Fragment menu = route.getParentFragmentManager().findFragmentByTag(RouteMenuDialogFragment.class.getName());
        menu.getView().findViewById(R.id.tuningText).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theOverwriteCautionOfTheCarsTuningStillAddsTheBanksAfterTheScreenTurns() throws Exception {
        // A complete car, holding the processor's bank: the route tab's tuning entry opens its profile.
        attached.connect();
        // After connect, the current car already holds banks from the processor, checked as
        // non-zero below, and brand, type, year and handle are then filled in.
        CarProfile car = client.getCurrentCar();
        car.setBrand("Brand");
        car.setType("Model");
        car.setYearOfManufacture(2018);
        car.setHandle(CarProfile.SteeringSide.LEFT);
        client.editCar(client.getSelectedCarIndex(), car);
        // Counted before the tuning flow, as the base of the final check.
        int banks = client.getCurrentCar().getBanks().size();
        assertTrue(banks > 0);

        Intent tuning = tuningFromTheRouteTab();
        // With the car complete, the same menu entry now leads to the tuning activity rather than
        // to car creation.
        assertEquals(SoundProcessorTuningActivity_.class.getName(), tuning.getComponent().getClassName());

        ActivityController<SoundProcessorTuningActivity_> controller = Robolectric.buildActivity(SoundProcessorTuningActivity_.class, tuning);
        controller.get().setTheme(R.style.AppTheme);
        ((CarProfileFragment) controller.setup().get().getSupportFragmentManager()
                .findFragmentById(R.id.CarCreatingActivity)).registerButton.performClick();
        // Registering shows the overwrite caution instead of finishing at once.
        idle();

        // The screen turns while the caution is shown: the activity is made again from its saved state.
        Bundle saved = new Bundle();
        // Runs the whole cycle down to destroy, then sets up a new controller on the same intent
        // from the saved bundle, where the caution comes back as a restored fragment found by its
        // tag.
        controller.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<SoundProcessorTuningActivity_> turned = Robolectric.buildActivity(SoundProcessorTuningActivity_.class, tuning);
        turned.get().setTheme(R.style.AppTheme);
        SoundProcessorTuningActivity_ activity = turned.setup(saved).get();
        AppDialogs.MessageDialogFragment caution = (AppDialogs.MessageDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(AppDialogs.MessageDialogFragment.class.getName());
        ((AlertDialog) caution.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the activity finishes and the car holds twice its banks, so 3
        // banks would become 6: the tuning's banks are added to those the car already had.
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(2 * banks, client.getCurrentCar().getBanks().size());
    }
}
