/*
 * Debug screen of buttons that each drive one step of the calibration analyzer and log the
 * outcome. onAttach fetches the analyzer from the service client and subscribes this fragment for
 * status updates. onDetach unsubscribes and drops the analyzer, so every click handler relies on
 * running between those two calls. Handlers either call the analyzer directly or register a result
 * listener with it. Each handler catches FactoryTaEqException and reports it, like every result,
 * only through Logger2.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;

import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analyzer.AnalyzeListener;
import jp.selvedex.mle.soundtune.analyzer.AnalyzeResult;
import jp.selvedex.mle.soundtune.analyzer.CheckResult;
import jp.selvedex.mle.soundtune.analyzer.CommonError;
import jp.selvedex.mle.soundtune.analyzer.FactoryTaEqException;
import jp.selvedex.mle.soundtune.analyzer.FinalizeListener;
import jp.selvedex.mle.soundtune.analyzer.FinalizeResult;
import jp.selvedex.mle.soundtune.analyzer.OpenListener;
import jp.selvedex.mle.soundtune.analyzer.OpenResult;
import jp.selvedex.mle.soundtune.analyzer.SCAnalyzer;
import jp.selvedex.mle.soundtune.analyzer.StatusListener;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.playground_source_calibration)
public class SourceCalibrationFragment extends Fragment implements StatusListener {

    /**
     * Log tag built from the class's simple name inside brackets, shared by every log call here.
     */
    public static final String TAG =
            "ASP[" + SourceCalibrationFragment.class.getSimpleName() + "]";

    /**
     * Set in onAttach and cleared in onDetach; each click handler assumes it is set.
     */
    private SCAnalyzer analyzer;

    @Click(R.id.check)
    public void onCheckClicked() {
        Logger2.log(TAG, "onCheckClicked()");

        try {
            // check() returns its readiness result directly, and the value is logged before the
            // switch.
            CheckResult result = analyzer.check();
            Logger2.log(TAG, "checkIfAnalyzerCanBeExecuted() : " + result);
            switch (result) {
                case OK_READY_TO_GO:
                    break;

                case DISCONNECTED:
                    break;

                case REQUIRED_OTG_CONNECTION:
                    break;

                case CALIBRATION_DATA_ALREADY_EXISTS_ON_PROCESSOR_BANK:
                    break;

                case CALIBRATION_DATA_ALREADY_EXISTS_ON_OTHER_BANK:
                    break;

            }

        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }
    }

    @Click(R.id.prepare)
    public void onPrepareClicked() {
        Logger2.log(TAG, "onPrepareClicked()");

        try {
            // Registers the callback for OpenResult; the exception handler covers only the
            // registration, while the result itself arrives later through onResult.
            analyzer.setOpenListener(new OpenListener() {
                @Override
                public void onResult(OpenResult result) {
                    Logger2.log(TAG, "prepare() callback: " + result);
                    switch (result) {
                        case OK_READY_TO_GO:
                            break;

                        case SET_MODE_FAILED:
                            break;

                        case PMGPLAYER_CLOSE_FAILED:
                            break;

                        case FACTORY_TA_EQ_CANCEL_OPEN_FAILED:
                            break;

                    }
                }
            });
        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }
    }

    @Click(R.id.start)
    public void onStartClicked() {
        Logger2.log(TAG, "onStartClicked()");

        try {
            // The result arrives paired with an AppErrorCode, and both are logged on one line so
            // an outcome carries its code.
            analyzer.setAnalyzeListener(new AnalyzeListener() {
                @Override
                public void onResult(final AnalyzeResult result, final AppErrorCode errorCode) {
                    Logger2.log(TAG, "start() callback result: " + result + " error code: " + errorCode);
                    switch (result) {
                        case SUCCESS:
                            break;

                        case PARSE_CALIBRATION_DATA_FAILED:
                            break;

                        case FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE:
                            break;

                        case CANCELLED:
                            break;

                    }

                }
            });

        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }
    }

    @Click(R.id.cancel)
    public void onCancelClicked() {
        Logger2.log(TAG, "onCancelClicked()");

        try {
            analyzer.analyze();
        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }

    }

    @Click(R.id.force_finalize)
    public void onForceFinalizeClicked() {
        Logger2.log(TAG, "onForceFinalizeClicked()");

        try {
            // finish() is called directly, with no result listener registered for it.
            analyzer.finish();

        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }
    }

    @Click(R.id.finalize)
    public void onFinalizeClicked() {
        Logger2.log(TAG, "onFinalizeClicked()");

        try {
            // Registers the listener for FinalizeResult; every value reaching onResult is logged
            // before the switch.
            analyzer.setFinalizeListener(new FinalizeListener() {
                @Override
                public void onResult(final FinalizeResult result) {
                    Logger2.log(TAG, "finalize() callback: " + result);
                    switch (result) {
                        case SUCCESS:
                            break;

                        case DATA_SETUP_FAILED:
                            break;

                        case REOPEN_PLAYER_FAILED:
                            break;

                        case REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED:
                            break;

                        case RESUME_SOURCE_MODE_FAILED:
                            break;

                        case RESUME_SOURCE_MODE_FAILED_DATA_SETUP_FAILED:
                            break;
                    }
                }
            });

        } catch (FactoryTaEqException e) {
            Logger2.log(TAG, e.toString(), e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The analyzer comes from the SoundTuneServiceClient singleton, and the progress
        // registration here is paired with the removal in onDetach.
        analyzer = SoundTuneServiceClient.getInstance().getAudioEngine();
        analyzer.setProgressListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unsubscribes before clearing the field, since removeProgressListener needs the analyzer
        // reference.
        analyzer.removeProgressListener(this);
        analyzer = null;
    }

    @Override
    public void onStatusChanged(CommonError error) {
        Logger2.log(TAG, "onSourceCalibrationAnalyzingErrorOccurred() " + error);

    }
}
