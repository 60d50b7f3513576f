package jp.selvedex.mle.pmg.player;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.pmg.player.data.FilterStatus;
import jp.selvedex.mle.pmg.player.data.FilterStatus.ApplauseEffectMode;
import jp.selvedex.mle.pmg.player.data.FilterStatus.BeatBlasterMode;
import jp.selvedex.mle.pmg.player.data.FilterStatus.FilterFunctionId;
import jp.selvedex.mle.pmg.player.data.FilterStatus.SoundFieldMode;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.EqualizerType;
import jp.selvedex.mle.pmg.player.data.MultiBandEqualizerStatus.PresetId;
import jp.selvedex.mle.pmg.player.data.PMGPlayerInformation;
import jp.selvedex.mle.pmg.player.data.PlayerStatus;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.MixStyle;
import jp.selvedex.mle.pmg.player.data.PlayerStatus.PlayStatus;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGPlayer {

	public enum ResultCode {
		/** success */
		SUCCESS,
		/** failed */
		FAILED,
		/** busy error */
		BUSY,
		/** being analyzed error */
		BEING_ANALYZED,
		/** not supported */
		NOT_SUPPORTED,
		/** not available in this mode */
		NOT_AVAILABLE_IN_THIS_MODE,
		/** failed to load music */
		FAILED_LOAD_MUSIC,
		/** timed out */
		TIME_OUT,
	}

	private enum PlayerType {
		MASTER,
		SLAVE,
	}

	private enum PlayerSwitchType {
		/** switch to mix play */
		MIX_PLAY(0),
		/** switch to track up play */
		TRACK_UP(1);

		private int mValue;

		private PlayerSwitchType(int i) {
			mValue = i;
		}

		public int getValue() {
			return mValue;
		}
	}

	private enum TrackChgMode {
		/** switch to next track */
		TRACK_UP,
		/** switch to previous track */
		TRACK_DOWN,
		/** switch to selected track */
		TRACK_SELECT,
	}

	public enum ExternalMode {
		EXTERNAL_MODE_OFF(0),

		EXTERNAL_MODE_USB_AUDIO_OUT(1),

		EXTERNAL_MODE_USB_AUDIO_INOUT(2),;

		private int mValue;

		private ExternalMode(int i) {
			mValue = i;
		}

		public int getValue() {
			return mValue;
		}
	}

	private static int mPlayerIdCurrent;
	private static boolean mSendPlayStatusNotifycation = true;
	private int mPlayerIdNext;
	private PlayerStatus mPlayerStatus;
	private PMGPlayerInformation[] mPlayerInfo;
	private int mSelectedTrackNo;
	private int mCurrentTrackNo;
	private int mDBID;
	private FilterStatus mFilterStatus;
	private MultiBandEqualizerStatus mMultiBandEqualizerStatus;
	private PMGJni mPMGJni;
	private int mExternalMode;
	private boolean mIsSingNowSupported;

	private OutputStream mAccessoryMidiOutputStream;

	private class MidiTxDataType {
		/**
		 * One queued MIDI block; the 6000-byte buffer sets the block size used by sendMidiMessage.
		 */
		public byte[] txData = new byte[6000];
		public int size = 0;
		public int delay_factor = 10;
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
		// A failed store of feature data does not stop the offset update below. The method still
		// runs it and reports FAILED at the end.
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

		// The offsets read just above are passed in as the starting values and are overwritten on
		// success. They are stored and read back only when this call succeeds, so a failure leaves
		// the stored offsets as they were.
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
		// A negative database ID means no music database is open, and -1 is returned as the music
		// ID.
		if (mDBID < 0) {
			Logger2.d("LIBPMG", "Music DB not opened");
			return musicID;
		}
		if (null == imageIDList) {
			imageIDList = new ArrayList<Integer>();
		}
		// Any list passed in is emptied, and it gets at most one image ID, added only when that ID
		// is positive. A list created here because null was passed is not visible to the caller.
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

		// An empty buffer skips the format check and still goes on to conversion and storage.
		if (0 != phrasesData.limit()) {
			if (!checkSAFormatV3(phrasesData)) {
				Logger2.e("LIBPMG", "SAData FormatError");
				return ResultCode.FAILED;
			}
		}

		ByteBuffer outputCompactFmt = convertSAFormat(phrasesData);
		ResultCode ret = ResultCode.SUCCESS;

		String inPath = mPMGJni.getMusicPath(mDBID, musicID);
		String param = getMimeType(inPath);

		int saDataOffset = mPMGJni.calcSADataOffset(phrasesData, inPath, param);
		Logger2.i("LIBPMG", "SAData SAOffset(msec)=" + saDataOffset);

		boolean isSuccess;

		// The value -1000000 returned by calcSADataOffset selects the full Tag3 buffer as given;
		// any other value stores the compact form. The offset is saved in both cases, even when
		// setSAData fails.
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
		// In and out points are held in channel samples. The request must fall inside them and is
		// then clamped to the mix point, so a seek never lands past where mixing begins.
		int startPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getInPoint());
		int endPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getOutPoint());
		if (msec < startPoint || msec > endPoint) {
			return ResultCode.FAILED;
		}
		int mixPoint = channelSampleToMsec(mPlayerInfo[mPlayerIdCurrent].getMixPoint());
		if (msec > mixPoint) msec = mixPoint;
		int channelSample = msecToChannelSample(msec);
		boolean isRestartRequired = false;
		// Playback is paused and confirmed paused before the decoder seek, and then restarted.
		// When no restart happens, the result stays SUCCESS whatever seekTo does.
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
		// Only the upper bound is checked; a negative track number passes this test.
		if (trackNo >= numberOfTracks) {
			return ResultCode.FAILED;
		}
		// The selection is recorded before the status switch, so it is kept even when the status
		// is EMPTY and the call fails.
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
					// Blocks from this path are queued with no delay, replacing the default factor
					// of 10.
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
			if (mAccessoryMidiOutputStream != null) {
				try {
					// The stream path writes the whole array and ignores size, while the USB path
					// sends only the first size bytes.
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
		if (0 == (mFilterStatus.getFilterFunctionEnable() & FilterFunctionId.BEAT_BLASTER.getValue())) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.setBeatBlasterMode(mode.getValue())) {
			mFilterStatus.setBeatBlasterMode(mode);
			// Beat blaster, sound field and vocal cancel are kept mutually exclusive. Turning any
			// one of them on clears the other two in the cached status only; nothing here tells
			// the engine to turn them off.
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
		// The filter set can only be rebuilt while the player is neither playing nor idling.
		if (true == isPlaying()  || true == isIdling()) {
			return ResultCode.FAILED;
		}
		if (true == this.mPMGJni.filterInit(filterFunctionIds)) {
			// Any effect whose function bit is absent from the new mask has its cached mode reset
			// to off.
			mFilterStatus.setFilterFunctionEnable(filterFunctionIds);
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
		// Converts decibels to a linear amplitude ratio. For example, 0 dB gives 1.0, -6 dB gives
		// about 0.50 and +20 dB gives 10.0.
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
		if (PlayStatus.MIX_PLAY == playStatus || PlayStatus.PLAYER_SWITCH == playStatus) {
			return ResultCode.FAILED;
		}
		// Asking for the current style returns SUCCESS without touching the engine.
		if (mixStyle.getValue() == mPlayerStatus.getMixStyle().getValue()) {
			return ret;
		}
		if (true == isTrackChanging()) {
			return ResultCode.BUSY;
		}
		if (mExternalMode == ExternalMode.EXTERNAL_MODE_USB_AUDIO_INOUT.getValue()) {
			return ResultCode.NOT_AVAILABLE_IN_THIS_MODE;
		}
		// Suppresses play-status notifications while playback is stopped and restarted for the
		// style change. The flag is static, so it is shared by every player. It is restored on
		// some failure returns but not on others, and it stays false after a successful restart.
		if (PlayStatus.PLAY_START == playStatus || PlayStatus.PLAY == playStatus) {
			isRestartRequired = true;
			mSendPlayStatusNotifycation = false;
		}
		if (false == waitPlayEnd()) {
			mSendPlayStatusNotifycation = true;
			return ResultCode.FAILED;
		}
		boolean retval = this.mPMGJni.setMixStyle(mixStyle.getValue());
		if (false == retval) {
			Logger2.e("LIBPMG", "setMixStyle failed");
			return ResultCode.FAILED;
		}
		// Checked again after each step that may block, because the player can be closed while
		// this method waits.
		if (false == isEnablePlayerInfo()) {
			Logger2.e("LIBPMG", "Player is already closed.");
			return ResultCode.FAILED;
		}
		// The ahead point of the next player is realigned to a decoder seek position under the new
		// style before the play ranges are saved again.
		mPlayerInfo[mPlayerIdNext].setAheadPoint(decoderSeekProxy(mPlayerIdNext, mPlayerInfo[mPlayerIdNext].getAheadPoint()));
		mPlayerStatus.setMixStyle(mixStyle);
		savePlayRange(PlayerType.MASTER, PlayerSwitchType.MIX_PLAY, true);
		savePlayRange(PlayerType.SLAVE, PlayerSwitchType.MIX_PLAY, true);
		if (false == isEnablePlayerInfo()) {
			Logger2.e("LIBPMG", "Player is already closed.");
			return ResultCode.FAILED;
		}
		this.mPMGJni.seekTo(decoderSeekProxy(mPlayerIdCurrent, mPlayerInfo[mPlayerIdCurrent].getInPoint()));
		// The next player's track is reloaded so that it is prepared with the ranges of the new
		// style.
		if (true == isMusicDataLoaded(mPlayerIdNext)) {
			loadMusicData(PlayerType.SLAVE, mPlayerInfo[mPlayerIdNext].getTrackNo());
		}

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
		int bandNum = mMultiBandEqualizerStatus.getBandGainInfoSize(equalizerType);
		if (0 == bandNum) {
			return ret;
		}
		float[] eqBandGain = new float[bandNum];
		if (presetEQ != PresetId.CUSTOM) {
			// The engine reports success with the value 100, not true or zero.
			if (100 != this.mPMGJni.getBandEq(equalizerType.getValue(), presetEQ.getValue(), eqBandGain)) {
				return ret;
			}
		} else {
			this.mMultiBandEqualizerStatus.getCustomData(equalizerType, eqBandGain);
		}
		// The engine is always driven through a 31-band curve. Bands with no source stay at 0, so
		// a 5-band selection, which is not converted here, sends a flat curve.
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
			// Copies bandNum values; this assumes the 31-band gain table holds no more than 31
			// entries.
			for(int idx = 0; idx < bandNum; idx++) {
				eql31[idx] = eqBandGain[idx];
			}
			break;
		default:
			break;
		}
		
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
		switch (eqType) {
		case TYPE_5_BAND:
			// Arrays longer than the band count are accepted; only too-short arrays are rejected.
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
		// TYPE_NONE passes the length switch through default and is rejected here.
		if (EqualizerType.TYPE_NONE == eqType) {
			ret = ResultCode.FAILED;
		} else {
			mMultiBandEqualizerStatus.setCustomData(eqType, customData);
		}
		return ret;
	}

	public ResultCode setOutputLevel(float level) {
		ResultCode ret = ResultCode.SUCCESS;
		// There is no null check on mPMGJni here, unlike the register methods.
		boolean result = mPMGJni.setOutputLevel(level);
		if (false == result) {
			ret = ResultCode.FAILED;
		}
		return ret;
	}


}
