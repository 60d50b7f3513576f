/*
 * Shows a full-screen dialog that adjusts one EQ band at a time through a horizontal band
 * scroller, a seek bar, arrow buttons and a curve preview. The host context must implement
 * FineTuneListener; it supplies the band values and the driving flag and accepts or rejects each
 * gain change. refreshValues pulls the current value array, clamps the selected index and loads
 * the preview, seek bar and scroller. Scrolling changes the selected band and moves the seek bar.
 * User drags go to the listener, and the preview changes only when the listener accepts. On every
 * dismiss the selected index goes back to the target fragment, and a status banner is refreshed on
 * resume and on confirm.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.compat.ConfigValidator;
import jp.selvedex.mle.soundtune.compat.ValidationResult;
import jp.selvedex.mle.soundtune.convert.blur.BlurHelper;
import jp.selvedex.mle.soundtune.fragment.caution.EqStatusBanner;
import jp.selvedex.mle.soundtune.model.SoundEffectType;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount2;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.TuningPreset;
import jp.selvedex.mle.soundtune.widget.EqScrollView;
import jp.selvedex.mle.soundtune.widget.EqSeekBar;
import jp.selvedex.mle.soundtune.widget.EqView;
import jp.selvedex.mle.soundtune.widget.EqualizerCurveView;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * EQのバンド値を微調整するダイアログ。
 */
@EFragment(R.layout.fragment_fine_tune)
public class FineTuneFragment extends BlurDialogFragment implements IndexCallback, ToggleCallback, ActionCallback {

    /**
     * Implemented by the host context; onAttach throws if the context does not implement it.
     */
    public interface FineTuneListener extends LibraryBrowserHost {

        /**
         * 選択中のバンド値を変更する。
         *
         * @return false の場合は変更しない
         */
        boolean acceptBandGain(int number, int progress);

        /**
         * 最新のバンド値を返す。
         */
        int[] unregisterStateReceiver();

        /**
         * 指定したインデックスに対応するEQのレベルを返す
         *
         * @param index バンドのインデックス
         * @return 指定したバンドのEQのレベル
         */
        int getBandProgress(int index);

        /**
         * true の場合は手動調整を無効にする。
         */
        boolean handleDrivingState();

        /**
         * チューニングの種別を返す。
         */
        TuningPreset.PresetType getPlanType();
    }

    @ViewById(R.id.ftHeader) RelativeLayout header;
    @ViewById(R.id.ftInfoText) TextView infoText;
    @ViewById(R.id.ftSeekInfoText) TextView seekInfoText;
    @ViewById(R.id.ftLeftText) TextView leftText;
    @ViewById(R.id.ftRightText) TextView rightText;
    @ViewById(R.id.ftLeftButton) SymbolButton leftButton;
    @ViewById(R.id.ftRightButton) SymbolButton rightButton;
    @ViewById(R.id.ftUpButton) SymbolButton upButton;
    @ViewById(R.id.ftDownButton) SymbolButton downButton;
    @ViewById(R.id.ftSeekBar) EqSeekBar seekBar;
    @ViewById(R.id.ftScrollView) EqScrollView scrollView;
    @ViewById(R.id.ftEqPreview) EqualizerCurveView eqPreview;

    /**
     * Index of the selected band. It comes from the fragment arguments or the saved state, is
     * updated by scrolling, and refreshValues clamps it below the band count.
     */
    @FragmentArg @InstanceState int bandIndex;

    private FineTuneListener listener;
    /**
     * Stays B13 until refreshValues derives it from the number of values; it maps a band index to
     * the preview curve's index.
     */
    private BandCount eqModel = BandCount.B13;
    /**
     * Length of the last array read from the listener; it bounds the left and right buttons in
     * updateDisplay.
     */
    private int bandCount;

    /**
     * スクロールするとシークバーと表示を更新する。
     */
    private EqScrollView.OnScrollViewListener scrollListener = new EqScrollView.OnScrollViewListener() {
        @Override
        public void onScrolled(int index, float scroll, boolean userAction) {
            // After onDetach the listener is null, and scroll events are then ignored.
            if (listener != null) {
                bandIndex = index;

                int bandProgress;
                // A user scroll reads the stored gain from the listener; other scrolls read the
                // preview curve at the scroll position, and Integer.MAX_VALUE marks that no value
                // is available there.
                if (userAction) {
                    bandProgress = listener.getBandProgress(bandIndex);
                } else {
                    bandProgress = eqPreview.valueAt(scroll);
                    if (bandProgress == Integer.MAX_VALUE) {
                        // プレビューから取得できない場合はリスナーから取得する
                        bandProgress = listener.getBandProgress(bandIndex);
                    }
                }
                seekBar.setOverProgress(bandProgress);
                updateDisplay(bandProgress);
            }
        }
    };

    /**
     * シークバーを制御する。
     * <p/>
     * プログレスが変更されたらリスナーに通知し、選択中のバンドの表示を更新する。
     */
    private EqSeekBar.OnSeekBarChangeListener seekBarListener = new EqSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onDragStart(EqSeekBar seekBar) { }

        @Override
        public void onDragStop(EqSeekBar seekBar) { }

        @Override
        public void onProgressChanged(EqSeekBar seekBar, int progress, boolean fromUser) {
            // シークバーの上下ボタンの活性を操作する
            upButton.setEnabled(seekBar.getProgress() != seekBar.getMax());
            downButton.setEnabled(seekBar.getProgress() != 0);
            if (!fromUser) {
                return;
            }
            // The preview point and the left label change only when the listener accepts the new
            // gain for the selected band.
            if (listener != null && listener.acceptBandGain(bandIndex, progress)) {
                eqPreview.setValue(eqModel.toPreviewIndex(bandIndex), progress);
                leftText.setText(BandCount.getLabel(getContext(), progress));
            }
        }

        @Override
        public void onSpeedChanged(EqSeekBar seekBar, int speed) {
            final String[] scrubModes = getResources().getStringArray(R.array.eq_finetune_scrub_mode_items);
            // Speed is 1-based: speed 1 shows the first scrub-mode label, while speed 0 or a speed
            // past the array's end shows empty text.
            final int index = speed - 1;
            seekInfoText.setText(index >= 0 && index < scrubModes.length ? scrubModes[index] : "");
        }
    };

    /**
     * Generated once per instance and passed to EqStatusBanner on each update, so every update
     * uses the same id.
     */
    private final int containerId = View.generateViewId();

    /**
     * The same key is used for the fragment argument, the saved state and the result extra.
     */
    public static String getBandIndexKey() {
        return "bandIndex";
    }

    @Override
    protected void onBlurHelperCreated(BlurHelper blurHelper) { }

    private void dismissWithResult() {
        Fragment targetFragment = getTargetFragment();
        // The result is delivered by calling the target fragment's onActivityResult directly with
        // RESULT_OK, and only when a target exists and is attached to a host; the extra is the
        // scroller's current data index, not the bandIndex field.
        if (targetFragment != null && targetFragment.getHost() != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent()
                    .putExtra("bandIndex", scrollView.getItemDataIndex()));
        }
    }

    /**
     * 最新のバンド値を取得する。
     */
    private void refreshValues() {
        if (listener == null) {
            return;
        }

        int[] values = listener.unregisterStateReceiver();
        // The clamp keeps the index inside the array: with 13 values and bandIndex 20, bandIndex
        // becomes 12.
        bandCount = values.length;
        if (bandIndex >= bandCount) {
            bandIndex = bandCount - 1;
        }

        eqModel = BandCount.fromBandCount(bandCount);
        int[] previewValues = values;
        // Padding applies only to the preview copy; the seek bar, the scroller and the display use
        // the unpadded values and indices.
        if (eqModel.needsPadding()) {
            previewValues = BandCount.padValues(values, 120, 120);
        }
        eqPreview.setEqValues(previewValues);
        seekBar.setProgress(values[bandIndex]);
        scrollView.setItemCount(values.length);
        scrollView.setItemDataIndex(bandIndex, false);
        updateDisplay(values[bandIndex]);
    }

    /**
     * Viewが生成された後に動作する処理を設定する。
     */
    @AfterViews
    void setupViews() {
        // The maximum is set before refreshValues calls setProgress. The listeners are attached
        // last, so the initial progress and scroll setup never reach them.
        seekBar.setMax(BandCount2.getMaxValue());
        refreshValues();

        scrollView.setOnScrollViewListener(scrollListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    @Click(R.id.ftCloseButton)
    void onCloseClicked() {
        dismiss();
    }

    @Click(R.id.ftLeftButton)
    void onPrevClicked() {
        scrollView.selectPrevious();
    }

    @Click(R.id.ftRightButton)
    void onNextClicked() {
        scrollView.selectNext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window is widened to fill the screen once the dialog exists.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FineTuneListener) {
            // The listener is cleared again in onDetach.
            listener = (FineTuneListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PrivateInteractionListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.TransparentDialogTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // refreshValues, showTuneDialog and the scroll handler check for this null, so they do
        // nothing while detached.
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismiss, including the close button, so the target always learns the final
        // selected band.
        dismissWithResult();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the banner is refreshed without animation. The screen is reported to analytics
        // only for plans other than FOUNDATION.
        showTuneDialog(false);

        if (listener.getPlanType() != TuningPreset.PresetType.FOUNDATION) {
            AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.makeup_eq_custom_eq_finetune);
        }
    }

    public static FineTuneFragment newInstance(int bandIndex) {
        // The band index is passed as a fragment argument and read back into bandIndex when the
        // fragment is created.
        return FineTuneFragmentImpl.builder().withBandIndex(bandIndex).build();
    }

    /**
     * 選択中のバンドのレベルを上下するボタンのクリックを処理する。
     */
    @Click({R.id.ftUpButton, R.id.ftDownButton})
    void onArrowClicked(View view) {
        // Each click moves one step: with progress 10, up gives 11 and down gives 9. A step above
        // the seek bar's maximum is dropped.
        final int diff = view.getId() == R.id.ftUpButton ? 1 : -1;
        final int next = seekBar.getProgress() + diff;
        final int max = seekBar.getMax();
        if (next <= max) {
            seekBar.applyProgress(next, true);
        }
    }

    @Override
    protected void onBlurStarted(@NonNull View root) {
        // While the blur is taken over root, the EqView found there has dispatch drawing turned
        // off; onBlurEnded turns it back on.
        final EqView eqView = root.findViewById(R.id.eqMainView);
        if (eqView != null) {
            eqView.setDispatchDrawEnabled(false);
        }
    }

    @Override
    protected void onBlurEnded(@NonNull View root) {
        final EqView eqView = root.findViewById(R.id.eqMainView);
        if (eqView != null) {
            eqView.setDispatchDrawEnabled(true);
        }
    }

    private void updateDisplay(int progress) {
        leftText.setText(BandCount.getLabel(getContext(), progress));

        // The frequency label comes from the preview at the mapped index and is formatted with the
        // English locale.
        rightText.setText(String.format(Locale.ENGLISH, getString(R.string.unit_format_hz), eqPreview.getLabel(eqModel.toPreviewIndex(bandIndex))));
        // With 13 bands, index 0 disables the left button and enables the right one, and index 12
        // does the opposite.
        leftButton.setEnabled(bandIndex > 0 && bandIndex < bandCount);
        rightButton.setEnabled(bandIndex >= 0 && bandIndex < bandCount - 1);
        upButton.setEnabled(seekBar.getProgress() != seekBar.getMax());
        downButton.setEnabled(seekBar.getProgress() != 0);
        seekInfoText.setText("");

        // While the listener reports the driving state, the seek bar and the preview are disabled.
        final boolean drivingState = listener.handleDrivingState();
        seekBar.setEnabled(!drivingState);
        eqPreview.setEnabled(!drivingState);
    }

    /**
     * インデックスが変更されたらバンド値を更新する。
     */
    @Override
    public void onIndexChanged(int index) {
        // The index argument is ignored; all values are read again from the listener.
        refreshValues();
    }

    /**
     * 一時停止中はシークバーを一時停止状態にし、スクロールを無効にする。
     */
    @Override
    public void onToggled(boolean isPause) {
        // While paused, the seek bar is put into its paused state and the scroller is disabled, so
        // the band cannot change.
        seekBar.setPaused(isPause);
        scrollView.setEnabled(!isPause);
    }

    /**
     * Reset needs no action in this dialog.
     */
    @Override
    public void onReset() { }

    @Override
    public void onConfirm() {
        // Same banner refresh as onResume, but animated.
        showTuneDialog(true);
    }

    private void showTuneDialog(boolean doAnimation) {
        if (listener == null) {
            return;
        }

        // ファンデーションチューニング以外の場合のみ表示を更新する。
        if (listener.getPlanType() != TuningPreset.PresetType.FOUNDATION) {
            final SourceType sourceType = listener.getLibraryState();
            final ValidationResult vr = ConfigValidator.checkEffectAllowed(SoundEffectType.MAKEUP_EQ, sourceType);

            // The banner is shown only when the validator does not return OK for MAKEUP_EQ with
            // the current source type; FOUNDATION plans skip this block entirely.
            final boolean hide = vr == ValidationResult.OK;
            EqStatusBanner.update(
                    getContext(),
                    !hide,
                    doAnimation,
                    (ViewGroup) getView(),
                    sourceType,
                    containerId);
        }
    }
}
