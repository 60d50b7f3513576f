/*
 * Draws a layered, targeting-style gear: drawables read from styled attributes, a crosshair and a
 * circle-clipped drawable, all stacked in a fixed order in onDraw. onSizeChanged must run before
 * anything is positioned, because it sets every drawable's bounds and builds the crosshair and
 * clip paths. Three values drive the motion: offsetRatioX/Y shift the clipped drawable inside the
 * clip circle, and zoomRatio rotates or scales several rings. Setters clamp these values and
 * redraw, and ObjectAnimator drives the same setters by property name. Colors live on the shared
 * GearState constants, and the view saves and restores state, offsets and zoom across recreation.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Random;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;

/**
 * SC ギアを描画するビューです。
 */
public class ScGearView extends View {
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開型
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * SC ギアの状態を表す列挙型です。
	 * 通常, 警告, エラーの色で SC ギアを描画するとき, setState の引数に本列挙型の値を指定します。
	 */
	public enum GearState {
		/////////////////////////////////////////////////////////////////////////////////////////////
		// 公開定数
		/////////////////////////////////////////////////////////////////////////////////////////////
		Normal,
		Warning,
		Error;


		/////////////////////////////////////////////////////////////////////////////////////////////
		// 公開メソッド
		/////////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * 本状態の表す色設定します。
		 */
		public void setColorValue(int value) {
			// Enum constants are single shared instances, so a color set here is seen by every
			// ScGearView in the process, and applyAttributes of each new view overwrites all
			// three.
			colorValue = value;
		}

		/**
		 * 本状態の表す色を取得します。
		 */
		public int getColorValue() {
			return colorValue;
		}


		/////////////////////////////////////////////////////////////////////////////////////////////
		// プライベート変数
		/////////////////////////////////////////////////////////////////////////////////////////////
		/// 本状態の色
		private int colorValue;
	}


	/**
	 * SC ギアのレイアウトを描画するドローアブルです。
	 */
	public static class GearDrawable extends Drawable {
		/////////////////////////////////////////////////////////////////////////////////////////////
		// 公開メソッド
		/////////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * 本ドローアブルを初期化します。
		 *
		 * @param context 保持するコンテキスト
		 */
		public GearDrawable(Context context) {
			// Inflates the layout with no parent; draw measures and lays it out against the
			// drawable bounds on every call.
			content = LayoutInflater.from(context)
					.inflate(R.layout.widget_sc_gear_drawable, null);
		}

		/**
		 * 本ドローアブルがロックオン時の描画であれば true を設定します。
		 */
		public void setLockon2(boolean value) {
			// Reaches the gear through the inflated layout, so this has an effect only when the
			// layout's first child is an ScGearView; otherwise the call is ignored.
			ScGearView gear = findGearView();
			if (gear != null) {
				gear.setLockon(value);
			}
		}


		/////////////////////////////////////////////////////////////////////////////////////////////
		// 公開オーバーライドメソッド
		/////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void draw(@NonNull Canvas canvas) {
			// Each draw measures the inflated view to exactly the bounds' width and height and
			// lays it out at the origin, so it follows bounds changes without a separate
			// onBoundsChange.
			Rect bounds = copyBounds();
			content.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
			content.draw(canvas);
		}

		@Override
		public int getOpacity() {
			// Reports PixelFormat.UNKNOWN from Android 12 (S) on and TRANSLUCENT before it.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? PixelFormat.UNKNOWN : PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
			// Maps the drawable alpha range 0 to 255 onto the view's 0 to 1 alpha; for example,
			// 128 becomes about 0.502.
			content.setAlpha(alpha / 255f);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			// Do nothing
		}


		/////////////////////////////////////////////////////////////////////////////////////////////
		// プライベートメソッド
		/////////////////////////////////////////////////////////////////////////////////////////////
		// ScGearView を取得します。
		@Nullable
		private ScGearView findGearView() {
			// Assumes the inflated root is a ViewGroup, since any other root makes this cast
			// throw; only index 0 is examined.
			View childView = ((ViewGroup) content).getChildAt(0);
			if (childView instanceof ScGearView) {
				return (ScGearView) childView;
			}
			else {
				return null;
			}
		}


		/////////////////////////////////////////////////////////////////////////////////////////////
		// プライベート変数
		/////////////////////////////////////////////////////////////////////////////////////////////
		/// ギアを持つビュー
		private View content;
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * アニメーターの再生時間スケールを取得します。取得できない場合は -1 を返します。
	 */
	public static float getAnimatorDurationScale() {
		// Stays -1 when the reflective lookup or call fails for any reason, because every
		// Throwable is caught below.
		float scale = -1;
		try {
			Class<?> cls = Class.forName("android.animation.ValueAnimator");
			Method method = cls.getMethod("getDurationScale");
			// getDurationScale is static, so it is invoked with a null receiver.
			Object result = method.invoke(null);
			if (result instanceof Float) {
				scale = (float) result;
			}
		}
		catch (Throwable t) {
			// Do nothing
		}
		return scale;
	}

	/**
	 * true の場合は中央へ戻し, false の場合はランダムな動きを再生します。
	 *
	 * @param unlocked 初期状態に戻す場合は true
	 */
	public void playRandomMotion(boolean unlocked) {
		// Unlocked returns both offsets and the zoom to 0, each over 300 ms.
		if (unlocked) {
			animateOffsetRatio(0, 0, 300);
			animateZoomRatio(0, 300);
		}
		else {
			Random random = new Random();
			// Each offset is drawn from [-1, 1) and the move lasts 2000 to 3000 ms; the end
			// listener in animateOffsetRatio starts the next motion while idle is enabled.
			animateOffsetRatio(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, 2000+(long)(1000 * random.nextFloat()));
			// nextInt can be negative and Java's % keeps the sign, giving -3 to 3; only multiples
			// of four give 0. So about three calls in four also animate zoom, to a value in [0, 1)
			// over 3000 to 4000 ms.
			if (random.nextInt() % 4 != 0) {
				animateZoomRatio(random.nextFloat(), 3000+(long)(1000 * random.nextFloat()));
			}
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開オーバーライドメソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public ScGearView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A defStyleAttr of 0 means no default style attribute is consulted.
		applyAttributes(attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/////////////////////////////////////////////////////////////////////////
		Rect contentRect = computeBounds(getWidth(), getHeight());

		/////////////////////////////////////////////////////////////////////////
		// 円形にクリップし, オフセット量分移動して描画するオブジェクト
		if (clippedDrawable != null) {
			// Saves the canvas so the clip and translation apply only to the clipped drawable.
			canvas.save();
			if (clipPath != null)
				canvas.clipPath(clipPath);

			// widthP is the clip circle's diameter, and startX is half the slack between it and
			// the drawable, the farthest shift that keeps the drawable's edge inside. For a 200 x
			// 200 view with an 80 px square drawable, 0.89 x 200 = 178 and startX = 49, so an
			// offset of -0.5 moves it 24.5 px left and up.
			float widthP = circleScale * (Math.min(contentRect.width(), contentRect.height()));
			float startX = (widthP - clippedDrawable.getBounds().width()) / 2;

			canvas.translate(offsetRatioX * startX, offsetRatioY * startX);
			clippedDrawable.draw(canvas);
			canvas.restore();
		}

		// クロスヘアを描画
		if (crosshairPath != null) {
			// The crosshair color is read from the state on each draw, so setState needs no
			// separate paint update.
			strokePaint.setColor(state.getColorValue());
			canvas.drawPath(crosshairPath, strokePaint);
		}

		/////////////////////////////////////////////////////////////////////////
		// 以降, 最前面に重なるオブジェクト

		// ベースリング
		if (baseDrawable != null) {
			baseDrawable.draw(canvas);
		}

		// 外側のリング
		if (outerRingDrawable != null) {
			canvas.save();
			Rect bounds = outerRingDrawable.copyBounds();
			// A zoom of 1 turns the outer ring a full 360 degrees and 0.5 turns it half a turn,
			// about the ring's own center taken from its bounds.
			canvas.rotate(zoomRatio * 360f, bounds.exactCenterX(), bounds.exactCenterY());
			outerRingDrawable.draw(canvas);
			canvas.restore();
		}

		// 内側のリング
		if (innerRingDrawable != null) {
			canvas.save();
			Rect bounds = innerRingDrawable.copyBounds();
			// The inner ring turns the opposite way and only a quarter turn at zoom 1, so the two
			// rings counter-rotate at different rates.
			canvas.rotate(zoomRatio * -90f, bounds.exactCenterX(), bounds.exactCenterY());
			innerRingDrawable.draw(canvas);
			canvas.restore();
		}

		// 脈動リング
		if (pulseDrawable != null) {
			canvas.save();
			Rect bounds = pulseDrawable.copyBounds();
			// The pulse ring's scale runs from 0.8 at zoom 0 to 1.1 at zoom 1, about its center.
			float scale = 0.8f + zoomRatio * 0.3f;
			canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
			pulseDrawable.draw(canvas);
			canvas.restore();
		}

		// SC ギア
		if (frontDrawable != null) {
			frontDrawable.draw(canvas);
		}

		// 中央のリング
		if (centerDrawable != null) {
			canvas.save();
			Rect bounds = centerDrawable.getBounds();
			// The center ring grows from 1x at zoom 0 to 1.5x at zoom 1.
			float scale = 1f + zoomRatio * 0.5f;
			canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
			centerDrawable.draw(canvas);
			canvas.restore();
		}

		// オーバーレイ
		if (overlayDrawable != null) {
			overlayDrawable.draw(canvas);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the Parcelable produced by onSaveInstanceState; the superclass gets
		// back only its own part.
		GearSavedState savedState = (GearSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// setState is used rather than a plain assignment so the restored color is re-applied as
		// tints; offsets and zoom are assigned directly, with no clamping and no invalidate.
		setState(savedState.state);
		offsetRatioX = savedState.offsetX;
		offsetRatioY = savedState.offsetY;
		zoomRatio = savedState.zoomRatio;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Wraps the superclass state; the gear values travel alongside it in GearSavedState.
		GearSavedState savedState = new GearSavedState(superState);
		savedState.state = state;
		savedState.offsetX = offsetRatioX;
		savedState.offsetY = offsetRatioY;
		savedState.zoomRatio = zoomRatio;
		return savedState;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Bounds and paths depend only on size and padding, so they are rebuilt here rather than
		// on each draw.
		Rect contentRect = computeBounds(w, h);
		layoutDrawables(contentRect);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 公開メソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * SC ギアのロック状態を設定します。
	 *
	 * @param locked ロック状態の場合は true
	 */
	public void setLockon(boolean locked) {
		// Locked centers the clipped drawable and sets zoom to 0; unlocked restores the field
		// defaults, offset -0.5 and zoom 1. Both apply at once, without animation.
		if (locked) {
			setOffsetRatio(0, 0);
			setZoomRatio(0);
		} else {
			setOffsetRatio(-0.5f, -0.5f);
			setZoomRatio(1.0f);
		}
	}

	/**
	 * X 方向のオフセット量を設定します。
	 * このオフセット量分, クリップされたドローアブルが移動します。
	 *
	 * @param value オフセット量 (-1 ～ +1)
	 */
	public void setOffsetRatioX(@FloatRange(from = -1, to = 1) float value) {
		// Clamps to [-1, 1], so 1.3 becomes 1, which also cuts off OvershootInterpolator
		// excursions past the ends; an unchanged value skips invalidate.
		float newValue = Math.max(Math.min(value, 1f), -1f);
		if (newValue != offsetRatioX) {
			offsetRatioX = newValue;
			invalidate();
		}
	}

	/**
	 * Y 方向のオフセット量を設定します。
	 * このオフセット量分, クリップされたドローアブルが移動します。
	 *
	 * @param value オフセット量 (-1 ～ +1)
	 */
	public void setOffsetRatioY(@FloatRange(from = -1, to = 1) float value) {
		// Uses the same clamp and change check as setOffsetRatioX.
		float newValue = Math.max(Math.min(value, 1f), -1f);
		if (newValue != offsetRatioY) {
			offsetRatioY = newValue;
			invalidate();
		}
	}

	/**
	 * SC ギアの色状態を設定します。
	 *
	 * @param gearState 色状態
	 */
	public void setState(GearState gearState) {
		// A null gearState throws on the next line.
		state = gearState;
		int colorValue = gearState.getColorValue();

		// Only the base, outer, pulse and center drawables are retinted; the inner ring, overlay
		// and front keep the tint from applyAttributes, and the clipped drawable keeps
		// lockonColor.
		if (baseDrawable != null) {
			baseDrawable.setTint(colorValue);
		}

		if (outerRingDrawable != null) {
			outerRingDrawable.setTint(colorValue);
		}

		if (pulseDrawable != null) {
			// Tint 0 is fully transparent, so with the default SRC_IN tint mode the pulse ring
			// vanishes in Warning and Error.
			pulseDrawable.setTint(state == GearState.Normal ? colorValue : 0);
		}

		if (centerDrawable != null) {
			centerDrawable.setTint(colorValue);
		}

		invalidate();
	}

    /**
     * 比率を設定します。
     *
     * @param value 値 (0 ～ +1)
     */
    public void setZoomRatio(@FloatRange(from = 0, to = 1) float value) {
        // Clamps to [0, 1], so animator overshoot above 1 or below 0 is flattened here.
        float newValue = Math.max(Math.min(value, 1f), 0f);
        if (newValue != zoomRatio) {
            zoomRatio = newValue;
            invalidate();
        }
    }

	/**
	 * アイドル状態のアニメーション有効化を設定します。
	 *
	 * @param value アイドル状態にする場合は true
	 */
	public void setIdleEnabled(boolean value) {
		// Turning idle on starts the chain at once; turning it off only stops the next link, so
		// the current motion runs to its end.
		if (value) {
			idleEnabled = true;
			playRandomMotion(false);
		}
		else {
			idleEnabled = false;
		}
	}

	/**
	 * 比率をアニメーションにより設定します。
	 *
	 * @param value 値 (0 ～ +1)
	 * @param duration アニメーションの時間
	 */
	public void animateZoomRatio(@FloatRange(from = 0, to = 1) float value, long duration) {
		// A non-positive duration applies the value at once through the clamping setter.
		if (duration <= 0) {
			setZoomRatio(value);
		}
		else {
			// The property name "zoomRatio" makes ObjectAnimator call setZoomRatio by reflection,
			// so clamping and invalidate happen on every frame; the animation starts from the
			// current zoom.
			ObjectAnimator animator = ObjectAnimator
					.ofFloat(this, "zoomRatio", zoomRatio, value)
					.setDuration(duration);
			animator.setInterpolator(new OvershootInterpolator());
			// With auto-cancel, starting this animator cancels any running animator on this view
			// for the same property, so successive calls do not fight.
			animator.setAutoCancel(true);
			animator.start();
		}
	}

	/**
	 * オフセット量を即座に設定します。
	 *
	 * @param x X 方向のオフセット量 (-1 ～ +1)
	 * @param y Y 方向のオフセット量 (-1 ～ +1)
	 */
	public void setOffsetRatio(@FloatRange(from = -1, to = 1) float x,
		@FloatRange(from = -1, to = 1) float y) {
		// An immediate set is a zero-duration animateOffsetRatio, which takes the direct setter
		// path and starts no animator, so no idle chain continues from it.
		animateOffsetRatio(x, y, 0);
	}

	/**
	 * オフセット量をアニメーションにより設定します。
	 *
	 * @param x X 方向のオフセット量 (-1 ～ +1)
	 * @param y Y 方向のオフセット量 (-1 ～ +1)
	 * @param duration アニメーションの時間
	 */
	public void animateOffsetRatio(@FloatRange(from = -1, to = 1) float x,
		@FloatRange(from = -1, to = 1) float y, long duration) {
		if (duration <= 0) {
			setOffsetRatioX(x);
			setOffsetRatioY(y);
		}
		else {
			// Both axes animate in one animator through setOffsetRatioX/Y, found by property name,
			// starting from the current values.
			PropertyValuesHolder propertyX =
					PropertyValuesHolder.ofFloat("offsetRatioX", offsetRatioX, x);
			PropertyValuesHolder propertyY =
					PropertyValuesHolder.ofFloat("offsetRatioY", offsetRatioY, y);

			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, propertyX, propertyY)
					.setDuration(duration);
			animator.setInterpolator(new OvershootInterpolator());
			animator.setAutoCancel(true);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					// Cancel drops the listeners, so the end callback that follows a cancel does
					// not start another random motion.
					animation.removeAllListeners();
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// On a normal end, while idle is enabled, each finished motion starts the
					// next, forming a loop that only idleEnabled stops.
					animation.removeAllListeners();
					if (idleEnabled) {
						playRandomMotion(false);
					}
				}
			});
			animator.start();
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// プライベート変数
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/// アイドル状態のアニメーションが有効であれば true
	private boolean idleEnabled = false;

	/// 外向きのリングドローアブル
	private Drawable outerRingDrawable;

	/// 内向きのリングドローアブル
	private Drawable innerRingDrawable;

	/// 脈動リングドローアブル
	private Drawable pulseDrawable;

	/// 中央のリングドローアブル
	private Drawable centerDrawable;

	/// 最前面へ重ねる画像ドローアブル
	private Drawable overlayDrawable;

	/// 前面へ重ねる画像ドローアブル
	private Drawable frontDrawable;

	/// 円形にクリップして描画するドローアブル
	private Drawable clippedDrawable;

	/// ベースのドローアブル
	private Drawable baseDrawable;

	/// X 方向のオフセット量
	private float offsetRatioX = -0.5f;

    /// Y 方向のオフセット量
    private float offsetRatioY = -0.5f;

    /// ギアの比率
    private float zoomRatio = 1.0f;

	/// ギアの表示状態
	private GearState state = GearState.Normal;

	/// 通常状態の色
	private int normalColor = 0xff00ffff;

	/// 警告状態の色
	private int warningColor = 0xffffff00;

	/// エラー状態の色
	private int errorColor = 0xffff0000;

	/// クリップして描画するドローアブルの色
	private int lockonColor = 0xff0000ff;

	/// クリップ円のスケール
	private float circleScale = 0.89f;

	/// 前面の画像のスケール
	private float frontScale = 0.5f;

	/// クリップして描画するドローアブルのスケール
	private float clippedScale = 0.4f;

	/// ストローク用のペイント
	private Paint strokePaint;

	/// ストロークの幅
	private float strokeWidth = 1.0f;

	/// クロスヘアのパス
	private Path crosshairPath;

	/// クリップを囲う円形のパス
	private Path clipPath;


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// プライベートメソッド
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// 属性を適用します。
	private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
		// 属性を取得
		Context context = getContext();
		Resources resources = context.getResources();
		TypedArray attributes
				= getContext().obtainStyledAttributes(attrs, ResourceIds.scGearViewAttrs, defStyleAttr, 0);
		// Indices select entries of ResourceIds.scGearViewAttrs, and each read falls back to the
		// field's current default when the attribute is absent.
		normalColor = attributes.getColor(8, normalColor);
		warningColor = attributes.getColor(15, warningColor);
		errorColor = attributes.getColor(5, errorColor);
		lockonColor = attributes.getColor(14, lockonColor);

		// 色の状態を決定
		GearState.Normal.setColorValue(normalColor);
		GearState.Warning.setColorValue(warningColor);
		GearState.Error.setColorValue(errorColor);
		// This is read after the enum colors are set, so it reflects this view's attributes; for a
		// new view the state is Normal.
		int colorValue = state.getColorValue();

		// スケールと線幅を取得
		circleScale =
				attributes.getFloat(7, circleScale);
		frontScale =
				attributes.getFloat(2, frontScale);
		clippedScale =
				attributes.getFloat(13, clippedScale);
		// The default is the 1.0 field multiplied by display density and written back into
		// strokeWidth by *=, so with density 2 an absent attribute gives 2 px; a supplied
		// dimension already comes back in pixels.
		strokeWidth =
				attributes.getDimension(4, strokeWidth *= resources.getDisplayMetrics().density);

		// ドローアブルを取得
		baseDrawable =
				DrawableUtils.getDrawableAttr(context, attributes, 0);
		if (baseDrawable != null) {
			// mutate gives this view its own drawable state, so tinting does not change other
			// users of the same resource; setCallback lets the drawable's invalidations reach this
			// view.
			baseDrawable.mutate();
			baseDrawable.setTint(colorValue);
			baseDrawable.setCallback(this);
		}

		outerRingDrawable =
			DrawableUtils.getDrawableAttr(context, attributes, 10);
		if (outerRingDrawable != null) {
			outerRingDrawable.mutate();
			outerRingDrawable.setTint(colorValue);
			outerRingDrawable.setCallback(this);
	    }

		innerRingDrawable =
			DrawableUtils.getDrawableAttr(context, attributes, 6);
		if (innerRingDrawable != null) {
			innerRingDrawable.mutate();
			innerRingDrawable.setTint(colorValue);
			innerRingDrawable.setCallback(this);
		}

		pulseDrawable =
			DrawableUtils.getDrawableAttr(context, attributes, 9);
		if (pulseDrawable != null) {
			pulseDrawable.mutate();
			pulseDrawable.setTint(colorValue);
			pulseDrawable.setCallback(this);
		}

		centerDrawable =
			DrawableUtils.getDrawableAttr(context, attributes, 11);
		if (centerDrawable != null) {
			centerDrawable.mutate();
			centerDrawable.setTint(colorValue);
			centerDrawable.setCallback(this);
		}

		overlayDrawable =
			DrawableUtils.getDrawableAttr(context, attributes, 3);
		if (overlayDrawable != null) {
			overlayDrawable.mutate();
			overlayDrawable.setTint(colorValue);
			overlayDrawable.setCallback(this);
		}

		// The front and clipped drawables are read straight from the TypedArray and only when the
		// attribute is present; the others go through DrawableUtils.
		if (attributes.hasValue(1)) {
			frontDrawable = attributes.getDrawable(1);
			if (frontDrawable != null) {
				frontDrawable.mutate();
				frontDrawable.setTint(colorValue);
				frontDrawable.setCallback(this);
			}
		}

		if (attributes.hasValue(12)) {
			clippedDrawable = attributes.getDrawable(12);
			if (clippedDrawable != null) {
				clippedDrawable.mutate();
				// The clipped drawable alone takes lockonColor rather than the state color.
				clippedDrawable.setTint(lockonColor);
				clippedDrawable.setCallback(this);
			}
		}

		// 属性を解放
		attributes.recycle();

	    // ペイントを初期化
	    strokePaint = new Paint();
	    // The stroke paint is built after the attributes because its width comes from them.
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(state.getColorValue());
	}

	// パディングを除いた領域を計算します。
	private Rect computeBounds(int width, int height) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		// Yields the padding-inset rect; left cancels out in the arithmetic, so the right edge is
		// width minus right padding. A 200 x 200 view with 10 px padding all round gives (10, 10,
		// 190, 190).
		return new Rect(left, top, width - left - right + left, height - top - bottom + top);
	}

	// 各要素配置を調整します。
	private void layoutDrawables(Rect bounds) {
		// ドローアブルを調整
		if (baseDrawable != null) {
			// Every drawable is fitted to the content rect at full scale except front and clipped,
			// which use frontScale and clippedScale.
			fitDrawable(baseDrawable, bounds);
		}

		if (outerRingDrawable != null) {
			fitDrawable(outerRingDrawable, bounds);
		}

		if (innerRingDrawable != null) {
			fitDrawable(innerRingDrawable, bounds);
		}

		if (pulseDrawable != null) {
			fitDrawable(pulseDrawable, bounds);
		}

		if (frontDrawable != null) {
			fitDrawableScaled(frontDrawable, bounds, frontScale);
		}

		if (overlayDrawable != null) {
			fitDrawable(overlayDrawable, bounds);
		}

		if (centerDrawable != null) {
			fitDrawable(centerDrawable, bounds);
		}

		if (clippedDrawable != null) {
			fitDrawableScaled(clippedDrawable, bounds, clippedScale);
		}

		// クロスヘアを定義
		Path crosshair = new Path();
		// Builds two separate segments through the content center, one vertical and one
		// horizontal, each spanning the full content rect.
		crosshair.moveTo((float) bounds.centerX(), (float) bounds.top);
		crosshair.lineTo((float) bounds.centerX(), (float) bounds.bottom);
		crosshair.moveTo((float) bounds.left, (float) bounds.centerY());
		crosshair.lineTo((float) bounds.right, (float) bounds.centerY());
		crosshairPath = crosshair;

		// クリッピング領域を定義
		Path clipPath = new Path();
		// The radius is half the smaller content side, so padding does not enter it. Without
		// padding, a 200 x 200 view gives 0.89 x 100 = 89 px.
		float radius = circleScale * Math.min((float) bounds.width(), (float) bounds.height()) / 2f;
		clipPath.addCircle((float) bounds.centerX(), (float) bounds.centerY(), radius, Path.Direction.CW);
		this.clipPath = clipPath;
	}

	// ドローアブルを合わせます。
	private void fitDrawable(Drawable drawable, Rect bounds) {
		// A scale of 1 fits the drawable as large as the bounds allow while keeping its aspect
		// ratio.
		fitDrawableScaled(drawable, bounds, 1);
	}

	// スケールを変更してドローアブルを合わせます。
	private void fitDrawableScaled(Drawable drawable, Rect bounds, float scale) {
		Rect drawableRect = new Rect();

		// Aspect-preserving fit: the smaller of the width and height ratios, times scale. Bounds
		// of 180 x 180, an intrinsic size of 100 x 50 and a scale of 0.5 give min(1.8, 3.6) x 0.5
		// = 0.9, a 90 x 45 rect.
		float contentScale = Math.min(
				(float) bounds.width() / drawable.getIntrinsicWidth(),
				(float) bounds.height() / drawable.getIntrinsicHeight()) * scale;
		drawableRect.set(0, 0, (int) (drawable.getIntrinsicWidth() * contentScale),
				(int) (drawable.getIntrinsicHeight() * contentScale));
		// Moves the rect so its center matches the bounds' center; both centers are integers
		// rounded down.
		drawableRect.offset(bounds.centerX() - drawableRect.centerX(),
				bounds.centerY() - drawableRect.centerY());
		drawable.setBounds(drawableRect);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// プライベートクラス
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 状態を保存するためのクラスです。
	 */
	private static class GearSavedState extends BaseSavedState {
		/////////////////////////////////////////////////////////////////////////////////////////////
		// 変数
		/////////////////////////////////////////////////////////////////////////////////////////////
		/// SC ギアの状態
		GearState state;

		/// X 方向のオフセット量
		float offsetX;

		/// Y 方向のオフセット量
		float offsetY;

		/// ギアの比率
		float zoomRatio;

		/////////////////////////////////////////////////////////////////////////////////////////////
		// 公開メソッド
		/////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The write order must match the read order in the Parcel constructor: state, then
			// offsetX, offsetY and zoomRatio.
			dest.writeSerializable(state);
			dest.writeFloat(offsetX);
			dest.writeFloat(offsetY);
			dest.writeFloat(zoomRatio);
		}

		//////////////////////////////////////////////////////////////////////////////////////////////
		// 非公開メソッド
		//////////////////////////////////////////////////////////////////////////////////////////////
		// 上位の状態から SavedState を初期化します。
		GearSavedState(Parcelable superState) {
			super(superState);
		}

		// Parcel から SavedState を構築します。
		private GearSavedState(Parcel in) {
			super(in);
			// From Android 13 (TIRAMISU) the typed readSerializable is used; older versions read
			// untyped and cast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				state = in.readSerializable(GearState.class.getClassLoader(), GearState.class);
			}
			else {
				state = (GearState) in.readSerializable();
			}
			offsetX = in.readFloat();
			offsetY = in.readFloat();
			zoomRatio = in.readFloat();
		}

		//////////////////////////////////////////////////////////////////////////////////////////////
		// 静的メンバ
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Parcel から状態を生成するクリエイターです。
		public static final Parcelable.Creator<GearSavedState> CREATOR =
				new Parcelable.Creator<GearSavedState>() {
					@Override
					public GearSavedState createFromParcel(Parcel in) { return new GearSavedState(in); }
					@Override
					public GearSavedState[] newArray(int size) { return new GearSavedState[size]; }
				};
	}
}
