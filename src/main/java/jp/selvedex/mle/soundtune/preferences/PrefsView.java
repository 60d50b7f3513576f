package jp.selvedex.mle.soundtune.preferences;

import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;

/**
 * Callback surface for a preferences screen; only populateModel has a counterpart in PrefManager
 * with the same shape.
 */
public interface PrefsView {

	/** Preferenceモデルの読み取り */
	void populateModel(DeviceInfoModel model);

	/** 初期化指示通知 */
	void onReset();

	/**
	 * バージョン変更通知
	 * @param ver バージョン
	 */
	void onVersionChanged(String ver);
	
	/**
	 * フラグ変更通知
	 * @param flg フラグ
	 */
	void onFlagChanged(boolean flg);

}
