/*
 * Runs a step-by-step source calibration wizard: each CalibrationStep ordinal picks a PageInfo
 * from PAGES, which showPage turns into a CalibrationPageFragment in the content area, while
 * refreshViews syncs the shared prev/next, progress and error panels. Next and positive clicks go
 * through advance and nextStep, which consults the analyzer's check at PrepareForSignal to branch
 * to error or override pages. When a page reports ready, onPageReady starts preparing or analysis
 * on the SCAnalyzer, whose listeners update processState and stepIndex and write result text onto
 * the current page. Status errors and teardown force a finish through finalizeIfStarted, and the
 * error panel then either restarts from Introduction or exits.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.widget.ScGearView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Besides hosting the wizard, this class receives the child page's callbacks (onPageReady,
 * positive, negative and extra-button clicks) and the host activity's toolbar and navigation
 * services.
 */
@EFragment(R.layout.fragment_source_calibration)
public class SourceCalibrationFragment extends Fragment implements CalibrationPageFragment.CalibrationPageListener, IndexCallback {
    /**
     * The index of each entry must equal a CalibrationStep ordinal: showPage and refreshViews read
     * PAGES.get(stepIndex), so the 12 entries line up one-to-one with the 12 constants, and a new
     * step needs a page at the same position. Arguments run title, body, prev, next, action,
     * secondary, extra, where 0 means no text or button.
     */
    private static final List<PageInfo> PAGES = new ArrayList<PageInfo> () {
        {
            add (new PageInfo (
                    R.string.sc_analyzer_introduction_title,
                    R.string.sc_analyzer_introduction_body,
                    0, R.string.next, 0, 0, 0
            ));

            // Index 1, PrepareForSignal; onExtraButtonClicked maps this step to the test-signal
            // help URL.
            add (new PageInfo (
                    R.string.sc_analyzer_prepare_test_signal_title,
                    R.string.sc_analyzer_prepare_test_signal_body,
                    0, R.string.ok_understand, R.string.see_website, 0, 0
            ));

            // Index 2, ErrorNoUsb, reached when the check reports DISCONNECTED; an extra-button
            // click here opens the OTG connection help URL.
            add (new PageInfo (
                    R.string.sc_analyzer_require_u_s_b_connection_title,
                    R.string.sc_analyzer_require_u_s_b_connection_body,
                    0, R.string.calibration_next_dummy, R.string.sc_analyzer_faq, 0, 0
            ));

            add (new PageInfo (
                    R.string.sc_analyzer_require_o_t_g_connection_title,
                    R.string.sc_analyzer_require_o_t_g_connection_body,
                    0, R.string.calibration_next_dummy, R.string.sc_analyzer_faq, 0, 0
            ));

            // Indices 4 and 5 share a title and differ only in body, one per bank that already
            // holds calibration data; nextStep sends both on to PrepareForCalibration.
            add (new PageInfo (
                    R.string.sc_analyzer_require_override_current_calibration_title,
                    R.string.sc_analyzer_require_override_current_calibration_body_on_processor,
                    0, R.string.calibration_next_dummy, 0, R.string.cancel, R.string.ok
            ));

            add (new PageInfo (
                    R.string.sc_analyzer_require_override_current_calibration_title,
                    R.string.sc_analyzer_require_override_current_calibration_body_bank,
                    0, R.string.calibration_next_dummy, 0, R.string.cancel, R.string.ok
            ));

            add (new PageInfo (
                    R.string.sc_analyzer_prepare_title,
                    R.string.sc_analyzer_prepare_body,
                    0, R.string.calibration_next_dummy, 0, 0, 0
            ));

            add (new PageInfo (
                    R.string.sc_analyzer_are_you_ready_title,
                    R.string.sc_analyzer_are_you_ready_body,
                    0, R.string.yes, 0, 0, 0
            ));

            add (new PageInfo (
                    R.string.sc_analyzer_play_test_signal_title,
                    R.string.sc_analyzer_play_test_signal_body,
                    0, R.string.next, 0, 0, 0
            ));

            // Index 9, Calibrating: from here on refreshViews shows progressPanel, and an
            // extra-button click whose resId is not the FAQ string calls stopAnalysis.
            add (new PageInfo (
                    R.string.sc_analyzer_analyzing_title,
                    R.string.sc_analyzer_analyzing_body_state,
                    0, R.string.next, R.string.cancel, 0, 0
            ));

            // Index 10, Calibrated: this step maps to no help URL, so an extra-button click here
            // starts finalizing.
            add (new PageInfo (
                    R.string.sc_analyzer_finalize_title,
                    R.string.sc_analyzer_finalize_body,
                    0, R.string.calibration_next_dummy, R.string.sc_analyzer_finalize_action, 0, 0
            ));

            // Index 11, AllDone: next from here makes nextStep return -1 and the wizard exits.
            add (new PageInfo (
                    R.string.sc_analyzer_finalize_title,
                    R.string.sc_analyzer_finalize_body_completed,
                    0, R.string.done, 0, 0, 0
            ));
        }
    };

    @ViewById(R.id.toolbar) Toolbar toolbar;
    @ViewById(R.id.progressPanel) View progressPanel;
    @ViewById(R.id.progressView) ScGearView gearView;
    @ViewById(R.id.prevText) TextView prevText;
    @ViewById(R.id.nextText) TextView nextText;
    @ViewById(R.id.errorPanel) View errorPanel;

    /**
     * Given to gearView in initialize so the shared-element move set in onCreate can animate it.
     */
    @FragmentArg String transitionName;
    @FragmentArg int initialStep;

    /**
     * Starts from the fragment argument (default 0, Introduction), and the saved-instance value
     * replaces it on recreation; advance sets it to -1 when it passes AllDone.
     */
    @FragmentArg @InstanceState protected int stepIndex = 0;
    /**
     * Declaration order matters: onPageReady and finalizeIfStarted compare ordinals, so Preparing
     * through Finalizing counts as a run in progress.
     */
    @InstanceState protected ProcessState processState = ProcessState.None;
    /**
     * Drives errorPanel visibility in refreshViews; set by finalizeIfStarted and cleared only by
     * the error panel's retry button.
     */
    @InstanceState protected boolean errorVisible = false;
    /**
     * Set when finalizing fails so that the AllDone page, built later by showPage, gets the error
     * text and FAQ button again in onPageReady.
     */
    @InstanceState protected boolean errorShown;

    /**
     * Host activity, set in onAttach and nulled in onDetach, so every use checks for null first.
     */
    private InteractionListener listener;
    protected enum ProcessState {
        None, Preparing, Prepared, Analyzing, Analyzed, Finalizing, Finalized
    }

    /**
     * String resources for one wizard page; 0 marks an absent text or button.
     */
    public static class PageInfo {
        public int titleRes;
        public int bodyRes;
        public int prevTextRes;
        public int nextTextRes;
        public int actionRes;
        public int secondaryRes;
        public int extraRes;

        public PageInfo(int tRes, int bRes, int pRes, int nRes, int aRes, int sRes, int exRes) {
            titleRes = tRes;
            bodyRes = bRes;
            prevTextRes = pRes;
            nextTextRes = nRes;
            actionRes = aRes;
            secondaryRes = sRes;
            extraRes = exRes;
        }

        /**
         * Resource IDs are positive, so 0 reads as no button and refreshViews hides the view.
         */
        public boolean hasPrevText() {
            return prevTextRes > 0;
        }

        public boolean hasNextText() {
            return nextTextRes > 0;
        }
    }

    /**
     * Adds nothing to LibraryBrowserListener; the host must still implement it or onAttach throws.
     */
    public interface InteractionListener extends LibraryBrowserListener {};

    /**
     * The content area can still hold the previous page, or nothing, until a committed replace
     * executes, so callers write to whatever page is there at that moment.
     */
    private Fragment findPageFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.content);
        return f instanceof CalibrationPageFragment ? f : null;
    }

    /**
     * Registered in initialize and removed in onDestroy; any status change is treated as a failure
     * that force-finishes a run in progress, then toasts the status and refreshes, which reveals
     * the error panel if finalizeIfStarted set it.
     */
    private StatusListener errorListener = new StatusListener() {
        @Override
        public void onStatusChanged(CommonError status) {
            finalizeIfStarted();
            showErrorToast(status);
        }
    };

    /**
     * Registered by startPreparing. On OK the flow jumps straight to StandBySignal (index 7);
     * otherwise the mapped error code is written on the page still on screen and stepIndex moves
     * to AllDone without showing that page, so a later FAQ click resolves to the calibration-error
     * help URL.
     */
    private OpenListener prepareListener = new OpenListener() {
        @Override
        public void onResult(OpenResult result) {
            processState = ProcessState.Prepared;

            String error = null;
            switch (result) {
                case OK_READY_TO_GO:
                    stepIndex = CalibrationStep.StandBySignal.ordinal();
                    showPage(stepIndex);
                    refreshViews();
                    // canExit() is true at StandBySignal, and that value is passed as the busy
                    // flag.
                    setToolbarBusy(canExit());
                    return;

                case SET_MODE_FAILED:
                    error = AppErrorCode.APPERR_503.getFormattedErrorCode(getContext());
                    break;

                case PMGPLAYER_CLOSE_FAILED:
                    error = AppErrorCode.APPERR_504.getFormattedErrorCode(getContext());
                    break;

                case FACTORY_TA_EQ_CANCEL_OPEN_FAILED:
                    error = AppErrorCode.APPERR_505.getFormattedErrorCode(getContext());
                    break;
            }

            // Result values not listed in the switch reach this point with error still null.
            stepIndex = CalibrationStep.AllDone.ordinal();
            setToolbarBusy(true);
            showPageText(R.string.sc_analyzer_finalize_body_error, error);
            showPageButtons(R.string.sc_analyzer_faq, 0, 0);
        }
    };

    /**
     * Registered by startAnalysis; storing Analyzed first lets refreshViews show prev/next again,
     * since they are hidden only while Analyzing.
     */
    private AnalyzeListener analyzeListener = new AnalyzeListener() {
        @Override
        public void onResult(AnalyzeResult result, AppErrorCode error) {
            processState = ProcessState.Analyzed;
            SourceCalibrationFragment.this.onAnalyzeResult(result, error);
            refreshViews();
            setToolbarBusy(canExit());
        }
    };

    /**
     * SUCCESS shows the AllDone page with a non-busy toolbar; each failure maps to its own app
     * error code, shown on the Calibrated page still on screen while stepIndex stays there, and
     * errorShown makes the AllDone page repeat the error once next advances to it.
     */
    private FinalizeListener finalizeListener = new FinalizeListener() {
        @Override
        public void onResult(FinalizeResult result) {
            processState = ProcessState.Finalized;
            String errorCode = null;

            switch (result) {
                case SUCCESS:
                    stepIndex = CalibrationStep.AllDone.ordinal();
                    showPage(stepIndex);
                    refreshViews();
                    setToolbarBusy(false);
                    return;

                case DATA_SETUP_FAILED: {
                    errorCode = AppErrorCode.APPERR_536.getFormattedErrorCode(getContext());
                    break;
                }

                case CLOSE_FACTORYTAEQ_FAILED_DATA_SETUP_FAILED: {
                    errorCode = AppErrorCode.APPERR_537.getFormattedErrorCode(getContext());
                    break;
                }

                case REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED: {
                    errorCode = AppErrorCode.APPERR_538.getFormattedErrorCode(getContext());
                    break;
                }

                case RESUME_SOURCE_MODE_FAILED_DATA_SETUP_FAILED: {
                    errorCode = AppErrorCode.APPERR_539.getFormattedErrorCode(getContext());
                    break;
                }
            }

            showPageText(R.string.sc_analyzer_finalize_body_error, errorCode);
            errorShown = true;
        }
    };

    /**
     * Returns null when the analyzer throws, which nextStep treats as staying on the current step.
     */
    private CheckResult checkCalibrationStatus() {
        CheckResult result = null;
        try {
            result = calibrationService().check();
        } catch (FactoryTaEqException e) {
        }
        return result;
    }

    /**
     * The busy flag receives canExit(), which is false at PrepareForCalibration; the run continues
     * in prepareListener, and a swallowed exception leaves processState at Preparing.
     */
    private void startPreparing() {
        setToolbarBusy(canExit());

        try {
            calibrationService().setOpenListener(prepareListener);
        } catch (FactoryTaEqException e) {
        }
    }

    /**
     * Example: at Introduction (0) nextStep gives 1 and PrepareForSignal is shown; at AllDone it
     * gives -1 and the host is asked to navigate away, leaving stepIndex at -1, which canExit
     * tolerates.
     */
    private void advance() {
        stepIndex = nextStep(stepIndex);
        if (stepIndex < 0) {
            exitCalibration();
        } else {
            showPage(stepIndex);
            refreshViews();
        }
    }

    /**
     * State is set before registering so the refreshViews call in showAnalyzing hides prev/next,
     * and so onPageReady will not start a second run for the same page.
     */
    private void startAnalysis() {
        processState = ProcessState.Analyzing;
        setToolbarBusy(canExit());

        try {
            calibrationService().setAnalyzeListener(analyzeListener);
        } catch (FactoryTaEqException e) {
        }
    }

    /**
     * Needs stepIndex inside PAGES, since it indexes the list directly; progressPanel shows for
     * Calibrating, Calibrated and AllDone (ordinals 9 to 11).
     */
    private void refreshViews() {
        errorPanel.setVisibility (errorVisible ? View.VISIBLE : View.INVISIBLE);
        progressPanel.setVisibility(stepIndex >= CalibrationStep.Calibrating.ordinal() ? View.VISIBLE : View.INVISIBLE);

        PageInfo data = PAGES.get(stepIndex);
        // Prev and next stay hidden for the whole Analyzing state, whatever the page declares.
        boolean isAnalyzing = processState == ProcessState.Analyzing;
        if (data.hasPrevText()) {
            prevText.setText(data.prevTextRes);
            prevText.setVisibility(isAnalyzing ? View.INVISIBLE : View.VISIBLE);
        } else {
            prevText.setVisibility(View.INVISIBLE);
        }
        if (data.hasNextText()) {
            nextText.setText(data.nextTextRes);
            nextText.setVisibility(isAnalyzing ? View.INVISIBLE : View.VISIBLE);
        } else {
            nextText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reached from an extra-button click on the Calibrating page; exceptions are ignored.
     */
    private void stopAnalysis() {
        try {
            calibrationService().analyze();
        } catch (FactoryTaEqException e) {
        }
    }

    /**
     * Shows a fixed toast before asking the analyzer to finish; failures are swallowed, and
     * finalizeIfStarted marks the state Finalized regardless.
     */
    private void forceFinalize() {
        showToast ("force finalized");

        try {
            calibrationService().finish();
        } catch (FactoryTaEqException e) {
        }
    }

    /**
     * Only asks the host to navigate; the fragment does not remove itself.
     */
    private void exitCalibration() {
        if (listener != null) {
            listener.onNavigationRequested();
        }
    }

    // Returns the index of the step that follows the given one, or -1 when the flow is over.
    private int nextStep(int index) {
        CalibrationStep[] steps = CalibrationStep.values();
        CalibrationStep current = steps[index];
        // The default is the next ordinal, e.g. PlaySignal (8) becomes Calibrating (9); only
        // AllDone, PrepareForSignal and the two override steps branch.
        int result = index + 1;

        switch (current) {
            case AllDone:
                result = -1;
                break;

            case PrepareForSignal: {
                // The analyzer is queried on every next press at this step, so a retry after a
                // failed check runs a fresh check.
                CheckResult checkResult = checkCalibrationStatus();
                // If the check fails (null) or its result matches none of the cases below, next
                // stays as current, so advancing keeps the user on PrepareForSignal.
                CalibrationStep next = current;

                if (checkResult == null) {
                    return index;
                }

                switch (checkResult) {
                    case OK_READY_TO_GO:
                        next = CalibrationStep.PrepareForCalibration;
                        break;

                    case DISCONNECTED:
                        next = CalibrationStep.ErrorNoUsb;
                        break;

                    case REQUIRED_OTG_CONNECTION:
                        next = CalibrationStep.ErrorNoOtg;
                        break;

                    case CALIBRATION_DATA_ALREADY_EXISTS_ON_PROCESSOR_BANK:
                        next = CalibrationStep.ConfirmOverrideProcessor;
                        break;

                    case CALIBRATION_DATA_ALREADY_EXISTS_ON_OTHER_BANK:
                        next = CalibrationStep.ConfirmOverrideOther;
                        break;
                }

                result = next.ordinal();
                break;
            }

            // Both override confirmations land on PrepareForCalibration (6); without this, index 4
            // would move on to 5, the other confirmation.
            case ConfirmOverrideProcessor:
            case ConfirmOverrideOther:
                result = CalibrationStep.PrepareForCalibration.ordinal();
                break;

        }

        return result;
    }

    private void showStatusText(int resId) {
        showPageText(resId, null);
    }

    /**
     * Resets the gear to the normal state with idle enabled, sets the in-progress text, starts the
     * run, then refreshes so the new Analyzing state hides prev/next.
     */
    private void showAnalyzing() {
        gearView.setState(ScGearView.GearState.Normal);
        gearView.setIdleEnabled(true);
        showStatusText(R.string.sc_analyzer_analyzing_state_in_progress);

        startAnalysis();
        refreshViews();
    }

    @AfterViews
    void initialize() {
        setToolbarBusy(true);

        gearView.setTransitionName(transitionName);
        calibrationService().setProgressListener(errorListener);
    }

    /**
     * No-op while detached, since listener is then null.
     */
    private void setToolbarBusy(boolean isBusy) {
        if (listener != null) {
            listener.configureToolbar(toolbar, null, isBusy);
        }
    }

    /**
     * The tag is zero-padded, e.g. index 7 gives "page07", and Locale.ENGLISH keeps ASCII digits
     * on any device locale; index 0 appears without the slide, every later page slides in from the
     * right.
     */
    private void showPage(int index) {
        FragmentManager fm = getChildFragmentManager();
        String tag = String.format(Locale.ENGLISH, "page%02d", index);
        PageInfo data = PAGES.get(index);

        CalibrationPageFragment next = CalibrationPageFragment.newInstance(data.titleRes, data.bodyRes, data.actionRes, data.secondaryRes, data.extraRes);
        if (next != null) {
            FragmentTransaction tr = fm.beginTransaction();

            if (index > 0) {
                tr.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left);
            }

            // The commit runs asynchronously, so text or buttons meant for the new page are
            // applied in onPageReady rather than here.
            tr.replace(R.id.content, next, tag).commit();
        }
    }

    @Override
    public void onIndexChanged(int index) {
    }

    @OptionsItem(android.R.id.home)
    void onHomeSelected(MenuItem item) {
        exitCalibration();
    }

    /**
     * Turns off idle, then picks gear state, message and error code per result. Only the default
     * branch, covering every result not listed, passes the FAQ button; the others pass 0 for all
     * buttons. Example: an error whose getBodyResId() is 0 keeps the generic message but still
     * shows that error's formatted code.
     */
    protected void onAnalyzeResult(AnalyzeResult result, AppErrorCode error) {
        gearView.setIdleEnabled(false);

        int messageRes;
        int actionRes = 0;
        String errorCode = null;

        switch (result) {
            case CANCELLED:
                gearView.setState(ScGearView.GearState.Warning);
                messageRes = R.string.sc_analyzer_analyzing_state_cancelled;
                break;

            case SUCCESS:
                gearView.setLockon(true);
                gearView.setState(ScGearView.GearState.Normal);
                messageRes = R.string.sc_analyzer_analyzing_state_completed;
                break;

            case PARSE_CALIBRATION_DATA_FAILED:
                errorCode = AppErrorCode.APPERR_535.getFormattedErrorCode(getContext());
                gearView.setState(ScGearView.GearState.Error);
                messageRes = R.string.sc_analyzer_finalize_body_error;
                break;

            default:
                messageRes = R.string.sc_analyzer_analyzing_state_error_occurred;
                if (error != null) {
                    int ec = error.getBodyResId();
                    if (ec != 0) {
                        messageRes = ec;
                    }
                    errorCode = error.getFormattedErrorCode(getContext());
                }
                gearView.setState(ScGearView.GearState.Error);
                actionRes = R.string.sc_analyzer_faq;
                break;
        }

        showPageText(messageRes, errorCode);
        showPageButtons(actionRes, 0, 0);
        refreshViews();
    }

    /**
     * The page's positive button also routes here through onPositiveClicked.
     */
    @Click({R.id.nextText})
    void onNextClick() {
        advance();
    }

    /**
     * Goes through showErrorToast, so it also refreshes the views.
     */
    @Click({R.id.cancelText})
    void onCancelClick() {
        showErrorToast(CommonError.NO_ERROR);
    }

    /**
     * Writes onto whatever page sits in the content area; does nothing if none is there.
     */
    private void showPageText(int resId, String value) {
        Fragment f = findPageFragment();
        if (f instanceof CalibrationPageFragment) {
            ((CalibrationPageFragment) f).setBodyText(resId, value);
        }
    }

    /**
     * Argument order is extra, secondary, action, matching setButtons; the FAQ calls in this class
     * pass it as the extra button and 0 for the other two.
     */
    private void showPageButtons(int extra, int secondary, int action) {
        Fragment f = findPageFragment();
        if (f instanceof CalibrationPageFragment) {
            ((CalibrationPageFragment) f).setButtons(extra, secondary, action);
        }
    }

    /**
     * Called by the child page once it is in place, so step work that needs the new page runs
     * here. The ordinal guards keep a recreated page from starting preparing or analysis a second
     * time.
     */
    @Override
    public void onPageReady() {
        CalibrationStep step = CalibrationStep.values()[stepIndex];

        switch (step) {
            case AllDone: {
                if (errorShown) {
                    showStatusText(R.string.sc_analyzer_finalize_body_error);
                    showPageButtons(R.string.sc_analyzer_faq, 0, 0);
                }
                break;
            }

            case PrepareForCalibration:
                // Only None is below Preparing, so preparing starts just once per run.
                if (processState.ordinal() < ProcessState.Preparing.ordinal()) {
                    processState = ProcessState.Preparing;
                    startPreparing();
                }
                break;

            case Calibrating:
                // Analysis starts from None, Preparing or Prepared, and never once a run has
                // reached Analyzing.
                if (processState.ordinal() < ProcessState.Analyzing.ordinal()) {
                    showAnalyzing();
                }
                break;
        }
    }

    /**
     * The toast shows the constant's toString, then refreshViews applies any errorVisible change.
     */
    private void showErrorToast(CommonError commonError) {
        showToast(commonError.toString());
        refreshViews();
    }

    @Override
    public void onNegativeClicked() {
        if (listener != null) {
            listener.onNavigationRequested();
        }
    }

    @Override
    public void onPositiveClicked() {
        onNextClick();
    }

    /**
     * Steps with a help URL open it in a custom tab; otherwise the click is an action: on
     * Calibrating it stops the analysis, on Calibrated it starts finalizing, and other steps
     * ignore it. Example: the FAQ shown after a failed analysis carries R.string.sc_analyzer_faq,
     * so it opens the error FAQ instead of stopping.
     */
    @Override
    public void onExtraButtonClicked(int resId) {
        CalibrationStep step = CalibrationStep.values()[stepIndex];
        int helpUrl = 0;

        switch (step) {
            case AllDone:
            case PrepareForCalibration:
                helpUrl = R.string.url_f_a_q_about_source_calibration_error__android;
                break;

            case ErrorNoUsb:
            case ErrorNoOtg:
                helpUrl = R.string.url_f_a_q_about_o_t_g_connection__android;
                break;

            case PrepareForSignal:
                helpUrl = R.string.url_test_signal_for_source_calibration;
                break;

            case Calibrating:
                if (resId == R.string.sc_analyzer_faq) {
                    helpUrl = R.string.url_f_a_q_about_source_calibration_error__android;
                }
                break;
        }

        if (helpUrl > 0) {
            CustomTabLauncher.launchUrl(getContext(), Uri.parse(getString(helpUrl)));
        } else {
            switch (step) {
                case Calibrating:
                    stopAnalysis();
                    break;

                case Calibrated:
                    startFinalizing();
                    break;
            }
        }
    }

    /**
     * Looks the analyzer up on every call rather than keeping a reference.
     */
    private SCAnalyzer calibrationService() {
        return SoundTuneServiceClient.getInstance().getAudioEngine();
    }

    /**
     * Registers finalizeListener, which handles the outcome; a swallowed exception leaves
     * processState at Finalizing.
     */
    private void startFinalizing() {
        processState = ProcessState.Finalizing;

        try {
            calibrationService().setFinalizeListener(finalizeListener);
        } catch (FactoryTaEqException e) {
        }
    }

    private void showToast(String message) {
        ToastUtils.showToast(getContext(), message, Toast.LENGTH_LONG);
    }

    /**
     * Retry rewinds stepIndex and processState so the onPageReady guards will run preparing again,
     * hides the error panel and shows Introduction; cancel also rewinds stepIndex before asking
     * the host to leave.
     */
    @Click({R.id.errorNegativeText, R.id.errorPositiveText})
    void onErrorButtonClick(View button) {
        switch (button.getId()) {
            case R.id.errorPositiveText:
                errorVisible = false;
                processState = ProcessState.None;
                stepIndex = CalibrationStep.Introduction.ordinal();
                showPage(stepIndex);
                refreshViews();
                break;

            case R.id.errorNegativeText:
                stepIndex = CalibrationStep.Introduction.ordinal();
                exitCalibration();
                break;
        }
    }

    /**
     * False only for PrepareForCalibration, Calibrating and Calibrated; an index outside the enum,
     * such as -1 after the last step, counts as exitable.
     */
    public boolean canExit() {
        CalibrationStep[] steps = CalibrationStep.values();
        boolean result = true;

        if (0 <= stepIndex && stepIndex < steps.length) {
            CalibrationStep step = steps[stepIndex];

            switch (step) {
                case Calibrating:
                case Calibrated:
                case PrepareForCalibration:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Finalized is stored right after the forced finish, so a second call, e.g. from onDestroy
     * after errorListener already fired, does nothing; errorVisible takes effect on the next
     * refreshViews.
     */
    public void finalizeIfStarted() {
        if (ProcessState.None.ordinal() < processState.ordinal() &&
                processState.ordinal() < ProcessState.Finalized.ordinal()) {
            forceFinalize();
            processState = ProcessState.Finalized;
            errorVisible = true;
        }
    }

    /**
     * Throws if the host does not implement InteractionListener, so the fragment can only live in
     * such an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof InteractionListener) {
            listener = (InteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared-element move targets gearView, whose transition name comes from the
        // transitionName argument.
        setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        setEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
        setExitTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // errorListener is removed before the forced finish, so status changes during that finish
        // no longer reach this fragment.
        calibrationService().removeProgressListener(errorListener);
        finalizeIfStarted();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns later toolbar and navigation calls into no-ops.
        listener = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // With no saved state this is a fresh start, so the page for stepIndex is shown; on
        // recreation the child fragment manager restores the page itself and only the shared views
        // need refreshing.
        if (savedInstanceState == null) {
            showPage(stepIndex);
        }

        refreshViews();
    }

    /**
     * Ordinals index PAGES and are compared in refreshViews, so reordering constants changes both
     * the pages shown and which steps show the progress panel.
     */
    private enum CalibrationStep {
        Introduction,
        PrepareForSignal,
        ErrorNoUsb,
        ErrorNoOtg,
        ConfirmOverrideProcessor,
        ConfirmOverrideOther,
        PrepareForCalibration,
        StandBySignal,
        PlaySignal,
        Calibrating,
        Calibrated,
        AllDone
    }
}
