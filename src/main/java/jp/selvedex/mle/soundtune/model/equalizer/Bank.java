/*
 * Bank holds one speaker tuning setup: its type, title, timestamps and sync flag, speaker layout,
 * foundation EQ, fader and balance, a crossover filter per channel, the speaker list, listening
 * position, source calibration, area lists and a password lock. It travels either as a Parcelable
 * or through Java serialization. writeToParcel and the Parcel constructor must handle fields in
 * exactly the same order, and readObject puts defaults into any later field that the stream leaves
 * null. copy() sends the bank through a Parcel to make a detached copy, and copyFrom and
 * toProcessorBank are built on it. Static helpers decide, from a car profile and the selected
 * processor, whether a bank can be adjusted or supports a model, and factories build default
 * standard or network banks.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog.DeqModel;
import jp.selvedex.mle.soundtune.model.InstallationType;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.crypto.ByteScrambler;

/**
 * Instances are mutable and not synchronized, and most getters hand out the live field objects, so
 * callers share state with the bank.
 */
public class Bank implements Parcelable, Serializable {
    private static final String logTag = "SoundTune[" + Bank.class.getSimpleName() + "]";

    private static final long serialVersionUID = 1196554595042173309L;

    /**
     * Each id is the int written to a Parcel for the type, and fromId turns it back into the
     * constant, so existing ids must stay stable.
     */
    public enum BankType {
        UNKNOWN(0),
        PROCESSOR(1),
        SAMPLE(2),
        CUSTOM(3),
        TUNING_PRESET(4),
        TUNING_PRESET_SHARED_DUPLICATED(5),
        THROUGH(6);

        private final int typeId;

        BankType(int id) {
            this.typeId = id;
        }

        public int getId() {
            return this.typeId;
        }

        /**
         * Only CUSTOM, TUNING_PRESET and TUNING_PRESET_SHARED_DUPLICATED come out as editable.
         */
        public boolean isUserEditable() {
            // プロセッサとサンプルファイルと UNKNOWN & THROUGH 以外はユーザがいじることができる。
            return ((UNKNOWN != this)
                    && (PROCESSOR != this)
                    && (SAMPLE != this)
                    && (THROUGH != this)
            );
        }

        // 車両チューニングプリセットかどうか
        public boolean isTuningPreset() {
            return ((TUNING_PRESET == this) || (TUNING_PRESET_SHARED_DUPLICATED == this));
        }

        /**
         * Searches values() in order. An id with no matching constant, such as 9, yields UNKNOWN
         * instead of throwing, so a parcel holding an unrecognised type id still produces a bank
         * of type UNKNOWN.
         */
        static public BankType fromId(int id) {
            for (BankType t : BankType.values()) {
                if (t.getId() == id) {
                    return t;
                }
            }
            return UNKNOWN;
        }

        /**
         * UNKNOWN shows its enum constant name, and both tuning preset kinds share one string
         * resource. The default branch is needed for definite assignment, though every current
         * constant has its own case.
         */
        @NonNull
        public String getDisplayName(@NonNull Context context) {
            String displayName;
            switch (this) {
                case UNKNOWN:
                    displayName = toString();
                    break;
                case PROCESSOR:
                    displayName = context.getString(R.string.bank_type_processor);
                    break;
                case SAMPLE:
                    displayName = context.getString(R.string.bank_type_sample);
                    break;
                case CUSTOM:
                    displayName = context.getString(R.string.bank_type_custom);
                    break;
                case TUNING_PRESET:
                case TUNING_PRESET_SHARED_DUPLICATED:
                    displayName = context.getString(R.string.bank_type_tuning_preset);
                    break;
                case THROUGH:
                    displayName = context.getString(R.string.bank_type_through);
                    break;
                default:
                    displayName = "";
            }
            return displayName;
        }
    }

    private BankType bankType = BankType.UNKNOWN;    // バンクタイプ

    private String title = "";    // タイトル

    // タイムスタンプ(-1で無効)
    private long timestamp = -1;

    // 同期日時(-1で無効)
    private long syncTime = -1;

    /**
     * Set from the factories and toProcessorBank, and copied only by copyBasicFrom, never by
     * copyFrom.
     */
    private boolean synced = false;

    private SpeakerLayout speakerLayout = SpeakerLayout.UNKNOWN;

    private FoundationPreset foundationEq = new FoundationPreset();

    private FaderBalance faderBalance = new FaderBalance();

    // T/A
    private boolean taEnabled = true;
    private boolean easySoundFitModeEnabled = false;
    private ProcessorMode easySoundFitMode = ProcessorMode.MODE_1;

    /**
     * Keyed by channel and written to a Parcel as a count followed by channel value and filter
     * pairs, so iteration order has no effect on the rebuilt map.
     */
    private HashMap<SpeakerChannel, CrossoverFilter> filters = new HashMap<>();

    private ArrayList<Speaker> speakers = new ArrayList<>();

    private SpeakerSelection listeningPosition = SpeakerSelection.FRONT_ALL;

    private SourceCalibration cancel = new SourceCalibration();

    private InstallationType speakerProductType = InstallationType.NONE;

    private String name = "";

    private String formatVersion = ""; // フォーマットバージョン

    private String dataVersion = ""; // データバージョン

    private String[] disableArea = new String[0]; // 禁止エリア

    private String[] enableArea = new String[0]; // 許可エリア

    /**
     * Boxed so that readObject can detect a missing value. lock and unlock auto-unbox it, so it
     * must not be left null.
     */
    private Boolean locked = false; // ロックドキュメント?

    /**
     * Starts at 32 bytes, the size of the padded buffer that lock builds. The Parcel constructor
     * reads into this preallocated array with readByteArray(byte[]), which throws if the written
     * array has a different length.
     */
    private byte[] encryptedPassword = new byte[32]; // Encoded password

    /**
     * defaultReadObject must run first so the stream's values are in place. The checks that follow
     * then swap each field still null for the same default its initializer gives.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        System.out.println("readObject: " + this);
        in.defaultReadObject();

        if (speakerProductType == null) {
            speakerProductType = InstallationType.NONE;
        }

        if (name == null) {
            name = "";
        }

        if (formatVersion == null) {
            formatVersion = "";
        }

        if (dataVersion == null) {
            dataVersion = "";
        }

        if (disableArea == null) {
            disableArea = new String[0];
        }

        if (enableArea == null) {
            enableArea = new String[0];
        }

        if (locked == null) {
            locked = false;
        }

        if (encryptedPassword == null) {
            encryptedPassword = new byte[32];
        }
    }

    /**
     * Field initializers give an UNKNOWN, unsynced bank with an empty title, -1 timestamps, an
     * unlocked state and an empty speaker list and filter map.
     */
    public Bank() {

    }

    public BankType getBankType() {
        return this.bankType;
    }

    public String getTitle() {
        return this.title;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isSynced() {
        return synced;
    }

    public SpeakerLayout getSpeakerLayout() {
        return speakerLayout;
    }

    public FoundationPreset getFoundationEq() {
        return foundationEq;
    }

    public FaderBalance getFaderBalance() {
        return faderBalance;
    }

    public boolean isTaEnabled() {
        return taEnabled;
    }

    public boolean isEasySoundFitModeEnabled() {
        return easySoundFitModeEnabled;
    }

    public ProcessorMode getEasySoundFitMode() {
        return easySoundFitMode;
    }

    /**
     * Returns the live map, so callers that change it change this bank. Use copy() for a detached
     * instance.
     */
    public HashMap<SpeakerChannel, CrossoverFilter> getFilters() {
        return filters;
    }

    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }

    public SpeakerSelection getListeningPosition() {
        return listeningPosition;
    }

    public SourceCalibration getCancel() {
        return this.cancel;
    }

    public InstallationType getSpeakerProductType() { return this.speakerProductType; }

    public String getName() { return this.name; }

    public String getFormatVersion() { return this.formatVersion; }

    public String getDataVersion() { return this.dataVersion; }

    public Boolean getLocked() { return this.locked; }

    public long getSyncTime() {
        return this.syncTime;
    }

    /**
     * Delegates to the bank type, so editability follows bankType alone and ignores locked.
     */
    public boolean isEditable() {
        return this.bankType.isUserEditable();
    }

    @NonNull
    public byte[] getEncryptedPassword() { return this.encryptedPassword; }

    @NonNull
    public String[] getDisableArea() { return this.disableArea; }

    @NonNull
    public String[] getEnableArea() { return this.enableArea; }

    // Parcel を経由してコピーを作成する。
    @NonNull
    public Bank copy() {
        final Parcel parcel = Parcel.obtain();
        Bank copyBank;
        try {
            parcel.writeParcelable(this, 0);
            parcel.setDataPosition(0);
            // API 33 and later have the typed readParcelable overload, and older releases fall
            // back to the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                copyBank = parcel.readParcelable(getClass().getClassLoader(), getClass());
            } else {
                copyBank = parcel.readParcelable(getClass().getClassLoader());
            }
        } finally {
            parcel.recycle();
        }
        return copyBank;
    }

    /**
     * Stores wall-clock milliseconds since the epoch, replacing the -1 "invalid" marker.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public void setBankType(BankType type) {
        this.bankType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setSpeakerLayout(SpeakerLayout speakerLayout) {
        this.speakerLayout = speakerLayout;
    }

    public void setFoundationEq(FoundationPreset foundationEq) {
        this.foundationEq = foundationEq;
    }

    public void setFaderBalance(FaderBalance faderBalance) {
        this.faderBalance = faderBalance;
    }

    public void setTaEnabled(boolean taEnabled) {
        this.taEnabled = taEnabled;
    }

    public void setEasySoundFitModeEnabled(boolean easySoundFitModeEnabled) {
        this.easySoundFitModeEnabled = easySoundFitModeEnabled;
    }

    public void setEasySoundFitMode(ProcessorMode easySoundFitMode) {
        this.easySoundFitMode = easySoundFitMode;
    }

    public void setFilters(HashMap<SpeakerChannel, CrossoverFilter> filters) {
        this.filters = filters;
    }

    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    public void setListeningPosition(SpeakerSelection listeningPosition) {
        this.listeningPosition = listeningPosition;
    }

    public void setCancel(SourceCalibration cancel) {
        this.cancel = cancel;
    }

    public void setSpeakerProductType(InstallationType speakerProductType) { this.speakerProductType = speakerProductType; }

    public void setName(String name) { this.name = name; }

    public void setFormatVersion(String formatVersion) { this.formatVersion = formatVersion; }

    public void setDataVersion(String dataVersion) { this.dataVersion = dataVersion; }

    public void setDisableArea(@NonNull String[] disableArea) { this.disableArea = disableArea; }

    public void setEnableArea(@NonNull String[] enableArea) { this.enableArea = enableArea; }

    public void setLocked(Boolean locked) { this.locked = locked; }

    public void setEncryptedPassword(@NonNull byte[] encryptedPassword) { this.encryptedPassword = encryptedPassword; }

    /**
     * Returns false and leaves the stored password alone if the bank is already locked. The
     * password is encoded as UTF-8 and capped at 32 bytes, then zero-padded to 32, scrambled with
     * a fixed key and stored before locked is set. For example, "abc" gives 3 bytes followed by 29
     * zeros.
     */
    public boolean lock(String password) {
        if (locked) {
            return false;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(32);
        byte[] passwordKey = password.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters: eleven 3-byte UTF-8 characters make 33 bytes and
        // are refused, with locked left false.
        if (passwordKey.length > 32) {
            return false;
        }
        // ByteBuffer.allocate zero-fills the buffer, so the padding is always the same. unlock
        // depends on rebuilding the identical 32 bytes.
        byteBuffer.put(passwordKey);
        byte[] encryptedPasswordKey = ByteScrambler.encode(byteBuffer.array(), 0xfecc3e79);
        encryptedPassword = encryptedPasswordKey;

        locked = true;
        return true;
    }

    /**
     * Rebuilds the padded, scrambled form of the given password exactly as lock does and compares
     * it byte for byte with the stored array. A wrong or over-long password, or a bank that is not
     * locked, returns false and changes nothing.
     */
    public boolean unlock(String password) {
        if (!locked) {
            return false;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(32);
        byte[] passwordKey = password.getBytes(StandardCharsets.UTF_8);
        if (passwordKey.length > 32) {
            return false;
        }
        byteBuffer.put(passwordKey);
        byte[] encryptedPasswordKey = ByteScrambler.encode(byteBuffer.array(), 0xfecc3e79);

        if (Arrays.equals(encryptedPassword, encryptedPasswordKey)) {
            locked = false;
            // Zeroes the stored array in place, so it keeps its 32-byte length for the Parcel
            // format.
            Arrays.fill(encryptedPassword, (byte)0);
            return true;
        }

        return false;
    }

    // BankType、タイトル、タイムスタンプ、同期情報はコピーしない。
    public void copyFrom(@NonNull Bank bank) {
        // 可変オブジェクトは Parcel 経由の複製から取り込み、コピー元と共有しない。
        final Bank src = bank.copy();
        speakerLayout = bank.getSpeakerLayout();
        foundationEq = src.getFoundationEq();
        faderBalance = src.getFaderBalance();
        taEnabled = bank.isTaEnabled();
        easySoundFitModeEnabled = bank.isEasySoundFitModeEnabled();
        easySoundFitMode = bank.getEasySoundFitMode();
        filters = src.getFilters();
        speakers = src.getSpeakers();
        listeningPosition = bank.getListeningPosition();
        cancel = src.getCancel();
        speakerProductType = bank.getSpeakerProductType();
        name = bank.getName();
        formatVersion = bank.getFormatVersion();
        dataVersion = bank.getDataVersion();
        disableArea = src.getDisableArea();
        enableArea = src.getEnableArea();
        locked = bank.getLocked();
        // Cloned from bank and not taken from src, so this bank gets its own array as well.
        encryptedPassword = bank.getEncryptedPassword().clone();
    }

    /**
     * Takes the five fields that copyFrom skips and then delegates to it, so afterwards every
     * field matches bank.
     */
    public void copyBasicFrom(@NonNull Bank bank) {
        bankType = bank.getBankType();
        title = bank.getTitle();
        timestamp = bank.getTimestamp();
        syncTime = bank.getSyncTime();
        synced = bank.isSynced();
        copyFrom(bank);
    }

    /**
     * Swaps FRONT_LEFT and FRONT_RIGHT and leaves every other position unchanged, then asks each
     * speaker to mirror itself in place. Two calls bring the listening position back to where it
     * started.
     */
    public void mirror() {
        // L/R
        switch (listeningPosition) {
            case FRONT_LEFT: {
                listeningPosition = SpeakerSelection.FRONT_RIGHT;
                break;
            }
            case FRONT_RIGHT: {
                listeningPosition = SpeakerSelection.FRONT_LEFT;
                break;
            }
            default: {
                break;
            }
        }

        // Speakers
        for (int i = 0; i < speakers.size(); ++i) {
            speakers.get(i).mirror();
        }
    }

    /**
     * Both car and bank are required. A PROCESSOR bank takes its model set from the selected
     * processor and returns false when none is selected, while every other bank type uses the
     * car's set. Returns true only if that set exists and contains model.
     */
    static public boolean supportsModel(@Nullable CarProfile car, @Nullable Bank bank, @Nullable SoundProcessor selectedProcessor, @NonNull DeqModel model) {
        // 選択中車両/バンクが未設定の場合は何もできない。
        if ((car == null) || (bank == null)) {
            return false;
        }

        HashSet<DeqModel> supportedModels = null;
        if (bank.getBankType() == BankType.PROCESSOR) {
            // プロセッサバンク
            // プロセッサバンクはプロセッサを選択していないと判断ができない。
            if (selectedProcessor != null) {
                supportedModels = selectedProcessor.getSupportedProcessors();
            }
        } else {
            // バンク
            supportedModels = car.getSupportedProcessors();
        }
        boolean ret = false;
        if (supportedModels != null) {
            ret = supportedModels.contains(model);
        }
        Logger2.debug(logTag, "supportsModel returns:" + ret);
        return ret;
    }

    /**
     * バンクの編集項目を調整できるかを確認する
     *
     * @param car プロファイルが設定された車両情報
     * @param bank バンク情報
     * @param selectedProcessor 選択中プロセッサ
     * @return 調整可能ならtrue
     */
    static public boolean isAdjustableWith(@Nullable CarProfile car, @Nullable Bank bank, @Nullable SoundProcessor selectedProcessor) {
        // car is only null-checked. Every other decision is made by isAdjustable.
        if (null == car) {
            return false;
        }
        return isAdjustable(bank, selectedProcessor);
    }

    /**
     * Tuning presets are always adjustable. A PROCESSOR bank is judged by the bank source type of
     * the selected processor: THROUGH or a tuning preset type gives true. A PROCESSOR bank whose
     * processor reports CUSTOM gives false, as does a PROCESSOR bank with no processor. Every
     * other type, CUSTOM included, gives false even though CUSTOM is user-editable.
     */
    static public boolean isAdjustable(@Nullable Bank bank, @Nullable SoundProcessor selectedProcessor) {
        if (null == bank) {
            return false;
        }

        BankType bankType = bank.getBankType();

        // 本体のチューニングプリセットは調整可能対象。
        if (bankType.isTuningPreset()) {
            return true;
        }

        // プロセッサバンクの場合は選択プロセッサ参照で判断する。
        if ((BankType.PROCESSOR == bankType) && (selectedProcessor != null)) {
            bankType = selectedProcessor.getBankSourceType();

            // 選択プロセッサのバンクがスルーの場合は調整可能とする。
            if (BankType.THROUGH == bankType) {
                return true;
            }

            return bankType.isTuningPreset();
        }

        return false;
    }

    @SuppressLint("ParcelClassLoader")
    protected Bank(Parcel in) {
        bankType = BankType.fromId(in.readInt());
        title = in.readString();
        timestamp = in.readLong();
        syncTime = in.readLong();
        // Matches writeValue on the boxed boolean, and the cast unboxes the value read back.
        synced = (boolean) in.readValue(null);
        speakerLayout = SpeakerLayout.fromValue(in.readInt());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            foundationEq = in.readParcelable(FoundationPreset.class.getClassLoader(), FoundationPreset.class);
            faderBalance = in.readParcelable(FaderBalance.class.getClassLoader(), FaderBalance.class);
        } else {
            foundationEq = in.readParcelable(FoundationPreset.class.getClassLoader());
            faderBalance = in.readParcelable(FaderBalance.class.getClassLoader());
        }
        taEnabled = (boolean) in.readValue(null);
        easySoundFitModeEnabled = (boolean) in.readValue(null);
        easySoundFitMode = ProcessorMode.fromValue(in.readInt());

        // Rebuilds the filter map from the count written first. Entries are added to the map
        // created by the field initializer, which already exists when this constructor body runs.
        int filterSize = in.readInt();
        for (int i = 0; i < filterSize; ++i) {
            final SpeakerChannel ch = SpeakerChannel.fromValue(in.readInt());
            final CrossoverFilter crossoverFilter;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                crossoverFilter = in.readParcelable(CrossoverFilter.class.getClassLoader(), CrossoverFilter.class);
            } else {
                crossoverFilter = in.readParcelable(CrossoverFilter.class.getClassLoader());
            }
            filters.put(ch, crossoverFilter);
        }

        // Pairs with writeTypedList, so each element is built by Speaker.CREATOR.
        speakers = in.createTypedArrayList(Speaker.CREATOR);
        listeningPosition= SpeakerSelection.fromCode(in.readInt());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cancel = in.readParcelable(SourceCalibration.class.getClassLoader(), SourceCalibration.class);
        } else {
            cancel = in.readParcelable(SourceCalibration.class.getClassLoader());
        }
        speakerProductType = InstallationType.fromValue(in.readInt());
        name = in.readString();

        formatVersion = in.readString();
        dataVersion = in.readString();
        disableArea = in.createStringArray();
        enableArea = in.createStringArray();
        // Kept boxed because writeValue wrote the Boolean field.
        locked = (Boolean) in.readValue(null);
        in.readByteArray(encryptedPassword);
    }

    public static final Creator<Bank> CREATOR = new Creator<Bank>() {
        @Override
        public Bank createFromParcel(Parcel in) {
            return new Bank(in);
        }

        @Override
        public Bank[] newArray(int size) {
            return new Bank[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bankType.getId());
        dest.writeString(title);
        dest.writeLong(timestamp);
        dest.writeLong(syncTime);
        dest.writeValue(synced);
        dest.writeInt(speakerLayout.getValue());
        dest.writeParcelable(foundationEq, flags);
        dest.writeParcelable(faderBalance, flags);
        dest.writeValue(taEnabled);
        dest.writeValue(easySoundFitModeEnabled);
        dest.writeInt(easySoundFitMode.getValue());

        int filterSize = filters.size();
        dest.writeInt(filterSize);
        for (Map.Entry<SpeakerChannel, CrossoverFilter> filter : filters.entrySet()) {
            dest.writeInt(filter.getKey().getValue());
            dest.writeParcelable(filter.getValue(), flags);
        }

        dest.writeTypedList(speakers);
        dest.writeInt(listeningPosition.getCode());
        dest.writeParcelable(cancel, flags);
        dest.writeInt(speakerProductType.getValue());
        dest.writeString(name);

        dest.writeString(formatVersion);
        dest.writeString(dataVersion);
        dest.writeStringArray(disableArea);
        dest.writeStringArray(enableArea);
        dest.writeValue(locked);
        dest.writeByteArray(encryptedPassword);
    }

    @Override
    public String toString() {
        // Nested toString calls run inside the try, and any exception they throw is added to the
        // text instead of escaping, so the dump still ends with its end marker.
        StringBuilder builder = new StringBuilder(100);
        builder.append("\n");
        builder.append("---- Dump Bank info Begin----\n");
        try {
            builder.append("Title: ");
            builder.append(title);
            builder.append("\n");

            builder.append("Type: ");
            builder.append(bankType);
            builder.append("\n");

            builder.append("TimeStamp: ");
            builder.append(timestamp);
            builder.append("\n");

            builder.append("Synced: ");
            builder.append(synced);
            builder.append("\n");

            builder.append("SpeakerLayout: ");
            builder.append(speakerLayout);
            builder.append("\n");

            builder.append("[TA] TaEnabled: ");
            builder.append(taEnabled);
            builder.append("\n");

            builder.append("[TA] EasySoundFitModeEnabled: ");
            builder.append(easySoundFitModeEnabled);
            builder.append("\n");

            builder.append("[TA] EasySoundFitMode: ");
            builder.append(easySoundFitMode);
            builder.append("\n");

            builder.append("ListeningPosition: ");
            builder.append(listeningPosition);
            builder.append("\n");

            builder.append("FaderBalance: ");
            builder.append(faderBalance);
            builder.append("\n");

            builder.append("Filters: ");
            builder.append(filters);
            builder.append("\n");

            builder.append("Speakers: ");
            builder.append(speakers);
            builder.append("\n");

            builder.append("FoundationEQ: ");
            builder.append(foundationEq);
            builder.append("\n");

            builder.append("Cancel: ");
            builder.append(cancel);
            builder.append("\n");

            builder.append("SpeakerProuductType: ");
            builder.append(speakerProductType);
            builder.append("\n");

            builder.append("FormatVersion: ");
            builder.append(formatVersion);
            builder.append("\n");

            builder.append("DataVersion: ");
            builder.append(dataVersion);
            builder.append("\n");

            builder.append("DisableArea: ");
            builder.append(disableArea);
            builder.append("\n");

            builder.append("EnableArea: ");
            builder.append(enableArea);
            builder.append("\n");

            builder.append("IsLocked: ");
            builder.append(locked);
            builder.append("\n");

            builder.append("EncryptedPassword: ");
            builder.append(encryptedPassword);
            builder.append("\n");

        } catch (Exception e) {
            builder.append(e.toString());
        }
        builder.append("---- Dump Bank info End----\n");
        return builder.toString();
    }

    /**
     * バンク表示名の取得
     *
     * @param context コンテキスト
     * @return 表示名
     */
    public String getDisplayName(@NonNull Context context) {
        String displayName;

        BankType type = this.getBankType();
        if (type.isTuningPreset()) {
            // プリセットバンクに紐づく設定本体タイプに応じたデフォルトバンク名を表示
            Resources res = context.getResources();
            switch (this.getSpeakerProductType()) {
                case GENERAL:
                    displayName = res.getString(R.string.car_tuning_preset_default_bank_name_general_speaker);
                    break;
                case CARROZZERIA:
                    displayName = res.getString(R.string.car_tuning_preset_default_bank_name_carrozzeria_speaker);
                    break;
                case NONE:
                    displayName = this.getTitle();
                    break;
                default:
                    displayName = "";
                    break;
            }
        } else {
            switch (type) {
                case PROCESSOR:
                    displayName = context.getString(R.string.asp_device_default_name);
                    break;
                case THROUGH:
                    displayName = context.getString(R.string.car_tuning_preset_default_bank_name_through);
                    break;
                default:
                    displayName = this.getTitle();
                    break;
            }
        }

        return displayName;
    }

    // ================================================================================
    // Factory methods

    public static Bank createInitialBank(Context context, SpeakerGroup mode, BankType type) {
        Bank bank;
        switch (mode) {
            case STANDARD: {
                bank = createStandardBank(context, type);
                break;
            }
            case NETWORK: {
                bank = createNetworkBank(context, type);
                break;
            }
            default: {
                Logger2.error(logTag, "createInitialBank mode error.");
                bank = new Bank();
                break;
            }
        }
        return bank;
    }

    @NonNull
    public Bank toProcessorBank(@Nullable SoundProcessor selectedProcessor) {
        Bank processorBank = this.copy();

        processorBank.setBankType(BankType.PROCESSOR);
        processorBank.setSynced(true);
        if (selectedProcessor != null) {
            processorBank.setTitle(selectedProcessor.getModelName());
        }

        return processorBank;
    }

    /**
     * Each type sets its own title, and a null context only logs an error and leaves the title
     * empty. Tuning preset types match no case and keep the empty default title. THROUGH also sets
     * the product type to NONE.
     */
    private static Bank createStandardBank(Context context, BankType type) {
        Bank bank = new Bank();

        bank.setBankType(type);
        switch (type) {
            case UNKNOWN: {
                bank.setTitle("");
                break;
            }
            case PROCESSOR: {
                if (context == null) {
                    Logger2.error(logTag, "_createInitialBankNetwork context not exists.");
                } else {
                    bank.setTitle(context.getString(R.string.asp_device_default_name));
                }
                break;
            }
            case SAMPLE: {
                if (context == null) {
                    Logger2.error(logTag, "_createInitialBankStandard context not exists.");
                } else {
                    bank.setTitle(context.getString(R.string.sample));
                }
                break;
            }
            case CUSTOM: {
                bank.setTitle("");
                break;
            }
            case THROUGH: {
                if (context == null) {
                    Logger2.error(logTag, "_createInitialBankStandard context not exists.");
                } else {
                    bank.setTitle(context.getString(R.string.car_tuning_preset_default_bank_name_through));
                }
                bank.setSpeakerProductType(InstallationType.NONE);
                break;
            }
        }

        bank.setSynced(false);

        bank.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_RL_RR_SW);

        bank.setTaEnabled(true);

        // Both branches leave the mode disabled. THROUGH stores OFF as the mode value and every
        // other type stores MODE_1.
        if (type == BankType.THROUGH) {
            // スルーバンクでは EasySoundFit モードを OFF にする
            bank.setEasySoundFitModeEnabled(false);
            bank.setEasySoundFitMode(ProcessorMode.OFF);
        } else {
            bank.setEasySoundFitModeEnabled(false);
            bank.setEasySoundFitMode(ProcessorMode.MODE_1);
        }

        // -1 marks the timestamp as not yet valid, and updateTimestamp replaces it.
        bank.setTimestamp(-1);

        bank.setFoundationEq(new FoundationPreset());

        {
            FaderBalance faderBalance = new FaderBalance();
            faderBalance.setFader(0);
            faderBalance.setBalance(0);
            bank.setFaderBalance(faderBalance);
        }

        {
            // The filters, the speaker list and the layout set above are all built for the
            // STANDARD group and must agree with each other.
            bank.setFilters(CrossoverFilter.buildAll(SpeakerGroup.STANDARD));
        }

        bank.setSpeakers(Speaker.createSpeakerList(SpeakerGroup.STANDARD));

        // Starts with every listening position off, unlike the FRONT_ALL field default.
        bank.setListeningPosition(SpeakerSelection.ALL_OFF);

        return bank;
    }

    /**
     * Works like createStandardBank but uses the NETWORK layout, filters and speakers. THROUGH is
     * not handled here: it only logs an error and keeps an empty title and the default product
     * type. easySoundFitModeEnabled is not set and keeps the field default, false.
     */
    private static Bank createNetworkBank(Context context, BankType type) {
        Bank bank = new Bank();

        bank.setBankType(type);
        switch (type) {
            case UNKNOWN: {
                bank.setTitle("");
                break;
            }
            case PROCESSOR: {
                if (context == null) {
                    Logger2.error(logTag, "_createInitialBankNetwork context not exists.");
                } else {
                    bank.setTitle(context.getString(R.string.asp_device_default_name));
                }
                break;
            }
            case SAMPLE: {
                if (context == null) {
                    Logger2.error(logTag, "_createInitialBankNetwork context not exists.");
                } else {
                    bank.setTitle(context.getString(R.string.sample));
                }
                break;
            }
            case CUSTOM: {
                bank.setTitle("");
                break;
            }
            case THROUGH: {
                Logger2.error(logTag, "_createInitialBankNetwork through type is not supported.");
                break;
            }
        }

        bank.setSynced(false);

        bank.setSpeakerLayout(SpeakerLayout.NETWORK_HL_HR_ML_MR_SW);

        bank.setTaEnabled(true);

        // Stores MODE_1 for every type, THROUGH included, unlike the standard factory.
        bank.setEasySoundFitMode(ProcessorMode.MODE_1);

        bank.setTimestamp(-1);

        bank.setFoundationEq(new FoundationPreset());

        {
            FaderBalance faderBalance = new FaderBalance();
            faderBalance.setFader(0);
            faderBalance.setBalance(0);
            bank.setFaderBalance(faderBalance);
        }

        {
            // Filters and speakers built for the NETWORK group, matching NETWORK_HL_HR_ML_MR_SW
            // set above.
            bank.setFilters(CrossoverFilter.buildAll(SpeakerGroup.NETWORK));
        }

        bank.setSpeakers(Speaker.createSpeakerList(SpeakerGroup.NETWORK));

        bank.setListeningPosition(SpeakerSelection.ALL_OFF);

        return bank;
    }
}
