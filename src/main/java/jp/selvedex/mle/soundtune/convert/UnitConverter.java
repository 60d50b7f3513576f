package jp.selvedex.mle.soundtune.convert;

/**
 * Provides utility methods for converting measurement units.
 */
public final class UnitConverter {

    /** The log tag string */
    public static final String TAG_LOG = "SoundTune["+ UnitConverter.class.getSimpleName()+"]";


    /**
     * Converts a value from centimeters to millimeters.
     *
     * @param cm the value in centimeters
     * @return the value converted to millimeters
     */
    public static float cmToMm(float cm) {
        // Example: 2.5 cm becomes 25 mm.
        return cm * 10;
    }


    /**
     * Multiplies the value by 0.3937, the number of inches per centimeter.
     *
     * @param cm the value to convert
     * @return the converted value in inches
     */
    public static double cmToInch(float cm) {
        // Example: 10 gives 3.937; the float product is widened to double, so float rounding
        // remains.
        return cm * 0.3937f;
    }

    /**
     * Converts a value from inches to centimeters.
     *
     * @param inch the value in inches
     * @return the value converted to centimeters
     */
    public static float inchToCm(float inch) {
        // Example: 2 inches becomes 5.08 cm.
        return inch * 2.54f;
    }

}
