/*
 * Shows the session's banks as a single-choice list built in code and, on a tap, hands that
 * position to aspSession and returns RESULT_OK. The list view is created in onCreate, so it
 * already exists when showBanks runs after the views are set and fills it from aspSession.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.model.equalizer.Bank;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * The settings bank screen: lists the banks of the current car and switches to the one picked,
 * which the service makes current and sends to the processor. The caller reloads its bank when
 * this screen finishes with RESULT_OK; backing out changes nothing.
 * <p>
 * Annotated class; the generated subclass is the one actually registered and launched.
 */
@SuppressLint("Registered")
@EActivity
public class SettingsBankActivity extends BaseActivity {

    /** Where the car settings ask this screen to start. */
    public enum StartTarget {
        ToCarSelection,
        ToCarRegistration,
    }

    /** Set when opened from the car settings; null when opened to switch the bank. */
    @Extra
    StartTarget target;
    /** The kind of bank the car screens add (1 maker preset, 2 general preset, 3 template, 4 other). */
    @Extra
    int bankType;
    /** The car the car screens add the bank to. */
    @Extra
    int carIndex;

    ListView bankList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in code with no layout file, so it must exist before showBanks fills it.
        bankList = new ListView(this);
        bankList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(bankList);
    }

    /**
     * Called by the generated subclass after the content view is set, so after onCreate has
     * created bankList.
     */
    @AfterViews
    void showBanks() {
        List<String> names = new ArrayList<>();
        for (Bank bank : aspSession.getBanks()) {
            // Names follow the order of getBanks, so a list position is also the index later
            // passed to selectBank.
            names.add(bank.getDisplayName(this));
        }
        bankList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        bankList.setItemChecked(aspSession.getCurrentCarIndex(), true);
        bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchBank(position);
            }
        });
    }

    /**
     * Makes the bank at index current (the service sends it to the processor) and returns; picking
     * the current bank only returns.
     */
    void switchBank(int index) {
        // Compared with aspSession.getCurrentCarIndex(); selectBank runs only when the two differ.
        if (index != aspSession.getCurrentCarIndex()) {
            aspSession.selectBank(index);
        }
        // Sent on both paths, so the caller reloads even when nothing was selected.
        setResult(RESULT_OK);
        finish();
    }
}
