/*
 * Holds one process-wide set of audio and connection settings, saves it to the default
 * SharedPreferences and reads it back. The settings are connection state, volume, source, sound
 * processor, car profiles with their banks, and more. Simple values are stored as ints and
 * booleans, and objects as Base64 text of Java serialization. init must run first: it sets the
 * weak context reference and builds the three shared banks. load then reads every key, and the
 * unloaded flag makes each setter's persist call a no-op until reading ends. Bank edits act on the
 * bank list of the selected car, after getBanks or getCurrentBank has put the shared processor
 * bank at position 0.
 */
package jp.selvedex.mle.soundtune.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.EventTimestamps;
import jp.selvedex.mle.soundtune.model.RepeatMode;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.Bank.BankType;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FcmData;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * Acts as a SharedPreferences change listener, so a registered instance reloads every field
 * whenever any key changes. In the shown code, registration happens only when reloadWithPreference
 * is passed true.
 */
final class ServicePrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = "SoundTune[" + ServicePrefManager.class.getSimpleName() + "]";


    /**
     * These defaults serve three purposes: initial field values, fallbacks in reloadWithPreference
     * when a key is absent, and the values that reset3 and applyDefaults write back.
     */
    private static final ConnectionType DEFAULT_CONNECTION_MODE = ConnectionType.UNKNOWN;
    private static final ActivationState DEFAULT_CONNECTION_STATUS = ActivationState.DEACTIVATED;
    private static final EngineState DEFAULT_DRIVING_STATE = EngineState.UNKNOWN;
    private static final SoundSwitch DEFAULT_MUTE_STATE = SoundSwitch.UNKNOWN;
    private static final SourceType DEFAULT_SOURCE_MODE = SourceType.UNKNOWN;
    private static final SourceType DEFAULT_LAST_SOURCE_MODE = DEFAULT_SOURCE_MODE;
    private static final BeatBlasterLevel DEFAULT_SUPER_TODORIKI_SOUND = BeatBlasterLevel.OFF;
    private static final RepeatMode DEFAULT_REPEAT_MODE = RepeatMode.OFF;


    /**
     * Used as the starting volume, as the value reset3 restores, and as the fallback when
     * KEY_ASP_MASTER_VOLUME is absent.
     */
    private static final int DEFAULT_MASTER_VOLUME = 28;

    // Created after the defaults above, so the fields that start from them are not left null.
    private static final ServicePrefManager INSTANCE = new ServicePrefManager();

    /**
     * Starts null and can stay null. decodeFcmData yields null for a missing or mismatched value,
     * and saveWithPreference writes this field only when it is non-null.
     */
    private FcmData fcmData;

    /**
     * Null until init runs. After the referenced context has been collected, get() returns null;
     * load and persist then return false, and setCurrentBankIndex logs instead of broadcasting.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * true ... 設定をロードしていない false ... ロード済み
     */
    public boolean unloaded = true;

    /**
     * Private, so INSTANCE is the only object; every caller shares its state through getInstance.
     */
    private ServicePrefManager() {}

    /**
     * SharedPreferences から設定を読み込む。
     */
    public synchronized boolean load() {
        // Dereferences contextRef directly, so init must have been called first.
        Context context = contextRef.get();
        if (context == null) return false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passes false, so the change listener is not registered by this path. While reading,
        // unloaded is still true, so each setter's persist returns early and nothing is written
        // back.
        boolean result = reloadWithPreference(preferences, false);

        // Cleared only here and only after a reading pass. If the context was gone, the early
        // return leaves unloaded true, and persist keeps skipping.
        unloaded = false;

        return result;
    }

    /**
     * 接続状態などを既定値に戻す。
     */
    private void applyDefaults() {
        // Runs at the end of every reload. The connection mode, physical flag, connection status,
        // driving state and source mode just read from preferences are replaced here, so those
        // values do not survive a load.
        setConnectionMode(DEFAULT_CONNECTION_MODE);
        setPhysicalConnectionFlag(true);
        setConnectionStatus(DEFAULT_CONNECTION_STATUS);
        // Changes the speaker mode on whatever SoundProcessor is held now. During a reload, that
        // is the one just decoded from KEY_ASP_SOUND_PROCESSOR.
        getSoundProcessor().setSpeakerMode(SpeakerGroup.UNKNOWN);
        setDrivingState(DEFAULT_DRIVING_STATE);
        setSourceMode(DEFAULT_SOURCE_MODE);
    }

    /**
     * 接続デバイス履歴をクリアする。
     */
    private void resetDeviceHistory() {
        // Reuses the existing instance when there is one, so any holder of the object from
        // getConnectedDeviceHistory sees it emptied. This method does not persist; reset3 relies
        // on the setters that follow it.
        if(connectedDeviceHistory == null) {
            this.connectedDeviceHistory = new EventTimestamps();
        } else {
            this.connectedDeviceHistory.clear();
        }
    }

    /**
     * The setter's persist writes the full setting set once more. reset3 calls this last, so the
     * final write includes every value it reset.
     */
    private void commitChanges() {
        // マスターレベル制限を既定値(有効)に戻して保存
        setMasterLevelLimitEnabled(true);
    }

    public static ServicePrefManager getInstance() {
        return INSTANCE;
    }

    /**
     * Central save path behind every setter. It returns true when skipped before load, false when
     * the context is gone, and otherwise the editor result.
     */
    private boolean persist(boolean pIsCommit) {
        // Before load completes, nothing is written and success is reported. This keeps defaults
        // and half-read values out of SharedPreferences.
        if (unloaded) return true;

        Context context = contextRef.get();
        if (context == null) return false;

        Logger2.debug(LOG_TAG, "_save()");
        dump();

        // unregisterEnd is false, so the listener stays as it is. pIsCommit picks a synchronous
        // commit (true) or an asynchronous apply.
        return saveWithPreference(PreferenceManager.getDefaultSharedPreferences(context), false, pIsCommit);
    }

// _________ 設定参照 __________________________________________________________________________

    /**
     * 現在の自動車のプロファイル上の現在のバンクを返す。
     *
     * @return 現在のバンク
     */
    @Nullable
    public synchronized Bank getCurrentBank() {
        // getCurrentCar goes through getCars, which creates a profile when the list is empty. Null
        // here therefore means only that the selected car index is beyond the list.
        CarProfile car = getCurrentCar();
        if (car == null) {
            Logger2.error(LOG_TAG, "currentBank() null error.");
            return null;
        }

        List<Bank> banks = car.getBanks();

        // Runs after taking the list reference. The processor bank it inserts or swaps in is on
        // the same list, so the index check below sees the updated size.
        insertOrUpdateStaticBanksIfNeeded(car);

        int index = car.getSelectedBankIndex();
        // Uses the car's own selected bank index. For example, index 2 with banks of size 2 logs
        // and returns null instead of throwing.
        if (index < 0 || index >= banks.size()) {
            Logger2.error(LOG_TAG, "currentBank() out of bands error.");
            return null;
        }
        return banks.get(index);
    }

    /**
     * 現在の自動車のプロファイル上のバンクリストを返す。
     *
     * @return List<Bank> Bankリスト
     */
    public synchronized List<Bank> getBanks() {
        CarProfile car = getCurrentCar();
        if (car == null) {
            // Returns a fresh empty list that is not stored, so additions to it are lost. Callers
            // such as replaceBank and insertBank then see size 0.
            return new ArrayList<>();
        }
        // Puts the shared processor bank at position 0 before the list is handed out. Every index
        // callers use therefore counts it.
        insertOrUpdateStaticBanksIfNeeded(car);

        return car.getBanks();
    }

    /**
     * 現在の自動車のプロファイル上の現在のバンクインデックスを返す。
     *
     * @return 現在の自動車のプロファイル上の現在のバンクのインデックス
     */
    public synchronized int getCurrentBankIndex() {
        CarProfile car = getCurrentCar();
        if (car == null) {
            // -1 is never a valid bank index, so replaceCurrentBank with it fails the range check
            // in replaceBank.
            Logger2.debug(LOG_TAG, "currentBankIndex() null error.");
            return -1;
        }

        return car.getSelectedBankIndex();
    }

    /**
     * Dump this class's member value to LOG_TAG log as String value.
     */
    public void dump() {
        // The text goes to the debug log only; persist calls this before each save.
        final StringBuilder dumpBuilder = new StringBuilder(100).append("\n---- Dump STServicePrefManager Begin ----\n");
        try {
            dumpBuilder.append("Connection Mode: ").append(getConnectionMode()).append("\n")
                    .append("PhysicalConnectionFlag: ").append(isPhysicalConnectionFlag()).append("\n")
                    .append("Driving State: ").append(getDrivingState()).append("\n")
                    .append("SoundProcessor").append(getSoundProcessor()).append("\n")
                    .append("Master Vol: ").append(getMasterVolume()).append("\n")
                    .append("Master Mute: ").append(getMasterMuteState()).append("\n")
                    .append("SourceMode: ").append(getSourceMode()).append("\n")
                    .append("LastSourceMode: ").append(getLastSourceMode()).append("\n")
                    .append("LiveSimulation: ").append(getLiveSimulation()).append("\n")
                    .append("SoundEffectEnabled: ").append(isSoundEffectEnabled()).append("\n")
                    .append("SuperTodoroki: ").append(getSuperTodorokiSound()).append("\n")
                    .append("MakeupEQ: ").append(getMakeupEq()).append("\n")
                    .append("SourceLevelAdjuster: ").append(getSourceLevelAdjuster()).append("\n")
                    .append("SelectedCarIndex: ").append(getSelectedCarIndex()).append("\n")
                    .append("Connected Device History: ").append(connectedDeviceHistory).append("\n")
                    .append("RepeatMode").append(getRepeatMode()).append("\n")
                    .append("FcmData").append(getFcmData());

            final String logMessage = dumpBuilder.toString();
            Logger2.debug(LOG_TAG, logMessage);

            // Each car dumps itself after the summary. Being inside the try, an exception from any
            // car's dump is logged, and the closing marker is still written.
            int numCars = cars.size();
            for (int i = 0; i < numCars; i++) {
                Logger2.debug(LOG_TAG, "car index: " + i);
                cars.get(i).dump(LOG_TAG);
            }
        } catch (Exception e) {
            Logger2.debug(LOG_TAG, e.toString(), e);
        }
        Logger2.debug(LOG_TAG, "\n---- Dump STServicePrefManage End ----\n");
    }

// _________ 設定保存 __________________________________________________________________________

    /**
     * リピートモード
     */
    private RepeatMode repeatMode = DEFAULT_REPEAT_MODE;

    public synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Same pattern as every setter here: assign the field, then persist(true). Once loaded, this
     * rewrites every setting with a synchronous commit, not only the one changed.
     */
    public synchronized void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        persist(true);
    }

    /**
     * FCMデータを取得します。
     * @return FCMデータ
     */
    public synchronized FcmData getFcmData() {
        return fcmData;
    }

    /**
     * FCMデータを設定します。
     * @param pFcmData 設定するFCMデータ
     */
    public synchronized void setFcmData(FcmData pFcmData) {
        // Null is accepted. saveWithPreference then skips KEY_FCM_DATA, so the last stored value
        // stays in SharedPreferences.
        fcmData = pFcmData;
        persist(true);
    }


    /**
     * SharedPreferences へ即時保存する。
     *
     * @return true...成功 false...失敗
     */
    public synchronized boolean persistNow() {
        // Returns true without writing before load has run, and false if the context has been
        // collected.
        return persist(true);
    }

    
    /**
     * 設定をデフォルトのものに戻す。
     */
    public synchronized void reset3() {
        // Each setter below persists on its own, so after load a reset performs many full writes.
        // repeatMode, fcmData, tuningBank and throughBank keep their current values.
        Logger2.debug(LOG_TAG, "reset()");
        setConnectionMode( DEFAULT_CONNECTION_MODE );
        setPhysicalConnectionFlag( true );
        setConnectionStatus( DEFAULT_CONNECTION_STATUS );
        setDrivingState( DEFAULT_DRIVING_STATE );
        setSoundProcessor( new SoundProcessor() );
        setMasterVolume( DEFAULT_MASTER_VOLUME );
        setMasterMuteState( DEFAULT_MUTE_STATE );
        setSourceMode(DEFAULT_SOURCE_MODE);
        setLastSourceMode(DEFAULT_LAST_SOURCE_MODE);
        setLiveSimulation(new LiveSimulation());
        setSoundEffectEnabled(false);
        setSuperTodorokiSound(DEFAULT_SUPER_TODORIKI_SOUND);
        setMakeupEq(new EqualizerPreset());
        setSourceLevelAdjuster(new SourceLevelAdjuster());  // 入力レベル補正をリセット
        // Empties the existing history object in place instead of replacing it.
        resetDeviceHistory();
        setSelectedCarIndex(0);
        // The empty list is stored as is; the next getCars call adds a fresh CarProfile and
        // selects index 0.
        setCars(new ArrayList<>());

        // New shared banks replace the held ones after the car list was cleared, so no old car
        // still holds the previous banks.
        Context context = contextRef.get();
        setProcessorBank(Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.PROCESSOR));
        setSampleStandardBank(Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.SAMPLE));
        setSampleNetworkBank(Bank.createInitialBank(context, SpeakerGroup.NETWORK, BankType.SAMPLE));

        // Must stay last, so the final write carries the restored master level limit along with
        // everything set above.
        commitChanges();
    }


    

// _________ 設定読み込み ______________________________________________________________________

    public synchronized ConnectionType getConnectionMode() {
        return connectionMode;
    }

    /**
     * Field initializers run in the constructor, after the static defaults above have been
     * assigned.
     */
    private ConnectionType connectionMode = DEFAULT_CONNECTION_MODE;



    /**
     * Starts true; reset3, applyDefaults and the reload fallback all use true as well.
     */
    private boolean physicalConnectionFlag = true;

    public synchronized ActivationState getConnectionStatus() {
        return connectionStatus;
    }

    private ActivationState connectionStatus = DEFAULT_CONNECTION_STATUS;

    public synchronized EngineState getDrivingState() {
        return drivingState;
    }

    private EngineState drivingState = DEFAULT_DRIVING_STATE;

    /**
     * サウンド調整プログラム情報(ミキサー、EQ、マスター補正)
     */
    public synchronized SoundProcessor getSoundProcessor() {
        return soundProcessor;
    }

    /**
     * Replaced whole by setSoundProcessor. reset3 and reload install a new instance, so references
     * taken earlier from getSoundProcessor point at the old object.
     */
    private SoundProcessor soundProcessor = new SoundProcessor();

    public synchronized int getMasterVolume() {
        return masterVolume;
    }

    private int masterVolume = DEFAULT_MASTER_VOLUME;

    public synchronized SoundSwitch getMasterMuteState() {
        return masterMuteState;
    }

    private SoundSwitch masterMuteState = DEFAULT_MUTE_STATE;

    public synchronized SourceType getSourceMode() {
        return sourceMode;
    }

    private SourceType sourceMode = DEFAULT_SOURCE_MODE;

    public synchronized SourceType getLastSourceMode() {
        return lastSourceMode;
    }

    private SourceType lastSourceMode = DEFAULT_LAST_SOURCE_MODE;

    public synchronized LiveSimulation getLiveSimulation() {
        return liveSimulation;
    }

    private LiveSimulation liveSimulation = new LiveSimulation();

    public synchronized boolean isSoundEffectEnabled() {
        return soundEffectEnabled;
    }

    private boolean soundEffectEnabled = false;

    public synchronized BeatBlasterLevel getSuperTodorokiSound() {
        return superTodorokiSound;
    }
    
    private BeatBlasterLevel superTodorokiSound = DEFAULT_SUPER_TODORIKI_SOUND;

    public synchronized EqualizerPreset getMakeupEq() {
        return makeupEq;
    }

    private EqualizerPreset makeupEq = new EqualizerPreset();

    public synchronized SourceLevelAdjuster getSourceLevelAdjuster() {
        return sourceLevelAdjuster;
    }

    private SourceLevelAdjuster sourceLevelAdjuster = new SourceLevelAdjuster();

    /**
     * Not part of reset3's explicit list; commitChanges restores it to true at the end of a reset.
     */
    private boolean masterLevelLimitEnabled = true;


    public synchronized boolean isMasterLevelLimitEnabled() {
        return masterLevelLimitEnabled;
    }

    /**
     * Stored under KEY_LAST_CONNECTED_DEVICE_HISTORY. On reload, a missing or undecodable value
     * becomes an empty EventTimestamps.
     */
    private EventTimestamps connectedDeviceHistory = new EventTimestamps();

    public synchronized EventTimestamps getConnectedDeviceHistory() {
        return connectedDeviceHistory;
    }

    /**
     * 選択中の自動車のインデックス
     */
    private int selectedCarIndex = 0;

    /**
     * Never negative, because setSelectedCarIndex turns negative input into 0. No upper bound is
     * kept, so callers such as getCurrentCar check it against the list size.
     */
    public synchronized int getSelectedCarIndex() {
        return selectedCarIndex;
    }


    /**
     * Each CarProfile holds its own bank list and selected bank index; the bank methods below act
     * on the profile at selectedCarIndex.
     */
    @NonNull
    private List<CarProfile> cars = new ArrayList<>();

    /**
     * Never returns an empty list: an empty one gets a new default profile added first. The
     * returned list is the stored one, so callers' edits change the settings directly.
     */
    public synchronized List<CarProfile> getCars() {
        // 車情報が空の場合はプロファイルを新規作成する
        if (cars.isEmpty()) {
            CarProfile car = new CarProfile();
            cars.add(car);
            // Also persists, so after load the newly created profile is saved immediately.
            setSelectedCarIndex(0);
        }
        return cars;
    }


    /**
     * プロセッサバンク。
     */
    @Nullable
    private Bank processorBank = null;

    public synchronized Bank getProcessorBank() {
        return processorBank;
    }

    /**
     * サンプルチューニングバンク(STANDARD)。
     */
    @Nullable
    private Bank sampleStandardBank = null;

    public synchronized Bank getSampleStandardBank() {
        return sampleStandardBank;
    }

    /**
     * サンプルチューニングバンク(NETWORK)。
     */
    @Nullable
    private Bank sampleNetworkBank = null;

    public synchronized Bank getSampleNetworkBank() {
        return sampleNetworkBank;
    }

    /**
     * Example: selectedCarIndex 3 with two cars logs and returns null. With an empty list, getCars
     * first adds a profile, and index 0 then resolves to it.
     */
    @Nullable
    public synchronized CarProfile getCurrentCar() {
        int index = getSelectedCarIndex();
        List<CarProfile> cars = getCars();

        if (index < 0 || index >= cars.size()) {
            Logger2.error(LOG_TAG, "getCurrentCar() out of bonds error. index:" + index);
            return null;
        }
        return cars.get(index);
    }
    
    /**
     * チューニング調整用に利用。
     * SharedPreferences には保存されない。
     */
    private Bank tuningBank = null;

    public synchronized Bank getTuningBank() {
        return tuningBank;
    }

    /**
     * いずれかの自動車プロフィールが指定されたプロセッサをサポートしているかを返す。
     * @param pDispProcessor プロセッサ
     * @return サポートしている自動車があれば true
     */
    public boolean hasTrackInAnyCar(DeqModelCatalog.DeqModel pDispProcessor) {
         // Goes through getCars, so an empty list gets a default profile first. contains uses
         // equals, and the loop stops at the first car that lists the model.
         boolean isFound = false;
         for (CarProfile car : getCars()) {
             if (car.getSupportedProcessors().contains(pDispProcessor)) {
                 isFound = true;
                 break;
             }
         }
        return isFound;
    }

    /**
     * 自動車にスルーバンクがなければ追加する。
     * @param pCar この自動車にスルーバンクを追加する
     */
    public synchronized void addThroughBank(@NonNull CarProfile pCar) {
        // Returns early on null even though the parameter is annotated NonNull.
        if (pCar == null) return ;

        List<Bank> banks = pCar.getBanks();
        // Leaves the car unchanged when it already has one, so calling this twice for the same car
        // adds only one.
        if (pCar.hasThroughBank()) {
            // このcarにもうすでにスルーバンクがあるのでそれを加えない。
            return;
        }
        // Created on first need, then the same object is appended to every car lacking one. All
        // cars therefore share a single through bank instance.
        if (throughBank == null) {
            // スルーバンクをまだ作成していない
            throughBank = Bank.createInitialBank(contextRef.get(), SpeakerGroup.STANDARD, BankType.THROUGH);
        }
        // Changes only the car's list; no persist happens here.
        banks.add(throughBank);
    }
    
    /**
     * スルーバンク。すべての車で共通のインスタンス
     */
    private Bank throughBank = null;
    
    /**
     * Must precede load and any persist, since both read contextRef. The application context is
     * used for the three shared banks and kept weakly. Returns this so calls can be chained after
     * getInstance.
     */
    public ServicePrefManager init(Application application) {
        Context context = application.getApplicationContext();
        processorBank = Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.PROCESSOR);
        sampleStandardBank = Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.SAMPLE);
        sampleNetworkBank = Bank.createInitialBank(context, SpeakerGroup.NETWORK, BankType.SAMPLE);

        contextRef = new WeakReference<>(context);
        return this;
    }

// _________ 設定保存 ＋型処理 _________________________________________________________________

    public synchronized void setConnectionMode( ConnectionType val ) {
        connectionMode = val;
        persist(true);
    }

    public synchronized void setPhysicalConnectionFlag(boolean val) {
        physicalConnectionFlag = val;
        persist(true);
    }

    public synchronized boolean isPhysicalConnectionFlag() {
        return physicalConnectionFlag;
    }

    public synchronized void setConnectionStatus(ActivationState val) {
        connectionStatus = val;
        persist(true);
    }

    public synchronized void setDrivingState(EngineState val) {
        drivingState = val;
        persist(true);
    }

    public synchronized void setSoundProcessor(SoundProcessor val) {
        soundProcessor = val;
        persist(true);
    }

    public synchronized void setMasterVolume(int val) {
        masterVolume = val;
        persist(true);
    }

    public synchronized void setMasterMuteState(SoundSwitch val) {
        masterMuteState = val;
        persist(true);
    }

    public synchronized void setSourceMode(SourceType val) {
        sourceMode = val;
        persist(true);
    }

    public synchronized void setLastSourceMode(SourceType val) {
        lastSourceMode = val;
        persist(true);
    }

    public synchronized void setLiveSimulation(LiveSimulation value){
        liveSimulation = value;
        persist(true);
    }

    public synchronized void setSoundEffectEnabled( boolean val ) {
        soundEffectEnabled = val;
        persist(true);
    }

    public synchronized void setSuperTodorokiSound(BeatBlasterLevel val) {
        superTodorokiSound = val;
        persist(true);
    }

    public synchronized void setMakeupEq( EqualizerPreset preset ) {
        makeupEq = preset;
        persist(true);
    }

    /**
     * メイクアップ調整プリセットをリセットします。
     * プリセットの生成元がない場合は何も変更しません。
     * @param displayProcessorTarget プロセッサ
     */
    public synchronized void resetMakeupEq(String displayProcessorTarget) {
        // The factory is a static field of EqualizerPreset and may be unset. In that case this
        // method logs and leaves makeupEq as it is.
        EqualizerPreset.EqPresetFactory factory = EqualizerPreset.presetFactory;
        if (factory == null) {
            Logger2.error(LOG_TAG, "[region] DefaultMakeupEQBuilder doesn't exist!");
            return;
        }
        EqualizerPreset defaultMakeupEQ = factory.create(displayProcessorTarget);
        Logger2.debug(LOG_TAG, "[region] MakeupEQ Reset to : " + defaultMakeupEQ.toString());
        // Goes through setMakeupEq, so the new preset is persisted like any other change.
        setMakeupEq(defaultMakeupEQ);
    }

    public synchronized void setSourceLevelAdjuster( SourceLevelAdjuster val ) {
        sourceLevelAdjuster = val;
        persist(true);
    }

    public synchronized void setMasterLevelLimitEnabled( boolean val ) {
        masterLevelLimitEnabled = val;
        persist(true);
    }

    public synchronized void setConnectedDeviceHistory(EventTimestamps val) {
        connectedDeviceHistory = val;
        persist(true);
    }

    public synchronized void setSelectedCarIndex(int val) {
         // Negative input is replaced by 0, e.g. -3 becomes 0. Values past the end of the car list
         // are stored unchanged.
         if(val >= 0){
             selectedCarIndex = val;
         }else{
             Logger2.debug(LOG_TAG, "selectedCarIndex() selectedCarIndex:" + val);
             selectedCarIndex = 0;
         }
        persist(true);
    }

    /**
     * Replaces the list reference. The car list being serialized later must be an ArrayList,
     * because saveWithPreference casts it to one.
     */
    public synchronized void setCars(@NonNull List<CarProfile> val) {
        cars = val;
        persist(true);
    }

    /**
     * Also the path replaceBank uses when a PROCESSOR bank is swapped in.
     */
    public synchronized void setProcessorBank(Bank val) {
        processorBank = val;
        persist(true);
    }

    public synchronized void setSampleStandardBank(Bank val) {
        sampleStandardBank = val;
        persist(true);
    }

    public synchronized void setSampleNetworkBank(Bank val) {
        sampleNetworkBank = val;
        persist(true);
    }

    /**
     * 現在の設定をバックアップデータに格納する。
     * @param backupData 格納先
     */
    public void exportTo(DeviceInfoModel backupData) {
        // Not synchronized itself; each getter locks on its own. getCars may add a default profile
        // before the list is handed over.
        backupData.setSelectedCarIndex(getSelectedCarIndex());
        backupData.setSourceLevelAdjuster(getSourceLevelAdjuster());
        backupData.setMakeupEq(getMakeupEq());
        backupData.setCars(getCars());
    }

    /**
     * Runs on each getBanks and getCurrentBank call. It scans the car's banks for a PROCESSOR bank
     * and then puts the shared processorBank at position 0.
     */
    private void insertOrUpdateStaticBanksIfNeeded(CarProfile car) {
        Logger2.debug(LOG_TAG, "_insertOrUpdateStaticBanksIfNeeded()");
        boolean hasOfflineTuningPreset = car.hasTuningPreset();
        boolean hasProcessor = false,  hasNormal = false;
        boolean changed = false;
        List<Bank> banks = car.getBanks();

        // リスト内に各項目が含有されるかのチェック
        for (Bank bank : banks) {
            if (bank.getBankType() == BankType.PROCESSOR) {
                hasProcessor = true;
            } else if (bank.getBankType() == BankType.SAMPLE) {
                hasNormal = true;
            }
            // An early exit only. hasNormal and the tuning-preset flag affect when the scan stops,
            // not what happens after it.
            if (hasProcessor && (hasNormal || hasOfflineTuningPreset)) {
                // もうすべての項目が見つかったのでループ終了
                break;
            }
        }

        // If a PROCESSOR bank is found anywhere, element 0 is overwritten with the shared bank.
        // Otherwise the shared bank is inserted at 0 and the others move right by one; an empty
        // list gets it as its only element.
        if (hasProcessor) {
            // 存在していたら、先頭のバンクをプロセッサバンクで置き換え
            Bank processorBank = getProcessorBank();
            banks.set(0, processorBank);
            changed = true;
        } else {
            // 存在していなかったら、先頭に挿入
            Bank processorBank = getProcessorBank();
            banks.add(0, processorBank);
            changed = true;
        }

        // Both branches set changed, so every call ends in persist. After load, each getBanks or
        // getCurrentBank call rewrites all settings.
        if (changed) persist(true);

        getSoundProcessor();
    }

    /**
     * tuningBank is not among the keys saveWithPreference writes, so this persist only rewrites
     * the other settings.
     */
    public synchronized void setTuningBank(Bank val) {
        tuningBank = val;
        persist(true);
    }


    /**
     * 指定位置に自動車プロファイルを挿入する。<br>
     * 挿入前にスルーバンクを追加し、選択中の自動車のインデックスを修正する。
     * @param pInsertIndex 挿入位置
     * @param pCar 追加(挿入)する自動車プロファイル
     */
    public synchronized void insertCar(int pInsertIndex, @NonNull CarProfile pCar) {
        // The through bank is added before insertion, so the car arrives with it.
        Logger2.error(LOG_TAG, "insertNewCar()");
        addThroughBank(pCar);

        int selectedCarIndex = getSelectedCarIndex();
        // 新しい自動車を挿入するのでインデックスを修正する。
        if (selectedCarIndex >= pInsertIndex) {
            selectedCarIndex++;
            setSelectedCarIndex(selectedCarIndex);
        }
        
        List<CarProfile> cars = getCars();
        // An index at or past the end appends, e.g. size 2 and index 5 puts the car at 2. A
        // negative index only logs.
        if (pInsertIndex >= cars.size()) {
            cars.add(pCar);
        } else if (pInsertIndex >= 0){
            cars.add(pInsertIndex,pCar);
        } else {
            Logger2.error(LOG_TAG, "insertNewCar() index error. + " + pInsertIndex);
        }
    }

    public synchronized void replaceBank(int pIndex, Bank pBank) {
        List<Bank> banks = getBanks();
        // getBanks returns an empty list rather than null when there is no car, so that case is
        // caught by the range check below.
        if (banks == null) {
            Logger2.error(LOG_TAG, "Couldn't replace bank");
            return;
        }
        if (pIndex < 0 || pIndex >= banks.size()) {
            Logger2.error(LOG_TAG, "replaceBank out of bands error. index:" + pIndex);
            return;
        }
        // Shared banks also live in their own slots. A PROCESSOR or SAMPLE replacement updates the
        // matching slot and persists through its setter. For SAMPLE, the speaker layout group
        // chooses STANDARD or NETWORK; other types take only the list change.
        Bank.BankType bankType = pBank.getBankType();
        switch (bankType) {
            case PROCESSOR:
                setProcessorBank(pBank);
                break;
                
            case SAMPLE:
                if (pBank.getSpeakerLayout().getGroup() == SpeakerGroup.STANDARD) {
                    setSampleStandardBank(pBank);
                } else {
                    setSampleNetworkBank(pBank);
                }
                break;
            default:
                break;
        }

        // The list change happens after the slot setter's persist, and nothing here persists
        // again.
        banks.set(pIndex, pBank);
    }

    /**
     * 指定されたバンクの位置に新しいバンクを挿入することでバンクが追加される。
     * @param index 新しいバンクの挿入点
     * @param bank 新しいバンク
     */
    public synchronized void insertBank(int index, Bank bank) {
        List<Bank> banks = getBanks();

        // Read after getBanks so it counts the processor bank at position 0.
        final int currentBankIndex = getCurrentBankIndex();
        
        // Positions past the end append the bank. A negative position only logs.
        if (index >= banks.size()) {
            // Example: with three banks, index 7 puts the new bank at 3. The current selection is
            // unaffected, since it stays before the new bank.
            banks.add(bank);
            persist(true);
            return;
        }

        if (index >= 0) {
            banks.add(index, bank);
            // 新しいバンクを挿入したのでインデックスを修正する。
            if (currentBankIndex >= index) {
                // Example: current 2, insert at 1, current becomes 3, the same bank as before.
                // setCurrentBankIndex broadcasts because the index changed.
                setCurrentBankIndex(currentBankIndex + 1);
            }
            persist(true);
            return;
        }

        Logger2.error(LOG_TAG, "insertNewBank() index error. + " + index);
    }

    /**
     * 指定されたバンクをコピーして、指定された位置に新しいカスタムバンクとして追加する。
     *
     * @param sourceIndex バンクをコピーするソースバンク
     * @param destIndex   コピー先バンク
     * @param newTitle    新しいバンクにつけるタイトル
     */
    public synchronized void duplicateBank2(int sourceIndex, int destIndex, String newTitle) {
        // Both indices refer to the list from getBanks, which has the processor bank at position
        // 0.
        List<Bank> banks = getBanks();
        
        if (sourceIndex < 0 || sourceIndex >= banks.size()) {
            Logger2.error(LOG_TAG, "duplicateBank() out of bonds error.");
            return;
        }

        // Works on a copy, so the source bank in the list is not modified.
        Bank duplicatedBank = banks.get(sourceIndex).copy();
        duplicatedBank.setBankType(Bank.BankType.CUSTOM);
        duplicatedBank.setTitle(newTitle);
        duplicatedBank.updateTimestamp();
        // A sync time of -1 together with synced false marks the copy as never synchronized.
        duplicatedBank.setSyncTime(-1L);
        duplicatedBank.setSynced(false);

        // destIndex follows insertBank's rules: past the end appends, a negative value only logs,
        // and the selection shifts when the new bank lands at or before it.
        insertBank(destIndex, duplicatedBank);
        persist(true);
    }

    /**
     * 現在の自動車の指定されたバンクを削除する。削除したバンクが現在の
     * バンクインデックスよりも前にある時はインデックスを1さげる。
     * @param bankIndex 削除するバンクのインデックス
     */
    public synchronized void deleteBank2(int bankIndex) {
        // currentIndex is read before removal, so the shifts below are based on the old positions.
        List<Bank> banks = getBanks();
        int currentIndex = getCurrentBankIndex();
        
        // A non-empty list from getBanks implies a current car exists, so car is not null inside
        // this branch.
        if (bankIndex >= 0 && bankIndex < banks.size()) {
            CarProfile car = getCurrentCar();
            // Only CUSTOM and TUNING_PRESET_SHARED_DUPLICATED banks can be deleted; other types
            // just log.
            if (isSpecialBank(car, bankIndex)) {
                // Checked before removal, while the list is still full size. Example: current 4,
                // delete 2, current becomes 3. If the current bank itself is deleted, the
                // selection moves to 0.
                if (currentIndex > bankIndex) {
                    setCurrentBankIndex(currentIndex - 1);
                } else if (currentIndex == bankIndex) {
                    setCurrentBankIndex(0);
                }
                banks.remove(bankIndex);
                persist(true);
            } else {
                Logger2.error(LOG_TAG, "deleteBank() iindex error (not a custom type!)." + bankIndex);
            }
        } else {
            Logger2.error(LOG_TAG, "deleteBank() index error. " + bankIndex);
        }
    }
    
    /**
     * Reads the car's own list and checks the range again. An out-of-range index logs and counts
     * as not deletable.
     */
    private boolean isSpecialBank(CarProfile car, int bankIndex) {
        BankType bankType;
        List<Bank> banks = car.getBanks();
        boolean result = false;

        if (bankIndex >= 0 && bankIndex < banks.size()) {
            bankType = banks.get(bankIndex).getBankType();
            result = (bankType == BankType.CUSTOM || bankType == BankType.TUNING_PRESET_SHARED_DUPLICATED);
        } else {
            Logger2.error(LOG_TAG, "_checkBankIndexSpecialType() out of bonds error. index:" + bankIndex);
        }
        return result;
    }

    /**
     * 指定された自動車プロフィールを削除する。
     * @param pCarIndex 削除する自動車のインデックス
     */
    public synchronized void deleteCar2(int pCarIndex) {
        // getCars adds a default profile first when empty, so deleting index 0 of a fresh list
        // removes that profile.
        List<CarProfile> cars = getCars();
        int selectedCarIndex = getSelectedCarIndex();

        if (pCarIndex >= 0 && pCarIndex < cars.size()) {

            // Example: selected 2, delete 0, selected becomes 1. Deleting the selected car itself
            // moves the selection to 0.
            if (selectedCarIndex > pCarIndex) {
                setSelectedCarIndex(selectedCarIndex - 1);
            } else if (selectedCarIndex >= pCarIndex) {
                setSelectedCarIndex(0);
            }
            // Removing the only car leaves an empty list; the next getCars call creates a new
            // default profile.
            cars.remove(pCarIndex);
            persist(true);
        } else {
            Logger2.error(LOG_TAG, "deleteCar() index error. + " + pCarIndex);
        }

    }

    /**
     * 現在のバンクのインデックスを変える。
     * 変更された場合はバンク更新のブロードキャストを送る。
     *
     * @param currentBankIndex バンクのインデックス
     */
    public synchronized void setCurrentBankIndex(final int currentBankIndex) {

        // Changes only the current car's selection and does not persist; the change is saved by
        // the next write from any setter.
        CarProfile car = getCurrentCar();
        if (car == null) {
            Logger2.error(LOG_TAG, "currentBankIndex() CurrentCar not exists.");
            return;
        }
        if (currentBankIndex >= 0 && currentBankIndex < car.getBanks().size()) {
            // An unchanged index sends nothing, so repeated selects of the same bank give one
            // broadcast at most.
            if (car.getSelectedBankIndex() != currentBankIndex) {
                car.setSelectedBankIndex(currentBankIndex);

                // If the context is gone, the selection still changes but no broadcast is sent.
                Context context = contextRef.get();
                if (context == null) {
                    Logger2.error(LOG_TAG, "context is not exists.");
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED");
                    // The action and flag extra are fixed values; the intent is handed to
                    // SoundTuneService.sendPackageBroadcast.
                    intent.putExtra("EXTRA_INT_AUDIO_SETTINGS_BANK_FLAG", 512);
                    SoundTuneService.sendPackageBroadcast(context, intent);
                }
            }
        } else {
            Logger2.error(LOG_TAG, "currentBankIndex() Out of bounds! currentBankIndex");
        }
    }

    /**
     * Returns null for an out-of-range index. setCurrentBankIndex still runs, logs the bounds
     * error and leaves the selection as it was.
     */
    public synchronized Bank selectBank(int index) {

        Bank selectedBank = null;

        List<Bank> banks = getBanks();
        if (index >= 0 && index < banks.size()) {
            selectedBank = banks.get(index);
        }

        setCurrentBankIndex(index);

        return selectedBank;
    }

    /**
     * 現在の自動車のプロファイル上の現在のバンクを置き換える
     * @param val 置き換えるバンク
     */
    public synchronized void replaceCurrentBank(Bank val) {
        // With no current car the index is -1, so replaceBank logs and returns.
        replaceBank(getCurrentBankIndex(), val);
    }


    /**
     * シリアライズオブジェクトを復号してオブジェクトを作る。 <br>
     * クラス構造が変更されていた場合はログを出してnullを返す。<br>
     *
     * @param encodedBase64 Base64 符号化された文字列
     * @return 復号されたオブジェクト。例外が発生した場合はnullが返される。
     */
    @Nullable
    private Object deserialize(String encodedBase64) {
        // An empty string means the key was absent or serialize failed. The result is null without
        // decoding, and callers then fall back to defaults.
        if (encodedBase64.equals(""))
            return null;
        
        // Must match the Base64.DEFAULT flag serialize used, so stored text decodes back to the
        // same bytes.
        final byte[] base64bytes = Base64.decode(encodedBase64.getBytes(), Base64.DEFAULT);

        // バイト配列をオブジェクトに変換するためのストリーム
        ObjectInputStream objReader = null;
        // バイト配列入力ストリーム
        ByteArrayInputStream byteReader = null;
        Object ret = null;

        try {
            byteReader = new ByteArrayInputStream(base64bytes);
            objReader = new ObjectInputStream(byteReader);
            ret = objReader.readObject();                    // オブジェクト読み出し
        } catch (InvalidClassException e) {
            // Raised by Java serialization when the stored class no longer matches the current
            // class. This and any other exception give null.
            Logger2.error(LOG_TAG, "object's structure was changed.");
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "loadObject() " + e.toString());
        } finally {
            // Both streams are closed whether or not reading succeeded; close ignores nulls left
            // by an early failure.
            close(byteReader);
            close(objReader);
        }
        return ret;
    }

    /**
     * オブジェクトをシリアライズしてBase64文字列にする。 <br>
     *
     * @param val 変換前のシリアライズオブジェクト
     * @return Base64 符号化された文字列。失敗時は空文字列
     */
    private String serialize(Serializable val) {
        // Stays empty on any failure. Saving an empty string makes the next reload read null and
        // use the default.
        String encoded = "";
        ObjectOutputStream objWriter = null;
        ByteArrayOutputStream byteWriter = null;

        try {
            byteWriter = new ByteArrayOutputStream();
            objWriter = new ObjectOutputStream(byteWriter);

            objWriter.writeObject(val);
            // Base64 text can be stored with SharedPreferences.Editor.putString.
            byte[] encodedBytes = Base64.encode(byteWriter.toByteArray(), Base64.DEFAULT);
            encoded = new String(encodedBytes);
        } catch (Exception e) {
            Logger2.debug(LOG_TAG, e.toString(), e);
        } finally {
            close(byteWriter);
            close(objWriter);
        }
        return encoded;
    }

    /**
     * Closeableをクローズしてリソース解放
     */
    private void close(Closeable inCloseable) {
        // Null is skipped and IOException only logged, so cleanup in finally blocks cannot throw.
        if (inCloseable != null) {
            try {
                inCloseable.close();
            } catch (IOException e) {
                Logger2.debug(LOG_TAG, "_close()", e);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The changed key is ignored; every field is reloaded, and the listener registration is
        // left untouched.
        reloadWithPreference(sharedPreferences,false);
    }

    /**
     * Lets callers choose commit or apply. Before load it writes nothing and returns true.
     */
    public synchronized boolean persistOrSkip(boolean pIsCommit) {
        return persist(pIsCommit);
    }

    /**
     * Reads every key with its default, installs the values through the setters, and finishes with
     * applyDefaults and dump. It returns true in every shown path.
     */
    private boolean reloadWithPreference( SharedPreferences pPreferences, boolean pRegisterListener ) {
        Logger2.debug(LOG_TAG, "_reloadWithPreference()");

        // Enum fields are stored as numeric codes and mapped back with fromCode or fromValue; the
        // default's own code is the fallback for a missing key.
        setConnectionMode( ConnectionType.fromCode( pPreferences.getInt( "KEY_ASP_CONNECTION_MODE", DEFAULT_CONNECTION_MODE.getCode() ) ) );
        setPhysicalConnectionFlag( pPreferences.getBoolean( "KEY_ASP_PHYSICAL_CONNECTION_FLAG", true ) );
        setConnectionStatus( ActivationState.fromCode( pPreferences.getInt( "KEY_ASP_CONNECTION_STATUS", DEFAULT_CONNECTION_STATUS.getCode() ) ) );
        setDrivingState( EngineState.fromValue( pPreferences.getInt( "KEY_ASP_DRIVING_STATE", DEFAULT_DRIVING_STATE.getValue() ) ) );

        String soundProcessorEncoded = pPreferences.getString( "KEY_ASP_SOUND_PROCESSOR", "");
        // decodeSoundProcessor yields a new SoundProcessor when the text is missing, undecodable
        // or of another type, so the field is never left null by this step.
        setSoundProcessor(decodeSoundProcessor(soundProcessorEncoded));

        setMasterVolume( pPreferences.getInt( "KEY_ASP_MASTER_VOLUME", DEFAULT_MASTER_VOLUME ) );
        setMasterMuteState( SoundSwitch.fromCode( pPreferences.getInt( "KEY_ASP_MASTER_MUTE_STATE", DEFAULT_MUTE_STATE.getCode() ) ) );
        setSourceMode( SourceType.fromValue( pPreferences.getInt( "KEY_ASP_SOURCE_MODE", DEFAULT_SOURCE_MODE.getValue() ) ) );
        setLastSourceMode(SourceType.fromValue( pPreferences.getInt( "KEY_ASP_LAST_SOURCE_MODE", DEFAULT_LAST_SOURCE_MODE.getValue() ) ));

        String liveSimulationEncoded = pPreferences.getString( "KEY_ASP_LIVE_SIMULATION", "");
        setLiveSimulation(decodeLiveSimulation(liveSimulationEncoded));

        setSoundEffectEnabled( pPreferences.getBoolean( "KEY_ASP_SOUND_EFFECT_ENABLED", false ) );
        setSuperTodorokiSound( BeatBlasterLevel.fromValue(  pPreferences.getInt( "KEY_ASP_SUPER_TODORIKI_SOUND", DEFAULT_SUPER_TODORIKI_SOUND.getValue() ) ));

        String makeupEQEncoded = pPreferences.getString( "KEY_ASP_MAKEUP_EQ", "");
        setMakeupEq(decodeMakeupEq(makeupEQEncoded));

        setRepeatMode(RepeatMode.fromValue(pPreferences.getInt( "KEY_ASP_REPEAT_MODE", DEFAULT_REPEAT_MODE.getValue() ) ));

        String fcmDataEncoded = pPreferences.getString( "KEY_FCM_DATA", "");
        setFcmData( decodeFcmData(fcmDataEncoded) );


        String slaEncoded = pPreferences.getString( "KEY_ASP_SOURCE_LEVEL_ADJUSTER", "");
        setSourceLevelAdjuster(decodeSourceLevelAdjuster(slaEncoded));

        String deviceHistoryEncoded = pPreferences.getString( "KEY_LAST_CONNECTED_DEVICE_HISTORY", "");
        setConnectedDeviceHistory(decodeDeviceHistory(deviceHistoryEncoded));

        // Read before the car list and not checked against its size; getCurrentCar does that check
        // later.
        setSelectedCarIndex( pPreferences.getInt("KEY_ASP_SELECTED_CAR_INDEX", 0) );

        String carsEncoded = pPreferences.getString("KEY_ASP_CARS", "");
        // A missing value gives an empty list, which getCars turns into one default profile on
        // first access.
        setCars(decodeCars(carsEncoded));

        String processorBankEncoded = pPreferences.getString("KEY_ASP_PROCESSOR_BANK", "");
        Bank processorBank = decodeBank(processorBankEncoded);
        // A missing or undecodable shared bank is rebuilt from the current context, as in init.
        // The same applies to the two sample banks below.
        if (processorBank == null) {
            Context context = contextRef.get();
            setProcessorBank(Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.PROCESSOR));
        } else {
            setProcessorBank(processorBank);
        }

        String normalBankEncoded = pPreferences.getString("KEY_ASP_SAMPLE_STANDARD_BANK", "");
        Bank normalBank = decodeBank(normalBankEncoded);
        if (normalBank == null) {
            Context context = contextRef.get();
            setSampleStandardBank(Bank.createInitialBank(context, SpeakerGroup.STANDARD, BankType.SAMPLE));
        } else {
            setSampleStandardBank(normalBank);
        }

        String sampleNetworkBankEncoded = pPreferences.getString("KEY_ASP_SAMPLE_NETWORK_BANK", "");
        Bank sampleNetworkBank = decodeBank(sampleNetworkBankEncoded);
        if (sampleNetworkBank == null) {
            Context context = contextRef.get();
            setSampleNetworkBank(Bank.createInitialBank(context, SpeakerGroup.NETWORK, BankType.SAMPLE));
        } else {
            setSampleNetworkBank(sampleNetworkBank);
        }

        // Missing means true, which matches the field's initial value.
        setMasterLevelLimitEnabled(pPreferences.getBoolean( "KEY_MASTER_LEVEL_LIMIT_ENABLED", true ));

        // load passes false, so this path does not register the listener.
        if ( pRegisterListener ) {
            // Register the listener to watch for changes
            pPreferences.registerOnSharedPreferenceChangeListener( this );
        }

        // Runs after reading, so the connection-related values here override what was just loaded.
        applyDefaults();
        
        dump();

        return true;
    }

    @NonNull
    private SoundProcessor decodeSoundProcessor(String soundProcessorEncoded) {
        SoundProcessor result = null;
        Object soundProcessorobj = deserialize(soundProcessorEncoded);
        // A null result from deserialize fails instanceof, so the default instance is used. The
        // other decode helpers follow the same pattern.
        result = soundProcessorobj instanceof SoundProcessor ? (SoundProcessor)soundProcessorobj : new SoundProcessor();
        return result;
    }

    @NonNull
    private LiveSimulation decodeLiveSimulation(String liveSimulationEncoded) {
        LiveSimulation result = null;
        Object liveSimulationobj = deserialize(liveSimulationEncoded);
        result = liveSimulationobj instanceof LiveSimulation ? (LiveSimulation)liveSimulationobj : new LiveSimulation();
        return result;
    }

    
    @NonNull
    private EventTimestamps decodeDeviceHistory(String deviceHistoryEncoded) {
        EventTimestamps result = null;
        Object obj = deserialize(deviceHistoryEncoded);
        result = obj instanceof EventTimestamps ? (EventTimestamps)obj : new EventTimestamps();
        return result;
    }

    @NonNull
    private SourceLevelAdjuster decodeSourceLevelAdjuster(String slaEncoded) {
        SourceLevelAdjuster result = null;
        Object slaObj = deserialize(slaEncoded);
        result = slaObj instanceof SourceLevelAdjuster ? (SourceLevelAdjuster)slaObj : new SourceLevelAdjuster();
        return result;
    }

    @NonNull
    private EqualizerPreset decodeMakeupEq(String makeupEQEncoded) {
        EqualizerPreset result = null;
        Object makeupEQObj = this.deserialize(makeupEQEncoded);
        result = makeupEQObj instanceof EqualizerPreset ? (EqualizerPreset)makeupEQObj : new EqualizerPreset();
        return result;
    }

    @NonNull
    private FcmData decodeFcmData(String fcmDataEncoded) {

        FcmData result = null;
        Object fcmDataObj = this.deserialize(fcmDataEncoded);
        // Unlike the other helpers, this one yields null instead of a new instance when the value
        // is missing or of another type.
        result = fcmDataObj instanceof FcmData ? (FcmData)fcmDataObj : null;
        return result;
    }

    @Nullable
    private Bank decodeBank(String bankEncoded) {
        Bank result = null;
        Object bankObj = this.deserialize(bankEncoded);
        // Returns null on failure, so reloadWithPreference can tell a failed decode apart and
        // rebuild the bank.
        if (bankObj instanceof Bank) {
            result = (Bank)bankObj;
        }
        return result;
    }

    @NonNull
    private List<CarProfile> decodeCars(String carsEncoded) {
        List<CarProfile> result = new ArrayList<>();
        Object carsObj = this.deserialize(carsEncoded);
        // instanceof only shows the object is a List; the element type is unchecked at this point.
        result = carsObj instanceof List<?> ? (List<CarProfile>)carsObj : new ArrayList<CarProfile>();
        return result;
    }
    
    private boolean saveWithPreference(SharedPreferences preferences, boolean unregisterEnd, boolean commit) {
        Logger2.debug(LOG_TAG, "_saveWithPreference()");
        // Writes every persisted field into one editor, so a single commit or apply saves them
        // together.
        SharedPreferences.Editor editor = preferences.edit();
        ConnectionType connectionMode = this.getConnectionMode();
        // A null value is logged and left out; the editor then keeps whatever that key held
        // before.
        if (connectionMode == null) {
            Logger2.error(LOG_TAG, "connectionMode == null");
        } else {
            editor.putInt("KEY_ASP_CONNECTION_MODE", connectionMode.getCode());
        }
        editor.putBoolean( "KEY_ASP_PHYSICAL_CONNECTION_FLAG", this.isPhysicalConnectionFlag() );
        ActivationState connectionStatus = this.getConnectionStatus();
        if (connectionStatus == null) {
            Logger2.error(LOG_TAG, "connectionStatus == null");
        } else {
            editor.putInt("KEY_ASP_CONNECTION_STATUS", connectionStatus.getCode());
        }
        EngineState drivingState = this.getDrivingState();
        if (drivingState == null) {
            Logger2.error(LOG_TAG, "drivingState == null");
        } else {
            editor.putInt("KEY_ASP_DRIVING_STATE", drivingState.getValue());
        }
        SoundProcessor processor = getSoundProcessor();
        if (processor == null) {
            Logger2.error(LOG_TAG, "processor == null");
        } else {
            editor.putString("KEY_ASP_SOUND_PROCESSOR", serialize(processor));
        }
        editor.putInt( "KEY_ASP_MASTER_VOLUME", this.getMasterVolume() );
        SoundSwitch masterMuteState = this.getMasterMuteState();
        if (masterMuteState == null) {
            Logger2.error(LOG_TAG, "muteState == null");
        } else {
            editor.putInt("KEY_ASP_MASTER_MUTE_STATE", masterMuteState.getCode());
        }
        SourceType sourceMode = this.getSourceMode();
        if (sourceMode == null) {
            Logger2.error(LOG_TAG, "sourceMode == null");
        } else {
            editor.putInt( "KEY_ASP_SOURCE_MODE", sourceMode.getValue());
        }
        SourceType lastSourceMode = this.getLastSourceMode();
        if (lastSourceMode == null) {
            Logger2.error(LOG_TAG, "lastSourceMode == null");
        } else {
            editor.putInt( "KEY_ASP_LAST_SOURCE_MODE", lastSourceMode.getValue());
        }
        LiveSimulation liveSimulation = this.getLiveSimulation();
        if (liveSimulation == null) {
            Logger2.error(LOG_TAG, "liveSimulation == null");
        } else {
            editor.putString("KEY_ASP_LIVE_SIMULATION", serialize(liveSimulation));
        }
        editor.putBoolean( "KEY_ASP_SOUND_EFFECT_ENABLED", this.isSoundEffectEnabled() );
        BeatBlasterLevel superTodorokiSound = this.getSuperTodorokiSound();
        if ( superTodorokiSound == null ) {
            Logger2.error(LOG_TAG, "superTodorokiSound == null");
        } else {
            editor.putInt( "KEY_ASP_SUPER_TODORIKI_SOUND", superTodorokiSound.getValue());
        }
        EqualizerPreset makeupEQ = this.getMakeupEq();
        if (makeupEQ == null) {
            Logger2.error(LOG_TAG, "makeupEQ == null");
        } else {
            editor.putString( "KEY_ASP_MAKEUP_EQ", serialize( makeupEQ ));
        }
        RepeatMode repeat = this.getRepeatMode();
        if (repeat == null) {
            Logger2.error(LOG_TAG, "repeatMode == null");
        } else {
            editor.putInt("KEY_ASP_REPEAT_MODE", repeat.getValue());
        }
        FcmData fcmData = this.getFcmData();
        // No log here: a null FcmData is normal and its key is simply left as it was.
        if (fcmData != null) {
            editor.putString("KEY_FCM_DATA", serialize(fcmData));
        }
        SourceLevelAdjuster sourceLevelAdjuster = this.getSourceLevelAdjuster();
        if (sourceLevelAdjuster == null) {
            Logger2.error(LOG_TAG, "sla == null");
        } else {
            editor.putString("KEY_ASP_SOURCE_LEVEL_ADJUSTER", serialize(this.getSourceLevelAdjuster()));
        }
        EventTimestamps connectedDeviceHistory = this.getConnectedDeviceHistory();
        if (connectedDeviceHistory == null) {
            Logger2.error(LOG_TAG, "connectedDeviceHistory == null");
        } else {
            editor.putString("KEY_LAST_CONNECTED_DEVICE_HISTORY", serialize(connectedDeviceHistory));
        }
        editor.putInt( "KEY_ASP_SELECTED_CAR_INDEX", this.getSelectedCarIndex() );
        // Cast to ArrayList, which is Serializable, so the list can be passed to serialize.
        ArrayList<CarProfile> cars = (ArrayList<CarProfile>) this.getCars();
        if (cars == null) {
            Logger2.error(LOG_TAG, "cars == null");
        } else {
            editor.putString("KEY_ASP_CARS", serialize(cars));
        }
        Bank processorBank = this.getProcessorBank();
        if (processorBank == null) {
            Logger2.error(LOG_TAG, "processorBank == null");
        } else {
            editor.putString("KEY_ASP_PROCESSOR_BANK", serialize(processorBank));
        }
        Bank sampleStandardBank = this.getSampleStandardBank();
        if (sampleStandardBank == null) {
            Logger2.error(LOG_TAG, "sampleStandardBank == null");
        } else {
            editor.putString("KEY_ASP_SAMPLE_STANDARD_BANK", serialize(sampleStandardBank));
        }
        Bank sampleNetworkBank = this.getSampleNetworkBank();
        if (sampleNetworkBank == null) {
            Logger2.error(LOG_TAG, "sampleNetworkBank == null");
        } else {
            editor.putString("KEY_ASP_SAMPLE_NETWORK_BANK", serialize(sampleNetworkBank));
        }
        // tuningBank and throughBank have no key, so neither survives a reload.
        editor.putBoolean( "KEY_MASTER_LEVEL_LIMIT_ENABLED", this.isMasterLevelLimitEnabled());
        boolean result = true;
        // commit returns the write result synchronously; apply starts an asynchronous write and
        // the result stays true.
        if( commit ) {
            result = editor.commit();
        } else {
            editor.apply();
        }
        // persist passes false, so in the shown code this unregistration does not run.
        if ( unregisterEnd ) {
            // Unregister the listener
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        
        return result;
    }

}
