/*
 * Renders a line of text as a Drawable, optionally over a filled circle, for use as an icon. The
 * public constructor seeds text size, typeface, style and color from the theme's textAppearance,
 * and the package-private builder constructor then overrides those with the values collected in
 * IconDrawableBuilder. Setters that change text measurement call updateLayout, which rebuilds the
 * StaticLayout and resets the shared bounds rectangle behind the intrinsic size. Color changes go
 * through updateColorForState, so drawable state changes can recolor the paint.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class AvatarDrawable extends Drawable {
    /**
     * Single theme attribute, looked up to find the textAppearance style resource.
     */
    private static final int[] textAppearanceAttrs = new int[] {
            android.R.attr.textAppearance
    };
    /**
     * Order matters: the constructor's switch reads TypedArray indices 0 to 3 as size, typeface,
     * style and color, in exactly this order.
     */
    private static final int[] textAttrs = new int[] {
            android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
            android.R.attr.textColor
    };
    private Resources resources;
    /**
     * Holds the measured text size after updateLayout, but onBoundsChange also overwrites it with
     * the host-assigned bounds; the intrinsic size getters return whichever was written last.
     */
    private Rect bounds;
    private ColorStateList colors;
    private TextPaint paint;
    private AvatarShape shape = AvatarShape.NONE;
    private int backgroundColor;
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;
    private Path path;

    public enum AvatarShape { NONE, CIRCLE }

    public AvatarDrawable(Context context) {
        resources = context.getResources();
        bounds = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = resources.getDisplayMetrics().density;
        paint.setDither(true);

        // Fallbacks used when the appearance omits an attribute; -1 for typeface and style means
        // none was given, which leads to the default typeface with no faked style in
        // applyTypefaceStyle.
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;
        ColorStateList colors = null;

        TypedArray a = context.getTheme().obtainStyledAttributes(textAppearanceAttrs);
        int appearanceId = a.getResourceId(0, -1);
        a.recycle();

        TypedArray ap = null;
        // -1 is the default passed to getResourceId, so it marks a theme without a textAppearance,
        // and the attribute pass is skipped.
        if (appearanceId != -1) {
            ap = context.obtainStyledAttributes(appearanceId, textAttrs);
        }
        if (ap != null) {
            // getIndex returns the position in textAttrs, not the attribute id, which is why the
            // cases are 0 through 3.
            for (int i = 0; i < ap.getIndexCount(); i++) {
                int attr = ap.getIndex(i);
                switch (attr) {
                    case 0:
                        textSize = ap.getDimensionPixelSize(attr, textSize);
                        break;
                    case 1:
                        typefaceIndex = ap.getInt(attr, typefaceIndex);
                        break;
                    case 2:
                        styleIndex = ap.getInt(attr, styleIndex);
                        break;
                    case 3:
                        colors = ap.getColorStateList(attr);
                        break;
                }
            }
            ap.recycle();
        }
        // An appearance without textColor falls back to opaque black.
        if (colors == null) {
            colors = ColorStateList.valueOf(0xFF000000);
        }
        setTextColors(colors);
        setTextSizePx(textSize);

        Typeface tf = null;
        // Maps typeface values 1, 2 and 3 to the sans-serif, serif and monospace families; any
        // other value leaves tf null, so applyTypefaceStyle uses the default typeface.
        switch (typefaceIndex) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;
            case 2:
                tf = Typeface.SERIF;
                break;
            case 3:
                tf = Typeface.MONOSPACE;
                break;
        }

        applyTypefaceStyle(tf, styleIndex);
    }

    public void setText(CharSequence text) {
        // Null becomes an empty string, so updateLayout and draw can always call length and
        // toString.
        this.text = (text != null) ? text : "";
        updateLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect boundsRect = getBounds();
        int count = canvas.save();
        canvas.translate(boundsRect.left, boundsRect.top);

        // The circle is centered in the bounds with a radius of 0.75 times the larger side, so it
        // extends past the bounds; for 40x30 bounds the radius is 30 around (20,15).
        if (shape == AvatarShape.CIRCLE) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(backgroundColor);
            float radius = Math.max(boundsRect.width(), boundsRect.height()) * 1.5f / 2.0f;
            canvas.drawCircle(boundsRect.width() * 0.5f, boundsRect.height() * 0.5f, radius, p);
        }

        // The text is drawn from the translated origin, so the layout's top-left corner sits at
        // the bounds' top-left corner.
        if (path == null) {
            layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(text.toString(), path, 0, 0, paint);
        }

        // Undoes the translation, leaving the caller's canvas matrix unchanged.
        canvas.restoreToCount(count);
    }

    @Override
    public int getIntrinsicHeight() {
        // -1 tells the framework the drawable has no intrinsic height, which is the case while
        // bounds is empty.
        if (bounds.isEmpty()) {
            return -1;
        }
        return bounds.bottom - bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bounds.isEmpty()) {
            return -1;
        }
        return bounds.right - bounds.left;
    }

    @Override
    public int getOpacity() {
        // From Android S onward the opacity is reported as unknown; earlier versions derive it
        // from getAlpha: 0 gives transparent, 1 to 254 translucent and 255 opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PixelFormat.UNKNOWN;
        }
        int alpha = getAlpha();
        if (alpha <= 0) {
            return PixelFormat.TRANSPARENT;
        }
        return (alpha < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public boolean isStateful() {
        // Stateful only when the text color list varies by state; a list made with
        // ColorStateList.valueOf does not.
        return colors.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns true only when the paint color actually changed, which tells the framework that
        // a redraw is needed.
        return updateColorForState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter go on the text paint only; the circle is drawn with its own
        // Paint, created in draw.
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (paint.getColorFilter() != colorFilter) {
            paint.setColorFilter(colorFilter);
        }
    }

    public void setTextSize(int unit, float size) {
        // unit is a TypedValue unit constant; the builder passes 0, the pixel unit, because its
        // size is already in pixels.
        setTextSizePx(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }

    private void setTextSizePx(float size) {
        // Skipping an unchanged size avoids rebuilding the layout.
        if (size != paint.getTextSize()) {
            paint.setTextSize(size);
            updateLayout();
        }
    }

    public void setAlignment2(Layout.Alignment alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            updateLayout();
        }
    }

    public void setTypeface(Typeface tf) {
        if (paint.getTypeface() != tf) {
            paint.setTypeface(tf);

            updateLayout();
        }
    }

    public void applyTypefaceStyle(Typeface tf, int style) {
        // A positive style asks for bold and/or italic; the typeface is recreated with that style,
        // and any bits the resulting typeface lacks are faked on the paint. Example: style
        // BOLD_ITALIC (3) with a typeface whose getStyle is BOLD (1) gives need = ~1 & 3 = 2, so
        // only italic is faked, with a -0.25 skew.
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            }
            else {
                tf = Typeface.create(tf, style);
            }
            setTypeface(tf);

            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = ~typefaceStyle & style;
            paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0.0f);
        }
        else {
            // A non-positive style, including the -1 default, clears any faked bold or skew before
            // the typeface is set.
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0.0f);
            setTypeface(tf);
        }
    }

    public void setTextColors(ColorStateList colors) {
        this.colors = colors;
        updateColorForState(getState());
    }

    /**
     * Runs the theme constructor first, so any builder value left unset keeps the theme default.
     */
    AvatarDrawable(IconDrawableBuilder b) {
        this(b.context);

        setText(b.text);

        Layout.Alignment a = b.alignment;
        if (a != null) {
            setAlignment2(a);
        }

        ColorStateList colors = b.colors;
        if (colors != null) {
            setTextColors(colors);
        }

        float textSize = b.textSize;
        // Zero, the builder default, keeps the theme text size.
        if (textSize > 0) {
            setTextSize(0, textSize);
        }

        Typeface tf = b.typeface;
        if (tf != null) {
            setTypeface(tf);
        }

        // Shape and background color are read only by draw, so they need no layout update.
        shape = b.shape;
        backgroundColor = b.color;
    }

    private void updateLayout() {
        if (path != null) {
            layout = null;
            bounds.setEmpty();
        } else {
            // The layout width is the rounded-up width of the widest paragraph, so the text breaks
            // only at its own line breaks; empty text gives width 0.
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                    .setAlignment(alignment)
                    .setLineSpacing(0, 1.0f)
                    .setIncludePad(false)
                    .build();
            // bounds now reports the text's width and height as the intrinsic size;
            // setIncludePad(false) leaves out the extra font padding from that height.
            bounds.set(0, 0, layout.getWidth(), layout.getHeight());
        }

        invalidateSelf();
    }

    private boolean updateColorForState(int[] stateSet) {
        // White is the fallback when the list has no entry that matches the state set.
        int color = colors.getColorForState(stateSet, Color.WHITE);
        if (paint.getColor() != color) {
            paint.setColor(color);
            return true;
        }
        return false;
    }

    /**
     * Collects options in package-private fields that AvatarDrawable's builder constructor reads
     * directly; colors sets the text color, and color sets the circle background.
     */
    public static class IconDrawableBuilder {
        Context context;
        CharSequence text;
        float textSize;
        Layout.Alignment alignment;
        ColorStateList colors = ColorStateList.valueOf(0xFF000000);
        Typeface typeface;
        AvatarShape shape = AvatarShape.NONE;
        int color = 0xFF000000;

        public IconDrawableBuilder(Context context) {
            this.context = context;
        }

        public IconDrawableBuilder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public IconDrawableBuilder textSizeDp(float textDp) {
            // Converts dp to pixels with the display density: 24dp at density 2.0 becomes 48px.
            // textSize instead takes pixels as given.
            this.textSize = textDp * context.getResources().getDisplayMetrics().density;
            return this;
        }

        public IconDrawableBuilder solidColor(int color) {
            this.colors = ColorStateList.valueOf(color);
            return this;
        }

        public IconDrawableBuilder color(int color) {
            this.color = color;
            return this;
        }

        public IconDrawableBuilder colors(ColorStateList colors) {
            this.colors = colors;
            return this;
        }

        public IconDrawableBuilder textSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public IconDrawableBuilder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public IconDrawableBuilder shape(AvatarShape shape) {
            this.shape = shape;
            return this;
        }

        /**
         * Each call creates a new drawable from the builder's current values.
         */
        public AvatarDrawable build3() {
            return new AvatarDrawable(this);
        }
    }
}
