/*
 * Sorts pager child views so that non-decor views come before decor views. Within each group,
 * views are ordered by ascending PagerLayoutParams.position.
 */
package com.calvalio.TAT.ui;

import android.view.View;

import java.util.Comparator;

class DecorPositionComparator implements Comparator {
	@Override
	public int compare(Object o, Object o2) {
		return this.compareViews((View) o, (View) o2);
	}
	public int compareViews(View lhs, View rhs) {
		final PagerLayoutParams lhsParams = (PagerLayoutParams) lhs.getLayoutParams();
		final PagerLayoutParams rhsParams = (PagerLayoutParams) rhs.getLayoutParams();
		// Every view must carry PagerLayoutParams or the cast throws. Positions 2 and 5 give -3,
		// so 2 sorts first.
		return lhsParams.isDecor != rhsParams.isDecor ? (lhsParams.isDecor ? 1 : -1) : lhsParams.position - rhsParams.position;
	}
}
