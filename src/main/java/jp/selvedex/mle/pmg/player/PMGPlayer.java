/*
 * Drives a native mixing audio engine, reached through PMGJni, as a state machine kept in
 * PlayerStatus. open moves it out of EMPTY, a successful load puts it in PAUSE, play starts a
 * PMGPlayerPlayThread that feeds decoded buffers from both slots into native processing, and close
 * returns it to EMPTY. Public calls run on the caller's thread; they coordinate with the play
 * thread by setting requests such as PAUSE_START or the TRACK_CHANGE end status, then polling the
 * status in waitPlayerStatusSwitched. When a track ends, the play thread swaps mPlayerIdCurrent
 * and mPlayerIdNext and posts a MsgID message, and PMGPlayerHandler loads the following track into
 * the freed slot before calling the listeners. Music IDs come from a native music DB and playlist;
 * analysis, smart shuffle, spectrum polling and USB or accessory MIDI run on further threads that
 * report through the same handler or call the listeners directly.
 */
package jp.selvedex.mle.pmg.player;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.FilterStatus.ApplauseEffectMode;
import jp.selvedex.mle.pmg.player.data.FilterStatus.BeatBlasterMode;
import jp.selvedex.mle.pmg.player.data.FilterStatus.FilterFunctionId;
import jp.selvedex.mle.pmg.player.data.FilterStatus.SoundFieldMode;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.EqualizerType;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.PresetId;
import jp.selvedex.mle.pmg.player.data.OutputLevelRange;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.ErrorStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.MixStyle;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayEndStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.RepeatMode;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.pmg.player.service.PMGPlayerService;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * Two-player engine: one player plays the current track while the other preloads the next.
 * mPlayerIdCurrent and mPlayerIdNext index mPlayerInfo. Listener callbacks are reached through
 * mHandler messages posted by the play thread.
 *
 * Two decoder slots are kept: mPlayerIdCurrent is the one playing and mPlayerIdNext is the one
 * preloaded for the mix or track change. Every use of mPlayerInfo is guarded by
 * isEnablePlayerInfo(), because a close on another thread can drop it mid-operation.
 */
public class PMGPlayer {
	/**
	 * LOG_TAG, LIBPMG_TAG and TAG hold the same text, so every log line from this class carries
	 * one tag whichever constant a call uses.
	 */
	private static final String LOG_TAG						= "LIBPMG";
	private static final int DECODE_SAMPLES 				= 64;
	private static final String LIBPMG_TAG = "LIBPMG";
	/**
	 * The MIDI receive loop compares the native message size with the literal -1, which is this
	 * value; any other size is used as the exact length of the array it reads into.
	 */
	private static final int MIDI_MESSAGE_SIZE_INVALID = -1;
	private static final int MIDI_THREAD_PRIORITY = 0;
	private static final String TAG = "LIBPMG";

	/**
	 * AnalyzeThread allocates a new work buffer of this many bytes for each track, with the count
	 * written there as the literal 38005; the buffer then travels to listeners in the completion
	 * message.
	 */
	static final int ANALYZE_DATA_MAX_SIZE					= 38005;
	/**
	 * PMGAOAMidiRcvThread reads accessory input into an array of 5 * 1024 bytes, the same count,
	 * so one read hands listeners at most 5120 bytes.
	 */
	static final int AOA_MIDI_MAX_BUF_SIZE					= 5120;
	/**
	 * trackChange writes this threshold as the literal 500, converts it with msecToChannelSample
	 * and compares it with the distance from the current position to the out point before it
	 * forces the end of the track.
	 */
	static final int TRACK_CHANGE_SEEK_THRESH				= 500;			// 再生位置をトラック先頭(remix点)に戻すかどうかを判定するための閾値。
	/**
	 * playMain and setRepeatMode use the same 1000 ms as a literal: once the current position plus
	 * one second of channel samples reaches the mix point, neither of them touches the preloaded
	 * next track.
	 */
	static final int NEXT_MUSIC_CHANGE_THRESH				= 1000;			// 次のトラックへ移行するかどうかを判定するための閾値。

	/**
	 * Music IDs and track numbers share -1 as their unset value. Much of the code below compares
	 * with the literal -1 instead of these names, for example for mDBID, mChangedTrackNo and the
	 * results of getNextTrackNo.
	 */
	public static final int INVALID_MUSIC_ID	            = -1;
	public static final int NO_BASE_MUSIC					= INVALID_MUSIC_ID;
	public static final int INVALID_TRACK_NO	            = -1;
	/**
	 * loadSAData and registerSAData compare offsets with the literal -1000000, which is this
	 * value. getSADataOffset yields it when no offset is stored, and calcSADataOffset yields it
	 * when it cannot compute one; in both cases the code falls back to an offset of 0 or to
	 * storing the full data.
	 */
	private static final int SingNowOffsetErrTime          = -1000000;
	/**
	 * Each native subsystem reports success with its own value, so a check must use the value of
	 * the call it tests: playlist calls succeed on 700, SingNow and EQ conversion calls on 600,
	 * and player and band EQ calls on 100.
	 */
	public static final int	 PMG_CONVER_BAND_NO_ERR			= 600;
	/* プレイリスト機能 エラーコード */
	public static final int	 PMG_PLAYLIST_NO_ERR			= 700;
	/* SingNow機能 エラーコード */
	public static final int	 PMG_SINGNOW_NO_ERR				= 600;
	public static final int	 PMG_SINGNOW_SADATA_NOT_EXIST_ERR= 632;
	public static final int	 PMG_SSF_NO_ERR					= 400;
	/* プレイヤー機能 エラーコード */
	public static final int	 PMG_PLY_NO_ERR					= 100;
	/**
	 * setUsbDevice maps a native result of 103 to ResultCode.TIME_OUT and any other result except
	 * 100 to FAILED.
	 */
	public static final int PMG_PLY_TIME_OUT                = 103;
	/* サウンドフィールド機能 */
	public static final int PMG_SFC_CUSTOM_FRONT_COEF_BYTESIZE  = 180;
	/**
	 * Byte sizes published for the coefficient and delay arrays of the sound-field custom data
	 * that setSoundFieldCustomData hands to native code.
	 */
	public static final int PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE = 100;
	public static final int PMG_SFC_CUSTOM_REAR_COEF_BYTESIZE   = 52;
	public static final int PMG_SFC_CUSTOM_REAR_DELAY_BYTESIZE  = 56;
	/**
	 * プレイヤー呼び出し種別
	 */
	private enum PlayerType{
		/**
		 * getPlayerId resolves MASTER to mPlayerIdCurrent and SLAVE to mPlayerIdNext. Which
		 * physical slot a type means therefore changes each time the play thread swaps the two
		 * indexes.
		 */
		MASTER,				/**< メインプレイヤー */
		SLAVE				/**< サブプレイヤー */
	};

	/** ミュージックフィーチャA/D */
	private final int AmplitudeOffsetDataSize = 780;

	/** ミュージックフィーチャT */
	private final int TimingOffsetDataSize = 2052;

	/**
	 * API実行結果コード列挙体
	 */
	public enum ResultCode {
		SUCCESS,				/**< 成功 */
		FAILED,					/**< 失敗 */
		BUSY,					/**< 処理中のため取得できない */
		BEING_ANALYZED,			/**< 解析中 */
		NOT_SUPPORTED,			/**< サポートされない */
		NOT_AVAILABLE_IN_THIS_MODE,
								/**< 現在のモードで利用できない */
		FAILED_LOAD_MUSIC,			/**< 楽曲のロード失敗 */
		TIME_OUT				/**< タイムアウト */
	};

	/** ミュージックフィーチャ設定 */
	private static boolean mMusicFeatureSetting;
	/** PMGPlayer ハンドルオブジェクト */
	private PMGPlayer mPMGPlayer					= null;
	/** PMGPlayer JNIオブジェクト */
	private PMGJni mPMGJni 								= null;
	/** PMGPlayerInformation */
	private PMGPlayerInformation mPlayerInfo[]			= {null,null};
	/** 次に再生する楽曲を格納するPMGPlayerInformationのインデックス */
	private int mPlayerIdNext							= 1;
	/** プレイヤースレッド */
	private Thread mPlayThread							= null;
	/** プレイヤースレッドの実処理クラス */
	private PMGPlayerPlayThread mPlayThreadRunnable		= null;
	/** 現在の楽曲の再生位置 */
	private int mPlayedTime								= 0;
	/** 再生範囲時間 */
	private int mPlayRangeTime							= 0;
	/** 通知済み再生終了イベント */
	private static boolean mSendPlayStatusNotifycation 	= true;
	/**
	 * Set by pause() and by the play thread when it stops after the last track. The play thread
	 * consumes it once as it exits, posting PMG_PLAYER_PAUSED, and pause() clears it again if
	 * pauseMain fails.
	 */
	private boolean mSendPauseNotification 				= false;
	/** 楽曲の時間情報 */
	private int mSamplingRate							= 44100;
	/**
	 * Positions and play-range points are kept in channel samples, that is frames times mChannels,
	 * so one second at 44100 Hz stereo is 88200. open overwrites both the rate and the channel
	 * count with the values it is given.
	 */
	private int mChannels								= 2;
	/**
	 * Byte size of one track's feature data as native code reports it in open.
	 * loadMusicFeatureData allocates its read buffer with this size, so the value is 0 until open
	 * succeeds.
	 */
	private int mFeatureDataSize						= 0;
	/** プレイヤーID */
	private static int mPlayerIdCurrent						= 0;
	/** 再生リストのDB-ID */
	private int mDBID									= INVALID_MUSIC_ID;
	/** 現在再生中のトラックNo(リピートチェンジ後に更新) */
	private int mCurrentTrackNo							= 0;
	/** 再生指示を受けたトラックNo */
	private int mSelectedTrackNo						= 0;
	/** 切り替え後のトラックNo(トラック変更後に更新) */
	private int mChangedTrackNo							= INVALID_TRACK_NO;
	/** エラーのあった楽曲ID */
	private int mErrorMusicID							= INVALID_MUSIC_ID;
	/** リピートモード*/
	private PlayerStatus.RepeatMode mPlayerRepeatMode	= PlayerStatus.RepeatMode.NONE;
	/** 楽曲解析状態 */
	private boolean mIsAnalyzing						= false;
	/** 楽曲解析スレッド */
	private Thread mAnalyzeThread						= null;
	/** 楽曲解析スレッドの実処理クラス */
	private AnalyzeThread mAnalyzeThreadRunnable		= null;
	/** スマートシャッフル状態 */
	private boolean mIsSmartShuffling					= false;
	/** スマートシャッフルスレッド */
	private SmartShuffleThread mSmartShuffleThread		= null;
	/**	登録済リスナ群 */
	private ArrayList<PMGPlayerListener> mListeners		= new ArrayList<PMGPlayerListener>();

	/** プレイヤーステータス */
	private PlayerStatus mPlayerStatus					= new PlayerStatus();
	/** フィルターファンクション */
	private FilterStatus mFilterStatus = new FilterStatus();
	/** SingNow機能 */
	private SingNowStatus mSingNowStatus = new SingNowStatus();
	/** タイムアライメント */
	private TimeAlignmentStatus mTimeAlignmentStatus   = new TimeAlignmentStatus();
	/** マルチバンドイコライザ */
	private MultiBandEqualizerStatus mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

	/** デコーダ対応モード*/
	private final boolean mDecoderNative				= false;

	/**ミュージックフィーチャ分析スレッド稼働状態 */
	private boolean mPostSpeAnaStarted					= false;
	/**ミュージックフィーチャ分析実行周期 */
	private int mPostSpeAnaInterval						= 30;
	/**ミュージックフィーチャ分析バンド数 */
	private int mPostSpeAnaNumBands						= 31;

	/**SingNow機能サポート有無 */
	private boolean mIsSingNowSupported					= false;
	/**
	 * Holds an ExternalMode value. EXTERNAL_MODE_USB_AUDIO_INOUT makes play and pause drive native
	 * audio directly, with no decoding. Any mode other than OFF sends MIDI through the USB queue
	 * instead of the accessory stream.
	 */
	private int mExternalMode							= 0;
	/**
	 * 1 enables MIDI when startUsb runs. initialize sets it to 0, open sets it back to 1 for any
	 * external mode other than OFF, and stopUsb sets it to 0 again.
	 */
	private int mMidiUse								= 1;
	/**
	 * Loop condition of PMGMidiRcvThread, read once per cycle. After it is cleared, the thread
	 * stops within about one 50 ms sleep plus one native poll.
	 */
	private boolean mMidiStart							= false;
	/**
	 * Kept across startUsb calls only while its runnable exists; stopUsb interrupts the thread and
	 * drops both references, so the next startUsb builds a new pair.
	 */
	private Thread mMidiRcvThread						= null;
	/** MIDI受信スレッドの実処理クラス */
	private PMGMidiRcvThread mMidiRcvThreadRunnable		= null;
	/**MIDI受信スレッド動作間隔 */
	private int mMidiRcvThreadTimes						= 50;
	// Accessory modeでのMIDI入出力
	private boolean mUsbConnected						= false;
	/** MIDI受信スレッドの実処理クラス */
	private PMGAOAMidiRcvThread mAccessoryMidiRcvThreadRunnable		= null;
	private Thread mAccessoryMidiRcvThread					= null;

	/**
	 * Set true by the accessory receive thread when it starts and false when it leaves its loop.
	 * closeAccessory clears it to ask the loop to stop after its current read returns.
	 */
	private boolean mAccessoryMidiThreadRunning				= false;

	/**
	 * Accessory streams handed in by openAccessory. sendMidiMessage writes to the output stream
	 * when the external mode is OFF, and the receive thread reads the input stream.
	 */
	private OutputStream mAccessoryMidiOutputStream;
	private InputStream mAccessoryMidiInputStream;

	// MIDI送信キュー
	private final int MAX_MIDI_MSG_SIZE        = 6000;
	/**
	 * One queued MIDI send. The first size bytes of txData are sent, then the sender sleeps size /
	 * delay_factor ms: with the constructor default of 10, a full 6000-byte block waits 600 ms. A
	 * delay_factor of 0 skips the sleep.
	 */
	private class MidiTxDataType {
		public byte[] txData;
		public int size;
		public int delay_factor;

		public MidiTxDataType(){
			txData = new byte[MAX_MIDI_MSG_SIZE];
			size = 0;
			delay_factor = 10;
		}
	}
	/**
	 * A static holder, so the queue lock is one object shared by every PMGPlayer instance. It
	 * guards both mMidiTxQue and mMidiSending.
	 */
	private static class midiLock{
		static Object mMidiTxQueLock = new Object();
	}
	/**
	 * ArrayDeque has no locking of its own, so every access goes through the helpers that
	 * synchronize on midiLock.mMidiTxQueLock.
	 */
	private Queue<MidiTxDataType> mMidiTxQue = new ArrayDeque<MidiTxDataType>();
	/**
	 * True while a sender thread drains the queue; the outer sender loop that sees it waits in 10
	 * ms steps instead of sending.
	 */
	private boolean mMidiSending = false;

	/**
	 * Set while a sender thread exists. The thread clears it itself once the queue is empty, and
	 * startMidiMsgTxThread starts no second sender while it is set.
	 */
	private Thread mMidiTxThread = null;
	/**
	 * Receives every MsgID message. initHandler creates it in open and close sets it to null,
	 * which is why the posting helpers copy it to a local before the null check.
	 */
	private PMGPlayerHandler mHandler = null;
	/**
	 * Runs the looper of mHandler; close quits it, which ends the delivery of queued messages.
	 */
	private HandlerThread mHandlerThread = null;
	/**
	 * mContext and mPlayerServiceIntent are set together by startPlayerService, and
	 * isPlayerServiceActive requires both to be non-null.
	 */
	private Intent mPlayerServiceIntent = null;
	private Context mContext = null;
	/**
	 * Kept for PMGPlayerService to fetch through getNotification and getNotificationId;
	 * stopPlayerService clears both.
	 */
	private Notification mNotification = null;
	private int mNotificationId = 0;

	/** 前回通知した再生時間情報 */
	private int mPrevDurationID = -1;
	/**
	 * getDuration returns mPrevDurationSec without a lookup when it is asked for mPrevDurationID
	 * again. The value is in milliseconds, and close resets the pair.
	 */
	private int mPrevDurationSec = 0;

	/**
	 * 楽曲解析完了情報
	 */
	private class AnalyzeCompleteInfo {
		/**
		 * Payload of PMG_PLAYER_ANALYZE_COMP. The handler passes the ID, the work buffer and the
		 * boolean to onCompleteMusicAnalyze, where the boolean arrives in the parameter named
		 * isVbr.
		 */
		private int mMusicID;
		private boolean mAnalyzeResult;
		private ByteBuffer mAnalyzeData;

		public AnalyzeCompleteInfo(int mMusicID, ByteBuffer mAnalyzeData, boolean mAnalyzeResult) {
			this.mMusicID = mMusicID;
			this.mAnalyzeResult = mAnalyzeResult;
			this.mAnalyzeData = mAnalyzeData;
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
	 * MIDI受信スレッド
	 */
	private class PMGMidiRcvThread implements Runnable {
		@Override
		public void run() {
			// Priority 0 is the default Android thread priority, the same value as
			// MIDI_THREAD_PRIORITY.
			android.os.Process.setThreadPriority(0);
			while (mMidiStart) {
				try {
					// The native side reports the size of the next pending message, or -1 when
					// none waits. The array is sized exactly to that size, and the message goes to
					// the listeners on this thread, not through mHandler.
					int midiMessageSize = mPMGJni.getMidiMessageSize();
					if (midiMessageSize != -1) {
						byte[] message = new byte[midiMessageSize];
						if (mPMGJni.getMidiMessage(message, midiMessageSize)) {
							onReceiveMidiMessage(message, midiMessageSize);
						}
					}
					// Poll interval from mMidiRcvThreadTimes, 50 ms by default. An interrupt only
					// ends this sleep early; the loop goes on while mMidiStart stays true.
					Thread.sleep(mMidiRcvThreadTimes);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * コンストラクタ。
	 */
	public PMGPlayer() {

		// The self reference is what open registers for native error callbacks and what
		// startPlayerService hands to PMGPlayerService. Nothing native is set up until open is
		// called.
		mPMGPlayer = this;
	}

	private void addMidiTxQue(MidiTxDataType txData)
	{
		synchronized (midiLock.mMidiTxQueLock) {
			mMidiTxQue.add(txData);
		}
	}

	private ByteBuffer allocateByteBuffer(int size)
	{
		// Returns null instead of throwing when a direct allocation fails for lack of memory, so
		// AnalyzeThread and registerMusicAnalyzeData can report FAILED.
		ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
		}
		return buffer;
	}

	private void analyzeThreadAnalyzeCancel(int musicID)
	{
		// The field is copied once so the null check and the send see the same Handler even if
		// close sets mHandler to null on another thread.
		Handler handler = mHandler;
		if (handler != null) {
			// arg1 carries the music ID; the handler calls onCancelMusicAnalyze with it and then
			// endMusicAnalyze.
			handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_ANALYZE_CANCEL.getValue(), musicID, 0));
		}
	}

	private void analyzeThreadAnalyzeComplete(int musicID, ByteBuffer analyzeData, boolean analyzeResult)
	{
		// Runs on the analysis thread; the info object carries that track's work buffer and result
		// to the listeners on the handler thread.
		AnalyzeCompleteInfo info = new AnalyzeCompleteInfo(musicID, analyzeData, analyzeResult);
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_ANALYZE_COMP.getValue(), info));
		}
	}

	private void analyzeThreadAnalyzeCompleteAll()
	{
		Handler handler = mHandler;
		if (handler != null) {
			// PMG_PLAYER_ANALYZE_COMP_ALL only makes the handler call endMusicAnalyze, which lets
			// executeMusicAnalyze accept a new request.
			handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_ANALYZE_COMP_ALL.getValue(), null));
		}
	}

	private int channelSampleToMsec(int channelSamples)
	{
		// Divides in double by the rate and the channel count, then truncates: 88200 channel
		// samples at 44100 Hz stereo give 88200 * 1000 / 44100 / 2 = 1000 ms, and 88199 give 999
		// ms.
		return (int) (channelSamples * 1000.0 / mSamplingRate / mChannels);
	}

	/**
	 * 解析データがV3形式(ヘッダサイズ + 可変長ブロック群)として整合しているかを判定する。
	 */
	private boolean checkSAFormatV3(ByteBuffer buffer)
	{
		// Sets the caller's buffer to little-endian as a side effect; the absolute getInt and
		// getShort calls leave its position untouched.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The leading int must equal the byte count that follows it, so a buffer with a limit of
		// 3000 needs 2996 here.
		if (buffer.getInt(0) != buffer.limit() - 4) {
			return false;
		}
		// The block count sits at the fixed offset 2836 and the blocks start right after it at
		// 2838. Each block is a 4-byte length field followed by that many bytes.
		short blockCount = buffer.getShort(2836);
		int offset = 2838;
		for (int index = 0; index < blockCount; index++) {
			// The block length is added first and checked against the limit before the length
			// field itself is skipped. With a limit of 2850, one block whose length field at 2838
			// reads 8 gives 2846, then 2850, which equals the limit and passes.
			offset += buffer.getInt(offset);
			if (buffer.limit() < offset) {
				return false;
			}
			offset += 4;
		}
		// Trailing bytes after the last block fail the check just as a short buffer does.
		return buffer.limit() == offset;
	}

	private void clearMidiTxQue()
	{
		synchronized (midiLock.mMidiTxQueLock) {
			mMidiTxQue.clear();
		}
	}

	/**
	 * 解析データからA/D・T部分を除いた残りを、サイズ付きの新しいバッファに詰め直す。
	 */
	private ByteBuffer convertSAFormat(ByteBuffer buffer)
	{
		// The result is allocated with the source's capacity, but its limit is cut to the compact
		// length below.
		ByteBuffer converted = ByteBuffer.allocateDirect(buffer.capacity());
		if (converted == null) {
			return null;
		}
		converted.order(ByteOrder.LITTLE_ENDIAN);
		// The payload size is the source's leading length minus the fixed 780 + 2052 bytes: a
		// header of 5000 gives 5000 - 2832 = 2168. Zero or less leaves nothing to keep and yields
		// null.
		int size = buffer.getInt(0) - AmplitudeOffsetDataSize - TimingOffsetDataSize;
		if (size <= 0) {
			return null;
		}
		// The compact layout is a little-endian 4-byte size followed by the bytes copied from
		// offset 2836 of the source, which is where checkSAFormatV3 reads the block count.
		converted.putInt(size);
		converted.put(buffer.array(), buffer.arrayOffset() + 2836, size);
		// The limit covers the payload plus its 4-byte size field, 2172 for a header of 5000, and
		// the position returns to 0 so the caller reads from the start.
		size += 4;
		((Buffer) converted).limit(size);
		((Buffer) converted).position(0);
		return converted;
	}

	private ResultCode createMusicDB(String dbPath, int dbMode)
	{
		// Native code writes the new DB handle into dbId[0]. When creation fails, mDBID keeps its
		// earlier value, -1 after initialize, so the DB methods that test mDBID < 0 keep refusing.
		ResultCode code = ResultCode.FAILED;
		int[] dbId = {0};
		if (true == PMGJni.getInstance().createMusicDB(dbPath, dbMode, dbId)) {
			mDBID = dbId[0];
			code = ResultCode.SUCCESS;
		}
		return code;
	}

	/**
	 * The decoder numbers passed by these proxies are the slot indexes 0 and 1, the same values
	 * mPlayerIdCurrent and mPlayerIdNext hold.
	 */
	private boolean decoderCloseProxy(int decoder)
	{
		return mPMGJni.decoderCloseJava(decoder);
	}

	/**
	 * Returns the track length in channel samples; loadMusic treats a result of 0 or less as a
	 * failed open.
	 */
	private int decoderOpenProxy(int decoder, String filePath, String mimeType)
	{
		return mPMGJni.decoderOpenJava(decoder, filePath, mimeType);
	}

	/**
	 * The play thread passes true for the current slot and false for the next one, and forwards
	 * only positive counts to setBuffer.
	 */
	private int decoderReadProxy(int decoder, int size, ByteBuffer buffer, Boolean endOfStream)
	{
		return mPMGJni.decoderReadJava(decoder, size, buffer, endOfStream);
	}

	/**
	 * Takes a position in channel samples and returns the position the decoder actually landed on;
	 * callers pass that to mPMGJni.seekTo or store it as the slot's new point.
	 */
	private int decoderSeekProxy(int decoder, int position)
	{
		return mPMGJni.decoderSeekJava(decoder, position);
	}

	private void endMusicAnalyze()
	{
		// Runs on the handler thread after the analysis thread has posted its last message.
		// Clearing the flag lets executeMusicAnalyze accept a new request.
		mIsAnalyzing = false;
		Thread analyzeThread = mAnalyzeThread;
		if (analyzeThread != null) {
			// Interrupting a thread that has already finished has no effect. The references are
			// dropped so the next request creates a fresh Runnable and Thread.
			analyzeThread.interrupt();
		}
		mAnalyzeThreadRunnable = null;
		mAnalyzeThread = null;
	}

	private void exportFile(String filePath, ByteBuffer buffer)
	{
		// A FileOutputStream on a File replaces any existing content. Errors are printed and
		// swallowed, so callers get no result.
		File file = new File(filePath);
		try {
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private MidiTxDataType getMidiDataFromTxQue()
	{
		synchronized (midiLock.mMidiTxQueLock) {
			// An empty queue yields null to the sender loop, which then skips the send.
			return !mMidiTxQue.isEmpty() ? mMidiTxQue.poll() : null;
		}
	}

	private static String getMimeType(String filePath)
	{
		if (filePath == null)
		{
			return null;
		}

		// getFileExtensionFromUrl works on URL syntax and can return an empty string for file
		// names it does not accept. The fallback below then takes the text after the last dot of
		// the plain file name.
		String id = MimeTypeMap.getFileExtensionFromUrl(filePath);

		if (id == null || id.equals(""))
		{
			File file = new File(filePath);
			String fileName = file.getName();
			int index = fileName.lastIndexOf('.');
			String extension = null;
			// A name without a dot gives a null extension and the method returns null. A trailing
			// dot gives an empty extension, which then fails the MIME lookup.
			if (index >= 0) {
				extension = fileName.substring(index + 1);
			}
			if (extension == null)
			{
				Logger2.e(LOG_TAG,"load music faild. unsupported music file.");
				return null;
			}

			// Locale.ENGLISH keeps the lowercase mapping independent of the device locale, so
			// "MP3" becomes "mp3" on every device.
			id = extension.toLowerCase(Locale.ENGLISH);
		}

		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(id);
		// An unknown extension returns the null or empty lookup result unchanged, after logging
		// the failure.
		if (mimeType == null || mimeType.equals(""))
		{
			Logger2.e(LOG_TAG,"load music faild. unsupported music file.");
			return mimeType;
		}

		// Video types are mapped to the audio type with the same subtype, so video/mp4 becomes
		// audio/mp4 and video/3gpp becomes audio/3gpp.
		if(mimeType.matches(".*video/.*"))
		{
			// "hogehoge/オーディオの拡張子".split("/") は {"hogehoge", "オーディオの拡張子"} の2区画となる。
			String[] mimeTypeArray = mimeType.split("/");
			int length = mimeTypeArray.length;
			if (length < 2)
			{
				Logger2.e(LOG_TAG,"load music faild. unsupported music file.");
				return mimeType;
			}
			mimeType = "audio/" + mimeTypeArray[length - 1];
			mimeType = mimeType.toLowerCase(Locale.ENGLISH);
		}

		// The m4a extension is forced to audio/mp4 when the platform lookup maps it to audio/mpeg.
		if (id.equals("m4a") && mimeType.equals("audio/mpeg"))
			mimeType = "audio/mp4";

		return mimeType;
	}

	private PlayRange getMusicPlayRange(int playerId)
	{
		// The points are stored in channel samples and returned in milliseconds through
		// channelSampleToMsec. A slot without a loaded file gives null rather than an empty range.
		if (!isPlayerReady()) {
			return null;
		}
		if (mPlayerInfo[playerId] == null) {
			return null;
		}
		if (!isMusicDataLoaded(playerId)) {
			return null;
		}
		PlayRange range = new PlayRange();
		int inPoint = channelSampleToMsec(mPlayerInfo[playerId].getInPoint());
		int outPoint = channelSampleToMsec(mPlayerInfo[playerId].getOutPoint());
		int mixPoint = channelSampleToMsec(mPlayerInfo[playerId].getMixPoint());
		range.setInPoint(inPoint);
		range.setOutPoint(outPoint);
		range.setMixPoint(mixPoint);
		return range;
	}

	private int getNextTrackNo(int trackNo, PlayerStatus.RepeatMode mode, boolean wrapAround)
	{
		// -1 in gives -1 out, so a missing current track never yields a successor.
		if (trackNo == INVALID_TRACK_NO) {
			return INVALID_TRACK_NO;
		}
		int playlistSize = mPMGJni.getPlaylistSize();
		int firstTrackNo = 0;
		// wrapAround serves manual track up and ignores the repeat mode: in a 5-track playlist,
		// track 4 goes to 0 and track 2 goes to 3.
		if (true == wrapAround) {
			int nextTrackNo = trackNo + 1;
			return nextTrackNo < playlistSize ? nextTrackNo : firstTrackNo;
		}
		// Under NONE the last track has no successor and the break falls through to -1. Under
		// ALL_MUSIC_REPEAT it wraps to 0, ONE_MUSIC_REPEAT repeats the same track, and any other
		// mode gives -1.
		switch (mode) {
			case NONE:
				if (++trackNo >= playlistSize) {
					break;
				}
				return trackNo;
			case ALL_MUSIC_REPEAT:
				if (++trackNo >= playlistSize) {
					trackNo = 0;
				}
				return trackNo;
			case ONE_MUSIC_REPEAT:
				return trackNo;
			default:
				break;
		}
		return INVALID_TRACK_NO;
	}

	private int getPlayRangeTime()
	{
		return mPlayRangeTime;
	}

	private int getPlayerId(PlayerType type, boolean waitSwitch)
	{
		// -1 when the player is not ready; every caller treats it as a failure.
		if (!isPlayerReady()) {
			return -1;
		}
		// With waitSwitch the read waits until the play thread has left PLAYER_SWITCH, because the
		// indexes are swapped in that state. A timed-out wait still returns the current index.
		if (waitSwitch) {
			waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
		}
		switch (type) {
			case MASTER:
				return mPlayerIdCurrent;
			case SLAVE:
				return mPlayerIdNext;
			default:
				return -1;
		}
	}

	private int getPositionProxy(int decoder)
	{
		return mPMGJni.getPositionJava(decoder);
	}

	private int getPrevTrackNo(int trackNo, PlayerStatus.RepeatMode mode, boolean wrapAround)
	{
		// With wrapAround, track 0 goes to the last track: in a 5-track playlist, 0 gives 4.
		if (trackNo == INVALID_TRACK_NO) {
			return INVALID_TRACK_NO;
		}
		int playlistSize = mPMGJni.getPlaylistSize();
		if (true == wrapAround) {
			int prevTrackNo = trackNo - 1;
			return prevTrackNo < 0 ? playlistSize - 1 : prevTrackNo;
		}
		// Under NONE and ALL_MUSIC_REPEAT, stepping back from track 0 breaks out of the switch to
		// the final return and also lands on the last track. ONE_MUSIC_REPEAT keeps the track, and
		// any other mode gives -1.
		switch (mode) {
			case NONE:
				if (--trackNo < 0) {
					break;
				}
				return trackNo;
			case ALL_MUSIC_REPEAT:
				if (--trackNo < 0) {
					break;
				}
				return trackNo;
			case ONE_MUSIC_REPEAT:
				return trackNo;
			default:
				return INVALID_TRACK_NO;
		}
		// 先頭より前は末尾のトラック
		return playlistSize - 1;
	}

	private int getSamplesProxy(int decoder)
	{
		return mPMGJni.getSamplesJava(decoder);
	}

	private ResultCode initFilterFunction()
	{
		// Initialises the filter chain with no functions enabled, then re-applies vocal cancel,
		// beat blaster and sound field from mFilterStatus, which initialize has just recreated.
		// The first native failure returns FAILED without the remaining steps.
		ResultCode code = ResultCode.SUCCESS;
		if (!mPMGJni.filterInit(FilterStatus.FilterFunctionId.NONE.getValue())) {
			return ResultCode.FAILED;
		}
		if (!mPMGJni.setVocalCancel(mFilterStatus.isVocalCancelEnable())) {
			return ResultCode.FAILED;
		}
		if (!mPMGJni.setBeatBlasterMode(mFilterStatus.getBeatBlasterMode().getValue())) {
			return ResultCode.FAILED;
		}
		return !mPMGJni.setSoundFieldMode(mFilterStatus.getSoundFieldMode().getValue()) ? ResultCode.FAILED : code;
	}

	private ResultCode initHandler()
	{
		// A fresh HandlerThread is created for each open and close quits it. Because the Handler
		// is bound to its looper, every listener callback posted here runs on that one thread.
		mHandlerThread = new HandlerThread("PMGLIB_HANDLER_THREAD", 0);
		mHandlerThread.start();
		mHandler = new PMGPlayerHandler(mHandlerThread.getLooper());
		return ResultCode.SUCCESS;
	}

	private ResultCode initMultiBandEqualizer()
	{
		ResultCode code = ResultCode.SUCCESS;
		// Sends an all-zero gain array sized for the current EQ type, a flat setting, and succeeds
		// only on PMG_PLY_NO_ERR.
		MultiBandEqualizerStatus.EqualizerType equalizerType = mMultiBandEqualizerStatus.getEqualizerType();
		int bandGainInfoSize = mMultiBandEqualizerStatus.getBandGainInfoSize(equalizerType);
		float[] bandGains = new float[bandGainInfoSize];
		for (int i = 0; i < bandGainInfoSize; i++) {
			bandGains[i] = 0.0F;
		}
		return mPMGJni.setBandEq(equalizerType.getValue(), bandGains, 0, 0.0F) != PMG_PLY_NO_ERR ? ResultCode.FAILED : code;
	}

    /**
     * The value tells native getPlayRange which kind of switch the saved points are for.
     * trackChange uses TRACK_UP for up, down and select alike, and all other callers use MIX_PLAY.
     */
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

    private boolean isUsbConnected() {

        return mUsbConnected;
    }

    /**
     * Queue emptiness and mMidiSending use the same lock as the queue updates, so the sender
     * thread sees values consistent with each other.
     */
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
        // A freshly constructed TimeAlignmentValue is sent as it is, so the startup delays are
        // whatever its defaults hold; mTimeAlignmentStatus is not updated here.
        TimeAlignmentValue value = new TimeAlignmentValue();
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
            // The range time in ms is (out - in) / (rate / 1000) / channels, using integer steps:
            // at 48000 Hz stereo, 960000 channel samples give 960000 / 48 / 2 = 10000 ms. The
            // result is then clamped to 0 and to the track's total length.
            mPlayRangeTime =
                    (mPlayerInfo[mPlayerIdCurrent].getOutPoint()
                            - mPlayerInfo[mPlayerIdCurrent].getInPoint())
                            / (mSamplingRate / 1000) / mChannels;
            int totalPlayTime =
                    channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getTotalSample());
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

    private void initialize() {

        /*
         * Player Information init.
         */
        for (int i = 0; i < mPlayerInfo.length; ++i) {
            // Existing slots are cleared but not reallocated; open allocates them when they are
            // null.
            if (mPlayerInfo[i] != null) {
                mPlayerInfo[i].initAll();
            }
        }
        // Slot 0 becomes current and slot 1 next again, whatever swaps the play thread made
        // before.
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
        // The play status itself is not touched; open calls this only while the status is EMPTY.
        mPlayerStatus.setMixStyle(PlayerStatus.MixStyle.NONE);
        mPlayerStatus.setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
        mPlayerStatus.setRepeatMode(mPlayerRepeatMode);
        mPlayerStatus.setTempoScale(1.0f);

        // The status holders are replaced, so filter, SingNow, time alignment and EQ settings from
        // an earlier session are dropped. The init steps in open then push the new defaults to
        // native code.
        mFilterStatus = null;
        mSingNowStatus = null;
        mTimeAlignmentStatus = null;
        mMultiBandEqualizerStatus = null;
        mFilterStatus = new FilterStatus();
        mSingNowStatus = new SingNowStatus();
        mTimeAlignmentStatus = new TimeAlignmentStatus();
        mMultiBandEqualizerStatus = new MultiBandEqualizerStatus();

        mPostSpeAnaStarted = false;
        mPostSpeAnaInterval = 30;
        mPostSpeAnaNumBands = 31;

        mExternalMode = 0;
        // MIDI is off after this; open turns it back on after native setup when an external mode
        // is requested.
        mMidiUse = 0;
        mMidiStart = false;
        mMidiSending = false;
    }

    private boolean isPlayerReady() {

        // Ready means open has run and close has not: the JNI reference exists, the status has
        // left EMPTY and both slots are allocated.
        if (null != mPMGJni
                && mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.EMPTY
                && true == isEnablePlayerInfo()) {
            return true;
        }
        return false;
    }

    private boolean isEnablePlayerInfo() {

        // close nulls both slots after native audio closes, so code still running on other threads
        // checks this before it touches mPlayerInfo.
        if (mPlayerInfo[mPlayerIdCurrent] != null && mPlayerInfo[mPlayerIdNext] != null) {
            return true;
        }
        return false;
    }

    private boolean isPlayerServiceActive() {

        // Both are set by startPlayerService. forcePause clears both on every Android version, and
        // stopPlayerService clears them only below Android O.
        if (mContext != null && mPlayerServiceIntent != null) {
            return true;
        }
        return false;
    }

    private boolean isTrackChanging() {

        // TRACK_CHANGE stays set from the start of trackChange until loadNextMusic or trackChange
        // resets it to MIX_PLAY_END; public calls that would disturb the switch return BUSY
        // meanwhile.
        return mPlayerStatus.getPlayEndStatus() == PlayerStatus.PlayEndStatus.TRACK_CHANGE;
    }

    private boolean isMusicDataLoaded(int id) {

        // A slot counts as loaded only with a non-empty path and a music ID other than -1.
        // loadMusic sets both only after a successful decoder open.
        if (true == isEnablePlayerInfo()
                && mPlayerInfo[id].getFilePath() != null
                && !mPlayerInfo[id].getFilePath().equals("")
                && mPlayerInfo[id].getMusicID() != -1) {
            return true;
        }
        return false;
    }

    private ResultCode loadMusic(PlayerType type, int musicID) {

        Logger2.d("LIBPMG", "type=" + type + " : musicID=" + musicID);
        // A music ID without a path in the DB fails before any state changes.
        String musicPath = getMusicPath(musicID);
        if (musicPath == null) {
            return ResultCode.FAILED;
        }
        if (false == isPlayerReady()) {
            Logger2.e("LIBPMG", "load music failed. not initialized.");
            return ResultCode.FAILED;
        }
        // While this static flag is true, the play thread neither feeds the next slot's decoder
        // nor performs the end-of-track switch, so the slot being replaced is not read mid-change.
        // The success paths here and in loadMusicFeatureData clear it again.
        mMusicFeatureSetting = true;
        ResultCode result = ResultCode.FAILED;
        // Passing true waits out a running PLAYER_SWITCH so the index is not read mid-swap.
        int playerId = getPlayerId(type, true);
        if (playerId == -1) {
            Logger2.e("LIBPMG", "load music failed. disable id.");
            return result;
        }
        PlayerStatus.PlayStatus playStatus = mPlayerStatus.getPlayStatus();
        // The master slot can be replaced only while nothing plays from it, in INITIALIZED,
        // PAUSE_START, PAUSE or LOAD_ERROR. The wait lets a pending PAUSE_START become PAUSE
        // first.
        if (type == PlayerType.MASTER) {
            if (playStatus != PlayerStatus.PlayStatus.INITIALIZED
                    && playStatus != PlayerStatus.PlayStatus.PAUSE_START
                    && playStatus != PlayerStatus.PlayStatus.PAUSE
                    && playStatus != PlayerStatus.PlayStatus.LOAD_ERROR) {
                Logger2.w("LIBPMG", "player can not set master music.");
                mMusicFeatureSetting = false;
                return result;
            }
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE_START, false);
        }
        // While mixing, the next slot is already audible, so the current track is ended first. Its
        // status notice is suppressed, the native source is reset, and seeking the current decoder
        // to its total length makes the play thread reach the end and switch players.
        if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY) {
            // Finish the running mix before the next music is replaced.
            mSendPlayStatusNotifycation = false;
            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            mPMGJni.initializeDataSource();
            int totalSample = mPlayerInfo[mPlayerIdCurrent].getTotalSample();
            boolean isSwitched = false;
            if (totalSample != 0) {
                // With TRACK_CHANGE set, the play thread takes the next track at the out point
                // instead of stopping; the wait for WAIT_NEXT_MUSIC confirms that it got there.
                setPlayEndStatus(PlayerStatus.PlayEndStatus.TRACK_CHANGE);
                if (true == mPMGJni.seekTo(totalSample)) {
                    waitPlayerStatusSwitched(PlayerStatus.PlayStatus.WAIT_NEXT_MUSIC, true);
                    isSwitched = true;
                }
            }
            // If the current track could not be ended, the preloaded next slot is closed and
            // cleared, and the load fails.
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
        // The slot's decoder is closed and reopened even on first use; a failed close skips the
        // load and returns FAILED.
        if (true == decoderCloseProxy(playerId)) {
            // The returned total length in channel samples decides success below; the slot's old
            // info is cleared only after the open.
            int totalSample = decoderOpenProxy(playerId, musicPath, getMimeType(musicPath));
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            mPlayerInfo[playerId].initAll();
            mPMGJni.initializeDataSource();
            // With neither slot holding music during a master load, the player goes back to
            // INITIALIZED with MIX_PLAY_END, the state from which a successful load then moves it
            // to PAUSE.
            if (false == isMusicDataLoaded(mPlayerIdCurrent)
                    && false == isMusicDataLoaded(mPlayerIdNext)
                    && type == PlayerType.MASTER
                    && mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.LOAD_ERROR) {
                setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            }
            // When SingNow is supported, its data for this slot is cleared and reloaded before the
            // decoder result is checked.
            if (mIsSingNowSupported) {
                mPMGJni.clearSAData(playerId);
                loadSAData(playerId, musicID);
            }
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return result;
            }
            // Path and ID are recorded only on success, and isMusicDataLoaded tests exactly these.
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
                // A failed slave load keeps its music ID and sets the load-error mark. The play
                // thread then ends the current track with ERROR_NEXT_MUSIC and names that ID
                // instead of moving on to it.
                if (type == PlayerType.SLAVE) {
                    mPlayerInfo[playerId].setLoadError(true);
                    mPlayerInfo[playerId].setMusicID(musicID);
                }
                mMusicFeatureSetting = false;
            }
        }
        return result;
    }

    private ResultCode loadMusicData(PlayerType type, int trackNo) {

        // The source media is fixed to SRCTYPE_SDUSB for every load from the playlist.
        PMGPlayerInformation.SourceMedia media = PMGPlayerInformation.SourceMedia.SRCTYPE_SDUSB;
        if (trackNo == -1) {
            return ResultCode.FAILED;
        }
        // Track numbers index the native playlist; the music ID found there is what loadMusic and
        // the listeners see.
        int musicID = mPMGJni.getPlayIDinPlaylist(trackNo);
        Logger2.i("LIBPMG", "type=" + type + " trackNo=" + trackNo + " musicID=" + musicID);
        ResultCode result = loadMusic(type, musicID);
        if (result == ResultCode.SUCCESS) {
            // A successful load clears an earlier LOAD_ERROR to PAUSE, so play can be tried again.
            if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.LOAD_ERROR) {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
            result = loadMusicFeatureData(type, media);
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return ResultCode.FAILED;
            }
            if (result == ResultCode.SUCCESS) {
                // The track number is stored on the slot only after the feature data has been
                // applied.
                if (type == PlayerType.MASTER) {
                    mPlayerInfo[mPlayerIdCurrent].setTrackNo(trackNo);
                } else {
                    mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
                }
            }
        } else {
            // A master failure is reported at once on the calling thread. A slave failure is left
            // to the callers, which post ERROR_LOAD_MUSIC with mErrorMusicID.
            if (type == PlayerType.MASTER) {
                setPlayerStatus(PlayerStatus.PlayStatus.LOAD_ERROR);
                onError(PlayerStatus.ErrorStatus.ERROR_PLAY_MUSIC, musicID);
            }
            if (false == isEnablePlayerInfo()) {
                Logger2.e("LIBPMG", "Player is already closed.");
                return ResultCode.FAILED;
            }
            // A slave that failed with the load-error mark keeps the track number, so
            // loadNextMusic can report that track later.
            if (type == PlayerType.SLAVE && true == mPlayerInfo[mPlayerIdNext].getLoadError()) {
                mPlayerInfo[mPlayerIdNext].setTrackNo(trackNo);
            }
        }
        // mErrorMusicID feeds the ERROR_LOAD_MUSIC notices that callers send after this method
        // returns.
        if (result != ResultCode.SUCCESS) {
            mErrorMusicID = musicID;
        }
        return result;
    }

    private ResultCode loadMusicFeatureData(PlayerType type, PMGPlayerInformation.SourceMedia media) {

        ResultCode result = ResultCode.SUCCESS;
        // Native code overwrites these one-element arrays; the defaults, a volume correction of 1
        // and zero offsets, only matter if it leaves them untouched.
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
        // A track without offset data in the DB cannot be set up; the flag is cleared so the play
        // thread resumes normal feeding.
        if (false == mPMGJni.getMusicOffsetData(mDBID, musicID, volumeCorrect, offsetSample, offsetInfo)) {
            mMusicFeatureSetting = false;
            return ResultCode.FAILED;
        }
        int[] featureSize = {0};
        // The buffer has the size open learned from native code. When native code reports 0 bytes,
        // null is passed to setDataSource so the source is set up without feature data.
        ByteBuffer featureBuffer = ByteBuffer.allocateDirect(mFeatureDataSize);
        mPMGJni.getMusicFeatureData(mDBID, musicID, featureBuffer, featureSize);
        byte[] featureData;
        if (featureSize[0] == 0) {
            featureData = null;
            featureBuffer = null;
        } else {
            featureData = featureBuffer.array();
        }
        if (false == isEnablePlayerInfo()) {
            Logger2.e("LIBPMG", "Player is already closed.");
            return ResultCode.FAILED;
        }
        // Native setup takes the slot index, the media kind, the volume correction, the start
        // offset in samples, the total length and the optional feature data.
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
            // Both slots' ranges are re-read from native code after a source change; savePlayRange
            // is the only path here that copies them into PMGPlayerInformation.
            savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
            savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
            if (type == PlayerType.MASTER) {
                // A master starts from its in point: the decoder seeks there, the landed position
                // goes to native seekTo, and the played time and range time are reset for the new
                // track.
                mPMGJni.seekTo(decoderSeekProxy(playerId, mPlayerInfo[playerId].getInPoint()));
                mPlayedTime = 0;
                initPlayRangeTime();
            } else if (type == PlayerType.SLAVE) {
                PlayerStatus.PlayStatus currentStatus = mPlayerStatus.getPlayStatus();
                PMGPlayerInformation information = mPlayerInfo[playerId];
                // Outside MIX_PLAY and WAIT_NEXT_MUSIC, the slave is parked at its ahead point;
                // during those states it goes to its in point. In both cases the stored point is
                // the position the decoder landed on.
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
        // cleared on this path too.
        Logger2.e("LIBPMG", "load music feature data faild. music feature data setting failed.");
        mPlayerInfo[playerId].initMusicFeatureInfo();
        mPlayerInfo[playerId].initPlayRange();
        mPMGJni.initializeDataSource();
        mMusicFeatureSetting = false;
        return ResultCode.FAILED;
    }

    private ResultCode loadNextMusic(boolean changeTrack)
    {
        ResultCode resultCode = ResultCode.SUCCESS;

        // Runs on the handler thread after the play thread has posted PLAY_COMPLETE (changeTrack
        // false) or PLAY_IDLING (true). Waiting out PLAYER_SWITCH makes sure the index swap has
        // finished.
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);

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
            // A current track number of -1 is treated as the first track.
            mCurrentTrackNo = mPlayerInfo[PMGPlayer.mPlayerIdCurrent].getTrackNo();
            if (mCurrentTrackNo == -1) {
                mCurrentTrackNo = 0;
            }

            int loadTrackNo = -1;
            // A pending choice made by trackChange while no next track was loaded wins over the
            // repeat rule, but only during idling; it is consumed once.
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
                // A slave that failed with the load-error mark does not pause playback; the play
                // thread reports the failure when the current track ends.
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
                // With no next track, idling after a track change ends playback. After a normal
                // completion, the current track plays on and the play thread pauses at its end.
                if (changeTrack == true) {
                    isPause = true;
                }
            }

            // 再生終了状態をMIX_PLAY_ENDにそろえる
            if ((mPlayerStatus.getPlayEndStatus() != PlayerStatus.PlayEndStatus.MIX_PLAY_END)) {
                setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
            }
            // Pausing here stops the play thread, waits until it reports PAUSE, then releases both
            // decoders and clears both slots; a plain load failure also rewinds mCurrentTrackNo to
            // 0.
            if ((resultCode != ResultCode.SUCCESS && !isNoMoreTrack) || isPause) {
                /**
                 * 次の曲がなければまたは、読み込み失敗した場合は、一時停止状態にセットする
                 */
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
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

            // When paused, the current track is sent back to its in point. If the next slot
            // carries a load error instead, audio stops, the current slot's data is cleared, and
            // LOAD_ERROR is raised with the failed track number.
            int nextSeekPointMs = mPlayerInfo[PMGPlayer.mPlayerIdCurrent].getInPoint();
            if (mPlayerInfo[mPlayerIdNext].getLoadError() == false) {
                mPMGJni.seekTo(decoderSeekProxy(mPlayerIdCurrent, nextSeekPointMs));
            } else {
                /**
                 * 読み込みエラーの場合は、読み込み失敗状態にセットしエラーを通知する
                 */
                mPMGJni.audioStop();
                mPlayerInfo[PMGPlayer.mPlayerIdCurrent].clearCurrentTrackData();

                mCurrentTrackNo = mPlayerInfo[mPlayerIdNext].getTrackNo();

                setPlayerStatus(PlayerStatus.PlayStatus.LOAD_ERROR);        //読み込み失敗状態に変更
                onError(PlayerStatus.ErrorStatus.ERROR_PLAY_MUSIC, mCurrentTrackNo);  //楽曲読み込み失敗を通知
                // The mark is cleared after the report so the same failure is not raised twice.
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
        // The trackNo parameter is used as the DB key, and loadMusic passes a music ID for it. A
        // track without SA data counts as success with nothing loaded.
        if(mPMGJni.getHasSAData(mDBID, trackNo, hasSAData) == false){
            Logger2.i("LIBPMG","loadSADataBinDirect Fail1");
            return ResultCode.FAILED;
        }
        if(hasSAData[0] == 0){
            Logger2.i("LIBPMG","loadSADataBinDirect NoSAData");
            return ResultCode.SUCCESS;
        }

        // Fixed 10 KiB buffer into which the stored SA data is read.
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
        // With no stored offset, one is computed from the data and the audio file. A computed
        // value is written back to the DB together with the data in compact form, so later loads
        // skip this step.
        if(offsetTime[0] == -1000000){
            // 未設定値(-1000000)の場合は、SAデータのOffset値を再取得する
            Logger2.i("LIBPMG","SA OffsetTime RETRY getting");
            offsetTime[0] = 0;
            String extension = getMimeType(path);
            Logger2.i("LIBPMG","buffer size=" + buffer.limit());
            offsetTime[0] = mPMGJni.calcSADataOffset(buffer, path, extension);

            if(offsetTime[0] == -1000000){
                // If no offset can be computed either, 0 is used and the data is compacted for
                // this load only, without saving anything.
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
        // Success is 600, PMG_SINGNOW_NO_ERR, from the native loader; the guide mode and the
        // offset in ms go with the data to the given slot.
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
        // 1000 ms at 44100 Hz stereo gives 1.0 * 44100 * 2 = 88200 channel samples and 500 ms
        // gives 44100; the cast truncates any fraction.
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
        // The error is posted rather than reported directly so listeners run on the handler
        // thread; the handler then calls onError, which also records the status.
        Handler handler = mHandler;
        if (handler != null) {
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
        // These fan-outs run on the calling thread, which is the handler thread for every posted
        // event.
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
        // The handler passes the played time, the range time, the current music ID and the next
        // music ID into these four parameters in that order, and trackChange does the same when it
        // calls this directly.
        for (PMGPlayerListener listener : mListeners) {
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
        // The error is stored in mPlayerStatus before the listeners hear of it, so getPlayerStatus
        // already shows it during the callbacks.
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
            // Only the first value reaches listeners; the play thread posts the current music ID
            // first and the track number second.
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

        // PLAY_START and PLAYER_SWITCH are transient states of the play thread, so the request
        // waits for them to pass before asking the thread to stop.
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAYER_SWITCH, false);
        waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PLAY_START, false);

        if (mPlayThread != null) {
            PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();

            // PAUSE_START is only a request: the play thread sees it in its loop, pauses audio and
            // sets PAUSE itself. This method returns without waiting for that.
            if ((PlayerStatus.PlayStatus.PAUSE != status) && (PlayerStatus.PlayStatus.PAUSE_START != status)) {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE_START);
            }
        }

        // Below Android O the service runs only while playing, so every pause stops it; from O on
        // it keeps running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isPlayerServiceActive()) {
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
        // With both slots loaded and the position within one second of the mix point, the next
        // track is kept even if the repeat mode changed: with a mix point of 500000, a position of
        // 420000 plus 88200 reaches it.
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
            // A repeat mode that changed since the last preload may select a different successor,
            // so the loaded next track is dropped and chosen again below.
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
            // Without a loaded master, the current track is loaded now and the next slot is
            // cleared so it is chosen afresh for that track.
            resultCode = loadMusicData(PlayerType.MASTER, mCurrentTrackNo);

            if(!isEnablePlayerInfo()){
                Logger2.e("LIBPMG","Player is already closed.");
                return ResultCode.FAILED;
            }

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

                // -1 means no successor under the repeat mode; the next slot and its decoder are
                // released, so the play thread stops after the current track.
                if( loadTrackNo == -1 ){
                    // 現在の曲が最後の曲　リピートしない設定の場合、次曲をロードしない
                    mPlayerInfo[mPlayerIdNext].initAll();
                    decoderCloseProxy(mPlayerIdNext);
                    mPMGJni.initializeDataSource();
                }else if(!isMusicDataLoaded(mPlayerIdNext) && !mPlayerInfo[mPlayerIdNext].getLoadError()){
                    // A slave already marked with a load error is not retried. A new failure is
                    // reported, and playback still starts with the master alone.
                    resultCode = loadMusicData(PlayerType.SLAVE, loadTrackNo);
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
            // Only PAUSE and PAUSE_START pass this check; EMPTY has already been excluded by
            // isPlayerReady.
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
                // A pending PAUSE_START must reach PAUSE, meaning the previous play thread has
                // left its loop, before a new thread starts.
                if(!waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true)){
                    return ResultCode.FAILED;
                }
            }

            /**
             * 再生スレッド作成と開始
             */
            if(mPlayThreadRunnable == null) {
                // A Thread can be started only once, so a new Thread is built whenever the
                // previous one was cleared; the play thread clears both references when it leaves
                // its loop.
                mPlayThreadRunnable = new PMGPlayerPlayThread();
                if(mPlayThread != null){
                    mPlayThread = null;
                }
            }
            if(mPlayThread == null && mPlayThreadRunnable != null){
                mPlayThread = new Thread(mPlayThreadRunnable);
            }

            if (mPlayThread != null) {
                // PLAY_START is set before start so the new thread and any waiting caller see it;
                // the thread itself moves the status on to PLAY.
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

        // Runs on the play thread after the slot swap, so the range time is recomputed for the
        // track that has just become current.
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
        // If the play thread does not reach PAUSE in time, it is interrupted and audio is paused
        // so the resources can still be released.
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
        // The native source and both decoders are released before the slot info is cleared.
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
        // Ends in INITIALIZED with MIX_PLAY_END, the state from which loadMusic accepts a new
        // master.
        setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
        setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
    }

    public enum ExternalMode
    {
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

    private enum TrackChgMode {
        TRACK_UP,
        TRACK_DOWN,
        TRACK_SELECT
    }

    private boolean savePlayRange(PlayerType playerType, PlayerSwitchType playerSwitchType, boolean isSwitching) {
        boolean playRange;
        boolean saved;
        if (!isPlayerReady()) {
            return false;
        }
        // Native code fills these four values in channel samples and setPlayRange stores them on
        // the slot; the getters below read them back as the ahead, in, mix and out points.
        int[] playRangePoints = new int[]{0, 0, 0, 0};
        int playerId = getPlayerId(playerType, isSwitching);
        if (playerId == -1) {
            Logger2.e(LIBPMG_TAG, "save play range faild. player id is invalid.");
            return false;
        }
        playRange = this.mPMGJni.getPlayRange(playerId, playRangePoints, playerSwitchType.getValue());
        if (isEnablePlayerInfo()) {
            if (playRange) {
                boolean exceedsTotal;
                this.mPlayerInfo[playerId].setPlayRange(playRangePoints);
                // Extend the total length when any of the points lies past it
                exceedsTotal = this.mPlayerInfo[playerId].getAheadPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getInPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getMixPoint() > this.mPlayerInfo[playerId].getTotalSample()
                        || this.mPlayerInfo[playerId].getOutPoint() > this.mPlayerInfo[playerId].getTotalSample();
                // The total length becomes the out point plus one second of channel samples, e.g.
                // an out point of 10000000 at 44100 Hz stereo gives 10088200. Seeking to the total
                // length, as trackChange and loadMusic do to end a track, then lands past the out
                // point.
                if (exceedsTotal) {
                    this.mPlayerInfo[playerId].setTotalSample(this.mPlayerInfo[playerId].getOutPoint() + (this.mSamplingRate * this.mChannels));
                }
                Logger2.d(LIBPMG_TAG, "savePlayRange type=" + playerType.toString());
                Logger2.d(LIBPMG_TAG, "savePlayRange t=" + this.mPlayerInfo[playerId].getTotalSample());
                Logger2.d(LIBPMG_TAG, "savePlayRange a=" + this.mPlayerInfo[playerId].getAheadPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange i=" + this.mPlayerInfo[playerId].getInPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange m=" + this.mPlayerInfo[playerId].getMixPoint());
                Logger2.d(LIBPMG_TAG, "savePlayRange o=" + this.mPlayerInfo[playerId].getOutPoint());
            } else {
                Logger2.w(LIBPMG_TAG, "save play range faild. get play range faild.  type=" + playerType + " switchType=" + playerSwitchType);
                // On a native failure, the slot's range is reset and false returned, but the
                // slot's file stays loaded.
                this.mPlayerInfo[playerId].initPlayRange();
            }
            saved = playRange;
        } else {
            Logger2.e(LIBPMG_TAG, "Player is already closed.");
            return false;
        }
        return saved;
    }

    private void setDeocdeWaitEnabled(boolean enabled) {
        // Decode wait is toggled only for the current slot; waitPlayerStatusSwitched turns it off
        // while it waits for PAUSE.
        this.mPMGJni.setDeocdeWaitEnabled(mPlayerIdCurrent, enabled);
    }

    private void setMidiSending(boolean sending) {
        synchronized (midiLock.mMidiTxQueLock) {
            this.mMidiSending = sending;
        }
    }

    private synchronized void setPlayEndStatus(PlayEndStatus playEndStatus) {
        // Both status setters are synchronized on this instance and log each transition as old ->
        // new.
        Logger2.d(LIBPMG_TAG, "change play end status : " + this.mPlayerStatus.getPlayEndStatus() + " -> " + playEndStatus);
        this.mPlayerStatus.setPlayEndStatus(playEndStatus);
    }

    private synchronized void setPlayerStatus(PlayStatus playStatus) {
        Logger2.d(LIBPMG_TAG, "change player status : " + this.mPlayerStatus.getPlayStatus() + " -> " + playStatus);
        this.mPlayerStatus.setPlayStatus(playStatus);
    }

    private void smartShuffleCompleted(boolean result, ArrayList<Integer> arrayList) {
        // Runs on the handler thread. Listeners get the result first, then the flag is cleared so
        // executeSmartShuffle accepts a new request.
        for (PMGPlayerListener listener : this.mListeners) {
            listener.onCompleteSmartShuffle(result, arrayList);
        }
        if (this.mSmartShuffleThread != null) {
            this.mSmartShuffleThread.interrupt();
        }
        this.mIsSmartShuffling = false;
        this.mSmartShuffleThread = null;
    }

    private boolean startMidiMsgTxThread() {
        if (this.mPMGJni == null) {
            return false;
        }
        // One sender at a time: a running sender also drains entries queued after it started, so a
        // second thread is not needed.
        if (this.mMidiTxThread != null) {
            return true;
        }
        this.mMidiTxThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(10);
                // The outer loop ends once the queue is empty, and the thread then clears
                // mMidiTxThread so the next sendMidiMessage starts a new sender.
                while (!PMGPlayer.this.isMidiQueEmpty()) {
                    if (PMGPlayer.this.isMidiSending()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    } else {
                        // Blocks are sent in queue order. After each one, the thread sleeps size /
                        // delay_factor ms; sendMidiMessage sets delay_factor to 0, so its blocks
                        // go out back to back.
                        PMGPlayer.this.setMidiSending(true);
                        while (!PMGPlayer.this.isMidiQueEmpty()) {
                            MidiTxDataType midiDataFromTxQue = PMGPlayer.this.getMidiDataFromTxQue();
                            if (midiDataFromTxQue != null && PMGPlayer.this.mPMGJni != null) {
                                if (PMGPlayer.this.mPMGJni.sendMidiMessage(midiDataFromTxQue.txData, midiDataFromTxQue.size)) {
                                    int delayFactor = midiDataFromTxQue.delay_factor;
                                    if (delayFactor > 0) {
                                        try {
                                            Thread.sleep((long) (midiDataFromTxQue.size / delayFactor));
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // A failed native send drops all queued blocks and posts
                                    // PMG_PLAYER_MIDI_SEND_ERROR, which the handler turns into
                                    // ERROR_MIDI_SEND for the listeners.
                                    PMGPlayer.this.clearMidiTxQue();
                                    PMGPlayer.this.usbMidiSendError();
                                    break;
                                }
                            }
                        }
                        PMGPlayer.this.setMidiSending(false);
                    }
                }
                PMGPlayer.this.mMidiTxThread = null;
            }
        });
        this.mMidiTxThread.start();
        return true;
    }

    private ResultCode startService() {
        ResultCode resultCode = ResultCode.FAILED;
        if (!isPlayerServiceActive()) {
            return resultCode;
        }
        ComponentName startService;
        String str;
        StringBuilder stringBuilder;
        // From Android O the service is started with startForegroundService. A non-null
        // ComponentName means the platform accepted the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger2.d(LIBPMG_TAG, "API Level < 26. startService() called.");
            startService = this.mContext.startService(this.mPlayerServiceIntent);
        } else {
            Logger2.d(LIBPMG_TAG, "API Level >= 26. startForegroundService() called.");
            startService = this.mContext.startForegroundService(this.mPlayerServiceIntent);
        }
        if (startService != null) {
            resultCode = ResultCode.SUCCESS;
        }
        str = LIBPMG_TAG;
        stringBuilder = new StringBuilder();
        stringBuilder.append("PMGPlayer : startService = ");
        stringBuilder.append(resultCode);
        Logger2.d(str, stringBuilder.toString());
        return resultCode;
    }

    private void startUsb() {
        // Native code is given the class, factory method and callback names through which it
        // reaches PMGJni when USB audio fails fatally.
        this.mPMGJni.setUsbAudioErrorCB(this.mPMGPlayer, "jp/selvedex/mle/pmg/jni/PMGJni", "getInstance", "usbAudioFatalErrorCallBack");
        this.mPMGJni.startUsb();
        // With MIDI enabled, native MIDI is started before the receive thread, and mMidiStart is
        // set so the thread's loop runs.
        if (this.mMidiUse == 1) {
            this.mPMGJni.startMidi();
            this.mMidiStart = true;
            if (this.mMidiRcvThreadRunnable == null) {
                this.mMidiRcvThreadRunnable = new PMGMidiRcvThread();
                if (this.mMidiRcvThread != null) {
                    this.mMidiRcvThread = null;
                }
            }
            if (this.mMidiRcvThread == null && this.mMidiRcvThreadRunnable != null) {
                this.mMidiRcvThread = new Thread(this.mMidiRcvThreadRunnable);
            }
            if (this.mMidiRcvThread != null) {
                if (this.mMidiRcvThread.isAlive()) {
                    Logger2.w(LIBPMG_TAG, "mMidiRcvThread is Alive");
                } else {
                    try {
                        // A Thread object that has already run throws IllegalThreadStateException
                        // here; the exception is caught and logged.
                        this.mMidiRcvThread.start();
                    } catch (IllegalThreadStateException e) {
                        Logger2.e(LIBPMG_TAG, "mMidiRcvThread already started");
                    }
                }
            } else {
                Logger2.e(LIBPMG_TAG, "mMidiRcvThread is null");
            }
        }
    }

    private ResultCode stopService() {
        ResultCode resultCode = ResultCode.FAILED;
        if (!isPlayerServiceActive()) {
            return resultCode;
        }
        // From Android O, nothing is stopped here and success is reported.
        boolean stopService = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? this.mContext.stopService(this.mPlayerServiceIntent) : true;
        if (stopService) {
            resultCode = ResultCode.SUCCESS;
        }
        Logger2.d(LIBPMG_TAG, "PMGPlayer : stopService = " + resultCode);
        return resultCode;
    }

    private void stopUsb() {
        // Order: stop the sender, drop the queued blocks, stop native MIDI, end the receive loop,
        // then stop USB itself. mMidiUse becomes 0, so a later startUsb skips MIDI until open sets
        // it again.
        if (this.mMidiUse == 1) {
            if (this.mMidiTxThread != null) {
                this.mMidiTxThread.interrupt();
                this.mMidiTxThread = null;
            }
            clearMidiTxQue();
            setMidiSending(false);
            this.mPMGJni.stopMidi();
            this.mMidiUse = 0;
            this.mMidiStart = false;
            if (this.mMidiRcvThread != null) {
                this.mMidiRcvThread.interrupt();
            }
            this.mMidiRcvThreadRunnable = null;
            this.mMidiRcvThread = null;
        }
        this.mUsbConnected = false;
        this.mPMGJni.stopUsb();
    }

    private void testPrintOffset() {
        float[] musicOffsetFloat = new float[]{1.0f};
        int[] offsetTime = new int[]{0};
        int[] saOffsetTime = new int[]{0};
        int[] musicOffsetValue = new int[]{0};
        int i = 0;
        // For each playlist entry, logs the file path and the sum of its stored SA offset and
        // start offset; nothing is changed.
        while (i < this.mPMGJni.getPlaylistSize()) {
            int playIDinPlaylist = this.mPMGJni.getPlayIDinPlaylist(i);
            this.mPMGJni.getMusicOffsetData(this.mDBID, playIDinPlaylist, musicOffsetFloat, musicOffsetValue, offsetTime);
            this.mPMGJni.getSADataOffset(this.mDBID, playIDinPlaylist, saOffsetTime);
            Logger2.i(LIBPMG_TAG, this.mPMGJni.getMusicPath(this.mDBID, playIDinPlaylist));
            Logger2.i(LIBPMG_TAG, "[saOffsetTime+offsetTime=Offset]:" + saOffsetTime[0] + "+" + offsetTime[0] + "=" + (saOffsetTime[0] + offsetTime[0]));
            i++;
        }
    }

    private ResultCode trackChange(TrackChgMode trackChgMode) {
        int nextTrackNo;
        PlayStatus playStatus;
        ResultCode resultCode = ResultCode.SUCCESS;
        // Fails when the player is not ready, still INITIALIZED or has an empty playlist, and
        // returns BUSY while an earlier change is still pending.
        if (!isEnableTrackUp()) {
            return ResultCode.FAILED;
        }
        if (isTrackChanging()) {
            return ResultCode.BUSY;
        }
        // Waiting out PLAYER_SWITCH keeps the slot indexes stable while the target track is
        // chosen.
        waitPlayerStatusSwitched(PlayStatus.PLAYER_SWITCH, false);
        this.mChangedTrackNo = -1;
        playStatus = this.mPlayerStatus.getPlayStatus();
        RepeatMode repeatMode = this.mPlayerStatus.getRepeatMode();
        if (isEnablePlayerInfo()) {
            switch (trackChgMode) {
                case TRACK_UP:
                    // Up and down wrap around the playlist whatever the repeat mode; select uses
                    // the number that selectTrackNo stored.
                    nextTrackNo = getNextTrackNo(this.mCurrentTrackNo, repeatMode, true);
                    break;
                case TRACK_DOWN:
                    nextTrackNo = getPrevTrackNo(this.mCurrentTrackNo, repeatMode, true);
                    break;
                case TRACK_SELECT:
                    nextTrackNo = this.mSelectedTrackNo;
                    break;
                default:
                    return ResultCode.FAILED;
            }
            PlayEndStatus playEndStatus = this.mPlayerStatus.getPlayEndStatus();
            PlayEndStatus trackChangeStatus = PlayEndStatus.TRACK_CHANGE;
            // TRACK_CHANGE is set before any work, so concurrent calls see BUSY and the play
            // thread treats the coming end of track as a change.
            if (playEndStatus != trackChangeStatus) {
                setPlayEndStatus(trackChangeStatus);
            }
            ResultCode changeResult;
            int playRangeTime;
            int playedTime;
            int musicID;
            // While playing, the switch happens inside the play thread: the target is put into the
            // next slot and the current track is made to end.
            if (playStatus == PlayStatus.PLAY_START || playStatus == PlayStatus.PLAY || playStatus == PlayStatus.MIX_PLAY || playStatus == PlayStatus.WAIT_NEXT_MUSIC) {
                if (isMusicDataLoaded(this.mPlayerIdNext)) {
                    if (nextTrackNo != -1) {
                        if (isEnablePlayerInfo()) {
                            // A next slot that holds another track is reloaded with the target;
                            // during a mix, the player is paused around the reload and then
                            // restarted. A load failure is reported but does not stop the change.
                            if (this.mPlayerInfo[this.mPlayerIdNext].getTrackNo() != nextTrackNo) {
                                if (playStatus == PlayStatus.MIX_PLAY) {
                                    pauseMain();
                                }
                                changeResult = loadMusicData(PlayerType.SLAVE, nextTrackNo);
                                // resultCode is still SUCCESS at this point, so comparing with it
                                // tests for success.
                                if (changeResult == resultCode) {
                                    this.mPlayerRepeatMode = repeatMode;
                                } else {
                                    notifyError(ErrorStatus.ERROR_LOAD_MUSIC, this.mErrorMusicID);
                                    changeResult = resultCode;
                                }
                                if (playStatus == PlayStatus.MIX_PLAY) {
                                    play();
                                }
                            } else {
                                changeResult = resultCode;
                            }
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        changeResult = ResultCode.FAILED;
                    }
                } else {
                    // Without a loaded next slot, the target is parked in mChangedTrackNo for
                    // loadNextMusic to load when the play thread idles. A load-error mark left
                    // from another track is cleared so it does not block that load.
                    Logger2.w(LIBPMG_TAG, "player wait next music.");
                    if (nextTrackNo != -1) {
                        this.mChangedTrackNo = nextTrackNo;
                        this.mPlayerRepeatMode = repeatMode;
                        if (isEnablePlayerInfo()) {
                            if (this.mPlayerInfo[this.mPlayerIdNext].getTrackNo() != -1 && true == this.mPlayerInfo[this.mPlayerIdNext].getLoadError() && nextTrackNo != this.mPlayerInfo[this.mPlayerIdNext].getTrackNo()) {
                                this.mPlayerInfo[this.mPlayerIdNext].setLoadError(false);
                            }
                            changeResult = resultCode;
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        changeResult = ResultCode.FAILED;
                    }
                }
                // A failed step resets the end status to MIX_PLAY_END, so later calls are not left
                // with BUSY.
                if (changeResult != resultCode) {
                    PlayEndStatus currentEndStatus = this.mPlayerStatus.getPlayEndStatus();
                    PlayEndStatus mixPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
                    if (currentEndStatus != mixPlayEndStatus) {
                        setPlayEndStatus(mixPlayEndStatus);
                    }
                    return ResultCode.FAILED;
                }
                if (isEnablePlayerInfo()) {
                    int totalSample = this.mPlayerInfo[this.mPlayerIdCurrent].getTotalSample();
                    if (totalSample != 0) {
                        boolean seekNeeded;
                        PlayerType masterPlayerType = PlayerType.MASTER;
                        PlayerSwitchType playerSwitchType = PlayerSwitchType.TRACK_UP;
                        // Both slots' ranges are re-read with the TRACK_UP switch type before the
                        // end of the current track is forced.
                        savePlayRange(masterPlayerType, playerSwitchType, true);
                        PlayerType slavePlayerType = PlayerType.SLAVE;
                        savePlayRange(slavePlayerType, playerSwitchType, true);
                        Logger2.d(LIBPMG_TAG, "Track change seek start cur=" + this.mPlayerIdCurrent + " next=" + this.mPlayerIdNext);
                        // Seek to the end only when more than 500 ms remain before the out point
                        if (this.mPlayerInfo[this.mPlayerIdCurrent].getOutPoint() - this.mPMGJni.getCurrentPosition(this.mPlayerIdCurrent) > msecToChannelSample(500)) {
                            seekNeeded = true;
                        } else {
                            seekNeeded = false;
                        }
                        // The seek jumps the current decoder to its total length, past the out
                        // point, so the play thread switches to the target. If the seek fails, the
                        // MIX_PLAY ranges are restored instead.
                        if (seekNeeded && !this.mPMGJni.seekTo(totalSample)) {
                            Logger2.e(LIBPMG_TAG, "track change failed. seek failed. cur=" + this.mPlayerIdCurrent + " next=" + this.mPlayerIdNext);
                            PlayerSwitchType mixPlaySwitchType = PlayerSwitchType.MIX_PLAY;
                            savePlayRange(masterPlayerType, mixPlaySwitchType, true);
                            savePlayRange(slavePlayerType, mixPlaySwitchType, true);
                            if (!isEnablePlayerInfo()) {
                                Logger2.e(LIBPMG_TAG, "Player is already closed.");
                                return ResultCode.FAILED;
                            }
                        } else if (!waitPlayEndStatusSwitched(trackChangeStatus, false)) {
                            // Reached when waiting for the play thread to consume the TRACK_CHANGE
                            // mark timed out; the mark is reset here directly so later calls are
                            // not left BUSY.
                            this.mPlayerStatus.setPlayEndStatus(PlayEndStatus.MIX_PLAY_END);
                        }
                    }
                } else {
                    Logger2.e(LIBPMG_TAG, "Player is already closed.");
                    return ResultCode.FAILED;
                }
                resultCode = changeResult;
            } else if (playStatus == PlayStatus.PAUSE || playStatus == PlayStatus.PAUSE_START || playStatus == PlayStatus.LOAD_ERROR) {
                // While paused, the change is done here directly: both decoders are closed, the
                // target becomes the master, the listeners get a TRACK_CHANGE completion, and the
                // track after it is preloaded.
                waitPlayEnd();
                if (nextTrackNo != -1) {
                    ResultCode loadResult;
                    playRangeTime = getPlayRangeTime();
                    playedTime = getPlayedTime();
                    if (isEnablePlayerInfo()) {
                        musicID = this.mPlayerInfo[this.mPlayerIdCurrent].getMusicID();
                        this.mPMGJni.audioStop();
                        if (isMusicDataLoaded(this.mPlayerIdNext)) {
                            decoderCloseProxy(this.mPlayerIdNext);
                            this.mPlayerInfo[this.mPlayerIdNext].initAll();
                            this.mPMGJni.initializeDataSource();
                        }
                        decoderCloseProxy(this.mPlayerIdCurrent);
                        this.mPlayerInfo[this.mPlayerIdCurrent].initAll();
                        loadResult = loadMusicData(PlayerType.MASTER, nextTrackNo);
                        if (isEnablePlayerInfo()) {
                            int nextMusicID;
                            if (loadResult == resultCode) {
                                nextMusicID = this.mPlayerInfo[this.mPlayerIdCurrent].getMusicID();
                                this.mCurrentTrackNo = nextTrackNo;
                            } else {
                                nextMusicID = this.mErrorMusicID;
                                this.mCurrentTrackNo = nextTrackNo;
                                loadResult = ResultCode.FAILED_LOAD_MUSIC;
                            }
                            // The played time, the range time and the old and new music IDs fill
                            // the completion notice; a failed load reports mErrorMusicID as the
                            // new ID.
                            onCompletePlayMusic(trackChangeStatus, playedTime, playRangeTime, musicID, nextMusicID);
                            if (loadResult == resultCode) {
                                this.mPlayerRepeatMode = repeatMode;
                                savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
                                // The following track is chosen with the repeat mode just read,
                                // not with wrap-around; a failure to load it is only reported.
                                int followingTrackNo = getNextTrackNo(this.mCurrentTrackNo, repeatMode, false);
                                if (followingTrackNo != -1) {
                                    ResultCode slaveResult = loadMusicData(PlayerType.SLAVE, followingTrackNo);
                                    if (slaveResult != resultCode) {
                                        notifyError(ErrorStatus.ERROR_LOAD_MUSIC, this.mErrorMusicID);
                                    } else {
                                        resultCode = slaveResult;
                                    }
                                } else {
                                    resultCode = loadResult;
                                }
                            } else {
                                resultCode = loadResult;
                            }
                        } else {
                            Logger2.e(LIBPMG_TAG, "Player is already closed.");
                            return ResultCode.FAILED;
                        }
                    } else {
                        Logger2.e(LIBPMG_TAG, "Player is already closed.");
                        return ResultCode.FAILED;
                    }
                } else {
                    resultCode = ResultCode.FAILED;
                }
                // The paused path finishes the change itself, so the end status returns to
                // MIX_PLAY_END before the method returns.
                PlayEndStatus currentEndStatus = this.mPlayerStatus.getPlayEndStatus();
                PlayEndStatus mixPlayEndStatus = PlayEndStatus.MIX_PLAY_END;
                if (currentEndStatus != mixPlayEndStatus) {
                    setPlayEndStatus(mixPlayEndStatus);
                }
            }
            return resultCode;
        }
        Logger2.e(LIBPMG_TAG, "Player is already closed.");
        return ResultCode.FAILED;
    }

    private boolean waitPlayEnd() {
        waitPlayerStatusSwitched(PlayStatus.PLAYER_SWITCH, false);
        // A player in LOAD_ERROR has no running thread to stop. Otherwise it is paused and the
        // call waits for PAUSE, except while still INITIALIZED; false means that wait failed.
        if (this.mPlayerStatus.getPlayStatus() != PlayStatus.LOAD_ERROR) {
            pauseMain();
            if (this.mPlayerStatus.getPlayStatus() != PlayStatus.INITIALIZED && !waitPlayerStatusSwitched(PlayStatus.PAUSE, true)) {
                return false;
            }
        }
        return true;
    }

    public enum MultiBandEQConvertBandMode
    {
        CONVERT_EQ_MODE_13_31,
        CONVERT_EQ_MODE_31_13
    }

    /**
     * PlayEndStatus のステータス変化を待つ
     * @param targetStatus 変化を待ちたい PlayerStatus.PlayEndStatus
     * @param start        true: 現在の status が targetStatus になるのを待つ
     *                     false: 現在の status が targetStatus から変化するのを待つ
     * @return 変化した場合 true、スリープ例外またはタイムアウトの場合 false
     */
    private boolean waitPlayEndStatusSwitched(PlayerStatus.PlayEndStatus targetStatus, boolean start) {
        // Polls every 100 ms. The count is tested after each sleep and only then increased by 100,
        // so the timeout fires after the 52nd sleep, about 5.2 s after the call.
        int cnt = 0;
        int waitTimeMS = 100;
        int maxWaitTime = 5000;

        while((true == start && targetStatus != mPlayerStatus.getPlayEndStatus()) ||
              (false == start && targetStatus == mPlayerStatus.getPlayEndStatus())) {
            try {
                Thread.sleep(waitTimeMS);
            } catch (InterruptedException e) {
                Logger2.e("LIBPMG", "play end status switched faild. Thread.sleep() exception.");
                Logger2.e("LIBPMG", "targetStatus = " + targetStatus + " / start = " + start + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                return false;
            }
            if (cnt > maxWaitTime) {
                Logger2.e("LIBPMG", "play end status switched faild. status change time out.");
                Logger2.e("LIBPMG", "targetStatus = " + targetStatus + " / start = " + start + " / mPlayEndStatus = " + mPlayerStatus.getPlayEndStatus() + " / mPlayStatus = " + mPlayerStatus.getPlayStatus());
                // A timeout also reports ERROR_TIME_OUT to the listeners on the calling thread,
                // with the current music ID when the slots still exist.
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

        // Waiting for PAUSE turns decode wait off for the current slot and remembers the position
        // in ms, so the position can be restored through seek after the pause.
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
            if (cnt > maxWaitTime) {
                Logger2.e("LIBPMG", "player status switched faild. status change time out. target = " + targetStatus + " cur = " + mPlayerStatus.getPlayStatus() + ", " + equalStatus);
                onError(PlayerStatus.ErrorStatus.ERROR_TIME_OUT, isEnablePlayerInfo() ? mPlayerInfo[mPlayerIdCurrent].getMusicID() : -1);
                return false;
            }

            cnt = cnt + waitTimeMS;
        }

        // After a successful wait for PAUSE, decode wait is turned back on and the player seeks
        // back to the saved position.
        if(targetStatus == PlayerStatus.PlayStatus.PAUSE) {
            setDeocdeWaitEnabled(true);
            seek(position);
        }
        return true;
    }

    public void addListener(PMGPlayerListener listener) {

        if(listener == null) {
            Logger2.d("LIBPMG", "Listener is null");
            return;
        }

        // A listener that is already registered is not added again, so it is never called twice
        // for one event.
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
            Logger2.d("LIBPMG", "Listener added  size = " + mListeners.size());
        }
        else {
            Logger2.d("LIBPMG", "Specified Listener is included already");
        }
        return;
    }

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

        // For the IDs that exist, the order and any duplicates of the caller's list are kept.
        for(int id : musicIDList) {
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

        // 700 is PMG_PLAYLIST_NO_ERR.
        if(mPMGJni.setPlaylist(idArray) == 700) {
            result = ResultCode.SUCCESS;

            // When the playlist was empty before and the player is idle with a mix style set, the
            // current track is loaded at once so play can start.
            if(oldPlaylistSize == 0 && !isPlaying() && mPlayerStatus.getMixStyle() != PlayerStatus.MixStyle.NONE) {
                if(mCurrentTrackNo == -1) {
                    mCurrentTrackNo = 0;
                }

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

        if(0L == (mFilterStatus.getFilterFunctionEnable() & FilterStatus.FilterFunctionId.APPLAUSE_EFFECT.ordinal())) {
            return ResultCode.FAILED;
        }

        // USB I/O モードは実行不可
        if(mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
        }

        // If playing, the status notice for the restart is suppressed and playback is stopped
        // while the setting changes, then restarted. A failed restart returns its own result and
        // re-enables the notice.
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

        boolean bSuccess = mPMGJni.setApplauseEffectFileFolderPath(rootFolderPath);
        if(!bSuccess) {
            Logger2.e("LIBPMG", "applauseEffectInitialize failed");
            result = ResultCode.FAILED;
        }

        if(bPlay == true) {
            result = play();
            if(result != ResultCode.SUCCESS) {
                mSendPlayStatusNotifycation = true;
                return result;
            }
        }

        // A native failure is still returned even when the restart succeeded.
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

        // An unchanged mode returns SUCCESS without stopping playback.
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
            // After a mode switch, the position moves back by the amount audioOutBufferClean
            // reports, and the decoder and the native position are aligned there.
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
     * Whether a music analysis started by executeMusicAnalyze is running.
     */
    public boolean isAnalyzing() {
        return mIsAnalyzing;
    }

    public ResultCode cancelMusicAnalyze() {
        ResultCode result = ResultCode.SUCCESS;

        // Only a running analysis can be cancelled. The analysis thread then stops after its
        // current track and posts PMG_PLAYER_ANALYZE_CANCEL.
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

        // A playing player is stopped and allowed to reach PAUSE before the native playlist is
        // cleared.
        if(isPlaying()) {
            pauseMain();

            waitPlayerStatusSwitched(PlayerStatus.PlayStatus.PAUSE, true);
        }

        int err = mPMGJni.clearPlaylist();
        if(err == 700) {
            result = ResultCode.SUCCESS;
            // resetPlayer leaves the player INITIALIZED with both slots empty, so play fails until
            // a playlist is set again.
            resetPlayer();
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

        // The applause effect is switched off first; this can itself pause and restart playback if
        // the player was playing.
        applauseEffectSetMode(FilterStatus.ApplauseEffectMode.ApplauseModeOff);

        // Teardown order: USB and MIDI, the play thread, both decoders, the service below Android
        // O, the spectrum analyzer, then native audio.
        if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
            stopUsb();
        }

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
            // In USB audio in/out mode no play thread runs, so the status is set without waiting.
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

        // The remaining state is torn down only when native audio closes; otherwise the player
        // stays open and FAILED is returned.
        if(mPMGJni.audioClose()) {
            if(mPlayerInfo[mPlayerIdCurrent] != null) {
                // Nulling the slots makes isEnablePlayerInfo false, which threads still running
                // check before touching them.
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

            // A running analysis is cancelled, and the cancel result becomes the result of this
            // method.
            if(true == mIsAnalyzing) {
                result = mAnalyzeThreadRunnable.cancelAnalyze();
            }

            // Smart shuffle is interrupted and given 100 ms; its state is cleared whatever
            // happens.
            if(true == mIsSmartShuffling){
                if(mSmartShuffleThread != null){
                    mSmartShuffleThread.interrupt();
                }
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

            // With mPMGJni null, later calls fail their readiness checks until open fetches the
            // instance again.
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
        // Only signals the receive loop: a read already blocked must return first. The references
        // are dropped without closing the streams.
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

    public ResultCode closeMusicDB() {
        // Succeeds only after close has cleared mPMGJni; while the player is open it returns
        // FAILED and keeps mDBID.
        if( mPMGJni != null ) {
            return ResultCode.FAILED;
        }

        Logger2.d("LIBPMG", "Close Music DB  DBID=" + mDBID);
        mDBID = -1;

        return ResultCode.SUCCESS;
    }

    public ResultCode convertBand(MultiBandEQConvertBandMode mode, float[] inBandFactor, float[] outBandFactor) {
        ResultCode ret = ResultCode.SUCCESS;

        // The arrays only need at least the required number of bands, so longer ones are accepted;
        // 600 from native code means the conversion succeeded.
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

        if( mDBID < 0 ) {
            Logger2.d("LIBPMG", "Music DB not opened");
            return ResultCode.FAILED;
        }

        // 再生リストに含まれる曲は削除不可
        if( mPMGJni != null ) {
            // While the player is open, a track in the current playlist cannot be deleted.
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

        // The runnable keeps a reference to the caller's list, not a copy.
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
            // The flag is set before start so a second call returns BEING_ANALYZED; the handler
            // clears it after the final message.
            mIsAnalyzing = true;
            analyzeThread.start();
        } else {
            mAnalyzeThreadRunnable = null;
            mAnalyzeThread = null;
            ret = ResultCode.FAILED;
        }
        return ret;
    }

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

            // The seed must already have feature data in the DB.
            int[] has = new int[1];
            has[0] = 0;
            mPMGJni.getHasMusicFeatureData(mDBID, seedMusicId, has);
            if (has[0] == 0) {
                return ResultCode.FAILED;
            }
        }

        // The result comes back through PMG_PLAYER_SHUFFLE_COMP to smartShuffleCompleted on the
        // handler thread.
        SmartShuffleThread shuffleThread = mSmartShuffleThread = new SmartShuffleThread(seedMusicId, musicIdList, false);
        mIsSmartShuffling = true;
        shuffleThread.start();
        return ret;
    }

    public void forcePause() {
        if (!isPlayerReady()) {
            return;
        }
        if (isPlaying()) {
            // Dropping the service references first makes pauseMain skip stopService, and later
            // play calls behave as if no service had been started.
            mPlayerServiceIntent = null;
            mContext = null;
            pauseMain();
        }
    }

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

    public int getCurrentTrackNo() {
        return mCurrentTrackNo;
    }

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

        // The extractor reads the file's first track; durationUs / 1000 gives milliseconds, so
        // 215000000 us becomes 215000.
        MediaExtractor mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(filePath);
            mPrevDurationSec = (int) (mExtractor.getTrackFormat(0).getLong("durationUs") / 1000);
        } catch (Exception e) {
            Logger2.e("LIBPMG", "MediaExtractor.setDataSource");
            mPrevDurationSec = 0;
            return 0;
        }
        mExtractor.release();
        return mPrevDurationSec;
    }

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
            // The linear gain is turned into decibels: 0.5 gives 20 * log10(0.5), about -6.02 dB.
            // A failed lookup gives 0 dB.
            dba = (float) (20 * Math.log10(rGain[0]));
            return dba;
        }

        return 0.0f;
    }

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

    public ArrayList<Float> getMultiBandEqualizerPreset(
            MultiBandEqualizerStatus.EqualizerType eqType,
            MultiBandEqualizerStatus.PresetId presetId) {

        ArrayList<Float> bandGainArrayList = null;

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
            // 100 is PMG_PLY_NO_ERR; any other result leaves the list null.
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

    public Notification getNotification() {
        return mNotification;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public PlayRange getNextMusicPlayRange() {
        PlayRange playRange = getMusicPlayRange(mPlayerIdNext);
        return playRange;
    }

    public OutputLevelRange getOutputLevelRange() {
        float[] levelRange = new float[2];
        OutputLevelRange outputLevelRange = new OutputLevelRange();
        // If native code fails, the object keeps whatever its constructor set.
        boolean ret = mPMGJni.getOutputLevelRange(levelRange);
        if (true == ret) {
            outputLevelRange.setMinLevel(levelRange[0]);
            outputLevelRange.setMaxLevel(levelRange[1]);
        }
        return outputLevelRange;
    }

    /**
     * Returns 0, not -1, when the player is not ready, and -1 for an index past the playlist.
     */
    public int getPlayIDinPlaylist(int index) {
        if (!isPlayerReady()) {
            return 0;
        }

        int listSize = mPMGJni.getPlaylistSize();

        if (listSize <= index) {
            return -1;
        }
        return mPMGJni.getPlayIDinPlaylist(index);
    }

    public int getPlayedTime() {
        // 0 before any track is loaded; otherwise the value the play thread keeps, floored at 0.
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

    public PlayerStatus getPlayerStatus() {
        return mPlayerStatus;
    }

    public ArrayList<Integer> getPlaylist() {
        if (!isPlayerReady()) {
            return null;
        }

        ArrayList<Integer> list = null;
        int listSize = mPMGJni.getPlaylistSize();
        // The array is sized from the current playlist size, and 700 (PMG_PLAYLIST_NO_ERR) means
        // it was filled.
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

    public SingNowStatus getSingNowStatus() {
        return mSingNowStatus;
    }

    public TimeAlignmentValue getTimeAlignmentPreset(
            TimeAlignmentStatus.PresetId presetId,
            TimeAlignmentStatus.SeatPosition seatPosition) {
        TimeAlignmentValue timeAlignmentValue = null;
        // Nine delays in order: left and right of channels 0 to 3, then rear center.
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

    public boolean isPlaying() {
        // WAIT_NEXT_MUSIC is not counted as playing; isIdling reports that state.
        if (mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY_START
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAY
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.MIX_PLAY
                || mPlayerStatus.getPlayStatus() == PlayerStatus.PlayStatus.PLAYER_SWITCH) {
            return true;
        }
        return false;
    }

    public ResultCode open(int outputSamplingRate, int channels, String accessibilityReference, int listenerId, String propertyClassName) {
        // Arguments map by position: the third becomes libraryPath, the fourth oempreset and the
        // fifth jniPath, and the external mode is OFF.
        return open(outputSamplingRate, channels, accessibilityReference, listenerId, propertyClassName, 0, false);
    }

    /**
     * Both streams are required. The streams are stored only when a new thread is created, and a
     * repeat call while the thread is still alive restarts the same Thread object, which throws.
     */
    public ResultCode openAccessory(InputStream inputStream, OutputStream outputStream) {
        ResultCode ret = ResultCode.SUCCESS;
        if (null == inputStream || null == outputStream) {
            Logger2.d("LIBPMG", "openAccessory arg error");
            return ResultCode.FAILED;
        }

        // A new runnable and thread are made on first use or after the previous thread has
        // finished; only then are the new streams stored.
        if (null == mAccessoryMidiRcvThreadRunnable
                || (null != mAccessoryMidiRcvThread && !mAccessoryMidiRcvThread.isAlive())) {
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
        // maxRecordCount is passed as the DB mode argument of createMusicDB.
        ret = createMusicDB(dbPath, maxRecordCount);

        Logger2.d("LIBPMG", "Open Music DB  path=" + dbPath
                + " maxRecords=" + maxRecordCount + " ret=" + ret);
        return ret;
    }

    public ResultCode pause() {
        ResultCode ret = ResultCode.SUCCESS;

        PlayerStatus.PlayStatus status = mPlayerStatus.getPlayStatus();

        if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
            // USB audio in/out mode pauses native audio directly.
            boolean result = mPMGJni.audioPause();

            if (!result) {
                return ResultCode.FAILED;
            } else {
                setPlayerStatus(PlayerStatus.PlayStatus.PAUSE);
            }
        } else {
            // Pausing an already pausing, paused, unloaded or closed player fails.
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
            // Marks that the play thread should post PMG_PLAYER_PAUSED when it stops.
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

        // Below Android O the service is started here, only with no external mode, and stopped
        // again if playback fails. From O on, play requires an active service that
        // startPlayerService has already started.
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

    public void playerError(int errorCode) {
        Handler handler = mHandler;
        if (null != handler) {
            // Native errors are posted to the handler, which logs the code and reports
            // ERROR_UNEXPECTED to the listeners.
            handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_PMG_ERROR.getValue(), Integer.valueOf(errorCode)));
        }
    }

	public ResultCode registerMusicAnalyzeData (
			int musicID,
			ByteBuffer analyzeResult) {
		if (null == mPMGJni) {
			return ResultCode.FAILED;
		}
		if (null == analyzeResult) {
			return ResultCode.FAILED;
		}
		if (analyzeResult.limit() == 0) {
			return ResultCode.FAILED;
		}
		ByteBuffer features = allocateByteBuffer(mPMGJni.getMusicFeatureDataSize());
		if (null == features) {
			return ResultCode.FAILED;
		}

		// The caller's bytes are saved and written back after formatAnalyze, so the caller's
		// buffer reads the same afterwards whatever native code did to it.
		int analyzeResultSize = analyzeResult.limit();
		byte data[] = new byte[analyzeResultSize];

		/* Backup analyzeResult. */
		for (int index = 0; analyzeResultSize > index; index++) {
			data[index] = analyzeResult.get(index);
		}

		boolean isSuccess = mPMGJni.formatAnalyze(analyzeResult, features);

		/* Restore analyzeResult. */
		for (int index = 0; analyzeResultSize > index; index++) {
			analyzeResult.put(index, data[index]);
		}
		if (false == isSuccess) {
			return ResultCode.FAILED;
		}

		ResultCode ret = ResultCode.SUCCESS;
		// The feature data is stored even when the offset step below fails; ret then reports
		// FAILED.
		isSuccess = mPMGJni.setFeatureData(mDBID, musicID, features);
		if (false == isSuccess) {
			ret = ResultCode.FAILED;
		}

		/* Save offset */
		float soundLevel[] = new float[]{1.0F};
		int streamOffset[] = new int[]{0};
		int startOffset [] = new int[]{0};

		String inPath = mPMGJni.getMusicPath(mDBID, musicID);
		String param = getMimeType(inPath);

		mPMGJni.getMusicOffsetData(mDBID, musicID, soundLevel, streamOffset, startOffset);
		Logger2.d("LIBPMG", "(Pre) SL=" + soundLevel[0] + " OS=" + streamOffset[0] + " OT=" + startOffset[0]);

		// Offsets derived from the features replace the stored sound level, stream offset and
		// start offset; the readback only feeds the log.
		if (!mPMGJni.getMusicFeatureOffsetDataJava(inPath, param, features, soundLevel, streamOffset, startOffset)) {
			ret = ResultCode.FAILED;
		} else {
			mPMGJni.setMusicOffsetData(mDBID, musicID, soundLevel[0], streamOffset[0], startOffset[0]);
			mPMGJni.getMusicOffsetData(mDBID, musicID, soundLevel, streamOffset, startOffset);
			Logger2.d("LIBPMG", "(Aft) SL=" + soundLevel[0] + " OS=" + streamOffset[0] + " OT=" + startOffset[0]);
		}

		return ret;
	}

	public int registerMusicData(String fullPath, ArrayList<Integer> imageIDList) {
		int musicID = -1;
		if (mDBID < 0) {
			Logger2.d("LIBPMG", "Music DB not opened");
			return musicID;
		}
		// A null list is replaced by a local one, so the image ID is then not returned. A given
		// list is cleared and gets at most one ID, and only one above 0.
		if (null == imageIDList) {
			imageIDList = new ArrayList<Integer>();
		}
		imageIDList.clear();
		int returnMusicID[] = {0};
		int returnImageID[] = {0};
		if (true == PMGJni.getInstance().insertMusicPath(mDBID, returnMusicID, fullPath, returnImageID)) {
			musicID = returnMusicID[0];
			if(returnImageID[0] > 0) imageIDList.add(returnImageID[0]);
		}
		Logger2.d("LIBPMG", "Register Music Data  path=" + fullPath + "  ID=" + musicID);
		return musicID;
	}

	public ResultCode registerSAData(int musicID,  ByteBuffer phrasesData) {
		if(false == mIsSingNowSupported) {
			return ResultCode.NOT_SUPPORTED;
		}

		if (null == mPMGJni) {
			return ResultCode.FAILED;
		}

		if (null == phrasesData) {
			return ResultCode.FAILED;
		}

		// An empty buffer is rejected, since it holds nothing to convert or store.
		if (0 != phrasesData.limit()) {
			if (!checkSAFormatV3(phrasesData)) {
				Logger2.e("LIBPMG", "SAData FormatError");
				return ResultCode.FAILED;
			}
		} else {
			return ResultCode.FAILED;
		}

		// The compact form drops the fixed 780 + 2052 bytes. It is stored when an offset could be
		// computed; otherwise the full V3 data is stored.
		ByteBuffer outputCompactFmt = convertSAFormat(phrasesData);
		ResultCode ret = ResultCode.SUCCESS;

		String inPath = mPMGJni.getMusicPath(mDBID, musicID);
		String param = getMimeType(inPath);

		int saDataOffset = mPMGJni.calcSADataOffset(phrasesData, inPath, param);
		Logger2.i("LIBPMG", "SAData SAOffset(msec)=" + saDataOffset);

		boolean isSuccess;

		if (saDataOffset == -1000000) {
			Logger2.i("LIBPMG", "registerSAData Save Tag3 full format size=" + phrasesData.limit());
			isSuccess = mPMGJni.setSAData(mDBID, musicID, phrasesData, phrasesData.limit());
		} else{
			Logger2.i("LIBPMG", "registerSAData Save Tag2 Compact format size=" + outputCompactFmt.limit());
			isSuccess = mPMGJni.setSAData(mDBID, musicID, outputCompactFmt, outputCompactFmt.limit());
		}

		if (false == isSuccess) {
			ret = ResultCode.FAILED;
		}

		// The offset is stored in both cases, including -1000000, which loadSAData later treats as
		// missing and recomputes.
		mPMGJni.setSADataOffset(mDBID, musicID, saDataOffset);

		return ret;
	}

	public ResultCode seek(int msec) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		if (null == mPlayerInfo[mPlayerIdCurrent]) {
			return ResultCode.FAILED;
		}
		if (false == isMusicDataLoaded(mPlayerIdCurrent)) {
			return ResultCode.FAILED;
		}
		if (true == isTrackChanging()) {
			return ResultCode.BUSY;
		}
		// Positions outside the track's in-to-out range fail, and a position after the mix point
		// is pulled back to it: with a mix point of 230000 ms and an out point of 240000 ms,
		// 235000 becomes 230000.
		int startPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getInPoint());
		int endPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getOutPoint());
		if (msec < startPoint || msec > endPoint) {
			return ResultCode.FAILED;
		}
		int mixPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getMixPoint());
		if (msec > mixPoint) msec = mixPoint;
		int channelSample = msecToChannelSample(msec);
		boolean isRestartRequired = false;
		// A playing player is paused and waited for, then sought, then restarted with play, whose
		// own result is returned.
		if (true == isPlaying()) {
			pauseMain();
			isRestartRequired = true;
			waitPlayerStatusSwitched(PlayStatus.PAUSE, true);
		}
		int targetPosition = decoderSeekProxy(mPlayerIdCurrent, channelSample);
		mPMGJni.seekTo(targetPosition);
		if (true == isRestartRequired) {
			ret = play();
		}
		return ret;

	}
	
	public ResultCode selectTrackNo(int trackNo) {
		int numberOfTracks = 0;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		numberOfTracks = mPMGJni.getPlaylistSize();
		if (trackNo >= numberOfTracks) {
			return ResultCode.FAILED;
		}
		// The selected and current track numbers both change before dispatch: an INITIALIZED
		// player loads the track as master, and any other state goes through trackChange.
		mSelectedTrackNo = trackNo;
		mCurrentTrackNo = trackNo;
		switch (mPlayerStatus.getPlayStatus()) {
		case EMPTY :
			return ResultCode.FAILED;
		case INITIALIZED :
			return loadMusicData(PlayerType.MASTER, mCurrentTrackNo);
		default :
			return trackChange(TrackChgMode.TRACK_SELECT);
		}
	}

	public ResultCode sendMidiMessage(byte[] message, int size) {
		/* Send Mide Message */
		ResultCode ret = ResultCode.SUCCESS;
		boolean updateFlag = true;
		if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
			/* Use USB Host when Use USB Audio Function */
			if (mPMGJni != null) {
				// With an external mode, the message is split into blocks of at most 6000 bytes,
				// so 13000 bytes become 6000, 6000 and 1000. They are queued with no delay and
				// sent by the sender thread after this call returns.
				int totalSize = size;
				int processedSize = 0;
				int blockSize = 0;
				int midiTxDataBlockSize = 6000;
				/* Add to midiTxDataQueue */
				while (0 < totalSize) {
					MidiTxDataType midiTxData = new MidiTxDataType();
					blockSize = (totalSize > midiTxDataBlockSize) ? midiTxDataBlockSize : totalSize;
					/* Copy a block of data */
					for (int index = 0; blockSize > index; index++) {
						midiTxData.txData[index] = message[processedSize + index];
					}
					totalSize -= blockSize;
					processedSize += blockSize;
					midiTxData.size = blockSize;
					midiTxData.delay_factor = 0;   //no delay
					/* Add Midi Data to Queue */
					addMidiTxQue(midiTxData);
				}
				startMidiMsgTxThread();

			} else {
				Logger2.d("LIBPMG","otg midi mPMGJni null ");
				updateFlag = false;
				ret = ResultCode.FAILED;
			}
			if (false == updateFlag) {
				Logger2.d("LIBPMG","otg midi send failed ");
				ret = ResultCode.FAILED;
			}
		} else {
			// Without an external mode, the whole message goes to the accessory output stream on
			// the calling thread.
			if (mAccessoryMidiOutputStream != null) {
				try {
					mAccessoryMidiOutputStream.write(message);
				} catch (IOException e) {
					Logger2.d("LIBPMG", "aoa midi send failed " + e);
					ret = ResultCode.FAILED;
				}
			} else {
				Logger2.d("LIBPMG", "aoa OutputStream null ");
				ret = ResultCode.FAILED;
			}
		}
		return ret;
	}

	public ResultCode setFilterBeatBlasterMode(BeatBlasterMode mode) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		// The function must be enabled in the set given to setFilterConfig.
		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterFunctionId.BEAT_BLASTER.getValue())) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.setBeatBlasterMode(mode.getValue())) {
			mFilterStatus.setBeatBlasterMode(mode);
			// An active beat blaster is recorded as excluding vocal cancel and sound field; only
			// the stored status changes here, with no native call.
			if (BeatBlasterMode.OFF != mode) {
				mFilterStatus.vocalCancelEnable(false);
				mFilterStatus.setSoundFieldMode(SoundFieldMode.OFF);
			}
		} else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode setFilterConfig(int filterFunctionIds) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		// The filter set can change only while stopped, and WAIT_NEXT_MUSIC counts as busy too.
		if (true == isPlaying()  || true == isIdling()) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.filterInit(filterFunctionIds)) {
			mFilterStatus.setFilterFunctionEnable(filterFunctionIds);
			// Functions left out of the new set are recorded as off.
			if (0 == (filterFunctionIds & FilterFunctionId.VOCAL_CANCEL.getValue())) {
				mFilterStatus.vocalCancelEnable(false);
			}
			if (0 == (filterFunctionIds & FilterFunctionId.BEAT_BLASTER.getValue())) {
				mFilterStatus.setBeatBlasterMode(BeatBlasterMode.OFF);
			}
			if (0 == (filterFunctionIds & FilterFunctionId.SOUND_FIELD_CONTROLLER.getValue())) {
				mFilterStatus.setSoundFieldMode(SoundFieldMode.OFF);
			}
			if (0 == (filterFunctionIds & FilterFunctionId.APPLAUSE_EFFECT.getValue())) {
				mFilterStatus.setApplauseEffectMode(ApplauseEffectMode.ApplauseModeOff);
			}
		} else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode setFilterSoundFieldMode(SoundFieldMode mode) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterFunctionId.SOUND_FIELD_CONTROLLER.getValue())) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.setSoundFieldMode(mode.getValue() )) {
			mFilterStatus.setSoundFieldMode(mode);
			// An active sound field is recorded as excluding vocal cancel and beat blaster; only
			// the stored status changes.
			if (SoundFieldMode.OFF != mode) {
				mFilterStatus.vocalCancelEnable(false);
				mFilterStatus.setBeatBlasterMode(BeatBlasterMode.OFF);
			}
		} else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode setFilterVoiceCancel(boolean enable) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterFunctionId.VOCAL_CANCEL.getValue())) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.setVocalCancel(enable)) {
			mFilterStatus.vocalCancelEnable(enable);
			// Enabling vocal cancel is recorded as turning beat blaster and sound field off; only
			// the stored status changes.
			if (true == enable) {
				mFilterStatus.setBeatBlasterMode(BeatBlasterMode.OFF);
				mFilterStatus.setSoundFieldMode(SoundFieldMode.OFF);
			}
		} else {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode setGain(int dbID, float gainDb) {
		ResultCode ret = ResultCode.SUCCESS;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		// Decibels to linear: -6 dB gives 10^(-6/20), about 0.501. The dbID parameter is the music
		// ID the level is stored for.
		float gain = (float) Math.pow(10.0, gainDb / 20.0F);
		boolean retval = this.mPMGJni.setSoundLevel(mDBID, dbID, gain);
		if(false == retval) {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

	public ResultCode setMixStyle(MixStyle mixStyle) {
		ResultCode ret = ResultCode.SUCCESS;
		boolean isRestartRequired = false;
		if (false == isPlayerReady()) {
			return ResultCode.FAILED;
		}
		PlayStatus playStatus = mPlayerStatus.getPlayStatus();
		// Refused during a mix or a switch; an unchanged style succeeds without any work.
		if (PlayStatus.MIX_PLAY == playStatus || PlayStatus.PLAYER_SWITCH == playStatus) {
			return ResultCode.FAILED;
		}
		if (mixStyle.getValue() == mPlayerStatus.getMixStyle().getValue()) {
			return ret;
		}
		if (true == isTrackChanging()) {
			return ResultCode.BUSY;
		}
		if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
			return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
		}
		if (PlayStatus.PLAY_START == playStatus || PlayStatus.PLAY == playStatus) {
			isRestartRequired = true;
			mSendPlayStatusNotifycation = false;
		}
		// Playback is stopped before the native style changes. Afterwards the next slot's ahead
		// point, both ranges and the current in point are redone for the new style.
		if (false == waitPlayEnd()) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}
		boolean retval = this.mPMGJni.setMixStyle(mixStyle.getValue());
		if (false == retval) {
			Logger2.e("LIBPMG", "setMixStyle failed");
			return ResultCode.FAILED;
		}
		if (false == isEnablePlayerInfo()) {
			Logger2.e("LIBPMG", "Player is already closed.");
			return ResultCode.FAILED;
		}
		mPlayerInfo[mPlayerIdNext].setAheadPoint(decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint()));
		mPlayerStatus.setMixStyle(mixStyle);
		savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
		savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
		if (false == isEnablePlayerInfo()) {
			Logger2.e("LIBPMG", "Player is already closed.");
			return ResultCode.FAILED;
		}
		this.mPMGJni.seekTo(decoderSeekProxy(mPlayerIdCurrent, mPlayerInfo[mPlayerIdCurrent].getInPoint()));
		// Reloading the slave re-applies its data source under the new style.
		if (true == isMusicDataLoaded(mPlayerIdNext)) {
			loadMusicData(PlayerType.SLAVE, mPlayerInfo[mPlayerIdNext].getTrackNo());
		}

		// Only a player that was in PLAY_START or PLAY is restarted; a failed restart re-enables
		// the suppressed status notice.
		if (true == isRestartRequired) {
			ret = play();
			if (ResultCode.SUCCESS != ret) {
				mSendPlayStatusNotifycation = true;
				return ret;
			}
		}
		return ret;
	}

	public ResultCode setMultiBandEqualizer(
			EqualizerType equalizerType,
			PresetId presetEQ ) {
		ResultCode ret = ResultCode.FAILED;
		// A type with no bands (0) fails before any native call.
		int bandNum = mMultiBandEqualizerStatus.getBandGainInfoSize(equalizerType);
		if (0 == bandNum) {
			return ret;
		}
		float[] eqBandGain = new float[bandNum];
		if (presetEQ != PresetId.CUSTOM) {
			if (100 != this.mPMGJni.getBandEq(equalizerType.getValue(), presetEQ.getValue(), eqBandGain)) {
				return ret;
			}
		} else {
			this.mMultiBandEqualizerStatus.getCustomData(equalizerType, eqBandGain);
		}
		// Native EQ is always set as 31 bands: 31-band gains are copied, 13-band gains are
		// converted by native code, and 5-band settings leave all 31 at 0.
		float[] eql31 = new float[31];
		for(int idx = 0; idx < 31; idx++) {
			eql31[idx] = 0;
		}

		switch (equalizerType) {
		case TYPE_5_BAND:
			break;
		case TYPE_13_BAND:
			mPMGJni.convertEQ13x31(eqBandGain, eql31);
			break;
		case TYPE_31_BAND:
			for(int idx = 0; idx < bandNum; idx++) {
				eql31[idx] = eqBandGain[idx];
			}
			break;
		default:
			break;
		}
		
		// Unlike the other overloads, this one stores neither the type nor the gains in
		// mMultiBandEqualizerStatus.
		if (100 == this.mPMGJni.setBandEq(EqualizerType.TYPE_31_BAND.getValue(), eql31, 0, 0.0F)) {
			ret = ResultCode.SUCCESS;
		}
		return ret;
	}

	public ResultCode setMultiBandEqualizerCustomData(EqualizerType eqType, float[] customData) {

		ResultCode ret = ResultCode.SUCCESS;
		if (null == customData) {
			return ResultCode.FAILED;
		}
		// Arrays may be longer than the band count. TYPE_NONE passes the length switch but then
		// fails.
		switch (eqType) {
		case TYPE_5_BAND:
			if (customData.length < 5 ) {
				return ResultCode.FAILED;
			}
			break;
		case TYPE_13_BAND:
			if (customData.length < 13 ) {
				return ResultCode.FAILED;
			}
			break;
		case TYPE_31_BAND:
			if (customData.length < 31 ) {
				return ResultCode.FAILED;
			}
			break;
		default :
			break;
		}
		if (EqualizerType.TYPE_NONE == eqType) {
			ret = ResultCode.FAILED;
		} else {
			mMultiBandEqualizerStatus.setCustomData(eqType, customData);
		}
		return ret;
	}

	public ResultCode setOutputLevel(float level) {
		ResultCode ret = ResultCode.SUCCESS;
		// Calls native code without a readiness check, so an open player is required.
		boolean result = mPMGJni.setOutputLevel(level);
		if (false == result) {
			ret = ResultCode.FAILED;
		}
		return ret;
	}

    public ResultCode setRepeatMode(PlayerStatus.RepeatMode repeatMode) {
        ResultCode result = ResultCode.SUCCESS;
        if (!isPlayerReady()) {
            return ResultCode.FAILED;
        }
        // The new mode is stored first, so it takes effect even when the method returns early:
        // during a mix, before a track is loaded, or while a track change is pending.
        PlayerStatus.RepeatMode currentRepeatMode = mPlayerStatus.getRepeatMode();
        mPlayerStatus.setRepeatMode(repeatMode);
        if (currentRepeatMode == repeatMode) {
            return ResultCode.SUCCESS;
        }
        PlayerStatus.PlayStatus status =  mPlayerStatus.getPlayStatus();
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

            // Within one second of the mix point, the preloaded track is kept.
            if (mPMGJni.getCurrentPosition(mPlayerIdCurrent) + msecToChannelSample(1000) >= mPlayerInfo[mPlayerIdCurrent].getMixPoint()) {
                return ResultCode.SUCCESS;
            }
        }
        // The next slot is reloaded when it holds another track or when the new mode has no
        // successor; an empty slot is loaded only if a successor exists.
        int nextTrackNo = getNextTrackNo(mCurrentTrackNo, repeatMode, false);
        boolean isNext = false;
        if (isMusicDataLoaded(mPlayerIdNext)) {
            if (mPlayerInfo[mPlayerIdNext].getTrackNo() != nextTrackNo || nextTrackNo == -1) {
                isNext = true;
            } else {
                isNext = false;
            }
        } else {
            if (nextTrackNo == -1 ) {
                isNext = false;
            } else {
                isNext = true;
            }
        }

        if (!isEnablePlayerInfo()) {
            Logger2.e(TAG, "Player is already closed.");
            return ResultCode.FAILED;
        }

        if (true == isNext) {
            // unload the next track
            if (isMusicDataLoaded(mPlayerIdNext)) {
                // After the next track is dropped, the master's range is re-read.
                decoderCloseProxy(mPlayerIdNext);
                mPlayerInfo[mPlayerIdNext].initAll();
                mPMGJni.initializeDataSource();
                savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
            }
            if (nextTrackNo != -1) {
                // load the next track
                result = loadMusicData(PlayerType.SLAVE, nextTrackNo);
                // A failed reload is reported, but the call still succeeds.
                if (result != ResultCode.SUCCESS) {
                    notifyError(PlayerStatus.ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    result = ResultCode.SUCCESS;
                }
            } else {
                result = ResultCode.SUCCESS;
            }
        }

        if (result == ResultCode.SUCCESS) {
            // mPlayerRepeatMode records the mode the preload was made under; playMain compares it
            // with the status to decide whether to redo the preload.
            mPlayerRepeatMode = repeatMode;
        }
        return result;
    }

    public ResultCode setSoundFieldCustomData(byte[] fl, byte[] rl, byte[] fc, byte[] sw) {

        // Only the front arrays are required; fc and sw go to native code even when null.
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
        // The scale is stored in the status even when native code rejects it.
        if (!isMusicDataLoaded(mPlayerIdCurrent)) return ResultCode.FAILED;
        if (!mPMGJni.setTempoScale(mPlayerIdCurrent, tempo_scale)) {
            rc = ResultCode.FAILED;
        }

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

        // On 100 the device is marked connected, and USB and MIDI are started.
        int ret = mPMGJni.setUsbDevice(fd, pid, vid, name, rawDescriptors, rawDescriptorsLength);
        // 100: success, 103: time out
        if (ret == 100) {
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
        // Any open SingNow session is closed before a new one opens. The stored enable, guide
        // balance and emphasis settings are then re-applied, stopping at the first failure.
        mPMGJni.saClose();

        int ret = mPMGJni.saOpen(tempDir);
        mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());

        if (ret != 600) {
            return ResultCode.FAILED;
        } else {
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
        // The stored balance is read back from native code, so it holds what native code accepted
        // even when the call failed.
        int ret = mPMGJni.setGuideBalance(guide);


        if (ret != 600) {
            result = ResultCode.FAILED;
        }

        mSingNowStatus.setGuideBalance(mPMGJni.getGuideBalance());

        return result;
    }

    public ResultCode singNowSetGuideMode(int guide_mode) {
        if (!mIsSingNowSupported) {
            return ResultCode.NOT_SUPPORTED;
        }
        ResultCode result = ResultCode.SUCCESS;

        if(null == mPMGJni) return ResultCode.FAILED;

        if (guide_mode < 0) return ResultCode.FAILED;

        // The guide mode goes to both slots, and the call succeeds if at least one accepts it.
        int ret0 = mPMGJni.setGuideMode(0, guide_mode);
        int ret1 = mPMGJni.setGuideMode(1, guide_mode);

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

        // The application context is kept rather than the caller's context.
        mContext = context.getApplicationContext();
        mNotification = notification;
        mNotificationId = notificationId;

        // PMGPlayerService receives this player through a static setter before it is started.
        PMGPlayerService.setPMGPlayer(mPMGPlayer);

        mPlayerServiceIntent = new Intent(mContext, PMGPlayerService.class);
        // From Android O the service starts at once in the foreground; below O, play starts it and
        // pause stops it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

        if (intervalTime <= 0) {
            return ResultCode.FAILED;
        }

        // The band count and the interval are stored even if the native start fails.
        boolean bRet = mPMGJni.startPostSpectrumAnalyzer(channel, numBands, withMix);
        mPostSpeAnaNumBands = numBands;
        mPostSpeAnaInterval = intervalTime;

        if (!bRet) {
            Logger2.e(TAG, "Failed to start Spectrum Analyzer.");
            return ResultCode.FAILED;
        }

        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Results go to the listeners only while playing. The loop ends, after its current
                // sleep, once stopPostSpectrumAnalyze or close clears the flag.
                while (mPostSpeAnaStarted) {
                    float [] array = new float[mPostSpeAnaNumBands];
                    int [] maxBand = new int[1];
                    boolean bRet = mPMGJni.getPostSpeAnaData(array, maxBand);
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

        // The flag is set before start so the new thread's loop condition holds from its first
        // check.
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

        // From Android O only the notification is dropped; the service reference stays set.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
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

        // The flag is cleared before the native stop, so the polling thread leaves its loop after
        // its current sleep.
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
            // The handler reports ERROR_USBAUDIO_FATAL to the listeners with track -1.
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
	
	/**
	 * Payload of PMG_PLAYER_SHUFFLE_COMP: a success flag and the reordered music IDs.
	 */
	private class SmartShuffleCompleteInfo {
		private boolean mShuffleResult;
		private ArrayList<Integer> mMusicList;
		
		public SmartShuffleCompleteInfo(boolean shuffleResult, ArrayList<Integer> musicList) {
			this.mShuffleResult = shuffleResult;
			this.mMusicList = musicList;
		}
		
		public ArrayList<Integer> getMusicList() {
			return (mMusicList);
		}
		
		public boolean getShuffleResult() {
			return (mShuffleResult);
		}
		
	}
	
	/**
	 * Reorders a music ID list: analyzed tracks go through native smart shuffle with the seed
	 * first, and unanalyzed tracks are appended in their original order. The result is posted to
	 * the handler, also on failure.
	 */
	private class SmartShuffleThread extends Thread {
		private int mBaseID;
		private ArrayList<Integer> mMusicList;
		/**
		 * Position of the seed in the list, or -1 without a seed; it is passed to the native
		 * shuffle.
		 */
		private int mBaseIdx = 0;
		private boolean mIsDmcaMode;

		/**
		 * Album, artist and history data used when mIsDmcaMode is set, filled through
		 * setDataForDMCA; the album and artist lists are read by position in mMusicList.
		 */
		ArrayList<String> mAlbumList = null;
		ArrayList<String> mArtistList = null;
		ArrayList<String> mHistoryAlbumList = null;
		ArrayList<String> mHistoryArtistList = null;
		ArrayList<Integer> mHistoryTimeList = null;
		int mCurrentTime = 0;
		
		public SmartShuffleThread(int baseID, ArrayList<Integer> musicList, boolean isDmcaMode) {
			super();
			this.mBaseID = baseID;
			this.mMusicList = musicList;
			this.mIsDmcaMode = false;
		}
		
		private ArrayList<Integer> createShuffledList(ArrayList<Integer> smartShuffleList, ArrayList<Integer> nonSmartShuffleList) {
			ArrayList<Integer> shuffledMusicList = null;
			
			shuffledMusicList = new ArrayList<Integer>();
			// Both inputs hold positions in mMusicList; they are mapped back to IDs, smart part
			// first.
			for (int smartShuffleOrder : smartShuffleList) {
				// 編集後のIDをシャッフル後のListに変換
				shuffledMusicList.add(mMusicList.get(smartShuffleOrder));
			}
			for (int nonSmartShuffleOrder : nonSmartShuffleList) {
				shuffledMusicList.add(mMusicList.get(nonSmartShuffleOrder));
			}

			return shuffledMusicList;
		}
		
		private void createSmartShuffleList(ArrayList<Integer> smartShuffleList, ArrayList<Integer> nonSmartShuffleList) {
			boolean hasData = false;
			int baseIdx = -1;
			int musicId = -1;
			
			// IDが一致するBaseID位置を認識（スマートシャッフルの対象から除く）
			if (mBaseID != -1) {
				// Example: list [7, 3, 9, 5] with seed 9, where 7 has no feature data, gives smart
				// positions [2, 1, 3] and non-smart [0]. Mapped back without shuffling, that is
				// [9, 3, 5, 7].
				for (int i = 0 ; i < mMusicList.size() ; i++) {
					if (mMusicList.get(i) == mBaseID) {
						baseIdx = i;
						smartShuffleList.add(baseIdx);
						// BaseIDのindexを保持
						mBaseIdx = baseIdx;
						break;
					}
				}
			} else {
					mBaseIdx = -1;
			}
			
	        int[] featureDataExistence = new int[1];
	        
	        // 全楽曲について、解析済み判定を行う
	        for (int nPos = 0 ; nPos < mMusicList.size() ; nPos++) {
	        	musicId = mMusicList.get(nPos);
	        	// With mIsDmcaMode set, every track counts as analyzed and no DB lookup is made.
	        	if (mIsDmcaMode) {
	        		featureDataExistence[0] = 1;
	        		hasData = true;
	        	} else {
	        		hasData = mPMGJni.getHasMusicFeatureData(mDBID, musicId, featureDataExistence);
	        	}
	    		if ((true == hasData) && (featureDataExistence[0] !=0 )) {
	    			// 解析済み
	    			if (musicId != mBaseID) { //BaseID除きの楽曲
	    				// スマートシャッフル対象リストに追加
		    			smartShuffleList.add(nPos);
	    			}
	    			
	    		} else {
	    			nonSmartShuffleList.add(nPos);	// 未解析
	    		}
	        }
		}
	
		private void smartShuffleThreadComplete(boolean shuffleResult, ArrayList<Integer> musicList) {
			SmartShuffleCompleteInfo natureParam = new SmartShuffleCompleteInfo(shuffleResult, musicList);
			if (mHandler != null) {
				mHandler.sendMessage(Message.obtain(mHandler, MsgID.PMG_PLAYER_SHUFFLE_COMP.getValue(), natureParam));
			}
		}

		public void enableDmcaMode() {
			this.mIsDmcaMode = true;
		}
		
		@Override
		public void run() {
			ArrayList<Integer> smartShuffleList = new ArrayList<Integer>();
			ArrayList<Integer> nonSmartShuffleList = new ArrayList<Integer>();
			
			//スマートシャッフル対象と対象外の分離、成功時の音声でシャッフルリスト取得を行う。
			createSmartShuffleList(smartShuffleList, nonSmartShuffleList);
			
			// With at most one smart entry, the seed included, the list is returned unshuffled,
			// but still ordered smart part first.
			if (1 >= smartShuffleList.size()) {
				// BaseID以外に1つ以下なら、これ以上のシャッフル処理は無意味なので終了。
				smartShuffleThreadComplete(true, createShuffledList(smartShuffleList, nonSmartShuffleList));
			} else {
				int size = smartShuffleList.size();
				long[] trackPos = new long[size];
				float[] lufsDb = new float[size];
				short[] lufsLr = new short[size];
				short[] smax = new short[size];
				short[] smin = new short[size];
				char[] avgdb = new char[size];
				boolean status = false;
				int musicId = -1;
				String[] mAlbumListSS = null;
				String[] mArtistListSS = null;
				String[] mHistoryAlbumListSS = null;
				String[] mHistoryArtistListSS = null;
				int[] mHistoryTimeListSS = null;
		        
				// Loudness data is read for each smart position. A missing entry while mIsDmcaMode
				// is off ends the shuffle with failure and the unshuffled order.
				for (int i = 0; i < size; i++) {
					trackPos[i] = smartShuffleList.get(i);
					musicId = mMusicList.get(smartShuffleList.get(i));

					float[] lufsDbTmp = new float[]{60.0f};
					short[] lufsLrTmp = new short[]{0};
					char[] avgdbTmp = new char[]{0};
					short[] smaxTmp = new short[]{0};
					char[] sminTmp = new char[]{1};
					boolean hasData = mPMGJni.getMusicDataForSmartShuffle(
							mDBID, musicId, lufsDbTmp, lufsLrTmp, avgdbTmp, smaxTmp, sminTmp);

					// DMCA有効時は、アルバム名などを取得するので、以下の処理は行わない。
					if (false == hasData && !mIsDmcaMode) {
						smartShuffleThreadComplete(false, createShuffledList(smartShuffleList, nonSmartShuffleList));
						return;
					} else {
						lufsDb[i] = lufsDbTmp[0];
						lufsLr[i] = lufsLrTmp[0];
						smax[i] = (short) avgdbTmp[0];
						smin[i] = smaxTmp[0];
						avgdb[i] = sminTmp[0];
					}
				}
					
				// With mIsDmcaMode set, album and artist are passed per track along with the
				// history lists; a null history list becomes an empty array.
				if (mIsDmcaMode) {
					mAlbumListSS = new String[size];
					mArtistListSS = new String[size];
					for (int i = 0; i < size; i++) {
						int songId = smartShuffleList.get(i);
						mAlbumListSS[i] = mAlbumList.get(songId);
						mArtistListSS[i] = mArtistList.get(songId);
					}
					// 履歴・時刻の情報を取得
					
					if (null != mHistoryAlbumList) {
						int j = 0;
						mHistoryAlbumListSS = new String[mHistoryAlbumList.size()];
						for (String valueS : mHistoryAlbumList) {
							mHistoryAlbumListSS[j] = valueS;
							j++;
						}
					} else {
						mHistoryAlbumListSS = new String[0];
					}
					if (null != mHistoryArtistList) {
						int j = 0;
						mHistoryArtistListSS = new String[mHistoryArtistList.size()];
						for (String valueS : mHistoryArtistList) {
							mHistoryArtistListSS[j] = valueS;
							j++;
						}
					} else {
						mHistoryArtistListSS = new String[0];
					}
					if (null != mHistoryTimeList) {
						int j = 0;
						mHistoryTimeListSS = new int[mHistoryTimeList.size()];
						for (int valueI : mHistoryTimeList) {
							mHistoryTimeListSS[j] = valueI;
							j++;
						}
					} else {
						mHistoryTimeListSS = new int[0];
					}
				}
					
				
				int[] newTrackPos = new int[size];
				long[] newTrackPosShort = new long[size];
				short[] newSize = new short[]{0};
				if (mIsDmcaMode) {
					status = mPMGJni.smartShuffleDmca(
							trackPos, lufsDb, lufsLr, smax, smin, avgdb,
							mAlbumListSS, mArtistListSS, 
							mHistoryAlbumListSS, mHistoryArtistListSS, mHistoryTimeListSS, 
							mCurrentTime,
							mBaseIdx, newTrackPosShort,newSize);
				} else {
					status = mPMGJni.smartShuffle(
							trackPos, lufsDb, lufsLr, smax, smin, avgdb,
							mBaseIdx, newTrackPosShort,newSize);					
				}
				// The native shuffle returns newSize[0] entries, and createShuffledList uses each
				// one as a position in mMusicList.
				int i=-1 ;
				if(false == status){
					smartShuffleThreadComplete(false, createShuffledList(smartShuffleList, nonSmartShuffleList));
				}
				else{
					ArrayList<Integer> shuffledSmartShuffleList = new ArrayList<Integer>();
					for (i = 0; i < newSize[0]; i++){
						newTrackPos[i] = (int)newTrackPosShort[i];

						shuffledSmartShuffleList.add(newTrackPos[i]);
					}
					smartShuffleThreadComplete(true, createShuffledList(shuffledSmartShuffleList, nonSmartShuffleList));
				}
		    }
		}
		
		/**
		 * Must be called before the thread runs for the mIsDmcaMode path to have data.
		 */
		public void setDataForDMCA(ArrayList<String> alblum,
				ArrayList<String> mArtist, ArrayList<String> mHistoryAlbum,
				ArrayList<String> mHistoryArtist, ArrayList<Integer> mHistoryTime,
				int time) {
			mAlbumList = alblum;
			mArtistList = mArtist;
			mHistoryAlbumList = mHistoryAlbum;
			mHistoryArtistList = mHistoryArtist;
			mHistoryTimeList = mHistoryTime;
			mCurrentTime = time;
		}
		
	}

	public ResultCode open(int samplingRate, int channels, String libraryPath, int oempreset, 
			String jniPath, int externalMode, boolean isConvertNecessary) {
		ResultCode result = ResultCode.SUCCESS;
		boolean res = true;

		// Only an EMPTY player can be opened; null or empty paths and an oempreset of 0 fail
		// before anything changes.
		if (mPlayerStatus.getPlayStatus() != PlayerStatus.PlayStatus.EMPTY) {
			Logger2.e("LIBPMG", "player start faild. ");
			return (ResultCode.FAILED);
		}

		if (libraryPath == null || jniPath == null) {
			return (ResultCode.FAILED);
		}
			
		if (libraryPath.length() == 0 || jniPath.length() == 0) {
			return (ResultCode.FAILED);
		}

		if (oempreset == 0) {
			return(ResultCode.FAILED);
		}

		// Initialize instance and variables
		initialize();

		// Check PMGJni instance
		if (mPMGJni == null) {
			// mPMGJni survives initialize; it is fetched again only after close has cleared it.
			mPMGJni = PMGJni.getInstance();
			if (mPMGJni == null) {
				return (ResultCode.FAILED);
			}
		}

		mIsSingNowSupported = mPMGJni.isSingNowSupported();

		Logger2.d("LIBPMG", "SingNow Supported = " + mIsSingNowSupported);
		
		mPMGJni.setLibraryDirectory(jniPath);
		
		Logger2.d("LIBPMG", "externalMode = " + externalMode);
		
		// Native audio must open before the slots are created; a failure here returns at once with
		// the status still EMPTY.
		res = mPMGJni.audioOpen(samplingRate, channels, externalMode);
		if (res == true) {
			if (mPlayerInfo[mPlayerIdCurrent] == null) {
				mPlayerInfo[mPlayerIdCurrent] = new PMGPlayerInformation();
			}
			if (mPlayerInfo[mPlayerIdNext] == null) {
				mPlayerInfo[mPlayerIdNext] = new PMGPlayerInformation();
			}	
			
			// The names tell native code how to reach PMGJni when reporting player errors.
			mPMGJni.setPlayerErrorCB(mPMGPlayer, "jp/selvedex/mle/pmg/jni/PMGJni", "getInstance", "playerErrorCallBack");
			
			mSamplingRate = samplingRate;
			mChannels = channels;
			mFeatureDataSize = mPMGJni.getMusicFeatureDataSize();
			// Setup runs in order and stops at the first failure: playlist, music DB, filters
			// (after the DB), time alignment, EQ, then the handler thread.
			if(mPMGJni.openPlaylist() != 700){
				result = ResultCode.FAILED;
			}

			if(result == ResultCode.SUCCESS){
				result = createMusicDB(libraryPath, oempreset);
			}

			if (result == ResultCode.SUCCESS) {
				result=initFilterFunction(); //DB作成の後に
			}
			
			if (result == ResultCode.SUCCESS) {
				result = initTimeAlignment();
			}

			if (result == ResultCode.SUCCESS) {
				result = initMultiBandEqualizer();
			}

			if (result == ResultCode.SUCCESS) {
				result = initHandler();
			}

			// Only full success leaves EMPTY. On failure, native audio and the playlist are closed
			// again and the player stays EMPTY.
			if (result == ResultCode.SUCCESS) {
				setPlayerStatus(PlayerStatus.PlayStatus.INITIALIZED);
				setPlayEndStatus(PlayerStatus.PlayEndStatus.MIX_PLAY_END);
			} else {
				// Error
				mPMGJni.audioClose();
				mPMGJni.closePlaylist();
			}
		} else {
			// Error
			Logger2.e("LIBPMG", "player start faild. audio open failed.");
			return (ResultCode.FAILED);
		}

		mExternalMode = externalMode;
		// Any external mode turns MIDI on for the next startUsb.
		if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
			mMidiUse = 1;
		}
		
		Logger2.i("LIBPMG", "PMGplayer open mExternalMode =" + mExternalMode);
		
		return (result);
	}
	
	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType eqType, MultiBandEqualizerStatus.PresetId eqPresetId, ArrayList<Float> gainInfo, Float minGainValue, Float maxGainValue) {
		ResultCode result = ResultCode.FAILED;
		float calcGain;
		
		int gainInfoSize = mMultiBandEqualizerStatus.getBandGainInfoSize(eqType);
		
		if (gainInfoSize == 0) {
			return (result);
		}
		
		float[] gains = null;
		gains = new float[gainInfoSize];
		if (eqPresetId != MultiBandEqualizerStatus.PresetId.CUSTOM) {
			if (mPMGJni.getBandEq(eqType.getValue(), eqPresetId.getValue(), gains) != 100) {
				return (result);
			}
		} else {
			mMultiBandEqualizerStatus.getCustomData(eqType, gains);
		}
		if (eqType != MultiBandEqualizerStatus.EqualizerType.TYPE_NONE) {
			if (gainInfo == null) {
				Logger2.d("LIBPMG", "offsetInfo is null.");
				return (result);
			} else if (gainInfo.size() < gainInfoSize) {
				Logger2.d("LIBPMG", "setMultiBandEqualizer offsetInfo count unmatch band size.");
				return (result);
			} else {
				// Each band is the preset value plus the offset, clamped to [min, max]: a preset
				// of 3.0 with offset 4.0 and max 6.0 gives 6.0, and offset -12.0 with min -10.0
				// gives -10.0.
				for (int i = 0; i < gainInfoSize; i++) {
					calcGain = gains[i] + gainInfo.get(i).floatValue();
					if (calcGain > maxGainValue) {
						gains[i] = maxGainValue;
					} else if (calcGain < minGainValue) {
						gains[i] = minGainValue;
					} else {
						gains[i] = calcGain;
					}
				}
			}
		}
		
		// The result is always sent as 31 bands: 13 bands are converted, 31 are copied, and other
		// types leave zeros.
		float[] gain_value = new float[31];
		for (int j = 0; j < 31; ++j) {
			// イコライザーの値を0に初期化する。
			gain_value[j] = 0;
		}

		switch (eqType) {
		case TYPE_13_BAND:
			mPMGJni.convertEQ13x31(gains, gain_value);
			break;
		case TYPE_31_BAND:

			for (int i =0; i < gainInfoSize; i++) {
				gain_value[i] = gains[i];
			}					
			break;
		default:
			break;
		}
				
		int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), gain_value, 0, 0); // Force 31 Band EQ
		if (res == 100) {
			result = ResultCode.SUCCESS;
		}
		
		return (result);
	}
	
	public ResultCode singNowInitialize(String databasePath,String smdbfile,String macadd,ByteBuffer preferences,ByteBuffer asset,ByteBuffer asset_md5){

		if (!mIsSingNowSupported) {
			return (ResultCode.NOT_SUPPORTED);
		}
		
		ResultCode result = ResultCode.SUCCESS;
		
		int res = 0;
		if (mPMGJni == null) {
			return (ResultCode.FAILED);
		}

		if (isPlaying() == true) {
			return (ResultCode.FAILED);
		}
		
		// Like the other overload, this closes any open session first; the guide balance is reset
		// to 1.0 even when the open fails.
		mPMGJni.saClose();
		res = mPMGJni.saOpenDirect(databasePath, smdbfile, macadd, preferences, asset, asset_md5);
		mSingNowStatus.setTTSVersion(mPMGJni.getTTSVersion());
		singNowSetGuideBalance(1.0f);
		if (res != 600) {
			result = ResultCode.FAILED;
		}
		return (result);
	}

	public ResultCode setTimeAlignment(TimeAlignmentStatus.PresetId presetId, TimeAlignmentStatus.SeatPosition seatPosition) {
		ResultCode result = ResultCode.SUCCESS;
		boolean res = true;
		
		if (isPlayerReady() == false) {
			return (ResultCode.FAILED);
		}

		// The preset delays are looked up first; an unknown preset and seat fails without a native
		// set call.
		TimeAlignmentValue timeAlignmentValue = getTimeAlignmentPreset(presetId, seatPosition);
		
		if (timeAlignmentValue != null) {
			res = mPMGJni.setTimeAlignment(
					timeAlignmentValue.getLeft_ch0(),
					timeAlignmentValue.getRight_ch0(),
					timeAlignmentValue.getLeft_ch1(),
					timeAlignmentValue.getRight_ch1(),
					timeAlignmentValue.getLeft_ch2(),
					timeAlignmentValue.getRight_ch2(),
					timeAlignmentValue.getLeft_ch3(),
					timeAlignmentValue.getRight_ch3(),
					timeAlignmentValue.getRear_center()
					);
			
			if (res == true) {
				mTimeAlignmentStatus.setTimeAlignmentValue(timeAlignmentValue);
			} else {
				result = ResultCode.FAILED;
			}
		} else {
			result = ResultCode.FAILED;
		}
		return (result);
	}

	public ResultCode setMultiBandEqualizer(MultiBandEqualizerStatus.EqualizerType eqType, ArrayList<Float> gainInfo) {
		
		ResultCode result = ResultCode.SUCCESS;
		
		if (isPlayerReady() == false) {
			return (ResultCode.FAILED);
		}

		if (gainInfo == null) {
			return (ResultCode.FAILED);
		}
		
		// Lists may be longer than the band count; TYPE_NONE succeeds without any native call.
		int gainInfoSize = gainInfo.size();
		
		if (gainInfoSize == 0) {
			return (ResultCode.FAILED);
		}

		switch (eqType) {
			case TYPE_5_BAND:
				if (gainInfoSize < 5) { 
					return (ResultCode.FAILED);
				}
				break;
			case TYPE_13_BAND:
				if (gainInfoSize < 13) { 
					return (ResultCode.FAILED);
				}
				break;
			case TYPE_31_BAND:
				if (gainInfoSize < 31) { 
					return (ResultCode.FAILED);
				}
				break;
			case TYPE_NONE:
				return(result);
			default: 
				return (ResultCode.FAILED);
		}
		
		float[] gains = new float[gainInfoSize];
		for (int i = 0; i < gainInfoSize; i++) {
			gains[i] = gainInfo.get(i);
		}

		float[] gain_value = new float[31];
		for (int j = 0; j < 31; ++j) {
			// イコライザーの値を0に初期化する。
			gain_value[j] = 0;
		}

		switch (eqType) {
		case TYPE_13_BAND:
			mPMGJni.convertEQ13x31(gains, gain_value);
			break;
		case TYPE_31_BAND:

			for (int i =0; i < gainInfoSize; i++) {
				gain_value[i] = gains[i];
			}					
			break; 
		default:
			break; 
		}
				
		int res = mPMGJni.setBandEq(MultiBandEqualizerStatus.EqualizerType.TYPE_31_BAND.getValue(), gain_value, 0, 0); // Force 31 Band EQ
		if (res != 100) {
			result = ResultCode.FAILED;
		} else {
			// Type and gains are stored only after native code has accepted them.
			mMultiBandEqualizerStatus.setEqualizerType(eqType);
			mMultiBandEqualizerStatus.setBandGainInfo(gainInfo);
		}
		return (result);
	}

    private class AnalyzeThread implements Runnable {

        // wait time passed to the native analyzer
        private static final int ANALYZE_WAIT_USEC = 40;

        /**
         * Both flags go through synchronized accessors, because cancelAnalyze runs on a caller's
         * thread while run reads them.
         */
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

        public synchronized ResultCode cancelAnalyze() {
            ResultCode result = ResultCode.SUCCESS;
            // Refused before processing starts or after it ends; otherwise the flag is set and the
            // native analysis is asked to stop.
            if (!getIsProcessing()) {
                return ResultCode.FAILED;
            }
            mIsCancelReq = true;
            mPMGJni.cancelGetLocalAnalyzeDataJava();
            return result;
        }

        @Override
        public void run() {
            // The first ID is used for failures that happen before the loop starts.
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
                    // A fresh work buffer is allocated per track; it is handed to the listeners in
                    // the completion message, so it is not reused.
                    workBuffer = allocateByteBuffer(38005);
                    if (workBuffer == null) {
                        analyzeThreadAnalyzeComplete(nMusicID, null, false);
                        return;
                    }
                    workBuffer.clear();
                    featureBuffer.clear();

                    String mimeType = getMimeType(musicPath);
                    // Native analysis fills the work buffer and the feature buffer; only on
                    // success are the features stored in the DB.
                    result = mPMGJni.getLocalAnalyzeDataJava(musicPath, mimeType, ANALYZE_WAIT_USEC,
                                                             workBuffer, featureBuffer);
                    if (true == result) {
                        // store the analyzed feature data
                        result = mPMGJni.setFeatureData(mDBID, nMusicID, featureBuffer);
                    }
                }

                // A cancel requested during a track skips that track's completion message; a
                // missing path gives a completion with result false.
                if (getIsCancelReq()) {
                    break;
                }

                analyzeThreadAnalyzeComplete(nMusicID, workBuffer, result);
            }

            setIsProcessing(false);

            // Exactly one final message follows: a cancel naming the last ID tried, or
            // complete-all.
            if (getIsCancelReq()) {
                analyzeThreadAnalyzeCancel(nMusicID);
            }
            else {
                analyzeThreadAnalyzeCompleteAll();
            }
        }
    }

    private class PlayCompleteInfo {
        /**
         * Snapshot taken on the play thread before it moves on, so the handler reports the values
         * of the track that ended.
         */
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

    private class PMGPlayerPlayThread implements Runnable {

        // category
        private static final int CATEGORY_AUDIO_AAC = 64;

        @Override
        public void run() {
            // Started by playMain after it set PLAY_START; returns at once if the player was
            // closed or a switch is still running.
            if (!isPlayerReady())
                return;

            if( mPlayerStatus.getPlayStatus() == PlayStatus.PLAYER_SWITCH ){
                return;
            }

            int size = CATEGORY_AUDIO_AAC;
            // One 256-byte direct buffer is reused for every read of both decoders, each read
            // requesting size, the constant 64.
            ByteBuffer onebufferBB = ByteBuffer.allocateDirect(256);
            // Despite its name, this holds a position in channel samples: it is compared with the
            // slot's points and converted with channelSampleToMsec.
            int posMSecCurrent = mPMGJni.getCurrentPosition(mPlayerIdCurrent);

            if (!isEnablePlayerInfo()) {
                Logger2.e(LOG_TAG, "Player is already closed.");
                return;
            }

            // Starting at or past the out point, or with no position (-1), shows the whole range
            // as played, clamped to the track length.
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

            // A failed audio start falls back to PAUSE and reports ERROR_START_PLAY through the
            // handler.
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
                // From here the thread owns playback: PLAY is set and the error status cleared,
                // and a status-changed notice is posted unless a caller suppressed one for a
                // stop-and-restart, in which case the flag is only set back to true.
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
                    // Each pass feeds at most one buffer to each slot, runs native processing
                    // once, then acts on the new position. The loop ends when a caller or the
                    // end-of-playlist path sets PAUSE_START, or when close nulls the slots.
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

                    // The next slot is fed only while no load or feature change is in progress.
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
                        // A position of -1 triggers the switch to the next slot, unless a pause
                        // was requested or a load is in progress.
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;
                        
                        // switch master player
                        if (mPlayerStatus.getPlayStatus() != PlayStatus.PLAYER_SWITCH) {
                            PlayStatus oldStatus = mPlayerStatus.getPlayStatus();
                            Logger2.i(LOG_TAG, "setPlayerStatus " + oldStatus + "->" + PlayStatus.PLAYER_SWITCH);
                            setPlayerStatus(PlayStatus.PLAYER_SWITCH);
                            // Coming from WAIT_NEXT_MUSIC, the audio output is paused, its buffer
                            // cleaned and playback restarted before the switch.
                            if (oldStatus == PlayStatus.WAIT_NEXT_MUSIC) {
                                mPMGJni.audioPause();
                                mPMGJni.audioBufferClean();
                                mPMGJni.audioPlay();
                            }
    
                            // Times and IDs are captured before the swap, so the completion notice
                            // describes the track that ended.
                            int nPlayRange = getPlayRangeTime();
                            int nPlayedTime = getPlayedTime();
                            int nMasterMusicID = mPlayerInfo[mPlayerIdCurrent].getMusicID();
                            int nNextPlayer = mPlayerIdNext;
                            int nNextMusicID = mPlayerInfo[nNextPlayer].getMusicID();
                            
                            // master player <=> slave player
                            int nOldPlayer = mPlayerIdCurrent;
                            // During playback, the indexes change only here. The old slot is then
                            // closed and cleared for the handler to load the following track.
                            mPlayerIdCurrent = mPlayerIdNext;
                            mPlayerIdNext = nOldPlayer;
    
                            // initialize
                            decoderCloseProxy(mPlayerIdNext);
                            mPlayerInfo[mPlayerIdNext].initAll();
    
                            mPMGJni.initializeDataSource();
    
                            // false skips the wait for PLAYER_SWITCH, which this thread itself has
                            // just set.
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
                        
                        // At the out point the thread waits for the next track when a change is
                        // pending or it is already waiting, or when the repeat mode allows a
                        // successor; ONE_MUSIC_PLAY, and NONE at the last track, do not. A load
                        // error in the next slot always leads to the fade-out and pause branch.
                        int nNextTrackNo = getNextTrackNo(mCurrentTrackNo, mPlayerRepeatMode, false);

                        // if mPlayerStatus is TRACK_CHANGE, can play next music.
                        if (((mPlayerStatus.getPlayEndStatus() == PlayEndStatus.TRACK_CHANGE || mPlayerStatus.getPlayStatus() == PlayStatus.WAIT_NEXT_MUSIC) || !
                            ((mPlayerRepeatMode == RepeatMode.ONE_MUSIC_PLAY) || ((mPlayerRepeatMode == RepeatMode.NONE) && (nNextTrackNo == -1)))) &&
                            false == mPlayerInfo[mPlayerIdNext].getLoadError()) {

                            if (mPlayerStatus.getPlayStatus() != PlayStatus.WAIT_NEXT_MUSIC) {
                                // Entering WAIT_NEXT_MUSIC posts PLAY_IDLING once, and the handler
                                // then loads the next track.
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
                                // A load error in the next slot turns the end status into
                                // ERROR_NEXT_MUSIC and names the failed ID.
                                playEndStatus = PlayEndStatus.ERROR_NEXT_MUSIC;
                                nNextMusicID = mPlayerInfo[mPlayerIdNext].getMusicID();
                                Logger2.d(LOG_TAG, "Load Error occured on next music ID=" + String.valueOf(nNextMusicID));
                            }

                            Logger2.d(LOG_TAG, "No next music, change to pause");

                            // Stopping after the last track sets PAUSE_START and requests the
                            // pause notice here, so the loop exits on its next pass.
                            setPlayerStatus(PlayStatus.PAUSE_START);
                            mSendPauseNotification = true;

                            playThreadPlayCompleted(playEndStatus, nPlayedTime, nPlayRange, nPlayerID, nNextMusicID);
                        }
                    }

                    // mix playing
                    else if (posMSecCurrent >= mPlayerInfo[mPlayerIdCurrent].getMixPoint() &&
                             posMSecCurrent < mPlayerInfo[mPlayerIdCurrent].getOutPoint()) {
                        
                        // Between the mix and out points, the status becomes MIX_PLAY once, unless
                        // a pause was requested.
                        if (mPlayerStatus.getPlayStatus() == PlayStatus.PAUSE_START)
                            break;
                        
                        if (mPlayerStatus.getPlayStatus() != PlayStatus.MIX_PLAY) {
                            setPlayerStatus(PlayStatus.MIX_PLAY);
                        }

                    }

                    // play normal
                    else {
                        // Before the mix point, a pause request ends the loop; a status left at
                        // PLAYER_SWITCH becomes PLAY without a listener notice.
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
                        // The played time is measured from the in point in ms and clamped to 0 and
                        // the track length.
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

                // After the loop, the paused status is announced unless a caller suppressed it,
                // and the pause notice goes out once if pause() or the end-of-playlist path asked
                // for it.
                if (true == mSendPlayStatusNotifycation) {
                    playThreadStatusChanged();
                }

                if (mSendPauseNotification == true) {
                    mSendPauseNotification = false;
                    playThreadPaused();
                }

                // The thread clears its own references last, so playMain builds a new Thread next
                // time.
                mPlayThreadRunnable = null;
                mPlayThread = null;
            }
        }
    }

    private static class jniLock {
        static Object  mDecoderLock[] = {
          new Object(),
          new Object()
        };
    }

	/**
	 * valueOf(int) searches the constants one by one and returns null when no value matches.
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

    /**
     * AOA Midi receive thread
     */
    private class PMGAOAMidiRcvThread implements Runnable
    {
        /**
         * Reads the accessory input stream on this thread and hands each chunk to the listeners
         * directly, not through the handler.
         */
        @Override
        public void run() {

            byte[] recv_message = new byte[5*1024];
            int length = 0;

            mAccessoryMidiThreadRunning = true;

            try
            {
                // read loop
                while ((length >= 0) && mAccessoryMidiThreadRunning)
                {
                    // The loop ends at end of stream, when closeAccessory clears the running flag,
                    // or on an I/O error; a null stream is caught and logged.
                    length = mAccessoryMidiInputStream.read(recv_message);
                    if (length < 0) {
                        // end of stream
                        break;
                    }
                    
                    // Each chunk is copied into an array of exactly its length, so listeners get a
                    // separate array per call.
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

        public PMGPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg == null) {
                return;
            }

            // Every MsgID is dispatched here on the handler thread, so listener callbacks from the
            // play, analysis and shuffle threads arrive on one thread.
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
                    // The next track is loaded before the listeners hear of the completion.
                    PlayCompleteInfo info = (PlayCompleteInfo)msg.obj;

                    // load next music
                    ResultCode loadResult = loadNextMusic(false);

                    if ((isEnablePlayerInfo()) == true) {
                        // A load error is reported unless the play thread already ended with
                        // ERROR_NEXT_MUSIC for the same next ID.
                        if ((info.getPlayEndStatus() != PlayEndStatus.ERROR_NEXT_MUSIC)
                                || (info.mNextMusicID != mPlayerInfo[mPlayerIdNext].getMusicID())) {
                            if (loadResult != ResultCode.SUCCESS) {
                                onError(ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                            }
                        }
                    } else {
                        Logger2.e("LIBPMG", "Player is already closed.");
                        onError(ErrorStatus.ERROR_LOAD_MUSIC, mErrorMusicID);
                    }

                    onCompletePlayMusic(info.getPlayEndStatus(), 
                                        info.getPlayedTime(), 
                                        info.getPlayRangeTime(), 
                                        info.getCurMusicID(), 
                                        info.getNextMusicID());
                    break;
                }
                    
                case PMG_PLAYER_PLAY_IDLING:
                {
                    // Idling after a track change loads the chosen or the following track; true
                    // lets loadNextMusic use mChangedTrackNo.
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
                    onError((ErrorStatus)msg.obj, msg.arg1);
                    break;
                    
                case PMG_PLAYER_USBAUDIO_FATAL_ERROR:
                    Logger2.e("LIBPMG", "PMG_PLAYER_USBAUDIO_FATAL_ERROR");
                    onError(ErrorStatus.ERROR_USBAUDIO_FATAL, -1);
                    break;
                case PMG_PLAYER_PMG_ERROR:
                    // obj carries the native error code when one is given; listeners see only
                    // ERROR_UNEXPECTED.
                    if (msg.obj != null) {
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
