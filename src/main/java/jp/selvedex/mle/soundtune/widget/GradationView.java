/*
 * Fills the area inside the padding with a linear gradient whose edge stops share one colour and
 * whose middle stops are transparent, laid along a line tilted by angle and centered at
 * centerRatio of the width. initAttributes reads the colour, stop positions, angle, center and
 * outline flag; onSizeChanged then builds the shader and optional outline for that size, and
 * onDraw paints them.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import jp.selvedex.mle.soundtune.ResourceIds;

public class GradationView extends View {

	/**
	 * Per instance: attribute writes change only this view's colors.
	 */
	private int[] gradientColors = new int[]{
			Color.BLUE, Color.TRANSPARENT, Color.TRANSPARENT, Color.BLUE
	};
	/**
	 * Also per instance and changed in place by initAttributes.
	 */
	private final float[] gradientPositions = {0, 0.2f, 0.8f, 1};
	/**
	 * Any integer is accepted; multiples of 180 take the horizontal branch of buildGradient.
	 */
	private int angle; // 傾き（度）
	/**
	 * 0 puts the gradient center on the left edge of the content and 1 on the right.
	 */
	private float centerRatio; // 中心位置（幅に対する比率）
	/**
	 * When true, buildGradient also keeps the gradient's axis as a path, which onDraw strokes.
	 */
	private boolean showOutline; // 境界を表示

	private Paint paint;
	private LinearGradient gradient;
	/**
	 * Stays null unless showOutline is set, so onDraw skips the outline.
	 */
	private Path outlinePath;

	public GradationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(attrs, 0);
	}

	// Overrides Methods
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// calculate sizes
		Rect gradationRect = contentRect(getWidth(), getHeight());

		// gradation
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(gradient);
		paint.setDither(true);
		// The shader, not the paint colour, supplies the fill, and the dither setting smooths
		// banding in the transparent fade.
		canvas.drawRect(gradationRect, paint);

		if (outlinePath != null) {
			paint.setStyle(Paint.Style.STROKE);
			// Width is 5 raw pixels, not scaled by density.
			paint.setStrokeWidth(5f);
			paint.setColor(Color.CYAN);
			// The shader is cleared so the outline is a solid cyan line.
			paint.setShader(null);
			canvas.drawPath(outlinePath, paint);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// calculate sizes
		Rect gradationRect = contentRect(w, h);

		// create gradation
		buildGradient(gradationRect);
	}

	/**
	 * Only the stops for index 1, index 2 and both edge colours can be changed; the transparent
	 * middle colours stay fixed.
	 */
	private void initAttributes(AttributeSet attrs, int defStyleAttr) {

		// initial
		angle = 90;
		centerRatio = 0.5f;
		showOutline = false;

		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, ResourceIds.gradationViewAttrs,
				defStyleAttr, 0);
		// indices into the styleable array
		int color_0 = styledAttributes.getColor(2, gradientColors[0]);
		gradientColors[0] = color_0;
		// The first and last stops always share this colour, so the band looks the same at both
		// ends.
		gradientColors[gradientColors.length - 1] = color_0;
		int index_1 = 1;
		float gradientPosition_1 = styledAttributes.getFloat(4,
				gradientPositions[index_1]);
		// Values outside 0..1 are ignored and the default of 0.2 stays.
		if (0 <= gradientPosition_1 && gradientPosition_1 <= 1) {
			gradientPositions[index_1] = gradientPosition_1;
		}
		float gradientPosition_2 = styledAttributes.getFloat(3,
				gradientPositions[gradientPositions.length - 2]);
		if (0 <= gradientPosition_2 && gradientPosition_2 <= 1) {
			// This attribute counts from the far end, so 0.3 puts the stop at 0.7.
			gradientPositions[gradientPositions.length - 2] = 1 - gradientPosition_2;
		}
		this.angle = styledAttributes.getInt(0, angle);
		this.centerRatio = styledAttributes.getFloat(5, centerRatio);
		this.showOutline = styledAttributes.getBoolean(1, showOutline);
		styledAttributes.recycle();

		paint = new Paint();

	}

	private Rect contentRect(int width, int height) {

		// metrics
		int paddingH = getPaddingLeft();
		int paddingV = getPaddingTop();
		int paddingH_target = getPaddingRight();
		int paddingV_target = getPaddingBottom();

		// setting
		return new Rect(
				paddingH,
				paddingV,
				width - (paddingH + paddingH_target) + paddingH,
				height - (paddingV + paddingV_target) + paddingV
				);
	}

	/**
	 * Builds the gradient axis from a half-vector (tanX, tanY) centered at centerRatio across the
	 * width and the vertical center.
	 */
	private void buildGradient(Rect gradientRect) {

		float tanX, tanY;
		double radians = Math.toRadians(angle);
		// At 0 or 180 degrees the axis is horizontal and spans the full width; e.g. width 200 and
		// angle 0 give tanX = 100, tanY = 0, and 180 gives tanX = -100, so the gradient runs right
		// to left.
		if (angle % 180 == 0) {
			// horizontal: span the width
			tanX = (float)(Math.cos(radians) * gradientRect.width() / 2.0);
			tanY = 0;
		} else {
			// Otherwise the axis spans the full height and tanX = cot(angle)*h/2; with h = 100, 45
			// degrees gives tanX = 50, and 90 degrees gives about 0, a vertical gradient from top
			// to bottom.
			tanX = (float)(Math.cos(radians) * gradientRect.height() / 2.0 / Math.sin(radians));
			// This reduces to h/2; 0° and 180° are handled above.
			tanY = (float)(Math.sin(radians) * gradientRect.height() / 2.0 / Math.sin(radians));
		}

		// gradient end points
		float start_x = gradientRect.left + gradientRect.width() * centerRatio - tanX;
		float start_y = gradientRect.centerY() - tanY;
		float end_x = gradientRect.left + gradientRect.width() * centerRatio + tanX;
		float end_y = gradientRect.centerY() + tanY;

		// outline
		if (this.showOutline) {
			outlinePath = new Path();
			outlinePath.moveTo(start_x, start_y);
			outlinePath.lineTo(end_x, end_y);
		}

		// CLAMP extends the edge colour beyond both axis ends, so for tilted angles the corners
		// outside the axis show the edge colour.
		gradient = new LinearGradient(start_x, start_y, end_x, end_y, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
	}
}
