/*
 * Shows one startup-guide page by loading a title and a body from string resource IDs passed as
 * fragment arguments. newInstance builds the fragment with both IDs, and populateViews sets the
 * text once the two text views are bound.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment( R.layout.fragment_startup_guide_page)
public class StartupGuidePageFragment extends Fragment {
    /**
     * Fragment arguments survive recreation, so the page keeps its content after a configuration
     * change.
     */
    @FragmentArg
    protected int titleResId;
    @FragmentArg
    protected int bodyResId;

    @ViewById(R.id.titleText)
    TextView titleText;
    @ViewById(R.id.bodyText)
    TextView bodyText;

    public static StartupGuidePageFragment newInstance(int titleResId, int bodyResId) {
        return StartupGuidePageFragment2
            .builder()
            .titleResId(titleResId)
            .bodyResId(bodyResId).build();
    }

    public StartupGuidePageFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * setText with an int resolves a string resource, so both IDs must name existing strings.
     */
    @AfterViews
    void populateViews() {
        titleText.setText(titleResId);
        bodyText.setText(bodyResId);
    }
}
