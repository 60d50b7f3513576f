/*
 * Shows the fragment's content in a BottomSheetDialog that opens fully expanded and is sized to
 * the part of the window currently visible. onCreateDialog attaches the show and key listeners. On
 * show, the view height is set, and the sheet's behavior is captured and given the slide callback.
 * That callback decides whether a downward drag skips the collapsed state, fades the blur as the
 * sheet's top moves, and dismisses the fragment once the sheet leaves the expanded states. After a
 * configuration change, the height is applied again once the content view's size actually changes.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.blur.BlurHelper;

public class BottomSheetFragment extends BlurDialogFragment {
    /**
     * Captured from the sheet container when the dialog is shown, so it is null before then; the
     * Back handler and the slide callback read it.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Initialize the view height from the visible display frame
            Rect rect = new Rect();
            // Sizes the fragment's view to the visible part of the window, so the sheet matches
            // the space actually shown.
            getContentView().getWindowVisibleDisplayFrame(rect);
            setViewHeight(rect.height());

            // Setup behavior for DialogFragment
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // The sheet container is found through the Material dialog's design_bottom_sheet id;
            // if it is absent, no behavior is stored and nothing is expanded.
            FrameLayout bottomSheet = d.findViewById(jp.selvedex.mle.soundtune.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior b = BottomSheetBehavior.from(bottomSheet);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
                b.addBottomSheetCallback(bottomSheetCallback);
                bottomSheetBehavior = b;
            }
        }
    };

    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            // Acts only when Back is released. Hiding the sheet leads to onStateChanged, which
            // dismisses the fragment, so the sheet slides away rather than vanishing. Returning
            // true consumes the event.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
                    i == KeyEvent.KEYCODE_BACK) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            }
            return false;
        }
    };

    /**
     * Last slide offset seen while dragging; it starts at 1 because the sheet opens fully
     * expanded.
     */
    private float slideOffset = 1;

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(@NonNull View view, float v) {
            // Skip the collapsed state only while dragging downward
            if (bottomSheetBehavior != null) {
                int state = bottomSheetBehavior.getState();
                // While dragging, a falling offset (for example 1.0 to 0.8) is a downward drag, so
                // collapsed is skipped and the sheet heads for hidden. A rising offset enables the
                // collapsed state again.
                if (state == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setSkipCollapsed(v < slideOffset);
                    slideOffset = v;
                }
            }

            float top = view.getTop();
            // Runs on every slide frame, whether dragging or settling, so the blur tracks the
            // sheet continuously.
            onSheetTopChanged(top);
        }

        @Override
        public void onStateChanged(@NonNull View view, int i) {
            // Among BottomSheetBehavior's state constants, collapsed, hidden and half-expanded are
            // at or above STATE_COLLAPSED, so any of them ends the dialog; dragging, settling and
            // expanded keep it open.
            if (i >= BottomSheetBehavior.STATE_COLLAPSED) {
                dismiss();
            }
        }
    };

    @Override
    protected void onBlurStarted(@NonNull View fromView) {
    }

    @Override
    protected void onBlurEnded(@NonNull View toView) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View contentView = getContentView();
        // Records the size before the new configuration is laid out, as the reference for the
        // listener below.
        final Point childSize = new Point(contentView.getWidth(), contentView.getHeight());
        // Update the view height once the size of the content view of Activity has changed
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point size = new Point(contentView.getWidth(), contentView.getHeight());
                // Layout passes that leave the size unchanged are ignored. The first pass with a
                // new size removes the listener, so the height is applied once per change.
                if (!childSize.equals(size)) {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setViewHeight(contentView.getHeight());
                }
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), R.style.TransparentDialogTheme);
        dialog.setOnShowListener(showListener);
        dialog.setOnKeyListener(keyListener);
        // Outside taps do not close the sheet; it closes through Back or a drag.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected void onBlurHelperCreated(BlurHelper helper) {
    }

    /**
     * Follows the sheet as it slides: the blur behind it fades with the share of the screen the
     * sheet still covers, full at the top and gone once the sheet has left the screen.
     */
    protected void onSheetTopChanged(float top) {
        int height = getContentView().getHeight();
        if (height > 0) {
            // Example: with height 2000 and top 500, the ratio is 0.25 and the blur is 0.75. A top
            // past the height clamps to 1 (no blur), and a negative top clamps to 0 (full blur). A
            // zero height is skipped, which avoids dividing by zero.
            setBlurAmount(1.0f - Math.max(0.0f, Math.min(1.0f, top / height)));
        }
    }

    private View getContentView() {
        // Needs the fragment to be attached to an activity.
        return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void setViewHeight(int value) {
        // Needs the fragment's view to exist; only its height is replaced, and the other layout
        // params are kept.
        View view = getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = value;
        view.setLayoutParams(params);
    }
}
