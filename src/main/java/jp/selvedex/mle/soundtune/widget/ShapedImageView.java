/*
 * Image view that clips its image to a circle or masks it to a rounded rectangle, with the shape
 * chosen once from styled attributes. onDraw dispatches on the shape. Circle clips, scales the
 * image by contentScale and then strokes a border arc whose sweep follows progress. RoundRectangle
 * composites the image onto an opaque rounded shape in offscreen layers. Setters store their value
 * and invalidate, and scale changes redraw because the corner radius is compensated for scaleX.
 */
package jp.selvedex.mle.soundtune.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import jp.selvedex.mle.soundtune.ResourceIds;

public class ShapedImageView extends AppCompatImageView {
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 外部定数
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public enum ShapeType {
		Circle,
		RoundRectangle,
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public ShapedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 描画メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("WrongCall")
	private void drawCircle(Canvas canvas) {
		Rect rect = computeBounds(getWidth(), getHeight());
		RectF contentRect = new RectF(rect);

		// While circleHidden is set, the path is left as it was.
		if (!circleHidden) {
			Path clipPath = this.clipPath;
			// The radius is half the smaller content side less half the border, so the image edge
			// meets the middle of the stroke; 200 x 200 with a border of 8 gives 96.
			float radius = Math.min(contentRect.width(), contentRect.height()) / 2.0F;
			radius -= this.borderWidth / 2.0F;
			clipPath.reset();
			clipPath.addCircle(
				contentRect.centerX(),
				contentRect.centerY(),
				radius,
				Path.Direction.CW
			);
		}

		canvas.save();
		if (clipPath != null)
			canvas.clipPath(clipPath);

		// contentScale zooms the image about the content center, inside the clip, before ImageView
		// draws it.
		canvas.scale(contentScale, contentScale, contentRect.centerX(), contentRect.centerY());
		super.onDraw(canvas);
		canvas.restore();

		if (borderWidth > 0) {
			// Half the width, rounded, insets the arc so the stroke, which is centered on it,
			// stays inside the content; a width of 5 gives 3.
			float hw = Math.round(borderWidth / 2f);
			contentRect.inset(hw, hw);
			borderPaint.setColor(borderColor);
			borderPaint.setAntiAlias(true);
			// setColor above resets alpha to the color's own, so scaling by view alpha does not
			// compound across frames; alpha 255 at a view alpha of 0.5 gives 128.
			borderPaint.setAlpha(Math.round(borderPaint.getAlpha() * getAlpha()));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
			// The arc starts at 12 o'clock and sweeps clockwise by progress, so 1 draws a full
			// ring and 0.25 a quarter.
			canvas.drawArc(contentRect, -90f, progress * 360f, false, borderPaint);
		}
	}

	@SuppressLint("WrongCall")
	private void drawRoundRect(Canvas canvas) {
		Rect rect = computeBounds(getWidth(), getHeight());

		RectF contentRect = new RectF(rect);
		// The outer layer receives an opaque black rounded rect as the mask shape.
		int sc = canvas.saveLayer(contentRect, borderPaint);
		// Dividing by scaleX keeps the on-screen radius constant while the view is scaled; a
		// radius of 20 at scaleX 2 becomes 10 in view units.
		cornerDrawable.setCornerRadius(cornerRadius / getScaleX());
		cornerDrawable.setBounds(rect);
		cornerDrawable.draw(canvas);

		// The inner layer uses SRC_ATOP, so on restore the image is kept only where the shape is
		// opaque; restoreToCount(sc) pops both layers.
		canvas.saveLayer(contentRect, maskPaint);
		super.onDraw(canvas);
		canvas.restoreToCount(sc);
	}

	public long getColorChangeAnimationDuration() {
		return colorAnimationDuration;
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開オーバーライドメソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDraw(Canvas canvas) {
		switch (shape) {
		case Circle:
			drawCircle(canvas);
			break;
		case RoundRectangle:
			drawRoundRect(canvas);
			break;
		default:
			super.onDraw(canvas);
			break;
		}
	}

	@Override
	protected boolean onSetAlpha(int alpha) {
		// RoundRectangle masks the image over an opaque shape, so there the framework fades the
		// whole view. For Circle, ImageView fades the image and the border applies getAlpha()
		// itself.
		if (shape == ShapeType.RoundRectangle)
			return false;
		super.onSetAlpha(alpha);
		return true;
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public void setBorderWidth(float width) {
		if (width != borderWidth) {
			borderWidth = width;
			invalidate();
		}
	}

	public void setCircleHidden(boolean value) {
		if (value != circleHidden) {
			circleHidden = value;
			invalidate();
		}
	}

	public void setColorChangeAnimationDuration(long duration) {
		colorAnimationDuration = duration;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed != this.pressed) {
			this.pressed = pressed;
			invalidate();
		}
	}

	public void setProgress(float value) {
		if (value != progress) {
			progress = value;
			invalidate();
		}
	}

	@Override
	public void setScaleX(float scale) {
		super.setScaleX(scale);
		// Redraws so the corner radius is recomputed against the new scale.
		invalidate();
	}

	@Override
	public void setScaleY(float scale) {
		super.setScaleY(scale);
		invalidate();
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 非公開変数 (設定値)
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private ShapeType shape = ShapeType.Circle;
	private int borderColor = 0xff00ff00;
	private float borderWidth = 0;
	private float cornerRadius = 0;
	private float contentScale = 1;
	private boolean circleHidden = false;
	private boolean pressed = false;
	private long colorAnimationDuration = 0;
	private float progress = 1;


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 非公開変数
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private final Paint borderPaint;
	private final Paint maskPaint;
	private final Path clipPath;
	private final GradientDrawable cornerDrawable;


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 初期化・非公開メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Resources r = context.getResources();
		float density = r.getDisplayMetrics().density;

		TypedArray ta = getContext().obtainStyledAttributes(
			attrs,
			ResourceIds.shapedImageViewAttrs
		);

		// The shape is read as an ordinal, and an out-of-range value keeps Circle.
		int idx = ta.getInt(4, shape.ordinal());
		if (idx >= 0 && idx < ShapeType.values().length)
			shape = ShapeType.values()[idx];
		borderColor = ta.getColor(0, borderColor);
		// Defaults are the field values times density, all 0 here; supplied dimensions come back
		// in pixels.
		borderWidth = ta.getDimension(1, borderWidth * density);
		contentScale = ta.getFloat(3, contentScale);
		cornerRadius = ta.getDimension(2, cornerRadius * density);
		ta.recycle();

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		clipPath = new Path();

		maskPaint = new Paint();
		// SRC_ATOP is what lets drawRoundRect keep the image only over the shape.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		cornerDrawable = new GradientDrawable();
		cornerDrawable.setShape(GradientDrawable.RECTANGLE);
		// The shape must be opaque for SRC_ATOP to keep the image across its whole area.
		cornerDrawable.setColor(0xff000000);
		cornerDrawable.setCornerRadius(cornerRadius);

		// setWillNotDraw(false) makes sure onDraw runs.
		setWillNotDraw(false);
	}

	private Rect computeBounds(int width, int height) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		// Gives the same padding-inset rect as in drawing: the right edge is width minus right
		// padding.
		Rect bounds = new Rect(left, top, width - left - right + left, height - top - bottom + top);
		return bounds;
	}
}
