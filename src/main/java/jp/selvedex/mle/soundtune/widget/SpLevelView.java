/*
 * Draws a compact readout panel: a title, a vertical level meter filled with a gradient, a bent
 * guide line, a column of glyph icons and right-aligned text rows for the level in dB, the high-
 * and low-pass settings and a distance. Styled attributes are read once in the constructor, which
 * also builds the meter and the icons, and onMeasure sizes the view from the text line height and
 * the active filter bands. onSizeChanged computes the content rectangle and calls layoutChildren,
 * which stores the path, the meter bounds, the icon positions and the label anchor that onDraw
 * later reads. The setters store values and invalidate; setFilterType also requests a new layout
 * because it changes the row count.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;

public class SpLevelView extends View {

    /**
     * Order matters because onDraw uses compareTo: Some shows the filter rows, and All adds the
     * meter, the dB value and the distance. None shows only the title, the icons and the line.
     */
    public enum DisplayLevel {
        None,
        Some,
        All
    }

    /**
     * Vertical meter made of a tinted frame drawable and a gradient copy of it, clipped so only
     * the part for the current level shows. SpLevelView creates it in code, lays it out itself and
     * draws it onto its own canvas.
     */
    public static class SpLevel extends View {

        private Drawable frameDrawable;

        private Drawable fillDrawable;

        /**
         * Top and bottom gradient colors; applyAttributes reads index 0 from attribute 2 and index
         * 1 from attribute 0.
         */
        private int[] gradientColors = new int[]{Color.GREEN, Color.CYAN};

        private int tintColor = Color.DKGRAY;

        /**
         * Kept within -24..10 by setLevel.
         */
        private int level = 0;

        public SpLevel(Context context) {
            super(context);

            readAttributes(context, null, 0);
        }

        public SpLevel(Context context, AttributeSet attrs) {
            super(context, attrs);

            readAttributes(context, attrs, 0);
        }

        private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
            // read attribute values
            TypedArray a = getContext()
                    .obtainStyledAttributes(attrs, ResourceIds.idGroupLowerG1, defStyleAttr, 0);
            applyAttributes(a);
        }

        public int getLevel() {
            return level;
        }

        /**
         * Returns the area inside the padding: r works out to fullWidth - pr and b to fullHeight -
         * pb. For example, width 100 with left padding 10 and right padding 5 gives left 10 and
         * right 95.
         */
        private Rect computeRect(int fullWidth, int fullHeight) {
            final int pl = getPaddingLeft();
            final int pt = getPaddingTop();
            final int pr = getPaddingRight();
            final int pb = getPaddingBottom();

            final int l = pl;
            final int t = pt;
            final int r = fullWidth - pl - pr + l;
            final int b = fullHeight - pt - pb + t;

            return new Rect(l, t, r, b);
        }

        /**
         * Frame and fill share the same bounds, so the clip in onDraw lines up with the frame. The
         * fill is placed only when a frame exists, since it is only ever created from one.
         */
        private void layoutDrawables(Rect parentBounds) {
            if (frameDrawable != null) {
                frameDrawable.setBounds(parentBounds);
                if (fillDrawable != null) {
                    fillDrawable.setBounds(parentBounds);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            computeRect(getWidth(), getHeight());

            if (frameDrawable != null) {
                frameDrawable.draw(canvas);

                // The clip comes from the frame's bounds, which are set in onSizeChanged, so the
                // meter must be laid out before its fill shows.
                Rect bounds = frameDrawable.copyBounds();
                // the level range -24..10 maps onto 35 steps; the fill is clipped from the top
                float v = 1.0f - (level + 24 + 1) / 35.0f;
                // For a 200 px tall frame, level 0 gives v = 1 - 25/35 ≈ 0.286 and clipBottom ≈
                // top + 57. Level 10 gives v = 0, a full fill. Level -24 leaves a sliver of about
                // 6 px at the bottom.
                int clipBottom = (int) (bounds.top + bounds.height() * v);

                // save/restore keeps the clip from applying to anything drawn after the fill.
                canvas.save();
                canvas.clipRect(bounds.left, clipBottom, bounds.right, bounds.bottom);
                // fillDrawable is only created when frameDrawable is non-null, but it can still be
                // null if the bitmap conversion failed. It is drawn only when present.
                if (fillDrawable != null) {
                    fillDrawable.draw(canvas);
                }
                canvas.restore();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // 縦横比を維持する
            float aspect = 0.5f;
            if (fillDrawable != null) {
                final int w = fillDrawable.getIntrinsicWidth();
                final int h = fillDrawable.getIntrinsicHeight();
                aspect = (float) w / h;
            }

            // The height asked for is 200 px plus vertical padding, and the width follows the
            // fill's intrinsic aspect, or 0.5 without a fill. For example, a 40x160 fill with no
            // padding gives aspect 0.25, h = 200 and w = 50. resolveSize then fits both to the
            // parent's specs.
            final int h = getPaddingTop() + 200 + getPaddingBottom();
            final int w = (int) (h * aspect);

            // パディングを考慮して算出
            final int nw = w + getPaddingLeft() + getPaddingRight();

            setMeasuredDimension(
                    resolveSize(nw, widthMeasureSpec),
                    resolveSize(h, heightMeasureSpec)
            );
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            final Rect parent = computeRect(w, h);
            layoutDrawables(parent);// コンテンツエリアのサイズ変更時は再配置
        }

        public void setLevel(int level) {
            // Out-of-range values are clamped, so 15 becomes 10 and -30 becomes -24. A redraw is
            // requested only when the clamped value changes.
            int clipped = Math.max(Math.min(level, 10), -24);
            if (this.level != clipped) {
                this.level = clipped;
                invalidate();
            }
        }

        /**
         * Reads colors and the frame from the given array, so it must run before the caller
         * recycles it. SpLevelView calls it again with its own array after the constructor has
         * already applied one.
         */
        protected void applyAttributes(TypedArray a) {
            gradientColors[0] = a.getColor(2, gradientColors[0]);
            gradientColors[1] = a.getColor(0, gradientColors[1]);

            frameDrawable = DrawableUtils.getDrawableAttr(getContext(), a, 1);
            if (frameDrawable != null) {
                // mutate() gives this instance its own state, so the tint does not reach other
                // users of the same resource drawable. Setting this view as callback lets both
                // drawables invalidate it.
                frameDrawable.mutate().setTint(tintColor);
                Drawable.Callback callback = this;
                frameDrawable.setCallback(callback);

                fillDrawable = createGradientDrawable(frameDrawable);
                if (fillDrawable != null) {
                    fillDrawable.setCallback(callback);
                }
            }
        }

        /**
         * Builds the fill from the frame's pixels. It returns null when the bitmap conversion
         * yields nothing, in which case the meter shows only the frame.
         */
        private Drawable createGradientDrawable(Drawable src) {
            // ﾋﾞｯﾄﾏｯﾌﾟに変換して
            Bitmap bitmap = DrawableUtils.toBitmap(getContext(), src);
            if (bitmap == null) {
                return null;
            }
            // グラデーションを張る
            final int h = bitmap.getHeight();
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // Vertical gradient from the first color at y 0 to the second at the bitmap's bottom;
            // CLAMP holds the end colors outside that range.
            paint.setShader(new LinearGradient(0, 0, 0, h, gradientColors, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            // SRC_IN keeps the bitmap's alpha and replaces its colors with the gradient, so the
            // fill has the frame's exact shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Only the area of the source's current bounds is painted with the gradient.
            canvas.drawRect(src.getBounds(), paint);
            // ﾄﾞﾛｰｱﾌﾞﾙに戻す
            Resources res = getContext().getResources();
            return new BitmapDrawable(res, bitmap);
        }

    }

    /**
     * Bit flags: bits 1 and 2 pick the horizontal side, with both set meaning centered, and bits 4
     * and 8 pick the vertical side. Each check masks out the other axis, so 5 (LEFT|TOP) passes
     * both isLeft and isTop.
     */
    private enum Gravity {
        LEFT(1),
        RIGHT(2),
        CENTER(LEFT.flag | RIGHT.flag),
        TOP(4),
        BOTTOM(8),
        VCENTER(TOP.flag | BOTTOM.flag);

        private int flag;

        Gravity(int flag) {
            this.flag = flag;
        }

        public static boolean isRight(int options) {
            return (options & CENTER.flag) == RIGHT.flag;
        }

        public static boolean isCenter(int options) {
            return (options & CENTER.flag) == CENTER.flag;
        }

        public static boolean isTop(int options) {
            return (options & VCENTER.flag) == TOP.flag;
        }

        /**
         * With only vertical bits set, such as the default 4, none of isLeft, isRight or isCenter
         * holds. layoutChildren then builds an empty line, puts the meter on the right and the
         * icons on the left.
         */
        public static boolean isLeft(int options) {
            return (options & CENTER.flag) == LEFT.flag;
        }
    }

    /**
     * Bit flags for which crossover bands get rows and icons: 1 is low pass, 2 is high pass and 3
     * is both. The ordinals of LPF (0) and HPF (1) also index slopeValues and frequencies.
     */
    public enum FilterBand {
        LPF(1),
        HPF(2),
        BOTH(LPF.flag | HPF.flag);

        private int flag;

        FilterBand(int flag) {
            this.flag = flag;
        }

        public static boolean hasHighPass(int options) {
            return (options & HPF.flag) > 0;
        }

        public static boolean hasLowPass(int options) {
            return (options & LPF.flag) > 0;
        }
    }

    /**
     * Created in code and never attached to a parent, so this view measures, lays out and draws it
     * itself.
     */
    private SpLevel levelMeter;

    private String title;
    private String unitFormat;

    private float textSize = 12;
    private float strokeWidth = 1;
    private int textColor = Color.WHITE;
    private int lineColor = Color.CYAN;

    private Drawable drawableTop;
    private Drawable drawableMiddle;
    private Drawable drawableBottom;
    private Drawable drawableFooter;

    /**
     * Defaults to low pass only; setFilterType replaces it.
     */
    private int filterFlags = FilterBand.LPF.flag;
    private int gravityFlags = Gravity.TOP.flag;

    /**
     * Default glyphs for the four icons, used when the matching attribute is absent.
     */
    private String glyphTop = "\ue941";
    private String glyphMiddle = "\ue93e";
    private String glyphBottom = "\ue93f";
    private String glyphFooter = "\ue940";

    /**
     * Guide line built in layoutChildren; null until the first size change.
     */
    private Path path;
    private TextPaint textPaint;
    /**
     * Font height from top to bottom. It is one text row and the step between label rows and
     * between icons.
     */
    private float lineHeight;
    private float descent;

    /**
     * Baseline of the first label row; set in layoutChildren together with labelX, the right edge
     * of the labels.
     */
    private int levelY;
    private int labelX;
    private Paint linePaint;

    /**
     * Both arrays are indexed by FilterBand ordinal: slot 0 is low pass and slot 1 is high pass.
     */
    private float[] slopeValues = new float[]{0f, 0f};
    private float[] frequencies = new float[]{0f, 0f};
    private float distance = 0f;

    private boolean metricUnit = true;

    private DisplayLevel displayLevel = DisplayLevel.All;

    public SpLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    /**
     * Runs once from the constructor, and every attribute read, including those by the meter and
     * by loadDrawable, happens before recycle(). The text size and stroke width defaults are
     * scaled by density, so 12 becomes 36 px at density 3.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        float density = context.getResources().getDisplayMetrics().density;
        // read attribute values
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, ResourceIds.idGroupLowerG1, defStyleAttr, 0);
        title = a.getString(13);
        textSize = a.getDimension(12, textSize * density);
        textColor = a.getColor(11, textColor);
        strokeWidth = a.getDimension(4, strokeWidth * density);
        lineColor = a.getColor(3, lineColor);
        gravityFlags = a.getInt(9, gravityFlags);
        filterFlags = a.getInt(5, filterFlags);
        // The meter reads the same array, so it takes its colors and frame from this view's
        // attributes.
        levelMeter = new SpLevel(context);
        levelMeter.applyAttributes(a);
        drawableTop = loadDrawable(a, 6, glyphTop);
        drawableMiddle = loadDrawable(a, 7, glyphMiddle);
        drawableBottom = loadDrawable(a, 8, glyphBottom);
        drawableFooter = loadDrawable(a, 10, glyphFooter);
        a.recycle();

        int unitFormatResId = metricUnit ? R.string.unit_format_cm : R.string.unit_format_inch;
        // The unit resource is formatted with the literal "%.1f" as its argument. The result is
        // itself a format string that onDraw fills with the converted distance.
        unitFormat = String.format(Locale.ENGLISH, context.getString(unitFormatResId), "%.1f");

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(lineColor);

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Must follow the creation of textPaint, since it sets size and color on it. It also
        // derives lineHeight and descent, which measurement and layout depend on.
        updateTextMetrics();
    }

    /**
     * Stored by FilterBand ordinal. A pass-through slope makes onDraw show the converter's text
     * instead of the frequency.
     */
    public void setSlopes(float highPass, float lowPass) {
        slopeValues[FilterBand.HPF.ordinal()] = highPass;
        slopeValues[FilterBand.LPF.ordinal()] = lowPass;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed here only to place the title.
        final Rect base = computeContentRect(getWidth(), getHeight());

        if (path != null) {
            canvas.drawPath(path, linePaint);
        }

        // compareTo >= All holds only for All. The meter draws in its own coordinates, so the
        // canvas is moved to the position that layoutChildren gave it.
        if (levelMeter != null && displayLevel.compareTo(DisplayLevel.All) >= 0) {
            canvas.save();
            canvas.translate(levelMeter.getLeft(), levelMeter.getTop());
            levelMeter.draw(canvas);
            canvas.restore();
        }

        // title
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The title sits in the band above the content rect that computeContentRect reserves. Its
        // baseline is lifted by the descent plus 4 px. A null title is not drawn.
        if (title != null) {
            canvas.drawText(title, base.centerX(), base.top - descent - 4f, textPaint);
        }

        // labels
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Rows are right-aligned at labelX and step down by lineHeight from the baseline levelY.
        int offsetY = levelY;
        int offsetX = labelX;
        // meter value
        if (displayLevel.compareTo(DisplayLevel.All) >= 0) {
            canvas.drawText(String.format(Locale.ENGLISH, "%d%s", levelMeter.getLevel(), getResources().getString(R.string.unit_db)), offsetX, offsetY, textPaint);
        }
        // The level row always takes its space, even when hidden, so the rows below do not shift
        // with displayLevel.
        offsetY += lineHeight;
        // side text #1
        if (FilterBand.hasHighPass(filterFlags)) {
            if (displayLevel.compareTo(DisplayLevel.Some) >= 0) {
                float slope = slopeValues[FilterBand.HPF.ordinal()];
                BandSettings.GainConverter converter = BandSettings.GainConverter.of(slope);
                // A slope that maps to SLOPE_PASS shows that converter's text; any other slope
                // shows the band's frequency instead.
                if (converter == BandSettings.GainConverter.SLOPE_PASS) {
                    canvas.drawText(converter.format(getContext()), offsetX, offsetY, textPaint);
                } else {
                    float f = frequencies[FilterBand.HPF.ordinal()];
                    BandSettings.FreqConverter freq = BandSettings.FreqConverter.of(f);
                    canvas.drawText(freq.format(getContext()), offsetX, offsetY, textPaint);
                }
            }
            offsetY += lineHeight;
        }
        // side text #2
        if (FilterBand.hasLowPass(filterFlags)) {
            if (displayLevel.compareTo(DisplayLevel.Some) >= 0) {
                float slope = slopeValues[FilterBand.LPF.ordinal()];
                BandSettings.GainConverter converter = BandSettings.GainConverter.of(slope);
                if (converter == BandSettings.GainConverter.SLOPE_PASS) {
                    canvas.drawText(converter.format(getContext()), offsetX, offsetY, textPaint);
                } else {
                    float f = frequencies[FilterBand.LPF.ordinal()];
                    BandSettings.FreqConverter freq = BandSettings.FreqConverter.of(f);
                    canvas.drawText(freq.format(getContext()), offsetX, offsetY, textPaint);
                }
            }
            offsetY += lineHeight;
        }
        // distance
        if (displayLevel.compareTo(DisplayLevel.All) >= 0) {
            // The distance is converted for the chosen unit and filled into unitFormat with one
            // decimal, so a result of 12.34 prints as 12.3.
            canvas.drawText(String.format(Locale.ENGLISH, unitFormat,
                    BandSettings.DistanceCalculator.computeDistance(distance, metricUnit)), offsetX, offsetY, textPaint);
        }

        // Icons use the bounds set in layoutChildren. The middle and bottom icons follow the same
        // band checks as their text rows.
        if (drawableTop != null) {
            drawableTop.draw(canvas);
        }
        if (drawableMiddle != null && FilterBand.hasHighPass(filterFlags)) {
            drawableMiddle.draw(canvas);
        }
        if (drawableBottom != null && FilterBand.hasLowPass(filterFlags)) {
            drawableBottom.draw(canvas);
        }
        if (drawableFooter != null) {
            drawableFooter.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows: title, level, high pass, low pass and distance. The width comes from the full
        // five-row height times 1.45, so lineHeight 20 with no padding gives 108 and then 156.
        int lines = 5;
        int w = (int) (lineHeight * lines) + 8 + getPaddingTop() + getPaddingBottom();
        w = (int) (w * 1.45f);
        // one text row less for each filter band that is not shown
        int rows = lines;
        if (!FilterBand.hasLowPass(filterFlags)) {
            rows--;
        }
        if (!FilterBand.hasHighPass(filterFlags)) {
            rows--;
        }
        // With the same numbers and only one band active, rows is 4 and h is 88.
        int h = (int) (lineHeight * rows) + 8 + getPaddingTop() + getPaddingBottom();
        // Adds room for the 48 px that computeContentRect insets on each side when centered.
        if (Gravity.isCenter(gravityFlags)) {
            w += 96;
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout pass happens here; the path, meter, icons and labels have no position
        // before it.
        final Rect base = computeContentRect(w, h);
        layoutChildren(base);
    }

    public void setDisplayLevel(DisplayLevel level) {
        displayLevel = level;
        invalidate();
    }

    public void setDistance(float distance) {
        this.distance = distance;
        invalidate();
    }

    public void setFilterType(CrossoverFilter.FilterType type) {
        // A type outside the three cases leaves 0, so no band row or band icon is shown.
        int options = 0;
        switch (type) {
            case HPF:
                options = FilterBand.HPF.flag;
                break;
            case LPF:
                options = FilterBand.LPF.flag;
                break;
            case BPF:
                options = FilterBand.BOTH.flag;
                break;
        }
        filterFlags = options;
        // Changing the bands changes the measured height, so a new layout is requested. The
        // children are also laid out again at once with the current size.
        requestLayout();

        // Uses the current size, which stays until the requested layout delivers a new one through
        // onSizeChanged.
        final Rect base = computeContentRect(getWidth(), getHeight());
        layoutChildren(base);
    }

    public void setLevel(int level) {
        // The meter has no parent, so its own invalidate does not reach this view, and this view
        // is redrawn explicitly. The meter clamps the value.
        if (levelMeter != null) {
            levelMeter.setLevel(level);
            invalidate();
        }
    }

    /**
     * A null title is accepted and simply not drawn.
     */
    public void setTitle(String title) {
        this.title = title;
        updateTextMetrics();
        invalidate();
    }

    /**
     * Changes only the text format; onDraw passes the flag to computeDistance to convert the
     * stored distance.
     */
    public void setUnit(boolean metric) {
        metricUnit = metric;
        int unitFormatResId = metric ? R.string.unit_format_cm : R.string.unit_format_inch;
        unitFormat = String.format(Locale.ENGLISH, getContext().getString(unitFormatResId), "%.1f");
        invalidate();
    }

    public void setTitle(int titleResId) {
        setTitle(this.getResources().getString(titleResId));
    }

    private Drawable loadDrawable(TypedArray a, int id, String fontGlyph) {
        Drawable result = null;
        // A glyph name given in the attribute replaces the default glyph.
        if (a.hasValue(id)) {
            String glyphName = a.getString(id);
            result = createIcon(glyphName);
        } else {
            result = createIcon(fontGlyph);
        }
        return result;
    }

    private Drawable createIcon(String name) {
        // The font asset is loaded for each icon. The icon text is twice the label size and uses
        // the label color, so textSize and textColor must be read before loadDrawable runs.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());

        AvatarDrawable.IconDrawableBuilder iconDrawableBuilder = new AvatarDrawable.IconDrawableBuilder(this.getContext());
        iconDrawableBuilder.text(name)
                .solidColor(textColor)
                .textSize(textSize * 2)
                .typeface(typeface);
        return iconDrawableBuilder.build3();
    }

    private void updateTextMetrics() {
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // lineHeight spans the font metrics from top to bottom. descent holds metrics.bottom and
        // is used to lift baselines above a box's bottom edge.
        lineHeight = metrics.bottom - metrics.top;
        descent = metrics.bottom;
    }

    /**
     * Padding area with one extra lineHeight reserved at the top for the title. Because t equals
     * pt, b works out to fullHeight minus bottom padding, and r to fullWidth minus right padding.
     * Centered gravity insets 48 px per side, so width 300 with no padding gives left 48 and right
     * 252.
     */
    private Rect computeContentRect(int fullWidth, int fullHeight) {
        final int pl = getPaddingLeft();
        final int pt = (int) (getPaddingTop() + lineHeight); // タイトルの分は厳格に余らせる
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();

        final int l = pl;
        final int t = pt;
        final int r = fullWidth - pl - pr + l;
        final int b = fullHeight - pt - pb + t;

        Rect rect = new Rect(l, t, r, b);
        if (Gravity.isCenter(gravityFlags)) {
            rect.inset(48, 0);
        }
        return rect;
    }

    /**
     * Derives every position that onDraw uses from the content rect: the guide line, the meter's
     * frame, the icon column and the label anchor. It must run again whenever the size, gravity or
     * filter bands change.
     */
    private void layoutChildren(Rect parent) {
        final Rect temp = new Rect();

        // スタートポイント算出
        final int spx = (int) (parent.width() * 0.2f); // 20% for level meter
        // Twice the text size, which is the size the icons are built at; used as the width of the
        // icon column.
        final int spy = (int) (textSize * 2);

        // グラフライン
        Path p = new Path();
        // A 200 px wide rect gives spx 40 and pathLine 136.
        final int pathLine = (int) (parent.width() * 0.8f - 24.0f);

        // Top gravity runs the line along the bottom edge and bends up to the middle; otherwise it
        // runs along the top edge. Left puts the bend at the right edge and right puts it at the
        // left edge. Centered draws a U that spans the 48 px insets back out to the full width.
        if (Gravity.isTop(gravityFlags)) {
            if (Gravity.isLeft(gravityFlags)) {
                p.moveTo(parent.right - pathLine, parent.bottom);
                p.lineTo(parent.right, parent.bottom);
                p.lineTo(parent.right, parent.centerY());
            } else if (Gravity.isRight(gravityFlags)) {
                p.moveTo(parent.left, parent.centerY());
                p.lineTo(parent.left, parent.bottom);
                p.lineTo(parent.left + pathLine, parent.bottom);
            } else if (Gravity.isCenter(gravityFlags)) {
                p.moveTo(parent.left - 48, parent.centerY());
                p.lineTo(parent.left - 48, parent.bottom);
                p.lineTo(parent.right + 48, parent.bottom);
                p.lineTo(parent.right + 48, parent.centerY());
            }
        } else {
            if (Gravity.isLeft(gravityFlags)) {
                p.moveTo(parent.right - pathLine, parent.top);
                p.lineTo(parent.right, parent.top);
                p.lineTo(parent.right, parent.centerY());
            } else if (Gravity.isRight(gravityFlags)) {
                p.moveTo(parent.left, parent.centerY());
                p.lineTo(parent.left, parent.top);
                p.lineTo(parent.left + pathLine, parent.top);
            } else if (Gravity.isCenter(gravityFlags)) {
                p.moveTo(parent.left - 48, parent.centerY());
                p.lineTo(parent.left - 48, parent.top);
                p.lineTo(parent.right + 48, parent.top);
                p.lineTo(parent.right + 48, parent.centerY());
            }
        }
        path = p;

        // level meter
        if (levelMeter != null) {
            // Left gravity puts the meter in the left 20%, shifted 12 px inward; otherwise it goes
            // in the right 20%, shifted 12 px inward. 8 px are trimmed top and bottom. layout()
            // sets the left and top that onDraw translates by and triggers the meter's
            // onSizeChanged, which places its drawables.
            if (Gravity.isLeft(gravityFlags)) {
                temp.set(parent.left, parent.top, parent.left + spx, parent.bottom);
                temp.offset(12, 0);
            } else {
                temp.set(parent.right - spx, parent.top, parent.right, parent.bottom);
                temp.offset(-12, 0);
            }
            temp.inset(0, 8);
            levelMeter.measure(temp.width(), temp.height());
            levelMeter.layout(temp.left, temp.top, temp.right, temp.bottom);
        }

        // icons
        int spx2;
        // The icon column goes on the side opposite the meter, 12 px in from that edge.
        if (Gravity.isLeft(gravityFlags)) {
            spx2 = parent.right - spy - 12;
        } else {
            spx2 = parent.left + 12;
        }
        // Icons start 8 px above the content top and step down by lineHeight for each icon shown.
        // offsetTo keeps each drawable's own width and height.
        int spy2 = parent.top - 8;

        if (drawableTop != null) {
            Rect bounds = drawableTop.getBounds();
            bounds.offsetTo(spx2, spy2);
            drawableTop.setBounds(bounds);

            spy2 += lineHeight;
        }

        if (drawableMiddle != null && FilterBand.hasHighPass(filterFlags)) {
            Rect bounds = drawableMiddle.getBounds();
            bounds.offsetTo(spx2, spy2);
            drawableMiddle.setBounds(bounds);

            spy2 += lineHeight;
        }

        if (drawableBottom != null && FilterBand.hasLowPass(filterFlags)) {
            Rect bounds = drawableBottom.getBounds();
            bounds.offsetTo(spx2, spy2);
            drawableBottom.setBounds(bounds);

            spy2 += lineHeight;
        }

        if (drawableFooter != null) {
            Rect bounds = drawableFooter.getBounds();
            bounds.offsetTo(spx2, spy2);
            drawableFooter.setBounds(bounds);
        }

        // side text
        int spx3;
        // Labels end 12 px left of the icon column under left gravity, or 12 px left of the meter
        // otherwise.
        if (Gravity.isLeft(gravityFlags)) {
            spx3 = parent.right - spy;
        } else {
            spx3 = (int) (parent.right - spx);
        }

        labelX = spx3 - 24;
        // First baseline: one line below the content top plus 4 px, raised by the descent so the
        // text's bottom sits on that line.
        levelY = (int) (parent.top + lineHeight + 4 - descent);

    }

    /**
     * Stored by FilterBand ordinal, like setSlopes. A frequency is shown only for a band whose
     * slope is not pass-through.
     */
    public void setFrequencies(float highPass, float lowPass) {
        frequencies[FilterBand.HPF.ordinal()] = highPass;
        frequencies[FilterBand.LPF.ordinal()] = lowPass;
        invalidate();
    }

}
