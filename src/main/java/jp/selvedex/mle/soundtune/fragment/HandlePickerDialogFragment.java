/*
 * Bottom-anchored, full-width dialog where the user picks left or right steering from two radio
 * buttons that carry icon drawables. The choice lives in the handle field: it starts from the
 * fragment argument and changes on each radio click, and the Done button sends it and then
 * dismisses. The result travels as an Intent extra under the key from getResultKey. It goes to the
 * target fragment's onActivityResult or, without a hosted target, to an attached context that
 * implements HandlePickerListener. newInstance builds the Impl subclass, which binds the views and
 * clicks.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile.SteeringSide;
import jp.selvedex.mle.soundtune.widget.AvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

/**
 * 車種の操舵 (左/右) を選択するフラグメント.
 */
@EFragment(R.layout.fragment_handle_picker_dialog)
public class HandlePickerDialogFragment extends DialogFragment {

  /**
   * Extra key under which sendResult stores the chosen SteeringSide; receivers get it from
   * getResultKey.
   */
  private static final String RESULT = "result";

  /**
   * 操舵 (左/右) の選択結果を親に通知するインターフェース.
   */
  public interface HandlePickerListener {

    /**
     * ユーザーが選択した操舵 (左/右) を通知する.
     *
     * @param intent ユーザーが選択した設定のインテント
     */
    public void onResult(Intent intent);
  }

  public static String getResultKey() {

    return RESULT;
  }

  @ViewById(R.id.handleLeftRadio)
  RadioButton leftRadio;

  @ViewById(R.id.handleRightRadio)
  RadioButton rightRadio;

  @FragmentArg
  @InstanceState
  protected SteeringSide handle;

  private HandlePickerListener listener;

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);
    // A context that does not implement the interface leaves listener null, so a result with no
    // hosted target is dropped.
    if (context instanceof HandlePickerListener) {
      listener = (HandlePickerListener)context;
    }
  }

  @Override
  public void onDetach() {

    super.onDetach();
    // Cleared so no result reaches a context that is no longer attached.
    listener = null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    return new Dialog(getActivity(), R.style.CarProfileDialogTheme);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    // The window is adjusted once the dialog exists: it stretches to full width and sits at the
    // bottom edge.
    final Window w = getDialog().getWindow();
    if (w != null) {
      final WindowManager.LayoutParams params = w.getAttributes();
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.gravity = Gravity.BOTTOM;
      w.setAttributes(params);
    }
  }

  /**
   * 画面にデータをセットした後の初期化処理
   */
  @AfterViews
  protected void setupViews() {

    // 操舵 (左/右) を表示するViewの初期化
    updateHandleViews();
  }

  /**
   * 操舵 (左/右) のイメージ表示を更新する.
   */
  private void updateHandleViews() {

    final Context context = getContext();
    // The icon font is loaded from assets on each call and shared by both radio icons.
    final Typeface iconFont = Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath());

    // 左ハンドルのアイコン
    final AvatarDrawable iconLeft = new AvatarDrawable.IconDrawableBuilder(context)
        .text("\ue945")
        .textSize(96.0F)
        .typeface(iconFont)
        .build3();
    // The drawable takes the radio's button tint list, so the icon's color follows the same
    // checked-state colors as the radio mark.
    iconLeft.setTintList(leftRadio.getButtonTintList());
    leftRadio.setCompoundDrawablesWithIntrinsicBounds(null, iconLeft, null, null);


    // 右ハンドルのアイコン
    final AvatarDrawable iconRight = new AvatarDrawable.IconDrawableBuilder(context)
        .text("\ue945")
        .textSize(96.0F)
        .typeface(iconFont)
        .build3();
    iconRight.setTintList(rightRadio.getButtonTintList());
    rightRadio.setCompoundDrawablesWithIntrinsicBounds(null, iconRight, null, null);

    // A null handle leaves both radios unchecked.
    leftRadio.setChecked(handle == SteeringSide.LEFT);
    rightRadio.setChecked(handle == SteeringSide.RIGHT);
  }

  /**
   * ユーザーが選択した設定をセットし, 親に通知する.
   */
  @Click(R.id.doneButton)
  protected void onDoneClicked() {

    // The result is sent before dismiss, while the fragment is still attached and listener is
    // still set.
    sendResult();
    dismiss();
  }

  /**
   * ユーザーが選択した設定を通知する.
   */
  private void sendResult() {

    final Fragment f = getTargetFragment();
    // A target that is set but not hosted falls back to the listener path. Otherwise the target
    // gets its own request code with RESULT_OK.
    if ((f == null) || (f.getHost() == null)) {
      if (listener != null) {
        listener.onResult(new Intent().putExtra(RESULT, handle));
      }
    } else {
      f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
          new Intent().putExtra(RESULT, handle));
    }
  }

  /**
   * ユーザーが操舵 (左/右) を変更したら更新する.
   *
   * @param v
   *          ユーザーが操作したViewのオブジェクト
   */
  @Click({ R.id.handleLeftRadio, R.id.handleRightRadio })
  void onHandleSelected(View v) {
    final boolean checked = ((RadioButton) v).isChecked();
    // A click that leaves the radio unchecked changes nothing. Any checked view other than the
    // left radio counts as RIGHT.
    if (checked) {
      final int id = v.getId();
      if (id == R.id.handleLeftRadio) {
        handle = SteeringSide.LEFT;
      } else {
        handle = SteeringSide.RIGHT;
      }
    }
  }

  public static HandlePickerDialogFragment newInstance(SteeringSide handle) {

    // The builder stores handle in the arguments, and the fragment reads it back when it is
    // created.
    final HandlePickerDialogFragment f = HandlePickerDialogFragmentImpl.builder()
        .setHandle(handle)
        .build();
    return f;
  }

}
