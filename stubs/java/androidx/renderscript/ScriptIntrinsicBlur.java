// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

/**
 * Gaussian blur, run as two 1-D passes (rows, then columns). Edge pixels are repeated past the
 * border. The standard deviation follows the radius as sigma = 0.4 * radius + 0.6, and the kernel
 * reaches ceil(radius) pixels on each side.
 */
public class ScriptIntrinsicBlur {

    private static final float MAX_RADIUS = 25f;

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Only U8_4 is taken here; the real intrinsic also blurs single-channel U8 allocations.
        if (e == null || !e.isU8_4()) {
            throw new RSRuntimeException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur();
    }

    /** The radius, in pixels, must be in (0, 25]. */
    public void setRadius(float radius) {
        if (!(radius > 0f) || radius > MAX_RADIUS) {
            throw new RSRuntimeException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        this.input = ain;
    }

    /** Blurs the input into aout, which must have the input's size. */
    public void forEach(Allocation aout) {
        if (input == null) {
            throw new RSRuntimeException("Input not set");
        }
        int width = input.getType().getX();
        int height = input.getType().getY();
        if (aout.getType().getX() != width || aout.getType().getY() != height) {
            throw new RSRuntimeException("Output size does not match the input");
        }
        // The blur is finished before forEach returns here; the real forEach queues the kernel,
        // and a later copyTo waits for it.
        float[] kernel = kernel(radius);
        int[] rows = new int[width * height];
        blurPass(input.cells, rows, width, height, kernel, true);
        blurPass(rows, aout.cells, width, height, kernel, false);
    }

    static float[] kernel(float radius) {
        int reach = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * reach + 1];
        float sum = 0f;
        for (int i = -reach; i <= reach; i++) {
            float w = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            weights[i + reach] = w;
            sum += w;
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        return weights;
    }

    /** One 1-D pass along rows (horizontal) or columns, channel by channel. */
    private static void blurPass(int[] src, int[] dst, int width, int height, float[] kernel,
                                 boolean horizontal) {
        int reach = kernel.length / 2;
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int pos = 0; pos < length; pos++) {
                float a = 0f, r = 0f, g = 0f, b = 0f;
                for (int k = -reach; k <= reach; k++) {
                    int p = Math.min(length - 1, Math.max(0, pos + k));
                    int c = horizontal ? src[line * width + p] : src[p * width + line];
                    float w = kernel[k + reach];
                    a += w * (c >>> 24);
                    r += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                int ia = clamp(a);
                // Premultiplied colour never exceeds its alpha.
                int ir = Math.min(ia, clamp(r));
                int ig = Math.min(ia, clamp(g));
                int ib = Math.min(ia, clamp(b));
                int out = (ia << 24) | (ir << 16) | (ig << 8) | ib;
                if (horizontal) {
                    dst[line * width + pos] = out;
                } else {
                    dst[pos * width + line] = out;
                }
            }
        }
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
