/*
 * Round-trips a DeviceInfoModel through SettingsJsonCodec in SharingMode.DEV, then feeds one bank
 * of that JSON, with a header added, to TuningData as a preset's bank data. customBank and build
 * give both tests the same bank and model, so what the codec writes for a bank is exactly what the
 * preset path reads. The first test checks source levels, title, crossover filter, speaker
 * distances and the lock. The second checks what the header sets on the bank, and that a bank
 * whose data is only an empty object is left out of the display list.
 */
package jp.selvedex.mle.soundtune.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.selvedex.mle.soundtune.model.BandSettings.BandFactory;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.InstallationType;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterFrequency;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterSlope;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.tuning.ExtensionBank;
import jp.selvedex.mle.soundtune.tuning.TuningData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written to JSON and read back, and a tuning preset bank read through SoundTuneParser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJsonCodecTest {

    private static Bank customBank() {
        // An initial custom bank of the standard speaker group, changed in three ways a round trip
        // could lose: a title, a 63 Hz 24 dB high-pass filter on the front channel, and five
        // speaker distances.
        Bank bank = Bank.createInitialBank(null, SpeakerGroup.STANDARD, Bank.BankType.CUSTOM);
        bank.setTitle("My bank");
        bank.getFilters().put(SpeakerChannel.STANDARD_FRONT, BandFactory.create(FilterType.HPF,
                FilterFrequency.FREQ_63HZ, FilterSlope.SLOPE_24DB, null, null));
        // The two equal values between differing neighbours make the expected array catch values
        // read back in the wrong order.
        DistanceCalculator.setSpeakerDistances(bank, new int[]{900, 1200, 1500, 1500, 1000});
        return bank;
    }

    private static JsonObject build(Bank bank) {
        CarProfile car = new CarProfile();
        car.setBrand("Brand");
        car.setType("Type");
        car.setHandle(SteeringSide.RIGHT);
        car.setBanks(new ArrayList<>(Collections.singletonList(bank)));
        DeviceInfoModel model = DeviceInfoModel.createDefault();
        SourceLevelAdjuster sla = new SourceLevelAdjuster();
        // Each source level gets a different value, two of them negative, so a swapped field or a
        // dropped sign fails one of the assertions.
        sla.setCarSourceLevel(3);
        sla.setSpGenuineSourceLevel(-2);
        sla.setMixSourceLevel(1);
        sla.setSpOtherSourceLevel(-4);
        model.setSourceLevelAdjuster(sla);
        model.setCars(new ArrayList<>(Collections.singletonList(car)));
        SettingsJsonCodec codec = new SettingsJsonCodec();
        codec.setModel(model);
        return codec.build(SharingMode.DEV);
    }

    @Test
    public void settingsComeBackFromTheirJson() {
        Bank bank = customBank();
        // The lock must hold after the round trip: the read bank reports itself locked and opens
        // with the same word.
        assertTrue(bank.lock("secret"));
        JsonObject json = build(bank);

        SettingsJsonCodec reader = new SettingsJsonCodec();
        assertTrue(reader.parse(json.toString(), SharingMode.DEV));
        DeviceInfoModel model = reader.getModel();
        SourceLevelAdjuster sla = model.getSourceLevelAdjuster();
        assertEquals(3, sla.getCarSourceLevel());
        assertEquals(-2, sla.getSpGenuineSourceLevel());
        assertEquals(1, sla.getMixSourceLevel());
        assertEquals(-4, sla.getSpOtherSourceLevel());

        Bank read = model.getCars().get(0).getBanks().get(0);
        assertEquals("My bank", read.getTitle());
        CrossoverFilter front = read.getFilters().get(SpeakerChannel.STANDARD_FRONT);
        assertEquals(FilterFrequency.FREQ_63HZ, front.getHpfFrequency());
        assertEquals(FilterSlope.SLOPE_24DB, front.getHpfSlope());
        assertArrayEquals(new int[]{900, 1200, 1500, 1500, 1000}, DistanceCalculator.getSpeakerDistances(read));
        assertTrue(read.getLocked());
        assertTrue(read.unlock("secret"));
    }

    @Test
    public void aPresetBankTakesItsLayoutFromTheHeader() {
        Bank bank = customBank();
        bank.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_RLSW_RRSW);
        // Takes cars[0].banks[0] from the built JSON, the shape a preset's bankData carries, so a
        // header can be added to it.
        JsonObject data = build(bank).getAsJsonArray("cars").get(0).getAsJsonObject()
                .getAsJsonArray("banks").get(0).getAsJsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("formatVersion", "1.0");
        header.addProperty("dataVersion", "1");
        header.addProperty("uniqueId", "preset-1");
        // The header names a speaker product, yet the preset is expected to come out with
        // InstallationType.NONE.
        header.addProperty("speakerProductType", InstallationType.CARROZZERIA.getValue());
        header.addProperty("handlePosition", SteeringSide.RIGHT.getValue());
        header.addProperty("listeningPosition", 2);
        header.addProperty("layoutMode", SpeakerLayout.STANDARD_FL_FR_RLSW_RRSW.getValue());
        data.add("header", header);

        ExtensionBank extension = new ExtensionBank();
        HashMap<String, String> names = new HashMap<>();
        names.put("default", "Preset A");
        extension.setBankName(names);
        extension.setBankData(data.toString());
        // A bank whose data is an empty object; it is expected to be left out of the display
        // items, which leaves one bank.
        ExtensionBank broken = new ExtensionBank();
        broken.setBankData("{}");
        TuningData tuning = new TuningData();
        tuning.setPresetType(TuningData.PresetType.GENERAL_PRESET);
        tuning.setBanks(new ArrayList<>(java.util.Arrays.asList(extension, broken)));

        Application app = RuntimeEnvironment.getApplication();
        // Builds the banks to show for a right-hand car from the preset data.
        ArrayList<Bank> banks = tuning.buildDisplayItems(app, SteeringSide.RIGHT);
        assertEquals(1, banks.size());
        Bank preset = banks.get(0);
        assertEquals(SpeakerLayout.STANDARD_FL_FR_RLSW_RRSW, preset.getSpeakerLayout());
        assertEquals(Bank.BankType.TUNING_PRESET, preset.getBankType());
        // The preset shows its own name rather than a speaker product's default name.
        assertEquals(InstallationType.NONE, preset.getSpeakerProductType());
        assertEquals("Preset A", preset.getDisplayName(app));
        // The bank's name comes from the header's uniqueId, while its display name comes from the
        // "default" entry of bankName.
        assertEquals("preset-1", preset.getName());
    }
}
