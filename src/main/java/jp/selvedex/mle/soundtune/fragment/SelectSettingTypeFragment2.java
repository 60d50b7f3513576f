/*
 * One page of a setting-type picker: it shows a title and description picked by pageType and
 * reports the page's type and position to its parent fragment when the body is tapped. Instances
 * come from newInstance, which builds the SelectSettingTypeFragmentImpl subclass; that subclass
 * injects the arguments, binds the views and then calls setupViews. The parent fragment, not the
 * activity, must implement OnSettingTypeSelectedListener.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_select_setting_type_page)
public class SelectSettingTypeFragment2 extends Fragment {

    public static SelectSettingTypeFragment2 newInstance(int pageType, int pagePosition) {

        // Stores pageType and pagePosition as arguments so they are restored when the fragment is
        // recreated.
        return SelectSettingTypeFragmentImpl.newBuilder()
                .withPageType(pageType)
                .withPagePosition(pagePosition)
                .build();
    }

// Fragment overrides
//-----------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The listener is taken from the parent fragment; any other parent fails with a
        // RuntimeException at attach time.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof OnSettingTypeSelectedListener) {
            listener = (OnSettingTypeSelectedListener) parentFragment;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_select_setting_type_page, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes later taps do nothing, since the click handler checks for
        // null.
        listener = null;
    }

// Public types
//-----------------------------------------------------------------------------
    /**
     * Implemented by the parent fragment to be told which page was selected.
     */
    public interface OnSettingTypeSelectedListener {
        /**
         * Receives the tapped page's type and its position in the pager.
         */
        void onTypeSelected(int pageType, int pagePosition);
    }

// Private data
//-----------------------------------------------------------------------------
    @ViewById(R.id.titleText)
    TextView titleText;
    @ViewById(R.id.commentText)
    TextView commentText;
    @ViewById(R.id.selectTypeBodyLayout)
    View bodyLayout;
    @FragmentArg @InstanceState
    protected int pageType;
    @FragmentArg @InstanceState
    protected int pagePosition;
    private OnSettingTypeSelectedListener listener;

// Private methods
//-----------------------------------------------------------------------------
    @AfterViews
    void setupViews() {
        // Values 0, 1 and 2 pick exclusive, easy car-type and custom tuning texts; any other value
        // leaves the layout's own text.
        switch (pageType) {
            case 0:
                titleText.setText(getString(R.string.exclusive_tuning));
                commentText.setText(getString(R.string.exclusive_tuning_description));
                break;
            case 1:
                titleText.setText(getString(R.string.easy_car_type_settings));
                commentText.setText(getString(R.string.easy_car_type_settings_description));
                break;
            case 2:
                titleText.setText(getString(R.string.custome_tuning));
                commentText.setText(getString(R.string.custome_tuning_description));
                break;
            default:
                break;
        }
        bodyLayout.setOnClickListener(bodyClickListener);
    }

    private final View.OnClickListener bodyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes back the values injected from arguments or restored from saved state.
            if (listener != null) {
                listener.onTypeSelected(pageType, pagePosition);
            }
        }
    };

}
