/*
 * State of one player slot in three groups: track identity (path, music ID, track number, length,
 * load error), feature info (source, volume factor, offset, feature bytes) and the play range
 * points. initAll resets all three groups, while clearCurrentTrackData resets all but the track
 * number and the load error flag. initMusicFeatureInfo and initPlayRange each reset one group on
 * its own.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * What one of the two player slots holds: the loaded music, its track number, its length and play
 * range in interleaved samples, and its feature data. A music ID or track number of -1 means none.
 */
public class PMGPlayerInformation {

    /** Where the music comes from; the value is the engine's source type. */
    public enum SourceMedia {
        SRCTYPE_SDUSB(0);

        private final int mValue;

        SourceMedia(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * null when no music is loaded.
     */
    private String mFilePath;
    private int mMusicID;
    private int mTrackNo;
    /**
     * 0 after any reset of the slot.
     */
    private int mTotalSample;
    private boolean mLoadError;

    private SourceMedia mSourceMedia;
    /**
     * Level correction factor; after a reset it is 1.0.
     */
    private float mVolumeCorrect;
    /**
     * Interleaved sample where the sound begins; 0 after a reset.
     */
    private int mOffsetSample;
    /**
     * Held by reference: the setter keeps the caller's array without copying it.
     */
    private byte[] mMusicFeatureData;

    /**
     * All four points start at 0. Only ahead and in have their own setters, so mix and out change
     * only through setPlayRange or initPlayRange.
     */
    private int mAheadPoint;
    private int mInPoint;
    private int mMixPoint;
    private int mOutPoint;

    public PMGPlayerInformation() {
        initAll();
    }

    /**
     * Empties the slot: no music, no track, no range, no feature data and no load error.
     */
    public void initAll() {
        mFilePath = null;
        mMusicID = -1;
        mTrackNo = -1;
        mTotalSample = 0;
        mLoadError = false;
        // Feature info and the play range are reset through their own methods, so initAll and
        // clearCurrentTrackData clear exactly what those methods clear.
        initMusicFeatureInfo();
        initPlayRange();
    }

    /**
     * Drops the loaded music of the slot (path, ID, length, range and feature data); the track
     * number and the load error flag stay.
     */
    public void clearCurrentTrackData() {
        mFilePath = null;
        mMusicID = -1;
        mTotalSample = 0;
        initMusicFeatureInfo();
        initPlayRange();
    }

    public void initMusicFeatureInfo() {
        // Source resets to SRCTYPE_SDUSB, the only source defined.
        mSourceMedia = SourceMedia.SRCTYPE_SDUSB;
        mVolumeCorrect = 1.0f;
        mOffsetSample = 0;
        mMusicFeatureData = null;
    }

    public void initPlayRange() {
        mAheadPoint = 0;
        mInPoint = 0;
        mMixPoint = 0;
        mOutPoint = 0;
    }

    /**
     * Takes the points as the engine reports them: ahead, in, mix and out.
     */
    public void setPlayRange(int[] points) {
        // points needs at least four entries; a shorter array throws
        // ArrayIndexOutOfBoundsException after the earlier fields are already written. The values
        // are copied, not the array.
        mAheadPoint = points[0];
        mInPoint = points[1];
        mMixPoint = points[2];
        mOutPoint = points[3];
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public int getMusicID() {
        return mMusicID;
    }

    public void setMusicID(int musicID) {
        mMusicID = musicID;
    }

    public int getTrackNo() {
        return mTrackNo;
    }

    public void setTrackNo(int trackNo) {
        mTrackNo = trackNo;
    }

    public int getTotalSample() {
        return mTotalSample;
    }

    public void setTotalSample(int totalSample) {
        mTotalSample = totalSample;
    }

    public boolean getLoadError() {
        return mLoadError;
    }

    public void setLoadError(boolean loadError) {
        mLoadError = loadError;
    }

    public SourceMedia getSourceMedia() {
        return mSourceMedia;
    }

    public void setSourceMedia(SourceMedia sourceMedia) {
        mSourceMedia = sourceMedia;
    }

    public float getVolumeCorrect() {
        return mVolumeCorrect;
    }

    public void setVolumeCorrect(float volumeCorrect) {
        mVolumeCorrect = volumeCorrect;
    }

    public int getOffsetSample() {
        return mOffsetSample;
    }

    public void setOffsetSample(int offsetSample) {
        mOffsetSample = offsetSample;
    }

    public byte[] getMusicFeatureData() {
        return mMusicFeatureData;
    }

    public void setMusicFeatureData(byte[] musicFeatureData) {
        mMusicFeatureData = musicFeatureData;
    }

    public int getAheadPoint() {
        return mAheadPoint;
    }

    public void setAheadPoint(int aheadPoint) {
        mAheadPoint = aheadPoint;
    }

    public int getInPoint() {
        return mInPoint;
    }

    public void setInPoint(int inPoint) {
        mInPoint = inPoint;
    }

    public int getMixPoint() {
        return mMixPoint;
    }

    public int getOutPoint() {
        return mOutPoint;
    }
}
