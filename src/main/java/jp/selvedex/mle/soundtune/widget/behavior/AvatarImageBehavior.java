/*
 * Sizes and positions an image view from the app bar's scroll progress. The base class supplies
 * that progress on every app bar change and once after state restore. updateAvatar scales the view
 * linearly between the two size attributes and centres it on a straight path. The path is cached
 * together with the app bar width and rebuilt only when that width changes.
 */
package jp.selvedex.mle.soundtune.widget.behavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import jp.selvedex.mle.soundtune.ResourceIds;

/**
 * {@code AvatarImageBehavior} defines the behavior of an image view which lies in the
 * AppBarLayout. When the app bar scrolls, this behavior changes the size of the image view
 * and moves it along a path.
 */
public class AvatarImageBehavior extends AbsAvatarBehavior<ImageView> {

    /**
     * Pixel dimensions read from the styled attributes; each stays 0 when no attribute set is
     * given.
     */
    private float maxSize;
    private float minSize;
    private float topOffset;

    /**
     * Null until the first updatePath call; appBarWidth starts at 0 and widths of 0 or less return
     * early, so the width check always builds the path before it is used.
     */
    private PathMeasure pathMeasure;
    private int appBarWidth;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.avatarImageAttrs);
            minSize = a.getDimension(1, 0F);
            maxSize = a.getDimension(2, 0F);
            topOffset = a.getDimension(0, 0F);
            a.recycle();
        }
    }

    @Override
    protected boolean updateAvatar(@NonNull View child, @Nullable View dependency, float progress) {
        if (dependency == null || dependency.getWidth() <= 0) {
            return false;
        }

        // Linear interpolation, e.g. minSize 40, maxSize 120, progress 0.5 gives 40 + 0.5 * 80 =
        // 80; the cast truncates any fraction.
        int newSize = (int) (minSize + progress * (maxSize - minSize));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        params.width = newSize;
        params.height = newSize;
        child.setLayoutParams(params);

        if (dependency.getWidth() != appBarWidth) {
            updatePath((AppBarLayout) dependency);
        }

        float[] pathCoordinates = new float[2];
        // Progress 0 maps to the path start (collapsed position) and 1 to its end (expanded
        // centre).
        pathMeasure.getPosTan(progress * pathMeasure.getLength(), pathCoordinates, null);
        // Subtracting half the size centres the view on the path point; newSize / 2 is integer
        // division.
        float x = pathCoordinates[0] - newSize / 2;
        float y = pathCoordinates[1] - newSize / 2;

        child.setX(x);
        child.setY(y);

        return true;
    }

    /**
     * Rebuilds the path from the current size of the app bar
     */
    private void updatePath(AppBarLayout appBarLayout) {
        // Stored so updateAvatar can tell when the path must be rebuilt.
        appBarWidth = appBarLayout.getWidth();

        float startX = appBarLayout.getWidth() / 2;
        // Vertical centre of the part still visible when collapsed, plus topOffset; e.g. height
        // 300 and scroll range 200 give 100 / 2 = 50 + topOffset, while stopY is 150.
        float startY = (appBarLayout.getHeight() - appBarLayout.getTotalScrollRange()) / 2 + topOffset;

        float stopX = appBarLayout.getWidth() / 2;
        float stopY = appBarLayout.getHeight() / 2;

        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        pathMeasure = new PathMeasure(path, false);
    }
}
