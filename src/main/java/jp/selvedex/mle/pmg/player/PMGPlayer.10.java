package jp.selvedex.mle.pmg.player;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.ErrorStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.RepeatMode;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {

    // constant
    static private final String LOG_TAG = "LIBPMG";

    public enum ResultCode {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC,
        TIME_OUT,
    };

    private enum PlayerType {
        MASTER,
        SLAVE
    };

    private enum PlayerSwitchType {
        MIX_PLAY(0),
        TRACK_UP(1);

        private int mValue;
        private PlayerSwitchType( int type ) {
            mValue = type;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Analyzes each music ID in order on a background thread and reports per-track results, then
     * either cancel or completion for the whole list.
     */
    private class AnalyzeThread implements Runnable {

        // wait time passed to the native analyzer
        private static final int ANALYZE_WAIT_USEC = 40;

        private boolean mIsProcessing = false;
        private boolean mIsCancelReq = false;
        ArrayList<Integer> mMusicList;

        public AnalyzeThread( ArrayList<Integer> musicList ) {
            mMusicList = musicList;
        }

        private synchronized boolean getIsCancelReq() {
            return mIsCancelReq;
        }

        private synchronized boolean getIsProcessing() {
            return mIsProcessing;
        }

        private synchronized void setIsProcessing( boolean isProcessing ) {
            mIsProcessing = isProcessing;
        }

        /**
         * Returns FAILED while no analysis loop is running; otherwise flags the loop to stop and
         * asks the native side to abort the current track.
         */
        public synchronized ResultCode cancelAnalyze() {
            ResultCode result = ResultCode.SUCCESS;
            if (!getIsProcessing()) {
                return ResultCode.FAILED;
            }
            mIsCancelReq = true;
            mPMGJni.cancelGetLocalAnalyzeDataJava();
            return result;
        }

        @Override
        public void run() {
            // The first ID is read before any check, so an empty list throws here; it also gives
            // the ID reported if setup fails before the loop.
            int nMusicID = mMusicList.get(0).intValue();

            // set thread priority
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
            } catch (Exception e) {
                analyzeThreadAnalyzeComplete(nMusicID, null, false);
                return;
            }

            int featureSize = mPMGJni.getMusicFeatureDataSize();
            ByteBuffer featureBuffer = allocateByteBuffer(featureSize);
            if (featureBuffer == null) {
                Logger2.e(LOG_TAG, "Music Analyze failed, memory error");
                analyzeThreadAnalyzeComplete(nMusicID, null, false);
                return;
            }

            // Set only after the feature buffer exists, so cancelAnalyze() returns FAILED for any
            // request made before this point.
            setIsProcessing(true);

            ByteBuffer workBuffer = null;
            for (Integer musicID : mMusicList) {
                nMusicID = musicID;
                Logger2.d(LOG_TAG, "Analyzing  ID = " + nMusicID);

                String musicPath = mPMGJni.getMusicPath(mDBID, nMusicID);
                boolean result;
                if (musicPath == null) {
                    result = false;
                }
                else {
                    // A fresh work buffer is taken for every track, and the one from the last
                    // analyzed track is what the completion callback receives.
                    workBuffer = allocateByteBuffer(38005);
                    if (workBuffer == null) {
                        analyzeThreadAnalyzeComplete(nMusicID, null, false);
                        return;
                    }
                    // The feature buffer is shared across tracks, so both buffers are reset before
                    // each native call to start writing from position zero.
                    workBuffer.clear();
                    featureBuffer.clear();

                    String mimeType = getMimeType(musicPath);
                    result = mPMGJni.getLocalAnalyzeDataJava(musicPath, mimeType, ANALYZE_WAIT_USEC,
                                                             workBuffer, featureBuffer);
                    // Feature data is stored only when analysis succeeded; a null path skips both
                    // steps and reports the track as failed.
                    if (true == result) {
                        // store the analyzed feature data
                        result = mPMGJni.setFeatureData(mDBID, nMusicID, featureBuffer);
                    }
                }

                // Checked after the native call returns, so the cancelled track gets no per-track
                // completion, only the cancel callback with its ID.
                if (getIsCancelReq()) {
                    break;
                }

                analyzeThreadAnalyzeComplete(nMusicID, workBuffer, result);
            }

            // Cleared before the final callback so a cancel request arriving now is rejected with
            // FAILED instead of reaching the native cancel.
            setIsProcessing(false);

            if (getIsCancelReq()) {
                analyzeThreadAnalyzeCancel(nMusicID);
            }
            else {
                analyzeThreadAnalyzeCompleteAll();
            }
        }
    }

    /**
     * Snapshot of the values reported when one track finishes: end reason, played time, play range
     * and the current and next music IDs.
     */
    private class PlayCompleteInfo {
        private PlayEndStatus mEndStatus;
        private int mPlayedTime;
        private int mPlayRangeTime;
        private int mCurMusicID;
        private int mNextMusicID;

        public PlayCompleteInfo( PlayEndStatus status, int playedTime,
                                 int playRangeTime, int curMusicID, int nextMusicID ) {
            mEndStatus = status;
            mPlayedTime = playedTime;
            mPlayRangeTime = playRangeTime;
            mCurMusicID = curMusicID;
            mNextMusicID = nextMusicID;
        }

        public int getCurMusicID() {
            return mCurMusicID;
        }

        public int getNextMusicID() {
            return mNextMusicID;
        }

        public PlayEndStatus getPlayEndStatus() {
            return mEndStatus;
        }

        public int getPlayRangeTime() {
            return mPlayRangeTime;
        }

        public int getPlayedTime() {
            return mPlayedTime;
        } 
    }

    /**
     * Static, so the current player index is shared by every PMGPlayer instance; the next index is
     * per instance.
     */
    private static int mPlayerIdCurrent;

    private RepeatMode mPlayerRepeatMode;
    private int mCurrentTrackNo;
    private int mPlayerIdNext;
    private PMGJni mPMGJni;

    private boolean mMidiStart;
    private int mMidiRcvThreadTimes;

    private static boolean mSendPlayStatusNotifycation = true;
    private boolean mSendPauseNotification;

    // Audio Player Info Array
    private PMGPlayerInformation[] mPlayerInfo;

    private static boolean mMusicFeatureSetting;

    private int mSamplingRate;
    private int mChannels;

    // current data base ID.
    private int mDBID;

    // current play position.[ms]
    private int mPlayedTime;

    // current player status.
    private PlayerStatus mPlayerStatus;

    // thread
    private Thread mPlayThread;
    private PMGPlayerPlayThread mPlayThreadRunnable;

    // current player play range.[ms]
    private int mPlayRangeTime;

    /**
     * Polls the native side for MIDI messages while mMidiStart is true, sleeping
     * mMidiRcvThreadTimes ms between polls.
     */
    private class PMGMidiRcvThread implements Runnable {

        @Override
        public void run() {
            // set thread priority
            android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_DEFAULT);

            // message get & set callback
            while (true == mMidiStart) {
                try {
                    int getsize = mPMGJni.getMidiMessageSize();
                    byte[] bytedata;
                    // A size of -1 means no message is waiting, so only the sleep runs this round.
                    if (getsize != -1) {
                        bytedata = new byte[getsize];
                        boolean succes = mPMGJni.getMidiMessage(bytedata, getsize);
                        if (succes) {
                            onReceiveMidiMessage(bytedata, getsize);
                        }
                    }
                    Thread.sleep(mMidiRcvThreadTimes);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drives playback: feeds decoded data for the current and next players, runs native
     * processing, and moves between play, mix, switch and pause states until PAUSE_START is set.
     */
    private class PMGPlayerPlayThread implements Runnable {

        // category
        private static final int CATEGORY_AUDIO_AAC = 64;

        @Override
        public void run() {
            if (!isPlayerReady())
                return;

            // A switch is still in progress, so starting another loop now would feed both players
            // out of turn.
            if( mPlayerStatus.getPlayStatus() == PlayStatus.PLAYER_SWITCH ){
                return;
            }

            int size = CATEGORY_AUDIO_AAC;
            ByteBuffer onebufferBB = ByteBuffer.allocateDirect(256);
            int posMSecCurrent = mPMGJni.getCurrentPosition(mPlayerIdCurrent);

            if (!isEnablePlayerInfo()) {
                Logger2.e(LOG_TAG, "Player is already closed.");
                return;
            }

            // When the position is unknown or already past the out point, played time is pinned to
            // the out point, clamped to 0..total length.
            if (posMSecCurrent == -1 ||
                    posMSecCurrent >= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
                mPlayedTime = channelSampleToMsec(
                        mPlayerInfo[mPlayerIdCurrent].getOutPoint());

                final int nTotalTime = channelSampleToMsec(
                        mPlayerInfo[mPlayerIdCurrent].getTotalSample());
                
                if (mPlayedTime < 0) {
                    mPlayedTime = 0;
                }
                else if (mPlayedTime > nTotalTime) {
                    mPlayedTime = nTotalTime;
                }
            }

            // On start failure the status becomes PAUSE before the error callback, so listeners
            // see a paused player.
            if (!mPMGJni.audioPlay()) {
                // Audio Start is failed.
                setPlayerStatus(PlayStatus.PAUSE);
                Logger2.e(LOG_TAG, "audio play failed.");
                playThreadError(ErrorStatus.ERROR_START_PLAY, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return;
            }
            
            // set thread priority
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            } catch (Exception e) {
                playThreadError(ErrorStatus.ERROR_UNEXPECTED, mPlayerInfo[mPlayerIdCurrent].getMusicID());
                return;
            }

            /*
             * requested pause at this timing, so PLAY_START cancel.
             */
            if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START) {
                Logger2.e(LOG_TAG, "now PAUSE_START. PLAY_START cancel");
                return;
            } else {
                setPlayerStatus(PlayStatus.PLAY);

                // set info for play
                mPlayerStatus.setErrorStatus(ErrorStatus.NONE);

                // send play status start notification
                if (true == mSendPlayStatusNotifycation) {
                    playThreadStatusChanged();
                }
                else {
                    mSendPlayStatusNotifycation = true;
                }

                // Notification Play Start.
                playThreadStartPlaying(mPlayerInfo[mPlayerIdCurrent].getMusicID(),
                                       mPlayerInfo[mPlayerIdCurrent].getTrackNo());

                // play audio
                while (mPlayerStatus.getPlayStatus() != PlayStatus.PAUSE_START) {
                    if (!isEnablePlayerInfo()) {
                        Logger2.e(LOG_TAG, "Player is already closed.");
                        break;
                    }

                    // write audio data for audio output.
                    if (true == mPMGJni.isBufferAvailable(mPlayerIdCurrent)) {
                        int readsize = decoderReadProxy( mPlayerIdCurrent, size, onebufferBB, true );
                        if (readsize > 0) {
                            mPMGJni.setBuffer(mPlayerIdCurrent, onebufferBB, readsize);
                        }
                    }

                    // The next player is pre-fed only while no music feature setting is active, so
                    // mixing into the next track needs both decoders filled.
                    if (mMusicFeatureSetting == false) {
                        // Next music write audio data for audio output.
                        if (true == mPMGJni.isBufferAvailable(mPlayerIdNext)) {
                            int readsize = decoderReadProxy( mPlayerIdNext, size, onebufferBB, false );
                            if( readsize > 0){
                                mPMGJni.setBuffer(mPlayerIdNext, onebufferBB, readsize);
                            }
                        }
                    }
                    
                    // native processing of one buffer.
                    mPMGJni.processing();
                    
                    // get current decoding position.
                    posMSecCurrent = mPMGJni.getCurrentPosition(mPlayerIdCurrent);

                    // check the end of music
                    // for OutPoint check
                    if (posMSecCurrent == -1 && mMusicFeatureSetting == false) {
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;
                        
                        // switch master player
                        if (mPlayerStatus.getPlayStatus() != PlayStatus.PLAYER_SWITCH) {
                            PlayStatus oldStatus = mPlayerStatus.getPlayStatus();
                            Logger2.i(LOG_TAG, "setPlayerStatus " + oldStatus + "->" + PlayStatus.PLAYER_SWITCH);
                            setPlayerStatus(PlayStatus.PLAYER_SWITCH);
                            // Coming from WAIT_NEXT_MUSIC, the output is paused, flushed and
                            // restarted so leftover data from the finished track is not heard.
                            if (oldStatus == PlayStatus.WAIT_NEXT_MUSIC) {
                                mPMGJni.audioPause();
                                mPMGJni.audioBufferClean();
                                mPMGJni.audioPlay();
                            }
    
                            // Range, time and IDs are read before the swap, because afterwards
                            // mPlayerIdCurrent points at the new track.
                            int nPlayRange = getPlayRangeTime();
                            int nPlayedTime = getPlayedTime();
                            int nMasterMusicID = mPlayerInfo[mPlayerIdCurrent].getMusicID();
                            int nNextPlayer = mPlayerIdNext;
                            int nNextMusicID = mPlayerInfo[nNextPlayer].getMusicID();
                            
                            // master player <=> slave player
                            int nOldPlayer = mPlayerIdCurrent;
                            mPlayerIdCurrent = mPlayerIdNext;
                            mPlayerIdNext = nOldPlayer;
    
                            // initialize
                            decoderCloseProxy(mPlayerIdNext);
                            mPlayerInfo[mPlayerIdNext].initAll();
    
                            mPMGJni.initializeDataSource();
    
                            savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, false);
                            playThreadPlayCompleted(mPlayerStatus.getPlayEndStatus(),
                                                    nPlayedTime, nPlayRange,
                                                    nMasterMusicID, nNextMusicID);
                        }
                    }

                    // The Current music reached OutPoint.
                    else if (posMSecCurrent >= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;
                        
                        // The next track number is -1 when no track follows; with repeat NONE that
                        // means the list has ended.
                        int nNextTrackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);

                        // if mPlayerStatus is TRACK_CHANGE, can play next music.
                        if (((mPlayerStatus.getPlayEndStatus() == PlayEndStatus.TRACK_CHANGE || mPlayerStatus.getPlayStatus() == PlayStatus.WAIT_NEXT_MUSIC) || !
                            ((mPlayerRepeatMode == RepeatMode.ONE_MUSIC_PLAY) || ((mPlayerRepeatMode == RepeatMode.NONE) && (nNextTrackNo == -1)))) &&
                            false == mPlayerInfo[mPlayerIdNext].getLoadError()) {

                            if (mPlayerStatus.getPlayStatus() != PlayStatus.WAIT_NEXT_MUSIC) {
                                setPlayerStatus(PlayStatus.WAIT_NEXT_MUSIC);
                                playThreadIdlingStarted();
                            }
                        }
                        else {
                            // =========================================================================
                            // fadeEndOutPosSample = OutPoint + (samplingrate * channel * sizeof(short))
                            // =========================================================================
                            int fadeEndOutPosSample = mPlayerInfo[mPlayerIdCurrent].getOutPoint()
                                    + (mSamplingRate * mChannels * 2);

                            if (fadeEndOutPosSample > mPlayerInfo[mPlayerIdCurrent].getTotalSample()) {
                                fadeEndOutPosSample = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
                            }

                            // The End of Fade, go next song.
                            if ( posMSecCurrent < fadeEndOutPosSample ){
                                continue;
                            }

                            int nPlayRange = getPlayRangeTime();
                            int nPlayedTime = getPlayedTime();
                            int nPlayerID =  mPlayerInfo[mPlayerIdCurrent].getMusicID();
                            int nNextMusicID = -1;

                            PlayEndStatus playEndStatus = mPlayerStatus.getPlayEndStatus();

                            // if occured error in next music, execute playComplete
                            if (mPlayerInfo[mPlayerIdNext].getLoadError() == true) {
                                playEndStatus = PlayEndStatus.ERROR_NEXT_MUSIC;
                                nNextMusicID = mPlayerInfo[mPlayerIdNext].getMusicID();
                                Logger2.d(LOG_TAG, "Load Error occured on next music ID=" + String.valueOf(nNextMusicID));
                            }

                            Logger2.d(LOG_TAG, "No next music, change to pause");

                            setPlayerStatus(PlayStatus.PAUSE_START);
                            // Makes the loop exit send the pause callback once after the
                            // completion callback.
                            mSendPauseNotification = true;

                            playThreadPlayCompleted(playEndStatus, nPlayedTime, nPlayRange, nPlayerID, nNextMusicID);
                        }
                    }

                    // mix playing
                    else if (posMSecCurrent >= mPlayerInfo[mPlayerIdCurrent].getMixPoint() &&
                             posMSecCurrent < mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
                        
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;
                        
                        if (mPlayerStatus.getPlayStatus() != PlayStatus.MIX_PLAY) {
                            setPlayerStatus(PlayStatus.MIX_PLAY);
                        }

                    }

                    // play normal
                    else {
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;

                        // If now Player_Switch only change to normal playing status
                        // Do not notify to UI side.
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PLAYER_SWITCH)
                            setPlayerStatus(PlayStatus.PLAY);
                    }

                    // calculate current play time
                    if (posMSecCurrent != -1 &&
                            posMSecCurrent <= mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
                        // Played time is measured from the in point and clamped to 0..total
                        // length, so positions before the in point read as 0.
                        mPlayedTime = channelSampleToMsec(posMSecCurrent - mPlayerInfo[mPlayerIdCurrent].getInPoint());
                        final int nTotalTime = channelSampleToMsec(
                                mPlayerInfo[mPlayerIdCurrent].getTotalSample());
                        
                        if (mPlayedTime < 0) {
                            mPlayedTime = 0;
                        }
                        else if (mPlayedTime > nTotalTime) {
                            mPlayedTime = nTotalTime;
                        }
                    }
                }

                // pause audio output.
                mPMGJni.audioPause();

                // send play status paused notification
                setPlayerStatus(PlayStatus.PAUSE);

                if (true == mSendPlayStatusNotifycation) {
                    playThreadStatusChanged();
                }

                if (mSendPauseNotification == true) {
                    mSendPauseNotification = false;
                    playThreadPaused();
                }

                // Both references are cleared last, after all notifications, so a new play thread
                // is created for the next start.
                mPlayThreadRunnable = null;
                mPlayThread = null;
            }
        }
    }

}
