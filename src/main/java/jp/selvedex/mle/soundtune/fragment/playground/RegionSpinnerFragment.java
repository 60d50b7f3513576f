/*
 * Lets the user pick a region from a spinner, store its code as a preference and, when
 * PrefManager.updateRegion reports a change, send the equalizer preset looked up by that code to
 * the service client. The host context must implement LibraryBrowserListener; onAttach checks
 * this. The listener sets up the toolbar and handles home navigation, and it is cleared on detach.
 * The spinner's first selection is restored from the stored code.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_region)
public class RegionSpinnerFragment
    extends Fragment
{

    public final static String TAG = "ASP[" + RegionSpinnerFragment.class.getSimpleName() + "]";

    /** Library Browser navigation 전송 리스너 */
    LibraryBrowserListener listener;

    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * The home item is consumed only while a listener is attached; after detach it falls through
     * to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            if (null != listener) {
                listener.onNavigationRequested();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here at attach time means later listener calls can only find it null after
        // onDetach, never because the host has the wrong type.
        if (!(context instanceof LibraryBrowserListener)) {
            throw new RuntimeException((context.toString() + " must implement IFragmentTransitionListener"));
        }
        listener = ((LibraryBrowserListener) context);
    }

    @ViewById(R.id.spinner)
    public Spinner regionSpinner;

    /**
     * Each constant's label is what the spinner shows, through toString, and its code is what gets
     * stored. Declaration order matters because setupSpinner and onItemSelected treat ordinal and
     * spinner position as the same number.
     */
    private static enum Region2 {

        OFF("OFF", ""),
        INDIA("INDIA (in)", "in"),
        BRAZIL("BRAZIL (br)", "br"),
        MEXICO("MEXICO (mx)", "mx"),
        NORTH_AMERICA("NORTH AMERICA (us)", "us"),
        JAPAN("JAPAN (jp)", "jp");
        private String label;
        private String code;

        private Region2(String label, String code) {
            this.label = label;
            this.code = code;
        }

        @Override
        public String toString() {
            return label;
        }

        /** Unknown codes fall back to OFF. */
        public static Region2 fromCode(String code) {
            // Linear search over the constants: "jp" gives JAPAN, while "xx" or a null code
            // matches nothing and gives OFF, since code.equals(null) is false.
            Region2 found = null;
            for (Region2 region: Region2 .values()) {
                if (region.code.equals(code)) {
                    found = region;
                    break;
                }
            }
            return (found == null? OFF: found);
        }

    }

    private Region2 selectedRegion = Region2 .OFF;

    /**
     * The code is stored every time, but the preset is pushed to the service only when
     * updateRegion returns true.
     */
    private void applySelectedRegion() {
        PrefManager prefMgr = PrefManager.getInstance();
        String region = selectedRegion.code;
        prefMgr.setDevFakeRegion(region);
        if (prefMgr.updateRegion(region)) {
            EqualizerPreset newPreset = EqualizerPreset.fromName(region);
            SoundTuneServiceClient.getInstance().setMakeupEq(newPreset);
        }
    }

    @org.androidannotations.annotations.AfterViews
    public void setupSpinner() {
        if (null != listener) {
            listener.configureToolbar(null, "Region", false);
        }
        ArrayAdapter<Region2 > dataAdapter = new ArrayAdapter<Region2 >(
            getContext(),
            R.layout.playground_spinner_item,
            Region2 .values()
        );
        dataAdapter.setDropDownViewResource(R.layout.playground_spinner_dropdown_item);
        // The ordinal can be used as the position because the adapter is built from values() in
        // declaration order.
        selectedRegion = Region2 .fromCode(PrefManager.getInstance().getDevFakeRegion());
        regionSpinner.setAdapter(dataAdapter);
        regionSpinner.setSelection(selectedRegion.ordinal());
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the clicked position back to its constant; a position outside the constants
                // leaves selectedRegion unchanged before it is applied.
                for (Region2 region: Region2 .values()) {
                    if (region.ordinal() == position) {
                        selectedRegion = region;
                    }
                }
                applySelectedRegion();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        }
        );
    }

}
