/*
 * Abstract base for route screens that shows a coloured header: route number, branch label, route
 * images, and a tab strip. The strip has one tab per direction, or a single tab when a destination
 * stop is given. onViewCreated reads the "route", "stop" and "allRoute" arguments. updateHeader
 * and onIndexChanged dereference nearbyRoute, so they need a route argument first. Map subclasses
 * get a social menu item that opens the chat screen. Static helpers tint overscroll glows, partly
 * through reflection on framework fields.
 */
package com.calvalio.TAT.routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.nearby.NearbyRouteAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.ui.IndexListener;
import com.calvalio.TAT.ui.PagerSlidingTabStrip;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.FontUtil;

import java.lang.reflect.Field;

public abstract class RouteHeaderFragment extends MapBaseScreen implements
		IndexListener {
	/**
	 * Taken from the "route" argument in onViewCreated and null before that. onIndexChanged writes
	 * it back into the arguments so the chosen direction survives recreation.
	 */
	private NearbyRoute nearbyRoute;
	/**
	 * Package-visible so RouteHeaderLayoutListener can measure the name container inside it.
	 */
	View headerContainer;
	private TextView textViewRouteName;
	private ImageView routeImage;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * When set, updateTabs shows a single tab ending at this stop instead of one tab per
	 * direction.
	 */
	private Stop destinationStop;
	private boolean allRoute;
	private ImageView routeImageBackground;
	private TextView subTextView;

	/**
	 * Get {@link NearbyRoute} of this instance
	 */
	public NearbyRoute getRoute() {
		return nearbyRoute;
	}

	/**
	 * Get destination of this route
	 */
	public Stop getDestinationStop() {
		return destinationStop;
	}

	/**
	 * Active {@link NearbyRoute} is from all route section
	 */
	public boolean isAllRoute() {
		return allRoute;
	}

	/**
	 * Pager tab of this Fragment
	 */
	public PagerSlidingTabStrip getTabStrip() {
		return tabStrip;
	}

	public RouteHeaderFragment(TransitScreen screen) {
		super(screen);
		// Only the map subclass takes part in the options menu, matching the check in
		// onCreateOptionsMenu.
		if(this instanceof RouteMapFragment) {
			super.setHasOptionsMenu(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		headerContainer = view.findViewById(R.id.header_container);
		routeImage = (ImageView) view.findViewById(R.id.route_image_left);
		textViewRouteName = (TextView) view.findViewById(R.id.route_number);
		routeImageBackground = (ImageView) view.findViewById(R.id.route_image_right);
		subTextView = (TextView) view.findViewById(R.id.route_branch);
		textViewRouteName.setTypeface(FontUtil.getTypeface(view.getContext()));
		subTextView.setTypeface(FontUtil.getTypeface(view.getContext()));
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabStrip);
		Bundle args = super.getArguments();
		// With no arguments, the route, stop and allRoute fields keep their current values.
		if (args != null) {
			if (args.containsKey("route")) {
				nearbyRoute = (NearbyRoute) args.getSerializable("route");
				// Toolbar buttons are relabelled only for non-white route text colours.
				if (nearbyRoute != null && nearbyRoute.getTextColor() != Color.WHITE) {
					super.labelToolbarButtons(toolbar, nearbyRoute.getTextColor());
				}
			}
			if (args.containsKey("stop")) {
				destinationStop = (Stop) args.getSerializable("stop");
			} else {
				// Cleared explicitly so a stop from earlier arguments does not linger.
				destinationStop = null;
			}
			allRoute = args.getBoolean("allRoute", false);
		}
		ViewGroup.MarginLayoutParams routeImageMargin = (ViewGroup.MarginLayoutParams) this.routeImage.getLayoutParams();
		// The left route image's margin is forced to 0 on every view creation.
		routeImageMargin.leftMargin = 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item is added only for the map subclass with a route, and only when chat is
		// supported or this is a debug build.
		if(this instanceof RouteMapFragment && (TransitLib.getInstance(super.getContext()).chatSupported() || TransitActivity.debugBuild) && nearbyRoute != null) {
			Drawable socialIcon = android.support.v4.content.ContextCompat.getDrawable(super.getContext(), R.drawable.route_action_social);
			socialIcon.setColorFilter(nearbyRoute.getTextColor(), PorterDuff.Mode.SRC_IN);
			// The string resource ID doubles as the item ID, and onOptionsItemSelected matches on
			// it.
			MenuItem socialMenuItem = menu.add(0, R.string.transit_social, 0, R.string.transit_social).setIcon(socialIcon);
			MenuItemCompat.setShowAsAction(socialMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean segueTriggered;
		if (item.getItemId() == R.string.transit_social && nearbyRoute != null) {
			TransitLib.getInstance(super.getContext()).openLobby(nearbyRoute);
			Bundle launchData = new Bundle();
			launchData.putSerializable("route", nearbyRoute);
			Fragment chatFragment = new RouteState();
			chatFragment.setArguments(launchData);
			FragmentTransaction transaction = super.getActivity().getSupportFragmentManager().beginTransaction();
			// Replaces the screen container and pushes onto the back stack under the CHAT_SCREEN
			// name, so Back returns to this screen.
			transaction.replace(R.id.screen, chatFragment, TransitActivity.TransitScreen.CHAT_SCREEN.name());
			transaction.addToBackStack(TransitActivity.TransitScreen.CHAT_SCREEN.name());
			// A commit after the activity has saved its state throws IllegalStateException. It is
			// swallowed, so no transition happens but the item is still reported as handled.
			try {
				transaction.commit();
			} catch(IllegalStateException e) {
			}
			segueTriggered = true;
		} else {
			segueTriggered = super.onOptionsItemSelected(item);
		}
		return segueTriggered;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map view belongs to the activity, so its padding and vertical offset are reset to
		// zero each time this screen resumes.
		View mapView = super.getActivity().findViewById(R.id.map);
		if (mapView != null) {
			if (super.getMap() != null) {
				super.getMap().setPadding(0, 0, 0, 0);
			}
			TranslateAnimation mapTranslation;
			// Before Honeycomb there is no setTranslationY. A zero-length animation with fillAfter
			// pins the view at offset 0 instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mapView.setTranslationY(0.0f);
			} else {
				mapTranslation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
				mapTranslation.setDuration(0L);
				mapTranslation.setFillAfter(true);
				mapView.startAnimation(mapTranslation);
			}
		}
	}

	@Override
	public int getStatusBarColor() {
		// Falls back to the base colour until a route is loaded.
		return nearbyRoute != null ? nearbyRoute.getActionRowColor()
				: super.getStatusBarColor();
	}

	public void refresh(boolean initialLoad) {
		updateHeader(initialLoad, null);
	}

	public void updateHeader(boolean initialLoad, String titleOverride) {
		// Called directly with null loader and bitmap so the name-width check runs now.
		// loadRouteImages also receives it.
		android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap> layoutListener = new RouteHeaderLayoutListener(this);
		NearbyRouteAdapter.bindRouteLabels(textViewRouteName, subTextView, nearbyRoute);
		NearbyRouteAdapter.loadRouteImages(routeImage, routeImageBackground, textViewRouteName, nearbyRoute, layoutListener);
		layoutListener.onLoadComplete(null, null);
		// Requires nearbyRoute to be non-null.
		headerContainer.setBackgroundColor(nearbyRoute.getColor());
		updateTabs(initialLoad, titleOverride);
	}

	public void setRouteTitle(int stringRes) {
		textViewRouteName.setText(stringRes);
		textViewRouteName.setTextAppearance(super.getActivity(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
		textViewRouteName.setTextColor(Color.WHITE);
		android.widget.FrameLayout.LayoutParams textViewLayout = (android.widget.FrameLayout.LayoutParams) headerContainer.
				findViewById(R.id.route_name_container).getLayoutParams();
		textViewLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Same 40dp left alignment that RouteHeaderLayoutListener applies to over-wide names.
		textViewLayout.leftMargin = (int) DisplayUnits.dipToPx(40f, super.getResources());
	}

	@Override
	public void onIndexChanged(int index) {
		// Mutates the route's current direction. Only the branch label is rebound; passing null as
		// the name view leaves the route number untouched.
		nearbyRoute.changeDirection(index);
		super.getArguments().putSerializable("route", nearbyRoute);
		NearbyRouteAdapter.bindRouteLabels(null, subTextView, nearbyRoute);
	}

	private void updateTabs(boolean initialLoad, String titleOverride) {
		String title;
		tabStrip.setBackgroundDrawable(null);
		tabStrip.setIndicatorColor(nearbyRoute.getActionRowColor());
		tabStrip.setTextColor(nearbyRoute.getTextColor());
		tabStrip.setDividerColor(nearbyRoute.getTopGlossColor());
		tabStrip.setUnderlineColor(nearbyRoute.getActionRowColor());
		tabStrip.setTextSize(super.getResources().getDimensionPixelSize(R.dimen.medium));
		// Tabs are re-added after reset on every call.
		tabStrip.reset();
		// The page listener is registered only on the first load, not on later refreshes.
		if (initialLoad) {
			tabStrip.setOnPageChangeListener(this);
		}
		if (destinationStop == null) {
			for (RouteDirection direction : nearbyRoute.getDirections()) {
				// Headsign "Downtown" with stop "Main St" gives "Downtown\nMain St". A missing
				// stop gives "Downtown\n". The bold and size spans cover only the headsign's
				// characters.
				title = direction.getHeadsign() + "\n";
				if (direction.getStop() != null) {
					title += direction.getStop().getName();
				}
				SpannableString spannableTitle = new SpannableString(title);
				spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, direction.getHeadsign().length(), 0);
				spannableTitle.setSpan(new AbsoluteSizeSpan(
						getResources().getDimensionPixelSize(R.dimen.content)), 0,
						direction.getHeadsign().length(), 0);
				tabStrip.addTab(spannableTitle);
			}
		} else {
			// An empty or null override falls back to the current direction's headsign.
			if(CharSequenceUtils.isEmpty(titleOverride)) {
				titleOverride = nearbyRoute.getCurrentDirection().getHeadsign();
			}
			title = titleOverride + "\n" + destinationStop.getName();
			SpannableString allRouteTitle = new SpannableString(title);
			allRouteTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, titleOverride.length(), 0);
			allRouteTitle.setSpan(new AbsoluteSizeSpan(
					getResources().getDimensionPixelSize(R.dimen.content)), 0,
					titleOverride.length(), 0);
			tabStrip.addTab(allRouteTitle);
		}
		// A destination stop gives a single tab at index 0; otherwise the tab for the current
		// direction is selected.
		tabStrip.setCurrentItem(destinationStop == null ? nearbyRoute.getCurrentDirectionIndex() : 0);
	}

	protected void animateMarker(final Marker transitMarker, final LatLng toPosition, final boolean hideMarker) {
		// A null marker or target does nothing.
		if (transitMarker != null && toPosition != null) {
			final Handler handler = new Handler();
			final long start = SystemClock.uptimeMillis();
			final Projection proj = super.getMap().getProjection();
			// The start is sent to screen coordinates and back through the map projection. If no
			// start results, the marker jumps straight to the target without animating.
			final Point startPoint = proj.toScreenLocation(transitMarker.getPosition());
			final LatLng startLatLng = proj.fromScreenLocation(startPoint);
			final LinearInterpolator interpolator = new LinearInterpolator();
			if(startLatLng != null) {
				handler.post(new MarkerSlideAnimation(this, start, interpolator,
						toPosition, startLatLng, transitMarker, handler, hideMarker));
			} else {
				transitMarker.setPosition(toPosition);
			}
		}
	}

	public static void setOverscrollColor(Context c, View view,
			int glowColor) {
		// 3 sets both bits, tinting top and bottom glows.
		applyOverscrollColor(c, view, glowColor, 3);
	}

	/**
	 * Bit 1 of edges tints the top glow, bit 2 the bottom one; an untinted edge gets an effect that never draws.
	 */
	public static void applyOverscrollColor(Context c, View view,
			int glowColor, int edges) {
		// From Lollipop, EdgeEffect takes a colour, so new effects are swapped into the view's
		// private glow fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				final EdgeEffect topGlowEffect;
				if ((edges & 1) != 0) {
					topGlowEffect = new EdgeEffect(c);
					topGlowEffect.setColor(glowColor);
				} else {
					topGlowEffect = new CompatEdgeEffect(c);
				}

				final EdgeEffect bottomGlowEffect;
				if ((edges & 2) != 0) {
					bottomGlowEffect = new EdgeEffect(c);
					bottomGlowEffect.setColor(glowColor);
				} else {
					bottomGlowEffect = new CompatEdgeEffect(c);
				}
				
				Class<?> viewClass = view.getClass();
				// getDeclaredField searches only the exact class, and list views keep their glow
				// fields on AbsListView, so a subclass such as ListView would not find them.
				if(view instanceof AbsListView) {
					viewClass = AbsListView.class;
				}

				// Any reflection failure is caught and printed. If the bottom field fails, the top
				// one has already been replaced.
				Field reflectedField = viewClass
						.getDeclaredField("mEdgeGlowTop");
				reflectedField.setAccessible(true);
				reflectedField.set(view, topGlowEffect);

				reflectedField = viewClass.getDeclaredField("mEdgeGlowBottom");
				reflectedField.setAccessible(true);
				reflectedField.set(view, bottomGlowEffect);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Before Lollipop, the platform's overscroll_glow drawable is looked up by name and
			// given a SRC_ATOP colour filter.
			int glowDrawableId = c.getResources().getIdentifier(
					"overscroll_glow", "drawable", "android");
			Drawable overscrollGlow = ResourcesCompat.getDrawable(c.getResources(), glowDrawableId, null);
			if(overscrollGlow != null) {
				overscrollGlow.setColorFilter(glowColor,
						PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
}
