/*
 * Shows one transit route on a Google map next to a scrolling stop list, with live vehicle
 * markers. An ItineraryLoader hands an array of MapItinerary to onLoadFinished, which clears the
 * map, merges the stops into the list (collectStops, setItineraries), draws each itinerary's
 * polylines and stop markers, and posts a 0x03 message through TransitLib. TransitLib passes those
 * messages to handleMessage. A message with a payload adds, moves or removes vehicle markers, and
 * each vehicle is also mirrored as a pin image beside its list row. A message without one
 * schedules the next poll. The marker maps, closestMarker and selectedMarker are shared by all
 * these steps, clearMap empties them, onPause clears the map and onResume redraws it from the
 * cached array. Bottom sheets lead from a stop to its schedule, its connecting lines or stop
 * announcements.
 */
package com.calvalio.TAT.routing;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.StopAdapter;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.ItineraryLoader;
import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.cpp.VehicleLocation;
import com.calvalio.TAT.ui.HybridListView;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.MapReadyListener;
import com.calvalio.TAT.util.PolylineDecoder;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.TransitBitmaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RouteMapFragment extends RouteHeaderFragment implements Handler.Callback, LoaderManager.LoaderCallbacks<MapItinerary[]>, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, MapReadyListener {
	/**
	 * Set by drawStopMarkers to the schedule item of the stop flagged closest; handleMessage
	 * compares its departure with the current time before zooming to a vehicle.
	 */
	private ScheduleItem closestScheduleItem;
	/**
	 * Read from the arguments; when true, the first load centres on the closest marker even for
	 * the all-route view instead of fitting every stop.
	 */
	private boolean fromAnnouncement;

	/**
	 * Dot at the destination placemark, added by onMapReady. zoomToLocations uses its position in
	 * place of the device position.
	 */
	private Marker simulatedPinMarker = null;
	private Marker closestMarker = null;
	private Marker selectedMarker = null;
	/**
	 * Holds the closest-stop marker and the direction arrow markers, so that clearMap can remove
	 * them.
	 */
	private List<Marker> stopPolylineMarkers;
	/**
	 * Maps each drawn stop marker to its Stop; used for zoom visibility, tap lookups and
	 * findMarkerForStop.
	 */
	private Map<Marker, Stop> stopMarkers;
	/**
	 * Keyed by VehicleLocation.getVehiculeID(), so there is one marker per vehicle.
	 */
	private Map<String, Marker> vehicleMarkers;
	/**
	 * Gets three entries per drawn itinerary (underlay, past, future); onResume treats an empty
	 * list as a sign that the map was cleared and must be redrawn.
	 */
	private List<Polyline> polylines;
	/**
	 * -1 never equals a real zoom level, so the first camera change always evaluates stop
	 * visibility.
	 */
	private float currentZoom = -1;
	/**
	 * Set when the code itself selects a marker, so that the next onCameraChange keeps the
	 * selection; onCameraChange resets it after every call.
	 */
	private boolean ignoreCameraChange;

	private StopAdapter stopAdapter;
	private HybridListView stopList;
	/**
	 * Index of the closest stop in the merged stop list built by collectStops, or -1;
	 * animateVehiclePin uses it to turn a vehicle's stop index into a list row.
	 */
	private int closestStopIndex;
	RelativeLayout vehiclePins;
	LinearLayout scheduleWarning;
	/**
	 * True once the banner was dismissed in an earlier session or has already been shown during
	 * this one.
	 */
	private boolean bannerDismissed;
	/**
	 * Optional schedule item from the arguments; when present the loader targets it and direction
	 * changes do not reload.
	 */
	private ScheduleItem scheduleItem;

	private TimeZone itineraryTimeZone;

	SharedPreferences prefs;
	@SuppressWarnings("deprecation")
	Drawable vehicleImage;
	/**
	 * True while loadVehicleImage waits for the image; handleMessage then polls every second
	 * instead of every five.
	 */
	private boolean vehicleImageLoading;
	private Bitmap vehicleBitmap = null;

	/**
	 * True until the camera has been placed for the first loaded itineraries.
	 */
	private boolean firstLoad = true;

	/**
	 * Last array delivered by the loader, kept so that onResume can redraw it after clearMap.
	 */
	private MapItinerary[] itineraries;

	public RouteMapFragment() {
		super(TransitScreen.ITINERARY_SCREEN);

		// Created once per fragment instance, so the collections outlive a recreated view.
		stopPolylineMarkers = new ArrayList<Marker>();
		stopMarkers = new HashMap<Marker, Stop>();
		vehicleMarkers = new HashMap<String, Marker>();
		polylines = new ArrayList<Polyline>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setLocateButton(view.findViewById(R.id.current_location_button));

		prefs = super.getActivity().getSharedPreferences("Transit", 0);
		scheduleWarning = (LinearLayout) view.findViewById(R.id.schedule_warning);

		// Created only once per instance, so a recreated view reuses the same adapter and its
		// rows.
		if (stopAdapter == null) {
			stopAdapter = new StopAdapter(super.getActivity());
			stopAdapter.setClickListener(this);
		}

		vehiclePins = (RelativeLayout) view.findViewById(R.id.vehicles_pins);

		stopList = (HybridListView) view.findViewById(R.id.stop_list);
		stopList.setOnItemClickListener(this);
		stopList.setOnItemLongClickListener(this);
		stopList.setAdapter(stopAdapter);
		stopList.setMapView(super.getActivity().findViewById(R.id.map));
		stopList.setMap(super.getMap());
		stopList.setCurrentLocationButton(view.findViewById(R.id.current_location_button));
		stopList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Each pin's tag_scroll_y holds its y offset in the unscrolled list, so
				// subtracting the current scroll keeps it beside its row. clearAnimation stops any
				// running slide that would otherwise override the new position.
				int scrollY = getScrollY();
				for (int i = 0; i < vehiclePins.getChildCount(); i++) {
					View child = vehiclePins.getChildAt(i);
					child.clearAnimation();
					setViewTranslationY(child, (Float) child.getTag(R.id.tag_scroll_y) - scrollY);
				}
			}
		});

		// The all-route view removes the list margins.
		if (super.isAllRoute()) {
			((ViewGroup.MarginLayoutParams) stopList.getLayoutParams()).setMargins(0, 0, 0, 0);
		}

		((ImageButton) view.findViewById(R.id.warning_dismiss)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scheduleWarning.setVisibility(View.GONE);
				// Only the presence of this per-feed key is checked later (prefs.contains), never
				// its value.
				prefs.edit().putBoolean("vehicle_banner_" + getRoute().getFeedID(), true).apply();
			}
		});

		// Everything below needs a route. When there is none, onResume() leaves the screen.
		if (super.getRoute() != null) {
			itineraryTimeZone = TimeZone.getTimeZone(super.getRoute().getTimeZone());
			stopAdapter.setTimeZone(itineraryTimeZone);
			bannerDismissed = prefs.contains("vehicle_banner_" + super.getRoute().getFeedID());
			stopAdapter.setRoute(super.getRoute());
			Bundle args = super.getArguments();
			// Assumes the arguments bundle is present whenever a route is set.
			scheduleItem = (ScheduleItem) args.getSerializable("schedule");
			fromAnnouncement = args.getBoolean("fromAnnouncement");
			if (vehicleImage == null) {
				loadVehicleImage();
			}
			super.getLoaderManager().initLoader(R.id.loader_itineraries, null, this);
			// With a fixed schedule item the header shows that trip's headsign; otherwise the
			// header refreshes.
			if (scheduleItem != null) {
				super.updateHeader(false, scheduleItem.getHeadsign());
			} else {
				super.refresh(true);
			}

			if (super.getMap() != null) {
				// Seeds currentZoom so that onCameraChange reacts only when the zoom actually
				// differs from the current one.
				currentZoom = super.getMap().getCameraPosition().zoom;
			}

			RouteHeaderFragment.applyOverscrollColor(super.getActivity(), stopList, super.getRoute().getColor(), 2);
		}
	}

	/**
	 * The map is cleared whenever the fragment is hidden, so the cached itineraries are drawn
	 * again here, unless the loader has already re-delivered them to onLoadFinished on the way
	 * back, which drew them. handleMessage(null) restarts the vehicle poll loop.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (super.getRoute() == null) {
			super.getActivity().onBackPressed();
		}
		if (super.getMap() != null) {
			super.getMap().setOnMarkerClickListener(this);
			super.getMap().setOnInfoWindowClickListener(this);
		}
		TransitLib tlib = TransitLib.getInstance(super.getActivity());
		// From here on TransitLib delivers 0x03 messages to handleMessage; onPause unregisters
		// with null.
		tlib.registerCallback(0x03, this);
		if (itineraries != null) {
			handleMessage(null);
			if (polylines.isEmpty()) {
				for (MapItinerary itinerary : itineraries) {
					drawItinerary(itinerary);
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Unregistered before clearMap, so that no vehicle update lands on a map that is being
		// cleared.
		TransitLib.getInstance(super.getActivity()).registerCallback(0x03, null);
		clearMap();
		super.onPause();
		if (super.getMap() != null) {
			super.getMap().setOnMarkerClickListener(null);
			super.getMap().setOnInfoWindowClickListener(null);
		}
	}

	@Override
	public void onClick(View v) {
		Stop stop = (Stop) v.getTag(R.id.tag_announcement);
		if (stop != null) {
			showAnnouncementSheet(stop);
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		super.onCameraChange(position);

		// Stops switch between dots and hidden markers only when the zoom crosses the route type's
		// threshold. The state of the first marker other than the closest stands for all of them,
		// which avoids a full pass on every camera move. The closest marker is left unchanged.
		if (currentZoom != position.zoom && !stopMarkers.isEmpty()) {
			boolean useDots = position.zoom > getZoomForType();
			currentZoom = position.zoom;
			Iterator<Marker> markers = stopMarkers.keySet().iterator();
			Marker first = markers.next();
			if (first == closestMarker && markers.hasNext()) first = markers.next();
			if (first.isVisible() != useDots) {
				for (Marker marker : stopMarkers.keySet()) {
					if (marker != closestMarker) {
						marker.setVisible(useDots);
					}
				}
			}
		}

		// A camera move the code did not start, while the selected marker's info window is closed,
		// returns that marker to the normal dot and removes the bold row.
		if (selectedMarker != null && !ignoreCameraChange && !selectedMarker.isInfoWindowShown()) {
			int color = super.getRoute().getColor();
			if (!super.getRoute().isUseWhiteTextColor()) color = Color.BLACK;
			selectedMarker.setIcon(TransitBitmaps.createDotIcon(color, super.getResources()));
			stopAdapter.resetBoldIndex();
			selectedMarker = null;

		}
		ignoreCameraChange = false;
	}

	@Override
	public void onIndexChanged(int index) {
		super.onIndexChanged(index);
		AnalyticsTracker.getInstance(super.getActivity()).trackAction(R.string.stats_route_map, R.string.stats_route_map_switch_direction);
		// Reloads only when no fixed schedule item is set. The banner flag is read again so that
		// an undismissed banner can appear for the new direction.
		if (scheduleItem == null) {
			bannerDismissed = prefs.contains("vehicle_banner_" + super.getRoute().getFeedID());
			super.getLoaderManager().restartLoader(R.id.loader_itineraries, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Positions at or beyond the adapter's count are ignored.
		if (adapterView.getAdapter().getCount() > position) {
			final Stop stop = (Stop) adapterView.getAdapter().getItem(position);
			Resources m = super.getResources();
			Marker marker = null;
			if (stop != null) {
				// The closest stop's marker is kept in closestMarker; any other stop's marker is
				// found by an identity scan of stopMarkers.
				if (!stop.isClosest()) {
					for (Marker markerfromList : stopMarkers.keySet()) {
						if (stopMarkers.get(markerfromList) == stop) {
							marker = markerfromList;
							break;
						}
					}
				} else {
					marker = closestMarker;
				}

				if (marker != null) {
					int color = super.getRoute().getColor();
					if (!super.getRoute().isUseWhiteTextColor()) color = Color.BLACK;

					// In the all-route view a tap opens the stop's schedule. Otherwise, tapping
					// the already selected stop reopens its info window, and any other tap moves
					// the enlarged dot to the new marker and bolds its row.
					if (!super.isAllRoute()) {
						if (marker == selectedMarker) {
							selectedMarker.showInfoWindow();
						} else {
							if (selectedMarker != null) {
								selectedMarker.setIcon(TransitBitmaps.createDotIcon(color, m));
							}
							selectedMarker = marker;
							selectedMarker.setIcon(TransitBitmaps.createDotIconScaled(color, m, true));

							int stopPosition = stopAdapter.getPosition(stop);
							if (stopPosition != -1) {
								stopAdapter.setBoldIndex(stopPosition);
							}

							// Set before the sheet opens, so that the next camera change does not
							// undo this selection.
							ignoreCameraChange = true;
							showStopActions(stop);
						}
					} else {
						showStopSchedule(stop);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView.getAdapter().getCount() > position) {
			final Stop stop = (Stop) adapterView.getAdapter().getItem(position);
			showStopActions(stop);
		}
		// Returning true consumes the long press, so onItemClick is not also called for it.
		return true;
	}

	@Override
	public Loader<MapItinerary[]> onCreateLoader(int id, Bundle args) {
		// The loader captures the current route and scheduleItem; restartLoader in onIndexChanged
		// builds a new one after a direction switch.
		return new ItineraryLoader(super.getActivity(), super.getRoute(), scheduleItem);
	}

	@Override
	public void onMapReady() {
		stopList.setMap(super.getMap());
		stopList.setMapView(super.getActivity().findViewById(R.id.map));
		// clearMap nulls simulatedPinMarker, so every onLoadFinished passes through here again and
		// re-adds the pin.
		if (simulatedPinMarker == null) {
			if (closestMarker != null) {
				super.moveToCoordinates(closestMarker.getPosition().latitude, closestMarker.getPosition().longitude, 15, false);
			}
			if (!super.isAllRoute() && super.getMap() != null) {
				LatLng destination = super.getToPlacemark().getLatLng();
				Location location = super.getLastLocation();
				// The pin appears only when a last location exists and is more than 50 from the
				// destination as measured by DistanceUtils.distanceBetween.
				if (location != null && DistanceUtils.distanceBetween(destination, location) > 50) {
					Bitmap dot = TransitBitmaps.getDotBitmap(ContextCompat.getColor(super.getContext(), R.color.simulated_pin), super.getContext());
					MarkerOptions options = new MarkerOptions().position(destination);
					options.icon(BitmapDescriptorFactory.fromBitmap(dot)).anchor(0.5f, 0.5f);
					simulatedPinMarker = super.getMap().addMarker(options);
				}
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<MapItinerary[]> loader, MapItinerary[] itineraries) {
		// Stored even when null or empty; in that case the map and the list are left untouched.
		this.itineraries = itineraries;
		if (itineraries != null && itineraries.length > 0) {
			// Clears first so that onMapReady re-adds the simulated pin. setItineraries fills the
			// list before drawing, and drawing sets closestMarker, which the camera step below
			// needs.
			clearMap();
			onMapReady();
			LatLngBounds.Builder bounds = LatLngBounds.builder();
			setItineraries(itineraries);
			for (MapItinerary itinerary : itineraries) {
				drawItinerary(itinerary);

				for (Stop stop : itinerary.getStops()) {
					bounds.include(stop.getPosition());
				}
			}
			// The camera is placed only on the first delivery: the all-route view fits every stop,
			// otherwise it centres on the closest marker at zoom 15.
			if (firstLoad) {
				if (super.isAllRoute() && !fromAnnouncement) {
					super.moveToBounds(bounds.build(), false);
				} else if (closestMarker != null) {
					super.moveToCoordinates(closestMarker.getPosition().latitude, closestMarker.getPosition().longitude, 15, false);
				}
				firstLoad = false;
			}
			TransitLib tlib = TransitLib.getInstance(super.getActivity());
			// Posted with no delay, this starts the first handleMessage call for vehicles.
			tlib.postMessage(tlib.obtainMessage(0x03), 0);
		}
	}

	@Override
	public void onLoaderReset(Loader<MapItinerary[]> loader) {
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Stop stop = stopMarkers.get(marker);
		if (stop != null) {
			showStopActions(stop);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Ignored while detached or without a map; every call returns true.
		if (super.isAdded() && super.getMap() != null) {
			if (msg != null && msg.obj != null) {
				// True only while no vehicle marker exists yet, which is the case on the first
				// update after clearMap.
				boolean firstUpdate = vehicleMarkers.size() == 0;
				// The payload must be a VehicleLocation[][] holding at least three arrays, handled
				// in the order below.
				VehicleLocation[][] positions = (VehicleLocation[][]) msg.obj;
				MarkerOptions options = createVehicleMarkerOptions();
				// Newly reported vehicles
				for (VehicleLocation location : positions[0]) {
					options.position(location.getPosition());
					if (location.isBasedOnSchedule()) {
						options.snippet(super.getString(R.string.calculated_location));
					} else {
						String snippetString = "4|" + location.getReportDate() + "|" + location.getAdditionalInfo();
						options.snippet(snippetString);
					}

					Marker marker = super.getMap().addMarker(options);
					animateVehiclePin(location);
					// put returns any marker already stored for this ID; that marker is removed
					// from the map, so each vehicle keeps one marker.
					Marker previousMarker = vehicleMarkers.put(location.getVehiculeID(), marker);
					if (previousMarker != null) {
						previousMarker.remove();
					}

					if (location.isClosest() && firstUpdate && closestScheduleItem != null && !super.isAllRoute()) {
						// 300000 ms is five minutes. The map zooms to the vehicle only if the
						// closest stop departs within five minutes and the first camera placement
						// has not happened yet.
						if (closestScheduleItem.getDeparture() - System.currentTimeMillis() <= 300000 && firstLoad) {
							zoomToLocations(location);
							firstLoad = false;
						}
					}
				}

				// Vehicles whose position changed
				for (VehicleLocation location : positions[1]) {
					Marker marker = vehicleMarkers.get(location.getVehiculeID());
					// A moved vehicle without a marker gets one from the shared options built
					// above; its snippet is set just below.
					if (marker == null) {
						options.position(location.getPosition());

						marker = super.getMap().addMarker(options);
						animateVehiclePin(location);

						vehicleMarkers.put(location.getVehiculeID(), marker);
					} else {
						// An existing marker slides to the new position through animateMarker
						// instead of being recreated.
						animateMarker(marker, location.getPosition(), false);
						animateVehiclePin(location);
					}

					if (location.isBasedOnSchedule()) {
						marker.setSnippet(super.getString(R.string.calculated_location));
					} else {
						String snippetString = "4|" + location.getReportDate() + "|" + location.getAdditionalInfo();
						marker.setSnippet(snippetString);
					}
				}

				// Vehicles no longer reported
				for (VehicleLocation location : positions[2]) {
					Marker marker = vehicleMarkers.get(location.getVehiculeID());
					if (marker != null) {
						marker.remove();
						vehicleMarkers.remove(location.getVehiculeID());
					}
				}
			} else {
				TransitLib tlib = TransitLib.getInstance(super.getActivity());
				Message newMsg = tlib.obtainMessage(0x03);

				// Polls every second while the vehicle image loads, then every 5 seconds; a line
				// without one shows its vehicles on the plain icon.
				if (!vehicleImageLoading) {
					// The result of refreshVehicleLocation decides whether the warning banner
					// appears; bannerDismissed limits it to one showing.
					boolean automatic = ItineraryLoader.refreshVehicleLocation(super.getRoute());
					if (!bannerDismissed && automatic) {
						scheduleWarning.setVisibility(View.VISIBLE);
						bannerDismissed = true;
					}
					tlib.postMessage(newMsg, 5000); // 5 second refresh rate
				} else {
					tlib.postMessage(newMsg, 1000);
				}
			}
		}
		return true;
	}

	private void animateVehiclePin(VehicleLocation location) {
		float relativeIndex = location.getIndex();
		// Row 0 of the list is the stop before the closest one. For example, with closestStopIndex
		// 2 a vehicle at index 3.5 becomes row 2.5.
		if (closestStopIndex > 0) {
			relativeIndex -= closestStopIndex - 1;
		}
		// Vehicles before the first listed row get no pin.
		if (stopAdapter != null && !(relativeIndex < 0)) {
			int scrollY = getScrollY();
			float rowHeight = DisplayUnits.dipToPx(50, super.getResources());
			// With 50 dp rows, a row of 2.5 and a 100 px row height puts the pin 250 px down, plus
			// half the gap between row and bitmap height, plus the header height.
			float pixelY = relativeIndex * rowHeight + (rowHeight - vehicleBitmap.getHeight()) / 2;
			pixelY += stopList.getHeaderHeight();

			ImageView imageView = null;
			for (int i = 0; i < vehiclePins.getChildCount(); i++) {
				View view = vehiclePins.getChildAt(i);
				if (location.getVehiculeID().equals(view.getTag(R.id.tag_id))) {
					imageView = (ImageView) view;
					break;
				}
			}

			// A new pin appears immediately (duration 0); an existing one slides for 500 ms from
			// its stored position.
			long duration = 0;
			if (imageView == null) {
				imageView = new ImageView(super.getActivity());
				imageView.setTag(R.id.tag_id, location.getVehiculeID());
				imageView.setTag(R.id.tag_scroll_y, pixelY);
				imageView.setImageBitmap(vehicleBitmap);
				vehiclePins.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				duration = 500;
			}
			// From Honeycomb on, translationY is animated; older versions use a TranslateAnimation
			// whose fillAfter keeps the end position.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ObjectAnimator animation = ObjectAnimator.ofFloat(imageView, "translationY", (Float) imageView.getTag(R.id.tag_scroll_y) - scrollY, pixelY - scrollY);
				animation.setDuration(duration);
				animation.start();
			} else {
				TranslateAnimation animation = new TranslateAnimation(0, 0, (Float) imageView.getTag(R.id.tag_scroll_y) - scrollY, pixelY - scrollY);
				animation.setDuration(duration);
				animation.setFillAfter(true);
				imageView.startAnimation(animation);
			}
			// Stores the unscrolled y, so the scroll listener and the next update start from here.
			imageView.setTag(R.id.tag_scroll_y, pixelY);
		}
	}

	final int getScrollY() {
		return stopList.getRealScrollY();
	}

	private void setItineraries(MapItinerary[] itineraries) {
		// The merged stop list feeds the adapter. Outside the all-route view the list keeps only
		// the stop before the first closest stop and every stop from it on.
		List<Stop> stops = collectStops(itineraries);

		stopAdapter.clear();
		closestStopIndex = -1;
		if (!super.isAllRoute()) {
			// With merged stops [A, B, C, D] and C closest, the adapter gets [B, C, D] and
			// closestStopIndex is 2; if several stops are flagged, the last one sets the index.
			for (int i = 0; i < stops.size(); i++) {
				if (stops.get(i).isClosest()) {
					closestStopIndex = i;
				}
				if (closestStopIndex != -1) {
					stopAdapter.add(stops.get(i));
				} else {
					if (i + 1 < stops.size() && stops.get(i + 1).isClosest()) {
						stopAdapter.add(stops.get(i));
					}
				}
			}
			// pastIndex is 1 when a row before the closest stop exists, otherwise 0; that row
			// marks the closest stop and starts out bold.
			int pastIndex = closestStopIndex > 0 ? 1 : 0;
			stopAdapter.setPastIndex(pastIndex);
			stopAdapter.setBoldIndex(pastIndex);
		} else {
			for (int i = 0; i < stops.size(); i++) {
				stopAdapter.add(stops.get(i));
			}
		}
	}

	/**
	 * Merges the stops of all itineraries in route order, keeping one stop per id. Each new stop
	 * is inserted after the last stop already matched. For A = [1, 2, 3] and B = [1, 4, 3]: 1
	 * matches at 0, 4 is inserted at 1 giving [1, 4, 2, 3], then 3 matches, so the result is [1,
	 * 4, 2, 3].
	 */
	private List<Stop> collectStops(MapItinerary[] itineraries) {
		List<Stop> stops = new ArrayList<Stop>();
		for (MapItinerary itinerary : itineraries) {
			int destinationIndex = 0;
			for (Stop stop : itinerary.getStops()) {
				boolean exists = false;
				for (int i = 0; i < stops.size(); i++) {
					if (stops.get(i).getId() == stop.getId()) {
						exists = true;
						destinationIndex = i + 1;
						break;
					}
				}
				if (!exists) {
					stops.add(destinationIndex, stop);
					destinationIndex++;
				}
			}
		}
		return stops;
	}

	/**
	 * Frames three points: the vehicle's reported position, the device (or the simulated pin when
	 * present) and the closest stop marker, which overwrites vehicleLocation's coordinates when it
	 * exists.
	 */
	private void zoomToLocations(VehicleLocation location) {
		Location deviceLocation = super.getLastLocation();
		Location vehicleLocation = location.toLocation();

		if (simulatedPinMarker != null) {
			deviceLocation.setLatitude(simulatedPinMarker.getPosition().latitude);
			deviceLocation.setLongitude(simulatedPinMarker.getPosition().longitude);
		}
		if (closestMarker != null) {
			vehicleLocation.setLatitude(closestMarker.getPosition().latitude);
			vehicleLocation.setLongitude(closestMarker.getPosition().longitude);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		View fragment = super.getView();
		if (fragment != null) {
			View stopNameFrame = fragment.findViewById(R.id.map_screen_header);
			// The header is measured so that its height can be subtracted from the screen height
			// passed as the usable map area.
			stopNameFrame.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int height = metrics.heightPixels - stopNameFrame.getMeasuredHeight();
			super.zoomToLocations(metrics.widthPixels, height, new Location[] { location.toLocation(), deviceLocation, vehicleLocation });
		}
	}

	private void drawItinerary(final MapItinerary itinerary) {
		if (super.getMap() != null) {
			drawPolylines(itinerary);
			drawStopMarkers(itinerary);
		} else {
			// Retries every 200 ms until the map exists.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					drawItinerary(itinerary);
				}
			}, 200);
		}
	}

	private MarkerOptions createVehicleMarkerOptions() {
		// The vehicle bitmap is built lazily on first use.
		if (vehicleBitmap == null) {
			updateVehicleIcon();
		}

		String code = super.getRoute().getMode();
		return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(vehicleBitmap)).anchor(0.5f, 0.5f).title(code).flat(true);
	}

	final void updateVehicleIcon() {
		// The icon is tinted with the route colour only for white-text routes, otherwise black.
		int iconColor = Color.BLACK;
		if (super.getRoute().isUseWhiteTextColor()) {
			iconColor = super.getRoute().getColor();
		}

		// BitmapDescriptorFactory needs Maps to be initialised; without a map that is done here
		// first.
		if (super.getMap() == null && TransitActivity.playServicesAvailable) {
			MapsInitializer.initialize(super.getContext());
		}
		vehicleBitmap = TransitBitmaps.createVehicleIcon(vehicleImage, iconColor, super.getContext());
		BitmapDescriptor asset = BitmapDescriptorFactory.fromBitmap(vehicleBitmap);
		// Markers that already exist are switched to the new icon, for example when the route
		// image finishes loading.
		if (vehicleMarkers != null) {
			for (Marker marker : vehicleMarkers.values()) {
				marker.setIcon(asset);
			}
		}
	}

	private void drawPolylines(MapItinerary itinerary) {
		Resources m = super.getResources();
		// The white underlay sits at z 100, below both coloured lines at z 200, and outlines them.
		PolylineOptions underlay = new PolylineOptions();
		underlay.color(Color.WHITE).zIndex(100);
		underlay.width(m.getDimension(R.dimen.white_polyline_size));

		PolylineOptions future = new PolylineOptions();
		future.zIndex(200);
		future.width(m.getDimension(R.dimen.color_polyline_size));
		PolylineOptions past = new PolylineOptions();
		past.zIndex(200);
		past.width(m.getDimension(R.dimen.color_polyline_size));

		// The past segment is the route colour blended halfway to white, or a partially
		// transparent black.
		if (super.getRoute().isUseWhiteTextColor()) {
			past.color(TransitBitmaps.interpolateColor(super.getRoute().getColor(), Color.WHITE, 0.5f));
			future.color(super.getRoute().getColor());
		} else {
			past.color(0xbb000000);
			future.color(Color.BLACK);
		}

		String shape = itinerary.getShape();
		if (shape != null) {
			List<LatLng> points = PolylineDecoder.decodePolyline(shape);
			underlay.addAll(points);

			int pastIndex = findClosestPointIndex(points, itinerary);
			for (int i = 0; i < points.size(); i++) {
				// The point at pastIndex goes into both lines so that they meet. With 10 points
				// and pastIndex 4, past holds 0 to 4 and future holds 4 to 9. With -1 every point
				// is future and past stays empty.
				if (i >= pastIndex) {
					future.add(points.get(i));
				}
				if (i <= pastIndex) {
					past.add(points.get(i));
				}
			}
		}

		polylines.add(super.getMap().addPolyline(underlay));
		polylines.add(super.getMap().addPolyline(past));
		polylines.add(super.getMap().addPolyline(future));
	}

	/**
	 * Returns the index of the shape point nearest to the first stop flagged closest, found by a
	 * linear scan; returns -1 when no stop is flagged or there are no points.
	 */
	private int findClosestPointIndex(List<LatLng> points, MapItinerary itinerary) {
		LatLng closestPosition = null;
		for (Stop stop : itinerary.getStops()) {
			if (stop.isClosest()) {
				closestPosition = stop.getPosition();
				break;
			}
		}

		int index = -1;
		if (closestPosition != null) {
			double closestDistance = Double.MAX_VALUE;
			for (int i = 0; i < points.size(); i++) {
				double distance = DistanceUtils.distanceBetween(points.get(i), closestPosition);
				if (distance < closestDistance) {
					closestDistance = distance;
					index = i;
				}
			}
		}

		return index;
	}

	private void drawStopMarkers(MapItinerary itinerary) {
		int color = Color.BLACK;
		if (super.getRoute().isUseWhiteTextColor()) {
			color = super.getRoute().getColor();
		}
		// The lighter colour, blended halfway to white, is used for stops before the closest one.
		int pastColor = TransitBitmaps.interpolateColor(color, Color.WHITE, 0.5f);

		Resources m = super.getResources();
		BitmapDescriptor lightIcon = TransitBitmaps.createDotIcon(pastColor, m);
		BitmapDescriptor darkIcon = TransitBitmaps.createDotIcon(color, m);

		boolean showAllPoints = super.getMap().getCameraPosition().zoom > getZoomForType();

		long previousTime = -1;
		Stop previousStop = null;
		// One options object is reused; every loop resets position, title and icon, but a snippet
		// carries over unless it is set again.
		MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f);
		List<ScheduleItem> scheduleItems = itinerary.getScheduleItems();

		final int count = itinerary.getStops().size();
		for (int i = 0; i < count; i++) {
			Stop stop = itinerary.getStops().get(i);
			options.position(stop.getPosition()).title(stop.getName()).icon(darkIcon);
			// The all-route view, and stops beyond the schedule list, get no snippet or schedule
			// data.
			if (!super.isAllRoute() && scheduleItems.size() > i) {
				ScheduleItem scheduleItem = scheduleItems.get(i);
				stop.setNextDeparture(scheduleItem.getDeparture());

				// previousTime stays -1 until the closest stop, so earlier stops get no snippet
				// and the light icon; onMarkerClick treats a null snippet as a past stop.
				if (previousTime != -1) {
					if (scheduleItem.isFrequency()) {
						// For a frequency trip the snippet holds the seconds since the closest
						// stop's departure: a departure 120000 ms after it gives "0<120".
						options.snippet("0<" + (scheduleItem.getDeparture() - previousTime) / 1000);
					} else {
						// Shift the departure from the device time zone to the itinerary's time zone
						long time = stop.getNextDeparture();
						// Example: with the device at UTC+1 and the itinerary at UTC-5 the time
						// moves back by six hours.
						time -= TimeZone.getDefault().getOffset(time);
						time += itineraryTimeZone.getOffset(time);
						if (stop.isTripAnnouncement()) {
							options.snippet("@t0|" + time);
						} else {
							options.snippet("@f0|" + time);
						}
					}
					options.icon(darkIcon);
				} else {
					options.snippet(null).icon(lightIcon);
				}

				// The closest stop overrides the snippet, starts the previousTime count and gets
				// the enlarged dot.
				if (stop.isClosest()) {
					closestScheduleItem = scheduleItem;
					if (scheduleItem.isFrequency()) {
						options.snippet("1<" + scheduleItem.getFrequencyHeadwaySec());
					} else {
						options.snippet("1|" + scheduleItem.getDeparture());
					}
					previousTime = scheduleItem.getDeparture();
					options.icon(TransitBitmaps.createDotIconScaled(color, m, true));
				} else if (previousStop != null && previousStop.isClosest()) {
					drawArrow(previousStop, stop);
				}
			}

			// Stops other than the closest appear only above the route type's zoom threshold,
			// matching onCameraChange.
			options.visible(stop.isClosest() || showAllPoints);

			Marker marker = super.getMap().addMarker(options);
			if (stop.isClosest()) {
				// The closest marker starts out selected with its info window open;
				// ignoreCameraChange keeps the first camera move from clearing that.
				selectedMarker = marker;
				ignoreCameraChange = true;

				closestMarker = marker;
				closestMarker.showInfoWindow();
				stopPolylineMarkers.add(marker);
			}
			stopMarkers.put(marker, stop);

			previousStop = stop;
		}
	}

	private void drawArrow(Stop previousStop, Stop stop) {
		Location previousLocation = previousStop.getLocation();
		Location location = stop.getLocation();
		// The bearing from the previous stop to this one orients the arrow icon.
		float bearing = previousLocation.bearingTo(location);

		int arrowColor = Color.BLACK;
		if (super.getRoute().isUseWhiteTextColor()) {
			arrowColor = super.getRoute().getColor();
		}

		BitmapDescriptor arrowIcon = TransitBitmaps.createDirectionArrowIcon(arrowColor, bearing, super.getResources());
		double deltaX = stop.getPosition().longitude - previousStop.getPosition().longitude;
		double deltaY = stop.getPosition().latitude - previousStop.getPosition().latitude;
		// Each anchor is 0 when the coordinate grows toward the next stop, 1 when it shrinks and
		// 0.5 when it is unchanged, and applies to the arrow placed at the previous stop.
		float anchorX = deltaX > 0 ? 0 : (deltaX < 0 ? 1.0f : 0.5f);
		float anchorY = deltaY > 0 ? 0 : (deltaY < 0 ? 1.0f : 0.5f);

		MarkerOptions options = new MarkerOptions().position(previousStop.getPosition());
		options.icon(arrowIcon).anchor(anchorX, anchorY);
		stopPolylineMarkers.add(super.getMap().addMarker(options));
	}

	/**
	 * Zoom above which every stop marker is shown: 12.5 for subway, 10.5 for train, 14.5 for all
	 * other types.
	 */
	private float getZoomForType() {
		float zoom;
		switch (super.getRoute().getType()) {
		case SUBWAY:
			zoom = 12.5f;
			break;
		case TRAIN:
			zoom = 10.5f;
			break;
		default:
			zoom = 14.5f;
			break;
		}
		return zoom;
	}

	private void clearMap() {
		// Removes every marker, polyline and pin and empties the collections, so a later draw and
		// the onResume check start from nothing.
		for (Marker marker : stopMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : stopPolylineMarkers) {
			marker.remove();
		}
		for (Marker marker : vehicleMarkers.values()) {
			marker.remove();
		}
		for (Polyline polyline : polylines) {
			polyline.remove();
		}
		stopMarkers.clear();
		stopPolylineMarkers.clear();
		vehicleMarkers.clear();
		polylines.clear();
		closestMarker = null;
		selectedMarker = null;
		if (simulatedPinMarker != null) {
			simulatedPinMarker.remove();
			simulatedPinMarker = null;
		}

		// Vehicle pin views beside the list are removed too; handleMessage recreates them on the
		// next update.
		vehiclePins.removeAllViews();
	}

	@SuppressWarnings("deprecation")
	private void loadVehicleImage() {
		// Only routes with a vehicle image load one; until then vehicleImageLoading speeds up
		// polling.
		if (super.getRoute().getVehicleImage() != null) {
			vehicleImageLoading = true;
			RouteImageUtility.loadVehicleImage(super.getActivity(), super.getRoute(), new Loader.OnLoadCompleteListener<Bitmap>() {
				@Override
				public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
					vehicleImageLoading = false;
					// The callback may arrive after the fragment was detached or with no bitmap;
					// in both cases the current icon stays.
					if (isAdded() && data != null) {
						vehicleImage = new BitmapDrawable(getResources(), data);
						updateVehicleIcon();
					}
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void setViewTranslationY(View view, float translation) {
		// Before Honeycomb a zero-length TranslateAnimation with fillAfter stands in for
		// setTranslationY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setTranslationY(translation);
		} else {
			TranslateAnimation animation = new TranslateAnimation(0, 0, translation, translation);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		super.moveToCoordinates(marker.getPosition().latitude, marker.getPosition().longitude, super.getMap().getCameraPosition().zoom, true);
		int event = 0;
		String snippet = marker.getSnippet();
		if (snippet != null) {
			// A snippet starting with "0" counts as a future stop and a null one as a past stop;
			// other markers count only if they are vehicle markers.
			if (snippet.startsWith("0")) {
				event = R.string.stats_route_map_tap_future_stop;
			}
		} else {
			event = R.string.stats_route_map_tap_past_stop;
		}
		if (event == 0 && vehicleMarkers.containsValue(marker)) {
			event = R.string.stats_route_map_tap_vehicle_annotation;
		}
		if (event != 0) {
			AnalyticsTracker.getInstance(super.getActivity()).trackAction(R.string.stats_route_map, event);
		}
		// Returning false lets the map also run its default marker-click behaviour.
		return false;
	}

	private void showStopSchedule(Stop stop) {
		// Replaces the screen with ScheduleFragment and adds it to the back stack, passing the
		// route, the stop and the all-route flag.
		AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_route_map, R.string.stats_route_map_stop_schedule);
		Bundle args = new Bundle();
		args.putSerializable("route", getRoute());
		args.putSerializable("stop", stop);
		args.putBoolean("allRoute", isAllRoute());

		Fragment schedule = new ScheduleFragment();
		schedule.setArguments(args);

		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.screen, schedule, TransitScreen.SCHEDULE_SCREEN.name());
		fragmentTransaction.addToBackStack(TransitScreen.SCHEDULE_SCREEN.name());
		// commit throws IllegalStateException after the activity saved its state; the tap is then
		// dropped silently.
		try {
			fragmentTransaction.commit();
		} catch (IllegalStateException e) {
		}
	}

	private void showConnectingLines(Stop stop) {
		AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_route_map, R.string.stats_route_map_connecting_lines);
		Bundle args = new Bundle();
		args.putSerializable("stop", stop);

		// Opens ConnectingLinesScreen for the stop, in the same way as showStopSchedule.
		Fragment connectingLines = new ConnectingLinesScreen();
		connectingLines.setArguments(args);

		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.screen, connectingLines, TransitScreen.CONNECTING_LINES.name());
		fragmentTransaction.addToBackStack(TransitScreen.CONNECTING_LINES.name());
		try {
			fragmentTransaction.commit();
		} catch (IllegalStateException e) {
		}
	}

	private Marker findMarkerForStop(Stop stop) {
		Marker marker = null;
		// Compares with equals across every entry; the last match wins and null means no marker.
		for (Map.Entry<Marker, Stop> entry : stopMarkers.entrySet()) {
			marker = entry.getValue().equals(stop) ? entry.getKey() : marker;
		}
		return marker;
	}

	private void announceStop(Stop selectedStop, boolean showSurroundingStops) {
		NearbyRoute route = super.getRoute();
		// Read before the loop below clears every flag: a stop not yet announced is announced, one
		// already announced is cancelled.
		boolean announceBoardingStop = !selectedStop.isTripAnnouncement();

		int pastIndex = stopAdapter.getPastIndex();
		// Every listed stop is first reset to not announced, with rows after pastIndex keeping the
		// upcoming snippet format.
		for (int i = 0; i < stopAdapter.getCount(); i++) {
			Stop stop = stopAdapter.getItem(i);
			updateStopMarker(stop, false, i > pastIndex);
		}

		if (announceBoardingStop) {
			StopAnnouncement.announce(super.getContext(), route, selectedStop, showSurroundingStops);
			int selectedIndex = stopAdapter.getPosition(selectedStop);
			if (selectedIndex != -1) {
				if (showSurroundingStops) {
					// With pastIndex 1 and the selected stop at row 4, rows 2, 3 and 4 are marked
					// as announced.
					for (int i = pastIndex + 1; i <= selectedIndex; i++) {
						updateStopMarker(stopAdapter.getItem(i), true, true);
					}
				} else {
					updateStopMarker(selectedStop, true, selectedIndex > pastIndex);
				}
			}
		} else {
			StopAnnouncement.cancel(route, selectedStop);
		}

		// The list is refreshed so that rows reflect the new announcement flags.
		stopAdapter.notifyDataSetChanged();
	}

	/**
	 * isUpcoming selects the scheduled-time snippet format. Otherwise the closest stop gets "1|" and
	 * the rest get "0|".
	 */
	private void updateStopMarker(Stop stop, boolean announceTrip, boolean isUpcoming) {
		stop.setTripAnnouncement(announceTrip);

		Marker marker = findMarkerForStop(stop);
		if (marker != null) {
			// For example, a stop that is not upcoming and not closest with departure 1000 gets
			// "0|1000".
			String prefix = stop.isClosest() ? "1|" : "0|";
			if (isUpcoming) {
				prefix = announceTrip ? "@t0|" : "@f0|";
			}

			String snippet = prefix + stop.getNextDeparture();
			marker.setSnippet(snippet);
		}
	}

	private void showStopActions(final Stop stop) {
		if (super.getActivity() != null) {
			BottomSheet.Builder sheet = new BottomSheet.Builder(super.getActivity());
			// "Show on map" is offered only outside the all-route view.
			if (!super.isAllRoute()) {
				sheet.sheet(R.id.show_on_map, R.string.show_on_map);
			}

			sheet.sheet(R.menu.stop_actions).listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int selectedId) {
					switch (selectedId) {
					case R.id.show_schedule:
						showStopSchedule(stop);
						break;
					case R.id.connecting_lines:
						showConnectingLines(stop);
						break;
					case R.id.show_on_map:
						// Moves to the stop while keeping the current zoom.
						float zoom = getMap().getCameraPosition().zoom;
						moveToCoordinates(stop.getPlacemark().getLatitude(), stop.getPlacemark().getLongitude(), zoom, true);
						break;
					}

					dialog.dismiss();
				}
			});
			sheet.build().show();
		}
	}

	private void showAnnouncementSheet(final Stop selectedStop) {
		BottomSheet.Builder sheet = new BottomSheet.Builder(super.getActivity());

		// The menu depends on the stop's current state: removal options when it is announced, add
		// options otherwise.
		int menuResource = selectedStop.isTripAnnouncement() ? R.menu.stop_announcement_remove : R.menu.stop_announcement;
		sheet.sheet(menuResource).listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedId) {
				int analyticsAction;
				switch (selectedId) {
				case R.id.announce_all_stop:
					analyticsAction = R.string.stats_route_map_announce_all_upcoming_stops;
					// Both "remove" and "this stop only" call announceStop with false; which one
					// happens depends on the stop's current flag.
					announceStop(selectedStop, true);
					break;
				case R.id.announce_remove:
					analyticsAction = R.string.stats_route_map_stop_announcing_stops;
					announceStop(selectedStop, false);
					break;
				case R.id.announce_one_stop:
					analyticsAction = R.string.stats_route_map_announce_this_stop_only;
					announceStop(selectedStop, false);
					break;
				default:
					analyticsAction = 0;
					break;
				}

				if (analyticsAction != 0) {
					AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_route_map, analyticsAction);
				}

				dialog.dismiss();
			}
		});

		// Only the add sheet gets a title.
		if (!selectedStop.isTripAnnouncement()) {
			sheet.title(R.string.stop_announcement_add_title);
		}

		AnalyticsTracker.getInstance(super.getActivity()).trackAction(R.string.stats_route_map, R.string.stats_route_map_tap_stop_bell);
		TextView title = (TextView) sheet.show().findViewById(R.id.bottom_sheet_title);
		if (title != null) {
			// Lets a long title wrap instead of being cut off.
			title.setSingleLine(false);
		}
	}
}
