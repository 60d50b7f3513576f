/*
 * Shows one selectable speaker layout as a tab page: a car picture drawn for the layout, a check
 * toggle that marks whether it is the active layout, and mode guidance text. The fragment must be
 * nested in a parent fragment that implements InteractionListener. onAttach binds that parent,
 * initViews asks it for the current tab, onViewStateRestored asks it for the active layout, and a
 * tap on the body reports this tab's layout back to it. The parent can later call updateCheckState
 * on every tab to move the check mark.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpCarView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_layout_tab)
public class SpeakerLayoutTabFragment extends Fragment {

    /**
     * Contract the parent fragment must fulfil; onAttach throws a RuntimeException when the parent
     * does not implement it.
     */
    public interface InteractionListener {
        SpeakerLayoutDialog.DialogType getCurrentTab();

        SpeakerLayout getSpeakerLayout();

        void onSpeakerLayoutSelected(SpeakerLayout layout);
    }

    /**
     * The layout this tab stands for, read from the arguments and kept across recreation under the
     * key "speakerLayout".
     */
    @FragmentArg
    @InstanceState
    protected SpeakerLayout speakerLayout;

    @ViewById(R.id.bodyLayout)
    View bodyLayout;
    @ViewById(R.id.checkToggle)
    CompoundButton checkToggle;
    @ViewById(R.id.carView)
    SpCarView carView;
    @ViewById(R.id.standardModeGuidance)
    View standardModeGuidance;
    @ViewById(R.id.networkModeGuidance)
    View networkModeGuidance;

    private InteractionListener listener = null;

    /**
     * Reports a selection only while this tab is unchecked, so tapping the active layout again
     * sends nothing. The check mark is not changed here; that is left to updateCheckState.
     */
    private View.OnClickListener bodyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkToggle.isChecked() && listener != null) {
                listener.onSpeakerLayoutSelected(speakerLayout);
            }
        }
    };

    /**
     * Checks the toggle only when targetLayout is the same reference as this tab's layout (==), so
     * a null target unchecks every tab whose layout is non-null. It needs bound views, because
     * checkToggle is null between onDestroyView and the next binding.
     */
    public void updateCheckState(SpeakerLayout targetLayout) {
        checkToggle.setChecked(speakerLayout == targetLayout);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof InteractionListener) {
            listener = (InteractionListener) parentFragment;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (listener != null) {
            updateCheckState(listener.getSpeakerLayout());
        }
    }

    @AfterViews
    void initViews() {
        if (listener != null) {
            updateGuidance(listener.getCurrentTab());
        }

        // Draws the car for this layout, with three seat flags and the handle state all set to
        // false.
        carView.setSpeakerLayout(speakerLayout);
        carView.setSeatStates(new boolean[]{false, false, false});
        carView.setHandleState(false);

        bodyLayout.setOnClickListener(bodyClickListener);
    }

    /**
     * In the Mode tab exactly one guidance view is shown, chosen by the layout's group: STANDARD
     * shows the standard guidance and any other group shows the network one. Every other tab hides
     * both. INVISIBLE keeps their space, so the page does not shift.
     */
    private void updateGuidance(SpeakerLayoutDialog.DialogType dialog) {
        if (dialog == SpeakerLayoutDialog.DialogType.Mode) {
            if (speakerLayout.getGroup() == SpeakerGroup.STANDARD) {
                standardModeGuidance.setVisibility(View.VISIBLE);
                networkModeGuidance.setVisibility(View.INVISIBLE);
            } else {
                standardModeGuidance.setVisibility(View.INVISIBLE);
                networkModeGuidance.setVisibility(View.VISIBLE);
            }
        } else {
            standardModeGuidance.setVisibility(View.INVISIBLE);
            networkModeGuidance.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the subclass so that the argument key matches the one it reads back in
     * restoreArguments.
     */
    public static SpeakerLayoutTabFragment newInstance(SpeakerLayout initialLayout) {
        return SpeakerLayoutTabFragmentImpl.builder()
                .withSpeakerLayout(initialLayout)
                .build();
    }
}
