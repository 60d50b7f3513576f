/*
 * Describes each supported DEQ model as static catalog data: a generation mark, a tuning standard
 * and a list of attribute maps. Two lookup maps give each model's DeqMark and TuningStandard.
 * createModelList builds a new list of ModelInfo maps, keyed by the public key strings, with
 * model, category, region, release year, car manufacturer and preset support. findModelInfo
 * rebuilds that list on every call and returns the entry whose model entry is the given constant.
 */
package jp.selvedex.mle.soundtune.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリの対象機種の情報を定義する.
 */
public class DeqModelCatalog {
  /* キー文字列 */
  public static String modelKey = "KEY_MODEL";
  /**
   * These public key strings are the map keys used by createModelList, and findModelInfo reads
   * modelKey. They are not final, so builders and readers both use whatever value the fields hold
   * when they are called.
   */
  public static String categoryKey = "KEY_CATEGORY";
  public static String destKey = "KEY_DEST";  // 発売される国・地方
  public static String releaseYearKey = "KEY_RELEASE_YEAR";
  public static String carManufacturerKey = "KEY_CAR_MANUFACTURER";
  public static String supportsTuningPresetKey = "KEY_SUPPORTS_TUNING_PRESET";  // チューンプリセット対応の有無

  /**
   * 製品カテゴリ
   */
  public enum ProductCategory {
    UNKNOWN(-1),
    COMMERCIAL_PRODUCT(0),   // 一般向け製品
    COMMERCIA_PRODUCT_DOP(1),    // DOP専用一般向け製品
    ;
    private final int value;
    ProductCategory(int value) {
      this.value = value;
    }
  }

  /**
   * 製品の発売される国・地方
   */
  public enum DestinationRegion {
    UNKNOWN(-1),
    OVERSEA(0),  // 海外
    JAPAN(1),    // 日本
    ;
    private final int value;
    DestinationRegion(int value) {
      this.value = value;
    }
  }

  /**
   * 車種向けにカスタマイズされた製品かどうかのタイプ
   */
  public enum TuningStandard {
    UNKNOWN,
    STANDARD,
    FOR_MAZDA,
  }

  /**
   * 機種を大きく２つの世代に分ける区分.
   */
  public enum DeqMark {
    UNKNOWN,
    MARK_1,
    MARK_2,
  }

  /**
   * アプリが対象とするプロダクトのリスト
   */
  public enum DeqModel {
    UNKNOWN(-1, "UNKNOWN"),
    DEQ_1000A(0, "DEQ-1000A"),
    DEQ_S1000A(1, "DEQ-S1000A"),
    DEQ_1000A_MZ(2, "DEQ-1000A-MZ"),
    DEQ_S1000A2(3, "DEQ-S1000A2"),
    /**
     * The label carries a trailing space, so fromLabel maps exactly "DEQ-1000A " to this constant
     * and exactly "DEQ-1000A" to DEQ_1000A.
     */
    DEQ_1000A_MK2(4, "DEQ-1000A "),  // 1000A ＞ MK2
    DEQ_1000A_MZ_MK2(5, "DEQ-1000A-MZ "),    // 1000A-MZ ＞ MK2
    ;
    private final int code;
    private final String label;
    DeqModel(int code, String label) {
      this.code = code;
      this.label = label;
    }
    public int getCode() { return code; }
    public String getLabel() { return label; }
    /**
     * Scans every constant without stopping early, so the last match wins. Codes are distinct, so
     * at most one matches. An unmatched code such as 7 falls back to UNKNOWN.
     */
    public static DeqModel fromCode(int code) {
      DeqModel deqModel = null;
      for (DeqModel model : DeqModel.values()) {
        if (model.getCode() == code) deqModel = model;
      }
      if (deqModel == null) deqModel = UNKNOWN;
      return deqModel;
    }
    @NonNull
    public static DeqModel fromLabel(@Nullable String label) {
      DeqModel deqModel = null;
      for (DeqModel model : DeqModel.values()) {
        if (model.getLabel().equals(label)) deqModel = model;
      }
      if (deqModel == null) deqModel = UNKNOWN;
      return deqModel;
    }
  }
  /**
   * Has one entry for each of the seven DeqModel constants, so getMarkType returns a non-null mark
   * for any non-null model.
   */
  private static final Map<DeqModel, DeqMark> markByModel = new HashMap<DeqModel, DeqMark>() {{
    put(DeqModel.UNKNOWN, DeqMark.UNKNOWN);
    put(DeqModel.DEQ_1000A, DeqMark.MARK_1);
    put(DeqModel.DEQ_S1000A, DeqMark.MARK_1);
    put(DeqModel.DEQ_1000A_MZ, DeqMark.MARK_1);
    put(DeqModel.DEQ_S1000A2, DeqMark.MARK_2);
    put(DeqModel.DEQ_1000A_MK2, DeqMark.MARK_2);
    put(DeqModel.DEQ_1000A_MZ_MK2, DeqMark.MARK_2);
  }};

  /**
   * Covers all seven DeqModel constants, like markByModel. The MZ models map to FOR_MAZDA and the
   * rest to STANDARD.
   */
  private static final Map<DeqModel, TuningStandard> standardByModel = new HashMap<DeqModel, TuningStandard>() {{
    put(DeqModel.UNKNOWN, TuningStandard.UNKNOWN);
    put(DeqModel.DEQ_1000A, TuningStandard.STANDARD);
    put(DeqModel.DEQ_S1000A, TuningStandard.STANDARD);
    put(DeqModel.DEQ_1000A_MZ, TuningStandard.FOR_MAZDA);
    put(DeqModel.DEQ_S1000A2, TuningStandard.STANDARD);
    put(DeqModel.DEQ_1000A_MK2, TuningStandard.STANDARD);
    put(DeqModel.DEQ_1000A_MZ_MK2, TuningStandard.FOR_MAZDA);
  }};

  /**
   * Values are untyped, so readers must cast them: modelKey to DeqModel, categoryKey to
   * ProductCategory, destKey to DestinationRegion, releaseYearKey to Integer, carManufacturerKey
   * to Manufacturer, and supportsTuningPresetKey to Boolean.
   */
  public static class ModelInfo extends HashMap<String, Object> {};
  public static class ModelList extends ArrayList<ModelInfo> {};
  /**
   * アプリが対象とする機種のリストを提供する.
   */
  @NonNull
  public static ModelList createModelList() {
    // Each call returns a new list of new maps, so a caller may change its copy without affecting
    // other callers. UNKNOWN has no entry. The list order differs from the enum order: DEQ_S1000A2
    // comes after DEQ_1000A_MK2.
    ModelList modelList = new ModelList();

    // DEQ-1000A ＞ DSPの仕様種別は STANDARD
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_1000A);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.JAPAN);
      // The int literal is autoboxed, so this entry is stored as an Integer.
      put(releaseYearKey, 2018);
      put(carManufacturerKey, Manufacturer.NONE);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    // DEQ-S1000A ＞ DSPの仕様種別は STANDARD
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_S1000A);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.OVERSEA);
      put(releaseYearKey, 2018);
      put(carManufacturerKey, Manufacturer.NONE);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    // DEQ-1000A-MZ ＞ DSPの仕様種別は FOR_MAZDA
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_1000A_MZ);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.JAPAN);
      put(releaseYearKey, 2018);
      put(carManufacturerKey, Manufacturer.MAZDA);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    // DEQ-1000A MK2 ＞ DSPの仕様種別は STANDARD
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_1000A_MK2);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.JAPAN);
      put(releaseYearKey, 2019);
      put(carManufacturerKey, Manufacturer.NONE);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    // DEQ-S1000A2 ＞ DSPの仕様種別は STANDARD
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_S1000A2);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.OVERSEA);
      put(releaseYearKey, 2019);
      put(carManufacturerKey, Manufacturer.NONE);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    // DEQ-1000A-MZ MK2 ＞ DSPの仕様種別は FOR_MAZDA
    modelList.add(new ModelInfo() {{
      put(modelKey, DeqModel.DEQ_1000A_MZ_MK2);
      put(categoryKey, ProductCategory.COMMERCIAL_PRODUCT);
      put(destKey, DestinationRegion.JAPAN);
      put(releaseYearKey, 2019);
      put(carManufacturerKey, Manufacturer.MAZDA);
      put(supportsTuningPresetKey, Boolean.TRUE);
    }});
    return modelList;
  }


  /**
   * 機種に対応する世代区分(DeqMark)を返す.
   */
  public static DeqMark getMarkType(@NonNull DeqModel model) {
    // HashMap.get returns null for a null key, because no null entry is stored.
    return markByModel.get(model);
  }

  /**
   * 機種に応じたチューン規格を返す
   */
  public static TuningStandard getTuningStandard(@NonNull DeqModel model) {
    return standardByModel.get(model);
  }

  /**
   * 機種のモデル定義を返す
   * @param model  機種
   * @return 機種リスト<ModelList>内で条件に該当する候補があれば、最後に該当したものを返す. 無ければ null
   */
  @Nullable
  public static ModelInfo findModelInfo(DeqModel model) {
    ModelInfo result = null;
    // Rebuilds all six entries on every lookup, so the returned map is never shared with other
    // callers.
    ModelList modelList = createModelList();
    for (ModelInfo info : modelList) {
      // Reference comparison works because enum constants are singletons. A model with no entry,
      // such as UNKNOWN, leaves result as null.
      if (info.get(modelKey) == model) result = info;
    }
    return result;
  }

}
