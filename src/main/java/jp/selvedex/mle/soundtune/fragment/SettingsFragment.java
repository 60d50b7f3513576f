/*
 * Builds the settings screen from a preference XML resource and routes taps on the terms,
 * usage-note, privacy, licence and reset items through one debounced click listener. It also keeps
 * the app-version and processor-connection summaries current. Confirmation dialogs are
 * MessageDialogFragments targeted back at this fragment, and the chosen button comes back through
 * onActivityResult under request code 1 (diagnostics) or 2 (reset). The connection broadcast
 * receiver and the shared-preference listener are registered in onResume and removed in onPause.
 * The key fields are filled in onCreatePreferences, and every listener compares against them, so
 * they must be loaded before any callback fires.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Calendar;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.convert.ClickGuard;
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneController;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.fragment.AppDialogs.MessageDialogFragment;

/**
 * 設定画面などを表示するフラグメント
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Must be implemented by the parent fragment: onAttach throws otherwise, and onSettingsReset
     * is called once resetAllSettings has finished.
     */
    public interface InteractionListener {
        void onSettingsReset();
    }

    /**
     * Tag passed to Logger2 by resetAllSettings.
     */
    private static final String logTag = "SoundTune[" + SettingsFragment.class.getSimpleName() + "]";

    /**
     * Preference keys read from string resources in onCreatePreferences; they stay null until that
     * runs.
     */
    private String keySendDiagLog;
    private String keyTermsOfService;
    private String keyPrivacyPolicy;
    private String keyUsageNote;
    private String keyOssLicence;
    private String keyReset;
    private String keyVersion;
    private String keyConnection;

    /**
     * Parent fragment captured in onAttach and cleared in onDetach, so resetAllSettings checks it
     * for null before notifying.
     */
    private InteractionListener listener;

    /**
     * Dispatches on the tapped preference's key and returns true only for the five keys handled
     * here, so taps on any other key keep the default handling.
     */
    private ClickGuard.DebouncedPreferenceClickListener clickListener = new ClickGuard.DebouncedPreferenceClickListener() {

        /**
         * 設定画面の項目をタップしたときの処理
         *
         */
        @Override
        public boolean onPreferenceClicked(Preference preference) {
            String key = preference.getKey();
            if (key.equals(keyTermsOfService)) {
                LegalDocumentDialogFragment fragment = LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.EULA);
                // Hides the agree buttons so the document opens for reading only rather than as an
                // acceptance step.
                fragment.showAgreeButtons = false;
                fragment.show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
                return true;
            } else if (key.equals(keyUsageNote)) {
                LegalDocumentDialogFragment fragment = LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.usageNote);
                fragment.showAgreeButtons = false;
                fragment.show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
                return true;
            } else if (key.equals(keyPrivacyPolicy)) {
                openUrl(Uri.parse(getString(R.string.url_privacy_policy)));
                return true;
            } else if (key.equals(keyOssLicence)) {
                LegalDocumentDialogFragment fragment = LegalDocumentDialogFragment.newInstance(LegalDocumentDialogFragment.DocumentType.OSSLicence);
                fragment.showAgreeButtons = false;
                fragment.show(getParentFragmentManager(), LegalDocumentDialogFragment.class.getName());
                return true;
            } else if (key.equals(keyReset)) {
                // Reset is offered only when no connection mode is set and the processor is not
                // activated; otherwise a dismiss-only message explains why it is blocked.
                if (isResetAllowed()) {
                    // 全設定リセット確認ダイアログ表示
                    showResetConfirmDialog();
                } else {
                    // 全設定リセット不可メッセージ表示
                    showResetBlockedDialog();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Turning the diagnostics switch on returns false, which vetoes the change so the switch stays
     * off until the user confirms in the dialog; turning it off passes straight through.
     */
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // プライバシー設定のスイッチONの場合確認ダイアログを表示する
            if ((Boolean) newValue) {
                showSendDiagLogDialog();
                return false;
            }
            return true;
        }
    };

    /**
     * Mirrors the persisted diagnostics switch into PrefManager and refreshes the summary of any
     * list preference whose value changed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(keySendDiagLog)) {
                boolean allow = sharedPreferences.getBoolean(key, false);
                // PrefManagerの更新
                PrefManager.getInstance().setAllowSendDiagnostics(allow);
            }
            // Non-list keys reach this call too, and updateListSummary simply ignores them.
            updateListSummary(key);
        }
    };

    // 接続状態変更通知を受け取るリスナー
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The action string must match the one added in registerConnectionReceiver, or this
            // receiver gets nothing.
            if(action.equals("ACTION_ASP_CONNECTION_STATUS_UPDATED")) {
                updateConnectionSummary();
            }
        }
    };

    /**
     * Request codes match those given to setTargetFragment by the show*Dialog methods. A missing
     * button extra defaults to BUTTON_NEGATIVE, so an absent choice counts as a decline, and
     * request code 3 from the blocked-reset message has no case and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            int buttonId = data.getIntExtra(MessageDialogFragment.getResultKey(), DialogInterface.BUTTON_NEGATIVE);
            switch (requestCode) {
                case 1: // 診断情報送信ダイアログ
                    if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                        return;
                    } else {
                        // 診断情報送信スイッチをONにする
                        SwitchPreferenceCompat keySendDiagLogSwitch = (SwitchPreferenceCompat)findPreference(keySendDiagLog);
                        if( keySendDiagLogSwitch != null ) {
                            // setChecked persists the value without calling the switch's
                            // OnPreferenceChangeListener, so the dialog does not reopen; the
                            // persisted change then reaches sharedPrefListener, which updates
                            // PrefManager.
                            keySendDiagLogSwitch.setChecked(buttonId == DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                    return;
                case 2: // 全設定リセット確認ダイアログ
                    // Reset eligibility is checked again because the connection state can change
                    // while the dialog is open.
                    if (buttonId == DialogInterface.BUTTON_POSITIVE && isResetAllowed()) {
                        resetAllSettings();
                    }
                    return;
            }
        }
    }

    public SettingsFragment() {
    }

    /**
     * The listener is taken from the parent fragment rather than from the activity, and a parent
     * without InteractionListener fails fast here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment animatableFragment = getParentFragment();
        if (animatableFragment instanceof InteractionListener) {
            listener = (InteractionListener) animatableFragment;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        keySendDiagLog = getString(R.string.key_send_diag_log);
        keyTermsOfService = getString(R.string.key_terms_of_service);
        keyUsageNote = getString(R.string.key_usage_note);
        keyPrivacyPolicy = getString(R.string.key_privacy_policy);
        keyOssLicence = getString(R.string.key_oss_licence);
        keyReset = getString(R.string.key_reset);
        keyVersion = getString(R.string.key_version);
        keyConnection = getString(R.string.key_connection);

        // 診断情報送信のスイッチの有効無効切り替え
        SwitchPreferenceCompat keySendDiagLogSwitch = (SwitchPreferenceCompat)findPreference(keySendDiagLog);
        if( keySendDiagLogSwitch != null ) {
            keySendDiagLogSwitch.setOnPreferenceChangeListener(changeListener);

            // With analytics collection disallowed the switch is greyed out, but
            // refreshSendDiagLogSwitch still sets its checked state from PrefManager.
            if (AnalyticsReporter.getInstance().isCollectionAllowed() == false) {
                keySendDiagLogSwitch.setEnabled(false);
            } else {
                keySendDiagLogSwitch.setEnabled(true);
            }
        }

        Preference eulaPreference = findPreference(keyTermsOfService);
        if (eulaPreference != null) {
            eulaPreference.setOnPreferenceClickListener(clickListener);
        }
        Preference usageNotePreference = findPreference(keyUsageNote);
        if (usageNotePreference != null) {
            usageNotePreference.setOnPreferenceClickListener(clickListener);
        }
        Preference prpol = findPreference(keyPrivacyPolicy);
        if (prpol != null) {
            prpol.setOnPreferenceClickListener(clickListener);
        }
        Preference oss = findPreference(keyOssLicence);
        if (oss != null) {
            oss.setOnPreferenceClickListener(clickListener);
        }
        Preference reset = findPreference(keyReset);
        if (reset != null) {
            reset.setOnPreferenceClickListener(clickListener);
        }


        Preference keyVersionPreference = findPreference(keyVersion);

        PackageInfo packageInfo = null;

        // Android 13 and later take PackageInfoFlags, while older releases take the int flags
        // overload; both request no extra fields.
        try {
            Context context = getActivity();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            }else{
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure packageInfo stays null, and the version title and summary are left as the
            // XML defines them.
            e.printStackTrace();
        }

        if(packageInfo != null && keyVersionPreference != null) {
            // アプリバージョンの設定
            keyVersionPreference.setTitle(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                keyVersionPreference.setSummary(String.format(Locale.ENGLISH, "Version %s (%s)\n%s", packageInfo.versionName,
                        packageInfo.getLongVersionCode(), String.format(Locale.ENGLISH, getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR))));
            } else {
                keyVersionPreference.setSummary(String.format(Locale.ENGLISH, "Version %s (%s)\n%s", packageInfo.versionName,
                        packageInfo.versionCode, String.format(Locale.ENGLISH, getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR))));


            }
        }

        // The connection summary is only filled in here when the version preference exists.
        if(keyVersionPreference != null) {
            // 接続状態の設定
            updateConnectionSummary();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Undoes exactly what onResume registered, so both receivers live only while the screen is in
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterConnectionReceiver();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectionReceiver();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPrefListener);
        // Re-reads PrefManager on every resume so the switch picks up changes made elsewhere while
        // this screen was paused.
        refreshSendDiagLogSwitch();
    }

    /**
     * 診断情報送信のON/OFF切り替え時の注意ダイアログ表示
     */
    private void showSendDiagLogDialog() {
        // Request code 1 is used both for the dialog and for the target, so the answer lands in
        // the diagnostics case of onActivityResult.
        MessageDialogFragment dialogFragment = MessageDialogFragment.create( 1,
                R.string.alert_title_send_diagnostics, R.string.alert_body_send_diagnostics,
                R.string.allow,R.string.do_not_allow);
        dialogFragment.setTargetFragment(this, 1 );

        dialogFragment.show(getParentFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * 全設定リセットの確認ダイアログの表示
     */
    private void showResetConfirmDialog() {
        // Request code 2 routes the positive button to resetAllSettings through onActivityResult.
        MessageDialogFragment dialogFragment = MessageDialogFragment.create(2,
                R.string.alert_title_reset_all_settings, R.string.alert_body_reset_all_settings,
                R.string.alert_button_ok_reset_all_settings, R.string.cancel);
        dialogFragment.setTargetFragment(this, 2 );

        dialogFragment.show(getParentFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * 全設定リセット不可メッセージの表示
     */
    private void showResetBlockedDialog() {
        // Shown only for information: request code 3 has no case in onActivityResult, so closing
        // it triggers nothing.
        MessageDialogFragment dialogFragment = MessageDialogFragment.create(3,
                R.string.alert_title_cannot_reset_all_settings_while_connection, R.string.alert_body_cannot_reset_all_settings_while_connection,
                0, R.string.dismiss);
        dialogFragment.setTargetFragment(this, 3 );

        dialogFragment.show(getParentFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * 診断情報送信のトグル更新メソッド
     */
    private void refreshSendDiagLogSwitch() {
        SwitchPreferenceCompat keySendDiagLogSwitch = (SwitchPreferenceCompat)findPreference(keySendDiagLog);
        if( keySendDiagLogSwitch != null ) {
            keySendDiagLogSwitch.setChecked( PrefManager.getInstance().isAllowSendDiagnostics() );
        }
    }

    /**
     * Returns true only when the mode is UNKNOWN and the status is not ACTIVATED; for example, any
     * known connection type gives false even if the processor is not activated.
     */
    private boolean isResetAllowed() {
        SoundTuneController client = SoundTuneServiceClient.getInstance();
        ConnectionType type = client.getConnectionMode();
        ActivationState activationState = client.getConnectionStatus();
        return type == ConnectionType.UNKNOWN && activationState != ActivationState.ACTIVATED;
    }

    /**
     * Android 14 and later need an explicit export flag for receivers registered at runtime, and
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ASP_CONNECTION_STATUS_UPDATED");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            getActivity().registerReceiver(connectionReceiver, intentFilter, getContext().RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(connectionReceiver, intentFilter);
        }
    }

    private void unregisterConnectionReceiver() {
        getActivity().unregisterReceiver(connectionReceiver);
    }

    /**
     * Preferences are reset first so that getRegion returns the post-reset region used to pick the
     * default makeup EQ. If no preset factory is installed, the EQ is left unchanged and an error
     * is logged. The diagnostics switch, the client state and the parent are refreshed only after
     * that.
     */
    private void resetAllSettings() {
        PrefManager prefManager = PrefManager.getInstance();
        prefManager.reset();

        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        client.onReset();
        
        String countryPresetId = prefManager.getRegion();
        EqualizerPreset equalizerPreset;

        if (EqualizerPreset.presetFactory != null) {
            equalizerPreset = EqualizerPreset.presetFactory.create(countryPresetId);
            Logger2.i(logTag, "[region] MakeupEQ Reset to : " + equalizerPreset.toString());
            client.setMakeupEq(equalizerPreset);
        } else {
            Logger2.e(logTag, "[region] DefaultMakeupEQBuilder doesn't exist!");
        }

        refreshSendDiagLogSwitch();
        client.refreshState();
        if (this.listener != null) {
            this.listener.onSettingsReset();
        }
    }
    /**
     * Shows the selected entry's label as the summary, or an empty string when the stored value
     * matches no entry.
     */
    private void updateListSummary(String key) {
        Preference preference = findPreference(key);
        if (preference == null || !(preference instanceof ListPreference)) {
            return;
        }

        ListPreference listPreference = (ListPreference) preference;
        CharSequence entry = listPreference.getEntry();
        listPreference.setSummary(entry != null ? entry : "");
    }

    /**
     * When activated with a sound processor, the summary reads like "Model\nv1.0.3", with missing
     * parts left blank. When activated with no processor, the old summary is kept. In every other
     * state the not-connected text is shown.
     */
    private void updateConnectionSummary() {
        Preference preference = findPreference(keyConnection);
        if(preference == null) {
            return;
        }
        SoundTuneClient client = SoundTuneServiceClient.getInstance();
        ActivationState activationState = client.getConnectionStatus();

        if(activationState == ActivationState.ACTIVATED) {
            SoundProcessor equalizerClient = client.getSoundProcessor();
            if(equalizerClient != null) {
                String modelName = equalizerClient.getModelName();
                String version = equalizerClient.getFirmwareVersion();
                preference.setSummary(String.format(Locale.ENGLISH, "%s\nv%s", modelName != null ? modelName : "", version != null ? version : ""));
            }
        } else {
            preference.setSummary(getString(R.string.settings_processor_not_connected));
        }

    }
    /**
     * Opens the page in a custom tab through CustomTabLauncher instead of inside this fragment.
     */
    private void openUrl(Uri uri) {
        CustomTabLauncher.launchUrl(getContext(), uri);
    }
}
