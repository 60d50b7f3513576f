/*
 * Draws section headers for a RecyclerView whose adapter implements CurveLabelProvider. It
 * reserves space above the items the adapter marks enabled and paints one reusable header view
 * over the list. Register it with attachTo: the layout-change listener that method adds clears the
 * cached header, so onDrawOver inflates and measures it again at the new size. In sticky mode the
 * header of the topmost section stays pinned at the top until the next enabled item pushes it up.
 */
package jp.selvedex.mle.soundtune.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SectionDecoration extends RecyclerView.ItemDecoration {
    /**
     * Inflated lazily in onDrawOver and reset to null on every layout change of the list;
     * headerText is its first child.
     */
    private View headerView;
    private TextView headerText;

    private final boolean sticky;
    private final int layoutId;
    private final int headerHeight;

    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
            headerView = null;
        }
    };

    public SectionDecoration(int headerLayoutId, int headerHeight, boolean sticky) {
        layoutId = headerLayoutId;
        this.headerHeight = headerHeight;
        this.sticky = sticky;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // -1 is RecyclerView.NO_POSITION; such views get no offset.
        int pos = parent.getChildAdapterPosition(view);
        CurveLabelProvider adapter = (CurveLabelProvider)parent.getAdapter();
        if (pos != -1 && adapter.isEnabled(pos)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (headerView == null) {
            // inflate and lay out the header again after each layout change of the list
            headerView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Expects the root of the header layout to be a ViewGroup whose first child is a
            // TextView.
            headerText = (TextView)((ViewGroup)headerView).getChildAt(0);
            layoutHeader(headerView, parent);
        }

        String previousHeader = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos == -1) {
                continue;
            }

            CurveLabelProvider adapter = (CurveLabelProvider)parent.getAdapter();
            String title = adapter.getLabel(pos);
            // The single header view gets each child's label before it may be drawn, so drawing
            // has to happen inside this loop.
            headerText.setText(title);
            // A header is drawn when the label differs from the last one drawn or the adapter
            // marks the item enabled; because previousHeader starts empty, the topmost visible
            // child normally gets a header, which sticky mode pins.
            if (!previousHeader.equals(title) || adapter.isEnabled(pos)) {
                View nextHeader = sticky ? findNextHeader(parent, i) : null;
                drawHeader(c, child, nextHeader, headerView);
                previousHeader = title;
            }
        }
    }

    @Nullable
    private View findNextHeader(RecyclerView parent, int index) {
        // Returns the first later visible child that the adapter marks enabled, or null when none
        // is on screen.
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View next = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(next);
            CurveLabelProvider adapter = (CurveLabelProvider)parent.getAdapter();
            if (pos != -1 && adapter.isEnabled(pos)) {
                return next;
            }
        }
        // not found
        return null;
    }

    private void drawHeader(Canvas c, View child, View next, View header) {
        c.save();
        if (sticky) {
            int translateY = 0;
            if (next != null) {
                // Example with a 50px header: a next section at top 80 gives 80 - 100 = -20,
                // clamped to at most 0 and at least child top - 50, so the current header slides
                // up 20px as the next one approaches; with no next header it stays at 0 unless its
                // child's top is below 50, in which case it sits right above that child.
                translateY = next.getTop() - header.getHeight() * 2;
            }
            translateY = Math.min(0, translateY);
            translateY = Math.max(translateY, child.getTop() - header.getHeight());
            c.translate(0, translateY);
        }
        else {
            // Non-sticky headers sit directly above their item, in the space that getItemOffsets
            // reserves.
            c.translate(0, child.getTop() - header.getHeight());
        }

        header.draw(c);
        c.restore();
    }

    private void layoutHeader(View header, ViewGroup parent) {
        // The width is fixed to the list width less its horizontal padding, as the header's layout
        // params allow, and the height is unconstrained; laying out at the origin means drawHeader
        // only has to translate vertically.
        int wSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(wSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(hSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);
        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    public void attachTo(RecyclerView parent) {
        parent.addItemDecoration(this);
        // Without this listener the cached header would keep its first measured size after the
        // list is resized.
        parent.addOnLayoutChangeListener(layoutListener);
    }
}
