package jp.selvedex.mle.soundtune.sys;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.config.PresetTables;

/**
 * Gets the SIM card's country code.
 */
public class CountryCodeHelper {
    private static final String TAG = "SoundTune[" + CountryCodeHelper.class.getSimpleName() + "]";

    @Nullable
    public static String getSimCountryCode(Context context) {
        // If autoApply is on, return "jp" as the Country Code.
        if (PresetTables.autoApply) {
            return "jp";
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns an empty string when there is no telephony service. getSimCountryIso also
        // returns an empty string when no SIM is present.
        return telephonyManager != null ? telephonyManager.getSimCountryIso() : "";
    }
}
