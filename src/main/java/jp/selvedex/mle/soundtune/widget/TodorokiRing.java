/*
 * Shows a round gauge built from layered drawables named in styled attributes. A level from 0 to
 * 100 turns three segment drawables and uncovers a progress arc. initAttributes flattens most
 * layers into an outer and an inner bitmap, keeping only segments 0, 3 and 5 separate so onDraw
 * can rotate them. onSizeChanged sets all bounds and the round touch area, and onDraw paints
 * background, outer, rotated segments, inner and the clipped progress overlay in that order.
 * setActive starts or stops a background alpha pulse and a 250 ms loop that polls fluctuation,
 * which lengthens the arc by up to 20 degrees.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvedex.mle.soundtune.ResourceIds;

public class TodorokiRing extends View {
    private Drawable backgroundDrawable;
    private Drawable outerDrawable;
    private Drawable[] segmentDrawables;
    private Drawable innerDrawable;
    private Drawable progressDrawable;
    private ObjectAnimator pulseAnimator;
    private Handler fluctuationHandler;
    private FluctuationSource fluctuationListener;


    /**
     * Polled every 250 ms while fluctuating; setFluctuation clamps what it returns to 0..1.
     */
    public interface FluctuationSource {
        float getFluctuation();
    }

    /**
     * Sweep colours for the progress overlay; gradientStop puts the middle colour at 58 % of the
     * turn.
     */
    private int gradientStartColor = Color.GREEN;
    private int gradientMidColor = 0xFFCD830F;
    private int gradientEndColor = 0xFFD80376;
    private float gradientStop = 0.58f;
    private int progressTint = 0xFF222222;

    private int segmentTint = Color.GREEN;
    private int innerTint = 0xFFD80376;
    private int backgroundTint = 0xFFB62EFD;

    private int level = 0;
    private float fluctuation = 0f;

    /**
     * While false, rasterizeIfVector returns vector drawables unchanged.
     */
    private static boolean convertVectors = false;


    public TodorokiRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    @IntRange(from = 0, to = 100)
    public int getLevel() {
        return level;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pulse and the polling loop so neither keeps invalidating a detached view;
        // nulling the handler also keeps a run already under way from reposting.
        if (null != pulseAnimator && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
        if (null != fluctuationHandler) {
            fluctuationHandler.removeCallbacks(fluctuationTask);
            fluctuationHandler = null;
        }
        super.onDetachedFromWindow();
    }


    /**
     * Rotation in degrees at level 100 for the segments kept separate; initAttributes nulls every
     * other slot, so each non-null segment met in onDraw has an entry here.
     */
    private Map<Integer, Integer> segmentAngles = new HashMap<Integer, Integer>() {
        {
            put(0, 180);
            put(3, -120);
            put(5, 60);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != backgroundDrawable) {
            backgroundDrawable.draw(canvas);
        }

        if (null != outerDrawable) {
            outerDrawable.draw(canvas);
        }

        if (null != segmentDrawables) {
            for (int index = 0; index < segmentDrawables.length; index++) {
                final Drawable drawable = segmentDrawables[index];
                if (null != drawable) {
                    canvas.save();

                    Integer angle = segmentAngles.get(index);
                    // Integer maths scales the angle by level: segment 3 at level 50 turns -120 *
                    // 50 / 100 = -60 degrees, and segment 5 at level 33 turns 1980 / 100 = 19.
                    int deg = angle * level / 100;
                    canvas.rotate(deg,
                            drawable.getBounds().centerX(),
                            drawable.getBounds().centerY());

                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        }

        if (null != innerDrawable) {
            innerDrawable.draw(canvas);
        }

        if (null != progressDrawable) {
            canvas.save();
            // Only the wedge from buildArcPath shows, so the overlay appears to grow with level
            // and fluctuation.
            canvas.clipPath(buildArcPath(progressDrawable.getBounds(), level));
            progressDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private Region touchRegion = new Region();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Rect bounds = new Rect(getPaddingLeft(), getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom());
        Rect backgroundBounds = new Rect(bounds);
        // An inset of 65 % in all, half per side, leaves background and inner drawables the middle
        // 35 %: 400 px wide gives 130 px per side and a 140 px box.
        float widthReduction = 0.65f;
        float heightReduction = 0.65f;
        backgroundBounds.inset(
                (int)(bounds.width() * widthReduction / 2),
                (int)(bounds.height() * heightReduction / 2));

        if (null != backgroundDrawable) {
            backgroundDrawable.setBounds(backgroundBounds);
        }

        if (null != segmentDrawables) {
            for (Drawable drawable : segmentDrawables) {
                if (null != drawable) {
                    drawable.setBounds(bounds);
                }
            }
        }

        if (null != outerDrawable) {
            outerDrawable.setBounds(bounds);
        }

        if (null != innerDrawable) {
            innerDrawable.setBounds(backgroundBounds);
        }

        if (null != progressDrawable) {
            progressDrawable.setBounds(bounds);
        }

        float reduction = 0.95f;
        // The touch oval is taken from the width alone and applied to both axes: 400 px gives 10
        // px per side and a 380 px oval.
        int inset = (int)((bounds.width() - bounds.width() * reduction) / 2);
        bounds.inset(inset, inset);
        Path path = new Path();
        path.addOval(new RectF(bounds), Path.Direction.CW);
        touchRegion.setPath(path, new Region(bounds));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // A press starting outside the oval is consumed here and never reaches View's handling;
        // every other action, and any press inside, goes to super.
        if (action != MotionEvent.ACTION_DOWN
                || touchRegion.contains((int)event.getX(), (int)event.getY())) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    public void setFluctuation(@FloatRange(from = 0, to = 1) float f) {
        fluctuation = Math.min(Math.max(0F, f), 1F);
        invalidate();
    }

    @Keep
    public void setLevel(@IntRange(from = 0, to = 100) int percent) {
        if (level == percent) return;
        level = percent;
        invalidate();
    }

    public void setOnFluctuateListener(FluctuationSource source) {
        fluctuationListener = source;
    }

    /**
     * Without a background drawable there is nothing to pulse, so both starting and stopping do
     * nothing.
     */
    public void setPulsing(boolean pulse) {
        if (null == backgroundDrawable) return;
        if (pulse) {
            if (pulseAnimator == null) {
                // Alpha swings between 100 and 255 over 2 s each way and reverses forever;
                // auto-cancel stops any other alpha animator on the same drawable when this one
                // starts.
                pulseAnimator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 100, 255).setDuration(2000);
                pulseAnimator.setAutoCancel(true);
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                // Cancelling clears the field, so the next setPulsing(true) builds a fresh
                // animator, while repeated true calls during a pulse do nothing.
                pulseAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        pulseAnimator.removeAllListeners();
                        pulseAnimator = null;
                    }
                });
                pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                });
                pulseAnimator.start();
            }
        } else {
            if (null != pulseAnimator) {
                pulseAnimator.cancel();
                // Fades from wherever the pulse stopped back to the resting alpha of 100 over 100
                // ms rather than jumping.
                int value = backgroundDrawable.getAlpha();
                ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", value, 100).setDuration(100);
                animator.setAutoCancel(true);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Reposts itself every 250 ms on the main looper until fluctuationHandler is nulled; with no
     * source set it keeps polling but leaves fluctuation unchanged.
     */
    private Runnable fluctuationTask = new Runnable() {
        @Override
        public void run() {
            if (null != fluctuationHandler) {
                if (null != fluctuationListener) {
                    setFluctuation(fluctuationListener.getFluctuation());
                }
                fluctuationHandler.postDelayed(this, 250);
            }
        }
    };
    public void setFluctuating(boolean fluctuating) {
        // Clearing pending runs first keeps a repeated call from running two loops at once.
        if (null != fluctuationHandler) {
            fluctuationHandler.removeCallbacks(fluctuationTask);
        }

        if (fluctuating) {
            fluctuationHandler = new Handler(Looper.getMainLooper());
            fluctuationHandler.post(fluctuationTask);
        } else {
            fluctuationHandler = null;
            setFluctuation(0F);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, ResourceIds.todorokiRingAttrs,
                defStyleAttr, 0);

        // Attribute indices: 0-6 segments, 7 segment tint, 8 background, 9 decoration, 10 progress
        segmentTint = array.getColor(7, segmentTint);
        // Segment attribute indexes double as slots in segmentDrawables, so attribute n lands in
        // slot n.
        int[] resources = new int[] {0, 1, 2, 3, 4, 5, 6};
        segmentDrawables = new Drawable[resources.length];
        for (int index = 0; index < segmentDrawables.length; index++) {
            if (array.hasValue(resources[index])) {
                segmentDrawables[index] = rasterizeIfVector(loadResourceDrawable(array, resources[index]));
                if (null != segmentDrawables[index]) {
                    segmentDrawables[index].setTint(segmentTint);
                }
            }
        }

        if (array.hasValue(8)) {
            backgroundDrawable = rasterizeIfVector(array.getDrawable(8));
            if (null != backgroundDrawable) {
                backgroundDrawable.setTint(backgroundTint);
                // mutate before setAlpha keeps the resting alpha of 100 on this instance instead
                // of shared drawable state.
                backgroundDrawable.mutate().setAlpha(100);
                backgroundDrawable.setCallback(this);
            }
        }

        Drawable decoration = null;
        if (array.hasValue(9)) {
            decoration = rasterizeIfVector(loadResourceDrawable(array, 9));
            if (null != decoration) {
                decoration.setTint(segmentTint);
            }
        }

        Drawable progressSource = null;
        if (array.hasValue(10)) {
            // The tinted progress source is used twice: as the base of the gradient overlay and,
            // below, as a layer of the outer composite.
            progressSource = rasterizeIfVector(loadResourceDrawable(array, 10));
            if (null != progressSource) {
                progressSource.setTint(progressTint);
                progressDrawable = createProgressOverlay(progressSource);
                progressDrawable.setCallback(this);
            }
        }

        // The outer composite draws segments 1, 2, 4 and 6 (those without a rotation angle), then
        // decoration, then progress source, into one bitmap at 1.5 times the base width.
        List<Drawable> outerComposite = new ArrayList<Drawable>();
        for (int index = 0; index < segmentDrawables.length; index++) {
            if (!segmentAngles.containsKey(index) && null != segmentDrawables[index]) {
                outerComposite.add(segmentDrawables[index]);
            }
        }
        if (null != decoration) {
            outerComposite.add(decoration);
        }
        if (null != progressSource) {
            outerComposite.add(progressSource);
        }
        outerDrawable = composite(outerComposite.toArray(new Drawable[outerComposite.size()]), 1.5f);
        if (null != outerDrawable) {
            outerDrawable.setCallback(this);
        }

        int length = segmentDrawables.length;
        // copyOfRange leaves out index 6, so the inner composite holds segments 0 to 5 at 0.75
        // scale and is tinted as one image.
        innerDrawable = composite(Arrays.copyOfRange(segmentDrawables, 0, length - 1), 0.75f);
        if (null != innerDrawable) {
            innerDrawable.setTint(innerTint);
            innerDrawable.setCallback(this);
        }

        // With the composites built, only segments 0, 3 and 5 stay as separate drawables; the
        // others now exist only inside the bitmaps.
        for (int index = 0; index < segmentDrawables.length; index++) {
            if (segmentAngles.containsKey(index)) {
                if (null != segmentDrawables[index]) {
                    segmentDrawables[index].setCallback(this);
                }
            } else {
                segmentDrawables[index] = null;
            }
        }

        array.recycle();
    }

    private Drawable createProgressOverlay(Drawable source) {
        if (null == source) return null;
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Renders the source 200 dp wide at its intrinsic aspect ratio, then repaints with SRC_IN
        // so only pixels the source already covered take the sweep colours.
        int width = (int)(200 * dm.density);
        int height = width * source.getIntrinsicHeight() / source.getIntrinsicWidth();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        source.setBounds(0, 0, width, height);
        source.draw(canvas);

        Paint paint = new Paint();
        Shader shader = new SweepGradient(width/2, height/2,
                new int[] {gradientStartColor, gradientMidColor, gradientEndColor},
                new float[] {0.f, gradientStop, 1.f});
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The pie starts at 90 degrees (straight down) and sweeps 270 clockwise, so the quarter
        // from 0 to 90 degrees keeps the source tint.
        canvas.drawArc(new RectF(0, 0, width, height), 90, 270, true, paint);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private Drawable rasterize(Drawable source) {
        if (null == source) return null;
        Context context = getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = (int)(200 * dm.density);
        // A 300 by 150 intrinsic size on a density-2 screen gives a 400 by 200 px bitmap.
        int height = width * source.getIntrinsicHeight() / source.getIntrinsicWidth();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        source.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        source.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable loadResourceDrawable(final TypedArray array, final int styleable) {
        // A missing or non-reference value yields -1 and so null instead of a drawable.
        int resid = array.getResourceId(styleable, -1);
        if (resid != -1) {
            return AppCompatResources.getDrawable(getContext(), resid);
        }
        return null;
    }

    private Drawable rasterizeIfVector(final Drawable source) {
        return source instanceof VectorDrawable && convertVectors ? rasterize(source) : source;
    }

    public void setAngle(@FloatRange(from=0f, to=270f) float angle, boolean animate) {
        // Removes the 2.5 degree start offset and divides by the 264 degree span: 134.5 gives 132
        // / 264 * 100 = 50, and 266.5 gives 100.
        int percent = Math.round((angle - 2.5F) / 264F * 100);
        if (animate) {
            animateLevel(percent);
        } else {
            setLevel(percent);
        }
    }

    public void animateLevel(@IntRange(from=0, to=100) int percent) {
        // Runs from the current level through setLevel over 300 ms; the overshoot interpolator
        // carries values briefly past the target before settling.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "Level", level, percent).setDuration(300);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setAutoCancel(true);
        animator.start();
    }

    public void setActive(boolean active) {
        setPulsing(active);
        setFluctuating(active);
    }

    private Drawable composite(Drawable[] drawables, float scale) {
        // The first non-null entry sets the bitmap's aspect ratio; null entries are skipped when
        // drawing, and an array of only nulls gives null.
        Drawable first = null;
        if (null != drawables) {
            for (Drawable drawable : drawables) {
                if (null != drawable) { first = drawable; break; }
            }
        }
        if (null != first) {
            Context context = getContext();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = (int)(200 * dm.density);
            // Scales the 200 dp base width, so scale 1.5 on a density-2 screen gives 600 px. The
            // height follows the first non-null drawable's aspect ratio.
            width *= scale;
            int height = width * first.getIntrinsicHeight() / first.getIntrinsicWidth();
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            for (Drawable drawable : drawables) {
                if (null == drawable) continue;
                // Every layer is stretched over the whole bitmap, so layers with another aspect
                // ratio are scaled to fit it.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return null;
    }

    private Path buildArcPath(Rect bounds, @IntRange(from=0, to=100) int percent) {
        final Path path = new Path();

        // Progress level: 0~100, arc length: 0~264
        float level = percent / 100F * 264;
        // Fluctuation adds up to 20 degrees within the 264 cap, then the sweep snaps to 4.8 degree
        // steps: level 50 gives 132, fluctuation 0.5 raises it to 142, and 142 / 4.8 = 29.58
        // rounds to 30 steps, or 144 degrees.
        float fl = Math.min(level + fluctuation * 20, 264);
        float fl2 = Math.round((fl / 4.8f)) * 4.8f;
        RectF arcRect = new RectF(bounds);
        path.moveTo(arcRect.centerX(), arcRect.centerY());
        path.lineTo(arcRect.centerX(), arcRect.bottom);
        // The arc starts at 92.5 degrees, just past straight down, and runs clockwise as a new
        // contour; the line back to the centre makes it fill as a wedge when used as a clip.
        path.addArc(new RectF(arcRect), 92.5f, fl2);
        path.lineTo(arcRect.centerX(), arcRect.centerY());
        return path;
    }
}
