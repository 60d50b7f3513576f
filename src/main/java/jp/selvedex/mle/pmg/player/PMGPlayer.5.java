package jp.selvedex.mle.pmg.player;

import android.os.Build;
import android.os.HandlerThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {
    private static boolean mSendPlayStatusNotifycation = true;
    private static int mPlayerIdCurrent;

    private enum PlayerType {
        MASTER,
        SLAVE
    }

    public enum ExternalMode {
        EXTERNAL_MODE_OFF(0),
        EXTERNAL_MODE_USB_AUDIO_OUT(1),
        EXTERNAL_MODE_USB_AUDIO_INOUT(2);

        private int mValue;

        ExternalMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum MultiBandEQConvertBandMode
    {
        CONVERT_EQ_MODE_13_31,
        CONVERT_EQ_MODE_31_13
    }

    public enum ResultCode {
        SUCCESS, FAILED, BUSY, BEING_ANALYZED, NOT_SUPPORTED, NOT_AVAILABLE_IN_THIS_MODE, FAILED_LOAD_MUSIC, TIME_OUT
    }

    private PMGJni mPMGJni;
    private int mDBID;
    private PMGPlayerInformation[] mPlayerInfo;
    private int mPlayedTime;
    private int mPrevDurationID;
    private int mPrevDurationSec;
    private int mCurrentTrackNo;

    private Thread mPlayThread;
    private PMGPlayerPlayThread mPlayThreadRunnable;

    private boolean mIsSmartShuffling;
    private SmartShuffleThread mSmartShuffleThread;

    private PlayerStatus mPlayerStatus;
    private FilterStatus mFilterStatus;

    private int mPlayerIdNext;
    private int mPlayRangeTime;
    private boolean mIsSingNowSupported;
    private boolean mIsAnalyzing;
    private AnalyzeThread mAnalyzeThreadRunnable;
    private ArrayList<PMGPlayerListener> mListeners;

    private int mExternalMode;

    private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable;
    private Thread mAccessoryMidiRcvThread;
    private boolean mAccessoryMidiThreadRunning;
    private OutputStream mAccessoryMidiOutputStream;
    private InputStream mAccessoryMidiInputStream;

    private PMGPlayerHandler mHandler;
    private HandlerThread mHandlerThread;

    private boolean mPostSpeAnaStarted;

    /**
     * PlayEndStatus のステータス変化を待つ
     * @param targetStatus 変化を待ちたい PlayerStatus.PlayEndStatus
     * @param start        true: 現在の status が targetStatus になるのを待つ
     *                     false: 現在の status が targetStatus から変化するのを待つ
     * @return 変化した場合 true、スリープ例外またはタイムアウトの場合 false
     */
    private boolean waitPlayEndStatusSwitched(PlayerStatus.PlayEndStatus targetStatus, boolean start) {
        int cnt = 0;
        int waitTimeMS = 100;
        int maxWaitTime = 5000;

        // Polls every 100 ms. start=true waits until the end status equals targetStatus;
        // start=false waits until it leaves targetStatus. Returns true at once if the condition
        // already holds on entry.
        while((true == start && targetStatus != mPlayerStatus.getPlayEndStatus()) ||
              (false == start && targetStatus == mPlayerStatus.getPlayEndStatus())) {
            try {
                Thread.sleep(waitTimeMS);
            } catch (InterruptedException e) {
                Logger2.e("LIBPMG", "play end status switched faild. Thread.sleep() exception.");
                Logger2.e("LIBPMG", "targetStatus = " + targetStatus + " / start = " + start + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                return false;
            }
            // cnt counts elapsed sleep time, so the check fails only after cnt passes 5000. The
            // loop therefore sleeps about 5.1 s (51 sleeps) before reporting ERROR_TIME_OUT.
            if (cnt > maxWaitTime) {
                Logger2.e("LIBPMG", "play end status switched faild. status change time out.");
                Logger2.e("LIBPMG", "targetStatus = " + targetStatus + " / start = " + start + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                // The music ID is reported only when player info is available; otherwise -1 is
                // passed so that mPlayerInfo is never indexed.
                onError(PlayerStatus.ErrorStatus.ERROR_TIME_OUT, isEnablePlayerInfo() ? mPlayerInfo[mPlayerIdCurrent].getMusicID() : -1);
                return false;
            }

            cnt = cnt + waitTimeMS;
        }
        return true;
    }

    /**
     * PlayerStatus のステータス変化を待つ
     * @param targetStatus 変化を待ちたい PlayerStatus.PlayStatus
     * @param equalStatus  <pre>
     *                         true: 現在の status が targetStatus になるのを待つ
     *                         false: 現在の status が targetStatus から変化するのを待つ
     *                     </pre>
     * @return 変化した場合 true、スリープ例外またはタイムアウトの場合 false
     */
    private boolean waitPlayerStatusSwitched(PlayerStatus.PlayStatus targetStatus, boolean equalStatus) {
        int cnt = 0;
        int waitTimeMS = 100;
        int maxWaitTime = 5000;
        int position = 0;

        // For PAUSE the position is taken before waiting and decode waiting is turned off during
        // the poll. After a successful switch it is re-enabled and the player seeks back to the
        // saved position.
        if(targetStatus == PlayerStatus.PlayStatus.PAUSE) {
            position = getCurrentPosition();
            setDeocdeWaitEnabled(false);
        }

        while((true == equalStatus && targetStatus != mPlayerStatus.getPlayStatus()) ||
              (false == equalStatus && targetStatus == mPlayerStatus.getPlayStatus())) {
            try {
                Thread.sleep(waitTimeMS);
            } catch (InterruptedException e) {
                Logger2.e("LIBPMG", "player status switched faild. Thread.sleep() exception.");
                return false;
            }
            // Same budget as waitPlayEndStatusSwitched: about 5.1 s of 100 ms sleeps before
            // ERROR_TIME_OUT.
            if (cnt > maxWaitTime) {
                Logger2.e("LIBPMG", "player status switched faild. status change time out. target = " + targetStatus + " cur = " + mPlayerStatus.getPlayStatus() + ", " + equalStatus);
                onError(PlayerStatus.ErrorStatus.ERROR_TIME_OUT, isEnablePlayerInfo() ? mPlayerInfo[mPlayerIdCurrent].getMusicID() : -1);
                return false;
            }

            cnt = cnt + waitTimeMS;
        }

        // This restore runs only on success; on timeout or interrupt, decode waiting stays
        // disabled and no seek is made.
        if(targetStatus == PlayerStatus.PlayStatus.PAUSE) {
            setDeocdeWaitEnabled(true);
            seek(position);
        }
        return true;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified at most once per
     * event.
     */
    public void addListener(PMGPlayerListener listener) {

        if(listener == null) {
            Logger2.d("LIBPMG", "Listener is null");
            return;
        }

        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
            Logger2.d("LIBPMG", "Listener added  size = " + mListeners.size());
        }
        else {
            Logger2.d("LIBPMG", "Specified Listener is included already");
        }
        return;
    }

    /**
     * IDs not in the open music DB are silently dropped, and the call fails only if none remain.
     * For example, [3, 99, 5] with DB IDs {3, 5} sends [3, 5].
     */
    public ResultCode addMusicToPlaylist(ArrayList<Integer> musicIDList) {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        // 空リストは受け付けない
        if(musicIDList.size() == 0) {
            return ResultCode.FAILED;
        }

        // musicDB 確認 ( 基本は向こうでチェックするはず )
        int musicNum = mPMGJni.getNumMusicIDs(mDBID);
        // An empty DB fails here before the array is sized, so a zero-length array is never passed
        // to getMusicIDList.
        if(musicNum == 0) {
            return ResultCode.FAILED;
        }

        int[] musicIds = new int[musicNum];
        if(!mPMGJni.getMusicIDList(mDBID, musicIds)) {
            return ResultCode.FAILED;
        }

        ArrayList<Integer> musicIDsArray = new ArrayList<Integer>();

        for(int item : musicIds) {
            musicIDsArray.add(item);
        }

        ArrayList<Integer> checkID = new ArrayList<Integer>();

        for(int id : musicIDList) {
            // contains on a list makes this O(n*m) in playlist and DB sizes.
            if(musicIDsArray.contains(id)) {
                checkID.add(id);
            }
        }

        if(checkID.size() == 0) {
            return ResultCode.FAILED;
        }

        int[] idArray = new int[checkID.size()];
        for(int i = 0; i < checkID.size(); i++) {
            idArray[i] = checkID.get(i).intValue();
        }

        int oldPlaylistSize = mPMGJni.getPlaylistSize();

        // 700 is the success code for setPlaylist, and also for clearPlaylist below.
        if(mPMGJni.setPlaylist(idArray) == 700) {
            result = ResultCode.SUCCESS;

            // Auto-load happens only when the playlist was empty before the call, nothing is
            // playing and a mix style is set. -1 means no current track, so loading starts from
            // the first entry.
            if(oldPlaylistSize == 0 && !isPlaying() && mPlayerStatus.getMixStyle() != PlayerStatus.MixStyle.NONE) {
                if(mCurrentTrackNo == -1) {
                    mCurrentTrackNo = 0;
                }

                // A load failure still leaves the playlist set. The result becomes
                // FAILED_LOAD_MUSIC, the status becomes LOAD_ERROR and listeners get
                // ERROR_PLAY_MUSIC.
                if(loadMusicData(PlayerType.MASTER, mCurrentTrackNo) != ResultCode.SUCCESS) {
                    result = ResultCode.FAILED_LOAD_MUSIC;

                    setPlayerStatus(PlayerStatus.PlayStatus.LOAD_ERROR);
                    onError(PlayerStatus.ErrorStatus.ERROR_PLAY_MUSIC, mCurrentTrackNo);
                }
            }
        }
        else {
            result = ResultCode.FAILED;
        }

        return result;
    }

    public ResultCode applauseEffectInitialize(String rootFolderPath) {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        // The filter enable mask is ANDed with the enum ordinal, not a shifted bit. The same test
        // appears in every applause method.
        if(0L == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal())) {
            return ResultCode.FAILED;
        }

        // USB I/O モードは実行不可
        if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
        }

        // If playback was running, play-status notifications are muted so the stop-apply-restart
        // cycle below does not report a pause and resume to listeners.
        boolean bPlay = false;
        if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY_START
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY) {
            bPlay = true;
            mSendPlayStatusNotifycation = false;
        }

        // Playback must be fully ended before the native applause setting changes. On failure
        // notifications are re-enabled before returning.
        if(false == waitPlayEnd()) {
            mSendPlayStatusNotifycation = true;
            return ResultCode.FAILED;
        }

        boolean bSuccess = mPMGJni.setApplauseEffectFileFolderPath(rootFolderPath);
        if(!bSuccess) {
            Logger2.e("LIBPMG", "applauseEffectInitialize failed");
            result = ResultCode.FAILED;
        }

        // Playback restarts even if the native call failed. When the restart fails, its code is
        // returned in place of FAILED, and notifications are re-enabled only on that path.
        if(bPlay == true) {
            result = play();
            if(result != ResultCode.SUCCESS) {
                mSendPlayStatusNotifycation = true;
                return result;
            }
        }

        // When the setting failed but the restart succeeded, FAILED overrides the SUCCESS from
        // play().
        if(!bSuccess) {
            result = ResultCode.FAILED;
        }

        return result;
    }

    public ResultCode applauseEffectSetMode(FilterStatus.ApplauseEffectMode newMode) {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        if(0L == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal())) {
            return ResultCode.FAILED;
        }

        // USB I/O モードは実行不可
        if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
        }

        // Checked before any stop, so an unchanged mode causes no interruption and returns
        // SUCCESS.
        if(mFilterStatus.getApplauseEffectMode() == newMode) {
            Logger2.w("LIBPMG", "applauseEffectSetMode: Same as the current mode");
            // モード変化が無いので、リクエスト失敗としない
            return result;
        }

        boolean bPlay = false;
        if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY_START
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY) {
            bPlay = true;
            mSendPlayStatusNotifycation = false;
        }

        if(false == waitPlayEnd()) {
            mSendPlayStatusNotifycation = true;
            return ResultCode.FAILED;
        }

        boolean bSuccess = mPMGJni.setApplauseEffectMode(newMode.ordinal());
        if(!bSuccess) {
            Logger2.e("LIBPMG", "applauseEffectSetMode failed");
            result = ResultCode.FAILED;
        }
        else {
            // 切り替え成功後に、強制的に現在位置からシークし直す
            mFilterStatus.setApplauseEffectMode(newMode);
            // Resumes from the audible position: the output-buffer amount returned by
            // audioOutBufferClean is subtracted from the decoder position. The decoder proxy maps
            // that to the position actually passed to seekTo.
            int requestPass = mPMGJni.getCurrentPosition(mPlayerIdCurrent)
                            - mPMGJni.audioOutBufferClean();
            int decodePass = decoderSeekProxy(mPlayerIdCurrent, requestPass);
            mPMGJni.seekTo(decodePass);
        }

        if(bPlay == true) {
            result = play();
            if(result != ResultCode.SUCCESS) {
                mSendPlayStatusNotifycation = true;
                return result;
            }
        }

        if(!bSuccess) {
            result = ResultCode.FAILED;
        }

        return result;
    }

    public ResultCode applauseEffectSetVolume(float fVolume) {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        if(0L == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal())) {
            return ResultCode.FAILED;
        }

        // USB I/O モードは実行不可
        if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
        }

        boolean bPlay = false;
        if(mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY_START
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY) {
            bPlay = true;
            mSendPlayStatusNotifycation = false;
        }

        if(false == waitPlayEnd()) {
            mSendPlayStatusNotifycation = true;
            return ResultCode.FAILED;
        }

        boolean bSuccess = mPMGJni.setApplauseEffectVolume(fVolume);
        if(!bSuccess) {
            Logger2.e("LIBPMG", "applauseEffectSetVolume failed");
            result = ResultCode.FAILED;
        }

        if(bPlay == true) {
            result = play();
            if(result != ResultCode.SUCCESS) {
                mSendPlayStatusNotifycation = true;
                return result;
            }
        }

        if(!bSuccess) {
            result = ResultCode.FAILED;
        }

        return result;
    }

    /**
     * Fails when no analysis is running or the analyze runnable is missing.
     */
    public ResultCode cancelMusicAnalyze() {
        ResultCode result = ResultCode.SUCCESS;

        if(true == mIsAnalyzing && mAnalyzeThreadRunnable != null) {
            result = mAnalyzeThreadRunnable.cancelAnalyze();
        } else {
            result = ResultCode.FAILED;
        }
        return result;
    }

    public ResultCode clearPlaylist() {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            return ResultCode.FAILED;
        }

        // 現在トラック変更中の場合は変更が終わるのを待たせ、リクエストを受け付けない
        if(isTrackChanging()) {
            return ResultCode.BUSY;
        }

        if(isPlaying()) {
            pauseMain();

            // Playback must be paused before the native playlist is cleared. The wait result is
            // ignored, so clearing goes ahead even after a timeout.
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
        }

        int err = mPMGJni.clearPlaylist();
        if(err == 700) {
            result = ResultCode.SUCCESS;
            resetPlayer();
            // After reset the track number is 0, not the -1 used for "no track".
            mCurrentTrackNo = 0;
        }
        else {
            result = ResultCode.FAILED;
        }

        return result;
    }

    public ResultCode close() {
        ResultCode result = ResultCode.SUCCESS;

        if(!isPlayerReady()) {
            Logger2.e("LIBPMG", "player end faild. not initialized.");
            return ResultCode.FAILED;
        }

        // The applause effect is turned off first, while mPMGJni is still valid, because that call
        // needs the player to be ready.
        applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOff);

        if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
            stopUsb();
        }

        // In USB in/out mode no playback thread is waited on and only the status is set. Otherwise
        // a failed wait interrupts the thread, pauses audio and drops the thread references.
        if (mExternalMode != ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            if(false == waitPlayEnd()) {
                if(null != mPlayThread) {
                    mPlayThread.interrupt();
                }
                mPMGJni.audioPause();
                mPlayThreadRunnable = null;
                mPlayThread = null;
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
        }
        else {
            setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
        }

        decoderCloseProxy(mPlayerIdCurrent);
        decoderCloseProxy(mPlayerIdNext);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopPlayerService();
        }

        if(mPostSpeAnaStarted) {
            mPMGJni.stopPostSpectrumAnalyzer();
            mPostSpeAnaStarted = false;
        }

        // The fields below are reset only if audio closes. On failure mPMGJni is kept, so
        // isPlayerReady may still pass and close can be called again.
        if(mPMGJni.audioClose()) {
            if(mPlayerInfo[mPlayerIdCurrent] != null) {
                mPlayerInfo[mPlayerIdCurrent] = null;
            }

            if(mPlayerInfo[mPlayerIdNext] != null) {
                mPlayerInfo[mPlayerIdNext] = null;
            }

            setPlayerStatus(PlayerStatus.PlayStatus.EMPTY);
            mPlayedTime = 0;
            mPlayRangeTime = 0;
            mPlayerStatus.setMixStyle(PlayerStatus.MixStyle.NONE);
            mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            mPlayerStatus.setRepeatMode(PlayerStatus.RepeatMode.NONE);
            mPlayerStatus.setTempoScale(1.0F);

            mPrevDurationID = -1;
            mPrevDurationSec = 0;

            if(true == mIsAnalyzing) {
                result = mAnalyzeThreadRunnable.cancelAnalyze();
            }

            if(true == mIsSmartShuffling){
                if(mSmartShuffleThread != null){
                    mSmartShuffleThread.interrupt();
                }
                // After interrupting the shuffle thread, waits 100 ms without joining. The flags
                // are cleared in finally whether or not the sleep is interrupted.
                try{
                    Thread.sleep(100);
                }
                catch(Exception e){
                }
                finally{
                    mIsSmartShuffling = false;
                    mSmartShuffleThread = null;
                    Logger2.d("LIBPMG", "SmartShuffle canceled");
                }
            }

            mPMGJni.closePlaylist();

            if(mIsSingNowSupported) {
                int ret = mPMGJni.saClose();
                // 600 is the success code for the SA and EQ conversion calls, unlike the 700 used
                // by playlist calls.
                if(ret != 600) {
                    result = ResultCode.FAILED;
                }
            }

            if(mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }

            if(mHandler != null) {
                mHandler = null;
            }

            // mPMGJni is cleared last. closeMusicDB checks it, so the DB can be closed only after
            // close succeeds.
            mPMGJni = null;

            mExternalMode = ExternalMode.EXTERNAL_MODE_OFF.getValue();
        }
        else {
            Logger2.e("LIBPMG", "player end faild. audio close failed.");
            result = ResultCode.FAILED;
        }

        return result;
    }

    public void closeAccessory() {
        Logger2.d("LIBPMG", "closeAccessory");
        if (mAccessoryMidiRcvThread != null) {
            mAccessoryMidiThreadRunning = false;
            Logger2.d("LIBPMG", "Running stop ");
        }
        mAccessoryMidiRcvThreadRunnable = null;
        mAccessoryMidiRcvThread = null;
        mAccessoryMidiOutputStream = null;
        mAccessoryMidiInputStream = null;
    }

    /**
     * Refused while the player is open (mPMGJni non-null). Only the ID is reset to -1; no native
     * close is made.
     */
    public ResultCode closeMusicDB() {
        if( mPMGJni != null ) {
            return ResultCode.FAILED;
        }

        Logger2.d("LIBPMG", "Close Music DB  DBID=" + mDBID);
        mDBID = -1;

        return ResultCode.SUCCESS;
    }

    public ResultCode convertBand(MultiBandEQConvertBandMode mode, float[] inBandFactor, float[] outBandFactor) {
        ResultCode ret = ResultCode.SUCCESS;

        switch (mode)
        {
            case CONVERT_EQ_MODE_13_31:
                //配列数チェック 13->31なので inBandFactorは13、outBandFactorは31の要素数
                if (inBandFactor.length < 13) {
                    ret = ResultCode.FAILED;
                } else if (outBandFactor.length < 31 ) {
                    ret = ResultCode.FAILED;
                } else if ( PMGJni.getInstance().convertEQ13x31(inBandFactor, outBandFactor) != 600 ) {
                    ret = ResultCode.FAILED;
                }
                break;
            case CONVERT_EQ_MODE_31_13:
                //配列数チェック 31->13なので inBandFactorは31、outBandFactorは13の要素数
                if ( inBandFactor.length < 31 ) {
                    ret = ResultCode.FAILED;
                } else if ( outBandFactor.length < 13 ) {
                    ret = ResultCode.FAILED;
                } else if ( PMGJni.getInstance().convertEQ31x13(inBandFactor, outBandFactor) != 600 ) {
                    ret = ResultCode.FAILED;
                }
                break;
            default:
                ret = ResultCode.FAILED;
                break;
        }

        return ret;
    }

    public void deleteListener(PMGPlayerListener listener) {

        if(listener == null) {
            Logger2.d("LIBPMG", "Listener is null");
            return;
        }

        if(mListeners.contains(listener)) {
            mListeners.remove(listener);
            Logger2.d("LIBPMG", "Listener deleted  size = " + mListeners.size());
        }
        else {
            Logger2.d("LIBPMG", "Specified Listener is not in the list");
        }
        return;
    }

    public ResultCode deleteMusicData(int musicID) {
        ResultCode result = ResultCode.SUCCESS;

        // mDBID below 0 means no DB is open, and closeMusicDB sets it to -1.
        if( mDBID < 0 ) {
            Logger2.d("LIBPMG", "Music DB not opened");
            return ResultCode.FAILED;
        }

        // 再生リストに含まれる曲は削除不可
        if( mPMGJni != null ) {
            ArrayList<Integer> currentPlayList = getPlaylist();

            if( currentPlayList != null ) {

                if( currentPlayList.contains(musicID) ) {
                    return ResultCode.FAILED;
                }
            }
        }

        if( PMGJni.getInstance().deleteMusic(mDBID, musicID) ) {
            result = ResultCode.SUCCESS;
        }
        else {
            result = ResultCode.FAILED;
        }

        Logger2.d("LIBPMG", "Delete Music Data  ID=" + musicID + " ret=" + result);

        return result;
    }

}
