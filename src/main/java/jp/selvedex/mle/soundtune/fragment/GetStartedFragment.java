/*
 * Shows a startup-guide screen whose button marks the guide as done and notifies the rest of the
 * app.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_get_started)
public class GetStartedFragment extends Fragment {
    public static GetStartedFragment newInstance() {
        return GetStartedFragment2.newBuilder().build();
    }

    @Click(R.id.igsGetStartedButton)
    void onGetStartedClicked() {
        // The guide is flagged done before the broadcast; setPackage limits delivery to this app's
        // own receivers, and version info is updated last.
        PrefManager.getInstance().setStartupGuideDone(true);
        final Context context = getContext();
        context.sendBroadcast(
                new Intent()
                        .setPackage(context.getPackageName())
                        .setAction("ACTION_PREF_DONE_DISPLAY_STARTUP_GUIDE_UPDATED"));
        PrefManager.getInstance().updateVersionInfo();
    }
}
