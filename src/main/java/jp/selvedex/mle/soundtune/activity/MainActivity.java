/*
 * Hosts the three tabs and the player panel, and answers the many fragment listener interfaces
 * mostly by delegating to the service session (current car, bank, effects, EQ). Switching tabs
 * saves the outgoing fragment's state into one of three fields and hands it to a fresh fragment of
 * the incoming tab. On launch it may send the user to the permission screen, or keep a splash over
 * the content until the splash reports it has finished, which starts the session. The audio tab's
 * pages are told to reread the bank when a bank broadcast or an editor change arrives. The same EQ
 * callbacks serve the makeup list in the library tab and the foundation list in the audio tab.
 */
package jp.selvedex.mle.soundtune.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.app.App;
import jp.selvedex.mle.soundtune.format.SharingMode;
import jp.selvedex.mle.soundtune.format.SttdFileManager;
import jp.selvedex.mle.soundtune.fragment.AppDialogs;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsEqFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsFragment_;
import jp.selvedex.mle.soundtune.fragment.AudioSettingsMenuFragment;
import jp.selvedex.mle.soundtune.fragment.BoostFragment;
import jp.selvedex.mle.soundtune.fragment.IndexCallback;
import jp.selvedex.mle.soundtune.fragment.LibraryBrowserHost;
import jp.selvedex.mle.soundtune.fragment.LibraryFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryMenuFragment;
import jp.selvedex.mle.soundtune.fragment.LibraryTabFragment;
import jp.selvedex.mle.soundtune.fragment.MiniPlayerFragment;
import jp.selvedex.mle.soundtune.fragment.MiniPlayerFragment_;
import jp.selvedex.mle.soundtune.fragment.PasswordDialogFragment;
import jp.selvedex.mle.soundtune.fragment.ProcessorFragment;
import jp.selvedex.mle.soundtune.fragment.ProcessorFragmentImpl;
import jp.selvedex.mle.soundtune.fragment.ShareDialogFragment;
import jp.selvedex.mle.soundtune.fragment.SoundEffectsFragment;
import jp.selvedex.mle.soundtune.fragment.SourceCalibrationFragment;
import jp.selvedex.mle.soundtune.fragment.SpeakerSettingsFragment;
import jp.selvedex.mle.soundtune.fragment.SplashScreenFragment;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.DeqModelCatalog;
import jp.selvedex.mle.soundtune.model.equalizer.ArtworkInfo;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CarProfile;
import jp.selvedex.mle.soundtune.model.equalizer.DeviceInfoModel;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.usb.USBConnectionReceiver;

/**
 * The main screen: the library, audio settings and route tabs in R.id.content, switched by the
 * bottom navigation (each tab's state is kept while another one shows), and the player in the
 * sliding panel.
 */
@SuppressLint("Registered")
public class MainActivity extends BaseActivity
        implements ProcessorFragment.ProcessorFragmentListener, MiniPlayerFragment.InteractionListener,
        LibraryMenuFragment.InteractionListener, LibraryBrowserHost, AudioSettingsMenuFragment.InteractionListener,
        SoundEffectsFragment.InteractionListener, BoostFragment.InteractionListener,
        PasswordDialogFragment.PasswordListener, AudioSettingsEqFragment.InteractionListener,
        SpeakerSettingsFragment.SpeakerSettingsListener, SourceCalibrationFragment.InteractionListener,
        SplashScreenFragment.ViewUpdateListener, ShareDialogFragment.ShareDialogListener {

    /**
     * Saved state of each tab's last fragment; null until that tab has been left once. Held only
     * in memory, so it is lost when the activity is re-created.
     */
    Fragment.SavedState libraryState;
    Fragment.SavedState audioState;
    Fragment.SavedState routeState;
    /**
     * The two foundation EQ entries, A and B, in the order the user left them; created lazily in
     * getPresets.
     */
    MultiBandEq[] playbackModes;
    boolean fromFcm;

    SlidingUpPanelLayout slidingPanel;
    View contentView;
    BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission screen takes over and this one finishes, but the rest of onCreate still
        // runs for this call.
        if (PermissionActivity.isRequired()) {
            startActivity(PermissionActivity_.intentFor(this).get());
            finish();
        } else if (((App) getApplication()).isSplashPending()) {
            // The splash stands over the whole screen until its countdown ends.
            SplashScreenFragment splash = (SplashScreenFragment) getSupportFragmentManager().findFragmentByTag("splash");
            // After re-creation the manager has restored the splash under its tag, so the existing
            // one is reused and only the listener is attached again.
            if (splash == null) {
                splash = SplashScreenFragment.builder();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, splash, "splash").commit();
            }
            splash.addListener(this);
        }
        // Only a fresh start forwards the launch intent; a re-created activity has already handled
        // that same intent.
        if (savedInstanceState == null) {
            handOnAccessory(getIntent());
        }
    }

    /** The splash has been shown: it goes, and the service may record the processor and offer its guide. */
    @Override
    public void onSplashScreenFinished() {
        Fragment splash = getSupportFragmentManager().findFragmentByTag("splash");
        if (splash != null) {
            getSupportFragmentManager().beginTransaction().remove(splash).commit();
        }
        ((App) getApplication()).setSplashPending(false);
        // The session starts only once the splash has gone.
        aspSession.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the alert check in onResume, see the new
        // intent rather than the launch one.
        setIntent(intent);
        handOnAccessory(intent);
    }

    /** The system attached the processor (the manifest's filter): the app's USB receiver opens the link. */
    private void handOnAccessory(Intent intent) {
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            // A copy of the intent keeps its extras while the action is renamed, and the explicit
            // component delivers it only to the app's USB receiver.
            sendBroadcast(new Intent(intent).setAction("jp.selvedex.mle.soundtune.sys.usb.action.USB_ACCESSORY_ATTACHED")
                    .setComponent(new ComponentName(this, USBConnectionReceiver.class)));
        }
    }

    /** The views are bound: the tabs and the player panel are set up. */
    void registerStateReceiver() {
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        // An empty container means a first start; after re-creation the restored tab fragment
        // stays where it is.
        if (fm.findFragmentById(R.id.content) == null) {
            // The navigation's selected item picks the first tab; any id other than the audio or
            // route item gives the library tab.
            showTab(bottomNavigation.getSelectedItemId());
        }
        if (fm.findFragmentById(R.id.playerPanel) == null) {
            // The player panel gets its fragment once; after re-creation the restored one is kept.
            fm.beginTransaction().replace(R.id.playerPanel, new MiniPlayerFragment_()).commit();
        }
        // The panel's slide and state turn the player between the mini and the full player.
        addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Fragment player = getSupportFragmentManager().findFragmentById(R.id.playerPanel);
                if (player instanceof MiniPlayerFragment) {
                    ((MiniPlayerFragment) player).onPanelSlide(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                Fragment player = getSupportFragmentManager().findFragmentById(R.id.playerPanel);
                if (player instanceof MiniPlayerFragment) {
                    ((MiniPlayerFragment) player).onPanelStateChanged(newState);
                }
            }
        });
    }

    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content);
        if (current != null) {
            // The outgoing fragment's state is saved before it is replaced; any fragment that is
            // neither the library nor the route tab is filed as the audio tab.
            Fragment.SavedState state = fm.saveFragmentInstanceState(current);
            if (current instanceof LibraryFragment) {
                libraryState = state;
            } else if (current instanceof ProcessorFragment) {
                routeState = state;
            } else {
                audioState = state;
            }
        }
        Fragment next;
        Fragment.SavedState state;
        if (itemId == R.id.navigation_audio_settings) {
            next = new AudioSettingsFragment_();
            state = audioState;
        } else if (itemId == R.id.navigation_route) {
            next = ProcessorFragmentImpl.builder().build();
            state = routeState;
        } else {
            next = new LibraryTabFragment();
            state = libraryState;
        }
        // A null state gives a fresh tab; the state has to be set before the fragment is added,
        // which is why it comes before the transaction.
        next.setInitialSavedState(state);
        fm.beginTransaction().replace(R.id.content, next).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
        // Back is handled in order: an expanded player collapses first, then the current tab may
        // consume it (library history, route stack, the audio tab's child stack), and only when
        // none of them does is it passed to the activity.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setPanelCollapsed(true);
        } else if (!(current instanceof LibraryFragment && ((LibraryFragment) current).handleBack(false))
                && !(current instanceof ProcessorFragment && ((ProcessorFragment) current).popRouteBackStack(false))
                && !(current instanceof AudioSettingsFragment && current.getChildFragmentManager().popBackStackImmediate())) {
            super.onBackPressed();
        }
    }

    //region The player panel

    public boolean isPanelVisible() {
        return slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    public void addPanelSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        // Fragments that add a listener here should remove it through removePanelSlideListener
        // when they go, since the panel keeps it.
        slidingPanel.addPanelSlideListener(listener);
    }

    public void removePanelSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        slidingPanel.removePanelSlideListener(listener);
    }

    public void setPanelCollapsed(boolean collapsed) {
        slidingPanel.setPanelState(collapsed ? SlidingUpPanelLayout.PanelState.COLLAPSED
                : SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /** The panel's state, for the player fragment. */
    @Override
    public SlidingUpPanelLayout.PanelState unregisterStateReceiver() {
        // Lets the player fragment read the panel's state, for example whether it is expanded or
        // hidden.
        return slidingPanel.getPanelState();
    }

    @Override
    public EngineState handleDrivingState() {
        // Read from the session on each call, so it reflects the last driving broadcast the
        // service handled.
        return aspSession.getDrivingState();
    }

    //endregion

    /** A screen may open over the tabs: the route tab goes back to its route page first. */
    @Override
    public boolean tryPopRoute(boolean skipCurrent) {
        // Always returns true, whether or not a route page was actually popped.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
        if (current instanceof ProcessorFragment) {
            ((ProcessorFragment) current).popRouteBackStack(skipCurrent);
        }
        return true;
    }

    //region The tabs' hosts

    /** The tab fragments navigate themselves; the host has nothing to add. */
    @Override
    public void onItemClick(int position, long itemId, String id, @Nullable View[] sharedElements) {
    }

    @Override
    public void onNavigationRequested() {
        // The fragment's request goes through the same back order as the hardware key.
        onBackPressed();
    }

    @Override
    public SourceType getLibraryState() {
        // The library tab reads the processor's source mode from the session, which may be null.
        return aspSession.getSourceMode();
    }

    @Override
    public void renameBank(String name) {
        // The bank is renamed and written back so that the session keeps the change; with no
        // current bank nothing happens.
        Bank bank = aspSession.getCurrentBank();
        if (bank != null) {
            bank.setTitle(name);
            aspSession.setCurrentBank(bank);
        }
    }

    @Override
    public void notifyChanged() {
        // The menus are rebuilt from the new state.
        invalidateOptionsMenu();
    }

    @Override
    public Bank createBank(boolean refreshSpeakerSettings) {
        // With true the session refreshes the bank before it is returned.
        if (refreshSpeakerSettings) {
            aspSession.refreshCurrentBank();
        }
        return aspSession.getCurrentBank();
    }

    @Override
    public boolean isItemAvailable(DeqModelCatalog.DeqModel model) {
        // Whether a model is offered is decided by the session, not by this screen.
        return aspSession.isModelSupported(model);
    }

    /** No editor is open over the tabs. */
    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public Bank getBank() {
        return aspSession.getCurrentBank();
    }

    @Override
    public CarProfile.SteeringSide getDisplayMode() {
        CarProfile car = aspSession.getCurrentCar();
        // With no current car the side is UNKNOWN.
        return car == null ? CarProfile.SteeringSide.UNKNOWN : car.getHandle();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isSynced() {
        Bank bank = aspSession.getCurrentBank();
        return bank != null && bank.isSynced();
    }

    @Override
    public boolean isAspConnected() {
        // Only ACTIVATED counts as connected; every other activation state is reported as not
        // connected.
        return aspSession.getConnectionStatus() == ActivationState.ACTIVATED;
    }

    /** Sends the current bank to the processor (the service's sync: its user configuration is written). */
    @Override
    public void startSync() {
        Bank bank = aspSession.getCurrentBank();
        // The sync only runs when there is a current bank, and the selection uses the current
        // car's index.
        if (bank != null) {
            aspSession.selectBank(aspSession.getCurrentCarIndex());
        }
    }

    @Override
    public LiveSimulation getCurrentEffect() {
        // Both the getter and the setter go straight to the session, so the effects page always
        // shows the session's value.
        return aspSession.getLiveSimulation();
    }

    @Override
    public void setEffectSetting(LiveSimulation settingInfo) {
        aspSession.setLiveSimulation(settingInfo);
    }

    /** The effects page's list: OFF and each sound field, with its title and a placeholder artwork. */
    @Override
    public LiveSimulation[] getEffectSettings() {
        String[] titles = getResources().getStringArray(R.array.live_simulation_presets);
        LiveSimulation[] fields = new LiveSimulation[titles.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new LiveSimulation();
            // Titles and modes are paired with an offset of one: title 0 gets the mode at ordinal
            // 1, title 1 the mode at ordinal 2. The mode enum therefore needs more values than
            // there are titles, or values()[i + 1] throws.
            fields[i].setMode(LiveSimulation.SoundFieldMode.values()[i + 1]);
            fields[i].setTitle(titles[i]);
            // Each entry gets its own mutable list holding one placeholder.
            fields[i].setArtworkInfo(new ArrayList<>(Collections.singletonList(
                    new ArtworkInfo(R.drawable.sound_field_placeholder))));
        }
        return fields;
    }

    @Override
    public boolean isEffectEnabled() {
        // The effect switch and the boost level are read from and written to the session, with
        // nothing cached here.
        return aspSession.isSoundEffectEnabled();
    }

    @Override
    public void setEffectEnabled(boolean enable) {
        aspSession.setSoundEffectEnabled(enable);
    }

    @Override
    public void setBoostMode(BeatBlasterLevel mode) {
        aspSession.setSuperTodorokiSound(mode);
    }

    @Override
    public BeatBlasterLevel getBoostMode() {
        return aspSession.getSuperTodorokiSound();
    }

    /** Locks the current bank with the password, and sends it to the processor. */
    @Override
    public boolean setPassword(String password) {
        Bank bank = aspSession.getCurrentBank();
        // With no current bank, or a lock that is refused, the method returns false and sends
        // nothing.
        if (bank == null || !bank.lock(password)) {
            return false;
        }
        // The bank is written back before the sync, so the sync sends the locked bank.
        aspSession.setCurrentBank(bank);
        startSync();
        return true;
    }

    /** Unlocks the current bank if the password is its own, and sends it to the processor. */
    @Override
    public boolean verifyPassword(String password) {
        Bank bank = aspSession.getCurrentBank();
        // A wrong password or a missing bank returns false and leaves the processor untouched.
        if (bank == null || !bank.unlock(password)) {
            return false;
        }
        aspSession.setCurrentBank(bank);
        startSync();
        return true;
    }

    //endregion

    //region The foundation EQ and the speaker summary of the audio tab

    /** The processor's bank changed: the tab's pages (the menu's header, the EQ pages) show it. */
    @Override
    protected void onBroadcastReceived(String action, int attribute) {
        if ("ACTION_ASP_AUDIO_SETTINGS_BANK_UPDATED".equals(action)) {
            // Only bank updates refresh the audio tab; every other state broadcast is ignored
            // here.
            notifyAudioTab();
        }
    }

    /** The pages of the audio tab read the current bank again (0x100: with the header). */
    private void notifyAudioTab() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content);
        if (current instanceof AudioSettingsFragment) {
            // Only the audio tab's child pages are reached; while another tab is shown nothing
            // happens.
            for (Fragment page : current.getChildFragmentManager().getFragments()) {
                if (page instanceof IndexCallback) {
                    ((IndexCallback) page).onIndexChanged(0x100);
                }
            }
        }
    }

    /** The makeup EQ page opens in the library tab, the foundation EQ in the audio tab. */
    private boolean isMakeupEqShown() {
        // The fragment type in the content container decides which list the EQ callbacks serve.
        return getSupportFragmentManager().findFragmentById(R.id.content) instanceof LibraryFragment;
    }

    /** The makeup EQ list: the region's presets in the order kept, the custom ones with the user's curve. */
    private MultiBandEq[] getMakeupEqs() {
        EqualizerPreset.EqPresetItem[] order = PrefManager.getInstance().getEqOrder();
        EqualizerPreset custom = PrefManager.getInstance().getCustomMakeupEq();
        String[] names = getResources().getStringArray(R.array.eq_preset_names);
        MultiBandEq[] eqs = new MultiBandEq[order.length];
        for (int i = 0; i < order.length; i++) {
            EqualizerPreset eq = new EqualizerPreset();
            // Custom entries take the user's curves and the bank named by the order item.
            if (order[i].getPresetType() == EqualizerPreset.EqPresetType.CUSTOM) {
                eq.setBankMap(custom.getBankMap());
                eq.setBandType(custom.getBandType()).setBank(order[i].getBank());
            }
            eq.setBandType(order[i].getPresetType());
            // The type's code indexes the names array, so every type code must be a valid index
            // into R.array.eq_preset_names.
            eq.setName(names[order[i].getPresetType().getCode()]);
            eqs[i] = eq;
        }
        return eqs;
    }

    /**
     * The EQ list: on the makeup EQ page the makeup presets; else the current bank's foundation EQ
     * once per EQ bank (A and B), in the order the list was last left in; the entries share the
     * EQ's curves.
     */
    @Override
    public MultiBandEq[] getPresets() {
        if (isMakeupEqShown()) {
            return getMakeupEqs();
        }
        Bank bank = aspSession.getCurrentBank();
        // With no bank a fresh foundation EQ stands in, so the list still has its two entries.
        FoundationPreset eq = bank == null ? new FoundationPreset() : bank.getFoundationEq();
        if (playbackModes == null) {
            // Created once and reused; savePresets may replace it with a reordered array.
            playbackModes = new MultiBandEq[]{new FoundationPreset().setBank(MultiBandEq.EqBank.A),
                    new FoundationPreset().setBank(MultiBandEq.EqBank.B)};
        }
        for (MultiBandEq preset : playbackModes) {
            // Each call copies the bank's band type, lock and curves onto both entries, so they
            // follow the current bank while each keeps its own EQ bank and position.
            preset.setBandType(eq.getBandType()).setLocked(eq.isLocked());
            preset.setBankMap(eq.getBankMap());
        }
        return playbackModes;
    }

    /** The entry of the player's makeup EQ, or of the EQ bank that the foundation EQ uses. */
    @Override
    public int getSelectedIndex() {
        if (isMakeupEqShown()) {
            EqualizerPreset current = aspSession.getMakeupEq();
            MultiBandEq[] eqs = getMakeupEqs();
            for (int i = 0; i < eqs.length; i++) {
                // Entries are matched by type and bank; when nothing matches, the first entry is
                // selected.
                if (((EqualizerPreset) eqs[i]).getPresetType2() == current.getPresetType2()
                        && eqs[i].getBank() == current.getBank()) {
                    return i;
                }
            }
            return 0;
        }
        Bank bank = aspSession.getCurrentBank();
        // With no bank this counts as EQ bank A. If the list has been reordered to B, A and the
        // bank uses A, the result is 1.
        MultiBandEq.EqBank current = bank == null ? MultiBandEq.EqBank.A : bank.getFoundationEq().getBank();
        MultiBandEq[] presets = getPresets();
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].getBank() == current) {
                return i;
            }
        }
        return 0;
    }

    /** The processor's current bank, which the editors open on. */
    @Override
    public int getBankIndex() {
        // The editors open on the index of the session's current car.
        return aspSession.getCurrentCarIndex();
    }

    /**
     * An entry was picked: a makeup EQ goes to the player; the foundation EQ switches to its EQ
     * bank and goes to the processor.
     */
    @Override
    public void onIndexChanged(int presetIndex) {
        if (isMakeupEqShown()) {
            // There is no range check here, so the index must lie within the makeup list.
            aspSession.setMakeupEq((EqualizerPreset) getMakeupEqs()[presetIndex]);
            return;
        }
        Bank bank = aspSession.getCurrentBank();
        MultiBandEq[] presets = getPresets();
        // An index outside the list, or a missing bank, is ignored.
        if (bank == null || presetIndex < 0 || presetIndex >= presets.length) {
            return;
        }
        FoundationPreset eq = bank.getFoundationEq();
        // Only the EQ bank changes; the bank's own foundation EQ object is edited and then sent to
        // the processor.
        eq.setBank(presets[presetIndex].getBank());
        aspSession.setFoundationPreset(eq);
    }

    /** The list was reordered: the makeup EQ's order is kept in the preferences. */
    @Override
    public void savePresets(MultiBandEq[] eqs) {
        if (!isMakeupEqShown()) {
            // On the foundation list only the in-memory order changes; nothing is saved to the
            // preferences.
            playbackModes = eqs;
            return;
        }
        EqualizerPreset.EqPresetItem[] order = new EqualizerPreset.EqPresetItem[eqs.length];
        for (int i = 0; i < eqs.length; i++) {
            // Only the type and the bank go into the saved order, and getMakeupEqs reads them back
            // from the preferences.
            order[i] = new EqualizerPreset.EqPresetItem(((EqualizerPreset) eqs[i]).getPresetType2(), eqs[i].getBank());
        }
        PrefManager.getInstance().setEqOrder(order);
    }

    /** The editors work on the session's bank; the host holds no lock of its own. */
    @Override
    public void releaseEditLock() {
    }

    /** Every page of the audio tab gets the processor's bank updates; an EQ page asks for nothing more. */
    @Override
    public void setListening(boolean listen) {
    }

    /** The speaker editor reads the bank from the session; the host has nothing to prepare. */
    @Override
    public void prepareSpeakerSettings() {
    }

    /** While driving only the subwoofer's level is shown. */
    @Override
    public boolean isSimpleMode() {
        // Any engine state other than RUNNING gives the full mode.
        return aspSession.getDrivingState() == EngineState.RUNNING;
    }

    /** The processor switched banks while an editor was open: the tab shows the bank now current. */
    @Override
    public void onBankSwitched(int index, boolean force) {
        // The index and the force flag are not used; the pages reread the session's current bank.
        notifyAudioTab();
    }

    @Override
    public void onSettingsChanged(boolean changed) {
        if (changed) {
            // A report that nothing changed refreshes nothing.
            notifyAudioTab();
        }
    }

    /** The bank no longer fits the processor's speaker mode: the user is told so. */
    @Override
    public void onSpeakerUnmatch() {
        // The alert is shown and the pages are still refreshed to the current bank.
        AppDialogs.SyncStatusAlerts.showUnmatchedError(this, 0);
        notifyAudioTab();
    }

    //endregion

    //region The share sheet of the audio tab

    /** The settings to share: the app's and this phone's, and every car with its banks. */
    private DeviceInfoModel getSharedSettings() {
        DeviceInfoModel model = DeviceInfoModel.createDefault();
        // The preferences fill the model first, then the session.
        PrefManager.getInstance().populateModel(model);
        aspSession.populateModel(model);
        return model;
    }

    /** Written to a .sttd file that the share chooser hands on, in the form the import reads. */
    @Override
    public void onShare() {
        // A new manager is made for each call; it writes the file and hands it to the share
        // chooser.
        new SttdFileManager().exportByShare(this, SharingMode.MULTI_SHARING, getSharedSettings());
    }

    @Override
    public void onClip() {
        // The same content as onShare, put on the clipboard instead.
        new SttdFileManager().exportToClipboard(this, SharingMode.MULTI_SHARING, getSharedSettings());
    }

    //endregion
}
