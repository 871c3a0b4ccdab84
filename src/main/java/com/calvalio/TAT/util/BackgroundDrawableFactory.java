/*
 * Helpers for one-colour buttons: one tints a fresh copy of a drawable, and the other builds a
 * text colour list that halves the alpha while pressed.
 */
package com.calvalio.TAT.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Backgrounds and text colours for buttons drawn in one colour.
 */
public final class BackgroundDrawableFactory {

	/**
	 * A copy of the drawable tinted with the colour; the given drawable is left as it is.
	 */
	public static Drawable createBackground(int color, Drawable drawable, Resources resources) {
		Drawable background = drawable.getConstantState().newDrawable(resources).mutate();
		background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return background;
	}

	/**
	 * The colour, at half its alpha while pressed.
	 */
	public static ColorStateList createColorStateList(int color) {
		// Shifting down 25 bits and back up 24 halves the alpha byte, so 0xFF becomes 0x7F, while
		// the RGB bits stay.
		int pressed = (color & 0x00FFFFFF) | ((color >>> 25) << 24);
		return new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { pressed, color });
	}
}
