/*
 * Draws one icon per speaker position around the padded edges of the view and lets the user pick a
 * position by tapping. The icons are mutated copies of a single drawable, stored by
 * SpeakerPosition ordinal. layoutDrawables places them whenever the size or the vertical offsets
 * change, and the selected icon carries the checked state and larger, centered bounds. Touch
 * handling tracks the pressed icon from down to up, then calls selectPosition, which swaps checked
 * states, resizes the two icons and notifies the listener. validPositions filters both drawing and
 * hit testing.
 */
package jp.selvedex.mle.soundtune.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.convert.DrawableUtils;
import jp.selvedex.mle.soundtune.model.BandSettings.SpeakerPosition;

public class SpSwitcherView extends View {
    /**
     * Indexed by SpeakerPosition ordinal; it stays null when the drawable attribute is absent, and
     * then drawing, layout and hit testing do nothing.
     */
    private Drawable[] drawables;
    /**
     * Null means every position is shown and tappable; otherwise only the listed positions are.
     */
    private List<SpeakerPosition> validPositions;
    private SwitchListener switchListener;

    private int iconSize;
    /**
     * Edge length of the selected icon, 1.2 times iconSize.
     */
    private int highlightSize;

    /**
     * Fractions of the free vertical travel for the front (index 0) and rear (index 1) icons; 0
     * puts an icon at the top padding edge and 1 at the bottom.
     */
    private float[] verticalOffsets = {0.0f, 0.5f};

    private SpeakerPosition position = SpeakerPosition.FrontLeft;
    /**
     * Ordinal of the icon the current gesture is tracking, or -1 when the gesture tracks no icon.
     */
    private int pressedIndex = -1;

    public SpSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        float density = getContext().getResources().getDisplayMetrics().density;

        int[] props = ResourceIds.spSwitcherViewAttrs;
        TypedArray a = getContext().obtainStyledAttributes(attrs, props, defStyle, 0);
        // iconSize is still 0 here, so without the attribute the fallback is 0 px.
        iconSize = (int) a.getDimension(2, (iconSize * density));
        // For example, a 40 px icon gives a 48 px highlight.
        highlightSize = (int) (iconSize * 1.2f);
        verticalOffsets[0] = a.getFloat(3, verticalOffsets[0]);
        verticalOffsets[1] = a.getFloat(4, verticalOffsets[1]);
        if (a.hasValue(1)) {
            // Each position gets its own mutated copy, so pressed and checked states set on one
            // icon do not show on the others.
            drawables = new Drawable[SpeakerPosition.values().length];
            Drawable d = a.getDrawable(1);
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = d.getConstantState().newDrawable().mutate();
                // Every copy starts at the unselected size at the origin; layoutDrawables moves it
                // later.
                drawables[i].setBounds(0, 0, iconSize, iconSize);
                drawables[i].setCallback(this);
            }
        }
        a.recycle();
    }

    private void addPressedState(Drawable drawable, int specialState) {
        // Redraws only when the drawable's state set actually changed.
        if (DrawableUtils.addState(drawable, specialState)) {
            invalidate();
        }
    }

    private void removePressedState(Drawable drawable, int specialState) {
        if (DrawableUtils.removeState(drawable, specialState)) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawables != null) {
            for (int i = 0; i < drawables.length; i++) {
                // Hidden positions are skipped but keep their bounds and state.
                if (validPositions == null || validPositions.contains(SpeakerPosition.values()[i])) {
                    drawables[i].draw(canvas);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width means no layout yet, so positioning waits for a real size.
        if (w > 0) {
            Rect bounds = computeBounds(w, h);
            layoutDrawables(bounds);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                int index = findPositionAt(event.getX(), event.getY());
                if (index != -1) {
                    // Gives the hit icon the pressed look and claims the gesture, so a scrolling
                    // parent does not intercept it.
                    addPressedState(drawables[index], android.R.attr.state_pressed);
                    pressedIndex = index;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pressedIndex != -1) {
                    int index = findPositionAt(event.getX(), event.getY());
                    // Staying on the same icon keeps the gesture.
                    if (index == pressedIndex) {
                        return true;
                    } else {
                        // Leaving the icon drops its pressed look. pressedIndex then holds
                        // whatever is under the finger: -1 for empty space, or another icon's
                        // ordinal, and that icon is selected on release without having shown the
                        // pressed state.
                        removePressedState(drawables[pressedIndex], android.R.attr.state_pressed);
                        pressedIndex = index;
                        return false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A release or cancel over a tracked icon selects it if it differs from the
                // current position, with animation and a listener call.
                if (pressedIndex != -1) {
                    removePressedState(drawables[pressedIndex], android.R.attr.state_pressed);
                    if (pressedIndex != position.ordinal()) {
                        SpeakerPosition pos = SpeakerPosition.values()[pressedIndex];
                        selectPosition(pos, true);
                    }
                    pressedIndex = -1;
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnSwitchListener(SwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    /**
     * Programmatic selection runs with no animation and no listener call. It indexes drawables
     * directly, so it relies on the drawable attribute having been set.
     */
    public void setPosition(SpeakerPosition pos) {
        selectPosition(pos, false);
    }

    public void setValidPositions(SpeakerPosition[] positions) {
        // Null is ignored and the previous filter stays. The list wraps the given array, so later
        // writes to that array change the filter.
        if (positions == null) return;
        validPositions = Arrays.asList(positions);
        invalidate();
    }

    /**
     * Set the vertical offset of the drawables for each side speaker
     * (Front, Rear).
     *
     * @param offsets the array of offset fraction for each side speaker
     *                (fraction of vertical travel)
     */
    public void setVerticalOffsets(float[] offsets) {
        //noinspection ConstantConditions
        if (offsets.length != 2) {
            // Offsets of any other length are dropped, and the current ones are kept.
            return;
        }

        // The array is kept by reference, not copied.
        verticalOffsets = offsets;

        // Before the first layout there is nothing to move; onSizeChanged applies the new offsets
        // later.
        if (getWidth() > 0) {
            Rect bounds = computeBounds(getWidth(), getHeight());
            layoutDrawables(bounds);
            invalidate();
        }
    }

    private void animateBounds(final Drawable d, int targetSize, boolean animate) {
        final Rect bounds = d.copyBounds();

        if (!animate) {
            // Insets symmetrically around the center: growing a 40 px icon to 48 gives a margin of
            // -4, which pushes each edge out by 4.
            int margin = (bounds.width() - targetSize) / 2;
            bounds.inset(margin, margin);
            d.setBounds(bounds);
            invalidate();

        } else {
            // Animates the edge length from the current width to the target over 200 ms; the
            // overshoot briefly goes past the target before it settles.
            ValueAnimator vi = ValueAnimator.ofInt(bounds.width(), targetSize);
            vi.setDuration(200);
            vi.setInterpolator(new OvershootInterpolator());
            vi.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int size = (Integer) animation.getAnimatedValue();
                    Rect bounds = d.copyBounds();
                    // Each frame recomputes the margin from the drawable's live bounds, so the
                    // icon stays centered while it grows or shrinks.
                    int margin = (bounds.width() - size) / 2;
                    if (margin != 0) {
                        bounds.inset(margin, margin);
                        d.setBounds(bounds);
                        invalidate();
                    }
                }
            });
            vi.start();
        }
    }

    private void selectPosition(SpeakerPosition pos, boolean notifyListener) {
        // Reselecting the current position does nothing.
        if (pos != this.position) {
            // The old icon loses checked and returns to iconSize, and the new one gains checked
            // and grows to highlightSize. Animation follows notifyListener, so taps animate and
            // setPosition snaps.
            applyState(drawables[this.position.ordinal()], 0, notifyListener);
            applyState(drawables[pos.ordinal()], android.R.attr.state_checked, notifyListener);

            this.position = pos;
            // Only user-driven changes reach the listener.
            if (notifyListener && switchListener != null) {
                switchListener.onPositionSelected(pos);
            }
        }
    }

    /**
     * Returns the ordinal of the first visible icon, in ordinal order, whose bounds contain the
     * point. It returns -1 when no icon does or when no drawables exist.
     */
    private int findPositionAt(float x, float y) {
        if (drawables != null) {
            for (int i = 0; i < drawables.length; i++) {
                if (validPositions != null && !validPositions.contains(SpeakerPosition.values()[i])) {
                    continue;
                }
                if (drawables[i].getBounds().contains((int) x, (int) y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void setDrawableState(Drawable d, int state) {
        applyState(d, state, false);
    }

    private void applyState(Drawable d, int state, boolean animate) {
        int[] stateSet;
        int iconSize;
        // Only state_checked selects the enlarged size; any other value, including 0, clears all
        // states and restores iconSize.
        if (state == android.R.attr.state_checked) {
            stateSet = new int[] {state};
            iconSize = this.highlightSize;
        } else {
            stateSet = new int[]{};
            iconSize = this.iconSize;
        }
        d.setState(stateSet);
        animateBounds(d, iconSize, animate);
    }

    private Rect computeBounds(int w, int h) {
        // Yields the view rect minus its padding, with right = w - paddingRight and bottom = h -
        // paddingBottom. For w 320 with 16 px padding on each side, the span is 16 to 304.
        int padding[] = {getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
        return new Rect(padding[0], padding[1],
                w - padding[0] - padding[2] + padding[0],
                h - padding[1] - padding[3] + padding[1]);
    }

    private void layoutDrawables(Rect bounds) {
        if (drawables != null) {
            // Shrinks the selected icon back to iconSize first, because the loop keeps each icon's
            // current size while it computes positions from iconSize.
            setDrawableState(drawables[position.ordinal()], 0);
            for (int i = 0; i < drawables.length; i++) {
                Rect rcPos = drawables[i].copyBounds();
                int x = 0, y = 0;
                switch (SpeakerPosition.values()[i]) {
                    case FrontLeft:
                        // Left and right icons are centered on the padded edge, so half of each
                        // icon hangs into the padding.
                        x = bounds.left - iconSize / 2;
                        // Example: top 10, height 200, iconSize 40 and offset 0.5 give y = 10 +
                        // 160 * 0.5 = 90.
                        y = (int) (bounds.top + (bounds.height() - iconSize) * verticalOffsets[0]);
                        break;
                    case FrontRight:
                        x = bounds.right - iconSize / 2;
                        y = (int) (bounds.top + (bounds.height() - iconSize) * verticalOffsets[0]);
                        break;
                    case RearLeft:
                        x = bounds.left - iconSize / 2;
                        y = (int) (bounds.top + (bounds.height() - iconSize) * verticalOffsets[1]);
                        break;
                    case RearRight:
                        x = bounds.right - iconSize / 2;
                        y = (int) (bounds.top + (bounds.height() - iconSize) * verticalOffsets[1]);
                        break;
                    case SubWoofer:
                        // The sub-woofer icon is centered horizontally and straddles the bottom
                        // padded edge.
                        x = bounds.centerX() - iconSize / 2;
                        y = bounds.bottom - iconSize / 2;
                        break;
                }
                // offsetTo moves the top-left corner without changing the size.
                rcPos.offsetTo(x, y);
                drawables[i].setBounds(rcPos);
            }
            // Grows the selected icon again around its new position, without animation.
            setDrawableState(drawables[position.ordinal()], android.R.attr.state_checked);
        }
    }

    public interface SwitchListener {
        void onPositionSelected(SpeakerPosition pos);
    }
}
