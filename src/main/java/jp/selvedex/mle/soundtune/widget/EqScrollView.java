/*
 * Scrolls a row of EqPreview_ items inside a LinearLayout child horizontally and maps the scroll
 * offset to an item index and, through the BandSettings.BandCount layout, to a data index. The
 * first layout supplies the view width, which sets the item widths and half-width side padding.
 * After the next layout pass, itemScale (scroll pixels per item) is derived from the scroll range.
 * Releasing a touch snaps to the nearest allowed index, and an index requested before the width is
 * known waits in pendingIndex. Drawing overlays a shade that is darkest at the edges.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.selvedex.mle.soundtune.model.BandSettings;

public class EqScrollView extends HorizontalScrollView {
    private OnScrollViewListener listener = null;

    /**
     * Stays 0 until the first global layout, and while it is 0 no child sizing or scrolling
     * happens.
     */
    private int viewWidth = 0;
    private int itemCount = BandSettings.BandCount.SMALL;
    private int pendingIndex = 0;
    /**
     * Set only after the children are laid out; e.g. a range of 2100, a width of 900 and 7 items
     * give (2100-900)/6 = 200.
     */
    private float itemScale;
    private BandSettings.BandCount layout = BandSettings.BandCount.B13;

    public EqScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayoutListener(attrs, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        canvas.save();

        // Scroll中のclipRect取得
        Rect rect = new Rect();
        getDrawingRect(rect);
        int location[] = new int[2];

        // ViewのClientAreaの起点を取得(≒viewのX座標)
        getLocationInWindow(location);
        location[0] += 2; // 余白として2px加算

        // Moving the top up by the view's window y and using the root view's height lets children
        // draw above and below the scroll view's own bounds.
        rect.top -= location[1];
        rect.bottom = rect.top + getRootView().getHeight();

        // Scrollバー領域でclipRect設定
        canvas.clipRect(rect);

        // 本体処理
        super.dispatchDraw(canvas);

        canvas.restore();
        canvas.save();

        // Scrollバー領域 + viewの左端からdraw rect左端の距離
        rect.left  -= location[0];
        // Widening by the left margin on both sides lets the shade also cover the margins beside
        // the view.
        rect.right += location[0];

        // エフェクト領域でclipRect設定
        canvas.clipRect(rect);

        Paint paint = new Paint();
        int maxAlpha = 255;
        int minAlpha = 48;
        int solid = Color.argb(maxAlpha, 0x11, 0x11, 0x11);
        int faded = Color.argb(minAlpha, 0x11, 0x11, 0x11);
        int colors[] = {solid, solid, faded, faded, solid, solid};
        // This is the share of the widened rect taken by each margin, so the margins stay solid.
        // E.g. a 50 px margin on a 1000 px rect gives 0.05: alpha falls from 255 to 48 between
        // 0.05 and 0.4, holds at 48 until 0.6, then rises again.
        float addAlpha = (float)location[0] / rect.width();
        float positions[] = {0.0f, addAlpha, 0.4f, 0.6f, 1.0f - addAlpha, 1.0f};
        LinearGradient shader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, colors, positions, Shader.TileMode.CLAMP);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);
        canvas.drawRect(rect, paint);

        canvas.restore();
    }

    public interface OnScrollViewListener {
        void onScrolled(int index, float rt, boolean isSnapPosition);
    }

    public int getItemDataIndex() {
        return layout.toDataIndex(computeClampedIndex());
    }

    public int getItemIndex() {

        return Math.round(currentScrollItem());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            // Unlike getItemDataIndex, this index is not clamped. isAdjust is true only when the
            // offset equals that index's snap pixel exactly.
            int i = Math.round(currentScrollItem());
            int dataIndex = layout.toDataIndex(i);

            // スナップ位置にあるか判定
            boolean isAdjust = (l == Math.round(i * itemScale));
            listener.onScrolled(dataIndex, l, isAdjust);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when disabled drops the event, so the view neither scrolls nor snaps.
        if (!isEnabled()) { return false; }

        // タッチが離されたときにスナップ処理
        int action = ev.getAction();

        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            // The snap reads the scroll position 100 ms after release and clamps it to the
            // layout's minimum and maximum index.
            postDelayed(new Runnable() { @Override public void run() {
                setItemIndex(computeClampedIndex());
            }}, 100);
        }

        return super.onTouchEvent(ev);
    }
    // 項目数設定
    public void setItemCount(int itemCount) {
        // The stored count comes from the layout, not from the argument, and children are resized
        // only when it changes.
        layout = BandSettings.BandCount.fromBandCount(itemCount);
        int c = layout.getItemCount();
        if (this.itemCount != c) {
            this.itemCount = c;
            updateChildWidths();
        }
    }

    // インデックス設定
    public void setItemIndex(int index) {
        scrollToIndex(index, true);
    }

    public void setOnScrollViewListener(OnScrollViewListener l) {
        listener = l;
    }

    // ビュー幅算出
    private void updateChildWidths() {
        LinearLayout layout = (LinearLayout)getChildAt(0);
        if (layout != null && viewWidth > 0) {
            int padding = viewWidth / 2;
            // Each item is viewWidth*(itemCount-1)/9 wide, e.g. 900 px with 4 items gives 300 px.
            // The drawing rect handed to each preview leaves out its vertical padding.
            int itemWidth = Math.round(((float)viewWidth) * (itemCount - 1) / 9);
            // アイテムのViewのサイズを設定する
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof EqPreview_) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
                    lp.width = itemWidth;
                    child.setLayoutParams(lp);

                    Rect rect = new Rect();
                    child.getDrawingRect(rect);
                    rect.right = rect.left + itemWidth;
                    rect.top    += child.getPaddingTop();
                    rect.bottom -= child.getPaddingBottom();

                    ((EqPreview_)child).setDrawRect(rect);
                }
            }

            // 左右にビュー幅の半分の余白を設定
            layout.setPadding(padding, layout.getPaddingTop(), padding, layout.getPaddingBottom());
            layout.requestLayout();

            final EqScrollView self = this;
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout() {
                    // Removing itself makes this run once per resize. itemScale is computed here
                    // because the scroll range reflects the new widths and padding only after
                    // layout.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = viewWidth;
                    int range = self.computeHorizontalScrollRange();
                    self.itemScale = (float)(range - width) / (self.itemCount - 1);

                    // Jumps without animation to the index saved while the width was unknown, or
                    // to 0 if none was saved.
                    self.scrollToIndex(pendingIndex, false);
                }
            });
        }
    }

    private int computeClampedIndex() {
        int im = Math.round(currentScrollItem());
        im = Math.max(im, layout.getMinIndex());
        im = Math.min(im, layout.getMaxIndex());
        return im;
    }

    private float currentScrollItem() {
        // Gives a fractional index, e.g. scrollX 300 with itemScale 200 gives 1.5, which
        // Math.round turns into 2.
        return getScrollX() / itemScale;
    }

    // スクロール
    public void scrollToIndex(int index, boolean isSmooth) {
        if (index >= 0 && index < itemCount) {
            if (viewWidth > 0) {
                int i = Math.round(index * itemScale);
                if (isSmooth) {
                    smoothScrollTo(i, 0);
                } else {
                    scrollTo(i, 0);
                }
            } else {
                pendingIndex = index;
            }
        }
    }

    // オブジェクトのレイアウト設定完了を待つイベントリスナを設定
    private void setupLayoutListener(AttributeSet attrs, int defStyleAttr) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 幅の更新
                viewWidth = getWidth();
                updateChildWidths();
            }
        });
    }

    public void setItemDataIndex(int index, boolean smooth) {
        scrollToIndex(layout.toItemIndex(index), smooth);
    }

    public void selectPrevious() {
        int index = getItemIndex();
        // Bounded by the layout's minimum and maximum index rather than by 0 and itemCount-1.
        if (index > layout.getMinIndex()) {
            index--;
            setItemIndex(index);
        }
    }

    public void selectNext() {
        int index = getItemIndex();
        if (index < layout.getMaxIndex()) {
            index++;
            setItemIndex(index);
        }
    }
}
