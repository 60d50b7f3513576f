/*
 * Configures a CompoundButton from styled attributes into one of three modes. NORMAL shows its
 * text in the asset symbol font at iconSize. CAPTIONED turns the original text into an icon
 * drawable on one side and shows textOn as the label. CHECKABLE uses the symbol font and swaps
 * between checkedText and uncheckedText whenever the checked state is set. Only CHECKABLE changes
 * its checked state on click.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.ResourceIds;
import jp.selvedex.mle.soundtune.fonts.FontPaths;

/**
 * A custom button that can display symbol characters.
 */
public class SymbolButton extends CompoundButton {
	/**
	 * The mode attribute's integer is used directly as an ordinal, so the order of the constants
	 * must match the attribute values.
	 */
	private enum Mode {
		NORMAL,
		CAPTIONED,
		CHECKABLE,
	}

	/**
	 * Ordinals 0 to 3 follow the left, top, right, bottom argument order of
	 * setCompoundDrawablesWithIntrinsicBounds; NO_POSITION matches no slot, so no icon is placed.
	 */
	private enum IconPosition {
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		NO_POSITION,
	}

	private Mode mode = Mode.NORMAL;
	private float iconSize = 32.0f;
	private ColorStateList textColor;
	private int gravity = Gravity.CENTER;
	private IconPosition iconPosition = IconPosition.TOP;
	private CharSequence textOn;
	private CharSequence checkedText;
	private CharSequence uncheckedText;

    public SymbolButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0);
    }

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				ResourceIds.symbolButtonAttrs, defStyleAttr, R.style.SymbolButtonDefault);

		mode = Mode.values()[a.getInt(0, mode.ordinal())];
		// Without the attribute, the 32 is scaled by density: at density 2 it becomes 64 px.
		iconSize = a.getDimension(7, (iconSize * context.getResources().getDisplayMetrics().density));
		textColor = a.getColorStateList(2);
		gravity = a.getInt(3, gravity);
		iconPosition = IconPosition.values()[a.getInt(6, iconPosition.ordinal())];

		textOn = a.getString(1);
		checkedText = a.getString(5);
		uncheckedText = a.getString(4);

        a.recycle();

		// A missing color attribute falls back to dark gray for both the text and the caption
		// icon.
		if (textColor == null) {
			textColor = ColorStateList.valueOf(Color.DKGRAY);
		}

		switch (mode) {
			case NORMAL:
				setGravity(gravity);
				setTypeface(loadTypeface());
				setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
				setTextColor(textColor);
				break;
			case CAPTIONED:
				setGravity(gravity);
				// Reads the text from the layout before setText below replaces it with the
				// caption.
				createCaptionIcon(getText().toString());
				setText(textOn != null ? textOn : "");
				setTextColor(getTextColors());
				break;
			case CHECKABLE:
				setGravity(gravity);
				setTypeface(loadTypeface());
				setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
				setTextColor(textColor);
				updateText();
				break;
		}
	}

	private Typeface loadTypeface() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), FontPaths.getFontPath());
		return tf;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Keeps the symbol in step with every checked change, including calls from code.
		updateText();
	}

	@Override
	public void toggle() {
		// In other modes a click leaves the checked state unchanged.
		if (mode == Mode.CHECKABLE) {
			super.toggle();
		}
	}

	private void updateText() {
		boolean checked = isChecked();
		CharSequence text = null;
		if (checked) {
			text = checkedText;
		} else if (!checked) {
			text = uncheckedText;
		}
		// A missing string for the current state leaves the text as it is.
		if (text != null) {
			setText(text);
		}
	}

	private void createCaptionIcon(String caption) {
		// Empty or null text produces no icon.
		if (TextUtils.isEmpty(caption)) {
			return;
		}

		Drawable drawables[] = {null, null, null, null};
		AvatarDrawable d = new AvatarDrawable.IconDrawableBuilder(getContext())
									.text(caption)
									.textSize(iconSize)
									.colors(textColor)
									.typeface(loadTypeface())
									.build3();

		for (int i = 0; i < drawables.length; i++) {
			// Only the slot that matches iconPosition is filled.
			if (i == iconPosition.ordinal()) {
				drawables[i] = d;
			}
		}
		setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
	}
}
