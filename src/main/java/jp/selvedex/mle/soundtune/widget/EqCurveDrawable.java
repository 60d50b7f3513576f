/*
 * Draws an equalizer curve as a stroked line through the gain points, plus a filled area between
 * that line and the vertical centre that is shaded with the line colour. Both paths and the shader
 * are built only in onBoundsChange. Points or a colour set after bounds are assigned therefore
 * change the stroke colour at once, but change the shape and the fill only on the next bounds
 * change. The static create method turns band gains into points and returns a ready drawable.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.BandSettings;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;

public class EqCurveDrawable extends Drawable {
    /**
     * Curve values handed to EqualizerCurveView.buildPath; null until setPoints is called.
     */
    private List<Integer> points;
    private int lineColor = Color.CYAN;
    private float strokeWidth = 3;
    private Paint paint = new Paint();
    private Path curvePath;
    private Path fillPath;
    private Shader fillShader;

    public EqCurveDrawable() {
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    /**
     * Only stores the list and redraws; the shape is not rebuilt here, so new points show once
     * onBoundsChange runs again.
     */
    public void setPoints(List<Integer> points) {
        this.points = points;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        if (null != curvePath) {
            // One paint serves both stroke and fill, so the gradient left on it by the previous
            // fill must be cleared or the line would be drawn with it.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(curvePath, paint);
        }

        if (null != fillPath) {
            paint.setStyle(Paint.Style.FILL);
            if (null != fillShader) {
                paint.setShader(fillShader);
            }
            canvas.drawPath(fillPath, paint);
        }
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PixelFormat.UNKNOWN;
        } else {
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Empty bounds keep whatever paths were built before, or leave nothing to draw if none
        // were.
        if (bounds.height() > 0 && bounds.width() > 0) {
            final Rect advsBounds = new Rect(bounds);
            // Keeps the curve 16 px clear of top and bottom: bounds 232 px high give top 16,
            // bottom 216 and a centre line at 116.
            advsBounds.inset(0, 16);
            final RectF advsFBounds = new RectF(advsBounds);

            curvePath = EqualizerCurveView.buildPath(points, advsFBounds, true, null);
            final Path timePath = new Path(curvePath);
            PathMeasure measure = new PathMeasure(timePath, false);
            float[] vec = new float[2];
            measure.getPosTan(0, vec, null);
            // Closes the copied curve down to the centre line: from the curve's end to the right
            // edge at centre height, across to the left edge, then up to the curve's first point
            // read by getPosTan.
            timePath.lineTo(advsFBounds.right, advsFBounds.centerY());
            timePath.lineTo(advsFBounds.left, advsFBounds.centerY());
            timePath.lineTo(advsBounds.left, vec[1]);
            fillPath = timePath;
            // Alpha 0xAA at top and bottom and 0x22 at the centre line, so the fill is strongest
            // where the curve lies furthest from centre; it takes lineColor as it is at this
            // moment.
            fillShader = new LinearGradient(advsFBounds.left, advsFBounds.top,
                    advsFBounds.left, advsFBounds.bottom,
                    new int[] {
                            ColorUtils.setAlphaComponent(lineColor, 0xAA),
                            ColorUtils.setAlphaComponent(lineColor, 0x22),
                            ColorUtils.setAlphaComponent(lineColor, 0xAA),
                    },
                    new float[] {0, 0.5f, 1.f},
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public void setLineColor(int color) {
        lineColor = color;
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * 指定されたバンド情報のイコライザカーブを表示するDrawableを生成する.
     * @param context コンテキスト
     * @param bandGains バンド情報
     * @return イコライザカーブを表示するDrawable
     */
    @Nullable
    public static EqCurveDrawable create(final Context context, final List<MultiBandEq.BandGain> bandGains) {
        final EqCurveDrawable drawable;
        if (null != bandGains) {
            // Each gain becomes a progress value; if BandCount reports needsPadding for this many
            // bands, the list goes through fill with 120 and 120 before becoming the points.
            final List<Integer> gains = new ArrayList<>();
            for (MultiBandEq.BandGain bandGain : bandGains) {
                gains.add(BandSettings.BandCount2.toProgress(bandGain.getGain()));
            }
            if (BandSettings.BandCount.fromBandCount(bandGains.size()).needsPadding()) {
                BandSettings.BandCount.fill(gains, 120, 120);
            }
            drawable = new EqCurveDrawable();
            drawable.setPoints(gains);
            drawable.setLineColor(ContextCompat.getColor(context, R.color.colorEqCurve));
        } else {
            // A null band list yields no drawable at all rather than an empty one.
            drawable = null;
        }
        return drawable;
    }
}
