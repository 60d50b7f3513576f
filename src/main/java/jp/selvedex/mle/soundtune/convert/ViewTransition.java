/*
 * Drives one view from a single offset on each update. It applies the alpha curve, then the bounds
 * movement, then the listener, each only if it was set through the chainable with-methods. The
 * bounds transition measures both rectangles when it is built, so it must be built after layout,
 * and a later layout change needs a new one. The view's layout place never moves. Only alpha,
 * pivot, scale and translation change, and update overwrites them each time.
 */
package jp.selvedex.mle.soundtune.convert;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/**
 * Moves one view between two states as a panel slides. An offset of 0 is the collapsed state and
 * 1 the expanded one. A curve turns the offset into the view's alpha, a bounds transition moves
 * and scales the view from a start rectangle (offset 0) to its own laid-out bounds (offset 1), and
 * a listener receives the raw offset for anything else.
 */
public class ViewTransition {

    /**
     * Receives the view and the raw offset on every update.
     */
    public interface TransitionListener {
        void onTransition(View view, float value);
    }

    /**
     * Maps an offset in 0..1 to a value in 0..1. Normal stays 0 until the last range of the
     * offset and then rises to 1 at offset 1; Reverse starts at 1 and falls to 0 over the first
     * range. A range of 1 gives a straight line over the whole slide.
     */
    public static class TransitionCurve {

        public enum CurveType {
            Normal,
            Reverse
        }

        private final CurveType type;
        private final float range;

        public TransitionCurve(CurveType type) {
            this(type, 1.0f);
        }

        public TransitionCurve(CurveType type, float range) {
            this.type = type;
            this.range = range;
        }

        public float evaluate(float offset) {
            float value;
            if (type == CurveType.Reverse) {
                // With range 0.5, offset 0.25 gives 1 - 0.5 = 0.5, and every offset from 0.5
                // upward clamps to 0.
                value = 1.0f - offset / range;
            } else {
                // With range 0.5, offset 0.75 gives (0.75 - 0.5) / 0.5 = 0.5, and every offset up
                // to 0.5 clamps to 0.
                value = (offset - (1.0f - range)) / range;
            }
            // The clamp keeps the result, and so the alpha, inside 0..1 even for offsets outside
            // that range.
            return Math.max(0.0f, Math.min(1.0f, value));
        }
    }

    /**
     * Places the view over the start rectangle at offset 0 and at its own bounds at offset 1,
     * through translation and scale, so the layout itself never changes. Both rectangles are in the
     * coordinates of the root view given.
     */
    public static class ViewBoundsTransition {
        private final RectF from;
        private final RectF to;

        public ViewBoundsTransition(View from, View to, View root) {
            this(boundsOf(from, root), to, root);
        }

        public ViewBoundsTransition(RectF from, View to, View root) {
            // Copied, so a caller that later changes its own RectF does not move this transition's
            // start.
            this.from = new RectF(from);
            this.to = boundsOf(to, root);
        }

        /**
         * The laid-out bounds of the view in the coordinates of root; translations are left out,
         * so a view already moved by a transition is measured at its layout place.
         */
        public static RectF boundsOf(View view, View root) {
            float x = 0.0f;
            float y = 0.0f;
            View current = view;
            // Adds each view's left and top, minus its scroll, while walking up the parents. The
            // walk stops at root. If root is not an ancestor, it goes on until a parent that is
            // not a View, so the result is relative to the hierarchy's top.
            while (current != null && current != root) {
                x += current.getLeft() - current.getScrollX();
                y += current.getTop() - current.getScrollY();
                ViewParent parent = current.getParent();
                current = (parent instanceof View) ? (View) parent : null;
            }
            // Uses the unscaled layout width and height, so a scale already applied by a
            // transition does not change the measured size.
            return new RectF(x, y, x + view.getWidth(), y + view.getHeight());
        }

        /**
         * Interpolates each edge in a straight line. For example, from (0,0,100,100) to
         * (50,50,250,250) at offset 0.5, left is 25 and width is 150. That gives scale 150/200 =
         * 0.75 and translation 25 - 50 = -25.
         */
        void apply(View view, float offset) {
            float left = from.left + (to.left - from.left) * offset;
            float top = from.top + (to.top - from.top) * offset;
            float width = from.width() + (to.width() - from.width()) * offset;
            float height = from.height() + (to.height() - from.height()) * offset;
            // A top-left pivot makes scaling keep the left and top edges in place, so the
            // translation alone decides where that corner lands.
            view.setPivotX(0.0f);
            view.setPivotY(0.0f);
            // A target of zero width or height would divide by zero, so that axis keeps whatever
            // scale it already had.
            if (to.width() > 0.0f) {
                view.setScaleX(width / to.width());
            }
            if (to.height() > 0.0f) {
                view.setScaleY(height / to.height());
            }
            view.setTranslationX(left - to.left);
            view.setTranslationY(top - to.top);
        }
    }

    private final View view;
    private TransitionCurve curve;
    private ViewBoundsTransition bounds;
    private TransitionListener listener;

    public ViewTransition(View view) {
        this.view = view;
    }

    public ViewTransition withCurve(TransitionCurve curve) {
        this.curve = curve;
        return this;
    }

    public ViewTransition withBounds(ViewBoundsTransition bounds) {
        this.bounds = bounds;
        return this;
    }

    public ViewTransition withListener(TransitionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applies the offset, 0 (collapsed) to 1 (expanded), to the view.
     */
    public void update(float offset) {
        // A null view makes every update do nothing.
        if (view == null) {
            return;
        }
        if (curve != null) {
            view.setAlpha(curve.evaluate(offset));
        }
        if (bounds != null) {
            bounds.apply(view, offset);
        }
        if (listener != null) {
            listener.onTransition(view, offset);
        }
    }
}
