/*
 * Draws and drives a vertical seek bar: the thumb sits at the bottom of the track for progress 0
 * and at the top for max, and the track is inset by half the thumb height. A touch on the thumb
 * area sets progress from the finger's y through applyProgress, which clamps to 0..max and reports
 * each change to the listener. With speed drag on, the sideways distance from the touch-down point
 * picks a level from 1 to 4, dividing vertical movement by 1, 2, 4 or 8. Optional layers are a
 * center line and, in selection mode, a highlight; selection mode also blocks touch.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import jp.selvedex.mle.soundtune.ResourceIds;

public class EqSeekBar extends BaseSeekBar
{
    /**
     * touchSlopDp is the width in dp of the touch area around the thumb, and maxSpeedLevel caps
     * the speed-drag level.
     */
    private final int
        touchSlopDp = 32,
        maxSpeedLevel = 4;

    private EqSeekBar.OnSeekBarChangeListener
        listener;
    private Drawable
        thumb;
    private Rect
        thumbBounds;
    /**
     * Holds a virtual finger y during a speed drag, moved by scaled deltas instead of following
     * the finger.
     */
    private float
        dragOffset;
    private int
        touchStepWidth;

    private int
        thumbInset,
        selectionColor = Color.CYAN;
    private boolean
        showCenterLine = false,
        speedDragEnabled = false,
        selectionMode = false,
        selected = false;

    private int
        max = 100,
        progress = 0,
        minWidth = 12,
        defaultHeight = 24,
        minHeight  = defaultHeight,
        maxWidth = minWidth * 4;

    private PointF
        touchAnchor = new PointF();
    private int
        speedLevel = 0;
    private boolean
        overProgress = false;

    public synchronized void applyProgress(int progress, boolean fromUser) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        // Nothing is reported or redrawn when the clamped value equals the current one; e.g. with
        // max 100, a current value of 100 and an input of 120 both end up as 100.
        if (progress != this.progress) {
            this.progress = progress;
            if (listener != null) {
                listener.onProgressChanged(this, this.progress, fromUser);
            }
            invalidate();
        }
    }

    private void drawCenterLine(Canvas canvas) {
        canvas.save();

        Rect r = getContentRect();
        r.inset(0, thumbInset);

        float xCenter = r.exactCenterX();
        // An out-of-range progress puts the thumb outside the track, so the line is stretched to
        // reach the thumb's center.
        if (overProgress) {
            int yThumb = (int)getThumbRect().exactCenterY();
            r.top = Math.min(r.top, yThumb);
            r.bottom = Math.max(r.bottom, yThumb);
        }

        Path path = new Path();
        path.moveTo(xCenter, r.top);
        path.lineTo(xCenter, r.bottom);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        canvas.drawPath(path, paint);

        canvas.restore();
    }

    private void drawSelectionHighlight(Canvas canvas) {
        canvas.save();
        Rect rc = getContentRect();
        Rect tr = getThumbRect();
        int dw = (rc.width() - tr.width()) / 2;
        rc.inset(dw, 0);

        Paint paint = new Paint();
        Path path = new Path();
        path.moveTo(rc.left, rc.top);
        path.addRoundRect(new RectF(rc), tr.width() / 2, tr.height() / 2, Path.Direction.CW);

        paint.setColor(selectionColor);
        paint.setAlpha(selected ? 0x80 : 0x20);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // setColor resets the alpha, so the outline uses the selection color's own alpha instead
        // of the fill's.
        paint.setColor(selectionColor);
        canvas.drawPath(path, paint);

        canvas.restore();
    }

    private void drawThumb(Canvas canvas) {
        canvas.save();

        final Drawable thumb = this.thumb;
        if (thumb != null) {
            thumb.setBounds(getThumbRect());
            thumb.draw(canvas);
        }

        canvas.restore();
    }

    private Rect getContentRect() {
        Rect r = new Rect();
        getDrawingRect(r);
        r.left   += getPaddingLeft();
        r.top    += getPaddingTop();
        r.right  -= getPaddingRight();
        r.bottom -= getPaddingBottom();
        return r;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable d = thumb;
        // Passes states such as pressed, set by setPressed during a drag, on to the thumb so it
        // can change its look.
        if (d != null && d.isStateful()) {
            int[] state = getDrawableState();
            d.setState(state);
        }
        invalidate();
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getProgress() {
        return progress;
    }
    public Rect getProgressRect() {
        Rect r = getContentRect();
        r.inset(0, thumbInset);
        return r;
    }

    public Drawable getThumb()
    {
        return thumb;
    }
    public Rect getThumbRect()
    {
        // つまみの矩形を求める
        Rect r = new Rect(thumbBounds);

        Rect c = getContentRect();
        c.inset((c.width() - r.width() ) / 2, thumbInset);

        // 位置
        r.offsetTo(c.left, c.top - r.height() / 2);
        // Moves the thumb's center down from the track top in proportion to max minus progress;
        // e.g. a 200 px track with max 100 and progress 25 puts it 150 px down.
        r.offset(0, (getMax() - getProgress()) * c.height() / getMax());

        return r;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (showCenterLine) {
            drawCenterLine(canvas);
        }
        drawThumb(canvas);
        if (selectionMode) {
            drawSelectionHighlight(canvas);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = thumb;
        int w = (d == null) ? 0 : d.getIntrinsicWidth();
        int h = (d == null) ? 0 : d.getIntrinsicHeight();

        // Asks for the thumb's intrinsic size, or at least the minimums, plus padding, then lets
        // the measure specs limit it.
        w = Math.max(minWidth, w) + getPaddingLeft() + getPaddingRight();
        h = Math.max(minHeight, h) + getPaddingTop() + getPaddingBottom();

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || paused) {
            return false;
        }
        if (selectionMode) {
            return false;
        }
        // handleTouch returns false only for a down event outside the thumb area. Leaving that
        // down event unconsumed means the rest of the gesture is not delivered here.
        if (!handleTouch(ev)) {
            return false;
        }
        return true;
    }

    public synchronized void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setOnSeekBarChangeListener(EqSeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public synchronized void setOverProgress(int progress) {
        if (progress >= 0 && progress <= max) {
            overProgress = false;
            setProgress(progress);
        } else {
            // The value is stored as is, with no clamping and no listener call, and the thumb is
            // drawn beyond the end of the track.
            overProgress = true;
            this.progress = progress;
            invalidate();
        }
    }

    public synchronized void setProgress(int progress) {
        applyProgress(progress, false);
    }
    public void setProgressByCoordinate(float y) {
        Rect r = getContentRect();
        r.inset(0, thumbInset);

        // Works as the inverse of getThumbRect, with y measured up from the track bottom; e.g.
        // bottom 250, height 200 and y 150 give 100*100/200 = 50.
        int progress = (int)(getMax() * (r.bottom - y) / r.height());
        applyProgress(progress, true);
    }
    @Override
    public void setSelected(boolean selected) {
        if (selectionMode) {
            this.selected = selected;
            invalidate();
        }
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        invalidate();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        invalidate();
    }

    public void setThumb(Drawable newDrawable) {
        Drawable oldDrawable = thumb;
        boolean needUpdate;

        if (oldDrawable != null && newDrawable != oldDrawable) {
            oldDrawable.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }

        if (newDrawable != null) {
            // A mutated copy from the constant state keeps state changes on this thumb from
            // reaching other drawables loaded from the same resource. The callback routes the
            // copy's invalidations to this view, which verifyDrawable accepts.
            newDrawable = newDrawable.getConstantState().newDrawable().mutate();
            newDrawable.setCallback(this);

            // Half the thumb height becomes the vertical track inset, so the thumb's center can
            // reach both ends; a null thumb leaves the old inset in place.
            thumbInset = newDrawable.getIntrinsicHeight() / 2;
            // Layout is requested only when an existing thumb is replaced by one of a different
            // intrinsic size.
            if (needUpdate &&
                (newDrawable.getIntrinsicWidth() != thumb.getIntrinsicWidth() ||
                 newDrawable.getIntrinsicHeight() != thumb.getIntrinsicHeight())
            ) {
                requestLayout();
            }
        }

        if (newDrawable != null) {
            newDrawable.setBounds(0, 0, newDrawable.getIntrinsicWidth(), newDrawable.getIntrinsicHeight());
            // Stores the thumb size at the origin, which getThumbRect copies and positions; it is
            // empty when there is no thumb.
            thumbBounds = newDrawable.copyBounds();
        } else {
            thumbBounds = new Rect();
        }

        thumb = newDrawable;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == thumb || super.verifyDrawable(who);
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(EqSeekBar seekBar, int rt, boolean fromUser);
        void onSpeedChanged(EqSeekBar seekBar, int level);
        void onDragStart(EqSeekBar seekBar);
        void onDragStop(EqSeekBar seekBar);
    }

    public EqSeekBar(Context context) {
        super(context);

        initAttributes(context, null, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Attribute indexes are 0 for max, 1 for progress, 2 for the thumb, 3 for the center line
        // and 4 for speed drag.
        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.eqSeekBarAttrs, defStyle, 0);
        showCenterLine  = a.getBoolean(3, showCenterLine);
        speedDragEnabled = a.getBoolean(4, speedDragEnabled);
        // Assigned directly, so the initial progress is neither clamped nor reported to the
        // listener.
        progress        = a.getInt(1, progress);
        max             = a.getInt(0, max);
        setThumb(a.getDrawable(2));
        a.recycle();
    }

    public EqSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Rect touchRect = getThumbRect();
                // Grows the thumb rect on every side so its width becomes touchSlopDp dp. E.g.
                // density 2 and a 40 px thumb give 12 px per side and a 64 px wide area, while a
                // thumb wider than 32 dp gives a negative offset that shrinks the area.
                int widthOffset = (int)((getResources().getDisplayMetrics().density * touchSlopDp - touchRect.width()) / 2);
                touchRect.inset(-widthOffset, -widthOffset);
                if (!touchRect.contains((int)ev.getX(), (int)ev.getY())) { return false; }
                setPressed(true);

                if (listener != null) {
                    listener.onDragStart(this);
                }

                if (speedDragEnabled) {
                    touchAnchor.x = ev.getX();
                    touchAnchor.y = ev.getY();
                    dragOffset = touchAnchor.y;
                    // One tenth of the parent's width is the sideways distance per speed level.
                    touchStepWidth = ((View)getParent()).getWidth() / 10;
                    speedLevel = 1;
                    if (listener != null) {
                        listener.onSpeedChanged(this, speedLevel);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The drag stop is reported before the pressed state is cleared, and the speed
                // level then drops to 0.
                if (listener != null) {
                    listener.onDragStop(this);
                }
                setPressed(false);
                if (speedDragEnabled) {
                    touchAnchor.x = ev.getX();
                    touchAnchor.y = ev.getY();
                    dragOffset = 0;
                    speedLevel = 0;
                    if (listener != null) {
                        listener.onSpeedChanged(this, speedLevel);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float yOffset = ev.getY();
                if (speedDragEnabled) {
                    int touchX = (int)ev.getX();
                    int touchAnchorX = (int)touchAnchor.x;
                    // Sideways distance is measured from the touch-down x, which never moves
                    // during the drag; e.g. a 50 px step and a 120 px offset give 2, so level 3.
                    int touchSlope = Math.min(Math.abs(touchX - touchAnchorX) / touchStepWidth, maxSpeedLevel - 1);
                    int newSpeedLevel = touchSlope + 1;
                    if (newSpeedLevel != speedLevel) {
                        if (listener != null) {
                            listener.onSpeedChanged(this, newSpeedLevel);
                        }
                        speedLevel = newSpeedLevel;
                    }
                    // Shift binds looser than minus, so the vertical delta since the last event is
                    // divided by 2 to the power level-1; at level 3 a 16 px move shifts the
                    // virtual y by 4 px.
                    yOffset = dragOffset + (ev.getY() - touchAnchor.y) / (1 << speedLevel - 1);
                    dragOffset = yOffset;
                    touchAnchor.y = ev.getY();
                }
                setProgressByCoordinate(yOffset);
            }
            break;
        }
        return true;
    }
}
