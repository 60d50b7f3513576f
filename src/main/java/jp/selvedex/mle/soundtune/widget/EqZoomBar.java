/*
 * Keeps a zoom range of two percentages from 0 to 100 and lets the user edit it by dragging either
 * thumb or the band between them, redrawing shaded outside areas, a border and the thumbs from
 * that range. Touch moves turn into a candidate range through computeRangeForX or moveSelection,
 * and every change passes through setRange, which clamps it, lays out the thumbs and notifies the
 * listener. Thumb positions come from layoutThumbs, so setThumbs and a laid-out size must both
 * exist before drawing or touch handling work. When a drag can go no further, a left or right
 * EdgeEffect glow is pulled and later drawn in draw(). An optional TextView added to the parent
 * shows the zoom percentage while a thumb is dragged.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EdgeEffect;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Locale;

import jp.selvedex.mle.soundtune.ResourceIds;

/**
 * ズームバー
 */
public class EqZoomBar extends View
{
    /**
     * スケール変更イベントリスナー
     */
    public interface OnZoomChangeListener
    {
        /**
         * スケールが変更された
         *
         * @param zoomBar  このビュー
         * @param values   新しいスケール
         * @param isDragging ユーザによるドラッグ中に移動が行われた場合はtrue
         */
        public void onRangeChanged(EqZoomBar zoomBar, int[] values, boolean isDragging);
    }

    // -----------------------------------------------------------------------------------------
    // フィールド(定数)
    // -----------------------------------------------------------------------------------------
    // サムの押下状態
    private static final int[] pressedState = new int[]{android.R.attr.state_pressed};
    /**
     * Passed to setState when a touch ends, to clear the pressed state on stateful thumb
     * drawables.
     */
    private static final int[] emptyState = new int[]{};

    // -----------------------------------------------------------------------------------------
    // フィールド
    // -----------------------------------------------------------------------------------------
    private int centerLineColor = 0x80cccccc;   // 中心線の色　※ARGB(上位1バイトがアルファ値)

    private int borderColor = 0xff00ffff;        // 範囲ボーダの色
    private int fillColor = 0x2000ffff;         // 範囲を塗りつぶす色
    private int outsideColor = 0x60444444;      // 範囲外を塗る色
    private int labelTextColor = 0xffffffff;    // 表示ラベルのテキスト色
    private int edgeColor = 0xff000000;         // エッジ効果の描画色
    private float centerLineWidth = 1f;         // 中心線の太さ
    private float borderWidth = 1f;             // 範囲ボーダの太さ
    private float labelTextSize = 24f;          // 表示ラベルのテキストサイズ

    /**
     * The label is created only when this is true and a label background drawable was also
     * supplied, and only when the view is attached.
     */
    private boolean labelEnabled = false;       // 表示ラベルを使用（ドラッグ中に範囲の大きさが見えるテキストを表示する）

    /**
     * Holds two effects, each created in initAttributes: index 0 is drawn along the left edge and
     * index 1 along the right edge.
     */
    private EdgeEffect[] edgeEffects;           // エッジ効果
    private TextView label;                     // 表示ラベル
    private Drawable labelBackground;           // 表示ラベルの背景
    private ObjectAnimator labelAnimator;       // フェードインアニメーション

    /**
     * Kept as {start, end} with start not above end, both in 0..100; the same array instance is
     * handed out by getRangeValues and to the listener.
     */
    private int[] rangeValues = new int[]{0, 0};    // スケール範囲
    /**
     * Applied only while a single thumb is dragged, in computeRangeForX; with the default 50 and a
     * range of {0, 100}, the left thumb can go no further right than 50.
     */
    private int minSpan = 50;                       // 最小スケールの幅（スケール幅をこれ以下にはできない）
    /**
     * Index 0 is the left thumb and index 1 the right one; the width of index 0 is used for both
     * in all layout math.
     */
    private Drawable[] thumbs = new Drawable[2];    // サム用のDrawable
    private OnZoomChangeListener zoomListener;      // スケール変更イベントリスナ

    private Paint paint;
    /**
     * Entries 0 and 1 mark a dragged thumb and entry 2 marks a drag of the middle band; at most
     * one is set per gesture, because the down handler stops at the first hit.
     */
    private boolean[] thumbPressed = {false, false, false}; // 2つのサムとバー中央の押下状態
    /**
     * Union of both thumb bounds at the moment of touch-down; moveSelection shifts it in place as
     * the finger moves, and it is null outside a middle drag.
     */
    private Rect selectionRect;     // 選択範囲の矩形（中央部のタッチ時）
    /**
     * Finger position that moveSelection measures its next shift from; after the band hits an edge
     * it is reset so that the finger keeps its offset within the band.
     */
    private float lastTouchX;       // 直前のタッチ座標(x)
    /**
     * Position at the previous move event; only its sign relative to the new position is used, to
     * tell the drag direction.
     */
    private float previousX;

    // -----------------------------------------------------------------------------------------
    // コンストラクタ
    // -----------------------------------------------------------------------------------------
    public EqZoomBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    // -----------------------------------------------------------------------------------------
    // メソッド
    // -----------------------------------------------------------------------------------------
    // --------------------------------------------------------------
    // メソッド - public - 通常
    // --------------------------------------------------------------
    /**
     * 描画
     *
     * @param canvas キャンバス
     */
    @Override
    public void draw(Canvas canvas)
    {
        // The glows are drawn after the normal content so that they lie on top of the thumbs.
        super.draw(canvas);

        boolean invalidate = false;

        // initAttributes sets OVER_SCROLL_ALWAYS, so the glows disappear only if a caller changes
        // the mode later.
        if(getOverScrollMode() != View.OVER_SCROLL_ALWAYS)
        {
            // OVER_SCROLL_ALWAYS以外ならエッジ効果は描画しない
            return;
        }

        // ここから先は有効時の処理

        final int width = getWidth();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int index = 0;

        // Rotating by 270 degrees puts the effect's top edge on the view's left side, and rotating
        // by 90 puts it on the right side; the translations then shift the effect into the padded
        // height and onto the right edge respectively.
        for(EdgeEffect edge: edgeEffects)
        {
            if(!edge.isFinished())
            {
                final int restoreCount = canvas.save();

                // 左右でそれぞれうごく
                canvas.rotate(index == 0 ? 270 : 90);
                canvas.translate(index == 0 ? (-height + getPaddingTop()) : -getPaddingTop(), index == 0 ? 0 : -width);       // ズレるぶん

                // The size is passed as (height, width) because the canvas is rotated, so the
                // effect's own width runs along the view's height.
                edge.setSize(height, width);
                // EdgeEffect.draw returns true while it still needs frames, and that result
                // decides whether another frame is posted below.
                invalidate = edge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            else
            {
                // エッジエフェクトの解放
                edge.finish();
            }
            index++;
        }

        // Asks for another animation frame, so the glow keeps fading after the finger stops
        // without any further touch events.
        if(invalidate)
        {
            postInvalidateOnAnimation();
        }
    }

    /**
     * スケール範囲を取得
     *
     * @return スケール範囲
     */
    public int[] getRangeValues()
    {
        // Returns the live field rather than a copy, so a later setRange changes the contents the
        // caller holds.
        return rangeValues;
    }

    /**
     * 現在設定されているスケール値を取得
     *
     * @return 現在設定されているスケール値
     */
    public float getZoomScale()
    {
        // Percent of the full 0..100 span that the range covers, inverted: {25, 75} has a span of
        // 50, giving 2.0, which updateLabel shows as "200%".
        return 100f / Math.abs(rangeValues[1] - rangeValues[0]);
    }

    /**
     * View が Window に Attach された時のイベントハンドラ
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // ラベル用のTextViewを生成
        if(labelEnabled && labelBackground != null)
        {
            // The margin is 4dp in pixels; the label gets four margins of horizontal padding and
            // one margin of vertical padding.
            final int margin = (int)(4 * getContext().getResources().getDisplayMetrics().density);

            label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            label.setTextColor(labelTextColor);
            label.setGravity(Gravity.CENTER);
            label.setPadding(4 * margin, margin, 4 * margin, margin);
            label.setBackground(labelBackground);
            // Starts fully transparent; updateLabel fades it in during a thumb drag and back out
            // when the touch ends.
            label.setAlpha(0);

            ((ViewGroup)getParent()).addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // このビューの親に後からラベル用のTextViewを追加しているのでレイアウト後のサイズが取れない
            // レイアウト後に位置を決めるようにする
            label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Runs only once: the listener removes itself and then places the label now
                    // that its measured width and height are known.
                    label.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLabel(false);
                }
            });
        }
    }

    /**
     * このビューが描画されるとき
     *
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Before setThumbs has been given a drawable, nothing is drawn, not even the center line
        // or the border.
        if((thumbs == null) || (thumbs[0] == null) || (thumbs[1] == null))
        {
            // サムが無い場合は処理しない
            return;
        }

        Rect areaOutside = new Rect();

        if(outsideColor != Color.TRANSPARENT)
        {
            // The shading stops at the thumb centres, which are the exact positions of the range
            // values.
            int left = thumbs[0].getBounds().centerX();
            int right = thumbs[1].getBounds().centerX();

            // サム0から左側をドローン
            areaOutside.set(paddingLeft, paddingTop, left, paddingTop + contentHeight);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(outsideColor);
            canvas.drawRect(areaOutside, paint);
            // サム1から右側をドローン
            areaOutside.set(right, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
            canvas.drawRect(areaOutside, paint);
        }

        if(centerLineColor != Color.TRANSPARENT)
        {
            // 中心線をドローン
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(centerLineWidth);
            paint.setColor(centerLineColor);
            // The center line is a horizontal stroke across the full content width at half the
            // content height.
            final float centerY = paddingTop + (contentHeight / 2);
            canvas.drawLine(paddingLeft, centerY, paddingLeft + contentWidth, centerY, paint);
        }

        // The range rectangle spans from the left thumb centre to the right thumb centre over the
        // full content height; it is reused for both the fill and the border.
        Rect curRange = new Rect(thumbs[0].getBounds().centerX(), paddingTop, thumbs[1].getBounds().centerX(), paddingTop + contentHeight);
        // The fill appears only while the middle band is dragged, and not while a thumb is
        // dragged.
        if(thumbPressed[2] && (fillColor != Color.TRANSPARENT))
        {
            // バーの中心をドラッグ中の場合、サム0とサム1の範囲を塗る
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(fillColor);
            canvas.drawRect(curRange, paint);
        }

        if(borderColor != Color.TRANSPARENT)
        {
            // 範囲ボーダ
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawRect(curRange, paint);
        }

        // サムをドローン
        thumbs[0].draw(canvas);
        // The thumbs are drawn last so that they lie on top of the shading, the line and the
        // border.
        thumbs[1].draw(canvas);
    }

    /**
     * onMeasure
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The floor is 12 pixels per side; with a 40x60 thumb and 8px padding on every side the
        // wanted size is 96x76 (2*40+16 by 60+16), which resolveSize then fits to the parent's
        // spec.
        int width = 12;         // 最低幅
        int height = 12;        // 最低高さ

        int thumbWidth = (thumbs[0] == null) ? 0 : thumbs[0].getIntrinsicWidth();
        int thumbHeight = (thumbs[0] == null) ? 0 : thumbs[0].getIntrinsicHeight();

        width = Math.max(width, 2 * thumbWidth);
        height = Math.max(height, thumbHeight);

        width += (getPaddingLeft() + getPaddingRight());
        height += (getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Thumb x positions scale with the view width, so they are recomputed whenever the size
        // changes.
        layoutThumbs(rangeValues);
    }

    /**
     * タッチ
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(!isEnabled())
        {
            return false;
        }

        boolean invalidate = false;

        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // サム、または中央の選択範囲押下判定
                Rect[] areas = new Rect[thumbs.length + 1];
                // Each thumb's hit area is widened by half its width on both sides, so a 40px
                // thumb accepts touches over 80px; its height is unchanged.
                for (int i = 0; i < thumbs.length; i++)
                {
                    Rect bounds = areas[i] = thumbs[i].copyBounds();
                    // タッチ判定幅を広げる
                    bounds.inset(-bounds.width() / 2, 0);
                }
                // Area 2 is the middle band, built from the unwidened thumb bounds, so it runs
                // from the left thumb's left edge to the right thumb's right edge.
                areas[thumbs.length] = new Rect(thumbs[0].getBounds());
                areas[thumbs.length].union(thumbs[1].getBounds());

                boolean triggerd = false;

                // Areas are tested in order 0, 1, 2, so a touch where a widened thumb area
                // overlaps the band grabs the thumb.
                for (int i = 0; i < areas.length; i++)
                {
                    if (areas[i].contains((int) event.getX(), (int) event.getY()))
                    {
                        thumbPressed[i] = true;
                        updateThumbState(i, pressedState);

                        setPressed(true);
                        previousX = lastTouchX = event.getX();

                        // A band touch keeps the band rectangle for moveSelection; a thumb touch
                        // fades the percentage label in.
                        if (i == 2)
                        {
                            // 中央の選択範囲
                            selectionRect = areas[i];
                        } else
                        {
                            // サムをドラッグ
                            updateLabel(true);
                        }

                        triggerd = true;
                        break;
                    }
                }
                // Returning false when nothing was hit means this view is not sent the rest of the
                // gesture.
                return triggerd;

            case MotionEvent.ACTION_MOVE:
                // ユーザスワイプ方向の判定
                int action = (int) (event.getX() - previousX);

                if(thumbPressed[0] || thumbPressed[1])
                {
                    // Only one thumb flag can be set, so this picks the thumb being dragged.
                    int pressedIndex = thumbPressed[0] ? 0 : 1;
                    // setRange returns false when the clamped range equals the current one, for
                    // example when the thumb is held at 0, 100 or the minimum span.
                    if(!setRange(computeRangeForX(event.getX()), true))
                    {
                        // 移動しなかった場合はサムの位置と指位置の差分を取得
                        float baseX = thumbs[pressedIndex].getBounds().centerX();
                        // Distance from the blocked thumb's centre to the finger; the glow is
                        // pulled only while the finger is moving away from the thumb, past it, in
                        // the direction of travel.
                        float subX = event.getX() - baseX;
                        // For example, a right thumb stuck at 100 with the finger moving right and
                        // 30px to its right, in a 300px-wide view, pulls effect 0 by 0.1.
                        if(((action > 0) && (subX > 0)) || ((action < 0) && (subX < 0)))
                        {
                            // 正方向に移動 もしくは 負方向に移動かつ、サムと指位置の差分がマイナス方向のとき

                            // 0..1 に正規化
                            float normX = Math.abs(subX) / getWidth();
                            edgeEffects[(action > 0) ? 0 : 1].onPull(normX);
                        }
                        else
                        {
                            // エッジエフェクトを解放
                            releaseEdgeEffects();
                        }

                        // A frame is requested either way, so that a pulled or released glow is
                        // drawn.
                        invalidate = true;
                    }
                    else
                    {
                        // サムが動いたタイミングでも記録
                        lastTouchX = event.getX();

                        // エッジエフェクトを解放
                        releaseEdgeEffects();

                        invalidate = true;
                        // Moves the label to the new thumb centres and updates its percentage text
                        // while it stays visible.
                        updateLabel(true);
                    }
                }
                else if(thumbPressed[2])
                {
                    // 中央操作の場合
                    if(!setRange(moveSelection(event.getX()), true) && !canMove(action))
                    {
                        // The pull grows with the distance from lastTouchX, which moveSelection
                        // pins to where the band stopped, so this is how far the finger has gone
                        // past the blocked band.
                        float normX = Math.abs(event.getX() - lastTouchX);
                        if(action > 0)
                        {
                            // A move with no horizontal change in whole pixels pulls neither
                            // effect.
                            edgeEffects[0].onPull(normX / getWidth());
                        }
                        else if(action < 0)
                        {
                            edgeEffects[1].onPull(normX / getWidth());
                        }
                    }
                    else
                    {
                        // エッジエフェクトを解放
                        releaseEdgeEffects();
                    }

                    invalidate = true;
                }
                // Updated for every move, so the direction in the next event compares only against
                // the previous event.
                previousX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // エッジエフェクトを解放
                invalidate = releaseEdgeEffects();
                // Called before the pressed flags are cleared; the label fades out only if it is
                // currently visible.
                updateLabel(false);

                // All three flags are cleared, and the drawable state is reset only for the entry
                // that was pressed; entry 2 resets both thumbs.
                for(int i = 0; i < thumbPressed.length; i++)
                {
                    if (thumbPressed[i])
                    {
                        updateThumbState(i, emptyState);
                    }

                    thumbPressed[i] = false;
                }

                // Resets the drag state so that the next touch-down starts from a fresh hit test.
                selectionRect = null;
                lastTouchX = previousX = 0;
                setPressed(false);

                break;
        }

        if(invalidate)
        {
            postInvalidateOnAnimation();
        }
        // Move, up, cancel and any other action are all reported as consumed once the gesture has
        // started here.
        return true;
    }

    /**
     * スケール変更イベントリスナを登録
     *
     * @param l スケール変更イベントリスナ
     */
    public void setOnZoomBarListener(OnZoomChangeListener l)
    {
        zoomListener = l;
    }

    /**
     * スケール値を指定
     *
     * @param values スケール範囲(%指定)
     * @param fromUser ユーザ操作による場合にtrueを指定、アプリからのコールではfalse
     * @return 範囲が変更された場合はtrue、別な場合はfalse
     */
    public synchronized boolean setRange(@NonNull int values[], boolean fromUser)
    {
        // Arrays with fewer than two entries are ignored, and only the first two entries of a
        // longer array are used.
        if((values == null) || (values.length < 2))
        {
            // 処理しない
            return false;
        }

        // Writes into the caller's array: start is lowered to end when it is larger, so {80, 20}
        // becomes {20, 20} before clamping.
        values[0] = Math.min(values[0], values[1]);
        // Clamping both ends into 0..100 keeps their order because start is already not above end;
        // {-10, 130} becomes {0, 100}.
        values[0] = Math.min(Math.max(values[0], 0), 100);
        values[1] = Math.min(Math.max(values[1], 0), 100);

        boolean result = false;

        // Arrays.equals also compares length, so an array longer than two is always treated as a
        // change and is then copied.
        if(!Arrays.equals(values, rangeValues))
        {
            rangeValues[0] = values[0];
            rangeValues[1] = values[1];

            // The thumbs are moved before the listener is notified, so a listener that reads the
            // thumb-based layout sees the new positions.
            layoutThumbs(rangeValues);

            if(zoomListener != null)
            {
                // The listener receives the internal array, and fromUser is true only for calls
                // made from touch handling.
                zoomListener.onRangeChanged(this, rangeValues, fromUser);
            }

            invalidate();

            result = true;
        }

        return result;
    }

    /**
     * サムの画像を指定
     *
     * @param thumbDrawable サム用の画像
     */
    public void setThumbs(Drawable thumbDrawable)
    {
        if(thumbDrawable == null)
        {
            // サムが無いと位置決めが出来ないので何もしない
            return;
        }

        // Both thumbs start at intrinsic size at the origin; layoutThumbs then moves them and
        // stretches them to the content height.
        Rect thumb = new Rect(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());

        thumbs[0] = thumbDrawable;
        // mutate() separates the first drawable's state from other users of the same resource, and
        // newDrawable from that state gives the second thumb its own instance, so each can hold
        // its own pressed state.
        thumbs[1] = thumbDrawable.mutate().getConstantState().newDrawable();

        // Drawable の範囲
        thumbs[0].setBounds(thumb);
        // The callback lets the drawables request redraws of this view; verifyDrawable accepts
        // them.
        thumbs[0].setCallback(this);

        thumbs[1].setBounds(thumb);
        thumbs[1].setCallback(this);

        // Called at construction as well, when the width is still 0; onSizeChanged repositions the
        // thumbs once the real size is known.
        layoutThumbs(rangeValues);

        invalidate();
    }

    /**
     * verifyDrawable
     */
    @Override
    protected boolean verifyDrawable(@NonNull Drawable who)
    {
        // Without this, invalidations and scheduled frames coming from the thumb drawables would
        // be ignored by the view.
        return (who == thumbs[0]) || (who == thumbs[1]) || super.verifyDrawable(who);
    }

    // --------------------------------------------------------------
    // メソッド - private
    // --------------------------------------------------------------
    /**
     * xml より設定を取得
     *
     * @param context コンテキスト
     * @param attrs 属性派装飾
     * @param defStyle スタイル
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final float density = context.getResources().getDisplayMetrics().density;
        // Attributes are read by index into ResourceIds.eqZoomBarAttrs, and each falls back to the
        // field's current default when absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.eqZoomBarAttrs, defStyle, 0);

        centerLineColor = a.getColor(1, centerLineColor);
        borderColor = a.getColor(4, borderColor);
        fillColor = a.getColor(6, fillColor);
        outsideColor = a.getColor(9, outsideColor);
        // The width and text size defaults are in dp and are multiplied by density, so a default
        // 1f becomes 3px at a density of 3.
        centerLineWidth = a.getDimension(2, centerLineWidth * density);
        borderWidth = a.getDimension(5, borderWidth * density);
        labelEnabled = a.getBoolean(13, labelEnabled);
        labelTextSize = a.getDimension(12, labelTextSize * density);
        labelTextColor = a.getColor(11, labelTextColor);
        edgeColor = a.getColor(3, edgeColor);
        // The initial range is stored directly, without the clamping and ordering of setRange, and
        // without notifying the listener.
        rangeValues[0] = a.getInteger(8, rangeValues[0]);
        rangeValues[1] = a.getInteger(7, rangeValues[1]);

        // Runs before paint and edge effects exist, which works because setThumbs uses neither of
        // them.
        if(a.hasValue(0)) { setThumbs(a.getDrawable(0)); }
        if(a.hasValue(10)) { labelBackground = a.getDrawable(10); }     // ラベルの設定

        a.recycle();

        // The paint is shared by every shape in onDraw, which sets style and color before each
        // use.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);

        edgeEffects = new EdgeEffect[]{new EdgeEffect(context), new EdgeEffect(context)};

        for(EdgeEffect eff: edgeEffects)
        {
            eff.setColor(edgeColor);
        }

        // Turns the glow drawing in draw() on by default.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    /**
     * エッジエフェクトの解放
     *
     * @return 解放をされた場合はtrue
     */
    private boolean releaseEdgeEffects()
    {
        boolean released = false;

        // onRelease lets an effect that was pulled animate back; effects already finished are
        // unaffected.
        for(EdgeEffect edge: edgeEffects)
        {
            edge.onRelease();
            released = true;
        }

        // With two effects always present, this returns true, so the end of a touch always
        // requests a frame.
        return released;
    }

    private boolean canMove(int direction)
    {
        // A direction of 0 checks the left end, but the caller pulls no glow for 0 anyway.
        return (direction > 0) ? (rangeValues[1] < 100) : (rangeValues[0] > 0);
    }

    private int[] computeRangeForX(float x)
    {
        final int paddingLeft = getPaddingLeft();

        // The usable track is the content width minus one thumb width, matching layoutThumbs, so
        // that a thumb centre lands on its value.
        int thumbWidth = thumbs[0].getBounds().width();
        int width = getWidth() - paddingLeft - getPaddingRight() - thumbWidth;

        // With no padding, a 400px view and 40px thumbs, the track is 360px and x = 200 gives
        // round(100 * 180 / 360) = 50.
        final int valueFromXPosition = Math.round(100f * (x - paddingLeft - (thumbWidth / 2)) / width);
        return new int[]{
            thumbPressed[0] ? Math.min(valueFromXPosition, rangeValues[1] - minSpan) : rangeValues[0],
            thumbPressed[1] ? Math.max(valueFromXPosition, rangeValues[0] + minSpan) : rangeValues[1]
        };
    }

    /**
     * ドラッグ中のラベル表示の有効/無効を制御
     *
     * @param visible trueでラベルを操作中に表示する
     */
    private void updateLabel(boolean visible)
    {
        // Does nothing when no label was created in onAttachedToWindow.
        if(label == null) return;

        Rect labelRect = new Rect();
        // Locale.ENGLISH keeps ASCII digits whatever the device locale; the scale is truncated, so
        // 1.5 shows "150%".
        String labelText = String.format(Locale.ENGLISH, "%d%%", (int)(getZoomScale() * 100f));

        // このコントロールの外にも出すようにするため座標はサムをもとに親ビュー上の座標に変換
        labelRect.set(getLeft() + thumbs[0].getBounds().centerX(), getTop(), getLeft() + thumbs[1].getBounds().centerX(), getBottom());

        // The label is centred between the thumb centres and on this view's vertical centre, in
        // the parent's coordinates because the label is a sibling.
        label.setText(labelText);
        label.setX(labelRect.centerX() - (label.getWidth() / 2));
        label.setY(labelRect.centerY() - (label.getHeight() / 2));

        // A fade-in already running is left alone; the listener clears labelAnimator on end or
        // cancel so that a later drag can start a new one.
        if(visible)
        {
            // 表示時
            if(labelAnimator == null)
            {
                // フェードインアニメーション
                ObjectAnimator animator = ObjectAnimator.ofFloat(label, "alpha", label.getAlpha(), 1).setDuration(100);
                // With auto-cancel, a fade-out started later on the same alpha property cancels
                // this fade-in, which in turn clears labelAnimator.
                animator.setAutoCancel(true);
                animator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        labelAnimator = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        labelAnimator = null;
                    }
                });
                animator.start();
                labelAnimator = animator;
            }
        }
        else if(label.getAlpha() > 0)
        {
            // 透明化
            ObjectAnimator animator = ObjectAnimator.ofFloat(label, "alpha", label.getAlpha(), 0).setDuration(100);
            // Fades from the current alpha, so a half-shown label fades out from where it is.
            animator.setAutoCancel(true);
            animator.start();
        }
    }

    /**
     * 指定スケールをもとにサム画像を配置
     *
     * @param zoomRange スケール範囲
     */
    private void layoutThumbs(@NonNull int[] zoomRange)
    {
        // スケールをもとに均等にサム画像を配置
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        if((thumbs != null) && (thumbs[0] != null) && (thumbs[1] != null))
        {
            Rect thumb = new Rect(thumbs[0].copyBounds());

            final int fullWidth = contentWidth - thumb.width();
            final int half = paddingLeft + thumb.width() / 2;

            for(int i = 0; i < thumbs.length; i++)
            {
                // The half-thumb terms cancel, so x = paddingLeft + track * value / 100; with a
                // 400px content, 40px thumbs and a value of 50 this is 180, giving bounds 180..220
                // centred at 200.
                int xPos = (fullWidth * zoomRange[i] / 100) + half - thumb.width() / 2;

                // Thumbs are stretched to the full content height whatever their intrinsic height.
                thumbs[i].setBounds(xPos, paddingTop, xPos + thumb.width(), paddingTop + contentHeight);
            }
        }
    }

    /**
     * サムの状態(ChecableView)の状態を変える
     *
     * @param index サムのインデックス(0, 1)、中央の場合は2
     * @param state 押下状態の定義されたint型配列
     */
    private void updateThumbState(int index, int[] state)
    {
        for (int i = 0; i < thumbs.length; i++)
        {
            // Index 2, the middle band, applies the state to both thumbs so that they look pressed
            // together.
            if ((i == index) || (index == 2))
            {
                // サムに接触したか、中央の移動範囲に接触した場合
                if (thumbs[i].isStateful())
                {
                    thumbs[i].setState(state);
                }
            }
        }
    }

    /**
     * 中央の選択範囲を移動し、移動後のスケール範囲を求める
     *
     * @param x タッチ座標(x)
     * @return 移動後のスケール範囲
     */
    private int[] moveSelection(float x)
    {
        final Rect paddedRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        // Track width in pixels, the same one layoutThumbs uses, so band pixels convert back to
        // percentages consistently.
        int width = paddedRect.width() - thumbs[0].getBounds().width();
        float scaleX = lastTouchX;
        // Remembers where the finger sat within the band, so it can be restored if the band is
        // stopped at an edge.
        float leftOffset = scaleX - selectionRect.left;
        selectionRect.offset(Math.round(x - scaleX), 0);

        // The band is snapped back inside the content area, and lastTouchX is then set to the
        // finger's old spot within the snapped band, so an overshoot is not carried into the next
        // move.
        if(!paddedRect.contains(selectionRect))
        {
            // はみ出し補正
            if(selectionRect.left < paddedRect.left)
            {
                selectionRect.offsetTo(paddedRect.left, selectionRect.top);
            }
            else if(selectionRect.right > paddedRect.right)
            {
                selectionRect.offsetTo(paddedRect.right - selectionRect.width(), selectionRect.top);
            }
            lastTouchX = selectionRect.left + leftOffset;
        }
        else
        {
            lastTouchX = x;
        }

        // The band is one thumb wider than the range, so its left edge goes from 0 to track minus
        // range pixels; with 360px of track and a span of 50, a left edge at 90px gives 25, and
        // the range becomes {25, 75}.
        int vstart = Math.round((selectionRect.left - paddedRect.left) * 100f / width);
        // The span is kept as it is, so a drag of the middle band only shifts the range.
        int dist = rangeValues[1] - rangeValues[0];
        int[] result = new int[]{vstart, vstart + dist};
        return result;
    }
}
