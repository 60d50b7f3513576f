package jp.selvedex.mle.soundtune.convert;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Arrays;

import jp.selvedex.mle.soundtune.blur.BitmapEffectProcessor;

/**
 * Provides utility methods for working with Drawables and Bitmaps.
 * Supports attribute extraction, effect application, state manipulation,
 * resource conversions, and bitmap rendering helpers.
 */
public class DrawableUtils {
    /**
     * Retrieves a Drawable from a TypedArray attribute index, resolving it as a resource ID.
     *
     * @param context the Context used to resolve the Drawable
     * @param array the TypedArray containing the attribute
     * @param index the attribute index to read
     * @return the resolved Drawable, or null if the attribute is absent or unresolved
     */
    public static Drawable getDrawableAttr(Context context, TypedArray array, int index) {
        Drawable drawable = null;
        if (array.hasValue(index)) {
            // -1 is the sentinel for "not a resource reference", e.g. a raw colour value.
            int resId = array.getResourceId(index, -1);
            if (resId != -1) {
                drawable = AppCompatResources.getDrawable(context, resId);
            }
        }
        return drawable;
    }

    /**
     * Removes a specific state integer from a Drawable's state array.
     *
     * @param drawable the Drawable whose states should be modified
     * @param removeState the state integer to remove
     * @return true if the state was removed and applied; false if not found or not applied
     */
    public static boolean removeState(Drawable drawable, int removeState) {
        int[] states = drawable.getState();
        // Allocated at full length; the loop fills only index slots, which copyOf trims away.
        int[] newStates = new int[states.length];
        int index = 0;
        boolean modified = false;

        for (int state : states) {
            // Every occurrence is removed, not just the first.
            if (state == removeState) {
                modified = true;
                continue;
            }
            newStates[index++] = state;
        }

        // setState is skipped when nothing was found; it returns false if the drawable's
        // appearance did not change.
        return modified && drawable.setState(Arrays.copyOf(newStates, index));
    }

    /**
     * Converts a Drawable into a Bitmap, scaling it down to fit a 200dp max dimension.
     *
     * @param context the Context used to resolve display metrics
     * @param drawable the Drawable to convert; may be null
     * @return the rendered Bitmap, or null if the Drawable is null
     */
    public static Bitmap toBitmap(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int maxDp = 200;
        float scale = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, 200 dp becomes 400 px.
        int maxPx = (int) (maxDp * scale);

        // Intrinsic sizes are -1 for drawables without one, such as colour drawables, so those
        // sides fall back to maxPx.
        int origWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : maxPx;
        int origHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : maxPx;

        // Scale down so that neither side exceeds maxPx; never scale up
        float scaleX = (float) Math.min(maxPx, origWidth) / (float) origWidth;
        float scaleY = (float) Math.min(maxPx, origHeight) / (float) origHeight;
        float scaleDraw = Math.min(scaleX, scaleY);

        // Truncation toward zero can make a very thin side 0, which createBitmap rejects.
        int width = (int) (origWidth * scaleDraw);
        int height = (int) (origHeight * scaleDraw);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable draws into its previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Applies an effect to a BitmapDrawable by converting it to a Bitmap and processing it.
     *
     * @param c the Context used for bitmap processing
     * @param d the Drawable to process; must be a BitmapDrawable
     * @param effectType the effect type constant used by BitmapEffectProcessor
     * @return a new BitmapDrawable with the effect applied, or null if input was not a BitmapDrawable
     */
    public static Drawable applyEffectToDrawable(Context c, Drawable d, int effectType) {
        // isInstance is false for null, so a null drawable also yields a null result.
        boolean isBitmapDrawable = BitmapDrawable.class.isInstance(d);
        Bitmap src = isBitmapDrawable ? (((BitmapDrawable)d).getBitmap()) : null;

        return applyEffectToBitmap(c, src, effectType);
    }

    /**
     * Applies an effect to a Bitmap and returns a BitmapDrawable containing the processed result.
     *
     * @param c the Context used for bitmap processing
     * @param src the Bitmap to process; may be null
     * @param effectType the effect type constant used by BitmapEffectProcessor
     * @return a BitmapDrawable containing the processed Bitmap, or null if input was null
     */
    public static Drawable applyEffectToBitmap(Context c, Bitmap src, int effectType) {
        Drawable dst = null;

        if (src == null) {
            return dst;
        }

        Bitmap bmp = BitmapEffectProcessor.blurRenderScript(src, effectType, false, c);
        dst = new BitmapDrawable(c.getResources(), bmp);
        return dst;
    }

    /**
     * Converts a floating-point resource value to an integer.
     *
     * @param context the Context used to resolve the value
     * @param resource the resource ID of a float value
     * @return the float value converted to an int
     */
    public static int getResourceFloat(Context context, int resource) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resource, value, true);
        // The cast truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1.
        return (int) value.getFloat();
    }

    /**
     * Adds a specific state integer to a Drawable's state array.
     *
     * @param drawable the Drawable whose states should be modified
     * @param newState the state integer to add
     * @return true if the state was added and applied; false if it already existed or not applied
     */
    public static boolean addState(Drawable drawable, int newState) {
        int[] states = drawable.getState();
        // Sized one larger up front; the extra slot is filled only if the state is absent.
        int[] newStates = Arrays.copyOf(states, states.length + 1);

        for (int state : states) {
            if (state == newState) {
                return false;
            }
        }

        newStates[newStates.length - 1] = newState;
        // Appended at the end, so state order is otherwise preserved.
        return drawable.setState(newStates);
    }

}
