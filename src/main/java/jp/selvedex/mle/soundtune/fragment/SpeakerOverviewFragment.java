/*
 * Draws a summary of the five speaker channels, each as one SpLevelView showing level, distance
 * with unit, crossover frequencies, slopes, filter type and title. updateLevels is the refresh
 * path: it reads levels, distances and crossovers from the Bank supplied by the
 * SpeakerFragmentListener host, then updatePanels repositions the front and rear rows and
 * updateVisibility hides channels without a title. It runs after view setup, on onDataChanged, and
 * on onIndexChanged after the Bank is reloaded.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.Map;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.activity.SpeakerActivity.DataChangeListener;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.widget.SpLevelView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_speaker_overview)
public class SpeakerOverviewFragment extends Fragment implements IndexCallback, DataChangeListener {

    @FragmentArg int speakerId;

    @ViewById(R.id.frontLeftLevel) SpLevelView frontLeftLevel;
    @ViewById(R.id.frontRightLevel) SpLevelView frontRightLevel;
    @ViewById(R.id.rearLeftLevel) SpLevelView rearLeftLevel;
    @ViewById(R.id.rearRightLevel) SpLevelView rearRightLevel;
    @ViewById(R.id.subWooferLevel) SpLevelView subWooferLevel;
    /**
     * Filled in setupViews in front left, front right, rear left, rear right, subwoofer order;
     * crossover values are placed by SpeakerPosition.ordinal(), so this order must match that
     * enum.
     */
    private SpLevelView[] levelViews;

    SpeakerFragmentListener listener;
    /**
     * Null until setupViews or onIndexChanged reads it from the listener; methods here skip their
     * work while it is null.
     */
    private Bank speakerModel;

    /**
     * Positions rows relative to the parent's own origin, e.g. parent height 600, widget height
     * 100 and a non-STANDARD group give rows at 500 x 0.008 = 4 and 500 x 0.340 = 170.
     */
    private void alignPanels(final View[] topRow, final View[] bottomRow) {
        if (speakerModel == null) {
            return;
        }

        // Vertical position ratios of the front and rear rows within the parent
        float[] standard = new float[] {0.146f, 0.644f};
        float[] compact = new float[] {0.008f, 0.340f};

        final float[] ratios = (speakerModel.getSpeakerLayout().getGroup() == SpeakerGroup.STANDARD)
                ? standard : compact;

        final View parent = (View) (topRow[0].getParent());
        // Runs once after the next layout pass, removing itself first, because sizes are not known
        // until the views are measured.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                for (View child : topRow) {
                    child.setY((parent.getHeight() - child.getHeight()) * ratios[0]);
                }
                for (View child : bottomRow) {
                    child.setY((parent.getHeight() - child.getHeight()) * ratios[1]);
                }
            }
        });

        parent.requestLayout();

        // Visibility is set at once; only the Y positions wait for layout.
        updateVisibility();
    }

    private void updatePanels() {
        alignPanels(new View[]{frontLeftLevel, frontRightLevel}
                ,new View[]{rearLeftLevel, rearRightLevel});
    }

    private void updateLevels() {
        if (listener == null) {
            return;
        }
        if (speakerModel == null) {
            return;
        }

        int[] levels = BandSettings.DistanceCalculator.getLevels(speakerModel);
        int[] distances = BandSettings.DistanceCalculator.getSpeakerDistances(speakerModel);
        // Read on each refresh, so a unit change stored in the preferences shows on the next
        // update.
        boolean isUnitCm = PrefManager.getInstance().isUnitModeCm();
        for (int i = 0; i < levelViews.length; i++) {
            levelViews[i].setLevel(levels[i]);
            levelViews[i].setDistance(distances[i]);
            levelViews[i].setUnit(isUnitCm);
        }

        boolean simpleMode = listener.isSimpleMode();
        speakerModel.getSpeakerLayout().hasSubwoofer();

        // Each entry maps one crossover channel to its filter; getPositions expands it to the
        // positions it covers, and every covered position gets the same values.
        Map<SpeakerChannel, CrossoverFilter> crossovers =
                BandSettings.BandFactory.getCrossovers(speakerModel);
        for (Map.Entry<SpeakerChannel, CrossoverFilter> crossover : crossovers.entrySet()) {

            BandSettings.SpeakerPosition channels[] = BandSettings.BandFactory.getPositions(crossover.getKey());

            // Values a filter type does not use stay 0: HPF leaves lpf and lpfSlope at 0, LPF
            // leaves hpf and hpfSlope at 0, BPF sets all four, and any other type sets none.
            float hpf = 0f;
            float hpfSlope = 0f;
            float lpf = 0f;
            float lpfSlope = 0f;

            CrossoverFilter filter = crossover.getValue();
            switch (filter.getFilterType()) {
            case HPF:
                hpf = BandSettings.FreqConverter.toHz(filter.getHpfFrequency());
                hpfSlope = BandSettings.GainConverter.toValue(filter.getHpfSlope());
                break;

            case LPF:
                lpf = BandSettings.FreqConverter.toHz(filter.getLpfFrequency());
                lpfSlope = BandSettings.GainConverter.toValue(filter.getLpfSlope());
                break;

            case BPF:
                hpf = BandSettings.FreqConverter.toHz(filter.getHpfFrequency());
                hpfSlope = BandSettings.GainConverter.toValue(filter.getHpfSlope());

                lpf = BandSettings.FreqConverter.toHz(filter.getLpfFrequency());
                lpfSlope = BandSettings.GainConverter.toValue(filter.getLpfSlope());
                break;

            default:
                break;
            }

            for (BandSettings.SpeakerPosition channel : channels) {
                int index = channel.ordinal();

                levelViews[index].setFrequencies(hpf, lpf);
                levelViews[index].setSlopes(hpfSlope, lpfSlope);
                levelViews[index].setFilterType(filter.getFilterType());

                // In simple mode only the subwoofer keeps its full display; every other position
                // is set to None.
                SpLevelView.DisplayLevel displayLevel = SpLevelView.DisplayLevel.All;
                if (simpleMode && (channel != BandSettings.SpeakerPosition.SubWoofer)) {
                    displayLevel = SpLevelView.DisplayLevel.None;
                }
                levelViews[index].setDisplayLevel(displayLevel);
            }
        }

        // Repositions the rows after each refresh, which also updates visibility.
        updatePanels();
    }

    /**
     * Positions whose title id is 0 become INVISIBLE and keep their previous title; the rest
     * become VISIBLE with the new title.
     */
    private void updateVisibility() {
        if (speakerModel == null) {
            return;
        }

        int[] titleIds = BandSettings.DistanceCalculator.getTitleIds(speakerModel);
        for (int i = 0; i < titleIds.length; i++) {
            levelViews[i].setVisibility((titleIds[i] == 0) ? View.INVISIBLE : View.VISIBLE);
            if (titleIds[i] != 0) {
                levelViews[i].setTitle(titleIds[i]);
            }
        }
    }

    @AfterViews
    void setupViews() {
        // Without a host the Bank stays null and updateLevels draws nothing.
        if (listener != null) {
            speakerModel = listener.getBank();
        }
        this.levelViews = new SpLevelView[] {
                frontLeftLevel, frontRightLevel, rearLeftLevel, rearRightLevel, subWooferLevel
        };
        updateLevels();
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
        // Row positions depend on the parent height, which can change with the new configuration.
        updatePanels();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDataChanged() {
        // Redraws from the Bank already held, without asking the listener for a new one;
        // onIndexChanged is the path that replaces it.
        updateLevels();
    }

    @Override
    public void onIndexChanged(int index) {
        if (listener == null) {
            return;
        }

        this.speakerModel = listener.getBank();
        updateLevels();
    }
}
