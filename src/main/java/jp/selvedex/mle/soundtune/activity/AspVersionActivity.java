/*
 * Shows the version strings of two native libraries in two text views once the layout is bound,
 * and closes the screen when its only button is clicked.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.selvedex.mle.pmg.PMGInformation;
import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.jni.AspCore;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_dummy_main)
public class AspVersionActivity extends AppCompatActivity {

    /**
     * Log tag built from the class's simple name inside the "ASP[...]" wrapper, so it follows a
     * class rename.
     */
    public static final String TAG = "ASP[" + AspVersionActivity.class.getSimpleName() + "]";
    @ViewById(R.id.textview1)
    TextView aspVersionView;
    @ViewById(R.id.textview2)
    TextView pmgVersionView;

    @SuppressLint("SetTextI18n")
    @AfterViews
    public void showVersions() {
        // Runs after view injection, so both text views are already bound here.
        aspVersionView.setText("ASP JNI Version: " + AspCore.getVersion());
        pmgVersionView.setText("PMG JNI version: " + PMGInformation.getPMGClassLibraryVersion());
    }

    @Click(R.id.button)
    public void buttonClicked(View view) {
        // This line is printed only when AspLog debug output has been turned on through
        // setDebugEnabled.
        AspLog.logDebug(TAG, "buttonClicked");
        finish();

    }
}
