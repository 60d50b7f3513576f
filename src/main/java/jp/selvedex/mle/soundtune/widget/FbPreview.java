/*
 * Draws a two-axis pad: a grid of lines and dots, a crosshair cursor, a draggable thumb drawable
 * and a radial glow, all placed from a pair of values in 0..getMax(). onSizeChanged builds the
 * grid paths for the current size, and onDraw reads them together with values to place everything
 * else, with Y inverted so value 0 sits at the bottom. A drag that starts on the thumb is turned
 * into values through setValues, which clamps them, stores them, notifies the listener and
 * redraws. FbPreviewDrawable wraps a private instance so the same picture can be drawn as a
 * Drawable, with values pushed in as fromUser false.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;

public class FbPreview extends BaseSeekBar {
	
	// grid
	private int divisions;
	private int gridDotColor;
	private int gridCenterColor;
	private int gridLineColor;
	private float gridStrokeWidth;
	/**
	 * Radius shared by the plain grid dots and the center-row dots, so both kinds of dot are the
	 * same size.
	 */
	private float dotRadius;
	// cursor
	private int cursorColor;
	private float cursorStrokeWidth;
	// drawable
	private float drawableSize;
	// glow
	private int glowColor;
	private float glowRadius;

	private Paint paint;
	private Path gridPath;
	/**
	 * Index 0 holds every grid dot and index 1 only the dots on the two center rows; the center
	 * dots are drawn second, so they paint over the plain dots at the same spots.
	 */
	private Path[] gridPaths;
	/**
	 * Rebuilt on every onDraw from the current values, so it never holds a stale cursor position.
	 */
	private Path cursorPath;

	// property
	private boolean[] locked;
	/**
	 * Two entries, X then Y, each kept in 0..getMax() by setValues; index 1 is measured upward
	 * from the bottom of the content rectangle.
	 */
	private int[] values;
	private Drawable drawable;
	private boolean sparse; // 描画を間引くモードのフラグ

	private OnSeekBarListener listener;

	public static interface OnSeekBarListener {
		public void onValuesChanged(FbPreview view, int[] values, boolean fromUser);
	}

	/**
	 * Upper bound for both values; the lower bound is 0, so each axis has 31 integer positions.
	 */
	public static int getMax() {
		return 30;
	}

	/**
	 * Integer half of getMax(), which is 15.
	 */
	public static int getHalf() {
		return getMax() / 2;
	}

	public FbPreview(Context context) {
		super(context);

		initAttributes(context, null, 0);

	}

	public FbPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs, 0);
	}

	// Overrides Methods
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Forwards the view's pressed or enabled state to the thumb, so a stateful thumb can
		// change its look while it is being dragged.
		if (drawable != null && drawable.isStateful()) {
			int[] myDrawableState = getDrawableState();
			drawable.setState(myDrawableState);
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// setting
		Rect gridRect = contentRect(getWidth(), getHeight());

		// draw grid

		if (!gridPath.isEmpty()) {
			// Both grid paths stay empty until buildGrid has run in onSizeChanged, and empty paths
			// are skipped.
			paint.setAntiAlias(true);
			paint.setColor(gridLineColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(gridStrokeWidth);
			canvas.drawPath(gridPath, paint);
		}

		if (!gridPaths[0].isEmpty()) {
			paint.setAntiAlias(true);
			paint.setColor(gridDotColor);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(gridPaths[0], paint);
		}

        if (!gridPaths[1].isEmpty()) {
			paint.setAntiAlias(true);
			paint.setColor(gridCenterColor);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawPath(gridPaths[1], paint);
		}

		// draw cursor
		if (cursorColor != Color.TRANSPARENT && cursorStrokeWidth > 0f) {
			cursorPath.reset();
			// Integer arithmetic: for a 300 px wide content rectangle with left 16 and values[0] =
			// 15, this gives 16 + 15*300/30 = 166.
			float cursorX = gridRect.left + (values[0] * gridRect.width() / FbPreview.getMax());
			float cursorY = gridRect.top + (FbPreview.getMax() - values[1]) * gridRect.height() / FbPreview.getMax();
			// The crosshair spans the whole view, inset by 2 px, rather than only the content
			// rectangle, so it also crosses the padding.
			cursorPath.moveTo(cursorX, 2f);
			cursorPath.lineTo(cursorX, getHeight() - 2f);
			cursorPath.moveTo(2f, cursorY);
			cursorPath.lineTo(getWidth() - 2f, cursorY);
			
			// Anti-aliasing is turned off here so that a thin cursor line stays a single crisp
			// pixel; the shared paint is switched back on by each grid and glow step before use.
			paint.setAntiAlias(false);
			paint.setColor(cursorColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(cursorStrokeWidth);
			canvas.drawPath(cursorPath, paint);
		}

		// draw drawable
		if (drawable != null) {
			// The thumb's own bounds begin at (0,0), as set in setDrawable, so translating by the
			// centered bounds' corner draws it centered on the cursor point; save and restore undo
			// the translation.
			canvas.save();
			Rect bounds = drawableBounds(gridRect);

			canvas.translate(bounds.left, bounds.top);
			drawable.draw(canvas);
			canvas.restore();
		}

		// The glow is drawn last and only while the view is enabled, so it covers the thumb and
		// disappears when both axes are locked.
		if (glowRadius > 0f && glowColor != Color.TRANSPARENT && isEnabled()) {
			float cursorX = gridRect.left + (values[0] * gridRect.width() / FbPreview.getMax());
			float cursorY = gridRect.top + (FbPreview.getMax() - values[1]) * gridRect.height() / FbPreview.getMax();
			paint.setAntiAlias(true);
			// The colour fades from glowColor at the cursor to fully transparent at glowRadius,
			// and CLAMP keeps everything beyond the circle transparent.
			paint.setShader(new RadialGradient(cursorX, cursorY, glowRadius, new int[] { glowColor, Color.TRANSPARENT },
					new float[] { 0f, 1f }, Shader.TileMode.CLAMP));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(cursorX, cursorY, glowRadius, paint);
			// The shader is cleared so that later fills of the shared paint use plain colours
			// again.
			paint.setShader(null);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// setting
		Rect gridRect = contentRect(w, h);
		// The grid is rebuilt only when the size changes, because its geometry depends only on the
		// content rectangle and the grid settings.
		buildGrid(gridRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are refused while disabled, which setLocked causes when both axes are locked, or
		// while the base class's paused flag is set.
		if (!isEnabled() || paused) {
			return false;
		}
		Rect contentRect = contentRect(getWidth(), getHeight());
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A drag must begin on the thumb's current on-screen bounds; returning false for
			// ACTION_DOWN means the view receives no further events of that gesture.
			if (drawable == null) {
				return false;
			}
			Rect bounds = drawableBounds(contentRect);
			if (!bounds.contains((int) event.getX(), (int) event.getY())) {
				return false;
			}
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Pointer position becomes values with X growing rightward and Y growing upward. For a
			// 300 px content width with left 16, x = 166 gives 30*150/300 = 15; y at the top gives
			// 30 and at the bottom 0. A locked axis keeps its old value, and out-of-range results
			// are clamped by setValues.
			setValues(
					new int[] {
							locked[0] ? values[0] : (int) (FbPreview.getMax()
									* (event.getX() - contentRect.left)
									/ contentRect.width()),
							locked[1] ? values[1] : (int) (FbPreview.getMax() - (FbPreview.getMax()
									* (event.getY() - contentRect.top)
									/ contentRect.height())), },
					true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		// Every accepted gesture is consumed, including actions not handled above.
		return true;
	}

	@Override
	protected boolean verifyDrawable(@NonNull Drawable who) {
		// Lets the thumb's invalidateSelf calls, enabled by setCallback in setDrawable, redraw
		// this view.
		return who == drawable || super.verifyDrawable(who);
	}

	// Public Methods

	public Drawable getDrawable() {
		return drawable;
	}

	public boolean[] getLocked() {
		// Returns the live array, so writing to it changes the locks without calling setEnabled.
		return locked;
	}

	public synchronized int[] getValues() {
		// Returns the stored array itself, which setValues changes in place afterwards.
		return values;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;

		// setting
		if (drawable == null) {
			return;
		}

		// The thumb is sized to its intrinsic size, or to a square of drawableSize pixels when
		// that is positive; position is applied only when drawing, through drawableBounds.
		Rect rect = new Rect(0, 0, this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
		if (this.drawableSize > 0f) {
			rect.right = (int) this.drawableSize;
			rect.bottom = (int) this.drawableSize;
		}
		this.drawable.setBounds(rect);
		this.drawable.setCallback(this);

	}

	public void setLocked(@NonNull boolean[] locked) {
		if (locked == null || locked.length < 2) {
			return;
		}

		// Only the first two entries are copied into the owned array. Locking both axes disables
		// the view, which stops touch handling and hides the glow.
		this.locked[0] = locked[0];
		this.locked[1] = locked[1];

		// enable/disable
		setEnabled(!(this.locked[0] && this.locked[1]));
	}

	public void setOnSeekBarListener(OnSeekBarListener listener) {
		this.listener = listener;
	}

	public void setValueX(int valueX) {
		// Keeps the current Y and reports the change as coming from the user.
		setValues(new int[] { valueX, getValues()[1] }, true);
	}

	public void setValueY(int valueY) {
		setValues(new int[] { getValues()[0], valueY }, true);
	}

	public synchronized void setValues(@NonNull int[] values, boolean fromUser) {
		if (values == null || values.length < 2) {
			return;
		}

		// range
		values[0] = Math.min(Math.max(values[0], 0), FbPreview.getMax());
		values[1] = Math.min(Math.max(values[1], 0), FbPreview.getMax());

		// invalidate
		if (values[0] != this.values[0] || values[1] != this.values[1]) {
			this.values[0] = values[0];
			this.values[1] = values[1];

			// listener
			if (listener != null) {
				// The listener receives the caller's clamped array, not the internal one.
				listener.onValuesChanged(this, values, fromUser);
			}

			invalidate();
		}
	}

	private Rect drawableBounds(Rect gridRect) {
		// Starts from the thumb's own width and height and moves it so its center lands on the
		// point for the current values.
		Rect bounds = drawable.copyBounds();
		// With a 300 px content width, left 16, values[0] = 30 and a 40 px thumb, the left edge is
		// 16 + 300 - 20 = 296.
		bounds.offsetTo(
				gridRect.left + (values[0] * gridRect.width() / FbPreview.getMax()) - bounds.width() /2,
				gridRect.top + ((FbPreview.getMax() - values[1]) * gridRect.height() / FbPreview.getMax()) - bounds.height() /2);

		return bounds;
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

		// default:dpi
		float density = context.getResources().getDisplayMetrics().density;

		// setting
		divisions = 30;
		// These defaults apply wherever the attribute set leaves a value unset; dimension defaults
		// are given in dp and multiplied by density below.
		gridDotColor = Color.BLUE;
		gridCenterColor = Color.DKGRAY;
		gridLineColor = Color.CYAN;
		cursorColor = Color.WHITE;
		glowColor = ColorUtils.setAlphaComponent(Color.GREEN, 128);
		gridStrokeWidth = 1f;
		dotRadius = 3f;
		cursorStrokeWidth = 0.5f;
		drawableSize = 0f;
		glowRadius = 64f;
		sparse = false;
		values = new int[] { 0, 0 };
		locked = new boolean[] { false, false };

		// Indices below are read by position in ResourceIds.fbPreviewAttrs and must stay in step
		// with that array's order.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, ResourceIds.fbPreviewAttrs,
				defStyleAttr, 0);

		// indices into the styleable array
		divisions = attributes.getInteger(8, divisions);
		gridDotColor = attributes.getColor(9, gridDotColor);
		gridCenterColor = attributes.getColor(6, gridCenterColor);
		gridLineColor = attributes.getColor(7, gridLineColor);
		cursorColor = attributes.getColor(0, cursorColor);
		glowColor = attributes.getColor(4, glowColor);
		// At density 2, an unset glow radius becomes 64 * 2 = 128 px.
		gridStrokeWidth = attributes.getDimension(11, gridStrokeWidth * density);
		dotRadius = attributes.getDimension(10, dotRadius * density);
		cursorStrokeWidth = attributes.getDimension(1, cursorStrokeWidth * density);
		drawableSize = attributes.getDimension(3, drawableSize * density);
		glowRadius = attributes.getDimension(5, glowRadius * density);
		// Initial values are written directly and do not pass through setValues, so they are
		// neither clamped nor reported to a listener.
		values[0] = attributes.getInteger(12, values[0]);
		values[1] = attributes.getInteger(13, values[1]);

		// drawable
		if (attributes.hasValue(2)) {
			// Runs after drawableSize has been read, so the attribute size applies to the thumb's
			// bounds.
			setDrawable(attributes.getDrawable(2));
		}
		attributes.recycle();

		// setting
		this.paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		this.cursorPath = new Path();
		this.gridPath = new Path();

		// Both dot paths are created empty; buildGrid fills them once the size is known.
		gridPaths = new Path[2];
		for (int i = 0; i < gridPaths.length; i++) {
			gridPaths[i] = new Path();
		}
	}

	/**
	 * Rectangle inside the padding; for width 300 with 16 px padding on each side it runs from 16
	 * to 284.
	 */
	private Rect contentRect(int width, int height) {

		// metrics
		int paddingH;
		int paddingV;
		paddingH = getPaddingLeft();
		paddingV = getPaddingTop();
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

	private void buildGrid(Rect gridRect) {
		// With divisions of 0 or less nothing is rebuilt, which also avoids dividing by zero
		// below.
		if( divisions>0 ) {
			// setting
			gridPath.reset();

			// vertical/holizontal
			if (gridLineColor != Color.TRANSPARENT && gridStrokeWidth > 0f) {

                // vertical
                for (int i = 0; i < divisions + 1; i++) {
                    // divisions cells need divisions + 1 lines per axis, and integer division
                    // places line i at width*i/divisions px from the left.
                    float x = gridRect.left + (gridRect.width() * i / divisions);
                    gridPath.moveTo(x, gridRect.top);
                    gridPath.lineTo(x, gridRect.top + gridRect.height());
                }

                // holizontal
                for (int i = 0; i < divisions + 1; i++) {
                    float y = gridRect.top + (gridRect.height() * i / divisions);
                    gridPath.moveTo(gridRect.left, y);
                    gridPath.lineTo(gridRect.left + gridRect.width(), y);
                }
            }

			// grid - mesh
			if (gridDotColor != Color.TRANSPARENT && dotRadius > 0f) {
				// Each path is reset only when its kind of dot is enabled, so a disabled kind
				// keeps whatever it already held.
				gridPaths[0].reset();
				for (int h = 0; h < divisions + 1; h++) {
					for (int v = 0; v < divisions + 1; v++) {
						// In sparse mode only even row indices v get dots, which halves the
						// vertical dot density while keeping every column.
						if (!sparse) {
							// sparseモードでなければ全描画
							float x = gridRect.left + (gridRect.width() * h / divisions);
							float y = gridRect.top + (gridRect.height() * v / divisions);
							gridPaths[0].addCircle(x, y, dotRadius, Path.Direction.CW);
						} else if (v % 2 <= 0) {
							// sparseモードなら偶数列だけ描画
							float x = gridRect.left + (gridRect.width() * h / divisions);
							float y = gridRect.top + (gridRect.height() * v / divisions);
							gridPaths[0].addCircle(x, y, dotRadius, Path.Direction.CW);
						}
					}
				}
			}

			// grid - center circles
			if (gridCenterColor != Color.TRANSPARENT) {
				// The center rows are index divisions/2 on each axis, 15 for 30 divisions or 16
				// for 32; odd divisions round down, off the true middle.
				gridPaths[1].reset();
				for (int h = 0; h < divisions + 1; h++) {
					for (int v = 0; v < divisions + 1; v++) {
						if (!sparse) {
							// 横と縦の中心列だけを描画
							if (h == divisions/2 || v == divisions/2) {
								float x = gridRect.left + (gridRect.width() * h / divisions);
								float y = gridRect.top + (gridRect.height() * v / divisions);
								gridPaths[1].addCircle(x, y, dotRadius, Path.Direction.CW);
							}
						} else if (v % 2 <= 0) {
							// sparseモードなら偶数列だけ描画
							if (h == divisions/2 || v == divisions/2) {
								float x = gridRect.left + (gridRect.width() * h / divisions);
								float y = gridRect.top + (gridRect.height() * v / divisions);
								gridPaths[1].addCircle(x, y, dotRadius, Path.Direction.CW);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lets the pad be drawn anywhere a Drawable is accepted, drawing a privately held,
	 * non-interactive FbPreview with fixed styling.
	 */
	public static class FbPreviewDrawable extends Drawable {

		private FbPreview view;

		public FbPreviewDrawable(Context context) {
			float density = context.getResources().getDisplayMetrics().density;
			// 16 dp of padding, e.g. 48 px at density 3, keeps dots and the glow clear of the
			// drawable's edge.
			int padding = (int) (16f * density);

			view = new FbPreview(context);
			view.setPadding(padding, padding, padding, padding);
			// Fields are written directly, so none of the attribute-driven defaults for these
			// settings apply; all of these are set before the first layout builds the grid.
			view.divisions = 32;
			view.gridLineColor = ContextCompat.getColor(context, R.color.colorFbGrid);
			view.gridDotColor = ContextCompat.getColor(context, R.color.colorFbGridDot);
			view.gridCenterColor = ContextCompat.getColor(context, R.color.colorFbGridCenterOnMenu);
			view.glowColor = ContextCompat.getColor(context, R.color.colorFbGlow);
			view.dotRadius = 1.5f * density;
			view.glowRadius = 64f * density;

			view.setDrawable(context.getDrawable(R.drawable.fader_cursor));
			// mutate gives this thumb its own state, so the white tint does not reach other users
			// of the same drawable resource.
			view.getDrawable().mutate().setTint(Color.WHITE);
		}

		public void setValues(@NonNull int[] values) {
			if (values == null || values.length < 2) {
				return;
			}
			// Passed as not from the user; invalidateSelf then asks the drawable's host to redraw.
			view.setValues(values, false);
			invalidateSelf();
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect bounds = copyBounds();

			// Wide bounds switch to sparse dots; e.g. 480x300 is sparse since 480 > 450, while
			// 400x300 is not.
			if(bounds.width() > bounds.height() * 1.5f) {
				view.sparse = true;
			} else {
				view.sparse = false;
			}

			// Laying out at the bounds' size calls the view's onSizeChanged whenever that size
			// differs, which rebuilds the grid before drawing.
			view.layout(0, 0, bounds.width(), bounds.height());
			view.draw(canvas);
		}

		@Override
		public int getOpacity() {
			// Reports TRANSLUCENT before Android S and UNKNOWN from Android S on.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PixelFormat.TRANSLUCENT : PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
			// Maps the Drawable alpha range 0..255 onto the view's 0..1 alpha, so 128 becomes
			// about 0.5.
			view.setAlpha(alpha / 255f);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
		}
	}
}
