/*
 * Full-screen dialog that shows a car view with per-speaker on/off states and reports each change
 * back to its caller. Fields are annotated for a generated subclass, created through newInstance,
 * which fills the layout and states from arguments, binds the views and calls setupViews.
 * setupViews applies layout weight, speaker layout and states, then installs a listener that
 * writes each changed state into the speakerStates array and sends the whole array as a result.
 * Results go to a target fragment when one is set and still hosted, otherwise to an attached
 * context implementing ResultListener. The reset link sends one result with the reset flag raised.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpCarView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_filter_dialog)
public class SpeakerFilterDialogFragment extends AppDialogs.SingleShowDialogFragment
        implements IndexCallback {
    /**
     * Fallback receiver for results when no hosted target fragment exists; filled from onAttach
     * and cleared in onDetach.
     */
    public interface ResultListener {
        void onResult(Intent data);
    }

    @ViewById(R.id.carView)
    SpCarView carView;
    @ViewById(R.id.space)
    Space spaceView;
    @FragmentArg
    protected SpeakerLayout speakerLayout;
    @FragmentArg @InstanceState
    protected boolean[] speakerStates;

    private ResultListener resultListener;
    /**
     * True only while onResetClicked's call to returnResult runs, so every other result carries
     * false.
     */
    private boolean resetFilter;

    private SpCarView.OnStateChangeListener stateChangeListener = new SpCarView.OnStateChangeListener() {
        @Override
        public void onSpeakerStatesChanged(Integer[] changeIds, Boolean[] states) {
            // changeIds and states are parallel, and each id indexes speakerStates; for example
            // ids {2, 5} with states {true, false} set speakerStates[2] true and [5] false, then
            // send one result.
            for (int i = 0; i < changeIds.length; i++) {
                speakerStates[changeIds[i]] = states[i];
            }
            returnResult();
        }

        @Override
        public void onSeatStateChanged(int seatId, boolean selected) {
            // do nothing
        }
    };

    /**
     * Intent extra key for the boolean array of speaker states.
     */
    public static String resultKey() {
        return "result";
    }

    /**
     * Intent extra key for the boolean reset flag.
     */
    public static String resetFilterKey() {
        return "reset filter";
    }

    private void adjustLayoutWeight() {
        // In landscape the Space's weight becomes 0 so it takes no share of the LinearLayout's
        // spare room; other orientations keep the layout's weight.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams param =
                    (LinearLayout.LayoutParams) spaceView.getLayoutParams();
            param.weight = 0;
            spaceView.setLayoutParams(param);
        }
    }

    private void applySpeakerState() {
        carView.setSpeakerLayout(speakerLayout);
        carView.setSpeakerStates(speakerStates);
    }

    @AfterViews
    void setupViews() {
        // Weight, then layout and states, then the listener, so the car view is filled before
        // change callbacks are hooked up.
        adjustLayoutWeight();
        applySpeakerState();
        carView.setOnStateChangeListener(stateChangeListener);
    }

    @Click(R.id.closeButton)
    void onCloseClicked() {
        dismiss();
    }

    @Click(R.id.resetText)
    void onResetClicked() {
        resetFilter = true;
        returnResult();
        resetFilter = false;
    }

    /**
     * Sends the current states array and reset flag; a result with no hosted target and no
     * listener is dropped.
     */
    private void returnResult() {
        Intent result = new Intent();
        result.putExtra(SpeakerFilterDialogFragment.resultKey(), speakerStates);
        result.putExtra(SpeakerFilterDialogFragment.resetFilterKey(), resetFilter);

        Fragment fragment = getTargetFragment();
        // getHost is checked so a target fragment no longer attached receives nothing and the
        // listener is tried.
        if (fragment != null && fragment.getHost() != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        } else if (resultListener != null) {
            resultListener.onResult(result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the dialog window fill the screen in both directions.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The listener is taken only when the attaching context implements ResultListener.
        if (activity instanceof ResultListener) {
            resultListener = (ResultListener) activity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Plain Dialog with a custom theme instead of the default dialog styling.
        return new Dialog(getActivity(), R.style.CarProfileDialogTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no results reach a context the fragment has left.
        resultListener = null;
    }

    /**
     * Only replaces the fields. The car view is not redrawn until applySpeakerState runs, for
     * example on onIndexChanged.
     */
    public void updateSpeakers(boolean[] speakerStates, SpeakerLayout layout) {
        this.speakerStates = speakerStates;
        this.speakerLayout = layout;
    }

    public static SpeakerFilterDialogFragment newInstance(boolean[] speakerStates, SpeakerLayout speakerLayout) {
        // The states and layout become arguments, turned into fields by the generated subclass in
        // onCreate.
        return SpeakerFilterArgsFragment
                .builder()
                .setSpeakerStates(speakerStates)
                .setSpeakerLayout(speakerLayout)
                .build();
    }

    @Override
    public void onIndexChanged(int speakerId) {
        // The id is not used; the whole layout and state array are reapplied, including values set
        // by updateSpeakers.
        applySpeakerState();
    }
}
