/*
 * Copies per-channel delay values from a TimeAlignmentValue into an int array whose slot layout
 * depends on the SpeakerLayout. fillTimeAlignment wraps the value in a private reader, and a
 * switch on the layout picks which reader getters fill which array slots. Slots that a layout does
 * not name keep whatever the caller already put there. Several reader getters are alternate names
 * for the same ch0, ch1 or rear-center field, so different layouts can draw on one source field
 * under different names.
 */
package jp.selvedex.mle.soundtune.service.sync;

import jp.selvedex.mle.pmg.player.data.TimeAlignmentValue;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;

/**
 * Converter between TimeAlignment and Car time alignment values.
 * <p>
 * For converting values, see {@link TimeAlignmentConverter#fillTimeAlignment(int[], TimeAlignmentValue, SpeakerLayout)}.
 */
public class TimeAlignmentConverter {
    private static final String TAG = "ASP[" + TimeAlignmentConverter.class.getSimpleName() + "]";

    /**
     * Fills time alignment values from {@code TimeAlignmentValue} to {@code carValues}.
     *
     * @param carValues The array of time alignment value.
     * @param ta        The time alignment value.
     * @param layout    The speaker layout.
     */
    public static void fillTimeAlignment(int[] carValues, TimeAlignmentValue ta, SpeakerLayout layout) {

        // The reader holds ta only for this call, and ta is not checked for null; the first getter
        // a layout calls dereferences it.
        TimeAlignmentReader reader = new TimeAlignmentReader(ta);

        // Slots 0 and 1 take the ch0 (network high) pair, 2 and 3 the ch1 (network mid) pair, and
        // 4 a rear value. Layouts that write slot 4 need an array of at least five elements, while
        // STANDARD_FL_FR needs only two. A null layout throws NullPointerException at the switch.
        switch (layout) {

            case STANDARD_FL_FR:
                carValues[0] = reader.getLeftCh0Delay();
                carValues[1] = reader.getRightCh0Delay();
                break;

            case STANDARD_FL_FR_SW:
                carValues[0] = reader.getLeftCh0Delay();
                carValues[1] = reader.getRightCh0Delay();
                carValues[4] = reader.getRearCenterDelay();
                break;

            case STANDARD_FL_FR_RLSW_RRSW:
                carValues[0] = reader.getLeftCh0Delay();
                carValues[1] = reader.getRightCh0Delay();
                // Slot 4 is filled from right_ch1 through getRearRightSubDelay, not from
                // rear_center as in the SW layouts, and left_ch1 is copied nowhere for this
                // layout.
                carValues[4] = reader.getRearRightSubDelay();
                break;

            case STANDARD_FL_FR_RL_RR:
                carValues[0] = reader.getLeftCh0Delay();
                carValues[1] = reader.getRightCh0Delay();
                carValues[2] = reader.getLeftCh1Delay();
                carValues[3] = reader.getRightCh1Delay();
                break;

            case STANDARD_FL_FR_RL_RR_SW:
                carValues[0] = reader.getLeftCh0Delay();
                carValues[1] = reader.getRightCh0Delay();
                carValues[2] = reader.getLeftCh1Delay();
                carValues[3] = reader.getRightCh1Delay();
                carValues[4] = reader.getRearCenterDelay();
                break;

            case NETWORK_HL_HR_ML_MR:
                carValues[0] = reader.getNetworkHighLeftDelay();
                carValues[1] = reader.getNetworkHighRightDelay();

                // NOTE: read RL value as midLeft, too.
                carValues[2] = reader.getNetworkMidLeftDelay();
                carValues[3] = reader.getNetworkMidRightDelay();
                break;

            case NETWORK_HL_HR_ML_MR_SW:
                carValues[0] = reader.getNetworkHighLeftDelay();
                carValues[1] = reader.getNetworkHighRightDelay();

                // NOTE: read RL value as midLeft, too.
                carValues[2] = reader.getNetworkMidLeftDelay();
                carValues[3] = reader.getNetworkMidRightDelay();

                carValues[4] = reader.getRearCenterDelay();
                break;

            // Any other layout leaves carValues unchanged.
            default:
                break;
        }

    }

    /**
     * Reads delay values from a {@code TimeAlignmentValue}.
     */
    private static class TimeAlignmentReader {

        private TimeAlignmentValue timeAlignment;

        public TimeAlignmentReader(TimeAlignmentValue value) {
            this.timeAlignment = value;
        }

        public int getLeftCh0Delay() {
            return timeAlignment.getLeft_ch0();
        }

        public int getRightCh0Delay() {
            return timeAlignment.getRight_ch0();
        }

        /**
         * The network high pair is the ch0 pair under another name, so network and standard
         * layouts fill slots 0 and 1 from the same fields.
         */
        public int getNetworkHighLeftDelay() {
            return getLeftCh0Delay();
        }

        public int getNetworkHighRightDelay() {
            return getRightCh0Delay();
        }

        public int getLeftCh1Delay() {
            return timeAlignment.getLeft_ch1();
        }

        public int getRightCh1Delay() {
            return timeAlignment.getRight_ch1();
        }

        public int getNetworkMidLeftDelay() {
            return getLeftCh1Delay();
        }

        public int getNetworkMidRightDelay() {
            return getRightCh1Delay();
        }

        /**
         * Returns right_ch1, the same field that getRightCh1Delay and getNetworkMidRightDelay
         * read.
         */
        public int getRearRightSubDelay() {
            return getRightCh1Delay();
        }

        public int getRearCenterDelay() {
            return timeAlignment.getRear_center();
        }

    }

}
