/*
 * Holds one tuning record read from a Firestore document and turns its banks into displayable Bank
 * objects. Most fields have a matching default, and the constructor points each of those live
 * fields at its default. Given null, the setters either restore that default, use an empty string,
 * or clear the current collection in place. TuningDataLoader fills an instance field by field
 * through the setters, and TuningDataLoader.filterByRegion reads the area lists and the delete
 * flag. buildDisplayItems parses each ExtensionBank with SoundTuneParser, then mirrors and labels
 * the result.
 */
package jp.selvedex.mle.soundtune.tuning;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.InstallationType;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.Bank.BankType;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;
import jp.selvedex.mle.soundtune.parser.SoundTuneParser;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class TuningData implements Serializable
{
    private static final String TAG = "SoundTune[" + TuningData.class.getSimpleName() + "]";
    
    // Firestore入力項目名（不変）
    private final String name;                          // 名前
    
    // Firestore入力項目名（可変）
    private String description;                         // 概要・説明。現状、このフィールドは TuningDataに保持するデータのフォーマットバージョン情報のみ持つ。
    /**
     * Each default field below is assigned once in the constructor. The setters restore the final
     * ones on null, and the collection defaults are the very objects the live fields start as.
     */
    private final PresetType defaultPresetType;         // プリセットタイプのデフォルト値
    private PresetType presetType;                      // プリセットタイプ 
    private HashSet<DeqModel> defaultSupportedProcessors;// サポートするプロセッサのデフォルト値
    private HashSet<DeqModel> supportedProcessors;       // サポートするプロセッサ
    private Map<String,String> defaultBrandName;        // 名前のデフォルト値（国単位）
    private Map<String,String> brandName;               // 名前（国単位）
    private final Boolean defaultBrandNameModifiable;   // 名前の変更可否のデフォルト値
    private Boolean brandNameModifiable;                // 名前の変更可否
    private Map<String,String> defaultCarModelName;     // 車種名のデフォルト値（国単位）
    private Map<String,String> carModelName;            // 車種名（国単位）
    private final Boolean defaultCarModelNameModifiable;// 車種の変更可否のデフォルト値
    private Boolean carModelNameModifiable;             // 車種の変更可否
    private ArrayList<String> defaultDisableAreas;      // 利用させない地域のデフォルト値
    private ArrayList<String> disableAreas;             // 利用させない地域
    private ArrayList<String> defaultEnableAreas;       // 利用させる地域のデフォルト値
    private ArrayList<String> enableAreas;              // 利用させる地域
    private final ModelYear defaultModelYear;           // モデルイヤーのデフォルト値
    private ModelYear modelYear;                        // モデルイヤー
    private final SteeringSide defaultHandlePosition;   // ハンドル位置のデフォルト値
    private SteeringSide handlePosition;                // ハンドル位置
    private final Boolean defaultHandlePositionChangeable;// ハンドル位置変更可否のデフォルト値
    private Boolean handlePositionChangeable;           // ハンドル位置変更可否
    private final ArrayList<ExtensionBank> defaultBanks;// バンクリストのデフォルト値
    private ArrayList<ExtensionBank> banks;             // バンクリスト
    private final Long defaultSortOrder;                // 並び順のデフォルト値
    private Long sortOrder;                             // 並び順
    private final Date defaultUpdateTimestamp;          // タイムスタンプのデフォルト値
    private Date updateTimestamp;                       // タイムスタンプ(UpdateAt)
    private final String defaultAccessKey;              // アクセス権のデフォルト値
    private String accessKey;                           // アクセス権
    private final Boolean defaultDeleteFlag;            // 削除フラグのデフォルト値
    private Boolean deleteFlag;                         // 削除フラグ

    /**
     * Type of a tuning record, matched by its label text. NONE is also the result for unknown
     * labels.
     */
    public enum PresetType
    {
        NONE("")
        ,TEMPLATE("Template")
        ,GENERAL_PRESET("GeneralPreset")
        ,MAZDA_PRESET("MazdaPreset");

        private final String label;

        PresetType(String data)
        {
            label = data;
        }

        public String getLabel()
        {
            return label;
        }

        public static PresetType fromLabel(String label)
        {
            // Labels are compared exactly and case-sensitively, in declaration order. A null or
            // unmatched label falls through to NONE, and "" matches NONE itself. For example,
            // "Template" gives TEMPLATE while "template" gives NONE.
            for(PresetType presetType: PresetType.values())
            {
                if(presetType.getLabel().equals(label))
                {
                    return presetType;
                }
            }
            return PresetType.NONE;
        }
    }

    /**
     * デフォルト値のみを保持したTuningDataを生成します
     */
    public TuningData(){
        // The live collections, the ModelYear and the timestamp start as the same objects as their
        // defaults. Changing one in place before a setter replaces it therefore also changes the
        // default.
        name = "";
        description = "";
        defaultPresetType = PresetType.NONE;
        presetType = defaultPresetType;
        defaultSupportedProcessors = new HashSet<>();
        supportedProcessors = defaultSupportedProcessors;
        defaultBrandName = new HashMap<>();
        brandName = defaultBrandName;
        // The other three Boolean defaults are chained to this one, so all four start as FALSE.
        defaultBrandNameModifiable = Boolean.FALSE;
        brandNameModifiable = defaultBrandNameModifiable;
        defaultCarModelName = new HashMap<>();
        carModelName = defaultCarModelName;
        defaultCarModelNameModifiable = defaultBrandNameModifiable;
        carModelNameModifiable = defaultCarModelNameModifiable;
        defaultDisableAreas = new ArrayList<>();
        disableAreas = defaultDisableAreas;
        defaultEnableAreas = new ArrayList<>();
        enableAreas = defaultEnableAreas;
        defaultModelYear = new ModelYear();
        modelYear = defaultModelYear;
        defaultHandlePosition = CarProfile.SteeringSide.UNKNOWN;
        handlePosition = defaultHandlePosition;
        defaultHandlePositionChangeable = defaultCarModelNameModifiable;
        handlePositionChangeable = defaultHandlePositionChangeable;
        defaultBanks = new ArrayList<>();
        banks = defaultBanks;
        defaultSortOrder = 0L;
        sortOrder = defaultSortOrder;
        // The default timestamp is the moment of construction, and setUpdateTimestamp(null) falls
        // back to that same Date.
        defaultUpdateTimestamp = new Date();
        updateTimestamp = defaultUpdateTimestamp;
        defaultAccessKey = "";
        accessKey = defaultAccessKey;
        defaultDeleteFlag = defaultHandlePositionChangeable;
        deleteFlag = defaultDeleteFlag;
    }

    public void setPresetType(PresetType presetType)
    {
        if(presetType != null)
        {
            this.presetType = presetType;
        }
        else
        {
            this.presetType = defaultPresetType;
        }
    }

    /**
     * A null description becomes the empty string. The loader stores the document's format version
     * here.
     */
    public void setDescription(String description)
    {
        if(description != null)
        {
            this.description = description;
        }
        else
        {
            this.description = "";
        }
    }

    public Boolean getBrandNameModifiable() {
        return brandNameModifiable;
    }

    public Map<String,String> getCarModelName() {
        return carModelName;
    }

    public Boolean getCarModelNameModifiable() {
        return carModelNameModifiable;
    }

    public SteeringSide getHandlePosition() {
        return handlePosition;
    }

    public Boolean getDeleteFlag() {
        return deleteFlag;
    }

    public ArrayList<String> getDisableAreas() {
        return disableAreas;
    }

    public ArrayList<String> getEnableAreas() {
        return enableAreas;
    }

    public Boolean getHandlePositionChangeable() {
        return handlePositionChangeable;
    }

    /**
     * True only for the two *_PRESET types. TEMPLATE and NONE give false.
     */
    public boolean isPreset()
    {
        if(getPresetType() == PresetType.GENERAL_PRESET || getPresetType() == PresetType.MAZDA_PRESET)
        {
            return true;
        }
        return false;
    }

    public ModelYear getModelYear() {
        return modelYear;
    }

    public HashSet<DeqModel> getSupportedProcessors() {
        return supportedProcessors;
    }

    public PresetType getPresetType() {
        return presetType;
    }

    /**
     * A non-null list is kept by reference. Null empties the current list in place instead of
     * installing a new one, which also empties the default list while the two are still the same
     * object.
     */
    public void setEnableAreas(ArrayList<String> enableAreas) {
        if(enableAreas != null)
        {
            this.enableAreas = enableAreas;
        }
        else
        {
            this.enableAreas.clear();
        }
    }

    /**
     * Null restores the default, FALSE.
     */
    public void setDeleteFlag(Boolean deleteFlag) {
        if(deleteFlag != null)
        {
            this.deleteFlag = deleteFlag;
        }
        else
        {
            this.deleteFlag = defaultDeleteFlag;
        }
    }

    /**
     * A non-null set is stored by reference, not copied. Null clears the current set in place.
     */
    public void setSupportedProcessors(HashSet<DeqModel> supportedProcessors) {
        if(supportedProcessors != null)
        {
            this.supportedProcessors = supportedProcessors;
        }
        else
        {
            this.supportedProcessors.clear();
        }
    }

    public Map<String, String> getBrandName() {
        return brandName;
    }

    /**
     * Same null rule as setBrandName: the current map is cleared in place.
     */
    public void setCarModelName(Map<String, String> carModelName) {
        if(carModelName != null)
        {
            this.carModelName = carModelName;
        }
        else
        {
            this.carModelName.clear();
        }
    }

    public void setHandlePositionChangeable(Boolean handlePositionChangeable) {
        if(handlePositionChangeable != null)
        {
            this.handlePositionChangeable = handlePositionChangeable;
        }
        else
        {
            this.handlePositionChangeable = defaultHandlePositionChangeable;
        }
    }

    /**
     * A non-null map replaces the current one by reference. Null clears the current map in place.
     */
    public void setBrandName(Map<String, String> brandName) {
        if(brandName != null)
        {
            this.brandName = brandName;
        }
        else
        {
            this.brandName.clear();
        }
    }

    public void setCarModelNameModifiable(Boolean carModelNameModifiable) {
        if(carModelNameModifiable != null)
        {
            this.carModelNameModifiable = carModelNameModifiable;
        }
        else
        {
            this.carModelNameModifiable = defaultCarModelNameModifiable;
        }
    }

    /**
     * Unlike the other Boolean setters, null leaves the current value unchanged instead of
     * restoring the default.
     */
    public void setBrandNameModifiable(Boolean brandNameModifiable) {
        if(brandNameModifiable != null)
        {
            this.brandNameModifiable = brandNameModifiable;
        }
    }

    /**
     * Null resets the current ModelYear in place to start -1, end -1 and default 0, rather than
     * replacing the object.
     */
    public void setModelYear(ModelYear modelYear) {
        if(modelYear != null)
        {
            this.modelYear = modelYear;
        }
        else
        {
            this.modelYear.reset();
        }
    }

    /**
     * Null empties the current list in place.
     */
    public void setDisableAreas(ArrayList<String> disableAreas) {
        if(disableAreas != null)
        {
            this.disableAreas = disableAreas;
        }
        else
        {
            this.disableAreas.clear();
        }
    }

    /**
     * Null restores UNKNOWN.
     */
    public void setHandlePosition(SteeringSide handlePosition) {
        if(handlePosition != null)
        {
            this.handlePosition = handlePosition;
        }
        else
        {
            this.handlePosition = defaultHandlePosition;
        }
    }

    public ArrayList<ExtensionBank> getBanks() {
        return banks;
    }

    /**
     * Null empties the current bank list in place, so buildDisplayItems then returns an empty
     * list.
     */
    public void setBanks(ArrayList<ExtensionBank> banks) {
        if(banks != null)
        {
            this.banks = banks;
        }
        else
        {
            this.banks.clear();
        }
    }

    /**
     * Null restores 0.
     */
    public void setSortOrder(Long sortOrder) {
        if(sortOrder != null)
        {
            this.sortOrder = sortOrder;
        }
        else
        {
            this.sortOrder = defaultSortOrder;
        }
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        if(updateTimestamp != null)
        {
            this.updateTimestamp = updateTimestamp;
        }
        else
        {
            this.updateTimestamp = defaultUpdateTimestamp;
        }
    }

    /**
     * Null restores the empty string.
     */
    public void setAccessKey(String accessKey) {
        if(accessKey != null)
        {
            this.accessKey = accessKey;
        }
        else
        {
            this.accessKey = defaultAccessKey;
        }
    }

    /**
     * Builds one Bank per ExtensionBank, in list order, with a fresh SoundTuneParser for each. Any
     * exception while parsing or decorating a bank is logged and that bank is left out. The result
     * is never null but may be shorter than getBanks() or empty. The handlePosition parameter
     * decides mirroring, not the stored field of the same name.
     */
    @NonNull
    public  ArrayList<Bank> buildDisplayItems(Context context, SteeringSide handlePosition)
    {
        ArrayList<Bank> bankList = new ArrayList<>();
        for(ExtensionBank bank : this.getBanks())
        {
            try
            {
                SoundTuneParser soundTuneParser = new SoundTuneParser();
                soundTuneParser.parse(bank.getBankData());
                Bank bank_ = soundTuneParser.getModel();
                SteeringSide steeringSide = soundTuneParser.getMode();
                // Mirror only when the requested side and the parsed side are opposite LEFT and
                // RIGHT. If either is UNKNOWN or another value, or both match, the bank stays as
                // parsed. Example: requested LEFT with parsed RIGHT is mirrored.
                if((SteeringSide.LEFT == handlePosition) && (SteeringSide.RIGHT == steeringSide)
                    || (SteeringSide.RIGHT == handlePosition) && (SteeringSide.LEFT == steeringSide))
                {
                    bank_.mirror();
                }
                // スピーカー製品種別はNoneにする(表示名はタイトルになる)
                bank_.setSpeakerProductType(InstallationType.NONE);
                // バンク名は地域に応じた文字列を設定する
                bank_.setTitle(TuningDataLoader.getLocalizedString(bank.getBankName(), context));
                // The record's preset type sets the bank type, not anything in the bank data.
                // TEMPLATE gives CUSTOM, the two *_PRESET types give TUNING_PRESET, and NONE gives
                // UNKNOWN.
                switch (this.getPresetType())
                {
                    case TEMPLATE:
                    {
                        bank_.setBankType(BankType.CUSTOM);
                        break;
                    }
                    case GENERAL_PRESET:
                    case MAZDA_PRESET:
                    {
                        bank_.setBankType(BankType.TUNING_PRESET);
                        break;
                    }
                    default:
                    {
                        bank_.setBankType(BankType.UNKNOWN);
                        break;
                    }
                }
                bankList.add(bank_);
            }
            catch (Exception e)
            {
                Logger2.error(TAG, "parse exception", e);
                // 読み込みに失敗したデータは無視
                continue;
            }
        }
        return bankList;
    }
}
