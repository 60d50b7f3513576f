/*
 * Moves a text view along a vertical line driven by app bar scroll progress and fades it in over
 * the last 30% of expansion. The line is cached together with the app bar width and rebuilt when
 * that width changes. The view's own measured size, not an attribute, is used to centre it on the
 * line.
 */
package jp.selvedex.mle.soundtune.widget.behavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;

import jp.selvedex.mle.soundtune.ResourceIds;

/**
 * {@code AvatarTextBehavior} defines the behavior of a text view which lies in the
 * AppBarLayout. When the app bar scrolls, the text view moves along a vertical path and
 * fades out as the app bar collapses.
 */
public class AvatarTextBehavior extends AbsAvatarBehavior<TextView> {

    private PathMeasure pathMeasure;
    private int appBarWidth;
    private float startOffset;
    /**
     * Fraction of the app bar height at which the text sits; stays 0.5 unless the attribute
     * supplies another value.
     */
    private float heightRatio = 0.5f;

    public AvatarTextBehavior(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.avatarTextAttrs);
            startOffset = a.getDimension(0, 0f);
            heightRatio = a.getFloat(1, heightRatio);
            a.recycle();
        }
    }

    @Override
    protected boolean updateAvatar(@NonNull View child, @Nullable View dependency, float progress) {
        if (dependency == null || dependency.getWidth() <= 0) {
            return false;
        }

        // appBarWidth starts at 0 and widths of 0 or less returned above, so this builds
        // pathMeasure before its first use.
        if (dependency.getWidth() != appBarWidth) {
            updatePath((AppBarLayout) dependency, child);
        }

        float[] pathCoordinates = new float[2];
        pathMeasure.getPosTan(progress * pathMeasure.getLength(), pathCoordinates, null);
        // Centres the view on the path point using its current measured width and height.
        float x = pathCoordinates[0] - child.getWidth() / 2;
        float y = pathCoordinates[1] - child.getHeight() / 2;

        child.setX(x);
        child.setY(y);
        // Alpha is 0 up to progress 0.7 and rises linearly to 1 at full expansion; e.g. progress
        // 0.85 gives 0.15 / 0.3 = 0.5.
        child.setAlpha(Math.max(progress - 0.7f, 0) / 0.3f);

        return true;
    }

    /**
     * Rebuilds the path from the current size of the app bar
     */
    private void updatePath(AppBarLayout appBarLayout, View child) {
        appBarWidth = appBarLayout.getWidth();

        float startX = appBarLayout.getWidth() / 2;
        // The collapsed bar's visible height is scaled by heightRatio and shifted by startOffset;
        // e.g. height 300, range 200, ratio 0.5 give 50 + startOffset, and stopY is 150.
        float startY = (appBarLayout.getHeight() - appBarLayout.getTotalScrollRange()) * heightRatio + startOffset;

        float stopX = appBarLayout.getWidth() / 2;
        float stopY = appBarLayout.getHeight() * heightRatio;

        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        pathMeasure = new PathMeasure(path, false);
    }
}
