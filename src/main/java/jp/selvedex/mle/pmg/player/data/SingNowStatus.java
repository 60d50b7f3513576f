/*
 * Holds the Sing Now settings as plain fields with a getter and setter each, with no checks or
 * locking. A new instance has Sing Now and emphasis off, guide balance 1.0, guide mode 0 and an
 * empty TTS version.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * Sing Now settings as last accepted by the engine.
 */
public class SingNowStatus {
    private boolean mSingNowEnable = false;
    private float mGuideBalance = 1.0f;
    private boolean mEmphasiseEnable = false;
    private int mGuideMode = 0;
    /**
     * Starts empty rather than null, so getTTSVersion gives a string until a caller stores null.
     */
    private String mTTSVersion = "";

    public boolean isSingNowEnable() {
        return mSingNowEnable;
    }

    public void setSingNowEnable(boolean enable) {
        mSingNowEnable = enable;
    }

    public float getGuideBalance() {
        return mGuideBalance;
    }

    public void setGuideBalance(float guideBalance) {
        mGuideBalance = guideBalance;
    }

    public boolean isEmphasiseEnable() {
        return mEmphasiseEnable;
    }

    public void setEmphasiseEnable(boolean enable) {
        mEmphasiseEnable = enable;
    }

    public int getGuideMode() {
        return mGuideMode;
    }

    public void setGuideMode(int guideMode) {
        mGuideMode = guideMode;
    }

    public String getTTSVersion() {
        return mTTSVersion;
    }

    public void setTTSVersion(String version) {
        mTTSVersion = version;
    }
}
