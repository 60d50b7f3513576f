/*
 * Keeps one app-wide dialog at a time, shown on a weakly held activity, and reports button presses
 * to a weakly held listener. Errors arrive through show or showError. When no usable activity is
 * attached they are pushed on a pending stack, and setActivity later shows the newest of them.
 * Each show call first dismisses the current dialog and records the error, so the click listener
 * can report it. The public enabled flag gates the show and dismiss methods; APPERR_010 switches
 * it off and is then the only error still shown. Most public methods are synchronized on the
 * single instance.
 */
package jp.selvedex.mle.soundtune.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Stack;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.firebase.FcmDataManager;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.AppErrorCode.ErrorButton;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * A single-element enum, so INSTANCE is the only manager in the process.
 */
public enum  DialogManager {
    INSTANCE;

    private final static String tag = "SoundTune[" +
            DialogManager.class.getSimpleName() + "]";

    /**
     * Set by each show method after the previous dialog is closed; left null when
     * createErrorDialog returns null for a non-critical error.
     */
    private Dialog dialog = null;


    /**
     * Error behind the dialog now on screen, or NOERROR for plain message dialogs. It is volatile
     * because clickListener reads and resets it from the dialog callback, and dismissError
     * compares against it by identity.
     */
    private volatile AppErrorCode error = AppErrorCode.NOERROR;

    /**
     * Weak, so the singleton does not keep the listener alive; a collected listener simply
     * receives no results.
     */
    private WeakReference<ResultListener> listener;
    /**
     * Null until setActivity and again after reset. A null here makes show queue errors, and a
     * reference whose activity was collected leads showError to queue them as well.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Pending errors with the newest on top; showNextError shows only the top one and then clears
     * the rest.
     */
    private Stack<AppErrorCode> errors = new Stack<>();

    /**
     * Public and unsynchronized. showError switches it off for APPERR_010, and nothing in this
     * class switches it back on.
     */
    public boolean enabled = true;


    public interface ResultListener {
        void onResult(int which, Intent data);
    }

    /**
     * One listener serves every button the manager adds. which is the DialogInterface button
     * constant, for example BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent inte = new Intent();
            inte.putExtra("result", which);
            inte.putExtra("error", DialogManager.this.error);
            // Nothing is notified if setListener was never called, since the reference is still
            // null then.
            ResultListener l = listener != null ? listener.get() : null;
            if(null != l) {
                l.onResult(which, inte);
            }
            // Cleared after notifying, so a later dismissError with the same code no longer
            // matches this dialog.
            DialogManager.this.error = AppErrorCode.NOERROR;
        }
    };

    // ====================================================================================
    // Private

    /**
     * エラーを保留しているものを表示<br></br>
     */
    private void showNextError() {
        Stack<AppErrorCode> errors = getErrors();
        if(errors == null || errors.isEmpty()) {
            return;
        }

        // Shows the newest pending error. For example, with A pushed and then B, B is shown and
        // the clear below drops A.
        show(errors.pop());

        errors.clear();
    }

    /**
     * ダイアログを閉じる
     * Close the dialog
     */
    private void dismissDialog() {
        // Only a dialog that is showing is dismissed, and exceptions from dismiss are logged
        // rather than thrown to the caller.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger2.logException(tag, e.toString(), e);
            }
        }

    }

    private Stack<AppErrorCode>
    getErrors() {
        return errors;
    }

    // ====================================================================================
    // Public

    /**
     * Releases the listener, the pending errors and the activity
     */
    public synchronized void reset() {
        if(listener != null) {
            // Clears the referent so the old reference yields null; setListener installs a new
            // one.
            listener.clear();
        }
        // With the stack null, showNextError returns at once, and addError logs and discards each
        // error it gets.
        setErrors(null);
        activityRef = null;
    }

    /**
     * 現在保持しているactivityを返す
     * Returns the activity currently held
     * @return activity
     */
    @Nullable
    public synchronized Activity getActivity() {
        if(activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * 現在attachしているactivityが潜在的な有効か
     * Is the activity currently attached potential validity?
     * @return	valid
     */
    public synchronized boolean isActivityAttached() {
        // True only when a reference is held, its activity has not been collected, and that
        // activity is not finishing.
        boolean ret = false;
        if(activityRef != null) {
            Activity a = activityRef.get();
            if(a != null) {
                ret = a.isFinishing() == false;
            }
        }
        Logger2.logDebug(tag, "isActivityAttaced: " + ret);
        return ret;
    }

    /**
     * add errors
     *
     * @param error error
     */
    private void addError(AppErrorCode error) {
        Logger2.logDebug(tag, "addError "+error);
        Stack<AppErrorCode> errors = getErrors();
        // Returns without queuing while the stack is null, which is the state reset leaves.
        if(errors == null) {
            Logger2.logError(tag, "erros == null");
            return;
        }
        errors.push(error);
    }

    /**
     * エラーダイアログを消す
     * Dismiss error dialog
     * @param error	エラーコード error
     */
    public void dismissError(AppErrorCode error) {
        // Matches by identity with the error of the current dialog and is ignored while disabled,
        // so once APPERR_010 has disabled the manager its dialog cannot be closed this way.
        if(error == this.error && enabled) {
            dismissDialog();
        }
    }

    /**
     * 最新のアクティビティーを設定する
     * Set up recent activity
     * @param act	activity
     */
    public synchronized void setActivity(WeakReference<Activity> act) {
        // Any error queued while no activity was usable is shown at once on the new activity.
        activityRef = act;
        showNextError();
    }

    /**
     * Sets the listener notified of the button results
     * @param listener	result listener
     */
    public synchronized void setListener(ResultListener listener) {
        // Each call wraps the listener in a new weak reference, so the caller must hold its own
        // strong reference or results stop once the listener is collected.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * エラーを表示
     * Show errors
     * @param error		表示するエラー error to show
     */
    public synchronized void show(@NonNull AppErrorCode error) {
        Logger2.logError(tag, "show"+error.toString());
        // With no reference at all the error is queued. Otherwise showError runs even if the
        // referent is gone, and in that case it queues the error itself.
        if(activityRef == null) {
            addError(error);
        } else {
            Activity a = activityRef.get();
            showError(a, error);
        }
    }

    /**
     * エラーを表示
     * Show errors
     * @param activity	エラーダイアログをアタッチするactivity 	activity to attach the error dialog
     * @param error		表示するエラー error to show
     */
    public synchronized void showError(@Nullable Activity activity, @NonNull AppErrorCode error) {
        Logger2.logError(tag, "show"+error.toString());
        // While disabled, only APPERR_010 passes, compared by numeric code. For example, after one
        // APPERR_010 has disabled the manager, any other error returns here and is neither shown
        // nor queued.
        if(!enabled && error.getNumericCode() != AppErrorCode.APPERR_010.getNumericCode()) {
            return;
        }
        if(error.getNumericCode() == AppErrorCode.APPERR_010.getNumericCode()) {
            enabled = false;
        }
        // Recorded before the activity check, so dismissError and the click result refer to this
        // error even when it is only queued.
        this.error = error;
        // The previous dialog is closed even if the new error ends up queued, or produces no
        // dialog because it is not critical.
        dismissDialog();
        if(isActivityValid(activity)) {
            dialog = createErrorDialog(activity, error);
            if(dialog != null) {
                try {
                    dialog.show();
                } catch(Exception e){
                    Logger2.logException(tag, e.toString(), e);
                }
            }
        } else {
            // 新たにアタッチされる時に表示する
            addError(error);
        }
    }

    /**
     * メッセージを表示
     * display message
     * @param title		タイトルテキスト(null可)    title text(nullable)
     * @param message	メッセージテキスト(null可)  message text(nullable)
     */
    public synchronized void showMessage(@Nullable String title, @Nullable String message) {
        if (!enabled){
            return;
        }
        // Message dialogs carry no error code, so clicks report NOERROR and dismissError matches
        // them only when given NOERROR.
        this.error = AppErrorCode.NOERROR;
        dismissDialog();
        // Unlike errors, messages are not queued. With no activity, or an invalid one, they are
        // dropped.
        if(activityRef == null) {
            Logger2.logError(tag, "_activityRef == null");

        } else {
            Activity a = activityRef.get();
            if(isActivityValid(a)) {
                dialog = createMessageDialog(a, title, message);
                if(dialog != null) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Logger2.logException(tag, e.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * メッセージを表示
     * display message
     * @param builder	メッセージダイアログ 	message dialog
     */
    public synchronized void showBuilder(@NonNull AlertDialog.Builder builder) {
        if (!enabled){
            return;
        }
        this.error = AppErrorCode.NOERROR;
        dismissDialog();
        if(activityRef == null) {
            Logger2.logError(tag, "_activityRef == null");
        } else {
            Activity a = activityRef.get();
            if(isActivityValid(a)) {
                // The caller's builder gets the manager's dismiss button and cancelable flag, and
                // any negative button it already had is replaced.
                dialog = createBuilderDialog(a, builder);
                if(dialog != null) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Logger2.logException(tag, e.toString(), e);
                    }
                }
            }
        }
    }

    public synchronized void showDialog(@NonNull AlertDialog d) {
        if (!enabled) {
            return;
        }
        this.error = AppErrorCode.NOERROR;
        dismissDialog();
        if (this.activityRef == null) {
            Logger2.logError(tag, "_activityRef == null");
        } else {
            // The caller's dialog is shown as given. Only a non-null activity reference is
            // required; the validity check made by the other show methods is skipped.
            this.dialog = d;
            if (this.dialog != null) {
                try {
                    this.dialog.show();
                    // Reached only if show did not throw.
                    FcmDataManager.sendEmptyAlert();
                } catch (Exception e) {
                    Logger2.logException(tag, e.toString(), e);
                }
            }
        }
    }

    // ====================================================================================
    // Private

    /**
     * activityの有効判定
     * Valid judgment of activity
     * @param activity	対象activity
     * @return 有効かどうか   valid or not
     */
    private boolean isActivityValid(@Nullable Activity activity) {
        if (activity == null) {
            Logger2.logError(tag, "activity == null");
        } else if (activity.isFinishing()) {
            Logger2.logError(tag, "Activity isFinishing.");
        } else {
            return true;
        }
        return false;
    }

    /**
     * エラーダイアログのビルダー
     * Error dialog builder
     * エラーによってはnull(非重要エラー)を返す場合がある
     * Depending on the error, may return null (non-significant error)
     * @param context	context
     * @param error		エラーコード error
     * @return			Dialog
     */
    @Nullable
    private Dialog createErrorDialog(Context context, @Nullable AppErrorCode error) {
        AlertDialog.Builder build;
        int resid;

        if(context == null || error == null) {
            Logger2.logError(tag, "_build null error");
            return null;
        }

        // Non-critical errors get no dialog, so showError leaves dialog null and the error is only
        // recorded.
        if(!error.isCritical()) {
            return null;
        }

        build = new AlertDialog.Builder(context);

        // タイトル Title
        resid = error.getTitleResId();
        // A zero resource id means the dialog gets no title.
        if(resid != 0) {
            build.setTitle(resid);
        }

        // ボディ Body
        resid = error.getBodyResId();
        if(resid != 0) {
            String bodyText = context.getString(resid);
            // The body string is used as a format string with Build.MODEL as its argument. The
            // English locale keeps the formatting the same on every device locale.
            if(error == AppErrorCode.UNSUPPORTED_DEVICE_AOA) {
                // 特別コード：機種名を表示
                // special code：Show model name
                bodyText = String.format(Locale.ENGLISH, bodyText, Build.MODEL);
            }
            if(error.isUserVisible()) {
                // エラーコードを表示
                // Show error code
                bodyText += "\n"+error.getFormattedErrorCode(context);
            }
            build.setMessage(bodyText);
        }

        // ボタン Button
        for(ErrorButton btn : error.getButtons()) {
            switch(btn) {
                case FAQ:
                    build.setPositiveButton(R.string.faq, clickListener);
                    break;
                case RESET:
                    build.setPositiveButton(R.string.reset, clickListener);
                    break;
                case OK:
                    build.setPositiveButton(R.string.ok, clickListener);
                    break;
                case CANCEL:
                    build.setNegativeButton(R.string.cancel, clickListener);
                    break;
                case NO_THANKS:
                    build.setNegativeButton(R.string.no_thanks, clickListener);
                    break;
                case DISMISS:
                    // This setting is overridden by setCancelable(enabled), which runs after the
                    // loop.
                    build.setCancelable(true);
                    build.setNegativeButton(R.string.dismiss, clickListener);
                    break;
                case FORCEUPDATE:
                    build.setPositiveButton(R.string.force_update, clickListener);
                    break;
            }
        }

        // Enabled/disabled the dialog closed when pressed back key
        build.setCancelable(enabled);

        return build.create();
    }

    /**
     * message dialog builder
     * @param context	context
     * @param title		タイトルテキスト(null可) title text(nullable)
     * @param message	メッセージテキスト(null可) message text(nullable)
     * @return			Dialog
     */
    @Nullable
    private Dialog createMessageDialog(Context context, @Nullable String title, @Nullable String message) {
        AlertDialog.Builder build;

        if(context == null) {
            Logger2.logError(tag, "_build null error");
            return null;

        } else {
            build = new AlertDialog.Builder(context);
        }

        if(title != null) {
            build.setTitle(title);
        }
        if(message != null) {
            build.setMessage(message);
        }

        // Always a single dismiss button wired to clickListener, so closing the dialog reports
        // which to the listener.
        build.setNegativeButton(R.string.dismiss, clickListener);
        build.setCancelable(true);

        return build.create();
    }

    /**
     * Create & Adjust Dialog
     * @param context	context
     * @param builder	メッセージダイアログ message dialog
     * @return			Dialog
     */
    @Nullable
    private Dialog createBuilderDialog(Context context, @NonNull AlertDialog.Builder builder) {

        if(context == null) {
            Logger2.logError(tag, "_build null error");
            return null;
        }

        builder.setNegativeButton(R.string.dismiss, clickListener);
        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * Only reset calls this, and it passes null.
     */
    private void setErrors(Stack<AppErrorCode> errors) {
        this.errors = errors;
    }
}
