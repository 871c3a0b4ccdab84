/*
 * Holds the child views of one Uber cell, looked up once per bind in UberCell.createHolder and
 * shared through the view's tag_view_holder tag.
 */
package com.calvalio.TAT.nearby;

import android.view.View;
import android.widget.ImageView;

import com.calvalio.TAT.ui.ViewPager;

class UberCellHolder {
	public View rootView;
	public View content;
	public ImageView loadingIndicator;
	public ImageView pagination;
	public View buttonRow;
	public View[] actionButtons = new View[3];
	public ImageView imageLeft;
	public ImageView favoriteIcon;
	public ViewPager directionPager;
	public View separator;
}
