/*
 * Bottom sheet for fine-tuning the level of one speaker position at a time, out of an array of
 * levels indexed by SpeakerPosition ordinal. The switcher view picks the position, the fine-tune
 * view edits its level, and copy and paste move one level between positions through
 * clipboardLevel. Each user change is written into speakerLevels and sent to the target fragment's
 * onActivityResult as a "levels" extra, either at once or on dismiss, depending on
 * submitOnDismiss. The subclass restores arguments and instance state before initViews binds the
 * listeners and fills the views.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.blur.BlurHelper;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.widget.SpLevelFineTuneView;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_level_dialog)
public class SpeakerLevelDialogFragment extends BottomSheetFragment implements IndexCallback, ToggleCallback {
    // Key of the levels extra in the result intent.
    public static String getContentView() {
        return "levels";
    }

    /**
     * One dB level per SpeakerPosition, indexed by ordinal; it must be longer than the ordinal of
     * any position that can be shown.
     */
    @FragmentArg
    @InstanceState
    protected int[] speakerLevels;

    @FragmentArg
    @InstanceState
    protected SpeakerPosition position;

    @FragmentArg
    @InstanceState
    protected SpeakerPosition[] validPositions;

    @FragmentArg
    @InstanceState
    protected SpeakerLayout speakerLayout;

    /**
     * Level last copied; it stays null until the first copy, which keeps the paste button
     * disabled. It is saved with the instance state, so a copy survives recreation.
     */
    @InstanceState
    protected Integer clipboardLevel = null;

    @ViewById(R.id.positionText)
    TextView positionText;

    @ViewById(R.id.levelText)
    TextView levelText;

    @ViewById(R.id.levelView)
    SpLevelFineTuneView levelView;

    @ViewById(R.id.switcherView)
    SpSwitcherView switcherView;

    @ViewById(R.id.pasteButton)
    Button pasteButton;

    /**
     * When true, every change is sent at once; when false, the single send happens in onDismiss.
     */
    private boolean submitOnDismiss = true;

    SpLevelFineTuneView.OnLevelChangeListener levelChangeListener = new SpLevelFineTuneView.OnLevelChangeListener() {
        @Override
        public void onLevelChanged(SpLevelFineTuneView sender, int level, boolean fromUser) {
            // The sign is always printed, so -3 shows "-3dB", 4 shows "+4dB" and 0 shows "+0dB".
            // Locale.ENGLISH keeps the digits ASCII.
            levelText.setText(String.format(Locale.ENGLISH, "%+ddB", level));

            // Changes that do not come from the user only refresh the text; only user changes are
            // stored and sent.
            if (fromUser) {
                speakerLevels[position.ordinal()] = level;
                if (submitOnDismiss) {
                    sendResult();
                }
            }
        }
    };

    SpSwitcherView.SwitchListener switchListener = new SpSwitcherView.SwitchListener() {
        @Override
        public void onPositionSelected(SpeakerPosition position) {
            // Qualified because the parameter shadows the field. Only the shown position changes;
            // the stored levels are untouched, and the view just animates to the level already
            // held for the new position.
            SpeakerLevelDialogFragment.this.position = position;
            positionText.setText(getLevelIndex(position));
            levelView.setLevelAnimated(speakerLevels[SpeakerLevelDialogFragment.this.position.ordinal()]);
        }
    };

    @Override
    public void onIndexChanged(int index) {
        updateViews();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onToggled(boolean isChecked) {
        // A checked toggle pauses the fine-tune view; unchecking it resumes the view.
        levelView.setPaused(isChecked);
    }

    @Override
    protected void onBlurHelperCreated(BlurHelper blurHelper) {
        super.onBlurHelperCreated(blurHelper);
        blurHelper.setBlurEnabled(true);
    }

    @Click(R.id.copyButton)
    void onCopyClicked() {
        // Copies the stored level of the current position; setClipboardLevel also enables paste.
        setClipboardLevel(speakerLevels[position.ordinal()]);
    }

    @Click(R.id.pasteButton)
    void onPasteClicked() {
        if (clipboardLevel != null) {
            levelView.setLevelAnimated(clipboardLevel);
            // The array is written here rather than left to levelChangeListener, which stores a
            // level only when the change comes from the user.
            speakerLevels[position.ordinal()] = clipboardLevel;
            if (submitOnDismiss) {
                sendResult();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the subclass clears levelView, so the listener can still be detached here.
        super.onDestroyView();
        levelView.setListener(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Live mode has already sent every change, so only deferred mode sends here.
        if (!submitOnDismiss) {
            sendResult();
        }
    }

    @AfterViews
    void initViews() {
        // Restores the paste button's enabled state from a clipboardLevel kept across recreation.
        pasteButton.setEnabled(clipboardLevel != null);
        levelView.setListener(levelChangeListener);
        switcherView.setOnSwitchListener(switchListener);
        updateViews();
    }

    /**
     * Returns a string resource id for the position label under the layout's group, falling back
     * to STANDARD when there is no layout. RearLeft and RearRight take the alternate label when
     * the layout reports hasRearSwSplit.
     */
    private int getLevelIndex(SpeakerPosition position) {
        SpeakerGroup group = speakerLayout != null ? speakerLayout.getGroup() : SpeakerGroup.STANDARD;
        boolean handled2sw = speakerLayout != null && speakerLayout.hasRearSwSplit() && (position == SpeakerPosition.RearLeft || position == SpeakerPosition.RearRight);
        return handled2sw ? position.getAlternateLabelResId(group) : position.getLabelResId(group);
    }

    /**
     * A null positions argument becomes every SpeakerPosition.
     */
    public static SpeakerLevelDialogFragment newInstance(@NonNull int[] levels, @NonNull SpeakerPosition position, @Nullable SpeakerPosition[] positions, @Nullable SpeakerLayout layout) {
        return SpeakerLevelDialogFragmentImpl.builder()
                .withLevels(levels)
                .withPosition(position)
                .withPositions(positions != null ? positions : SpeakerPosition.values())
                .withSpeakerLayout(layout)
                .build();
    }

    private void setClipboardLevel(int level) {
        clipboardLevel = level;
        pasteButton.setEnabled(clipboardLevel != null);
    }

    /**
     * Only assigns fields and does not redraw; the views show the new values at the next
     * updateViews. If the current position is not among the valid positions it moves to the first
     * one, and an empty array leaves it unchanged.
     */
    public void setValues(@NonNull int[] speakerLevels, @Nullable SpeakerPosition[] validPositions, @Nullable SpeakerLayout speakerLayout) {
        if (validPositions == null) {
            validPositions = SpeakerPosition.values();
        }

        if (!Arrays.asList(validPositions).contains(position)) {
            if (validPositions != null && validPositions.length > 0) {
                position = validPositions[0];
            }
        }

        this.speakerLevels = speakerLevels;
        this.validPositions = validPositions;
        this.speakerLayout = speakerLayout;
    }

    private void updateViews() {
        positionText.setText(getLevelIndex(position));
        // Both reads need position to be non-null and its ordinal to lie within speakerLevels.
        levelText.setText(String.format(Locale.ENGLISH, "%+ddB", speakerLevels[position.ordinal()]));
        levelView.setLevel(speakerLevels[position.ordinal()]);
        switcherView.setPosition(position);

        // Without a layout, the switcher keeps its own valid positions and offsets.
        if (speakerLayout != null) {
            switcherView.setValidPositions(validPositions);
            // Holds one pair of offsets per group, picked by whether the layout's group is
            // STANDARD.
            float[] standardVerticalOffsets = new float[] { 0.3f, 0.72f };
            float[] networkVerticalOffsets = new float[] { 0.165f, 0.47f };
            switcherView.setVerticalOffsets(speakerLayout.getGroup() == SpeakerGroup.STANDARD ? standardVerticalOffsets : networkVerticalOffsets);
        }
    }

    private void sendResult() {
        Fragment target = getTargetFragment();
        // Sends only while a target fragment exists and is attached to a host; otherwise the
        // change is not delivered. The full levels array goes out, not only the edited entry.
        if (target != null && target.getHost() != null) {
            Intent data = new Intent().putExtra("levels", speakerLevels);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
