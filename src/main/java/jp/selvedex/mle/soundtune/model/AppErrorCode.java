/*
 * Lists the error codes the app can report, each wrapping a fixed int, and maps every constant
 * through separate switch statements to dialog data: whether it is shown, whether it is critical,
 * which buttons appear and in what order, which title and body strings to load, and a log-style
 * description. A dialog builder can combine getTitleResId, getBodyResId, getButtons and
 * getFormattedErrorCode, but must check for a 0 resource ID and a null button array, which mean
 * nothing is defined. The switches share no data, so a new constant needs a case in each one or it
 * falls to the default branches, or to null in getButtons.
 */
package jp.selvedex.mle.soundtune.model;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;

/**
 * A list of the error codes that the app can report. Each code provides the title, body and
 * buttons used to build its error dialog, and a human-readable description via
 * {@link #toString()}.
 */
public enum AppErrorCode {
    /** A special value indicating that no error has occurred. */
    NOERROR(-666),
    /**
     * Code -100 is negative, which sets it apart from the positive APPERR range; isUserVisible
     * reports it hidden, yet it still has its own title and body and a DISMISS then FAQ button
     * pair.
     */
    UNSUPPORTED_DEVICE_AOA(-100),

    /**
     * APPERR_010 is also hidden by isUserVisible; it has a title, a body and the single
     * FORCEUPDATE button, while toString gives it only the bare prefix.
     */
    APPERR_010(10),
    APPERR_110(110),

    APPERR_220(220),

    /**
     * APPERR_310 has buttons OK then CANCEL and a toString text, but no title or body, so both
     * resource ID methods return 0 for it.
     */
    APPERR_310(310),
    APPERR_320(320),

    /**
     * Of 420, 421 and 422 only 422 counts as critical; all three have a title, a body and a single
     * DISMISS button.
     */
    APPERR_420(420),
    APPERR_421(421),
    APPERR_422(422),

    /**
     * In the 500s, 502 and 506 to 509 return an empty button array rather than null, and 503 to
     * 506 share one body string, the caution506 one.
     */
    APPERR_500(500),
    APPERR_501(501),
    APPERR_502(502),
    APPERR_503(503),
    APPERR_504(504),
    APPERR_505(505),
    APPERR_506(506),
    APPERR_507(507),
    APPERR_508(508),
    APPERR_509(509),
    APPERR_510(510),
    APPERR_511(511),
    APPERR_512(512),
    APPERR_513(513),
    /**
     * APPERR_513 and APPERR_514 appear in no switch case, so they take every default: visible,
     * critical, null buttons, 0 for both resource IDs and a bare toString prefix.
     */
    APPERR_514(514),
    /**
     * 520 and 523 are not critical, get empty button arrays and have neither title nor body,
     * leaving only their toString text.
     */
    APPERR_520(520),
    APPERR_523(523),

    /**
     * 530 to 534 get empty button arrays, while 535 to 539 and 541 get CANCEL then OK; only 530 to
     * 533 and 541 have a body, and only 541 has a title.
     */
    APPERR_530(530),
    APPERR_531(531),
    APPERR_532(532),
    APPERR_533(533),
    APPERR_534(534),
    APPERR_535(535),
    APPERR_536(536),
    APPERR_537(537),
    APPERR_538(538),
    APPERR_539(539),
    APPERR_541(541),

    /**
     * All of 600 to 605 except 603 pair NO_THANKS with RESET and have a title and a body; 603 is
     * hidden, with OK and a body but no title.
     */
    APPERR_600(600),
    APPERR_601(601),
    APPERR_602(602),
    APPERR_603(603),
    APPERR_604(604),
    APPERR_605(605),

    /**
     * 701 and 702 follow the same NO_THANKS, RESET pattern, each with its own title and body.
     */
    APPERR_701(701),
    APPERR_702(702),

    /**
     * 800 and 801 share one title but differ in body and buttons; 820 has DISMISS only and no
     * title or body, so its resource ID methods return 0.
     */
    APPERR_800(800),
    APPERR_801(801),
    APPERR_820(820);


    /* ***********************************************************************
     * IMPLEMENTATION:
     * ***********************************************************************/

    /* Enum member variables
     * ======================================== */
    /** The numeric error code. */
    private final int errorCode;

    /* Private methods
     * ======================================== */
    /**
     * Instantiates a new AppErrorCode enum with a defined <code>int</code> value.
     *
     * @param code the <code>int</code> error code value.
     */
    private AppErrorCode(int code) {
        // Stores the code given in each constant's declaration; the values are distinct here, but
        // nothing in the enum checks that, and it offers no lookup from code to constant.
        errorCode = code;
    }

    /* Public methods
     * ======================================== */
    /**
     * Gets the numeric code for this error.
     *
     * @return the <code>int</code> code for this error.
     */
    public int getCode() {
        // getCode and getNumericCode return the same field; toString and getFormattedErrorCode
        // both read it through getNumericCode.
        return errorCode;
    }

    /**
     * Gets the numeric code for this error as an primitive (<code>int</code>).
     *
     * @return the <code>int</code> code for this error.
     */
    public int getNumericCode() {
        return errorCode;
    }

    /**
     * Whether or not the error is shown to the user.
     *
     * @return <code>false</code> for NOERROR, UNSUPPORTED_DEVICE_AOA, APPERR_010 and APPERR_603,
     * <code>true</code> otherwise.
     */
    public boolean isUserVisible() {
        // The true start value is overwritten in every branch, so the switch alone decides the
        // result.
        boolean visible = true;

        // Exactly four constants are hidden; every other one reports visible, including those with
        // no title or body such as APPERR_820.
        switch (this) {
            case NOERROR:
            case APPERR_010:
            case APPERR_603:
            case UNSUPPORTED_DEVICE_AOA:
                visible = false;
                break;
            default:
                visible = true;
                break;
        }

        return visible;
    }

    /**
     * Whether or not the error is critical.
     *
     * @return <code>true</code> if the error is critical, <code>false</code> otherwise.
     */
    public boolean isCritical() {
        boolean critical = false;

        // Five constants are non-critical and all others count as critical, even hidden ones such
        // as APPERR_603 and UNSUPPORTED_DEVICE_AOA; for example APPERR_422 is critical while 420
        // and 421 are not.
        switch (this) {
            case NOERROR:
            case APPERR_420:
            case APPERR_421:
            case APPERR_520:
            case APPERR_523:
                critical = false;
                break;
            default:
                critical = true;
                break;
        }

        return critical;
    }

    /**
     * Gets the button sequence as an array of the enumerated {@link ErrorButton} instances to use
     * when building buttons in the error dialog.
     *
     * @return the {@link ErrorButton} array defined for this {@link AppErrorCode}, or
     * <code>null</code> if none is defined.
     */
    public ErrorButton[] getButtons() {
        // Stays null for NOERROR, APPERR_513 and APPERR_514, which no case sets; this differs from
        // the empty array returned for 502, 506 to 509, 520, 523 and 530 to 534, so callers must
        // tell null apart from length 0.
        ErrorButton[] buttons = null;

        // Array order is the order the buttons are given: 501 lists CANCEL then OK while 310 lists
        // OK then CANCEL, and 801 puts FAQ before DISMISS. Each call builds a new array, so a
        // caller may change it without affecting later calls.
        switch (this) {
            case APPERR_010:
                buttons = new ErrorButton[]{ErrorButton.FORCEUPDATE};
                break;
            case APPERR_603:
                buttons = new ErrorButton[]{ErrorButton.OK};
                break;

            case UNSUPPORTED_DEVICE_AOA:
                buttons = new ErrorButton[]{ErrorButton.DISMISS, ErrorButton.FAQ};
                break;
            case APPERR_110:
                buttons = new ErrorButton[]{ErrorButton.OK};
                break;

            case APPERR_220:
                buttons = new ErrorButton[] {ErrorButton.DISMISS};
                break;

            case APPERR_310:
                buttons = new ErrorButton[]{ErrorButton.OK, ErrorButton.CANCEL};
                break;
            case APPERR_320:
                buttons = new ErrorButton[]{ErrorButton.DISMISS};
                break;

            case APPERR_420:
                buttons = new ErrorButton[] {ErrorButton.DISMISS};
                break;
            case APPERR_421:
                buttons = new ErrorButton[] {ErrorButton.DISMISS};
                break;
            case APPERR_422:
                buttons = new ErrorButton[] {ErrorButton.DISMISS};
                break;

            case APPERR_500:
                buttons = new ErrorButton[]{ErrorButton.OK};
                break;
            case APPERR_501:
                buttons = new ErrorButton[]{ErrorButton.CANCEL, ErrorButton.OK};
                break;
            case APPERR_502:
                buttons = new ErrorButton[0];
                break;
            case APPERR_503:
            case APPERR_504:
            case APPERR_505:
                buttons = new ErrorButton[]{ErrorButton.CANCEL, ErrorButton.OK};
                break;
            case APPERR_506:
            case APPERR_507:
            case APPERR_508:
            case APPERR_509:
                buttons = new ErrorButton[0];
                break;
            case APPERR_510:
                buttons = new ErrorButton[]{ErrorButton.CANCEL, ErrorButton.OK};
                break;
            case APPERR_511:
            case APPERR_512:
                buttons = new ErrorButton[]{ErrorButton.DISMISS};
                break;
            case APPERR_520:
            case APPERR_523:
                buttons = new ErrorButton[0];
                break;

            case APPERR_530:
            case APPERR_531:
            case APPERR_532:
            case APPERR_533:
            case APPERR_534:
                buttons = new ErrorButton[0];
                break;
            case APPERR_535:
            case APPERR_536:
            case APPERR_537:
            case APPERR_538:
            case APPERR_539:
            case APPERR_541:
                buttons = new ErrorButton[]{ErrorButton.CANCEL, ErrorButton.OK};
                break;

            case APPERR_600:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;
            case APPERR_601:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;
            case APPERR_602:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;
            case APPERR_604:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;
            case APPERR_605:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;

            case APPERR_701:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;
            case APPERR_702:
                buttons = new ErrorButton[]{ErrorButton.NO_THANKS, ErrorButton.RESET};
                break;

            case APPERR_800:
                buttons = new ErrorButton[]{ErrorButton.DISMISS};
                break;
            case APPERR_801:
                buttons = new ErrorButton[]{ErrorButton.FAQ, ErrorButton.DISMISS};
                break;

            case APPERR_820:
                buttons = new ErrorButton[] {ErrorButton.DISMISS};
                break;

            case NOERROR:
                break;
        }

        return buttons;
    }

    /**
     * Gets the {@link StringRes} for the title of the error dialog.
     *
     * <p>If no title is defined for the error, the string resource ID returned is 0, which is
     * <strong>not a valid string resource ID</strong>.</p>
     *
     * @return the error title {@link StringRes} ID value, or 0 if none is defined.
     */
    @StringRes
    public int getTitleResId() {
        // Declared final and assigned in each branch; the default branch is what lets the compiler
        // see it as always assigned.
        final int titleResId;

        switch (this) {
            case APPERR_010:
                titleResId = R.string.app_caution010_title;
                break;

            case UNSUPPORTED_DEVICE_AOA:
                titleResId = R.string.app_caution_title_device_not_compatible_with_a_o_a;
                break;
            case APPERR_110:
                titleResId = R.string.app_caution110_title;
                break;

            case APPERR_220:
                titleResId = R.string.app_caution220_title;
                break;

            case APPERR_320:
                titleResId = R.string.app_caution320_title;
                break;

            case APPERR_420:
                titleResId = R.string.app_caution420_title;
                break;
            case APPERR_421:
                titleResId = R.string.app_caution421_title;
                break;
            case APPERR_422:
                titleResId = R.string.app_caution422_title;
                break;

            case APPERR_500:
                titleResId = R.string.app_caution500_title;
                break;
            case APPERR_501:
                titleResId = R.string.app_caution501_title;
                break;
            case APPERR_512:
                titleResId = R.string.app_caution512_title;
                break;
            case APPERR_541:
                titleResId = R.string.app_caution541_title;
                break;

            case APPERR_600:
                titleResId = R.string.app_caution600_title;
                break;
            case APPERR_601:
                titleResId = R.string.app_caution601_title;
                break;
            case APPERR_602:
                titleResId = R.string.app_caution602_title;
                break;
            case APPERR_604:
                titleResId = R.string.app_caution604_title;
                break;
            case APPERR_605:
                titleResId = R.string.app_caution605_title;
                break;

            case APPERR_701:
                titleResId = R.string.app_caution701_title;
                break;
            case APPERR_702:
                titleResId = R.string.app_caution702_title;
                break;

            // Both share the same title.
            case APPERR_800:
            case APPERR_801:
                titleResId = R.string.app_caution801_title;
                break;

            // Gives 0 for NOERROR, 310, 502 to 511, 513, 514, 520, 523, 530 to 539, 603 and 820,
            // so the result must be tested before any string lookup.
            default:
                titleResId = 0;
                break;
        }

        return titleResId;
    }

    /**
     * Gets the {@link StringRes} for the main body of content of the error dialog.
     *
     * <p>If no body is defined for the error, the string resource ID returned is 0, which is
     * <strong>not a valid string resource ID</strong>.</p>
     *
     * @return the error body {@link StringRes} ID value, or 0 if none is defined.
     */
    @StringRes
    public int getBodyResId() {
        // Bodies cover more constants than titles: 603, 502, 503 to 509 and 530 to 533 have a body
        // but no title.
        final int bodyResId;

        switch (this) {
            case APPERR_010:
                bodyResId = R.string.app_caution010_body;
                break;
            case APPERR_603:
                bodyResId = R.string.app_caution603_body;
                break;

            case UNSUPPORTED_DEVICE_AOA:
                bodyResId = R.string.app_caution_body_device_not_compatible_with_a_o_a;
                break;
            case APPERR_110:
                bodyResId = R.string.app_caution110_body;
                break;

            case APPERR_220:
                bodyResId = R.string.app_caution220_body;
                break;

            case APPERR_320:
                bodyResId = R.string.app_caution320_body;
                break;

            case APPERR_420:
                bodyResId = R.string.app_caution420_body;
                break;
            case APPERR_421:
                bodyResId = R.string.app_caution421_body;
                break;
            case APPERR_422:
                bodyResId = R.string.app_caution422_body;
                break;

            case APPERR_500:
                bodyResId = R.string.app_caution500_body;
                break;
            case APPERR_501:
                bodyResId = R.string.app_caution501_body;
                break;
            case APPERR_502:
                bodyResId = R.string.app_caution502_body;
                break;
            case APPERR_503:
            case APPERR_504:
            case APPERR_505:
            case APPERR_506:
                bodyResId = R.string.app_caution506_body;
                break;
            case APPERR_507:
                bodyResId = R.string.app_caution507_body;
                break;
            case APPERR_508:
                bodyResId = R.string.app_caution508_body;
                break;
            case APPERR_509:
                bodyResId = R.string.app_caution509_body;
                break;
            case APPERR_512:
                bodyResId = R.string.app_caution512_body;
                break;

            case APPERR_530:
                bodyResId = R.string.app_caution530_body;
                break;
            case APPERR_531:
                bodyResId = R.string.app_caution531_body;
                break;
            case APPERR_532:
                bodyResId = R.string.app_caution532_body;
                break;
            case APPERR_533:
                bodyResId = R.string.app_caution533_body;
                break;
            case APPERR_541:
                bodyResId = R.string.app_caution541_body;
                break;

            case APPERR_600:
                bodyResId = R.string.app_caution600_body;
                break;
            case APPERR_601:
                bodyResId = R.string.app_caution601_body;
                break;
            case APPERR_602:
                bodyResId = R.string.app_caution602_body;
                break;
            case APPERR_604:
                bodyResId = R.string.app_caution604_body;
                break;
            case APPERR_605:
                bodyResId = R.string.app_caution605_body;
                break;

            case APPERR_701:
                bodyResId = R.string.app_caution701_body;
                break;
            case APPERR_702:
                bodyResId = R.string.app_caution702_body;
                break;

            case APPERR_800:
                bodyResId = R.string.app_caution800_body;
                break;
            case APPERR_801:
                bodyResId = R.string.app_caution801_body;
                break;

            // Gives 0 for NOERROR, 310, 510, 511, 513, 514, 520, 523, 534 to 539 and 820.
            default:
                bodyResId = 0;
                break;
        }

        return bodyResId;
    }

    /**
     * Provides a consistently formatted message when printing an instance of this enumeration as
     * a String.
     *
     * @return a standard formatted and human-readable description of this enumeration instance.
     */
    @Override
    public String toString() {
        // 100 is only the starting capacity; the builder grows for longer texts such as the 523
        // message.
        StringBuilder errorMessage = new StringBuilder(100);
        // Every result starts with this prefix, e.g. APPERR_600 gives "AppErrorCode[600]: Com:
        // PING timeout occurred".
        errorMessage.append("AppErrorCode[").append(getNumericCode()).append("]: ");

        switch (this) {
            case NOERROR:
                errorMessage.append("No Error");
                break;
            case APPERR_820:
                errorMessage.append("Drive Restriction is Now On");
                break;
            case APPERR_603:
                errorMessage.append("ConnectionStatus: Now Disconnected with Processor");
                break;

            case UNSUPPORTED_DEVICE_AOA:
                errorMessage.append("AOA connection is not supported on this device.");
                // The second part begins with a space so the two sentences do not run together.
                errorMessage.append(" Please try OTG connection, Thank you.");
                break;

            case APPERR_110:
                errorMessage.append("Music Loading Error");
                break;
            case APPERR_220:
                errorMessage.append("Effect XOR Spec Violation (Super Todoroki Sound)");
                break;
            case APPERR_310:
                errorMessage.append("EQ Band Type Change (31->13) Rest of Thinning Data Will be Lost");
                break;
            case APPERR_320:
                errorMessage.append("Effect XOR Spec Violation (MakeupEQ)");
                break;
            case APPERR_420:
                errorMessage.append("Enable Sound Effect While CAR Source Mode");
                break;
            case APPERR_421:
                errorMessage.append("Switch Source Mode while Sound Effect Enabled");
                break;

            case APPERR_500:
                errorMessage.append("Bank Data Can Not Open");
                break;
            case APPERR_501:
                errorMessage.append("Format & Parse Error: Read User Configuration");
                break;
            case APPERR_502:
                errorMessage.append("SourceCalibration: Analyze failed");
                break;
            case APPERR_510:
                errorMessage.append("SpeakerSettingsBank: Connect While Editing Bank (SAMPLE||CUSTOM)");
                break;
            case APPERR_511:
                errorMessage.append("ConnectionStatus: Now Disconnected with Processor While Processor Tuning");
                break;
            case APPERR_512:
                errorMessage.append("SourceCalibration: Cancelled");
                break;
            case APPERR_520:
                errorMessage.append("Open SpeakerSettingsBank View When SourceCalibration Data Not Set");
                break;
            case APPERR_523:
                errorMessage.append("SourceCalibration: Ignore ModeChangeRequestedEvent While SourceCalibration Data Calculation");
                break;

            case APPERR_600:
                errorMessage.append("Com: PING timeout occurred");
                break;
            case APPERR_601:
                errorMessage.append("Com: Response Error occurred");
                break;
            case APPERR_602:
                errorMessage.append("Com: Received ERROR_MIDI_SEND from PMGLib");
                break;
            case APPERR_604:
                errorMessage.append("Com: Received Communication Error Occurred Event");
                break;
            case APPERR_605:
                errorMessage.append("Com: Received Invalid Packet Received Event");
                break;
            case APPERR_701:
                errorMessage.append("Com: Received System Error Occurred - System Error ID = 8000");
                break;
            case APPERR_702:
                errorMessage.append("Com: Received System Error Occurred - System Error ID = 8001");
                break;

            case APPERR_800:
                errorMessage.append("PMGLibrary: Error Occurred");
                break;
            // Constants with no text here, such as 010, 422, 503 to 509, 513, 514, 530 to 539, 541
            // and 801, yield only the prefix, e.g. "AppErrorCode[801]: " with its trailing space.
            default:
                break;
        }

        return errorMessage.toString();
    }

    /**
     * Gets a formatted caution (error) code that can be shown in the dialog.
     *
     * @param context an instance of {@link Context} for retrieving the
     *                app_caution_format_error_code string from resources.
     * @return a formatted caution (error) code.
     */
    public String getFormattedErrorCode(Context context) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; the resource string
        // supplies the pattern, so it needs one placeholder that accepts an int, e.g. a %d pattern
        // with APPERR_600 inserts 600.
        return String.format(
            Locale.ENGLISH,
            context.getString(R.string.app_caution_format_error_code),
            getNumericCode()
        );
    }


    /* ***********************************************************************
     * SUPPORTING ENUMERATIONS:
     * ***********************************************************************/

    /**
     * An enumeration of the button types used in error dialogs.
     */
    public enum ErrorButton {
        /** Used to represent no value or button. */
        NONE,
        OK,
        DISMISS,
        CANCEL,
        NO_THANKS,
        RESET,
        FAQ,
        FORCEUPDATE;
    }
}
