/*
 * Edits the band gains of one equalizer, multiBand, received as an extra, and acts as the listener
 * for the EQ fragments. Fragments exchange slider progress values, which BandSettings.BandCount2
 * converts to and from gains, and each real change goes through applyChanges, which saves or sends
 * the EQ according to the preset type. For the FOUNDATION type the activity also follows the
 * session's connection state through broadcasts, compares the speaker layout with a snapshot of
 * the bank taken at start, and then shows a dialog or finishes with an error result. Dialog
 * outcomes come back through onResult, and backing out of the root fragment returns the edited EQ
 * as "multi_band_eq".
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.ActionCallback;
import jp.selvedex.mle.soundtune.fragment.AppDialogs;
import jp.selvedex.mle.soundtune.fragment.BaseCallback;
import jp.selvedex.mle.soundtune.fragment.EqSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.EqSettingsFragment2;
import jp.selvedex.mle.soundtune.fragment.FineTuneFragment;
import jp.selvedex.mle.soundtune.fragment.IndexCallback;
import jp.selvedex.mle.soundtune.fragment.ToggleCallback;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;

@SuppressLint("Registered")
@EActivity(R.layout.activity_eq_settings)
public class EqSettingsActivity extends BaseActivity
        implements EqSettingsFragment.InteractionListener, FineTuneFragment.FineTuneListener,
        AppDialogs.ResultListener {

    //region Attributes
    public enum ErrorCause {
        /**
         * Chosen when a non-processor bank reconnects after its speaker layout changed.
         */
        SpeakerUnmatch,
        /**
         * Chosen when the new connection is unusable and the bank is a processor bank or the
         * speaker layout no longer matches.
         */
        AspIncompatible,
    }

    /**
     * Decides how applyChanges stores edits and whether connection tracking and bank broadcasts
     * are handled at all.
     */
    @Extra
    TuningPreset.PresetType type;
    @Extra
    String source;
    /**
     * The EQ being edited; it is kept in instance state so edits survive recreation, and it is
     * replaced by the live bank's foundation EQ on a bank update broadcast.
     */
    @Extra
    @InstanceState
    MultiBandEq multiBand;
    /**
     * Index into aspSession.getBanks() of the bank being edited; it must be a valid index for
     * getCurrentUnit.
     */
    @Extra
    protected int bankIndex;
    /**
     * Snapshot of the bank taken at start for FOUNDATION only; compared against the live bank to
     * spot a speaker layout change.
     */
    @InstanceState
    protected Bank unit;
    /**
     * Last accepted connection state; it stays null until the first usable state is seen, and that
     * first state is only recorded.
     */
    @InstanceState
    protected BandSettings.ConnectionState connectionState;
    /**
     * True while a connection-change dialog is pending; fragments become read-only and
     * isReloadRequired turns true, which blocks foundation writes.
     */
    @InstanceState
    protected boolean inProgress;
    @InstanceState
    boolean initialized = false;
    //endregion

    //region Properties
    private boolean speakerMismatch = false;

    /**
     * 現在のバンク(A/B)の帯域リストを返します。
     *
     * @return 現在のバンクの帯域リスト、あるいはnull(multiBandが指定されていなかった場合)
     */
    @Nullable
    private List<MultiBandEq.BandGain> getBandList() {
        // Without an EQ every band query falls back to its default: null arrays or progress 120.
        if (multiBand == null) {
            return null;
        }
        // Gains of whichever bank, A or B, multiBand currently has selected.
        return multiBand.getBankMap().get(multiBand.getBank());
    }
    //endregion

    //region Utilities

    /**
     * 変更を設定領域(DBとASP)に適用します。
     */
    private void applyChanges() {
        // No EQ means nothing to store.
        if (multiBand == null) {
            return;
        }

        // Types other than these two are edited in memory only and returned on back press.
        switch (type) {
            case MAKEUP_CUSTOM:
                // Custom makeup EQ is adjusted, saved to preferences and then sent to the session,
                // in that order.
                if (multiBand instanceof EqualizerPreset) {
                    BandSettings.BandCount2.adjust(multiBand);

                    final EqualizerPreset preset = (EqualizerPreset) multiBand;

                    PrefManager.getInstance().setCustomMakeupEq(preset);

                    aspSession.setMakeupEq(preset);
                }
                break;
            case FOUNDATION:
                // Skipped when the edited bank is not the session's current car or while a dialog
                // is pending, so nothing is sent for a bank other than the current one.
                if (isReloadRequired()) {
                    return;
                }

                if (multiBand instanceof FoundationPreset) {
                    BandSettings.BandCount2.adjust(multiBand);

                    aspSession.setFoundationPreset((FoundationPreset) multiBand);
                }
                break;
        }
    }

    /**
     * Returns the last visible fragment implementing BaseCallback in the manager's list, or null
     * if there is none.
     */
    private BaseCallback getVisibleFragment() {
        BaseCallback callback = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.isVisible() && f instanceof BaseCallback) {
                    callback = (BaseCallback) f;
                }
            }
        }

        return callback;
    }

    private void handleConnectionChange() {
        // Connection tracking applies only to foundation editing.
        if (type != TuningPreset.PresetType.FOUNDATION) {
            return;
        }

        BandSettings.ConnectionState newState = BandSettings.resolveConnectionState(
                aspSession.getConnectionMode(), aspSession.getSourceMode(), aspSession.getSourceMode());
        // A repeated broadcast with the same derived state does nothing.
        if (newState == connectionState) {
            return;
        }

        // An unusable state locks editing first; connectionState is left unchanged, so the same
        // change is handled again on the next broadcast.
        if (!isConnectionUsable(newState)) {
            setInProgress(true);

            checkSpeakerMismatch();

            // Processor banks, or any layout mismatch, end the screen at once; otherwise the user
            // is asked to abort with request code 1.
            if (getCurrentUnit().getBankType() == Bank.BankType.PROCESSOR || speakerMismatch) {
                finishWithError(ErrorCause.AspIncompatible);
            } else {
                AppDialogs.EditStateAlerts.showAbortEditing(this, 1);
            }
            return;
        }

        // The first usable state is only recorded; after that, only transitions to Connected or
        // Disconnected trigger the handling below.
        if (connectionState != null) {
            setInProgress(true);

            if (newState == BandSettings.ConnectionState.Connected || newState == BandSettings.ConnectionState.Disconnected) {
                checkSpeakerMismatch();

                // For a processor bank, a reconnect reloads the foundation EQ by replaying a bank
                // update with attribute 16 and offers to keep editing (request 3), while a
                // disconnect offers to abort (request 2).
                if (getCurrentUnit().getBankType() == Bank.BankType.PROCESSOR) {
                    if (newState == BandSettings.ConnectionState.Connected) {
                        onBroadcastReceived("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED", 16);
                        AppDialogs.EditStateAlerts.showKeepEditingWithReloaded(this, 3);
                    } else {
                        AppDialogs.EditStateAlerts.showAbortEditing(this, 2);
                    }
                } else {
                    if (newState == BandSettings.ConnectionState.Connected) {
                        if (speakerMismatch) {
                            finishWithError(ErrorCause.SpeakerUnmatch);
                            return;
                        } else {
                            AppDialogs.EditStateAlerts.showAbortEditing(this, 1);
                        }
                    } else {
                        // inProgress was just set to true above, so isReloadRequired is always
                        // true here and the session is switched back to bankIndex before the
                        // dialog.
                        if (isReloadRequired()) {
                            selectBank();
                        }

                        AppDialogs.EditStateAlerts.showAbortEditing(this, 2);
                    }
                }
            }
        }

        connectionState = newState;
    }

    /**
     * Only processor and sample banks are compared; the flag is set when the snapshot's speaker
     * layout value differs from the live bank's.
     */
    private void checkSpeakerMismatch() {
        if (unit == null) {
            return;
        }

        Bank.BankType bankType = unit.getBankType();
        if (bankType != Bank.BankType.PROCESSOR && bankType != Bank.BankType.SAMPLE) {
            return;
        }

        if (unit.getSpeakerLayout().getValue() != getCurrentUnit().getSpeakerLayout().getValue()) {
            speakerMismatch = true;
        }
    }

    /**
     * Live bank from the session, which may differ from the snapshot held in unit.
     */
    private Bank getCurrentUnit() {
        return aspSession.getBanks().get(bankIndex);
    }

    /**
     * True when the session's current car index differs from bankIndex, or while a dialog is
     * pending.
     */
    private boolean isReloadRequired() {
        return bankIndex != aspSession.getCurrentCarIndex() || inProgress;
    }

    private void selectBank() {
        aspSession.setBankIndex(bankIndex);
    }
    //endregion

    //region EqSettingsFragment.onInteractionListener

    @Override
    public void onItemClick(int position, long id, String tag, @Nullable View[] views) {
        // unused
    }

    /**
     * 指定されたインデックスの帯域ゲイン値(プログレス値)を取得します。
     *
     * @param index プログレス値を取得する帯域のインデックス番号
     * @return プログレス値
     */
    @Override
    public int getBandProgress(int index) {
        // Out-of-range indexes and a missing list return 120 instead of throwing.
        final List<MultiBandEq.BandGain> list = getBandList();
        return list != null && index >= 0 && index < list.size()
                ? BandSettings.BandCount2.toProgress(list.get(index).getGain()) : 120;
    }

    /**
     * 各帯域のゲイン値(プログレス値)を取得します。
     *
     * @return 現在の帯域設定値(プログレス値)
     */
    @Override
    public int[] unregisterStateReceiver() {
        // Converts every band gain of the active bank to progress; returns null when there is no
        // EQ.
        int[] values = null;
        List<MultiBandEq.BandGain> list = getBandList();
        if (list != null) {
            values = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                values[i] = BandSettings.BandCount2.toProgress(list.get(i).getGain());
            }
        }
        return values;
    }

    @Override
    public boolean handleDrivingState() {
        // Lock flag of the EQ itself; isEqLocked simply delegates here.
        return multiBand.isLocked();
    }

    @Override
    public boolean isEqLocked() {
        return handleDrivingState();
    }

    @Override
    public MultiBandEq.EqBank getActiveBank() {
        if (multiBand == null) {
            return null;
        }

        return multiBand.getBank();
    }

    @Override
    public boolean isReadOnly() {
        // Fragments treat the EQ as read-only whenever a connection-change dialog is pending.
        return inProgress;
    }

    @Override
    public void resetBands() {
        // Resetting is handled the same way as a back press: pop a fragment or finish with the
        // result.
        onBackPressed();
    }

    /**
     * EQのデフォルト値(帯域のゲイン値0.0dB)を取得して各帯域の値に適用します。
     *
     * @return デフォルト値のプログレス値から成る配列
     */
    @Override
    public int[] getDefaultValues() {
        // Zeroes every gain in the model itself, then stores it; applyChanges runs even when there
        // is no list, and it returns early only when multiBand is null.
        int[] values = null;
        List<MultiBandEq.BandGain> list = getBandList();
        if (list != null) {
            values = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setGain(0.0f);
                values[i] = BandSettings.BandCount2.toProgress(0.0f);
            }
        }
        applyChanges();
        return values;
    }

    @Override
    public TuningPreset.PresetType getPlanType() {
        return type;
    }

    @Override
    public SourceType getLibraryState() {
        return aspSession.getSourceMode();
    }

    @Override
    public void onNavigationRequested() {
    }
    //endregion

    //region AppCompatActivity
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The root fragment is itself on the back stack, so a count of 1 means only the root is
        // shown and the activity finishes with the EQ as its result.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            setResult(RESULT_OK, new android.content.Intent().putExtra("multi_band_eq", (Serializable) multiBand));
            supportFinishAfterTransition();
        }
    }
    //endregion

    //region BaseActivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eq_settings);

        // Sensor landscape orientation is requested on every SDK level except Android O (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            showFragment(EqSettingsFragment2.showConvertConfirm()
                    .build(), "eq");
        }
    }

    @Override
    public void configureToolbar(Toolbar toolbar, String title, boolean hasParent) {
        // unused
    }

    /**
     * Does nothing if a fragment with the tag already exists; otherwise it replaces the content
     * and adds to the back stack, which onBackPressed counts.
     */
    private void showFragment(@NonNull Fragment fragment, @NonNull String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            fm.beginTransaction()
                    .replace(R.id.content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    @Override
    protected void onLayoutReady() {
        // Replays a connection broadcast and a bank broadcast so a foundation edit starts with a
        // recorded connection state and an EQ loaded from the current bank; for other types
        // neither action is handled.
        onBroadcastReceived("ACTION_ASP_USB_CONNECTION_MODE_UPDATED", 0);
        onBroadcastReceived("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED", 16);
    }

    /**
     * 処理中フラグを設定します。
     *
     * @param value 処理中フラグの値(処理中はtrue)
     */
    private void setInProgress(boolean value) {
        // Fragments are notified only on a real change, and only the content fragment that
        // implements ToggleCallback.
        if (value != inProgress) {
            inProgress = value;
            final BaseCallback callback = findDialogById(getSupportFragmentManager(), R.id.content);
            if (callback instanceof ToggleCallback) {
                ((ToggleCallback) callback).onToggled(value);
            }
        }
    }

    @AfterViews
    void initializeUnit() {
        // The snapshot is taken once, after injection and onCreate, for later speaker-layout
        // comparison.
        if (type == TuningPreset.PresetType.FOUNDATION) {
            unit = getCurrentUnit();
        }
    }

    /**
     * 更新された帯域ゲイン値(プログレス値)を各帯域に適用して変更があれば設定を適用します。
     *
     * @param index    ゲイン値を変更された帯域のインデックス
     * @param progress 変更後のゲイン値(プログレス値)
     * @return ゲイン値に変化があればtrue、それ以外ならfalse
     */
    @Override
    public boolean acceptBandGain(int index, int progress) {
        // Compares in progress units: if the stored gain converts to progress 130 and 130 arrives,
        // nothing is written and false is returned.
        boolean result = false;
        List<MultiBandEq.BandGain> list = getBandList();
        if (list != null && index >= 0 && index < list.size()) {
            int p = BandSettings.BandCount2.toProgress(list.get(index).getGain());
            if (p != progress) {
                list.get(index).setGain(BandSettings.BandCount2.toGain(progress));
                applyChanges();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void applyBands(int[] bands) {
        List<MultiBandEq.BandGain> list = getBandList();
        // An array whose length differs from the band count is ignored without any change.
        if (list != null && bands.length == list.size()) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setGain(BandSettings.BandCount2.toGain(bands[i]));
            }
            applyChanges();
        }
    }

    @Override
    public boolean setEqLocked(boolean value) {
        // Stores and returns true only when the lock flag actually changes.
        boolean result = false;
        if (multiBand.isLocked() != value) {
            multiBand.setLocked(value);
            applyChanges();
            result = true;
        }
        return result;
    }

    /**
     * 呼び出し元の画面で指定された編集対象バンク(A/B)と異なるバンクが指定されたら該当バンクの値を読み込みます。
     *
     * @param bank 新たに指定されたバンク(A/B)
     * @return 該当バンクが指定されたバンクと異なれば該当バンクのeq値を含む配列、異なるバンクでなければnull
     */
    @Override
    public int[] loadBankValues(MultiBandEq.EqBank bank) {
        // Selecting the bank that is already active returns null and stores nothing; otherwise the
        // newly selected bank's progress values are returned and the selection is stored.
        int[] result = null;
        if (multiBand.getBank() != bank) {
            multiBand.setBank(bank);
            List<MultiBandEq.BandGain> list = getBandList();
            if (list != null) {
                result = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    result[i] = BandSettings.BandCount2.toProgress(list.get(i).getGain());
                }
            }
            applyChanges();
        }
        return result;
    }

    /**
     * 現在の帯域数と異なる帯域数が指定されたら該当帯域数の値を読み込みます。
     *
     * @param bandCount 新たに指定された帯域数(13/31)
     * @return 該当タブが指定されたタブと異なれば該当タブの帯域設定eq値を含む配列、異なるタブでなければnull
     */
    @Override
    public int[] loadBandValues(int bandCount) {
        // Converts both banks to the requested band count through the session into fresh lists;
        // any failed conversion or an unhandled band type returns null with multiBand untouched.
        int[] result = null;
        if (multiBand.getBandType().getBandCount() != bandCount) {
            MultiBandEq.BandType bandType = MultiBandEq.BandType.fromCode(bandCount);
            ArrayList<MultiBandEq.BandGain> listA = new ArrayList<>();
            ArrayList<MultiBandEq.BandGain> listB = new ArrayList<>();

            switch (bandType) {
                case BAND_13:
                    if (!aspSession.applyBandGains(multiBand.getBankMap().get(MultiBandEq.EqBank.A), listA)) {
                        return null;
                    }
                    if (!aspSession.applyBandGains(multiBand.getBankMap().get(MultiBandEq.EqBank.B), listB)) {
                        return null;
                    }
                    break;
                case BAND_31:
                    if (!aspSession.setBandGains(multiBand.getBankMap().get(MultiBandEq.EqBank.A), listA)) {
                        return null;
                    }
                    if (!aspSession.setBandGains(multiBand.getBankMap().get(MultiBandEq.EqBank.B), listB)) {
                        return null;
                    }
                    break;
                default:
                    return null;
            }
            // Both banks are replaced together, and the band type is updated only after both
            // conversions have succeeded.
            BandSettings.BandCount2.adjust(listA);
            BandSettings.BandCount2.adjust(listB);
            multiBand.getBankMap().put(MultiBandEq.EqBank.A, listA);
            multiBand.getBankMap().put(MultiBandEq.EqBank.B, listB);
            multiBand.setBandType(bandType);

            List<MultiBandEq.BandGain> list = getBandList();
            if (list != null) {
                result = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    result[i] = BandSettings.BandCount2.toProgress(list.get(i).getGain());
                }
            }
            applyChanges();
        }
        return result;
    }

    /**
     * USB接続やソース状態、バンク設定更新のブロードキャストを処理します。
     */
    @Override
    protected void onBroadcastReceived(String action, int attribute) {
        // Foundation editing handles connection and bank actions through the content fragment;
        // other types only confirm a source change on the visible fragment.
        if (type == TuningPreset.PresetType.FOUNDATION) {
            final BaseCallback callback = findDialogById(getSupportFragmentManager(), R.id.content);
            if (callback != null) {
                switch (action) {
                    case "ACTION_ASP_CONNECTION_STATUS_UPDATED":
                    case "ACTION_ASP_USB_CONNECTION_MODE_UPDATED":
                    case "ACTION_ASP_SOURCE_MODE_UPDATED":
                        handleConnectionChange();
                        // After the connection handling, a source mode change also confirms a
                        // fragment that implements ActionCallback.
                        if ("ACTION_ASP_SOURCE_MODE_UPDATED".equals(action) && isSourceFragment(callback)) {
                            ((ActionCallback) callback).onConfirm();
                        }
                        break;
                    case "ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED":
                        checkSpeakerMismatch();
                        // Only attributes with the 0x10 bit reload the EQ: 16 & 0x10 is 16, so it
                        // reloads, while 0 leaves multiBand as it is.
                        if ((attribute & 0x10) != 0 && callback instanceof IndexCallback) {
                            multiBand = getCurrentUnit().getFoundationEq();
                            ((IndexCallback) callback).onIndexChanged(attribute);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            final BaseCallback callback = getVisibleFragment();
            if (callback != null) {
                if ("ACTION_ASP_SOURCE_MODE_UPDATED".equals(action) && isSourceFragment(callback)) {
                    ((ActionCallback) callback).onConfirm();
                }
            }
        }
    }

    private boolean isSourceFragment(final BaseCallback fragment) {
        // instanceof already yields false for null.
        return fragment != null && fragment instanceof ActionCallback;
    }

    /**
     * InProgress counts as usable, Connected only while isSourceActive() holds, and every other
     * state is usable.
     */
    private boolean isConnectionUsable(BandSettings.ConnectionState state) {
        if (state == BandSettings.ConnectionState.InProgress) {
            return true;
        } else {
            return state != BandSettings.ConnectionState.Connected || isSourceActive();
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (type != TuningPreset.PresetType.FOUNDATION) {
            return;
        }

        switch (requestCode) {
            case 1:
                // Returns the bank index, whether the user chose to save (dialog OK), and an
                // aborting flag, then closes.
                setResult(RESULT_OK, new android.content.Intent()
                        .putExtra("bank_index", bankIndex)
                        .putExtra("is_saving", resultCode == RESULT_OK)
                        .putExtra("aborting", true));
                supportFinishAfterTransition();
                break;
            case 2:
            case 3:
                // Editing is enabled again, and fragments are notified through ToggleCallback.
                setInProgress(false);
                break;
        }
    }

    /**
     * The result code is still RESULT_OK; the caller must check "force_aborting" to detect the
     * error.
     */
    private void finishWithError(ErrorCause cause) {
        setResult(RESULT_OK, new Intent()
                .putExtra("force_aborting", true)
                .putExtra("force_aborting_cause", cause));
        supportFinishAfterTransition();
    }
    //endregion
}
