/*
 * Fetches tuning records from the Firestore tuningData collection and converts each document into
 * a TuningData. It also offers static helpers that pick a localized string and filter records by
 * the SIM country code. A caller builds a query with createQuery, passes it to fetch, and gets the
 * result asynchronously through the listener given to the constructor. fetch itself only reports
 * whether the request was started. A parse helper reads each document field through getFieldValue
 * and throws when the field is missing, and a document with any failing field is dropped.
 */
package jp.selvedex.mle.soundtune.tuning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;
import jp.selvedex.mle.soundtune.sys.CountryCodeHelper;

public class TuningDataLoader
{
    private static final String TAG = "c";
    /**
     * Value the query requires in each document's accessKey field.
     */
    private static final String accessKeyValue = "<ACCESS_KEY>";
    private static final String collectionName = "tuningData";
    private static final String updateTimestampField = "updateTimestamp";
    private static final String accessKeyField = "accessKey";
    /**
     * Set only in the constructor. When it is null, runQuery refuses to start and no callback is
     * ever made.
     */
    private TuningDataListener listener;
    public TuningDataLoader(TuningDataListener listener)
    {
        this.listener = listener;
        // A null listener is only logged here; the refusal happens later, in runQuery.
        if(listener == null){ Logger2.error(TAG,"_listener is null"); }
    }

    /**
     * Each parse helper reads one field, casts it to the type Firestore returns for it, and throws
     * when the field is absent or null. A field of another type fails with a ClassCastException,
     * which the per-field catch in runQuery also handles.
     */
    private Map<String,String> parseBrandName(DocumentSnapshot documentSnapshot) throws Exception
    {
        // This unchecked cast checks only for a Map at runtime; the key and value types inside are
        // not verified.
        Map<String,String> brandName = (Map<String,String>)getFieldValue(documentSnapshot, "brandName");
        if(brandName == null) throw new Exception("brandName invalid");
        return brandName;
    }

    private Boolean parseBrandNameModifiable(DocumentSnapshot documentSnapshot) throws Exception
    {
        Boolean brandNameModifiable = (Boolean)getFieldValue(documentSnapshot, "brandNameModifiable");
        if(brandNameModifiable == null) throw new Exception("brandNameModifiable invalid.");
        return brandNameModifiable;
    }

    private  Map<String,String> parseCarModelName(DocumentSnapshot documentSnapshot) throws Exception
    {
        Map<String,String> carModelName = (Map<String,String>)getFieldValue(documentSnapshot, "carModelName");
        if(carModelName == null) throw new Exception("carModelName invalid.");
        return carModelName;
    }

    private Boolean parseCarModelNameModifiable(DocumentSnapshot documentSnapshot) throws Exception
    {
        Boolean carModelNameModifiable = (Boolean)getFieldValue(documentSnapshot, "carModelNameModifiable");
        if(carModelNameModifiable == null) throw new Exception("carModelNameModifiable invalid.");
        return carModelNameModifiable;
    }

    /**
     * Reads the integer stored under defaultHandlePosition, which Firestore returns as a Long, and
     * narrows it to int for SteeringSide.fromValue.
     */
    private SteeringSide parseHandlePosition(DocumentSnapshot documentSnapshot) throws Exception
    {
        Long handlePosition = (Long)getFieldValue(documentSnapshot, "defaultHandlePosition");
        if(handlePosition == null) throw new Exception("defaultHandlePosition invalid.");
        return SteeringSide.fromValue(handlePosition.intValue());
    }

    private Boolean parseDeleteFlag(DocumentSnapshot documentSnapshot) throws Exception
    {
        Boolean deleteFlag = (Boolean)getFieldValue(documentSnapshot, "deleteFlag");
        if(deleteFlag == null) throw new Exception("deleteFlag invalid.");
        return deleteFlag;
    }

    private ArrayList<String> parseDisableAreas(DocumentSnapshot documentSnapshot) throws Exception
    {
        ArrayList<String> disableAreas = (ArrayList<String>)getFieldValue(documentSnapshot, "disableAreas");
        if(disableAreas == null) throw new Exception("disableAreas invalid.");
        return disableAreas;
    }

    private ArrayList<String> parseEnableAreas(DocumentSnapshot documentSnapshot) throws Exception
    {
        ArrayList<String> enableAreas = (ArrayList<String>)getFieldValue(documentSnapshot, "enableAreas");
        if(enableAreas == null) throw new Exception("enableAreas invalid.");
        return enableAreas;
    }

    /**
     * An empty formatVersion is rejected as well as a missing one. The result is stored as the
     * record's description.
     */
    private String parseFormatVersion(DocumentSnapshot documentSnapshot) throws Exception
    {
        String formatVersion = (String)getFieldValue(documentSnapshot, "formatVersion");
        if(formatVersion == null || formatVersion.equals("")) throw new Exception("formatVersion invalid.");
        return formatVersion;
    }

    private Boolean parseHandlePositionChangeable(DocumentSnapshot documentSnapshot) throws Exception
    {
        Boolean handlePositionChangeable = (Boolean)getFieldValue(documentSnapshot, "handlePositionChangeable");
        if(handlePositionChangeable == null) throw new Exception("handlePositionChangeable invalid.");
        return handlePositionChangeable;
    }

    /**
     * Only the map itself is required. A missing startYear, endYear or defaultYear key reaches its
     * setter as null and becomes -1. For example, {startYear: 2018} yields start 2018, end -1 and
     * default -1, and ModelYear.toYear reads each -1 as the current year.
     */
    private ModelYear parseModelYear(DocumentSnapshot documentSnapshot) throws Exception
    {
        Map<String,Long> modelYear = (Map<String, Long>)getFieldValue(documentSnapshot, "modelYear");
        if(modelYear == null) throw new Exception("modelYear invalid.");
        ModelYear modelYear_ = new ModelYear();
        modelYear_.setStartYear(modelYear.get("startYear"));
        modelYear_.setEndYear(modelYear.get("endYear"));
        modelYear_.setDefaultYear(modelYear.get("defaultYear"));
        return modelYear_;
    }

    private Long parseSortOrder(DocumentSnapshot documentSnapshot) throws Exception
    {
        Long sortOrder = (Long)getFieldValue(documentSnapshot, "sortOrder");
        if(sortOrder == null) throw new Exception("sortOrder invalid.");
        return sortOrder;
    }

    /**
     * Maps each label with DeqModel.fromLabel into a set, so repeated labels collapse into one
     * entry. An empty array is accepted and gives an empty set.
     */
    private HashSet<DeqModel> parseSupportedProcessors(DocumentSnapshot documentSnapshot) throws Exception
    {
        ArrayList<String> supportedProcessors = (ArrayList<String>)getFieldValue(documentSnapshot, "supportedProcessors");
        if(supportedProcessors == null) throw new Exception("supportedProcessors invalid.");
        HashSet<DeqModel> supportedProcessors_ = new HashSet<>();
        for(String label : supportedProcessors)
        {
            supportedProcessors_.add(DeqModel.fromLabel(label));
        }
        return supportedProcessors_;
    }

    /**
     * Only a missing or empty label throws. A non-empty label that matches no PresetType becomes
     * NONE without an error.
     */
    private TuningData.PresetType parseTuningDataType(DocumentSnapshot documentSnapshot) throws Exception
    {
        String tuningDataType = (String)getFieldValue(documentSnapshot, "tuningDataType");
        if(tuningDataType == null || tuningDataType.equals("")) throw new Exception("tuningDataType invalid.");
        return TuningData.PresetType.fromLabel(tuningDataType);

    }

    /**
     * Converts the Firestore Timestamp to a java.util.Date.
     */
    private Date parseUpdateTimestamp(DocumentSnapshot documentSnapshot) throws Exception
    {
        Timestamp timestamp = (Timestamp) getFieldValue(documentSnapshot, "updateTimestamp");
        if(timestamp == null) throw new Exception("updateTimestamp invalid.");
        return timestamp.toDate();
    }

    /**
     * Returns false at once, with no callback, when the listener or the query is null. Otherwise
     * it starts the query and returns true, and the outcome arrives later through exactly one
     * listener call from the completion callback.
     */
    private boolean runQuery(Query query)
    {
        if(listener == null)
        {
            Logger2.error(TAG,"_listener is null");
            return false;
        }
        if(query == null)
        {
            Logger2.error(TAG,"query is null");
            return false;
        }
        query
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                {

                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                    {
                        // onSuccess is reached only for a successful task with at least one
                        // document. A failed task and a successful one with no documents both fall
                        // through to onFailure.
                        if(task.isSuccessful())
                        {
                            List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                            if(documentSnapshots != null && documentSnapshots.size()>0)
                            {
                                List<TuningData> extensionTuningData = new ArrayList<>();
                                for(DocumentSnapshot documentSnapshot: documentSnapshots)
                                {
                                    // Each field is parsed in its own try block, so a bad document
                                    // logs every missing or malformed field instead of stopping at
                                    // the first. isValidData records whether any of them failed.
                                    TuningData extensionTuningData_ = new TuningData();
                                    Boolean isValidData = true;
                                    // 設定したデータが（必須項目が存在している）有効なデータか判断する
                                    try
                                    {
                                        extensionTuningData_.setDescription(parseFormatVersion(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setPresetType(parseTuningDataType(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setSupportedProcessors(parseSupportedProcessors(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setBrandName(parseBrandName(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setBrandNameModifiable(parseBrandNameModifiable(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setCarModelName(parseCarModelName(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setCarModelNameModifiable(parseCarModelNameModifiable(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setDisableAreas(parseDisableAreas(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setEnableAreas(parseEnableAreas(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setModelYear(parseModelYear(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setHandlePosition(parseHandlePosition(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setHandlePositionChangeable(parseHandlePositionChangeable(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        // parseBankList also rejects an empty bank array, so a
                                        // record must carry at least one bank.
                                        extensionTuningData_.setBanks(parseBankList(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setSortOrder(parseSortOrder(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setUpdateTimestamp(parseUpdateTimestamp(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setAccessKey(parseAccessKey(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    try
                                    {
                                        extensionTuningData_.setDeleteFlag(parseDeleteFlag(documentSnapshot));
                                    }
                                    catch (Exception exception)
                                    {
                                        Logger2.error(TAG,"[" + documentSnapshot.getId() + "] " + exception.getMessage());
                                        isValidData = false;
                                    }
                                    // A document with any failed field is dropped, and the values
                                    // its successful setters stored are discarded with the
                                    // instance.
                                    if(isValidData)
                                    {
                                        // 問題なければリストに追加
                                        extensionTuningData.add(extensionTuningData_);
                                    }
                                }
                                // The list keeps the order of the query results. It may be empty
                                // when every document was dropped.
                                listener.onSuccess(extensionTuningData);
                                return;
                            }
                        }
                        // One log line covers both a failed query and an empty result.
                        Logger2.error(TAG, "ExtensionTuningData invalid.");
                        listener.onFailure();
                    }
                });
        return true;
    }

    /**
     * Builds, but does not run, a query on the tuningData collection limited to documents whose
     * accessKey equals accessKeyValue.
     */
    public Query createQuery()
    {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        return firebaseFirestore.collection(collectionName).whereEqualTo(accessKeyField, accessKeyValue);
    }

    /**
     * Thin entry point to runQuery, with the same return rules.
     */
    public boolean fetch(Query query)
    {
        return runQuery(query);
    }

    /**
     * Looks the map up by the SIM country code first, then by the "default" key. When neither
     * exists, it logs and returns "". For example, a map holding only "default" → "Bank A" returns
     * "Bank A" whatever the SIM code is.
     */
    public static String getLocalizedString(@NonNull Map<String,String> strings, @NonNull Context context)
    {
        final String simCountryCode = CountryCodeHelper.getSimCountryCode(context);
        final String defaultKey = "default";
        String retString = strings.get(simCountryCode);
        if (retString != null)
        {
            return retString;
        }
        else
        {
            // 地域が対応する文字列が存在しない場合はデフォルトの文字列を返す
            retString = strings.get(defaultKey);
            if (retString != null)
            {
                return retString;
            }
            else
            {
                Logger2.error(TAG, "could not get the default string");
                return "";
            }
        }
    }

    /**
     * Requires a non-empty bank array. Each element becomes an ExtensionBank: a missing bankData
     * turns into "", and a missing bankName leaves an empty name map. Elements keep their array
     * order, which is the order buildDisplayItems later produces Banks in.
     */
    private ArrayList<ExtensionBank> parseBankList(DocumentSnapshot documentSnapshot) throws Exception
    {
        ArrayList<Map<String,Object>> bankListRaw = (ArrayList<Map<String,Object>>)getFieldValue(documentSnapshot, "bank");
        if(bankListRaw != null && bankListRaw.size()>0)
        {
            ArrayList<ExtensionBank> bankList = new ArrayList<>();
            for(Map<String,Object> bankRaw : bankListRaw)
            {
                ExtensionBank bank = new ExtensionBank();
                bank.setBankData((String)bankRaw.get("bankData"));
                bank.setBankName((Map<String,String>)bankRaw.get("bankName"));
                bankList.add(bank);
            }
            return bankList;
        }
        throw new Exception("bankList invalid.");
    }

    /**
     * Keeps, in input order, the records that pass four checks run in sequence. A record must not
     * be deleted, its SIM code must not be in a non-empty disable list, and its SIM code must be
     * in a non-empty enable list. It also needs a readable SIM code whenever an enable list
     * exists. Empty lists impose no restriction.
     */
    @NonNull
    public static List<TuningData> filterByRegion(List<TuningData> extensionTuningData, Context context)
    {
        List<TuningData> filteredList = new ArrayList<>();
        String simCountryCode = CountryCodeHelper.getSimCountryCode(context);
        // A null SIM code never matches a list entry, so it cannot trigger the disable rule and
        // always fails a non-empty enable list.
        boolean isValidSimCountryCode = (simCountryCode != null);
        for (TuningData extensionTuningData_ : extensionTuningData)
        {
            // The flag cannot be null here, because setDeleteFlag maps null to the FALSE default.
            boolean deleteFlag = extensionTuningData_.getDeleteFlag();
            boolean isSetDisableArea = (extensionTuningData_.getDisableAreas().size() > 0);
            boolean isSetEnableArea = (extensionTuningData_.getEnableAreas().size() > 0);
            boolean isDisableArea = contains(extensionTuningData_.getDisableAreas(), simCountryCode);
            boolean isEnableArea = contains(extensionTuningData_.getEnableAreas(), simCountryCode);
            if(deleteFlag)
            {
                // 削除フラグのあるデータは除外
                continue;
            }
            // Example: a disable list ["XX"] with SIM code "XX" drops the record, while SIM code
            // "YY" lets it go on to the next checks.
            if(isSetDisableArea && isDisableArea && isValidSimCountryCode)
            {
                // 利用不可リストにSIMのカントリーコードが存在するものは除外
                continue;
            }
            // Example: an enable list ["XX"] with SIM code "XX" passes, but with "YY" or a null
            // code the record is skipped here.
            if(isSetEnableArea && !isEnableArea)
            {
                // 利用可能リストにSIMのカントリーコードが存在しないものは除外
                continue;
            }
            if(isSetEnableArea && !isValidSimCountryCode)
            {
                // 利用可能リストが指定されている場合SIMのカントリーコードが取得できないものは除外
                continue;
            }
            filteredList.add(extensionTuningData_);
        }
        return filteredList;
    }
    /**
     * Exact, case-sensitive match of string against each element. An empty list gives false.
     */
    private static boolean contains(ArrayList<String> strings, String string)
    {
        for(String str : strings)
        {
            if(str.equals(string))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Like formatVersion, an empty accessKey is rejected as well as a missing one.
     */
    private String parseAccessKey(DocumentSnapshot documentSnapshot) throws Exception
    {
        String accessKey = (String)getFieldValue(documentSnapshot, "accessKey");
        if(accessKey == null || accessKey.equals("")) throw new Exception("accessKey invalid.");
        return accessKey;
    }

    /**
     * Returns the named field from the document's data map, or null for a null snapshot or an
     * absent field. Each null result is logged here, then the calling parse helper throws and
     * runQuery logs again.
     */
    private Object getFieldValue(DocumentSnapshot documentSnapshot, String fieldName)
    {
        Object value = null;
        if(documentSnapshot != null)
        {
            value = documentSnapshot.getData().get(fieldName);
        }
        if(value == null) Logger2.error(TAG, "invalid. [fieldName : value] = [" + fieldName + " : " + value + "]");
        return value;
    }
 }
