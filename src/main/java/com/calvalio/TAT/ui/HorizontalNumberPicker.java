/*
 * Custom view whose horizontal scroll offset holds the value: each item is cellWidth + cellSpacing
 * wide, and onScrollChanged rounds scrollX to an index and passes it to changeValue. Drags call
 * scrollTo directly, while taps, flings and snaps go through the Scroller, which computeScroll
 * steps each frame until the scroll rests on a cell boundary. onDraw draws only the cells near the
 * current scroll, each shifted by sideItemCount cells so that index 0 sits in the middle at scroll
 * 0. NumberPickerAccessHelper is told to refresh whenever the value changes.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A row of numbers from minValue to maxValue that scrolls sideways; the number in the middle
 * cell is the value. sideItemCount cells show on each side of it.
 */
public class HorizontalNumberPicker extends View {
	/**
	 * Pixel sizes set from dp in the constructor; cellWidth is also the view's preferred height.
	 */
	int cellWidth;
	int cellSpacing;
	int sideItemCount = 2;
	int minValue;
	int maxValue;
	private int value;
	/**
	 * onDraw compares this with minValue + i, so -1 marks nothing unless -1 is in the range.
	 */
	private int markedValue = -1;
	private ColorStateList textColors = ColorStateList.valueOf(Color.BLACK);
	private ValueChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final NumberPickerAccessHelper accessHelper;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging;
	private final int touchSlop;
	private final int minFlingVelocity;

	public HorizontalNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Example: at density 2 a cell is 96 px and the spacing 16 px, so one item is 112 px.
		cellWidth = (int) (48 * density);
		cellSpacing = (int) (8 * density);
		// Uses scaledDensity, so the numbers follow the user's font scale.
		paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		accessHelper = new NumberPickerAccessHelper(this);
		ViewCompat.setAccessibilityDelegate(this, accessHelper);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// Applies the current value again so it is clamped to the new range and the scroll
		// position is recomputed.
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		setValue(value);
	}

	/**
	 * Kept between minValue and maxValue, so it never exceeds maxValue.
	 */
	public void setValue(int value) {
		// Max is applied after min, so if minValue exceeds maxValue the result is maxValue.
		value = Math.min(maxValue, Math.max(minValue, value));
		// Stops any running fling or snap so it cannot move the view away from the new position.
		scroller.forceFinished(true);
		// Example: min 0, item 112 px and value 3 scroll to 336 px. scrollTo fires
		// onScrollChanged, which may already set the value, and changeValue then sees no change
		// and only redraws.
		scrollTo(Math.max(0, (value - minValue) * itemWidth()), 0);
		changeValue(value);
	}

	public int getValue() {
		return value;
	}

	public void setTextColors(ColorStateList textColors) {
		this.textColors = textColors;
		invalidate();
	}

	/**
	 * Marks one number with a dot under it; -1 marks none.
	 */
	public void setMarkedValue(int markedValue) {
		this.markedValue = markedValue;
		invalidate();
	}

	public void setOnValueChangedListener(ValueChangeListener listener) {
		this.listener = listener;
	}

	private int itemWidth() {
		return cellWidth + cellSpacing;
	}

	/**
	 * Scroll offset of the last value; 0 when the range is empty or inverted.
	 */
	private int maxScroll() {
		return Math.max(0, (maxValue - minValue) * itemWidth());
	}

	/**
	 * The listener and accessibility helper hear only real changes, but the view redraws either
	 * way.
	 */
	private void changeValue(int newValue) {
		if (newValue != value) {
			int oldValue = value;
			value = newValue;
			accessHelper.invalidateRoot();
			if (listener != null) {
				listener.onValueChanged(this, oldValue, newValue);
			}
		}
		invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Example: item 112 px and scrollX 170 give 170 / 112 ≈ 1.52, which rounds to index 2.
		int index = Math.round(l / (float) itemWidth());
		// Only the top is capped here; every caller that scrolls keeps scrollX at 0 or more.
		changeValue(Math.min(maxValue, minValue + index));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Room for 2 × sideItemCount + 1 cells without trailing spacing. Example: side 2, item 112
		// px and spacing 16 px give 5 × 112 − 16 = 544 px.
		int width = (sideItemCount * 2 + 1) * itemWidth() - cellSpacing;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(cellWidth, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws from sideItemCount cells before the middle cell to sideItemCount + 1 after it,
		// clamped to the range.
		int first = Math.max(0, getScrollX() / itemWidth() - sideItemCount);
		int last = Math.min(maxValue - minValue, getScrollX() / itemWidth() + sideItemCount + 1);
		float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
		for (int i = first; i <= last; i++) {
			// The canvas is already shifted by scrollX, so cell i sits at its content position
			// pushed right by sideItemCount items.
			float centerX = (sideItemCount + i) * itemWidth() + cellWidth / 2f;
			// The selected state draws the current value in its own colour from textColors; other
			// cells use the state-less colour.
			int[] state = minValue + i == value ? new int[] { android.R.attr.state_selected } : new int[0];
			paint.setColor(textColors.getColorForState(state, textColors.getDefaultColor()));
			canvas.drawText(String.valueOf(minValue + i), centerX, baseline, paint);
			if (minValue + i == markedValue) {
				// The dot uses the number's colour, has a radius of half the spacing and is
				// centred one spacing above the bottom edge.
				canvas.drawCircle(centerX, getHeight() - cellSpacing, cellSpacing / 2f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One tracker serves a whole gesture and is recycled in endTouch on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = x;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging starts only past the touch slop; after that the parent is asked not to
			// intercept, so a scrolling container cannot take the gesture.
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// A finger moving left (x falling) raises scrollX; the result is clamped to
				// 0..maxScroll.
				scrollTo(Math.max(0, Math.min(maxScroll(), getScrollX() + (int) (lastX - x))), 0);
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			// Computed with a 1000 ms unit, so the velocity is in pixels per second.
			int velocity = (int) velocityTracker.getXVelocity();
			if (!dragging) {
				// A tap on a side cell moves that number to the middle.
				int index = (int) ((x + getScrollX()) / itemWidth()) - sideItemCount;
				// Example: side 2, item 112 px, scrollX 0: a tap at x 250 gives 2 − 2 = index 0,
				// the middle cell, and a tap at x 400 gives index 1.
				if (index >= 0 && index <= maxValue - minValue) {
					scrollToIndex(index);
				}
			} else if (Math.abs(velocity) > minFlingVelocity) {
				// The velocity is negated because a rightward finger speed lowers scrollX; the
				// fling stays within 0..maxScroll.
				scroller.fling(getScrollX(), 0, -velocity, 0, 0, maxScroll(), 0, 0);
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				snap();
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture still settles on a whole cell.
			snap();
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		// A tracker always exists here, because onTouchEvent obtains one before handling the
		// event.
		velocityTracker.recycle();
		velocityTracker = null;
		dragging = false;
	}

	private void snap() {
		// Rounds to the nearest index; scrollToIndex caps it at maxScroll.
		scrollToIndex(Math.round(getScrollX() / (float) itemWidth()));
	}

	private void scrollToIndex(int index) {
		// Only the top is capped; startScroll uses the Scroller's default duration.
		int target = Math.min(maxScroll(), index * itemWidth());
		scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each frame's scrollTo updates the value through onScrollChanged.
			scrollTo(scroller.getCurrX(), 0);
			if (scroller.isFinished()) {
				// A fling ends anywhere; it is then drawn in to the nearest cell.
				if (getScrollX() % itemWidth() != 0) {
					// Snap targets are whole multiples of itemWidth, so after one snap the check
					// passes and the loop ends.
					snap();
				}
			} else {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		// Hover events go to the accessibility helper first, and normal dispatch runs only if the
		// helper does not handle them.
		return accessHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
	}
}
