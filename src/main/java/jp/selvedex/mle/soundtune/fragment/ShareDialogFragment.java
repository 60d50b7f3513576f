/*
 * Shows a bottom-sheet dialog with a title and share, clip and cancel rows. The host context is
 * captured as a ShareDialogListener in onAttach, when it implements that interface, and released
 * in onDetach. Share and clip call onShare or onClip on it and then close the sheet; cancel only
 * closes it. The sheet is forced fully open when shown, and newInstance builds it through the
 * ShareDialogFragment2 builder with the title.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard.DebouncedClickListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_share_dialog)
public class ShareDialogFragment extends BottomSheetDialogFragment {
    private static final String TAG = "ASP[" + ShareDialogFragment.class.getSimpleName() + "]";

    /**
     * Null unless the attaching context implements ShareDialogListener; then share and clip just
     * close the sheet.
     */
    private ShareDialogListener listener;

    @FragmentArg
    protected String title;

    @ViewById(R.id.title)
    protected TextView titleText;
    @ViewById(R.id.share)
    protected TextView shareText;
    @ViewById(R.id.clip)
    protected TextView clipText;
    @ViewById(R.id.cancel)
    protected TextView cancelText;

    // ============================================================================================
    // Lifecycle
    // ============================================================================================
    public interface ShareDialogListener {
        void onShare();
        void onClip();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves listener null rather than
        // failing.
        if(context instanceof ShareDialogListener) {
            this.listener = (ShareDialogListener)context;
        }
    }

    @AfterViews
    void setupViews() {
        // Unlike the route menu, the title view is never hidden, even when title is null or empty.
        titleText.setText(title);
        shareText.setOnClickListener(shareListener);
        clipText.setOnClickListener(clipListener);
        cancelText.setOnClickListener(cancelListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final BottomSheetDialog dialog =
                        (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material sheet container; expanding it on show skips
                // the peek height.
                FrameLayout bottomSheet =
                        dialog.findViewById(R.id.design_bottom_sheet);
                if(bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops a detached dialog from calling into its old host.
        listener = null;
    }

    public static ShareDialogFragment newInstance(String title) {
        return ShareDialogFragment2.builder().setTitle(title).build();
    }

    /**
     * The host is notified before dismiss, while the dialog is still attached.
     */
    private DebouncedClickListener shareListener = new DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            if(listener != null) {
                listener.onShare();
            }
            dismiss();
        }
    };

    private DebouncedClickListener clipListener = new DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            if(listener != null) {
                listener.onClip();
            }
            dismiss();
        }
    };

    /**
     * Cancel closes the sheet without notifying the host.
     */
    private DebouncedClickListener cancelListener = new DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            dismiss();
        }
    };
}
