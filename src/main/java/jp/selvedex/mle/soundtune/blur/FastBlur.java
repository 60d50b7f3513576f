/*
 * Blurs a bitmap by copying its pixels into one int array, sliding a triangular window along every
 * row and then down every column of that row result, and writing the array back in one call. Both
 * sweeps share one ring buffer of window pixels, a table that replaces division by the weight sum,
 * and a cache of clamped edge indices that each sweep refills.
 */
package jp.selvedex.mle.soundtune.blur;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

/**
 * <p>Stack blur over the RGB channels of a bitmap; the alpha channel is kept.</p>
 */
public final class FastBlur {
    /**
     * Blurs the RGB channels with a triangular-weighted window of 2*radius+1 pixels, first along
     * each row and then along each column of the row result. Returns null when radius < 1. The
     * bitmap returned is the input itself when canReuseInBitmap is true; otherwise it is a
     * mutable copy.
     */
    @SuppressLint("NewApi")
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (radius < 1) {
            return null;
        }

        // The input is blurred in place only when the caller allows reuse
        Bitmap bitmap;
        if (canReuseInBitmap) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Pixels are row-major with stride w, so pixel (x, y) sits at y*w + x.
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int wm = w - 1;
        int hm = h - 1;
        // div is the window width; radius 2 gives 5.
        int div = (radius << 1) + 1;
        int sr;
        int sg;
        int sb;
        int p;
        int yp;
        int[] vmin = new int[Math.max(w, h)];
        // divsum is the total of the triangular weights, ((div+1)/2) squared: radius 2 has weights
        // 1,2,3,2,1 summing to 9. dv maps each possible weighted sum, at most 255*divsum, to its
        // average, so each output channel is one table lookup.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        int[] dv = new int[256 * divsum];

        for (int i = 0; i < dv.length; ++i) {
            dv[i] = (i / divsum);
        }

        // stack is a ring buffer of the RGB values of the div pixels in the window; stackpointer
        // marks the slot of the centre pixel.
        int[][] stack = new int[div][3];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int routsum;
        int goutsum;
        int boutsum;
        int rinsum;
        int ginsum;
        int binsum;

        int x;
        int yi;
        int rowRead;
        int k;
        int x2;
        int rowWrite;
        int y;
        int zc = radius + 1;

        rowRead = 0;
        rowWrite = 0;
        for (y = 0; y < h; ++y) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = sr = sg = sb = 0;
            // Seeds the window for this row, clamping positions outside the row to its first or
            // last pixel; the centre and left half go into the out-sums, the right half into the
            // in-sums.
            for (k = -radius; k <= radius; ++k) {
                p = pix[rowRead + Math.min(wm, Math.max(k, 0))];

                sir = stack[k + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0xff00) >> 8;
                sir[2] = (p & 0xff);

                rbs = zc - Math.abs(k);
                sr += sir[0] * rbs;
                sg += sir[1] * rbs;
                sb += sir[2] * rbs;
                if (k > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            stackpointer = radius;

            for (x2 = 0; x2 < w; ++x2) {

                // The alpha byte is kept and each colour byte becomes its weighted average.
                pix[rowRead] = (pix[rowRead] & 0xff000000) | (dv[sr] << 16) | (dv[sg] << 8) | dv[sb];

                // Sliding right: subtracting the out-sums lowers each left-half weight by one, the
                // leftmost slot leaves the out-sums and is refilled with the entering pixel, and
                // adding the in-sums raises each right-half weight by one. Adding div before the
                // modulo keeps the operand non-negative.
                sr -= routsum;
                sg -= goutsum;
                sb -= boutsum;
                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (y == 0) {
                    // Filled on the first row and reused for the rest: with w 10 and radius 2, x 8
                    // gives min(11, 9) = 9, repeating the last pixel.
                    vmin[x2] = Math.min(x2 + zc, wm);
                }
                // rowWrite stays at the row start while rowRead advances one pixel per step.
                p = pix[rowWrite + vmin[x2]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0xff00) >> 8;
                sir[2] = (p & 0xff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                sr += rinsum;
                sg += ginsum;
                sb += binsum;

                // The pixel that becomes the new centre moves from the in-sums to the out-sums.
                stackpointer = (stackpointer + 1) % div;
                sir = stack[(stackpointer) % div];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                ++rowRead;
            }
            rowWrite += w;
        }

        for (x = 0; x < w; ++x) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = sr = sg = sb = 0;
            // yp starts radius rows above the top, and Math.max clamps those rows to row 0,
            // repeating the top pixel as the row sweep repeats the first one.
            yp = -radius * w;
            for (int i = -radius; i <= radius; ++i) {
                yi = Math.max(0, yp) + x;

                sir = stack[i + radius];

                sir[0] = (pix[yi] & 0xff0000) >> 16;
                sir[1] = (pix[yi] & 0xff00) >> 8;
                sir[2] = (pix[yi] & 0xff);

                rbs = zc - Math.abs(i);

                sr += sir[0] * rbs;
                sg += sir[1] * rbs;
                sb += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (y = 0; y < h; ++y) {
                // Same sliding step as the row sweep, with yi moving down by w each time.
                pix[yi] = (pix[yi] & 0xff000000) | (dv[sr] << 16) | (dv[sg] << 8) | dv[sb];
                sr -= routsum;
                sg -= goutsum;
                sb -= boutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                if (x == 0) {
                    // Refilled on the first column with the row offset of the entering pixel,
                    // clamped to the last row; this overwrites the row sweep's entries.
                    vmin[y] = Math.min(y + zc, hm) * w;
                }
                p = x + vmin[y];

                sir[0] = (pix[p] & 0xff0000) >> 16;
                sir[1] = (pix[p] & 0xff00) >> 8;
                sir[2] = (pix[p] & 0xff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                sr += rinsum;
                sg += ginsum;
                sb += binsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                yi += w;
            }
        }

        // The bitmap itself changes only here.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
