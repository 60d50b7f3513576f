/*
 * Tunes a distance value for each speaker position and shows it in centimetres. distances holds
 * one value per SpeakerPosition, indexed by ordinal, which showDistance prints as tenths of a
 * centimetre. position chooses which entry the gauge and the large label show and edit. Gauge
 * scrolls write into distances, and the switcher changes position and moves the gauge. The
 * dialog's result, delivered with request code 1, replaces distances and phasePositive and
 * refreshes every label. The host context must implement LibraryBrowserListener, which supplies
 * the toolbar and navigation.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import static jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition.FrontLeft;
import static jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition.FrontRight;
import static jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition.RearLeft;
import static jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition.RearRight;
import static jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition.SubWoofer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.fragment.TimeAlignmentDialogFragment;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;
import jp.selvedex.mle.soundtune.widget.SpSwitcherView;
import jp.selvedex.mle.soundtune.widget.TaGaugeView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_ui04)
public class TimeAlignmentFragment extends Fragment {

    /**
     * Holds the last toast so showToast can cancel it before showing the next one.
     */
    private Toast toast;

    @ViewById(R.id.nameText)
    TextView nameView;
    @ViewById(R.id.distanceText)
    TextView distanceView;
    @ViewById(R.id.gaugeView)
    TaGaugeView gaugeView;
    @ViewById(R.id.switcherView)
    SpSwitcherView switcherView;
    @ViewById(R.id.distTopLeftText)
    TextView topLeftDistanceView;
    @ViewById(R.id.distTopRightText)
    TextView topRightDistanceView;
    @ViewById(R.id.distMidLeftText)
    TextView midLeftDistanceView;
    @ViewById(R.id.distMidRightText)
    TextView midRightDistanceView;
    @ViewById(R.id.distBottomText)
    TextView bottomDistanceView;

    /**
     * Default values by position ordinal; for example, 900 shows as 90.0cm. Loops index this array
     * over the length of distanceViews, so it needs an entry for every SpeakerPosition value.
     */
    @InstanceState
    protected int[] distances = new int[]{ 0, 900, 1800, 2700, 3500 };
    /**
     * The selected speaker. Its ordinal indexes both distances and distanceViews.
     */
    @InstanceState
    protected SpeakerPosition position = FrontLeft;
    @InstanceState
    protected boolean phasePositive = true;
    /**
     * Passed to the dialog only; this class never changes it.
     */
    @InstanceState
    protected boolean phaseEnabled = true;

    /**
     * One small label per SpeakerPosition, by ordinal, filled in setupViews. Any slot left
     * unassigned stays null, and showDistance skips null views.
     */
    private TextView[] distanceViews = new TextView[SpeakerPosition.values().length];
    /**
     * Set in onAttach and cleared in onDetach, which is why every use checks it for null.
     */
    LibraryBrowserListener transitionListener;

    @Click(R.id.dialogButton)
    void showDistanceDialog() {
        TimeAlignmentDialogFragment dialog = TimeAlignmentDialogFragment.newInstance(
                distances, true, position, null, phasePositive, phaseEnabled, null);
        // Request code 1 is the case onActivityResult matches to read this dialog's result.
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), TimeAlignmentDialogFragment.class.getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The field now points to the array from the result. The gauge listener reads
                    // the field on each change, so from here on it writes into this new array.
                    distances = data.getIntArrayExtra(TimeAlignmentDialogFragment.getDistancesKey());
                    // Keeps the current value if the result lacks the key.
                    phasePositive = data.getBooleanExtra(TimeAlignmentDialogFragment.getPhasePositiveKey(), phasePositive);
                    // The message reads indices 0 to 4, so the returned array needs at least five
                    // entries.
                    showToast(String.format(Locale.ENGLISH, "result=%d, %d, %d, %d, %d, %s",
                            distances[0], distances[1], distances[2], distances[3], distances[4],
                            phasePositive ? "positive" : "negative"));
                    for (int i = 0; i < distanceViews.length; i++) {
                        showDistance(distanceViews[i], distances[i]);
                    }
                    showDistance(distanceView, distances[position.ordinal()]);
                    // Moves the gauge to the selected entry of the new values, passing false where
                    // the switcher path passes true.
                    gaugeView.setIndex(distances[position.ordinal()], false);
                    break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Attaching to a host without LibraryBrowserListener fails at once with a
        // RuntimeException.
        if (context instanceof LibraryBrowserListener) {
            transitionListener = (LibraryBrowserListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentTransitionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning null leaves inflation to TimeAlignmentFragmentBinder.onCreateView. The options
        // menu is enabled so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to its former host.
        transitionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            // The home item asks the host to navigate. With no host attached it falls through to
            // the default handling.
            case android.R.id.home:
                if (null != transitionListener) {
                    transitionListener.onNavigationRequested();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @AfterViews
    void setupViews() {
        if (null != transitionListener) {
            transitionListener.configureToolbar(null, "Time Alignment Fine-tune",
                    true);
        }
        nameView.setText("Time Alignment Fine-tune");

        // Maps the on-screen labels to positions: the top pair to the front speakers, the middle
        // pair to the rear speakers and the bottom label to the subwoofer.
        distanceViews[FrontLeft.ordinal()] = topLeftDistanceView;
        distanceViews[FrontRight.ordinal()] = topRightDistanceView;
        distanceViews[RearLeft.ordinal()] = midLeftDistanceView;
        distanceViews[RearRight.ordinal()] = midRightDistanceView;
        distanceViews[SubWoofer.ordinal()] = bottomDistanceView;
        // Fills every small label first, then the large label for the selected position.
        for (int i = 0; i < distanceViews.length; i++) {
            showDistance(distanceViews[i], distances[i]);
        }
        showDistance(distanceView, distances[position.ordinal()]);

        gaugeView.setIndex(distances[position.ordinal()], false);
        gaugeView.setOnScrollListener(new TaGaugeView.IndexChangeListener() {
            @Override
            public void onIndexChanged(int index, boolean fromUser) {
                showDistance(distanceView, index);
                showDistance(distanceViews[position.ordinal()], index);
                distances[position.ordinal()] = index;
            }
        });

        // The switcher starts at the current position, which may have been restored from saved
        // state.
        switcherView.setPosition(position);
        switcherView.setOnSwitchListener(new SpSwitcherView.SwitchListener() {
            @Override
            public void onPositionSelected(SpeakerPosition index) {
                // position changes before the gauge moves. So if setIndex triggers the index
                // listener, the value is stored into the newly selected entry.
                position = index;
                gaugeView.setIndex(distances[position.ordinal()], true);
            }
        });
    }

    private void showDistance(TextView view, int distance) {
        if (view != null) {
            // Divides by ten: 905 becomes 90.5cm. Locale.ENGLISH keeps a dot as the decimal
            // separator.
            view.setText(String.format(Locale.ENGLISH, "%.1fcm", distance * 0.1f));
        }
    }

    private void showToast(String msg) {
        // Cancels the previous toast so rapid results do not queue up behind each other.
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }


}
