package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.model.AppErrorCode;

/**
 * Handles program specific dialogs.
 */
public class AppDialogs {

    /**
     * Dismisses a dialog fragment if its dialog is showing.
     *
     * @param dialogFragment A fragment you want to dismiss.
     */
    public static void dismissIfShowing(DialogFragment dialogFragment) {
        // A fragment whose dialog is null or hidden is left in place, so its tag still blocks
        // showDialog.
        final Dialog dialog = dialogFragment.getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Dismisses a fragment if it can be casted to DialogFragment.
     *
     * @param fragmentManager Fragment manager.
     * @param tag             A tag of fragment you want to dismiss.
     */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            dismissIfShowing((DialogFragment) fragment);
        }
    }

    /**
     * Shows MessageDialogFragment.
     *
     * @param fragmentManager Fragment manager.
     * @param tag             A tag to check dialog is not shown.
     * @param requestCode     A request code.
     * @param title           Dialog title resource id. 0 means hide title.
     * @param message         Dialog message resource id. 0 means hide message.
     * @param positive        Positive button text resource id. 0 means hide positive button.
     * @param negative        Negative button text resource id. 0 means hide negative button.
     * @param cancelable      A cancelable state.
     * @param dismissTags     Tags of dialogs which will be dismissed before the new dialog is shown.
     * @return A dialog fragment instance, or null if the dialog with the same tag is already shown.
     */
    private static MessageDialogFragment showDialog(FragmentManager fragmentManager, String tag,
                                                    int requestCode, int title, int message, int positive, int negative,
                                                    boolean cancelable, String[] dismissTags) {
        // Any fragment already registered under the tag blocks the new dialog, even one whose
        // dialog is no longer showing, so callers get null and must not assume a dialog was
        // created.
        final Fragment exist = fragmentManager.findFragmentByTag(tag);
        if (exist != null) {
            return null;
        }
        // Null means no other dialogs are dismissed; every caller in SyncStatusAlerts passes null,
        // so those dialogs can stack on top of each other.
        if (dismissTags != null) {
            dismissOthers(fragmentManager, dismissTags, tag);
        }
        final MessageDialogFragment dialog = MessageDialogFragment.create(requestCode, title, message, positive, negative, cancelable);
        dialog.show(fragmentManager, tag);
        return dialog;
    }

    /**
     * Dismisses the fragments except except tag.
     *
     * @param fragmentManager Fragment manager.
     * @param whiteList       Tags of dialogs which will be dismissed.
     * @param except          Except tag.
     */
    private static void dismissOthers(FragmentManager fragmentManager, String[] whiteList, String except) {
        for (String tag : whiteList) {
            // The tag about to be shown is skipped so a caller can pass a full tag list that
            // includes its own tag.
            if (tag.equals(except)) {
                continue;
            }
            final Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment instanceof DialogFragment) {
                dismissIfShowing((DialogFragment) fragment);
            }
        }
    }

    /**
     * Generic message dialog that has title, body, positive button, negative button.
     * You can hide title, body or buttons by setting 0 to resource ID.
     */
    public static class MessageDialogFragment extends SingleShowDialogFragment {

        private ResultListener listener;

        private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deliverResult(which);
            }

        };

        /**
         * Returns a key name of result that is sent from the dialog.
         *
         * @return a key name of result
         */
        public static String getResultKey() {
            return "result";
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            final FragmentActivity activity = getActivity();
            if (activity instanceof ResultListener) {
                listener = (ResultListener) activity;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // A cancel normally reports BUTTON_NEGATIVE, so back-press or outside-touch looks the
            // same to the receiver as pressing the negative button; setSilentCancel(true)
            // suppresses that report.
            if (getArguments().getBoolean("silent_cancel", false)) {
                return;
            }
            deliverResult(DialogInterface.BUTTON_NEGATIVE);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Bundle arguments = getArguments();

            final int titleId = arguments.getInt("title");
            final String title = titleId != 0 ? getString(titleId) : null;

            final int positiveId = arguments.getInt("positive");
            final String positive = positiveId != 0 ? getString(positiveId) : null;

            final int negativeId = arguments.getInt("negative");
            final String negative = negativeId != 0 ? getString(negativeId) : null;

            final String detail = arguments.getString("detail");

            final boolean cancelable = arguments.getBoolean("cancelable");

            // Cancelability is applied to the fragment, not the dialog, because DialogFragment
            // overrides the dialog's own cancelable flag when it shows it.
            setCancelable(cancelable);

            // A null title from a 0 id hides the title row.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(title);

            final int messageId = arguments.getInt("body");
            if (messageId != 0) {
                // With a detail string the body becomes "message\ndetail", for example "Processor
                // connected.\nERR-510"; Locale.ENGLISH keeps the format independent of the device
                // locale.
                if (detail == null) {
                    builder.setMessage(messageId);
                } else {
                    builder.setMessage(String.format(Locale.ENGLISH, "%s\n%s", getString(messageId), detail));
                }
            } else {
                // The free body is used only when the body resource id is 0, so createWithBody
                // passes 0 for messageId; detail is ignored on this path.
                final String freeBody = arguments.getString("free_body");
                if (freeBody != null) {
                    builder.setMessage(freeBody);
                }
            }

            if (positive != null) {
                builder.setPositiveButton(positive, clickListener);
            }
            if (negative != null) {
                builder.setNegativeButton(negative, clickListener);
            }

            return builder.create();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
        }

        /**
         * Creates MessageDialogFragment.
         *
         * @param requestCode A request code of this dialog.
         *                    This is used with ResultListener interface.
         * @param titleId     A title id shown on a dialog.
         * @param messageId   A message id shown on a dialog.
         * @param positiveId  A positive button label id shown on a dialog.
         *                    Set zero to hide positive button.
         * @param negativeId  A negative button label id shown on a dialog.
         *                    Set zero to hide negative button.
         * @return A created fragment instance.
         */
        public static MessageDialogFragment create(int requestCode, int titleId, int messageId,
                                                   int positiveId, int negativeId) {
            return create(requestCode, titleId, messageId, positiveId, negativeId, true);
        }

        /**
         * Creates MessageDialogFragment.
         *
         * @param requestCode A request code of this dialog.
         *                    This is used with ResultListener interface.
         * @param titleId     A title id shown on a dialog.
         * @param messageId   A message id shown on a dialog.
         * @param positiveId  A positive button label id shown on a dialog.
         *                    Set zero to hide positive button.
         * @param negativeId  A negative button label id shown on a dialog.
         *                    Set zero to hide negative button.
         * @param cancelable  True if you allow canceling this dialog, false otherwise.
         * @return A created fragment instance.
         */
        public static MessageDialogFragment create(int requestCode, int titleId, int messageId,
                                                   int positiveId, int negativeId, boolean cancelable) {
            final MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.setArguments(createArguments(requestCode, titleId, messageId, positiveId, negativeId, cancelable));
            return fragment;
        }

        /**
         * Creates arguments bundle to store parameters for MessageDialogFragment.
         *
         * @param requestCode A request code of this dialog.
         *                    This is used with ResultListener interface.
         * @param titleId     A title id shown on a dialog.
         * @param messageId   A message id shown on a dialog.
         * @param positiveId  A positive button label id shown on a dialog.
         *                    Set zero to hide positive button.
         * @param negativeId  A negative button label id shown on a dialog.
         *                    Set zero to hide negative button.
         * @param cancelable  True if you allow canceling this dialog, false otherwise.
         * @return A bundle instance which stores your parameters.
         */
        public static Bundle createArguments(int requestCode, int titleId, int messageId,
                                             int positiveId, int negativeId, boolean cancelable) {
            final Bundle arguments = new Bundle();
            arguments.putInt("request", requestCode);
            arguments.putInt("title", titleId);
            arguments.putInt("body", messageId);
            arguments.putInt("positive", positiveId);
            arguments.putInt("negative", negativeId);
            arguments.putBoolean("cancelable", cancelable);
            return arguments;
        }

        /**
         * Creates message dialog fragment which shows a string directly instead of
         * the string resource id.
         *
         * @param requestCode A request code of this dialog.
         *                    This is used with ResultListener interface.
         * @param titleId     A title id shown on a dialog.
         * @param messageStr  A message string of the dialog.
         * @param positiveId  A positive button label id shown on a dialog.
         *                    Set zero to hide positive button.
         * @param negativeId  A negative button label id shown on a dialog.
         *                    Set zero to hide negative button.
         * @return A dialog fragment instance.
         */
        public static MessageDialogFragment createWithBody(int requestCode, int titleId,
                                                           String messageStr, int positiveId, int negativeId) {
            final MessageDialogFragment dialog = create(requestCode, titleId, 0,
                    positiveId, negativeId, true);
            final Bundle arguments = new Bundle();
            arguments.putString("free_body", messageStr);
            dialog.addArguments(arguments);
            return dialog;
        }

        /**
         * Sets a detail string that is shown after the message
         * specified by the resource id.
         *
         * @param detail A string you want to set.
         * @return This fragment instance.
         */
        public MessageDialogFragment setDetail(String detail) {
            // getArguments() must be non-null, which holds for instances built through create();
            // setting detail after the dialog was created has no effect until it is recreated.
            getArguments().putString("detail", detail);
            return this;
        }

        /**
         * Add arguments from other bundle.
         *
         * @param arguments A bundle that includes some parameters.
         */
        public void addArguments(Bundle arguments) {
            // Keys are merged into the existing bundle rather than replacing it; if no arguments
            // were set yet, the added keys are silently discarded.
            final Bundle args = getArguments();
            if (args != null) {
                args.putAll(arguments);
                // setArguments throws once the fragment is added and its state saved, so this is
                // meant to run before show().
                setArguments(args);
            }
        }

        /**
         * Set if onCancel does not call deliverResult.
         *
         * @param silent true if you require this dialog to act silently when it cancels.
         */
        public void setSilentCancel(boolean silent) {
            final Bundle args = new Bundle();
            args.putBoolean("silent_cancel", silent);
            addArguments(args);
        }

        /**
         * Gives result to the target (caller fragment or activity that implements ResultListener).
         *
         * @param result A result value. You can get this by the key returned by {@link #getResultKey()}.
         */
        private void deliverResult(int result) {
            final Intent data = new Intent();
            data.putExtra(getResultKey(), result);
            // The whole argument bundle is copied into the result, so receivers can read
            // "request", "bank_index", "detail" and any other added keys from data alongside the
            // "result" key.
            data.putExtras(getArguments());
            // A target fragment takes precedence; it is used only while it still has a host,
            // otherwise delivery falls back to the activity listener, and if neither exists the
            // result is dropped.
            final Fragment target = getTargetFragment();
            // getHost() is null once the target fragment has been detached, so calling
            // onActivityResult on it would reach a fragment with no activity.
            if (target != null && target.getHost() != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            } else {
                if (listener != null) {
                    listener.onResult(getArguments().getInt("request"), result, data);
                }
            }
        }

    }

    /**
     * Message dialog that has a dismiss button and automatically dismiss after 5 seconds passed.
     */
    public static class AutoDismissDialogFragment extends MessageDialogFragment implements DismissCallback {

        private Handler handler;
        private DismissTask dismissTask;

        /**
         * Creates a fragment instance.
         *
         * @param titleId     Title string.
         * @param messageId   Message string.
         * @param dismissText Label string of dismiss button.
         * @return A fragment instance.
         */
        public static AutoDismissDialogFragment create(int titleId, int messageId, int dismissText) {
            final AutoDismissDialogFragment dialog = new AutoDismissDialogFragment();
            // Request code 0 and only a positive button; that button and cancel both deliver
            // results to an activity ResultListener.
            dialog.setArguments(MessageDialogFragment.createArguments(0, titleId, messageId, dismissText, 0, true));
            return dialog;
        }

        /**
         * Shows dialog that is dismissed automatically after 5 seconds.
         *
         * @param client A client activity instance.
         */
        public static void showFromActivity(BaseActivity client) {
            showDoNotTouchWhileDriving(client.getSupportFragmentManager());
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            dismissTask = new DismissTask();
            dismissTask.setCallback(this);
            handler = new Handler(Looper.getMainLooper());
            // The 5000 ms timer starts at attach, not when the dialog becomes visible, and
            // restarts after each re-attach such as a configuration change.
            handler.postDelayed(dismissTask, 5000);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Removing the pending task and clearing its callback keeps a late run from touching a
            // detached fragment.
            handler.removeCallbacks(dismissTask);
            handler = null;
            dismissTask.clearCallback();
            dismissTask = null;
        }

        /**
         * Shows dialog that is dismissed automatically after 5 seconds.
         *
         * @param activity A client activity instance.
         */
        public static void showAutoDismiss(FragmentActivity activity) {
            showDoNotTouchWhileDriving(activity.getSupportFragmentManager());
        }

        /**
         * Shows dialog that is dismissed automatically after 5 seconds.
         *
         * @param fragmentManager Fragment manager.
         */
        private static void showDoNotTouchWhileDriving(FragmentManager fragmentManager) {
            // Shown with plain show(), so the tag "auto_dismiss" only prevents duplicates through
            // SingleShowDialogFragment's showing check.
            AutoDismissDialogFragment.create(
                    R.string.alert_title_do_not_touch_while_driving,
                    0,
                    R.string.ok).show(fragmentManager, "auto_dismiss");
        }

        @Override
        public void onDismissed() {
            // dismiss() commits a transaction that throws after state is saved, so the state-loss
            // variant is used outside the resumed state.
            if (isResumed()) {
                // Dialog fragment can be dismissed directly if we were under the resumed state.
                dismiss();
            } else {
                // Since the dialog fragment maybe under onSaveInstanceState, onStart, etc.,
                // we have to dismiss the dialog allowing state lost to avoid the exception.
                dismissAllowingStateLoss();
            }
        }

        /**
         * Runnable that notifies its callback when the delay has passed.
         */
        private static class DismissTask implements Runnable {

            private DismissCallback callback;

            @Override
            public void run() {
                if (callback != null) {
                    callback.onDismissed();
                }
            }

            /**
             * Set callback instance.
             * It is cleared when DismissTask's parent fragment
             * detaches from the client activity.
             *
             * @param callback A callback instance implements DismissCallback.
             */
            private void setCallback(DismissCallback callback) {
                this.callback = callback;
            }

            /**
             * Clear callback.
             */
            private void clearCallback() {
                this.callback = null;
            }

        }

    }

    /**
     * A callback which is called when dialog has been dismissed by time passed.
     */
    public interface DismissCallback {

        /**
         * This callback is called when dialog has been dismissed by time passed.
         */
        void onDismissed();

    }

    /**
     * Interface that client activity or target fragment has to implement
     * to get the result of the dialog.
     */
    public interface ResultListener {
        /**
         * Result callback.
         *
         * @param requestCode A request code you specified when the dialog has been created.
         * @param result      A result code sent from the dialog.
         * @param data        An intent that includes other data which is sent from the dialog.
         */
        void onResult(int requestCode, int result, Intent data);
    }

    /**
     * An editable text input dialog which is shown with title string, message and EditText.
     * It also shows two buttons: positive and negative.
     */
    public static class TextInputDialogFragment extends DialogFragment {

        private ResultListener listener;

        private EditText input;

        private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Margins are adjusted on show, once AlertDialog has wrapped the view in its
                // FrameLayout; 8 dp at density 2.0 gives 16 px on each side.
                final ViewGroup.LayoutParams lp = TextInputDialogFragment.this.input.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    final int margin = (int) (8 * getContext().getResources().getDisplayMetrics().density);
                    final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.setMargins(flp.leftMargin + margin, flp.topMargin, flp.rightMargin + margin, flp.bottomMargin);
                }
                // The positive button starts disabled for empty text; getButton returns a button
                // only after the dialog is shown, which is why this runs in onShow.
                final boolean notEmpty = !TextUtils.isEmpty(input.getText().toString());
                final AlertDialog alertDialog = (AlertDialog) dialog;
                final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(notEmpty);
            }

        };

        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* not implemented */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* not implemented */
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getDialog() is null while the initial setText runs in onCreateDialog, so the
                // check skips that call; onShow handles the initial state instead.
                final AlertDialog alertDialog = (AlertDialog) getDialog();
                if (alertDialog != null) {
                    final boolean notEmpty = !TextUtils.isEmpty(s.toString());
                    final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setEnabled(notEmpty);
                }
            }
        };

        private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Bundle args = getArguments();
                // The result carries "request", "index" and the current text; "index" is 0 unless
                // createBankNameInput supplied a bank.
                final Intent data = new Intent()
                        .putExtra("result", which)
                        .putExtra("request", args.getInt("request"))
                        .putExtra("index", args.getInt("index"))
                        .putExtra("text", input.getText().toString());
                final Fragment target = getTargetFragment();
                if (target != null && target.getHost() != null) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                } else {
                    if (listener != null) {
                        listener.onResult(args.getInt("request"), which, data);
                    }
                }
            }

        };

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (getActivity() instanceof ResultListener) {
                listener = (ResultListener) getActivity();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restored text takes precedence over the initial "text" argument so edits survive
            // recreation; the "" default keeps setSelection from failing on null.
            final String text = savedInstanceState == null ?
                    getArguments().getString("text", "") : savedInstanceState.getString("text", "");

            // Input is capped at 50 characters, including text passed in as the initial value.
            final InputFilter[] filters = {new InputFilter.LengthFilter(50)};

            input = new EditText(getContext());
            input.setFilters(filters);
            input.setSingleLine();
            input.setText(text);
            // The cursor is placed at the end of the initial text.
            input.setSelection(text.length());
            input.requestFocus();
            input.addTextChangedListener(textWatcher);

            final int titleId = getArguments().getInt("title", 0);
            final int messageId = getArguments().getInt("body", 0);
            final int positiveId = getArguments().getInt("positive", 0);
            final int hintId = getArguments().getInt("hint", 0);

            if (hintId != 0) {
                input.setHint(hintId);
            }

            // A 0 title or body id is passed straight to the builder; the positive label falls
            // back to R.string.done when 0.
            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setView(input)
                    .setPositiveButton(positiveId != 0 ? positiveId : R.string.done, clickListener)
                    .setNegativeButton(R.string.cancel, clickListener)
                    .create();
            dialog.setOnShowListener(showListener);
            return dialog;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the live text so onCreateDialog can restore it.
            outState.putString("text", input.getText().toString());
        }

        /**
         * Creates text input dialog fragment instance.
         *
         * @param requestCode A request code.
         * @param index       An index (e.g. bank index).
         * @param text        A default string.
         * @param titleId     A title string.
         * @param messageId   A message string.
         * @param positiveId  A positive button string. Set zero for auto (default) selection.
         * @param hintId      A hint string of the edit text.
         * @return A fragment instance.
         */
        public static TextInputDialogFragment create(int requestCode, int index, String text,
                                                     int titleId, int messageId, int positiveId, int hintId) {
            final TextInputDialogFragment fragment = new TextInputDialogFragment();
            final Bundle args = new Bundle();
            args.putInt("request", requestCode);
            args.putInt("index", index);
            args.putString("text", text);
            args.putInt("title", titleId);
            args.putInt("body", messageId);
            args.putInt("positive", positiveId);
            args.putInt("hint", hintId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Creates text input dialog fragment instance that can be used for entering car model name.
         *
         * @param requestCode  A request code.
         * @param text         A default string.
         * @param entering Set true to use entering mode.
         * @return A fragment instance.
         */
        public static TextInputDialogFragment createCarModelInput(int requestCode, String text,
                                                                  boolean entering) {
            // Entering mode shows no hint and editing mode shows a placeholder hint; the positive
            // label falls back to the default.
            return create(requestCode, 0, text,
                    entering ? R.string.enter_text_title_car_model_name : R.string.edit_text_title_car_model_name,
                    entering ? R.string.enter_text_body_car_model_name : R.string.edit_text_body_car_model_name,
                    0,
                    entering ? 0 : R.string.edit_text_placeholder_car_model_name);
        }

        /**
         * Creates text input dialog fragment instance that can be used for entering user's name.
         *
         * @param requestCode  A request code.
         * @param text         A default string.
         * @return A fragment instance.
         */
        public static TextInputDialogFragment createUserNameInput(int requestCode, String text) {
            return create(requestCode, 0, text,
                    R.string.edit_text_title_edit_user_name,
                    R.string.edit_text_body_edit_user_name,
                    R.string.save,
                    R.string.edit_text_placeholder_edit_user_name);
        }

        /**
         * Creates dialog fragment instance that is used to enter a car brand name.
         *
         * @param requestCode  A request code.
         * @param text         A default string.
         * @param entering     True enables entering mode. Otherwise it works as editing mode.
         * @return A fragment instance.
         */
        public static TextInputDialogFragment createCarBrandInput(int requestCode, String text, boolean entering) {
            return create(requestCode, 0, text,
                    entering ? R.string.enter_text_title_car_brand_name : R.string.edit_text_title_car_brand_name,
                    entering ? R.string.enter_text_body_car_brand_name : R.string.edit_text_body_car_brand_name,
                    0,
                    entering ? 0 : R.string.edit_text_placeholder_car_brand_name);
        }

        /**
         * Creates a new instance of TextInputDialogFragment to rename a bank title or enter a new bank title.
         *
         * @param requestCode  A request code of this dialog.
         * @param bank         Bank identifier that needed by client to know which bank is needed to be create a new title.
         * @param text         Current bank title.
         * @param isRenameMode True if dialog is in rename mode. Otherwise it works as new bank title mode.
         * @return Created fragment instance.
         */
        public static TextInputDialogFragment createBankNameInput(int requestCode, int bank, String text, boolean isRenameMode) {
            // The bank id is carried as "index" in the result.
            return create(requestCode, bank, text,
                    isRenameMode ? R.string.alert_title_edit_bank_title : R.string.alert_title_new_bank,
                    isRenameMode ? R.string.alert_body_edit_bank_title : R.string.alert_body_new_bank,
                    R.string.save,
                    0);
        }

    }

    /**
     * Helper to show dialogs that require user to respond.
     */
    public static class EditStateAlerts {

        // Pre-list to dismiss if we want to show dialogs mutually exclusive.
        private static final String[] DIALOG_TAGS = {
                "abort_editing",
                "keep_editing",
                "keep_editing_with_reloaded",
                "keep_browsing_with_reloaded",
                "car_data_incompatible",
        };

        /**
         * Shows a non-cancelable confirmation dialog asking whether to save the edited bank settings.
         *
         * @param activity  Client activity.
         * @param requestCode Request code.
         */
        public static void showAbortEditing(FragmentActivity activity, int requestCode) {
            // A fragment already under this tag, showing or not, blocks a new one.
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("abort_editing");
            if (fragment != null) {
                return;
            }
            dismissOthers(fragmentManager, DIALOG_TAGS, "abort_editing");
            final MessageDialogFragment dialog = MessageDialogFragment.create(requestCode,
                    R.string.speaker_settings_bank_alert_title,
                    R.string.speaker_settings_bank_alert_body,
                    R.string.save,
                    R.string.do_not_save,
                    false);
            dialog.show(fragmentManager, "abort_editing");
        }

        /**
         * Shows single button (dismiss) dialog to notify that the processor has been connected
         * and the view has been reloaded.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showKeepEditingWithReloaded(BaseActivity activity, int requestCode) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("keep_editing_with_reloaded");
            if (fragment != null) {
                return;
            }
            dismissOthers(fragmentManager, DIALOG_TAGS, "keep_editing_with_reloaded");
            MessageDialogFragment.create(requestCode,
                    R.string.alert_title_processor_connected_and_reloaded_view,
                    R.string.alert_body_processor_connected_and_reloaded_view,
                    0,
                    R.string.dismiss)
                    .setDetail(AppErrorCode.APPERR_510.getFormattedErrorCode(activity))
                    .show(fragmentManager, "keep_editing_with_reloaded");
        }

        /**
         * Shows single button (dismiss) dialog to notify that the processor has been connected
         * and the view has been switched.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showKeepBrowsingWithReloaded(BaseActivity activity, int requestCode) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("keep_browsing_with_reloaded");
            if (fragment != null) {
                return;
            }
            dismissOthers(fragmentManager, DIALOG_TAGS, "keep_browsing_with_reloaded");
            MessageDialogFragment.create(requestCode,
                    R.string.alert_title_processor_connected_and_switched_view,
                    R.string.alert_body_processor_connected_and_switched_view,
                    0,
                    R.string.dismiss).show(fragmentManager, "keep_browsing_with_reloaded");
        }

        /**
         * Shows single button (dismiss) dialog to notify that the processor is disconnected
         * while the user is trying to edit.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showKeepEditing(BaseActivity activity, int requestCode) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("keep_editing");
            if (fragment != null) {
                return;
            }
            dismissOthers(fragmentManager, DIALOG_TAGS, "keep_editing");
            final MessageDialogFragment dialog = MessageDialogFragment.create(requestCode,
                    R.string.alert_title_processor_disconnected_but_you_trying_to_edit,
                    R.string.alert_body_processor_disconnected_but_you_trying_to_edit,
                    0,
                    R.string.dismiss);
            // The error code detail is appended only when the 511 code is critical.
            if (AppErrorCode.APPERR_511.isCritical()) {
                dialog.setDetail(AppErrorCode.APPERR_511.getFormattedErrorCode(activity));
            }
            dialog.show(fragmentManager, "keep_editing");
        }

        /**
         * Shows dialog to notify that user's car model contained in car data
         * and the car model currently selected does not match.
         *
         * @param activity Client activity.
         * @param swap True to show the switch variant (513), false to show the register variant (514).
         * @param requestCode A request code.
         */
        public static void showCarDataIncompatible(BaseActivity activity, int requestCode, boolean swap) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final Fragment fragment = fragmentManager.findFragmentByTag("car_data_incompatible");
            if (fragment != null) {
                return;
            }
            dismissOthers(fragmentManager, DIALOG_TAGS, "car_data_incompatible");
            // swap selects the 513 texts with a switch button, otherwise the 514 texts with a
            // register button; neither has a negative button and the dialog cannot be cancelled.
            final String errCode;
            final int titleId, messageId, positiveId;
            if (swap) {
                errCode = AppErrorCode.APPERR_513.getFormattedErrorCode(activity);
                titleId = R.string.app_caution513_title;
                messageId = R.string.app_caution513_body;
                positiveId = R.string.swwitch;
            } else {
                errCode = AppErrorCode.APPERR_514.getFormattedErrorCode(activity);
                titleId = R.string.app_caution514_title;
                messageId = R.string.app_caution514_body;
                positiveId = R.string.register;
            }
            final MessageDialogFragment dialog = MessageDialogFragment.create(requestCode,
                    titleId,
                    messageId,
                    positiveId, 0, false);
            dialog.setDetail(errCode);
            dialog.show(fragmentManager, "car_data_incompatible");
        }

    }

    /**
     * Helper to show dialogs that shows information to the user about sync status.
     */
    public static class SyncStatusAlerts {

        // Pre-list to dismiss if we want to show dialogs mutually exclusive.
        private static final List<String> ALL_TAGS = new ArrayList<String>() {
            {
                add("unmatched_error");
                add("disconnected_error");
                add("asp_connected");
                add("asp_not_connected");
                add("bank_synced");
            }
        };

        /**
         * Shows single button (dismiss) dialog to notify user that the processor is now connected.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showAspConnected(FragmentActivity activity, int requestCode) {
            showDialog(activity.getSupportFragmentManager(),
                    "asp_connected",
                    requestCode, 0,
                    R.string.alert_body_processor_now_connected, 0, R.string.dismiss,
                    true, null);
        }

        /**
         * Shows single button (dismiss) dialog to notify that sync can't be done
         * since processor was disconnected.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showDisconnectedError(FragmentActivity activity, int requestCode) {
            showDialog(activity.getSupportFragmentManager(),
                    "disconnected_error",
                    requestCode,
                    R.string.alert_title_can_not_sync_settings_while_disconnected,
                    R.string.alert_body_can_not_sync_settings_while_disconnected,
                    0, R.string.dismiss,
                    true, null);
        }

        /**
         * Shows single button (dismiss) dialog to notify that the processor is not connected.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showAspNotConnected(FragmentActivity activity, int requestCode) {
            showDialog(activity.getSupportFragmentManager(),
                    "asp_not_connected",
                    requestCode, 0,
                    R.string.alert_body_processor_not_connected, 0, R.string.dismiss,
                    true, null);
        }

        /**
         * Shows single button (dismiss) dialog to notify that this bank is currently synced with the processor.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showBankSynced(FragmentActivity activity, int requestCode) {
            showDialog(activity.getSupportFragmentManager(),
                    "bank_synced",
                    requestCode,
                    R.string.alert_title_this_bank_is_currently_sync_with_processor,
                    R.string.alert_body_this_bank_is_currently_sync_with_processor, 0, R.string.dismiss,
                    true, null);
        }

        /**
         * Shows single button (dismiss) dialog to notify that function setting does not match host
         * hardware function setting.
         *
         * @param activity Client activity.
         * @param requestCode Request code.
         */
        public static void showUnmatchedError(FragmentActivity activity, int requestCode) {
            showDialog(activity.getSupportFragmentManager(),
                    "unmatched_error",
                    requestCode,
                    R.string.alert_title_can_not_select_cuz_does_not_match_hw_speaker_mode,
                    R.string.alert_body_can_not_select_cuz_does_not_match_hw_speaker_mode,
                    0, R.string.dismiss,
                    true, null);
        }

        /**
         * Show dialog to confirm if the user needs to sync bank data with the processor
         * or not.
         *
         * @param activity  Client activity.
         * @param requestCode Request code.
         * @param bankIndex Bank index to be needed to sync later.
         */
        public static void showBankNotSynced(FragmentActivity activity, int requestCode, int bankIndex) {
            final MessageDialogFragment dialog = showDialog(activity.getSupportFragmentManager(),
                    "bank_not_synced",
                    requestCode,
                    R.string.alert_title_this_bank_is_not_synced_with_processor,
                    R.string.alert_body_this_bank_is_not_synced_with_processor,
                    R.string.sync_now, R.string.cancel,
                    true, null);
            // Null means a "bank_not_synced" dialog already exists, so the existing one keeps its
            // original bank index and this one is not recorded.
            if (dialog != null) {
                final Bundle arguments = new Bundle();
                // The bank index travels in the arguments so deliverResult copies it into the
                // result Intent for the receiver.
                arguments.putInt("bank_index", bankIndex);
                dialog.addArguments(arguments);
            }
        }

        /**
         * Shows single button (dismiss) dialog for the Firestore database error (caution 516).
         *
         * @param activity Client activity.
         */
        public static void showFirestoreError516(FragmentActivity activity) {
            // Both Firestore errors share one tag, so whichever shows first blocks the other until
            // it is removed.
            showDialog(activity.getSupportFragmentManager(),
                    "firestore_database_error",
                    0,
                    R.string.app_caution516_title,
                    R.string.app_caution516_body,
                    0, R.string.dismiss,
                    false, null);
        }

        /**
         * Shows single button (dismiss) dialog for the Firestore database error (caution 515).
         *
         * @param activity Client activity.
         */
        public static void showFirestoreError515(FragmentActivity activity) {
            showDialog(activity.getSupportFragmentManager(),
                    "firestore_database_error",
                    0,
                    R.string.app_caution515_title,
                    R.string.app_caution515_body,
                    0, R.string.dismiss,
                    false, null);
        }

        /**
         * Dismiss whole (SYNC) dialogs.
         *
         * @param fragmentManager Fragment manager.
         */
        public static void dismissAll(FragmentManager fragmentManager) {
            // Passing null as the exception dismisses every listed tag; tag.equals(null) is always
            // false. "bank_not_synced" and "firestore_database_error" are not in ALL_TAGS and are
            // left alone.
            dismissOthers(fragmentManager, ALL_TAGS.toArray(new String[]{}), null);
        }

    }

    /**
     * DialogFragment that is not shown again while a dialog with the same tag is showing.
     */
    public static class SingleShowDialogFragment extends DialogFragment {

        @Override
        public void show(FragmentManager manager, String tag) {
            // A tag is required because duplicate detection relies on findFragmentByTag.
            if (tag == null) {
                throw new IllegalArgumentException(getClass().getSimpleName() + " doesn't allow null tag.");
            }
            final Fragment fragment = manager.findFragmentByTag(tag);
            // Only a dialog that is actually showing blocks a repeat; a fragment with the same tag
            // whose dialog is gone allows a second add.
            if (fragment instanceof DialogFragment) {
                final Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
            }
            super.show(manager, tag);
        }

    }

}
