/*
 * Unlike the points in PMGPlayerInformation, which count samples, these hold milliseconds and have
 * no ahead point; the setters do not check that in, mix and out are in order.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * Play range of a track in milliseconds: where play starts (in), where mixing into the next track
 * starts (mix) and where the track ends (out).
 */
public class PlayRange {
    private int mInPoint;
    private int mMixPoint;
    private int mOutPoint;

    public int getInPoint() {
        return mInPoint;
    }

    public void setInPoint(int inPoint) {
        mInPoint = inPoint;
    }

    public int getMixPoint() {
        return mMixPoint;
    }

    public void setMixPoint(int mixPoint) {
        mMixPoint = mixPoint;
    }

    public int getOutPoint() {
        return mOutPoint;
    }

    public void setOutPoint(int outPoint) {
        mOutPoint = outPoint;
    }
}
