/*
 * Holds the single result-extra key of the add-on store; the private constructor keeps the class
 * from being instantiated.
 */
package jp.selvedex.mle.soundtune.activity;

/**
 * What the add-on store screen hands back to the screen that opened it for a result.
 */
public final class AddonStoreHelper {

    private AddonStoreHelper() {
    }

    /**
     * The result extra under which the store returns the ids (an Integer[]) of the add-ons bought
     * there; none bought leaves it empty or absent.
     */
    public static String registerStateReceiver() {
        return "purchased_addon_ids";
    }
}
