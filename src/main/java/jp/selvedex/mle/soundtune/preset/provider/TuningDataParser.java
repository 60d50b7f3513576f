/*
 * Converts one JSON text into a TuningData record. parse3 parses the text into a JsonObject and
 * passes it to parseTuning, which fills the record field by field using helpers for string maps,
 * string lists, processor sets, model years and banks. Any exception inside, whether a JSON syntax
 * error or a MalformedDataException from a JsonHelper getter, is caught once in parse3, logged,
 * and turned into a null result.
 */
package jp.selvedex.mle.soundtune.preset.provider;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.error.MalformedDataException;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.json.JsonHelper;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.tuning.ExtensionBank;
import jp.selvedex.mle.soundtune.tuning.ModelYear;
import jp.selvedex.mle.soundtune.tuning.TuningData;

public class TuningDataParser extends TuningBase {

    private static final String logTag = "SoundTune[" + TuningDataParser.class.getSimpleName() + "]";

    /**
     * getAsJsonObject throws when the top-level value is not an object, for example an array; that
     * lands in the same catch, so callers get null for anything but one well-formed tuning object.
     */
    public static TuningData parse3(@NonNull String json) {
        Logger2.log(logTag, "parse()");
        TuningData x = null;
        try {
            JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
            x = parseTuning(jo);
        } catch (Exception ex) {
            Logger2.log(logTag, "parse exception", ex);
        }

        return x;
    }


    /**
     * The object under jsonKey is required, but each member value goes through optString with an
     * empty string as the fallback; keys are copied as they stand, so {"a":"x","b":"y"} yields a→x
     * and b→y.
     */
    private static HashMap<String, String> parseStringMap(JsonObject obj, String jsonKey) throws MalformedDataException {
        HashMap<String, String> stringMap = new HashMap<>();
        JsonObject subObj = JsonHelper.getJsonObject(obj.get(jsonKey), String.format(Locale.ENGLISH, "failed to parse %s", jsonKey));
        for (Map.Entry<String, JsonElement> e : subObj.entrySet()) {
            stringMap.put(e.getKey(), JsonHelper.optString(e.getValue(), "", String.format(Locale.ENGLISH, "failed to parse %s element", jsonKey)));
        }
        return stringMap;
    }

    /**
     * Every field is required: the first JsonHelper getter that throws MalformedDataException aborts the
     * whole record. formatVersion is stored as the description.
     */
    private static TuningData parseTuning(@NonNull JsonObject roots) throws MalformedDataException {
        TuningData tuning = new TuningData();
        tuning.setDescription(JsonHelper.getString(roots.get("formatVersion"), "failed to parse formatVersion"));
        // fromLabel maps the tuningDataType text to a PresetType; LocalPresetStore keeps or drops
        // the record by this value.
        tuning.setPresetType(TuningData.PresetType.fromLabel(JsonHelper.getString(roots.get("tuningDataType"), "failed to parse tuningDataType")));
        tuning.setSupportedProcessors(parseProcessors(roots));
        tuning.setBrandName(parseStringMap(roots, "brandName"));
        tuning.setBrandNameModifiable(JsonHelper.getBoolean(roots.get("brandNameModifiable"), "failed to parse brandNameModifiable"));
        tuning.setCarModelName(parseStringMap(roots, "carModelName"));
        tuning.setCarModelNameModifiable(JsonHelper.getBoolean(roots.get("carModelNameModifiable"), "failed to parse carModelNameModifiable"));
        tuning.setDisableAreas(parseStringList(roots, "disableAreas"));
        tuning.setEnableAreas(parseStringList(roots, "enableAreas"));
        tuning.setModelYear(parseModelYear(roots));
        // The handle position is read as an int and mapped by SteeringSide.fromValue.
        tuning.setHandlePosition(CarProfile.SteeringSide.fromValue(JsonHelper.getInt(roots.get("defaultHandlePosition"), "failed to parse defaultHandlePosition")));
        tuning.setHandlePositionChangeable(JsonHelper.getBoolean(roots.get("handlePositionChangeable"), "failed to parse handlePositionChangeable"));
        tuning.setBanks(parseBanks(roots));
        tuning.setSortOrder(JsonHelper.getLong(roots.get("sortOrder"), "failed to parse sortOrder"));
        tuning.setAccessKey(JsonHelper.getString(roots.get("accessKey"), "failed to parse formatVersion"));
        tuning.setDeleteFlag(JsonHelper.getBoolean(roots.get("deleteFlag"), "failed to parse carModelNameModifiable"));
        return tuning;
    }

    /**
     * Using a HashSet collapses repeated processor codes into one entry. Each element is read with
     * optInt, with the UNKNOWN code as the fallback, before fromCode maps it.
     */
    private static HashSet<DeqModelCatalog.DeqModel> parseProcessors(JsonObject roots) throws MalformedDataException {
        HashSet<DeqModelCatalog.DeqModel> modelList = new HashSet<>();
        // The supportedProcessors array is required; an empty array yields an empty set.
        for (JsonElement e : JsonHelper.getJsonArray(roots.get("supportedProcessors"), "failed to parse supportedProcessors")) {
            modelList.add(DeqModelCatalog.DeqModel.fromCode(JsonHelper.optInt(e, DeqModelCatalog.DeqModel.UNKNOWN.getCode(), "failed to parse supportedProcessors element")));
        }
        return modelList;
    }

    /**
     * Elements go into an ArrayList in array order with duplicates kept, and each is read with
     * getString rather than an opt fallback as in parseStringMap; both error messages name the
     * key.
     */
    private static ArrayList<String> parseStringList(JsonObject roots, String key) throws MalformedDataException {
        ArrayList<String> stringList = new ArrayList<>();
        for (JsonElement e : JsonHelper.getJsonArray(roots.get(key), String.format(Locale.ENGLISH, "failed to parse %s", key))) {
            stringList.add(JsonHelper.getString(e, String.format(Locale.ENGLISH, "failed to parse %s", key)));
        }
        return stringList;
    }

    /**
     * The three years come from the nested modelYear object and are stored as read; no ordering
     * among start, default and end is checked here.
     */
    private static ModelYear parseModelYear(JsonObject roots) throws MalformedDataException {
        ModelYear modelYear = new ModelYear();
        JsonObject subObj = JsonHelper.getJsonObject(roots.get("modelYear"), "failed to parse modelYear");
        modelYear.setStartYear(JsonHelper.getLong(subObj.get("startYear"), "failed to parse startYear"));
        modelYear.setEndYear(JsonHelper.getLong(subObj.get("endYear"), "failed to parse endYear"));
        modelYear.setDefaultYear(JsonHelper.getLong(subObj.get("defaultYear"), "failed to parse defaultYear"));
        return modelYear;
    }

    /**
     * Each bank element must be an object with a bankName map and a bankData string; banks keep
     * their array order, and bankData is stored as the string read.
     */
    private static ArrayList<ExtensionBank> parseBanks(JsonObject roots) throws MalformedDataException {
        ArrayList<ExtensionBank> bankList = new ArrayList<>();
        for (JsonElement subE : JsonHelper.getJsonArray(roots.get("bank"), "failed to parse bank")) {
            JsonObject subObj = JsonHelper.getJsonObject(subE, "failed to parse bank element");
            ExtensionBank bank = new ExtensionBank();
            bank.setBankName(parseStringMap(subObj, "bankName"));
            bank.setBankData(JsonHelper.getString(subObj.get("bankData"), "failed to parse bankData"));
            bankList.add(bank);
        }
        return bankList;
    }
}
