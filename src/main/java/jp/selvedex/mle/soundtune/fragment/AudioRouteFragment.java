/*
 * Shows and drives the audio-route screen: it reads connection state, USB mode, source mode,
 * source levels, master volume and mute from a shared service client, and writes user changes back
 * to it. Broadcasts registered in onResume lead into refreshStatus, refreshLevel, the
 * master-volume handlers or updateDrivingState. refreshStatus picks the busy, stand-alone,
 * deactivated or normal layer, then repaints the route image, mode text, level seek bar and master
 * controls. The nested SourceMode enum keeps static state, the origin and the mode list for the
 * current USB mode, which its title, route type and index lookups all read. While the driving
 * state is RUNNING, checkNotBusy blocks most user actions and shows an auto-dismiss alert.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.audio.AudioRouteManager;
import jp.selvedex.mle.soundtune.convert.ToastUtils;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.service.SoundTuneClient;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;
import jp.selvedex.mle.soundtune.widget.SlaSeekBar;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

/**
 * Retained across recreation by its constructor; the host activity must implement
 * LibraryBrowserListener and the parent fragment ChildInteractionListener, or onAttach throws.
 */
@EFragment(R.layout.fragment_route)
public class AudioRouteFragment extends Fragment {
    private static final String LOG_TAG = "SoundTune[" + AudioRouteFragment.class.getSimpleName() + "]";

    private static final String MENU_DIALOG_TAG = RouteMenuDialogFragment.class.getName();
    /**
     * Both message-dialog tags resolve to the same class name, so a lookup under either tag finds
     * whichever message dialog is showing.
     */
    private static final String USB_MODE_DIALOG_TAG = AppDialogs.MessageDialogFragment.class.getName();
    private static final String LIMIT_DIALOG_TAG = AppDialogs.MessageDialogFragment.class.getName();

    /**
     * Each constant maps a UI mode to a title, an optional alternate title (0 means none), an
     * animated route icon, an optional guide icon (0 means none) and one or two SourceType values;
     * the second type and the alternate title are used when the shared origin is Other.
     */
    enum SourceMode {
        CarSource(R.string.source_car_in_out, 0,
                R.drawable.audio_route_anim_car_src_mode,
                R.drawable.audioroute_sla_point_hud_other_mode,
                SourceType.CAR_SOURCE),
        Through(R.string.source_through, 0,
                R.drawable.audio_route_anim_through_mode, 0,
                SourceType.THROUGH),
        SmartphoneSource(R.string.source_app, R.string.source_app_other,
                R.drawable.audio_route_anim_smartphone_src_mode,
                R.drawable.audioroute_sla_point_hud_other_mode,
                SourceType.SP_GENUINE_SOURCE, SourceType.SP_OTHER_SOURCE),
        MixSource(R.string.source_mix, R.string.source_mix_other,
                R.drawable.audio_route_anim_mix_mode,
                R.drawable.audioroute_sla_point_hud_mix_mode,
                SourceType.MIX_GENUINE_SOURCE, SourceType.MIX_OTHER_SOURCE);

        /**
         * Shared by all constants: applyRouteType sets it, and getTitle and getRouteType read it,
         * so one applyRouteType call changes what every mode reports.
         */
        private static SourceOrigin origin = SourceOrigin.Genuine;
        /**
         * Last USB mode passed to updateForUsbMode; a call with the same mode returns early, so
         * the list is rebuilt only when the mode changes.
         */
        private static ConnectionType currentUsbMode = ConnectionType.UNKNOWN;

        /**
         * Ordered list of modes offered to the user; positions in it drive the prev/next buttons
         * and the popup order, and it holds all four constants until an AOA mode removes
         * CarSource.
         */
        private static SourceMode[] allModes = SourceMode.values();

        private final int titleRes;
        private final int otherTitleRes;
        private final int iconRes;
        private final int slaIconRes;

        /**
         * Backed by the varargs array; index 0 is the Genuine type and index 1, when present, the
         * Other type.
         */
        private final List<SourceType> routeTypes;

        SourceMode(int titleRes, int otherTitleRes, int iconRes, int slaIconRes, SourceType ...routeTypes) {
            this.titleRes = titleRes;
            this.otherTitleRes = otherTitleRes;
            this.iconRes = iconRes;
            this.slaIconRes = slaIconRes;
            this.routeTypes = Arrays.asList(routeTypes);
        }

        public static SourceMode[] getAll() {
            return allModes;
        }

        /**
         * Example: SmartphoneSource with origin Other returns source_app_other, while CarSource
         * and Through have 0 as their alternate and keep their main title whatever the origin.
         */
        public int getTitle() {
            int ret = titleRes;
            if ((origin == SourceOrigin.Other) && (otherTitleRes != 0)) {
                ret = otherTitleRes;
            }
            return ret;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getSlaIconRes() {
            return slaIconRes;
        }

        /**
         * CarSource and Through list one type each, so origin does not affect them.
         */
        public SourceType getRouteType() {
            SourceType ret = routeTypes.get(0);
            if ((origin == SourceOrigin.Other) && (routeTypes.size() > 1)) {
                ret = routeTypes.get(1);
            }
            return ret;
        }

        /**
         * Position within allModes, not the enum ordinal; once AOA removes CarSource, Through is
         * at 0, and a mode missing from the list, such as CarSource then, also yields 0.
         */
        public int getIndex() {
            int ret = 0;

            for (int i = 0; i < allModes.length; i++) {
                if (allModes[i].equals(this)) {
                    ret = i;
                    break;
                }
            }

            return ret;
        }

        /**
         * Only the four smartphone and mix types set origin directly; any other type, such as
         * CAR_SOURCE or THROUGH, takes origin from the service's mute flag, Other when muted and
         * Genuine otherwise.
         */
        public static void applyRouteType(SourceType type) {
            switch (type) {
                case SP_GENUINE_SOURCE:
                case MIX_GENUINE_SOURCE:
                    origin = SourceOrigin.Genuine;
                    break;

                case SP_OTHER_SOURCE:
                case MIX_OTHER_SOURCE:
                    origin = SourceOrigin.Other;
                    break;

                default:
                    origin = SoundTuneServiceClient.getInstance().isMuted() ?
                            SourceOrigin.Other : SourceOrigin.Genuine;
                    Logger2.debug(LOG_TAG, "_appSourceMode = " + origin.toString());
                    break;
            }
        }

        /**
         * Reverse lookup for popup item IDs, which showPopupMenu sets to each mode's hashCode;
         * returns null when no constant matches, and the menu click listener then reports the
         * click as unhandled.
         */
        public static SourceMode findByHashCode(int hashCode) {
            for (SourceMode value : SourceMode.values()) {
                if (value.hashCode() == hashCode) {
                    return value;
                }
            }
            return null;
        }

        /**
         * A type that no mode lists, such as UNKNOWN or STAND_ALONE, falls back to MixSource; the
         * search runs over values(), not allModes, so it can return CarSource even when CarSource
         * is not offered.
         */
        public static SourceMode fromRouteType(SourceType type) {
            SourceMode ret = SourceMode.MixSource;
            for (SourceMode value : SourceMode.values()) {
                if (value.routeTypes.contains(type)) {
                    ret = value;
                    break;
                }
            }
            return ret;
        }

        /**
         * Rebuilds allModes from every constant and drops CarSource when the link is AOA. Example:
         * AOA leaves Through, SmartphoneSource and MixSource at indices 0 to 2, and any other mode
         * restores all four.
         */
        public static void updateForUsbMode(ConnectionType type) {
            if (currentUsbMode == type) {
                return;
            }

            List<SourceMode> list = new ArrayList<>(Arrays.asList(SourceMode.values()));

            if (type == ConnectionType.AOA) {
                list.remove(CarSource);
            }

            allModes = list.toArray(new SourceMode[0]);

            currentUsbMode = type;
        }
    }

    /**
     * Selects the Genuine or Other variant of the smartphone and mix modes.
     */
    enum SourceOrigin {
        Genuine,
        Other
    }

    /* =====================================================================================
     * インタフェース
     */

    /**
     * 親フラグメントが実装するリスナのインタフェース定義
     */
    public interface ChildInteractionListener {
        /**
         * Called from onActivityResult when the tuning item of the route menu is chosen.
         */
        void onTuningRequested();

        /**
         * Called when either reset text is clicked.
         */
        void onPrimaryAction();
    }

    /**
     * Retaining the instance keeps fields such as sourceMode and routeSettings when the activity
     * is recreated; slaChecked is also saved as instance state.
     */
    public AudioRouteFragment() {
        this.setRetainInstance(true);
    }

    // エンジンからルート設定を更新された場合の通知
    private void refreshLevel() {
        // Re-reads the whole adjuster from the service and moves the seek bar to the stored level
        // for the current sourceType; skipped until refreshStatus or switchSourceMode has set
        // sourceType, because getLevelForRoute switches on it.
        if (sourceType != null) {
            routeSettings = getRouteSettings();
            slaSeek.setValue(getLevelForRoute());
            updateControls();
        }
    }

    private void updateDrivingState() {
        // Passing false only queries the state, with no alert.
        boolean drivingEnabled = checkNotBusy(false);

        modeText.setActivated(drivingEnabled);
        modePrevButton.setActivated(drivingEnabled);
        modeNextButton.setActivated(drivingEnabled);
        menuButton.setActivated(drivingEnabled);
        updateControls();

        if (drivingEnabled) {
            // When not RUNNING, a checked change switches panels; if RUNNING again by then, the
            // listener shows the alert and leaves slaChecked as it was.
            slaToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkNotBusy(true)) {
                        slaChecked = isChecked;
                        // Uses slaChecked the same way onViewsReady and setAllPanelsVisible do,
                        // animated here because the user caused it.
                        animatePanel(!isChecked, true);
                    }
                }
            });
            slaToggle.setOnClickListener(null);
        }
        else {
            // While RUNNING the checked-change listener is removed and a click only shows the
            // alert; any open popup or dialogs are closed too.
            slaToggle.setOnCheckedChangeListener(null);
            slaToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNotBusy(true);
                }
            });
            dismissPopup();
            dismissDialogs();
        }

        // Runs after the listener swap, so restoring slaChecked while RUNNING does not touch the
        // panels; when not RUNNING it fires the listener only if the checked state really changes.
        slaToggle.setChecked(slaChecked);
    }

    private void dismissPopup() {
        // popupMenu is reset to null by the menu's own click and dismiss listeners, so a non-null
        // value here is a menu still showing.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    private void dismissDialogs() {
        // Dialogs are shown through the parent fragment manager, so they are looked up there; the
        // type checks skip any other fragment that shares a tag.
        FragmentManager fm = getParentFragmentManager();
        Fragment dialog = fm.findFragmentByTag(MENU_DIALOG_TAG);
        if (dialog instanceof RouteMenuDialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }

        // Because the USB and limit tags are equal, this lookup also finds and dismisses the
        // master-limit dialog.
        dialog = fm.findFragmentByTag(USB_MODE_DIALOG_TAG);
        if (dialog instanceof AppDialogs.MessageDialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    private ActivationState getConnectionState() {
        // These wrappers read the service client set in onAttach, so they may only run after
        // attach.
        return audioRouteService.getConnectionStatus();
    }

    private ConnectionType getUsbMode() {
        return audioRouteService.getConnectionMode();
    }

    private boolean isVolumeLimitEnabled() {
        return audioRouteService.isMasterVolumeLimitEnabled();
    }

    private void updateModeText() {
        // While the service reports playing, the title and both arrows are disabled.
        boolean busy = isTransitioning();
        int modeIndex = sourceMode.getIndex();
        modeText.setText(sourceMode.getTitle());
        modeText.setEnabled(!busy);
        // Prev needs an index above 0 and next an index below the last of the current list.
        // Example: three modes and index 2 disable next.
        modePrevButton.setEnabled(!busy && (modeIndex > 0));
        modeNextButton.setEnabled(!busy && (modeIndex < SourceMode.getAll().length - 1));
    }

    private void refreshRouteView() {
        AudioRouteManager manager = AudioRouteManager.getInstance();
        boolean hasAudioDevice = manager.isAspRouteSelected();
        // The warning shows only when the stand-alone layer is hidden and no ASP route is
        // selected; isRouteValid reads that visibility back, so it must be set before the updates
        // below.
        boolean showWrongRouteButton = !isStandAloneShown() && !hasAudioDevice;

        wrongRouteText.setVisibility(showWrongRouteButton ? View.VISIBLE : View.INVISIBLE);
        wrongRouteButton.setVisibility(showWrongRouteButton ? View.VISIBLE : View.INVISIBLE);

        // Reset to the disconnected title; updateSourceView overwrites it with the route title
        // whenever the stand-alone layer is hidden.
        routeTitle.setText(R.string.disconnected_title);

        String deviceName =
                manager.getCurrentRouteName(getContext().getApplicationContext());
        // A null route name falls back to the not-found label on both device buttons.
        if (deviceName != null) {
            standAloneAspButton.setText(deviceName);
            aspButton.setText(deviceName);
        }
        else {
            standAloneAspButton.setText(R.string.audio_device_not_found);
            aspButton.setText(R.string.audio_device_not_found);
        }

        // With the stand-alone layer shown, the route, level and master controls are not
        // refreshed.
        if (!isStandAloneShown()) {
            updateSourceView();
            updateControls();
            updateMasterControls();
        }
    }

    private void updateSourceView() {
        SourceMode mode = sourceMode;

        int iconRes = mode.getIconRes();
        int slaIconRes = mode.getSlaIconRes();

        // The animation is reloaded only when the icon resource differs from lastRouteImageRes;
        // setDeactivatedVisible resets that field to 0 to force a reload.
        if (iconRes != lastRouteImageRes) {
            // The cast requires every mode's icon to be an animation list; its frames are copied
            // into a FadingAnimationDrawable so each old frame fades out drawn over the next.
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(iconRes, null);
            routeImage.setImageDrawable(new FadingAnimationDrawable(anim));

            lastRouteImageRes = iconRes;
        }

        // Through has no guide icon, so the guide image is cleared and updateSlaGuide hides the
        // guide text.
        Drawable guide = (slaIconRes != 0) ? getResources().getDrawable(slaIconRes, null) : null;
        slaImage.setImageDrawable(guide);

        updateSlaGuide(slaIconRes, getResources().getConfiguration().orientation);

        boolean routeValid = isRouteValid();
        // From API S the theme-aware getColor overload is used; older versions use the
        // one-argument form, with the same colour choice either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            routeImage.setColorFilter(routeValid ?
                    getResources().getColor(R.color.colorHudCyan, getContext().getTheme()) :
                    getResources().getColor(R.color.colorEvenDarker, getContext().getTheme()));
        }
        else {
            routeImage.setColorFilter(getResources().getColor(
                    routeValid ? R.color.colorHudCyan : R.color.colorEvenDarker));
        }

        // Car and speaker buttons follow route validity; mute and level controls are set in
        // updateMasterControls and updateControls.
        carButton.setEnabled(routeValid);
        speakerButton.setEnabled(routeValid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            speakerMuteSlash.setTextColor(routeValid ?
                    getResources().getColor(R.color.colorMoreAccent, getContext().getTheme()) :
                    getResources().getColor(R.color.colorEvenDarker, getContext().getTheme()));
        }
        else {
            speakerMuteSlash.setTextColor(getResources().getColor(
                    routeValid ? R.color.colorMoreAccent : R.color.colorEvenDarker));
        }

        routeTitle.setText(R.string.view_title_route);

        // The route animation runs only while the route is valid.
        setAnimating(routeValid);
    }

    // UIの状態を更新する
    private void updateControls() {
        boolean routeValid = isRouteValid();
        // Level controls need a valid route and a mode other than Through.
        boolean modeEnabled = (sourceMode != SourceMode.Through) && routeValid;
        boolean drivingEnabled = checkNotBusy(false);

        int slaValue = slaSeek.getValue();

        slaToggle.setEnabled(routeValid);

        // While RUNNING the seek bar is disabled, but the down and up buttons stay enabled and
        // only lose their activated look; their click handler shows the alert instead.
        slaSeek.setEnabled(modeEnabled && drivingEnabled);

        // Example: at the seek bar minimum the down button is disabled and at the maximum the up
        // button is.
        slaDownButton.setEnabled((slaValue > slaSeek.getMin()) && modeEnabled);
        slaDownButton.setActivated(drivingEnabled);

        slaUpButton.setEnabled((slaValue < slaSeek.getMax()) && modeEnabled);
        slaUpButton.setActivated(drivingEnabled);

        slaToggle.setActivated(drivingEnabled);
    }

    // マスタ音量コントロールの操作可,不可状態を更新する
    private void updateMasterControls() {
        // Both start unset and are filled by onMasterVolumeUpdated and onMasterMuteUpdated; until
        // both have run the method returns without changing anything.
        if ((masterVolume == Integer.MIN_VALUE) || (muteState == null)) {
            // まだ値取得できてないかも
            return;
        }

        boolean routeValid = isRouteValid();
        // The checked state is the mute value shown to the user; checked maps to SOUND_OFF.
        boolean muted = masterMuteButton.isChecked();

        SoundSwitch newState =
                muted ? SoundSwitch.SOUND_OFF : SoundSwitch.SOUND_ON;

        int curValue = masterSeek.getProgress();

        masterMuteButton.setEnabled(routeValid);
        masterDownButton.setEnabled(routeValid && !muted && (curValue > 0));
        masterUpButton.setEnabled(routeValid && !muted && (curValue < masterSeek.getMax()));
        masterSeek.setEnabled(routeValid && !muted);
        masterSeek2.setEnabled(masterSeek.isEnabled());

        speakerMuteSlash.setChecked(muted);

        // Picks the speaker glyph from the last known volume as a fraction of 62, the master seek
        // maximum set in onViewsReady. Example: 20 gives about 0.32 and the first glyph, 31 gives
        // 0.5 and the second, 41 or more gives at least 0.66 and the third.
        double volumeValue = masterVolume / 62.f;
        if (volumeValue < 0.33) {
            ((SymbolButton) speakerButton).setText("\uE964");
        }
        else if (volumeValue < 0.66) {
            ((SymbolButton) speakerButton).setText("\uE966");
        }
        else {
            ((SymbolButton) speakerButton).setText("\uE967");
        }

        // masterSeek holds user changes; a differing value is recorded and sent, so after a
        // service update, when the two already match, nothing is sent back.
        if (curValue != masterVolume) {
            masterVolume = curValue;
            setMasterVolume(masterVolume);
        }

        // Same write-back rule for mute: only a change against the last service value is sent.
        if (newState != muteState) {
            muteState = newState;
            setMuteState(muteState);
        }
    }

    private boolean isRouteValid() {
        // Route validity is read from the warning button's visibility, which refreshRouteView
        // sets.
        return (wrongRouteButton.getVisibility() != View.VISIBLE);
    }

    private boolean isStandAloneShown() {
        return standAloneLayer.getVisibility() == View.VISIBLE;
    }

    // 現在のルートのラインレベル値を取得する
    private int getLevelForRoute() {
        int level = 0;

        // sourceType and routeSettings must be non-null, since a switch on a null enum throws;
        // both mix variants share one stored level, and any other type, including THROUGH, yields
        // 0.
        switch (sourceType) {
            case CAR_SOURCE:
                level = routeSettings.getCarSourceLevel();
                break;

            case SP_GENUINE_SOURCE:
                level = routeSettings.getSpGenuineSourceLevel();
                break;

            case SP_OTHER_SOURCE:
                level = routeSettings.getSpOtherSourceLevel();
                break;

            case MIX_GENUINE_SOURCE:
            case MIX_OTHER_SOURCE:
                level = routeSettings.getMixSourceLevel();
                break;

            default: // 未設定
                break;
        }

        return level;
    }

    // エンジンでの状態変化を監視するためにBroadcastReceiverを登録する
    private void registerStateReceiver() {
        // Actions are plain strings with no package prefix, and every one of them is handled in
        // stateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ASP_CONNECTION_STATUS_UPDATED");
        filter.addAction("ACTION_ASP_USB_CONNECTION_MODE_UPDATED");
        filter.addAction("ACTION_ASP_SOURCE_MODE_UPDATED");
        filter.addAction("ACTION_ASP_MASTER_VOLUME_UPDATED");
        filter.addAction("ACTION_ASP_MASTER_MUTE_STATE_UPDATED");
        filter.addAction("ACTION_ASP_SOURCE_LEVEL_ADJUSTER_UPDATED");
        filter.addAction("ACTION_AUDIO_ROUTE_STATE_UPDATED");
        filter.addAction("ACTION_IS_PHONE_CALL_ACTIVE_UPDATED");
        filter.addAction("ACTION_ASP_DRIVING_STATE_UPDATED");

        // From API UPSIDE_DOWN_CAKE the flag form is used with RECEIVER_EXPORTED; the receiver is
        // registered on the activity, so onPause unregisters it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(stateReceiver, filter, getContext().RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(stateReceiver, filter);
        }
    }

    private void unregisterStateReceiver() {
        getActivity().unregisterReceiver(stateReceiver);
    }

    // エンジンから通知された状態に基づいてフラグメント自身の状態を更新する
    private void refreshStatus()
    {
        // Both values are read from the service on every call; nothing here caches them.
        ActivationState connectionState = getConnectionState();
        ConnectionType usbMode = getUsbMode();
        SourceType routeType;

        boolean showBusy = false;
        boolean showDeactivated = false;
        boolean showBadRoute = false;

        // DEACTIVATED shows the stand-alone layer when the USB mode is UNKNOWN, else the
        // deactivated layer; ACTIVATE_IN_PROGRESS shows stand-alone for UNKNOWN, else busy;
        // ACTIVATED shows busy for UNKNOWN, else the normal view, which any other state also gets.
        switch (connectionState) {

            case DEACTIVATED:
                if (usbMode == ConnectionType.UNKNOWN) {
                    showBadRoute = true;
                }
                else {
                    showDeactivated = true;
                }
                break;

            case ACTIVATE_IN_PROGRESS:
                if (usbMode == ConnectionType.UNKNOWN) {
                    showBadRoute = true;
                }
                else {
                    showBusy = true;
                }
                break;

            case ACTIVATED:
                if (usbMode == ConnectionType.UNKNOWN) {
                    showBusy = true;
                }
                break;

            default:
                break;
        }

        // An open popup or dialog is closed on every status change, whatever the outcome.
        dismissPopup();
        dismissDialogs();
        if (showBusy) {
            // When busy, the other layers and the route view keep their previous state.
            setBusyVisible(true);
        }
        else {
            setBusyVisible(false);
            if (showBadRoute) {
                setDeactivatedVisible(false);
                setStandAloneVisible(true);
            }
            else if (showDeactivated) {
                setDeactivatedVisible(true);
                setStandAloneVisible(false);
            }
            else {
                setDeactivatedVisible(false);
                setStandAloneVisible(false);
                routeType = getRouteType();
                // UNKNOWN or STAND_ALONE hide the dimmable views and leave sourceType alone; any
                // other type first refreshes the mode list for the USB mode, so the index and list
                // checks that follow use the right list.
                if ((routeType == SourceType.UNKNOWN) || (routeType == SourceType.STAND_ALONE)) {
                    setAllPanelsVisible(true);
                }
                else {
                    Logger2.debug(LOG_TAG,"_refreshStatus: " + routeType);

                    setAllPanelsVisible(false);
                    SourceMode.updateForUsbMode(usbMode);

                    sourceType = routeType;
                    // applyRouteType must run before fromRouteType and switchSourceMode so
                    // getTitle and getRouteType see the new origin; for any type a mode lists,
                    // switchSourceMode then finds the same type and does not send it back to the
                    // service.
                    SourceMode.applyRouteType(sourceType);
                    sourceMode = SourceMode.fromRouteType(sourceType);
                    switchSourceMode(sourceMode);
                }
            }

            // Reached for the stand-alone, deactivated and normal outcomes, not for busy.
            refreshRouteView();
        }
    }

    private VolumeChangeListener volumeListener =
            new VolumeChangeListener() {
                public void onVolumeChanged(int streamType, int volume) {
                    // Returns while the view is not injected; the modulo keeps the value within 0
                    // to max, e.g. with max 15 a reading of 16 becomes 0.
                    if (standAloneMasterSeek == null) {
                        return;
                    }
                    standAloneMasterSeek.setProgress(volume % (standAloneMasterSeek.getMax() + 1));
                }
            };

    /**
     * Callback through which VolumeObserver hands a stream type and volume back to the fragment.
     */
    public interface VolumeChangeListener {
        public void onVolumeChanged(int type, int volume);
    }

    /**
     * Holds the context and listener weakly, so this static observer does not keep them reachable;
     * after either is collected a change is ignored.
     */
    private static class VolumeObserver extends ContentObserver {
        private WeakReference<Context> contextRef = null;
        private WeakReference<VolumeChangeListener> listenerRef = null;

        public VolumeObserver(Context context, VolumeChangeListener listener, Handler handler) {
            super(handler);
            contextRef = new WeakReference<Context>(context);
            listenerRef = new WeakReference<VolumeChangeListener>(listener);
        }

        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Runs on the handler it was built with, the main looper in onResume, so the listener can
         * touch views; it reads the music volume on every settings change, whether or not that
         * volume moved.
         */
        public void onChange(boolean selfChange) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_MUSIC;
            int volume = audio.getStreamVolume(streamType);

            VolumeChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onVolumeChanged(streamType, volume);
            }
        }
    }

    private BroadcastReceiver stateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action == null) {
                        return;
                    }

                    // Each action leads to one refresh path; an action with no case does nothing.
                    switch (action) {

                        case "ACTION_AUDIO_ROUTE_STATE_UPDATED":
                            AudioRouteManager.RouteEvent routeEvent;
                            // The typed getSerializableExtra overload is used from API TIRAMISU
                            // and a cast before it. Selection changes always repaint, routeChanged
                            // repaints only when the extra says the current route changed, and any
                            // other or missing event does nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                routeEvent = intent.getSerializableExtra("EXTRA_INT_AUDIO_ROUTE_EVENT_TYPE", AudioRouteManager.RouteEvent.class);
                            }
                            else {
                                routeEvent = (AudioRouteManager.RouteEvent) intent.getSerializableExtra("EXTRA_INT_AUDIO_ROUTE_EVENT_TYPE");
                            }
                            if ((routeEvent == AudioRouteManager.RouteEvent.selected) ||
                                    (routeEvent == AudioRouteManager.RouteEvent.unselected)) {
                                refreshRouteView();
                            }
                            else if (routeEvent == AudioRouteManager.RouteEvent.routeChanged) {
                                boolean currentRouteUpdated =
                                        intent.getBooleanExtra("EXTRA_BOOLEAN_AUDIO_ROUTE_CURRENT_ROUTE_UPDATED", false);
                                if (currentRouteUpdated) {
                                    refreshRouteView();
                                }
                            }

                            break;

                        case "ACTION_ASP_CONNECTION_STATUS_UPDATED":
                            // Connection, USB mode and source mode changes all rebuild the layer
                            // state the same way; logState reads the service values again just to
                            // print them.
                            logState(action);
                            refreshStatus();
                            break;

                        case "ACTION_ASP_USB_CONNECTION_MODE_UPDATED":
                            logState(action);
                            refreshStatus();
                            break;

                        case "ACTION_ASP_SOURCE_MODE_UPDATED":
                            logState(action);
                            refreshStatus();
                            break;

                        case "ACTION_ASP_MASTER_VOLUME_UPDATED":
                            onMasterVolumeUpdated();
                            break;

                        case "ACTION_ASP_MASTER_MUTE_STATE_UPDATED":
                            onMasterMuteUpdated();
                            break;

                        case "ACTION_ASP_SOURCE_LEVEL_ADJUSTER_UPDATED":
                            refreshLevel();
                            break;
                        // A phone-call change re-runs refreshStatus without logging.
                        case "ACTION_IS_PHONE_CALL_ACTIVE_UPDATED":
                            refreshStatus();
                            break;
                        case "ACTION_ASP_DRIVING_STATE_UPDATED":
                            updateDrivingState();
                            break;
                    }

                }
            };

    /**
     * Saved and restored through the InstanceState annotation; true means the SLA toggle is
     * checked, and it sets which switcher panel onViewsReady and setAllPanelsVisible restore.
     */
    @InstanceState
    protected  boolean slaChecked = false;

    /**
     * Integer.MIN_VALUE and null mark values not yet read from the service; updateMasterControls
     * waits for both.
     */
    private int masterVolume = Integer.MIN_VALUE;
    private SoundSwitch muteState = null;

    LibraryBrowserListener transitionListener;
    ChildInteractionListener childListener;
    /**
     * Engine source type last applied from or sent to the service; null until refreshStatus sees a
     * real route type or the user picks a mode.
     */
    private SourceType sourceType;
    /**
     * Starts as Through, the mode with no level control, until the service reports a route.
     */
    private SourceMode sourceMode = SourceMode.Through;

    private SoundTuneClient audioRouteService;
    /**
     * Local copy of the service's level adjuster; user seek changes alter it and send the whole
     * object back.
     */
    private SourceLevelAdjuster routeSettings;

    @ViewById(R.id.switcher)
    ViewSwitcher panelSwitcher;
    @ViewById(R.id.switcherItem0)
    View upperPanel;
    @ViewById(R.id.switcherItem1)
    View lowerPanel;

    private PopupMenu popupMenu;

    @ViewById(R.id.standAloneLayer)
    View standAloneLayer;
    @ViewById(R.id.standAloneAspButton)
    SymbolButton standAloneAspButton;

    @ViewById(R.id.deactivatedBadLayer)
    View deactivatedBadLayer;

    @ViewById(R.id.busyLayer)
    View busyLayer;
    @ViewById(R.id.busyText)
    TextView busyText;

    @ViewById(R.id.routeTitle)
    TextView routeTitle;

    @ViewById(R.id.body)
    LinearLayout bodyLayout;
    @ViewById(R.id.bodyUpper)
    View upperBodyView;
    @ViewById(R.id.bodyLower)
    View lowerBodyView;

    @ViewById(R.id.menuButton)
    Button menuButton;
    @ViewById(R.id.modeText)
    TextView modeText;
    @ViewById(R.id.modePrevButton)
    Button modePrevButton;
    @ViewById(R.id.modeNextButton)
    Button modeNextButton;

    @ViewById(R.id.wrongRouteText)
    TextView wrongRouteText;
    @ViewById(R.id.wrongRouteButton)
    Button wrongRouteButton;

    @ViewById(R.id.routeImage)
    ImageView routeImage;
    /**
     * Resource of the drawable now in routeImage; 0 makes the next updateSourceView reload it.
     */
    private int lastRouteImageRes = 0;

    @ViewById(R.id.slaImage)
    ImageView slaImage;
    @ViewById(R.id.slaGuideText)
    TextView slaGuideText;

    @ViewById(R.id.aspButton)
    SymbolButton aspButton;

    @ViewById(R.id.carButton)
    View carButton;
    @ViewById(R.id.speakerButton)
    View speakerButton;

    @ViewById(R.id.speakerMuteSlash)
    SymbolButton speakerMuteSlash;

    @ViewById(R.id.slaToggle)
    ToggleButton slaToggle;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.slaSeek)
    SlaSeekBar slaSeek;
    @ViewById(R.id.slaDownButton)
    Button slaDownButton;
    @ViewById(R.id.slaUpButton)
    Button slaUpButton;

    @ViewById(R.id.masterSeek)
    ProgressBar masterSeek;
    @ViewById(R.id.masterSeek2)
    ProgressBar masterSeek2;

    @ViewById(R.id.standAloneMasterSeek)
    SeekBar standAloneMasterSeek;

    @ViewById(R.id.masterMuteButton)
    CompoundButton masterMuteButton;
    @ViewById(R.id.masterDownButton)
    Button masterDownButton;
    @ViewById(R.id.masterUpButton)
    Button masterUpButton;

    @ViewById(R.id.slaPanel)
    View slaPanel;
    @ViewById(R.id.masterPanel)
    View masterPanel;

    /**
     * Filled once in onViewsReady; setAllPanelsVisible(true) makes all of them invisible and false
     * makes them visible.
     */
    private List<View> dimmableViews = new ArrayList<>();

    /**
     * Created in onResume and cleared in onPause, so at most one observer is registered at a time.
     */
    private VolumeObserver volumeObserver = null;

    /* =====================================================================================
     * オーバーライドメソッド
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results come from dialogs shown with setTargetFragment: request 1 is the route menu
        // carrying a menu item ID, 2 the USB mode prompt and 3 the master limit prompt.
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, or a RUNNING driving state, ends handling here with an alert in the
        // latter case.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (!checkNotBusy(true)) {
            return;
        }

        int id = 0;

        // id の取得
        switch (requestCode) {
            case 1:
                // A missing extra gives 0, which matches none of the item cases below.
                id = data.getIntExtra(RouteMenuDialogFragment.getResultKey(), 0);
                break;
            case 2:
                int which = data.getIntExtra(AppDialogs.MessageDialogFragment.getResultKey(), 0);
                // Only the positive button asks the service to begin source selection; other
                // buttons just close the prompt.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    audioRouteService.onSourceSelectionNeeded();
                }
                return;
            case 3:
                int resultCode_ = data.getIntExtra(AppDialogs.MessageDialogFragment.getResultKey(), 0);
                if (resultCode_ == DialogInterface.BUTTON_POSITIVE) {
                    // The positive button flips the limit from its current service value, matching
                    // the enable or disable label chosen when the prompt was built.
                    audioRouteService.setMasterLevelLimitEnabled(!isVolumeLimitEnabled());
                }
                return;
            default:
                break;
        }

        // id による分岐
        switch (id) {
            case R.id.resetText:
                // Asks the service to reset the connection, then confirms with a short toast.
                resetConnection();
                ToastUtils.showToast(getContext(),"Connection status reset", Toast.LENGTH_SHORT);
                break;

            case R.id.tuningText:

                if (childListener != null) {
                    childListener.onTuningRequested();
                }
                break;

            case R.id.usbText:
                int message = 0;
                int title = 0;
                int positive = 0;
                int neutral = R.string.cancel;
                // The prompt text depends on whether the link is AOA; a null or UNKNOWN mode shows
                // no prompt, and the answer returns as request 2.
                ConnectionType mode = getUsbMode();

                if ((mode == null) || (mode == ConnectionType.UNKNOWN)) {
                    break;
                }

                // アクセサリモードになっている場合の文言変更
                switch (mode) {
                    case AOA:
                        message = R.string.switch_usb_mode_body_current_mode_host_android;
                        positive = R.string.switch_usb_mode_title_button_current_mode_host_android;
                        break;
                    default:
                        message = R.string.switch_usb_mode_body_current_mode_device_android;
                        positive = R.string.switch_usb_mode_title_button_current_mode_device_android;
                        break;
                }
                title = R.string.switch_usb_mode_title_menu;
                final AppDialogs.MessageDialogFragment usbDialog =
                        AppDialogs.MessageDialogFragment.create(2, title, message, positive, neutral);

                usbDialog.setTargetFragment(this, 2);
                usbDialog.show(getParentFragmentManager(), USB_MODE_DIALOG_TAG);
                break;

            case R.id.masterLevelLimitText:
                int title_ = R.string.configure_master_volume_limit_func_menu_title;
                int message_ = R.string.configure_master_volume_limit_func_menu_body;
                // The label reads the current limit state, so the one request 3 path both enables
                // and disables.
                int positive_ = isVolumeLimitEnabled() ? R.string.disable : R.string.enable;
                int neutral_ = R.string.cancel;
                final AppDialogs.MessageDialogFragment limitDialog =
                        AppDialogs.MessageDialogFragment.create(3, title_, message_, positive_, neutral_);

                limitDialog.setTargetFragment(this, 3);
                limitDialog.show(getParentFragmentManager(), LIMIT_DIALOG_TAG);
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fetched first, since every state read and write below goes through it.
        audioRouteService = SoundTuneServiceClient.getInstance();

        // アタッチ先Activityがリスナを実装しているかチェック
        if ( context instanceof LibraryBrowserListener ) {
            // リスナを持っておく
            transitionListener = (LibraryBrowserListener) context;
        }
        else {
            throw new RuntimeException( context.toString() + " must implement IFragmentTransitionListener" );
        }

        // 呼び出し元 Fragment がリスナを実装しているかチェック
        Object parent = getParentFragment();
        if (parent instanceof ChildInteractionListener) {
            childListener = (ChildInteractionListener) parent;
        } else {
            throw new RuntimeException(parent.toString() + " must implement ChildInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out the body halves when a rotation arrives here instead of recreating the view.
        applyOrientation(newConfig.orientation, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click handlers check these for null, so after detach they simply skip the callbacks.
        transitionListener = null;
        childListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters what onResume registered and stops the animation while paused.
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);
        volumeObserver = null;
        unregisterStateReceiver();

        setAnimating(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the state pulls below, so a broadcast sent during them
        // is handled too.
        registerStateReceiver();

        // Pulls every state once to apply changes missed while paused; volume comes before mute,
        // and updateMasterControls acts only after both have been read.
        refreshStatus(); // 前回までの状態をリフレッシュ
        onMasterVolumeUpdated();
        onMasterMuteUpdated();
        updateDrivingState();

        // 音量の変化を監視し、ボリュームバー表示を更新
        volumeObserver = new VolumeObserver( getContext(), volumeListener, new Handler( Looper.getMainLooper() ) );
        getContext().getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, volumeObserver );

        // Runs the route animation only if refreshStatus left the route valid.
        setAnimating(isRouteValid());
    }

    /* =====================================================================================
     * イベントハンドラメソッド
     */

    @Click({R.id.faqText, R.id.faqText2})
    void onFaqClick() {
        // Opens the address held in a string resource with whatever handles ACTION_VIEW.
        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.url_f_a_q_a_s_p_connected__android ) ) ) );
    }

    @Click({R.id.usbText, R.id.usbText2})
    void onRouteSelectClick() {
        // Hands route choice to the route manager's own dialog.
        AudioRouteManager.getInstance().showRouteDialog(getContext());
    }

    @Click({R.id.resetText, R.id.resetText2})
    void onPrimaryActionClick() {
        if (childListener != null) {
            childListener.onPrimaryAction();
        }
    }

    @Click(R.id.masterMuteButton)
    void onMasterMuteClick() {
        // The toggle has already flipped by click time, so updateMasterControls reads the new
        // state and sends the mute change.
        updateMasterControls();
    }

    @Click(R.id.wrongRouteButton)
    void onMenuDialogClick() {
        if (!checkNotBusy(true)) {
            return;
        }

        // The chosen item returns to onActivityResult as request 1.
        RouteMenuDialogFragment dlg = RouteMenuDialogFragment.newInstance(null);
        dlg.setTargetFragment(this, 1);
        dlg.show(getParentFragmentManager(), MENU_DIALOG_TAG);
    }

    @Click({R.id.slaDownButton, R.id.slaUpButton})
    void onSlaLevelButtonClick(Button button) {
        if (!checkNotBusy(true)) {
            return;
        }

        // Example: at the minimum, down computes min minus 1, which fails the range check, so
        // nothing changes.
        int delta = (button.getId() == R.id.slaDownButton) ? -1 : 1;
        int slaValue = slaSeek.getValue();

        slaValue += delta;

        if ((slaSeek.getMin() <= slaValue) && (slaValue <= slaSeek.getMax())) {
            slaSeek.updateValue(slaValue, true);
        }
    }

    @Click({R.id.masterDownButton, R.id.masterUpButton})
    void onMasterVolumeButtonClick(Button button) {
        // Not gated by checkNotBusy. Example: with max 62 and progress 62, up gives 63 and is
        // ignored; otherwise both bars move and updateMasterControls sends the new index.
        int delta = (button.getId() == R.id.masterDownButton) ? -1 : 1;
        int curValue = masterSeek.getProgress();

        curValue += delta;
        if ((curValue >= 0) && (curValue <= masterSeek.getMax())) {
            masterSeek.setProgress(curValue);
            masterSeek2.setProgress(masterSeek.getProgress());
            updateMasterControls();
        }
    }

    @Click({R.id.modePrevButton, R.id.modeNextButton})
    void onModeButtonClick(Button button) {
        if (!checkNotBusy(true)) {
            return;
        }

        // Steps through the current mode list, not every constant, so after AOA removes CarSource,
        // Through is first.
        int delta = (button.getId() == R.id.modePrevButton) ? -1 : 1;
        int modeIndex = sourceMode.getIndex();

        modeIndex += delta;

        SourceMode[] modes = SourceMode.getAll();

        if ((modeIndex >= 0) && (modeIndex < modes.length)) {
            switchSourceMode(modes[modeIndex]);
        }
    }

    @Click(R.id.menuButton)
    void onModeMenuClick(View view) {
        if (!checkNotBusy(true)) {
            return;
        }

        showPopupMenu(view);
    }

    @SeekBarProgressChange(R.id.standAloneMasterSeek)
    void onStandAloneMasterSeekChanged(SeekBar view, int progress, boolean fromUser) {
        if (fromUser) {
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Only user drags set the music volume; progress set from the observer has fromUser
            // false, so it is not written back.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress % (standAloneMasterSeek.getMax() + 1), 0 /* flags */);
        }
    }

    @AfterViews
    void onViewsReady() {
        // Runs after view injection; the toolbar is set up only while a host listener is attached.
        if ( transitionListener != null ) {
            transitionListener.configureToolbar( toolbar, null, false );
        }

        dimmableViews.add(modeText);
        dimmableViews.add(modePrevButton);
        dimmableViews.add(modeNextButton);
        dimmableViews.add(routeImage);
        dimmableViews.add(slaImage);
        dimmableViews.add(slaGuideText);
        dimmableViews.add(carButton);
        dimmableViews.add(speakerButton);
        dimmableViews.add(speakerMuteSlash);
        dimmableViews.add(slaToggle);

        // Fetched here so the seek listener has an adjuster to change before the first status
        // refresh.
        routeSettings = getRouteSettings();

        int orientation = getResources().getConfiguration().orientation;
        applyInitialOrientation(orientation);

        slaSeek.setOnSlaSeekBarChangeListener(slaSeekListener);

        // Both master bars share the 0 to 62 range, while the stand-alone bar takes the device's
        // music stream range.
        masterSeek.setMax(62);
        masterSeek2.setMax(62);

        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        standAloneMasterSeek.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        standAloneMasterSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Logger2.debug(LOG_TAG, "standAloneMasterSeek onAfterViews: getMax() -> " + standAloneMasterSeek.getMax());

        // Restores the saved panel without animation.
        animatePanel(!slaChecked, false);
    }

    private SlaSeekBar.OnSlaSeekBarChangeListener slaSeekListener =
            new SlaSeekBar.OnSlaSeekBarChangeListener() {

                @Override
                public void onValueChanged(int value, boolean fromUser) {
                    // Only user changes store the value under the current sourceType and send the
                    // whole adjuster; changes reported with fromUser false are not sent.
                    if (fromUser) {
                        setLevelValue(value);
                        updateControls();

                        setRouteSettings(routeSettings);
                    }
                }
            };

    /* =====================================================================================
     * その他メソッド
     */

    // 現在の音源種別に応じてルート設定の該当する値に保持する
    private void setLevelValue(int value) {
        // Mirror of getLevelForRoute: both mix variants write one shared level, and THROUGH or any
        // unlisted type stores nothing.
        switch (sourceType) {
            case CAR_SOURCE:
                routeSettings.setCarSourceLevel(value);
                break;

            case SP_GENUINE_SOURCE:
                routeSettings.setSpGenuineSourceLevel(value);
                break;

            case SP_OTHER_SOURCE:
                routeSettings.setSpOtherSourceLevel(value);
                break;

            case MIX_GENUINE_SOURCE:
            case MIX_OTHER_SOURCE:
                routeSettings.setMixSourceLevel(value);
                break;

            default:
                break;
        }
    }

    private void setBusyVisible(boolean visible) {
        // The busy layer and the menu button are shown alternately; setStandAloneVisible applies
        // the same rule.
        busyLayer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        menuButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void setStandAloneVisible(boolean visible) {
        standAloneLayer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        menuButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void setDeactivatedVisible(boolean visible) {
        deactivatedBadLayer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        // Clearing the image and resetting lastRouteImageRes makes the next updateSourceView load
        // the animation again.
        if (visible) {
            routeImage.setImageDrawable(null);
            lastRouteImageRes = 0;
        }
    }

    private void setAllPanelsVisible(boolean visible) {
        for (View view : dimmableViews) {
            view.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }

        // true hides the dimmable views and calls animatePanel(true); false shows them and
        // restores the panel from slaChecked. Example: false with slaChecked true calls
        // animatePanel(false).
        animatePanel(!(!visible && slaChecked), false);
    }

    private void setAnimating(boolean animating) {
        // No drawable means nothing to run; the cast requires any drawable set there to be an
        // AnimationDrawable.
        AnimationDrawable anim = (AnimationDrawable) routeImage.getDrawable();

        if (anim == null) {
            return;
        }

        if (animating) {
            // A plain animation gets an exit fade of twice barber_pole_duration;
            // FadingAnimationDrawable fades its frames itself.
            if (!(anim instanceof FadingAnimationDrawable)) {
                int duration = 2 * getResources().getInteger(R.integer.barber_pole_duration);
                anim.setExitFadeDuration(duration);
            }

            anim.start();
        }
        else {
            anim.stop();
        }
    }

    // 画面の向きに応じて表示を更新する
    private void applyInitialOrientation(int orientation) {
        applyOrientation(orientation, false);
    }

    private void applyOrientation(int orientation, boolean animate) {
        // Portrait stacks the halves vertically with width MATCH_PARENT and height 0; landscape
        // sets them side by side with width 0 and height MATCH_PARENT.
        int length = (orientation == Configuration.ORIENTATION_PORTRAIT) ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
        int weight = (length != 0) ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout.LayoutParams layoutParams;

        bodyLayout.setOrientation((length != 0) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        layoutParams = (LinearLayout.LayoutParams) upperBodyView.getLayoutParams();
        layoutParams.width = length;
        layoutParams.height = weight;
        upperBodyView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) lowerBodyView.getLayoutParams();
        layoutParams.width = length;
        layoutParams.height = weight;
        lowerBodyView.setLayoutParams(layoutParams);

        // Guide visibility depends on orientation, so it is recomputed with the layout.
        updateSlaGuide(sourceMode.getSlaIconRes(), orientation);
    }

    // ソースモード選択メニューを表示する
    private void showPopupMenu(View anchorView) {
        // An open menu is reused with its items cleared; otherwise a new one is anchored to the
        // given view.
        PopupMenu menu = popupMenu;
        if (menu != null) {
            menu.getMenu().clear();
        }
        else {
            menu = new PopupMenu(getContext(), anchorView);
        }

        Menu list = menu.getMenu();

        for (SourceMode mode : SourceMode.getAll()) {
            // Item IDs are mode hash codes and order is the mode index, so findByHashCode maps a
            // click back to its mode.
            list.add(0, mode.hashCode(), mode.getIndex(), mode.getTitle());
        }

        menu.setOnMenuItemClickListener(menuItemClickListener);
        menu.setOnDismissListener(menuDismissListener);

        menu.show();

        popupMenu = menu;
    }

    private PopupMenu.OnMenuItemClickListener menuItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Cleared first so dismissPopup does not act on a menu that is closing; false
                    // leaves the click unhandled when no mode matches.
                    popupMenu = null;

                    SourceMode mode = SourceMode.findByHashCode(item.getItemId());

                    if (mode != null) {
                        switchSourceMode(mode);
                        return true;
                    }

                    return false;
                }
            };

    private PopupMenu.OnDismissListener menuDismissListener =
            new PopupMenu.OnDismissListener() {

                @Override
                public void onDismiss(PopupMenu menu) {
                    // Clears the reference on any dismissal so the next showPopupMenu builds a new
                    // menu.
                    popupMenu = null;
                }
            };

    private void switchSourceMode(SourceMode newMode) {
        Logger2.debug( LOG_TAG, "_switchSourceMode = " + newMode.toString() );

        // The UI is updated first; the type is sent to the service only if it differs from
        // sourceType, then the stored level is loaded. Example: Through to MixSource with origin
        // Genuine sends MIX_GENUINE_SOURCE and shows the mix level.
        sourceMode = newMode;

        updateModeText();
        updateSourceView();

        SourceType newType = sourceMode.getRouteType();
        if (newType != sourceType) {
            sourceType = newType;
            setRouteType(sourceType);
        }

        slaSeek.setValue(getLevelForRoute());
        updateControls();
    }

    private void updateSlaGuide(int slaIconRes, int orientation) {
        // Landscape always hides both; portrait shows the image, and the text only when the mode
        // has a guide icon.
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        if (isLandscape) {
            slaGuideText.setVisibility(View.INVISIBLE);
            slaImage.setVisibility(View.INVISIBLE);
        }
        else {
            slaGuideText.setVisibility((slaIconRes != 0) ? View.VISIBLE : View.INVISIBLE);
            slaImage.setVisibility(View.VISIBLE);
        }
    }

    private void animatePanel(boolean upperVisible, boolean animation) {
        Animation animIn = null;
        Animation animOut = null;
        boolean doAnimation = true;

        // showNext toggles between children, so it runs only when needed: false flips unless
        // upperPanel is current, true flips unless lowerPanel is current, and with animation false
        // both animations are null so the switch is instant.
        View currentView = panelSwitcher.getCurrentView();

        if (!upperVisible) {
            doAnimation = (currentView != upperPanel);
            if (doAnimation && animation) {
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.ar_panel_upper_in);
                animOut = AnimationUtils.loadAnimation(getContext(), R.anim.ar_panel_lower_out);
            }
        }
        else {
            doAnimation = (currentView != lowerPanel);
            if (doAnimation && animation) {
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.ar_panel_lower_in);
                animOut = AnimationUtils.loadAnimation(getContext(), R.anim.ar_panel_upper_out);
            }
        }

        if (doAnimation) {
            panelSwitcher.setInAnimation(animIn);
            panelSwitcher.setOutAnimation(animOut);
            panelSwitcher.showNext();
        }
    }

    private boolean checkNotBusy(boolean showAlert) {
        // Returns false only when the service reports the driving state as RUNNING; with showAlert
        // it also shows the auto-dismiss dialog, and false is used for quiet state queries while
        // drawing controls.
        if (audioRouteService.getDrivingState() == EngineState.RUNNING) {
            if (showAlert) {
                AppDialogs.AutoDismissDialogFragment.showAutoDismiss(getActivity());
            }
            return false;
        }

        return true;
    }

    /**
     * Copies the frames and durations of the given animation; on each frame change the previous
     * frame is kept in frameCache and drawn over the current one while its alpha animates from 255
     * to 0.
     */
    private static class FadingAnimationDrawable extends AnimationDrawable {

        private Drawable[] frameCache;

        public FadingAnimationDrawable(AnimationDrawable anim) {
            frameCache = new Drawable[anim.getNumberOfFrames()];

            for (int i = 0; i < anim.getNumberOfFrames(); i++) {
                addFrame(anim.getFrame(i), anim.getDuration(i));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (frameCache != null) {
                for (Drawable frame : frameCache) {
                    if (frame != null) {
                        frame.draw(canvas);
                    }
                }
            }
        }

        @Override
        public boolean selectDrawable(int index) {
            boolean result = super.selectDrawable(index);
            if (result && (getNumberOfFrames() > 1)) {
                // Example: with 4 frames, selecting 2 fades frame 1 and selecting 0 wraps round to
                // fade frame 3; single-frame animations never fade.
                index = (index > 0) ? index : getNumberOfFrames();
                fadeFrame(index - 1);
            }
            return result;
        }

        private void fadeFrame(int index) {
            if (frameCache == null) {
                return;
            }

            // The fade lasts the frame count minus one times that frame's duration, so it overlaps
            // later frames; e.g. 4 frames of 100 ms give 300 ms.
            long duration = (getNumberOfFrames() - 1) * getDuration(index);
            if (duration <= 0) {
                return;
            }

            final Drawable[] frames = frameCache;
            final Drawable frame = frameCache[index] = getFrame(index);

            ObjectAnimator fadeAnim =
                    ObjectAnimator.ofInt(frame, "alpha", new int[]{255, 0}).setDuration(duration);

            fadeAnim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // On end or cancel the alpha returns to 255 and the slot is cleared, so later
                    // cycles draw that frame normally.
                    frame.setAlpha(255);
                    frames[index] = null;
                    animation.removeAllListeners();
                }
            });

            // Auto-cancel ends a fade still running on the same frame and property when a new one
            // starts.
            fadeAnim.setAutoCancel(true);
            fadeAnim.start();
        }
    }

    private void logState( String function ) {
        // Reads the three values from the service again for printing; the USB mode and route type
        // must be non-null for name().
        android.util.Log.d( "AudioRouteF!", String.format( Locale.ENGLISH,
                "%s: %s, %s, %s",
                function,
                getConnectionState().name(),
                getUsbMode().name(),
                getRouteType().name() ) );
    }

    /**
     * ソースレベル調整値を取得する
     *
     * @return ソースレベル調整値
     */
    public SourceLevelAdjuster getRouteSettings() {
        return audioRouteService.getSourceLevelAdjuster();
    }

    public int getMasterVolume() {
        return audioRouteService.getMasterVolume();
    }

    public SoundSwitch getMuteState() {
        return audioRouteService.getMasterMuteState();
    }

    public SourceType getRouteType() {
        // refreshStatus treats UNKNOWN and STAND_ALONE from here as no usable route.
        return audioRouteService.getSourceMode();
    }

    public boolean isTransitioning() {
        // updateModeText disables mode controls while this returns true.
        return audioRouteService.isPlaying();
    }

    // マスタ音量の変化通知 --------------------------------------------------------------------------

    // エンジンからマスタ音量が変化した場合に通知される
    private void onMasterVolumeUpdated() {
        masterVolume = getMasterVolume();
        // A reading of -128 is shown as 0.
        if (masterVolume == -128) {
            masterVolume = 0;
        }

        masterSeek.setProgress(masterVolume);
        masterSeek2.setProgress(masterVolume);

        // Both bars now equal masterVolume, so updateMasterControls sends nothing back.
        updateMasterControls();
    }

    // エンジンでマスタ・ミュートが変化した場合に通知される
    private void onMasterMuteUpdated() {
        muteState = getMuteState();

        // SOUND_OFF checks the mute button; updateMasterControls then derives the same state and
        // sends no change.
        masterMuteButton.setChecked(muteState == SoundSwitch.SOUND_OFF);

        updateMasterControls();
    }

    /**
     * ソースレベルコントロールの設定値をエンジンに設定する
     *
     * @param config 設定値
     */
    public void setRouteSettings(SourceLevelAdjuster config) {
        // Sends the whole adjuster, so every source level is written at once.
        audioRouteService.setSourceLevelAdjuster(config);
    }

    /**
     * 指定された音源種別をエンジンに設定する
     *
     * @param type 音源種別
     */
    public void setRouteType(SourceType type) {
        audioRouteService.setSourceMode(type);
        // Logs the service's state read back right after setting the type.
        logState("ACTION_ASP_SETSOURCEMODE");
    }

    public void setMasterVolume(int value) {
        audioRouteService.setMasterVolumeIndex(value);
    }

    public void setMuteState(SoundSwitch value) {
        audioRouteService.setMasterMuteState(value);
    }

    public void resetConnection() {
        // Reached from the reset item of the route menu in onActivityResult.
        audioRouteService.onConnectionReset();
    }
}
