/*
 * A vertical level slider with 35 integer steps, from -24 at the bottom to +10 at the top, drawn
 * as a background, a track, a gradient fill up to the current level and a thumb, with "+" and "-"
 * labels in a left gutter. Attributes build the drawables once, onSizeChanged places them, and
 * onDraw moves only the fill clip and the thumb. Every level change goes through updateLevel,
 * which clamps the value and notifies the listener. Touch on the thumb sets the level at once; a
 * tap elsewhere on the track animates to the level through the "Level" property, which calls
 * setLevel on each frame.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;

/** レベル表示のためのVertical SeekBar. */
public class SpLevelFineTuneView extends BaseSeekBar {

    /**
     * Called only when the clamped level actually changes, and once more at the end of an
     * uncancelled animation started from a track tap.
     */
    public interface OnLevelChangeListener {
        void onLevelChanged(SpLevelFineTuneView seekBar, int level, boolean fromUser);
    }

    private OnLevelChangeListener listener;

    private int level;

    private Drawable backgroundDrawable;
    private Drawable trackDrawable;
    private Drawable fillDrawable;
    private Drawable thumbDrawable;

    private TextPaint textPaint;
    private float textHeight;
    private float textBottom;
    private float labelX;
    private float maxLabelWidth;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // attrs

    private int[] gradientColors = new int[]{ 0xff00ff00, 0xff00ffff };
    private int trackColor = 0xff444444;
    private int backgroundColor = 0xffcccccc;
    private int thumbColor = 0xffcccccc;
    private int textColor = 0xffcccccc;

    private float thumbSize  = 32.0f;
    private float textSize   = 12.0f;

    private String plusLabel = "+";
    private String minusLabel = "-";

    /**
     * Integer.MAX_VALUE means no gesture is in progress; no real level can equal it.
     */
    private int touchLevel = Integer.MAX_VALUE;

    /**
     * The running level animation, or null; its listener resets this to null on end or cancel.
     */
    private ObjectAnimator levelAnimator;

    public SpLevelFineTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    /**
     * Clamps to [-24, 10] before comparing, so setLevel(50) on a view already at 10 changes
     * nothing and does not notify.
     */
    private synchronized void updateLevel(int newLevel, boolean fromUser) {
        newLevel = Math.max(Math.min(newLevel, 10), -24);
        if (this.level != newLevel) {
            this.level = newLevel;
            invalidate();
            if (listener != null)
                listener.onLevelChanged(SpLevelFineTuneView.this, level, fromUser);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Passes the view's state, such as pressed from setPressed, to the thumb so a state-list
        // thumb or tint can redraw.
        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            int[] drawableState = getDrawableState();
            thumbDrawable.setState(drawableState);
            invalidate();
        }
    }

    public int getLevel() { return level; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the labels use these bounds; the drawables already hold the bounds set in
        // layoutDrawables.
        Rect bounds = getContentBounds(getWidth(), getHeight());

        // Background
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        // text
        canvas.drawText(plusLabel, labelX, bounds.top + textHeight - textBottom, textPaint);
        canvas.drawText(minusLabel, labelX, bounds.bottom - textBottom, textPaint);

        // Track
        if (trackDrawable != null) {
            trackDrawable.draw(canvas);

            // getTrackBounds returns a copy, so moving its top below does not change the track
            // drawable.
            Rect track = getTrackBounds();
            // Half the height of one of the 35 steps, used to centre the thumb on the current
            // step.
            int thumbHeight = (int) (track.height() / 35.0f / 2.0f);

            // Moves the top down to the current level: at 10 the factor is 1 - 35/35 = 0 and the
            // whole track fills, and at -24 it is 1 - 1/35, so only the bottom step fills.
            track.top += track.height() * (1.0f - ((float) (this.level + 24 + 1) / 35.0f));

            // Fill Gradient
            if (fillDrawable != null) {
                canvas.save();
                // Clipping to the moved rect shows only the part of the gradient below the level.
                canvas.clipRect(track);
                fillDrawable.draw(canvas);
                canvas.restore();
            }

            // Thumb
            if (thumbDrawable != null) {
                int y = track.top;
                Rect copyBound = thumbDrawable.copyBounds();
                // Keeps the thumb's x and size from layoutDrawables and recentres it vertically on
                // the current step each frame.
                copyBound.offsetTo(copyBound.left, y - copyBound.height() / 2 + thumbHeight);
                thumbDrawable.setBounds(copyBound);
                thumbDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Rect bounds = getContentBounds(w, h);
        // Drawable placement depends on the view size, so it is redone here rather than in the
        // constructor.
        layoutDrawables(bounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is disabled or the base class's paused flag is set, returning false means
        // this view gets no more events for the gesture.
        if (!isEnabled() || paused)
            return false;

        int x = (int)event.getX();
        int y = (int)event.getY();

        boolean isThumbTouched = false;
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The thumb is checked first because it lies in the right-hand gutter, outside the
                // track bounds.
                if (thumbDrawable != null && thumbDrawable.getBounds().contains(x, y)) {
                    isThumbTouched = true;
                    // ダウン位置がサム上の場合後続ドラッグしてもサム位置が変化することはないため、
                    // thumbを優先しサム中心のy位置と等しいイベントとして処理しドラッグ計算をする
                    y = thumbDrawable.getBounds().centerY();
                } else if (trackDrawable == null || !trackDrawable.getBounds().contains(x, y)) {
                    // A down outside both the thumb and the track is declined, so the rest of that
                    // gesture never reaches this view.
                    return false;
                }

                final int newLevel = levelForY(y);
                if (isThumbTouched) {
                    if (levelAnimator != null) {
                        levelAnimator.cancel();
                    }
                    setPressed(true);
                    updateLevel(newLevel, true);
                } else {
                    animateTo(newLevel, true);
                }
                touchLevel = newLevel;
                // Stops a scrolling parent from taking the drag away while the finger moves
                // vertically.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                int newLevelMove = levelForY(y);
                // Only a change of step acts, so small moves within one step neither cancel a
                // running animation nor notify again.
                if (newLevelMove != touchLevel) {
                    if (levelAnimator != null) {
                        levelAnimator.cancel();
                    }
                    updateLevel(newLevelMove, true);
                    touchLevel = newLevelMove;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resets the sentinel so the next gesture starts fresh; the level itself stays
                // where it is.
                touchLevel = Integer.MAX_VALUE;
                setPressed(false);
                break;
        }

        return true;
    }

    public void setLevel(int newLevel) {
        updateLevel(newLevel, false);
    }

    public void setListener(OnLevelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Accepts invalidation requests from the thumb; other drawables are left to the base
        // class.
        return who == thumbDrawable || super.verifyDrawable(who);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        Context context = getContext();
        final float displayDensity = context.getResources().getDisplayMetrics().density;

        // Values are read by index from the styled attribute array; the gradient colours must be
        // read before createFillDrawable uses them.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.idGroupLowerF1, defStyleAttr, 0);
        gradientColors[0] = ta.getColor(8, gradientColors[0]);
        gradientColors[1] = ta.getColor(5, gradientColors[1]);
        trackColor = ta.getColor(4, trackColor);
        backgroundColor = ta.getColor(9, backgroundColor);
        thumbColor = ta.getColor(0, thumbColor);
        textColor = ta.getColor(10, textColor);

        // Defaults are in dp and are multiplied by density; getDimension returns pixels, so
        // thumbSize and textSize hold pixels from here on.
        thumbSize = ta.getDimension(2, thumbSize * displayDensity);
        textSize = ta.getDimension(11, textSize * displayDensity);

        ColorStateList thumbTint = ta.getColorStateList(3);
        trackDrawable = DrawableUtils.getDrawableAttr(context, ta, 6);
        if (trackDrawable != null) {
            trackDrawable.setTint(trackColor);
            trackDrawable.setCallback(this);
            fillDrawable = createFillDrawable(trackDrawable);
            if (fillDrawable != null)
                fillDrawable.setCallback(this);
        }

        backgroundDrawable = DrawableUtils.getDrawableAttr(context, ta, 7);
        if (backgroundDrawable != null) {
            backgroundDrawable.setTint(backgroundColor);
            backgroundDrawable.setCallback(this);
        }

        thumbDrawable = DrawableUtils.getDrawableAttr(context, ta, 1);
        if (thumbDrawable != null) {
            // A thumb tint list, when given, takes precedence over the single thumb colour so
            // pressed and other states can differ.
            if (thumbTint != null)
                thumbDrawable.setTintList(thumbTint);
            else
                thumbDrawable.setTint(thumbColor);
            thumbDrawable.setCallback(this);
        }
        ta.recycle();

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        updatePaintMetrics();
    }

    /**
     * Maps a y position inside the track to a step, with the top as 10. With a track 350 px high,
     * y 175 px below its top gives ratio 0.5, so (int)(17.5) - 24 = -7. At the very top the result
     * is 11, which the clamp turns into 10.
     */
    private int levelForY(int y) {
        Rect r = getTrackBounds();
        int inY = y - r.top;
        float ratio = 1.0f - (float) inY / (float) r.height();
        int level = (int) (ratio * 35.0f) - 24;
        return Math.max(Math.min(level, 10), -24);
    }

    /**
     * Turns the track into a bitmap and paints a top-to-bottom gradient into it with SRC_IN, so
     * the gradient shows only where the track's pixels are opaque and the fill keeps the track's
     * shape.
     */
    private Drawable createFillDrawable(Drawable track) {
        Bitmap bitmap = DrawableUtils.toBitmap(getContext(), track);
        if (bitmap == null)
            return null;

        int height = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[]{ gradientColors[0], gradientColors[1] }, new float[]{ 0f, 1f }, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(track.getBounds(), paint);

        Resources res = getContext().getResources();
        return new BitmapDrawable(res, bitmap);
    }

    private void updatePaintMetrics() {
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The ascent is negative, so this is the full height of a line of text.
        textHeight = (fm.descent - fm.ascent);
        textBottom = fm.bottom;
        float plusWidth = textPaint.measureText(plusLabel);
        float minusWidth = textPaint.measureText(minusLabel);
        maxLabelWidth = Math.max(plusWidth, minusWidth);
    }

    public void setLevelAnimated(int targetLevel) {
        animateTo(targetLevel, false);
    }

    private void animateTo(int newLevel, boolean notifyOnEnd) {
        // A target equal to the current level returns at once, so tapping the current step starts
        // nothing and sends no end notification.
        int diff = Math.abs(this.level - newLevel);
        if (diff <= 0)
            return;

        // 全範囲(35ステップ)を200msecで動くようにする
        levelAnimator = ObjectAnimator.ofInt(this, "Level", level, newLevel)
                .setDuration(diff * 200L / 35L);

        // Starting another animation of this view's Level property cancels this one.
        levelAnimator.setAutoCancel(true);
        levelAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still holds this animation, so a newer animator that
                // replaced it is not lost.
                if (levelAnimator == animation)
                    levelAnimator = null;
                // onAnimationEnd also runs after a cancel, so the flag stops the final
                // notification for an interrupted animation.
                if (!cancelled && notifyOnEnd && listener != null)
                    listener.onLevelChanged(SpLevelFineTuneView.this, newLevel, notifyOnEnd);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                if (levelAnimator == animation)
                    levelAnimator = null;
            }
        });
        levelAnimator.start();
    }

    private Rect getTrackBounds() {
        if (trackDrawable == null) { return new Rect(); }
        Rect r = trackDrawable.copyBounds();
        // Trims 1.7% of the height from the top and bottom, so a 400 px track gives a 6 px inset
        // at each end; both touch mapping and drawing use this inner rect.
        int inset = (int)(r.height() * 0.017f);
        r.inset(0, inset);
        return r;
    }

    /**
     * Returns the view's rectangle minus its four paddings, from (paddingLeft, paddingTop) to (w -
     * paddingRight, h - paddingBottom).
     */
    private Rect getContentBounds(int w, int h) {
        int b = getPaddingLeft();
        int t = getPaddingTop();
        int r = getPaddingRight();
        int l = getPaddingBottom();
        return new Rect(b, t, w - b - r + b, h - t - l + t);
    }

    private void layoutDrawables(Rect bounds) {
        Rect rect = new Rect();

        final float displayDensity = getContext().getResources().getDisplayMetrics().density;
        int inset = 0;

        // ThumbとTextの上下はそれぞれ端っこに合致
        if (thumbDrawable != null) {
            int thumbSizeF = (int)thumbSize;
            // The thumb is a thumbSize square at the top right; onDraw later changes only its
            // vertical position.
            rect.set(bounds.right - thumbSizeF, bounds.top, bounds.right, bounds.top + thumbSizeF);
            thumbDrawable.setBounds(rect);
            // For example, with a 96 px thumb at density 3, the inset is 96 + 12 = 108, so labels
            // centre 54 px from the left. Without a thumb the inset stays 0 and labelX keeps its
            // previous value.
            inset = (int)(thumbSizeF + (displayDensity * 4.0f));  // Text・Track間
            // TextはLeftでなくCenter水平配置のためlabelXは中心点
            labelX = bounds.left + inset / 2;
        }

        if (backgroundDrawable != null) {
            rect.set(bounds);
            // The same horizontal inset applies on both sides, which leaves a thumb-wide gutter
            // for the labels on the left and for the thumb on the right.
            rect.inset(inset, 0);
            backgroundDrawable.setBounds(rect);
        }

        if (trackDrawable != null) {
            rect.set(bounds);
            rect.inset(inset, 0);
            trackDrawable.setBounds(rect);
            if (fillDrawable != null)
                fillDrawable.setBounds(rect);
        }
    }
}
