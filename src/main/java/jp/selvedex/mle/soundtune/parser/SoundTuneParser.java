/*
 * Turns a JSON string into a Bank model plus a steering side. parse reads the text into a JSON
 * object and hands it to parseRoot, which reads the header first, then the foundation EQ, time
 * alignment, crossover filters and speakers. All results accumulate in the one Bank held by the
 * instance, which is created with the instance rather than per call. Any exception is logged and
 * makes the model null instead of propagating.
 */
package jp.selvedex.mle.soundtune.parser;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.error.MalformedDataException;
import jp.selvedex.mle.soundtune.format.SettingsJsonCodec;
import jp.selvedex.mle.soundtune.json.JsonHelper;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

/**
 * JSON を解析してドメインモデル（Bank）に落とすパーサ。
 *
 * 特徴:
 * - 失敗しても例外は外に投げない
 */
public class SoundTuneParser {
    /**
     * Log tag built from the simple class name, so it reads ASP[SoundTuneParser].
     */
    private static final String TAG = "ASP[" + SoundTuneParser.class.getSimpleName() + "]";

    /** 解析結果を蓄積するモデル */
    private Bank model = new Bank();
    /**
     * Steering side from the header, held outside the Bank; stays UNKNOWN until a header parses
     * and is not reset when parse fails.
     */
    private CarProfile.SteeringSide mode = CarProfile.SteeringSide.UNKNOWN;

    /**
     * Returns null after a failed parse, so callers must check before use.
     */
    public Bank getModel() {
        return model;
    }

    public CarProfile.SteeringSide getMode() {
        return mode;
    }

    /**
     * Fields are written into the shared model in order; an exception from any one skips the rest
     * of the header and ends the whole parse.
     */
    private void parseHeader(@NonNull JsonObject header) throws MalformedDataException {
        model.setFormatVersion(JsonHelper.getString(header.get("formatVersion"), "[Header] failed to parse the format version"));
        model.setDataVersion(JsonHelper.getString(header.get("dataVersion"), "[Header] failed to parse the data version."));
        // シンプルな項目
        model.setName(SettingsJsonCodec.parseUniqueId(header));
        model.setSpeakerProductType(SettingsJsonCodec.parseSpeakerProduct(header));
        mode = SettingsJsonCodec.parseHandlePosition(header);
        model.setListeningPosition(SettingsJsonCodec.parseListeningPosition(header));
        model.setSpeakerLayout(SettingsJsonCodec.parseLayoutMode(header));
    }

    /**
     * JSON を解析して内部モデルを構築する。
     * 失敗時は内部 model を null にする。
     */
    public void parse(@NonNull String json) {
        Logger2.log(TAG, "parse()");
        boolean success;
        try {
            // getAsJsonObject throws when the top level is an array or primitive, so such input
            // reaches the catch just like a syntax error.
            var jsonObj = JsonParser.parseString(json).getAsJsonObject();
            parseRoot(jsonObj);
            success = true;
        } catch (Exception e) {
            Logger2.log(TAG, "parse exception", e);
            success = false;
        }
        Logger2.log(TAG, "parse success:" + success);
        // 解析失敗時はモデルごと捨てる。
        if (!success) {
            model = null;
        }
    }

    /**
     * Order matters: the header sets the speaker layout, and filters and speakers are parsed
     * against that layout.
     */
    private void parseRoot(@NonNull JsonObject root) throws MalformedDataException {
        // root.get gives null for an absent key; JsonHelper receives that value together with the
        // failure message to use.
        parseHeader(JsonHelper.getJsonObject(root.get("header"), "[Root] failed to parse the header."));

        // The foundation EQ is read from the root object, not from the header.
        FoundationPreset foundation = SettingsJsonCodec.parseFoundationEq(root);
        model.setFoundationEq(foundation);

        // 1) トップレベルの各種設定
        SettingsJsonCodec.applyTimeAlignment(model, root);
        // The layout is read back from the model, so filters and speakers see the value
        // parseHeader just stored.
        SpeakerLayout layout = model.getSpeakerLayout();
        // 2) クロスオーバー
        HashMap<SpeakerChannel, CrossoverFilter> crossover = SettingsJsonCodec.parseFilters(root, layout);
        // Filters are keyed by speaker channel, so there is at most one filter per channel, in no
        // defined order.
        model.setFilters(crossover);

        // 3) スピーカー
        ArrayList<Speaker> toneSettings = SettingsJsonCodec.parseSpeakers(root, layout);
        model.setSpeakers(toneSettings);
    }
}
