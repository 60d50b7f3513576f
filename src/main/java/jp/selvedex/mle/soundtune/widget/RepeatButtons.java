/*
 * Restyles a floating action button to show the current repeat mode, using an AvatarDrawable glyph
 * from an icon font asset as its image. OFF shows a white button with a glyph in the primary
 * color. ONE and ALL invert this, with a button in the primary color and a white glyph, and differ
 * only in the glyph. Returns true when the mode is handled and false for any other value, which
 * leaves the button unchanged.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.fonts.FontPaths;
import jp.selvedex.mle.soundtune.model.RepeatMode;

public class RepeatButtons {
    public static boolean styleRepeatButton(RepeatMode mode, FloatingActionButton fab, Context context) {
        int bgColor;
        // From Android S onward the color is resolved against the context's theme; earlier
        // versions use the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bgColor = context.getResources().getColor(R.color.colorPrimary, context.getTheme());
        } else {
            bgColor = context.getResources().getColor(R.color.colorPrimary);
        }

        switch (mode) {
        case OFF:
            // SRC tint mode makes the tint replace the background instead of blending with it.
            fab.setBackgroundTintMode(PorterDuff.Mode.SRC);
            fab.setBackgroundTintList(ColorStateList.valueOf(0xFFFFFFFF));
            fab.setImageDrawable(new AvatarDrawable.IconDrawableBuilder(context)
                            .text("\ue930")
                            .solidColor(bgColor)
                            .textSizeDp(24)
                            .typeface(Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath()))
                            .build3());
            break;
        case ONE:
            fab.setBackgroundTintMode(PorterDuff.Mode.SRC);
            fab.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            fab.setImageDrawable(new AvatarDrawable.IconDrawableBuilder(context)
                            .text("\ue96c")
                            .solidColor(0xFFFFFFFF)
                            .textSizeDp(24)
                            .typeface(Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath()))
                            .build3());
            break;
        case ALL:
            fab.setBackgroundTintMode(PorterDuff.Mode.SRC);
            fab.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            fab.setImageDrawable(new AvatarDrawable.IconDrawableBuilder(context)
                            .text("\ue930")
                            .solidColor(0xFFFFFFFF)
                            .textSizeDp(24)
                            .typeface(Typeface.createFromAsset(context.getAssets(), FontPaths.getFontPath()))
                            .build3());
            break;
        default:
            return false;
        }
        return true;
    }
}
