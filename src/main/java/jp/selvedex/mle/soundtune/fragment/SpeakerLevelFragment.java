/*
 * Shows the five speaker channel levels (front left and right, rear left and right, subwoofer) as
 * level widgets with signed dB labels, and lets the user edit them through
 * SpeakerLevelDialogFragment. The host context, checked in onAttach to be a
 * SpeakerFragmentListener, supplies the Bank that holds the levels; initViews and onIndexChanged
 * read it, and updateLevels redraws from it. Tapping a label opens the dialog with this fragment
 * as target under request code 1, and onActivityResult writes the returned levels into the Bank
 * and tells the listener. While the dialog is open, index and toggle events are forwarded to it,
 * found by its class-name tag.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.BaseActivity;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.widget.SpLevelView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_level)
public class SpeakerLevelFragment extends Fragment implements IndexCallback, ToggleCallback {

    @FragmentArg int speakerId;

    @ViewById(R.id.frontLeftPanel) View frontLeftPanel;
    @ViewById(R.id.frontRightPanel) View frontRightPanel;
    @ViewById(R.id.rearLeftPanel) View rearLeftPanel;
    @ViewById(R.id.rearRightPanel) View rearRightPanel;
    @ViewById(R.id.subWooferPanel) View subWooferPanel;

    @ViewById(R.id.frontLeftLevel) SpLevelView.SpLevel frontLeftLevel;
    @ViewById(R.id.frontRightLevel) SpLevelView.SpLevel frontRightLevel;
    @ViewById(R.id.rearLeftLevel) SpLevelView.SpLevel rearLeftLevel;
    @ViewById(R.id.rearRightLevel) SpLevelView.SpLevel rearRightLevel;
    @ViewById(R.id.subWooferLevel) SpLevelView.SpLevel subWooferLevel;

    @ViewById(R.id.frontLeftText) TextView frontLeftText;
    @ViewById(R.id.frontRightText) TextView frontRightText;
    @ViewById(R.id.rearLeftText) TextView rearLeftText;
    @ViewById(R.id.rearRightText) TextView rearRightText;
    @ViewById(R.id.subWooferText) TextView subWooferText;

    /**
     * Parallel arrays filled in initViews in the order front left, front right, rear left, rear
     * right, subwoofer; index i also selects BandSettings.SpeakerPosition.values()[i] and entry i
     * of the DistanceCalculator arrays, so this order must stay in step with that enum.
     */
    private TextView[] levelTexts;
    private SpLevelView.SpLevel[] levelViews;
    private View[] panels;

    /**
     * Host set in onAttach and cleared in onDetach, so it is null while detached.
     */
    SpeakerFragmentListener listener;
    /**
     * Null until initViews or onIndexChanged reads it from the listener; most methods here return
     * early while it is null.
     */
    private Bank speakerModel;

    private ClickGuard.DebouncedClickListener levelClickListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View view) {
            // Ignores the tap while detached, before a Bank is loaded, or while the listener
            // reports it is busy.
            if (listener == null || speakerModel == null || listener.isBusy()) {
                return;
            }

            boolean simpleMode = listener.isSimpleMode();
            List<TextView> viewList = Arrays.asList(levelTexts);
            // The tapped label's index in levelTexts picks the position to edit, e.g. tapping
            // rearLeftText (index 2) opens the dialog on values()[2]; the dialog also gets all
            // current levels, the options for the current mode and the layout.
            SpeakerLevelDialogFragment dialog = SpeakerLevelDialogFragment.newInstance(
                    BandSettings.DistanceCalculator.getLevels(speakerModel),
                    BandSettings.SpeakerPosition.values()[viewList.indexOf(view)],
                    BandSettings.DistanceCalculator.getLevelOptions(speakerModel, simpleMode),
                    speakerModel.getSpeakerLayout()
            );
            // Request code 1 is the case onActivityResult handles, and the class-name tag is what
            // onToggled and onIndexChanged search for.
            dialog.setTargetFragment(SpeakerLevelFragment.this, 1);
            dialog.show(getParentFragmentManager(), SpeakerLevelDialogFragment.class.getName());
        }
    };

    /**
     * The Bank's levels array must have at least as many entries as levelTexts, since each index
     * is read without a bounds check.
     */
    private void updateLevels() {
        if (speakerModel == null) {
            return;
        }

        int[] levels = BandSettings.DistanceCalculator.getLevels(speakerModel);
        for (int i = 0; i < levelTexts.length; i++) {
            levelViews[i].setLevel(levels[i]);
            // Always shows a sign, e.g. 3 becomes "+3dB", -4 becomes "-4dB" and 0 becomes "+0dB";
            // Locale.ENGLISH keeps digits independent of the device locale.
            levelTexts[i].setText(String.format(Locale.ENGLISH, "%+ddB", levels[i]));
        }
        layoutPanels();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (speakerModel == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                // The dialog returns the whole level array under the key from getContentView();
                // when it equals the stored levels nothing is written and the listener is not
                // notified.
                int[] source = data.getIntArrayExtra(SpeakerLevelDialogFragment.getContentView());
                if (Arrays.equals(source, BandSettings.DistanceCalculator.getLevels(speakerModel))) {
                    break;
                }

                // Stores first, then redraws from the Bank, then notifies, so the listener sees
                // the saved values.
                BandSettings.DistanceCalculator.setLevels(speakerModel, source);
                updateLevels();
                if (listener != null) {
                    listener.notifyLevelsChanged();
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof SpeakerFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement ISpeakerFragmentListener");
        }
        listener = (SpeakerFragmentListener) context;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Row positions are fractions of the parent height, which may change with the new
        // configuration.
        layoutPanels();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Front panels form the top row and rear panels the bottom row; the subwoofer panel is never
     * moved, only shown or hidden.
     */
    private void layoutPanels() {
        alignPanels(new View[]{frontLeftPanel, frontRightPanel}
                ,new View[]{rearLeftPanel, rearRightPanel});
    }

    @AfterViews
    void initViews() {
        if (listener != null) {
            speakerModel = listener.getBank();
        }
        this.levelTexts = new TextView[] {
                frontLeftText, frontRightText, rearLeftText, rearRightText, subWooferText
        };
        this.levelViews = new SpLevelView.SpLevel[] {
                frontLeftLevel, frontRightLevel, rearLeftLevel, rearRightLevel, subWooferLevel
        };
        this.panels = new View[] {
                frontLeftPanel, frontRightPanel, rearLeftPanel, rearRightPanel, subWooferPanel
        };
        updateLevels();
        for (final TextView level : levelTexts) {
            level.setOnClickListener(levelClickListener);
        }
    }

    /**
     * Moves both rows to fixed fractions of the parent's free height once layout has sized the
     * views, then shows a panel only when its channel is enabled and, in simple mode, its position
     * is selectable.
     */
    private void alignPanels(final View[] topRow, final View[] bottomRow) {
        if (listener == null) {
            return;
        }
        if (speakerModel == null) {
            return;
        }

        // Vertical position ratios of the front and rear rows within the parent
        float[] standard = new float[] {0.146f, 0.644f};
        float[] compact = new float[] {0.008f, 0.340f};

        // STANDARD layouts use the standard ratios; any other group uses the compact ones.
        final float[] ratios = (speakerModel.getSpeakerLayout().getGroup() == SpeakerGroup.STANDARD)
                ? standard : compact;

        final View parent = (View) (topRow[0].getParent());
        // Heights are only known after layout, so a one-shot listener that removes itself does the
        // move; e.g. parent at top 0 with height 1000 and panels of height 200 puts STANDARD rows
        // at 800 x 0.146 = 116.8 and 800 x 0.644 = 515.2.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (View child : topRow) {
                    child.setY(parent.getTop() + (parent.getHeight() - child.getHeight()) * ratios[0]);
                }
                for (View child : bottomRow) {
                    child.setY(parent.getTop() + (parent.getHeight() - child.getHeight()) * ratios[1]);
                }
            }
        });

        // Forces a layout pass so the listener runs even if nothing else changed.
        parent.requestLayout();

        boolean simpleMode = listener.isSimpleMode();
        boolean[] layout = BandSettings.DistanceCalculator.getEnabledChannels(speakerModel);
        for (int i = 0; i < levelViews.length; i++) {
            boolean isPrimary = !simpleMode || BandSettings.SpeakerPosition.values()[i].isSelectable();
            // INVISIBLE keeps a hidden panel's space in the layout.
            panels[i].setVisibility((layout[i] && isPrimary) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onToggled(boolean on) {
        // Forwards the toggle only while the level dialog is shown and accepts toggles.
        BaseCallback dialog = BaseActivity.findDialogByTag(getParentFragmentManager(),
                SpeakerLevelDialogFragment.class.getName());

        if (dialog instanceof ToggleCallback) {
            ((ToggleCallback) dialog).onToggled(on);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        if (listener == null) {
            return;
        }

        // Reloads and redraws before updating an open dialog, so the dialog receives the same
        // values the panels show.
        this.speakerModel = listener.getBank();
        updateLevels();

        BaseCallback dialog = BaseActivity.findDialogByTag(getParentFragmentManager(),
                SpeakerLevelDialogFragment.class.getName());

        if (dialog instanceof IndexCallback) {
            boolean simpleMode = listener.isSimpleMode();
            ((SpeakerLevelDialogFragment) dialog).setValues(
                    BandSettings.DistanceCalculator.getLevels(speakerModel),
                    BandSettings.DistanceCalculator.getLevelOptions(speakerModel, simpleMode),
                    speakerModel.getSpeakerLayout());
            ((IndexCallback) dialog).onIndexChanged(index);
        }
    }
}
