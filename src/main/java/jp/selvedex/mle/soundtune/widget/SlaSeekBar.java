/*
 * Draws an integer level control as a horizontal row of 2 * SCALE + 1 bars, where SCALE = 4 gives
 * nine bars for values -4 to 4. The centre bar is taller by centerScale. onSizeChanged builds one
 * Path holding every bar, plus a horizontal gradient, from the padded content area. onDraw paints
 * the whole path in the flat track colour. It then clips to the bars between the centre and the
 * current value and paints the path again with the gradient. After construction, updateValue
 * changes the value: it clamps the value, redraws and notifies the listener.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import jp.selvedex.mle.soundtune.ResourceIds;

public class SlaSeekBar extends View {

    public SlaSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * スライダーの移動範囲の最大値を取得します。
     * @return スライダーの移動範囲の最大値
     */
    public int getMax()
    {
        return SCALE;
    }

    /**
     * スライダーの移動範囲の最小値を取得します。
     * @return スライダーの移動範囲の最小値
     */
    public int getMin()
    {
        // The range is symmetric around zero, so the centre bar (index SCALE) always stands for
        // value 0.
        return -SCALE;
    }

    /**
     * スライダーの値を取得します。
     * @return スライダーの値
     */
    public int getValue()
    {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The content area excludes padding. The clip below is measured from its left edge.
        Rect rect = contentRect(getWidth(), getHeight());
        // path is built only in onSizeChanged, so nothing is drawn before the view has been laid
        // out once.
        if (path != null) {
            // デフォルトの矩形を設定。
            paint.setShader(null);
            paint.setColor(trackColor);
            canvas.drawPath(path, paint);

            // 数値に応じたクリッピング領域を作成。
            int left = Math.min(value + SCALE, SCALE);
            // This is the width of one bar slot. It uses the same division as buildPath, so the
            // clip edges fall on slot boundaries.
            float paddingHorizontal = rect.width() / (float)(SCALE * 2 + 1);
            Rect clip = new Rect(
                    0,
                    rect.top,
                    (int)((Math.abs(this.value) + 1) * paddingHorizontal),
                    rect.bottom);

            // The clip spans |value| + 1 slots from slot left. For value 2 that is slots 4 to 6,
            // and for value -3 it is slots 1 to 4. Either way the filled run always includes the
            // centre bar.
            clip.offset(rect.left + (int)(left * paddingHorizontal), 0);

            // クリッピング領域内にグラデーションを設定して描画。
            canvas.save();

            // Only the clipped bars receive the second draw. The rest keep the track colour
            // painted above.
            canvas.clipRect(clip);

            if (isEnabled()) {
                paint.setShader(gradient);
            } else {
                paint.setColor(disabledColor);
            }

            canvas.drawPath(path, paint);

            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // デフォルトのサイズ。
        int width = (int)(barWidth * (SCALE * 2 + 1));
        int height = (int)(barHeight * centerScale);

        // パディングサイズを加算。
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        width += paddingW;
        height += paddingH;

        // ビューのサイズを設定。
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        super.onSizeChanged(width, height, oldw, oldh);
        // Bar geometry and the gradient depend on the view size, so both are rebuilt whenever it
        // changes.
        buildPath(contentRect(width, height));
    }

    // -------------------------------------------------------------------------

    /************************************
     *
     * リスナーの追加
     *
     ************************************/

    public interface OnSlaSeekBarChangeListener
    {
        /**
         * fromUser is true only when updateValue was called with true. setValue always passes
         * false.
         */
        void onValueChanged(int value, boolean fromUser);
    }

    /**
     * スライダーのユーザー操作に対するリスナーを設定します。
     * @param listener リスナー
     */
    public void setOnSlaSeekBarChangeListener(OnSlaSeekBarChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * スライダーの値を設定します。
     * @param value スライダーの値
     */
    public void setValue(int value)
    {
        // Values outside -SCALE..SCALE are clamped by updateValue rather than rejected.
        updateValue(value, false);
    }

    // -------------------------------------------------------------------------

    /**
     * 属性群からアプリ独自に登録したカスタム値を読み出す。
     *
     * @param attrs 属性群
     * @param defStyleAttr 属性セットID
     */
    private void readAttributes(AttributeSet attrs, int defStyleAttr)
    {
        // ピクセル密度を取得。
        float density = getContext().getResources().getDisplayMetrics().density;

        // カスタム属性を読み出す。
        TypedArray typed = getContext().obtainStyledAttributes(
                attrs, ResourceIds.slaSeekBarAttrs, defStyleAttr, 0);

        // The integer arguments are indexes into ResourceIds.slaSeekBarAttrs. Each getter keeps
        // the field's current default when that attribute is absent.
        colors[0] = typed.getColor(1, colors[0]);
        colors[1] = typed.getColor(3, colors[1]);
        trackColor = typed.getColor(0, trackColor);
        disabledColor = typed.getColor(2, disabledColor);
        // The default sizes are in dp and are multiplied by the screen density to become pixels.
        // At density 2 the default bar width becomes 20 px, while a dimension attribute is already
        // returned in pixels.
        barWidth = typed.getDimension(5, barWidth * density);
        barHeight = typed.getDimension(4, barHeight * density);
        centerScale = typed.getFloat(6, centerScale);
        // The initial value is stored directly, not passed through updateValue, so it is not
        // clamped here and no listener is notified.
        value = typed.getInt(7, value);
        // The TypedArray must be recycled after the last read and not used afterwards.
        typed.recycle();

        // ペイントを初期化。
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    /**
     * コンテンツ領域を矩形で取得します。
     *
     * @param w 描画サイズ
     * @param h 描画サイズ
     * @return コンテンツ領域矩形
     */
    private Rect contentRect(int w, int h)
    {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // This works out to a rect from (paddingLeft, paddingTop) to (w - paddingRight, h -
        // paddingBottom).
        return new Rect(left, top, left + w - left - right, top + h - top - bottom);
    }

    /**
     * 描画パスを作成する。
     *
     * @param content コンテンツ領域
     */
    private void buildPath(Rect content)
    {
        path = new Path();

        RectF rect = new RectF();
        // Example: a 180 px content width gives 180 / 9 = 20 px per slot.
        float spacing = (float)content.width() / (SCALE * 2 + 1);
        for (int index = 0; index < SCALE * 2 + 1; index += 1) {
            float left = content.left + index * spacing;
            float top = content.top;
            float right = content.left + (index + 1) * spacing;
            float bottom = content.bottom;
            rect.set(left, top, right, bottom);

            // 中央のみ height を拡大する。
            float scale = (index == SCALE) ? centerScale : 1f;
            // The bar is centred in its slot and shrunk to barWidth by barHeight * scale. With a
            // 20 px slot, a 12 px bar, a 40 px content height and a 20 px bar height, normal bars
            // are inset by 4 and 10. The centre bar, at 1.5 times the height (30 px), is inset by
            // 4 and 5.
            rect.inset((spacing - barWidth) / 2f, (content.height() - barHeight * scale)/2f);
            path.addRect(rect, Path.Direction.CW);
        }

        path.close();

        // グラデーション生成
        float x0 = content.left;
        float y0 = content.top;
        float x1 = content.right;
        // The gradient runs horizontally across the content width: colors[1] at both ends and
        // colors[0] in the middle. Bars nearer the centre therefore show more of colors[0].
        gradient = new LinearGradient(x0, y0, x1, y0,
                new int[] { colors[1], colors[0], colors[1] },
                new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP);
    }

    /**
     * スライダーの値を更新する
     *
     * @param value スライダーの値
     * @param fromUser ユーザの操作による更新である場合は true
     */
    public void updateValue(int value, boolean fromUser)
    {
        // Example: 7 clamps to 4 and -9 clamps to -4.
        int clamp = Math.min(Math.max(value, -SCALE), SCALE);
        // If the clamped value is unchanged, nothing happens: no redraw and no listener call.
        if (clamp != this.value) {
            this.value = clamp;
            invalidate();

            if (listener != null) {
                listener.onValueChanged(this.value, fromUser);
            }
        }
    }

    // -------------------------------------------------------------------------
    // 定数
    // -------------------------------------------------------------------------

    /** スライダーの値の絶対値の上限。 */
    private static final int SCALE = 4;

    // -------------------------------------------------------------------------
    // フィールド宣言
    // -------------------------------------------------------------------------

    /** リスナー */
    private OnSlaSeekBarChangeListener listener;

    /** バーのグラデーション表現 */
    private LinearGradient gradient;

    /** バーの表現 */
    private Path path;

    /** ペイント */
    private Paint paint;

    /** カスタム属性「色定義」 */
    private int[] colors = { 0xFF00FFFF, 0xFF00FF00 };

    /** カスタム属性「トラック色」 */
    private int trackColor = 0xFF444444;

    /** カスタム属性「非アクティブ時の色」 */
    private int disabledColor = 0xFFCCCCCC;

    /** カスタム属性「バーの幅」 */
    private float barWidth = 10f;

    /** カスタム属性「バーの高さ」 */
    private float barHeight = 20f;

    /** カスタム属性「中央バーの拡大率」 */
    private float centerScale = 1.5f;

    /** カスタム属性「スライダーの値」 */
    private int value;

}
