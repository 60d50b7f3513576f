/*
 * Launches and initialises the bank settings screen: the static intent() builder puts typed extras
 * on the intent, and the launched subclass copies those extras into the base class fields before
 * the base onCreate runs. It then refreshes the bank list whenever a content view is set through
 * one of the View overloads.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Subclass of SettingsBankActivity that reads its extras before the base class runs and calls
 * showBanks once the content view is set.
 */
@SuppressLint("Registered")
public final class SettingsBankActivity_ extends SettingsBankActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras go into the fields first, so code in the base onCreate already sees target,
        // bankType and carIndex from the intent.
        injectExtras_();
        super.onCreate(savedInstanceState);
    }

    /**
     * An extra missing from the intent keeps the field's current value.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("target")) {
                target = (StartTarget) extras_.getSerializable("target");
            }
            if (extras_.containsKey("bankType")) {
                bankType = extras_.getInt("bankType");
            }
            if (extras_.containsKey("carIndex")) {
                carIndex = extras_.getInt("carIndex");
            }
        }
    }

    @Override
    public void setContentView(View view) {
        // The view must be in place before showBanks runs, hence the super call first.
        super.setContentView(view);
        showBanks();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        showBanks();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent delivered to the running screen rewrites only the fields whose keys it
        // carries.
        injectExtras_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, SettingsBankActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A context that is not an Activity cannot receive a result, so the request code is
            // dropped and the intent is started plainly.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores under the same key that injectExtras_ reads; renaming one side breaks
         * the hand-over.
         */
        public IntentBuilder_ target(StartTarget target) {
            return super.extra("target", target);
        }

        public IntentBuilder_ bankType(int bankType) {
            return super.extra("bankType", bankType);
        }

        public IntentBuilder_ carIndex(int carIndex) {
            return super.extra("carIndex", carIndex);
        }
    }
}
