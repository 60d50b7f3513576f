/*
 * Holds nine independent int delays as plain fields with a getter and setter each. Nothing ties
 * the left and right of a channel together and no setter checks a range, so any int is kept as
 * given.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * Speaker delays in the engine's layout: a left/right pair for each of the channels 0 to 3, and
 * the rear center. A new value has every delay at 0.
 */
public class TimeAlignmentValue {
    /**
     * Java starts every int field at 0, which is what gives a new value all delays at 0.
     */
    private int mLeft_ch0;
    private int mRight_ch0;
    private int mLeft_ch1;
    private int mRight_ch1;
    private int mLeft_ch2;
    private int mRight_ch2;
    private int mLeft_ch3;
    private int mRight_ch3;
    /**
     * Rear center stands alone, with no left/right pair.
     */
    private int mRear_center;

    public int getLeft_ch0() {
        return mLeft_ch0;
    }

    public void setLeft_ch0(int value) {
        mLeft_ch0 = value;
    }

    public int getRight_ch0() {
        return mRight_ch0;
    }

    public void setRight_ch0(int value) {
        mRight_ch0 = value;
    }

    public int getLeft_ch1() {
        return mLeft_ch1;
    }

    public void setLeft_ch1(int value) {
        mLeft_ch1 = value;
    }

    public int getRight_ch1() {
        return mRight_ch1;
    }

    public void setRight_ch1(int value) {
        mRight_ch1 = value;
    }

    public int getLeft_ch2() {
        return mLeft_ch2;
    }

    public void setLeft_ch2(int value) {
        mLeft_ch2 = value;
    }

    public int getRight_ch2() {
        return mRight_ch2;
    }

    public void setRight_ch2(int value) {
        mRight_ch2 = value;
    }

    public int getLeft_ch3() {
        return mLeft_ch3;
    }

    public void setLeft_ch3(int value) {
        mLeft_ch3 = value;
    }

    public int getRight_ch3() {
        return mRight_ch3;
    }

    public void setRight_ch3(int value) {
        mRight_ch3 = value;
    }

    public int getRear_center() {
        return mRear_center;
    }

    public void setRear_center(int value) {
        mRear_center = value;
    }
}
