/*
 * Keeps at most one blurred overlay on an activity's content. start captures the content and adds
 * the overlay; stop removes it and tells the listener. resume and refresh both rebuild the overlay
 * by stopping first. The blurredView field is the only record of whether an overlay is shown. The
 * capture is shrunk before blurring, so the blur runs over fewer pixels, and FIT_XY stretches it
 * back to full size. The RenderScript blur is tried first, and FastBlur is used when it returns
 * null.
 */
package jp.selvedex.mle.soundtune.convert.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.blur.BitmapEffectProcessor;
import jp.selvedex.mle.soundtune.blur.FastBlur;

/**
 * Blurs what an activity shows behind a dialog. A picture of the activity's content is taken,
 * shrunk by the downsample factor, blurred, tinted with the overlay colour when the overlay is
 * enabled, and laid over the content as an image. The blur amount is that image's opacity.
 */
public class BlurHelper {

    /**
     * Told when the blurred image is put over the activity and when it is taken away.
     */
    public interface BlurListener {
        void onBlurStarted(@Nullable View bluredView);

        void onBlurEnded(@Nullable View bluredView);
    }

    /** The blur intrinsic takes radii from 1 to 25 pixels. */
    private static final int MAX_RADIUS = 25;

    private Activity activity;
    /**
     * The radius applies to the shrunk picture, so the defaults of radius 8 at factor 4 blur over
     * about 32 screen pixels.
     */
    private int blurRadius = 8;
    private float downsampleFactor = 4.0f;
    private boolean overlayEnabled = false;
    private int overlayColor = Color.TRANSPARENT;
    private boolean blurEnabled = true;
    private float blurAmount = 1.0f;
    private BlurListener blurListener;
    /**
     * Non-null exactly while an overlay added by start is on the content.
     */
    private ImageView blurredView;

    public BlurHelper(Activity activity) {
        this.activity = activity;
    }

    public void setBlurRadius(int radius) {
        this.blurRadius = radius;
    }

    public void setDownsampleFactor(float factor) {
        this.downsampleFactor = factor;
    }

    public void setOverlayEnabled(boolean enabled) {
        this.overlayEnabled = enabled;
    }

    public void setOverlayColor(int color) {
        this.overlayColor = color;
    }

    public void setBlurListener(BlurListener listener) {
        this.blurListener = listener;
    }

    /**
     * With blurring off, resume shows nothing and an image already shown is taken away.
     */
    public void setBlurEnabled(boolean enabled) {
        this.blurEnabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * 0 hides the blurred image, 1 shows it fully; values outside are clamped.
     */
    public void setBlurAmount(float amount) {
        this.blurAmount = Math.max(0.0f, Math.min(1.0f, amount));
        // Only an overlay already shown is changed here; a later start reads the stored amount.
        if (blurredView != null) {
            blurredView.setAlpha(blurAmount);
        }
    }

    /**
     * Shows the blurred image if none is shown. A retained dialog fragment resumes after its
     * activity was rebuilt, so it always gets a new image from the new activity's content.
     */
    public void resume(boolean retainedInstance) {
        if (blurredView == null || retainedInstance) {
            stop();
            start();
        }
    }

    /**
     * Takes a new picture, for instance after the content was laid out again.
     */
    public void refresh() {
        // Does nothing when no overlay is shown, so refresh never brings a blur back after stop or
        // while blurring is off.
        if (blurredView != null) {
            stop();
            start();
        }
    }

    /**
     * Takes the blurred image away.
     */
    public void stop() {
        ImageView view = blurredView;
        if (view == null) {
            return;
        }
        // Cleared before the removal and the callback, so a listener that calls stop or refresh
        // from onBlurEnded finds no overlay and does nothing.
        blurredView = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (blurListener != null) {
            blurListener.onBlurEnded(view);
        }
    }

    /**
     * Takes the image away and lets go of the activity; the helper is not used again.
     */
    public void release() {
        stop();
        blurListener = null;
        // With the activity gone, start returns at once, so any later resume shows nothing.
        activity = null;
    }

    private void start() {
        if (!blurEnabled || activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        // Content that is not a FrameLayout, or not yet laid out (width or height 0), gets no
        // overlay; a later resume can try again.
        if (!(content instanceof FrameLayout) || content.getWidth() <= 0 || content.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = blur(content);
        if (bitmap == null) {
            return;
        }
        // Added as the content frame's last child filling it, so it draws above everything already
        // there.
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(bitmap);
        view.setAlpha(blurAmount);
        ((FrameLayout) content).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        blurredView = view;
        if (blurListener != null) {
            blurListener.onBlurStarted(view);
        }
    }

    private Bitmap blur(View content) {
        // Factors below 1 are treated as 1, so the picture is never larger than the content; for
        // example, 1080×1920 at factor 4 gives 270×480.
        float factor = downsampleFactor >= 1.0f ? downsampleFactor : 1.0f;
        int width = Math.max(1, (int) (content.getWidth() / factor));
        int height = Math.max(1, (int) (content.getHeight() / factor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas down lets content.draw fit the whole content into the small bitmap.
        canvas.scale(1.0f / factor, 1.0f / factor);
        content.draw(canvas);

        // Clamped to 1..25, so a set radius of 40 blurs with 25 and a radius of 0 blurs with 1.
        int radius = Math.max(1, Math.min(MAX_RADIUS, blurRadius));
        Bitmap blurred = BitmapEffectProcessor.blurRenderScript(bitmap, radius, true, activity);
        if (blurred == null) {
            blurred = FastBlur.blur(bitmap, radius, true);
        }
        // drawColor blends the overlay colour over the blurred pixels, so the default TRANSPARENT
        // colour leaves them unchanged.
        if (blurred != null && overlayEnabled) {
            new Canvas(blurred).drawColor(overlayColor);
        }
        // May be null, and then start adds no overlay.
        return blurred;
    }
}
