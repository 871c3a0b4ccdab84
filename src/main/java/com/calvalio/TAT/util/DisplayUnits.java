/*
 * Converts density-independent pixels and scaled pixels to device pixels using the display metrics
 * of the given resources; the Context overloads only delegate to the Resources ones.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class DisplayUnits {
	public static float dipToPx (float dip, Context c)
	{
		return dipToPx(dip, c.getResources());
	}
	public static float dipToPx (float dip, Resources r)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
	public static float spToPx (float sp, Resources r)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}
	public static float spToPx (float sp, Context c)
	{
		return spToPx(sp, c.getResources());
	}
}
