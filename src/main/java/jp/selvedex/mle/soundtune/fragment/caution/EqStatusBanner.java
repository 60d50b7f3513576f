/*
 * Shows or hides a full-screen caution overlay inside a ConstraintLayout, found again each time by
 * a view id the caller supplies. If no overlay exists and show_flag is set, update builds a
 * TextView that swallows touches, adds it, and pins it to all four parent edges while it fades in.
 * If one exists, update either refreshes its text or clears its constraints and removes it under a
 * shorter transition. With no overlay and show_flag false nothing happens. The container is cast
 * to ConstraintLayout, so it must be one.
 */
package jp.selvedex.mle.soundtune.fragment.caution;

import android.content.Context;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

/**
 * 効果が使えないときの注意表示
 */
final public class EqStatusBanner
{
    /**
     * The id must be the same on every call so an existing banner is found; animation false sets
     * the transition duration to 0 so the change is immediate.
     */
    static public void update( final Context con, final boolean show_flag,
                               final boolean animation, final ViewGroup vg,
                               final SourceType src, final int id )
    {
        TextView banner = vg.findViewById(id);

        if( banner == null )
        {
            if( show_flag )
            {
                // 初期化
                banner = new TextView(con);
                // Consuming every touch keeps the controls underneath from reacting while the
                // banner covers them.
                banner.setOnTouchListener(new View.OnTouchListener()
                {
                        @Override
                        public boolean onTouch( View v, MotionEvent event )
                        {
                                return true; // ignore touch
                        }
                });
                // 0 by 0 means match-constraint, so the real size comes from the constraints
                // applied below.
                ConstraintLayout.LayoutParams params_
                        = new ConstraintLayout.LayoutParams(0, 0);
                banner.setLayoutParams(params_);
                int bgcolor
                        = ContextCompat.getColor(con, R.color.colorAppBackground);
                // Alpha 242 of 255, about 95% opaque, so the screen underneath shows through
                // faintly.
                bgcolor = ColorUtils.setAlphaComponent(bgcolor, 242);
                banner.setBackgroundColor(bgcolor);
                banner.setGravity(Gravity.CENTER);
                banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
                banner.setId(id);
                banner.setSingleLine(false); // 無限に折り返しするぞ
                banner.setText(con.getString(R.string.app_caution_body_effect_is_not_available_in_this_source_mode));

                vg.addView(banner);

                // Starting invisible and turning visible after beginDelayedTransition lets
                // AutoTransition fade the banner in instead of popping it up.
                banner.setVisibility(View.INVISIBLE); // まずは非表示
                ConstraintSet constraint = new ConstraintSet();
                constraint.clone((ConstraintLayout) vg);
                TransitionSet tran = new AutoTransition();
                tran.setInterpolator(new DecelerateInterpolator());
                tran.setDuration(animation? 300L: 0L);
                // Must come before the constraint changes: the transition records the current
                // state and animates the changes made after it.
                TransitionManager.beginDelayedTransition(
                        (ConstraintLayout) vg,
                        tran);
                constraint.constrainDefaultHeight(banner.getId(), ConstraintSet.MATCH_CONSTRAINT); // height 0dp
                constraint.constrainDefaultWidth(banner.getId(), ConstraintSet.MATCH_CONSTRAINT); // width 0dp

                // Tying all four edges to the parent with a 0dp size makes the banner fill the
                // container.
                constraint.connect(banner.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraint.connect(banner.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                constraint.connect(banner.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                constraint.connect(banner.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);

                constraint.applyTo((ConstraintLayout) vg);

                banner.setVisibility(View.VISIBLE);
            }
            else
            {
                // do nothing
            }
        }
        else
        {
            if( show_flag )
            {
                // An existing banner only has its text refreshed, with no animation.
                banner.setText(con.getString(R.string.app_caution_body_effect_is_not_available_in_this_source_mode));
            }
            else
            {
                ConstraintSet constraint = new ConstraintSet();
                constraint.clone((ConstraintLayout) vg);
                TransitionSet tran = new AutoTransition();
                tran.setInterpolator(new AccelerateInterpolator());
                tran.setDuration(animation? 250L: 0L);
                TransitionManager.beginDelayedTransition(
                        (ConstraintLayout) vg,
                        tran);
                // Clearing the constraints and removing the view under the same transition lets
                // AutoTransition animate the banner out.
                constraint.clear(banner.getId());
                constraint.applyTo((ConstraintLayout) vg);

                vg.removeView(banner);
            }
        }
    }
}
