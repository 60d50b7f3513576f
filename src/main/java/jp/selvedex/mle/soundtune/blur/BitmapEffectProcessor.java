/*
 * Blurs a bitmap with the RenderScript ScriptIntrinsicBlur after making sure it is a mutable
 * ARGB_8888 bitmap, and returns the blurred bitmap, or null when RenderScript throws
 * RSRuntimeException.
 */
package jp.selvedex.mle.soundtune.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public final class BitmapEffectProcessor {
    private static final String logTag = "c";

    /**
     * <p>Prepare &amp; run blur</p>
     */
    public static Bitmap blurRenderScript(Bitmap bitmap, int radius, boolean canReuseInBitmap, Context context) {

        // Without reuse, a mutable copy is blurred, so the caller's bitmap stays untouched and
        // copyTo has a writable target.
        if (!canReuseInBitmap) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // The intrinsic works on U8_4 elements, so RGB_565 is converted first; the conversion
        // makes a new bitmap, so such input is never blurred in place even when reuse is allowed.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bitmap = toArgb8888(bitmap);
        }


        try {

            RenderScript rsc = RenderScript.create(context);

            Allocation alIn = Allocation.createFromBitmap(rsc, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation alOut = Allocation.createTyped(rsc, alIn.getType());

            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rsc, Element.U8_4(rsc));

            // setRadius accepts values above 0 up to 25; other values throw an RSRuntimeException
            // subclass, which the catch turns into a null result.
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(alIn);
            theIntrinsic.forEach(alOut);

            alOut.copyTo(bitmap);

        } catch (RSRuntimeException rsre) {
            Log.e(logTag, "RenderScript known error : https://code.google.com/p/android/issues/detail?id=71347 continue with the FastBlur approach.");
            return null;
        }

        return bitmap;
    }

    private static Bitmap toArgb8888(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
