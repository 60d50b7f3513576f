/*
 * Plain holder of filter settings: an enable mask built from FilterFunctionId bits, a vocal cancel
 * flag, and one mode per filter. The setters store values as given, and nothing ties a mode to its
 * bit in the mask or checks the mask.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * The filter functions enabled in the engine and the mode each one is set to. The enable mask is
 * an OR of FilterFunctionId values.
 */
public class FilterStatus {

    /** Filter functions; the values are the engine's bits. */
    public enum FilterFunctionId {
        /**
         * NONE has no bit, so a mask of 0 enables nothing; VOCAL_CANCEL | BEAT_BLASTER gives 0x03.
         */
        NONE(0x00),
        VOCAL_CANCEL(0x01),
        BEAT_BLASTER(0x02),
        SOUND_FIELD_CONTROLLER(0x04),
        APPLAUSE_EFFECT(0x08);

        private final int mValue;

        FilterFunctionId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * getValue gives 0 for OFF, 1 for LOW and 2 for HIGH.
     */
    public enum BeatBlasterMode {
        OFF(0),
        LOW(1),
        HIGH(2);

        private final int mValue;

        BeatBlasterMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Five modes numbered 0 to 4, with OFF as 0.
     */
    public enum SoundFieldMode {
        OFF(0),
        DOME(1),
        STADIUM(2),
        LIVE_REC(3),
        LIVE(4);

        private final int mValue;

        SoundFieldMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Applause effects; the engine takes the ordinal. */
    public enum ApplauseEffectMode {
        /**
         * The ordinals run from 0 to 3 in this order, so inserting or reordering constants changes
         * the codes sent.
         */
        ApplauseModeOff,
        ApplauseModeArena_M,
        ApplauseModeClub_M,
        ApplauseModeHall_M
    }

    private int mFilterFunctionEnable = FilterFunctionId.NONE.getValue();
    /**
     * Kept apart from the VOCAL_CANCEL bit of the mask; setting one does not change the other.
     */
    private boolean mVocalCancelEnable = false;
    private BeatBlasterMode mBeatBlasterMode = BeatBlasterMode.OFF;
    private SoundFieldMode mSoundFieldMode = SoundFieldMode.OFF;
    private ApplauseEffectMode mApplauseEffectMode = ApplauseEffectMode.ApplauseModeOff;

    public int getFilterFunctionEnable() {
        return mFilterFunctionEnable;
    }

    /**
     * Stored as given, including bits that no FilterFunctionId defines.
     */
    public void setFilterFunctionEnable(int filterFunctionIds) {
        mFilterFunctionEnable = filterFunctionIds;
    }

    public boolean isVocalCancelEnable() {
        return mVocalCancelEnable;
    }

    public void vocalCancelEnable(boolean enable) {
        mVocalCancelEnable = enable;
    }

    public BeatBlasterMode getBeatBlasterMode() {
        return mBeatBlasterMode;
    }

    public void setBeatBlasterMode(BeatBlasterMode mode) {
        mBeatBlasterMode = mode;
    }

    public SoundFieldMode getSoundFieldMode() {
        return mSoundFieldMode;
    }

    public void setSoundFieldMode(SoundFieldMode mode) {
        mSoundFieldMode = mode;
    }

    public ApplauseEffectMode getApplauseEffectMode() {
        return mApplauseEffectMode;
    }

    public void setApplauseEffectMode(ApplauseEffectMode mode) {
        mApplauseEffectMode = mode;
    }
}
