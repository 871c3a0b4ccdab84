/*
 * LinearLayout that builds its own TextView children through addTab and draws the decoration over
 * them in onDraw. currentItem is an index into those children: setCurrentItem only stores it and
 * redraws, while onClick finds the index of the tapped child, stores it and tells the
 * IndexListener. Text colour and size are stored so later tabs get them, and they are applied at
 * once to existing tabs.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equally wide text tabs, one per direction, over an underline; the selected tab has a
 * thicker indicator under it and dividers stand between the tabs. Tapping a tab selects it and
 * reports its index to the listener.
 */
public class PagerSlidingTabStrip extends LinearLayout implements View.OnClickListener {

	private final Paint paint = new Paint();
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int dividerWidth;
	private final int dividerPadding;
	private final int tabPadding;
	private int indicatorColor;
	private int underlineColor;
	private int dividerColor;
	private int textColor = 0xff000000;
	private int textSize;
	private int currentItem;
	private IndexListener listener;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default, and the underline, indicator and dividers are all
		// drawn there.
		setWillNotDraw(false);
		// Converted from dp once; at density 2 the indicator is 6 px and the divider padding 24
		// px.
		indicatorHeight = dip(3);
		underlineHeight = dip(1);
		dividerWidth = dip(1);
		dividerPadding = dip(12);
		tabPadding = dip(8);
	}

	private int dip(float value) {
		// The cast truncates. Example: 1 dp at density 1.5 is 1.5, which becomes 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		// Every child is a TextView, since only addTab adds children here.
		for (int i = 0; i < getChildCount(); i++)
			((TextView) getChildAt(i)).setTextColor(color);
	}

	/** The size is in pixels. */
	public void setTextSize(int size) {
		textSize = size;
		for (int i = 0; i < getChildCount(); i++)
			((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setOnPageChangeListener(IndexListener listener) {
		this.listener = listener;
	}

	/** Removes every tab; the first tab added next is the selected one. */
	public void reset() {
		removeAllViews();
		currentItem = 0;
	}

	public void addTab(CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setTextColor(textColor);
		// A size of 0 means none was set, so the tab keeps the TextView default.
		if (textSize > 0)
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
		tab.setOnClickListener(this);
		// A width of 0 with weight 1 splits the strip's width evenly among the tabs.
		addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}

	public void setCurrentItem(int index) {
		currentItem = index;
		// No listener call, so selecting a tab from outside is not reported back.
		invalidate();
	}

	@Override
	public void onClick(View tab) {
		int index = indexOfChild(tab);
		// Tapping the tab that is already selected reports nothing.
		if (index != currentItem) {
			setCurrentItem(index);
			if (listener != null)
				listener.onIndexChanged(index);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, getWidth(), height, paint);
		// getChildAt gives null for an index with no child, for example after reset, and then no
		// indicator is drawn.
		View selected = getChildAt(currentItem);
		if (selected != null) {
			paint.setColor(indicatorColor);
			// Drawn after the underline and taller than it, so it covers the underline under the
			// selected tab.
			canvas.drawRect(selected.getLeft(), height - indicatorHeight, selected.getRight(), height, paint);
		}
		paint.setColor(dividerColor);
		// One divider at the right edge of every tab but the last, inset by dividerPadding at the
		// top and bottom.
		for (int i = 0; i < getChildCount() - 1; i++) {
			int right = getChildAt(i).getRight();
			canvas.drawRect(right, dividerPadding, right + dividerWidth, height - dividerPadding, paint);
		}
	}
}
