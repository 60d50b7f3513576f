/*
 * Asks the user to confirm buying an item whose name is shown as the message; on confirmation it
 * calls the target fragment's onActivityResult with RESULT_OK and an intent carrying the item id.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;

public class PurchaseConfirmDialogFragment extends DialogFragment {

    /**
     * Shared by both buttons; a negative click does nothing here beyond the dialog closing.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                Fragment targetFragment = getTargetFragment();
                // The result is sent only while a target fragment is set and still attached to a
                // host.
                if (targetFragment != null && targetFragment.getHost() != null){
                    // Reads id from the arguments, so the dialog must be created through
                    // newInstance or given the same keys.
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            new Intent().putExtra("id", getArguments().getInt("id")));
                }
            }
        }
    };

    /**
     * Keeps id and name in the argument bundle rather than in fields, so they are still available
     * after the fragment is recreated.
     */
    public static PurchaseConfirmDialogFragment newInstance(int id, String name) {
        PurchaseConfirmDialogFragment fragment = new PurchaseConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.purchase)
                .setMessage(getArguments().getString("name"))
                .setPositiveButton(R.string.purchase, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .create();
    }
}
