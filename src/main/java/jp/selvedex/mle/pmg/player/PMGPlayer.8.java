package jp.selvedex.mle.pmg.player;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.player.service.PMGPlayerService;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {
    private static final String TAG = "LIBPMG";

    private PMGJni mPMGJni;
    private PMGPlayerInformation[] mPlayerInfo;

    private ArrayList<PMGPlayerListener> mListeners;
    private PlayerStatus mPlayerStatus;
    private TimeAlignmentStatus mTimeAlignmentStatus;
    private int mCurrentTrackNo;
    private int mPlayerIdNext;
    private static int mPlayerIdCurrent;
    private int mErrorMusicID;
    private boolean mIsSingNowSupported;
    private SingNowStatus mSingNowStatus;
    private PlayerStatus.RepeatMode mPlayerRepeatMode;
    private Context mContext;
    private Intent mPlayerServiceIntent;
    private Notification mNotification;
    private int mNotificationId;
    private PMGPlayer mPMGPlayer;
    private boolean mUsbConnected;
    private PMGPlayerHandler mHandler;

    private int mPostSpeAnaNumBands;
    private int mPostSpeAnaInterval;
    private boolean mPostSpeAnaStarted;

    public enum ResultCode {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC,
        TIME_OUT
    }

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    private enum PlayerSwitchType {
        MIX_PLAY(0),
        TRACK_UP(1),
        ;

        private int mValue;

        PlayerSwitchType(int value) {
            mValue = value;
        }

        /**
         * get enum value
         *
         * @return enum value
         */
        public int getValue() {
            return mValue;
        }
    }

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
    }

    public ResultCode setRepeatMode(PlayerStatus.RepeatMode repeatMode) {
        ResultCode result = ResultCode.SUCCESS;
        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }
        PlayerStatus.RepeatMode currentRepeatMode = mPlayerStatus.getRepeatMode();
        // The status takes the new mode at once, even on the paths below that return early.
        // mPlayerRepeatMode is updated only at the end.
        mPlayerStatus.setRepeatMode(repeatMode);
        if (currentRepeatMode == repeatMode) {
            return ResultCode.SUCCESS;
        }
        PlayerStatus.PlayStatus status =  mPlayerStatus.getPlayStatus();
        // During mix play, in the initialized state and while a track change is running, the slave
        // deck is left as is and only the stored mode changes.
        if (status == PlayerStatus.PlayStatus.MIX_PLAY) {
            return ResultCode.SUCCESS;
        }
        if (status == PlayerStatus.PlayStatus.INITIALIZED) {
            return ResultCode.SUCCESS;
        }
        if (isTrackChanging()) {
            return ResultCode.SUCCESS;
        }
        // wait until the player status has switched
        if (status == PlayerStatus.PlayStatus.PAUSE ||
                status == PlayerStatus.PlayStatus.PAUSE_START) {
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
        } else {
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        }
        if (!isEnablePlayerInfo()) {
            Logger2.e(TAG, "Player is already closed.");
            return ResultCode.FAILED;
        }
        if (isMusicDataLoaded(mPlayerIdCurrent) && isMusicDataLoaded(mPlayerIdNext)) {

            // Once both decks are loaded, the mix is skipped if the current position is within one
            // second of the mix point, since the crossfade is about to start and the slave deck
            // should stay as is.
            if (mPMGJni.getCurrentPosition(mPlayerIdCurrent) + msecToChannelSample(1000) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()) {
                return ResultCode.SUCCESS;
            }
        }
        // The next track is computed with the new repeat mode, so a mode change can select a
        // different following track than the one already loaded in the slave deck.
        int nextTrackNo = getNextTrackNo(mCurrentTrackNo, repeatMode, false);
        boolean isNext = false;
        if (isMusicDataLoaded(mPlayerIdNext)) {
            // A loaded next deck is reloaded when it holds the wrong track, or when no next track
            // exists (-1) and it must be emptied.
            if (mPlayerInfo[mPlayerIdNext].getTrackNo() != nextTrackNo || nextTrackNo == -1) {
                isNext = true;
            } else {
                isNext = false;
            }
        } else {
            // With nothing loaded, a reload is needed only if some next track exists.
            if (nextTrackNo == -1 ) {
                isNext = false;
            } else {
                isNext = true;
            }
        }

        // The wait above can overlap a close, so the player info is checked again before it is
        // touched.
        if (!isEnablePlayerInfo()) {
            Logger2.e(TAG, "Player is already closed.");
            return ResultCode.FAILED;
        }

        if (true == isNext) {
            // unload the next track
            if (isMusicDataLoaded(mPlayerIdNext)) {
                // The slave decoder is closed and its info cleared before the data source is
                // reset, and the master range is then saved again for mix play. The load below
                // depends on that empty slave slot.
                decoderCloseProxy(mPlayerIdNext);
                mPlayerInfo[mPlayerIdNext].initAll();
                mPMGJni.initializeDataSource();
                savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
            }
            if (nextTrackNo != -1) {
                // load the next track
                result = loadMusicData(PlayerType.SLAVE, nextTrackNo);
                if (result != ResultCode.SUCCESS) {
                    // A failed load of the next track is reported through the listeners but still
                    // counts as success, so the repeat mode change itself is kept.
                    notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    result = ResultCode.SUCCESS;
                }
            } else {
                result = ResultCode.SUCCESS;
            }
        }

        if (result == ResultCode.SUCCESS) {
            mPlayerRepeatMode = repeatMode;
        }
        return result;
    }

    public ResultCode setSoundFieldCustomData(byte[] fl, byte[] rl, byte[] fc, byte[] sw) {

        // Only the front left and rear left data are checked here. fc and sw are passed on
        // unchecked, even when null.
        if (fl == null || rl == null) {
            Logger2.e(TAG, "sfc custom-frontData null");
            return ResultCode.FAILED;
        }

        if (!mPMGJni.setSoundFieldCustomData(fl, rl, fc, sw)) {
            return ResultCode.FAILED;
        }

        return ResultCode.SUCCESS;
    }

    public ResultCode setTempoScale(float tempo_scale) {
        ResultCode rc = ResultCode.SUCCESS;
        if (null == mPMGJni) return ResultCode.FAILED;
        if (!isMusicDataLoaded(mPlayerIdCurrent)) return ResultCode.FAILED;
        if (!mPMGJni.setTempoScale(mPlayerIdCurrent, tempo_scale)) {
            rc = ResultCode.FAILED;
        }

        // The tempo is stored in the status even when the native call fails, while the failure is
        // still returned.
        mPlayerStatus.setTempoScale(tempo_scale);
        return rc;
    }

    public ResultCode setTimeAlignment(TimeAlignmentValue timeAlignmentValue) {
        ResultCode rc = ResultCode.SUCCESS;

        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        boolean result = mPMGJni.setTimeAlignment(
                timeAlignmentValue.getLeft_ch0(),
                timeAlignmentValue.getRight_ch0(),
                timeAlignmentValue.getLeft_ch1(),
                timeAlignmentValue.getRight_ch1(),
                timeAlignmentValue.getLeft_ch2(),
                timeAlignmentValue.getRight_ch2(),
                timeAlignmentValue.getLeft_ch3(),
                timeAlignmentValue.getRight_ch3(),
                timeAlignmentValue.getRear_center());

        if(true == result) {
            mTimeAlignmentStatus.setTimeAlignmentValue(timeAlignmentValue);
        } else {
            rc = ResultCode.FAILED;
        }

        return rc;
    }

    public ResultCode setUsbDevice(int fd, int pid, int vid, String name, byte[] rawDescriptors, int rawDescriptorsLength) {
        ResultCode result = ResultCode.SUCCESS;
        Logger2.d(TAG, "setUsbDevice fd = " + fd);
        Logger2.d(TAG, "setUsbDevice pid = " + pid);
        Logger2.d(TAG, "setUsbDevice vid = " + vid);
        Logger2.d(TAG, "setUsbDevice rawDescriptorsLength = " + rawDescriptorsLength);

        int ret = mPMGJni.setUsbDevice(fd, pid, vid, name, rawDescriptors, rawDescriptorsLength);
        // 100: success, 103: time out
        if (ret == 100) {
            // The connected flag is set before startUsb so that the USB start sees the device as
            // connected.
            mUsbConnected = true;
            startUsb();
        } else {
            Logger2.e(TAG, "setUsbDevice error ");

            result = ResultCode.FAILED;

            switch (ret) {
                case 103:
                    result = ResultCode.TIME_OUT;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public ResultCode singNowChangeGuideVoice(
            String jlang, String transAppVer, String transTimeStamp,
            ByteBuffer jdic1, ByteBuffer jdic2, ByteBuffer jdic3) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }

        ResultCode result = ResultCode.SUCCESS;

        // The guide voice cannot be changed during playback.
        if(isPlaying()) {
            return ResultCode.FAILED;
        }

        if(null == mPMGJni) return ResultCode.FAILED;

        int ret = mPMGJni.saChangeGuideVoice(
                jlang, transAppVer, transTimeStamp,
                jdic1, jdic2, jdic3);

        // 600: SingNow call succeeded
        if (ret != 600) {
            result = ResultCode.FAILED;
        }
        return result;
    }

    public float singNowGetGuideBalance() {
        if (!mIsSingNowSupported) {
            return 0.0f;
        }

        if(null == mPMGJni) return 0.0f;
        return mPMGJni.getGuideBalance();
    }

    public String singNowGetTTSVersion() {
        if (!mIsSingNowSupported) {
            return "";
        }
        if(null == mPMGJni) return "";
        return mPMGJni.getTTSVersion();
    }

    public ResultCode singNowInitialize(String tempDir) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;

        if(isPlaying()) {
            return ResultCode.FAILED;
        }
        // The SingNow engine is closed before it is opened again, so repeated initialization
        // starts from a fresh session.
        mPMGJni.saClose();

        int ret = mPMGJni.saOpen(tempDir);
        // The TTS version is recorded even if the open fails.
        mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

        if (ret != 600) {
            return ResultCode.FAILED;
        } else {
            // After the open succeeds, the stored enable flag, guide balance and emphasis flag are
            // sent to the engine in that order. The first failure ends the call.
            result = singNowSetEnable(mSingNowStatus.isSingNowEnable());
            if (result != ResultCode.SUCCESS) {
                return result;
            }
            result = singNowSetGuideBalance(mSingNowStatus.getGuideBalance());
            if (result != ResultCode.SUCCESS) {
                return result;
            }
            result = singNowSetEmphasiseEnanble(mSingNowStatus.isEmphasiseEnable());
        }
        return result;
    }

    public ResultCode singNowSetEmphasiseEnanble(boolean enalbe) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;

        int ret = 0;
        if (enalbe) {
            ret = mPMGJni.emphasiseOn();
        } else {
            ret = mPMGJni.emphasiseOff();
        }
        if (ret != 600) {
            result = ResultCode.FAILED;
        } else {
            mSingNowStatus.setEmphasiseEnable(enalbe);
        }
        return result;
    }

    public ResultCode singNowSetEnable(boolean enalbe) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;

        int ret = 0;
        if (enalbe) {
            ret = mPMGJni.singNowUse();

        } else {
            ret = mPMGJni.singNowCancel();

        }
        if (ret != 600) {
            result = ResultCode.FAILED;
        } else {
            mSingNowStatus.setSingNowEnable(enalbe);
        }
        return result;
    }

    public ResultCode singNowSetGuideBalance(float guide) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;
        int ret = mPMGJni.setGuideBalance(guide);


        if (ret != 600) {
            result = ResultCode.FAILED;
        }

        // The balance read back from the engine is stored, not the requested value, so the status
        // shows what the engine holds even when the set fails.
        mSingNowStatus.setGuideBalance(mPMGJni.getGuideBalance());

        return result;
    }

    public ResultCode singNowSetGuideMode(int guide_mode) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;

        // A negative mode is rejected before any native call.
        if (guide_mode < 0) return ResultCode.FAILED;

        int ret0 = mPMGJni.setGuideMode(0, guide_mode);
        int ret1 = mPMGJni.setGuideMode(1, guide_mode);

        // The mode is applied to both targets 0 and 1, and the call counts as success if either of
        // them accepts it.
        if (ret0 != 600 && ret1 != 600) {
            result = ResultCode.FAILED;
        } else {
            mSingNowStatus.setGuideMode(guide_mode);
        }
        return result;
    }

    public ResultCode startPlayerService(Context context, Notification notification, int notificationId) {
        ResultCode ret = ResultCode.SUCCESS;

        if (!isPlayerReady()) {
            Logger2.d(TAG, "Player is not initialized");
            return ResultCode.FAILED;
        }

        if (isPlayerServiceActive()) {
            Logger2.w(TAG, "PlayerService is already started.");
            return ret;
        }

        if (context == null || notification == null) {
            return ResultCode.FAILED;
        }

        // The application context is kept, not the caller's context, so the player does not keep a
        // reference to the caller.
        mContext = context.getApplicationContext();
        mNotification = notification;
        mNotificationId = notificationId;

        PMGPlayerService.setPMGPlayer(mPMGPlayer);

        mPlayerServiceIntent = new Intent(mContext, PMGPlayerService.class);
        // From API 26 on, the service is started only if it is already seen as active at this
        // point. Otherwise everything set above is rolled back. Below 26, the intent is only
        // prepared here.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            if (!isPlayerServiceActive()) {

                mPlayerServiceIntent = null;
                PMGPlayerService.setPMGPlayer(null);
                mContext = null;
                ret = ResultCode.FAILED;
            } else {
                startService();
            }
        }
        return ret;
    }

    public ResultCode startPostSpectrumAnalyze(int channel, int numBands, boolean withMix, int intervalTime) {
        ResultCode result = ResultCode.SUCCESS;;

        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        if (mPostSpeAnaStarted) {
            return ResultCode.FAILED;
        }

        // The interval is the sleep time between polls, so it must be positive.
        if (intervalTime <= 0) {
            return ResultCode.FAILED;
        }

        boolean bRet = mPMGJni.startPostSpectrumAnalyzer(channel, numBands, withMix);
        // The band count and interval are stored even if the start fails. The polling thread reads
        // them on each pass.
        mPostSpeAnaNumBands = numBands;
        mPostSpeAnaInterval = intervalTime;

        if (!bRet) {
            Logger2.e(TAG, "Failed to start Spectrum Analyzer.");
            return ResultCode.FAILED;
        }

        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                while (mPostSpeAnaStarted) {
                    // A new buffer is made on every pass, so listeners can keep the array they
                    // were given.
                    float [] array = new float[mPostSpeAnaNumBands];
                    int [] maxBand = new int[1];
                    boolean bRet = mPMGJni.getPostSpeAnaData(array, maxBand);
                    // Data is sent on only while the player is playing. In other states the poll
                    // still runs but its result is dropped.
                    if ((true == bRet) && (true == isPlaying())) {
                        for (PMGPlayerListener listener : mListeners) {
                            listener.onCompletePostSpeAna(array, maxBand[0]);
                        }
                    }

                    try {
                        //noinspection BusyWait
                        Thread.sleep(mPostSpeAnaInterval);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The flag is set before the thread starts so that its loop sees true on the first check.
        // The loop ends after stopPostSpectrumAnalyze clears it and the current sleep finishes.
        mPostSpeAnaStarted = true;
        thread.start();
        return result;
    }

    public ResultCode stopPlayerService() {
        ResultCode ret = ResultCode.SUCCESS;

        if (!isPlayerServiceActive()) {
            Logger2.w(TAG, "PlayerService is already stopped.");
            return ret;
        }

        mNotification = null;
        mNotificationId = 0;

        // The service is stopped directly only below API 26. On newer versions the context and
        // intent are kept, and only the notification data is cleared here.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            if (null != mPlayerServiceIntent) {
                mContext.stopService(mPlayerServiceIntent);
                mPlayerServiceIntent = null;
            }
            mContext = null;
        }

        return ret;
    }

    public ResultCode stopPostSpectrumAnalyze() {
        ResultCode result = ResultCode.SUCCESS;

        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        if (!mPostSpeAnaStarted) {
            return result;
        }

        // The flag is cleared before the native stop, so the polling thread exits after its
        // current pass.
        mPostSpeAnaStarted = false;
        mPMGJni.stopPostSpectrumAnalyzer();
        return result;
    }

    public ResultCode trackDown() {
        return trackChange(TrackChgMode.TRACK_DOWN);
    }

    public ResultCode trackUp() {
        return trackChange(TrackChgMode.TRACK_UP);
    }

    public void usbAudioFatalError() {
        if(null != mHandler) {
            // The error is posted to the handler instead of being handled here, so it is dealt
            // with on the handler's thread. Without a handler, it is dropped.
            Message msg = Message.obtain(mHandler, MsgID.PMG_PLAYER_USBAUDIO_FATAL_ERROR.getValue(), null);
            mHandler.sendMessage(msg);
        }
    }

    public void usbMidiSendError() {
        if(null != mHandler) {
            Message msg = Message.obtain(mHandler, MsgID.PMG_PLAYER_MIDI_SEND_ERROR.getValue(), null);
            mHandler.sendMessage(msg);
        }
    }
}
