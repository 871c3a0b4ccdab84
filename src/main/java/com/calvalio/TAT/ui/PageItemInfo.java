/*
 * Plain holder of per-page fields, with no behaviour of its own.
 */
package com.calvalio.TAT.ui;

import android.view.View;

class PageItemInfo {
	int position;
	float offset;
	float widthFactor;
	Object item;
	boolean scrolling;
	View view;
}
