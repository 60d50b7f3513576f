/*
 * Creates a separate bitmap scaled by independent horizontal and vertical factors, returning null
 * instead of throwing when creation fails.
 */
package jp.selvedex.mle.soundtune.image;

import android.graphics.Bitmap;

public final class BitmapScaler {

    public static Bitmap scaleBitmap(Bitmap srcImage, float rateX, float rateY, boolean filter) {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        // Flooring means 333 px at rate 0.6 gives 199, not 200.
        int destWidth = (int)Math.floor((float)srcWidth * rateX);
        int destHeight = (int)Math.floor((float)srcHeight * rateY);

        Bitmap dstImage = null;

        try {
            if (srcWidth == destWidth && srcHeight == destHeight) {
                // Copied when the size is unchanged, so the result is a distinct bitmap the caller
                // may recycle apart from the source.
                dstImage = srcImage.copy(srcImage.getConfig(), true);
            } else {
                dstImage = Bitmap.createScaledBitmap(srcImage, destWidth, destHeight, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A side that floors to 0, e.g. 3 px at rate 0.2, makes creation fail and ends here
            // with null.
            dstImage = null;
        }

        return dstImage;
    }


    public static Bitmap scaleBitmap(Bitmap srcImage, float rateX, float rateY) {
        // Filtering is off by default.
        return scaleBitmap(srcImage, rateX,rateY, false);
    }
}
