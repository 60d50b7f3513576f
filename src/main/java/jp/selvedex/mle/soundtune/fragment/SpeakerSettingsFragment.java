/*
 * Shows a summary of the current bank's speakers: the level, distance and crossover values of each
 * channel, drawn on a car diagram. It also opens the detailed speaker editor. onAttach requires
 * the host activity to be a SpeakerSettingsListener. setupViews takes the Bank from it and builds
 * levelViews in a fixed order: front left, front right, rear left, rear right, subwoofer. It then
 * calls refreshLevels, which fills each SpLevelView and the car view and then positions the front
 * and rear rows. editButton starts SpeakerSettingsActivity_ with request code 1, and
 * onActivityResult turns the extras of the result into listener calls before refreshing. The
 * shared-element transitions report start and end to a parent fragment that implements
 * SpeakerTransitionListener.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsActivity_;
import jp.selvedex.mle.soundtune.activity.SpeakerSettingsBaseActivity;
import jp.selvedex.mle.soundtune.model.BandSettings.BandFactory;
import jp.selvedex.mle.soundtune.model.BandSettings.DistanceCalculator;
import jp.selvedex.mle.soundtune.model.BandSettings.FreqConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.GainConverter;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerTypes;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.widget.SpCarView;
import jp.selvedex.mle.soundtune.widget.SpLevelView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Inflates fragment_audio_settings_speaker; the annotated fields and click methods below are tied
 * to view ids in that layout, and id and transitionName come from the fragment arguments.
 */
@EFragment(R.layout.fragment_audio_settings_speaker)
public class SpeakerSettingsFragment extends Fragment implements IndexCallback
{
    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.frontLeftLevel)
    SpLevelView frontLeftLevel;

    @ViewById(R.id.frontRightLevel)
    SpLevelView frontRightLevel;

    @ViewById(R.id.rearLeftLevel)
    SpLevelView rearLeftLevel;

    @ViewById(R.id.rearRightLevel)
    SpLevelView rearRightLevel;

    @ViewById(R.id.subWooferLevel)
    SpLevelView subWooferLevel;

    @ViewById(R.id.carView)
    SpCarView carView;

    @FragmentArg
    int id;

    /**
     * Given to carView in setupViews so the car can act as a shared element; resetCarTransition
     * clears it again.
     */
    @FragmentArg
    String transitionName;

    /**
     * Contract the host activity must meet, enforced in onAttach; configureToolbar and
     * onNavigationRequested, which come from LibraryBrowserListener, are also used here.
     */
    public interface SpeakerSettingsListener extends LibraryBrowserListener
    {
        Bank getBank();

        CarProfile.SteeringSide getDisplayMode();

        void prepareSpeakerSettings();

        int getBankIndex();

        boolean isSimpleMode();

        /**
         * Receives the index and "saving" extras from an aborted edit in onActivityResult.
         */
        void onBankSwitched(int index, boolean force);

        void onSettingsChanged(boolean changed);

        void onSpeakerUnmatch();
    }

    /**
     * Optional contract for the parent fragment; every call site checks it with instanceof first,
     * and does nothing when the parent does not implement it.
     */
    public interface SpeakerTransitionListener
    {
        void onTransitionStarted();

        void onTransitionEnded();
    }

    /**
     * Set in onAttach and cleared in onDetach; every method that uses it either returns early or
     * skips the call while it is null.
     */
    private SpeakerSettingsListener listener;
    /**
     * Bank being displayed, read from listener in setupViews and onIndexChanged; while it is null,
     * refreshLevels and positionViews do nothing.
     */
    private Bank speakerModel;
    /**
     * refreshLevels indexes this array both by loop counter and by SpeakerPosition.ordinal(), and
     * positionViews indexes it by title slot. Its order therefore has to line up with all three.
     */
    private SpLevelView[] levelViews;

    private void notifyParentOnReturn()
    {
        Fragment parent = getParentFragment();
        if (parent instanceof SpeakerTransitionListener)
        {
            ((SpeakerTransitionListener) parent).onTransitionEnded();
        }
    }

    /**
     * The level and distance arrays are read by index up to levelViews.length, so each must hold
     * at least five entries. After the crossovers, the car view is updated and the rows are laid
     * out without animation.
     */
    private void refreshLevels()
    {
        if (listener == null || speakerModel == null)
        {
            return;
        }

        int[] levels = DistanceCalculator.getLevels(speakerModel);
        int[] distances = DistanceCalculator.getSpeakerDistances(speakerModel);
        boolean settingsCm = PrefManager.getInstance().isUnitModeCm();

        for (int i = 0; i < levelViews.length; ++i)
        {
            levelViews[i].setLevel(levels[i]);
            levelViews[i].setDistance(distances[i]);
            levelViews[i].setUnit(settingsCm);
        }

        // In simple mode, every position except the subwoofer gets DisplayLevel.None.
        boolean driving = listener.isSimpleMode();
        // Each channel's crossover is applied to every position that BandFactory maps that channel
        // to, so one filter can update several views.
        Map<SpeakerChannel, CrossoverFilter> filters = BandFactory.getCrossovers(speakerModel);
        for (Map.Entry<SpeakerChannel, CrossoverFilter> entry : filters.entrySet())
        {
            SpeakerPosition[] positions = BandFactory.getPositions(entry.getKey());
            CrossoverFilter filter = entry.getValue();

            // The defaults stay 0 for the side a filter type does not set. For example, HPF leaves
            // lpf and lpfSlope at 0, and a type outside the three cases leaves all four at 0.
            float hpf = 0.0f;
            float lpf = 0.0f;
            float hpfSlope = 0.0f;
            float lpfSlope = 0.0f;

            switch (filter.getFilterType())
            {
            case HPF:
                hpf = FreqConverter.toHz(filter.getHpfFrequency());
                hpfSlope = GainConverter.toValue(filter.getHpfSlope());
                break;
            case LPF:
                lpf = FreqConverter.toHz(filter.getLpfFrequency());
                lpfSlope = GainConverter.toValue(filter.getLpfSlope());
                break;
            // A band-pass filter sets both edges, for example its HPF and LPF frequencies
            // converted to Hz together with both slopes.
            case BPF:
                hpf = FreqConverter.toHz(filter.getHpfFrequency());
                hpfSlope = GainConverter.toValue(filter.getHpfSlope());
                lpf = FreqConverter.toHz(filter.getLpfFrequency());
                lpfSlope = GainConverter.toValue(filter.getLpfSlope());
                break;
            }

            for (SpeakerPosition position : positions)
            {
                int idx = position.ordinal();
                levelViews[idx].setFrequencies(hpf, lpf);
                levelViews[idx].setSlopes(hpfSlope, lpfSlope);
                levelViews[idx].setFilterType(filter.getFilterType());

                SpLevelView.DisplayLevel displayLevel = SpLevelView.DisplayLevel.All;
                // For example, with simple mode on, the front-left view gets None while the
                // subwoofer keeps All; with simple mode off, every view gets All.
                if (driving && position != SpeakerPosition.SubWoofer)
                {
                    displayLevel = SpLevelView.DisplayLevel.None;
                }
                levelViews[idx].setDisplayLevel(displayLevel);
            }
        }

        carView.setSpeakerLayout(speakerModel.getSpeakerLayout());
        carView.setSeatStates(SpeakerTypes.fromPosition(speakerModel.getListeningPosition()).getSeatStates());
        carView.setSpeakerStates(DistanceCalculator.getSpeakerStates(speakerModel));
        // The display mode from the listener sets the steering side drawn on the car.
        carView.setHandlePosition(listener.getDisplayMode());

        relayoutCars();
    }

    /**
     * Non-animated layout: the rows are placed on the next layout pass whatever the parent's size
     * (see positionViews).
     */
    private void relayoutCars()
    {
        layoutSpeakerViews(false);
    }

    private void resetCarTransition()
    {
        // A null transition name keeps the car view from being matched as a shared element on the
        // way back.
        carView.setTransitionName(null);
    }

    /**
     * Runs once the views are bound. Without a listener, speakerModel stays null, so only
     * levelViews and the transition name are set up.
     */
    @AfterViews
    void setupViews()
    {
        if (listener != null)
        {
            speakerModel = listener.getBank();
            listener.configureToolbar(toolbar, null, true);
        }
        levelViews = new SpLevelView[]{frontLeftLevel, frontRightLevel, rearLeftLevel, rearRightLevel, subWooferLevel};
        carView.setTransitionName(transitionName);
        refreshLevels();
        relayoutCars();
    }

    @Click(R.id.tipsButton)
    void onTipsClick()
    {
        // do nothing
    }

    @Click(R.id.editButton)
    void openSpeakerSettings()
    {
        if (listener == null)
        {
            return;
        }
        // The listener is prepared before the intent is built with its bank index; request code 1
        // is the one onActivityResult accepts.
        listener.prepareSpeakerSettings();
        Intent intent = SpeakerSettingsActivity_.intent(this).bankIndex(listener.getBankIndex()).get();
        startActivityForResult(intent, 1);
        // From API level 34 on, this call is skipped; overridePendingTransition is deprecated
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (listener == null)
        {
            return;
        }

        // Only an OK result for request code 1 is handled. Absent extras read as false, or 0 for
        // bank_index.
        if (resultCode == Activity.RESULT_OK && requestCode == 1)
        {
            boolean aborting = data.getBooleanExtra("aborting", false);
            boolean forceAborting = data.getBooleanExtra("force_aborting", false);
            boolean saving = data.getBooleanExtra("saving", false);
            int index = data.getIntExtra("bank_index", 0);

            // forceAborting takes priority over aborting and returns without refreshLevels. For
            // example, aborting=true, saving=true and bank_index=2 give onBankSwitched(2, true), a
            // parent notification and then a refresh.
            if (forceAborting)
            {
                resetCarTransition();
                final SpeakerSettingsBaseActivity.ForceAbortingCause cause;
                // From API level 33, the typed getSerializableExtra overload is used; older levels
                // use the untyped one with a cast. A missing cause is null, so onSpeakerUnmatch is
                // not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    cause = (SpeakerSettingsBaseActivity.ForceAbortingCause) data.getSerializableExtra("force_aborting_cause", SpeakerSettingsBaseActivity.ForceAbortingCause.class);
                }
                else
                {
                    @SuppressWarnings("deprecation")
                    SpeakerSettingsBaseActivity.ForceAbortingCause deprecatedCause = (SpeakerSettingsBaseActivity.ForceAbortingCause) data.getSerializableExtra("force_aborting_cause");
                    cause = deprecatedCause;
                }
                if (cause == SpeakerSettingsBaseActivity.ForceAbortingCause.SpeakerUnmatch)
                {
                    listener.onSpeakerUnmatch();
                }
                notifyParentOnReturn();
                return;
            }
            else if (aborting)
            {
                resetCarTransition();
                listener.onBankSwitched(index, saving);
                notifyParentOnReturn();
            }
            else
            {
                // A plain return from the editor only reports whether settings were saved.
                listener.onSettingsChanged(saving);
            }
            refreshLevels();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any host that is not a SpeakerSettingsListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof SpeakerSettingsListener)
        {
            listener = (SpeakerSettingsListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // With animate set, positionViews records the current parent size, so the rows move only
        // once a layout pass produces a different size.
        layoutSpeakerViews(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TransitionInflater inflater = TransitionInflater.from(getContext());

        // Both shared-element transitions use the platform move transition; the start of the enter
        // transition is reported to the parent.
        setSharedElementEnterTransition(inflater.inflateTransition(android.R.transition.move).addListener(new Transition.TransitionListener()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
                Fragment parent = getParentFragment();
                if (parent instanceof SpeakerTransitionListener)
                {
                    ((SpeakerTransitionListener) parent).onTransitionStarted();
                }
            }

            @Override
            public void onTransitionEnd(Transition transition)
            {
            }

            @Override
            public void onTransitionCancel(Transition transition)
            {
            }

            @Override
            public void onTransitionPause(Transition transition)
            {
            }

            @Override
            public void onTransitionResume(Transition transition)
            {
            }
        }));
        // The end of the return transition is reported to the parent as onTransitionEnded.
        setSharedElementReturnTransition(inflater.inflateTransition(android.R.transition.move).addListener(new Transition.TransitionListener()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
            }

            @Override
            public void onTransitionEnd(Transition transition)
            {
                Fragment parent = getParentFragment();
                if (parent instanceof SpeakerTransitionListener)
                {
                    ((SpeakerTransitionListener) parent).onTransitionEnded();
                }
            }

            @Override
            public void onTransitionCancel(Transition transition)
            {
            }

            @Override
            public void onTransitionPause(Transition transition)
            {
            }

            @Override
            public void onTransitionResume(Transition transition)
            {
            }
        }));
        // The non-shared content fades in and out.
        setEnterTransition(inflater.inflateTransition(android.R.transition.fade));
        setExitTransition(inflater.inflateTransition(android.R.transition.fade));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onIndexChanged(int index)
    {
        if (listener == null)
        {
            return;
        }
        // The bank is reloaded from the listener, because the selected index may now point to a
        // different Bank.
        speakerModel = listener.getBank();
        refreshLevels();
    }

    @OptionsItem(android.R.id.home)
    void onHomeSelected(MenuItem menuItem)
    {
        if (listener != null)
        {
            listener.onNavigationRequested();
        }
    }

    /**
     * Only the front and rear pairs are moved; the subwoofer view keeps its layout position.
     */
    private void layoutSpeakerViews(boolean animate)
    {
        positionViews(new View[]{frontLeftLevel, frontRightLevel}, new View[]{rearLeftLevel, rearRightLevel}, animate);
    }

    /**
     * The parent is taken from the first front view, and the rear views are placed within that
     * same parent's height.
     */
    private void positionViews(final View[] frontViews, final View[] rearViews, boolean animate)
    {
        if (speakerModel == null)
        {
            return;
        }
        final float ratios[] = {0.146f, 0.644f};
        final float mwRatios[] = {0.008f, 0.34f};
        // The STANDARD speaker group uses 0.146 and 0.644; any other group uses 0.008 and 0.34.
        float[] ratio = speakerModel.getSpeakerLayout().getGroup() == SpeakerGroup.STANDARD ? ratios : mwRatios;
        final View parent = (View) frontViews[0].getParent();

        final Point size = new Point(parent.getWidth(), parent.getHeight());
        if (!animate)
        {
            // A size of 0x0 differs from any laid-out parent, so the non-animated case repositions
            // on the first layout pass that has a nonzero size.
            size.set(0, 0);
        }
        // reposition the rows once the parent has been laid out with a new size
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (!size.equals(parent.getWidth(), parent.getHeight()))
                {
                    // The listener removes itself after one run; while the size still matches, it
                    // stays registered.
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    for (View view : frontViews)
                    {
                        // For example, a 1000px parent with a 200px view at ratio 0.146 gives y =
                        // 800 × 0.146 = 116.8.
                        view.setY((parent.getHeight() - view.getHeight()) * ratio[0]);
                    }
                    for (View view : rearViews)
                    {
                        // For example, a 1000px parent with a 200px view at ratio 0.644 gives y =
                        // 800 × 0.644 = 515.2.
                        view.setY((parent.getHeight() - view.getHeight()) * ratio[1]);
                    }
                }
            }
        });
        // Requests a layout pass so the global layout listener gets a chance to run.
        parent.requestLayout();

        int[] spTitle = DistanceCalculator.getTitleIds(speakerModel);
        for (int i = 0; i < spTitle.length; i++)
        {
            // A title id of 0 hides the view with INVISIBLE, which keeps its space in the layout;
            // a nonzero id shows the view with that title.
            levelViews[i].setVisibility(spTitle[i] == 0 ? View.INVISIBLE : View.VISIBLE);
            if (spTitle[i] != 0)
            {
                levelViews[i].setTitle(spTitle[i]);
            }
        }
    }
}
