/*
 * Gathers app, device, playback, connection and sound-processor state, turns it into string
 * bundles keyed by enum constant names, and hands them to one shared AnalyticsSender as events or
 * user properties. init must run before anything else: it creates the singleton, stores the
 * application context and builds the sender, and every report method calls the sender without a
 * null check. setCollectionEnabled decides whether the sender collects, using isCollectionAllowed,
 * which compares the SIM country against a comma-separated list of blocked areas from preferences.
 * buildSettingsBundle flattens a processor bank into comma-separated strings with fixed field
 * positions, and both reportSettings and reportSelfSettingExecute send that bundle.
 */
package jp.selvedex.mle.soundtune.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.mle.soundtune.app.AppState;
import jp.selvedex.mle.soundtune.asp.AspClient;
import jp.selvedex.mle.soundtune.convert.LogHistory;
import jp.selvedex.mle.soundtune.library.MusicLibrary;
import jp.selvedex.mle.soundtune.model.ActivationState;
import jp.selvedex.mle.soundtune.model.AppErrorCode;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.BeatBlasterLevel;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.EqualizerPreset;
import jp.selvedex.mle.soundtune.model.equalizer.LiveSimulation;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SoundProcessor;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.UserLog;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.service.SoundTuneServiceClient;
import jp.selvedex.mle.soundtune.sys.CountryCodeHelper;

/**
 * Report methods are instance methods, but all of them write through the static sender, so they
 * only work after init has stored one.
 */
public class AnalyticsReporter {
    public static final String TAG = "SoundTune[" + AnalyticsReporter.class.getSimpleName() + "]";

    /**
     * Each constant's name, obtained through toString, is used as a bundle key. Renaming a
     * constant therefore changes the key that is sent.
     */
    private enum AnalyticsKey{
        error_code,
        audio_route_mode,
        play_state,
        operating_status,
        connecting_mode,
        asp_model,
        asp_fw_version,
        smartphone_os_version,
        smartphone_model,
        smartphone_sim_region,
        soundtune_version,
        command,
        connecting_complete,
        display_screen,
        makeup_eq_mode,
        super_todoroki_sound_mode,
        live_simulation_mode,
        sound_effect_enabled,
        play_operation_kind,
        mini_player_size,
        asp_serial_no,
        asp_accumulated_time,
        speaker_mode,
        speaker_layout,
        fader_balance_settings,
        speaker_level_settings,
        ta_settings,
        positive_phase_settings,
        filter_settings,
        processor_eq_settings,
        processor_eq_band_a_1,
        processor_eq_band_a_2,
        processor_eq_band_a_3,
        processor_eq_band_a_4,
        processor_eq_band_b_1,
        processor_eq_band_b_2,
        processor_eq_band_b_3,
        processor_eq_band_b_4,
        source_calibration_settings,
        speaker_product_type,
        car_information,
        asp_master_volume,
        audio_route_output,
        event_trigger,
    }

    /**
     * Callers pass one of these to reportScreen, and its name is sent unchanged as the
     * display_screen value.
     */
    public enum ScreenName{
        library_root,
        library_songs,
        library_artist,
        library_artist_album,
        library_album,
        library_album_songs,
        library_playlist,
        library_playlist_songs,
        library_settings_root,
        boost_root,
        makeup_eq_root,
        makeup_eq_custom_eq,
        makeup_eq_custom_eq_finetune,
        effect_root,
        processor_root,
        processor_root_guide,
        processor_root_welcome,
        processor_root_register_car,
        processor_root_settings_list,
        processor_root_settings_menu,
    }

    /**
     * Built from the service's source mode in reportErrorDetect and reportAudioRoute. unknown is
     * the fallback when no case of the switch matches.
     */
    private enum AudioRouteMode{
        unknown,
        stand_alone,
        smartphone,
        mix,
        carstereo,
        through,
        smartphone_other,
        mix_other,
        smartphone_pure,
        mix_pure,
    }
    public enum PlayState{
        play,
        pause,
    }
    private enum OperatingStatus{
        foreground,
        background,
    }
    /**
     * Only unknown, aoa and otg are produced by the connection-mode switches in this class. otg is
     * the default for any mode other than UNKNOWN and AOA.
     */
    private enum ConnectingMode{
        unknown,
        aoa,
        otg,
        ios,
    }
    private enum SuperTodorokiMode{
        off,
        low,
        high,
    }
    private enum LiveSimulationMode{
        off,
        concert_hall,
        open_air,
        club,
        cafe,
        opera_hall,
        dj_dance_party,
    }
    /**
     * Passed to reportPlayOperation, which sends the constant name as play_operation_kind.
     */
    public enum PlayOperation{
        play,
        play_song,
        play_all,
        shuffle_all,
        pause,
        track_up,
        track_down,
    }
    public enum MiniPlayerSize{
        maximize,
        minimize,
    }
    /**
     * Sent as event_trigger by reportAudioRoute to record what caused the route check.
     */
    public enum EventTrigger{
        set_mode_response,
        on_audio_focus_change,
        other,
    }
    /**
     * Target of the preset-type switch in reportUserEffect. A preset type with no matching case
     * leaves the default, flat.
     */
    private enum MakeupEqMode{
        unknown,
        super_bass,
        powerful,
        natural,
        vocal,
        todoroki,
        pop_rock,
        eletronica,
        samba,
        sertanejo,
        pro,
        banda,
        dynamic,
        forro,
        vivid,
        jazz,
        flat,
        ultra_bass,
        true_acoustic,
        edm_beast,
        custom,
    }
    /**
     * Constant names are used verbatim as the event names given to the sender.
     */
    private enum EventName{
        connection_error_detect,
        command_log,
        screen_tracking,
        enter_forground,
        enter_background,
        asp_usb_os_connect,
        asp_usb_os_disconnect,
        asp_soundtune_connect,
        user_effect_settings,
        connection_device,
        play_operation,
        play_state_change,
        miniplayer_resize,
        asp_usage_status,
        asp_settings,
        asp_settings_empty,
        asp_self_setting_execute,
        asp_volume_setting,
        smartphone_audio_route,
    }

    /**
     * These names are used as user property keys through appendUserProperty, not as event names.
     */
    private enum ConnectionEvent{
        connection_processor,
        connection_error,
        import_music,
    }

    /**
     * Held by init while it sets appContext and creates the sender, so two concurrent init calls
     * cannot both build a sender.
     */
    private static final Object contextLock = new Object();
    /**
     * Used for the SIM country lookup and for the PackageManager fallback in reportErrorDetect. It
     * stays null until init runs.
     */
    private static Context appContext = null;

    /**
     * The single sink for every event and user property. It stays null until init.
     */
    private static AnalyticsSender sender = null;

    /**
     * Written only by ensureInstance under instanceLock and read through peekInstance under the
     * same lock.
     */
    private static AnalyticsReporter instance = null;
    private static final Object instanceLock = new Object();

    /**
     * Keys are single device bits. A lookup matches only an exact key, so a value with several
     * bits set is not found here, and reportAudioRoute then sends the raw number.
     */
    private static Map<Integer, String> routeNames = new HashMap<>();

    // Output device bits as returned by AudioSystem.getDevicesForStream.
    static {
        routeNames.put(1, "earpiece");
        routeNames.put(2, "speaker");
        routeNames.put(4, "headset");
        routeNames.put(8, "headphone");
        routeNames.put(16, "bt_sco");
        routeNames.put(32, "bt_sco_hs");
        routeNames.put(64, "bt_sco_carkit");
        routeNames.put(128, "bt_a2dp");
        routeNames.put(256, "bt_a2dp_hp");
        routeNames.put(512, "bt_a2dp_spk");
        routeNames.put(1024, "aux_digital/hdmi");
        routeNames.put(2048, "analog_dock");
        routeNames.put(4096, "digital_dock");
        routeNames.put(8192, "usb_accessory");
        routeNames.put(16384, "usb_device");
        routeNames.put(32768, "remote_submix");
        routeNames.put(65536, "telephony_tx");
        routeNames.put(131072, "line");
        routeNames.put(262144, "hmdi_arc");
        routeNames.put(524288, "spdif");
        routeNames.put(1048576, "fm_transmitter");
        routeNames.put(2097152, "aux_line");
        routeNames.put(4194304, "speaker_safe");
        routeNames.put(8388608, "ip");
        routeNames.put(16777216, "bus");
        routeNames.put(33554432, "proxy");
        routeNames.put(67108864, "usb_headset");
        routeNames.put(134217728, "hearing_aid_out");
    }

    /**
     * Initialize.
     * @param context application context.
     */
    public static boolean init(@NonNull Context context){
        // Runs before contextLock is taken. Each lock is held on its own, never nested, so the two
        // locks cannot deadlock against each other.
        ensureInstance();
        synchronized (contextLock){
            appContext = context;

            // Initialize Sender.
            if(sender == null){
                // The sender is built only on the first call. A later init replaces appContext but
                // keeps the sender made with the first context.
                sender = new AnalyticsSender(context);
            }
            // There is no failing path, so init always returns true.
            return true;
        }
    }

    /**
     * Lazily creates the single instance. Because the check and the create happen under
     * instanceLock, concurrent callers get the same object.
     */
    private static void ensureInstance(){
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AnalyticsReporter();
            }
        }
    }

    /**
     * Returns whatever instance is stored, including null if init has never run.
     */
    private static AnalyticsReporter peekInstance(){
        synchronized (instanceLock) {
            return (instance != null) ? instance : null;
        }
    }

    /**
     * Country code check.
     * @return boolean return value(true is collect enable).
     */
    public boolean isCollectionAllowed(){
        // Collection is allowed unless one of the two checks below rejects it.
        boolean ret = true;
        String simCountryCode = CountryCodeHelper.getSimCountryCode(appContext);
        // When no SIM country code can be read (an empty string), collection is refused outright
        // and the blocked list is never consulted.
        if(simCountryCode.equals("")) {
            ret = false;
            Logger2.info(TAG, "Collection stoped. SIM can not readed.");
        }else{
            // The preference is split on commas, and entries are compared as they are, without
            // trimming. An empty preference splits into one empty entry, which never equals a
            // non-empty SIM code, so nothing is blocked.
            String codeList = PrefManager.getInstance().getDisableLoggingAreas();
            String codeArray[] = codeList.split(",");
            for(int i = 0; i < codeArray.length; i++) {
                // The match ignores case. For example, with the list "JP,us" and SIM code "US",
                // the second entry matches and collection is refused.
                if(true == simCountryCode.equalsIgnoreCase(codeArray[i])) {
                    ret = false;
                    Logger2.info(TAG, "Collection stoped. code = " + codeArray[i]);
                    break;
                }
            }
        }
        if(true == ret){
            Logger2.info(TAG, "Collection started. code = " + simCountryCode);
        }

        return ret;
    }

    /**
     * アプリがフォ-グラウンドに遷移した。
     */
    public void reportEnterForeground(){
        // Like the other report methods, this assumes init has already created the sender.
        sender.appendSimpleEvent(EventName.enter_forground.toString());
    }

    /**
     * アプリがバックグラウンドに遷移した。
     */
    public void reportEnterBackground(){
        sender.appendSimpleEvent(EventName.enter_background.toString());
    }

    /**
     * USB OS接続検知。
     */
    public void reportUsbConnect(){
        // Maps the service connection mode. UNKNOWN gives unknown, AOA gives aoa, and any other
        // mode keeps the default otg.
        ConnectingMode connectingMode = ConnectingMode.otg;
        switch (SoundTuneServiceClient.getInstance().getConnectionMode()){
            case UNKNOWN:
                connectingMode = ConnectingMode.unknown;
                break;
            case AOA:
                connectingMode = ConnectingMode.aoa;
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKey.connecting_mode.toString(), connectingMode.toString());
        sender.appendEvent(EventName.asp_usb_os_connect.toString(), bundle);
    }

    /**
     * USB OS切断検知。
     */
    public void reportUsbDisconnect(){
        sender.appendSimpleEvent(EventName.asp_usb_os_disconnect.toString());
    }

    /**
     * SoundTune(ASP)接続検知。
     */
    public void reportSoundTuneConnect(){
        Bundle bundle = new Bundle();
        // Model name and firmware version are read from the processor object the service client
        // currently holds.
        SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
        bundle.putString(AnalyticsKey.asp_model.toString(), soundProcessor.getModelName());
        bundle.putString(AnalyticsKey.asp_fw_version.toString(), soundProcessor.getFirmwareVersion());
        sender.appendEvent(EventName.asp_soundtune_connect.toString(), bundle);
    }

    /**
     * connection_device。
     */
    public void reportConnectionDevice(){
        sender.appendSimpleEvent(EventName.connection_device.toString());
    }

    /**
     * Connected processor。
     */
    public void reportConnectionProcessor(){
        // Sent as a user property rather than an event. The stored boolean becomes the string
        // "true" or "false".
        boolean connectedProcessor = PrefManager.getInstance().getConnectedProcessor();
        sender.appendUserProperty(ConnectionEvent.connection_processor.toString(), String.valueOf(connectedProcessor));
    }

    /**
     * connection_error。
     */
    public void reportConnectionError(){
        boolean connectionError = PrefManager.getInstance().getConnectionError();
        sender.appendUserProperty(ConnectionEvent.connection_error.toString(), String.valueOf(connectionError));
    }

    /**
     * import_music。
     */
    public void reportImportMusic(){
        // The current library song count is sent as a decimal string user property.
        int count = MusicLibrary.getInstance().getSongCount();
        sender.appendUserProperty(ConnectionEvent.import_music.toString(), String.valueOf(count));
    }

    /**
     * Flattens one configuration into string fields. Every per-speaker and per-filter list keeps
     * its position even when an item is missing, because the missing item writes an empty field
     * while its comma is still added. reportSettings and reportSelfSettingExecute both send this
     * bundle, so field order is part of what is reported.
     */
    private Bundle buildSettingsBundle(UserConfigurationData userConfigurationData){
        Bundle bundle = new Bundle();

        Bank bank = userConfigurationData.getBank();

        // Speakers.
        Map<Speaker.SpeakerPosition, Speaker> speakerMap = new HashMap<>();
        // Indexes speakers by position. If two speakers share a position, the later one in the
        // list replaces the earlier.
        for(Speaker speaker : bank.getSpeakers()){
            speakerMap.put(speaker.getPosition(), speaker);
        }
        Speaker frontL = speakerMap.get(Speaker.SpeakerPosition.FRONT_L);
        Speaker frontR = speakerMap.get(Speaker.SpeakerPosition.FRONT_R);
        Speaker rearL = speakerMap.get(Speaker.SpeakerPosition.REAR_L);
        Speaker rearR = speakerMap.get(Speaker.SpeakerPosition.REAR_R);
        Speaker rearLSw = speakerMap.get(Speaker.SpeakerPosition.REAR_L_SW);
        Speaker rearRSw = speakerMap.get(Speaker.SpeakerPosition.REAR_R_SW);
        Speaker highL = speakerMap.get(Speaker.SpeakerPosition.HIGH_L);
        Speaker highR = speakerMap.get(Speaker.SpeakerPosition.HIGH_R);
        Speaker midL = speakerMap.get(Speaker.SpeakerPosition.MID_L);
        Speaker midR = speakerMap.get(Speaker.SpeakerPosition.MID_R);
        Speaker sw = speakerMap.get(Speaker.SpeakerPosition.SW);

        // Filters.
        HashMap<SpeakerChannel, CrossoverFilter> filterMap = bank.getFilters();
        // Seven filter channels are looked up. A channel absent from the map yields null, and its
        // four fields are left empty below.
        CrossoverFilter unknown = filterMap.get(SpeakerChannel.UNKNOWN);
        CrossoverFilter standardFront = filterMap.get(SpeakerChannel.STANDARD_FRONT);
        CrossoverFilter standardRear = filterMap.get(SpeakerChannel.STANDARD_REAR);
        CrossoverFilter standardRearSw = filterMap.get(SpeakerChannel.STANDARD_REARSW);
        CrossoverFilter networkHigh = filterMap.get(SpeakerChannel.NETWORK_HIGH);
        CrossoverFilter networkMid = filterMap.get(SpeakerChannel.NETWORK_MID);
        CrossoverFilter networkSub = filterMap.get(SpeakerChannel.SUBWOOFER);

        // Foundation equalizer.
        HashMap<MultiBandEq.EqBank, ArrayList<MultiBandEq.BandGain>> foundationMap = bank.getFoundationEq().getBankMap();

        // Processor Info.
        SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();

        bundle.putString(AnalyticsKey.asp_serial_no.toString(), soundProcessor.getSerialNumber());
        // speaker_mode carries the layout group's numeric value, and speaker_layout carries the
        // layout's own value.
        bundle.putString(AnalyticsKey.speaker_mode.toString(), String.valueOf(bank.getSpeakerLayout().getGroup().getValue()));
        bundle.putString(AnalyticsKey.speaker_layout.toString(), String.valueOf(bank.getSpeakerLayout().getValue()));

        // Produces "fader,balance" from the two values, for example "2,-1".
        String a = String.valueOf(bank.getFaderBalance().getFader());
        String b = String.valueOf(bank.getFaderBalance().getBalance());
        String c = a;
        c += "," + b;
        bundle.putString(AnalyticsKey.fader_balance_settings.toString(), c);

        c = "";
        // Eleven fields in a fixed speaker order, with 1 or 0 per speaker. For example, if only
        // FRONT_L and FRONT_R exist and both are positive phase, the result is "1,1" followed by
        // nine more commas.
        c += (frontL != null) ? String.valueOf(frontL.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (frontR != null) ? String.valueOf(frontR.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (rearL != null) ? String.valueOf(rearL.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (rearR != null) ? String.valueOf(rearR.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (rearLSw != null) ? String.valueOf(rearLSw.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (rearRSw != null) ? String.valueOf(rearRSw.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (highL != null) ? String.valueOf(highL.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (highR != null) ? String.valueOf(highR.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (midL != null) ? String.valueOf(midL.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (midR != null) ? String.valueOf(midR.isPositivePhase() ? "1":"0") : "";
        c += ",";
        c += (sw != null) ? String.valueOf(sw.isPositivePhase() ? "1":"0") : "";
        bundle.putString(AnalyticsKey.positive_phase_settings.toString(), c);

        c = "";
        // Speaker levels in the same eleven-slot order, each with one decimal place from
        // formatFloat.
        c += (frontL != null) ? formatFloat(frontL.getLevel()): "";
        c += ",";
        c += (frontR != null) ? formatFloat(frontR.getLevel()): "";
        c += ",";
        c += (rearL != null) ? formatFloat(rearL.getLevel()): "";
        c += ",";
        c += (rearR != null) ? formatFloat(rearR.getLevel()): "";
        c += ",";
        c += (rearLSw != null) ? formatFloat(rearLSw.getLevel()): "";
        c += ",";
        c += (rearRSw != null) ? formatFloat(rearRSw.getLevel()): "";
        c += ",";
        c += (highL != null) ? formatFloat(highL.getLevel()): "";
        c += ",";
        c += (highR != null) ? formatFloat(highR.getLevel()): "";
        c += ",";
        c += (midL != null) ? formatFloat(midL.getLevel()): "";
        c += ",";
        c += (midR != null) ? formatFloat(midR.getLevel()): "";
        c += ",";
        c += (sw != null) ? formatFloat(sw.getLevel()): "";
        bundle.putString(AnalyticsKey.speaker_level_settings.toString(), c);

        c = "";
        // Fourteen fields: TA enabled, easy sound fit enabled, easy sound fit mode value, then the
        // eleven per-speaker time alignments in centimetres, in the same speaker order as above.
        c += (bank.isTaEnabled()?"1":"0");
        c += ",";
        c += (bank.isEasySoundFitModeEnabled()?"1":"0");
        c += ",";
        c += String.valueOf(bank.getEasySoundFitMode().getValue());
        c += ",";
        c += (frontL != null) ? formatFloat(frontL.getTimeAlignmentCm()): "";
        c += ",";
        c += (frontR != null) ? formatFloat(frontR.getTimeAlignmentCm()): "";
        c += ",";
        c += (rearL != null) ? formatFloat(rearL.getTimeAlignmentCm()): "";
        c += ",";
        c += (rearR != null) ? formatFloat(rearR.getTimeAlignmentCm()): "";
        c += ",";
        c += (rearLSw != null) ? formatFloat(rearLSw.getTimeAlignmentCm()): "";
        c += ",";
        c += (rearRSw != null) ? formatFloat(rearRSw.getTimeAlignmentCm()): "";
        c += ",";
        c += (highL != null) ? formatFloat(highL.getTimeAlignmentCm()): "";
        c += ",";
        c += (highR != null) ? formatFloat(highR.getTimeAlignmentCm()): "";
        c += ",";
        c += (midL != null) ? formatFloat(midL.getTimeAlignmentCm()): "";
        c += ",";
        c += (midR != null) ? formatFloat(midR.getTimeAlignmentCm()): "";
        c += ",";
        c += (sw != null) ? formatFloat(sw.getTimeAlignmentCm()): "";
        bundle.putString(AnalyticsKey.ta_settings.toString(), c);

        c = "";
        // Twenty-eight fields: for each of the seven channels in the order declared above, HPF
        // frequency, HPF slope, LPF frequency and LPF slope values.
        c += (unknown != null) ? String.valueOf(unknown.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (unknown != null) ? String.valueOf(unknown.getHpfSlope().getValue()) : "";
        c += ",";
        c += (unknown != null) ? String.valueOf(unknown.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (unknown != null) ? String.valueOf(unknown.getLpfSlope().getValue()) : "";
        c += ",";
        c += (standardFront != null) ? String.valueOf(standardFront.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (standardFront != null) ? String.valueOf(standardFront.getHpfSlope().getValue()) : "";
        c += ",";
        c += (standardFront != null) ? String.valueOf(standardFront.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (standardFront != null) ? String.valueOf(standardFront.getLpfSlope().getValue()) : "";
        c += ",";
        c += (standardRear != null) ? String.valueOf(standardRear.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (standardRear != null) ? String.valueOf(standardRear.getHpfSlope().getValue()) : "";
        c += ",";
        c += (standardRear != null) ? String.valueOf(standardRear.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (standardRear != null) ? String.valueOf(standardRear.getLpfSlope().getValue()) : "";
        c += ",";
        c += (standardRearSw != null) ? String.valueOf(standardRearSw.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (standardRearSw != null) ? String.valueOf(standardRearSw.getHpfSlope().getValue()) : "";
        c += ",";
        c += (standardRearSw != null) ? String.valueOf(standardRearSw.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (standardRearSw != null) ? String.valueOf(standardRearSw.getLpfSlope().getValue()) : "";
        c += ",";
        c += (networkHigh != null) ? String.valueOf(networkHigh.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (networkHigh != null) ? String.valueOf(networkHigh.getHpfSlope().getValue()) : "";
        c += ",";
        c += (networkHigh != null) ? String.valueOf(networkHigh.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (networkHigh != null) ? String.valueOf(networkHigh.getLpfSlope().getValue()) : "";
        c += ",";
        c += (networkMid != null) ? String.valueOf(networkMid.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (networkMid != null) ? String.valueOf(networkMid.getHpfSlope().getValue()) : "";
        c += ",";
        c += (networkMid != null) ? String.valueOf(networkMid.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (networkMid != null) ? String.valueOf(networkMid.getLpfSlope().getValue()) : "";
        c += ",";
        c += (networkSub != null) ? String.valueOf(networkSub.getHpfFrequency().getValue()) : "";
        c += ",";
        c += (networkSub != null) ? String.valueOf(networkSub.getHpfSlope().getValue()) : "";
        c += ",";
        c += (networkSub != null) ? String.valueOf(networkSub.getLpfFrequency().getValue()) : "";
        c += ",";
        c += (networkSub != null) ? String.valueOf(networkSub.getLpfSlope().getValue()) : "";
        bundle.putString(AnalyticsKey.filter_settings.toString(), c);

        // Produces "bandTypeCode,locked,bankCode", where locked is written as 1 or 0.
        String foundationMode = String.valueOf(bank.getFoundationEq().getBandType().getCode());
        String foundationType = String.valueOf(bank.getFoundationEq().isLocked()?"1":"0");
        String foundationBank = String.valueOf(bank.getFoundationEq().getBank().getCode());
        c = foundationMode + "," + foundationType + "," + foundationBank;
        bundle.putString(AnalyticsKey.processor_eq_settings.toString(), c);

        ArrayList<MultiBandEq.BandGain> bankA = foundationMap.get(MultiBandEq.EqBank.A);
        // Each bank's gains are split over four keys as index ranges 0-9, 10-19, 20-29 and 30-30.
        // A 31-entry bank therefore fills them with 10, 10, 10 and 1 values.
        String aBand1 = formatEqBand(bankA, 0, 9);
        bundle.putString(AnalyticsKey.processor_eq_band_a_1.toString(), aBand1);

        String aBand2 = formatEqBand(bankA, 10, 19);
        bundle.putString(AnalyticsKey.processor_eq_band_a_2.toString(), aBand2);

        String aBand3 = formatEqBand(bankA, 20, 29);
        bundle.putString(AnalyticsKey.processor_eq_band_a_3.toString(), aBand3);

        // Only index 30 goes here. If the bank has 30 or fewer entries, formatEqBand returns an
        // empty string for this key.
        String aBand4 = formatEqBand(bankA, 30, 30);
        bundle.putString(AnalyticsKey.processor_eq_band_a_4.toString(), aBand4);

        ArrayList<MultiBandEq.BandGain> bankB = foundationMap.get(MultiBandEq.EqBank.B);
        String bBand1 = formatEqBand(bankB, 0, 9);
        bundle.putString(AnalyticsKey.processor_eq_band_b_1.toString(), bBand1);

        String bBand2 = formatEqBand(bankB, 10, 19);
        bundle.putString(AnalyticsKey.processor_eq_band_b_2.toString(), bBand2);

        String bBand3 = formatEqBand(bankB, 20, 29);
        bundle.putString(AnalyticsKey.processor_eq_band_b_3.toString(), bBand3);

        String bBand4 = formatEqBand(bankB, 30, 30);
        bundle.putString(AnalyticsKey.processor_eq_band_b_4.toString(), bBand4);

        // Produces "enabled,available" for the cancel setting, each as 1 or 0.
        String cu = String.valueOf(bank.getCancel().isEnabled()?1:0);
        String dts = String.valueOf(bank.getCancel().isAvailable()?1:0);
        c = cu + "," + dts;
        bundle.putString(AnalyticsKey.source_calibration_settings.toString(), c);

        bundle.putString(AnalyticsKey.speaker_product_type.toString(), String.valueOf(bank.getSpeakerProductType().getValue()));

        // Produces the manufacturer code, a comma, then the configuration title as it is stored.
        String maker = String.valueOf(userConfigurationData.getCarManufacturer().getCode());
        String model = userConfigurationData.getTitle();
        c = maker + "," + model;
        bundle.putString(AnalyticsKey.car_information.toString(), c);
        return bundle;
    }

    // Singleton.
    /**
     * Singleton.
     * @return AnalyticsReporter instance.
     */
    public static AnalyticsReporter getInstance(){
        // Never creates the instance. It returns null until init has called ensureInstance.
        return peekInstance();
    }

    /**
     * Returns true only when collection was requested and the SIM check allows it. In every other
     * case the sender is switched off and false is returned.
     */
    public boolean setCollectionEnabled(boolean enabled){
        Logger2.info(TAG, "Analytics collection started.");
        boolean ret = true;
        // isCollectionAllowed is evaluated only when enabled is true, because the &&
        // short-circuits.
        if((true == enabled) && (true == isCollectionAllowed())){
            sender.setCollectionEnabled(true);
        }else{
            ret = false;
            sender.setCollectionEnabled(false);
        }
        return ret;
    }

    /**
     * Sends the same flattened settings as reportSettings, under a different event name, and has
     * no null branch.
     */
    public void reportSelfSettingExecute(UserConfigurationData userConfigurationData){
        sender.appendEvent(EventName.asp_self_setting_execute.toString(),
                buildSettingsBundle(userConfigurationData));
    }

    /**
     * Sends one connection_error_detect event with route, playback, connection, foreground,
     * processor, OS, device, SIM region, app version and activation state. It then sends one
     * command_log event for each entry in LogHistory.
     */
    public void reportErrorDetect(@NonNull AppErrorCode errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKey.error_code.toString(), String.valueOf(errorCode.getCode()));

        // Translates the service source mode. A mode not listed leaves unknown. reportAudioRoute
        // uses the same mapping.
        AudioRouteMode audioRouteMode = AudioRouteMode.unknown;
        switch (SoundTuneServiceClient.getInstance().getSourceMode()) {
            case STAND_ALONE:
                audioRouteMode = AudioRouteMode.stand_alone;
                break;
            case SP_GENUINE_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone;
                break;
            case MIX_GENUINE_SOURCE:
                audioRouteMode = AudioRouteMode.mix;
                break;
            case CAR_SOURCE:
                audioRouteMode = AudioRouteMode.carstereo;
                break;
            case THROUGH:
                audioRouteMode = AudioRouteMode.through;
                break;
            case SP_OTHER_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone_other;
                break;
            case MIX_OTHER_SOURCE:
                audioRouteMode = AudioRouteMode.mix_other;
                break;
            case SP_GENUINE_PURE_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone_pure;
                break;
            case MIX_GENUINE_PURE_SOURCE:
                audioRouteMode = AudioRouteMode.mix_pure;
                break;
            default:
                break;
        }
        bundle.putString(AnalyticsKey.audio_route_mode.toString(), audioRouteMode.toString());
        PlayState playState = PlayState.pause;
        // Only the engine's playing state is checked, so any non-playing state is reported as
        // pause.
        if (true == SoundTuneServiceClient.getEngine().isPlayingState()){
            playState = PlayState.play;
        }
        bundle.putString(AnalyticsKey.play_state.toString(), playState.toString());
        ConnectingMode connectingMode = ConnectingMode.otg;
        switch (SoundTuneServiceClient.getInstance().getConnectionMode()){
            case UNKNOWN:
                connectingMode = ConnectingMode.unknown;
                break;
            case AOA:
                connectingMode = ConnectingMode.aoa;
                break;
        }
        bundle.putString(AnalyticsKey.connecting_mode.toString(), connectingMode.toString());
        OperatingStatus operatingStatus = OperatingStatus.background;
        if(true == AppState.getInstance().isForeground()){
            operatingStatus = OperatingStatus.foreground;
        }
        bundle.putString(AnalyticsKey.operating_status.toString(), operatingStatus.toString());
        SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
        String model = soundProcessor.getModelName();
        bundle.putString(AnalyticsKey.asp_model.toString(), model);
        String asp_fw_version = soundProcessor.getFirmwareVersion();
        bundle.putString(AnalyticsKey.asp_fw_version.toString(), asp_fw_version);
        // A non-empty stored value takes priority, and the platform release string is used only
        // when the stored value is empty. The device model and app version below follow the same
        // rule.
        String osVer = PrefManager.getInstance().getOsVersion();
        if(true == osVer.equals("")){
            osVer = String.valueOf(android.os.Build.VERSION.RELEASE);
        }
        bundle.putString(AnalyticsKey.smartphone_os_version.toString(), osVer);
        String sphone_model = PrefManager.getInstance().getDeviceName();
        if(true == sphone_model.equals("")){
            sphone_model = android.os.Build.MODEL;
        }
        bundle.putString(AnalyticsKey.smartphone_model.toString(), sphone_model);
        String sphone_sim_region = CountryCodeHelper.getSimCountryCode(appContext);
        bundle.putString(AnalyticsKey.smartphone_sim_region.toString(), sphone_sim_region);
        String soundtune_version = PrefManager.getInstance().getAppVersion();
        if(true == soundtune_version.equals("")){
            try {
                String packageName = appContext.getPackageName();
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo;
                // API 33 and later use the PackageInfoFlags overload, and older releases use the
                // int-flags overload. Both request no extra data.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                }else{
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                }
                soundtune_version = String.valueOf(packageInfo.versionName);
            }catch (Exception e){
                // If the package lookup throws, the exception is logged and soundtune_version
                // stays the empty string it had.
                Logger2.error(TAG,e.toString(),e);
            }
        }
        bundle.putString(AnalyticsKey.soundtune_version.toString(), soundtune_version);
        // true only when the ASP session state is ACTIVATED. Every other state, including not yet
        // activated, reports false.
        Boolean connecting_complete = AspClient.getInstance().getSessionState()==ActivationState.ACTIVATED?true:false;
        bundle.putString(AnalyticsKey.connecting_complete.toString(), String.valueOf(connecting_complete));
        sender.appendEvent(EventName.connection_error_detect.toString(), bundle);

        // A fresh bundle is made for each log entry, so each command_log event carries exactly one
        // command.
        LogHistory history = LogHistory.getInstance();
        for(String command : history.getLogs()) {
            bundle = new Bundle();
            String commandCode = command;
            bundle.putString(AnalyticsKey.command.toString(), commandCode);
            sender.appendEvent(EventName.command_log.toString(), bundle);
        }
    }

    /**
     * Sends the screen's constant name as display_screen in a screen_tracking event.
     */
    public void reportScreen(ScreenName screenName){
        String screen = screenName.toString();
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKey.display_screen.toString(), screen);
        sender.appendEvent(EventName.screen_tracking.toString(), bundle);
    }

    /**
     * Converts the current effect choices to enum names and adds the live playing state, all in
     * one user_effect_settings event.
     */
    public void reportUserEffect(EqualizerPreset makeupEqPreset,
                                 BeatBlasterLevel superTodorokiPreset,
                                 LiveSimulation liveSimulationPreset,
                                 boolean soundEffectsPreset){
        Bundle bundle = new Bundle();
        // flat is both the default and the result for any preset type without a case below.
        MakeupEqMode makeupEqRet = MakeupEqMode.flat;
        switch (makeupEqPreset.getPresetType2()){
            case UNKNOWN:
                makeupEqRet = MakeupEqMode.unknown;
                break;
            case CUSTOM:
                makeupEqRet = MakeupEqMode.custom;
                break;
            case SUPER_BASS:
                makeupEqRet = MakeupEqMode.super_bass;
                break;
            case POWERFUL:
                makeupEqRet = MakeupEqMode.powerful;
                break;
            case NATURAL:
                makeupEqRet = MakeupEqMode.natural;
                break;
            case VOCAL:
                makeupEqRet = MakeupEqMode.vocal;
                break;
            case TODOROKI:
                makeupEqRet = MakeupEqMode.todoroki;
                break;
            case POP_ROCK:
                makeupEqRet = MakeupEqMode.pop_rock;
                break;
            case ELETRONICA:
                makeupEqRet = MakeupEqMode.eletronica;
                break;
            case SAMBA:
                makeupEqRet = MakeupEqMode.samba;
                break;
            case SERTANEJO:
                makeupEqRet = MakeupEqMode.sertanejo;
                break;
            case PRO:
                makeupEqRet = MakeupEqMode.pro;
                break;
            case BANDA:
                makeupEqRet = MakeupEqMode.banda;
                break;
            case DYNAMIC:
                makeupEqRet = MakeupEqMode.dynamic;
                break;
            case FORRO:
                makeupEqRet = MakeupEqMode.forro;
                break;
            case VIVID:
                makeupEqRet = MakeupEqMode.vivid;
                break;
            case JAZZ:
                makeupEqRet = MakeupEqMode.jazz;
                break;
            case ULTRA_BASS:
                makeupEqRet = MakeupEqMode.ultra_bass;
                break;
            case TRUE_ACOUSTIC:
                makeupEqRet = MakeupEqMode.true_acoustic;
                break;
            case EDM_BEAST:
                makeupEqRet = MakeupEqMode.edm_beast;
                break;
        }
        bundle.putString(AnalyticsKey.makeup_eq_mode.toString(), makeupEqRet.toString());
        // Only LOW and HIGH have cases, so every other level is reported as off.
        SuperTodorokiMode superTodorokiRet = SuperTodorokiMode.off;
        switch (superTodorokiPreset){
            case LOW:
                superTodorokiRet = SuperTodorokiMode.low;
                break;
            case HIGH:
                superTodorokiRet = SuperTodorokiMode.high;
                break;
        }
        bundle.putString(AnalyticsKey.super_todoroki_sound_mode.toString(), superTodorokiRet.toString());
        // Only the six listed modes have cases. Any other mode, including an off mode, is reported
        // as off.
        LiveSimulationMode liveSimulationRet = LiveSimulationMode.off;
        switch (liveSimulationPreset.getMode()) {
            case CONCERT_HALL:
                liveSimulationRet = LiveSimulationMode.concert_hall;
                break;
            case OPEN_AIR:
                liveSimulationRet = LiveSimulationMode.open_air;
                break;
            case CLUB:
                liveSimulationRet = LiveSimulationMode.club;
                break;
            case CAFE:
                liveSimulationRet = LiveSimulationMode.cafe;
                break;
            case OPERA_HALL:
                liveSimulationRet = LiveSimulationMode.opera_hall;
                break;
            case DJ_DANCE_PARTY:
                liveSimulationRet = LiveSimulationMode.dj_dance_party;
                break;
            default:
                break;
        }
        bundle.putString(AnalyticsKey.live_simulation_mode.toString(), liveSimulationRet.toString());
        // The boolean is sent as "true" or "false".
        bundle.putString(AnalyticsKey.sound_effect_enabled.toString(), String.valueOf(soundEffectsPreset));
        PlayState playState = PlayState.pause;
        if (true == SoundTuneServiceClient.getEngine().isPlayingState()){
            playState = PlayState.play;
        }
        bundle.putString(AnalyticsKey.play_state.toString(), playState.toString());
        sender.appendEvent(EventName.user_effect_settings.toString(), bundle);
    }

    // 再生操作に対するユーザ操作を検知した場合。
    public void reportPlayOperation(PlayOperation operation){
        Bundle bundle = new Bundle();
        // The operation's constant name is sent as the kind.
        bundle.putString(AnalyticsKey.play_operation_kind.toString(), operation.toString());
        sender.appendEvent(EventName.play_operation.toString(), bundle);
    }

    // プレイステータスの変化を検知した場合。
    public void reportPlayStateChange(Boolean isPlayingOrPaused){
        Bundle bundle = new Bundle();
        // Starts as pause and becomes play only when the argument is true.
        String playState = PlayState.pause.toString();
        if(true == isPlayingOrPaused){
            playState = PlayState.play.toString();
        }
        bundle.putString(AnalyticsKey.play_state.toString(), playState);
        sender.appendEvent(EventName.play_state_change.toString(), bundle);
    }

    // ミニプレイヤーの最大化、最小化を行った場合。
    public void reportMiniPlayerResize(MiniPlayerSize sizeChanged){
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsKey.mini_player_size.toString(), sizeChanged.toString());
        sender.appendEvent(EventName.miniplayer_resize.toString(), bundle);
    }

    /**
     * Sends the processor serial and the accumulated usage times as one comma-separated value.
     */
    public void reportUsageStatus(UserLog userLog){
        Bundle bundle = new Bundle();
        SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
        bundle.putString(AnalyticsKey.asp_serial_no.toString(), soundProcessor.getSerialNumber());
        // Ten fields in this order: total operating time, then car, genuine-smartphone and
        // other-smartphone source times for iOS, OTG and AOA in turn.
        String c = String.valueOf(userLog.getTotalOperatingTime());
        c += "," + String.valueOf(userLog.getIosCarSourceTime());
        c += "," + String.valueOf(userLog.getIosSpGenSourceTime());
        c += "," + String.valueOf(userLog.getIosSpOtherSourceTime());
        c += "," + String.valueOf(userLog.getOtgCarSourceTime());
        c += "," + String.valueOf(userLog.getOtgSpGenSourceTime());
        c += "," + String.valueOf(userLog.getOtgSpOtherSourceTime());
        c += "," + String.valueOf(userLog.getAoaCarSourceTime());
        c += "," + String.valueOf(userLog.getAoaSpGenSourceTime());
        c += "," + String.valueOf(userLog.getAoaSpOtherSourceTime());
        bundle.putString(AnalyticsKey.asp_accumulated_time.toString(), c);
        sender.appendEvent(EventName.asp_usage_status.toString(), bundle);
    }

    /**
     * A non-null configuration is sent in full as asp_settings. A null one produces
     * asp_settings_empty, which carries only the serial number.
     */
    public void reportSettings(UserConfigurationData userConfigurationData){
        if(userConfigurationData != null){
            sender.appendEvent(EventName.asp_settings.toString(),
                    buildSettingsBundle(userConfigurationData));
        }else{
            // UserConfigurationDataのnull値を検知した場合。
            Bundle bundle = new Bundle();
            SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
            bundle.putString(AnalyticsKey.asp_serial_no.toString(), soundProcessor.getSerialNumber());
            sender.appendEvent(EventName.asp_settings_empty.toString(), bundle);
        }
    }

    /**
     * The volume is sent as a decimal string together with the processor serial.
     */
    public void reportVolumeSetting(int volume){
        Bundle bundle = new Bundle();
        SoundProcessor soundProcessor = SoundTuneServiceClient.getInstance().getSoundProcessor();
        bundle.putString(AnalyticsKey.asp_serial_no.toString(), soundProcessor.getSerialNumber());
        bundle.putString(AnalyticsKey.asp_master_volume.toString(), String.valueOf(volume));
        sender.appendEvent(EventName.asp_volume_setting.toString(), bundle);
    }

    // SoundTuneでスマホ外部出力の状態を認識した時。
    public void reportAudioRoute(EventTrigger trigger){
        // Finds the current music-stream output device through reflection, names it with
        // routeNames when it can, and sends it with the trigger, source mode and connection mode.
        Bundle bundle = new Bundle();
        Object result = null;

        try {
            // AudioSystem is looked up by name at runtime and getDevicesForStream is resolved
            // reflectively. Every failure is caught below and leaves result null.
            Class<?> clazz = Class.forName("android.media.AudioSystem");
            Method method = clazz.getMethod("getDevicesForStream", int.class);
            // A null receiver is passed because the method is invoked as a static method.
            Object invokeObj = null;
            Object[] objs = new Object[1];
            objs[0] = AudioManager.STREAM_MUSIC;
            result = method.invoke(invokeObj, objs);
        } catch (ClassNotFoundException e1){
            Logger2.error(TAG, e1.getStackTrace().toString());
        } catch (NoSuchMethodException e2) {
            Logger2.error(TAG, e2.getStackTrace().toString());
        } catch (IllegalAccessException e3) {
            Logger2.error(TAG, e3.getStackTrace().toString());
        } catch (InvocationTargetException e4) {
            Logger2.error(TAG, e4.getStackTrace().toString());
        } catch (Exception e) {
            Logger2.error(TAG, e.getStackTrace().toString());
        }
        Integer deviceCode = null;
        try {
            // The result goes through its string form to an Integer. A null result becomes "null",
            // which throws NumberFormatException, so deviceCode stays null.
            deviceCode = Integer.valueOf(String.valueOf(result));
        } catch (NumberFormatException e) {
            // No numeric device value; the raw value is reported below.
        }
        // For example, a result of 128 parses to 128 and maps to "bt_a2dp". A result of 130 has
        // two bits set, misses the map and is sent as "130". A null result misses too, because a
        // HashMap lookup with a null key returns null, and is sent as "null".
        String output = routeNames.get(deviceCode);
        if(output == null) {
            output = String.valueOf(result);
        }
        bundle.putString(AnalyticsKey.audio_route_output.toString(), output);
        bundle.putString(AnalyticsKey.event_trigger.toString(), trigger.toString());
        AudioRouteMode audioRouteMode = AudioRouteMode.unknown;
        switch (SoundTuneServiceClient.getInstance().getSourceMode()) {
            case STAND_ALONE:
                audioRouteMode = AudioRouteMode.stand_alone;
                break;
            case SP_GENUINE_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone;
                break;
            case MIX_GENUINE_SOURCE:
                audioRouteMode = AudioRouteMode.mix;
                break;
            case CAR_SOURCE:
                audioRouteMode = AudioRouteMode.carstereo;
                break;
            case THROUGH:
                audioRouteMode = AudioRouteMode.through;
                break;
            case SP_OTHER_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone_other;
                break;
            case MIX_OTHER_SOURCE:
                audioRouteMode = AudioRouteMode.mix_other;
                break;
            case SP_GENUINE_PURE_SOURCE:
                audioRouteMode = AudioRouteMode.smartphone_pure;
                break;
            case MIX_GENUINE_PURE_SOURCE:
                audioRouteMode = AudioRouteMode.mix_pure;
                break;
            default:
                break;
        }
        bundle.putString(AnalyticsKey.audio_route_mode.toString(), audioRouteMode.toString());
        // Same connection-mode mapping as in reportUsbConnect: UNKNOWN and AOA are mapped, and
        // everything else falls back to otg.
        ConnectingMode connectingMode = ConnectingMode.otg;
        switch (SoundTuneServiceClient.getInstance().getConnectionMode()){
            case UNKNOWN:
                connectingMode = ConnectingMode.unknown;
                break;
            case AOA:
                connectingMode = ConnectingMode.aoa;
                break;
        }
        bundle.putString(AnalyticsKey.connecting_mode.toString(), connectingMode.toString());
        sender.appendEvent(EventName.smartphone_audio_route.toString(), bundle);
    }

    /**
     * Joins the entries from index band through lastBand with commas, skipping indices beyond the
     * list's end. If the list is empty or band is past its end, the result is an empty string.
     */
    private String formatEqBand(ArrayList<MultiBandEq.BandGain> bandArray, int band, int lastBand){
        String c = "";
        if((bandArray.size() > 0) && (band < bandArray.size())) {
            // The first entry is written with BandGain.toString(). The entries after it are
            // written from getGain through formatFloat.
            c = bandArray.get(band).toString();
            for (int i = band + 1; i <= lastBand ; i++) {
                // This check caps the loop at the list's size. For example, with 25 entries the
                // range 20-29 yields only indices 20 to 24.
                if(i < bandArray.size()) {
                    float bandGain = bandArray.get(i).getGain();
                    c += "," + formatFloat(bandGain);
                }
            }
        }
        return c;
    }

    /**
     * Formats with one decimal place and a dot as the decimal separator, for example 3.14f gives
     * "3.1".
     */
    private String formatFloat(float val){
        // Locale.US fixes the decimal separator as a dot. With a locale that uses a decimal comma,
        // values would come out as "3,1" and would blur into the comma-separated lists built
        // above.
        return String.format(Locale.US, "%.01f", val);
    }
}
