/*
 * Holds one sound processor's identity (user name, model name, serial number, firmware version),
 * its speaker group, user log, bank source type and set of supported processor models, and carries
 * them between components through an Android Parcel or Java serialization. The model checks
 * isMark2, isForMazdaModel and getManufacturer each turn the current modelName into a DeqModel
 * with DeqModel.fromLabel on every call and then ask DeqModelCatalog, so their answers follow any
 * later setModelName. isForMazdaType checks that model against a CarProfile's supported set.
 * writeToParcel and the Parcel constructor must keep one shared field order.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqMark;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.TuningStandard;
import jp.selvedex.mle.soundtune.model.Manufacturer;

import static jp.selvedex.mle.soundtune.model.DeqModelCatalog.getMarkType;
import static jp.selvedex.mle.soundtune.model.DeqModelCatalog.getTuningStandard;

/**
 * Sound Processorに関する情報
 */
public class SoundProcessor implements Parcelable, Serializable {
    /**
     * Fixes the stream class identity; changing it makes streams written with the old value fail
     * to load with InvalidClassException.
     */
    private static final long serialVersionUID = -2161218133943396775L;

    // Sound Processorのユーザー名称
    private String name = "";

    // Sound Processorのモデル名称
    private String modelName = "";

    // Sound Processorのシリアル番号
    private String serialNumber = "";

    // Sound Processorのファームウェアバージョン
    private String firmwareVersion = "";

    // スピーカーモード
    private SpeakerGroup speakerMode = SpeakerGroup.UNKNOWN;

    // ユーザーログ
    private UserLog userLog = new UserLog();

    // バンクソースの種類
    private Bank.BankType bankSourceType = Bank.BankType.UNKNOWN;

    // 対応しているSound Processorの集合
    private HashSet<DeqModel> supportedProcessors = new HashSet<>();

    public SoundProcessor() {
    }

    /**
     * Java deserialization of a Serializable class does not run this class's field initializers,
     * so a field with no value in the stream is left null. The checks below put back the
     * initializer defaults for two of those fields; name, modelName, serialNumber,
     * firmwareVersion, speakerMode and userLog are not restored here.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        System.out.println("readObject: " + this.toString());

        stream.defaultReadObject();

        // 復元後に null のフィールドを初期値にする
        if (bankSourceType == null) {
            bankSourceType = Bank.BankType.UNKNOWN;
        }
        if (supportedProcessors == null) {
            supportedProcessors = new HashSet<>();
        }
    }

    /**
     * Sound Processorのユーザー名称を設定する.
     *
     * @param name ユーザー名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sound Processorのモデル名称を設定する.
     *
     * @param modelName モデル名称
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Sound Processorのシリアル番号を設定する.
     *
     * @param serialNumber シリアル番号
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sound Processorのファームウェアバージョンを設定する.
     *
     * @param firmwareVersion ファームウェアバージョン
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * スピーカーモードを取得する
     *
     * @return スピーカーモード
     */
    public SpeakerGroup getSpeakerMode() {
        return speakerMode;
    }

    /**
     * ユーザーログデータを取得する
     *
     * @return ユーザーログデータ
     */
    public UserLog getUserLog() {
        return userLog;
    }

    /**
     * バンクソースの種類を取得する
     *
     * @return バンクの種類
     */
    public Bank.BankType getBankSourceType() {
        return bankSourceType;
    }

    /**
     * 対応しているSound Processorの集合を取得する.
     *
     * @return 対応しているSound Processorの集合
     */
    public HashSet<DeqModel> getSupportedProcessors() {
        return supportedProcessors;
    }

    /**
     * Mark2タイプかどうかを判定する.
     *
     * @return Mark2タイプの場合は true
     */
    public boolean isMark2() {
        // Derives the model from modelName on each call, so the answer changes if setModelName is
        // called later.
        return DeqMark.MARK_2 == getMarkType(DeqModel.fromLabel(getModelName()));
    }

    /**
     * Mazda型式かどうかを判定する.
     *
     * @return Mazda型式の場合は true
     */
    public boolean isForMazdaModel() {
        return TuningStandard.FOR_MAZDA == getTuningStandard(DeqModel.fromLabel(getModelName()));
    }

    /**
     * 機種の車両メーカーを返す.
     *
     * @return 車両メーカー (車種固有でない機種、または不明な機種は NONE)
     */
    public Manufacturer getManufacturer() {
        // findModelInfo can return null, and then manufacturer is null too.
        DeqModelCatalog.ModelInfo info = DeqModelCatalog.findModelInfo(DeqModel.fromLabel(getModelName()));
        Object manufacturer = info != null ? info.get(DeqModelCatalog.carManufacturerKey) : null;
        // The instanceof test fails both for null and for a stored value that is not a
        // Manufacturer, so either case gives NONE.
        return manufacturer instanceof Manufacturer ? (Manufacturer) manufacturer : Manufacturer.NONE;
    }

    @Override
    public String toString() {
        // Because Exception is caught, a failing getter still yields the lines built so far
        // followed by the exception text; for example, a null userLog makes
        // getUserLog().toString() throw.
        final StringBuilder sb = new StringBuilder(100);

        try {
            sb.append("SoundProcessor{\n");
            sb.append("Name: ").append(getName()).append("\n");
            sb.append("Model Name: ").append(getModelName()).append("\n");
            sb.append("Serial Number: ").append(getSerialNumber()).append("\n");
            sb.append("FW Ver: ").append(getFirmwareVersion()).append("\n");
            sb.append("SpeakerMode: ").append(getSpeakerMode()).append("\n");
            sb.append("UserLog: ").append(getUserLog().toString()).append("\n");
            sb.append("Bank Source Type: ").append(getBankSourceType()).append("\n");
            sb.append("SupportedProcessors: ").append(getSupportedProcessors()).append("\n");
            sb.append("}\n");
        } catch (Exception e) {
            sb.append(e.toString());
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: four strings, speaker mode value, user log parcelable, bank type id, then
        // a count and that many model codes. The Parcel constructor reads in exactly this order,
        // so both must change together. speakerMode and bankSourceType must be non-null here
        // because their codes are read directly.
        dest.writeString(this.name);
        dest.writeString(this.modelName);
        dest.writeString(this.serialNumber);
        dest.writeString(this.firmwareVersion);
        dest.writeInt(this.speakerMode.getValue());
        dest.writeParcelable(this.userLog, flags);
        dest.writeInt(this.bankSourceType.getId());

        // The count comes first so the reader knows how many codes follow; a set of two models
        // writes 2 and then two codes. HashSet order is unspecified, so code order may differ
        // between writes, which does not matter because the reader adds them into a set.
        dest.writeInt(this.supportedProcessors.size());
        for (DeqModel model : this.supportedProcessors) {
            dest.writeInt(model.getCode());
        }
    }

    public String getName() {
        return name;
    }

    public String getModelName() {
        return modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setSpeakerMode(SpeakerGroup speakerMode) {
        this.speakerMode = speakerMode;
    }

    public void setUserLog(UserLog userLog) {
        this.userLog = userLog;
    }

    public void setBankSourceType(Bank.BankType bankSourceType) {
        this.bankSourceType = bankSourceType;
    }

    public void setSupportedProcessors(HashSet<DeqModel> supportedProcessors) {
        this.supportedProcessors = supportedProcessors;
    }

    /**
     * 自身のタイプが車種固有の場合、接続車種と一致しているかを判定する.
     *
     * @param car 接続車種
     * @return 車種固有のタイプでない場合と、接続車種と同じ場合は true
     */
    public boolean isForMazdaType(@Nullable CarProfile car) {
        // 接続車種が無い場合は判定しない
        if (null == car) {
            return true;
        }

        DeqModel deqModel = DeqModel.fromLabel(getModelName());
        Set<DeqModel> supportedDeqModels = car.getSupportedProcessors();

        // Overall result: true when car is null; a model with the Mazda tuning standard must be in
        // the car's set; any other model must be in the set unless the set is empty. Example: a
        // non-Mazda model against an empty set reaches the final return and gives true, while a
        // Mazda model against an empty set gives false here.
        if (isForMazdaDeqModel(deqModel)) {
            // 自身のMazdaタイプと接続車種のMazdaタイプが一致
            return supportedDeqModels.contains(deqModel);
        } else if (!supportedDeqModels.isEmpty()) {
            return supportedDeqModels.contains(deqModel);
        }

        return true;
    }

    /**
     * Reads fields in writeToParcel's order. supportedProcessors already holds the empty HashSet
     * from its initializer when this body runs, so the codes below are added into it.
     */
    protected SoundProcessor(Parcel in) {
        this.name = in.readString();
        this.modelName = in.readString();
        this.serialNumber = in.readString();
        this.firmwareVersion = in.readString();
        this.speakerMode = SpeakerGroup.fromValue(in.readInt());
        // From API level TIRAMISU the type-checked readParcelable overload is used; earlier levels
        // only offer the class-loader form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.userLog = in.readParcelable(UserLog.class.getClassLoader(), UserLog.class);
        } else {
            this.userLog = in.readParcelable(UserLog.class.getClassLoader());
        }
        this.bankSourceType = Bank.BankType.fromId(in.readInt());

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Each code is mapped back through DeqModel.fromCode; repeated codes collapse into one
            // set entry.
            DeqModel deqModel = DeqModel.fromCode(in.readInt());
            this.supportedProcessors.add(deqModel);
        }
    }

    /**
     * Parcelable requires this public static CREATOR. createFromParcel hands the Parcel to the
     * protected constructor, and newArray supplies typed arrays.
     */
    public static final Creator<SoundProcessor> CREATOR = new Creator<SoundProcessor>() {
        @Override
        public SoundProcessor createFromParcel(Parcel source) {
            return new SoundProcessor(source);
        }

        @Override
        public SoundProcessor[] newArray(int size) {
            return new SoundProcessor[size];
        }
    };

    /**
     * Mazdaタイプかどうかを判定する.
     *
     * @param model 判定する機種を示す.
     * @return Mazdaモデルの場合は true
     */
    private boolean isForMazdaDeqModel(DeqModel model) {
        // Takes the model as a parameter, unlike isForMazdaModel, so isForMazdaType can reuse the
        // DeqModel it has already derived.
        return TuningStandard.FOR_MAZDA == getTuningStandard(model);
    }
}
