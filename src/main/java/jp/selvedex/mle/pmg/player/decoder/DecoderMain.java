/*
 * Decodes the first track of an audio file with an asynchronous MediaCodec and hands converted PCM
 * to callers through an OutputPCMFifo. initialize opens the extractor, reads the track format and
 * starts the codec with mCallback. The callbacks feed extractor samples into codec input buffers
 * and record filled output buffers in mDecodeBufferList. The first onOutputFormatChanged builds
 * the converter, enables the decoder, replays any seek stored while it was not ready, and starts a
 * worker thread. That thread converts recorded buffers, writes them to the FIFO and releases them,
 * while getDecodeData reads from the FIFO and advances the position. mCreatePcmLock keeps seeks,
 * setup and teardown out of worker passes, and mMediaCodecLock guards codec and extractor calls;
 * where both are held, mCreatePcmLock is taken first.
 */
package jp.selvedex.mle.pmg.player.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import jp.selvedex.mle.pmg.jni.PMGJni;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.pmg.player.utils.PMGMath;

/**
 * デコード処理クラス
 */
public class DecoderMain {

    private static final String LOG_TAG = "DecoderMain";
    /**
     * Compared with mChannelCount in pileUpPcm when sizing the conversion buffer.
     */
    private final int MONO = 1;
    private final int TARGET_SAMPLERATE = 44100;  /* 既定のサンプルレート */
    private final int TARGET_CHANNELCOUNT = 2;    /* 既定のチャンネル数 */
    private final int TARGET_BITSPERSAMPLE = 16;  /* 既定のビット深度 */
    /**
     * When a seek lands on this value, setSeekPosition takes the track length as the current
     * position.
     */
    private final int MEDIA_EXTRACTOR_EOS = -1;   /* MediaExtractor.getSampleTime()のエンドオブストリーム */

    /**
     * Created by createMediaCodec and set to null by releaseMediaCodec, both only while
     * mMediaCodecLock is held; each seek replaces it with a new instance.
     */
    private MediaCodec mCodec;
    /**
     * Format of track 0 read in initialize; createMediaCodec configures every codec it builds,
     * including the ones rebuilt on seek, with this same format.
     */
    private MediaFormat mInputFormat;
    private String mMimeType;
    /**
     * Shared by initialize, seeks, the input callback and finalize; after setup every seek, read
     * and release happens under mMediaCodecLock.
     */
    private final MusicFileExtractor mExtractor = new MusicFileExtractor();
    /**
     * Overwritten from the track format in initialize; until then these defaults apply.
     */
    private int mSampleRate = TARGET_SAMPLERATE;
    private int mChannelCount = TARGET_CHANNELCOUNT;
    /**
     * Stays 0 until initialize, which sets 16 unless an audio/dsd format supplies bits-per-sample.
     */
    private int mBitsPerSample = 0;
    /**
     * Track length in microseconds, truncated to whole milliseconds in initialize; seeks at or
     * past it stop decoding.
     */
    private long mTotalUSec = 0;
    /**
     * Position in microseconds of the samples delivered so far: set from the extractor on a seek
     * or a loop rewind, and moved forward by getDecodeData.
     */
    private long mCurrentUSec = 0;
    private String mPath;
    /**
     * Holds the index and byte size of each filled codec output buffer, added by
     * onOutputBufferAvailable and taken in order by the worker; cleared on seek because the
     * indexes belong to the codec being released.
     */
    private final DecodeBufferList mDecodeBufferList = new DecodeBufferList();

    /// ファイルの最後まで読み込み完了したかどうか
    private final Object mIsEOSLock = new Object();
    /**
     * Set when the extractor runs out of data or a seek goes to or past the end; cleared when a
     * seek goes back before the end.
     */
    private boolean mIsEOS = false;

    // OutputPCMFifoクラスのインスタンス
    private OutputPCMFifo mOutputPCMFifo;

    // デコードを処理するクラスのインスタンス
    private PMGJni mPMGJni = PMGJni.getInstance();

    // wavファイル用のデコードキューサイズ
    private final int WAVE_DECODE_QUEUE_SIZE = 32760;

    // OutputPCMFifoのサイズ
    private final int SIZE_OUTPUT_PCM_FIFO = 393120;

    /**
     * While this is false and mConverterJava is still null, the worker writes decoded bytes to the
     * FIFO unchanged and waits when the list is empty.
     */
    private Boolean isConverterNative = false;  /* ネイティブコンバータ使用可能フラグ */
    /**
     * Built once from the first output format the codec reports and kept across seeks, which only
     * reset it.
     */
    private PCMConverter mConverterJava;

    /// MediaCodecからのPCM取得とmConverterJavaへのデータ受け渡し用のRunnableクラスのインスタンス
    private CreatePcmRunnable mCreatePcmRunnable = null;

    /**
     * Held by the worker for each pass of its loop and by initialize, setSeekPosition and
     * finalize, so a seek or teardown never runs in the middle of a conversion pass.
     */
    public final ReentrantLock mCreatePcmLock = new ReentrantLock();

    /// ログ出力用識別名
    private String mName = "PMG:DecoderMain";

    // デコーダの準備状態
    private final Object mIsEnabledLock = new Object();
    /**
     * Becomes true only in onOutputFormatChanged while no worker exists yet, and false in
     * finalize; while it is false, reads return 0 and seeks are stored for later.
     */
    private Boolean mIsEnabled = false;
    // mCodecへのアクセスに対するロック
    public final ReentrantLock mMediaCodecLock = new ReentrantLock();

    // ループデコード指定フラグ
    private Boolean isRepeatDecode = false;
    /**
     * Seek target in samples saved while the decoder is not ready; null means none is pending, and
     * seekPositionRecoverdIfNeeded replays it once.
     */
    private Integer mSeekPositionRecoverd;
    private final Object mSeekPositionRecoverdLock = new Object();

    /// コンストラクタ
    public DecoderMain(){
        // Both constructors build the FIFO the same way; no codec exists until initialize is
        // called.
        mOutputPCMFifo = new OutputPCMFifo(SIZE_OUTPUT_PCM_FIFO, this);
    }

    /**
     * コンストラクタ
     * @param repeatDecode ループデコード指定(true:繰り返しデコード、false:１回だけデコード)
     */
    public DecoderMain(Boolean repeatDecode){
        mOutputPCMFifo = new OutputPCMFifo(SIZE_OUTPUT_PCM_FIFO, this);
        // When true, onInputBufferAvailable rewinds the extractor to 0 at the end of the data
        // instead of signalling end of stream, so input never sets EOS.
        this.isRepeatDecode = repeatDecode;
    }

    /**
     * MediaCodecインスタンスを生成して起動する
     * 事前にmMimeTypeとmInputFormatの取得が完了していること
     * @return true：成功、false：失敗
     */
    private boolean createMediaCodec(){
        // A null or unsupported MIME type ends here with false, before mCodec is assigned.
        try {
            /* mCodecを生成 */
            mCodec = MediaCodec.createDecoderByType(mMimeType);
        } catch (IOException | IllegalArgumentException | NullPointerException exception) {
            Logger2.e(LOG_TAG, "[" + mName + "] MediaCodec.createDecoderByType error");
            return false;
        }
        try {
            /* mCodecにmInputFormatを設定、起動 */
            if (mCodec == null || mInputFormat == null) {
                Logger2.e(LOG_TAG, "[" + mName + "] MediaCodec.createDecoderByType error");
                return false;
            }
            // The callback is set before configure so the codec runs asynchronously; once start
            // returns, the codec begins calling onInputBufferAvailable.
            mCodec.setCallback(mCallback);
            mCodec.configure(mInputFormat, null, null, 0);
            mCodec.start();
        } catch (IllegalStateException exception) {
            // Cleared so that later checks see no codec after configure or start has failed.
            mCodec = null;
            Logger2.d(LOG_TAG, "[" + mName + "] MediaCodec.createDecoderByType error");
            return false;
        }
        return true;
    }

    /// デコーダの準備状態取得
    /// @return デコーダの準備状態
    private Boolean getIsEnabled() {
        // Synchronized because the flag is written on the codec callback thread and read by
        // callers and by the worker.
        synchronized (mIsEnabledLock){
            return mIsEnabled;
        }
    }

    /**
     * コンバータ要否取得
     * @return コンバータ要否取得（常にtrue:コンバータ必要）
     */
    private Boolean isConverterNeeded(){
        // Always true, so the first onOutputFormatChanged always creates mConverterJava.
        return true;
    }

    /// mCodecを解放                  ！必ずロック内で実行すること！
    private void releaseMediaCodec(){
        // Does nothing without a codec; mCodec is cleared even when stop throws, so calling it
        // again is harmless.
        if (mCodec != null) {
            try {
                mCodec.stop();
                mCodec.setCallback(null);
                mCodec.release();
            } catch (IllegalStateException exception){
                Logger2.d(LOG_TAG, "[" + mName + "] MediaCodec.stop() failed");
            }
            mCodec = null;
        }
    }

    /**
     * リカバリ用シークポジションがセットされている場合、その位置へシークする
     */
    private void seekPositionRecoverdIfNeeded() {
        Integer position;
        // The pending value is taken and cleared under its lock so it is applied only once.
        synchronized (mSeekPositionRecoverdLock) {
            if (mSeekPositionRecoverd != null) {
                Logger2.d(LOG_TAG, "[" + mName + "] recover seek position. sample = " + mSeekPositionRecoverd);
                position = mSeekPositionRecoverd;
                mSeekPositionRecoverd = null;
            } else {
                position = null;
            }
        }
        // The seek runs after that lock is released, so mSeekPositionRecoverdLock is not held
        // while setSeekPosition waits for mCreatePcmLock.
        if (position != null) {
            setSeekPosition(position, true);
        }
    }

    /**
     * PCMサンプルの最後まで読み込み完了したかどうかをセットする
     * @param isEOS 読み込み完了状態
     */
    private void setIsEOS(Boolean isEOS) {
        synchronized (mIsEOSLock) {
            mIsEOS = isEOS;
        }
    }

    /**
     * デコーダの準備状態を設定
     * @param isEnabled デコーダの準備状態
     */
    private void setIsEnabled(Boolean isEnabled) {
        synchronized (mIsEnabledLock) {
            mIsEnabled = isEnabled;
        }
    }

    /**
     * デコーダ準備完了前のシークに備えて、あとでリカバリするためにデコーダに与えられたシークポジションを保存する
     * @param position (サンプル単位)
     */
    private void setSeekPositionRecoverd(Integer position) {
        synchronized (mSeekPositionRecoverdLock) {
            mSeekPositionRecoverd = position;
        }
    }

    /**
     * デストラクタ
     */
    @Override
    public void finalize(){
        // Disabling first makes the worker loop end and getDecodeData return 0; the worker is told
        // to stop before the locks are taken so it can leave its wait, and the locks are then
        // taken in the usual order before the codec and extractor are released.
        setIsEnabled(false);
        if (mCreatePcmRunnable != null) mCreatePcmRunnable.stop();
        mCreatePcmLock.lock();
        mMediaCodecLock.lock();
        releaseMediaCodec();
        mExtractor.release();
        mMediaCodecLock.unlock();
        mCreatePcmLock.unlock();
    }

    /**
     * デコード完了かどうかを通知する
     * @return true デコード完了、false 未完
     */
    public Boolean isEndOfDecode(){
        // Decoding counts as finished once input reached EOS, the converter has nothing
        // buffered and no decoded buffers are still pending.
        return getIsEOS() && (mConverterJava == null || !mConverterJava.isBuffering()) && mDecodeBufferList.size() == 0;
    }

    /**
     * 次のPCMデータのデコードを促す（CreatePcmRunnableクラスの待機を復帰させる）
     */
    public void notifyDecodeBufferRead(){
        // Null until the first output format change; when set, the call wakes a worker waiting in
        // waitDecodeBufferRead.
        if (mCreatePcmRunnable != null) {
            mCreatePcmRunnable.notifyDecodeBufferRead();
        }
    }

    /**
     * 現在の再生位置を取得する
     * @return 現在位置(サンプル単位)
     */
    public int getCurrentPosition() {
        // Derived from mCurrentUSec, so it gives the position of samples already handed to
        // callers, not of samples already decoded.
        int curSample = PMGMath.uSec2Sample(mCurrentUSec);
        Logger2.d(LOG_TAG, "[" + mName + "] CurrentUSec=" + mCurrentUSec +
                              ":CurrentSample=" + curSample);
        return curSample;
    }

    /**
     * OutputPCMFifoからPCMデータを取り出す
     * @param byteBuff 出力先バッファ
     * @param maxSamples 書き込み最大サンプル数
     * @param isBytesToSamples 読み出し方法(true:read()、false:readShortDirect())
     * @param isAllSamplesGet OutputPCMFifoの読み出しにそのまま渡すフラグ
     * @return 実際に取り出した個数:正常値(>0) 状態未確定(=0) 再生終了(<0)
     */
    public int getDecodeData(ByteBuffer byteBuff, int maxSamples, boolean isBytesToSamples, boolean isAllSamplesGet) {
        // Returns 0 (state not settled) while the decoder is not ready or after the worker has
        // been stopped, for example by a seek past the end.
        if (getIsEnabled() && (mCreatePcmRunnable == null || mCreatePcmRunnable.getActive())) {
            int copyCount;
            if (isBytesToSamples) {
                // Either way the FIFO receives the caller's flag and the end-of-decode state at
                // the time of the call.
                copyCount = mOutputPCMFifo.read(byteBuff, maxSamples, isAllSamplesGet, isEndOfDecode());
            } else {
                copyCount = mOutputPCMFifo.readShortDirect(byteBuff, maxSamples, isAllSamplesGet, isEndOfDecode());
            }
            // A zero read becomes -1 (playback finished) only when decoding has ended and the
            // converter holds nothing; with no converter the result stays 0.
            if (copyCount == 0 && isEndOfDecode()) {
                // コンバータが内部保持している分をすべて吐き出し済みなら終了
                if(mConverterJava != null && !mConverterJava.isBuffering()) {
                    copyCount = -1;
                }
            }

            // The position advances by the count returned on every call.
            mCurrentUSec += PMGMath.sample2USec(copyCount);
            return copyCount;
        } else {
            return 0;
        }
    }

    /**
     * デコード対象ファイルのパスを取得する
     * @return デコード対象ファイルのパス
     */
    public String getFilePath(){
        return mPath;
    }

    /**
     * PCMサンプルの最後まで読み込み完了したかどうかを取得する
     * @return true：読み込み完了、false：未完了
     */
    public Boolean getIsEOS() {
        synchronized (mIsEOSLock) {
            return mIsEOS;
        }
    }

    /**
     * MediaCodecのTotalSamplesを取得する
     * @return MediaCodecのTotalSamples
     */
    public int getTotalSamples() {
        // Because mTotalUSec was truncated to whole milliseconds in initialize, the total is based
        // on that shortened length.
        int totalSamples = PMGMath.uSec2Sample(mTotalUSec);
        Logger2.d(LOG_TAG, "[" + mName + "] TotalUSec=" + mTotalUSec +
                ":TotalSample=" + totalSamples);
        return totalSamples;
    }

    /**
     * デコードするファイルを設定し、デコード準備状態にする
     * @param path デコードファイルのパス
     * @return true：成功、false：失敗
     */
    public Boolean initialize(String path){

        // Held for all of setup so a running worker cannot run a pass during it; each early return
        // below releases it.
        mCreatePcmLock.lock();
        mPath = path;

        // ファイルの読み込み準備
        try {
            mExtractor.setDataSource(path);
        } catch (IOException exception) {
            Logger2.d(LOG_TAG, "[" + mName + "] initialize: MediaExtractor.setDataSource error");
            mCreatePcmLock.unlock();
            return false;
        }

        // デコードのための MediaCodec の準備
        try {
            // 入力フォーマット取得
            mInputFormat = mExtractor.getTrackFormat(0);
            // Only track 0 is used; a missing key in its format throws and is caught below, which
            // makes initialize fail.
            if (mInputFormat != null) {
                // サンプルレート、チャンネル数、曲長を取得する
                mSampleRate = mInputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mChannelCount = mInputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Example: a duration of 215345678 µs becomes 215345000 µs after the truncation on
                // the next line.
                mTotalUSec = mInputFormat.getLong(MediaFormat.KEY_DURATION);
                // 曲長をミリ秒単位に切り捨てる
                mTotalUSec = (mTotalUSec / 1000) * 1000;

                mMimeType = mInputFormat.getString(MediaFormat.KEY_MIME);

                // ビット深度：dsd の場合のみフォーマットから取得する
                mBitsPerSample = TARGET_BITSPERSAMPLE;
                // Only an audio/dsd format may supply the bit depth; every other type keeps 16.
                if (mMimeType.equals("audio/dsd") && mInputFormat.containsKey("bits-per-sample")){
                    mBitsPerSample = mInputFormat.getInteger("bits-per-sample");
                }
                // From here on the extractor reads samples from track 0.
                mExtractor.selectTrack(0);
            } else {
                Logger2.e(LOG_TAG, "[" + mName + "] MediaExtractor.getTrackFormat() error");
                mCreatePcmLock.unlock();
                return false;
            }
        } catch (IllegalArgumentException | NullPointerException exception){
            // フォーマット情報の取得に失敗した場合
            Logger2.d(LOG_TAG, "[" + mName + "] initialize: MediaExtractor.setDataSource error");
            mCreatePcmLock.unlock();
            return false;
        }

        Logger2.d(LOG_TAG, "[" + mName + "] Input Audio Format ： " + mMimeType +
                " / " + mSampleRate + "Hz / " + mChannelCount + "ch / " + mBitsPerSample + "bits");

        // The codec is created under this lock because its callbacks can begin as soon as start
        // returns.
        mMediaCodecLock.lock();
        if (!createMediaCodec()) {
            mMediaCodecLock.unlock();
            mCreatePcmLock.unlock();
            return false;
        }
        mMediaCodecLock.unlock();

        // mIsEnabled は onOutputFormatChanged() で true になる
        mCreatePcmLock.unlock();

        // True means the codec started, not that decoding is ready; the decoder is enabled later,
        // on the callback thread, and seeks made before then are stored.
        return true;
    }

    /**
     * OutputPCMFifoのwait/notify機構を有効/無効にする
     * @param enable
     */
    public void setDeocdeWaitEnabled(boolean enable) {
        // OutputPCMFifoの書き込み設定を行う
        if (enable) {
            // restart also starts the FIFO, and CreatePcmRunnable.stop stops it.
            mOutputPCMFifo.start();
        } else {
            mOutputPCMFifo.stop();
        }
    }

    /**
     * シーク位置を設定する
     * @param sample  シーク位置(サンプル単位)
     * @return 実際にシーク完了したサンプル
     */
    public synchronized int setSeekPosition(int sample) {
        // Uses recover = true, so a seek made before the decoder is ready is replayed once it
        // becomes ready.
        return setSeekPosition(sample, true);
    }

    /**
     * シーク位置を設定する
     * @param sample  シーク位置(サンプル単位)
     * @param recover 準備完了になったときリカバリ再生を実行するか
     * @return 実際にシーク完了したサンプル
     */
    public synchronized int setSeekPosition(int sample, boolean recover) {
        // Example: a seek to 10000 before the decoder is ready stores 10000 and returns 10000 when
        // recover is true; with recover false it returns 0 and stores nothing.
        if (!getIsEnabled()) {
            Logger2.d(LOG_TAG, "[" + mName + "] seek failed. decoder is not ready. sample = " + sample);
            if (recover) {
                setSeekPositionRecoverd(sample);
                return sample;
            } else {
                return 0;
            }
        }

        // Drops any stored position so an older request cannot override this seek later.
        setSeekPositionRecoverd(null);

        // ロック
        mCreatePcmLock.lock();

        long useSec = PMGMath.sample2USec(sample);

        // EOS後に曲長より前へシークする場合はデコード状態に戻す
        // 曲長以降へシークする場合はデコードを停止する
        if (getIsEOS() && useSec < mTotalUSec) {
            // A worker stopped by an earlier seek past the end is restarted; if none was ever
            // made, one is created, and it starts a thread only while the decoder is enabled.
            setIsEOS(false);
            if (mCreatePcmRunnable == null) {
                mCreatePcmRunnable = new CreatePcmRunnable();
            } else {
                mCreatePcmRunnable.restart();
            }
        } else if (useSec >= mTotalUSec) {
            // A target at or past the end marks input as finished and stops the worker, so
            // getDecodeData returns 0 until a later seek goes back.
            setIsEOS(true);
            if (mCreatePcmRunnable != null) mCreatePcmRunnable.stop();
        }

        mMediaCodecLock.lock();

        // Mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC, so the extractor lands on a sync sample
        // at or before the target; the value returned is that real position and may be earlier
        // than the one asked for.
        mExtractor.seekTo(useSec, 0);
        long seekUSec = mExtractor.getSampleTime();    // seekUSecはタイムスタンプとしての位置を示す
        // Example: when no sample follows the seek point, getSampleTime gives -1 and the position
        // becomes mTotalUSec.
        mCurrentUSec = (seekUSec == MEDIA_EXTRACTOR_EOS ? mTotalUSec : seekUSec);

        // コンバータとデコーダをリセットし、デコード済みデータを破棄する
        if (mConverterJava != null) {
            mConverterJava.reset();
        }
        if (mCodec != null) {
            // The codec is rebuilt rather than flushed, and the stored output indexes are dropped
            // with it, so no buffer from before the seek reaches the worker.
            releaseMediaCodec();
            mDecodeBufferList.clear();
            createMediaCodec();
        }

        mMediaCodecLock.unlock();

        // Emptied while the PCM thread is held off, so the first samples that the new codec
        // decodes are not thrown away with the old ones.
        mOutputPCMFifo.reset();

        mCreatePcmLock.unlock();


        // Wakes the worker so it picks up output from the new codec.
        notifyDecodeBufferRead();

        // Reports the position the extractor actually reached, not the requested one.
        return PMGMath.uSec2Sample(mCurrentUSec);
    }

    /// MediaCodec非同期コールバック
    MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // No more input is queued once EOS is set, including after a seek past the end.
            if (getIsEOS() || index < 0) {
                return;
            }

            ByteBuffer buffer;
            int sampleSize;
            long presentationTimeUs;

            // The lock keeps extractor reads from overlapping a seekTo in setSeekPosition and
            // guards the codec calls.
            mMediaCodecLock.lock();
            try {
                buffer = codec.getInputBuffer(index);
                while (true) {
                    sampleSize = mExtractor.readSampleData(buffer, 0);
                    presentationTimeUs = mExtractor.getSampleTime();
                    // A sample time of -1 marks the end of the data; in loop mode the extractor
                    // rewinds to 0 and reads again into the same buffer.
                    if (isRepeatDecode && presentationTimeUs == -1) {
                        // ループデコード時は先頭に戻って読み直す
                        mExtractor.seekTo(0,0);
                        mCurrentUSec = mExtractor.getSampleTime();
                        if(isRepeatDecode)
                            continue;
                    }
                    break;
                }
                // At the end, EOS is set and the worker is woken before an empty buffer flagged
                // END_OF_STREAM is queued, so the codec can output its last frames.
                if (presentationTimeUs == -1) {
                    setIsEOS(true);
                    notifyDecodeBufferRead();
                    codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    // The sample is queued with its timestamp, and only then does the extractor
                    // advance to the next one.
                    codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0);
                    mExtractor.advance();
                }
            } catch (IllegalStateException e) {
                Logger2.d(LOG_TAG, "[" + mName + "] onInputBufferAvailable: MediaCodec.getInputBuffer() failed");
            }
            mMediaCodecLock.unlock();
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Only buffers with data are recorded and held until the worker releases them; empty
            // ones, such as a final end-of-stream buffer of size 0, are released at once.
            if (info.size > 0 && index >= 0) {
                mDecodeBufferList.add(index, info.size);
                notifyDecodeBufferRead();
            } else {
                mMediaCodecLock.lock();
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (IllegalStateException e) {
                    Logger2.d(LOG_TAG, "[" + mName + "] onOutputBufferAvailable: MediaCodec.releaseOutputBuffer() failed");
                }
                mMediaCodecLock.unlock();
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Errors are only logged; the decoding state is left as it was.
            Logger2.d(LOG_TAG, "[" + mName + "] onError: MediaCodec error = " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Logger2.d(LOG_TAG, "[" + mName + "] Path=" + mPath);
            Logger2.d(LOG_TAG, "[" + mName + "] InputFormat=" + mInputFormat);
            Logger2.d(LOG_TAG, "[" + mName + "] OutputFormat=" + format);

            // The converter takes the sample rate and channel count of the output format; later
            // format changes leave it unchanged.
            if (isConverterNeeded() && mConverterJava == null) {
                mConverterJava = new PCMConverter(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }

            // Only the first format change enables decoding, because codecs rebuilt by a seek
            // report again while a worker already exists; the decoder is enabled first so the
            // stored seek is applied rather than stored again, and so the new worker's constructor
            // starts its thread.
            if (mCreatePcmRunnable == null) {
                // 準備完了とし、保存されたシーク位置があればシークしてからPCM生成を開始する
                setIsEnabled(true);
                seekPositionRecoverdIfNeeded();
                mCreatePcmRunnable = new CreatePcmRunnable();
            }
        }
    };

    ///  データのデコード処理のための Runnable クラス
    private class CreatePcmRunnable implements Runnable {

        /// コンバータ指定(全てのデコード済みPCMデータを変換する場合)
        private final int GET_CONVERTED_PCM_ALL = -1;

        /// PCMデータ変換及びmOutputPCMFifo書きだし処理に使用するThread
        private Thread mThread;

        /// スレッドの終了判定用フラグ
        private Boolean mIsActive = false;
        /**
         * mIsActive is read by getDecodeData on caller threads and by the worker loop, so it is
         * kept behind this lock.
         */
        private final Object mIsActiveLock = new Object();

        /// デコード済みデータ読み取り待機、再開スレッド同期用ロック
        private final Object mDecodeBufferReadLock = new Object();

        /// 変換結果を保持するメモリ
        private ByteBuffer mConvertBuffer;

        /// コンストラクタ
        /// デコーダが準備完了ならスレッドを開始する
        public CreatePcmRunnable(){
            // データのデコード処理スレッドを実行
            if (getIsEnabled()){
                // A quarter of the FIFO size is used as the starting conversion chunk. pileUpPcm()
                // grows it when a single buffer needs more. It is made before the thread starts,
                // which uses it at once.
                mConvertBuffer = ByteBuffer.allocateDirect(SIZE_OUTPUT_PCM_FIFO / 4);
                // A runnable created while the decoder is not ready gets no thread and stays
                // inactive until restart.
                mThread = new Thread(this);
                mThread.start();
            }
        }

        /// スレッドの実行状態を取得
        private Boolean getActive() {
            synchronized (mIsActiveLock){
                return mIsActive;
            }
        }

        /// デコード済みデータの取得と変換処理を行う
        /// @param index デコード済みデータの取得位置
        /// @param size  有効サイズ(バイト単位)
        private void getAndPileUpPcm(int index, int size){
            // The output buffer is fetched under the codec lock because a seek may release mCodec;
            // the lock is dropped before the slower conversion.
            try {
                mMediaCodecLock.lock();
                ByteBuffer decodeBuffer;
                if(mCodec != null) {
                    decodeBuffer = mCodec.getOutputBuffer(index);
                }else{
                    decodeBuffer = null;
                }
                mMediaCodecLock.unlock();
                if (decodeBuffer != null) pileUpPcm(decodeBuffer, index, size);
            } catch (IllegalStateException e){
                // The lock may still be held when the call throws, so it is released only if this
                // thread owns it; the failed entry is removed so the loop does not retry the same
                // index.
                if (mMediaCodecLock.isHeldByCurrentThread()) mMediaCodecLock.unlock();
                Logger2.d(LOG_TAG, "[" + mName + "] getAndPileUpPcm: MediaCodec.getOutputBuffer() failed");
                mDecodeBufferList.remove();
            }
        }

        /// デコード済みデータの変換処理と取得を行う
        /// @param decodeBuffer デコード済みデータ
        /// @param index        デコード済みデータの取得位置
        /// @param size         有効サイズ(バイト単位)
        private void pileUpPcm(ByteBuffer decodeBuffer, int index, int size) {
            // A size of -1 comes from the flush call in run(), which skips sizing the conversion
            // buffer.
            if (isConverterNative == true || mConverterJava != null) {
                // コンバータを通す場合
                if (size != GET_CONVERTED_PCM_ALL) {
                    // モノラルはステレオ化されるため2倍にする
                    size *= mChannelCount == MONO ? 2 : 1;
                    // Example: a mono buffer of 8192 bytes needs 16384 bytes, which fits the
                    // starting capacity of 98280 bytes (393120 / 4).
                    if (mConvertBuffer.capacity() < size) {
                        Logger2.w(LOG_TAG, "[" + mName + "] convert buffer is short. reallocated.");
                        mConvertBuffer = ByteBuffer.allocateDirect(size);
                    }
                }

                // The codec buffer is released and its entry removed only when the converter
                // accepts the samples; otherwise the entry stays at the head and is offered again
                // on the next pass.
                if (decodeBuffer != null && mConverterJava.setSamples(decodeBuffer)) {
                    releaseOutputBuffer(index);
                }

                // Input is finished once EOS is reached and no decoded buffer is left; only then
                // may the converter flush its last frames (also on the run loop's empty passes).
                boolean isInputDone = getIsEOS() && mDecodeBufferList.size() == 0;
                if (decodeBuffer != null || isInputDone) {
                    // コンバート処理を実施
                    mConverterJava.convertSamples(isInputDone);
                }

                // Converted output is drained into the FIFO until the converter returns 0 or the
                // decoder is disabled or stopped.
                while (true) {
                    int packetSize = mConverterJava.getConvertSamples(mConvertBuffer, size);
                    if (packetSize != 0) {
                        // 変換済みデータをmOutputPCMFifoに書き込む
                        mOutputPCMFifo.write(mConvertBuffer, packetSize, true, isEndOfDecode());
                        if (!getIsEnabled()) return;
                        if (!getActive()) return;
                        if (packetSize <= 0) return;
                    } else {
                        return;
                    }
                }
            } else {
                // Without a converter, the decoded bytes go to the FIFO unchanged, and the buffer
                // is released after the write.
                if (decodeBuffer != null) {
                    mOutputPCMFifo.write(decodeBuffer, size, true, isEndOfDecode());
                    releaseOutputBuffer(index);
                }
            }
        }

        /**
         * mMediaCodec.releaseOutputBuffer()を実行し、mDecodeBufferListの最初の要素を削除
         * @param index releaseOutputBuffer()する位置
         */
        private void releaseOutputBuffer(int index){
            // Removes the head of mDecodeBufferList, so callers must pass the index of that head
            // entry; the list is updated even when mCodec is already gone.
            mMediaCodecLock.lock();
            if(mCodec != null) {
                try{
                    mCodec.releaseOutputBuffer(index, false);
                }catch (IllegalStateException e){
                    Logger2.d(LOG_TAG, "[" + mName + "] pileUpPcm: MediaCodec.releaseOutputBuffer() failed");
                }
            }
            mMediaCodecLock.unlock();
            mDecodeBufferList.remove();
        }

        /// スレッド継続状態設定
        /// @param isActive スレッドの実行状態
        private void setActive(Boolean isActive) {
            synchronized (mIsActiveLock){
                mIsActive = isActive;
            }
        }

        /// notifyが掛かるまでwaitを掛けて待機する
        private void waitDecodeBufferRead(){
            synchronized (mDecodeBufferReadLock){
                try {
                    // Waits only while enabled, active and not finished; any notify ends the wait,
                    // and the loop then rechecks its state on the next pass, while an interrupt
                    // just returns.
                    if(getIsEnabled() && getActive() && !isEndOfDecode()) mDecodeBufferReadLock.wait();
                } catch (InterruptedException ex){
                    return;
                }
            }
        }

        /// waitDecodeBufferRead()でのwait状態を解除する
        public void notifyDecodeBufferRead(){
            synchronized (mDecodeBufferReadLock){
                // Only the worker waits on this lock, so a single notify is enough.
                mDecodeBufferReadLock.notify();
            }
        }

        /// スレッドの再開
        public void restart(){
            // Does nothing while the decoder is not ready or the thread is still active; otherwise
            // starts a new thread and starts the FIFO again, since stop() stopped it.
            if (getIsEnabled()) {
                if (getActive()) return;
                mThread = new Thread(this);
                mThread.start();

                // OutputFIFOも有効化
                mOutputPCMFifo.start();
            }
        }

        /// デコード済みデータを取り出して変換し、mOutputPCMFifoへ書き込む
        @Override
        public void run() {
            Logger2.d(LOG_TAG, "[" + mName + "] create pcm thread run() start");
            // The thread marks itself active when it starts running.
            setActive(true);
            while(getIsEnabled() && getActive()) {
                // Each pass holds mCreatePcmLock, so a seek or finalize can only run between
                // passes.
                mCreatePcmLock.lock();
                // デコーダが解放済みならスレッドを終了する
                if (mCodec == null) {
                    Logger2.e(LOG_TAG, "[" + mName + "] error!!! create pcm thread stop");
                    mCreatePcmLock.unlock();
                    break;
                }

                // The entry is removed later, by releaseOutputBuffer or on failure in
                // getAndPileUpPcm.
                DecodeBuffer decodeBuffer = mDecodeBufferList.get();
                if (decodeBuffer == null) {
                    // With no converter there is nothing to flush, so the thread waits for a
                    // notify; with a converter, an empty list leads to a flush pass with index and
                    // size -1 and no wait.
                    if (isConverterNative == false && mConverterJava == null) {
                        mCreatePcmLock.unlock();
                        waitDecodeBufferRead();
                        continue;
                    } else {
                        // コンバータ内に残っているデータの吐き出し
                        pileUpPcm(null, -1, -1);
                    }
                } else {
                    int index = decodeBuffer.getIndex();
                    int size = decodeBuffer.getSize();
                    getAndPileUpPcm(index, size);
                }
                mCreatePcmLock.unlock();
            }

            Logger2.d(LOG_TAG, "[" + mName + "] create pcm thread run() stop");
        }

        /// スレッドを停止し、待機中なら復帰させる
        public void stop(){
            Logger2.d(LOG_TAG, "[" + mName + "] CreatePcmRunnable.stop() called");
            // Clearing the flag makes run() leave at its next loop check; the FIFO is stopped, and
            // then the thread is woken in case it is waiting.
            setActive(false);
            mOutputPCMFifo.stop();

            Logger2.d(LOG_TAG, "[" + mName + "] create pcm process notify called. from stop()");
            notifyDecodeBufferRead();
        }
    }
}
