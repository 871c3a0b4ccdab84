/*
 * Exposes each value of a HorizontalNumberPicker to accessibility services as a virtual view,
 * reading the picker's cell width, spacing, side item count and scroll position directly. Virtual
 * id n stands for value minValue + n. The leading sideItemCount cells of padding are subtracted
 * before mapping touches, visible ranges or bounds.
 */
package com.calvalio.TAT.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.widget.ExploreByTouchHelper;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

class NumberPickerAccessHelper extends ExploreByTouchHelper {
	private HorizontalNumberPicker picker;
	
	public NumberPickerAccessHelper(HorizontalNumberPicker picker) {
		super(picker);
		this.picker = picker;
	}
	
	@Override
	protected int getVirtualViewAt(float x, float y) {
		float itemWidth = picker.cellWidth + picker.cellSpacing;
		// Example: cell 40, spacing 10, two side items and no scroll. A touch at x 130 gives (130
		// - 100) / 50 = 0.6, which is id 0, while x 60 gives -0.8 and is invalid.
		float fvirtualViewId = (x + picker.getScrollX() - picker.sideItemCount * itemWidth) / itemWidth;
		int numberCount = picker.maxValue - picker.minValue + 1;
		if(fvirtualViewId < 0 || fvirtualViewId >= numberCount) {
			return INVALID_ID;
		}
		return (int) fvirtualViewId;
	}
	
	@Override
	protected void getVisibleVirtualViews(List<Integer> outVirtualViewIds) {
		float itemWidth = picker.cellWidth + picker.cellSpacing;
		// This is negative while the first values sit inside the side padding, and the cast below
		// truncates toward zero.
		float scrollX = picker.getScrollX() - picker.sideItemCount * itemWidth;
		
		int firstVisibleItem = (int) (scrollX / itemWidth);
		int totalItems = picker.maxValue - picker.minValue + 1;
		
		int visibleItems = picker.sideItemCount * 2 + 1;
		if(scrollX % itemWidth != 0) {
			visibleItems++;
		}
		
		// Example: with scroll 0 and two side items, first is -2, and the 5 slots shrink to ids 0,
		// 1 and 2.
		if(firstVisibleItem < 0) {
			visibleItems += firstVisibleItem;
			firstVisibleItem = 0;
		} else if(firstVisibleItem + visibleItems > totalItems) {
			visibleItems = totalItems - firstVisibleItem;
		}
		
		for(int i = 0; i < visibleItems; i++) {
			outVirtualViewIds.add(firstVisibleItem + i);
		}
	}
	
	@Override
	protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
		// We have no actions.		
		return false;
	}
	
	@Override
	protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
		event.setContentDescription(picker.minValue + virtualViewId + "");
	}
	
	@Override
	protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
		float itemWidth = picker.cellWidth + picker.cellSpacing;
		float scrollX = picker.getScrollX() - picker.sideItemCount * itemWidth;
		// Inverse of getVirtualViewAt: id 0 with scroll 0, two side items and an item width of 50
		// starts at left 100 and ends at right 140.
		int left = (int) (virtualViewId * itemWidth - scrollX);
		int right = left + picker.cellWidth;
		int bottom = picker.getHeight();
		
		node.setContentDescription(picker.minValue + virtualViewId + "");
		node.setBoundsInParent(new Rect(left, 0, right, bottom));
		node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
	}
}
