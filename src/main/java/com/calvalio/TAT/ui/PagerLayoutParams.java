/*
 * Layout parameters for pager children. The no-argument constructor fills the parent in both
 * directions. XML inflation also reads gravity from the first ViewPager.LAYOUT_ATTRS entry,
 * defaulting to TOP.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams {

	public PagerLayoutParams() {
		super(MATCH_PARENT, MATCH_PARENT);
	}
	public PagerLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, ViewPager.LAYOUT_ATTRS);
		gravity = attributes.getInteger(0, Gravity.TOP);
		// The TypedArray must not be read after recycle, so the gravity is taken first.
		attributes.recycle();
	}
	public boolean isDecor;
	public int gravity;
	boolean needsMeasure;
	int position;
	float widthFactor = 0.f;
	int childIndex;

}
