/*
 * Converts audio tuning settings between Gson JSON trees and the DeviceInfoModel held in the model
 * field, using one of two root layouts chosen by SharingMode. DEV uses the legacy root with
 * selectedCarIndex and userPrefs, while MULTI_SHARING and SINGLE_SHARING use a root carrying
 * app_version, platform_v2 and device_name. Each parse overload walks root, then cars, then banks,
 * then each bank's calibration, foundation EQ, fader balance, time alignment, filters and
 * speakers, setting model values as it goes and turning any exception into false. build walks the
 * same tree in reverse from the model and returns null when any step throws. Several public static
 * helpers read a single car or bank field and can be called on their own, and one static date
 * formatter serves every timestamp read and write.
 */
package jp.selvedex.mle.soundtune.format;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.error.MalformedDataException;
import jp.selvedex.mle.soundtune.error.ParseFailure;
import jp.selvedex.mle.soundtune.error.ValidationFailure;
import jp.selvedex.mle.soundtune.compat.CompatibilityChecker;
import jp.selvedex.mle.soundtune.compat.CompatibilityChecker.AudioPrefVersionResult;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.InstallationType;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.Bank.BankType;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingTa;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterFrequency;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterSlope;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter.FilterType;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset.EqPresetType;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandGain;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.BandType;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq.EqBank;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration.ChannelSide;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;

import static jp.selvedex.mle.soundtune.json.JsonHelper.getBoolean;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getByte;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getFloat;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getInt;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getJsonArray;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getJsonObject;
import static jp.selvedex.mle.soundtune.json.JsonHelper.getString;
import static jp.selvedex.mle.soundtune.json.JsonHelper.optBoolean;
import static jp.selvedex.mle.soundtune.json.JsonHelper.optInt;
import static jp.selvedex.mle.soundtune.json.JsonHelper.optJsonArray;
import static jp.selvedex.mle.soundtune.json.JsonHelper.optString;

/**
 * オーディオ設定のJSON からの読み込み、JSON への書き出しを行うクラスです。
 */
public class SettingsJsonCodec {
    /**
     * Used as the log tag and also stamped into the model through setLastParseTag at the end of
     * every parse overload, on success and failure alike.
     */
    private static final String TAG = "ASP[" + SettingsJsonCodec.class.getSimpleName() + "]";

    /**
     * One formatter instance is shared by parseTimestamp, parseTimestampMillis, formatDate and
     * formatMillis across all codec objects. The quoted Z is matched and written as a literal
     * letter, and no time zone is set on the formatter, so it reads and writes clock times in its
     * default zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                                                                      Locale.ENGLISH);

    /**
     * This starts as a default DeviceInfoModel. Every parse writes into whatever model is set
     * here.
     */
    private DeviceInfoModel model = DeviceInfoModel.createDefault();

    /**
     * 指定の形式で書き出せるデータがあるかを判定する
     *
     * @param deviceInfo  判定するオーディオ設定
     * @param sharingMode 形式
     *
     * @return true:OK
     */
    public static boolean isSharingReady(DeviceInfoModel deviceInfo, SharingMode sharingMode) {
        // Reports whether build would have something to write for the mode. DEV and MULTI_SHARING
        // are always ready. SINGLE_SHARING needs the selected car index to lie inside the car list
        // and that car to hold at least one editable bank, which matches buildCarsSingle writing
        // only the selected car and buildSpeakerBanks writing only editable banks. Example: with
        // three cars and selectedCarIndex 3 the result is false, since 3 is not below the size 3.
        boolean isReady = false;
        switch (sharingMode) {
            case DEV:
                isReady = true;
                break;
            case MULTI_SHARING:
                isReady = true;
                break;
            case SINGLE_SHARING:
                List<CarProfile> cars = deviceInfo.getCars();
                int carNo = deviceInfo.getSelectedCarIndex();
                // A negative index such as -1, or one at or past the end, leaves isReady false
                // instead of letting cars.get throw IndexOutOfBoundsException.
                if (carNo < 0 || carNo >= cars.size()) {
                    break;
                }

                // 選択中の車種に編集可能なバンクが1つ以上あるか
                List<Bank> banks = cars.get(carNo).getBanks();
                // The loop stops at the first editable bank, so the number of banks only matters
                // when none is editable.
                for (Bank bank : banks) {
                    if (bank.isEditable()) {
                        isReady = true;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return isReady;
    }

    @NonNull
    public static SpeakerSelection parseListeningPosition(@NonNull JsonObject json)
            throws MalformedDataException {
        // Reads the required listeningPosition integer and maps it through
        // SpeakerSelection.fromCode; buildSpeakerBanks writes the same key from
        // getListeningPosition().getCode(), so the two must stay in step.
        return SpeakerSelection.fromCode(getInt(json.get("listeningPosition"),
                                                "failed to parse the listening postion."));
    }

    @NonNull
    public static InstallationType parseSpeakerProduct(@NonNull JsonObject json) {
        // optInt is given InstallationType.NONE's value as its fallback, which is why this method
        // declares no exception. parseSpeakerBanks reads the same key itself with GENERAL as the
        // fallback instead, so the two can give different results for a bank without the key.
        return InstallationType.fromValue(optInt(json.get("speakerProductType"),
                                                 InstallationType.NONE.getValue(),
                                                 "failed to parse the speaker product."));
    }

    /**
     * オーディオ設定データからユニークIDを取得する
     *
     * @param json オーディオ設定
     *
     * @return ユニークID
     */
    @NonNull
    public static String parseUniqueId(@NonNull JsonObject json) {
        // An absent uniqueId falls back to the empty string. parseSpeakerBanks stores the result
        // with Bank.setName, and buildSpeakerBanks writes getName back under uniqueId, while the
        // bank's title travels under the name key.
        return optString(json.get("uniqueId"), "", "failed to parse the unique id.");
    }

    @NonNull
    public static String parseCarModel(@NonNull JsonObject json) throws MalformedDataException {
        // Required string; parseCars stores it with CarProfile.setType and buildCar writes getType
        // back under carModel.
        return getString(json.get("carModel"), "failed to parse the car model.");
    }

    @NonNull
    public static String parseBrandName(@NonNull JsonObject json) throws MalformedDataException {
        // Required string; parseCars stores it with setBrand and buildCar writes getBrand back
        // under brandName.
        return getString(json.get("brandName"), "failed to parse the brand name.");
    }

    /**
     * オーディオ設定データからスピーカーレイアウトを取得する
     *
     * @param json オーディオ設定
     *
     * @return スピーカーレイアウト
     */
    @NonNull
    public static SpeakerLayout parseLayoutMode(@NonNull JsonObject json) throws MalformedDataException {
        // The SpeakerLayout read here decides which filters and speakers parseFilters and
        // parseSpeakers demand and which they fill with defaults, so parseSpeakerBanks reads it
        // before calling those two.
        return SpeakerLayout.fromValue(getInt(json.get("layoutMode"), "failed to parse the layout mode."));
    }

    @NonNull
    public static HashSet<DeqModelCatalog.DeqModel> parseSupportedProcessors(JsonObject json) {
        // Collects into a set, so repeated labels collapse into one entry, and a missing array
        // gives an empty set. Each element that optString cannot read falls back to
        // DeqModel.UNKNOWN's label. A HashSet keeps no order, so buildProcessors may write the
        // labels in a different order than they were read.
        HashSet<DeqModel> supportedProcessors = new HashSet<>();
        JsonArray jsonArray =
                optJsonArray(json.get("supportedProcessors"), "[Header] failed to parse the supported processors.");
        if (jsonArray != null) {
            for (JsonElement jsonElement : jsonArray) {
                String label =
                        optString(jsonElement, DeqModel.UNKNOWN.getLabel(),
                                  "[Header] failed to parse the supported processors.");
                DeqModel deqModel = DeqModel.fromLabel(label);
                supportedProcessors.add(deqModel);
            }
        }
        return supportedProcessors;
    }

    /**
     * Foundation EQ のパースを行う。
     *
     * @param json Foundation EQ を含むバンクのJSON データ。
     *
     * @return Foundation EQ
     */
    public static @NonNull FoundationPreset parseFoundationEq(@NonNull JsonObject json)
            throws MalformedDataException {

        // The Foundation EQ lives at foundationEq.eqs.LR inside the bank object; every level on
        // that path is read with a get* reader, so each one must be present for the parse to
        // succeed.
        FoundationPreset foundationEq = new FoundationPreset();

        // 詳細設定オブジェクトを取得してパースする
        JsonObject mainEq = getJsonObject(json.get("foundationEq"),
                                          "[Foundation EQ] failed to parse the Foundation EQ");
        // isLRMode must be present but its value only goes to the log; the values are always taken
        // from eqs.LR, and buildFoundationEq writes the same shape with isLRMode false.
        boolean isLrMode = getBoolean(mainEq.get("isLRMode"),
                                      "[Foundation EQ] failed to parse the LR mdoe.");
        Logger2.d(TAG, "lr Mode : " + isLrMode);
        JsonObject eqs = getJsonObject(mainEq.get("eqs"), "[Foundation EQ] failed to parse the eqs.");
        JsonObject eqlr = getJsonObject(eqs.get("LR"), "[Foundation EQ] failed to parse the LR.");

        // Foundation EQ をパースする
        foundationEq.setLocked(getBoolean(eqlr.get("isLocked"), "[Foundation EQ] failed to parse the locked."));
        // The band count is stored through BandType.fromCode and then read back with getCode for
        // parseBanks, so every bank array below must hold exactly that many gains.
        int codeBandType = getInt(eqlr.get("numOfBand"), "[Foundation EQ] failed to parse the numOfBand.");
        foundationEq.setBandType(BandType.fromCode(codeBandType));
        int codeBank = getInt(eqlr.get("selectedBank"), "[Foundation EQ] failed to parse the selected bank.");
        foundationEq.setBank(EqBank.fromCode(codeBank));

        JsonArray banks = getJsonArray(eqlr.get("banks"), "[Foundation EQ] failed to parse the banks.");
        HashMap<EqBank, ArrayList<BandGain>> bank = parseBanks(foundationEq.getBandType().getCode(), banks);
        // The map from parseBanks has already passed the two-bank and per-bank length checks
        // before it is stored here.
        foundationEq.setBankMap(bank);

        return foundationEq;
    }

    /**
     * ルートのパースを行う。
     *
     * @param json 読み込む対象のJSON
     */
    private void parseRootLegacy(JsonObject json) throws MalformedDataException {
        // Legacy (DEV) root: format_version, timestamp and selectedCarIndex are set on the model
        // first, then userPrefs and cars, so a failure later on leaves those earlier fields
        // already changed. No format version check runs on this path.
        model.setFormatVersion(getString(json.get("format_version"), "[Root] failed to parse the format version."));
        model.setTimestamp(parseTimestamp(getString(json.get("timestamp"), "[Root] failed to parse the timestamp.")));
        model.setSelectedCarIndex(getInt(json.get("selectedCarIndex"), "[Root] failed to parse the car index."));
        parseUserPrefs(getJsonObject(json.get("userPrefs"), "[Root] failed to parse the user prefs."));
        model.setCars(parseCars(getJsonArray(json.get("cars"), "[Root] failed to parse the cars.")));
    }

    /**
     * ルートのパースを行う。
     *
     * @param json 読み込む対象のJSON
     */
    private void parseRootMulti(JsonObject json) throws ValidationFailure, MalformedDataException {
        // The format version is stored before it is checked, and checkFormatVersion may add
        // platform_v2 to this same JsonObject for V1 data, so the check must run before
        // platform_v2 is read. selectedCarIndex and the user prefs are not read on this path, so
        // the model keeps whatever values it already held.
        model.setFormatVersion(getString(json.get("format_version"), "[Root] failed to parse the format version."));
        checkFormatVersion(model.getFormatVersion(), json);
        model.setAppVersion(getString(json.get("app_version"), "[Root] failed to parse the app version."));
        model.setPlatform(getString(json.get("platform_v2"), "[Root] failed to parse the platform."));
        model.setDeviceName(getString(json.get("device_name"), "[Root] failed to parse the device name."));
        model.setTimestamp(parseTimestamp(getString(json.get("timestamp"), "[Root] failed to parse the timestamp.")));
        model.setCars(parseCars(getJsonArray(json.get("cars"), "[Root] failed to parse the cars.")));
    }

    /**
     * ユーザー設定のパースを行う。
     *
     * @param json UserPrefs のJSON
     */
    private void parseUserPrefs(@NonNull JsonObject json) throws MalformedDataException {

        // Both sub-objects are required; the makeup EQ is parsed and stored first, so if the
        // source level adjuster then fails, the model already holds the new makeup EQ but the old
        // adjuster.
        JsonObject makeupEqJson = getJsonObject(json.get("makeupEq"), "[UserPrefs] failed to parse the makeup eq.");
        model.setMakeupEq(parseMakeupEq(makeupEqJson));

        JsonObject slaJson = getJsonObject(json.get("sourceLevelAdjuster"), "[UserPrefs] failed to parse the sla.");
        model.setSourceLevelAdjuster(parseSourceLevelAdjuster(slaJson));
    }

    /**
     * Makeup EQ のパースを行う。
     *
     * @param json Makeup EQ のJSON データ
     *
     * @return Makeup EQ の選択状態および、パラメータ
     */
    private @NonNull EqualizerPreset parseMakeupEq(@NonNull JsonObject json) throws MalformedDataException {
        EqualizerPreset makeupEq = new EqualizerPreset();

        // Makeup EQ種別をパースする
        String selectedIdStr = getString(json.get("selectedID"), "[MakeupEQ] failed to prase the selected ID.");
        EqPresetType eqID = EqPresetType.fromLabel(selectedIdStr);
        makeupEq.setBandType(eqID);

        // Makeup EQ をパースする
        JsonObject customEq;
        customEq = getJsonObject(json.get("customEQ"), "[MakeupEQ] failed to prase the custom eq.");
        makeupEq.setLocked(getBoolean(customEq.get("isLocked"), "[MakeupEQ] failed to prase the locked."));
        // numOfBand also sets the expected length of every bank array passed to parseBanks; for
        // example, if numOfBand is 31, both bank arrays must hold exactly 31 gains each.
        int bandCount = getInt(customEq.get("numOfBand"), "[MakeupEQ] failed to prase the num of band.");
        // Only the 13-band and 31-band counts are accepted. This check throws JsonParseException,
        // not MalformedDataException, but the catch blocks in parse() still turn it into false.
        if (bandCount != BandType.BAND_13.getBandCount() && bandCount != BandType.BAND_31.getBandCount()) {
            throw new JsonParseException("[MakeupEQ] num of band invalid parameter error. " + bandCount);
        }
        makeupEq.setBandType(BandType.fromCode(bandCount));

        int bank = getInt(customEq.get("selectedBank"), "[MakeupEQ] failed to prase the selected bank.");
        makeupEq.setBank(EqBank.fromCode(bank));

        // customEq.getAsJsonArray casts the member directly, so a banks value that is not an array
        // raises ClassCastException, which the parse entry points catch like any other failure; a
        // missing key hands null to getJsonArray.
        JsonArray banks = getJsonArray(customEq.getAsJsonArray("banks"), "[MakeupEQ] failed to parse the banks.");
        HashMap<EqBank, ArrayList<BandGain>> map = parseBanks(bandCount, banks);
        makeupEq.setBankMap(map);

        return makeupEq;
    }

    /**
     * ソースレベルアジャスターのパースを行う。
     *
     * @param json SLA のJSON データを渡す
     *
     * @return SLA
     */
    private @NonNull SourceLevelAdjuster parseSourceLevelAdjuster(@NonNull JsonObject json)
            throws MalformedDataException {

        // All four source levels are required integers, and the keys Car, Sp, Mix and SpOther
        // match what buildSourceLevelAdjuster writes.
        SourceLevelAdjuster sla = new SourceLevelAdjuster();
        sla.setCarSourceLevel(getInt(json.get("Car"), "[SLA] failed to parse the car."));
        sla.setSpGenuineSourceLevel(getInt(json.get("Sp"), "[SLA] failed to parse the sp."));
        sla.setMixSourceLevel(getInt(json.get("Mix"), "[SLA] failed to parse the mix."));
        sla.setSpOtherSourceLevel(getInt(json.get("SpOther"), "[SLA] failed to parse the sp other."));

        return sla;
    }

    /**
     * Source Calibrationのパースを行う。
     */
    private @NonNull SourceCalibration parseCalibration(@NonNull JsonObject json) throws MalformedDataException {
        // available and enabled are required booleans at the top level, and both cancelling tables
        // sit under the required data object, matching the layout buildCalibration writes.
        SourceCalibration calibration = new SourceCalibration();
        calibration.setAvailable(getBoolean(json.get("available"), "[Calibration] failed to parse the availabled."));
        calibration.setEnabled(getBoolean(json.get("enabled"), "[Calibration] failed to parse the enabled."));

        JsonObject data = getJsonObject(json.get("data"), "[Calibration] failed to parse the data.");
        // Cancelling EQ
        JsonObject cancellingEqJson = getJsonObject(data.get("cancellingEQ"),
                                                    "[Calibration] failed to parse the Canncelling EQ.");
        CancellingEq cellingEq = parseCancellingEq(cancellingEqJson);
        calibration.withCancellingEq(cellingEq);

        // Cancelling TA CM
        JsonObject cancellingTaCmJson = getJsonObject(data.get("cancellingTACm"),
                                                      "[Calibration] failed to parse the Canncelling TA CM.");
        CancellingTa cellingTa = parseCancellingTa(cancellingTaCmJson);
        calibration.withCancellingTa(cellingTa);

        return calibration;
    }

    /**
     * Cancelling EQ のパースを行う。
     *
     * @param cancellingEqJson Cancelling EQ のJSONデータを読み込む
     *
     * @return パースした CancellingEQ
     */
    private @NonNull CancellingEq parseCancellingEq(@NonNull JsonObject cancellingEqJson)
            throws MalformedDataException {
        CancellingEq cellingEq = new CancellingEq();

        // Cancelling EQ のパースを行う。
        HashMap<ChannelSide, ArrayList<Float>> eqMap = new HashMap<>();
        // Each key must be exactly L or R, or the parse throws; each value must be an array whose
        // length equals BAND_13's band count, with every element a float. An empty object is
        // accepted and yields an empty map. Example: an L array of 13 floats passes, but an R
        // array of 12 then fails with size error 12.
        for (Map.Entry<String, JsonElement> entry : cancellingEqJson.entrySet()) {
            String key = entry.getKey();
            ChannelSide channel = parseChannel(key);
            if (channel == null) {
                throw new MalformedDataException("[CancellingEQ] channel type invalid error.");
            }
            JsonArray eqList = getJsonArray(entry.getValue(), "[CancellingEQ] failed to parse the array.");
            int arraySize = eqList.size();
            if (BandType.BAND_13.getBandCount() != arraySize) {
                throw new MalformedDataException("[CancellingEQ] size error. " + arraySize);
            }
            ArrayList<Float> bandData = new ArrayList<>();
            for (JsonElement value : eqList) {
                Float gain = getFloat(value, "[CancellingEQ] failed to parse the value.");
                bandData.add(gain);
            }
            eqMap.put(channel, bandData);
        }
        cellingEq.setValues(eqMap);
        return cellingEq;
    }

    /**
     * Cancelling TA のパースを行う。
     *
     * @param cancellingTaCmJson　Cancelling TA のJSONデータ
     *
     * @return パースした Cancelling TA
     */
    private @NonNull CancellingTa parseCancellingTa(@NonNull JsonObject cancellingTaCmJson)
            throws MalformedDataException {
        // Uses the same L or R key rule as parseCancellingEq, but each value is one float; for
        // example an object with L set to 1.5 and R set to 0.0 yields a two-entry map.
        HashMap<ChannelSide, Float> taMap = new HashMap<>();

        // Cancelling TA を取得する。
        for (Map.Entry<String, JsonElement> entry : cancellingTaCmJson.entrySet()) {
            String key = entry.getKey();
            ChannelSide channel = parseChannel(key);
            if (channel == null) {
                throw new MalformedDataException("[CancellingTA] channel type invalid error.");
            }
            Float float1 = getFloat(entry.getValue(), "[CancellingTA] failed to the parse value");
            taMap.put(channel, float1);
        }
        CancellingTa cancellingTa = new CancellingTa();
        cancellingTa.setValues(taMap);

        return cancellingTa;
    }

    @Nullable
    private ChannelSide parseChannel(String key) {
        // Matching is exact and case-sensitive, so keys such as l or Left give null, which both
        // callers turn into MalformedDataException.
        ChannelSide channel = null;
        switch (key) {
            case "L":
                channel = ChannelSide.LEFT;
                break;
            case "R":
                channel = ChannelSide.RIGHT;
                break;
        }
        return channel;
    }

    /**
     * Fader Balance のパースを行う。
     *
     * @param json Fader Balance のJSONを渡す。
     *
     * @return Fader Balance
     */
    private @NonNull FaderBalance parseFaderBalance(@NonNull JsonObject json)
            throws MalformedDataException {
        // Both values are required integers whose keys match what buildFaderBalance writes.
        FaderBalance faderBalance = new FaderBalance();

        // Fader Balance を設定する。
        faderBalance.setFader(getInt(json.get("fader"), "failed to parse the fader."));
        faderBalance.setBalance(getInt(json.get("balance"), "failed to parse the balance."));

        return faderBalance;
    }

    /**
     * Used for the root timestamp, which has no empty-string case, unlike parseTimestampMillis,
     * which handles bank timestamps.
     */
    private static @NonNull Date parseTimestamp(String dateStr) throws MalformedDataException {
        try {
            // The full string must match the pattern, or the failure is wrapped as
            // MalformedDataException.
            return DATE_FORMAT.parse(dateStr);
        } catch (ParseException ex) {
            throw new MalformedDataException(ex);
        }
    }

    /**
     * フィルターをパースする
     *
     * @param json          バンクのJSON データ
     * @param speakerLayout スピーカーレイアウト
     *
     * @return フィルター
     *
     * @throws MalformedDataException パースに失敗した場合、または必須のフィルターがない場合に投げられる。
     */
    public static @NonNull HashMap<SpeakerChannel, CrossoverFilter> parseFilters(
            @NonNull JsonObject json, @NonNull SpeakerLayout speakerLayout) throws MalformedDataException {
        // Reads every entry of the bank's filter object, mapping each key through parseFilterType,
        // where unknown keys throw, and parsing the body according to that channel's FilterType.
        // It then requires every channel in speakerLayout.getSpeakerKinds() and adds
        // CrossoverFilter.defaultFor for any channel in the layout's group that is still missing.
        // Example: if the layout needs front and its group lists front and rear, a filter object
        // with only front gains a default rear entry, while one with only rear throws.
        HashMap<SpeakerChannel, CrossoverFilter> filterMap = new HashMap<>();

        JsonObject filterJson = getJsonObject(json.get("filter"), "[Filters] failed to parse the fileter");
        for (Map.Entry<String, JsonElement> entry : filterJson.entrySet()) {
            SpeakerChannel filterType = parseFilterType(entry.getKey());
            JsonObject filterObj = getJsonObject(entry.getValue(), "[Filters] failed to parse the fileter");
            CrossoverFilter filter = parseFilter(filterObj, filterType.getFilterType());
            filterMap.put(filterType, filter);
        }

        // 必須のフィルターが存在するか確認する。
        for (SpeakerChannel speaker : speakerLayout.getSpeakerKinds()) {
            boolean isHit = false;
            for (Map.Entry<SpeakerChannel, CrossoverFilter> entry : filterMap.entrySet()) {
                if (speaker == entry.getKey()) {
                    isHit = true;
                    break;
                }
            }
            if (!isHit) {
                throw new MalformedDataException("[Filters] The required filter does not exist.");
            }
        }

        // 不足しているフィルターを既定値で補う。
        for (SpeakerChannel requiredChannel : speakerLayout.getGroup().getSpeakerKinds()) {
            boolean isHit = false;
            for (Map.Entry<SpeakerChannel, CrossoverFilter> entry : filterMap.entrySet()) {
                if (requiredChannel == entry.getKey()) {
                    isHit = true;
                    break;
                }
            }
            if (!isHit) {
                filterMap.put(requiredChannel, CrossoverFilter.defaultFor(requiredChannel));
            }
        }

        return filterMap;
    }

    /**
     * フィルターを読み込む。
     *
     * @param json       フィルターのJson
     * @param filterType フィルター種別
     *
     * @return フィルター
     */
    private static @NonNull CrossoverFilter parseFilter(@NonNull JsonObject json, FilterType filterType)
            throws MalformedDataException {

        // The filter type comes from the channel key, not from the JSON body, and it decides which
        // keys are read. BPF needs all four cutoff and slope keys, HPF only the two _hpf keys and
        // LPF only the two _lpf keys, and any extra keys are ignored.
        CrossoverFilter filter = new CrossoverFilter();

        filter.setFilterType(filterType);
        switch (filterType) {
            case UNKNOWN:
                throw new MalformedDataException("[Filter] type invalid error.");
            case BPF:
                FilterFrequency hpfFreq = FilterFrequency.fromValue(getInt(json.get("cutoff_hpf"),
                                                                           "faile to parse the cutoff hpf"));
                filter.setHpfFrequency(hpfFreq);
                FilterSlope hpfSlope =
                        FilterSlope.fromValue(getInt(json.get("slope_hpf"), "failed to parse the slpe hpf."));
                filter.setHpfSlope(hpfSlope);

                FilterFrequency lpfFreq = FilterFrequency.fromValue(getInt(json.get("cutoff_lpf"),
                                                                           "faile to parse the cutoff lpf"));
                filter.setLpfFrequency(lpfFreq);
                FilterSlope lpfSlope =
                        FilterSlope.fromValue(getInt(json.get("slope_lpf"), "failed to parse the slpe lpf."));
                filter.setLpfSlope(lpfSlope);
                break;
            case HPF:
                FilterFrequency hpfFq = FilterFrequency.fromValue(getInt(json.get("cutoff_hpf"),
                                                                         "faile to parse the cutoff hpf"));
                filter.setHpfFrequency(hpfFq);
                FilterSlope hpfFs =
                        FilterSlope.fromValue(getInt(json.get("slope_hpf"), "failed to parse the slpe hpf."));
                filter.setHpfSlope(hpfFs);
                break;
            case LPF:
                FilterFrequency lpfFq = FilterFrequency.fromValue(getInt(json.get("cutoff_lpf"),
                                                                         "faile to parse the cutoff lpf"));
                filter.setLpfFrequency(lpfFq);
                FilterSlope lpfFs =
                        FilterSlope.fromValue(getInt(json.get("slope_lpf"), "failed to parse the slpe lpf."));
                filter.setLpfSlope(lpfFs);
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * Only the legacy root writes userPrefs; the makeupEq and sourceLevelAdjuster keys match what
     * parseUserPrefs reads.
     */
    private JsonObject buildUserPrefs() {
        JsonObject userPrefs = new JsonObject();

        // Makeup EQ を変換する。
        userPrefs.add("makeupEq", buildMakeupEq());
        // SLA を変換する。
        userPrefs.add("sourceLevelAdjuster", buildSourceLevelAdjuster());

        return userPrefs;
    }

    private @NonNull JsonArray buildCarsMulti() throws ParseFailure {
        // Writes every car in list order; both the MULTI_SHARING root and the legacy root use
        // this.
        JsonArray cars = new JsonArray();
        for (CarProfile car : model.getCars()) {
            cars.add(buildCar(car));
        }
        return cars;
    }

    // 選択中の車種のみを書き出す
    private @NonNull JsonArray buildCarsSingle() throws ParseFailure {
        // An out-of-range selected index writes an empty cars array, which parseCars rejects when
        // read; isSharingReady reports false in the same case.
        JsonArray cars = new JsonArray();
        List<CarProfile> models = model.getCars();
        int size = models.size();
        int carIndex = model.getSelectedCarIndex();
        if (carIndex >= 0 && carIndex < size) {
            CarProfile car = models.get(carIndex);
            cars.add(buildCar(car));
        }
        return cars;
    }


    /**
     * Makeup EQ をJSON に変換する
     *
     * @return Makeup EQ のJson
     */
    private @NonNull JsonObject buildMakeupEq() {

        // Mirrors parseMakeupEq: selectedID sits at the top, and the lock flag, numOfBand,
        // selectedBank and the two bank arrays sit under customEQ.
        JsonObject makeupEq = new JsonObject();

        // Makeup EQ の選択状態を登録する。
        EqualizerPreset preset = model.getMakeupEq();
        makeupEq.addProperty("selectedID", preset.getPresetType2().getLabel());

        // Makeup EQ のパラメータを設定する。
        JsonObject customEQ = new JsonObject();
        customEQ.addProperty("isLocked", preset.isLocked());
        // parseMakeupEq accepts only the 13-band and 31-band counts, so the band count written
        // here must be one of those for the output to read back.
        customEQ.addProperty("numOfBand", preset.getBandType().getBandCount());
        customEQ.addProperty("selectedBank", preset.getBank().getCode());

        // バンクA とバンクB の設定を登録する
        HashMap<EqBank, ArrayList<BandGain>> bankMap = preset.getBankMap();
        JsonArray banksDict = buildBanks(bankMap);
        customEQ.add("banks", banksDict);

        makeupEq.add("customEQ", customEQ);
        return makeupEq;
    }

    /**
     * SLA 設定をJsonに変換する。
     *
     * @return SLA のJson
     */
    private @NonNull JsonObject buildSourceLevelAdjuster() {
        // Writes the four source levels under the same keys parseSourceLevelAdjuster requires.
        JsonObject sla = new JsonObject();

        // SLA 設定値を設定する。
        SourceLevelAdjuster sourceLevel = model.getSourceLevelAdjuster();
        sla.addProperty("Car", sourceLevel.getCarSourceLevel());
        sla.addProperty("Sp", sourceLevel.getSpGenuineSourceLevel());
        sla.addProperty("Mix", sourceLevel.getMixSourceLevel());
        sla.addProperty("SpOther", sourceLevel.getSpOtherSourceLevel());

        return sla;
    }

    /**
     * Writes root timestamps in the same pattern parseTimestamp reads.
     */
    private static String formatDate(Date d) {
        return DATE_FORMAT.format(d);
    }

    // バンドゲインの配列をJSON に変換する
    @NonNull
    private JsonArray buildBandParams(ArrayList<BandGain> bandParams) {
        // Writes only each gain as a bare number, in list order; parseBanks rebuilds new BandGain
        // objects from these numbers alone.
        JsonArray array = new JsonArray();

        for (BandGain bandGain : bandParams) {
            array.add(bandGain.getGain());
        }
        return array;
    }

    @NonNull
    private static SpeakerChannel parseFilterType(String filterTypeKey)
            throws MalformedDataException {
        // Inverse of filterTypeToString. Key matching is exact and case-sensitive, and any other
        // key aborts the parse of the whole bank.
        SpeakerChannel filterType;
        switch (filterTypeKey) {
            case "front":
                filterType = SpeakerChannel.STANDARD_FRONT;
                break;
            case "rear":
                filterType = SpeakerChannel.STANDARD_REAR;
                break;
            case "rearsw":
                filterType = SpeakerChannel.STANDARD_REARSW;
                break;
            case "mid":
                filterType = SpeakerChannel.NETWORK_MID;
                break;
            case "high":
                filterType = SpeakerChannel.NETWORK_HIGH;
                break;
            case "sw":
                filterType = SpeakerChannel.SUBWOOFER;
                break;
            default:
                throw new MalformedDataException("filter type is invalid." + " key:" + filterTypeKey);
        }

        return filterType;
    }

    @NonNull
    private JsonArray buildBanks(HashMap<EqBank, ArrayList<BandGain>> bankMap) {
        // Bank A must come first and bank B second, because parseBanks assigns bank codes by array
        // position, 0 then 1; both entries must be present in the map for buildBandParams to
        // iterate them.
        JsonArray banksDict = new JsonArray();

        banksDict.add(buildBandParams(bankMap.get(EqBank.A)));
        banksDict.add(buildBandParams(bankMap.get(EqBank.B)));

        return banksDict;
    }

    @NonNull
    private JsonArray buildStringArray2(@NonNull String[] buffers) {
        // Copies the strings into a JSON array in order, and Gson stores a null element as JSON
        // null; this is used for enableAreas and behaves the same as buildStringArray.
        JsonArray jsonArray = new JsonArray();
        for (String buffer : buffers) {
            jsonArray.add(buffer);
        }
        return jsonArray;
    }

    @NonNull
    private static HashMap<EqBank, ArrayList<BandGain>> parseBanks(int bandNum, @NonNull JsonArray banks)
            throws MalformedDataException {

        // Each element must be an array of floats whose length equals bandNum, and the array's
        // position picks its bank through EqBank.fromCode, so the first array gets code 0 and the
        // second code 1. After the loop the map must hold exactly two keys, so an empty banks
        // array leaves size 0 and throws. Example: with bandNum 13, arrays of 13 and 13 gains
        // succeed, while 13 and 12 throws on the second array.
        HashMap<EqBank, ArrayList<BandGain>> bankMap = new HashMap<>();
        int code = 0;
        for (JsonElement bank : banks) {

            JsonArray bandParamsArray = getJsonArray(bank, "failed to parse the bank.");
            ArrayList<BandGain> bandParams = new ArrayList<>();
            for (JsonElement bandParam : bandParamsArray) {
                BandGain bandGain = new BandGain();
                bandGain.setGain(getFloat(bandParam, "failed to parse the gain."));
                bandParams.add(bandGain);
            }
            int bandParamsSize = bandParams.size();
            if (bandNum != bandParamsSize) {
                throw new MalformedDataException(
                        "[banks] size error. numOfBonds:" + bandNum + ", bandpParamsSize:" + bandParamsSize);
            }
            bankMap.put(EqBank.fromCode(code), bandParams);
            code++;
        }
        int key = bankMap.size();
        if (key != 2) {
            throw new MalformedDataException("bank size error : " + key);
        }
        return bankMap;
    }

    /**
     * 車種情報の配列をパースする。
     *
     * @param jsonArray 車種情報のJSON配列
     *
     * @return 車種情報
     *
     * @throws MalformedDataException 配列が空の場合、またはパースに失敗した場合に投げられる。
     */
    @NonNull
    private List<CarProfile> parseCars(@NonNull JsonArray jsonArray) throws MalformedDataException {
        // An empty cars array is rejected before the loop. brand, model, year, handle position and
        // selected bank index are required, while manufacturer, model name key and tuning preset
        // flag fall back to NONE's code, an empty string and false. The caller calls setCars only
        // with the finished list, so one bad car leaves the model's car list unchanged.
        List<CarProfile> cars = new ArrayList<>();
        if (jsonArray.size() <= 0) {
            throw new MalformedDataException("cars size <= 0");
        }
        for (JsonElement element : jsonArray) {
            CarProfile car = new CarProfile();
            JsonObject carObj = getJsonObject(element, "failed to parse the car.");
            car.setBrand(parseBrandName(carObj));
            car.setType(parseCarModel(carObj));
            car.setYearOfManufacture(getInt(carObj.get("yearOfManufacture"),
                                            "[Car] failed to parse the year of manufacture."));
            car.setHandle(parseHandlePosition(carObj));
            car.setSelectedBankIndex(getInt(carObj.get("selectedBankIndex"),
                                            "[Car] failed to parse the selected bank index."));
            car.setSupportedProcessors(parseSupportedProcessors(carObj));
            car.setCarManufacturer(Manufacturer.fromCode(optInt(carObj.get("carManufacturer"),
                                                                Manufacturer.NONE.getCode(),
                                                                "[Car] failed to parse the car manufacture")));
            car.setCarModelName(optString(carObj.get("carModelNameKey"), "",
                                          "[Car] failed to parse the car model name key."));
            car.setTuningPresetDataAvailable(optBoolean(carObj.get("tuningPresetDataAvailable"), false,
                                                        "[Car] failed to parse the tuning preset data available."));
            // getAsJsonArray casts directly, so a banks value that is not an array throws
            // ClassCastException, and a missing one passes null to getJsonArray.
            car.setBanks(parseSpeakerBanks(getJsonArray(carObj.getAsJsonArray("banks"),
                                                        "[Car] failed to parse the banks.")));
            cars.add(car);
        }
        return cars;
    }

    /**
     * パラメータをJSONへ変換する。
     */
    private JsonObject buildRoot(boolean useMulti) throws ParseFailure {
        // Writes the shared root layout that parseRootMulti reads, with useMulti choosing between
        // all cars and only the selected one. selectedCarIndex and userPrefs are not written here,
        // so they do not travel in shared output.
        JsonObject root = new JsonObject();
        root.addProperty("format_version", model.getFormatVersion());
        root.addProperty("app_version", model.getAppVersion());
        root.addProperty("platform_v2", model.getPlatform());
        root.addProperty("device_name", model.getDeviceName());
        root.addProperty("timestamp", formatDate(model.getTimestamp()));
        if (useMulti) {
            root.add("cars", buildCarsMulti());
        } else {
            root.add("cars", buildCarsSingle());
        }

        return root;
    }

    /**
     * 数値配列をJSONに変換する。
     *
     * @param list 数値配列
     *
     * @return 配列へ変換したJSON配列を返す。
     */
    @NonNull
    private JsonArray buildEncryptedPassword(@NonNull byte[] list) throws ParseFailure {
        // Requires exactly 32 bytes and throws ParseFailure otherwise, which makes build return
        // null. parseEncryptedPassword always produces 32 bytes, so a bank read through this codec
        // passes. Each byte is written as a signed number from -128 to 127.
        JsonArray listJson = new JsonArray();

        if (list.length != 32) {
            throw new ParseFailure("list size != 32");
        }

        for (byte code : list) {
            listJson.add(code);
        }
        return listJson;
    }

    /**
     * バージョン互換性の判定を行う。
     * V1 のときは補完処理を行う。
     *
     * @param fmtVersion 音質情報のバージョン
     * @param json       音質情報のJson 形式
     *
     * @throws ValidationFailure パース時になんらかの異常が見つかったときに発生する。
     * @throws MalformedDataException   platform 項目を読み込めない場合に投げられる。
     */
    private void checkFormatVersion(String fmtVersion, JsonObject json) throws ValidationFailure, MalformedDataException {

        // バージョンチェックを行う。
        AudioPrefVersionResult versionCheckResult = CompatibilityChecker.checkAudioPrefVersion(fmtVersion);
        // OK_BUT_COMPLETION_NEEDED_FOR_V1 copies the platform key into platform_v2 on the caller's
        // JsonObject, so the input object itself is changed. NG_UNABLE_TO_PARSE aborts with
        // ValidationFailure, and every other result passes without change. In the V1 case a
        // missing platform key throws MalformedDataException.
        switch (versionCheckResult) {
            case OK_BUT_COMPLETION_NEEDED_FOR_V1:
                // platform_v2 項目を設定する
                String platform = getString(json.get("platform"), "failed to parse the platform.");
                json.addProperty("platform_v2", platform);
                break;
            case NG_UNABLE_TO_PARSE:
                throw new ValidationFailure("format version error occurred.");
            default:
                break;
        }
    }

    /**
     * CarProfile をJsonデータに変換する。
     *
     * @param car 車種データ
     *
     * @return CarProfile を変換したJsonデータ
     *
     * @throws ParseFailure 変換に失敗したときに投げられる。
     */
    private @NonNull JsonObject buildCar(@NonNull CarProfile car) throws ParseFailure {

        // Writes the car keys that parseCars reads; the handle position goes out through getValue
        // and comes back through SteeringSide.fromValue.
        JsonObject json = new JsonObject();
        json.addProperty("brandName", car.getBrand());
        json.addProperty("carModel", car.getType());
        json.addProperty("yearOfManufacture", car.getYearOfManufacture());
        json.addProperty("handlePosition", car.getHandle().getValue());
        json.addProperty("selectedBankIndex", car.getSelectedBankIndex());
        JsonArray supportedProcessors = buildProcessors(car.getSupportedProcessors());
        json.add("supportedProcessors", supportedProcessors);
        json.addProperty("carManufacturer", car.getCarManufacturer().getCode());
        json.addProperty("carModelNameKey", car.getCarModelName());
        // Written from hasTuningPreset and read back into setTuningPresetDataAvailable, with false
        // as the fallback when the key is absent.
        json.addProperty("tuningPresetDataAvailable", car.hasTuningPreset());

        // プリセットバンクをJson配列に変換する。
        JsonArray jsonArray = buildSpeakerBanks(car.getBanks());
        json.add("banks", jsonArray);

        return json;
    }

    // 対応プロセッサーのラベルをJSON配列に変換する
    private static JsonArray buildProcessors(@NonNull HashSet<DeqModel> processors) {
        // Writes each processor's label, which parseSupportedProcessors turns back through
        // DeqModel.fromLabel; the order follows the set's iteration order.
        JsonArray jsonArray = new JsonArray();
        for (DeqModel deqModel : processors) {
            jsonArray.add(deqModel.getLabel());
        }
        return jsonArray;
    }

    /**
     * 編集可能なバンクをJson配列に変換する。
     *
     * @param banks バンク情報
     *
     * @return バンク情報を変換したJson配列
     *
     * @throws ParseFailure 変換に失敗したときに投げられる。
     */
    @NonNull
    private JsonArray buildSpeakerBanks(List<Bank> banks) throws ParseFailure {
        // Banks whose isEditable is false are left out, so a car read back from this output holds
        // only its editable banks, and a car with none gets an empty banks array. The keys written
        // here match those parseSpeakerBanks reads.
        JsonArray jsonArray = new JsonArray();
        for (Bank bank : banks) {
            if (bank.isEditable()) {
                JsonObject bankObj = new JsonObject();
                bankObj.addProperty("name", bank.getTitle());
                // formatMillis writes -1 as an empty string and formats every other value, 0
                // included; on reading, parseTimestampMillis turns an empty string into 0.
                bankObj.addProperty("timestamp", formatMillis(bank.getTimestamp()));
                bankObj.addProperty("layoutMode", bank.getSpeakerLayout().getValue());
                bankObj.addProperty("listeningPosition", bank.getListeningPosition().getCode());
                bankObj.addProperty("bankType", bank.getBankType().getId());
                bankObj.addProperty("uniqueId", bank.getName());
                bankObj.addProperty("speakerProductType", bank.getSpeakerProductType().getValue());
                bankObj.addProperty("presetFormatVersion", bank.getFormatVersion());
                bankObj.addProperty("presetDataVersion", bank.getDataVersion());
                bankObj.addProperty("isLocked", bank.getLocked());
                bankObj.add("factoryCancel", buildCalibration(bank.getCancel()));
                bankObj.add("foundationEq", buildFoundationEq(bank.getFoundationEq()));
                bankObj.add("faderBalance", buildFaderBalance(bank.getFaderBalance()));
                bankObj.add("timeAlignment", buildTimeAlignment(bank));
                bankObj.add("filter", buildFilters(bank.getFilters()));
                bankObj.add("speakers", buildSpeakers(bank.getSpeakers()));
                bankObj.add("disableAreas", buildStringArray(bank.getDisableArea()));
                bankObj.add("enableAreas", buildStringArray2(bank.getEnableArea()));
                // The password must be 32 bytes, or the whole build fails and returns null.
                bankObj.add("encryptedPassword", buildEncryptedPassword(bank.getEncryptedPassword()));
                jsonArray.add(bankObj);
            }
        }
        return jsonArray;
    }

    /**
     * Source Calibration をJSON に変換する。
     *
     * @param calibration キャリブレーションデータ
     *
     * @return 　変換したJsonデータを返す。
     */
    @NonNull
    private JsonObject buildCalibration(@NonNull SourceCalibration calibration) {
        // Mirrors parseCalibration: the two flags sit at the top and both cancelling tables sit
        // under data.
        JsonObject jsonObj = new JsonObject();

        jsonObj.addProperty("available", calibration.isAvailable());
        jsonObj.addProperty("enabled", calibration.isEnabled());

        JsonObject data = new JsonObject();

        // キャンセリングEQを変換する。
        CancellingEq cancellingEq = calibration.getCancellingEq();
        JsonObject cancellingEqJson = buildCancellingEq(cancellingEq);
        data.add("cancellingEQ", cancellingEqJson);

        // キャンセリングTAを変換する。
        CancellingTa cancellingTa = calibration.getCancellingTa();
        JsonObject cancellingJson = buildCancellingTa(cancellingTa);
        data.add("cancellingTACm", cancellingJson);

        jsonObj.add("data", data);

        return jsonObj;
    }

    /**
     * キャンセリングEQ を JSON に変換する。
     *
     * @param eq キャンセリングEQ
     *
     * @return キャンセリングEQ を変換したJSON データを返す。
     */
    @NonNull
    private JsonObject buildCancellingEq(@NonNull CancellingEq eq) {
        // Writes each channel's list under L or R in the map's iteration order. The list length is
        // not checked here, but parseCancellingEq requires BAND_13's band count when it reads the
        // data back.
        JsonObject cancellingEqJson = new JsonObject();
        HashMap<ChannelSide, ArrayList<Float>> bandMap = eq.getValues();
        for (Map.Entry<ChannelSide, ArrayList<Float>> entry : bandMap.entrySet()) {
            JsonArray jsonArray = new JsonArray();
            ArrayList<Float> band = entry.getValue();
            for (Float float1 : band) {
                jsonArray.add(float1);
            }
            String channel = channelToString(entry.getKey());
            cancellingEqJson.add(channel, jsonArray);
        }
        return cancellingEqJson;
    }

    /**
     * キャンセリングTA JSON に変換する。
     *
     * @param cancellingTa キャンセリングTA
     *
     * @return キャンセリングTA を変換したJSON　データを返す。
     */
    @NonNull
    private JsonObject buildCancellingTa(@NonNull CancellingTa cancellingTa) {
        // Writes one number per channel under L or R, which is the shape parseCancellingTa reads.
        JsonObject taJson = new JsonObject();
        HashMap<ChannelSide, Float> taMap = cancellingTa.getValues();
        for (Map.Entry<ChannelSide, Float> entry : taMap.entrySet()) {
            String channel = channelToString(entry.getKey());
            taJson.addProperty(channel, entry.getValue());
        }
        return taJson;
    }

    @NonNull
    private String channelToString(ChannelSide channel) {
        // Maps LEFT and RIGHT to the same letters parseChannel accepts; any other value yields
        // null.
        String channelStr = null;
        switch (channel) {
            case LEFT:
                channelStr = "L";
                break;
            case RIGHT:
                channelStr = "R";
                break;
        }
        return channelStr;
    }

    /**
     * Foundation EQ をJSON に変換する。
     *
     * @param foundationEq ファンデーションEQ
     *
     * @return ファンデーションEQ を変換したJSON を返す。
     */
    @NonNull
    private JsonObject buildFoundationEq(@NonNull FoundationPreset foundationEq) {

        // Writes a single LR entry under eqs, because parseFoundationEq reads only eqs.LR.
        JsonObject foundationEqJson = new JsonObject();

        // LR モードは常に false として書き出す。
        foundationEqJson.addProperty("isLRMode", false);

        // 詳細設定を保持する。
        JsonObject bankObj = new JsonObject();
        bankObj.addProperty("isLocked", foundationEq.isLocked());
        bankObj.addProperty("numOfBand", foundationEq.getBandType().getBandCount());
        bankObj.addProperty("selectedBank", foundationEq.getBank().getCode());
        JsonArray bankArray = buildBanks(foundationEq.getBankMap());
        bankObj.add("banks", bankArray);

        JsonObject bankLrObj = new JsonObject();
        bankLrObj.add("LR", bankObj);
        foundationEqJson.add("eqs", bankLrObj);

        return foundationEqJson;
    }

    /**
     * Fader Balance をJsonに変換する。
     *
     * @param faderBalance ファーダーバランス
     *
     * @return ファーダーバランス を変換したJSON を返す。
     */
    @NonNull
    private JsonObject buildFaderBalance(@NonNull FaderBalance faderBalance) {
        // Writes the two integers under the keys parseFaderBalance requires.
        JsonObject fader = new JsonObject();
        fader.addProperty("fader", faderBalance.getFader());
        fader.addProperty("balance", faderBalance.getBalance());

        return fader;
    }

    /**
     * Time Alignment をJsonに変換する。
     *
     * @param bank バンク情報
     *
     * @return タイムアライメント を変換したJSON を返す。
     */
    @NonNull
    private JsonObject buildTimeAlignment(@NonNull Bank bank) {
        // Writes the three keys applyTimeAlignment requires inside timeAlignment.
        JsonObject ta = new JsonObject();
        ta.addProperty("enabled", bank.isTaEnabled());
        ta.addProperty("easySoundFitModeEnabled", bank.isEasySoundFitModeEnabled());
        ta.addProperty("easySoundFitMode", bank.getEasySoundFitMode().getValue());
        return ta;
    }

    /**
     * Time Alignment をパースしてバンクに設定する。
     *
     * @param bank 設定先のバンク
     * @param json バンクのJSON データ
     *
     * @throws MalformedDataException パースに失敗したときに投げられる。
     */
    public static void applyTimeAlignment(@NonNull Bank bank, @NonNull JsonObject json) throws MalformedDataException {
        boolean taEnabled;
        boolean easySoundFitModeEnabled ;
        ProcessorMode easySoundFitMode ;

        // Values are set on the given bank as each one is read, so a failure part way leaves the
        // earlier setters applied. All three keys inside timeAlignment are required, and
        // easySoundFitMode goes through ProcessorMode.fromValue.
        JsonObject ta = getJsonObject(json.get("timeAlignment"), "failed to prase the TimeAlighnment.");
        taEnabled = getBoolean(ta.get("enabled"), "failed to parse the taEnable.");
        bank.setTaEnabled(taEnabled);
        easySoundFitModeEnabled =
                getBoolean(ta.get("easySoundFitModeEnabled"), "failed to parse the easySoundFitModeEnabled.");
        bank.setEasySoundFitModeEnabled(easySoundFitModeEnabled);
        easySoundFitMode =
                ProcessorMode.fromValue(getInt(ta.get("easySoundFitMode"), "failed to parse the sound fit mode."));
        bank.setEasySoundFitMode(easySoundFitMode);
    }

    /**
     * フィルターをJsonに変換する。
     *
     * @param filters フィルターの一覧
     *
     * @return フィルター を変換したJSON を返す。
     *
     * @throws ParseFailure フィルター種別を変換できないときに投げられる。
     */
    @NonNull
    private JsonObject buildFilters(@NonNull HashMap<SpeakerChannel, CrossoverFilter> filters)
            throws ParseFailure {

        // Each channel is turned back into the key parseFilterType accepts; a channel with no key
        // ends the build with ParseFailure.
        JsonObject json = new JsonObject();
        for (Map.Entry<SpeakerChannel, CrossoverFilter> entry : filters.entrySet()) {
            SpeakerChannel channelType = entry.getKey();
            CrossoverFilter filter = entry.getValue();

            // Json に変換する。
            String typeStr = filterTypeToString(channelType);
            if (typeStr == null) {
                throw new ParseFailure("_convertFilterGroup null error");
            }
            JsonObject filterJsonObj = buildFilter(filter);
            json.add(typeStr, filterJsonObj);
        }
        return json;
    }

    /**
     * フィルター をJsonに変換する。
     *
     * @param filter フィルター
     *
     * @return フィルター を変換したJSON を返す。
     */
    @NonNull
    private JsonObject buildFilter(@NonNull CrossoverFilter filter) {
        // UNKNOWN writes an empty object after a warning. BPF falls through from the high-pass
        // keys into the LPF case and gets all four keys, HPF stops after its two, and LPF writes
        // only the low-pass pair. These key sets match what parseFilter reads for each type.
        JsonObject filterObj = new JsonObject();

        FilterType filterType = filter.getFilterType();
        switch (filterType) {
            case UNKNOWN:
            Logger2.w(TAG, "_composeFilter()");
            break;
            case BPF:
            case HPF:
            FilterFrequency cutoffHpf = filter.getHpfFrequency();
            FilterSlope slopeHpf = filter.getHpfSlope();
            filterObj.addProperty("cutoff_hpf", cutoffHpf.getValue());
            filterObj.addProperty("slope_hpf", slopeHpf.getValue());

            // This break is what stops HPF from also writing low-pass values; without it HPF would
            // fall through into the LPF case as BPF does.
            if (filterType == FilterType.HPF) {
                break;
            }

            // Reached directly for LPF and by fall-through for BPF.
            case LPF:
            FilterFrequency cutoffLpf = filter.getLpfFrequency();
            FilterSlope slopeLpf = filter.getLpfSlope();
            filterObj.addProperty("cutoff_lpf", cutoffLpf.getValue());
            filterObj.addProperty("slope_lpf", slopeLpf.getValue());
        }

        return filterObj;
    }

    /**
     * スピーカーをJsonに変換する。
     *
     * @param speakers スピーカーの配列
     *
     * @return スピーカー を変換したJSON を返す。
     */
    @NonNull
    private JsonObject buildSpeakers(@NonNull ArrayList<Speaker> speakers) {
        // Each speaker is written under its position code. JsonObject.add replaces an existing
        // member, so if two speakers share a position, only the later one is kept.
        JsonObject json = new JsonObject();

        for (Speaker speaker : speakers) {
            JsonObject speakerObj = new JsonObject();
            SpeakerPosition type = speaker.getPosition();
            speakerObj.addProperty("isPositivePhase", speaker.isPositivePhase());
            speakerObj.addProperty("levelDB", speaker.getLevel());
            speakerObj.addProperty("timeAlignmentCm", speaker.getTimeAlignmentCm());
            speakerObj.addProperty("levelDBExtended", speaker.getLevelExtended());
            String typeStr = speakerPositionToString(type);
            json.add(typeStr, speakerObj);
        }
        return json;
    }

    @NonNull
    private String speakerPositionToString(SpeakerPosition type) {
        // REAR_R_SW is written only as RRSW, although parseSpeakerPosition also accepts RSW when
        // reading.
        String typeStr = null;
        switch (type) {
            case FRONT_L:
                typeStr = "FL";
                break;
            case FRONT_R:
                typeStr = "FR";
                break;
            case REAR_L:
                typeStr = "RL";
                break;
            case REAR_R:
                typeStr = "RR";
                break;
            case REAR_L_SW:
                typeStr = "RLSW";
                break;
            case REAR_R_SW:
                typeStr = "RRSW";
                break;
            case HIGH_L:
                typeStr = "HL";
                break;
            case HIGH_R:
                typeStr = "HR";
                break;
            case MID_L:
                typeStr = "ML";
                break;
            case MID_R:
                typeStr = "MR";
                break;
            case SW:
                typeStr = "SW";
                break;
        }
        return typeStr;
    }

    @NonNull
    private static SpeakerPosition parseSpeakerPosition(String key) throws MalformedDataException {
        // Both RRSW and RSW map to REAR_R_SW, so if a speakers object holds both keys,
        // parseSpeakers adds two speakers with that position.
        SpeakerPosition speakerType;
        switch (key) {
            case "FL":
                speakerType = SpeakerPosition.FRONT_L;
                break;
            case "FR":
                speakerType = SpeakerPosition.FRONT_R;
                break;
            case "RL":
                speakerType = SpeakerPosition.REAR_L;
                break;
            case "RR":
                speakerType = SpeakerPosition.REAR_R;
                break;
            case "RLSW":
                speakerType = SpeakerPosition.REAR_L_SW;
                break;
            case "RRSW":
            case "RSW":
                speakerType = SpeakerPosition.REAR_R_SW;
                break;
            case "HL":
                speakerType = SpeakerPosition.HIGH_L;
                break;
            case "HR":
                speakerType = SpeakerPosition.HIGH_R;
                break;
            case "ML":
                speakerType = SpeakerPosition.MID_L;
                break;
            case "MR":
                speakerType = SpeakerPosition.MID_R;
                break;
            case "SW":
                speakerType = SpeakerPosition.SW;
                break;
            default:
                throw new MalformedDataException("Speaker type is invalid.");
        }
        return speakerType;
    }

    @Nullable
    private String filterTypeToString(SpeakerChannel filterType) {
        // Returns null only for channels outside the six listed, after logging a warning;
        // buildFilters turns that null into ParseFailure.
        String typeStr = null;
        switch (filterType) {
            case STANDARD_FRONT:
                typeStr = "front";
                break;
            case STANDARD_REAR:
                typeStr = "rear";
                break;
            case STANDARD_REARSW:
                typeStr = "rearsw";
                break;
            case NETWORK_MID:
                typeStr = "mid";
                break;
            case NETWORK_HIGH:
                typeStr = "high";
                break;
            case SUBWOOFER:
                typeStr = "sw";
                break;
            default:
                Logger2.w(TAG, "filter type is invalid.");
                break;
        }
        return typeStr;
    }

    @NonNull
    public static SteeringSide parseHandlePosition(@NonNull JsonObject json) throws MalformedDataException {
        // Required integer mapped through SteeringSide.fromValue; buildCar writes the same key
        // from getHandle().getValue().
        return SteeringSide.fromValue(getInt(json.get("handlePosition"),
                                             "failed to parse the handle position."));
    }

    /**
     * JSON 配列からバンク情報をパースする。
     *
     * @param jsonArray バンク情報のJSON配列
     *
     * @return バンク情報
     *
     * @throws MalformedDataException パースに失敗したときに投げられる。
     */
    private ArrayList<Bank> parseSpeakerBanks(JsonArray jsonArray) throws MalformedDataException {

        // Each bank is fully parsed before it is added, so one bad bank fails the whole car. The
        // layout is read early because parseFilters and parseSpeakers need it. bankType falls back
        // to CUSTOM, speakerProductType to GENERAL, the two version strings to empty and isLocked
        // to false.
        ArrayList<Bank> banks = new ArrayList<>();

        for (JsonElement element : jsonArray) {
            Bank bank = new Bank();
            // バンク情報をパースする。
            JsonObject bankObj = getJsonObject(element, "[SpeakerSettingsBank] failed to parse the bank.");

            // バンク情報を設定する。
            bank.setTitle(getString(bankObj.get("name"), "[SpeakerSettingsBank] failed to parse the name."));
            bank.setTimestamp(parseTimestampMillis(getString(bankObj.get("timestamp"),
                                                             "[SpeakerSettingsBank] failed to parse the timestamp.")));
            SpeakerLayout speakerLayout = parseLayoutMode(bankObj);
            bank.setSpeakerLayout(speakerLayout);
            bank.setListeningPosition(parseListeningPosition(bankObj));

            int bankType = optInt(bankObj.get("bankType"), BankType.CUSTOM.getId(),
                                  "[SpeakerSettingsBank] failed to parse the bank type.");
            bank.setBankType(BankType.fromId(bankType));

            bank.setName(parseUniqueId(bankObj));
            InstallationType speakerType =
                    InstallationType.fromValue(optInt(bankObj.get("speakerProductType"),
                                                      InstallationType.GENERAL.getValue(),
                                                      "[SpeakerSettingsBank] failed to parse the speaker type."));
            bank.setSpeakerProductType(speakerType);

            bank.setFormatVersion(optString(bankObj.get("presetFormatVersion"), "",
                                            "[SpeakerSettingsBank] failed to parse the preset format version."));

            bank.setDataVersion(optString(bankObj.get("presetDataVersion"), "",
                                          "[SpeakerSettingsBank] failed to parse the preset data version."));


            Boolean isLocked =
                    optBoolean(bankObj.get("isLocked"), false,
                               "[SpeakerSettingsBank] failed to parse the is locked.");
            bank.setLocked(isLocked);

            JsonObject cancelObj = getJsonObject(bankObj.get("factoryCancel"),
                                                 "[SpeakerSettingsBank] failed to parse the factory cancel.");
            SourceCalibration calibration = parseCalibration(cancelObj);
            bank.setCancel(calibration);
            // parseFoundationEq takes the whole bank object because it looks up the foundationEq
            // key itself.
            FoundationPreset foundationEq = parseFoundationEq(bankObj);
            bank.setFoundationEq(foundationEq);


            // Fader Balance をパースする。
            JsonObject filesterJson = getJsonObject(bankObj.get("faderBalance"),
                                                    "[SpeakerSettingsBank] failed to parse the fader balance.");
            FaderBalance faderBalance = parseFaderBalance(filesterJson);
            bank.setFaderBalance(faderBalance);

            // Writes the time alignment values straight into this bank instead of returning an
            // object.
            applyTimeAlignment(bank, bankObj);

            // フィルターをパースする。
            HashMap<SpeakerChannel, CrossoverFilter> filters = parseFilters(bankObj, speakerLayout);
            bank.setFilters(filters);

            ArrayList<Speaker> speakers = parseSpeakers(bankObj, speakerLayout);
            bank.setSpeakers(speakers);

            // disableエリア、有効エリア、暗号化パス情報のパースを行う。
            JsonArray disableAreas = bankObj.getAsJsonArray("disableAreas");
            // getAsJsonArray returns null when the key is absent and throws ClassCastException
            // when the value is not an array; a null array reaches parseDisableAreas and produces
            // an empty String array.
            disableAreas = optJsonArray(disableAreas, "[SpeakerSettingsBank] failed to parse the disable areas.");
            String[] disableAreasArray = parseDisableAreas(disableAreas);
            bank.setDisableArea(disableAreasArray);

            JsonArray enableAreas = bankObj.getAsJsonArray("enableAreas");
            enableAreas = optJsonArray(enableAreas, "[SpeakerSettingsBank] failed to parse the enable areas.");
            String[] enableAreasArray = parseEnableAreas(enableAreas);
            bank.setEnableArea(enableAreasArray);

            JsonArray encryptedPasswordArray = bankObj.getAsJsonArray("encryptedPassword");
            encryptedPasswordArray = optJsonArray(encryptedPasswordArray,
                                                  "[SpeakerSettingsBank] failed to parse the encrypted password.");
            // The result is always 32 bytes long, the length buildEncryptedPassword requires when
            // the bank is written out again.
            byte[] bs = parseEncryptedPassword(encryptedPasswordArray);
            bank.setEncryptedPassword(bs);

            banks.add(bank);
        }
        return banks;
    }

    private @NonNull String[] parseDisableAreas(JsonArray jsonArray) {
        // A null array gives a zero-length result. Each element that optString cannot read becomes
        // an empty string, so the result has exactly as many entries as the JSON array.
        int size = jsonArray != null ? jsonArray.size() : 0;
        String[] resultArray = new String[size];
        for (int i = 0; i < size; i++) {
            resultArray[i] = optString(jsonArray.get(i), "", "failed to parse the disableArea.");
        }
        return resultArray;
    }

    private @NonNull String[] parseEnableAreas(JsonArray jsonArray) {
        // Same rule as parseDisableAreas: a null array gives zero entries, and unreadable elements
        // become empty strings.
        int size = jsonArray != null ? jsonArray.size() : 0;
        String[] resultArray = new String[size];
        for (int i = 0; i < size; i++) {
            resultArray[i] = optString(jsonArray.get(i), "", "failed to parse the disableArea.");
        }
        return resultArray;
    }

    private @NonNull byte[] parseEncryptedPassword(JsonArray encryptedPasswordArray) throws MalformedDataException {
        // An array of exactly 32 elements must have every element readable by getByte, or
        // MalformedDataException ends the parse; any other length is not treated as an error.
        byte[] bs = new byte[32];
        // 配列がないか長さが32でないときは0で埋めたバイト列を返す。
        if (encryptedPasswordArray != null) {
            if (encryptedPasswordArray.size() == 32) {
                for (int i = 0; i < encryptedPasswordArray.size(); i++) {
                    byte code =
                            getByte(encryptedPasswordArray.get(i),
                                    "failed to parse the encryptedPassword.");
                    bs[i] = code;
                }
            }
        }
        return bs;
    }

    @NonNull
    public static ArrayList<Speaker> parseSpeakers(@NonNull JsonObject json, @NonNull SpeakerLayout speakerLayout)
            throws MalformedDataException {

        // スピーカー情報のパースを行う。
        ArrayList<Speaker> speakers = new ArrayList<>();

        // Every key must be a known position code, or the parse throws, and each entry requires
        // isPositivePhase and three float values. Positions in speakerLayout.getSpeakerPositions()
        // must all be present; any position in the layout's group still missing is then added with
        // Speaker.createSpeaker, after the parsed speakers.
        JsonObject speakerObj = getJsonObject(json.get("speakers"), "[speaker] failed to parse the speakers.");
        for (Map.Entry<String, JsonElement> speakerEntry : speakerObj.entrySet()) {
            String key = speakerEntry.getKey();
            Speaker speaker = new Speaker();

            SpeakerPosition speakerType = parseSpeakerPosition(key);
            speaker.setPosition(speakerType);

            JsonObject entry = getJsonObject(speakerEntry.getValue(), "[speaker] failed to parse the speaker.");
            speaker.setPositivePhase(getBoolean(entry.get("isPositivePhase"), "[speaker] failed to parse the positive phase."));
            speaker.setLevel(getFloat(entry.get("levelDB"), "[speaker] failed to parse the level db."));
            speaker.setTimeAlignmentCm(getFloat(entry.get("timeAlignmentCm"), "[speaker] failed to parse the timeAlignment cm."));
            speaker.setLevelExtended(getFloat(entry.get("levelDBExtended"), "[speaker] failed to parse the level db extended."));
            speakers.add(speaker);
        }

        // required スピーカーが存在するか確認する。
        for (SpeakerPosition requiredSpeaker : speakerLayout.getSpeakerPositions()) {
            // The required check runs before defaults are appended, so a created speaker can never
            // stand in for one the layout itself requires.
            boolean isHit = false;
            for (Speaker speaker : speakers) {
                if (requiredSpeaker == speaker.getPosition()) {
                    isHit = true;
                    break;
                }
            }
            if (!isHit) {
                throw new MalformedDataException("[speaker] The required speaker does not exist." + requiredSpeaker);
            }
        }
        // 不足しているスピーカーを既定値で追加する。
        for (SpeakerPosition requiredSpeaker : speakerLayout.getGroup().getSpeakerPositions()) {
            boolean exists = false;
            for (Speaker speaker : speakers) {
                if (requiredSpeaker == speaker.getPosition()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Logger2.d(TAG, "[speaker] add spekaer " + requiredSpeaker);
                Speaker speaker = Speaker.createSpeaker(requiredSpeaker);
                speakers.add(speaker);
            }
        }

        return speakers;
    }

    /**
     * Returns the same object the codec writes into, not a copy.
     */
    public DeviceInfoModel getModel() {
        return model;
    }

    /**
     * Replaces the target of later parse and build calls; the codec keeps and changes the passed
     * object itself.
     */
    public void setModel(DeviceInfoModel model) {
        this.model = model;
    }

    /**
     * Turns the text into a JSON tree and hands it to parse(JsonObject, SharingMode). Text that is
     * not valid JSON, or whose top level is not an object, makes Gson throw here, which is caught
     * and gives false. The inner call already stamps the tag and logs its own result, so on that
     * path both happen twice. The whole input text is written to the debug log.
     */
    public boolean parse(@NonNull String jsonStr, @NonNull SharingMode shareMode) {
        Logger2.d(TAG, "parse()" + shareMode + " " + jsonStr);

        boolean result;
        try {
            JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
            result = parse(json, shareMode);
        } catch (Exception e) {
            Logger2.e(TAG, "parse exception", e);
            result = false;
        }
        model.setLastParseTag(TAG);
        Logger2.d(TAG, "parse success:" + result);
        return result;
    }

    /**
     * MULTI_SHARING and SINGLE_SHARING read the same root layout, so single-sharing input may hold
     * any number of cars; DEV and any other mode use the legacy layout. Every exception, including
     * Gson's JsonParseException and cast errors, becomes false, but the model is not rolled back,
     * so values set before the failure stay in it.
     */
    public boolean parse(JsonObject json, @NonNull SharingMode shareMode) {

        boolean result;
        try {
            switch (shareMode) {
                case MULTI_SHARING:
                case SINGLE_SHARING:
                    parseRootMulti(json);
                    break;
                case DEV:
                default:
                    parseRootLegacy(json);
                    break;
            }
            result = true;
        } catch (Exception e) {
            Logger2.e(TAG, "parse exception", e);
            result = false;
        }

        model.setLastParseTag(TAG);

        Logger2.d(TAG, "parse success:" + result);
        return result;
    }

    /**
     * 旧形式へのビルドを行う。
     *
     * @return JSON
     *
     * @throws ParseFailure 変換に失敗した場合に投げられる。
     */
    @NonNull
    private JsonObject buildRootLegacy() throws ParseFailure {
        // The legacy root writes selectedCarIndex, userPrefs and every car, but not app_version,
        // platform_v2 or device_name, matching what parseRootLegacy reads.
        JsonObject root = new JsonObject();
        root.addProperty("format_version", model.getFormatVersion());
        root.addProperty("timestamp", formatDate(model.getTimestamp()));
        root.addProperty("selectedCarIndex", model.getSelectedCarIndex());
        root.add("userPrefs", buildUserPrefs());
        root.add("cars", buildCarsMulti());
        return root;
    }

    @Nullable
    public JsonObject build(@NonNull SharingMode shareMode) {
        // Returns null when any builder throws, for example when a bank's encrypted password is
        // not 32 bytes or a filter channel has no key; the exception is only logged.
        JsonObject obj = null;
        try {
            switch (shareMode) {
                case MULTI_SHARING:
                    obj = buildRoot(true);
                    break;
                case SINGLE_SHARING:
                    obj = buildRoot(false);
                    break;
                case DEV:
                default:
                    obj = buildRootLegacy();
                    break;
            }
        } catch (Exception e) {
            Logger2.e(TAG, "exception", e);
        }
        return obj;
    }

    /**
     * 日付文字列をミリ秒に変換する。空文字のときは0を返す。
     *
     * @param dateStr 日付（ISO8601形式）
     *
     * @return 日時（ミリ秒）
     */
    private static long parseTimestampMillis(String dateStr) throws MalformedDataException {
        // Only an exact empty string maps to 0; any other string must match DATE_FORMAT, or the
        // ParseException is wrapped in MalformedDataException.
        try {
            long millis = -1;
            if (!dateStr.equals("")) {
                Date date = DATE_FORMAT.parse(dateStr);
                millis = date.getTime();
            } else {
                millis = 0L;
            }
            return millis;
        } catch (ParseException ex) {
            throw new MalformedDataException(ex);
        }
    }

    /**
     * Only -1 is written as an empty string; for example 0 is formatted as the epoch instant in
     * the formatter's zone.
     */
    private static String formatMillis(long millis) {
        String dateStr;
        if (millis == -1) {
            dateStr = "";
        } else {
            Date date = new Date(millis);
            dateStr = DATE_FORMAT.format(date);
        }
        return dateStr;
    }

    // Reader からオーディオ設定を読み込む。
    public boolean parse(@NonNull Reader reader, @NonNull SharingMode shareMode) {
        // Follows the same flow as parse(JsonObject, SharingMode) but reads from the stream, and
        // the input text is not logged. The reader is not closed here, so the caller keeps
        // ownership of it.
        Logger2.d(TAG, "parse()" + shareMode);

        boolean result;
        try {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            switch (shareMode) {
                case MULTI_SHARING:
                case SINGLE_SHARING:
                    parseRootMulti(json);
                    break;
                case DEV:
                default:
                    parseRootLegacy(json);
                    break;
            }
            result = true;
        } catch (Exception e) {
            Logger2.e(TAG, "parse exception", e);
            result = false;
        }
        model.setLastParseTag(TAG);

        Logger2.d(TAG, "parse success:" + result);
        return result;
    }

    @NonNull
    private JsonArray buildStringArray(@NonNull String[] buffers) {
        // Copies the strings into a JSON array in order for disableAreas; Gson stores a null
        // element as JSON null.
        JsonArray jsonArray = new JsonArray();
        for (String buffer : buffers) {
            jsonArray.add(buffer);
        }
        return jsonArray;
    }
}
