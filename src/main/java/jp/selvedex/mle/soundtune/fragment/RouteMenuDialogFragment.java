/*
 * Shows a bottom-sheet menu with an optional title, four action rows and a cancel row. Tapping an
 * action reports the tapped view's id to the target fragment through onActivityResult, then closes
 * the sheet; cancel only closes it. The sheet is forced fully open when shown. newInstance builds
 * it through RouteMenuDialogFragmentImpl, which carries the title as an argument.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard.DebouncedClickListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_route_menu_dialog)
public class RouteMenuDialogFragment extends BottomSheetDialogFragment {
    private static final String TAG = "ASP[" + RouteMenuDialogFragment.class.getSimpleName() + "]";

    /**
     * Filled from the "title" argument before the views are set up.
     */
    @FragmentArg
    protected String title;

    @ViewById(R.id.title)
    protected TextView titleText;
    @ViewById(R.id.tuningText)
    protected TextView tuningText;
    @ViewById(R.id.resetText)
    protected TextView resetText;
    @ViewById(R.id.usbText)
    protected TextView usbText;
    @ViewById(R.id.masterLevelLimitText)
    protected TextView masterLevelLimitText;
    @ViewById(R.id.cancel)
    protected TextView cancelText;

    // ============================================================================================
    // Lifecycle
    // ============================================================================================

    @AfterViews
    void setupViews() {
        // A null or empty title hides the title view instead of showing blank space.
        if(!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // All four actions share one listener, so the receiver tells them apart only by the
        // reported view id.
        tuningText.setOnClickListener(actionListener);
        resetText.setOnClickListener(actionListener);
        usbText.setOnClickListener(actionListener);
        masterLevelLimitText.setOnClickListener(actionListener);
        cancelText.setOnClickListener(dismissListener);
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
                // design_bottom_sheet is the Material bottom sheet's container; expanding it on
                // show opens the sheet fully rather than at its peek height.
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

    /**
     * Receivers read the chosen view id from the result Intent under this key, via getResultKey.
     */
    private static final String RESULT_KEY = "result";
    public static String getResultKey() { return RESULT_KEY; }

    public static RouteMenuDialogFragment newInstance(String title) {
        return RouteMenuDialogFragmentImpl.builder().withTitle(title).build();
    }

    // Reports the id of the clicked item to the target fragment
    private void sendResult(int selection) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY, selection);
        // The fragment's arguments ride along, so the receiver also gets the title back alongside
        // the selection.
        intent.putExtras(getArguments());

        Fragment target = getTargetFragment();
        // With no target, or a target no longer hosted, the selection is dropped; the sheet still
        // closes.
        if (target != null && target.getHost() != null) {
            // Uses the request code given with the target fragment so the receiver can match the
            // reply.
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private DebouncedClickListener actionListener = new DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            // The result is sent before dismiss, while the fragment is still attached.
            sendResult(view.getId());
            dismiss();
        }
    };

    private DebouncedClickListener dismissListener = new DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            dismiss();
        }
    };
}
