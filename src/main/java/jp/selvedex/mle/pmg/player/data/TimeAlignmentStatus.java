/*
 * Holds one TimeAlignmentValue and defines the preset and seat numbers that go with it; each enum
 * constant carries the engine's integer through getValue.
 */
package jp.selvedex.mle.pmg.player.data;

/**
 * The time alignment last accepted by the engine.
 */
public class TimeAlignmentStatus {

    /** Preset car segments; the value is the engine's preset number. */
    public enum PresetId {
        /**
         * The values run 0 to 8 in declaration order, so getValue equals ordinal(); keep that
         * order if constants are added.
         */
        MIX_PLY_SEGMENT_ID_A(0),
        MIX_PLY_SEGMENT_ID_B(1),
        MIX_PLY_SEGMENT_ID_C(2),
        MIX_PLY_SEGMENT_ID_A_FRONT(3),
        MIX_PLY_SEGMENT_ID_B_FRONT(4),
        MIX_PLY_SEGMENT_ID_C_FRONT(5),
        MIX_PLY_SEGMENT_ID_A_ALL(6),
        MIX_PLY_SEGMENT_ID_B_ALL(7),
        MIX_PLY_SEGMENT_ID_C_ALL(8);

        private final int mValue;

        PresetId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** Listening seat; the value is the engine's seat number. */
    public enum SeatPosition {
        LEFT(0),
        RIGHT(1);

        private final int mValue;

        SeatPosition(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Starts as an all-zero value, so the getter gives a non-null object until null is set.
     */
    private TimeAlignmentValue mTimeAlignmentValue = new TimeAlignmentValue();

    public TimeAlignmentValue getTimeAlignmentValue() {
        return mTimeAlignmentValue;
    }

    /**
     * The reference is stored as given, so later changes to the passed object show through the
     * getter.
     */
    public void setTimeAlignmentValue(TimeAlignmentValue value) {
        mTimeAlignmentValue = value;
    }
}
