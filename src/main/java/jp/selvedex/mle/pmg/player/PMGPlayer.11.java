package jp.selvedex.mle.pmg.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.ErrorStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {

    /**
     * Indexed by mPlayerIdNext to reach the player that holds the next music.
     */
    private PMGPlayerInformation[] mPlayerInfo;
    private int mPlayerIdNext;
    /**
     * Music ID reported with ERROR_LOAD_MUSIC when a load fails.
     */
    private int mErrorMusicID;
    private boolean mAccessoryMidiThreadRunning;
    private InputStream mAccessoryMidiInputStream;

	/**
	 * Holder class; the lock object is created when the class is first used.
	 */
	private static class midiLock {
		static Object    mMidiTxQueLock = new Object();
	}

    private static class jniLock {
        /**
         * One lock per decoder, indexed by decoder number, so index 0 or 1.
         */
        static Object  mDecoderLock[] = {
          new Object(),
          new Object()
        };
    }
    
	private enum PlayerType
    {
        MASTER,
        SLAVE,
    };

    private enum PlayerSwitchType
    {
        /**
         * The int values are the codes handed on for each switch type.
         */
        MIX_PLAY(0),
        TRACK_UP(1),
        ;

        private int mValue = 0;

        private PlayerSwitchType(int value){
            this.mValue = value;
        }

        public int getValue(){
            return this.mValue;
        }
    };

	/**
	 * Each value is the Message.what code sent to PMGPlayerHandler; the codes must stay unique for
	 * valueOf.
	 */
	private enum MsgID {
          PMG_PLAYER_NONE (0),
          PMG_PLAYER_SET_MIX_STYLE(1),
          PMG_PLAYER_PLAY_START (2),
          PMG_PLAYER_STATUS_CHANGED (3),
          PMG_PLAYER_PLAY_COMPLETE (4),
          PMG_PLAYER_PLAY_IDLING (5),
          PMG_PLAYER_ANALYZE_COMP (6),
          PMG_PLAYER_ANALYZE_CANCEL (7),
          PMG_PLAYER_ANALYZE_COMP_ALL (8),
          PMG_PLAYER_SHUFFLE_COMP (9),
          PMG_PLAYER_PAUSED (10),
          PMG_PLAYER_ERROR (11),
          PMG_PLAYER_USBAUDIO_FATAL_ERROR (12),
          PMG_PLAYER_MIDI_SEND_ERROR (13),
          PMG_PLAYER_PMG_ERROR (14),
        ;

        private int value = 0;

        private MsgID(int value) {
        	this.value = value;
        }

        public int getValue(){
        	return this.value;
        }

        /**
         * Linear scan over the constants; returns null when no constant carries the given value.
         */
        public static MsgID valueOf(int value){
        	MsgID rtn = null;

	        MsgID[] list =  MsgID.values();
	        for(MsgID obj:list){
	        	if(obj.getValue() == value){
	        		rtn = obj;
	        		break;
	        	}
	        }

        	return rtn;
        }
    };

    public enum MultiBandEQConvertBandMode
    {
        CONVERT_EQ_MODE_13_31,
        CONVERT_EQ_MODE_31_13,
        ;
    }

    /**
     * External I/O Mode
     */
    public enum ExternalMode {
        /**
         * getValue gives the int code for each mode: 0 off, 1 USB audio out, 2 USB audio in and
         * out.
         */
        EXTERNAL_MODE_OFF                      (0), /*!< External I/O is OFF */
        EXTERNAL_MODE_USB_AUDIO_OUT            (1), /*!< USB Audio has default output(OUT) function */
        EXTERNAL_MODE_USB_AUDIO_INOUT          (2), /*!< USB Audio has default output(OUT), input(IN) function */
        ;

        private int mValue;

        private ExternalMode(final int mode) {
            mValue = mode;
        }

        public int getValue() {
            return mValue;
        }
    };

	/**
     * Return Code
     */
    public enum ResultCode
	{
    	/**
    	 * Success
    	 */
    	SUCCESS,

    	/**
         * Failed
         */
    	FAILED,

        /**
         * Busy
         */
        BUSY,

    	/**
         * Being Analyzed
         */
    	BEING_ANALYZED,

    	/**
    	 * Not Supported
    	 * Function or Function Argument
    	 */
        NOT_SUPPORTED,

        /**
         * Not available in This Mode
         */
    	NOT_AVAILABLE_IN_THIS_MODE,

    	/**
    	 * Failed to Load
    	 */
    	FAILED_LOAD_MUSIC,

    	/**
    	 * Time out
    	 */
    	TIME_OUT
	};

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
    }

    /**
     * Midi message queue element
     */
    private class MidiTxDataType {
        /**
         * Fixed 6000-byte buffer; size gives how many leading bytes are valid.
         */
        public byte[] txData = new byte[6000];
        public int size = 0;
        public int delay_factor = 10;
    }

    /**
     * smart shuffle complete information
     */
    private class SmartShuffleCompleteInfo
    {
        private boolean mShuffleResult;

        private ArrayList<Integer> mMusicList;

        public SmartShuffleCompleteInfo(
                final boolean shuffleResult,
                final ArrayList<Integer> musicList) {
            mShuffleResult = shuffleResult;
            mMusicList = musicList;
        }

        public ArrayList<Integer> getMusicList() {
            return mMusicList;
        }

        public boolean getShuffleResult() {
            return mShuffleResult;
        }
    }

    /**
     * Music analyze complete information
     */
    private class AnalyzeCompleteInfo
    {
        private int mMusicID;

        private boolean mAnalyzeResult;

        private ByteBuffer mAnalyzeData;

        public AnalyzeCompleteInfo(final int musicID, 
                final ByteBuffer analyzeData, 
                final boolean analyzeResult)
        {
            mMusicID = musicID;

            mAnalyzeResult = analyzeResult;

            mAnalyzeData = analyzeData;
        }

        public ByteBuffer getAnalyzeData() {
            return mAnalyzeData;
        }

        public boolean getAnalyzeResult() {
            return mAnalyzeResult;
        }

        public int getMusicID() {
            return mMusicID;
        }
    }

    /**
     * AOA Midi receive thread
     */
    private class PMGAOAMidiRcvThread implements Runnable
    {
        @Override
        public void run() {

            byte[] recv_message = new byte[5*1024];
            int length = 0;

            // The flag is set inside the thread itself, so it stays false until the thread has
            // started running.
            mAccessoryMidiThreadRunning = true;

            try
            {
                // read loop
                while ((length >= 0) && mAccessoryMidiThreadRunning)
                {
                    length = mAccessoryMidiInputStream.read(recv_message);
                    if (length < 0) {
                        // end of stream
                        break;
                    }
                    
                    // The read data is copied into a buffer of exactly the read length, so the
                    // handler never sees stale bytes from the 5 KB receive buffer and may keep the
                    // array.
                    byte[] data = new byte[length];
                    System.arraycopy(recv_message, 0, data, 0, length);

                    // parsing received midi messages
                    onReceiveMidiMessage(data, data.length);
                }
            }
            catch (IOException e)
            {
                Logger2.e("LIBPMG", "midi receive thread error!!");
            }
            catch (NullPointerException e)
            {
                Logger2.e("LIBPMG", "mAccessoryMidiInputStream is null");
            }
            
            // read end
            mAccessoryMidiInputStream = null;

            mAccessoryMidiThreadRunning = false;
        }
    }

    /**
     * Loader thread handler
     */
    private class PMGPlayerHandler extends Handler {

        /**
         * Messages are handled on the given looper's thread, so every callback below runs there.
         */
        public PMGPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // A null message is ignored.
            if (msg == null) {
                return;
            }

            // valueOf returns null for a code with no constant, and switching on a null enum
            // throws NullPointerException, so every posted msg.what must be one of these codes.
            MsgID id = MsgID.valueOf(msg.what);
            Logger2.d("LIBPMG", "msgId = " + id);

            switch (id) {
                case PMG_PLAYER_NONE:
                    break;
                    
                case PMG_PLAYER_SET_MIX_STYLE:
                    break;
                         
                case PMG_PLAYER_PLAY_START:
                    onStartPlayMusic(msg.arg1, msg.arg2);
                    break;
                    
                case PMG_PLAYER_PLAY_COMPLETE:
                {
                    PlayCompleteInfo info = (PlayCompleteInfo)msg.obj;

                    // load next music
                    ResultCode loadResult = loadNextMusic(false);

                    // Checked after loadNextMusic because loading may have closed the player info;
                    // mPlayerInfo[mPlayerIdNext] is only read while it is enabled.
                    if ((isEnablePlayerInfo()) == true) {
                        // A load failure is reported unless the play ended with ERROR_NEXT_MUSIC
                        // and the next player still holds that same next music ID.
                        if ((info.getPlayEndStatus() != PlayEndStatus.ERROR_NEXT_MUSIC)
                                || (info.mNextMusicID != mPlayerInfo[mPlayerIdNext].getMusicID())) {
                            if (loadResult != ResultCode.SUCCESS) {
                                onError(ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                            }
                        }
                    } else {
                        Logger2.e("LIBPMG", "Player is already closed.");
                        // With the player info closed, a load error is always reported, whatever
                        // loadNextMusic returned.
                        onError(ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    }

                    // The completion callback runs after any load error has been reported, so
                    // listeners see the error first.
                    onCompletePlayMusic(info.getPlayEndStatus(), 
                                        info.getPlayedTime(), 
                                        info.getPlayRangeTime(), 
                                        info.getCurMusicID(), 
                                        info.getNextMusicID());
                    break;
                }
                    
                case PMG_PLAYER_PLAY_IDLING:
                {
                    // The idling path passes true to loadNextMusic and, unlike play complete,
                    // reports any load failure without further checks.
                    ResultCode loadResult = loadNextMusic(true);
                    if (loadResult != ResultCode.SUCCESS) {
                        onError(ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    }

                    onIdlingPlayMusic();
                    break;
                }
                    
                case PMG_PLAYER_ANALYZE_COMP:
                {
                    AnalyzeCompleteInfo info = (AnalyzeCompleteInfo)msg.obj;
                    onCompleteMusicAnalyze(info.getMusicID(), info.getAnalyzeData(), info.getAnalyzeResult());
                    break;
                }
                    
                case PMG_PLAYER_ANALYZE_CANCEL:
                    onCancelMusicAnalyze(msg.arg1);
                    // The cancel callback runs before endMusicAnalyze, so the listener sees the
                    // cancelled music ID while analysis is still marked as running.
                    endMusicAnalyze();
                    Logger2.d("LIBPMG", "Music Analyze Canceled");
                    break;
                    
                case PMG_PLAYER_ANALYZE_COMP_ALL:
                    endMusicAnalyze();
                    break;
                    
                case PMG_PLAYER_SHUFFLE_COMP:
                {
                    SmartShuffleCompleteInfo info = (SmartShuffleCompleteInfo)msg.obj;
                    smartShuffleCompleted(info.getShuffleResult(), info.getMusicList());
                    break;
                }
                    
                case PMG_PLAYER_PAUSED:
                    onPauseMusic();
                    break;
                    
                case PMG_PLAYER_STATUS_CHANGED:
                    onPlayerStatusChanged((PlayerStatus)msg.obj);
                    break;
                    
                case PMG_PLAYER_ERROR:
                    // msg.obj must be an ErrorStatus and arg1 the related music ID.
                    onError((ErrorStatus)msg.obj, msg.arg1);
                    break;
                    
                case PMG_PLAYER_USBAUDIO_FATAL_ERROR:
                    Logger2.e("LIBPMG", "PMG_PLAYER_USBAUDIO_FATAL_ERROR");
                    // Fatal USB audio, PMG and MIDI send errors carry no music, so -1 is passed as
                    // the music ID.
                    onError(ErrorStatus.ERROR_USBAUDIO_FATAL, -1);
                    break;
                case PMG_PLAYER_PMG_ERROR:
                    if (msg.obj != null) {
                        // msg.obj must be an Integer here, or the cast throws ClassCastException.
                        int result = ((Integer)msg.obj).intValue();
                        Logger2.e("LIBPMG", "PMG_PLAYER_PMG_ERROR:" + result);
                    } else {
                        Logger2.e("LIBPMG", "PMG_PLAYER_PMG_ERROR:Unknown");
                    }
                    onError(ErrorStatus.ERROR_UNEXPECTED, -1);
                    break;
                    
		        case PMG_PLAYER_MIDI_SEND_ERROR:
		        	Logger2.e("LIBPMG", "MIDI Tx Error");
		        	onError(ErrorStatus.ERROR_MIDI_SEND, -1);
                    break;

                default:
                    break;
            }
        }
    }

}
