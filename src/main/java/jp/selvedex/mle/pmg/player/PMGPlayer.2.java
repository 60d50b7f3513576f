package jp.selvedex.mle.pmg.player;
import android.content.Context;
import android.content.Intent;
import java.nio.ByteBuffer;
import java.util.Queue;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {

    // Player information
    private PMGPlayerInformation[] mPlayerInfo;
    /**
     * Static, so the current player index is shared by every PMGPlayer instance; initialize() on
     * any instance resets it to 0.
     */
    private static int mPlayerIdCurrent;
    private int mPlayerIdNext;
    private int mPlayRangeTime;
    private PlayerStatus.RepeatMode mPlayerRepeatMode;
    private Thread mPlayThread;
    private PMGPlayerPlayThread mPlayThreadRunnable;
    /**
     * Static, shared by all instances; loadMusic clears it to suppress the play status
     * notification while a running mix is forced to finish.
     */
    private static boolean mSendPlayStatusNotifycation = true;
    private boolean mSendPauseNotification;

    // Played time
    private int mPlayedTime;

    // Music feature data control flag
    private static boolean mMusicFeatureSetting;
    private int mFeatureDataSize;

    //db id
    private int mDBID;

    // Track list information
    private int mCurrentTrackNo;
    private int mSelectedTrackNo;
    private int mChangedTrackNo;
    private int mErrorMusicID;

    // Smart Shuffle relatives
    private AnalyzeThread mAnalyzeThreadRunnable;
    private SmartShuffleThread mSmartShuffleThread;
    private Thread mAnalyzeThread;
    private boolean mIsAnalyzing;
    private boolean mIsSmartShuffling;

    // Service relatives
    private Context mContext;
    private Intent mPlayerServiceIntent;

    // Player relatives
    private PMGJni mPMGJni;
    private PlayerStatus mPlayerStatus;
    private FilterStatus mFilterStatus;
    private SingNowStatus mSingNowStatus;
    private TimeAlignmentStatus mTimeAlignmentStatus;
    private MultiBandEqualizerStatus mMultiBandEqualizerStatus;
    private int mChannels;
    private int mSamplingRate;

    // MIDI relatives
    private int mExternalMode;
    private int mMidiUse;
    private boolean mMidiStart;
    private boolean mUsbConnected;
    private Queue<MidiTxDataType> mMidiTxQue;
    private boolean mMidiSending;

    // Analysis relatives
    private boolean mPostSpeAnaStarted;
    private int mPostSpeAnaInterval;
    private int mPostSpeAnaNumBands;
    private boolean mIsSingNowSupported;

    public enum ResultCode {
        SUCCESS,               // No error occurred
        FAILED,
        BUSY,             // This function is busy.
        BEING_ANALYZED,
        NOT_SUPPORTED,             // It is not supported.
        NOT_AVAILABLE_IN_THIS_MODE, // This function is not available in this mode.
        FAILED_LOAD_MUSIC,
        TIME_OUT             // Time out has occurred
    }

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    private enum PlayerSwitchType {
        MIX_PLAY(0),
        TRACK_UP(1);

        private int mValue;

        PlayerSwitchType(int value) {

            mValue = value;
        }

        public int getValue() {

            return mValue;
        }
    }

    /**
     * Holder for the single lock guarding mMidiTxQue and mMidiSending; both readers below take it
     * so the queue state and the sending flag are read consistently.
     */
    private static class midiLock {

        static Object mMidiTxQueLock = new Object();
    }

    private boolean isUsbConnected() {

        return mUsbConnected;
    }

    private boolean isMidiQueEmpty() {

        synchronized (midiLock.mMidiTxQueLock) {
            return mMidiTxQue.isEmpty();
        }
    }

    private boolean isMidiSending() {

        synchronized (midiLock.mMidiTxQueLock) {
            return mMidiSending;
        }
    }

    /*
     * PMGPlayer base relatives
     */

    private ResultCode initTimeAlignment() {

        ResultCode result = ResultCode.SUCCESS;
        TimeAlignmentValue value = new TimeAlignmentValue();
        // Pushes the default TimeAlignmentValue channel delays to the native side; a false return
        // from the native call is reported as FAILED.
        if (false == mPMGJni.setTimeAlignment(value.getLeft_ch0(),
                value.getRight_ch0(),
                value.getLeft_ch1(),
                value.getRight_ch1(),
                value.getLeft_ch2(),
                value.getRight_ch2(),
                value.getLeft_ch3(),
                value.getRight_ch3(),
                value.getRear_center())) {
            result = ResultCode.FAILED;
        }
        return result;
    }

    private void initPlayRangeTime() {

        if (true == isEnablePlayerInfo()) {
            // Range length in milliseconds: sample span divided by samples per millisecond per
            // channel. Example: 441000 interleaved samples at 44100 Hz stereo give 441000 / 44 / 2
            // = 5011 ms. Integer division means a rate below 1000 Hz divides by zero, and a zero
            // channel count does too.
            mPlayRangeTime =
                    (mPlayerInfo[mPlayerIdCurrent].getOutPoint()
                            - mPlayerInfo[mPlayerIdCurrent].getInPoint())
                            / (mSamplingRate / 1000) / mChannels;
            // channelSampleToMsec converts the total sample count so that the range can be bounded
            // by the track length.
            int totalPlayTime =
                    channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getTotalSample());
            // Clamped to 0..total play time so an out point before the in point, or past the end
            // of the track, cannot yield a negative or overlong range.
            if (mPlayRangeTime < 0) {
                mPlayRangeTime = 0;
            } else if (mPlayRangeTime > totalPlayTime) {
                mPlayRangeTime = totalPlayTime;
            }
        } else {
            /*
             * Player is already closed.
             */
            Logger2.e("LIBPMG", "Player is already closed.");
        }
    }

    /**
     * Resets all per-session state. Player info entries are cleared in place rather than replaced,
     * and null entries are skipped. The status objects are recreated, so references held earlier
     * to the old ones no longer reflect the player.
     */
    private void initialize() {

        /*
         * Player Information init.
         */
        for (int i = 0; i < mPlayerInfo.length; ++i) {
            if (mPlayerInfo[i] != null) {
                mPlayerInfo[i].initAll();
            }
        }
        // Current and next ids start at 0 and 1, so mPlayerInfo needs at least two entries for
        // isEnablePlayerInfo to index it.
        mPlayerIdCurrent = 0;
        mPlayerIdNext = 1;
        mPlayThread = null;
        mPlayThreadRunnable = null;
        mPlayedTime = 0;
        mPlayRangeTime = 0;
        mSendPlayStatusNotifycation = true;
        mSendPauseNotification = false;
        mMusicFeatureSetting = false;
        mFeatureDataSize = 0;
        // -1 marks no database, track change or error music; loadMusicFeatureData passes mDBID
        // straight to the native lookups.
        mDBID = -1;
        mCurrentTrackNo = 0;
        mSelectedTrackNo = 0;
        mChangedTrackNo = -1;
        mErrorMusicID = -1;
        mPlayerRepeatMode = PlayerStatus.RepeatMode.NONE;
        mIsAnalyzing = false;
        mAnalyzeThread = null;
        mAnalyzeThreadRunnable = null;
        mIsSmartShuffling = false;
        mSmartShuffleThread = null;
        mPlayerStatus.setMixStyle(PlayerStatus.MixStyle.NONE);
        mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
        mPlayerStatus.setRepeatMode(mPlayerRepeatMode);
        mPlayerStatus.setTempoScale(1.0f);

        mFilterStatus = null;
        mSingNowStatus = null;
        mTimeAlignmentStatus = null;
        mMultiBandEqualizerStatus = null;
        mFilterStatus = new FilterStatus();
        mSingNowStatus = new SingNowStatus();
        mTimeAlignmentStatus = new TimeAlignmentStatus();
        mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

        mPostSpeAnaStarted = false;
        // Default post spectrum analysis settings: a 30 interval and 31 bands.
        mPostSpeAnaInterval = 30;
        mPostSpeAnaNumBands = 31;

        mExternalMode = 0;
        mMidiUse = 0;
        mMidiStart = false;
        mMidiSending = false;
    }

    /**
     * Ready only when the native wrapper exists, a status other than EMPTY is set and both player
     * slots are populated.
     */
    private boolean isPlayerReady() {

        if (null != mPMGJni
                && mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.EMPTY
                && true == isEnablePlayerInfo()) {
            return true;
        }
        return false;
    }

    /**
     * True only while both the current and next slots are non-null. The repeated checks after
     * native and wait calls rely on this to detect that the player was closed in the meantime.
     */
    private boolean isEnablePlayerInfo() {

        if (mPlayerInfo[mPlayerIdCurrent] != null && mPlayerInfo[mPlayerIdNext] != null) {
            return true;
        }
        return false;
    }

    private boolean isPlayerServiceActive() {

        if (mContext != null && mPlayerServiceIntent != null) {
            return true;
        }
        return false;
    }

    private boolean isTrackChanging() {

        return mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE;
    }

    /**
     * A slot counts as loaded only with a non-empty file path and a music id other than -1. Both
     * slots must also exist.
     */
    private boolean isMusicDataLoaded(int id) {

        if (true == isEnablePlayerInfo()
                && mPlayerInfo[id].getFilePath() != null
                && !mPlayerInfo[id].getFilePath().equals("")
                && mPlayerInfo[id].getMusicID() != -1) {
            return true;
        }
        return false;
    }

    /**
     * Opens a decoder for the master (current) or slave (next) slot. A master load is only allowed
     * while initialized, pausing or paused, or after a load error. Returns FAILED if the path is
     * unknown, the player is not ready, or it was closed mid-load.
     */
    private ResultCode loadMusic(PlayerType type, int musicID) {

        Logger2.d("LIBPMG", "type=" + type + " : musicID=" + musicID);
        String musicPath = getMusicPath(musicID);
        if (musicPath == null) {
            return ResultCode.FAILED;
        }
        if (false == isPlayerReady()) {
            Logger2.e("LIBPMG", "load music failed. not initialized.");
            return ResultCode.FAILED;
        }
        // Set before loading and cleared on most failure paths and on a failed decoder open; on
        // success it stays set until loadMusicFeatureData finishes.
        mMusicFeatureSetting = true;
        ResultCode result = ResultCode.FAILED;
        int playerId = getPlayerId(type, true);
        if (playerId == -1) {
            Logger2.e("LIBPMG", "load music failed. disable id.");
            return result;
        }
        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
        if (type == PlayerType.MASTER) {
            if (playStatus != PlayerStatus.PlayStatus.INITIALIZED
                    && playStatus != PlayerStatus.PlayStatus.PAUSE_START
                    && playStatus != PlayerStatus.PlayStatus.PAUSE
                    && playStatus != PlayerStatus.PlayStatus.LOAD_ERROR) {
                Logger2.w("LIBPMG", "player can not set master music.");
                mMusicFeatureSetting = false;
                return result;
            }
            // Waits for the pause-start state to settle before the master decoder is replaced.
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE_START, false);
        }
        if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY) {
            // Finish the running mix before the next music is replaced.
            mSendPlayStatusNotifycation = false;
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            // When a mix is playing, the current track is seeked to its last sample, which forces
            // a track change to the next music. If that seek cannot run, the next slot is closed
            // and reset, and the load fails.
            mPMGJni.initializeDataSource();
            int totalSample = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
            boolean isSwitched = false;
            if (totalSample != 0) {
                setPlayEndStatus(PlayerStatus.PlayEndStatus.TRACK_CHANGE);
                if (true == mPMGJni.seekTo(totalSample)) {
                    waitPlayerStatusSwitched(PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC, true);
                    isSwitched = true;
                }
            }
            if (false == isSwitched) {
                decoderCloseProxy(mPlayerIdNext);
                if (true == isEnablePlayerInfo()) {
                    mPlayerInfo[mPlayerIdNext].initAll();
                } else {
                    Logger2.e("LIBPMG", "Player is already closed.");
                }
                mMusicFeatureSetting = false;
                return result;
            }
        }
        // A decoder is reopened only if closing the previous one succeeded; otherwise the result
        // stays FAILED and nothing is reset.
        if (true == decoderCloseProxy(playerId)) {
            int totalSample = decoderOpenProxy(playerId, musicPath, getMimeType(musicPath));
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            mPlayerInfo[playerId].initAll();
            mPMGJni.initializeDataSource();
            // If neither slot holds music after the reset, and this is a master load that is not
            // already in error, the status falls back to INITIALIZED with the mix-end state. The
            // success branch below then moves it to PAUSE.
            if (false == isMusicDataLoaded(mPlayerIdCurrent)
                    && false == isMusicDataLoaded(mPlayerIdNext)
                    && type == PlayerType.MASTER
                    && mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.LOAD_ERROR) {
                setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            }
            if (mIsSingNowSupported) {
                mPMGJni.clearSAData(playerId);
                loadSAData(playerId, musicID);
            }
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            // A non-positive sample count means the decoder open failed. A slave keeps its music
            // id with the load error flag set, so the track number can still be recorded by
            // loadMusicData.
            if (totalSample > 0) {
                mPlayerInfo[playerId].setTotalSample(totalSample);
                mPlayerInfo[playerId].setFilePath(musicPath);
                mPlayerInfo[playerId].setMusicID(musicID);
                if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.INITIALIZED) {
                    setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
                }
                result = ResultCode.SUCCESS;
            } else {
                if (type == PlayerType.SLAVE && (musicPath == null || musicPath.equals(""))) {
                    savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
                }
                if (false == isEnablePlayerInfo()) {
                    Logger2.e("LIBPMG", "Player is already closed.");
                    return result;
                }
                if (type == PlayerType.SLAVE) {
                    mPlayerInfo[playerId].setLoadError(true);
                    mPlayerInfo[playerId].setMusicID(musicID);
                }
                mMusicFeatureSetting = false;
            }
        }
        return result;
    }

    /**
     * Resolves a playlist track number to a music id and loads it. A trackNo of -1 fails at once.
     * A failed master load sets LOAD_ERROR and reports the error. Any failure records the music id
     * in mErrorMusicID.
     */
    private ResultCode loadMusicData(PlayerType type, int trackNo) {

        PMGPlayerInformation.SourceMedia media = PMGPlayerInformation.SourceMedia.SRCTYPE_SDUSB;
        if (trackNo == -1) {
            return ResultCode.FAILED;
        }
        int musicID = mPMGJni.getPlayIDinPlaylist(trackNo);
        Logger2.i("LIBPMG", "type=" + type + " trackNo=" + trackNo + " musicID=" + musicID);
        ResultCode result = loadMusic(type, musicID);
        if (result == ResultCode.SUCCESS) {
            // A successful load clears an earlier LOAD_ERROR back to PAUSE before the feature data
            // is applied.
            if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.LOAD_ERROR) {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
            result = loadMusicFeatureData(type, media);
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return ResultCode.FAILED;
            }
            if (result == ResultCode.SUCCESS) {
                if (type == PlayerType.MASTER) {
                    mPlayerInfo[mPlayerIdCurrent].setTrackNo(trackNo);
                } else {
                    mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
                }
            }
        } else {
            if (type == PlayerType.MASTER) {
                setPlayerStatus(PlayerStatus.PlayStatus.LOAD_ERROR);
                onError(PlayerStatus.ErrorStatus.ERROR_PLAY_MUSIC, musicID);
            }
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return ResultCode.FAILED;
            }
            if (type == PlayerType.SLAVE && true == mPlayerInfo[mPlayerIdNext].getLoadError()) {
                mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
            }
        }
        if (result != ResultCode.SUCCESS) {
            mErrorMusicID = musicID;
        }
        return result;
    }

    /**
     * Fetches offset and feature data for the loaded slot from the database and hands it to the
     * native data source. On success the play ranges are recomputed. A master seeks to its in
     * point and restarts the played time. A slave seeks to its ahead point when idle, or to its in
     * point during a mix.
     */
    private ResultCode loadMusicFeatureData(PlayerType type, PMGPlayerInformation.SourceMedia media) {

        ResultCode result = ResultCode.SUCCESS;
        // Single-element arrays act as out parameters for the native offset lookup; these defaults
        // are what the lookup starts from.
        float[] volumeCorrect = {1.0f};
        int[] offsetSample = {0};
        int[] offsetInfo = {0};
        if (false == isPlayerReady()) {
            return ResultCode.FAILED;
        }
        int playerId = getPlayerId(type, true);
        if (playerId == -1) {
            return ResultCode.FAILED;
        }
        if (false == isMusicDataLoaded(playerId)) {
            return ResultCode.FAILED;
        }
        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
        if (type == PlayerType.MASTER) {
            if (playStatus != PlayerStatus.PlayStatus.INITIALIZED
                    && playStatus != PlayerStatus.PlayStatus.PAUSE_START
                    && playStatus != PlayerStatus.PlayStatus.PAUSE
                    && playStatus != PlayerStatus.PlayStatus.LOAD_ERROR) {
                Logger2.w("LIBPMG", "player can not set master music feature data.");
                return ResultCode.FAILED;
            }
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE_START, false);
        }
        if (false == isEnablePlayerInfo()) {
            Logger2.e("LIBPMG", "Player is already closed.");
            return ResultCode.FAILED;
        }
        int musicID = mPlayerInfo[playerId].getMusicID();
        if (false == mPMGJni.getMusicOffsetData(mDBID, musicID, volumeCorrect, offsetSample, offsetInfo)) {
            return ResultCode.FAILED;
        }
        int[] featureSize = {0};
        // The buffer is sized by mFeatureDataSize, which initialize() sets to 0. A zero reported
        // size drops both the buffer and the array, so null is passed to setDataSource.
        ByteBuffer featureBuffer = ByteBuffer.allocateDirect(mFeatureDataSize);
        mPMGJni.getMusicFeatureData(mDBID, musicID, featureBuffer, featureSize);
        byte[] featureData;
        if (featureSize[0] == 0) {
            featureData = null;
            featureBuffer = null;
        } else {
            // array() on a direct buffer is not guaranteed to be backed by an accessible array and
            // may throw UnsupportedOperationException.
            featureData = featureBuffer.array();
        }
        if (false == isEnablePlayerInfo()) {
            Logger2.e("LIBPMG", "Player is already closed.");
            return ResultCode.FAILED;
        }
        boolean isDataSourceSet = mPMGJni.setDataSource(playerId, media.getValue(), volumeCorrect[0],
                offsetSample[0], mPlayerInfo[playerId].getTotalSample(), featureBuffer);
        if (false == isEnablePlayerInfo()) {
            Logger2.e("LIBPMG", "Player is already closed.");
            return ResultCode.FAILED;
        }
        if (true == isDataSourceSet) {
            mPlayerInfo[playerId].setSourceMedia(media);
            mPlayerInfo[playerId].setVolumeCorrect(volumeCorrect[0]);
            mPlayerInfo[playerId].setOffsetSample(offsetSample[0]);
            mPlayerInfo[playerId].setMusicFeatureData(featureData);
            savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
            savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
            if (type == PlayerType.MASTER) {
                mPMGJni.seekTo(decoderSeekProxy(playerId, mPlayerInfo[playerId].getInPoint()));
                mPlayedTime = 0;
                initPlayRangeTime();
            } else if (type == PlayerType.SLAVE) {
                PlayerStatus.PlayStatus currentStatus = mPlayerStatus.getPlayStatus();
                PMGPlayerInformation information = mPlayerInfo[playerId];
                if (currentStatus != PlayerStatus.PlayStatus.MIX_PLAY
                        && currentStatus != PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {
                    information.setAheadPoint(decoderSeekProxy(playerId, information.getAheadPoint()));
                } else {
                    information.setInPoint(decoderSeekProxy(playerId, information.getInPoint()));
                }
            }
            mMusicFeatureSetting = false;
            return result;
        }
        // On a failed data source, the slot's feature info and play range are reset and the native
        // data source is reinitialized, so no half-applied state remains. mMusicFeatureSetting is
        // not cleared on this path.
        Logger2.e("LIBPMG", "load music feature data faild. music feature data setting failed.");
        mPlayerInfo[playerId].initMusicFeatureInfo();
        mPlayerInfo[playerId].initPlayRange();
        mPMGJni.initializeDataSource();
        return ResultCode.FAILED;
    }
}
