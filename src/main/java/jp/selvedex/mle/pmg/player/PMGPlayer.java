package jp.selvedex.mle.pmg.player;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayRange;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {
	private static final String LOG_TAG						= "LIBPMG";
	private static final int DECODE_SAMPLES 				= 64;

	static final int ANALYZE_DATA_MAX_SIZE					= 38005;
	static final int AOA_MIDI_MAX_BUF_SIZE					= 5120;
	static final int TRACK_CHANGE_SEEK_THRESH				= 500;			// 再生位置をトラック先頭(remix点)に戻すかどうかを判定するための閾値。
	static final int NEXT_MUSIC_CHANGE_THRESH				= 1000;			// 次のトラックへ移行するかどうかを判定するための閾値。

	public static final int INVALID_MUSIC_ID	            = -1;
	public static final int NO_BASE_MUSIC					= INVALID_MUSIC_ID;
	public static final int INVALID_TRACK_NO	            = -1;
	private static final int SingNowOffsetErrTime          = -1000000;
	public static final int	 PMG_CONVER_BAND_NO_ERR			= 600;
	/* プレイリスト機能 エラーコード */
	public static final int	 PMG_PLAYLIST_NO_ERR			= 700;
	/* SingNow機能 エラーコード */
	public static final int	 PMG_SINGNOW_NO_ERR				= 600;
	public static final int	 PMG_SINGNOW_SADATA_NOT_EXIST_ERR= 632;
	public static final int	 PMG_SSF_NO_ERR					= 400;
	/* プレイヤー機能 エラーコード */
	public static final int	 PMG_PLY_NO_ERR					= 100;
	public static final int PMG_PLY_TIME_OUT                = 103;
	/* サウンドフィールド機能 */
	public static final int PMG_SFC_CUSTOM_FRONT_COEF_BYTESIZE  = 180;
	public static final int PMG_SFC_CUSTOM_FRONT_DELAY_BYTESIZE = 100;
	public static final int PMG_SFC_CUSTOM_REAR_COEF_BYTESIZE   = 52;
	public static final int PMG_SFC_CUSTOM_REAR_DELAY_BYTESIZE  = 56;
	/**
	 * プレイヤー呼び出し種別
	 */
	private enum PlayerType{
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
	private boolean mSendPauseNotification 				= false;
	/** 楽曲の時間情報 */
	private int mSamplingRate							= 44100;
	private int mChannels								= 2;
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
	private int mExternalMode							= 0;
	private int mMidiUse								= 1;
	private boolean mMidiStart							= false;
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

	private boolean mAccessoryMidiThreadRunning				= false;

	private OutputStream mAccessoryMidiOutputStream;
	private InputStream mAccessoryMidiInputStream;

	// MIDI送信キュー
	private final int MAX_MIDI_MSG_SIZE        = 6000;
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
	private static class midiLock{
		static Object mMidiTxQueLock = new Object();
	}
	private Queue<MidiTxDataType> mMidiTxQue = new ArrayDeque<MidiTxDataType>();
	private boolean mMidiSending = false;

	private Thread mMidiTxThread = null;
	private PMGPlayerHandler mHandler = null;
	private HandlerThread mHandlerThread = null;
	private Intent mPlayerServiceIntent = null;
	private Context mContext = null;
	private Notification mNotification = null;
	private int mNotificationId = 0;

	/** 前回通知した再生時間情報 */
	private int mPrevDurationID = -1;
	private int mPrevDurationSec = 0;

	/**
	 * 楽曲解析完了情報
	 */
	private class AnalyzeCompleteInfo {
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
			android.os.Process.setThreadPriority(0);
			// The loop runs only while mMidiStart is set; an interrupt is logged and does not end
			// the thread, so stopping it requires clearing the flag.
			while (mMidiStart) {
				try {
					int midiMessageSize = mPMGJni.getMidiMessageSize();
					// A size of -1 means no message is waiting, and the thread just sleeps until
					// the next poll.
					if (midiMessageSize != -1) {
						byte[] message = new byte[midiMessageSize];
						if (mPMGJni.getMidiMessage(message, midiMessageSize)) {
							onReceiveMidiMessage(message, midiMessageSize);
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
	 * コンストラクタ。
	 */
	public PMGPlayer() {

		mPMGPlayer = this;
	}

	private void addMidiTxQue(MidiTxDataType txData)
	{
		synchronized (midiLock.mMidiTxQueLock) {
			mMidiTxQue.add(txData);
		}
	}

	/**
	 * Returns null instead of throwing when direct memory runs out, so callers must check for
	 * null.
	 */
	private ByteBuffer allocateByteBuffer(int size)
	{
		ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
		}
		return buffer;
	}

	private void analyzeThreadAnalyzeCancel(int musicID)
	{
		// Copies mHandler to a local so that a concurrent teardown setting the field to null
		// between the check and the send cannot cause a failure; the same pattern is used in the
		// two methods below.
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_ANALYZE_CANCEL.getValue(), musicID, 0));
		}
	}

	private void analyzeThreadAnalyzeComplete(int musicID, ByteBuffer analyzeData, boolean analyzeResult)
	{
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
			handler.sendMessage(Message.obtain(handler, MsgID.PMG_PLAYER_ANALYZE_COMP_ALL.getValue(), null));
		}
	}

	private int channelSampleToMsec(int channelSamples)
	{
		// Converts interleaved samples to milliseconds. At 44100 Hz stereo, 88200 samples give
		// 88200 * 1000 / 44100 / 2 = 1000 ms. Fractions are truncated toward zero.
		return (int) (channelSamples * 1000.0 / mSamplingRate / mChannels);
	}

	/**
	 * 解析データがV3形式(ヘッダサイズ + 可変長ブロック群)として整合しているかを判定する。
	 */
	private boolean checkSAFormatV3(ByteBuffer buffer)
	{
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The first little-endian int must equal the total length minus its own 4 bytes, or the
		// data is rejected.
		if (buffer.getInt(0) != buffer.limit() - 4) {
			return false;
		}
		// A 16-bit block count sits at byte 2836 and the variable-length blocks start right after
		// it at 2838; each block is a 4-byte size followed by that many bytes.
		short blockCount = buffer.getShort(2836);
		int offset = 2838;
		for (int index = 0; index < blockCount; index++) {
			// Reads the block's size field, then advances past its payload; the 4-byte field
			// itself is skipped below.
			offset += buffer.getInt(offset);
			// Checks before the next read so a block size that runs past the end fails here
			// instead of in getInt.
			if (buffer.limit() < offset) {
				return false;
			}
			offset += 4;
		}
		// The blocks must end exactly at the limit; trailing bytes make the format invalid, as do
		// too few blocks.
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
		ByteBuffer converted = ByteBuffer.allocateDirect(buffer.capacity());
		if (converted == null) {
			return null;
		}
		converted.order(ByteOrder.LITTLE_ENDIAN);
		// The payload is the declared length without the A/D part (780 bytes) and the T part (2052
		// bytes). For example, a declared length of 3000 leaves 3000 - 780 - 2052 = 168 bytes.
		int size = buffer.getInt(0) - AmplitudeOffsetDataSize - TimingOffsetDataSize;
		// A declared length no greater than 2832 leaves nothing to copy.
		if (size <= 0) {
			return null;
		}
		converted.putInt(size);
		// Copies from offset 2836 of the source, so the source must be array-backed and hold at
		// least 2836 + size bytes.
		converted.put(buffer.array(), buffer.arrayOffset() + 2836, size);
		// The limit counts the 4-byte size prefix plus the payload, and position is reset so
		// readers start at the prefix.
		size += 4;
		((Buffer) converted).limit(size);
		((Buffer) converted).position(0);
		return converted;
	}

	private ResultCode createMusicDB(String dbPath, int dbMode)
	{
		ResultCode code = ResultCode.FAILED;
		int[] dbId = {0};
		if (true == PMGJni.getInstance().createMusicDB(dbPath, dbMode, dbId)) {
			mDBID = dbId[0];
			code = ResultCode.SUCCESS;
		}
		return code;
	}

	private boolean decoderCloseProxy(int decoder)
	{
		return mPMGJni.decoderCloseJava(decoder);
	}

	private int decoderOpenProxy(int decoder, String filePath, String mimeType)
	{
		return mPMGJni.decoderOpenJava(decoder, filePath, mimeType);
	}

	private int decoderReadProxy(int decoder, int size, ByteBuffer buffer, Boolean endOfStream)
	{
		return mPMGJni.decoderReadJava(decoder, size, buffer, endOfStream);
	}

	private int decoderSeekProxy(int decoder, int position)
	{
		return mPMGJni.decoderSeekJava(decoder, position);
	}

	/**
	 * Clears the flag before interrupting so the analysis thread sees it has stopped whether it
	 * wakes from the interrupt or checks the flag.
	 */
	private void endMusicAnalyze()
	{
		mIsAnalyzing = false;
		Thread analyzeThread = mAnalyzeThread;
		if (analyzeThread != null) {
			analyzeThread.interrupt();
		}
		mAnalyzeThreadRunnable = null;
		mAnalyzeThread = null;
	}

	private void exportFile(String filePath, ByteBuffer buffer)
	{
		File file = new File(filePath);
		try {
			FileOutputStream stream = new FileOutputStream(file);
			// Writes from the backing array, so the buffer must be array-backed. Bytes from zero
			// up to the limit are written, whatever the position.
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
			// Returns null when the queue is empty; access goes through a static lock shared by
			// every instance.
			return !mMidiTxQue.isEmpty() ? mMidiTxQue.poll() : null;
		}
	}

	private static String getMimeType(String filePath)
	{
		if (filePath == null)
		{
			return null;
		}

		String id = MimeTypeMap.getFileExtensionFromUrl(filePath);

		// getFileExtensionFromUrl can return an empty string for names holding characters it does
		// not accept, so the file name is parsed directly.
		if (id == null || id.equals(""))
		{
			File file = new File(filePath);
			String fileName = file.getName();
			int index = fileName.lastIndexOf('.');
			String extension = null;
			if (index >= 0) {
				extension = fileName.substring(index + 1);
			}
			if (extension == null)
			{
				Logger2.e(LOG_TAG,"load music faild. unsupported music file.");
				return null;
			}

			id = extension.toLowerCase(Locale.ENGLISH);
		}

		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(id);
		if (mimeType == null || mimeType.equals(""))
		{
			Logger2.e(LOG_TAG,"load music faild. unsupported music file.");
			return mimeType;
		}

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

		if (id.equals("m4a") && mimeType.equals("audio/mpeg"))
			mimeType = "audio/mp4";

		return mimeType;
	}

	/**
	 * Returns null unless the player is ready and music is loaded into that slot; the points are
	 * converted from samples to milliseconds.
	 */
	private PlayRange getMusicPlayRange(int playerId)
	{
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

	/**
	 * With wrapAround set, the playlist always wraps to track 0 whatever the repeat mode. Without
	 * it, NONE returns INVALID_TRACK_NO past the last track, ALL_MUSIC_REPEAT wraps to 0, and
	 * ONE_MUSIC_REPEAT keeps the same track.
	 */
	private int getNextTrackNo(int trackNo, PlayerStatus.RepeatMode mode, boolean wrapAround)
	{
		if (trackNo == INVALID_TRACK_NO) {
			return INVALID_TRACK_NO;
		}
		int playlistSize = mPMGJni.getPlaylistSize();
		int firstTrackNo = 0;
		if (true == wrapAround) {
			int nextTrackNo = trackNo + 1;
			return nextTrackNo < playlistSize ? nextTrackNo : firstTrackNo;
		}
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

	/**
	 * Returns -1 when the player is not ready. With waitSwitch set, it blocks until any player
	 * switch has finished, so the caller does not read a MASTER/SLAVE index that is about to swap.
	 */
	private int getPlayerId(PlayerType type, boolean waitSwitch)
	{
		if (!isPlayerReady()) {
			return -1;
		}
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

	/**
	 * Mirror of getNextTrackNo, except that NONE and ALL_MUSIC_REPEAT both go from the first track
	 * back to the last. An empty playlist gives -1, which is the same as INVALID_TRACK_NO.
	 */
	private int getPrevTrackNo(int trackNo, PlayerStatus.RepeatMode mode, boolean wrapAround)
	{
		if (trackNo == INVALID_TRACK_NO) {
			return INVALID_TRACK_NO;
		}
		int playlistSize = mPMGJni.getPlaylistSize();
		if (true == wrapAround) {
			int prevTrackNo = trackNo - 1;
			return prevTrackNo < 0 ? playlistSize - 1 : prevTrackNo;
		}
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

	/**
	 * Each setting is applied in order and stops at the first failure, so later filters keep their
	 * previous native state.
	 */
	private ResultCode initFilterFunction()
	{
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
		mHandlerThread = new HandlerThread("PMGLIB_HANDLER_THREAD", 0);
		mHandlerThread.start();
		mHandler = new PMGPlayerHandler(mHandlerThread.getLooper());
		return ResultCode.SUCCESS;
	}

	/**
	 * Resets every band of the current equalizer type to 0.0 gain. Only PMG_PLY_NO_ERR counts as
	 * success.
	 */
	private ResultCode initMultiBandEqualizer()
	{
		ResultCode code = ResultCode.SUCCESS;
		MultiBandEqualizerStatus.EqualizerType equalizerType = mMultiBandEqualizerStatus.getEqualizerType();
		int bandGainInfoSize = mMultiBandEqualizerStatus.getBandGainInfoSize(equalizerType);
		float[] bandGains = new float[bandGainInfoSize];
		for (int i = 0; i < bandGainInfoSize; i++) {
			bandGains[i] = 0.0F;
		}
		return mPMGJni.setBandEq(equalizerType.getValue(), bandGains, 0, 0.0F) != PMG_PLY_NO_ERR ? ResultCode.FAILED : code;
	}
}
