/*
 * A horizontal gauge picker: the scroll view holds one TaGauge child that draws ticks and labels,
 * and the scroll offset divided by a pixels-per-index unit gives the current index. Touches set
 * the dragging and tracking flags. After the finger lifts and scrolling has been quiet for 100 ms,
 * a posted runnable snaps to the nearest multiple of the quantize resolution. Index changes go to
 * a listener from onScrollChanged. The programmatic setters clear tracking, and they either scroll
 * at once or wait for layout while the width is still zero. Both views read the cm unit
 * preference, which scales the scroll unit and the tick spacing by 2.5.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import androidx.core.graphics.ColorUtils;

import java.util.Locale;

import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.preferences.PrefManager;

/**
 * onSizeChanged pads the gauge by half the content width on each side. At scroll 0 the minimum
 * index therefore sits under the centered marker, and at full scroll the last index reaches the
 * center.
 */
public class TaGaugeView extends HorizontalScrollView {

    /**
     * The second argument is the tracking flag. It is true for touch scrolls, flings and the snap
     * that follows them, and false after setIndex or setIndexFast.
     */
    public static interface IndexChangeListener {
        void onIndexChanged(int newIndex, boolean dragging);
    }

    /**
     * Each scroll event removes and reposts this runnable, so it runs only once movement has
     * settled. Its own smooth scroll reschedules it once more, and that run lands on the same
     * offset.
     */
    private class SnapRunnable implements Runnable {
        @Override
        public void run() {
            scrollToIndex(quantize(getIndex()), true);
        }
    }

    /**
     * Kept fixed at the top center of the content area; its bounds are set in updateGradient.
     */
    private Drawable marker;
    /**
     * Holds the edge-fade gradient that dispatchDraw paints over the children.
     */
    private Paint paint;

    private int fadeColor = Color.BLACK;
    private int tintColor = Color.WHITE;
    private float markerSize = 24f;
    /**
     * Snap step in index units, used by quantize.
     */
    private int quantizeResolution = 25;
    /**
     * Caps snapped indexes and also the scroll offset in onScrollChanged.
     */
    private int quantizeMaxValue = 3500;
    private IndexChangeListener scrollListener;
    /**
     * Last index reported to the listener, and the target restored after a configuration change.
     */
    private int lastIndex;
    /**
     * Set by any touch down or move and cleared only by setIndex and setIndexFast. It enables
     * snapping and lets commitIndex return a value.
     */
    private boolean tracking;
    /**
     * True while a finger is down. While it is set, scheduleSnap posts nothing, so no snap fires
     * mid-drag.
     */
    private boolean dragging;
    private Runnable snapRunnable = new SnapRunnable();
    private TaGauge gauge;

    public TaGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    /**
     * Only the field changes. getScrollUnit uses it on its next call, but tick spacing and the
     * gauge's width are recomputed only at the next size change.
     */
    public void setGaugeMaxIndex(int value){
        gauge.maxIndex = value;
    }

    /**
     * Removing first keeps at most one snap pending.
     */
    private void scheduleSnap() {
        removeCallbacks(snapRunnable);

        if (!dragging) {
            postDelayed(snapRunnable, 100);
        }
    }

    /**
     * Fractional index; scrollX 137 at 10 px per index gives 13.7, which getIndex rounds to 14.
     */
    private float getScrollPosition() {
        return getScrollX() / getScrollUnit();
    }

    /**
     * The scrollable distance (child width minus content width) spans maxIndex - minIndex, and cm
     * mode divides the result by 2.5. Take a content width of 400 with the defaults 0..1000,
     * majorStep 4 and divisions 10: the child is 10400 px wide, so (10400 - 400) / 1000 = 10 px
     * per index, or 4 px in cm mode.
     */
    private float getScrollUnit() {
        float fidelity = PrefManager.getInstance().isUnitModeCm() ? 2.5f : 1;
        return (computeHorizontalScrollRange() - (float) getContentRect(getWidth(), getHeight()).width()) / (gauge.maxIndex - gauge.minIndex) / fidelity;
    }

    /**
     * Children draw first, then the fade. Translating by scrollX keeps the overlay over the
     * visible area instead of scrolling with the gauge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();
        canvas.translate(getScrollX(), 0);

        canvas.drawRect(getContentRect(getWidth(), getHeight()), paint);

        canvas.restore();
    }

    public int getIndex() {
        return Math.round(getScrollPosition());
    }

    /**
     * A new configuration can change the width and so the unit behind the current offset, so
     * lastIndex is re-applied after the next layout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        deferScrollTo(lastIndex);
    }

    /**
     * Drops any pending snap so it cannot run on a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeCallbacks(snapRunnable);
    }

    /**
     * onDraw runs before dispatchDraw, so the marker is painted beneath the ticks and the fade.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (marker != null) {
            canvas.save();
            canvas.translate(getScrollX(), 0);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Caps the offset at quantizeMaxValue indexes. At 10 px per index with a cap of 3500, any x
     * above 35000 is reset to 35000. setScrollX raises a nested scroll event that does the
     * reporting, so this call returns early.
     */
    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        if (newX > getScrollUnit() * quantizeMaxValue) {
            setScrollX((int)(getScrollUnit() * quantizeMaxValue));
            return;
        }
        super.onScrollChanged(newX, newY, oldX, oldY);

        // Only changes of the rounded index are reported.
        if (scrollListener != null) {
            int newIndex = getIndex();

            if (newIndex != lastIndex) {
                scrollListener.onIndexChanged(newIndex, tracking);
                lastIndex = newIndex;
            }
        }

        // Each tracked scroll pushes the snap back another 100 ms, so a fling snaps only after its
        // last movement.
        if (tracking) {
            scheduleSnap();
        }
    }

    /**
     * The gauge gets half-width padding on each side and a width of valueToX(content width) plus
     * the content width. The scrollable distance is therefore exactly valueToX(content width). The
     * fade shader and marker bounds are rebuilt for the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Rect r = getContentRect(w, h);
        updateGradient(r);

        gauge.setPadding(r.width() / 2, 0, r.width() / 2, 0);
        gauge.measure(
                MeasureSpec.makeMeasureSpec(gauge.valueToX(r.width()) + r.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY)
        );
    }

    /**
     * A disabled view ignores touches, including scrolling. Masking strips the pointer index bits.
     * On down the parent is asked not to intercept, so an enclosing container cannot take over the
     * drag. Every event still reaches the scroll view, which does the actual scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                tracking = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scheduleSnap();
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                scheduleSnap();
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                tracking = true;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Clears tracking so the listener sees false and no snap follows, then writes the offset
     * without animation. Unlike setIndex, it does not defer when the view has no width yet.
     */
    public void setIndexFast(int index) {
        index = Math.min(Math.max(index, gauge.minIndex), gauge.maxIndex);

        tracking = false;
        setScrollX(Math.round(index * getScrollUnit()));
    }

    public void setOnScrollListener(IndexChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setQuantizeMaxValue(int quantizeMaxValue) {
        this.quantizeMaxValue = quantizeMaxValue;
    }

    public void setQuantizeResolution(int quantizeResolution) {
        this.quantizeResolution = quantizeResolution;
    }

    /**
     * One styled-attribute array serves both views. This view takes the fade color, tint, marker
     * size and drawable, then passes the same array to the new gauge before recycling it.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Turning clipping off lets the gauge and marker draw into the padding.
        setClipChildren(false);
        setClipToPadding(false);

        final float density = getContext().getResources().getDisplayMetrics().density;

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, ResourceIds.idGroupLowerQ1, defStyle, 0);

        fadeColor = a.getColor(9, fadeColor);
        tintColor = a.getColor(4, tintColor);
        markerSize = a.getDimension(6, markerSize * density);

        marker = DrawableUtils.getDrawableAttr(getContext(), a, 5);

        if (marker != null) {
            // mutate keeps the tint from reaching other users of the drawable's shared state. The
            // callback routes the drawable's invalidations to this view.
            marker.mutate().setTint(tintColor);
            marker.setCallback(this);
        }


        gauge = new TaGauge(getContext());
        // The gauge's constructor read defaults with no attribute set; this call overrides them
        // with this view's XML values.
        gauge.readAttributes(a);
        addView(gauge, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Out-of-range indexes are ignored, not clamped. With zero width the unit is not yet known, so
     * the scroll waits for layout.
     */
    private void scrollToIndex(int index, boolean animated) {
        if (index >= gauge.minIndex && index <= gauge.maxIndex) {
            if (getWidth() > 0) {
                final int x = Math.round(index * getScrollUnit());

                if (animated) {
                    smoothScrollTo(x, 0);
                } else {
                    scrollTo(x, 0);
                }
            } else {
                deferScrollTo(index);
            }
        }
    }

    /**
     * Each listener removes itself before scrolling, so it fires once, unanimated, on the next
     * global layout.
     */
    private void deferScrollTo(final int index) {
        lastIndex = index;

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollToIndex(index, false);
            }
        });
    }

    /**
     * Reduces to (paddingLeft, paddingTop, w - paddingRight, h - paddingBottom). For w 400 with 16
     * px side padding this spans 16..384, a width of 368.
     */
    private Rect getContentRect(int w, int h) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getPaddingRight();
        final int bottom = getPaddingBottom();

        return new Rect(left, top, w - left - right + left, h - top - bottom + top);
    }

    /**
     * The marker becomes a markerSize square at the top, centered: for content 0..400 and size 24
     * its left edge is 188. The gradient forces fadeColor fully opaque at both edges and fully
     * transparent from 30% to 70% of the width.
     */
    private void updateGradient(Rect r) {
        int[] colors;
        float[] positions;

        Rect rect = new Rect();

        if (marker != null) {
            rect.set(0, 0, (int)markerSize, (int)markerSize);
            rect.offsetTo((int)(r.left + (r.width() - markerSize) / 2), r.top);
            marker.setBounds(rect);
        }

        int opaque = ColorUtils.setAlphaComponent(fadeColor, 255);
        int transparent = ColorUtils.setAlphaComponent(fadeColor, 0);

        colors = new int[] { opaque, transparent, transparent, opaque };
        positions = new float[] { 0, 0.3f, 0.7f, 1 };

        rect.set(r);

        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top, colors, positions, Shader.TileMode.CLAMP));
    }

    /**
     * Rounds to the nearest multiple of quantizeResolution, then caps. With resolution 25, 137
     * gives 5.48, which rounds to 5 and yields 125; 3510 caps to 3500.
     */
    private int quantize(int x) {
        return Math.min(quantizeMaxValue, Math.round(x / (float)quantizeResolution) * quantizeResolution);
    }

    /**
     * Returns -1 if nothing was touch-scrolled since the last programmatic set. Otherwise the
     * zero-distance smooth scroll stops a running fling, and the snapped index is applied at once.
     * setIndexFast clears tracking, so a second call returns -1.
     */
    public int commitIndex() {
        int index = -1;
        if (tracking) {
            smoothScrollBy(0, 0);
            index = quantize(getIndex());
            setIndexFast(index);
        }
        return index;
    }

    /**
     * Clamping first means an out-of-range value lands on the nearest end instead of being dropped
     * by scrollToIndex.
     */
    public void setIndex(int index, boolean animated) {
        index = Math.min(Math.max(index, gauge.minIndex), gauge.maxIndex);

        tracking = false;
        scrollToIndex(index, animated);
    }

    /**
     * Draws one tick per tickSpacing pixels. Labels count ticks from minIndex / 10, centered under
     * each tick.
     */
    public static class TaGauge extends View {
        /**
         * Indexes per drawn tick; also scales tickSpacing.
         */
        private int divisions = 10;
        /**
         * Enters only valueToX.
         */
        private int majorStep = 4;
        private int minIndex = 0;
        private int maxIndex = 1000;
        private int tickColor = Color.WHITE;
        private int highlightColor = Color.WHITE;
        private int secondaryColor = Color.WHITE;
        private float strokeWidth = 1f;
        private float tickLength = 24f;
        private float textSize = 12f;
        private Paint tickPaint;
        private float textDescent;
        /**
         * 1.2 times the font height. layoutTicks reserves two of these lines.
         */
        private float textLineHeight;
        private TextPaint labelPaint;
        /**
         * Pixels between ticks, recomputed in layoutTicks.
         */
        private float tickSpacing;
        /**
         * Both paths are single strokes at the origin; onDraw repeats them by translating the
         * canvas.
         */
        private Path tickPath;
        private Path halfTickPath;

        public TaGauge(Context context){
            super(context);

            initPaints(null, 0);
        }

        public TaGauge(Context context, AttributeSet attr){
            super(context, attr);

            initPaints(attr, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final Rect rect = getContentRect(getWidth(), getHeight());

            canvas.save();
            canvas.translate(rect.left, 0);

            // Labels fall every 2.5 ticks. At i%5==0 a full tick gets label i (0.0, 5.0). At
            // i%5==2 the half tick sits at five steps, mid-tick when divisions is 10, and half a
            // shift lands "2.5" under it. Both halves together still advance one tickSpacing. For
            // width 10000 and tickSpacing 40, count is 10000 / 100 = 100.
            if(PrefManager.getInstance().isUnitModeCm()){
                int count = (int)(rect.width() / (tickSpacing * 2.5f));

                for (int i = 0; i <= count; ++i) {
                    if(i%5 == 2){
                        canvas.drawPath(halfTickPath, tickPaint);

                        canvas.translate(tickSpacing/2, 0);
                        canvas.drawText(String.format(Locale.ENGLISH, "%.1f", minIndex/10+i+0.5f), 0, rect.bottom - textDescent, labelPaint);
                        canvas.translate(tickSpacing/2, 0);
                    }else if(i%5 == 0){
                        canvas.drawPath(tickPath, tickPaint);

                        canvas.drawText(String.format(Locale.ENGLISH, "%.1f", (float) (minIndex/10+i)), 0, rect.bottom - textDescent, labelPaint);
                        canvas.translate(tickSpacing, 0);
                    }else {
                        canvas.translate(tickSpacing, 0);
                    }
                }

            } else {
                // Width 10000 and tickSpacing 100 give count 100, so with minIndex 0 the labels
                // run 0..100.
                int count = (int)(rect.width() / tickSpacing/1f);

                for (int i = 0; i <= count; ++i) {
                    canvas.drawPath(tickPath, tickPaint);

                    canvas.drawText(String.format(Locale.ENGLISH, "%d", minIndex/10+i), 0, rect.bottom - textDescent, labelPaint);
                    canvas.translate(tickSpacing, 0);
                }
            }


            canvas.restore();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int mode = MeasureSpec.getMode(widthMeasureSpec);

            // With an exact width, which TaGaugeView supplies, that width also becomes the
            // minimum; other modes keep super's result.
            if (mode == MeasureSpec.EXACTLY) {
                setMinimumWidth(width);
                setMeasuredDimension(resolveSize(width, widthMeasureSpec), heightMeasureSpec);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Tick geometry depends on the content size, so the paths are rebuilt on each nonzero
            // resize.
            if (w > 0) {
                layoutTicks(getContentRect(w, h));
            }
        }

        /**
         * labelPaint must exist first, because readAttributes ends in updateTextMetrics. tickPaint
         * takes its stroke and color from the values read here.
         */
        private void initPaints(AttributeSet attrs, int defStyle) {
            labelPaint = new TextPaint();
            labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, ResourceIds.idGroupLowerQ1, defStyle, 0);

            readAttributes(a);

            a.recycle();

            tickPaint = new Paint();
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setStrokeWidth(strokeWidth);
            tickPaint.setColor(tickColor);
        }

        /**
         * Indexes are shared with TaGaugeView's array: 4 is both tint and highlightColor, and 6 is
         * both markerSize and tickLength.
         */
        private void readAttributes(TypedArray a) {
            final float density = getContext().getResources().getDisplayMetrics().density;

            divisions = a.getInt(3, divisions);
            majorStep = a.getInt(0, majorStep);
            minIndex = a.getInt(8, minIndex);
            maxIndex = a.getInt(7, maxIndex);
            tickColor = a.getColor(1, tickColor);
            highlightColor = a.getColor(4, highlightColor);
            secondaryColor = a.getColor(10, secondaryColor);
            strokeWidth = a.getDimension(2, strokeWidth * density);
            tickLength = a.getDimension(6, tickLength * density);
            textSize = a.getDimension(11, textSize * density);

            updateTextMetrics();
        }

        private void updateTextMetrics() {
            labelPaint.setTextSize(textSize);
            labelPaint.setColor(tickColor);

            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            textLineHeight = (fm.descent - fm.ascent) * 1.2f;
            // The descent lifts label baselines so the text bottoms meet the content bottom.
            textDescent = fm.descent;
        }

        private Rect getContentRect(int w, int h) {
            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = getPaddingRight();
            final int bottom = getPaddingBottom();

            return new Rect(left, top, w - left - right + left, h - top - bottom + top);
        }

        /**
         * Multiplying before dividing keeps integer precision. The defaults give 1000 * 400 / 40 =
         * 10000 for a value of 400.
         */
        public int valueToX(int value) {
            return (maxIndex - minIndex) * value / (majorStep * divisions);
        }

        private void layoutTicks(Rect rect) {
            if(PrefManager.getInstance().isUnitModeCm()) {
                 // The parenthesized part is integer arithmetic: 10 * 10000 / 1000 = 100 px,
                 // divided to 40 here. This matches 4 px per index from getScrollUnit.
                 tickSpacing  = (divisions * rect.width() / (maxIndex - minIndex) )/2.5f;
            } else {
                tickSpacing = (divisions * rect.width() / (maxIndex - minIndex) )/1f;
            }

            final float step = tickSpacing / divisions;
            // Ticks start one label line above the bottom and rise by the height left after two
            // label lines; the half tick reaches 82% of that.
            final float major = rect.height() - 2 * textLineHeight;
            final float y2 = rect.bottom - textLineHeight;
            boolean tickChange = ((divisions % 4) == 0);

            tickPath = new Path();
            halfTickPath = new Path();

            // Only the full tick at 0 and the half tick at 5 are built.
            for (int i = 0; i <= divisions; ++i) {
                if (i == 0 || i ==5 ) {
                    final float dx = i * step;

                    if (i  == 0) {
                        tickPath.moveTo(dx, y2);
                        tickPath.lineTo(dx, y2 - major*1.0f);
                    } else if (i == 5) {
                        halfTickPath.moveTo(dx, y2);
                        halfTickPath.lineTo(dx, y2 - major *0.82f);
                    }
                }
            }
        }
    }
}
