/*
 * Tests the app's ViewPager over DirectionsAdapter, which pages a list of strings. Each page is a
 * TextView tagged with its string, matchesTag compares tags by equality, and indexOf answers -2
 * for a string no longer in the list. Each test sets the adapter and lays the pager out at 400 by
 * 100 pixels, so a page of weight 1 is 400 wide. It then drives the pager with setCurrentItem,
 * synthetic swipes or adapter changes. A PageChangeListener records selection and state events in
 * order. settle advances the main looper and calls computeScroll so a running scroll reaches its
 * end before the scroll position is checked.
 */
package com.calvalio.TAT.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.TAT.adapter.WeightedAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pager of a nearby cell, over an adapter used the way RouteDirectionAdapter pages a line's
 * directions: a page shows its item, is matched to it by equality, and a gone item gives -2.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {

	/**
	 * Weights default to 1 for any index without an entry in weights, and the realtime suffix is
	 * appended to every page text when a page is bound.
	 */
	static class DirectionsAdapter extends WeightedAdapter {
		final List<String> directions;
		final List<Float> weights = new ArrayList<Float>();
		String realtime = "";

		DirectionsAdapter(String... directions) {
			this.directions = new ArrayList<String>(Arrays.asList(directions));
		}

		@Override
		public float getWeight(int index) {
			// Missing weights count as 1, so a test that adds none gets full-width pages.
			return index < weights.size() ? weights.get(index) : 1F;
		}

		@Override
		public boolean matchesTag(View view, Object object) {
			// Ties a page to its item by tag equality, so the pager can find an item's page after
			// positions shift.
			return view.getTag().equals(object);
		}

		@Override
		public int indexOf(Object object) {
			int index = directions.indexOf(object);
			// A present item returns its current index, which is how South moves from position 1
			// to 0 once North is removed.
			return index != -1 ? index : -2;
		}

		@Override
		public int getCount() {
			return directions.size();
		}

		@Override
		public Object getItem(int position) {
			return directions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a given view; the text gets the realtime suffix while the tag stays the bare
			// direction, so matchesTag is not affected by the suffix.
			TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			view.setText(directions.get(position) + realtime);
			view.setTag(directions.get(position));
			return view;
		}
	}

	private ViewPager pager;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		pager = new ViewPager(context, null);
		pager.setOnPageChangeListener(new PageChangeListener() {
			@Override
			public void onPageScrolled(int index, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				events.add("selected " + index);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				events.add("state " + state);
			}
		});
	}

	private void layout() {
		// The pager's width of 400 is the base for page widths and for page positions in multiples
		// of 400.
		pager.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		pager.layout(0, 0, 400, 100);
	}

	/** Lets the settle animation run to its end. */
	private void settle() {
		// Advances the looper clock by a second, then runs computeScroll by hand, since no drawing
		// happens to call it.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		pager.computeScroll();
		pager.computeScroll();
	}

	private String pageText(int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// Finds a page by its left edge, position times 400 past the left padding; this holds
			// only while pages are full width, as in the data test.
			if (child.getLeft() == pager.getPaddingLeft() + position * 400)
				return ((TextView) child).getText().toString();
		}
		return null;
	}

	private void swipe(float fromX, float toX, long durationMs) {
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		for (int step = 1; step <= 10; step++) {
			// Ten evenly spaced moves over durationMs: a short duration gives a fast fling, a long
			// one a slow drag.
			long time = down + durationMs * step / 10;
			pager.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 50, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + durationMs, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	@Test
	public void pagesAreSizedByWeightAndTheCurrentOneIsShown() {
		DirectionsAdapter adapter = new DirectionsAdapter("North", "South", "East");
		// Weights 1, 0.5 and 1 on a 400 px pager give widths 400, 200 and 400, and lefts 0, 400
		// and 600.
		adapter.weights.addAll(Arrays.asList(1F, 0.5F, 1F));
		pager.setAdapter(adapter);
		pager.setCurrentItem(1);
		layout();

		assertEquals(3, pager.getChildCount());
		assertEquals(Arrays.asList(400, 200, 400), Arrays.asList(pager.getChildAt(0).getWidth(), pager.getChildAt(1).getWidth(), pager.getChildAt(2).getWidth()));
		assertEquals(Arrays.asList(0, 400, 600), Arrays.asList(pager.getChildAt(0).getLeft(), pager.getChildAt(1).getLeft(), pager.getChildAt(2).getLeft()));
		// Set before the first layout: no animation, and the pager rests on the page.
		assertEquals(400, pager.getScrollX());
		// Only the selection is reported, with no state events, because nothing animated.
		assertEquals(Arrays.asList("selected 1"), events);
		// The last page may not scroll past the end: its left edge stops where it fills the view.
		pager.setCurrentItem(2);
		settle();
		assertEquals(2, pager.getCurrentItem());
		// Pages end at 1000 and the view is 400 wide, so the largest scroll is 600, which is page
		// 2's own left edge.
		assertEquals(600, pager.getScrollX());
		assertFalse(pager.canScrollHorizontally(1));
		assertTrue(pager.canScrollHorizontally(-1));
	}

	@Test
	public void setCurrentItemScrollsThereAndNotifies() {
		pager.setAdapter(new DirectionsAdapter("North", "South", "Uber"));
		final List<Float> transforms = new ArrayList<Float>();
		// Records positions only for the South page, so the list traces that page's way into view.
		pager.setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				if ("South".equals(view.getTag()))
					transforms.add(position);
			}
		});
		layout();
		assertEquals(0, pager.getScrollX());

		pager.setCurrentItem(1);
		// After layout the change animates: the selection is reported at once, followed by state
		// 2, while state 0 comes only after settle.
		assertEquals(Arrays.asList("selected 1", "state 2"), events);
		settle();
		assertEquals(400, pager.getScrollX());
		assertEquals(Arrays.asList("selected 1", "state 2", "state 0"), events);
		// The page moved in from the right and ends centred.
		assertTrue(transforms.get(0) > 0);
		assertEquals(0F, transforms.get(transforms.size() - 1), 0F);

		// The same page again is no change; past the end is the last page.
		pager.setCurrentItem(1);
		pager.setCurrentItem(7);
		settle();
		// The repeated 1 adds no events, so index 3 is the selection for 7, clamped to the last
		// page at 2 × 400 = 800 px.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(800, pager.getScrollX());
		assertEquals("selected 2", events.get(3));
	}

	@Test
	public void aSwipeChangesDirectionAndAShortDragSpringsBack() {
		pager.setAdapter(new DirectionsAdapter("North", "South"));
		layout();

		// A 250 px leftward fling in 100 ms moves to the next page.
		swipe(300, 50, 100);
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(400, pager.getScrollX());
		assertEquals(Arrays.asList("state 1", "selected 1", "state 2", "state 0"), events);

		events.clear();
		// A slow 100 px drag over three seconds, a quarter of a page, leaves page 1 selected and
		// scrolls back to 400.
		swipe(100, 200, 3000);
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(400, pager.getScrollX());
		assertFalse(events.contains("selected 0"));
	}

	@Test
	public void pagesFollowTheAdaptersData() {
		DirectionsAdapter adapter = new DirectionsAdapter("North", "South", "East");
		pager.setAdapter(adapter);
		pager.setCurrentItem(1);
		layout();
		events.clear();

		// The first direction goes: South moves to position 0 and stays the current page.
		adapter.directions.remove("North");
		adapter.notifyDataSetChanged();
		layout();
		assertEquals(2, pager.getChildCount());
		// South was at index 1; indexOf now gives 0, so the current item and scroll follow it to
		// 0.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, pager.getScrollX());
		assertEquals("South", pageText(0));
		assertEquals("East", pageText(1));

		// Pages that stay are bound again, as when realtime departures are turned on.
		adapter.realtime = " live";
		// Rebinds the pages that stay through getView, so their text picks up the suffix.
		adapter.notifyDataSetChanged();
		layout();
		assertEquals("South live", pageText(0));
		assertEquals("East live", pageText(1));

		// A direction added without a notice shows once the pages are refreshed.
		adapter.directions.add("Uber");
		// refreshPages picks up the added item without a notify call.
		pager.refreshPages();
		layout();
		assertEquals(3, pager.getChildCount());
		assertEquals("Uber live", pageText(2));
		// Events were cleared before the first change, so none of the three changes reported a
		// selection or state event, even though the current index went from 1 to 0.
		assertTrue(events.isEmpty());
	}
}
