/*
 * Lays its pages in one horizontal strip. refreshPages gives each page an offset, the sum of the
 * weights before it in pager widths, and onMeasure and onLayout turn weights and offsets into
 * pixels. The scroll position is an offset times the client width: touches drag it,
 * determineTargetPage and setCurrentItemInternal choose the page to settle on, and the Scroller
 * animates there through computeScroll. Every scroll goes through pageScrolled, which reports the
 * page at the left edge and applies the transformer. The items list is the pager's record of its
 * pages, kept sorted by position by refreshPages.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.calvalio.TAT.adapter.WeightedAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Pages sideways through the items of a WeightedAdapter. Every item is a page as wide as the
 * pager times the item's weight, laid side by side. A swipe or setCurrentItem settles on a page
 * and reports it to the PageChangeListener. When the adapter's data changes, the pages follow
 * their items to the positions indexOf gives (-2 drops a page) and are bound again.
 */
public class ViewPager extends ViewGroup {
	static final int[] LAYOUT_ATTRS = { android.R.attr.layout_gravity };

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/** What WeightedAdapter.indexOf returns for an item that kept its page, or that is gone. */
	private static final int POSITION_UNCHANGED = -1;
	private static final int POSITION_NONE = -2;

	/**
	 * The longest settle animation, in milliseconds, as passed to Scroller.startScroll.
	 */
	private static final int MAX_SETTLE_DURATION = 600;

	private static final Comparator<PageItemInfo> BY_POSITION = new Comparator<PageItemInfo>() {
		@Override
		public int compare(PageItemInfo lhs, PageItemInfo rhs) {
			// Sorts ascending by position; refreshPages relies on this to find duplicate positions
			// next to each other.
			return lhs.position - rhs.position;
		}
	};

	WeightedAdapter adapter;
	int currentItem;

	private final ArrayList<PageItemInfo> items = new ArrayList<PageItemInfo>();
	private final PagerDataObserver observer = new PagerDataObserver(this);
	private AdapterChangeListener adapterChangeListener;
	private PageChangeListener pageChangeListener;
	private PageTransformer pageTransformer;
	private boolean reverseDrawingOrder;
	private final ArrayList<View> drawingOrderedChildren = new ArrayList<View>();
	/** Scroll offset of the last page, in pager widths. */
	private float lastOffset;
	private boolean firstLayout = true;

	private final Scroller scroller;
	private int scrollState = SCROLL_STATE_IDLE;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	/**
	 * The least total swipe, 25 dp in pixels, that together with minimumVelocity counts as a
	 * fling.
	 */
	private final int flingDistance;
	private VelocityTracker velocityTracker;
	/**
	 * beingDragged is set once a gesture becomes a horizontal drag, and unableToDrag once it went
	 * vertical first, so the rest of that gesture is left to the children.
	 */
	private boolean beingDragged;
	private boolean unableToDrag;
	private float initialMotionX;
	private float initialMotionY;
	private float lastMotionX;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledPagingTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		flingDistance = (int) (25 * context.getResources().getDisplayMetrics().density);
		ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate(this));
	}

	public void setAdapter(WeightedAdapter newAdapter) {
		WeightedAdapter oldAdapter = adapter;
		// The old pages belong to the old adapter, so they are removed and the scroll is reset
		// before the new adapter is set.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			for (PageItemInfo ii : items)
				removeView(ii.view);
			items.clear();
			scroller.abortAnimation();
			scrollTo(0, 0);
		}
		adapter = newAdapter;
		currentItem = 0;
		// The next layout puts the pager on the current page without an animation.
		firstLayout = true;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			refreshPages();
		}
		// The listener hears only a real change of adapter, not setting the same one again.
		if (adapterChangeListener != null && oldAdapter != newAdapter)
			adapterChangeListener.onAdapterChanged(oldAdapter, newAdapter);
	}

	public WeightedAdapter getAdapter() {
		return adapter;
	}

	void setOnAdapterChangeListener(AdapterChangeListener listener) {
		adapterChangeListener = listener;
	}

	public void setOnPageChangeListener(PageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * The transformer is applied to every page as the pager scrolls; while one is set, pages are
	 * drawn in position order (last position first when reverseDrawingOrder).
	 */
	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
		this.reverseDrawingOrder = reverseDrawingOrder;
		pageTransformer = transformer;
		// A custom drawing order is used only while a transformer is set; getChildDrawingOrder
		// then reads drawingOrderedChildren.
		setChildrenDrawingOrderEnabled(transformer != null);
		sortChildDrawingOrder();
		// Before the first layout the pages have no positions; onLayout calls pageScrolled then.
		if (!firstLayout)
			pageScrolled(getScrollX());
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the page at item, clamped to the adapter's pages, and reports it as selected when
	 * it differs from the current one. Once laid out, the pager scrolls there smoothly.
	 */
	public void setCurrentItem(int item) {
		setCurrentItemInternal(item, !firstLayout, false);
	}

	private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
		if (adapter == null || adapter.getCount() <= 0)
			return;
		// Unless forced, asking for the current page again does nothing once pages exist. A touch
		// release passes always=true so the pager still settles.
		if (!always && currentItem == item && items.size() != 0)
			return;
		// With 5 items, 7 becomes 4 and -1 becomes 0.
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = currentItem != item;
		currentItem = item;
		if (changed && pageChangeListener != null)
			pageChangeListener.onPageSelected(item);
		// Before the first layout there is nothing to scroll; onLayout scrolls to currentItem.
		if (firstLayout) {
			requestLayout();
		} else if (smoothScroll) {
			smoothScrollTo(scrollXForItem(item));
		} else {
			// Any running settle is ended first, so computeScroll does not pull the pager away
			// from the jump.
			completeScroll();
			scrollTo(scrollXForItem(item), 0);
			pageScrolled(getScrollX());
		}
	}

	/**
	 * Brings the pages in line with the adapter: one page per item, pages past the adapter's count
	 * removed, widths and offsets read again from the weights.
	 */
	public void refreshPages() {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		Collections.sort(items, BY_POSITION);
		for (int i = items.size() - 1; i >= 0; i--) {
			PageItemInfo ii = items.get(i);
			// After sorting, a duplicate sits right after its twin. Walking backwards removes the
			// later one and any page past the count while the remaining indexes stay valid.
			if (ii.position >= count || (i > 0 && items.get(i - 1).position == ii.position)) {
				removeView(ii.view);
				items.remove(i);
			}
		}
		// The pages are sorted and unique, so the page at index i must be for position i.
		for (int position = 0; position < count; position++) {
			// A missing position gets a page inserted at its index. Pages at 0 and 2 with a count
			// of 3 get a new page at index 1, and then 2 matches.
			if (position >= items.size() || items.get(position).position != position)
				items.add(position, addNewItem(position));
		}
		// Keeps currentItem inside the new count; with a count of 0 it becomes 0.
		currentItem = Math.max(0, Math.min(currentItem, count - 1));
		float offset = 0;
		// Offsets add up the weights: weights 1, 0.5 and 1 give offsets 0, 1 and 1.5, and a total
		// of 2.5.
		for (PageItemInfo ii : items) {
			ii.widthFactor = adapter.getWeight(ii.position);
			ii.offset = offset;
			offset += ii.widthFactor;
			// The layout params carry position and width factor, so onMeasure can size each child
			// from its params alone.
			PagerLayoutParams lp = (PagerLayoutParams) ii.view.getLayoutParams();
			lp.position = ii.position;
			lp.widthFactor = ii.widthFactor;
		}
		// The last offset leaves one pager width showing at the end: a total of 2.5 allows
		// scrolling to 1.5, and a total under 1 allows none.
		lastOffset = Math.max(0, offset - 1);
		sortChildDrawingOrder();
		requestLayout();
	}

	private PageItemInfo addNewItem(int position) {
		PageItemInfo ii = new PageItemInfo();
		ii.position = position;
		ii.item = adapter.getItem(position);
		// A null convert view asks the adapter for a fresh view.
		ii.view = adapter.getView(position, null, this);
		addView(ii.view);
		return ii;
	}

	/**
	 * Called by PagerDataObserver when the adapter's data changes: each page moves to the
	 * position its item has now, or goes when the item is gone; the pages that stay are bound
	 * again with their convert view, and pages are made for new items.
	 */
	void dataSetChanged() {
		int newCurrentItem = currentItem;
		// Walking backwards lets pages be removed from the list during the loop.
		for (int i = items.size() - 1; i >= 0; i--) {
			PageItemInfo ii = items.get(i);
			int newPosition = adapter.indexOf(ii.item);
			if (newPosition == POSITION_UNCHANGED)
				continue;
			if (newPosition == POSITION_NONE) {
				removeView(ii.view);
				items.remove(i);
				continue;
			}
			// The current page follows its item. If that item is removed, currentItem keeps its
			// number and refreshPages clamps it.
			if (ii.position == currentItem)
				newCurrentItem = newPosition;
			ii.position = newPosition;
		}
		currentItem = newCurrentItem;
		int count = adapter.getCount();
		for (PageItemInfo ii : items) {
			// Pages moved past the count are not bound; refreshPages removes them next.
			if (ii.position >= count)
				continue;
			ii.item = adapter.getItem(ii.position);
			// Passing the existing view lets the adapter rebind it; when a different view comes
			// back, it replaces the old child.
			View view = adapter.getView(ii.position, ii.view, this);
			if (view != ii.view) {
				removeView(ii.view);
				ii.view = view;
				addView(view);
			}
		}
		// This sorts the moved pages again, drops duplicates, fills gaps with new pages and
		// recomputes the offsets.
		refreshPages();
	}

	PageItemInfo infoForChild(View child) {
		for (PageItemInfo ii : items) {
			// Children are matched to pages through the adapter's tag check, not by view identity;
			// onLayout leaves a child with no match unplaced.
			if (adapter.matchesTag(child, ii.item))
				return ii;
		}
		return null;
	}

	private PageItemInfo infoForPosition(int position) {
		for (PageItemInfo ii : items) {
			if (ii.position == position)
				return ii;
		}
		return null;
	}

	private int getClientWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int scrollXForItem(int item) {
		PageItemInfo ii = infoForPosition(item);
		// The offset is capped at lastOffset so the pager stops at the end: with a total of 2.5, a
		// page at offset 2 scrolls to 1.5. An unknown page scrolls to 0.
		float offset = ii != null ? Math.min(ii.offset, lastOffset) : 0;
		return (int) (getClientWidth() * offset);
	}

	/** The page the left edge of the view is on at scroll position xpos. */
	private PageItemInfo infoForScrollPosition(int xpos) {
		// With a width of 1000 and xpos 1200 this is 1.2. Offsets 0, 1 and 1.5 then pick the page
		// at 1, which relies on items being sorted.
		float scrollOffset = getClientWidth() > 0 ? (float) xpos / getClientWidth() : 0;
		PageItemInfo found = null;
		for (PageItemInfo ii : items) {
			if (found == null || ii.offset <= scrollOffset)
				found = ii;
		}
		return found;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured exactly: the client width times its weight, and the pager's
		// height inside its padding.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int width = getClientWidth();
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
				child.measure(MeasureSpec.makeMeasureSpec((int) (width * lp.widthFactor), MeasureSpec.EXACTLY), heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getClientWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			PageItemInfo ii = infoForChild(child);
			if (child.getVisibility() != GONE && ii != null) {
				// The page's offset in pager widths becomes its left edge in pixels from the
				// padding.
				int left = getPaddingLeft() + (int) (width * ii.offset);
				child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			}
		}
		// Unless the user or an animation moves it, the pager rests on the current page.
		if (!beingDragged && scrollState != SCROLL_STATE_SETTLING)
			scrollTo(scrollXForItem(currentItem), 0);
		// From now on setCurrentItem animates instead of waiting for layout.
		firstLayout = false;
		pageScrolled(getScrollX());
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (adapter == null)
			return false;
		if (direction < 0)
			return getScrollX() > 0;
		if (direction > 0)
			return getScrollX() < (int) (getClientWidth() * lastOffset);
		return false;
	}

	private void pageScrolled(int xpos) {
		int width = getClientWidth();
		PageItemInfo ii = infoForScrollPosition(xpos);
		if (ii == null || width <= 0)
			return;
		// How far the view has scrolled into the left page, as a fraction of that page. With a
		// width of 1000, xpos 1200 and the page at offset 1 with weight 0.5, this is (1.2 - 1) /
		// 0.5 = 0.4, passed as 400 px.
		float pageOffset = ((float) xpos / width - ii.offset) / ii.widthFactor;
		if (pageChangeListener != null)
			pageChangeListener.onPageScrolled(ii.position, pageOffset, (int) (pageOffset * width));
		if (pageTransformer != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// The child's left edge relative to the view's left edge, in pager widths; 0 is a
				// page starting at the left edge and -1 one a full width to the left.
				float transformPos = (float) (child.getLeft() - getPaddingLeft() - xpos) / width;
				pageTransformer.transformPage(child, transformPos);
			}
		}
	}

	private void setScrollState(int state) {
		if (scrollState == state)
			return;
		scrollState = state;
		if (pageChangeListener != null)
			pageChangeListener.onPageScrollStateChanged(state);
	}

	private void smoothScrollTo(int x) {
		int dx = x - getScrollX();
		// With no distance or no width yet, it jumps at once and reports idle without animating.
		if (dx == 0 || getClientWidth() <= 0) {
			completeScroll();
			scrollTo(x, 0);
			pageScrolled(x);
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		// 100 ms plus 100 ms per pager width moved, capped at 600: moving 1.5 widths takes 250 ms.
		int duration = Math.min((int) ((Math.abs(dx) / (float) getClientWidth() + 1) * 100), MAX_SETTLE_DURATION);
		scroller.startScroll(getScrollX(), 0, dx, 0, duration);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		// Called while drawing. Each frame moves to the Scroller's position and asks for another
		// frame; once the Scroller is done, the settle ends as idle.
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			if (x != getScrollX()) {
				scrollTo(x, 0);
				pageScrolled(x);
			}
			ViewCompat.postInvalidateOnAnimation(this);
		} else if (scrollState == SCROLL_STATE_SETTLING) {
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	/** Ends a running settle on its final position. */
	private void completeScroll() {
		if (scrollState == SCROLL_STATE_SETTLING) {
			scroller.abortAnimation();
			// abortAnimation moves the Scroller's current position to its end, so this jumps to
			// where the settle was headed.
			int x = scroller.getCurrX();
			if (x != getScrollX()) {
				scrollTo(x, 0);
				pageScrolled(x);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Up or cancel ends the gesture and leaves the event with the children.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			endDrag();
			return false;
		}
		// Once a gesture is decided, later events skip the checks: a drag keeps taking them, and a
		// vertical gesture leaves them to the children.
		if (action != MotionEvent.ACTION_DOWN) {
			if (beingDragged)
				return true;
			if (unableToDrag)
				return false;
		}
		trackVelocity(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			startGesture(ev);
		} else if (action == MotionEvent.ACTION_MOVE) {
			startDragIfSideways(ev);
			if (beingDragged)
				performDrag(ev.getX());
		}
		// Returning true takes the rest of the gesture from the children, and it goes to
		// onTouchEvent.
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages there is nothing to drag; the event goes to the default View handling.
		if (adapter == null || adapter.getCount() == 0)
			return super.onTouchEvent(ev);
		trackVelocity(ev);
		boolean wasDragged = beingDragged;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startGesture(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged)
					startDragIfSideways(ev);
				if (beingDragged)
					performDrag(ev.getX());
				break;
			case MotionEvent.ACTION_UP:
				if (beingDragged) {
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					int totalDelta = (int) (ev.getX() - initialMotionX);
					// always=true makes the pager settle even on the current page, bringing it
					// back from a partial drag.
					setCurrentItemInternal(determineTargetPage(velocity, totalDelta), true, true);
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged)
					setCurrentItemInternal(currentItem, true, true);
				endDrag();
				break;
		}
		// Touches that are not a swipe go to the pager's own click handling.
		if (!wasDragged && !beingDragged) {
			super.onTouchEvent(ev);
		} else if (!wasDragged) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		return true;
	}

	private void startGesture(MotionEvent ev) {
		// A touch during a settle ends it at once, so dragging starts from a still position.
		completeScroll();
		initialMotionX = lastMotionX = ev.getX();
		initialMotionY = ev.getY();
		beingDragged = false;
		unableToDrag = false;
	}

	/** A move past the touch slop that is more sideways than up or down starts a drag. */
	private void startDragIfSideways(MotionEvent ev) {
		float xDiff = Math.abs(ev.getX() - initialMotionX);
		float yDiff = Math.abs(ev.getY() - initialMotionY);
		// With a slop of 16 px, for example, a move of 20 px across and 10 down starts a drag,
		// while 5 across and 20 down marks the gesture as vertical.
		if (xDiff > touchSlop && xDiff > yDiff) {
			beingDragged = true;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(SCROLL_STATE_DRAGGING);
			// Starting from here keeps the page from jumping by the slop distance.
			lastMotionX = ev.getX();
		} else if (yDiff > touchSlop) {
			unableToDrag = true;
		}
	}

	private void performDrag(float x) {
		// Moving the finger left raises the scroll, so the strip follows the finger.
		float scrollX = getScrollX() + lastMotionX - x;
		scrollX = Math.max(0, Math.min(scrollX, getClientWidth() * lastOffset));
		// The fraction cut off by the int scroll stays in lastMotionX, so slow drags do not lose
		// sub-pixel movement.
		lastMotionX = x + (scrollX - (int) scrollX);
		scrollTo((int) scrollX, getScrollY());
		pageScrolled((int) scrollX);
	}

	/**
	 * A fling goes one page on in its direction; otherwise the pager settles on the page that
	 * shows the most.
	 */
	private int determineTargetPage(int velocity, int totalDelta) {
		PageItemInfo ii = infoForScrollPosition(getScrollX());
		float pageOffset = ((float) getScrollX() / getClientWidth() - ii.offset) / ii.widthFactor;
		if (Math.abs(totalDelta) > flingDistance && Math.abs(velocity) > minimumVelocity)
			return velocity > 0 ? ii.position : ii.position + 1;
		// Rounds the position: pageOffset 0.4 on page 2 gives 2 and 0.6 gives 3;
		// setCurrentItemInternal clamps the result.
		return (int) (ii.position + pageOffset + 0.5f);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	private void endDrag() {
		beingDragged = false;
		unableToDrag = false;
		if (velocityTracker != null) {
			// The tracker lasts one gesture; trackVelocity obtains a new one on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void sortChildDrawingOrder() {
		drawingOrderedChildren.clear();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			((PagerLayoutParams) child.getLayoutParams()).childIndex = i;
			drawingOrderedChildren.add(child);
		}
		Collections.sort(drawingOrderedChildren, new DecorPositionComparator());
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Children added or removed since the last sort force a new sort.
		if (drawingOrderedChildren.size() != childCount)
			sortChildDrawingOrder();
		// With reverseDrawingOrder the sorted list is read from its end.
		int index = reverseDrawingOrder ? childCount - 1 - i : i;
		return ((PagerLayoutParams) drawingOrderedChildren.get(index).getLayoutParams()).childIndex;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new PagerLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Params from elsewhere are replaced by defaults, and their values are dropped.
		return generateDefaultLayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof PagerLayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new PagerLayoutParams(getContext(), attrs);
	}
}
