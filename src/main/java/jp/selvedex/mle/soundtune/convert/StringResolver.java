/*
 * Resolves string resources by name at run time in the app's own package, and falls back to given
 * text when no resource has that name.
 */
package jp.selvedex.mle.soundtune.convert;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Looks up a string resource by its name, such as a manufacturer key or a car model name key.
 */
public class StringResolver {

    /**
     * Returns the string resource named key, or the key itself when there is no such resource.
     */
    @NonNull
    public static String resolve(@NonNull Context context, @NonNull String key) {
        // The key serves as its own fallback, so the result is the key itself whenever no resource
        // matches.
        return resolve(context, key, key);
    }

    /**
     * Returns the string resource named key, or fallback when there is no such resource.
     */
    public static String resolve(@NonNull Context context, @NonNull String key, String fallback) {
        // getIdentifier returns 0 when no string of that name exists in this package, and that 0
        // is what selects the fallback.
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : fallback;
    }
}
