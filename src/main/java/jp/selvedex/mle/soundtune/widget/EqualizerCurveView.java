/*
 * Draws equalizer band values as a smoothed curve inside the padded drawing rect, with an optional
 * grid, a thumb drawable on each band point and band labels under it. Values are mapped to y so
 * that 0 sits at the bottom and valueRange at the top; buildPath adds one virtual point beyond
 * each end and buildSmoothPath joins the points with cubic segments. A build runs either as a
 * serial background task or inside onDraw when pendingRefresh is set, and publishCurve stores the
 * result on the main thread. publishCurve also hands the path to an optional slave view, which
 * rescales it to its own rect and never draws thumbs. valueAt reverses the mapping by cutting the
 * filled curve with a thin vertical strip.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.model.BandSettings;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;

// Creating a line graph
@EView
public class EqualizerCurveView extends View {

    /**
     * Top of the value scale: y = bottom - height * value / valueRange, so a value equal to
     * valueRange lands on drawRect.top.
     */
    private static final int valueRange = BandSettings.BandCount2.getMaxValue();

    private int backgroundColor = Color.TRANSPARENT;
    private int gridColor = Color.CYAN;
    private int lineColor = Color.LTGRAY;
    private int textColor = Color.GREEN;
    private int gridLines = 5;
    private float gridWidth = 2.0f;
    private float lineWidth = 3.0f;
    private float textSize = 12.0f;
    /**
     * Passed to buildPath as paddings. When true, the first and last bands sit on the rect edges,
     * the grid is widened and a slave's scale is stretched in updateScale.
     */
    private boolean centered = false;
    private boolean showLegend = false;
    private boolean showGrid = false;
    /**
     * These four values feed the matrix applied to the curve and grid paths in onDraw. A slave
     * gets them from updateScale, and setScaleOffset sets the horizontal pair.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    /**
     * Set on the receiving view by setSlaveInstance. It turns off window clipping, the centered
     * grid inset and thumbs, and lets onDraw draw the master's path without values of its own.
     */
    private boolean slaveMode = false;
    /**
     * When true, the next onDraw builds the curve synchronously and then clears the flag.
     */
    private boolean pendingRefresh = false;
    private TextPaint textPaint;
    private List<String> labels;
    /**
     * Widest label text in pixels. It is only ever raised with Math.max, so switching to shorter
     * labels keeps the old width.
     */
    private float labelWidth;
    /**
     * Content area inside the padding, in view coordinates. It stays null until the layout
     * listener or the first draw with a non-zero size fills it in.
     */
    private Rect drawRect;
    /**
     * Starts as a fixed-size list of null entries, one per default label; setValues replaces it
     * with a growable ArrayList.
     */
    private List<Integer> values;
    /**
     * Curve in untransformed drawRect coordinates; onDraw draws a transformed copy so this cached
     * path is never changed.
     */
    private Path curvePath;
    /**
     * Untransformed grid cache; null means drawGrid rebuilds it on the next draw.
     */
    private Path gridPath;
    /**
     * Screen points of the real bands only (no virtual end points), used to place thumbs.
     */
    private PointF[] points;
    private Drawable thumbDrawable;
    private Paint linePaint;
    /**
     * Given in dp; readAttributes converts it to whole pixels only when a thumb drawable is set.
     */
    private float dotSize = 10;
    private BandSettings.BandCount curveType;
    /**
     * Receives every published curve through applyCurveBounds.
     */
    @Nullable
    private EqualizerCurveView slaveView;
    /**
     * Master rect and band count that arrived before this view had a drawRect; the first draw that
     * creates drawRect applies them.
     */
    private Rect pendingRect;
    private int pendingCount;

    /**
     * Both constructors start with the B13 band type and its labels before the styled attributes
     * are read, because readAttributes measures those labels.
     */
    public EqualizerCurveView(Context context) {
        super(context);
        curveType = BandSettings.BandCount.B13;
        labels = curveType.getLabels();
        values = Arrays.asList(new Integer[labels.size()]);
        readAttributes(context, null, 0);
    }

    public EqualizerCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        curveType = BandSettings.BandCount.B13;
        labels = curveType.getLabels();
        values = Arrays.asList(new Integer[labels.size()]);
        readAttributes(context, attrs, 0);
    }

    /**
     * Plain dy/dx in float arithmetic. Equal x values give an infinite or NaN result rather than
     * an exception.
     */
    private static float slope(PointF point1, PointF point2) {
        return (point2.y - point1.y) / (point2.x - point1.x);
    }

    /**
     * pleft 의 수직선에서 pend 의 수직선으로 Offset 만큼 이동한 위치
     */
    private static PointF offsetControlPoint(PointF point1, PointF point2, float offset) {
        // Moves from point1 toward point2 by a fraction of their horizontal gap while keeping
        // point1's y, which gives a horizontal tangent at point1. Example: (0,10), (100,50) and
        // 0.48 give (48,10).
        return new PointF(
                point1.x + (point2.x - point1.x) * offset,
                point1.y
        );
    }

    /**
     * Outgoing control of prev that leaves it flat, used when prev is an extremum.
     */
    private static PointF leftControlPoint(PointF prevPoint, PointF currentPoint) {
        return offsetControlPoint(prevPoint, currentPoint, 0.48f);
    }

    /**
     * pend 의 수직선에서 pleft 의 수직선으로 Offset 만큼 이동한 위치
     */
    private static PointF mirrorControlPoint(PointF point1, PointF point2, float offset) {
        // Mirror of offsetControlPoint: it steps back from point2 toward point1 at point2's y.
        // Example: (0,10), (100,50) and 0.48 give (52,50).
        return new PointF(
                point2.x - (point2.x - point1.x) * offset,
                point2.y
        );
    }

    /**
     * Incoming control that arrives flat at curr, used when curr is an extremum.
     */
    private static PointF rightControlPoint(PointF prevPoint, PointF currentPoint) {
        return mirrorControlPoint(prevPoint, currentPoint, 0.48f);
    }

    /**
     * Lays out one point per value and returns the smoothed path; when returnPoints is given, the
     * real points are also appended to it. Returns null for a null or empty list.
     */
    public static Path buildPath(List<Integer> values, RectF drawRectF, boolean paddings, @Nullable List<PointF> returnPoints) {

        if (values != null && values.size() > 0) {
            Path path = new Path();
            float cellWidth;
            float startX;
            // With paddings the points span the whole width; without them each sits at a cell
            // centre. Example: width 300 and 4 values give x = 0, 100, 200, 300 with paddings, or
            // 37.5, 112.5, 187.5, 262.5 without.
            if (paddings) {
                cellWidth = drawRectF.width() / (values.size() - 1);
                startX = drawRectF.left;
            } else {
                cellWidth = drawRectF.width() / values.size();
                startX = drawRectF.left + cellWidth / 2;
            }

            // Height of level 120 under the same mapping, used for both virtual end points.
            float defaultY = drawRectF.bottom - drawRectF.height() * 120 / valueRange;

            List<PointF> pointFList = new ArrayList<>();
            // The virtual point one cell before the first band only shapes the first tangent. It
            // is kept out of returnPoints, so thumbs and points hold only real bands.
            pointFList.add(new PointF(startX - 1 * cellWidth, defaultY));
            for (int i = 0; i < values.size(); i++) {
                final PointF p = new PointF(
                        startX + i * cellWidth,
                        drawRectF.bottom - (drawRectF.height() * values.get(i)) / valueRange
                );
                pointFList.add(p);
                if (returnPoints != null) {
                    returnPoints.add(p);
                }
            }
            // The matching virtual point one cell after the last band.
            pointFList.add(new PointF(startX + cellWidth * values.size(), defaultY));

            // Envelope mode starts the path at the first real point and stops at the last one, so
            // the virtual points are never drawn.
            return buildSmoothPath(pointFList.toArray(new PointF[0]), true);
        }
        return null;
    }

    @NonNull
    private static Path buildSmoothPath(PointF[] points, boolean envelope) {
        // Default smoothing: tangents parallel to the neighbour chord, with control arms a quarter
        // of each neighbour distance.
        return buildSmoothPath(points, envelope, false, (1f / 4f));
    }

    /**
     * Walks each interior point and draws the segment that ends there. The first control is the
     * previous point's outgoing control and the second is the current point's incoming control,
     * except at extrema, where flat controls from left/rightControlPoint make the curve horizontal
     * at each peak and trough.
     */
    @NonNull
    private static Path buildSmoothPath(
            PointF[] points,
            boolean envelope,
            boolean optimize,
            float reduce
    ) {
        Path path = new Path();

        //최고점, 최저점을 찾는다
        List<Integer> extrema = findExtremaIndices(points);

        // Overwritten at the end of every iteration before any segment reads it, because the first
        // iteration either moves to the point or uses prev itself as its control.
        PointF prevControl = new PointF(0f, 0f);
        if (!envelope) {
            path.moveTo(points[0].x, points[0].y);
        }
        // Stops one short of the end because each point needs a next neighbour for its tangent; in
        // envelope mode the last real point is therefore the final segment's end.
        for (int i = 1; i < points.length - 1; i++) {
            boolean prevExtrema = true;

            PointF prev = points[i - 1];
            PointF curr = points[i];
            PointF next = points[i + 1];

            if (extrema.contains(i - 1)) {
                prevExtrema = true;
            } else {
                prevExtrema = false;
            }

            boolean currExtrema = extrema.contains(i);

            PointF pstart = new PointF(0f, 0f);
            PointF pend = new PointF(0f, 0f);

            // Fills pstart (incoming control, left of curr) and pend (outgoing control, right of
            // curr) from the prev and next neighbours.
            computeControls(prev, curr, next, optimize, reduce, pstart, pend);

            // The first interior point only starts the path in envelope mode. Otherwise the curve
            // starts at points[0], and that point serves as the segment's first control.
            if (i == 1) {
                // First
                if (!envelope) {
                    if (currExtrema && prevExtrema) {
                        cubicSegment(path, curr, prev, rightControlPoint(prev, curr));
                    } else if (currExtrema && !prevExtrema) {
                        cubicSegment(path, curr, prev, rightControlPoint(prev, curr));
                    } else if (!currExtrema && prevExtrema) {
                        cubicSegment(path, curr, prev, pstart);
                    } else if (!currExtrema && !prevExtrema) {
                        cubicSegment(path, curr, prev, pstart);
                    } else {
                        path.lineTo(curr.x, curr.y);
                    }
                } else {
                    path.moveTo(curr.x, curr.y);
                }
            } else {
                // Normal
                if (currExtrema && prevExtrema) {
                    cubicSegment(path, curr, leftControlPoint(prev, curr), rightControlPoint(prev, curr));
                } else if (currExtrema && !prevExtrema) {
                    cubicSegment(path, curr, prevControl, rightControlPoint(prev, curr));
                } else if (!currExtrema && prevExtrema) {
                    cubicSegment(path, curr, leftControlPoint(prev, curr), pstart);
                } else if (!currExtrema && !prevExtrema) {
                    cubicSegment(path, curr, prevControl, pstart);
                } else {
                    path.lineTo(curr.x, curr.y);
                }
            }
            // The outgoing control of this point becomes the first control of the next segment.
            prevControl = pend;
        }
        // Outside envelope mode, a last segment reaches the final point, using that point itself
        // as its second control.
        if (!envelope) {
            cubicSegment(path, points[points.length - 1], prevControl, points[points.length - 1]);
        }
        return path;
    }

    /**
     * Builds the curve with the caller's values and rect, then publishes it. Off the main thread
     * the result goes through applyCurve; on the main thread it is published at once.
     */
    protected void drawCurve(final List<Integer> values, final RectF drawRectF, boolean paddings) {

        final List<PointF> returnPoints = new ArrayList<>();
        Path path = buildPath(values, drawRectF, paddings, returnPoints);

        if (!path.isEmpty()) {
            // values.size() goes along so a slave can compute its horizontal stretch in
            // updateScale.
            if (!isOnMainThread()) {
                applyCurve(path, returnPoints.toArray(new PointF[returnPoints.size()]), values.size());
            } else {
                publishCurve(path, returnPoints.toArray(new PointF[returnPoints.size()]), values.size());
            }
        }
    }

    /**
     * Passes the view's pressed/focused state to a stateful thumb drawable and redraws so the new
     * state shows.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            int[] state = getDrawableState();
            thumbDrawable.setState(state);
        }
        invalidate();
    }

    /**
     * Returns a copy, so changing the result does not move this view's drawing area.
     */
    @NonNull
    public RectF getDrawRect() {
        return new RectF(drawRect);
    }

    /**
     * Draws in this order: optional grid, the curve (built synchronously first if a refresh is
     * pending), thumbs, then labels, all through one scale-then-translate matrix.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 뷰가 다 그려진 이후에.

        if (drawRect == null &&
                getWidth() > 0 && getHeight() > 0) {
            // Fallback for when the global layout listener did not fill in drawRect; only in slave
            // mode are bounds that came in early applied here.
            drawRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            if (slaveMode) {
                if (pendingRect != null && pendingCount > 0) {
                    updateScale(pendingRect, pendingCount);
                }
            }
        }
        // Separate copy, because the centered inset below must not change drawRect.
        RectF gridRect = new RectF(drawRect);

        // Sets the clip to the drawing rect, with its height replaced by the root view's height
        // and its top moved up by this view's y position in the window; the horizontal limits stay
        // those of the drawing rect.
        if (!centered && !slaveMode) {
            int[] internalOffset = new int[2];
            getLocationInWindow(internalOffset);
            Rect canvasBounds = new Rect();
            getDrawingRect(canvasBounds);
            Rect rootBounds = new Rect();
            getRootView().getDrawingRect(rootBounds);
            canvasBounds.bottom = canvasBounds.top + rootBounds.height();
            canvasBounds.offset(0, -internalOffset[1]);
            canvas.clipRect(canvasBounds);
        }


        // A slave draws even without values of its own, because its curve comes from the master.
        if (slaveMode || (values != null && values.size() > 0)) {
            final Matrix matrix = new Matrix();

            if (!slaveMode) {
                if (centered) {
                    // Widens the grid by half a column on each side; for width 300 and 4 bands
                    // that is 37.5 px per side.
                    gridRect.inset(-gridRect.width() / values.size() / 2, 0);
                }
            }

            // Scale is applied before translation, so offsets are in final pixels. With the
            // default 1 and 0 the matrix changes nothing.
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(offsetX, offsetY);

            if (showGrid) {
                drawGrid(canvas, gridRect, matrix);
            }

            // Because this runs on the main thread, drawCurve publishes straight away and
            // curvePath is ready for the draw just below.
            if (pendingRefresh) {
                drawCurve(values, new RectF(drawRect), centered);
                pendingRefresh = false;
            }

            if (curvePath != null) {
                // Transforming a copy keeps curvePath in drawRect coordinates for valueAt and
                // later draws.
                Path renderPath = new Path(curvePath);
                renderPath.transform(matrix);

                linePaint.setColor(lineColor);
                linePaint.setStrokeWidth(lineWidth);
                linePaint.setAntiAlias(true);
                // Draw Curve
                canvas.drawPath(renderPath, linePaint);
            }

            // Only the master draws thumbs, and only once a build has produced points.
            if (thumbDrawable != null && !slaveMode && points != null) {
                drawThumbs(canvas, matrix);
            }

            if (showLegend) {
                drawLabels(canvas, gridRect);
            }
        }
    }

    /**
     * The grid path is cached untransformed and rebuilt only after gridPath is cleared by
     * setDrawRect or by a band-count change in setValues. gridLines must be at least 2 or the
     * row spacing divides by zero.
     */
    private void drawGrid(Canvas canvas, RectF gridRect, Matrix matrix) {
        if (values != null && values.size() > 0) {
            canvas.save();
            Path grid = new Path();
            if (gridPath == null) {
                // gridLines horizontal rows spaced evenly from top to bottom; for example 5 rows
                // over 200 px are 50 px apart.
                float cellHeight = gridRect.height() / (gridLines - 1);
                for (int i = 0; i < gridLines; i++) {
                    grid.moveTo(gridRect.left, gridRect.top + i * cellHeight);
                    grid.lineTo(gridRect.right, gridRect.top + i * cellHeight);
                }
                // One vertical line per band at each column centre, the same x positions buildPath
                // uses without paddings.
                float topLeft = gridRect.width() / values.size();
                float startLeft = gridRect.left + topLeft / 2;
                for (int i = 0; i < values.size(); i++) {
                    grid.moveTo(startLeft + i * topLeft, gridRect.top);
                    grid.lineTo(startLeft + i * topLeft, gridRect.bottom);
                }
                gridPath = new Path(grid);
            } else {
                grid = new Path(gridPath);
            }
            grid.transform(matrix);
            // linePaint is shared with the curve, so colour, width and anti-aliasing are set on
            // every use; onDraw switches anti-aliasing back on for the curve.
            linePaint.setColor(gridColor);
            linePaint.setStrokeWidth(gridWidth);
            linePaint.setAntiAlias(false);
            canvas.drawPath(grid, linePaint);
            canvas.restore();
        }
    }

    /**
     * Thumbs get only the horizontal part of the transform: the canvas is shifted by offsetX and
     * stretched by scaleX, while scaleY and offsetY are not applied to the points.
     */
    private void drawThumbs(Canvas canvas, Matrix matrix) {
        canvas.save();
        canvas.translate(offsetX, 0);
        canvas.scale(scaleX, 1);
        // The width is divided by scaleX so the thumb is dotSize wide after the canvas stretch;
        // for example 30 px at scale 1.5 gives a 20 px rect drawn 30 px wide.
        Rect dotRect = new Rect(0, 0, (int) (dotSize / scaleX), (int) dotSize);
        for (int i = 0; i < points.length; i++) {
            // Band types with a limited range draw thumbs only from getMinIndex to getMaxIndex,
            // inclusive.
            if (!curveType.hasLimitedRange()
                    || (i >= curveType.getMinIndex() && i <= curveType.getMaxIndex())) {
                PointF p = points[i];
                // Centres the rect on the point, with the half-sizes in integer pixels.
                dotRect.offsetTo((int) (p.x - dotRect.width() / 2), (int) (p.y - dotRect.height() / 2));

                thumbDrawable.setBounds(dotRect);
                thumbDrawable.draw(canvas);
            }
        }
        canvas.restore();
    }

    private void drawLabels(Canvas canvas, RectF gridRect) {
        if (labels != null && labels.size() > 0) {
            // The column width comes from the unscaled grid and is then stretched by scaleX;
            // offsetX is not applied to label positions.
            float topLeft = gridRect.width() / values.size(); // width of each column
            float startLeft = gridRect.left + topLeft / 2; // first column start point

            float currWidth = topLeft * scaleX;
            // When a scaled column is narrower than the widest label, every other label is
            // dropped. The first and last always stay, so 10 labels draw indices 0, 2, 4, 6, 8 and
            // 9.
            int skip = currWidth < labelWidth ? 2 : 1;
            // Baseline near the bottom edge: the view height minus half the bottom padding
            // (integer division), plus three times the font's bottom metric.
            float topY = getHeight() - getPaddingBottom() / 2 + textPaint.getFontMetrics().bottom * 3;

            // Stops at the shorter of the two lists, so a label without a value is never drawn.
            for (int i = 0; i < Math.min(labels.size(), values.size()); i++) {
                if (i % skip > 0 && i != 0 && i != (labels.size() - 1)) {
                    continue;
                }
                canvas.drawText(labels.get(i), startLeft + i * currWidth, topY, textPaint);
            }
        }
    }

    /**
     * Drops both cached paths so they are rebuilt for the new rect, then starts a rebuild.
     */
    public void setDrawRect(@NonNull Rect drawRect) {
        this.drawRect = drawRect;
        gridPath = null;
        curvePath = null;
        refreshCurve();
    }

    /**
     * Synchronized so a publish from the main thread and one posted from a background build do not
     * interleave. The master's path object itself is passed to the slave.
     */
    protected synchronized void publishCurve(Path path, PointF[] points, int size) {
        curvePath = path;
        this.points = points;

        invalidate();

        // The slave receives this view's drawRect so it can scale the path from these dimensions
        // to its own.
        if (slaveView != null) {
            slaveView.applyCurveBounds(path, drawRect, size);
        }
    }

    /**
     * 비동기에 의한 선 그리기
     */
    @Background(serial = "Draw the Line!")
    protected void buildCurveAsync(final List<Integer> values, final RectF drawRectF, boolean paddings) {
        // The serial id queues builds one after another, so a build for later values always
        // finishes after a build for earlier ones.
        drawCurve(values, drawRectF, paddings);
    }

    /**
     * Annotated to run on the UI thread, so a curve built in the background is published and
     * invalidated from the main thread.
     */
    @UiThread
    protected void applyCurve(Path path, PointF[] points, int size) {
        publishCurve(path, points, size);
    }

    /**
     * Compares the current thread with the thread of the context's main looper.
     */
    private boolean isOnMainThread() {
        return Thread.currentThread().equals(getContext().getMainLooper().getThread());
    }

    /**
     * Called on the slave by the master. It scales at once if this view already has a drawRect;
     * otherwise it keeps the master's bounds for the first draw.
     */
    protected void applyCurveBounds(@NonNull Path path, @NonNull Rect drawRect, int size) {
        if (this.drawRect != null) {
            updateScale(drawRect, size);
        } else {
            pendingRect = drawRect;
            pendingCount = size;
        }

        // Keeps a private copy of the master's path.
        curvePath = new Path(path);

        invalidate();
    }

    /**
     * Maps the master rect onto this one; nothing changes when both are the same size. Example: a
     * 300x200 master and a 600x100 slave give scaleX 2 and scaleY 0.5, with offsets equal to this
     * view's own padding.
     */
    private void updateScale(Rect updateRect, int count) {
        if (updateRect.width() != drawRect.width() || updateRect.height() != drawRect.height()) {
            scaleX = (float) drawRect.width() / updateRect.width();
            scaleY = (float) drawRect.height() / updateRect.height();

            offsetX = getPaddingLeft();
            offsetY = getPaddingTop();

            // A centered master spreads n bands over n-1 gaps, so the scale grows by n/(n-1) and
            // the path shifts left by half a column. With 4 bands and a 600 px rect, scaleX 2
            // becomes about 2.667 and offsetX drops by 75.
            if (centered) {
                scaleX *= ((float) count) / (((float) count - 1));
                offsetX = offsetX - (((float) drawRect.width() / (float) count) / 2);
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        float density = getResources().getDisplayMetrics().density;
        // Converts the default 12 to pixels before it is used as the attribute default; density 2
        // gives 24.
        textSize *= density;

        // Attributes are then read by their position in this styleable array.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.EQUALIZER_CURVE_VIEW, defStyle, 0);

        backgroundColor = typedArray.getColor(0, backgroundColor);

        lineColor = typedArray.getColor(5, lineColor);
        lineWidth = typedArray.getDimension(6, lineWidth);

        gridColor = typedArray.getColor(3, gridColor);
        gridWidth = typedArray.getDimension(4, gridWidth);

        textColor = typedArray.getColor(9, textColor);
        textSize = typedArray.getDimension(10, textSize);

        centered = typedArray.getBoolean(2, centered);
        showLegend = typedArray.getBoolean(8, showLegend);
        showGrid = typedArray.getBoolean(7, showGrid);

        // Only with a thumb is dotSize turned from dp into whole pixels; density 2.625 makes 10
        // into 26.25 and then 26.
        thumbDrawable = typedArray.getDrawable(1);
        if (thumbDrawable != null) {
            dotSize = dotSize * getResources().getDisplayMetrics().density;
            dotSize   = (int) dotSize;
            thumbDrawable.setBounds(0, 0, (int) dotSize, (int) dotSize);
        }

        // Recycled only after the last read, since the array may not be used afterwards.
        typedArray.recycle();

        setBackgroundColor(backgroundColor);

        textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);

        // Measures the default labels now, because drawLabels compares column width against
        // labelWidth.
        for (String label : labels) {
            labelWidth = Math.max(labelWidth, textPaint.measureText(label));
        }

        // 레이아웃 설정완료 시점에 발동하는 리스너
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //1회만 실행하고 해제
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Runs once after the first layout and then unregisters itself; it only sets
                // drawRect when the draw path has not already done so.
                if (drawRect == null &&
                        getWidth() > 0 && getHeight() > 0) {
                    drawRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                }
            }
        });
    }

    //Setters

    public void setGridWidth(float pixels) {
        // The setters below store the value and redraw. Colours and widths are copied onto the
        // shared paint at draw time, but text colour and size go to textPaint directly.
        gridWidth = pixels;
        invalidate();
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public void setLineWidth(float pixels) {
        lineWidth = pixels;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float sp) {
        // The value goes to TextPaint unchanged, and TextPaint takes pixels; labelWidth is not
        // measured again.
        textSize = sp;
        textPaint.setTextSize(sp);
        invalidate();
    }

    public void setWidth(int width) {
        // Replaces any existing layout params with LinearLayout params that keep MATCH_PARENT
        // height.
        setLayoutParams(new LinearLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Asks the parent for a new layout so the new width takes effect.
        getParent().requestLayout();
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        invalidate();
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        invalidate();
    }

    /**
     * Changes only horizontal values. A slave whose size differs from its master gets them reset
     * by the next updateScale.
     */
    public void setScaleOffset(float scaleX, float offsetX) {
        this.scaleX = scaleX;
        this.offsetX = offsetX;

        invalidate();
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    /**
     * Links a second view that mirrors this curve and switches it into slave mode.
     */
    public void setSlaveInstance(@NonNull EqualizerCurveView slaveView) {
        this.slaveView = slaveView;
        if (slaveView != null) {
            slaveView.setSlaveMode(true);
        }
    }

    protected void setSlaveMode(boolean slaveMode) {
        this.slaveMode = slaveMode;
    }

    /**
     * Lets the thumb drawable trigger redraws of this view.
     */
    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return who == thumbDrawable || super.verifyDrawable(who);
    }

    /**
     * Only sets the flag; the synchronous build happens on whichever draw comes next.
     */
    public void setNonAsync(boolean nonAsync) {
        pendingRefresh = nonAsync;
    }

    /**
     * 에퀄라이저 값을 설정한다
     *
     * @param values - 배열로 들어오는 값들
     */
    public void setEqValues(@NonNull int[] values) {
        // Always uses the background build.
        setValues(values, false);
    }

    /**
     * Copies the ints into a new list, so later changes to the caller's array do not reach the
     * curve.
     */
    public void setValues(@NonNull int[] values, boolean nonAsync) {
        this.values = new ArrayList<>();
        for (int i : values) {
            this.values.add(i);
        }
        // The band type follows the array length, which decides labels, thumb range and grid
        // columns.
        curveType = BandSettings.BandCount.fromBandCount(values.length);

        // Labels are reloaded and the grid cache dropped only when the band count changes, because
        // the number of columns changes with it.
        if (labels == null || labels.size() != curveType.getBandCount()) {
            labels = curveType.getLabels();
            gridPath = null;
            for (String label : labels) {
                labelWidth = Math.max(labelWidth, textPaint.measureText(label));
            }
        }
        // nonAsync builds during the next draw; otherwise a background build is queued, or
        // deferred when no drawRect exists yet.
        if (nonAsync) {
            pendingRefresh = true;
            invalidate();
        } else {
            refreshCurve();
        }
    }

    /**
     * Set a new value for a thumb
     *
     * @param newValue    - A new value to set
     * @param thumbNumber - A number of thumb which should be changed
     */
    public void setValue(int thumbNumber, int newValue) {
        setValue(thumbNumber, newValue, false);
    }

    /**
     * An index outside the current values is ignored without any change.
     */
    public void setValue(int thumbNumber, int newValue, boolean nonAsync) {
        if (thumbNumber >= 0 && thumbNumber < values.size()) {
            values.set(thumbNumber, newValue);
            if (nonAsync) {
                pendingRefresh = true;
                invalidate();
            } else {
                refreshCurve();
            }
        }
    }

    /**
     * Until a draw rect exists, the build is deferred to the next draw. It passes copies so later
     * edits cannot change a build already in progress.
     */
    private void refreshCurve() {
        // With no values nothing is scheduled and pendingRefresh keeps its old state.
        if (values.size() > 0 && drawRect != null) {
            buildCurveAsync(new ArrayList<>(values), new RectF(drawRect), centered);
        } else if (values.size() > 0) {
            pendingRefresh = true;
        }
    }

    /**
     * Returns an empty string for any index outside the labels.
     */
    public String getLabel(int valueIndex) {
        return valueIndex >= 0 && valueIndex < labels.size() ? labels.get(valueIndex) : "";
    }

    /**
     * Reads the curve's height at xPos and turns it back into a band value. xPos must be in
     * untransformed curve coordinates, since scale and offset are not undone. Returns
     * Integer.MAX_VALUE when there is no curve or no crossing.
     */
    public int valueAt(float xPos) {
        Float resultY = null;
        if (curvePath != null) {
            Path path = closeBelow(curvePath);
            resultY = intersectY(path, xPos);
        }
        if (resultY != null) {
            // Inverse of the buildPath mapping. With bottom 400, height 300 and a crossing at y
            // 250, the result is round(150 * valueRange / 300), half of valueRange.
            return Math.round(((float) drawRect.bottom - resultY) * valueRange / drawRect.height());
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Adds a closed contour from the curve's end height down to one pixel below the path bounds,
     * across to the left edge and back up to the start height. This gives Path.op in intersectY a
     * filled area below the curve instead of an open line.
     */
    @NonNull
    private Path closeBelow(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // The extra pixel keeps the bottom edge below the lowest point of the curve.
        bounds.bottom += 1;

        //시작 위치
        final PathMeasure pm = new PathMeasure(path, false);

        float[] startPos = new float[2];
        float[] endPos = new float[2];

        // Reads the curve's first and last points from its length, used as the heights where the
        // added contour meets the curve.
        pm.getPosTan(0, startPos, null);
        pm.getPosTan(pm.getLength(), endPos, null);

        // Works on a copy so the cached curvePath is not extended.
        path = new Path(path);
        path.moveTo(bounds.right, endPos[1]);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.lineTo(bounds.left, startPos[1]);
        path.close();

        return path;
    }

    @Nullable
    private Float intersectY(Path path, float xPos) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // Clamps x into the path bounds so positions past either end read the nearest end.
        xPos = Math.min(Math.max(xPos, bounds.left), bounds.right);

        Path verticalLine = new Path();
        // A strip 0.1 px wide; after intersection, the top of what remains is the curve's height
        // at xPos.
        verticalLine.addRect(xPos - 0.05f, bounds.top, xPos + 0.05f, bounds.bottom, Path.Direction.CW);

        // A failed op or an empty intersection yields null, which valueAt reports as
        // Integer.MAX_VALUE.
        if (verticalLine.op(path, Path.Op.INTERSECT)) {
            verticalLine.computeBounds(bounds, false);
            return !bounds.isEmpty() ? bounds.top : null;
        } else {
            return null;
        }
    }

    /**
     * Marks an index where the segment leaving it differs from the one arriving in flatness or
     * direction. Index 0 and the last index are never marked.
     */
    private static List<Integer> findExtremaIndices(PointF[] points) {
        List<Integer> extrema = new ArrayList<>();
        boolean prevFlat = true;
        boolean prevDown = true;
        float prevY = points[0].y;
        for (int i = 1; i < points.length; i++) {
            float slope = slope(points[i - 1], points[i]);
            boolean currFlat = prevY == points[i].y;
            // Screen y grows downward, so a positive slope means the line goes down on screen.
            boolean currDown = 0f < slope;
            // Example: y values 100, 60, 80 go up and then down, so index 1 is marked as a peak; a
            // move from rising to flat marks the turning point too.
            if (i != 1 && (prevFlat != currFlat || prevDown != currDown)) {
                // extremum
                extrema.add(i - 1);
            }
            prevY = points[i].y;
            prevFlat = currFlat;
            prevDown = currDown;
        }
        return extrema;
    }

    /**
     * Argument order is both controls first and the end point last, matching Path.cubicTo.
     */
    private static void cubicSegment(Path p, PointF dest, PointF prevCtl, PointF leftCtl) {
        p.cubicTo(prevCtl.x, prevCtl.y, leftCtl.x, leftCtl.y, dest.x, dest.y);
    }

    /**
     * Places the two controls of pcurr on a line through it, each at reduce times the distance to
     * that neighbour. Without optimize the line is parallel to the pleft-pend chord. Example:
     * (0,0), (100,50), (200,0) with reduce 0.25 give slope 0 and arms of about 27.95, so pstart is
     * (72.05,50) and pfinish is (127.95,50).
     */
    private static void computeControls(
            PointF pleft,
            PointF pcurr,
            PointF pend,
            boolean optimize,
            float reduce,
            PointF pstart,
            PointF pfinish
    ) {
        float slope;
        if (optimize) {
            PointF center = new PointF(0f, 0f);
            float radius = circumradius(pleft, pcurr, pend, center);
            if (Float.isNaN(radius) || Float.isInfinite(radius)) {
                // fall back to cardinality
                slope = slope(pleft, pend);
            } else {
                Float centerSlope = slope(pcurr, center);
                if (Float.isNaN(centerSlope) || Float.isInfinite(centerSlope)) {
                    slope = 1f;
                } else {
                    slope = -1f / centerSlope;
                }
            }
        } else {
            slope = slope(pleft, pend);
        }
        // atan returns an angle between -pi/2 and pi/2, so the cosine is never negative: pstart
        // lies on or left of pcurr and pfinish on or right of it.
        float angle = (float) Math.atan(slope);
        float leftDist = distance(pleft, pcurr) * reduce;
        float rightDist = distance(pcurr, pend) * reduce;

        pstart.x = (float) (pcurr.x - Math.cos(angle) * leftDist);
        pstart.y = (float) (pcurr.y - Math.sin(angle) * leftDist);
        pfinish.x = (float) (pcurr.x - Math.cos((float) (angle + Math.PI)) * rightDist);
        pfinish.y = (float) (pcurr.y - Math.sin((float) (angle + Math.PI)) * rightDist);
    }

    private static float circumradius(PointF p1, PointF p2, PointF p3, PointF center) {
        if (p1.equals(p2) || p2.equals(p3) || p3.equals(p1)
                || (p1.x == p2.x && p2.x == p3.x) || (p1.y == p2.y && p2.y == p3.y)) {
            return Float.NaN;
        }

        float[] line1 = {1f, 0f};
        float[] line2 = {1f, 0f};

        perpendicularBisector(p1, p1, line1);
        perpendicularBisector(p2, p3, line2);

        float centerX = (line1[1] - line2[1]) / (line2[0] - line1[0]);
        float centerY = line1[0] * centerX + line1[1];
        center.x = centerX;
        center.y = centerY;

        return (float) Math.sqrt(Math.pow(centerX - p1.x, 2) + Math.pow(centerY - p1.y, 2));
    }

    /**
     * Creates the perpendicular bisector of the given segment.
     *
     * @param p1   - The start of the source segment
     * @param p2   - The end of the source segment
     * @param line - The perpendicular bisector represented a slope-intercept line
     */
    private static void perpendicularBisector(PointF p1, PointF p2, float[] line) {

        Float slope = slope(p1, p2); // slope of the segment

        PointF midPoint = new PointF();
        midPoint.x = (p2.x - p1.x) / 2 + p1.x;
        midPoint.y = (p2.y - p1.y) / 2 + p1.y;

        if (Float.isNaN(slope) || Float.isInfinite(slope)) {
            // Special case: the perpendicular bisector is horizontal
            line[0] = 1f;
            line[1] = 0f;
        } else {
            line[0] = -1f / slope;
            line[1] = -line[0] * midPoint.x + midPoint.y;
        }
    }

    /**
     * pleft 에서 pend까지의 거리
     */
    private static float distance(PointF p1, PointF p2) {
        // Euclidean distance, used to size the control arms.
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }
}
