package jp.selvedex.mle.pmg.player;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Two-player engine: one player plays the current track while the other preloads the next.
 * mPlayerIdCurrent and mPlayerIdNext index mPlayerInfo. Listener callbacks are reached through
 * mHandler messages posted by the play thread.
 */
public class PMGPlayer
{
    private static boolean mMusicFeatureSetting;
    /**
     * Static, so every PMGPlayer instance shares the current-player index.
     */
    private static int mPlayerIdCurrent;
    private PMGJni mPMGJni;
    private PMGPlayerInformation[] mPlayerInfo;
    private int mPlayerIdNext;
    private Thread mPlayThread;
    private PMGPlayerPlayThread mPlayThreadRunnable;
    private int mPlayedTime;
    private int mPlayRangeTime;
    private int mSamplingRate;
    private int mChannels;
    private int mDBID;
    private int mCurrentTrackNo;
    private int mChangedTrackNo;
    private int mErrorMusicID;
    private PlayerStatus.RepeatMode mPlayerRepeatMode;
    private ArrayList<PMGPlayerListener> mListeners;
    private PlayerStatus mPlayerStatus;
    private SingNowStatus mSingNowStatus;
    private int mExternalMode;
    private PMGPlayerHandler mHandler;

    public enum ResultCode
    {
        SUCCESS,
        FAILED,
        BUSY,
        BEING_ANALYZED,
        NOT_SUPPORTED,
        NOT_AVAILABLE_IN_THIS_MODE,
        FAILED_LOAD_MUSIC,
        TIME_OUT
    }

    private ResultCode loadNextMusic(boolean changeTrack)
    {
        ResultCode resultCode = ResultCode.SUCCESS;

        // Lets any player switch in progress finish first, so the indices read below are not
        // swapped mid-load.
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);

        // mPlayerInfo can be released while this runs. That is why the check is repeated after
        // every blocking wait or load before indexing the array.
        if(!isEnablePlayerInfo()){
            Logger2.e("LIBPMG","Player is already closed.");
            return ResultCode.FAILED;
        }

        /**
         * 次楽曲ロード
         * 現在の曲のステータスにより制御
         */
        PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();
        Logger2.d("LIBPMG","Load next music  status="+mPlayerStatus.getPlayStatus()+" curTrackNo="+mPlayerInfo[PMGPlayer.mPlayerIdCurrent].getTrackNo());
        if (status == PlayerStatus.PlayStatus.PLAY ||
            status == PlayerStatus.PlayStatus.PLAYER_SWITCH ||
            status == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) {

            /**
             * 現在の曲が再生中の場合　or プレイヤー切り替え中の場合
             */
            mPlayerRepeatMode = mPlayerStatus.getRepeatMode();
            mCurrentTrackNo = mPlayerInfo[PMGPlayer.mPlayerIdCurrent].getTrackNo();
            // A track number of -1 means no track. Zero is used instead so getNextTrackNo has a
            // valid starting position.
            if (mCurrentTrackNo == -1) {
                mCurrentTrackNo = 0;
            }

            int loadTrackNo = -1;
            // An explicit track change is honoured only once. mChangedTrackNo is reset to -1 so a
            // later natural track end falls back to normal next-track order.
            if (changeTrack && mPlayerStatus.getPlayEndStatus() ==
                       PlayerStatus.PlayEndStatus.TRACK_CHANGE && mChangedTrackNo != -1) {

                loadTrackNo = mChangedTrackNo;
                Logger2.d("LIBPMG","Changing track to "+loadTrackNo);
                mChangedTrackNo = -1;

            } else {
                loadTrackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);
            }

            /**
             * SLAVEプレイヤーに次の楽曲のロード指示
             */
            boolean isPause = false;
            boolean isNoMoreTrack = false;
            if(loadTrackNo != -1) {
                /**
                 * 次の曲があれば、読み込み曲情報を更新しチェックする
                 */
                resultCode = loadMusicData(PlayerType.SLAVE, loadTrackNo);
                if(!isEnablePlayerInfo()){
                    Logger2.e("LIBPMG","Player is already closed.");
                    return ResultCode.FAILED;
                }
                // A failure that set the next player's load error is treated as the end of the
                // list, not as a pause condition. The pause branch only handles other failures.
                if ((resultCode != ResultCode.SUCCESS) && (true == mPlayerInfo[mPlayerIdNext].getLoadError())) {
                    isNoMoreTrack = true;
                }
            } else {
                /**
                 * 次の曲がなければ、情報初期化
                 */

                if(!isEnablePlayerInfo()){
                    Logger2.e("LIBPMG","Player is already closed.");
                    return ResultCode.FAILED;
                }

                mPlayerInfo[mPlayerIdNext].initAll();
                // With no next track, a user-requested change has nothing to play, so playback
                // pauses. A natural end just leaves the next player cleared.
                if (changeTrack == true) {
                    isPause = true;
                }
            }

            // 再生終了状態をMIX_PLAY_ENDにそろえる
            if ((mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.MIX_PLAY_END)) {
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            }
            if ((resultCode != ResultCode.SUCCESS && !isNoMoreTrack) || isPause) {
                /**
                 * 次の曲がなければまたは、読み込み失敗した場合は、一時停止状態にセットする
                 */
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
                // Waits until the play thread has actually reached PAUSE before closing the
                // decoders, so it never reads from a closed source.
                waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
                mPMGJni.initializeDataSource();
                decoderCloseProxy(mPlayerIdCurrent);
                decoderCloseProxy(mPlayerIdNext);

                if(!isEnablePlayerInfo()){
                    Logger2.e("LIBPMG","Player is already closed.");
                    return ResultCode.FAILED;
                }

                mPlayerInfo[mPlayerIdNext].initAll();
                mPlayerInfo[PMGPlayer.mPlayerIdCurrent].initAll();
                // Only a failed load rewinds the position to track 0. Running off the end of the
                // list keeps mCurrentTrackNo unchanged.
                if (resultCode != ResultCode.SUCCESS) {
                    mCurrentTrackNo = 0;
                }
                Logger2.d("LIBPMG", "No next music, paused");
            }

        } else if ((status == PlayerStatus.PlayStatus.PAUSE) ||
                   (status == PlayerStatus.PlayStatus.PAUSE_START)) {
            /**
             * 一時停止中の場合
             */
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);

            if(!isEnablePlayerInfo()){
                Logger2.e("LIBPMG","Player is already closed.");
                return ResultCode.FAILED;
            }

            // While paused, the current player is re-sought to its in-point, unless the preloaded
            // track reported a load error.
            int nextSeekPointMs = mPlayerInfo[PMGPlayer.mPlayerIdCurrent].getInPoint();
            if (mPlayerInfo[mPlayerIdNext].getLoadError() == false) {
                mPMGJni.seekTo(decoderSeekProxy(mPlayerIdCurrent, nextSeekPointMs));
            } else {
                /**
                 * 読み込みエラーの場合は、読み込み失敗状態にセットしエラーを通知する
                 */
                mPMGJni.audioStop();
                mPlayerInfo[PMGPlayer.mPlayerIdCurrent].clearCurrentTrackData();

                // The error is reported against the track that failed to load, and that track
                // becomes current.
                mCurrentTrackNo = mPlayerInfo[mPlayerIdNext].getTrackNo();

                setPlayerStatus(PlayerStatus.PlayStatus.LOAD_ERROR);        //読み込み失敗状態に変更
                onError(PlayerStatus.ErrorStatus.ERROR_PLAY_MUSIC, mCurrentTrackNo);  //楽曲読み込み失敗を通知
                // The load-error flag is cleared after notifying, so the same failure is not
                // reported again on the next call.
                mPlayerInfo[mPlayerIdNext].setLoadError(false);

                if (mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE) {
                    setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
                }
            }

            Logger2.d("LIBPMG", "No next music, initialized.");
        }

        return resultCode;
    }

    /**
     * SAデータを読み込み、プレイヤーに設定する
     * @param playerID プレイヤーID master,slaveどちらのプレイヤーか
     * @param trackNo 読み込み楽曲のデータベース内での番号
     * @retval  ロード処理結果
     */
    private ResultCode loadSAData(int playerID, int trackNo){

        //SAデータチェック
        int[] hasSAData = {0};
        // A false return means the query itself failed. That is separate from the track simply
        // having no SA data, which counts as success.
        if(mPMGJni.getHasSAData(mDBID, trackNo, hasSAData) == false){
            Logger2.i("LIBPMG","loadSADataBinDirect Fail1");
            return ResultCode.FAILED;
        }
        if(hasSAData[0] == 0){
            Logger2.i("LIBPMG","loadSADataBinDirect NoSAData");
            return ResultCode.SUCCESS;
        }

        // Fixed 10 KiB direct buffer handed to native code. SA data larger than this is not
        // provided for here.
        ByteBuffer buffer = ByteBuffer.allocateDirect(10*1024);
        if(buffer == null){
            Logger2.e("LIBPMG","buffer=NULL");
            return ResultCode.FAILED;
        }
        int[] size = {0};
        int[] formatID = {0};
        int[] offsetTime = {0};
        float[] factor = {0};
        int[] tempo = {0};
        int[] pitch = {0};

        String path = mPMGJni.getMusicPath(mDBID, trackNo);
        mPMGJni.getSAData(mDBID, trackNo, buffer, size, formatID);
        mPMGJni.getSADataOffset(mDBID, trackNo, offsetTime);
        // -1000000 is the "offset not set" marker. The offset is then computed from the audio file
        // and saved, so later loads skip this work.
        if(offsetTime[0] == -1000000){
            // 未設定値(-1000000)の場合は、SAデータのOffset値を再取得する
            Logger2.i("LIBPMG","SA OffsetTime RETRY getting");
            offsetTime[0] = 0;
            String extension = getMimeType(path);
            Logger2.i("LIBPMG","buffer size=" + buffer.limit());
            offsetTime[0] = mPMGJni.calcSADataOffset(buffer, path, extension);

            // If calculation also gives the marker, offset 0 is used and nothing is written back.
            // The converted buffer is not null-checked on this path.
            if(offsetTime[0] == -1000000){
                Logger2.i("LIBPMG","SA OffsetTime is not registered offset=0");
                offsetTime[0] = 0;
                buffer = convertSAFormat(buffer);
            }
            else {
                // 算出したOffset値とSAデータをDBへ書き込む
                mPMGJni.setSADataOffset(mDBID, trackNo, offsetTime[0]);
                buffer = convertSAFormat(buffer);
                if(buffer == null){
                    Logger2.i("LIBPMG","bufferTag2=NULL");
                    return ResultCode.FAILED;
                }
                mPMGJni.setSAData(mDBID, trackNo, buffer, buffer.limit());
            }
            Logger2.i("LIBPMG","SAData SAOffset(msec)="+offsetTime[0]);
        }
        mPMGJni.getMusicOffsetData(mDBID, trackNo, factor, tempo, pitch);

        int guideMode = mSingNowStatus.getGuideMode();
        Logger2.i("LIBPMG", "loadSAData guideMode=" + guideMode + "  playerID=" + playerID );

        Logger2.i("LIBPMG","[saOffsetTime,offsetTime]:" + offsetTime[0] + "+" + pitch[0]);
        // The native loader signals success only by returning 600. Any other value is a failure.
        boolean result = mPMGJni.loadSADataBinDirect(buffer, guideMode, offsetTime[0], playerID) == 600;
        if(result == false){
            Logger2.i("LIBPMG","loadSADataBinDirect Failed");
            return ResultCode.FAILED;
        } else {
            return ResultCode.SUCCESS;
        }
    }

    /**
     * ミリ秒時間をチャンネルサンプルに変換します
     *
     * @param  msec ミリ秒時間
     * @return チャンネルサンプルに変換された時間をintで返します
     */
    private int msecToChannelSample(int msec)
    {
        // Result is interleaved samples across all channels. Example: 1000 ms at 44100 Hz stereo
        // gives 88200.
        int channelSample = (int) (((double) msec / 1000.0) * mSamplingRate * mChannels);
        return channelSample;
    }

    /**
     * エラー通知
     * @param errorStatus     エラーステータス
     * @param trackNo        エラーNo
     */
    private void notifyError(PlayerStatus.ErrorStatus errorStatus, int trackNo)
    {
        Handler handler = mHandler;
        if (handler != null) {
            // Posted to the handler rather than called directly, so listeners run on the handler's
            // thread. With no handler the error is dropped.
            Message message = Message.obtain(handler, MsgID.PMG_PLAYER_ERROR.getValue(), trackNo, 0, errorStatus);
            handler.sendMessage(message);
        }
    }

    /**
     * 分析キャンセル通知
     * @param trackNo      キャンセルされたトラック番号
     */
    private void onCancelMusicAnalyze(int trackNo)
    {
        // Listeners are called in registration order on the calling thread.
        for (PMGPlayerListener listener : mListeners) {
            listener.onCancelMusicAnalyze(trackNo);
        }
    }

    /**
     * 分析完了通知
     * @param trackNo      完了したトラック番号
     * @param data           テンポデータ
     * @param isVbr         VBRフラグ
     */
    private void onCompleteMusicAnalyze(int trackNo, ByteBuffer data, boolean isVbr)
    {
        for (PMGPlayerListener listener : mListeners) {
            listener.onCompleteMusicAnalyze(trackNo, data, isVbr);
        }
    }

    /**
     * 再生完了通知
     * @param playEndStatus 楽曲のミックス終了状態
     * @param player1TrackNo 実際に再生し終わった1つ目のプレイヤーの番号
     * @param player1EndPoint 1つ目のプレイヤで終わった再生ポイント
     * @param player2TrackNo 実際に再生し終わった2つ目のプレイヤーの番号
     * @param player2EndPoint 2つ目のプレイヤーで終わった再生ポイント
     */
    private void onCompletePlayMusic( PlayerStatus.PlayEndStatus playEndStatus, int player1TrackNo,
                                      int player1EndPoint, int player2TrackNo, int player2EndPoint)
    {
        for (PMGPlayerListener listener : mListeners) {
            // The second argument is always false on this path.
            listener.onCompletePlayMusic(playEndStatus, false,
                                         player1TrackNo, player1EndPoint,
                                         player2TrackNo, player2EndPoint);
        }
    }

    /**
     * 再生エラー通知
     * @param errorStatus エラーステータス
     * @param trackNo エラートラックNo
     */
    private void onError(PlayerStatus.ErrorStatus errorStatus, int trackNo)
    {
        // The error status is stored before the listeners run, so a listener that reads
        // mPlayerStatus sees the new error.
        mPlayerStatus.setErrorStatus(errorStatus);

        for (PMGPlayerListener listener: mListeners) {
            listener.onError(errorStatus, trackNo);
        }
    }

    private void onIdlingPlayMusic()
    {
    }

    /**
     * 再生一時停止通知
     */
    private void onPauseMusic()
    {
        for (PMGPlayerListener listener: mListeners) {
            listener.onPauseMusic();
        }
        Logger2.d("LIBPMG", "Pause Notification");
    }

    private void onPlayerStatusChanged(PlayerStatus status)
    {
    }

    /**
     * MIDIメッセージ受信時通知
     * @param message     MIDIメッセージ
     * @param messageSize MIDIメッセージサイズ
     */
    private void onReceiveMidiMessage(byte[] message, int messageSize)
    {
        for (PMGPlayerListener listener: mListeners) {
            listener.onReceiveMidiMessage(message, messageSize);
        }
    }

    /**
     * 再生開始通知
     * @param player1TrackNo    Player1の楽曲データベース上での番号
     * @param player2TrackNo    (未使用)
     */
    private void onStartPlayMusic(int player1TrackNo, int player2TrackNo)
    {
        for (PMGPlayerListener listener: mListeners) {
            listener.onStartPlayMusic(player1TrackNo);
        }
    }

    /**
     * 再生一時停止処理
     * @retval ResultCode.SUCCESS   成功
     */
    private ResultCode pauseMain()
    {
        ResultCode result = ResultCode.SUCCESS;

        // Waits for a switch or play start to settle. Otherwise PAUSE_START could be overwritten
        // by a status the play thread sets later.
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);

        if (mPlayThread != null) {
            PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();

            // Does not set PAUSE_START again if already pausing. With no play thread, only the
            // service is affected.
            if ((PlayerStatus.PlayStatus.PAUSE != status) && (PlayerStatus.PlayStatus.PAUSE_START != status)) {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
            }
        }

        // The player service is stopped on pause only below API 26.
        if (Build.VERSION.SDK_INT < 26 && isPlayerServiceActive()) {
            stopService();
        }

        return result;
    }

    /**
     * 再生処理
     * @retval ResultCode.SUCCESS再生処理成功
     * @retval ResultCode.FAILED    再生処理失敗
     */
    private ResultCode playMain()
    {
        ResultCode resultCode = ResultCode.SUCCESS;
        PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();

        // 外部モード(USB AUDIO INOUT)時は、オーディオ再生のみで処理完了
        if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()){
            if(mPMGJni.audioPlay() == false){
                resultCode = ResultCode.FAILED;
            }else{
                setPlayerStatus(PlayerStatus.PlayStatus.PLAY);
            }
            return resultCode;
        }

        /**
         * 異常判定　トラック未設定、playlist内にデータなし
         */
        if (mPMGJni.getPlaylistSize() == 0 || mCurrentTrackNo == -1)
        {
            return ResultCode.FAILED;
        }

        boolean needPreload = true;
        // Preloading is skipped if both players are loaded and playback is within one second of
        // the mix point. Reloading the next player then would race the crossfade.
        if( isMusicDataLoaded(mPlayerIdCurrent) && isMusicDataLoaded(mPlayerIdNext) ){

            int currentPos = mPMGJni.getCurrentPosition(mPlayerIdCurrent);

            if(!isEnablePlayerInfo()){
                Logger2.e("LIBPMG","Player is already closed.");
                return ResultCode.FAILED;
            }

            // 両プレイヤーの楽曲が設定済みで、再生位置がミックス位置の1秒前を過ぎている場合は次曲の先読みを行わない
            if((currentPos+msecToChannelSample(1000)) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()){
                needPreload = false;
            }
        }

        if( needPreload ){
            PlayerStatus.RepeatMode curRepeat = mPlayerRepeatMode;
            mPlayerRepeatMode = mPlayerStatus.getRepeatMode();
            // A changed repeat mode can change which track comes next, so an already preloaded
            // next track is discarded.
            if (mPlayerRepeatMode != curRepeat) {
                if(!isEnablePlayerInfo()){
                    Logger2.e("LIBPMG","Player is already closed.");
                    return ResultCode.FAILED;
                }
                if(true == isMusicDataLoaded(mPlayerIdNext)) {
                    mPlayerInfo[mPlayerIdNext].initAll();
                }
            }
        }


        /**
         * マスタープレイヤーの楽曲が未設定の場合
         */
        if(!isMusicDataLoaded(PMGPlayer.mPlayerIdCurrent)){
            resultCode = loadMusicData(PlayerType.MASTER, mCurrentTrackNo);

            if(!isEnablePlayerInfo()){
                Logger2.e("LIBPMG","Player is already closed.");
                return ResultCode.FAILED;
            }

            // A fresh master load makes any earlier slave preload stale, so the slave is cleared.
            if(resultCode == ResultCode.SUCCESS){
                // スレーブプレイヤーも初期化
                mPlayerInfo[mPlayerIdNext].initAll();
            }
        }


        /**
         * 再生可能判定
         * マスタープレイヤーの楽曲が設定済み
         */
        if ((resultCode == ResultCode.SUCCESS) && isMusicDataLoaded(PMGPlayer.mPlayerIdCurrent)) {

            /**
             * 次の楽曲を読み込む
             *  ３通り
             *  1.読み込み済みの場合、なにもしない
             *  2.楽曲を読み込む場合
             *  3.もう曲がない場合、スレーブ側のprepare解除
             */
            if(!isEnablePlayerInfo()){
                Logger2.e("LIBPMG","Player is already closed.");
                return ResultCode.FAILED;
            }
            if(needPreload){
                int loadTrackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);

                // Last track with repeat off: the slave is emptied and its decoder closed.
                if( loadTrackNo == -1 ){
                    // 現在の曲が最後の曲　リピートしない設定の場合、次曲をロードしない
                    mPlayerInfo[mPlayerIdNext].initAll();
                    decoderCloseProxy(mPlayerIdNext);
                    mPMGJni.initializeDataSource();
                }else if(!isMusicDataLoaded(mPlayerIdNext) && !mPlayerInfo[mPlayerIdNext].getLoadError()){
                    resultCode = loadMusicData(PlayerType.SLAVE, loadTrackNo);
                    // A slave preload failure is reported but does not stop playback of the
                    // master.
                    if(resultCode != ResultCode.SUCCESS){
                        notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                        resultCode = ResultCode.SUCCESS;
                    }
                }
            }

            if(resultCode != ResultCode.SUCCESS){
                return ResultCode.FAILED;
            }

            /**
             * マスタかスレーブのどちらかが読み込み済みである事を確認する
             */
            if(!isMusicDataLoaded(PMGPlayer.mPlayerIdCurrent) &&
                            !isMusicDataLoaded(mPlayerIdNext) ){
                return ResultCode.FAILED;
            }

            /**
             * 再生可能状態かどうかを確認
             */
            status = mPlayerStatus.getPlayStatus();
            // Playing starts only from PAUSE or PAUSE_START. INITIALIZED is rejected here too.
            if((status == PlayerStatus.PlayStatus.INITIALIZED)                  ||
                    ((status == PlayerStatus.PlayStatus.PLAY_START)             ||
                            (status == PlayerStatus.PlayStatus.PLAY)            ||
                            (status == PlayerStatus.PlayStatus.MIX_PLAY)        ||
                            (status == PlayerStatus.PlayStatus.PLAYER_SWITCH)   ||
                            (status == PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC) ||
                            (status == PlayerStatus.PlayStatus.LOAD_ERROR))){

                Logger2.e("LIBPMG","play faild. not initialized.");
                return ResultCode.FAILED;
            }

            /**
             * 一時停止処理の完了を待つ
             */
            if((status == PlayerStatus.PlayStatus.PAUSE_START) &&
               (status != PlayerStatus.PlayStatus.INITIALIZED)){
                if(!waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true)){
                    return ResultCode.FAILED;
                }
            }

            /**
             * 再生スレッド作成と開始
             */
            if(mPlayThreadRunnable == null) {
                mPlayThreadRunnable = new PMGPlayerPlayThread();
                if(mPlayThread != null){
                    mPlayThread = null;
                }
            }
            if(mPlayThread == null && mPlayThreadRunnable != null){
                mPlayThread = new Thread(mPlayThreadRunnable);
            }

            if (mPlayThread != null) {
                // PLAY_START is set before start() so the new thread never sees an older status.
                setPlayerStatus(PlayerStatus.PlayStatus.PLAY_START);
                mPlayThread.start();
            } else {
                Logger2.e("LIBPMG","mPlayThread is null");
                return ResultCode.FAILED;
            }

        } else {
            return ResultCode.FAILED_LOAD_MUSIC;
        }

        return resultCode;
    }

    private void playThreadError(PlayerStatus.ErrorStatus errorStatus, int trackNo)
    {
        Handler handler = mHandler;
        if (handler != null) {
            Message message = Message.obtain(handler, MsgID.PMG_PLAYER_ERROR.getValue(), trackNo, 0, errorStatus);
            handler.sendMessage(message);
        }
    }

    private void playThreadIdlingStarted()
    {
        Handler handler = mHandler;
        if (handler != null) {
            Message message = Message.obtain(handler, MsgID.PMG_PLAYER_PLAY_IDLING.getValue(), null);
            handler.sendMessage(message);
        }
    }

    private void playThreadPaused()
    {
        Handler handler = mHandler;
        if (handler != null) {
            Message message = Message.obtain(handler, MsgID.PMG_PLAYER_PAUSED.getValue());
            handler.sendMessage(message);
        }
    }

    private void playThreadPlayCompleted(
        PlayerStatus.PlayEndStatus playEndStatus, int player1TrackNo,
        int player1EndPoint, int player2TrackNo, int player2EndPoint)
    {
        PlayCompleteInfo playCompleteInfo =
            new PlayCompleteInfo(playEndStatus, player1TrackNo,
                                 player1EndPoint, player2TrackNo,
                                 player2EndPoint);

        Handler handler = mHandler;
        if (handler != null) {

            Message message =
                Message.obtain(handler, MsgID.PMG_PLAYER_PLAY_COMPLETE.getValue(),
                               playCompleteInfo);
            handler.sendMessage(message);
        }

        // After completion, played time and the play range reset for the next track.
        mPlayedTime = 0;
        initPlayRangeTime();
    }


    private void playThreadStartPlaying(int player1TrackNo, int player2TrackNo)
    {
        Handler handler = mHandler;
        if (handler != null) {
            Message message =
                Message.obtain(handler, MsgID.PMG_PLAYER_PLAY_START.getValue(), player1TrackNo,
                               player2TrackNo);
            handler.sendMessage(message);
        }
    }

    private void playThreadStatusChanged()
    {
        Handler handler = mHandler;
        if (handler != null) {
            Message message =
                Message.obtain(handler, MsgID.PMG_PLAYER_STATUS_CHANGED.getValue(), mPlayerStatus);
            handler.sendMessage(message);
        }
    }

    /**
     * 再生可能状態にリセットする
     * 変数初期化+再生/ロードスレッド終了+再生中なら停止
     */
    private void resetPlayer()
    {
        // If the play thread does not finish, it is interrupted and dropped. The next playMain
        // then builds a fresh thread.
        if (!waitPlayEnd()) {
            /**
             * 再生終了を待てなかった場合は、スレッドを中断して一時停止しておく
             */
            if (mPlayThread != null) {
                mPlayThread.interrupt();
            }
            mPMGJni.audioPause();
            mPlayThreadRunnable = null;
            mPlayThread = null;
            setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
        }

        /**
         * すべてのプレイヤーの中断＋リソース開放
         */
        mPMGJni.audioStop();
        mPMGJni.initializeDataSource();
        decoderCloseProxy(mPlayerIdCurrent);
        decoderCloseProxy(mPlayerIdNext);

        /**
         * プレイヤー共通情報のリセット
         */
        if(isEnablePlayerInfo()) {
            mPlayerInfo[PMGPlayer.mPlayerIdCurrent].initAll();
            mPlayerInfo[mPlayerIdNext].initAll();
        }
        else
        {
            Logger2.e("LIBPMG","Player is already closed.");
        }

        mPlayedTime = 0;
        mPlayRangeTime = 0;
        mMusicFeatureSetting = false;
        mChangedTrackNo = -1;
        // INITIALIZED is set last, so playMain rejects this player until a later status change.
        setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
        setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
    }

    public enum ExternalMode
    {
        EXTERNAL_MODE_OFF(0),
        EXTERNAL_MODE_USB_AUDIO_OUT(1),
        /**
         * These values are compared with mExternalMode in playMain.
         */
        EXTERNAL_MODE_USB_AUDIO_INOUT(2);

        private int mValue;

        ExternalMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private enum PlayerType
    {
        /** マスタープレイヤー */
        MASTER,
        /** スレーブプレイヤー */
        SLAVE
    }

}
