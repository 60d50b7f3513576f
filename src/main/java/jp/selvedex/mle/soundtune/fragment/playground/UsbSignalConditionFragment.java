/*
 * A test screen that edits a USB signal condition table of twelve integer slots. Each preset
 * button appends its number to a pending list and disables itself, so a value can be picked only
 * once per round. Save pads the pending list to twelve entries with -1, writes them to PrefManager
 * as comma-separated text and makes them the saved list. Init only discards the pending list.
 * Saved values are parsed from the preference in onAttach, before the views exist, and are shown
 * once setupViews runs.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserListener;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * USB 신호 조건 테이블 설정 테스트 화면 프래그먼트
 */
@EFragment(R.layout.playground_set_usb_signal_condition)
public class UsbSignalConditionFragment extends Fragment {

    public static final String TAG = "ASP[" + UsbSignalConditionFragment.class.getSimpleName() + "]";

    @ViewById(R.id.textView_current_value)
    TextView currentValueText;

    @ViewById(R.id.textView_setting_value)
    TextView settingValueText;

    @ViewById(R.id.button_init)
    Button initButton;
    @ViewById(R.id.button_save)
    Button saveButton;
    @ViewById(R.id.button_preset_0)
    Button presetButton0;
    @ViewById(R.id.button_preset_1)
    Button presetButton1;
    @ViewById(R.id.button_preset_2)
    Button presetButton2;
    @ViewById(R.id.button_preset_3)
    Button presetButton3;
    @ViewById(R.id.button_preset_4)
    Button presetButton4;
    @ViewById(R.id.button_preset_5)
    Button presetButton5;
    @ViewById(R.id.button_preset_6)
    Button presetButton6;
    @ViewById(R.id.button_preset_7)
    Button presetButton7;
    @ViewById(R.id.button_preset_8)
    Button presetButton8;
    @ViewById(R.id.button_preset_9)
    Button presetButton9;
    @ViewById(R.id.button_preset_10)
    Button presetButton10;
    @ViewById(R.id.button_preset_11)
    Button presetButton11;

    /**
     * The number of slots, matching the twelve preset buttons; each save writes exactly this many
     * values.
     */
    private final int presetCount = 12;
    /**
     * Fills slots the user left unpicked when saving.
     */
    private final int emptyValue = -1;
    /**
     * Last committed table, parsed in onAttach, replaced on save and shown in currentValueText.
     */
    private ArrayList<Integer> savedValues = new ArrayList<>();
    /**
     * Values in click order since the last save or init, shown in settingValueText.
     */
    private ArrayList<Integer> pendingValues = new ArrayList<>();
    /**
     * Buttons disabled since the last save or init, kept so they can be enabled again.
     */
    private ArrayList<View> disabledViews = new ArrayList();

    //---------------------------------------------------------------//
    // Fragment implements
    //---------------------------------------------------------------//

    /** Library Browser navigation 전송 리스너 */
    LibraryBrowserListener listener;

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        super.onAttach(context);

        if (!(context instanceof LibraryBrowserListener)) {
            throw new RuntimeException(context.toString() + " must implement IFragmentTransitionListener");
        }

        listener = (LibraryBrowserListener) context;

        // An empty stored string leaves savedValues empty. Otherwise each comma-separated token
        // goes through Integer.valueOf, which throws NumberFormatException on a token that is not
        // a number.
        String savedCondition = PrefManager.getInstance().getUsbSignalConditionTable();
        if(savedCondition.equals(""))
            return;

        // load data
        String[] array = savedCondition.split(",");
        // For example, "3,0,-1" loads as [3, 0, -1].
        for(int i = 0 ; i < array.length ; i++){
            savedValues.add( Integer.valueOf( array[i] ));
        }
    }

    @AfterViews
    void setupViews() {
        if (null != listener)
            listener.configureToolbar(null, "USB Signal Condition Setting Test", false);

        refreshSaved();
    }

    //---------------------------------------------------------------//
    // Click Listener
    //---------------------------------------------------------------//

    @Click(R.id.button_save)
    public void onSaveClicked(View view){

        // pad the unused slots with the empty value
        int pendingSize = pendingValues.size();
        // The size is captured first because the loop itself grows the list. With 3 pending
        // values, 9 copies of -1 are added to reach 12. With all 12 picked, nothing is added.
        for(int i=0; i < presetCount - pendingSize ; i++){
            pendingValues.add(emptyValue);
        }

        // Save changes to preferences
        String saveValue = "";
        // After padding, the size is 12, so the comma is left off only after the last value. For
        // example, [2, 5] saves as "2,5" followed by ten ",-1" entries.
        for(int i = 0 ; i < presetCount ; i++){
            saveValue += String.valueOf(pendingValues.get(i));
            if(i< pendingValues.size()-1)
                saveValue += ",";
        }
        PrefManager.getInstance().setUsbSignalConditionTable(saveValue);

        // clone pending values
        savedValues = (ArrayList<Integer>) pendingValues.clone();

        // Reset states
        pendingValues.clear();
        refreshSaved();
        refreshPending();
        enableDisabledViews();
    }

    @Click(R.id.button_init)
    public void onClearClicked(View view){
        // Leaves the saved list and the preference untouched; only the pending round is reset.
        pendingValues.clear();

        // Reset states
        refreshPending();
        enableDisabledViews();
    }

    /**
     * Each digit handler follows the same steps: append its value, redraw the pending text, then
     * disable the pressed button so the value cannot repeat.
     */
    @Click(R.id.button_preset_0)
    public void onDigit0Clicked(View view){
        pendingValues.add(0);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_1)
    public void onDigit1Clicked(View view){
        pendingValues.add(1);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_2)
    public void onDigit2Clicked(View view){
        pendingValues.add(2);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_3)
    public void onDigit3Clicked(View view){
        pendingValues.add(3);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_4)
    public void onDigit4Clicked(View view){
        pendingValues.add(4);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_5)
    public void onDigit5Clicked(View view){
        pendingValues.add(5);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_6)
    public void onDigit6Clicked(View view){
        pendingValues.add(6);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_7)
    public void onDigit7Clicked(View view){
        pendingValues.add(7);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_8)
    public void onDigit8Clicked(View view){
        pendingValues.add(8);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_9)
    public void onDigit9Clicked(View view){
        pendingValues.add(9);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_10)
    public void onDigit10Clicked(View view){
        pendingValues.add(10);

        refreshPending();
        disableView(view);
    }

    @Click(R.id.button_preset_11)
    public void onDigit11Clicked(View view){
        pendingValues.add(11);

        refreshPending();
        disableView(view);
    }

    //---------------------------------------------------------------//
    // helpers
    //---------------------------------------------------------------//

    private void disableView(View view){
        // The view passed in is the clicked button. It is tracked so that save or init can enable
        // it again.
        if(view != null) {
            view.setEnabled(false);
            disabledViews.add(view);
        }
    }

    /**
     * Joins values the same way save does, but without padding, so only the picks made so far are
     * shown.
     */
    private void refreshPending(){
        // display values
        String str = "";
        for(int i=0 ; i<pendingValues.size() ;i++){
            str += String.valueOf(pendingValues.get(i));
            if(i < pendingValues.size()-1)
                str+=",";
        }
        settingValueText.setText(str);
    }

    private void refreshSaved(){
        // display values
        String str = "";
        for(int i=0 ; i<savedValues.size() ;i++){
            str += String.valueOf(savedValues.get(i));
            if(i < savedValues.size()-1)
                str+=",";
        }
        currentValueText.setText(str);
    }

    /**
     * Clearing after enabling keeps the list limited to the current round's disabled buttons.
     */
    private void enableDisabledViews(){
        for(View view : disabledViews)
            view.setEnabled(true);
        disabledViews.clear();
    }
}
