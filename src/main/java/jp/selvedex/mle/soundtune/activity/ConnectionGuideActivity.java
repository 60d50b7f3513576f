/*
 * Guide screen that, once views are bound, shows the connected processor's model name on its own
 * and inside a formatted guide text, and closes on the OK tap. The broadcast and layout hooks
 * required by the base activity are left empty.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.widget.TextView;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_initial_connection_guide)
public class ConnectionGuideActivity extends BaseActivity {
    @ViewById(R.id.aspTextView)
    TextView aspTextView;
    @ViewById(R.id.contentTextView)
    TextView contentTextView;

    private static final String TAG2 = "ASP[" + ConnectionGuideActivity.class.getSimpleName() + "]";

    @Override
    protected void onBroadcastReceived(String action, int attribute) {
    }

    @Override
    protected void onLayoutReady() {
    }

    /**
     * 接続中のプロセッサのモデル名を表示します。
     */
    @AfterViews
    void registerStateReceiver() {
        // The session is read only once, after the views are bound, so a later change of processor
        // is not reflected.
        SoundProcessor soundProcessor = aspSession.getSoundProcessor();
        // With no processor or no model name, both text views keep whatever text the layout gave
        // them.
        if (soundProcessor != null) {
            String modelName = soundProcessor.getModelName();
            if (modelName != null) {
                aspTextView.setText(modelName);
                // The guide string is a format pattern with one placeholder for the model name;
                // Locale.ENGLISH keeps formatting independent of the device locale.
                contentTextView.setText(String.format(
                        Locale.ENGLISH,
                        getString(R.string.specific_model_connection_guide_for_mazda),
                        modelName));
            }

        }
    }

    /**
     * 画面を閉じます。
     */
    @Click(R.id.okTextView)
    void unregisterStateReceiver() {
        // Closing is the only action; no result is set for the caller.
        finish();
    }
}
