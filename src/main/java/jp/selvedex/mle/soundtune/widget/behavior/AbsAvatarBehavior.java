package jp.selvedex.mle.soundtune.widget.behavior;

import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * {@code AbsAvatarBehavior} is a base class for behaviors of a view whose size and position
 * change according to the scroll state of the AppBarLayout in the same CoordinatorLayout.
 *
 * @param <V> the type of the moved view
 */
public abstract class AbsAvatarBehavior<V extends View> extends CoordinatorLayout.Behavior {

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Any AppBarLayout sibling is taken as the dependency.
        return dependency instanceof AppBarLayout;
    }

    /**
     * Update avatar whenever the app bar moves
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Returning true tells CoordinatorLayout the child changed size or position.
        return updateAvatar(child, dependency, getScrollProgress(parent));
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
        // Restoring state does not move the avatar, so it is refreshed once after the restored
        // layout is done.
        super.onRestoreInstanceState(parent, (V) child, state);

        // Update the avatar once after the next layout pass
        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The parent may hold no AppBarLayout yet, so a null dependency is passed and
                // updateAvatar must accept it.
                updateAvatar(child, findAppBarLayout(parent), getScrollProgress(parent));
                // Removed after the first call so the update runs once, not on every later layout.
                parent.removeOnLayoutChangeListener(this);
            }
        });
    }

    @Nullable
    private AppBarLayout findAppBarLayout(CoordinatorLayout parent) {
        // Returns the first AppBarLayout child; later ones are ignored.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof AppBarLayout) {
                return (AppBarLayout) child;
            }
        }
        return null;
    }

    // 1 when the app bar is fully expanded, 0 when fully collapsed
    private float getScrollProgress(@NonNull CoordinatorLayout parent) {
        AppBarLayout appBarLayout = findAppBarLayout(parent);
        if (appBarLayout == null) {
            return 0F;
        } else {
            // AppBarLayout y runs from 0 down to minus the total scroll range, so y 0 gives 1 and
            // y -200 with range 200 gives 0. A zero scroll range divides by zero.
            return 1 + appBarLayout.getY() / appBarLayout.getTotalScrollRange();
        }
    }

    /**
     * Handle avatar size and position
     */
    protected abstract boolean updateAvatar(@NonNull View child, @Nullable View dependency, float progress);
}
