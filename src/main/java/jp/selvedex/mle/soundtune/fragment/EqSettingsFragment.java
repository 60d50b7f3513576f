/*
 * Runs an equalizer editing screen: band gains come from the host activity through
 * InteractionListener, are drawn in an EqView, and user edits go back through acceptBandGain,
 * applyBands and setEqLocked. Changing the band count goes through convertBands, with a
 * confirmation dialog first when moving to the small count; that dialog's answer and the fine-tune
 * editor's result both return through onActivityResult by request code. The clipboard, lock state
 * and zoom range are fields shared by several handlers, and the clipboard is cleared whenever the
 * band count changes so that a paste matches the shown bands. The host drives the fragment through
 * onToggled and onIndexChanged, which pause or reload the view and pass the event on to an open
 * FineTuneFragment.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.fragment.caution.EqStatusBanner;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;
import jp.selvedex.mle.soundtune.widget.EqView;
import jp.selvedex.mle.soundtune.widget.EqZoomBar;
import jp.selvedex.mle.soundtune.widget.EqualizerCurveView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * イコライザ調整画面
 */
@EFragment(R.layout.fragment_eq_settings)
public class EqSettingsFragment extends Fragment
        implements IndexCallback, ToggleCallback, ActionCallback {
    /* 詳細パネルのリクエストコード */
    private static final int REQUEST_ONSCREEN_BAND_EDITOR = 1;
    /* バンド変換確認のリクエストコード */
    private static final int REQUEST_CONVERT_BANDS = 2;

    /**
     * Built in setupViews from the unit string as "%5s<unit>  %8s", then filled with a band label
     * and a level label by the band change listener.
     */
    private String readoutFormat;

    /*****************************************
     *
     * Interaction listener
     *
     ****************************************/
    public interface InteractionListener extends LibraryStateProvider {
        /**
         * Read by onResume and showStatus; the FOUNDATION plan skips both the screen report and
         * the status banner.
         */
        TuningPreset.PresetType getPlanType();
        /**
         * Used by loadBands to check the bank radio that matches the host's active bank.
         */
        MultiBandEq.EqBank getActiveBank();
        /* 設定値の書き込み */
        void applyBands(int[] values);
        /* 設定値の読み出し（更新用バッファ） */
        int[] unregisterStateReceiver();
        /* リセット用の初期値の読み出し */
        int[] getDefaultValues();
        /* 設定値の読み出し（変換用） */
        @Nullable int[] loadBandValues(int bands);
        /**
         * A null return leaves the view unchanged when the user switches banks.
         */
        @Nullable int[] loadBankValues(MultiBandEq.EqBank bank);
        /* 機器状態読みだし */
        boolean isReadOnly();
        /* 編集のキャンセル */
        void resetBands();
        /* 操作ロック */
        boolean setEqLocked(boolean lock);
        /* 操作ロック状態の読み出し */
        boolean isEqLocked();
        /* バンドゲイン変更イベント */
        boolean acceptBandGain(int band, int gain);
    }

    /** インタラクションリスナ */
    private InteractionListener interactionListener;

    /* 画面部品 */
    @ViewById(R.id.eqZoomViews) View zoomViews;
    @ViewById(R.id.eqInfoText) TextView infoText;
    @ViewById(R.id.eqQuickPlayButton) ImageButton quickPlayButton;
    @ViewById(R.id.eqLockToggle) CompoundButton lockToggle;
    @ViewById(R.id.eqBankRadios) RadioGroup bankRadios;
    @ViewById(R.id.eqBankARadio) RadioButton bankARadio;
    @ViewById(R.id.eqBankBRadio) RadioButton bankBRadio;
    /**
     * Main band editor; setupViews makes zoomPreview its slave view and attaches the band change
     * listener.
     */
    @ViewById(R.id.eqMainView) EqView eqView;
    @ViewById(R.id.eqZoomScale) TextView zoomScaleText;

    /* 周波数カーブ表示切替 */
    @ViewById(R.id.eqViewSwitcher) ViewSwitcher viewSwitcher;
    @ViewById(R.id.eqZoomPreview) EqualizerCurveView zoomPreview;
    /**
     * Its range is stored in zoomRange so the zoom survives a configuration change.
     */
    @ViewById(R.id.eqZoomBar) EqZoomBar zoomBar;

    /* ボタン */
    @ViewById(R.id.eqFineTuneButton) Button fineTuneButton;
    @ViewById(R.id.eqResetButton) Button resetButton;
    @ViewById(R.id.eqCopyButton) Button copyButton;
    @ViewById(R.id.eqPasteButton) Button pasteButton;
    /* バンド数切替 */
    @ViewById(R.id.eqBandsNumberRadios) RadioGroup bandsNumberRadios;
    @ViewById(R.id.eqBandsSmallRadio) RadioButton bandsSmallRadio;
    @ViewById(R.id.eqBandsLargeRadio) RadioButton bandsLargeRadio;

    /* パネル切替 */
    @ViewById(R.id.eqPanelToggle) CompoundButton panelToggle;
    @ViewById(R.id.eqUpperPanel) View upperPanel;
    @ViewById(R.id.eqLowerPanel) View lowerPanel;

    /**
     * Clipboard
     * 画面回転時も消えないように状態として保存しておく
     */
    @InstanceState int[] clipboard = null;

    /* ロックされるビュー */
    private List<View> lockableViews = new ArrayList<>();

    /*****************************************
     *
     * ライフサイクル
     *
     ****************************************/
    public EqSettingsFragment() {
        // The fragment object is kept when the activity is recreated, so plain fields such as
        // lockableViews and the listeners outlive the view; interactionListener is reset on each
        // attach.
        setRetainInstance(true);
    }


    /**
     * アタッチ
     * @param context context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof InteractionListener) {
            interactionListener = (InteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    /**
     * アタッチ解除
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; most handlers check for null first and do nothing while detached.
        interactionListener = null;
    }

    /*****************************************
     *
     * 機器エラー処理
     *
     ****************************************/
    @Override
    public void onConfirm() {
        // Error confirmation from the device shows the status banner again, this time animated.
        showStatus(true);
    }

    /*****************************************
     *
     * データロード
     *
     ****************************************/

    /**
     * バンドゲインをロードして画面に反映する
     */
    private void loadBands(int lastBands) {
        // lastBands is the band count the view currently shows; setupViews passes 0, so the first
        // load always sets the coding unless the array is empty.
        if (interactionListener == null) {
            return;
        }

        // A null result leaves the view and radios untouched.
        int[] values = interactionListener.unregisterStateReceiver();

        if (values != null) {
            // バンド数が変わった場合は表示を切り替えてクリップボードを破棄する
            if (lastBands != values.length) {
                // setCoding runs before setEqValues so the view has the new number of bands before
                // the values arrive.
                eqView.setCoding(values.length);
                setClipboard(null);
            }

            Log.d("tuning!load", Arrays.toString(values));

            eqView.setEqValues(values);

            // バンク・バンド数・ロック状態を反映する
            checkBank(interactionListener.getActiveBank());
            // Bank, band count radio and lock toggle are synced only after values were loaded.
            checkBandRadio(values.length);
            setLocked(interactionListener.isEqLocked());
        }
    }

    /** バンク変更時の処理 */
    @CheckedChange({R.id.eqBankARadio, R.id.eqBankBRadio})
    void onBankChanged(CompoundButton buttonView, boolean isChecked) {
        // A RadioGroup change fires for both the button being unchecked and the one being checked;
        // only the checked one loads values.
        if (!isChecked) {
            return;
        }
        // Any button other than bankARadio maps to bank B.
        MultiBandEq.EqBank targetBank = buttonView == bankARadio ? MultiBandEq.EqBank.A : MultiBandEq.EqBank.B;

        if (interactionListener != null) {
            int[] values = interactionListener.loadBankValues(targetBank);
            if (values != null) {
                eqView.applyValues(values, true);
            }
        }
    }

    /**
     * EQバンクを選択表示する
     * @param bank バンク識別子
     */
    private void checkBank(MultiBandEq.EqBank bank) {
        // Child 0 is taken as bank A and child 1 as bank B, so the radio layout order must match.
        RadioButton button = (RadioButton)bankRadios.getChildAt(bank == MultiBandEq.EqBank.A ? 0 : 1);
        button.setChecked(true);
    }

    /*****************************************
     *
     * バンド数変更
     *
     ****************************************/

    /** バンド変更時の処理 */
    @Click({R.id.eqBandsSmallRadio, R.id.eqBandsLargeRadio})
    void onBandCountChanged(CompoundButton buttonView) {
        // 変換確認ダイアログ表示中は何もしない
        FragmentManager manager = getParentFragmentManager();
        // While the confirmation dialog is showing, further band clicks are ignored; its result
        // decides the radio state.
        Fragment dialog = manager.findFragmentByTag("convert_eq");
        if (dialog != null) {
            return;
        }
        // The radios are disabled while the host is paused (onToggled(true)); the click may
        // already have checked a radio, so it is set back to the current count.
        if (!bandsNumberRadios.isEnabled()) {
            syncBandRadio();
            return;
        }
        if (interactionListener != null) {
            // The chosen count is compared with the current array length; clicking the radio that
            // already matches does nothing.
            int go = buttonView.getId() == R.id.eqBandsSmallRadio ? BandSettings.BandCount.SMALL : BandSettings.BandCount.LARGE;
            if (interactionListener.unregisterStateReceiver().length != go) {
                // Going to SMALL drops band data, so it waits for the dialog; going to LARGE
                // converts at once.
                if (go == BandSettings.BandCount.SMALL) {
                    // データロストが起きる
                    showConvertConfirm();
                } else {
                    convertBands();
                }
            }
        }
    }

    /**
     * バンドコンバートを実行する
     */
    private void convertBands() {
        if (interactionListener != null) {
            // 現在のバンドと逆のバンド数を選択する
            int[] readBuf = interactionListener.unregisterStateReceiver();
            // The target is the opposite of the current count: a SMALL-length buffer converts to
            // LARGE, and any other length converts to SMALL.
            int go = readBuf.length == BandSettings.BandCount.SMALL ? BandSettings.BandCount.LARGE : BandSettings.BandCount.SMALL;

            // 設定読み出し
            int[] values = interactionListener.loadBandValues(go);
            // A null result means the listener supplied no values for that count, so the radio is
            // set back to the current count instead.
            if (values != null) {
                eqView.setCoding(go);
                eqView.setEqValues(values);
                checkBandRadio(go);
                // 異なるバンド数のクリップボードを貼り付けてはいけない
                setClipboard(null);
            } else {
                syncBandRadio();
            }
        }
    }

    /** バンドラジオを現在のバンド数に合わせる */
    private void syncBandRadio() {
        if (interactionListener != null) {
            checkBandRadio(interactionListener.unregisterStateReceiver().length);
        }
    }

    /** バンド数ラジオボタンを選択表示する */
    private void checkBandRadio(int bands) {
        // Child 0 is the small-count radio and any other count checks child 1.
        RadioButton radioButton = (RadioButton)bandsNumberRadios.getChildAt(bands == BandSettings.BandCount.SMALL ? 0 : 1);
        radioButton.setChecked(true);
    }

    /*****************************************
     *
     * View
     *
     ****************************************/

    @AfterViews
    void setupViews() {
        String formatUnit = getString(R.string.unit_hz);
        // "%%" escapes to a literal "%", so a unit string U yields the pattern "%5sU  %8s" with
        // two placeholders.
        this.readoutFormat = String.format(Locale.ENGLISH, "%%5s%s  %%8s", formatUnit);

        // ロック可能オブジェクトのセットアップ
        lockableViews.clear();
        // The list was cleared just above because this method runs again for each new view of the
        // retained instance, and stale views would otherwise pile up.
        lockableViews.add(eqView);
        lockableViews.add(fineTuneButton);
        lockableViews.add(bandsSmallRadio);
        lockableViews.add(bandsLargeRadio);
        lockableViews.add(resetButton);
        lockableViews.add(copyButton);

        // パネル表示の初期化
        switchPanel(panelToggle.isChecked());
        // The preview curve follows the main view so the zoom bar shows the same curve.
        eqView.setEqSlave(zoomPreview);

        // バンドデータをロードする
        loadBands(0);

        // The root view takes focus so the back key reaches keyListener.
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(keyListener);
        }

        // zoom range
        zoomBar.setOnZoomBarListener(zoomBarListener);
        // Restores the saved zoom range on the bar.
        zoomBar.setRange(zoomRange, true);

        // Band change
        eqView.setOnEqBandChangeListener(bandChangeListener);
    }

    /** パネルトグルボタンの状態変更時の処理 */
    @CheckedChange(R.id.eqPanelToggle)
    void onPanelToggled(CompoundButton buttonView, boolean isChecked) {
        switchPanel(isChecked);
    }

    /** パネル切替え */
    private void switchPanel(boolean lower) {
        // The switcher holds the two panels and showNext flips between them, so it must run only
        // when the shown panel is not the target one.
        View current = viewSwitcher.getCurrentView();
        Animation inAttribs = null, outAttribs = null;
        if (lower) {
            if (current != lowerPanel) {
                inAttribs = AnimationUtils.loadAnimation(getContext(), R.anim.eq_panel_lower_in);
                outAttribs = AnimationUtils.loadAnimation(getContext(), R.anim.eq_panel_upper_out);
            }
        } else {
            if (current != upperPanel) {
                inAttribs = AnimationUtils.loadAnimation(getContext(), R.anim.eq_panel_upper_in);
                outAttribs = AnimationUtils.loadAnimation(getContext(), R.anim.eq_panel_lower_out);
            }
        }

        // Both animations stay null when the target panel is already shown, making the call a
        // no-op; for example, the initial call from setupViews with an unchecked toggle and the
        // upper panel current.
        if (inAttribs != null && outAttribs != null) {
            viewSwitcher.setInAnimation(inAttribs);
            viewSwitcher.setOutAnimation(outAttribs);
            viewSwitcher.showNext();
        }
    }

    /** パネルトグルボタンのアニメーション */
    @SuppressWarnings("unused")
    @Click(R.id.eqPanelToggle)
    void animateToggle(CompoundButton buttonView) {
        // The rotation direction follows the toggle's new checked state, and its duration is set
        // to match the panel switch.
        int animid = buttonView.isChecked() ? R.anim.eq_toggle_rotation_cw : R.anim.eq_toggle_rotation_ccw;
        Animation animation = AnimationUtils.loadAnimation(getContext(), animid);
        animation.setDuration(getResources().getInteger(R.integer.eq_panel_switch_duration));
        buttonView.startAnimation(animation);
    }

    /** ロック処理 */
    @Click(R.id.eqLockToggle)
    void onLockClick(View buttonView) {
        // The toggle has already changed its checked state by the time the click arrives, so that
        // state is the new lock value.
        setLocked(((CompoundButton)buttonView).isChecked());
    }

    /**
     * アプリ動作ロック
     * @param locked アプリ動作をロックする場合true
     */
    private void setLocked(boolean locked) {
        // Re-set here because setLocked is also called from loadBands with the host's lock state.
        lockToggle.setChecked(locked);

        // The paste button is kept out of lockableViews because it also depends on whether the
        // clipboard holds data.
        for (View view : lockableViews) {
            view.setEnabled(!locked);
        }

        // クリップボードに連動
        pasteButton.setEnabled(clipboard != null && !locked);

        if (interactionListener != null) {
            // The host is told the new lock state; the returned boolean is not used.
            interactionListener.setEqLocked(locked);
        }
    }

    /** EQ設定値画面のリセット処理（ボタンタップで呼び出す） */
    @Click(R.id.eqResetButton)
    void confirmReset() {
        // On OK the host's default values are only written into the view; Cancel does nothing.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.alert_title_are_you_sure)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (interactionListener != null) {
                            int[] values = interactionListener.getDefaultValues();
                            eqView.setEqValues(values);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * 詳細パネルを開く
     */
    @Click(R.id.eqFineTuneButton)
    void openBandEditor() {
        // Does nothing when the host reports read-only; a negative band index, meaning no
        // selection, opens the editor at band 0.
        if (interactionListener != null && !interactionListener.isReadOnly()) {
            FineTuneFragment ft = FineTuneFragment.newInstance(Math.max(eqView.getBandIndex(), 0));
            // The result comes back to onActivityResult with REQUEST_ONSCREEN_BAND_EDITOR.
            ft.setTargetFragment(this, REQUEST_ONSCREEN_BAND_EDITOR);
            ft.show(getParentFragmentManager(), FineTuneFragment.class.getName());
        }
    }

    /*****************************************
     *
     * Application life cycle
     *
     ****************************************/

    @Override
    public void onResume() {
        // The banner is refreshed without animation each time the screen resumes.
        super.onResume();

        // ステータスの表示とか
        showStatus(false);

        // プラン状況を見て報告を出す
        if (interactionListener.getPlanType() != TuningPreset.PresetType.FOUNDATION) {
            // Screen reports are sent only for plans other than FOUNDATION.
            AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.makeup_eq_custom_eq);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled; other result codes are ignored for both requests.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ONSCREEN_BAND_EDITOR:
                    // The view reloads the listener's current values and moves to the band the
                    // editor returned, keeping the current index if the extra is missing.
                    if (interactionListener != null) {
                        // selected data
                        int selection = data.getIntExtra(FineTuneFragment.getBandIndexKey(), eqView.getBandIndex());

                        // ドラフトを取得する
                        int[] drafts = interactionListener.unregisterStateReceiver();
                        eqView.setEqValues(drafts);
                        eqView.setBandIndex(selection);

                        // ステータスを更新する
                        showStatus(false);
                    }
                    break;
                case REQUEST_CONVERT_BANDS:
                    // A missing result extra defaults to BUTTON_NEGATIVE, so anything other than
                    // an explicit positive answer keeps the current band count.
                    if (data.getIntExtra(AppDialogs.MessageDialogFragment.getResultKey(), AlertDialog.BUTTON_NEGATIVE) == AlertDialog.BUTTON_POSITIVE) {
                        // データロストの操作を許可された
                        convertBands();
                    } else {
                        // バンドラジオを現在のバンド数に合わせる
                        syncBandRadio();
                    }
                    break;
            }
        }
    }

    /*****************************************
     *
     * Intent and lifecycle
     *
     ****************************************/

    @Override
    public void onToggled(boolean wake) {
        // Pausing dismisses any open conversion dialog and sets the radios back, since converting
        // while paused is not allowed.
        if (wake) {
            // 変換アラートを削除
            Fragment dialog = getParentFragmentManager().findFragmentByTag("convert_eq");
            if (dialog != null) {
                ((DialogFragment)dialog).dismiss();
                syncBandRadio();
            }
        }
        // The same flag pauses the EQ view and disables the band count radios, and clearing it
        // undoes both.
        eqView.setPaused(wake);
        bandsNumberRadios.setEnabled(!wake);
        // サブダイアログ
        BaseCallback callback = BaseActivity.findDialogByTag(getParentFragmentManager(), FineTuneFragment.class.getName());
        // The open fine-tune dialog, if found and able to take it, gets the same toggle.
        if (callback instanceof ToggleCallback) {
            ((ToggleCallback)callback).onToggled(wake);
        }
    }

    /**
     * The checked radio's count is passed as lastBands, so the coding and clipboard reset only if
     * the new data has a different band count.
     */
    @Override
    public void onIndexChanged(int index) {
        // バンドデータを再ロードする
        loadBands(bandsSmallRadio.isChecked() ? BandSettings.BandCount.SMALL : BandSettings.BandCount.LARGE);

        // サブダイアログ
        BaseCallback callback = BaseActivity.findDialogByTag(getParentFragmentManager(), FineTuneFragment.class.getName());
        if (callback instanceof IndexCallback) {
            ((IndexCallback)callback).onIndexChanged(index);
        }
    }

    /**
     * Required by ActionCallback; this screen does nothing on reset.
     */
    @Override
    public void onReset() {
    }

    /*****************************************
     *
     * EQ操作
     *
     ****************************************/

    /** キー入力リスナ */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        // Only the key-up of BACK cancels editing and consumes the event; all other keys and the
        // key-down pass through.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                // Cancel
                cancelEdit();
                return true;
            }

            return false;
        }
    };

    @Click(R.id.eqBackButton)
    void cancelEdit() {
        // Cancelling is handed to the host, which restores the bands on its side.
        if (interactionListener != null) {
            interactionListener.resetBands();
        }
    }

    /**
     * 情報ダイアログを表示
     */
    @Click(R.id.eqQuickPlayButton)
    void showInfoDialog() {
        // The dialog is shown with argument 0 and no tag.
        QuickPlayFragment fragment = QuickPlayFragment.newInstance(0);
        fragment.show(getParentFragmentManager(), null);
    }

    /** ズームバー変更時のリスナ */
    private EqZoomBar.OnZoomChangeListener zoomBarListener = new EqZoomBar.OnZoomChangeListener() {
        @Override
        public void onRangeChanged(EqZoomBar bar, int[] values, boolean fromUser) {
            // Changes not made by the user are ignored so the stored range and view are not
            // rewritten.
            if (!fromUser) {
                return;
            }

            // 値を保存する
            zoomRange[0] = values[0]; zoomRange[1] = values[1];

            // ズーム・シフトを指示する
            float scale = bar.getZoomScale();
            // Shift scales the left edge by the zoom; for example values[0] = 20 and scale 2.0
            // give 0.4.
            float shift = ((float)values[0] * scale) / 100f;

            // 画面に反映させる
            eqView.setZoom(scale, shift);

            // 倍率が変わった場合は一時的に表示する
            if (currentZoom != scale) {
                // Shows the scale as a percent, for example 1.5 becomes "150%"; since currentZoom
                // starts at 0, the first user zoom always shows it.
                zoomScaleText.setText(String.format(Locale.ENGLISH, "%d%%", (int)(scale * 100f)));
                zoomScaleText.setAlpha(1f);

                // 遅れてフェードアウトさせる
                ObjectAnimator animator = ObjectAnimator.ofFloat(zoomScaleText, "alpha", zoomScaleText.getAlpha(), 0f).setDuration(300);
                // The label stays fully visible for 300 ms, then fades over 300 ms; auto-cancel
                // stops an earlier fade on the same label when a new one starts.
                animator.setStartDelay(300);
                animator.setAutoCancel(true);
                animator.start();

                currentZoom = scale;
            }
        }
    };

    /** ズーム状態 */
    @InstanceState int[] zoomRange = {0, 100};
    /**
     * Last displayed zoom scale, used to show the label only when the scale really changes.
     */
    @InstanceState float currentZoom = 0f;

    /**
     * バンドデータをクリップボードにコピーする
     */
    @Click(R.id.eqCopyButton)
    void copyBands() {
        if (interactionListener != null) {
            // A copy is stored so the clipboard does not share the array returned by the listener.
            int[] original = interactionListener.unregisterStateReceiver();
            setClipboard(Arrays.copyOf(original, original.length));
        }
    }

    /**
     * クリップボードのデータをペーストする
     */
    @Click(R.id.eqPasteButton)
    void pasteBands() {
        // Pasting with an empty clipboard does nothing; otherwise the same array is sent to the
        // host and then drawn.
        if (clipboard == null) {
            return;
        }
        if (interactionListener != null) {
            interactionListener.applyBands(clipboard);
            eqView.setEqValues(clipboard);
        }
    }

    /**
     * バンドデータを保持するクリップボードを更新する（Pasteボタンの有効状態も更新する）
     * @param bands クリップボードデータ（nullは無効を表す）
     */
    private void setClipboard(@Nullable int[] bands) {
        // The paste button follows the clipboard here without checking the lock; setLocked also
        // combines the two states.
        clipboard = bands;
        pasteButton.setEnabled(bands != null);
    }


    /**
     * バンド変換でデータが失われることの確認ダイアログを表示する
     */
    private void showConvertConfirm() {
        // The "convert_eq" tag is how onBandCountChanged and onToggled find this dialog while it
        // is open.
        AppDialogs.MessageDialogFragment mdf = AppDialogs.MessageDialogFragment.create(
                0,
                R.string.alert_title_eq_rest_of_thinning_data_will_be_lost,
                R.string.alert_body_eq_rest_of_thining_data_will_be_lost,
                R.string.ok,
                R.string.cancel
        );
        // The dialog detail shows the formatted code APPERR_310.
        mdf.setDetail(AppErrorCode.APPERR_310.getFormattedErrorCode(getContext()));
        // The OK or Cancel choice returns to onActivityResult with REQUEST_CONVERT_BANDS.
        mdf.setTargetFragment(this, REQUEST_CONVERT_BANDS);
        mdf.show(getParentFragmentManager(), "convert_eq");
    }

    /**
     * バンドの操作値の設定値を更新する
     */
    private EqView.OnEqBandChangeListener bandChangeListener = new EqView.OnEqBandChangeListener() {
        @Override
        public void onBandSelected(int band, int selection, boolean fromUser) {
            // Only user selections update the readout.
            if (!fromUser) {
                return;
            }
            // Integer.MIN_VALUE marks that no band is selected, which clears the readout.
            if (band == Integer.MIN_VALUE) {
                infoText.setText("");
            } else {
                final String name = eqView.getBandLabel(band);
                final String level = BandSettings.BandCount.getLabel(getContext(), selection);
                // Fills readoutFormat with the band label padded to 5 characters and the level
                // label padded to 8.
                infoText.setText(String.format(Locale.ENGLISH, readoutFormat, name, level));
            }
        }

        @Override
        public void onBandChanged(int band, int selection, boolean fromUser) {
            // Only user drags are forwarded to the host.
            if (!fromUser) {
                return;
            }

            // リスナに通知する
            if (interactionListener != null && interactionListener.acceptBandGain(band, selection)) {
                // 操作値設定値の表示
                final String name = eqView.getBandLabel(band);
                // The readout is updated only when the host accepts the new gain.
                final String level = BandSettings.BandCount.getLabel(getContext(), selection);
                infoText.setText(String.format(Locale.ENGLISH, readoutFormat, name, level));
            }
        }

        // Previews are not handled on this screen.
        @Override
        public void onBandPreview(int band, int selection) {

        }
    };

    /*****************************************
     *
     * ステータスバナー
     *
     ****************************************/

    /** ステータスバナーのビューID */
    private final int previewViewId = View.generateViewId();

    /** ステータスバナーを表示する */
    private void showStatus(boolean animate) {
        // Skipped when detached; the FOUNDATION plan shows no banner.
        if (interactionListener == null) {
            return;
        }
        if (interactionListener.getPlanType() != TuningPreset.PresetType.FOUNDATION) {
            // 読み込んでいるソースがエフェクトに対応しているかチェックする
            SourceType sourceState = interactionListener.getLibraryState();
            ValidationResult validationResult = ConfigValidator
                    .checkEffectAllowed(SoundEffectType.MAKEUP_EQ, sourceState);
            // The banner is updated in both cases, so it can also be hidden once the source
            // supports the effect.
            boolean showStatus = validationResult != ValidationResult.OK;
            EqStatusBanner.update(getContext(), showStatus, animate, (ViewGroup)getView(), sourceState, previewViewId);
        }
    }
}
