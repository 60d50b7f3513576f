/*
 * Adds a fast-scroll column beside a RecyclerView: a handle that follows the list's scroll
 * position and a bubble that shows a label for the item the handle points at. inflateViews must
 * supply the handle and bubble views and setRecyclerView must supply the list; the touch handling
 * below uses the handle without checking it for null. List scrolls move the handle through
 * syncWithRecycler, and a drag on the column moves the handle, then scrolls the list to the
 * matching item and sets the bubble text from the adapter. The handle fades in while the list or
 * handle is dragged and fades out 1.5 seconds after it stops. The handle's selected state marks a
 * drag in progress, so scroll callbacks do not move the handle away from the finger.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 高速スクロール用のビュー
 */
public class FastScroller extends LinearLayout
{
    // -----------------------------------------------------------------------------------------
    // フィールド
    // -----------------------------------------------------------------------------------------
    private int trackHeight;            // 描画エリアの高さ
    /**
     * Optional: every use is guarded, so the scroller works without a bubble.
     */
    private TextView bubbleView;        // バブル表示用のビュー
    private View handle;                // スクロールのためのハンドルとなるビュー
    private ScrubListener scrubListener;    // スクラブ状態リスナ
    /**
     * Stops init from running its setup twice on the same instance.
     */
    private boolean initialized = false;

    private RecyclerView recyclerView;       // スクロール対象となるリスト
    /**
     * Used as the scroll offset for items the adapter reports as not enabled; items it reports as
     * enabled, and every item when this is 0, get an offset of 0.
     */
    private int offset;                 // リスト内のデフォルトスクロールオフセット

    /**
     * スクロールリスナ
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // Fires for list scrolls, including those that scrollToY causes; syncWithRecycler
            // ignores them while the handle is being dragged.
            syncWithRecycler();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            switch(newState)
            {
                // The handle appears as soon as the user starts dragging the list itself.
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // スクロール中
                    showHandle();
                    break;
                // Fling or settle states neither show nor hide the handle; only reaching idle
                // schedules the fade-out.
                case RecyclerView.SCROLL_STATE_IDLE:
                    // 固定（タッチ終了後）
                    hideHandle(1500);
                    break;
            }
        }
    };

    // -----------------------------------------------------------------------------------------
    // コンストラクタ
    // -----------------------------------------------------------------------------------------
    public FastScroller(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    // -----------------------------------------------------------------------------------------
    // メソッド
    // -----------------------------------------------------------------------------------------
    // --------------------------------------------------------------
    // メソッド - public - 公開
    // --------------------------------------------------------------
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if(recyclerView != null)
        {
            // The reference is dropped on detach, so setRecyclerView must be called again after
            // the view is reattached.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
    }

    /**
     * onSizeChanged
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The whole height of this view is the track that the handle moves along and that touch
        // positions are scaled against.
        trackHeight = h;
        syncWithRecycler();
    }

    /**
     * onTouchEvent
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        int action = event.getAction();
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Touches to the left of the handle's column are refused, so they reach the views
                // underneath; returning false also drops the rest of that gesture.
                if(event.getX() < handle.getX() - ViewCompat.getPaddingStart(handle))
                {
                    return false;
                }

                // The listener hears only the start of a scrub, not its end.
                if(scrubListener != null)
                {
                    scrubListener.onScrubStart();
                }

                // Marking the handle selected keeps syncWithRecycler from moving it while the
                // finger drives it.
                showBubble();
                showHandle();
                handle.setSelected(true);

                // ACTION_MOVE と同じくハンドル移動とスクロールを行う
            }

            // Reached by falling through from a down event as well, so a tap immediately jumps the
            // list to the touched position.
            case MotionEvent.ACTION_MOVE:
            {
                final float y = event.getY();
                moveHandle(y);
                scrollToY(y);

                return true;    // 再イベント処理なし
            }

            // The bubble fades out at once, while the handle stays visible for 1.5 seconds before
            // fading.
            case MotionEvent.ACTION_UP:
            {
                handle.setSelected(false);
                hideHandle(1500);
                hideBubble();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                handle.setSelected(false);
                hideHandle(1500);
                hideBubble();
                return true;
            }

            default:
            {
                return super.onTouchEvent(event);
            }

        }
    }

    /**
     * スクラブ状態リスナの設定
     */
    public void setOnTouchListener(ScrubListener listener)
    {
        // An overload taking a ScrubListener, not View's OnTouchListener, so it leaves View's own
        // touch listener untouched.
        scrubListener = listener;
    }

    // --------------------------------------------------------------
    // メソッド - private
    // --------------------------------------------------------------
    /**
     * ハンドル移動（位置調整）
     *
     * @param y 描画エリア内の Y 座標
     */
    private void moveHandle(float y)
    {
        final int handleHeight = handle.getHeight();

        // Centres the handle on y, kept fully inside the track: with a 1000px track and a 100px
        // handle, y = 980 gives 930, clamped to 900.
        handle.setY(clamp(0, trackHeight - handleHeight, (int)(y - (handleHeight / 2))));

        if(bubbleView != null)
        {
            final int bubHeight = bubbleView.getHeight();
            // The bubble's bottom sits at the finger, and its lowest position stops half a handle
            // above the track end.
            bubbleView.setY(clamp(0, trackHeight - bubHeight - (handleHeight / 2), (int)(y - bubHeight)));
        }
    }

    /**
     * バブルを隠す（アニメーションを使用）
     */
    private void hideBubble()
    {
        if(bubbleView == null) return;

        // When this fade ends uncancelled, the bubble is also made invisible, so it takes no
        // touches and does not draw.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bubbleView, "alpha", bubbleView.getAlpha(), 0).setDuration(200);

        anim.addListener(new AnimatorListenerAdapter()
        {
            private boolean cancel = false;
            @Override
            public void onAnimationCancel(Animator animation)
            {
                cancel = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(!cancel
                        && (bubbleView != null))
                {
                    bubbleView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Auto-cancel lets a later showBubble fade on the same alpha property cancel this one, and
        // the cancel flag then keeps the bubble visible.
        anim.setAutoCancel(true);
        anim.start();
    }

    /**
     * バブルを表示（アニメーションを使用）
     */
    private void showBubble()
    {
        if(bubbleView == null)return;

        bubbleView.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(bubbleView, "alpha", bubbleView.getAlpha(), 1).setDuration(200);
        anim.setAutoCancel(true);
        anim.start();
    }

    /**
     * 指定時間に応じてハンドルを隠す
     *
     * @param delay 隠すときの遅延時間
     */
    private void hideHandle(long delay)
    {
        if(handle == null) return;

        // The fade begins only after the start delay; a showHandle started during that delay
        // cancels it through auto-cancel, and the handle stays visible.
        ObjectAnimator anim = ObjectAnimator.ofFloat(handle, "alpha", handle.getAlpha(), 0).setDuration(200);

        anim.addListener(new AnimatorListenerAdapter()
         {
            private boolean cancel = false;

            @Override
            public void onAnimationCancel(Animator animation)
            {
                cancel = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(!cancel)
                {
                    handle.setVisibility(View.INVISIBLE);
                }
                cancel = false;
            }
        });
        anim.setAutoCancel(true);
        anim.setStartDelay(delay);
        anim.start();
    }

    /**
     * 初期化処理
     *
     * @param context コンテキスト
     */
    protected void init(Context context)
    {
        if(initialized)return;
        initialized = true;

        // Children are laid out side by side, and clipping is turned off so that the bubble can be
        // drawn outside this view's bounds.
        setOrientation(HORIZONTAL);

        // 幅をオーバーしても表示する場合
        setClipChildren(false);
    }

    /**
     * 指定の値をリミットの範囲内に収める
     *
     * @param min   最小値
     * @param max   最大値
     * @param value 値
     */
    private int clamp(int min, int max, int value)
    {
        // When max is below min, max wins; for example, a track shorter than the handle pins the
        // handle at that negative max.
        return Math.min(Math.max(min, value), max);
    }

    /**
     * ハンドルを表示（アニメーションを使用）
     */
    private void showHandle()
    {
        if(handle == null) return;

        // Visibility is restored before the fade-in, because hideHandle may have left the handle
        // invisible.
        handle.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(handle, "alpha", handle.getAlpha(), 1).setDuration(200);
        anim.setAutoCancel(true);
        anim.start();
    }

    /**
     * レイアウトのインフレートと初期化
     *
     * @param layout レイアウトID
     * @param bubble バブル用ビューID
     * @param handleId ハンドルとなるビューID
     */
    public void inflateViews(@LayoutRes int layout, @IdRes int bubble, @IdRes int handleId)
    {
        // The layout is inflated into this view, so both ids are looked up among its new children.
        LayoutInflater.from(getContext()).inflate(layout, this, true);

        bubbleView = findViewById(bubble);
        if(bubbleView != null)
        {
            bubbleView.setVisibility(View.INVISIBLE);
        }

        handle = findViewById(handleId);
        if(handle != null)
        {
            handle.setVisibility(View.INVISIBLE);
        }

        // Both the bubble and the handle start hidden and appear only on scroll or touch, while
        // the scroller itself is made visible.
        setVisibility(VISIBLE);
    }

    /**
     * 指定のrecyclerViewのスクロールリスナをセットする
     *
     * @param recyclerView スクロール対象リスト
     * @param offset リスト内のデフォルトスクロールオフセット
     */
    public void setRecyclerView(RecyclerView recyclerView, int offset)
    {
        // Passing the same list again changes nothing, including the stored offset; passing null
        // only detaches the current list.
        if(this.recyclerView != recyclerView)
        {
            if(this.recyclerView != null)
            {
                this.recyclerView.removeOnScrollListener(scrollListener);
            }

            this.recyclerView = recyclerView;
            if(recyclerView == null)
            {
                return;
            }

            recyclerView.addOnScrollListener(scrollListener);

            this.offset = offset;
        }
    }

    /**
     * 指定位置に対応する項目へスクロール
     *
     * @param y タッチ位置（Y座標を0..trackHeight範囲で指定）
     */
    private void scrollToY(float y)
    {
        if(recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) return;

        // The adapter must implement CurveLabelProvider, which supplies both the bubble label and
        // the per-item enabled flag used for the offset.
        CurveLabelProvider provider = (CurveLabelProvider)adapter;
        int itemCount = adapter.getItemCount();
        if(itemCount == 0) return;

        float touch;

        // The fraction is forced to 0 when the handle sits at the top and to 1 when its bottom is
        // within 5px of the track end, so both list ends can be reached even though moveHandle
        // keeps the handle short of the finger there.
        if(handle.getY() == 0)
        {
            touch = 0f;
        }
        else
        {
            touch = (handle.getY() + handle.getHeight() >= trackHeight - 5) ? 1f : y / trackHeight;
        }

        // With 200 items and a fraction of 0.25 the position is 50; a fraction of 1 gives 200,
        // which is clamped to the last item, 199.
        int newPos = clamp(0, itemCount - 1, (int)(touch * itemCount));
        // The scroll offset is 0 when no offset was set or when the provider reports the item as
        // enabled, and the stored offset otherwise.
        int scrollPos = (offset == 0) || provider.isEnabled(newPos) ? 0 : offset;
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(newPos, scrollPos);
        // The label is looked up for the same position the list was scrolled to.
        String label = provider.getLabel(newPos);

        if(bubbleView != null)
        {
            bubbleView.setText(label);
        }
    }

    /**
     * RecyclerViewのスクロールとハンドルの、見た目上の位置を同期
     */
    private void syncWithRecycler()
    {
        // Sync is skipped while the user holds the handle, since touch handling positions it then.
        if(handle == null || recyclerView == null || handle.isSelected())
        {
            return;
        }

        // recyclerView is null before setRecyclerView and after detach, so sync is skipped then.
        int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
        int verticalScrollRange = recyclerView.computeVerticalScrollRange();
        // The scroll offset as a share of the scrollable distance, taken as the total range minus
        // the track height: a range of 5000, a track of 1000 and an offset of 2000 give 0.5.
        float proportion = (float)verticalScrollOffset / ((float)verticalScrollRange - trackHeight);

        // moveHandle centres the handle on this y and clamps it, so 0.5 of a 1000px track centres
        // the handle at 500.
        moveHandle(trackHeight * proportion);
    }

    // -----------------------------------------------------------------------------------------
    // 内部クラス
    // -----------------------------------------------------------------------------------------
    /**
     * スクラブ状態リスナ
     */
    public interface ScrubListener
    {
        /**
         * スクラブ開始
         */
        void onScrubStart();
    }

}
