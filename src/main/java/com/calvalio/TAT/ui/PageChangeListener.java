/*
 * Callbacks for pager scroll progress, page selection and scroll-state changes.
 */
package com.calvalio.TAT.ui;

public interface PageChangeListener {
	void onPageScrolled(int index, float offset, int offsetPixels);

	void onPageSelected(int index);

	void onPageScrollStateChanged(int state);
}
