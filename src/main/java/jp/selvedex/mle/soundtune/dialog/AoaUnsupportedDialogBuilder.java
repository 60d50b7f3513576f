package jp.selvedex.mle.soundtune.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import jp.selvedex.mle.soundtune.R;

/**
 * Builder of the dialog telling that AOA audio may not be supported on this device, with a check box.
 */
public final class AoaUnsupportedDialogBuilder extends AlertDialog.Builder {
    /**
     * Callers read this box after the dialog closes to learn the user's choice; it is found in the
     * inflated layout, so it exists only if that layout has the id.
     */
    @NonNull public final CheckBox checkBox;

    public AoaUnsupportedDialogBuilder(@NonNull Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is passed because the alert dialog supplies its own container once the view is
        // set.
        @SuppressLint("InflateParams")
        View content = inflater.inflate(R.layout.dialog_aoa_audio_may_not_support, null);
        setView(content);

        this.checkBox = content.findViewById(R.id.checkBox);
        setMessage(context.getString(R.string.alert_body_a_o_a_may_not_support_on_this_device));
    }
}
