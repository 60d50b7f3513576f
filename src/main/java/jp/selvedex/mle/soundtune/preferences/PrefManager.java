/*
 * Keeps the app's settings in one in-memory singleton and mirrors them to the default
 * SharedPreferences. The expected order is init, which stores the application context and resolves
 * resource-based keys, then setListener, then initialize, which loads every stored value through
 * the setters while saveSuspended is true so loading does not write back, and then turns saving
 * on. After that, each setter writes the whole settings snapshot with a synchronous commit.
 * updateVersionInfo refreshes version and device fields, revokes any consent whose stored version
 * differs from the current default, and recomputes the region; a changed region or a first launch
 * rebuilds the EQ order and unit mode. The EQ order and custom EQ are stored as Base64 text of
 * Java object serialization.
 */
package jp.selvedex.mle.soundtune.preferences;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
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
import java.util.Arrays;
import java.util.Date;

import jp.selvedex.mle.pmg.PMGInformation;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset.EqPresetItem;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset.EqPresetType;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;
import jp.selvedex.mle.soundtune.sys.CountryCodeHelper;

/**
 * 設定情報を保持するもの
 */
public final class PrefManager implements SharedPreferences.OnSharedPreferenceChangeListener  {
	/**
	 * Log tag shared by every log call in this class, built from the simple class name.
	 */
	private static final String logTag =
			"ASP[" + PrefManager.class.getSimpleName() + "]";

	/**
	 * Held weakly and null until init runs. Methods that need a context return early (false or
	 * nothing) once it has been collected.
	 */
	private WeakReference<Context> contextRef = null;
	/**
	 * Starts null, so setListener must run before updateVersionInfo or clearListener dereference
	 * it.
	 */
	private WeakReference<RegionChangeListener> listenerRef = null;

	private static final PrefManager instance = new PrefManager();

	/**
	 * These are the current document versions that updateVersionInfo checks stored agreements
	 * against. For example, if the stored EULA version is 1 and this value becomes 2, the EULA
	 * agreement is cleared and its version is set to -1.
	 */
	public static int eulaVersionDefault = 1;
	public static int privacyPolicyVersionDefault = 1;
	public static int usageNoteVersionDefault = 1;

	/**
	 * Preference key for the diagnostics-consent flag. It is read from a string resource in init
	 * and used as the key both when writing and when loading.
	 */
	private static String sendDiagLogKey = null;

	/** ログを出力するか（デフォルト true）  */
	private static boolean debugLogEnabled = true;

	public static void setDebugLogEnabled(boolean b) {
		debugLogEnabled = b;
	}

	/** true の間（読み込み完了まで）は保存しない */
	public boolean saveSuspended = true;
	private String appVersion = "";

	/**
	 * These three defaults match the fallbacks used in loadFromPreferences, so a missing key gives
	 * the same value as a fresh instance.
	 */
	private String forceUpdateVersion = "0";
	private String disableLoggingAreas = "cn,ru,id,vn";
	private String forceUpdateOsVersion = "0";

	private String osVersion = "";
	private String pmgLibVersion = "";
	private String opalLibVersion = "";

	private String deviceName = "";
	private String defaultUserName = "UserName";
	/**
	 * Taken from the field default at construction. init later replaces defaultUserName with the
	 * resource string, but it does not change this field. loadUserPreferences uses the new
	 * default.
	 */
	private String userName = this.defaultUserName;

	private boolean eulaAgreed = false;
	private int eulaVersion = 1;
	private boolean privacyPolicyAgreed = false;
	private int privacyPolicyVersion = 1;
	private boolean usageNoteAgreed = false;
	private int usageNoteVersion = 1;
	private boolean allowSendDiagnostics = false;

	private boolean shouldNoticeAoa = true;

	private boolean startupGuideDone = false;
	private long lastLaunchedTime = 0;
	/**
	 * Null until _resetMakeupEQCollection finds a factory or a stored order loads. While it is
	 * null, writeToPreferences leaves KEY_EQ_ORDER untouched.
	 */
	private EqPresetItem[] eqOrder;
	/**
	 * The initializer calls an instance method during construction. That works because
	 * createDefaultMakeupEq reads no other field.
	 */
	private EqualizerPreset customMakeupEq = createDefaultMakeupEq();
	private boolean unitModeCm = true;
	/**
	 * While this is true, _configureValueForRegion rebuilds the EQ order and unit mode even when
	 * the region has not changed.
	 */
	private boolean firstAppLaunched = true;
	private String region = "";
	/**
	 * When this is non-empty, it replaces the SIM country code in _configureValueForRegion.
	 */
	private String devFakeRegion = "";

	private boolean logEnabled;


	/**
	 * Private so that the static instance is the only object of this class.
	 */
	private PrefManager(){
	}

	/**
	 * These are boxed Booleans, but writeToPreferences passes them to putBoolean, which unboxes
	 * them. So connectedProcessor and connectionError must hold non-null values whenever a save
	 * actually writes.
	 */
	private static final Boolean defaultProcessorConnected = false;
	private static final Boolean defaultConnectionError = defaultProcessorConnected;

	private Boolean connectedProcessor = defaultProcessorConnected;
	private Boolean connectionError = defaultConnectionError;
	/**
	 * A comma-separated string that is stored and returned as-is, with no parsing here.
	 */
	private String usbSignalConditionTable = "0,1,2,3,4,5,6,7,8,9,10,11";

	/**
	 * Static and replaceable. When it is null, _resetUnitModeCM leaves unitModeCm unchanged.
	 */
	public static UnitModeResolver unitModeResolver = PresetTables.usRegionCheck;

	public interface UnitModeResolver {
		boolean isUnitModeRegion(String region);
	}

	/**
	 * Loads the region-specific preset list from the static factory and stores it with setEqOrder,
	 * which also saves. When no factory is set, eqOrder keeps its previous value.
	 */
	private void _resetMakeupEQCollection() {
		Logger2.debug(logTag, "_resetMakeupEQCollection");
		if (null != EqPresetItem.itemFactory) {
			EqPresetItem[] items = EqPresetItem.itemFactory.loadItems(getRegion());
			setEqOrder(items);
		}
	}


	private EqualizerPreset createDefaultMakeupEq(){
		EqualizerPreset eq = new EqualizerPreset();
		eq.setBandType(EqPresetType.CUSTOM);
		return eq;
	}

	/**
	 * Sets cm mode to whatever the resolver answers for the current region. When no resolver is
	 * set, it does nothing.
	 */
	private void _resetUnitModeCM(){
		Logger2.debug(logTag, "_resetUnitModeCm");
		UnitModeResolver resolver = PrefManager.unitModeResolver;
		if (null != resolver) {
			setUnitModeCm(resolver.isUnitModeRegion(getRegion()));
		}
	}

	/**
	 * Restores the user-name and consent fields. Each setter saves on its own, so with saving
	 * active this writes the full snapshot nine times.
	 */
	private void resetDefaults() {
		setUserName(this.defaultUserName);
		setEulaAgreed(false);
		setEulaVersion(1);
		setPrivacyPolicyAgreed(false);
		setPrivacyPolicyVersion(1);
		setUsageNoteAgreed(false);
		setUsageNoteVersion(1);
		setAllowSendDiagnostics(false);
		setShouldNoticeAoa(true);
	}

	public static PrefManager getInstance() {
		return instance;
	}

	/**
	 * Clears only the referent. listenerRef must already have been set by setListener.
	 */
	public void clearListener() {
		this.listenerRef.clear();
	}

	/**
	 * Picks the effective region and reports whether it differs from the stored one. For example,
	 * with a stored region "jp", an empty fake region and SIM "us", the region becomes "us" and
	 * the method returns true. With a fake region "gb", the SIM code is ignored. With an empty
	 * fake region and a null SIM code, the region becomes "".
	 */
	private boolean _configureValueForRegion(String simCountryCode) {
		// Captured before setRegion overwrites the field, so the comparison below sees the old
		// value.
		String previous = getRegion();
		String currentRegion = getDevFakeRegion().equals("") ? simCountryCode :  getDevFakeRegion();
		if (currentRegion == null) {
			currentRegion = "";
		}
		Logger2.debug(logTag, "[region] _configureValueForRegion previous: " + previous + " current" + currentRegion);
		setRegion(currentRegion);
		boolean isChanged = currentRegion.equals(previous) == false ;
		
		// On a first launch the reset runs even when the region is the same.
		if (isFirstAppLaunched() || isChanged) {
			Logger2.debug(logTag, "[region] region changed");
			_resetMakeupEQCollection();
			_resetUnitModeCM();
		}
		return isChanged;
	}

	/**
	 * 設定情報を読み込み、アプリの設定状態を初期化する
	 */
	public synchronized boolean initialize() {
		// Needs init to have set contextRef. If the context has been collected, it returns false
		// and saveSuspended stays true, so later setters still will not write.
		Context ctx = this.contextRef.get();
		if (ctx == null) return false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Saving is still suspended here, so each setter only assigns its field instead of writing
		// every value back.
		boolean result = loadFromPreferences(pref, false);
		// From this point on, every setter commits the full snapshot.
		this.saveSuspended = false;
		return result;
	}


	/**
	 * This method needs both a live context and a registered listener. Without a listener it still
	 * refreshes the version fields and consents but skips the region step.
	 */
	public void updateVersionInfo() {
		// This is the same singleton as this object; the calls below go through it and through
		// this interchangeably.
		PrefManager manager = PrefManager.getInstance();

		Context ctx = this.contextRef.get();
		if(ctx == null) return;

		try {
			String packageName = ctx.getPackageName();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo p;
			// Android 13 and later uses the PackageInfoFlags overload; older releases use the
			// int-flags overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				p = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
			} else {
				p = pm.getPackageInfo(packageName, 0);
			}
			// If versionName is null, String.valueOf stores the text "null".
			manager.setAppVersion(String.valueOf(p.versionName));
		} catch (Exception e) {
			// If the lookup fails, appVersion keeps its previous value and the remaining fields
			// are still updated.
			Logger2.debug(logTag,  e.toString(),  e);
		}

		manager.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
		manager.setPmgLibVersion(PMGInformation.getPMGClassLibraryVersion());
		manager.setOpalLibVersion(SpeakerFilterHelper.getLibraryVersion());
		manager.setDeviceName(Build.MODEL);

		// A consent is revoked only if it was given under a version other than the current
		// default. Setting the version to -1 together with agreed = false means the check does not
		// fire again until the user agrees anew.
		if (isEulaAgreed() && getEulaVersion() != eulaVersionDefault) {
			Logger2.debug(logTag, "EULA version channged!");
			setEulaAgreed(false);
			setEulaVersion(-1);
		}

		if (isPrivacyPolicyAgreed() && getPrivacyPolicyVersion() != privacyPolicyVersionDefault) {
			Logger2.debug(logTag, "Privacy Policy version channged!");
			setPrivacyPolicyAgreed(false);
			setPrivacyPolicyVersion(-1);
		}
		if (isUsageNoteAgreed() && getUsageNoteVersion() != usageNoteVersionDefault) {
			Logger2.debug(logTag, "UsageNote version channged!");
			setUsageNoteAgreed(false);
			setUsageNoteVersion(-1);
		}

		// When no listener is present, the region is not recomputed and the method returns here.
		PrefManager.RegionChangeListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger2.warn(logTag, "[region] listener == null");
			return;
		}
		// The SIM country code goes through the fake-region override, and the listener is told
		// whether the stored region changed.
		final boolean dirty = this._configureValueForRegion(CountryCodeHelper.getSimCountryCode(ctx));
		listener.onRegionChanged(dirty);
	}

	/**
	 * 初期化操作
	 */
	public synchronized void reset() {
		// Fields are reset first. The EQ collection and unit mode are then rebuilt from the
		// current region, which reset itself leaves unchanged; only the fake region is cleared.
		Logger2.debug(logTag, "reset()");
		resetDefaults();
		setStartupGuideDone(false);
		setLastLaunchedTime(0);
		setCustomMakeupEq(createDefaultMakeupEq());
		setFirstAppLaunched(true);
		setDevFakeRegion("");
		_resetMakeupEQCollection();
		_resetUnitModeCM();
	}

	/**
	 * Commits synchronously. It returns false when the context is gone, and returns true without
	 * writing while saving is suspended.
	 */
	public synchronized boolean flush() {
		return save(true);
	}

	/**
	 * 現在のアプリバージョンの取得<br>
	 * @return アプリバージョン
	 */
	public synchronized String getAppVersion() {
		return this.appVersion;
	}

	/**
	 * 強制アップデートバージョンの取得
	 * @return 強制アップデートバージョン
	 */
	public synchronized String getForceUpdateVersion() {
		return this.forceUpdateVersion;
	}
	/**
	 * 現在のログを無効にする国情報取得
	 * @return ログを無効にする国
	 */
	public synchronized String getDisableLoggingAreas() {
		return this.disableLoggingAreas;
	}

	/**
	 * 現在のOSバージョンの取得
	 * @return 現在のOSバージョン
	 */
	public synchronized String getOsVersion() {
		return this.osVersion;
	}

	/**
	 * PMG Lib バージョンの取得
	 * @return PMG Lib バージョン
	 */
	public synchronized String getPmgLibVersion() {
		return this.pmgLibVersion;
	}

	/**
	 * OPAL Lib バージョンの取得
	 * @return OPAL Lib バージョン
	 */
	public synchronized String getOpalLibVersion() {
		return this.opalLibVersion;
	}

	/**
	 * デバイス名の取得
	 * @return デバイス名
	 */
	public synchronized String getDeviceName() {
		return this.deviceName;
	}

	/**
	 * ユーザ名の取得
	 * @return ユーザ名
	 */
	public synchronized String getUserName() {
		return this.userName;
	}

	/**
	 * ログ出力フラグを取得
	 * @return ログ出力のON/OFF
	 */
	public synchronized boolean isLogEnabled() {
		return this.logEnabled;
	}

	/**
	 * EULA同意有無の取得.
	 * @return true: 同意済み, false: 未同意
	 */
	public synchronized boolean isEulaAgreed() {
		return this.eulaAgreed;
	}

	/**
	 * Returns -1 after updateVersionInfo has revoked an outdated EULA agreement.
	 */
	public synchronized int getEulaVersion() {
		return this.eulaVersion;
	}
	/**
	 * Privacy Policy同意
	 * @return true: 同意済み, false: 未同意
	 */
	public synchronized boolean isPrivacyPolicyAgreed() {
		return this.privacyPolicyAgreed;
	}
	public synchronized int getPrivacyPolicyVersion() {
		return this.privacyPolicyVersion;
	}
	/**
	 * Usage Note同意
	 * @return true: 同意済み, false: 未同意
	 */
	public synchronized boolean isUsageNoteAgreed() {
		return this.usageNoteAgreed;
	}

	/**
	 * Reloads every value regardless of which key changed. Once saving is active, each setter in
	 * that reload writes back to the preferences.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
		loadFromPreferences(sp, false);
	}

	/**
	 * dirty is true when the region just computed differs from the previously stored region.
	 */
	public interface RegionChangeListener {
		void onRegionChanged(boolean dirty);
	}

	/**
	 * Returns an empty string unless PresetTables.autoApply is true. save and loadFromPreferences
	 * log this dump on every call.
	 */
	@Override
	public String toString() {
		if(PresetTables.autoApply == false) {
			return "";
		}
		StringBuilder sb = new StringBuilder(100);
		sb.append("\n---- Dump PrefManager Begin ----\n");
		try {
			// lastLaunchedTime is in epoch milliseconds, so the default 0 prints as the epoch.
			Date d = new Date(this.lastLaunchedTime);
			sb.append("App Ver: ");
			sb.append(this.appVersion);
			sb.append("\n");
			sb.append("OS Ver: ");
			sb.append(this.osVersion);
			sb.append("\n");
			sb.append("PMG Lib ver: ");
			sb.append(this.pmgLibVersion);
			sb.append("\n");
			sb.append("OPAL Lib ver: ");
			sb.append(this.opalLibVersion);
			sb.append("\n");
			sb.append("Device Name: ");
			sb.append(this.deviceName);
			sb.append("\n");
			sb.append("Log: ");
			sb.append(this.logEnabled);
			sb.append("\n");
			sb.append("User name: ");
			sb.append(this.userName);
			sb.append("\n");
			sb.append("Agreed with EULA: ");
			sb.append(this.eulaAgreed);
			sb.append("\n");
			sb.append("Agreed EULA Version: ");
			sb.append(this.eulaVersion);
			sb.append("\n");
			sb.append("Agreed with Privacy Policy: ");
			sb.append(this.privacyPolicyAgreed);
			sb.append("\n");
			sb.append("Agreed Privacy Policy Version: ");
			sb.append(this.privacyPolicyVersion);
			sb.append("\n");
			sb.append("Agreed with Usagenote: ");
			sb.append(this.usageNoteAgreed);
			sb.append("\n");
			sb.append("Agreed Usagenote Version: ");
			sb.append(this.usageNoteVersion);
			sb.append("\n");
			sb.append("Allow send diagnostics: ");
			sb.append(this.allowSendDiagnostics);
			sb.append("\n");
			sb.append("start up guide: ");
			sb.append(this.startupGuideDone);
			sb.append("\n");
			sb.append("last launched time: ");
			sb.append(d);
			sb.append("\n");
			sb.append("eq order: ");
			sb.append(Arrays.toString(this.eqOrder));
			sb.append("\n");
			sb.append("Custom Makeup EQ: ");
			sb.append(this.customMakeupEq);
			sb.append("\n");
			sb.append("unit mode cm: ");
			sb.append(this.unitModeCm);
			sb.append("\n");
			sb.append("first app launched flag: ");
			sb.append(this.firstAppLaunched);
			sb.append("\n");
			sb.append("region: ");
			sb.append(this.region);
			sb.append("\n");
			sb.append("dev fake region: ");
			sb.append(this.devFakeRegion);
			sb.append("\n");
			sb.append("Force Update Version:");
			sb.append(this.forceUpdateVersion);
			sb.append("\n");
			sb.append("Disable Logging Areas:");
			sb.append(this.disableLoggingAreas);
			sb.append("\n");
			sb.append("USB Signal Condition Table Value:");
			sb.append(this.usbSignalConditionTable);
			sb.append("\n");
			sb.append("Force Update OS Version:");
			sb.append(this.forceUpdateOsVersion);
			sb.append("\n");
		} catch (Exception e) {
			// Any failure while building the dump is appended as text instead of being thrown.
			sb.append(e.toString());
		}
		sb.append("\n---- Dump PrefManager End ----\n");
		return sb.toString();
	}

	public synchronized int getUsageNoteVersion() {
		return this.usageNoteVersion;
	}

	public synchronized boolean isAllowSendDiagnostics() {
		return this.allowSendDiagnostics;
	}

	public synchronized boolean shouldNoticeAoa() {
		return this.shouldNoticeAoa;
	}

	public synchronized boolean isStartupGuideDone() {
		return this.startupGuideDone;
	}

	public synchronized long getLastLaunchedTime() {
		return this.lastLaunchedTime;
	}

	public synchronized EqPresetItem[] getEqOrder() {
		return this.eqOrder;
	}

	@Nullable
	private Object deserialize(String serializedObj) {
		// An empty string, which is the fallback for a missing key, means nothing is stored, so it
		// returns null.
		if(serializedObj.equals("")){
			return null;
		}

		Object obj = null;
		byte[] serializedBytes = Base64.decode(serializedObj.getBytes(), Base64.DEFAULT);

		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			bais = new ByteArrayInputStream(serializedBytes);
			ois = new ObjectInputStream(bais);
			// Any read failure leaves obj null, so callers see null. InvalidClassException is
			// logged separately because it is raised when the stored class layout no longer
			// matches.
			obj = ois.readObject();
		}catch(InvalidClassException e) {
			// object's structure was changed: return null
			Logger2.warn(logTag, "object's structure was changed.");
		} catch(Exception e) {
			Logger2.warn(logTag, "loadObject() " + e.toString());
		} finally {
			closeQuietly(bais);
			closeQuietly(ois);
		}
		return obj;
	}

	// EQ並び順のデシリアライズ
	@Nullable
	private EqPresetItem[] deserializeEqOrder(String serializedPresetOrder) {
		// Null here makes loadFromPreferences rebuild the regional default order.
		Object result = deserialize(serializedPresetOrder);
		if (result instanceof EqPresetItem[]) {
			return (EqPresetItem[]) result;
		} else {
			// [Note] others' structure was changed: return null
			return null;
		}
	}
	@NonNull
	private EqualizerPreset deserializeMakeupEq(String serializedPresetOrder) {
		// Never returns null: an unreadable or missing value becomes a fresh CUSTOM preset.
		Object result = deserialize(serializedPresetOrder);
		if (result instanceof EqualizerPreset) {
			return (EqualizerPreset)result;
		} else {
			// [Note] others' structure was changed: return default
			return createDefaultMakeupEq();
		}
	}


	/**
	 * Replaces any previous listener. The listener is held weakly, so the caller must keep its own
	 * strong reference.
	 */
	public void setListener(RegionChangeListener listener) {
		this.listenerRef = new WeakReference<>(listener);
	}

	public PrefManager init(Application application) {
		Context appContext = application.getApplicationContext();
		// These resources must be resolved before any load or write, because sendDiagLogKey is
		// used as a preference key and defaultUserName is the load fallback.
		sendDiagLogKey = appContext.getString(R.string.key_send_diag_log);
		this.defaultUserName = appContext.getString(R.string.username);
		// Runs before contextRef is set. setEqOrder's save still returns without touching the
		// context here because saveSuspended is still true on a first init.
		_resetMakeupEQCollection();
		this.contextRef = new WeakReference<>(appContext);
		// Returns this so init can be chained with other calls.
		return this;
	}


	/**
	 * Like most setters below, it assigns the field and then commits the whole snapshot, or only
	 * assigns it while saving is suspended.
	 */
	public synchronized void setAppVersion(String version) {
		this.appVersion = version;
		this.save(true);
	}

	public synchronized void setPmgLibVersion(String version) {
		this.pmgLibVersion = version;
		this.save(true);
	}

	public synchronized void setOpalLibVersion(String version) {
		this.opalLibVersion = version;
		this.save(true);
	}

	public synchronized void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		this.save(true);
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
		this.save(true);
	}

	/**
	 * Unlike the neighbouring setters, this one is not synchronized, but it still triggers a full
	 * save.
	 */
	public void setUnitModeCm(boolean flag) {
		this.unitModeCm = flag;
		save(true);
	}

	public synchronized void setFirstAppLaunched(boolean firstAppLaunched) {
		this.firstAppLaunched = firstAppLaunched;
		this.save(true);
	}

	public synchronized void setUsbSignalConditionTable(String value) {
		this.usbSignalConditionTable = value;
		this.save(true);
	}

	public synchronized void setForceUpdateOsVersion(String value) {
		this.forceUpdateOsVersion = value;
		this.save(true);
	}

	public synchronized void setRegion(String region) {
		this.region = region;
		this.save(true);
	}

	public synchronized void setDevFakeRegion(String devFakeRegion) {
		this.devFakeRegion = devFakeRegion;
		this.save(true);
	}

	public synchronized void setForceUpdateVersion(String version) {
		this.forceUpdateVersion = version;
		this.save(true);
	}


	/**
	 * Performs the region step of updateVersionInfo with a caller-supplied code, without notifying
	 * the listener.
	 */
	public boolean updateRegion(String countryCode) {
		return _configureValueForRegion(countryCode);
	}

	public synchronized void setPrivacyPolicyVersion(int version) {
		this.privacyPolicyVersion = version;
		this.save(true);
	}
	public synchronized void setUsageNoteVersion(int version) {
		this.usageNoteVersion = version;
		this.save(true);
	}

	public synchronized void setAllowSendDiagnostics(boolean allow) {
		// The analytics switch is applied before storing the flag, so it also runs during loading
		// while saves are suspended.
		AnalyticsReporter.getInstance().setCollectionEnabled(allow);
		this.allowSendDiagnostics = allow;
		this.save(true);
	}

	public synchronized void setShouldNoticeAoa(boolean shouldNotice) {
		this.shouldNoticeAoa = shouldNotice;
		this.save(true);
	}


	/**
	 * Preferenceモデルの読み取り
	 * @param model Preferenceモデル
	 */
	public void populateModel(DeviceInfoModel model) {
		// Copies only the app version and device name into the model.
		model.setAppVersion(getAppVersion());
		model.setDeviceName(getDeviceName());
	}

	public synchronized void setConnectionError(Boolean value) {
		this.connectionError = value;
		this.save(true);
	}

	public synchronized void setLogEnabled(boolean flg) {
		logEnabled = flg;
		this.save(true);
	}

	/**
	 * With commitNow false, it uses apply and reports true without waiting for the write.
	 */
	public synchronized boolean saveNow(boolean commitNow) {
		return save(commitNow);
	}

	public synchronized void setOsVersion(String version) {
		this.osVersion = version;
		this.save(true);
	}
	public synchronized void setPrivacyPolicyAgreed(boolean agreed){
		this.privacyPolicyAgreed = agreed;
		this.save(true);
	}
	public synchronized void setUsageNoteAgreed(boolean agreed){
		this.usageNoteAgreed = agreed;
		this.save(true);
	}
	public synchronized void setEulaAgreed(boolean agreed) {
		this.eulaAgreed = agreed;
		this.save(true);
	}

	public synchronized void setDisableLoggingAreas (String disableAreas) {
		this.disableLoggingAreas = disableAreas;
		this.save(true);
	}

	public synchronized void setEulaVersion(int version) {
		this.eulaVersion = version;
		this.save(true);
	}
	public synchronized void setLastLaunchedTime(long lastLaunchedTime) {
		this.lastLaunchedTime = lastLaunchedTime;
		this.save(true);
	}
	public synchronized void setEqOrder(EqPresetItem[] eqOrder) {
		this.eqOrder = eqOrder;
		this.save(true);
	}
	public synchronized void setCustomMakeupEq(EqualizerPreset customMakeupEq) {
		this.customMakeupEq = customMakeupEq;
		this.save(true);
	}
	public synchronized EqualizerPreset getCustomMakeupEq() {
		return this.customMakeupEq;
	}
	public boolean isUnitModeCm() {
		return this.unitModeCm;
	}
	public synchronized boolean isFirstAppLaunched() {
		return this.firstAppLaunched;
	}

	public synchronized String getRegion() {
		return this.region;
	}
	public synchronized String getDevFakeRegion() {
		return this.devFakeRegion;
	}


	public synchronized void setConnectedProcessor(Boolean connectedProcessor) {
		this.connectedProcessor = connectedProcessor;
		this.save(true);
	}
	

	public synchronized Boolean getConnectedProcessor() {
		return this.connectedProcessor;
	}

	public synchronized Boolean getConnectionError() {
		return this.connectionError;
	}

	public synchronized void setStartupGuideDone(boolean startupGuideDone) {
		this.startupGuideDone = startupGuideDone;
		this.save(true);
	}

	public synchronized String getUsbSignalConditionTable() {
		return this.usbSignalConditionTable;
	}

	public synchronized String getForceUpdateOsVersion() {
		return this.forceUpdateOsVersion;
	}

	// 読み込み中でなければ設定を書き込む（commitNow: true なら commit、false なら apply）
	private boolean save(boolean commitNow) {
		// While suspended it reports success without writing anything.
		if (!this.saveSuspended) {
			Context ctx = this.contextRef.get();
			if (ctx == null) return false;
			// toString is evaluated on every save, including in release builds where it returns an
			// empty string.
			Logger2.debug(logTag, "_save() " + toString());
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Passes unregister false, so the change listener registration is left as it is.
			return writeToPreferences(pref, false, commitNow);
		}
		return true;
	}

	/**
	 * Writes the full snapshot on every call. The key strings must stay identical to those in
	 * loadFromPreferences and loadUserPreferences, or the values will not round-trip.
	 */
	private boolean writeToPreferences(SharedPreferences pref, boolean unregister, boolean commitNow) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("KEY_LAST_LAUNCHED_APP_VERSION", getAppVersion());
		editor.putString("KEY_LAST_LAUNCHED_OS_VERSION", getOsVersion());
		editor.putString("KEY_LAST_LAUNCHED_PMG_LIB_VERSION", getPmgLibVersion());
		editor.putString("KEY_LAST_LAUNCHED_OPAL_PARAM_LIB_VERSION", getOpalLibVersion());
		editor.putString("FORCE_UPDATE_VERSION", getForceUpdateVersion());
		editor.putString("DISABLE_LOGGING_AREAS", getDisableLoggingAreas());
		editor.putBoolean("KEY_DEBUG_LOG_ENABLED", isLogEnabled());
		editor.putString("KEY_USER_NAME", getUserName());
		editor.putBoolean("KEY_AGREED_WITH_EULA", isEulaAgreed());
		editor.putInt("KEY_AGREED_EULA_VERSION", getEulaVersion());
		editor.putBoolean("KEY_CONFIGURED_WITH_PRIVACY_POLICY", isPrivacyPolicyAgreed());
		editor.putInt("KEY_CONFIGURED_PRIVACY_POLICY_VERSION", getPrivacyPolicyVersion());
		editor.putBoolean("KEY_AGREED_WITH_USAGE_NOTE", isUsageNoteAgreed());
		editor.putInt("KEY_AGREED_USAGE_NOTE_VERSION", getUsageNoteVersion());
		// Uses the resource-based key resolved in init.
		editor.putBoolean(sendDiagLogKey, isAllowSendDiagnostics());
		editor.putBoolean("KEY_SHOULD_NOTICE_AOA_MAY_NOT_SUPPORT", shouldNoticeAoa());
		editor.putBoolean("KEY_DONE_DISPLAY_STARTUP_GUIDE", isStartupGuideDone());
		editor.putLong("KEY_LAST_LAUNCHED_TIME", getLastLaunchedTime());
		// These Boolean values are unboxed here.
		editor.putBoolean("IS_CONNECTED_PROCESSOR", getConnectedProcessor());
		editor.putBoolean("IS_CONNECTION_ERROR", getConnectionError());
		editor.putString("USB_SIGNAL_CONDITION_TABLE_VALUE", getUsbSignalConditionTable());
		editor.putString("FORCE_UPDATE_OS_VERSION", getForceUpdateOsVersion());

		// EQ並び順を保存
		EqPresetItem[] eqOrder = getEqOrder();
		// When eqOrder is null, KEY_EQ_ORDER is not touched, so any value written earlier stays in
		// the preferences.
		if (eqOrder == null) {
			Logger2.warn(logTag, "eqOrder == null");
		} else {
			editor.putString("KEY_EQ_ORDER", serialize(eqOrder));
		}
		EqualizerPreset makeupEq = getCustomMakeupEq();
		if (makeupEq == null) {
			Logger2.warn(logTag, "makeupEQ == null");
		} else {
			editor.putString("KEY_CUSTOM_EQ", serialize(makeupEq));
		}
		editor.putBoolean("KEY_UNIT_MODE_CM", isUnitModeCm());
		editor.putBoolean("KEY_FIRST_APP_LAUNCHED_FLAG", isFirstAppLaunched());
		editor.putString("KEY_LAST_LAUNCHED_REGION", getRegion());
		editor.putString("KEY_LAST_LAUNCHED_DEV_FAKE_REGION", getDevFakeRegion());

		boolean result;
		// commit blocks and reports whether the write succeeded; apply queues the write and is
		// always reported as true.
		if (commitNow) {
			result = editor.commit();
		} else {
			editor.apply();
			result = true;
		}
		// Only removes this object as a change listener when the caller asks for it.
		if (unregister) {
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}
		return result;
	}

	/**
	 * Every value goes through its setter, so during initialize the fields are filled without
	 * writing. Each key falls back to the same default as the field.
	 */
	private boolean loadFromPreferences(SharedPreferences pref, boolean register) {
		setAppVersion(pref.getString("KEY_LAST_LAUNCHED_APP_VERSION", ""));
		setOsVersion(pref.getString("KEY_LAST_LAUNCHED_OS_VERSION", ""));
		setPmgLibVersion(pref.getString("KEY_LAST_LAUNCHED_PMG_LIB_VERSION", ""));
		setOpalLibVersion(pref.getString("KEY_LAST_LAUNCHED_OPAL_PARAM_LIB_VERSION", ""));
		setDeviceName(pref.getString("KEY_DEVICE_NAME", ""));
		setLogEnabled(pref.getBoolean("KEY_DEBUG_LOG_ENABLED", debugLogEnabled));
		loadUserPreferences(pref);
		setStartupGuideDone(pref.getBoolean("KEY_DONE_DISPLAY_STARTUP_GUIDE", false));
		setLastLaunchedTime(pref.getLong("KEY_LAST_LAUNCHED_TIME", 0L));
		EqPresetItem[] items = deserializeEqOrder(pref.getString("KEY_EQ_ORDER", ""));
		// The fallback order is built from the region already in memory, because
		// KEY_LAST_LAUNCHED_REGION is read further down.
		if (items == null) {
			_resetMakeupEQCollection();
		} else {
			setEqOrder(items);
		}
		setCustomMakeupEq(deserializeMakeupEq(pref.getString("KEY_CUSTOM_EQ", "")));
		setUnitModeCm(pref.getBoolean("KEY_UNIT_MODE_CM", true));
		setFirstAppLaunched(pref.getBoolean("KEY_FIRST_APP_LAUNCHED_FLAG", true));
		setRegion(pref.getString("KEY_LAST_LAUNCHED_REGION", ""));
		setDevFakeRegion(pref.getString("KEY_LAST_LAUNCHED_DEV_FAKE_REGION", ""));
		setForceUpdateVersion(pref.getString("FORCE_UPDATE_VERSION", "0"));
		setDisableLoggingAreas(pref.getString("DISABLE_LOGGING_AREAS", "cn,ru,id,vn"));
		setConnectedProcessor(pref.getBoolean("IS_CONNECTED_PROCESSOR", defaultProcessorConnected));
		setConnectionError(pref.getBoolean("IS_CONNECTION_ERROR", defaultConnectionError));
		setForceUpdateOsVersion(pref.getString("FORCE_UPDATE_OS_VERSION", "0"));
		Logger2.debug(logTag, "_reloadWithPreference() " + toString());
		// Registers for change callbacks only when asked; both shown callers pass false.
		if (register) {
			pref.registerOnSharedPreferenceChangeListener(this);
		}
		// Always returns true; a failed individual read is already replaced by a default along the
		// way.
		return true;
	}

	/**
	 * Produces Base64 text of the Java-serialized object, or an empty string on any failure.
	 * Loading treats an empty string the same as a missing value.
	 */
	private String serialize(Serializable obj) {
		String result = "";

		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			byte[] serializedBytes = baos.toByteArray();
			byte[] bytes = Base64.encode(serializedBytes, Base64.DEFAULT);
			// Base64 output is ASCII, so the platform default charset does not change the text.
			result = new String(bytes);
		} catch(Exception e) {
			Logger2.debug(logTag, e.toString(), e);
			result = "";
		} finally {
			// Closing a ByteArrayOutputStream has no effect; closing the object stream releases
			// nothing external either.
			closeQuietly(baos);
			closeQuietly(oos);
		}

		return result;
	}

	/**
	 * Skips null streams and logs close failures instead of throwing them.
	 */
	private void closeQuietly(Closeable closeeable) {
		if (closeeable != null) {
			try {
				closeeable.close();
			} catch (IOException e) {
				Logger2.debug(logTag, "_close()", e);
			}
		}
	}


	/**
	 * The fallbacks here match resetDefaults, and the user-name fallback is the resource string
	 * set in init.
	 */
	private void loadUserPreferences(SharedPreferences pref) {
		setUserName(pref.getString("KEY_USER_NAME", defaultUserName));
		setEulaAgreed(pref.getBoolean("KEY_AGREED_WITH_EULA", false));
		setEulaVersion(pref.getInt("KEY_AGREED_EULA_VERSION", 1));
		setPrivacyPolicyAgreed(pref.getBoolean("KEY_CONFIGURED_WITH_PRIVACY_POLICY", false));
		setPrivacyPolicyVersion(pref.getInt("KEY_CONFIGURED_PRIVACY_POLICY_VERSION", 1));
		setUsageNoteAgreed(pref.getBoolean("KEY_AGREED_WITH_USAGE_NOTE", false));
		setUsageNoteVersion(pref.getInt("KEY_AGREED_USAGE_NOTE_VERSION", 1));

		// The consent key comes from a resource, so init must have run first, otherwise this looks
		// up a null key.
		setAllowSendDiagnostics(pref.getBoolean(sendDiagLogKey, false));
		setShouldNoticeAoa(pref.getBoolean("KEY_SHOULD_NOTICE_AOA_MAY_NOT_SUPPORT", true));
		setUsbSignalConditionTable(pref.getString("USB_SIGNAL_CONDITION_TABLE_VALUE", "0,1,2,3,4,5,6,7,8,9,10,11"));
	}
}
