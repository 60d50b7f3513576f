/*
 * Converts between SourceType and an integer source code. Codes 1 to 8 convert both ways without
 * loss. STAND_ALONE and UNKNOWN both encode as 0, and 0 decodes to STAND_ALONE, so UNKNOWN comes
 * back as STAND_ALONE.
 */
package jp.selvedex.mle.soundtune.codec;

import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

public class SourceMapper {
    public static int toSourceCode(SourceType source) {
        // Adding a SourceType without a case here makes it silently encode as 0, the same as
        // STAND_ALONE.
        switch (source) {
            case SP_GENUINE_SOURCE:
                return 1;
            case MIX_GENUINE_SOURCE:
                return 2;
            case CAR_SOURCE:
                return 3;
            case THROUGH:
                return 4;
            case SP_OTHER_SOURCE:
                return 5;
            case MIX_OTHER_SOURCE:
                return 6;
            case SP_GENUINE_PURE_SOURCE:
                return 7;
            case MIX_GENUINE_PURE_SOURCE:
                return 8;
            case STAND_ALONE:
            // Both values share code 0, so the decoder below cannot tell them apart.
            case UNKNOWN:
                return 0;
            default:
                return 0;
        }
    }

    public static SourceType toSourceType(int code) {
        // Any code outside 0 to 8, such as 9 or -1, decodes to UNKNOWN.
        switch (code) {
            case 0:
                return SourceType.STAND_ALONE;
            case 1:
                return SourceType.SP_GENUINE_SOURCE;
            case 2:
                return SourceType.MIX_GENUINE_SOURCE;
            case 3:
                return SourceType.CAR_SOURCE;
            case 4:
                return SourceType.THROUGH;
            case 5:
                return SourceType.SP_OTHER_SOURCE;
            case 6:
                return SourceType.MIX_OTHER_SOURCE;
            case 7:
                return SourceType.SP_GENUINE_PURE_SOURCE;
            case 8:
                return SourceType.MIX_GENUINE_PURE_SOURCE;
            default:
                return SourceType.UNKNOWN;
        }
    }
}
