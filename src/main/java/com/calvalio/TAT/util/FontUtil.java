/*
 * Every caller gets the platform's bold default typeface; the context argument is never read.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface of route numbers, branches and times. The code names no font file, so it is the
 * bold system font.
 */
public final class FontUtil {

	public static Typeface getTypeface(Context context) {
		return Typeface.DEFAULT_BOLD;
	}
}
