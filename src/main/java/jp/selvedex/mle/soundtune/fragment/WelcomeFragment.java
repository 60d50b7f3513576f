/*
 * Shows the first screen of the setting flow and decides where the start button leads. onStart
 * wires the activity's close and start buttons, and both close and Back finish the activity. Start
 * asks the shared SoundTuneServiceClient for the connection mode and sound processor, then looks
 * up the processor's car manufacturer through DeqModelCatalog. A connected Mazda unit opens the
 * Mazda preset screen; anything else opens the setting type chooser, and either screen is added to
 * the back stack. onResume reports the screen to analytics on every resume.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.AbstractMap;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_audio_settings_initial)
public class WelcomeFragment extends Fragment {
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Builds through AudioSettingsInitialFragment's builder and returns the result typed as
     * WelcomeFragment.
     */
    public static WelcomeFragment newInstance() {
        return AudioSettingsInitialFragment.newBuilder().build();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ComponentActivity activity = getActivity();
        if (activity != null) {
            // Bound to this fragment's lifecycle, so Back finishes the activity only while this
            // fragment is at least started.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishActivity();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_audio_settings_initial, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including returns from screens opened from here.
        AnalyticsReporter.getInstance().reportScreen(AnalyticsReporter.ScreenName.processor_root_welcome);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity != null) {
            // Both buttons are found in the activity's layout rather than this fragment's view;
            // their listeners are set again on every start.
            Button closeText = activity.findViewById(R.id.closeButton);
            TextView startText = activity.findViewById(R.id.startText);

            ((View)closeText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishActivity();
                }
            });
            ((View)startText).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean doNormalTuningFlow = true;

                    SoundTuneClient client = SoundTuneServiceClient.getInstance();
                    SoundProcessor processor = client.getSoundProcessor();
                    // With an unknown connection mode the manufacturer is never checked and the
                    // normal flow runs.
                    if (client.getConnectionMode() != ConnectionType.UNKNOWN) {
                        Manufacturer carMaker = getCarMaker(processor);
                        if (carMaker == Manufacturer.MAZDA) {
                            // Clearing the flag keeps the chooser from also opening, even when no
                            // activity is available for the Mazda screen.
                            doNormalTuningFlow = false;

                            Fragment frag = BaseMazdaPresetFragment.newInstance();
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.CarCreatingActivity, frag).addToBackStack(null).commit();
                            }
                        }
                    }

                    if (doNormalTuningFlow) {
                        // The string resource id is passed as the setting type id, which the
                        // chooser later hands on to the car profile screens.
                        Fragment frag = SelectSettingTypeFragment.newInstance(R.string.add_new_car_button__d_e_q_s1000_a__d_e_q1000_a);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.CarCreatingActivity, frag).addToBackStack(null).commit();
                        }
                    }
                }
            });
        }
    }

    @Nullable
    private Manufacturer getCarMaker(@Nullable SoundProcessor processor) {
        Manufacturer manufacturer = null;

        if (processor != null) {
            DeqModelCatalog.DeqModel model = DeqModelCatalog.DeqModel.fromLabel(processor.getModelName());
            AbstractMap<?, ?> modelInfo = DeqModelCatalog.findModelInfo(model);
            if (modelInfo != null) {
                Object carManufacturer = modelInfo.get(DeqModelCatalog.carManufacturerKey);
                if (carManufacturer instanceof Manufacturer) {
                    manufacturer = (Manufacturer) carManufacturer;
                }
            }
        }

        return manufacturer;
    }
}
