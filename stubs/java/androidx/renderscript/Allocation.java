// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * Pixel memory. Like the real one over an ARGB_8888 bitmap, it holds the pixels with their colour
 * channels premultiplied by alpha, so filters work on premultiplied values.
 */
public class Allocation {

    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        /**
         * Only MIPMAP_NONE exists in this stub; the real enum also has MIPMAP_FULL and
         * MIPMAP_ON_SYNC_TO_TEXTURE.
         */
        MIPMAP_NONE
    }

    private final Type type;
    /** Premultiplied ARGB, one int per pixel, row by row. */
    final int[] cells;

    private Allocation(Type type) {
        this.type = type;
        this.cells = new int[type.getX() * type.getY()];
    }

    /**
     * The mips and usage arguments are ignored here; the real library honours both.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        // Only ARGB_8888 is taken here; the real createFromBitmap also takes ALPHA_8, RGB_565 and
        // ARGB_4444 bitmaps.
        if (b.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSRuntimeException("Unsupported bitmap config: " + b.getConfig());
        }
        int width = b.getWidth();
        int height = b.getHeight();
        Allocation allocation = new Allocation(new Type(Element.U8_4(rs), width, height));
        b.getPixels(allocation.cells, 0, width, 0, 0, width, height);
        for (int i = 0; i < allocation.cells.length; i++) {
            allocation.cells[i] = premultiply(allocation.cells[i]);
        }
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** Writes the cells into a bitmap of the same size. */
    public void copyTo(Bitmap b) {
        int width = type.getX();
        int height = type.getY();
        if (b.getWidth() != width || b.getHeight() != height) {
            throw new RSRuntimeException("Cannot copy to a bitmap of a different size");
        }
        if (b.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSRuntimeException("Unsupported bitmap config: " + b.getConfig());
        }
        int[] argb = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            argb[i] = unpremultiply(cells[i]);
        }
        b.setPixels(argb, 0, width, 0, 0, width, height);
    }

    static int premultiply(int argb) {
        int a = argb >>> 24;
        if (a == 255) {
            return argb;
        }
        int r = ((argb >> 16) & 0xff) * a / 255;
        int g = ((argb >> 8) & 0xff) * a / 255;
        int bl = (argb & 0xff) * a / 255;
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }

    static int unpremultiply(int argb) {
        int a = argb >>> 24;
        if (a == 255) {
            return argb;
        }
        if (a == 0) {
            return 0;
        }
        int r = Math.min(255, (((argb >> 16) & 0xff) * 255 + a / 2) / a);
        int g = Math.min(255, (((argb >> 8) & 0xff) * 255 + a / 2) / a);
        int bl = Math.min(255, ((argb & 0xff) * 255 + a / 2) / a);
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }
}
