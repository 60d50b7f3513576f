/*
 * Shows an editable equalizer as a RelativeLayout: two legend strips with dB labels flank a center
 * frame that stacks a response preview, an overlay image and a row of vertical sliders, one per
 * band. Touches on the slider row either tap-select a band or drag across columns, setting each
 * crossed slider from where the drag segment meets its vertical center line. Slider changes go to
 * the OnEqBandChangeListener, and user changes are also pushed into the preview. Sliders are
 * indexed by screen position while callers use band indices, and coding converts between them with
 * toPosition and toBandIndex. The slider row and the sliders list exist only after setCoding has
 * run, so getEqValues, applyValues, setPaused, setZoom, setEnabled and state saving need it first;
 * the constructor calls it itself only in edit mode.
 */
package jp.selvedex.mle.soundtune.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount;
import jp.selvedex.mle.soundtune.model.BandSettings.BandCount2;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;

public class EqView extends RelativeLayout {

    /**
     * Holds the sliders side by side and owns touch handling, selection drawing and horizontal
     * zoom; it reads and writes the outer view's fields (sliders, zoom, scrollOffset, coding,
     * preview) directly.
     */
    private class SliderRow extends LinearLayout {

        /**
         * Row width captured after the first global layout; it stays 0 until then, and onLayout
         * and setZoom do nothing while it is 0.
         */
        private int width;

        /**
         * Box around the ACTION_DOWN point, cleared once a drag moves a slider, so ACTION_UP
         * counts as a tap only while it is still set.
         */
        private RectF tapArea;

        private Paint selectionPaint;

        /**
         * Previous drag point in scrolled content coordinates; dragToPoint moves it only when a
         * slider was actually set.
         */
        private PointF lastTouch = new PointF(0, 0);

        /**
         * Selected slider position (not band index); any value outside 0..sliders.size()-1 means
         * nothing is drawn as selected.
         */
        private int selectedIndex = Integer.MIN_VALUE;

        private boolean dragging = false;

        public SliderRow(Context context) {
            super(context);
            init(context, null, 0);
        }

        /**
         * Must run after the outer fields it reads (bandLabels, coding, thumbDrawable,
         * sliderSelectionColor) are set, because it replaces the outer sliders list with one
         * slider per label.
         */
        private void init(Context context, AttributeSet attrs, int defStyle) {
            setOrientation(LinearLayout.HORIZONTAL);
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);

            // create sliders
            sliders = new ArrayList<>();
            for (int i = 0; i < bandLabels.size(); i++) {
                EqSeekBar slider = new EqSeekBar(context);
                sliders.add(slider);

                slider.setMax(BandCount2.getMaxValue());
                // Every slider starts at this fixed progress until applyValues or setEqValues
                // writes real values.
                slider.setProgress(120);
                slider.setThumb(thumbDrawable != null ? thumbDrawable : getResources().getDrawable(R.drawable.seekbar_thumb, null));
                slider.setSelectionColor(sliderSelectionColor);

                // Hidden bands still get a slider so that column positions stay aligned, but they
                // are invisible and get no listener, and the tap and drag code skips them.
                if (!coding.isHidden(i)) {
                    slider.setOnSeekBarChangeListener(seekListener);
                    slider.setVisibility(View.VISIBLE);
                } else {
                    slider.setVisibility(View.INVISIBLE);
                }

                // add to layout
                addView(slider, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }

            // size the preview and apply the zoom once laid out
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the sizing runs a single time per row instance.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    width = getWidth();

                    // The preview takes the first slider's progress track for its vertical extent,
                    // widened to the row's inner width so the curve spans every column.
                    Rect rect = sliders.get(0).getProgressRect();
                    rect.left = 0;
                    rect.right = width - getPaddingLeft() - getPaddingRight();

                    preview.setDrawRect(rect);
                    // Zoom set before the row had a width was only stored; this applies it now
                    // that the column width can be computed.
                    EqView.this.setZoom(zoom, scrollOffset);
                }
            });

            // create selection painter
            selectionPaint = new Paint();
            selectionPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // Before the first layout pass width is 0, so the children keep LinearLayout's
            // equal-weight placement.
            if (width <= 0) {
                return;
            }
            // Each column is widened by zoom while its vertical bounds are kept; for example width
            // 1300, no padding, zoom 2 and 13 sliders gives 200 px columns, so slider 3 spans
            // 600..800 and the row scrolls to show part of them.
            float columnWidth = (width - getPaddingLeft() - getPaddingRight()) * zoom / sliders.size();
            for (int i = 0; i < sliders.size(); ++i) {
                View slider = sliders.get(i);
                float left = i * columnWidth;
                slider.layout(Math.round(left), slider.getTop(), Math.round(left + columnWidth), slider.getBottom());
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // draw selection
            if (selectedIndex >= 0 && selectedIndex < sliders.size()) {
                // selected range
                canvas.save();
                Rect selectedRect = new Rect();
                EqSeekBar slider = sliders.get(selectedIndex);
                slider.getHitRect(selectedRect);
                selectionPaint.setStrokeWidth(selectionStrokeWidth * getContext().getResources().getDisplayMetrics().density);
                selectionPaint.setColor(selectionLineColor);
                // A vertical line marks the selected column's center, the same line that drags are
                // intersected with.
                canvas.drawLine(selectedRect.centerX(), selectedRect.top, selectedRect.centerX(), selectedRect.bottom, selectionPaint);

                // selection slide
                if (dragging) {
                    getDrawingRect(selectedRect);
                    Rect thumbRect = slider.getThumbRect();
                    canvas.drawLine(selectedRect.left, thumbRect.centerY(), selectedRect.right, thumbRect.centerY(), selectionPaint);
                }
                canvas.restore();
            }
        }

        public void selectBand(int bandIndex) {
            selectBand(bandIndex, true);
        }

        public int getSelectedBand() {
            return coding.toBandIndex(selectedIndex);
        }

        public void clearSelection() {
            selectBand(Integer.MIN_VALUE);
        }

        // ***** Touch processing *****

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false when paused or disabled lets the event pass on instead of being
            // consumed by the row.
            if (paused || !isEnabled()) {
                return false;
            }

            return handleTouch(event);
        }

        private boolean handleTouch(MotionEvent event) {
            int action = event.getAction();
            // Adding the scroll offset puts x in content coordinates, matching slider left and
            // right positions when the row is zoomed and scrolled.
            float x = event.getX() + getScrollX();
            float xDiff, yDiff;
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    float y = event.getY();
                    xDiff = lastTouch.x;
                    yDiff = lastTouch.y;
                    // once a drag moves a slider, the gesture is no longer a tap
                    boolean isSelected = false;
                    // The segment runs from lastTouch to the new point, so a fast move across
                    // several columns sets every column it crosses, not just the one under the
                    // finger.
                    isSelected = dragToPoint(x, y, xDiff, yDiff);
                    if (isSelected) {
                        tapArea = null;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(x, event.getY());
                    // Inset by -10 grows the box 10 px each way, giving a 20 by 20 px tolerance
                    // for a tap.
                    tapArea = new RectF(lastTouch.x, lastTouch.y, lastTouch.x, lastTouch.y);
                    tapArea.inset(-10f, -10f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A gesture counts as a tap only if no slider moved during it and it ended
                    // within 10 px of where it started.
                    if (tapArea != null && tapArea.contains(x, event.getY())) {
                        int clampedX = Math.min((int) x, getRight() + getScrollX());
                        EqSeekBar slider = sliders.get(0);
                        // Columns are assumed equal width and taken from the first slider; x 350
                        // with 100 px sliders gives column 3.
                        int column = clampedX / slider.getWidth();
                        if (column >= 0 && column < sliders.size()) {
                            slider = sliders.get(column);
                            // Tapping the already selected column or a hidden column changes
                            // nothing and fires no callback.
                            if (slider.getVisibility() == FrameLayout.VISIBLE && column != selectedIndex) {
                                selectBand(coding.toBandIndex(column), true);
                            }
                        }
                    }
                    // Reset so the next gesture starts fresh; every path here returns true so the
                    // row keeps receiving the gesture's later events.
                    lastTouch.set(0, 0);
                    tapArea = null;
                    break;
            }
            return true;
        }

        /**
         * Finds the columns between the previous and current x, clamps y to the slider's vertical
         * range, and sets each visible slider whose center line the movement segment crosses,
         * moving lastTouch to the new point on any hit.
         */
        private boolean dragToPoint(float x1, float y1, float x0, float y0) {
            View slider = sliders.get(0);
            int clampedX = Math.min((int) x1, getRight() + getScrollX());
            int currentColumn = clampedX / slider.getWidth();

            int previousColumn = (int) x0 / slider.getWidth();
            int top = slider.getTop();
            int bottom = slider.getBottom();
            float y = Math.min(Math.max(y1, top), bottom);
            boolean isSelected = false;

            // The loop runs over columns in either drag direction; indices outside the slider
            // list, such as from a touch beyond the row's edges, are skipped.
            for (int column = Math.min(previousColumn, currentColumn); column <= Math.max(previousColumn, currentColumn); ++column) {
                if (column < 0 || column >= sliders.size()) {
                    continue;
                }
                EqSeekBar columnSlider = sliders.get(column);
                Rect rect = new Rect(columnSlider.getLeft(), columnSlider.getTop(), columnSlider.getRight(), columnSlider.getBottom());
                int centerX = (int) rect.exactCenterX();
                // The first segment is the slider's vertical center line, so the returned point's
                // y is the height at which the drag crossed that line.
                Point s = intersect(centerX, rect.top, centerX, rect.bottom, (int) x1, (int) y, (int) x0, (int) y0);
                if (s != null && columnSlider.getVisibility() == FrameLayout.VISIBLE) {
                    // The slider converts the crossing y into a progress value; the change reaches
                    // seekListener with fromUser, presumably true, which updates the preview and
                    // selection.
                    columnSlider.setProgressByCoordinate(s.y);
                    lastTouch.set(x1, y);
                    isSelected = true;
                }
            }

            return isSelected;
        }

        // intersection of segment (x0, y0)-(x1, y1) with segment (x2, y2)-(x3, y3), or null
        private Point intersect(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
            // Standard parametric test: ua and ub are the fractions along each segment where the
            // lines meet, and both must lie in 0..1 for the segments themselves to touch.
            double udiff = udiff(x0, y0, x1, y1, x2, y2, x3, y3);
            // A zero denominator means parallel lines; a purely vertical move against the vertical
            // center line lands here, so it yields no point and sets no slider.
            if (udiff == 0.0f) {
                return null;
            }
            double ua = ((x3 - x2) * (y0 - y2) - (y3 - y2) * (x0 - x2)) / udiff;
            double ub = ((y0 - y2) * (x1 - x0) - (x0 - x2) * (y1 - y0)) / udiff;
            if (ua >= 0f && ua <= 1 && ub >= 0f && ub <= 1) {
                // The point is taken along the first segment; for a vertical line from y 0 to 400
                // and ua 0.25 it gives y 100.
                return new Point((int) (x0 + ua * (x1 - x0)), (int) (y0 + ua * (y1 - y0)));
            }
            return null;
        }

        private double udiff(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
            // Cross product of the two direction vectors, shared as the denominator of ua and ub.
            return (y3 - y2) * (x1 - x0) - (x3 - x2) * (y1 - y0);
        }

        // ***** Zoom *****
        public void setZoom(float zoom, float offset) {
            // Zoom and offset are stored in the outer view first so the global layout listener can
            // reapply them if the row has no width yet.
            EqView.this.zoom = zoom;
            EqView.this.scrollOffset = offset;

            if (width <= 0) {
                return;
            }
            // Unzoomed column width; with width 1300, no padding and 13 sliders it is 100.
            float columnWidth = (width - getPaddingLeft() - getPaddingRight()) / sliders.size();
            // Half the width each column gains from zooming; at zoom 2 the columns become 200, so
            // halfExtra is (200 - 100) / 2 = 50.
            float halfExtra = ((width * zoom - getPaddingLeft() - getPaddingRight()) / sliders.size() - columnWidth) / 2.0f;
            // Offset 0..1 maps across the scrollable range; offset 0.5 gives 0.5 * (1300 - 100) =
            // 600, so scrollX becomes 650.
            float scroll = offset * (width - getPaddingLeft() - getPaddingRight() - columnWidth);
            setScrollX(Math.round(halfExtra + scroll));

            // The preview is scaled by the same zoom and shifted back by halfExtra so its curve
            // lines up with the widened slider columns.
            preview.setScaleOffset(zoom, -halfExtra);
            preview.setScrollX((int) (scroll));

            // Slider bounds depend on zoom in onLayout, so a new layout pass is needed.
            requestLayout();
        }

        /**
         * Stores the mapped position and redraws; with invokeCallback the listener gets the band
         * index and the selected slider's progress, or 0 when the position is outside the slider
         * list.
         */
        public void selectBand(int bandIndex, boolean invokeCallback) {
            selectedIndex = coding.toPosition(bandIndex);
            invalidate();
            if (invokeCallback && bandChangeListener != null) {
                int value = 0;
                if (selectedIndex >= 0 && selectedIndex < sliders.size()) {
                    EqSeekBar slider = sliders.get(selectedIndex);
                    value = slider.getProgress();
                }
                bandChangeListener.onBandSelected(bandIndex, value, true);
            }
        }

        private EqSeekBar.OnSeekBarChangeListener seekListener = new EqSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onDragStop(EqSeekBar slider) {
                dragging = false;
                invalidate();
            }

            @Override
            public void onDragStart(EqSeekBar slider) {
                // A drag selects its slider directly and fires no onBandSelected callback.
                dragging = true;
                selectedIndex = sliders.indexOf(slider);
                invalidate();
            }

            @Override
            public void onSpeedChanged(EqSeekBar slider, int value) {
                int position = sliders.indexOf(slider);
                if (bandChangeListener != null) {
                    bandChangeListener.onBandPreview(position, value);
                }
            }

            @Override
            public void onProgressChanged(EqSeekBar seekBar, int progress, boolean fromUser) {
                int position = sliders.indexOf(seekBar);

                if (fromUser) {
                    // Only user changes go to the preview here; programmatic changes through
                    // applyValues update the preview in one batch.
                    preview.setValue(position, progress);
                    if (position != selectedIndex) {
                        // Selecting without a callback keeps onBandSelected from firing for every
                        // drag step; onBandChanged below still reports each change.
                        selectBand(coding.toBandIndex(position), false);
                    } else if (dragging) {
                        invalidate();
                    }
                }
                if (bandChangeListener != null) {
                    // Listeners receive band indices, not slider positions, so the position is
                    // converted first.
                    bandChangeListener.onBandChanged(coding.toBandIndex(position), progress, fromUser);
                }
            }
        };
    }

    enum Side {
        LEFT, RIGHT;
    }

    /**
     * Draws one legend strip: background, an optional edge drawable and the dB scale aligned with
     * the sliders.
     */
    private class LegendView extends View {

        private Side side;

        public LegendView(Context context) {
            super(context);
            init(context, null, 0);
        }

        private void init(Context context, AttributeSet attrs, int defStyle) {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            barPaint.setColor(sideBackgroundColor);
            barPaint.setStyle(Paint.Style.FILL);
            Rect dstRect = new Rect();
            getDrawingRect(dstRect);
            canvas.drawRect(dstRect, barPaint);

            // The edge drawable is drawn only when both sides have one; it sits just outside the
            // strip, to the right of the left legend and to the left of the right legend, which
            // the unclipped parent lets show over the band area.
            if (sideDrawables[0] != null && sideDrawables[1] != null) {
                Drawable drawable = sideDrawables[side.ordinal()];
                if (side == Side.LEFT) {
                    dstRect.offset(dstRect.width(), 0);
                    dstRect.right = dstRect.left + getPaddingRight();
                } else {
                    dstRect.right = getPaddingLeft();
                    dstRect.offset(-dstRect.width(), 0);
                }
                drawable.setBounds(dstRect);
                drawable.setAlpha(255);
                drawable.draw(canvas);
            }

            // The scale needs a slider's track, so nothing more is drawn before setCoding has
            // built the sliders.
            if (sliders == null) {
                return;
            }

            int sidePadding = EqView.this.sidePadding;
            Rect contentRect = sliders.get(0).getProgressRect();
            // The band frame starts verticalMargin below this full-height legend, so the slider
            // track is shifted down by the same amount to line the labels up.
            contentRect.offset(0, verticalMargin);
            canvas.drawText("+", getWidth() / 2, contentRect.top - 2 * sidePadding, labelPaint);
            canvas.drawText("-", getWidth() / 2, contentRect.bottom + 2 * sidePadding + labelBaseline, labelPaint);
            int height = contentRect.height();
            // Labels are spaced evenly over the track; a 400 px track with 5 labels gives 100 px
            // between them.
            float textSpacing = height / (DB_LABELS.size() - 1);
            for (int i = 0; i < DB_LABELS.size(); ++i) {
                canvas.drawText(DB_LABELS.get(i), getWidth() / 2, contentRect.top + i * textSpacing + labelBaseline, labelPaint);
            }
        }

        public void setSide(Side side) {
            this.side = side;
        }
    }

    // ***** Listener *****

    public interface OnEqBandChangeListener {
        void onBandSelected(int position, int value, boolean selected);

        void onBandChanged(int position, int value, boolean changing);

        void onBandPreview(int position, int value);
    }

    private OnEqBandChangeListener bandChangeListener;

    /**
     * Read top to bottom, matching the "+" above the track and the "-" below it.
     */
    private static final List<String> DB_LABELS = Arrays.asList("12", "6", "0", "6", "12");

    /**
     * Display density truncated to a whole number; the pixel sizes below are multiples of it.
     */
    private final int density = (int) getResources().getDisplayMetrics().density;

    private final int sidePadding = 6 * density;

    private final int verticalMargin = 24 * density;

    /**
     * Legend text width; replaced by the measured widest label in updateLabelMetrics, then used to
     * size the legend strips.
     */
    private float labelWidth = 10 * density;

    private TextPaint labelPaint;

    private float labelBaseline;

    private float lineWidth = 4;

    private EqPreview_ preview;

    private ImageView overlayImage;

    private Paint barPaint;

    /**
     * Shared with SliderRow, which stores the latest zoom and scroll offset here and applies them
     * once it has a width.
     */
    private float zoom = 1.0f;

    private float scrollOffset = 0;

    private int gridColor = Color.DKGRAY;

    private int lineColor = Color.LTGRAY;

    private int selectionLineColor = Color.CYAN;

    private int sideBackgroundColor = Color.BLUE;

    private int textColor = Color.RED;

    private float selectionStrokeWidth = 0.5f;

    private float legendTextSize = density * 12;

    /**
     * Edge drawables indexed by Side ordinal: LEFT at 0, RIGHT at 1.
     */
    private Drawable[] sideDrawables = new Drawable[2];

    private Drawable thumbDrawable;

    private int sliderSelectionColor = Color.argb(0x50, 0xcc, 0xcc, 0xcc);

    private SliderRow bandLayout;

    private List<LegendView> sideViews = new ArrayList<>();

    /**
     * Created by SliderRow.init, so it is null until setCoding has run.
     */
    private List<EqSeekBar> sliders;

    private List<String> bandLabels = MultiBandEq.FREQ_LABELS_13;

    /**
     * Maps between band indices and slider positions; setCoding replaces it.
     */
    private BandCount coding = BandCount.B13;

    private boolean paused;

    public EqView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
        if (isInEditMode()) {
            setCoding(BandCount.SMALL);
        }
    }

    /**
     * Saves the selected slider position and the paused flag across configuration changes.
     */
    @SuppressLint("ParcelClassLoader")
    public static class SavedState extends BaseSavedState {

        int selectedIndex;

        boolean paused;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
            // Written after selectedIndex; the Parcel constructor must read the fields back in the
            // same order.
            out.writeValue(paused);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
            paused = (Boolean) in.readValue(null);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // When disabled, none of the children, legends, preview or sliders are drawn.
        if (dispatchDrawEnabled) {
            super.dispatchDraw(canvas);
        }
    }

    public int getBandIndex() {
        return bandLayout.getSelectedBand();
    }

    @NonNull
    public int[] getEqValues() {
        // Values come back in slider position order, not band order.
        int[] progresses = new int[sliders.size()];
        for (int i = 0; i < progresses.length; i++) {
            progresses[i] = sliders.get(i).getProgress();
        }
        return progresses;
    }

    public int getGridColor() {
        return gridColor;
    }

    public float getLegendDimension() {
        return legendTextSize;
    }

    private void updateLabelMetrics() {
        labelPaint.setTextSize(legendTextSize);
        labelPaint.setColor(textColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The font's bottom metric is added to each label's y so the text sits relative to its
        // tick.
        labelBaseline = labelPaint.getFontMetrics().bottom;

        // Widest of "+", "-" and the dB labels, so no legend text is clipped by the strip width.
        float width = 0;
        width = Math.max(width, labelPaint.measureText("+"));
        width = Math.max(width, labelPaint.measureText("-"));
        for (String label : DB_LABELS) {
            width = Math.max(width, labelPaint.measureText(label));
        }
        labelWidth = width;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The saved value is a slider position, so it is mapped to a band index before being
        // restored through selectBand, which also fires the listener.
        bandLayout.selectBand(coding.toBandIndex(savedState.selectedIndex));
        paused = savedState.paused;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        // The stored value is a slider position; onRestoreInstanceState converts it back to a band
        // index.
        state.selectedIndex = bandLayout.selectedIndex;
        state.paused = paused;
        return state;
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        setClipChildren(false);
        setClipToPadding(false);

        // Each index below reads one entry of this attribute array, keeping the current field
        // value as the default when the attribute is absent.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.idGroupUpperT, defStyle, 0);

        selectionLineColor = a.getColor(0, selectionLineColor);
        gridColor = a.getColor(4, gridColor);
        lineColor = a.getColor(3, lineColor);
        textColor = a.getColor(9, textColor);

        sideBackgroundColor = a.getColor(6, sideBackgroundColor);

        sliderSelectionColor = a.getColor(1, sliderSelectionColor);

        lineWidth = a.getDimension(5, lineWidth);
        legendTextSize = a.getDimension(10, legendTextSize);

        sideDrawables[Side.LEFT.ordinal()] = a.getDrawable(7);
        sideDrawables[Side.RIGHT.ordinal()] = a.getDrawable(8);
        thumbDrawable = a.getDrawable(2);

        zoom = a.getFloat(11, zoom);
        // The typed array is recycled only after every attribute has been read.
        a.recycle();

        barPaint = new Paint();

        labelPaint = new TextPaint();
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // Must run before the legend views are built, since their width comes from the measured
        // labelWidth.
        updateLabelMetrics();

        // create legend views
        int[] viewids = new int[Side.values().length];
        // The legend views are created first so their generated ids exist for the band frame's
        // RIGHT_OF and LEFT_OF rules.
        for (int i = 0; i < viewids.length; ++i) {
            Side side = i == 0 ? Side.LEFT : Side.RIGHT;
            View view = new LegendView(context);
            viewids[i] = View.generateViewId();
            view.setId(viewids[i]);
            ((LegendView) view).setSide(side);
            view.setPadding(sidePadding, 0, sidePadding, 0);
            view.setBackgroundColor(sideBackgroundColor);
            // Width is the widest label plus sidePadding on each side.
            LayoutParams params = new LayoutParams((int) labelWidth + sidePadding * 2, LayoutParams.MATCH_PARENT);
            params.addRule(side == Side.LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
            addView(view, params);
            sideViews.add((LegendView) view);
        }

        // create center bands frame
        FrameLayout bandsViewGroup = new FrameLayout(context);
        bandsViewGroup.setClipChildren(false);
        bandsViewGroup.setClipToPadding(false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        params.addRule(RIGHT_OF, viewids[0]);
        params.addRule(LEFT_OF, viewids[1]);
        params.topMargin = verticalMargin;
        params.bottomMargin = verticalMargin;
        // Added at index 0 so the band frame draws beneath the legends and their edge drawables.
        addView(bandsViewGroup, 0, params);

        // add preview
        preview = new EqPreview_(context);
        preview.setShowLegend(true);
        preview.setShowGrid(true);
        preview.setLineColor(lineColor);
        preview.setLineWidth(lineWidth);
        preview.setGridColor(gridColor);
        preview.setTextColor(textColor);

        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The preview goes in first, so the overlay and later the slider row draw above it.
        bandsViewGroup.addView(preview, previewParams);

        // add overlay
        overlayImage = new ImageView(context);
        overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
        bandsViewGroup.addView(overlayImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getBandLabel(int index) {
        // Out-of-range indices return an empty string instead of throwing.
        if (index >= 0 && index < coding.getBandCount()) {
            return bandLabels.get(coding.toPosition(index));
        } else {
            return "";
        }
    }

    public void setBandIndex(int index) {
        bandLayout.selectBand(index);
    }

    public void setCoding(int count) {
        // Only the two supported band counts are accepted; anything else throws before any state
        // changes.
        if (count != BandCount.SMALL && count != BandCount.LARGE) { throw new RuntimeException(getContext().toString() + " has illegal coding."); }
        this.coding = BandCount.fromBandCount(count);
        this.bandLabels = coding.getLabels();
        for (int i = 0; i < getChildCount(); ++i) {
            View eqView = getChildAt(i);
            if (eqView instanceof FrameLayout) {
                for (int j = 0; j < ((FrameLayout) eqView).getChildCount(); ++j) {
                    View child = ((FrameLayout) eqView).getChildAt(j);
                    // The previous slider row is dropped so only one row, built for the new
                    // coding, stays in the frame.
                    if (child instanceof SliderRow) {
                        ((FrameLayout) eqView).removeView(child);
                    }
                }
                // The new row builds a fresh sliders list from the new labels and registers its
                // own layout listener, which reapplies the stored zoom.
                bandLayout = new SliderRow(getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                ((FrameLayout) eqView).addView(bandLayout, params);
                eqView.requestLayout();
            }
        }
    }

    public void applyValues(@NonNull final int[] values, boolean increment) {
        // Values are given in band order and each is written to the slider at its mapped position.
        for (int slave = 0; slave < values.length; ++slave) {
            int position = coding.toPosition(slave);
            sliders.get(position).setProgress(values[slave]);
        }

        // The preview is refreshed once, from the sliders in position order.
        preview.setValues(getEqValues(), increment);
        // Clearing goes through selectBand with the callback, so the listener's onBandSelected
        // fires after every apply.
        bandLayout.clearSelection();
    }

    public void setEqValues(@NonNull int[] values) {
        applyValues(values, false);
    }

    public void setGridColor(int color) {
        gridColor = color;
        preview.setGridColor(color);
        updateLabelMetrics();
    }

    public void setLegendDimension(float dimension) {
        legendTextSize = dimension;
        updateLabelMetrics();
    }

    public void setOnEqBandChangeListener(OnEqBandChangeListener listener) {
        this.bandChangeListener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Paused also makes the slider row ignore touches through its onTouchEvent check.
        for (View slider : sliders) {
            if (slider instanceof BaseSeekBar) {
                ((BaseSeekBar) slider).setPaused(paused);
            }
        }

        BaseSeekBar.cancelTouch(this.bandLayout, paused);
    }

    public void setZoom(float zoom, float offset) {
        bandLayout.setZoom(zoom, offset);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Both the sliders and the row are updated, since the row's own touch handling checks
        // isEnabled.
        for (View v : sliders) {
            v.setEnabled(enabled);
        }

        bandLayout.setEnabled(enabled);
        invalidate();
    }

    public void setDispatchDrawEnabled(boolean dispatchDrawEnabled) {
        this.dispatchDrawEnabled = dispatchDrawEnabled;
    }

    /**
     * As an instance field initializer it is already true before any drawing, even though it is
     * declared after the constructor.
     */
    private boolean dispatchDrawEnabled = true;

    public void setEqSlave(EqualizerCurveView slave) {
        preview.setSlaveInstance(slave);
    }
}
