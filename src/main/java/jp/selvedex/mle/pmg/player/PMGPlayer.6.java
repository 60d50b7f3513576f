package jp.selvedex.mle.pmg.player;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.OutputLevelRange;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {

    private static int mPlayerIdCurrent;

    private PMGJni mPMGJni;

    private PMGPlayerInformation[] mPlayerInfo;

    private int mPlayerIdNext;

    private boolean mSendPauseNotification;

    private boolean mIsAnalyzing;
    private Thread mAnalyzeThread;
    private AnalyzeThread mAnalyzeThreadRunnable;

    private boolean mIsSingNowSupported;

    private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable;
    private Thread mAccessoryMidiRcvThread;
    private OutputStream mAccessoryMidiOutputStream;
    private InputStream mAccessoryMidiInputStream;

    private PMGPlayerHandler mHandler;

    private Context mContext;

    private Intent mPlayerServiceIntent;

    private SmartShuffleThread mSmartShuffleThread;

    private int mPrevDurationID;
    private int mPrevDurationSec;

    private int mDBID;

    private boolean mIsSmartShuffling;

    /**
     * Starts background analysis of the given music IDs. Only one run at a time, and an empty list
     * fails. A null list throws, because size() is called without a null check.
     */
    public ResultCode executeMusicAnalyze(ArrayList<Integer> idList) {
        ResultCode ret = ResultCode.SUCCESS;
        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }
        if (true == mIsAnalyzing) {
            return ResultCode.BEING_ANALYZED;
        }
        if (idList.size() == 0) {
            return ResultCode.FAILED;
        }

        // The runnable is reused while non-null, so it keeps the ID list from its first creation.
        // A Thread can be started only once, so a repeat call with a finished thread still
        // referenced makes start() throw IllegalThreadStateException.
        if (null == mAnalyzeThreadRunnable) {
            mAnalyzeThreadRunnable = new AnalyzeThread(idList);
            if (null != mAnalyzeThread) {
                mAnalyzeThread = null;
            }
        }
        if (null == mAnalyzeThread && null != mAnalyzeThreadRunnable) {
            mAnalyzeThread = new Thread(mAnalyzeThreadRunnable);
        }

        Thread analyzeThread = mAnalyzeThread;
        if (null != analyzeThread) {
            // mIsAnalyzing is set before start() so a concurrent second request returns
            // BEING_ANALYZED instead of starting another thread.
            mIsAnalyzing = true;
            analyzeThread.start();
        } else {
            mAnalyzeThreadRunnable = null;
            mAnalyzeThread = null;
            ret = ResultCode.FAILED;
        }
        return ret;
    }

    /**
     * Starts a smart shuffle on a new thread. Fails when the player is not ready, a shuffle is
     * already running, or the list is null or empty.
     */
    public ResultCode executeSmartShuffle(int seedMusicId, ArrayList<Integer> musicIdList) {
        ResultCode ret = ResultCode.SUCCESS;
        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }
        if (mIsSmartShuffling) {
            return ResultCode.FAILED;
        }
        if (null == musicIdList) {
            return ResultCode.FAILED;
        }
        if (musicIdList.size() == 0) {
            return ResultCode.FAILED;
        }

        // -1 means no seed music; otherwise the seed must be in the list and already analyzed
        if (seedMusicId != -1) {
            boolean found = false;
            for (Integer musicId : musicIdList) {
                if (musicId.intValue() == seedMusicId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return ResultCode.FAILED;
            }

            int[] has = new int[1];
            has[0] = 0;
            // The native call writes the flag into has[0]. Its return value is ignored, so the 0
            // preset above makes a failed lookup count as "not analyzed".
            mPMGJni.getHasMusicFeatureData(mDBID, seedMusicId, has);
            if (has[0] == 0) {
                return ResultCode.FAILED;
            }
        }

        // The flag is set before start() so a second call made while the thread spins up is
        // rejected by the check above.
        SmartShuffleThread shuffleThread = mSmartShuffleThread = new SmartShuffleThread(seedMusicId, musicIdList, false);
        mIsSmartShuffling = true;
        shuffleThread.start();
        return ret;
    }

    /**
     * Pauses without the service intent or context, which are cleared first. Unlike pause(), this
     * does not raise mSendPauseNotification.
     */
    public void forcePause() {
        if (!isPlayerReady()) {
            return;
        }
        if (isPlaying()) {
            mPlayerServiceIntent = null;
            mContext = null;
            pauseMain();
        }
    }

    /**
     * Returns 0 both when the player is not ready and when the lookup fails, so 0 cannot be told
     * apart from a real BPM.
     */
    public float getBPM(int musicID) {
        if (!isPlayerReady()) {
            return 0;
        }
        float[] rBPM = new float[1];
        rBPM[0] = 0.0f;

        boolean result = mPMGJni.getBpm(mDBID, musicID, rBPM);
        if (true == result) {
            return rBPM[0];
        }
        return 0.0f;
    }

    /**
     * Returns -1 when there is no ready player or no loaded music in the current slot.
     */
    public int getCurrentMusicID() {
        if (!isPlayerReady()) {
            return -1;
        }

        if (!isMusicDataLoaded(mPlayerIdCurrent)) {
            return -1;
        }

        return (mPlayerInfo[mPlayerIdCurrent].getMusicID());
    }

    public PlayRange getCurrentMusicPlayRange() {
        PlayRange playRange = getMusicPlayRange(mPlayerIdCurrent);
        return playRange;
    }

    /**
     * The native position is in channel samples and is converted to milliseconds.
     */
    public int getCurrentPosition() {
        if (!isPlayerReady()) {
            return 0;
        }

        if (!isMusicDataLoaded(mPlayerIdCurrent)) {
            return 0;
        }

        int sample = mPMGJni.getCurrentPosition(mPlayerIdCurrent);

        return channelSampleToMsec(sample);
    }

    private int mCurrentTrackNo;

    public int getCurrentTrackNo() {
        return mCurrentTrackNo;
    }

    /**
     * Returns the duration in milliseconds, despite the field name mPrevDurationSec. Example:
     * durationUs 215000000 gives 215000. The ID is cached before the readiness and path checks, so
     * a repeat call for the same ID returns the earlier value, 0 after a failure, without
     * retrying.
     */
    public int getDuration(int id) {
        // the last looked-up duration is cached per music ID
        if (id == mPrevDurationID) {
            return mPrevDurationSec;
        }
        mPrevDurationID = id;

        if (!isPlayerReady()) {
            return 0;
        }

        String filePath = mPMGJni.getMusicPath(mDBID, id);

        if (null == filePath) return 0;

        MediaExtractor mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(filePath);
            // Only track 0 is read. An exception from setDataSource or a missing "durationUs" key
            // leaves the extractor unreleased, because release runs only on the success path.
            mPrevDurationSec = (int) (mExtractor.getTrackFormat(0).getLong("durationUs") / 1000);
        } catch (Exception e) {
            Logger2.e("LIBPMG", "MediaExtractor.setDataSource");
            mPrevDurationSec = 0;
            return 0;
        }
        mExtractor.release();
        return mPrevDurationSec;
    }

    private FilterStatus mFilterStatus;

    public FilterStatus getFilterStatus() {
        return mFilterStatus;
    }

    public float getGain(int musicID) {
        if (!isPlayerReady()) {
            return 0.0f;
        }

        float[] rGain = new float[1];
        rGain[0] = 1.0f;
        float dba;

        boolean result = mPMGJni.getSoundLevel(mDBID, musicID, rGain);
        if (true == result) {
            // The native call reports a linear gain, converted here to decibels: 20*log10(g).
            // Example: g 0.5 gives about -6.02 dB, and g 1.0 gives 0 dB. A failed lookup returns 0
            // dB, the same value as unity gain.
            dba = (float) (20 * Math.log10(rGain[0]));
            return dba;
        }

        return 0.0f;
    }

    /**
     * Returns null, not an empty list, when the DB is closed, has no IDs, or the native list read
     * fails.
     */
    public ArrayList<Integer> getIDList() {
        ArrayList<Integer> list = null;
        if (mDBID < 0) {
            Logger2.d("LIBPMG", "Music DB not opened");
            return null;
        }
        int listSize = PMGJni.getInstance().getNumMusicIDs(mDBID);
        if (listSize > 0) {
            int[] idList = new int[listSize];
            boolean result = PMGJni.getInstance().getMusicIDList(mDBID, idList);
            if (true == result) {
                list = new ArrayList<Integer>();
                for (int i = 0; i < listSize; i++) {
                    list.add(idList[i]);
                }
            }
        }

        if (null == list) {
            Logger2.d("LIBPMG", "no ID list");
        } else {
            Logger2.d("LIBPMG", "ID list size=" + list.size());
        }

        return list;
    }

    private MultiBandEqualizerStatus mMultiBandEqualizerStatus;

    /**
     * Returns null when a native preset lookup does not return 100. The CUSTOM preset comes from
     * the stored custom data instead of the native table.
     */
    public ArrayList<Float> getMultiBandEqualizerPreset(
            MultiBandEqualizerStatus.EqualizerType eqType,
            MultiBandEqualizerStatus.PresetId presetId) {

        ArrayList<Float> bandGainArrayList = null;

        // The array is sized per EQ type, and the native call fills up to that many bands.
        int infoSize = mMultiBandEqualizerStatus.getBandGainInfoSize(eqType);
        float[] bandGainArray = new float[infoSize];

        if (presetId.getValue() ==
                MultiBandEqualizerStatus.PresetId.CUSTOM.getValue()) {
            mMultiBandEqualizerStatus.getCustomData(eqType, bandGainArray);
            bandGainArrayList = new ArrayList<Float>();
            for (int i = 0; i < infoSize; i++) {
                bandGainArrayList.add(bandGainArray[i]);
            }

        } else {
            int result = PMGJni.getInstance().getBandEq(eqType.getValue(),
                    presetId.getValue(), bandGainArray);
            if (100 == result) {
                bandGainArrayList = new ArrayList<Float>();
                for (int i = 0; i < infoSize; i++) {
                    bandGainArrayList.add(bandGainArray[i]);
                }
            }
        }
        return bandGainArrayList;

    }

    public MultiBandEqualizerStatus getMultiBandEqualizerStatus() {
        return mMultiBandEqualizerStatus;
    }

    /**
     * Returns -1 when the DB is closed, the path is null, or the lookup fails.
     */
    public int getMusicID(String filePath) {
        int id = -1;
        if (mDBID < 0) {
            Logger2.d("LIBPMG", "Music DB not opened");
            return -1;
        }
        if (null == filePath) {
            Logger2.d("LIBPMG", "Invalid path");
            return -1;
        }

        int[] rID = new int[1];
        rID[0] = 0;
        boolean result = PMGJni.getInstance().getMusicID(mDBID, filePath, rID);
        if (true == result) {
            id = rID[0];
        }
        Logger2.d("LIBPMG", "Get Music ID  ID=" + id);
        return id;
    }

    public String getMusicPath(int musicId) {

        if (mDBID < 0) {
            Logger2.d("LIBPMG", "Music DB not opened");
            return null;
        }
        String musicPath = PMGJni.getInstance().getMusicPath(mDBID, musicId);
        Logger2.d("LIBPMG", "Get Music Path  ID=" + musicId + " path=" + musicPath);
        return musicPath;
    }

    private Notification mNotification;

    public Notification getNotification() {
        return mNotification;
    }

    private int mNotificationId;

    public int getNotificationId() {
        return mNotificationId;
    }

    public PlayRange getNextMusicPlayRange() {
        PlayRange playRange = getMusicPlayRange(mPlayerIdNext);
        return playRange;
    }

    /**
     * On native failure the returned range keeps OutputLevelRange's default values, not an error
     * indication.
     */
    public OutputLevelRange getOutputLevelRange() {
        float[] levelRange = new float[2];
        OutputLevelRange outputLevelRange = new OutputLevelRange();
        boolean ret = mPMGJni.getOutputLevelRange(levelRange);
        if (true == ret) {
            outputLevelRange.setMinLevel(levelRange[0]);
            outputLevelRange.setMaxLevel(levelRange[1]);
        }
        return outputLevelRange;
    }

    /**
     * Returns 0, not -1, when the player is not ready. The check only rejects index greater than
     * size, so index == size is still passed to the native call.
     */
    public int getPlayIDinPlaylist(int index) {
        if (!isPlayerReady()) {
            return 0;
        }

        int listSize = mPMGJni.getPlaylistSize();

        if (listSize < index) {
            return -1;
        }
        return mPMGJni.getPlayIDinPlaylist(index);
    }

    private int mPlayedTime;

    /**
     * Negative values from mPlayedTime are clamped to 0.
     */
    public int getPlayedTime() {
        if (!isPlayerReady() || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED) {
            return 0;
        }

        if (!isMusicDataLoaded(mPlayerIdCurrent)) {
            return 0;
        }

        int playedTime = mPlayedTime;
        if (playedTime < 0) {
            playedTime = 0;
        }
        return playedTime;
    }

    private PlayerStatus mPlayerStatus;

    public PlayerStatus getPlayerStatus() {
        return mPlayerStatus;
    }

    /**
     * Returns null unless the native call reports 700.
     */
    public ArrayList<Integer> getPlaylist() {
        if (!isPlayerReady()) {
            return null;
        }

        ArrayList<Integer> list = null;
        int listSize = mPMGJni.getPlaylistSize();
        int[] idList = new int[listSize];
        int result = mPMGJni.getPlaylist(idList);
        if (700 == result) {
            list = new ArrayList<Integer>();
            for (int i = 0; i < listSize; i++) {
                list.add(idList[i]);
            }
        }

        return list;
    }

    public int getPlaylistSize() {
        if (!isPlayerReady()) {
            return 0;
        }

        int listSize = mPMGJni.getPlaylistSize();
        return listSize;
    }

    public int getSADataModeNum(int musicID) {
        if (!mIsSingNowSupported) {
            return 0;
        }
        if (null == mPMGJni) {
            return 0;
        }
        int num = mPMGJni.getSADataModeNum(mDBID, musicID);
        return num;
    }

    private SingNowStatus mSingNowStatus;

    public SingNowStatus getSingNowStatus() {
        return mSingNowStatus;
    }

    public TimeAlignmentValue getTimeAlignmentPreset(
            TimeAlignmentStatus.PresetId presetId,
            TimeAlignmentStatus.SeatPosition seatPosition) {
        TimeAlignmentValue timeAlignmentValue = null;
        // The nine slots follow the native layout: four left/right pairs for ch0 to ch3, then the
        // rear center at index 8.
        int[] taSpeakerDelay = new int[9];
        boolean result = PMGJni.getInstance().getPresetTimeAlignment(
                presetId.getValue(), seatPosition.getValue(), taSpeakerDelay);
        if (true == result) {
            timeAlignmentValue = new TimeAlignmentValue();
            timeAlignmentValue.setLeft_ch0(taSpeakerDelay[0]);
            timeAlignmentValue.setRight_ch0(taSpeakerDelay[1]);
            timeAlignmentValue.setLeft_ch1(taSpeakerDelay[2]);
            timeAlignmentValue.setRight_ch1(taSpeakerDelay[3]);
            timeAlignmentValue.setLeft_ch2(taSpeakerDelay[4]);
            timeAlignmentValue.setRight_ch2(taSpeakerDelay[5]);
            timeAlignmentValue.setLeft_ch3(taSpeakerDelay[6]);
            timeAlignmentValue.setRight_ch3(taSpeakerDelay[7]);
            timeAlignmentValue.setRear_center(taSpeakerDelay[8]);

        }
        return timeAlignmentValue;
    }

    private TimeAlignmentStatus mTimeAlignmentStatus;

    public TimeAlignmentStatus getTimeAlignmentStatus() {
        return mTimeAlignmentStatus;
    }

    public boolean hasMusicAnalyzeData(int musicID) {
        if (!isPlayerReady()) {
            return false;
        }
        int[] has = new int[1];
        has[0] = 0;
        mPMGJni.getHasMusicFeatureData(mDBID, musicID, has);

        if (has[0] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Requires both a successful native call and a nonzero flag. Returns false when Sing Now is
     * unsupported or the native wrapper is null.
     */
    public boolean hasSingNowData(int musicID) {
        if (!mIsSingNowSupported) {
            return false;
        }
        if (null == mPMGJni) {
            return false;
        }
        boolean ret = false;

        int[] has = new int[1];
        has[0] = 0;
        boolean result = mPMGJni.getHasSAData(mDBID, musicID, has);

        if (true == result) {
            if (has[0] != 0) {
                return true;
            }
        }
        return ret;
    }

    /**
     * Track-up is allowed only after initialization and with a non-empty playlist.
     */
    public boolean isEnableTrackUp() {
        if (!isPlayerReady() || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED) {
            return false;
        }

        int listSize = mPMGJni.getPlaylistSize();
        if (listSize == 0) {
            return false;
        }
        return true;
    }

    public boolean isIdling() {
        if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {
            return true;
        }
        return false;
    }

    /**
     * PLAYER_SWITCH and MIX_PLAY count as playing along with PLAY_START and PLAY.
     */
    public boolean isPlaying() {
        if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY_START
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAYER_SWITCH) {
            return true;
        }
        return false;
    }

    public ResultCode open(int outputSamplingRate, int channels, String accessibilityReference, int listenerId, String propertyClassName) {
        return open(outputSamplingRate, channels, accessibilityReference, listenerId, propertyClassName, 0, false);
    }

    /**
     * Both streams are required. The streams are stored only when a new thread is created, and a
     * repeat call restarts the same Thread object, which throws.
     */
    public ResultCode openAccessory(InputStream inputStream, OutputStream outputStream) {
        ResultCode ret = ResultCode.SUCCESS;
        if (null == inputStream || null == outputStream) {
            Logger2.d("LIBPMG", "openAccessory arg error");
            return ResultCode.FAILED;
        }

        if (null == mAccessoryMidiRcvThreadRunnable) {
            mAccessoryMidiRcvThreadRunnable = new PMGAOAMidiRcvThread();
            if (null != mAccessoryMidiRcvThread) {
                mAccessoryMidiRcvThread = null;
            }
        }
        if (null == mAccessoryMidiRcvThread && null != mAccessoryMidiRcvThreadRunnable) {
            mAccessoryMidiOutputStream = outputStream;
            mAccessoryMidiInputStream = inputStream;
            mAccessoryMidiRcvThread = new Thread(mAccessoryMidiRcvThreadRunnable);
        }

        if (null != mAccessoryMidiRcvThread) {
            Logger2.d("LIBPMG", "openAccessory thread ok");
            mAccessoryMidiRcvThread.start();
        } else {
            Logger2.e("LIBPMG", "mAccessoryMidiRcvThread is null");
            ret = ResultCode.FAILED;
        }
        return ret;
    }

    /**
     * A zero record count is rejected, but negative counts are passed through.
     */
    public ResultCode openMusicDB(String dbPath, int maxRecordCount) {
        ResultCode ret = ResultCode.SUCCESS;
        if (null == dbPath) {
            Logger2.d("LIBPMG", "Invalid Music DB path");
            return ResultCode.FAILED;
        }
        if (0 == maxRecordCount) {
            Logger2.d("LIBPMG", "Invalid Max record number");
            return ResultCode.FAILED;
        }
        ret = createMusicDB(dbPath, maxRecordCount);

        Logger2.d("LIBPMG", "Open Music DB  path=" + dbPath
                + " maxRecords=" + maxRecordCount + " ret=" + ret);
        return ret;
    }

    private int mExternalMode;

    public ResultCode pause() {
        ResultCode ret = ResultCode.SUCCESS;

        PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();

        // In USB audio in/out mode, pause goes straight to the native audio pause and skips the
        // status checks and the pause notification.
        if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            boolean result = mPMGJni.audioPause();

            if (!result) {
                return ResultCode.FAILED;
            } else {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
        } else {
            if (null == mPMGJni
                    || status == PlayerStatus.PlayStatus.EMPTY
                    || status == PlayerStatus.PlayStatus.INITIALIZED
                    || status == PlayerStatus.PlayStatus.PAUSE_START
                    || status == PlayerStatus.PlayStatus.PAUSE
                    || status == PlayerStatus.PlayStatus.LOAD_ERROR) {
                return ResultCode.FAILED;
            }

            if (isTrackChanging()) {
                return ResultCode.BUSY;
            }
            // The flag is raised before pauseMain so a notification sent during the pause sees it,
            // and it is cleared again if the pause fails.
            mSendPauseNotification = true;

            ret = pauseMain();

            if (ret != ResultCode.SUCCESS) {
                mSendPauseNotification = false;
            }
        }
        return ret;
    }

    public ResultCode play() {

        if (!isPlayerReady()) {
            Logger2.e("LIBPMG", "play faild. not initialized.");
            return ResultCode.FAILED;
        }

        ResultCode ret = ResultCode.SUCCESS;

        // Before Android O the service is started here, and only in EXTERNAL_MODE_OFF. It is
        // stopped again if playback fails. From O on, the service must already be active,
        // otherwise play fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (isPlayerServiceActive() && mExternalMode == ExternalMode.EXTERNAL_MODE_OFF.getValue()) {

                ret = startService();
                if (ResultCode.SUCCESS != ret) {
                    return ResultCode.FAILED;
                }

                ret = playMain();
                if (ResultCode.SUCCESS != ret) {
                    stopService();
                }
            } else {
                ret = playMain();
            }

        } else {
            if (isPlayerServiceActive()) {
                ret = playMain();
            } else {
                ret = ResultCode.FAILED;
            }
        }
        return ret;
    }

    /**
     * The error is delivered on the handler's thread. It is dropped when no handler is set.
     */
    public void playerError(int errorCode) {
        Handler handler = mHandler;
        if (null != handler) {
            handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_PMG_ERROR.getValue(), Integer.valueOf(errorCode)));
        }
    }

    /**
     * The numeric values are compared against mExternalMode and must match what that field holds.
     */
    public enum ExternalMode {
        EXTERNAL_MODE_OFF(0),
        EXTERNAL_MODE_USB_AUDIO_OUT(1),
        EXTERNAL_MODE_USB_AUDIO_INOUT(2),;

        private int mValue;

        ExternalMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ResultCode {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC,
        TIME_OUT,
    }
}
