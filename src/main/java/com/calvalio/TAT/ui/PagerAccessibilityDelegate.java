/*
 * Accessibility support for ViewPager. It reports the ViewPager class name and marks the pager
 * scrollable only when its adapter has more than one item. It also adds the item count and current
 * index to events of type 4096. Actions 4096 and 8192 are offered and carried out as one-page
 * moves forward and backward, and only in directions where the pager can scroll.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

@SuppressLint("NewApi")
class PagerAccessibilityDelegate extends AccessibilityDelegateCompat {
	final ViewPager pager;

	PagerAccessibilityDelegate(ViewPager tabPager) {
		pager = tabPager;
	}

	@Override
	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(host, event);
		event.setClassName(ViewPager.class.getName());
		AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
		record.setScrollable(hasMultiplePages());
		// Item details need an adapter because getCount is read from it. The from and to indexes
		// are both set to the current item.
		if (event.getEventType() == 4096 && pager.adapter != null) {
			record.setItemCount(pager.adapter.getCount());
			record.setFromIndex(pager.currentItem);
			record.setToIndex(pager.currentItem);
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
		super.onInitializeAccessibilityNodeInfo(host, info);
		info.setClassName(ViewPager.class.getName());
		info.setScrollable(hasMultiplePages());
		// Actions are advertised per direction, matching what performAccessibilityAction accepts:
		// 4096 for direction 1 (next page) and 8192 for direction -1 (previous page).
		if (pager.canScrollHorizontally(1))
			info.addAction(4096);
		if (pager.canScrollHorizontally(-1))
			info.addAction(8192);
	}

	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		// The base class handles the action first. Only actions it declines fall through to
		// paging.
		if (super.performAccessibilityAction(host, action, args))
			return true;
		switch (action) {
			case 4096:
				if (pager.canScrollHorizontally(1)) {
					pager.setCurrentItem(pager.currentItem + 1);
					return true;
				}
				// Returning false reports that the action had no effect.
				return false;
			case 8192:
				if (pager.canScrollHorizontally(-1)) {
					pager.setCurrentItem(pager.currentItem - 1);
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * A null adapter or a single page counts as not scrollable.
	 */
	private boolean hasMultiplePages() {
		return pager.adapter != null && pager.adapter.getCount() > 1;
	}
}
