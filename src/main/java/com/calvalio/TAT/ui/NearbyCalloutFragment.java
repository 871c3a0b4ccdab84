/*
 * Fragment whose spacer sits over the map view that TransitActivity owns. It forwards touches on
 * the spacer to that map view and moves the map, the me pin and the callout by translation as the
 * list scrolls or expands. layoutViews is the central step: it takes the parent's top less the
 * toolbar, halves it and translates the views by it. It is reached from list scrolls, camera
 * changes, callout changes and updateSpacer. measureMap caches the visible map height, which
 * updateSpacer turns into the spacer's minimum height. Most callbacks return early while activity
 * is null.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.TransitBitmaps;

/**
 * A transparent spacer laid over the shared map: touches on it are forwarded to the map, and the
 * map, "me" pin and callout are shifted so the visible part of the map stays centred above the
 * list.
 */
public class NearbyCalloutFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, GoogleMap.OnCameraChangeListener, SizeChangeListener {
	/**
	 * Set in onAttach and cleared in onDetach; callbacks check it before using the map.
	 */
	TransitActivity activity;

	private View spacer;
	private View mapView;
	private ImageView mePin;

	private View.OnClickListener clickListener;

	/**
	 * Visible map height in pixels; 0 means not measured yet.
	 */
	private int mapHeight = 0;
	private int toolbarHeight = 0;
	/**
	 * Reported by onSizeChanged and subtracted from the map height.
	 */
	private int bottomInset = 0;

	/**
	 * expanded decides the spacer height and whether the map is translated; touching is true from
	 * down until up or cancel on the spacer.
	 */
	private boolean expanded;
	private boolean touching;

	private View callout;
	/**
	 * Kept apart from the callout view so that a value set before onViewCreated can be applied
	 * then.
	 */
	private boolean calloutVisible = false;

	private int spacerOffset;

	public boolean isTouching() {
		return touching;
	}

	/** True while the map view is still being moved by an animation. */
	public boolean isAnimating() {
		// A view with no animation, or one not yet started or already ended, counts as idle.
		Animation animation = mapView != null ? mapView.getAnimation() : null;
		return animation != null && animation.hasStarted() && !animation.hasEnded();
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = (TransitActivity) activity;
		// The map view is in the activity's layout, not this fragment's, so it is looked up
		// through the activity.
		mapView = this.activity.findViewById(R.id.map);
		// The spacer is this much shorter when expanded, so the list can cover the lower part of
		// the map.
		spacerOffset = (int) DisplayUnits.dipToPx(120, super.getResources());

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			// An unmeasured toolbar reports 0, so it is measured here to get a real height before
			// first layout.
			if (toolbar.getMeasuredHeight() == 0)
				toolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			toolbarHeight = toolbar.getMeasuredHeight();
		} else {
			// Without a toolbar, the action bar dimension stands in for its height.
			toolbarHeight = super.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nearby_spacer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		spacer = view.findViewById(R.id.nearby_spacer);
		spacer.setOnTouchListener(this);

		mePin = (ImageView) view.findViewById(R.id.me_pin);
		mePin.setImageBitmap(TransitBitmaps.getDotBitmap(0xffb91ebe, super.getContext()));

		callout = view.findViewById(R.id.callout);
		callout.findViewById(R.id.from_here).setOnClickListener(this);
		callout.findViewById(R.id.to_here).setOnClickListener(this);

		// Spacer height depends on the map's laid-out height, so it is computed again after the
		// first layout pass.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new OneShotLayoutListener(this, view));

		// Applies a visibility set through setCalloutVisible before the view existed.
		if (calloutVisible)
			callout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without an attached activity or a map, the pin keeps its current visibility.
		if (activity == null || activity.getMap() == null)
			return;

		CameraPosition pos = activity.getMap().getCameraPosition();
		Location last = activity.getLastLocation();

		// The pin is shown when there is no known location or the camera is more than 50 m away from it
		boolean farFromLast = last == null || DistanceUtils.distanceBetween(pos.target, last) > 50.0F;
		mePin.setVisibility(farFromLast ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		View rootView = super.getView();
		// Listens for the root view's next global layout, since sizes after the change are known
		// only then.
		if (rootView != null)
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSyncListener(this, rootView));
	}

	public void resetMapPosition() {
		// A zero translation also sets the map padding back to the toolbar height (see
		// translateView).
		if (mapView != null)
			translateView(mapView, 0);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// From here on, callbacks that check activity do nothing.
		activity = null;
	}

	@Override
	public void onClick(View v) {
		// Clicks from the callout buttons are ignored while the callout is hidden.
		if (callout.getVisibility() != View.VISIBLE)
			return;

		if (clickListener != null) {
			clickListener.onClick(v);
			// The pin is hidden only after a click listener has handled a callout button.
			mePin.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false while detached lets the touch go on to other views.
		if (activity == null)
			return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				break;
		}

		// Forward the touch to the map, shifted into the map's coordinates
		if (!calloutVisible && super.getView() != null) {
			// With the callout shown, the event reaches the map without a shift.
			int[] mapPos = new int[2];
			int[] viewPos = new int[2];
			mapView.getLocationOnScreen(mapPos);
			super.getView().getLocationOnScreen(viewPos);
			// The shift is this view's screen top minus the map's. Example: view at 200 px and map
			// at 56 px on screen, so a touch at y 10 reaches the map at y 154.
			event.offsetLocation(0, viewPos[1] - mapPos[1]);
		}
		// Always consumes the event, so the spacer itself never scrolls the list.
		mapView.dispatchTouchEvent(event);

		return true;
	}

	@Override
	public void onCameraChange(CameraPosition pos) {
		if (activity != null) {
			Location last = activity.getLastLocation();

			boolean farFromLast = last == null || DistanceUtils.distanceBetween(pos.target, last) > 50.0F;
			mePin.setVisibility(farFromLast ? View.VISIBLE : View.INVISIBLE);
			// Callout visibility is applied again on every camera move.
			callout.setVisibility(calloutVisible ? View.VISIBLE : View.GONE);

			// The pin position is only recalculated when it becomes visible.
			if (farFromLast)
				layoutViews();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		// Each list scroll moves the map and pin to follow the list's new top.
		if (activity != null)
			layoutViews();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void setExpanded(boolean expand) {
		// Comparing before assigning avoids re-measuring when the state did not change.
		boolean needsUpdate = expanded != expand;
		expanded = expand;

		if (needsUpdate)
			updateSpacer(true);
	}

	public void setCalloutVisible(boolean visible) {
		// Stored even without a view, so onViewCreated can apply it later.
		calloutVisible = visible;
		if (activity != null && callout != null) {
			callout.setVisibility(visible ? View.VISIBLE : View.GONE);
			// layoutViews checks calloutVisible to decide whether the pin moves, so it runs after
			// the state changes.
			layoutViews();
		}
	}

	void updateSpacer(boolean remeasure) {
		if (spacer != null) {
			// Measuring again picks up a changed map size; setMinimumHeight plus requestLayout
			// makes the spacer take the new height.
			measureMap(remeasure);
			// Example: map 1000 px and spacerOffset 300 px give 700 px when expanded and 1000 px
			// when collapsed.
			int expectedHeight = expanded ? mapHeight - spacerOffset : mapHeight;
			spacer.setMinimumHeight(expectedHeight);
			spacer.requestLayout();

			// The views are placed again because the spacer height and the expanded state both
			// change their translation.
			layoutViews();
		}
	}

	private void layoutViews() {
		// The parent's top gives the list's position, so nothing moves without a parent.
		if (super.getView() == null || super.getView().getParent() == null)
			return;

		measureMap(false);

		// The parent's top is how far the list has moved down, less the toolbar; half of that
		// re-centres the map.
		int mapSurplus = ((ViewGroup) super.getView().getParent()).getTop() - toolbarHeight;
		// Example: parent top 456 px and toolbar 56 px give a surplus of 400 and a half of 200, so
		// the pin moves up 228 px and the expanded map down 200 px less half the pin size.
		int halfSurplus = mapSurplus >> 1;

		int translation = -halfSurplus;

		if (!calloutVisible) {
			// The pin is kept in place while the callout is shown.
			int pinTranslation = translation - (toolbarHeight / 2);
			// A visible pin follows the list; a hidden one has its animation cleared, which drops
			// any offset held that way below API 11.
			if (mePin.getVisibility() == View.VISIBLE)
				translateView(mePin, pinTranslation);
			else
				mePin.clearAnimation();
		}

		if (expanded) {
			// The map moves down by half the surplus, less half a pin size, so the pin tip lines
			// up with the camera centre.
			translateView(mapView, halfSurplus + (-super.getResources().getDimensionPixelSize(R.dimen.me_pin_size) >> 1));
		} else {
			// Collapsed, the map stays untranslated and its padding is the toolbar height.
			translateView(mapView, 0);
		}
	}

	private void measureMap(boolean remeasure) {
		// Measured once and cached unless remeasure is true; if the map height is 0, the screen
		// height is used instead.
		if (mapHeight == 0 || remeasure) {
			// getHeight is 0 before the map view is laid out.
			mapHeight = mapView.getHeight();
			if (activity != null && mapHeight == 0) {
				DisplayMetrics display = activity.getResources().getDisplayMetrics();
				if (display != null)
					mapHeight = Math.max(mapHeight, display.heightPixels);
			}
			// Subtracting toolbar and bottom inset leaves only the visible map area.
			mapHeight -= toolbarHeight;
			// Example: a map height of 0 on a 1920 px screen gives 1920, then 1920 − 56 (toolbar)
			// − 96 (inset) = 1768.
			mapHeight -= bottomInset;
		}
	}

	private void translateView(View view, float translation) {

		if (view == mapView) {
			// For the padding, a zero translation is replaced by the toolbar height, so the map
			// padding still clears the toolbar.
			int offset = translation != 0 ? (int) DisplayUnits.dipToPx(55, super.getResources()) : 0;
			int padding = translation != 0 ? (int) Math.abs(translation) : toolbarHeight;

			// Top and bottom padding are equal, so the padded area stays centred in the map view.
			// Example: translation 200 and 55 dp at density 2 (110 px) give 310 px on each side.
			setMapPadding(offset + padding, offset + padding);
		}

		// Below API 11 setTranslationY is missing, so a zero-length animation that fills after is
		// used to hold the offset.
		if (Build.VERSION.SDK_INT >= 11) {
			view.setTranslationY(translation);
		} else {
			TranslateAnimation animation = new TranslateAnimation(0, 0, translation, translation);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	private void setMapPadding(int top, int bottom) {
		// Padding is skipped without an attached activity or a map.
		if (activity != null && activity.getMap() != null)
			activity.getMap().setPadding(0, top, 0, bottom);
	}

	@Override
	public void onSizeChanged(int w, int bottomInset) {
		// The width is ignored; only the inset changes the visible map height.
		this.bottomInset = bottomInset;

		// A new inset changes the map height, so the cached height is measured again.
		updateSpacer(true);
	}

}
