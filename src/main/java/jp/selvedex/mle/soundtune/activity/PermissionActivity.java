/*
 * Walks the first-run steps in a fixed order: nextPageType checks the stored agreements and the
 * permission state for each entry of PAGE_ORDER and returns the first one neither done nor
 * answered. showNextPage puts that page into R.id.content, or the startup guide once no entry
 * remains, or opens the main screen and finishes once the guide is done too. Every broadcast in
 * STEP_ACTIONS and every permission result reruns showNextPage, so the pages and the system dialog
 * drive the progress. The answered set lasts across these reruns, so a type it holds is skipped
 * instead of being shown again.
 */
package jp.selvedex.mle.soundtune.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.EnumSet;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fragment.GetStartedFragment;
import jp.selvedex.mle.soundtune.fragment.PermissionRequiredFragment;
import jp.selvedex.mle.soundtune.fragment.StartupGuideFragment;
import jp.selvedex.mle.soundtune.fragment.StartupGuideViewBinder;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.PermissionManager;
import jp.selvedex.mle.soundtune.sys.PermissionManager.PermissionType;

/**
 * The first-run page. It shows, one at a time in R.id.content, the agreements that are missing
 * (usage note, EULA, privacy policy) and the runtime permissions not granted yet (music library,
 * microphone, phone, location), then the startup guide with "get started" on its last page, and
 * at the end opens the main screen. The pages report each step by the package-local broadcasts
 * received here; an agreement not given keeps its page on screen.
 */
public class PermissionActivity extends BaseActivity implements StartupGuideFragment.GuidePageListener {

    /**
     * Tags let showNextPage and onPageChanged find the guide and the get-started page again
     * instead of adding a second copy.
     */
    private static final String GUIDE_TAG = StartupGuideFragment.class.getName();
    private static final String GET_STARTED_TAG = GetStartedFragment.class.getName();

    /** The broadcasts of the pages: each one means the current step may be over. */
    private static final String[] STEP_ACTIONS = {
            "ACTION_PERMISSION_OPTION_NOT_ACCEPTED",
            "ACTION_PREF_AGREED_WITH_USAGE_NOTE_UPDATED",
            "ACTION_PREF_AGREED_WITH_EULA_UPDATED",
            "ACTION_PREF_CONFIGURED_WITH_PRIVACY_POLICY_UPDATED",
            "ACTION_PREF_DONE_DISPLAY_STARTUP_GUIDE_UPDATED",
    };

    /** The order of the pages. */
    private static final PermissionType[] PAGE_ORDER = {
            PermissionType.usageNote,
            PermissionType.EULA,
            PermissionType.privacyPolicy,
            PermissionType.externalStorage,
            PermissionType.mic,
            PermissionType.phone,
            PermissionType.location,
    };

    /** Permissions answered on this page (declined, or the system's request came back): not asked again here. */
    private final EnumSet<PermissionType> answered = EnumSet.noneOf(PermissionType.class);

    /**
     * Keeps a second call of registerStateReceiver from registering again, and lets onDestroy
     * unregister only what was registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Any step action reruns showNextPage. For the not-accepted action, the type of the
     * PermissionRequiredFragment now in R.id.content is first marked answered.
     */
    private final BroadcastReceiver stepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_PERMISSION_OPTION_NOT_ACCEPTED".equals(intent.getAction())) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
                if (shown instanceof PermissionRequiredFragment && shown.getTag() != null) {
                    // showNextPage tags each such page with type.name(), so valueOf turns the tag
                    // back into its type.
                    answered.add(PermissionType.valueOf(shown.getTag()));
                }
            }
            showNextPage();
        }
    };

    /**
     * True while an agreement is missing (never given, or given to an older version) or the
     * startup guide has not been finished: the app's start must show this page first.
     */
    public static boolean isRequired() {
        // Only the stored agreements and the guide flag count here; missing runtime permissions
        // alone do not make this page required.
        PrefManager prefManager = PrefManager.getInstance();
        return !prefManager.isUsageNoteAgreed()
                || !prefManager.isEulaAgreed()
                || !prefManager.isPrivacyPolicyAgreed()
                || !prefManager.isStartupGuideDone();
    }

    /** The layout is set: the pages' broadcasts are received from now on, and the first page is shown. */
    void registerStateReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            for (String action : STEP_ACTIONS) {
                filter.addAction(action);
            }
            // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts sent by
            // this app; older releases take the two-argument call.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(stepReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stepReceiver, filter);
            }
            receiverRegistered = true;
        }
        // Runs even when the receiver was already registered, so every call refreshes the page
        // shown.
        showNextPage();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (receiverRegistered) {
            unregisterReceiver(stepReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /** The first page still needed, or null when every agreement is given and every permission granted or answered. */
    @Nullable
    private PermissionType nextPageType() {
        PrefManager prefManager = PrefManager.getInstance();
        PermissionManager permissionManager = PermissionManager.getInstance();
        // The first entry neither done nor answered wins. With the usage note and EULA agreed and
        // the privacy policy not, privacyPolicy is returned; once it is agreed, externalStorage
        // comes next if not granted.
        for (PermissionType type : PAGE_ORDER) {
            boolean done;
            switch (type) {
                case usageNote:
                    done = prefManager.isUsageNoteAgreed();
                    break;
                case EULA:
                    done = prefManager.isEulaAgreed();
                    break;
                case privacyPolicy:
                    done = prefManager.isPrivacyPolicyAgreed();
                    break;
                case externalStorage:
                    done = permissionManager.hasStoragePermission(this);
                    break;
                case mic:
                    done = permissionManager.hasMicPermission(this);
                    break;
                case phone:
                    done = permissionManager.hasPhoneStatePermission(this);
                    break;
                // Only location reaches this branch; it is checked directly against fine location
                // rather than through PermissionManager.
                default:
                    done = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
                    break;
            }
            // A type in answered is skipped even when not granted, which lets the sequence move
            // past a declined permission.
            if (!done && !answered.contains(type)) {
                return type;
            }
        }
        return null;
    }

    /** Shows the page that comes next; after the guide, the main screen. */
    void showNextPage() {
        FragmentManager fm = getSupportFragmentManager();
        // Flushes earlier commits first so the tag lookups below see them; without this, two quick
        // broadcasts could each add the same page.
        fm.executePendingTransactions();
        PermissionType type = nextPageType();
        if (type != null) {
            // Leaves the page alone when that type is already shown, so a repeated broadcast does
            // not recreate it.
            if (fm.findFragmentByTag(type.name()) == null) {
                fm.beginTransaction()
                        .replace(R.id.content, PermissionRequiredFragment.newInstance(type), type.name())
                        .commit();
            }
        } else if (!PrefManager.getInstance().isStartupGuideDone()) {
            if (fm.findFragmentByTag(GUIDE_TAG) == null) {
                fm.beginTransaction()
                        .replace(R.id.content, new StartupGuideViewBinder(), GUIDE_TAG)
                        .commit();
            }
        } else {
            // Finishing takes this page off the task, so going back from the main screen does not
            // return here.
            startActivity(MainActivity_.intentFor(this).get());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code picks the type; a code that no type has is ignored and the page stays
        // as it is.
        for (PermissionType type : PermissionType.values()) {
            if (type.getRequestCode() == requestCode) {
                // Only the first result counts, and an empty array, as for a cancelled request,
                // counts as not granted. The type is marked answered either way.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                answered.add(type);
                PermissionManager.getInstance().notifyPermissionChanged(type, granted);
                showNextPage();
                return;
            }
        }
    }

    /** "Get started" stands over the guide while its last page is shown. */
    @Override
    public void onPageChanged(int currentPageIndex, int firstPageIndex, int lastPageIndex) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment getStarted = fm.findFragmentByTag(GET_STARTED_TAG);
        // Added over the guide rather than replacing it, so the guide stays beneath; leaving the
        // last page removes it, and the tag lookup keeps at most one copy.
        if (currentPageIndex == lastPageIndex && getStarted == null) {
            fm.beginTransaction().add(R.id.content, GetStartedFragment.newInstance(), GET_STARTED_TAG).commit();
        } else if (currentPageIndex != lastPageIndex && getStarted != null) {
            fm.beginTransaction().remove(getStarted).commit();
        }
    }
}
