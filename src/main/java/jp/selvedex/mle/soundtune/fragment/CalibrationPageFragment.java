/*
 * Shows one calibration step page: a title, a body with optional appended text, an optional extra
 * button and a confirm panel with negative and positive texts, each given as a string resource id.
 * The ids arrive as fragment arguments and are kept in saved instance state. Once views are bound,
 * setupViews applies them and then tells the parent fragment the page is ready. Clicks reach the
 * parent fragment only when it implements CalibrationPageListener; otherwise they are dropped. The
 * setters can retarget the same page later, and they store the new ids so a recreated page shows
 * the latest ones.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.convert.ClickGuard;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_source_calibration_page)
public class CalibrationPageFragment extends Fragment {

    /**
     * Implemented by the parent fragment, which onAttach picks up as the listener.
     */
    public interface CalibrationPageListener {
        void onPageReady();

        /**
         * Receives the string id currently shown on the extra button, so one callback can serve
         * whichever label the page was given.
         */
        void onExtraButtonClicked(int textId);
        void onNegativeClicked();
        void onPositiveClicked();
    }

    @FragmentArg
    @InstanceState
    protected int titleRes;

    @FragmentArg
    @InstanceState
    protected int bodyRes;

    /**
     * Set only through setBodyText, never from arguments; kept across recreation so the appended
     * text reappears.
     */
    @InstanceState
    protected String extraText;

    @FragmentArg
    @InstanceState
    protected int confirmRes;

    @FragmentArg
    @InstanceState
    protected int negativeRes;

    @FragmentArg
    @InstanceState
    protected int positiveRes;

    private CalibrationPageListener listener;

    @ViewById(R.id.titleText)
    TextView titleText;
    @ViewById(R.id.bodyText)
    TextView bodyText;
    @ViewById(R.id.extraButton)
    Button extraButton;

    @ViewById(R.id.confirmPanel)
    View confirmPanel;
    @ViewById(R.id.negativText)
    TextView negativeText;
    @ViewById(R.id.positivText)
    TextView positiveText;

    private ClickGuard.DebouncedClickListener extraButtonListener = new ClickGuard.DebouncedClickListener() {
        @Override
        public void onViewClicked(View v) {
            onExtraClicked();
        }
    };

    void onExtraClicked() {
        // confirmRes holds the extra button's id, because setButtons stores it there.
        if (listener != null) listener.onExtraButtonClicked(confirmRes);
    }

    /**
     * Builds through ConfirmDialogFragment's builder, passing the five ids in the order title,
     * body, extra, negative, positive.
     */
    public static CalibrationPageFragment newInstance(int title, int body,
                                                     int extra, int negative, int positive) {
        return ConfirmDialogFragment.builder()
                .setTitle(title)
                .setBody(body)
                .setExtra(extra)
                .setNegative(negative)
                .setPositive(positive)
                .build();
    }

    @Click(R.id.negativText)
    void onNegativeClick() {
        if (listener != null) listener.onNegativeClicked();
    }

    @Click(R.id.positivText)
    void onPositiveClick() {
        if (listener != null) listener.onPositiveClicked();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only a parent fragment can be the listener; a hosting activity is not consulted, and a
        // page with no such parent leaves listener null.
        Fragment parent = getParentFragment();
        if (parent instanceof CalibrationPageListener) {
            listener = (CalibrationPageListener) parent;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @AfterViews
    void setupViews() {
        setTitleAndBody(titleRes, bodyRes);
        setButtons(confirmRes, negativeRes, positiveRes);
        extraButton.setOnClickListener(extraButtonListener);

        // onPageReady fires after both setters have run, so a parent reacting to it can call
        // setBodyText or setButtons on views that are already bound.
        if (listener != null) {
            listener.onPageReady();
        }
    }

    public void setTitleAndBody(@StringRes int title,
                                @StringRes int body) {
        // Writing the ids back first means a later setupViews after recreation shows these values
        // rather than the original arguments.
        this.titleRes = title;
        this.bodyRes = body;
        titleText.setText(titleRes);
        bodyText.setText(bodyRes);

        // setText replaced the body, so extraText is appended exactly once per call; e.g. body
        // "Place the phone." plus extraText " Step 2" shows "Place the phone. Step 2".
        if (!TextUtils.isEmpty(extraText)) {
            bodyText.append(extraText);
        }
    }

    public void setBodyText(@StringRes int body, @NonNull String extraText) {
        this.extraText = extraText;
        setTitleAndBody(this.titleRes, body);
    }

    public void setButtons(@StringRes int extra,
                           @StringRes int negative,
                           @StringRes int positive) {
        confirmRes = extra;
        negativeRes = negative;
        positiveRes = positive;
        // A value of 0 means no button; INVISIBLE rather than GONE keeps its layout space.
        if (extra > 0) {
            extraButton.setText(extra);
            extraButton.setVisibility(View.VISIBLE);
        } else {
            extraButton.setVisibility(View.INVISIBLE);
        }

        // The panel shows when either side has an id; e.g. negative 0 with a positive id shows
        // only the positive text, and both 0 hide the whole panel.
        if (negative > 0 || positive > 0) {
            if (negative > 0) {
                negativeText.setText(negative);
                negativeText.setVisibility(View.VISIBLE);
            } else {
                negativeText.setVisibility(View.INVISIBLE);
            }
            if (positive > 0) {
                positiveText.setText(positive);
                positiveText.setVisibility(View.VISIBLE);
            } else {
                positiveText.setVisibility(View.INVISIBLE);
            }
            confirmPanel.setVisibility(View.VISIBLE);
        } else {
            confirmPanel.setVisibility(View.INVISIBLE);
        }
    }
}
