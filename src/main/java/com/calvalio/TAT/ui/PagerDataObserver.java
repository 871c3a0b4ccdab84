/*
 * Forwards both change and invalidation notifications to the pager's dataSetChanged, treating them
 * alike.
 */
package com.calvalio.TAT.ui;

import android.database.DataSetObserver;

class PagerDataObserver extends DataSetObserver {
	final ViewPager pager;

	PagerDataObserver(ViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void onChanged() {
		pager.dataSetChanged();
	}

	@Override
	public void onInvalidated() {
		pager.dataSetChanged();
	}
}
