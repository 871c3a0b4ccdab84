/*
 * Shows one itinerary both as a list of steps and as lines and markers on the shared map. onCreate
 * reads the itinerary from the arguments, and onResume fills the step adapter and calls
 * drawRoutes, which draws two stacked polylines per leg plus stop and endpoint markers and returns
 * the bounds of the decoded shapes for the camera. Every drawn object is kept in a list so that
 * clearMapObjects, run on pause and before each redraw, can remove it; markerStops links markers
 * to stops for the info-window bottom sheet. Camera moves toggle stop markers by zoom and are
 * forwarded to the route drawer and to the optional map layer, while a handler task repeats every
 * 5 seconds to refresh the layer and the titles.
 */
package com.calvalio.TAT.routing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.calvalio.TAT.adapter.TripStepAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.ui.HybridListView;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.PolylineDecoder;
import com.calvalio.TAT.util.RouteMarkerDrawer;
import com.calvalio.TAT.util.TransitBitmaps;
import com.calvalio.TAT.util.UberHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for step-row taps, for map info-window clicks and for the layer manager.
 */
public class RoutingDetailsFragment extends MapBaseScreen implements AdapterView.OnItemClickListener,
  GoogleMap.OnInfoWindowClickListener,
  LayerManagerListener {

  /**
   * Stays null when there are no arguments; the screen-level paths check it, but drawRoutes relies
   * on its caller having checked.
   */
  private RoutingItinerary itinerary;
  private HybridListView stepsList;
  private TripStepAdapter stepsAdapter;
  Handler handler = new Handler();

  /**
   * Each leg adds two entries: a back line and a colored line with the same points.
   */
  private List<Polyline> routePolylines = new ArrayList<Polyline>();
  private List<Marker> stopMarkers = new ArrayList<Marker>();
  private List<Marker> endpointMarkers = new ArrayList<Marker>();
  /**
   * Only intermediate-stop markers and the endpoint markers of transit legs get an entry, so other
   * markers resolve to no Stop.
   */
  private Map<Marker, Stop> markerStops = new HashMap<Marker, Stop>();

  private RouteMarkerDrawer routeDrawer;

  /**
   * Null until setMapLayer supplies a layer, and every use is guarded against that.
   */
  MapLayerController mapLayer = null;

  public RoutingDetailsFragment() {
    super(TransitScreen.ROUTING_SCREEN_DETAILS);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (super.getArguments() != null) {
      // Expects a serialized RoutingItinerary stored under the key "itinerary".
      itinerary = (RoutingItinerary) super.getArguments().getSerializable("itinerary");
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setLocateButton(view.findViewById(R.id.current_location_button));

    stepsList = (HybridListView) view.findViewById(R.id.routing_steps);
    stepsAdapter = new TripStepAdapter(view.getContext());
    stepsList.setAdapter(stepsAdapter);
    stepsList.setOnItemClickListener(this);
    stepsList.setMapView(getActivity().findViewById(R.id.map));
    stepsList.setMap(getMap());
    stepsList.setCurrentLocationButton(view.findViewById(R.id.current_location_button));
    // The task reposts itself every 5000 ms while isAdded() holds; the first run after the
    // fragment is detached finds it false and ends the chain.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (isAdded()) {
          if (mapLayer != null) {
            mapLayer.refresh();
          }
          updateTitles();
          handler.postDelayed(this, 5000);
        }
      }
    }, 5000);

    int color = ContextCompat.getColor(super.getContext(), R.color.primary);
    RouteHeaderFragment.applyOverscrollColor(super.getActivity(), stepsList, color, 2);
  }

  @Override
  public void onResume() {
    // Runs on each visit: a lobby or a missing map hands control to getFragmentManager().popBackStack(); otherwise steps,
    // routes, titles and camera are rebuilt from the itinerary.
    super.onResume();
    if (super.getActivity() != null) {
      if (TransitLib.getInstance(super.getActivity()).isLobbyVisible() || getMap() == null) {
        super.getFragmentManager().popBackStack();
      } else {
        if (mapLayer != null) {
          mapLayer.resume();
          // Passing the same layer again refreshes it and registers this fragment once more as the
          // info-window listener on the layer's map.
          setMapLayer(mapLayer);
        }
        if (itinerary != null && getMap() != null) {
          // Clearing first keeps rows from piling up on repeated resumes.
          stepsAdapter.clear();
          stepsAdapter.addLegs(itinerary.getLegs());
          if (itinerary.isUberItinerary()) {
            // The null row is the Uber entry that onItemClick recognises.
            stepsAdapter.add(null);
          }
          LatLngBounds bounds = drawRoutes();
          updateTitles();
          if (bounds != null) {
            // Runs only when at least one leg had a decoded shape; otherwise the camera stays
            // where fitBoundsAndAddPins put it.
            moveToBounds(bounds, false);
          }
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes everything this fragment drew, so none of it stays on the map once another screen
    // uses it.
    clearMapObjects();
    if (mapLayer != null) {
      mapLayer.pause();
    }

    // Replaces the leave and arrive strings set by updateTitles.
    super.getSupportActionBar().setTitle(R.string.trip_planner);
    super.getSupportActionBar().setSubtitle(null);
  }

  @Override
  public void setMapLayer(MapLayerController layer) {
    if (layer != null) {
      mapLayer = layer;
      mapLayer.refresh();
      if (mapLayer.getMap() != null) {
        mapLayer.getMap().setOnInfoWindowClickListener(this);
      }
    }
  }

  @Override
  public void onInfoWindowClick(final Marker marker) {
    // The start and end pins and the endpoints of drive legs are in endpointMarkers but have no
    // Stop, so a tap on them does nothing; markers in neither list belong to the layer.
    if (stopMarkers.contains(marker) || endpointMarkers.contains(marker)) {
      final Stop stop = markerStops.get(marker);
      if (stop != null) {
        final BottomSheet bottomMenu = new BottomSheet.Builder(
            super.getActivity()).sheet(R.menu.stop_actions)
            .listener(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface di, int which) {
                if (which == R.id.connecting_lines) {
                  showStopConnections(stop);
                }
                di.dismiss();
              }
            }).build();
        // The schedule entry is hidden, so only the connecting-lines entry leads anywhere.
        bottomMenu.getMenu().findItem(R.id.show_schedule).setVisible(false);
        bottomMenu.show();
      }
    } else {
      if (mapLayer != null) {
        mapLayer.onInfoWindowClick(marker);
      }
    }
  }

  @Override
  public void onCameraChange(CameraPosition position) {
    super.onCameraChange(position);
    if (!stopMarkers.isEmpty()) {
      // The comparison is strict: zoom 16 shows the stop markers, while zoom 15.5 exactly hides
      // them.
      boolean show = position.zoom > 15.5f;
      // All stop markers are always switched together, so the first marker stands for all of them,
      // and the loop is skipped when nothing changes.
      if (stopMarkers.get(0).isVisible() != show) {
        for (Marker stopMarker : stopMarkers) {
          stopMarker.setVisible(show);
        }
      }
    }
    // Uber itineraries never reach the route drawer.
    if (itinerary != null && !itinerary.isUberItinerary()) {
      getRouteDrawer().update(itinerary.getLegs(), position);
    }

    if (mapLayer != null) {
      mapLayer.onCameraChange(position);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
    if (parent.getAdapter().getCount() >= position) {
      final RoutingLeg leg = (RoutingLeg) parent.getAdapter()
          .getItem(position);
      // A null item is the row added for Uber itineraries in onResume().
      if (leg == null) {
        int stringRes = UberHelper.isUberInstalled(super.getActivity()) ? R.string.stats_sharing_request_uber
            : R.string.stats_sharing_uber_get_a_free_ride;
        UberHelper.launchUberForItinerary(super.getActivity(),
            super.getActivity().getSupportFragmentManager(), itinerary);
        AnalyticsTracker.getInstance(super.getActivity())
            .trackAction(R.string.stats_trip_planner, stringRes);
      } else {
        // PARK legs leave the camera where it is; every other leg zooms to its own bounds.
        if (leg.getLegType() != LegType.PARK) {
          moveToBounds(leg.getBounds(), true);
        }
        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(super.getActivity());
        AnalyticsTracker.getInstance(super.getActivity()).trackAction(R.string.stats_trip_planner,
            R.string.stats_trip_planner_tap_leg);
      }
    }
  }

  /**
   * Created lazily with the map returned at the first call; clearMapObjects calls this too, so the
   * drawer exists after the first clear.
   */
  private RouteMarkerDrawer getRouteDrawer() {
    if (routeDrawer == null) {
      routeDrawer = new RouteMarkerDrawer(getMap(),
          super.getActivity());
    }
    return routeDrawer;
  }

  /**
   * Runs on every resume and every 5 seconds through the handler task, so both strings are
   * recomputed regularly.
   */
  final void updateTitles() {
    if (itinerary != null) {
      super.getSupportActionBar().setTitle(itinerary.getLeaveString(super.getActivity()));
      super.getSupportActionBar().setSubtitle(itinerary.getArriveString(super.getActivity(), false, false));
    }
  }

  /**
   * Callers must ensure itinerary and the map are non-null, because neither is checked here.
   */
  private LatLngBounds drawRoutes() {
    LatLngBounds bounds;
    clearMapObjects();
    // The builder is passed to the polyline decoder, so the returned bounds come from the leg
    // shapes only; points collects leg ends for the layer filter.
    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
    final List<LatLng> points = new ArrayList<LatLng>();
    final GoogleMap map = getMap();
    // If no leg had a shape the builder holds no point, and null is returned instead of bounds.
    final Context context = super.getContext();
    final Resources res = super.getResources();
    final int legWhiteWidth = res.getDimensionPixelSize(R.dimen.white_polyline_size);
    final int legColorWidth = res.getDimensionPixelSize(R.dimen.color_polyline_size);
    final int walkWidth = res.getDimensionPixelSize(R.dimen.walk_white_polyline_size);
    final int walkColorWidth = res.getDimensionPixelSize(R.dimen.walk_color_polyline_size);

    boolean isFirstLeg = true;

    // Drive and transit legs come first, all other legs after them
    List<RoutingLeg> allLegs = new ArrayList<RoutingLeg>();
    // Both passes keep the itinerary order within their group, so isFirstLeg marks the earliest
    // drive or transit leg.
    for (RoutingLeg leg : itinerary.getLegs()) {
      if (leg.getLegType() == LegType.DRIVE || leg.getLegType() == LegType.TRANSIT) {
        allLegs.add(leg);
      }
    }
    for (RoutingLeg leg : itinerary.getLegs()) {
      if (leg.getLegType() != LegType.DRIVE && leg.getLegType() != LegType.TRANSIT) {
        allLegs.add(leg);
      }
    }
    for (RoutingLeg leg : allLegs) {
      // Defaults: back line in the path text color and colored line in the path color.
      int routeTextColor = ContextCompat.getColor(context, R.color.routing_detail_path_text);
      int routeColor = ContextCompat.getColor(context, R.color.routing_detail_path);
      if (leg.getLegType() == LegType.TRANSIT) {
        routeTextColor = Color.WHITE;
        // A transit route's own color is used only when the route is flagged for white text;
        // otherwise the default path color stays.
        if (leg.getRoute().isUseWhiteTextColor()) {
          routeColor = leg.getRoute().getColor();
        }
      }

      if (leg.getLegType() == LegType.DRIVE) {
        // Drive legs take their color from the time bar, while the back line keeps the default
        // text color.
        routeColor = leg.getTimeBarColor();
      }

      PolylineOptions polylineBackOptions = new PolylineOptions();
      PolylineOptions polylineOptions = new PolylineOptions();
      polylineBackOptions.color(routeTextColor);
      polylineOptions.color(routeColor);

      String shape = leg.getShape();
      if (shape != null) {
        List<LatLng> polylinePoints = PolylineDecoder.decodePolyline(shape, builder);
        polylineBackOptions.addAll(polylinePoints);
        polylineOptions.addAll(polylinePoints);
      }

      // One dot icon in the leg's front color serves every marker of this leg, since markerOptions
      // is reused and changed for each one.
      BitmapDescriptor dot = TransitBitmaps.createDotIcon(routeColor, res);
      final MarkerOptions markerOptions = new MarkerOptions().icon(dot)
          .anchor(0.5f, 0.5f).flat(false);
      // Legs other than drive and transit get the walk widths and no endpoint markers, and their
      // ends never enter points.
      if (leg.getLegType() != LegType.TRANSIT && leg.getLegType() != LegType.DRIVE) {
        polylineBackOptions.width((float) walkWidth);
        polylineOptions.width((float) walkColorWidth);
      } else {
        addLegMarkers(leg, markerOptions, isFirstLeg);
        points.add(leg.getFromPlacemark().getLatLng());
        points.add(leg.getToPlacemark().getLatLng());
        isFirstLeg = false;
        polylineBackOptions.width((float) legWhiteWidth);
        polylineOptions.width((float) legColorWidth);
      }

      // addPlacemarkMarker left a time snippet on the shared options, so it is reset before the
      // stop markers reuse them.
      markerOptions.snippet(null);

      if (leg.getIntermediateStops() != null && !leg.getIntermediateStops().isEmpty()) {
        // Read once before the loop: the line has no points only when the leg had no shape to
        // decode.
        final boolean addPoints = polylineOptions.getPoints().isEmpty();
        for (Stop s : leg.getIntermediateStops()) {
          LatLng stopLatLng = s.getPosition();
          markerOptions.position(stopLatLng).title(s.getName());

          Marker marker = map.addMarker(markerOptions);
          stopMarkers.add(marker);
          markerStops.put(marker, s);

          if (addPoints) {
            // Without a shape the line runs through the stops
            polylineBackOptions.add(stopLatLng);
            polylineOptions.add(stopLatLng);
          }
        }
      }

      routePolylines.add(map.addPolyline(polylineBackOptions));
      routePolylines.add(map.addPolyline(polylineOptions));
    }

    CameraPosition cameraPosition = map.getCameraPosition();
    // Applies the zoom rule to the new stop markers and updates the route drawer at the current
    // camera without waiting for a move.
    onCameraChange(cameraPosition);
    fitBoundsAndAddPins();

    if (mapLayer != null) {
      if (itinerary.getStart() != null) {
        points.add(itinerary.getStart().getLatLng());
      }
      if (itinerary.getEnd() != null) {
        points.add(itinerary.getEnd().getLatLng());
      }
      // The filter gets both ends of each drive and transit leg plus the itinerary's start and end
      // when set.
      mapLayer.setFilterBounds(points);
    }

    try {
      // build() throws IllegalStateException when no point was included, which happens when no leg
      // had a shape.
      bounds = builder.build();
    } catch (IllegalStateException e) {
      bounds = null;
    }
    return bounds;
  }

  private void addLegMarkers(RoutingLeg leg, MarkerOptions markerOptions,
      boolean isFirstLeg) {
    // Only the origin of the first drive or transit leg is marked as a departure; each destination
    // is passed false.
    addPlacemarkMarker(leg, markerOptions, leg.getFromPlacemark(), leg.getStartTime(),
        isFirstLeg);
    addPlacemarkMarker(leg, markerOptions, leg.getToPlacemark(), leg.getEndTime(), false);
  }

  private void addPlacemarkMarker(RoutingLeg leg, MarkerOptions markerOptions,
      Placemark placemark, long time, boolean isDeparture) {
    markerOptions.position(placemark.getLatLng()).title(placemark.getName());

    // Flag and time, separated by "|"
    markerOptions.snippet((isDeparture ? "1" : "0") + "|" + time);

    Marker marker = getMap().addMarker(markerOptions);
    endpointMarkers.add(marker);
    if (leg.getLegType() == LegType.TRANSIT) {
      // Wrapping the placemark as a Stop lets the info-window sheet offer connecting lines for
      // transit endpoints.
      markerStops.put(marker, new Stop(placemark));
    }
  }

  private void fitBoundsAndAddPins() {
    if (itinerary != null && !itinerary.getLegs().isEmpty()) {
      final int legCount = itinerary.getLegs().size();
      // The first and last legs must have placemarks; unlike the loop below, these two lines do
      // not check for null.
      LatLng startLatLng = itinerary.getLegs().get(0).getFromPlacemark().getLatLng();
      LatLng endLatLng = itinerary.getLegs().get(legCount - 1).getToPlacemark().getLatLng();

      LatLngBounds.Builder builder = LatLngBounds.builder();
      builder.include(startLatLng);
      builder.include(endLatLng);

      for (RoutingLeg leg : itinerary.getLegs()) {
        if (leg.getFromPlacemark() != null) {
          builder.include(leg.getFromPlacemark().getLatLng());
        }
        if (leg.getToPlacemark() != null) {
          builder.include(leg.getToPlacemark().getLatLng());
        }
      }

      DisplayMetrics metrics = new DisplayMetrics();
      super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // Nothing is placed until the view exists and isAdded() holds.
      if (super.getView() != null && isAdded()) {
        super.getView().measure(-1, -2);
        // For example, a 1920 px tall screen and a 600 px tall view give a 720 px bounds height.
        int height = metrics.heightPixels - (2 * super.getView().getHeight());
        // For a 1080 by 600 px view the smaller side is 600, giving 60 px of padding.
        final int padding = (int) (Math.min(super.getView().getWidth(),
            super.getView().getHeight()) * 0.1); // 10% of the view's smaller side
        // Any failure while moving the camera is caught; it is logged only in debug builds, and
        // the pins are still added.
        try {
          CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), metrics.widthPixels,
              height, padding);
          getMap().moveCamera(update);
        } catch (Exception e) {
          if (TransitActivity.debugBuild) {
            Log.e("Transit", e.getMessage(), e);
          }
        }

        Context context = super.getContext();
        Bitmap startBitmap = TransitBitmaps.getDotBitmap(ContextCompat.getColor(context,
            R.color.start_pin), context);
        Bitmap endBitmap = TransitBitmaps.getDotBitmap(ContextCompat.getColor(context,
            R.color.end_pin), context);

        MarkerOptions startMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(startBitmap))
            .anchor(0.5f, 0.5f).position(startLatLng);
        // Kept in endpointMarkers so clearMapObjects removes both pins; they get no Stop entry.
        endpointMarkers.add(getMap().addMarker(startMarkerOptions));

        MarkerOptions endMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(endBitmap))
            .anchor(0.5f, 0.5f).position(endLatLng);
        endpointMarkers.add(getMap().addMarker(endMarkerOptions));
      }
    }
  }

  /**
   * Every drawn object is removed from the map before the lists are emptied, and markerStops is
   * emptied too, so no stale marker still resolves to a stop.
   */
  private void clearMapObjects() {
    for (Polyline polyline : routePolylines) {
      polyline.remove();
    }
    for (Marker marker : stopMarkers) {
      marker.remove();
    }
    for (Marker marker : endpointMarkers) {
      marker.remove();
    }
    routePolylines.clear();
    stopMarkers.clear();
    endpointMarkers.clear();
    markerStops.clear();
    // Also creates the route drawer if it does not exist yet.
    getRouteDrawer().clear();
  }

  private void showStopConnections(Stop stop) {
    AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_route_map,
        R.string.stats_route_map_connecting_lines);
    Bundle bundle = new Bundle();
    bundle.putSerializable("stop", stop);
    Fragment fragment = new ConnectingLinesScreen();
    fragment.setArguments(bundle);
    // Replaces the content of R.id.screen and adds the change to the back stack, so pressing back
    // returns here and onResume draws the route again.
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.screen, fragment,
        TransitScreen.CONNECTING_LINES.name());
    transaction.addToBackStack(TransitScreen.CONNECTING_LINES.name());
    try {
      // commit() throws IllegalStateException once the activity state has been saved; the
      // exception is ignored and the screen then stays as it is.
      transaction.commit();
    } catch (IllegalStateException e) {
    }
  }
}
