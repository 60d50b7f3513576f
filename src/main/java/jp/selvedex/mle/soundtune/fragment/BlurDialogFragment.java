/*
 * Dialog fragment base that, when blurEnabled is true at onCreate, builds a BlurHelper for the
 * host activity with fixed defaults (radius 12, downsample factor 8, transparent overlay) and then
 * hands it to the subclass through onBlurHelperCreated. After that the helper follows the fragment
 * lifecycle: it is resumed in onResume, refreshed on configuration changes, stopped on dismiss and
 * released on detach. The dialog window is given a transparent background and zero dim, so the
 * blurred content behind it shows undarkened. Blur start and end events reach the abstract hooks
 * only when the helper reports a non-null view.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.convert.blur.BlurHelper;

public abstract class BlurDialogFragment extends AppDialogs.SingleShowDialogFragment {
    /**
     * Stays null when blur is disabled, so every use below is null-checked and becomes a no-op.
     */
    protected BlurHelper blurHelper;

    /**
     * Read only once, in onCreate; a subclass must change it before super.onCreate runs, and later
     * changes neither create nor drop the helper.
     */
    protected boolean blurEnabled = true;

    private BlurHelper.BlurListener blurListener = new BlurHelper.BlurListener() {
        @Override
        public void onBlurStarted(@Nullable View bluredView) {
            if (bluredView == null) {
                return;
            }
            BlurDialogFragment.this.onBlurStarted(bluredView);
        }

        @Override
        public void onBlurEnded(@Nullable View bluredView) {
            if (bluredView == null) {
                return;
            }
            BlurDialogFragment.this.onBlurEnded(bluredView);
        }
    };

    /**
     * Has no effect before onCreate or when blur is disabled, since blurHelper is null then.
     */
    protected void setBlurAmount(float amount) {
        if (blurHelper != null) {
            blurHelper.setBlurAmount(amount);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = this.getDialog();
        // Expects a dialog to exist at this point; only a null window skips the styling.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // The fully transparent background plus FLAG_DIM_BEHIND with dimAmount 0 keeps the dim
        // flag set but darkens nothing behind the dialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (blurHelper != null) {
            blurHelper.refresh();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (blurEnabled) {
            this.blurHelper = new BlurHelper(getActivity());
            this.blurHelper.setBlurRadius(12);
            this.blurHelper.setDownsampleFactor(8.0f);
            this.blurHelper.setOverlayEnabled(true);
            this.blurHelper.setOverlayColor(Color.TRANSPARENT);
            this.blurHelper.setBlurListener(blurListener);
            // Called after the defaults above, so any settings the subclass applies here replace
            // them.
            this.onBlurHelperCreated(blurHelper);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clears any message the dialog would send on dismiss before the base class tears the
            // view down.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (blurHelper != null) {
            // Release happens on detach, after stop in onDismiss, so the helper is stopped and
            // then freed.
            blurHelper.release();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (blurHelper != null) {
            blurHelper.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (blurHelper != null) {
            // The helper receives whether this fragment is retained across recreation.
            blurHelper.resume(getRetainInstance());
        }
    }

    protected abstract void onBlurHelperCreated(BlurHelper blurHelper);

    protected abstract void onBlurStarted(@NonNull View bluredView);

    protected abstract void onBlurEnded(@NonNull View bluredView);
}
