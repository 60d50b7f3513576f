/*
 * Holder for the minimum and maximum output level; the setters store any value and do not check
 * that the minimum stays below the maximum.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * The output level range of the engine in dB. Both ends are 0 until the engine reports them.
 */
public class OutputLevelRange {
    private float mMinLevel;
    private float mMaxLevel;

    public float getMinLevel() {
        return mMinLevel;
    }

    public void setMinLevel(float minLevel) {
        mMinLevel = minLevel;
    }

    public float getMaxLevel() {
        return mMaxLevel;
    }

    public void setMaxLevel(float maxLevel) {
        mMaxLevel = maxLevel;
    }
}
