package jp.selvedex.mle.pmg.player;
import android.os.Message;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.SingNowStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentStatus;
import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {
	private static int mPlayerIdCurrent;
	private int mPlayerIdNext;
	
	private PMGJni mPMGJni;
	private PMGPlayer mPMGPlayer;
	
	private int mFeatureDataSize;
	private int mSamplingRate;
	private int mChannels;
	private int mDBID;
	
	private int mExternalMode;
	private int mMidiUse;
	
	private PMGPlayerInformation mPlayerInfo[];
	
	private PlayerStatus mPlayerStatus;
	private SingNowStatus mSingNowStatus;
	private TimeAlignmentStatus mTimeAlignmentStatus;
	private MultiBandEqualizerStatus mMultiBandEqualizerStatus;
	private PMGPlayerHandler mHandler;
	
	private boolean mIsSingNowSupported;

	private class AnalyzeCompleteInfo {
		private boolean mAnalyzeResult;
		private ByteBuffer mAnalyzeData;
		private int mMusicID;
		
		public AnalyzeCompleteInfo(int musicId, ByteBuffer analyzeData, boolean analyzeResult) {
			this.mMusicID = musicId;
			this.mAnalyzeResult = analyzeResult;
			this.mAnalyzeData = analyzeData;
		}
		public int getMusicID() {
			return mMusicID;
		}

		public ByteBuffer getAnalyzeData() {
			return (mAnalyzeData);
		}
		
		public boolean getAnalyzeResult() {
			return (mAnalyzeResult);
		}
	}
	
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
	
	private class SmartShuffleThread extends Thread {
		private int mBaseID;
		private ArrayList<Integer> mMusicList;
		private int mBaseIdx = 0;
		private boolean mIsDmcaMode;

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
		
		/**
		 * Entries of both lists are positions in mMusicList, not music IDs; they are mapped back
		 * to IDs here. Shuffled analyzed tracks come first, then the unanalyzed ones, kept in
		 * their original order.
		 */
		private ArrayList<Integer> createShuffledList(ArrayList<Integer> smartShuffleList, ArrayList<Integer> nonSmartShuffleList) {
			ArrayList<Integer> shuffledMusicList = null;
			
			shuffledMusicList = new ArrayList<Integer>();
			for (int smartShuffleOrder : smartShuffleList) {
				// 編集後のIDをシャッフル後のListに変換
				shuffledMusicList.add(mMusicList.get(smartShuffleOrder));
			}
			for (int nonSmartShuffleOrder : nonSmartShuffleList) {
				shuffledMusicList.add(mMusicList.get(nonSmartShuffleOrder));
			}

			return shuffledMusicList;
		}
		
		/**
		 * Splits positions in mMusicList into tracks with feature data (smart shuffle candidates)
		 * and tracks without it. When the base ID is found, its position is added first and
		 * remembered in mBaseIdx; the scan below skips that ID so it is not added twice.
		 */
		private void createSmartShuffleList(ArrayList<Integer> smartShuffleList, ArrayList<Integer> nonSmartShuffleList) {
			boolean hasData = false;
			int baseIdx = -1;
			int musicId = -1;
			
			// IDが一致するBaseID位置を認識（スマートシャッフルの対象から除く）
			if (mBaseID != -1) {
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
	        	if (mIsDmcaMode) {
	        		featureDataExistence[0] = 1;
	        		hasData = true;
	        	} else {
	        		hasData = mPMGJni.getHasMusicFeatureData(mDBID, musicId, featureDataExistence);
	        	}
	    		// Needs both a successful lookup and a non-zero existence flag. In DMCA mode every
	    		// track counts as analyzed without asking the native layer.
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
	
		/**
		 * The result is posted to the handler and handled on its thread. If no handler exists, the
		 * result is dropped and no completion is reported.
		 */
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
			
			// The count includes the base track. For example, a base track plus one other analyzed
			// track gives 2 and is shuffled, while only the base track gives 1 and the list is
			// returned as is.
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
		        
				// trackPos holds positions in mMusicList, so the native result can be mapped back
				// with createShuffledList.
				for (int i = 0; i < size; i++) {
					trackPos[i] = smartShuffleList.get(i);
					musicId = mMusicList.get(smartShuffleList.get(i));

					// These defaults stay in place when the native lookup gives nothing. In DMCA
					// mode a missing entry does not stop the shuffle, so these values reach the
					// native shuffle.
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
					
				if (mIsDmcaMode) {
					mAlbumListSS = new String[size];
					mArtistListSS = new String[size];
					for (int i = 0; i < size; i++) {
						// songId is a position, so the album and artist lists must run parallel to
						// mMusicList and be at least as long.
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
					
				
				// Only the first newSize[0] entries of newTrackPosShort are filled by the native
				// call, and they are positions. Anything the native call leaves out is dropped
				// from the smart part of the result.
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
				int i=-1 ;
				// On failure the caller still gets a usable list in the original
				// analyzed/unanalyzed order.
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
		 * Must be called before the thread starts; run() reads these lists only in DMCA mode.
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

	public enum ResultCode {
		SUCCESS,
		FAILED,
		BUSY,
		BEING_ANALYZED,
		NOT_SUPPORTED,
		NOT_AVAILABLE_IN_THIS_MODE,
		FAILED_LOAD_MUSIC,
		TIME_OUT;
	}
	
	public enum ExternalMode {
		EXTERNAL_MODE_OFF(0),
		EXTERNAL_MODE_USB_AUDIO_OUT(1),
		EXTERNAL_MODE_USB_AUDIO_INOUT(2);

		private int mValue;
		
		private ExternalMode(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Only valid from the EMPTY state. A null or empty path or a zero oempreset fails before any
	 * native resource is touched.
	 */
	public ResultCode open(int samplingRate, int channels, String libraryPath, int oempreset, 
			String jniPath, int externalMode, boolean isConvertNecessary) {
		ResultCode result = ResultCode.SUCCESS;
		boolean res = true;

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
			mPMGJni = PMGJni.getInstance();
			if (mPMGJni == null) {
				return (ResultCode.FAILED);
			}
		}

		mIsSingNowSupported = mPMGJni.isSingNowSupported();

		Logger2.d("LIBPMG", "SingNow Supported = " + mIsSingNowSupported);
		
		mPMGJni.setLibraryDirectory(jniPath);
		
		Logger2.d("LIBPMG", "externalMode = " + externalMode);
		
		// The later steps run in order, and each one runs only if all earlier ones succeeded.
		res = mPMGJni.audioOpen(samplingRate, channels, externalMode);
		if (res == true) {
			if (mPlayerInfo[mPlayerIdCurrent] == null) {
				mPlayerInfo[mPlayerIdCurrent] = new PMGPlayerInformation();
			}
			if (mPlayerInfo[mPlayerIdNext] == null) {
				mPlayerInfo[mPlayerIdNext] = new PMGPlayerInformation();
			}	
			
			mPMGJni.setPlayerErrorCB(mPMGPlayer, "jp/selvedex/mle/pmg/jni/PMGJni", "getInstance", "playerErrorCallBack");
			
			mSamplingRate = samplingRate;
			mChannels = channels;
			mFeatureDataSize = mPMGJni.getMusicFeatureDataSize();
			// Any return value other than 700 is treated as failure.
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
		// Any external USB mode turns MIDI use on. Switching back to off does not reset it here.
		if (mExternalMode != ExternalMode.EXTERNAL_MODE_OFF.getValue()) {
			mMidiUse = 1;
		}
		
		Logger2.i("LIBPMG", "PMGplayer open mExternalMode =" + mExternalMode);
		
		return (result);
	}
	
	/**
	 * With a preset, the gains come from the native preset and gainInfo is added on top as
	 * per-band offsets, clamped to [minGainValue, maxGainValue]. For example, a preset of 2.0 plus
	 * an offset of 5.0 with a max of 6.0 gives 6.0. A custom preset starts from the stored custom
	 * data.
	 */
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
			// Any result other than 100 is treated as failure, here and for setBandEq.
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
		
		// The native EQ is always driven as 31 bands. 13-band gains are converted, 31-band gains
		// are copied, and any other type leaves all 31 bands at 0.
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
		
		// Any previous session is closed before reopening, so repeated calls do not stack
		// sessions.
		mPMGJni.saClose();
		res = mPMGJni.saOpenDirect(databasePath, smdbfile, macadd, preferences, asset, asset_md5);
		// The TTS version and guide balance are set even when opening fails; only the return code
		// reports the failure.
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

		// A null preset lookup is reported as failure without calling the native layer.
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
			
			// The stored alignment is updated only after the native call succeeds, so the status
			// keeps matching what the engine uses.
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
		
		int gainInfoSize = gainInfo.size();
		
		if (gainInfoSize == 0) {
			return (ResultCode.FAILED);
		}

		// gainInfo must hold at least as many entries as the type has bands. TYPE_NONE returns
		// success without changing the engine or the stored status.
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
			// The type and gains are stored only after the native call succeeds. The list is
			// stored as passed in, including extra entries.
			mMultiBandEqualizerStatus.setEqualizerType(eqType);
			mMultiBandEqualizerStatus.setBandGainInfo(gainInfo);
		}
		return (result);
	}
}
