/*
 * Shows a password dialog that either verifies the password for the current bank or sets a new
 * one, depending on the bank's lock flag from the service client. On OK, the text is first checked
 * locally for length and character range, then handed to the host's PasswordListener. The dialog
 * then closes and any resulting error code is mapped to a caution message dialog. If the host does
 * not implement PasswordListener, every OK ends with INTERNAL_ERROR.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.nio.charset.StandardCharsets;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

/**
 * 画面（データロック）で使用するパスワード入力ダイアログ。
 * <p>
 * 主にパスワードの入力とバリデートを担当する。
 * {@link PasswordListener} でコンテキストに通知する。
 *
 */
public class PasswordDialogFragment extends DialogFragment {
    /**
     * Used as the tag of the error message dialog.
     */
    private static final String TAG = "SoundTune" +
            "[" + PasswordDialogFragment.class.getSimpleName() + "]";

    /** コンテキスト通知用リスナ */
    private PasswordListener listener;

    private EditText passwordField;
    /**
     * Kept from onAttach for the AlertDialog builder; onDetach leaves it set.
     */
    private Context context;

    public interface PasswordListener {
        /**
         * パスワードの値を設定する。
         */
        boolean setPassword(String password);
        /**
         * パスワードをチェックする。
         */
        boolean verifyPassword(String password);
    }

    public PasswordDialogFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // A host without the interface leaves listener null. The dialog still opens, but OK
        // reports INTERNAL_ERROR.
        if (context instanceof PasswordListener) {
            listener = (PasswordListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Holds getLocked() of the current bank. True selects the unlock texts and the verify
        // path; false selects the lock texts and setPassword.
        boolean isUnLocked = SoundTuneServiceClient.getInstance().getCurrentBank().getLocked();
        if (isUnLocked) {
            builder.setTitle(R.string.alert_title_data_unlock);
            builder.setMessage(R.string.alert_body_data_unlock);
        } else {
            builder.setTitle(R.string.alert_title_data_lock);
            builder.setMessage(R.string.alert_body_data_lock);
        }
        // Inflated with a null parent because the AlertDialog supplies the container.
        View view = inflater.inflate(R.layout.fragment_audio_settings_data_lock_dialog,null);
        passwordField = view.findViewById(R.id.password);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int errorCode = INTERNAL_ERROR;  // エラーコードを初期化
                        if (listener != null) {
                            String password = passwordField.getText().toString();

                            // Local validation runs first; the listener is consulted only when it
                            // passes.
                            errorCode = validatePassword(password);
                            if (errorCode == NO_ERROR) {
                                if (isUnLocked) {
                                    if (!listener.verifyPassword(password))
                                        errorCode = PASSWORD_MISMATCH;
                                } else {
                                    if (!listener.setPassword(password)) {
                                        errorCode = INTERNAL_ERROR;
                                    }
                                }
                            }
                            // In the unlock path every failure, including a length or character
                            // error, is reported as PASSWORD_MISMATCH. For example, an empty
                            // password there shows the mismatch caution, not the zero-length one.
                            if (isUnLocked) {
                                if (errorCode != NO_ERROR) {
                                    errorCode = PASSWORD_MISMATCH;
                                }
                            }
                        }
                        // The dialog closes before any error is shown, so a failed entry needs the
                        // dialog opened again.
                        dismiss();

                        // エラーを表示する
                        showError(errorCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    // バリデート結果のエラーコード
    private final static int NO_ERROR = 0;
    private final static int PASSWORD_ZERO_LENGTH = 1;
    private final static int PASSWORD_TOO_LONG = 2;
    private final static int PASSWORD_INITIALIZED = 3;
    private final static int PASSWORD_MISMATCH = 4;
    private final static int INTERNAL_ERROR = 5;
    /**
     * Returns the first failing rule in this order: empty, longer than 32, then any character
     * outside 0x20 to 0x7e.
     */
    private int validatePassword(@NonNull String password) {
        // 1文字以上のチェック
        if (password.length() < 1) {
            return PASSWORD_ZERO_LENGTH;
        }
        // 32文字以内のチェック
        if (password.length() > 32) {
            // Length counts UTF-16 chars, so exactly 32 characters still passes.
            return PASSWORD_TOO_LONG;
        }
        // ASCIIコード(0x20 ~ 0x7e)以内のチェック
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            // Java bytes are signed, so every UTF-8 byte of a non-ASCII character is negative and
            // fails b < 0x20. For example, "é" encodes as two bytes that are both below zero,
            // giving PASSWORD_INITIALIZED.
            if (b < 0x20 || b > 0x7e) {
                return PASSWORD_INITIALIZED;
            }
        }
        return NO_ERROR;
    }

    private void showError(int errorCode) {
        // NO_ERROR shows nothing.
        if (errorCode == NO_ERROR) return;
        int titleId;
        int bodyId;
        switch (errorCode) {
            case PASSWORD_ZERO_LENGTH:    // エラーコード 1
                titleId = R.string.app_caution518_title;
                bodyId = R.string.app_caution518_body;
                break;
            case PASSWORD_TOO_LONG:    // エラーコード 2
                titleId = R.string.app_caution519_title;
                bodyId = R.string.app_caution519_body;
                break;
            case PASSWORD_INITIALIZED:    // エラーコード 3
                titleId = R.string.app_caution540_title;
                bodyId = R.string.app_caution540_body;
                break;
            case PASSWORD_MISMATCH:
                titleId = R.string.app_caution517_title;
                bodyId = R.string.app_caution517_body;
                break;
            // Any unrecognized code falls into the same caution as INTERNAL_ERROR.
            case INTERNAL_ERROR:
            default:
                titleId = R.string.app_caution517_title;
                bodyId = R.string.app_caution517_title;
        }

        AppDialogs.MessageDialogFragment dialog = AppDialogs.MessageDialogFragment.create(0,
                titleId,
                bodyId,
                R.string.ok,
                0);
        dialog.setSilentCancel(true);
        dialog.show(getParentFragmentManager(), TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, an OK that still fires ends as INTERNAL_ERROR because listener is null.
        listener = null;
        // コンテキストはいったん開放しない
    }


}
