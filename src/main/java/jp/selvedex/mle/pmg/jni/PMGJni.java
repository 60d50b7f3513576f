/*
 * Declares the native entry points of the library loaded in the static block and shares them
 * through one lazily created instance. Alongside them sit Java methods that keep up to two
 * DecoderMain objects in a static array indexed by channel, and two analysis methods that run a
 * PMGMusicAnalyzer one at a time. The running analyzer is kept in a volatile field so that another
 * thread can cancel it. Error callbacks are forwarded to a PMGPlayer that the two registration
 * methods store in a static field.
 */
package jp.selvedex.mle.pmg.jni;

import java.nio.ByteBuffer;

import jp.selvedex.mle.pmg.musicAnalyzer.PMGMusicAnalyzer;
import jp.selvedex.mle.pmg.player.PMGPlayer;
import jp.selvedex.mle.pmg.player.decoder.DecoderMain;
import jp.selvedex.mle.soundtune.sys.Logger2;

public class PMGJni {
    /**
     * Created lazily by getInstance; the private constructor makes that method the only way to get
     * an instance from outside the class.
     */
    private static PMGJni    sSingleton          = null;
    /**
     * Static, so the player stored by either error-callback setter serves both callbacks, and the
     * later registration replaces the earlier one.
     */
    private static PMGPlayer sPMGPlayer;
    /**
     * Two slots, one decoder each for channels 0 and 1; a slot stays filled from decoderOpenJava
     * until decoderCloseJava clears it.
     */
    private static DecoderMain mCodec[]          = {null, null};
    /**
     * Volatile because cancelGetLocalAnalyzeDataJava reads it from another thread; it is non-null
     * only while one of the two analysis methods is running.
     */
    private static volatile PMGMusicAnalyzer mMusicAnalyzer = null;

    private PMGJni() { }

    static {
        try {
            // On Android this resolves to libPMGJni.so. A failure is only printed, so the class
            // still loads, and each native method then throws UnsatisfiedLinkError when called.
            System.loadLibrary("PMGJni");
            System.out.println("load libPMGJni success.");
        }
        catch (UnsatisfiedLinkError ex) {
            System.out.println("load libPMGJni failed.");
            System.out.println(ex.toString());
        }
    }

    public static synchronized PMGJni getInstance() {
        // Synchronized so that two threads calling at once cannot each see null and build separate
        // instances.
        if (sSingleton == null) {
            sSingleton = new PMGJni();
        }
        return sSingleton;
    }

    private static void setPMGPlayer(PMGPlayer pmgPlayer) {
        // Private; callers set the player through setPlayerErrorCB or setUsbAudioErrorCB, which
        // also make the matching native registration.
        sPMGPlayer = pmgPlayer;
    }

    public void setThreadPriority(int tid, int priority) {
        // android.os.Process.setThreadPriority can throw, for example for an unknown thread ID or
        // a missing permission; every exception is swallowed, so a failed change passes silently.
        try {
            android.os.Process.setThreadPriority(tid, priority);
        }
        catch (Exception e) {
        }
    }

    /**
     * The native methods below have their bodies in the loaded library. Arrays and buffers passed
     * to them reach native code by reference, so the library can fill the caller's storage as well
     * as read it.
     */
    public native String getTTSVersion();

    public native String getLibVersion();

    public native boolean setLibraryDirectory(String directory);

    public native boolean formatAnalyze(ByteBuffer inData, ByteBuffer outData);

    public native boolean setDataSource(int id, int bufferAudioMs, float masterGain, int bufferNum, int bufferSize, ByteBuffer buffer);

    public native boolean getOffsetSamples(
    ByteBuffer inData, ByteBuffer inData2, double sampleRate, int[] length, int[] sampleCount, float[] outData);

    public native boolean getOffsetLevel(ByteBuffer inData, double[] outData);

    public native boolean getOffsetSamplePoint(ByteBuffer inData, int outData[]);

    public native boolean setGainCoef(float fLoudness);

    public native boolean calcFFT(String filepath, int pos, int sampleRate, int scale, float[] inner, float[] left, float[] right, int[] errorCode);

    public native boolean calcFFTfromPCMData(byte[] rawdata, int size, int sampleRate, int channels, int bitPerSamples,
    int pos, int scale, float[] inner, float[] left, float[] right, int[] errorCode);

    public native boolean calcFFTfromPCMFile(String filepath, int pos, int readpos, int sampleRate, int channels, int
    bitPerSamples, int scale, float[] inner, float[] left, float[] right, int[] errorCode);

    public native boolean pcmFileToWavFile(String pcmFilepath, String wavFilepath, int sampleRate, int channels, int bitPerSamples, int pos);

    public native boolean pcmDataToWavFile(byte[] rawdata, String wavFilepath, int sampleRate, int channels, int bitPerSamples, int pos);

    public native void initializeDataSource();

    public native boolean audioOpen(int sampleRate, int channels, int bytePerSamples);

    public native boolean audioPlay();

    public native boolean audioPause();

    public native boolean audioStop();

    public native boolean audioClose();

    public native void audioBufferClean();

    public native int audioOutBufferClean();

    public native boolean isBufferAvailable(int id);

    public native boolean setBuffer(int id, ByteBuffer pcmBuffer, int size);

    public native boolean seekTo(int position);

    public native boolean setTempoScale(int id, float scale);

    public native boolean getPlayRange(int id, int[] range, int size);

    public native int getPlayerId();

    public native boolean filterInit(int id);

    public native void setEffect(int effectValue);

    public native int emphasiseOn();

    public native int emphasiseOff();

    public native int setSAVolume(float leftvolume, float rightvolume);

    public native int loadSADataBin(String filepath, int totalLength, int tag, int numData);

    public native int loadSADataBinDirect(ByteBuffer buffer, int totalLength, int tag, int numData);

    public native int clearSAData(int id);

    public native int calcSADataOffset(ByteBuffer inData, String filepath, String filepath2);

    public native int saOpen(String filepath);

    public native int saOpenDirect(String filepath, String filepath2, String filepath3, ByteBuffer buffer, ByteBuffer buffer2, ByteBuffer buffer3);

    public native int saChangeGuideVoice(String filepath, String filepath2, String filepath3, ByteBuffer buffer, ByteBuffer buffer2, ByteBuffer buffer3);

    public native int saClose();

    public native int singNowUse();

    public native int singNowCancel();

    public native int setGuideBalance(float guideBalanceValue);

    public native boolean isSingNowSupported();

    public native int setGuideMode(int guideType, int offsetDb);

    public native float getGuideBalance();
    
    public native int setUsbDevice(int id, int channelCount, int samplingRate, String deviceList, byte[] endpointList,
    int endpoint_list_size);

    public native boolean startUsb();

    public native boolean stopUsb();

    public native boolean setOutputLevel(float fLoudness);

    public native boolean getOutputLevelRange(float[] levelRange);

    public native int setBandEq(int id, float[] levels, int sampling_rate, float loudness);

    public native int getBandEq(int id, int sampling_rate, float[] levels);

    public native int convertEQ13x31(float[] inLevels, float[] outLevels);

    public native int convertEQ31x13(float[] inLevels, float[] outLevels);

    public native boolean startMidi();

    public native boolean stopMidi();

    public native boolean sendMidiMessage(byte[] buffer, int message_size);

    public native boolean getMidiMessage(byte[] buffer, int message_size);

    public native int getMidiMessageSize();

    public native int getSamples(int channelNo);

    public native int getPosition(int id);

    public native boolean setPlayBPM(float bpm, float user_bpm);

    public native boolean setSoundFieldMode(int mode);

    public native boolean setSoundFieldCustomData(byte[] mode_f16, byte[] mode_f17, byte[] mode_f32, byte[] mode_f33);

    public native boolean setVocalCancel(boolean isVocalCancel);

    public native boolean setApplauseEffectFileFolderPath(String folderPath);

    public native boolean setApplauseEffectMode(int mode);

    public native boolean setApplauseEffectVolume(float volume);

    public native boolean startPostSpectrumAnalyzer(int accumtime, int hold, boolean specMode);

    public native boolean getPostSpeAnaData(float[] levelData, int[] peakLevelData);

    public native boolean stopPostSpectrumAnalyzer();

    public native boolean getLocalAnalyzeDataDirect(ByteBuffer inData, ByteBuffer outData);

    public native int getFactoryTaEqCancelData(ByteBuffer inData, float[] outData, float[] outData2, float[] outData3);

    public native boolean openUsbRecorder(ByteBuffer inData, int vocalCancelMode, int voiceChangerMode, int echoMode, int harmonyMode,
    int usbOutput, int usbPlay, String deviceList, byte[] endpointList, int endpointListSize);

    public native boolean closeUsbRecorder();

    public native boolean startUsbRecorder();

    public native boolean stopUsbRecorder();

    public native boolean sendMidiMessageRecorder(byte[] buffer, int message_size);

    public native boolean getMidiMessageRecorder(byte[] buffer, int message_size);

    public native int getMidiMessageSizeRecorder();

    public native boolean setSoundLevel(int trackNo, int channelNo, float level);

    public native boolean getSoundLevel(int id, int type, float[] levels);

    public native boolean setOutputLevelRecorder(float fLoudness);

    public native boolean setTrackStream(int trackNo, ByteBuffer buffer);

    public native boolean setTrackDigestStreamLocalAnalyze(ByteBuffer beatDataBuffer);

    public native boolean endTrackStream(int[] control_message);

    public native boolean getLocalAnalyzeData(String midiFilepath, String wavFilepath, int trackNo, ByteBuffer keyData,
    ByteBuffer beatData);

    public native boolean cancelGetLocalAnalyzeData();

    public native boolean getMusicFeatureOffsetData(String midiFilepath, String wavFilepath, ByteBuffer dataBuffer, float[] errBpm, int[] offset, int[] mode);

    public native boolean setTimeAlignment(int time_alignment, int len_coarse, int seek_coarse, int len_fine, int cor_fine, int pos, int
    len_real, int seek_real, int flag);

    public native boolean processing();

    public native boolean getPresetTimeAlignment(int preset_no, int bgm_no, int[] time_alignment);

    public native boolean generatePinkNoise(byte[] pinkNoiseData, int buffer2secbytes, float fLoudness);

    public native int setPlayerErrorCallBack(String tmpDir, String tmpName, String outputExtension);

    public native int setUsbAudioFatalErrorCallBack(String tmpDir, String tmpName, String outputExtension);

    public native boolean setStartAnalyze(long pos);

    public native boolean smartShuffle(long[] mixedList, float[] listBPM, short[] listMax, short[] listEnd, short[] listTail, char[] listGenre, long topId, long[] index, short[] track);

    public native boolean smartShuffleDmca(long[] mixedList, float[] listBPM, short[] listMax, short[] listEnd, short[] listTail, char[] listGenre,
    String[] strList, String[] strList2, String[] strList3, String[] strList4, int[] intList, int listSize, long topId, long[] index, short[] track);

    public native int getDisableNameList(String[] nameList, String[] nameList2, int[] idList, int listSize, String[] outNameList,
    String[] outNameList2, short[] outData, short[] outData2);

    public native boolean setActiveMusicDB(int id);

    public native boolean createMusicDB(String dbDir, int dbID, int[] maxMusicIDs);

    public native boolean insertMusicPath(int dbID, int[] musicIDs, String musicDir, int[] src);

    public native boolean insertMusic(int dbID, int[] musicIDs, String musicPath, float bpm, int offset, int mode, ByteBuffer featureData,
    ByteBuffer saData, int saDataSize, int[] src);

    public native boolean deleteMusic(int dbID, int musicID);

    public native boolean getMusicID(int dbID, String path, int[] musicID);

    public native boolean getBpm(int dbID, int musicID, float[] bpm);

    public native boolean getTotalSample(int dbID, int musicID, int[] totalSample);

    public native boolean getMusicDataForSmartShuffle(int dbID, int musicID, float[] bpm, short[] shortData, char[] charData, short[] shortData2, char[] charData2);

    public native boolean setFeatureData(int dbID, int musicID, ByteBuffer dataBuffer);

    public native boolean getMusicFeatureData(int dbID, int musicID, ByteBuffer dataBuffer, int[] size);

    public native int getMusicFeatureDataSize();

    public native boolean getHasMusicFeatureData(int dbID, int musicID, int[] hasData);

    public native boolean setMusicOffsetData(int dbID, int musicID, float errBpm, int offset, int mode);

    public native boolean getMusicOffsetData(int dbID, int musicID, float[] errBpm, int[] offset, int[] mode);

    public native boolean setSAData(int dbID, int musicID, ByteBuffer dataBuffer, int size);

    public native boolean getSAData(int dbID, int musicID, ByteBuffer dataBuffer, int[] size, int[] offset);

    public native boolean getHasSAData(int dbID, int musicID, int[] hasData);

    public native boolean getSADataSize(int dbID, int musicID, int[] size);

    public native boolean setSADataOffset(int dbID, int musicID, int offset);

    public native boolean getSADataOffset(int dbID, int musicID, int[] offset);

    public native int getSADataModeNum(int dbID, int musicID);

    public native int getNumMusicIDs(int dbID);

    public native boolean getMusicIDList(int dbID, int[] musicIDList);

    public native String getMusicPath(int dbID, int musicID);

    public native boolean removeMusicDB(int dbID);
    
    public native boolean setMusicPath(int dbID, int musicID, String path);

    public native boolean setBeatBlasterMode(int mode);

    public native boolean setMixStyle(int mixType);

    public native int openPlaylist();

    public native void closePlaylist();

    public native int setPlaylist(int[] musicIDList);

    public native int addMusicToPlaylist(int musicID);

    public native int clearPlaylist();

    public native int getPlaylistSize();

    public native int getPlaylist(int[] outData);

    public native int getPlayIDinPlaylist(int numPlaylist);

    public native void cancelSmartShuffle();

    public void setPlayerErrorCB(PMGPlayer pmgPlayer, String tmpDir, String tmpName, String outputExtension) {
        // The player is stored before the native registration, so it is already in place when that
        // call returns.
        setPMGPlayer(pmgPlayer);
        setPlayerErrorCallBack(tmpDir, tmpName, outputExtension);
    }

    public void playerErrorCallBack(int errorType) {
        // A player must be registered through setPlayerErrorCB or setUsbAudioErrorCB first,
        // because sPMGPlayer starts out null.
        sPMGPlayer.playerError(errorType);
    }

    public void setUsbAudioErrorCB(PMGPlayer pmgPlayer, String tmpDir, String tmpName, String outputExtension) {
        // This also replaces the player used by playerErrorCallBack, since both callbacks read the
        // same static field.
        setPMGPlayer(pmgPlayer);
        setUsbAudioFatalErrorCallBack(tmpDir, tmpName, outputExtension);
    }

    public void usbAudioFatalErrorCallBack() {
        sPMGPlayer.usbAudioFatalError();
    }
    
    /**
     * Native decoder calls; the Java methods below take the same channel numbers and work on the
     * DecoderMain slots in mCodec.
     */
    public native int decoderOpen(int channelNo, String file_path, String output_extension);
    public native boolean decoderClose(int channelNo);
    public native int decoderRead(int channelNo, int max_length, ByteBuffer pcmBuffer);
    public native int decoderSeek(int channelNo, int seekValue);
    public native int getCurrentPosition(int channelNo);

    public int decoderOpenJava(int channelNo, String file_path, String output_extension) {
        Logger2.d("LIBPMG", channelNo + ":" + mCodec[channelNo] + ":" + file_path);
        // Opens only into an empty slot. Opening channel 0 twice without a close returns 0 the
        // second time and leaves the first decoder in place; a failed initialize also gives 0, so
        // callers cannot tell the two cases apart.
        if(channelNo < 2 && mCodec[channelNo] == null){
            mCodec[channelNo] = new DecoderMain();
            // On success the result is the decoder's total sample count, which getSamplesJava can
            // later read again.
            if(mCodec[channelNo].initialize(file_path))
            	return mCodec[channelNo].getTotalSamples();
        }
        return 0;
    }
    public boolean decoderCloseJava(int channelNo) {
        Logger2.d("LIBPMG", channelNo + ":" + mCodec[channelNo]);
        // Closing an empty channel does nothing, and true is returned in every case.
        if(channelNo < 2 && mCodec[channelNo] != null) {
            mCodec[channelNo].finalize();
            // Clearing the slot is what lets decoderOpenJava use this channel again.
            mCodec[channelNo] = null;
        }
    	return true;
    }
    public int decoderReadJava(int channelNo, int max_length, ByteBuffer pcmBuffer, Boolean isMin) {
    	if (channelNo < 2 && mCodec[channelNo] != null) {
    		// Forwards the caller's isMin flag, where DecoderNative.read always passes false; a
    		// channel with no decoder returns 0.
    		return mCodec[channelNo].getDecodeData(pcmBuffer, max_length, true, isMin);
    	} else {
    		return 0;
    	}
    }
    public void setDeocdeWaitEnabled(int channelNo, boolean enable) {
        // Acts only on an open slot; the setting belongs to that decoder alone and is gone after a
        // close and reopen, since decoderOpenJava creates a fresh DecoderMain.
        if (mCodec[channelNo] != null) {
            mCodec[channelNo].setDeocdeWaitEnabled(enable);
        }
    }
    public int decoderSeekJava(int channelNo, int seekValue) {
        Logger2.d("LIBPMG", channelNo + ":" + mCodec[channelNo] + ":" + seekValue);
        // Uses the single-argument setSeekPosition and seeks even when the target equals the
        // current position, unlike DecoderNative.setPosition.
        if(channelNo < 2 && mCodec[channelNo] != null)
        	return mCodec[channelNo].setSeekPosition(seekValue);
        	else
        		return 0;
    }
    public int getPositionJava(int channelNo) {
        Logger2.d("LIBPMG", channelNo + ":" + mCodec[channelNo]);
        if(channelNo < 2 && mCodec[channelNo] != null)
            return mCodec[channelNo].getCurrentPosition();
        else
            return 0;
    }
    public int getSamplesJava(int channelNo) {
        Logger2.d("LIBPMG", channelNo + ":" + mCodec[channelNo]);
        // Asks the open decoder again for its total sample count, the same figure decoderOpenJava
        // returns on success.
        if(channelNo < 2 && mCodec[channelNo] != null)
            return mCodec[channelNo].getTotalSamples();
        else
            return 0;
    }
    /**
     * The instance lock is held for the whole analysis. Other synchronized calls on this object
     * wait until it returns; cancelGetLocalAnalyzeDataJava does not take the lock. wavFilepath is
     * not passed to the analyzer.
     */
    public synchronized boolean getLocalAnalyzeDataJava(String midiFilepath, String wavFilepath, int trackNo, ByteBuffer keyData, ByteBuffer beatData) {
        // The field is shared with getMusicFeatureOffsetDataJava, so whenever it is set, either
        // analysis method returns false without starting work.
        if (mMusicAnalyzer != null) {
            return false;
        }

        // The analyzer receives this instance and is stored in the volatile field before the long
        // call, so a cancel from another thread can reach it.
        mMusicAnalyzer = new PMGMusicAnalyzer(this);

        // 解析.
        boolean ret = mMusicAnalyzer.getLocalAnalyzeData(midiFilepath, trackNo, keyData, beatData);
        // Clearing the field after the call lets the next analysis start and makes a later cancel
        // return false.
        mMusicAnalyzer = null;

        return ret;
    }
    public boolean cancelGetLocalAnalyzeDataJava() {
        // Copied to a local so that the null check and the cancel call use the same object, even
        // if the running analysis clears the field in between.
        PMGMusicAnalyzer analyzer = mMusicAnalyzer;
        if (analyzer != null) {
            // Both analysis methods store their analyzer in this one field, so this reaches
            // whichever analyzer is running; the effect of the cancel is decided by
            // PMGMusicAnalyzer.
            boolean ret = analyzer.cancelGetLocalAnalyzeData();
            // The running analysis clears the field when it returns; clearing it here could drop
            // the analyzer of a request that started in the meantime.
            return ret;
        } else {
            // No analysis is running, so there is nothing to cancel.
            return false;
        }
    }
    public synchronized boolean getMusicFeatureOffsetDataJava(String midiFilepath, String wavFilepath, ByteBuffer dataBuffer, float[] errBpm, int[] offset, int[] mode) {
        // The same guard as in getLocalAnalyzeDataJava: an analyzer still held in the shared field
        // blocks a new run.
        if (mMusicAnalyzer != null) {
            return false;
        }

        // This uses the same pattern as the local analysis: the instance lock is held for the
        // whole call, and the analyzer is stored first so that cancelGetLocalAnalyzeDataJava can
        // reach it.
        mMusicAnalyzer = new PMGMusicAnalyzer(this);

        // 解析.
        boolean ret = mMusicAnalyzer.getMusicFeatureOffsetData(midiFilepath, dataBuffer, errBpm, offset, mode);

        // Cleared after return so that either analysis method can run next.
        mMusicAnalyzer = null;

        return ret;
    }
}
