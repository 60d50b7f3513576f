/*
 * Runs the import as a small state machine: step names the page shown, and showStep swaps the
 * matching SharePageFragment into R.id.content. Once the views are set, SttdFileManager reads the
 * file named by the launching intent in the background; its onImported callback moves the screen
 * to the confirmation page or to the read error. The confirm button merges the presets into the
 * session's cars. The step, the file and the parsed data are kept across re-creation, while the
 * listener on the file manager is added in onCreate and removed in onDestroy.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.format.SttdFileManager;
import jp.selvedex.mle.soundtune.fragment.SharePageFragment;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Takes in a settings file (.sttd) that another app hands over: reads it, shows what it holds,
 * and on confirmation merges its presets into the app's cars and banks. Annotated class; the
 * generated subclass ReceiveDataActivity_ is the one registered and launched.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_receive_data)
public class ImportDataActivity extends BaseActivity
        implements SharePageFragment.SharePageListener, SttdFileManager.TransferListener {

    /**
     * The pages of the import, in the order a successful import goes through them: the file is
     * read, its content confirmed, and the result shown; each of the two stages can fail.
     */
    public enum ImportStep {
        ImportTuningData,
        ImportTuningDataError,
        ConfirmImport,
        ImportTuningResult,
        ImportTuningResultError,
    }

    /**
     * The page currently shown; null only before the first showStep.
     */
    @InstanceState
    protected ImportStep step;
    /** The shared file. */
    @InstanceState
    protected Uri importUri;
    /** The shared file's name. */
    @InstanceState
    protected String dataContent;
    /** The settings read from the file; null until it has been read. */
    @InstanceState
    protected DeviceInfoModel tuningData;

    @ViewById(R.id.toolbar)
    protected Toolbar toolbar;

    private final SttdFileManager fileManager = new SttdFileManager();
    /**
     * Set by the confirmation page and not kept across re-creation, so after a restart it is false
     * until the page sets it again.
     */
    private boolean confirmEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so a destroyed screen is not called back by the
        // reader.
        fileManager.addListener(this);
    }

    @Override
    protected void onDestroy() {
        fileManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Runs once the layout is set: the toolbar, then the page of the current step. On a first
     * launch, or when the screen was re-created while the file was being read, the file is read
     * (again).
     */
    @AfterViews
    void registerStateReceiver() {
        configureToolbar(toolbar, getString(R.string.import_title_confirm), true);
        // After a restart during reading, step is restored as ImportTuningData but the reading
        // itself was not kept, so it starts again.
        if (step == null || step == ImportStep.ImportTuningData) {
            importUri = SttdFileManager.getUriFromIntent(getIntent());
            dataContent = SttdFileManager.getFileName(this, importUri);
            // The reading page goes up first; when no file could be found, the error page replaces
            // it at once.
            showStep(ImportStep.ImportTuningData);
            if (importUri == null) {
                showStep(ImportStep.ImportTuningDataError);
            } else {
                // The application context keeps the background reading from holding on to this
                // activity.
                fileManager.importByShare(getApplicationContext(), importUri, dataContent);
            }
        } else {
            // Any later step rebuilds its page from the restored fields without reading the file
            // again.
            showStep(step);
        }
    }

    @OptionsItem(android.R.id.home)
    void onHomeSelected(MenuItem item) {
        finish();
    }

    private void showStep(ImportStep next) {
        // step is set before the page is built, so the page's listener calls already read the new
        // step.
        step = next;
        SharePageFragment page;
        switch (next) {
            case ConfirmImport:
                page = SharePageFragment.newInstance(0, R.string.import_title_confirm,
                        R.string.import_body_confirm, 0, R.string.cancel, R.string.import_action,
                        true, true);
                break;
            case ImportTuningDataError:
                page = SharePageFragment.newInstance(0, R.string.import_title_data_error,
                        R.string.import_body_data_error, 0, 0, R.string.ok, true, false);
                break;
            case ImportTuningResult:
                page = SharePageFragment.newInstance(0, R.string.import_title_result,
                        R.string.import_body_result, 0, 0, R.string.ok, false, true);
                break;
            case ImportTuningResultError:
                page = SharePageFragment.newInstance(0, R.string.import_title_result_error,
                        R.string.import_body_result_error, 0, 0, R.string.ok, false, false);
                break;
            case ImportTuningData:
            default:
                page = SharePageFragment.newInstance(0, R.string.import_title_reading, 0, 0,
                        R.string.cancel, 0, true, false);
                break;
        }
        // Allows the swap after the state has been saved, as can happen when the reading ends in
        // the background; on re-creation the restored step rebuilds the page.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commitAllowingStateLoss();
    }

    /**
     * Adds the read presets to the app's cars: a car already there gets the banks, a new one is
     * added; then every car is written back so the change is saved.
     */
    private boolean mergeIntoBanks() {
        List<CarProfile> cars = aspSession.getCars();
        // A failed merge returns false before any car is written back to the session.
        if (!SttdFileManager.mergePresets(tuningData, cars)) {
            return false;
        }
        // Every car is written at its own index, changed or not.
        for (int i = 0; i < cars.size(); i++) {
            aspSession.editCar(i, cars.get(i));
        }
        return true;
    }

    // SttdFileManager.TransferListener

    @Override
    public void onExported(boolean success) {
    }

    /** Called on the reading thread. */
    @Override
    public void onImported(final boolean success, final DeviceInfoModel model) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A result that arrives after the screen has closed is dropped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The model is stored whatever the outcome, so the pages read the same field in
                // both cases.
                tuningData = model;
                showStep(success ? ImportStep.ConfirmImport : ImportStep.ImportTuningDataError);
            }
        });
    }

    // SharePageFragment.SharePageListener

    /** Positive button: import at the confirmation, close on the other pages. */
    @Override
    public void handleDrivingState() {
        if (step == ImportStep.ConfirmImport) {
            // Taps made before the confirmation page has enabled the button do nothing.
            if (confirmEnabled) {
                // The merge runs on the main thread, and its outcome picks between the result page
                // and the result error page.
                showStep(mergeIntoBanks() ? ImportStep.ImportTuningResult : ImportStep.ImportTuningResultError);
            }
        } else {
            finish();
        }
    }

    /** Negative button: leaves without importing. */
    @Override
    public void unregisterStateReceiver() {
        finish();
    }

    /** No page of this screen shows the extra button. */
    @Override
    public void onExtraClick() {
    }

    @Override
    public void setConfirmEnabled(boolean enabled) {
        confirmEnabled = enabled;
    }

    @Nullable
    @Override
    public String getFileName() {
        return dataContent;
    }

    @Nullable
    @Override
    public DeviceInfoModel getTuningData() {
        return tuningData;
    }

    @Nullable
    @Override
    public ImportDataActivity.ImportStep getImportState() {
        return step;
    }
}
