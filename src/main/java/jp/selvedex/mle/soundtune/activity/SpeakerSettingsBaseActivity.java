/*
 * Sets up four tabbed pages over one bank taken by index from the session's list, keeping a copy
 * of the bank and the car's steering side to restore. Tab selection builds a page only when none
 * with that tag is present, so a restored page survives re-creation. Leaving goes through leave()
 * or saveAndLeave(); a confirmation dialog sets busy, and its answer in onResult saves or restores
 * before finishing. Broadcasts of bank updates can end editing: a replaced bank with another
 * layout closes at once, a switch away from a live bank asks first.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.AppDialogs;
import jp.selvedex.mle.soundtune.fragment.HandlePickerDialogFragment;
import jp.selvedex.mle.soundtune.fragment.IndexCallback;
import jp.selvedex.mle.soundtune.fragment.SpeakerFilterFragment2;
import jp.selvedex.mle.soundtune.fragment.SpeakerLayoutDialog;
import jp.selvedex.mle.soundtune.fragment.SpeakerLevelFragmentImpl;
import jp.selvedex.mle.soundtune.fragment.SpeakerOverviewFragmentImpl;
import jp.selvedex.mle.soundtune.fragment.SpeakerTimeAlignmentFragment2;
import jp.selvedex.mle.soundtune.fragment.ToggleCallback;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The speaker editor: overview, levels, crossover filters and time alignment of one bank on tabs,
 * with the speaker layout and the steering side in the menu. The bank is edited in place; leaving
 * asks whether to save, and not saving puts the bank back as it was. The caller gets, with
 * RESULT_OK, "saving" and "bank_index", plus "aborting" when the processor switched to another bank
 * meanwhile, or "force_aborting" and "force_aborting_cause" when the bank no longer fits the
 * processor. The generated subclass is the one launched.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_speaker_settings)
public class SpeakerSettingsBaseActivity extends SpeakerActivity
        implements AppDialogs.ResultListener, SpeakerLayoutDialog.OnResultListener,
        HandlePickerDialogFragment.HandlePickerListener {

    public enum ForceAbortingCause {
        SpeakerUnmatch,
    }

    /** Request code of the dialog asked on leaving with unsaved changes. */
    static final int REQUEST_LEAVE = 1;
    /** Request code of the dialog asked when the processor switched to another bank. */
    static final int REQUEST_ABORT = 2;

    /** The tabs, in the order of their pages. */
    private static final String[] PAGE_TAGS = {"overview", "level", "filter", "time_alignment"};
    /**
     * Indexed like PAGE_TAGS; the tab position is the index into both, and into the switch in
     * showPage.
     */
    private static final int[] PAGE_TITLES = {
            R.string.speaker_page_overview,
            R.string.speaker_page_level,
            R.string.speaker_page_filter,
            R.string.speaker_page_time_alignment,
    };

    @Extra
    protected int bankIndex;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.tabLayout)
    TabLayout tabLayout;

    /** The bank as it was when the editor opened, put back when the changes are not saved. */
    private Bank original;

    /** The car's steering side as it was when the editor opened, put back with the bank. */
    private CarProfile.SteeringSide originalSide;

    /** The edited bank was the processor's current one when the editor opened. */
    private boolean editingLive;

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            showPage(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @AfterViews
    void setupViews() {
        List<Bank> banks = aspSession.getBanks();
        // With no list or an index out of range, bank and original stay null, isLive is false, and
        // save and discard leave the bank alone.
        if (banks != null && bankIndex >= 0 && bankIndex < banks.size()) {
            bank = banks.get(bankIndex);
            // The copy is taken before any page exists, so it is the state discard returns to.
            original = bank.copy();
            // Fixed at opening: later broadcasts compare it with isLive to tell that the processor
            // switched away.
            editingLive = isLive();
        }
        CarProfile car = aspSession.getCurrentCar();
        originalSide = car != null ? car.getHandle() : null;

        configureToolbar(toolbar, getString(R.string.view_title_speaker_settings), true);

        for (int title : PAGE_TITLES) {
            // Tabs are added unselected and the listener only afterwards, so no page is built
            // until the select call below.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(tabListener);
        // After a re-creation the fragment manager has restored the page already.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        // Example: after re-creation with the restored page tagged "filter", page becomes 2, tab 2
        // is selected, and showPage(2) finds that tag and keeps the restored fragment; with
        // nothing restored, the overview at 0 is shown.
        int page = 0;
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            if (shown != null && PAGE_TAGS[i].equals(shown.getTag())) {
                page = i;
            }
        }
        TabLayout.Tab tab = tabLayout.getTabAt(page);
        if (tab != null) {
            // Selecting the tab fires onTabSelected, which calls showPage.
            tab.select();
        }
    }

    private void showPage(int page) {
        FragmentManager fm = getSupportFragmentManager();
        // Only a page already present under this tag returns early; selecting another tab replaces
        // the page in the container, so each page is built anew when shown.
        if (fm.findFragmentByTag(PAGE_TAGS[page]) != null) {
            return;
        }
        Fragment fragment;
        switch (page) {
            case 1:
                fragment = SpeakerLevelFragmentImpl.builder().build();
                break;
            case 2:
                fragment = new SpeakerFilterFragment2();
                break;
            case 3:
                fragment = new SpeakerTimeAlignmentFragment2.SpeakerTimeAlignmentFragmentBuilder().build();
                break;
            default:
                fragment = SpeakerOverviewFragmentImpl.builder().build();
                break;
        }
        // commitNow makes the page findable by id right away, which setBusy and reloadPage rely
        // on.
        fm.beginTransaction().replace(R.id.content, fragment, PAGE_TAGS[page]).commitNow();
    }

    /** The shown page reads the bank again, e.g. after another layout or after it was put back. */
    private void reloadPage() {
        // Only a page implementing IndexCallback reloads itself; notifyDataChanged then reaches
        // the listening pages.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof IndexCallback) {
            ((IndexCallback) fragment).onIndexChanged(bankIndex);
        }
        notifyDataChanged();
    }

    private void setBusy(boolean value) {
        // The page is told only on an actual change of the flag.
        if (busy != value) {
            busy = value;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment instanceof ToggleCallback) {
                ((ToggleCallback) fragment).onToggled(value);
            }
        }
    }

    //region Saving and leaving
    /**
     * Keeps the edited bank: it stays in the service's bank list, now with a new time stamp.
     */
    private void save() {
        if (bank != null) {
            bank.updateTimestamp();
            // The same object is handed back at the same index, and original is renewed so a later
            // discard returns to the saved state.
            aspSession.replaceBank(bankIndex, bank);
            original = bank.copy();
        }
        // Cleared even without a bank, so a following leave finishes without asking.
        modified = false;
    }

    /**
     * Puts the bank back as it was, in the same object, and the car's steering side; if it is the
     * processor's current bank, the processor gets all of it again.
     */
    private void discard() {
        if (bank != null && original != null) {
            bank.copyBasicFrom(original);
            if (isLive()) {
                aspSession.setSpeakerLayout(bank.getSpeakerLayout());
            }
        }
        CarProfile car = aspSession.getCurrentCar();
        // The steering side is restored even when there is no bank.
        if (car != null && originalSide != null) {
            car.setHandle(originalSide);
        }
        modified = false;
    }

    private void finishWithResult(boolean saving, boolean aborting, int index) {
        // The caller gets RESULT_OK on every path; saving and aborting tell it what happened.
        setResult(RESULT_OK, new Intent()
                .putExtra("saving", saving)
                .putExtra("aborting", aborting)
                .putExtra("bank_index", index));
        supportFinishAfterTransition();
    }

    private void finishWithError(ForceAbortingCause cause) {
        // No saving or aborting extra is set here, so the caller sees its own defaults for them.
        setResult(RESULT_OK, new Intent()
                .putExtra("force_aborting", true)
                .putExtra("force_aborting_cause", cause)
                .putExtra("bank_index", bankIndex));
        supportFinishAfterTransition();
    }

    /** Leaves at once without changes; with changes, asks first whether to save them. */
    private void leave() {
        if (modified) {
            // Busy freezes the pages while the dialog is up; onResult clears it.
            setBusy(true);
            AppDialogs.EditStateAlerts.showAbortEditing(this, REQUEST_LEAVE);
        } else {
            finishWithResult(false, false, bankIndex);
        }
    }

    private void saveAndLeave() {
        // Read before save clears modified; with nothing changed the caller gets saving false and
        // nothing is written.
        boolean saving = modified;
        if (modified) {
            save();
        }
        finishWithResult(saving, false, bankIndex);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Only the positive button saves; every other result code restores the bank and the
        // steering side.
        boolean saving = resultCode == DialogInterface.BUTTON_POSITIVE;
        switch (requestCode) {
            case REQUEST_LEAVE:
                if (saving) {
                    save();
                } else {
                    discard();
                }
                setBusy(false);
                finishWithResult(saving, false, bankIndex);
                break;
            case REQUEST_ABORT:
                if (saving) {
                    save();
                } else {
                    discard();
                }
                setBusy(false);
                // The index reported is that of the processor's current bank, not the edited one;
                // it is -1 when that bank is not in the list.
                finishWithResult(saving, true, currentBankIndex());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: it always goes through leave().
        leave();
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speaker_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Up leaves the same way as back, asking first when there are changes.
        if (id == android.R.id.home) {
            leave();
            return true;
        } else if (id == R.id.menu_speaker_layout) {
            showLayoutDialog();
            return true;
        } else if (id == R.id.menu_steering_side) {
            showHandlePicker();
            return true;
        } else if (id == R.id.button_save) {
            saveAndLeave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLayoutDialog() {
        // Simple mode blocks the layout change, though the steering side picker stays available.
        if (bank == null || busy || isSimpleMode()) {
            return;
        }
        // The layouts of the bank's own speaker group; the processor decides the group.
        SpeakerLayout layout = bank.getSpeakerLayout();
        SpeakerLayoutDialog.newInstance(SpeakerLayoutDialog.DialogType.Layout, null, layout.getGroup(), layout)
                .show(getSupportFragmentManager(), SpeakerLayoutDialog.class.getName());
    }

    private void showHandlePicker() {
        CarProfile car = aspSession.getCurrentCar();
        if (car == null || busy) {
            return;
        }
        HandlePickerDialogFragment.newInstance(car.getHandle())
                .show(getSupportFragmentManager(), HandlePickerDialogFragment.class.getName());
    }

    /**
     * The answer of the speaker layout dialog or of the steering side picker; both come here, each
     * with its own type of result. A steering side belongs to the car, not the bank; the summary
     * shows it from there.
     */
    @Override
    public void onResult(Intent intent) {
        // Both dialogs put their answer under the layout dialog's result key; the type of the
        // value tells which one answered, and any other value is ignored.
        @SuppressWarnings("deprecation")
        Object result = intent.getSerializableExtra(SpeakerLayoutDialog.getResultKey());
        if (result instanceof SpeakerLayout) {
            if (applySpeakerLayout((SpeakerLayout) result)) {
                // The page reloads only when the layout really changed.
                reloadPage();
            }
        } else if (result instanceof CarProfile.SteeringSide) {
            CarProfile car = aspSession.getCurrentCar();
            if (car != null) {
                car.setHandle((CarProfile.SteeringSide) result);
                // The bank itself is unchanged, but marking it modified makes leaving ask, so not
                // saving puts the side back.
                onBankChanged();
            }
        }
    }
    //endregion

    //region BaseActivity
    private int currentBankIndex() {
        Bank current = aspSession.getCurrentBank();
        List<Bank> banks = aspSession.getBanks();
        // Example: with no list, or a current bank that is not in it, the result is -1.
        return banks != null ? banks.indexOf(current) : -1;
    }

    /**
     * A bank update from the processor: if the edited bank was replaced by one of another speaker
     * layout, the editor closes at once; if the processor switched away from the edited bank, the
     * editor asks whether to keep the changes and closes.
     */
    @Override
    protected void onBroadcastReceived(String action, int attribute) {
        // Any other action, or a broadcast with no bank under edit, is ignored.
        if (!"ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED".equals(action) || bank == null) {
            return;
        }
        List<Bank> banks = aspSession.getBanks();
        // Reads what the list now holds at the edited index; a shorter list yields null and skips
        // the forced close.
        Bank now = banks != null && bankIndex < banks.size() ? banks.get(bankIndex) : null;
        // A forced close needs a different object at the index with a different layout by
        // reference; an equal layout lets editing go on.
        if (now != null && now != bank && now.getSpeakerLayout() != bank.getSpeakerLayout()) {
            finishWithError(ForceAbortingCause.SpeakerUnmatch);
        } else if (editingLive && !isLive() && !busy) {
            setBusy(true);
            AppDialogs.EditStateAlerts.showAbortEditing(this, REQUEST_ABORT);
        }
    }
    //endregion
}
