/*
 * Opens a file and serves samples through the same calls as MediaExtractor: either every call is
 * forwarded to a MediaExtractor, or a 16-bit PCM WAVE file is served from a RandomAccessFile as
 * one track. In the WAVE case, mWavePosition counts frames. readSampleData reads up to
 * WAVE_CHUNK_FRAMES frames at that position and records the count. advance then moves the position
 * by that count. seekTo and getSampleTime convert between microseconds and frames. Call
 * setDataSource first; release closes whichever source is open.
 */
package jp.selvedex.mle.pmg.player.decoder;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Reads the encoded samples of a music file for DecoderMain, with the calls of MediaExtractor.
 * A RIFF/WAVE file of 16-bit PCM is read here directly, as one "audio/raw" track whose samples are
 * blocks of PCM frames; every other file goes to a MediaExtractor.
 */
public class MusicFileExtractor {
    /** PCM frames handed out per sample of a WAVE file. */
    private static final int WAVE_CHUNK_FRAMES = 4096;
    private static final int WAVE_FORMAT_PCM = 0x0001;
    private static final int WAVE_FORMAT_EXTENSIBLE = 0xFFFE;

    private MediaExtractor mMediaExtractor = null;

    private RandomAccessFile mWaveFile = null;
    private MediaFormat mWaveFormat = null;
    private long mWaveDataOffset = 0;
    private int mWaveFrameSize = 0;
    private int mWaveSampleRate = 0;
    private long mWaveTotalFrames = 0;
    private long mWavePosition = 0;
    private int mWaveLastReadFrames = 0;

    /**
     * @throws IOException when the file cannot be read, is a WAVE file without PCM data, or the
     * MediaExtractor refuses it
     */
    public void setDataSource(String path) throws IOException {
        // Any previous source is closed first, so one instance can be reused for several files.
        release();
        RandomAccessFile file = new RandomAccessFile(path, "r");
        byte[] header = new byte[12];
        // When the file is shorter than 12 bytes the header stays zeroed, the tags do not match,
        // and the file goes to the MediaExtractor.
        if (file.length() >= 12) {
            file.readFully(header);
        }
        if (!tag(header, 0, "RIFF") || !tag(header, 8, "WAVE")) {
            file.close();
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(path);
            return;
        }
        // readWaveChunks may throw partway through; the file is closed before the exception is
        // passed on.
        try {
            if (!readWaveChunks(file)) {
                // Another coding than 16-bit PCM: left to the platform.
                file.close();
                mMediaExtractor = new MediaExtractor();
                mMediaExtractor.setDataSource(path);
                return;
            }
        } catch (IOException e) {
            file.close();
            throw e;
        }
        // The file stays open only once its chunks have been accepted.
        mWaveFile = file;
    }

    public MediaFormat getTrackFormat(int index) {
        if (mMediaExtractor != null) {
            return mMediaExtractor.getTrackFormat(index);
        }
        // A WAVE source has exactly one track, at index 0.
        if (mWaveFormat == null || index != 0) {
            throw new IllegalArgumentException("no track " + index);
        }
        return mWaveFormat;
    }

    public void selectTrack(int index) {
        // A WAVE source needs no track selection, so the call does nothing there.
        if (mMediaExtractor != null) {
            mMediaExtractor.selectTrack(index);
        }
    }

    public void seekTo(long timeUs, int mode) {
        if (mMediaExtractor != null) {
            mMediaExtractor.seekTo(timeUs, mode);
            return;
        }
        // The mode is ignored for WAVE. For example, 1500000 us at 44100 Hz gives frame 66150; the
        // result is clamped to the range 0 to mWaveTotalFrames.
        long frame = timeUs * mWaveSampleRate / 1000000L;
        mWavePosition = Math.max(0, Math.min(frame, mWaveTotalFrames));
    }

    /**
     * @return the time of the current sample in microseconds, or -1 past the last one
     */
    public long getSampleTime() {
        if (mMediaExtractor != null) {
            return mMediaExtractor.getSampleTime();
        }
        if (mWaveFile == null || mWavePosition >= mWaveTotalFrames) {
            return -1;
        }
        // For example, frame 66150 at 44100 Hz gives 1500000 us.
        return mWavePosition * 1000000L / mWaveSampleRate;
    }

    /**
     * Copies the current sample into buffer from offset; the buffer's position is set to offset
     * and its limit to the end of the sample.
     * @return the bytes copied, or -1 past the last sample
     */
    public int readSampleData(ByteBuffer buffer, int offset) {
        if (mMediaExtractor != null) {
            return mMediaExtractor.readSampleData(buffer, offset);
        }
        if (mWaveFile == null || mWavePosition >= mWaveTotalFrames) {
            return -1;
        }
        // The count is limited by the chunk size, the frames left, and the whole frames that fit
        // after offset. For example, 16-bit stereo (4-byte frames) into 8192 bytes of capacity at
        // offset 0 gives 2048 frames.
        int frames = (int) Math.min(WAVE_CHUNK_FRAMES, mWaveTotalFrames - mWavePosition);
        frames = Math.min(frames, (buffer.capacity() - offset) / mWaveFrameSize);
        byte[] data = new byte[frames * mWaveFrameSize];
        try {
            // The file is seeked on every read, because seekTo only moves mWavePosition.
            mWaveFile.seek(mWaveDataOffset + mWavePosition * mWaveFrameSize);
            mWaveFile.readFully(data);
        } catch (IOException e) {
            // A failed read is reported like the end of the data.
            return -1;
        }
        // After these steps the readable window is exactly offset to offset plus the bytes read,
        // whatever the buffer held before.
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        // advance steps by this count, so a read cut short by buffer capacity is not skipped over.
        mWaveLastReadFrames = frames;
        return data.length;
    }

    /**
     * Moves to the next sample.
     * @return false when there is none
     */
    public boolean advance() {
        if (mMediaExtractor != null) {
            return mMediaExtractor.advance();
        }
        // With no read since the last advance, a whole chunk is skipped. The count is cleared so
        // each read is used for one step only.
        long step = (mWaveLastReadFrames > 0) ? mWaveLastReadFrames : WAVE_CHUNK_FRAMES;
        mWavePosition = Math.min(mWavePosition + step, mWaveTotalFrames);
        mWaveLastReadFrames = 0;
        return mWavePosition < mWaveTotalFrames;
    }

    public void release() {
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
        if (mWaveFile != null) {
            try {
                mWaveFile.close();
            } catch (IOException e) {
                // nothing left to do with a file that does not close
            }
            mWaveFile = null;
        }
        mWaveFormat = null;
        mWavePosition = 0;
        mWaveLastReadFrames = 0;
    }

    /**
     * Reads the chunks after the RIFF header: "fmt " must come with 16-bit PCM and "data" must
     * follow. Returns false for another coding.
     */
    private boolean readWaveChunks(RandomAccessFile file) throws IOException {
        // A format of -1 marks that no "fmt " chunk has been seen yet.
        int format = -1;
        int channels = 0;
        int sampleRate = 0;
        int bits = 0;
        long length = file.length();
        long pos = 12;
        while (pos + 8 <= length) {
            file.seek(pos);
            byte[] chunk = new byte[8];
            file.readFully(chunk);
            // The chunk size is an unsigned 32-bit field, so it is widened and masked to stay
            // non-negative.
            long size = le32(chunk, 4) & 0xffffffffL;
            if (tag(chunk, 0, "fmt ")) {
                // At most 40 bytes are read, which covers the extensible fields. Any longer
                // remainder is skipped by the seek at the top of the next loop.
                byte[] fmt = new byte[(int) Math.min(size, 40)];
                file.readFully(fmt);
                if (fmt.length < 16) {
                    throw new IOException("WAVE fmt chunk too short");
                }
                format = le16(fmt, 0);
                channels = le16(fmt, 2);
                sampleRate = le32(fmt, 4);
                bits = le16(fmt, 14);
                // For WAVE_FORMAT_EXTENSIBLE, the coding is taken from the first two bytes of the
                // subformat at offset 24.
                if (format == WAVE_FORMAT_EXTENSIBLE && fmt.length >= 26) {
                    format = le16(fmt, 24);
                }
            } else if (tag(chunk, 0, "data")) {
                if (format < 0) {
                    throw new IOException("WAVE data before fmt");
                }
                if (format != WAVE_FORMAT_PCM || bits != 16) {
                    // Returning false rather than throwing lets setDataSource hand the file to a
                    // MediaExtractor.
                    return false;
                }
                if (channels <= 0 || sampleRate <= 0) {
                    throw new IOException("WAVE fmt without channels or rate");
                }
                mWaveDataOffset = pos + 8;
                // Each frame holds one 16-bit sample per channel; for stereo this is 4 bytes.
                mWaveFrameSize = channels * 2;
                mWaveSampleRate = sampleRate;
                // The declared size is capped by the bytes really present after the data offset.
                // For example, 176400 bytes of stereo give 44100 frames, which is 1000000 us.
                mWaveTotalFrames = Math.min(size, length - mWaveDataOffset) / mWaveFrameSize;
                mWavePosition = 0;
                mWaveFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
                mWaveFormat.setLong(MediaFormat.KEY_DURATION, mWaveTotalFrames * 1000000L / sampleRate);
                mWaveFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                return true;
            }
            // Chunks are padded to an even size.
            pos += 8 + size + (size & 1);
        }
        // The end of the file was reached without a "data" chunk.
        throw new IOException("WAVE file without data");
    }

    private static boolean tag(byte[] data, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            if (data[offset + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int le16(byte[] data, int offset) {
        // Reads two bytes little-endian as an unsigned value from 0 to 65535.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int le32(byte[] data, int offset) {
        // The high half is shifted into the sign bit, so sizes of 2^31 or more come out negative
        // unless masked, as readWaveChunks does.
        return le16(data, offset) | (le16(data, offset + 2) << 16);
    }
}
