/*
 * Drives a trip-planning map screen where two suggestion fields choose a start and an end
 * placemark. Once both are set, the shared request goes to three loaders: a trip-plan loader, an
 * Uber loader and a car-sharing loader. Their results are drawn as horizontal itinerary bars over
 * a time ruler. Search-list taps, the callout's from-here and to-here buttons, the switch button
 * and the date picker all change the same RoutingRequest and then call updateRouteButton, which
 * starts requestRoutes whenever the request is valid. The trip-plan result arrives through
 * onResult and is cached in preferences so onStart can redraw it later. Uber and car-sharing
 * results wait in lists until showResults merges them into the bars.
 */
package com.calvalio.TAT.routing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.SearchSuggestionAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.loader.CarSharingItineraryLoader;
import com.calvalio.TAT.loader.TripPlanLoader;
import com.calvalio.TAT.loader.UberItineraryLoader;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.service.ReverseGeocodeTask;
import com.calvalio.TAT.ui.DateTimeListener;
import com.calvalio.TAT.ui.DateTimePickerFragment;
import com.calvalio.TAT.ui.ItineraryBarView;
import com.calvalio.TAT.ui.NearbyCalloutFragment;
import com.calvalio.TAT.ui.ProgressDrawable;
import com.calvalio.TAT.ui.SuggestionTextView;
import com.calvalio.TAT.ui.TimeRulerDrawable;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.MapReadyListener;
import com.calvalio.TAT.util.RoutingRequestCache;
import com.calvalio.TAT.util.TransitBitmaps;
import com.calvalio.TAT.util.UberHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Map screen fragment that serves as its own listener for loader callbacks, clicks, list taps,
 * location changes, layer changes, trip-plan results, date picks and map readiness. The
 * constructor turns on the options menu so the clock item can be added.
 */
public class RoutingFragment extends MapBaseScreen implements LoaderManager.LoaderCallbacks, OnClickListener, OnItemClickListener,
        GoogleMap.OnMyLocationChangeListener, LayerManagerListener,
        Callback<RoutingRequest>, DateTimeListener, MapReadyListener {
    /**
     * Single mutable request that every input path edits. Loaders receive this reference when they
     * are created, and onStart may replace it wholesale with the cached request.
     */
    RoutingRequest request = new RoutingRequest();
    private SharedPreferences prefs;
    /**
     * Set through setMapLayer and stays null until a non-null layer arrives. It is handed to the
     * car-sharing loaders and to each details fragment.
     */
    private MapLayerController routingLayer = null;
    /**
     * Built lazily by loadCarSharingShapes to fetch one itinerary's shapes. It is a separate
     * instance from the loader that onCreateLoader makes for the loader manager.
     */
    private CarSharingItineraryLoader carSharingLoader = null;

    /**
     * Created by updateMarkers and removed and nulled in onPause. While either is null,
     * updateLocationViews leaves fields and markers untouched.
     */
    private Marker startMarker;
    private Marker endMarker;

    SuggestionTextView startInput;
    private ImageButton startClear;
    private SuggestionTextView endInput;
    private ImageButton endClear;
    private ListView searchResults;
    private Button routeButton;

    /**
     * Child fragment holding the from-here, to-here and locate buttons. It is kept across view
     * recreation, so it is built only once per fragment instance.
     */
    private NearbyCalloutFragment routingCallout;

    /**
     * One adapter serves both input fields and the results list, so the list shows suggestions for
     * whichever field is active.
     */
    private SearchSuggestionAdapter searchAdapter;

    private HorizontalScrollView timebarContainer;
    LinearLayout timebars;

    /**
     * Created on first need by openItinerary and then reused, with its listener registered only
     * that first time.
     */
    private UberItineraryLoader uberLoader;
    /**
     * Latest Uber results. The list is reset to empty when a search starts or the loader is
     * created, and filled in onLoadFinished.
     */
    private List<RoutingItinerary> uberItineraries;
    /**
     * When false, showResults appends only the first Uber option. requestRoutes resets it to false
     * for each new search.
     */
    boolean showAllUber = false;

    /**
     * Latest car-sharing results, reset and filled the same way as the Uber list. showResults
     * appends all of them.
     */
    private List<RoutingItinerary> carSharingItineraries;

    /**
     * Kept so that showError never opens a second dialog over one that is still showing.
     */
    private android.support.v7.app.AlertDialog alertDialog;

    public RoutingFragment() {
        super(TransitScreen.ROUTING_SCREEN);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The callout and its banner size listener are set up only on the first view creation. The
        // callout reports its button clicks back to this fragment's onClick.
        if (routingCallout == null) {
            routingCallout = new NearbyCalloutFragment();
            routingCallout.setClickListener(this);
            routingCallout.setCalloutVisible(true);
            if (getBanner() != null) {
                getBanner().addSizeChangeListener(routingCallout);
            }
        }
        // Layouts without the holder skip the callout. commit throws IllegalStateException once
        // state has been saved; that case is ignored, which leaves the callout unattached.
        if (v.findViewById(R.id.routing_callout_holder) != null) {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.replace(R.id.routing_callout_holder, routingCallout);
            try {
                trans.commit();
            } catch (IllegalStateException ignore) {
            }
        }

        timebarContainer = (HorizontalScrollView) v.findViewById(R.id.timebar_container);

        timebars = (LinearLayout) v.findViewById(R.id.timebars);

        startInput = (SuggestionTextView) v.findViewById(R.id.routing_start);
        startClear = (ImageButton) v.findViewById(R.id.start_clear);
        endInput = (SuggestionTextView) v.findViewById(R.id.routing_end);
        endClear = (ImageButton) v.findViewById(R.id.end_clear);

        searchResults = (ListView) v.findViewById(R.id.search_results);

        searchAdapter = new SearchSuggestionAdapter(getActivity(), false);
        searchAdapter.setListView(searchResults);

        startInput.setAdapter(searchAdapter);
        bindFieldListeners(startInput);
        endInput.setAdapter(searchAdapter);
        bindFieldListeners(endInput);

        searchResults.setAdapter(searchAdapter);
        searchResults.setOnItemClickListener(this);
        // Any scroll state change in the suggestion list hides the keyboard so it does not cover
        // the results.
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(startInput);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // With a known location, the filter is seeded with the from placemark and the camera
        // centre. The empty query then fills the list straight away.
        if (getLastLocation() != null) {
            searchAdapter.setFilterPlacemark(getFromPlacemark());
            if (getMap() != null) {
                searchAdapter.setFilterLocation(getMap().getCameraPosition().target);
            }
            searchAdapter.getFilter().filter("");
        }

        // reverse from and to
        v.findViewById(R.id.routing_switch).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps the endpoints, then updateRouteButton starts a new search if both are
                // still set.
                Placemark start = request.getStart();
                request.setStart(request.getEnd());
                request.setEnd(start);
                updateLocationViews();
                updateRouteButton();
                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                        R.string.stats_trip_planner_switch_start_end);
            }
        });

        prefs = v.getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);

        // Starts disabled and half transparent. It is enabled through updateRouteButton, or
        // directly in onStart, once the request is valid.
        routeButton = (Button) v.findViewById(R.id.route_button);
        routeButton.setEnabled(false);
        setViewAlpha(routeButton, 0.5f);
        routeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestRoutes();
            }
        });
        // Both clear buttons go through onClick, which empties the matching field.
        startClear.setOnClickListener(this);
        startClear.setColorFilter(0xffffffff);
        endClear.setOnClickListener(this);
        endClear.setColorFilter(0xffffffff);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callout's view exists only after its own lifecycle has run, so the locate button is
        // looked up here rather than in onViewCreated.
        if (routingCallout != null) {
            View callout = routingCallout.getView();
            if (callout != null) {
                setLocateButton(callout.findViewById(R.id.current_location_button));
            }
        }
        TransitLib app = TransitLib.getInstance(getActivity());
        // Lobby visibility or push state forces a fresh plan even when results or a cached request
        // already exist.
        boolean updateTripPlan = app.isLobbyVisible() || app.isPushEnabled();
        if (getMap() != null) {
            updateMarkers();
        }

        // Results already on screen are kept unless a fresh plan is forced.
        if (request.getItineraries().size() > 0 && !updateTripPlan) {
            return;
        }
        RoutingRequest lastRoutingRequest = RoutingRequestCache.loadRoutingRequest(prefs,
                "last_routing");
        Bundle args = getArguments();
        // Launch arguments take priority over the cache and the defaults. Their keys are removed
        // afterwards so a later onStart does not apply them again.
        if (args != null && (args.containsKey("from") || args.containsKey("to"))) {
            request.setStart(parsePlacemark(args, "from"));
            request.setEnd(parsePlacemark(args, "to"));
            startInput.setText(request.getStart());
            endInput.setText(request.getEnd());
            updateRouteButton();
            args.remove("from");
            args.remove("to");
        } else if (lastRoutingRequest != null && !updateTripPlan) {
            try {
                if (lastRoutingRequest.getStart() != null) {
                    app.appDidChangeLocation(lastRoutingRequest.getStart().getLatitude(),
                            lastRoutingRequest.getStart().getLongitude(), -1, false);
                }
                request = lastRoutingRequest;

                routeButton.setEnabled(true);
                setViewAlpha(routeButton, 1.0f);
                timebarContainer.setVisibility(View.VISIBLE);

                showResults(lastRoutingRequest, false);
            } catch (Exception ignored) {
                prefs.edit().remove("last_routing").apply();
            }
        } else {
            // Defaults: the start is the from placemark, and the to placemark becomes the end only
            // when the distance is above 50 and below 100000. At 30 only the start is set, at 5000
            // both are set, and at 200000 the start is replaced by the to placemark while the end
            // stays null.
            if (request.getStart() == null && request.getEnd() == null) {
                Placemark from = getFromPlacemark();
                Placemark to = getToPlacemark();
                if (from != null) {
                    request.setStart(new Placemark(from));
                    if (to != null) {
                        double dist = DistanceUtils.distanceBetween(from.getLatLng(), to.getLatLng());
                        if (dist > 50) {
                            if (dist < 100000) {
                                request.setEnd(new Placemark(to));
                            } else {
                                request.setStart(new Placemark(to));
                            }
                        }
                    }
                }
            }
            // Only a complete request starts a search automatically here.
            if (request.isValid()) {
                routeButton.setEnabled(true);
                setViewAlpha(routeButton, 1.0f);
                requestRoutes();
            }
        }
        updateLocationViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Markers are removed and nulled so that updateMarkers builds new ones after the fragment
        // starts again or the map becomes ready.
        setBannerShown(true);
        if (routingCallout != null) {
            routingCallout.resetMapPosition();
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    @Override
    public void setMapLayer(MapLayerController layer) {
        // A null layer is ignored. When the shape loader already exists, it gets the new layer,
        // and the managed car-sharing loader is restarted so onCreateLoader builds it with that
        // layer.
        if (layer != null) {
            routingLayer = layer;
            routingLayer.refresh();
            if (carSharingLoader != null) {
                carSharingLoader.setMapLayer(routingLayer);
                getLoaderManager().restartLoader(R.id.loader_car_sharing, null, this);
            }
        }
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        // Each loader is built around the current request reference. The Uber and car-sharing
        // cases also empty their result lists so stale options are not merged while new ones load.
        // Unknown ids return null.
        switch (id) {
        case R.id.loader_routing:
            return new TripPlanLoader(getActivity(), request);
        case R.id.loader_uber:
            uberItineraries = new ArrayList<RoutingItinerary>();
            UberItineraryLoader loader = new UberItineraryLoader(getActivity());
            loader.setRequest(request);
            return loader;
        case R.id.loader_car_sharing:
            carSharingItineraries = new ArrayList<RoutingItinerary>();
            SharingSystem[] systems = TransitLib.getInstance(getActivity()).getSharingSystems();
            // This local shadows the field and is a separate instance from the one
            // loadCarSharingShapes keeps.
            CarSharingItineraryLoader carSharingLoader = new CarSharingItineraryLoader(getActivity());
            carSharingLoader.setSharingSystems(systems);
            carSharingLoader.setMapLayer(routingLayer);
            carSharingLoader.setRequest(request);
            return carSharingLoader;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // Trip-plan data is drawn through onResult. Uber and car-sharing data are copied into
        // fresh lists.
        switch (loader.getId()) {
        case R.id.loader_routing:
            onResult((RoutingRequest) data);
            break;
        case R.id.loader_uber:
            uberItineraries = new ArrayList<RoutingItinerary>();
            uberItineraries.addAll((List<RoutingItinerary>) data);
            break;
        case R.id.loader_car_sharing:
            carSharingItineraries = new ArrayList<RoutingItinerary>();
            carSharingItineraries.addAll((List<RoutingItinerary>) data);
            break;
        }
        // Side results redraw the bars only when trip-plan itineraries exist, the bar area is
        // showing and the search list is not. Otherwise they wait until the trip-plan result
        // triggers showResults. The trip-plan case is excluded because onResult has already drawn
        // it.
        if (request.getItineraries() != null && request.getItineraries().size() > 0
                && loader.getId() != R.id.loader_routing
                && timebarContainer.getVisibility() == View.VISIBLE
                && searchResults.getVisibility() != View.VISIBLE) {
            showResults(request, false);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the callout so onViewCreated can attach it to the new holder. Failures during
        // teardown are ignored.
        try {
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.remove(routingCallout);
            trans.commit();
        } catch (RuntimeException ignore) {

        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        super.onCameraChange(position);
        // Camera moves reach the callout only while the user is not touching it.
        if (routingCallout != null) {
            if (!routingCallout.isTouching()) {
                routingCallout.onCameraChange(position);
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        Bundle args = getArguments();
        // For a geo launch with no start yet, the first location fix fills the start with the
        // current location through the "myl" form of parsePlacemark. Removing geoLaunch makes this
        // happen only once.
        if (args != null && args.containsKey("geoLaunch") && request.getStart() == null) {
            args.putString("from", "myl");
            request.setStart(parsePlacemark(args, "from"));
            startInput.setText(request.getStart());
            updateRouteButton();
            args.remove("from");
            args.remove("geoLaunch");
        }
    }

    // Accepts a serialized Placemark, "myl" for the current location, or "name@lat,lng".
    private Placemark parsePlacemark(Bundle args, String which) {
        Placemark placemark = null;
        if (!args.containsKey(which)) {
            return placemark;
        }
        // Non-string values are taken as a serialized Placemark.
        if (!(args.get(which) instanceof String)) {
            placemark = (Placemark) args.getSerializable(which);
        } else {
            String input = args.getString(which);
            if (input != null) {
                if (!input.equals("myl")) {
                    String[] parts = input.split("@");
                    placemark = new Placemark();
                    placemark.setName(parts[0]);
                    if (parts.length > 1) {
                        String[] coords = parts[1].split(",");
                        if (coords.length == 2) {
                            placemark.setLatitude(Double.parseDouble(coords[0]));
                            placemark.setLongitude(Double.parseDouble(coords[1]));
                        }
                    }
                } else if (getFromPlacemark() != null) {
                    placemark = new Placemark(getFromPlacemark());
                }
            }
        }
        return placemark;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Ignores taps when there is no map, or when the position lies past the adapter's current
        // end.
        if (getMap() == null || searchAdapter.getCount() <= pos) {
            return;
        }
        Placemark itemPlacemark = searchAdapter.getItem(pos);
        if (itemPlacemark != null) {
            AnalyticsTracker.getInstance(getActivity()).trackSearchTap(itemPlacemark);
            TransitLib.getInstance(getActivity()).selectPlacemark(itemPlacemark);
            // The focused field decides which endpoint the tapped place fills. The end is filled
            // whenever the start field lacks focus.
            if (startInput.isFocused()) {
                request.setStart(itemPlacemark);
            } else {
                request.setEnd(itemPlacemark);
            }
            // A complete request closes the search list and shows the bar area. Otherwise focus
            // moves to the other field so the user can fill it next.
            if (request.isValid()) {
                timebarContainer.setVisibility(View.VISIBLE);
                searchResults.setVisibility(View.GONE);
                hideSearchResults();
            } else {
                if (startInput.isFocused()) {
                    endInput.requestFocus();
                } else {
                    startInput.requestFocus();
                }
            }
            moveToPlacemark(itemPlacemark);
            updateLocationViews();
            // This also starts the search when the request has just become valid.
            updateRouteButton();
        }
    }

    @Override
    public void onClick(View v) {
        // Shared handler for the clear buttons, the callout's from-here and to-here buttons and
        // every itinerary bar. All of it is skipped while there is no map.
        if (getMap() != null) {
            LatLng latlng = getMap().getCameraPosition().target;
            Placemark mapCenter = new Placemark(latlng.latitude, latlng.longitude);
            if (v.getId() == R.id.start_clear) {
                startInput.setText("");
            } else if (v.getId() == R.id.end_clear) {
                endInput.setText("");
            } else if (v.getId() == R.id.from_here) {
                request.setStart(mapCenter);
                setLocationField(startInput, mapCenter);
                TransitLib.getInstance(getActivity()).appDidChangeLocation(latlng.latitude, latlng.longitude, -1, false);
                updateLocationViews();
                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                        R.string.stats_trip_planner_tap_from_here);
            } else if (v.getId() == R.id.to_here) {
                request.setEnd(mapCenter);
                setLocationField(endInput, mapCenter);
                updateLocationViews();
                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                        R.string.stats_trip_planner_tap_to_here);
            } else {
                // Any other view is an itinerary bar whose tag holds its RoutingItinerary. Uber
                // options open the action sheet, car-sharing options load their shapes, and the
                // rest open the details screen.
                hideSearchResults();
                RoutingItinerary item = (RoutingItinerary) v.getTag();
                if (item.isUberItinerary()) {
                    AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                            R.string.stats_trip_planner_tap_uber_suggestion);
                    openItinerary(item, false);
                } else if (item.isCarSharingItinerary()) {
                    loadCarSharingShapes(item);
                } else {
                    // The tapped position in the trip-plan list is tracked. Items not found there
                    // are counted as position 0.
                    int pos = request.getItineraries().indexOf(item);
                    if (pos == -1) {
                        pos = 0;
                    }
                    AnalyticsTracker.getInstance(getActivity()).trackActionWithCount(
                            R.string.stats_trip_planner, R.string.stats_trip_planner_tap_n_option,
                            pos);
                    showItineraryDetail(item);
                }
            }
        }
    }

    @Override
    public void onMapReady() {
        updateMarkers();
        if (request.isValid()) {
            updateRouteButton();
        }
    }

    private void updateMarkers() {
        // Builds both markers only when either is missing, hidden at 0,0. It then places and shows
        // each one whose endpoint is set. Callers check getMap first, since a map is required.
        if (startMarker == null || endMarker == null) {
            Context c = getContext();
            Bitmap startBmp = TransitBitmaps.getDotBitmap(
                    android.support.v4.content.ContextCompat.getColor(c, R.color.start_pin), c);
            Bitmap endBmp = TransitBitmaps
                    .getDotBitmap(android.support.v4.content.ContextCompat.getColor(c, R.color.end_pin), c);

            // The same options object is reused, and icon replaces the icon on it, so the second
            // marker gets the end bitmap.
            MarkerOptions opts = new MarkerOptions().position(new LatLng(0, 0)).visible(false).anchor(0.5f, 0.5f);

            startMarker = getMap().addMarker(
                    opts.icon(BitmapDescriptorFactory.fromBitmap(startBmp)));
            endMarker = getMap()
                    .addMarker(opts.icon(BitmapDescriptorFactory.fromBitmap(endBmp)));
            if (request.getStart() != null) {
                startMarker.setPosition(request.getStart().getLatLng());
                startMarker.setVisible(true);
            }
            if (request.getEnd() != null) {
                endMarker.setPosition(request.getEnd().getLatLng());
                endMarker.setVisible(true);
            }
        }
    }

    private void showItineraryDetail(RoutingItinerary itin) {
        // Replaces the whole screen container with a details fragment for the itinerary and pushes
        // it on the back stack under the details screen name. A commit after state save is
        // ignored, so the tap then has no effect.
        Bundle bundle = new Bundle();
        bundle.putSerializable("itinerary", itin);
        RoutingDetailsFragment fragment = new RoutingDetailsFragment();
        fragment.setMapLayer(routingLayer);
        fragment.setArguments(bundle);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.screen, fragment,
                TransitActivity.TransitScreen.ROUTING_SCREEN_DETAILS.name());
        trans.addToBackStack(TransitActivity.TransitScreen.ROUTING_SCREEN_DETAILS.name());
        try {
            trans.commit();
        } catch (IllegalStateException ignore) {

        }
    }

    private void openItinerary(final RoutingItinerary itin, boolean isOpening) {
        // The first call, with isOpening false, shows the Uber action sheet. The leg at index 2
        // supplies the destination headsign, and a null request date marks the trip as for now.
        // The show_on_map choice calls back in with isOpening true and then falls into the default
        // case.
        if (!isOpening) {
            String dest = itin.getLegs().get(2).getHeadsign();
            boolean isNow = request.getDate() == null;
            UberHelper.showUberActionSheet(getActivity(), showAllUber, isNow, dest,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int stat = 0;
                            switch (which) {
                            case R.id.request_uber_button:
                                if (UberHelper.isUberInstalled(getActivity())) {
                                    stat = R.string.stats_sharing_request_uber;
                                } else {
                                    stat = R.string.stats_sharing_uber_get_a_free_ride;
                                }
                                UberHelper.launchUberForItinerary(getActivity(), getActivity().getSupportFragmentManager(), itin);
                                break;
                            case R.id.show_more_uber:
                                stat = R.string.stats_trip_planner_tap_uber_show_more_options;
                                showAllUber = true;
                                // With showAllUber now true, showResults appends every Uber option
                                // to the request's own itineraries, which hold no Uber option.
                                showResults(request, false);
                                break;
                            case R.id.show_on_map:
                                openItinerary(itin, true);
                            default:
                                break;
                            }
                            if (stat != 0) {
                                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                                        stat);
                            }
                            dialog.dismiss();
                        }
                    });
        } else if (itin.getLegs().get(2).getShape() == null) {
            if (uberLoader == null) {
                uberLoader = new UberItineraryLoader(getActivity());
                uberLoader.setRequest(request);
                // The listener is registered only when the loader is built. Later calls just swap
                // in the new itinerary and start loading.
                uberLoader.registerListener(0, new android.support.v4.content.Loader.OnLoadCompleteListener<List<RoutingItinerary>>() {

                    @Override
                    public void onLoadComplete(android.support.v4.content.Loader<List<RoutingItinerary>> n,
                            List<RoutingItinerary> itineraries) {
                        if (itineraries != null && itineraries.size() > 0) {
                            showItineraryDetail(itineraries.get(0));
                        }
                    }
                });
            }
            uberLoader.setItinerary(itin);
            uberLoader.startLoading();
        } else {
            showItineraryDetail(itin);
        }
    }

    private void loadCarSharingShapes(RoutingItinerary item) {
        // Runs the shape loader only when leg 1 or leg 2 has no shape. The loader and its listener
        // are created once, and the first returned itinerary opens in details.
        if (item.getLegs().get(1).getShape() == null
                || item.getLegs().get(2).getShape() == null) {
            if (carSharingLoader == null) {
                carSharingLoader = new CarSharingItineraryLoader(getActivity());

                carSharingLoader.setRequest(request);
                carSharingLoader.registerListener(0, new android.support.v4.content.Loader.OnLoadCompleteListener<List<RoutingItinerary>>() {

                    @Override
                    public void onLoadComplete(android.support.v4.content.Loader<List<RoutingItinerary>> n,
                            List<RoutingItinerary> itineraries) {
                        if (itineraries != null && itineraries.size() > 0) {
                            showItineraryDetail(itineraries.get(0));
                        }
                    }
                });
            }
            carSharingLoader.setItinerary(item);
            carSharingLoader.startLoading();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource id also serves as the menu item id that onOptionsItemSelected
        // matches.
        MenuItemCompat.setShowAsAction(
                menu.add(0, R.string.time_options, 0, R.string.time_options)
                        .setIcon(R.drawable.ic_menu_clock),
                MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.string.time_options) {
            AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                    R.string.stats_trip_planner_time_options);
            // The picker starts from the request's current date and arrive-by flag and reports
            // back through onDateTimeChosen.
            DateTimePickerFragment fragment = new DateTimePickerFragment();
            fragment.setListener(this);
            fragment.setArriveBy(request.isArriveBy());
            fragment.setInitialDate(request.getDate());
            fragment.show(getFragmentManager(), "dateTimePicker");
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onResult(RoutingRequest request) {
        // Fresh trip-plan results are drawn with animate true, which also tracks the screen and
        // caches the request.
        showResults(request, true);
    }

    public void updateRouteButton() {
        // Enabling the button also starts a search right away, so every caller that completes the
        // request triggers routing.
        boolean enabled = request.isValid();
        routeButton.setEnabled(enabled);
        if (enabled) {
            setViewAlpha(routeButton, 1.0f);
            requestRoutes();
        } else {
            setViewAlpha(routeButton, 0.5f);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back closes one layer at a time. First it closes the search list, restoring the bar area
        // when bars exist. Then it closes the bar area, clearing the bars and the cached request.
        // Only when neither is showing does it return false so the caller handles back.
        if (getActivity() != null && isAdded()) {
            android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
            if (searchResults.getVisibility() == View.VISIBLE) {
                if (timebars.getChildCount() > 0) {
                    timebarContainer.setVisibility(View.VISIBLE);
                }
                hideSearchResults();
                return true;
            } else if (timebarContainer.getVisibility() == View.VISIBLE) {
                timebarContainer.setVisibility(View.GONE);
                prefs.edit()
                        .remove("last_routing")
                        .apply();
                timebars.removeAllViews();
                hideSearchResults();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDateTimeChosen(Date time, boolean arriveBy) {
        // The new time applies to the search that updateRouteButton starts at once when the
        // request is valid.
        request.setDate(time);
        request.setArriveBy(arriveBy);
        updateRouteButton();
    }

    final void requestRoutes() {
        RoutingRequest requestToUse = request;
        // Each new search shows only one Uber option until the user asks for more.
        showAllUber = false;
        if (requestToUse == null || getActivity() == null) {
            return;
        }
        // Endpoints closer than 100 metres by Location.distanceTo show a toast and stop before any
        // loader runs or any result is cleared.
        if (requestToUse.isValid()) {
            Location startloc = requestToUse.getStart().getLocation();
            if (startloc.distanceTo(requestToUse.getEnd().getLocation()) < 100) {
                Toast.makeText(getActivity(),
                        R.string.alert_directions_not_available_message, Toast.LENGTH_SHORT)
                                .show();
                return;
            }
        }
        TransitLib.getInstance(getActivity()).setLobbyVisible(false);
        TransitLib.getInstance(getActivity()).setPushEnabled(false);
        // The request's single date is a departure time unless arrive-by is set, in which case it
        // is the arrival time. The other value is null.
        Date depart = requestToUse.isArriveBy() ? null : requestToUse.getDate();
        Date arrive = requestToUse.isArriveBy() ? requestToUse.getDate() : null;
        StatsTracker.getInstance(getActivity()).trackRoute(request.getStart().getLatLng(),
                request.getEnd().getLatLng(), depart, arrive);

        // Old itineraries and side results are cleared before all three loaders restart with the
        // current request, so no stale option is merged into the new bars.
        requestToUse.getItineraries().clear();
        carSharingItineraries = new ArrayList<RoutingItinerary>();
        uberItineraries = new ArrayList<RoutingItinerary>();
        getLoaderManager().restartLoader(R.id.loader_routing, null, this);
        getLoaderManager().restartLoader(R.id.loader_uber, null, this);
        getLoaderManager().restartLoader(R.id.loader_car_sharing, null, this);

        // While loading, the bar area shows one spinner cell sized to the larger of the list and
        // the bar area in each dimension.
        if (request.isValid()) {
            timebars.removeAllViews();
            timebarContainer.setVisibility(View.VISIBLE);
            int width = Math.max(searchResults.getWidth(), timebarContainer.getWidth());
            int height = Math.max(searchResults.getHeight(), timebarContainer.getHeight());
            // Before layout, both sizes are zero, so the screen width is used with half of it as
            // the height. A 1080-pixel-wide screen gives a 1080 by 540 cell.
            if (width == 0) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(dm);
                width = dm.widthPixels;
                height = dm.widthPixels / 2;
            }
            LinearLayout.LayoutParams matchWidth = new LinearLayout.LayoutParams(width, height);
            LinearLayout progressLayout = new LinearLayout(getActivity());
            progressLayout.setGravity(Gravity.CENTER);
            progressLayout.setLayoutParams(matchWidth);

            int progressSize = getResources().getDimensionPixelSize(R.dimen.progress_size);
            LinearLayout.LayoutParams progressLP = new LinearLayout.LayoutParams(progressSize,
                    progressSize);
            progressLP.setMargins(0, 0, 0, progressSize);
            // Newer devices get a custom drawable spinner in a fixed colour. Older ones fall back
            // to an indeterminate ProgressBar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int progressThickness = getResources().getDimensionPixelSize(R.dimen.progress_width);
                int color = 0xff414141;
                ProgressDrawable progress = new ProgressDrawable(color, progressThickness);
                progress.start();
                ImageView progBar = new ImageView(getActivity());
                progBar.setLayoutParams(progressLP);
                progBar.setImageDrawable(progress);
                progressLayout.addView(progBar);
            } else {
                ProgressBar progBar = new ProgressBar(getActivity());
                progBar.setLayoutParams(progressLP);
                progBar.setIndeterminate(true);
                progressLayout.addView(progBar);
            }
            // The time ruler background is removed from the parent scroll view while the spinner
            // is up. showResults sets it again.
            timebars.addView(progressLayout);
            ((ScrollView) timebars.getParent()).setBackgroundDrawable(null);
        }
    }

    private void showResults(RoutingRequest request, boolean animate) {
        // Does nothing once the fragment is detached.
        if (request == null || !isAdded() || getActivity() == null) {
            return;
        }
        // A null error just shows the banner again. Otherwise the error is reported before the
        // bars are rebuilt.
        showError(request.getError(), request.getErrorTitle(), request.getErrorMessage());

        timebars.removeAllViews();
        // Bars are drawn only for an error-free request with at least one itinerary. Otherwise the
        // bar area is hidden.
        if (request.getError() == null && request.getItineraries() != null
                && !request.getItineraries().isEmpty() && isAdded()) {
            TimeRulerDrawable timeRuler = new TimeRulerDrawable(getActivity());
            int barheight = getResources().getDimensionPixelSize(R.dimen.timebar_height);
            int padding = getResources().getDimensionPixelSize(R.dimen.timebar_padding);
            // Only fresh loader results, with animate true, are tracked and cached, so restoring
            // the cache does not write it back.
            if (animate) {
                AnalyticsTracker.getInstance(getActivity()).trackScreen(TransitScreen.ROUTING_SCREEN);
                saveLastRouting(request);
            }
            List<RoutingItinerary> items = new ArrayList<RoutingItinerary>(request.getItineraries()
                    .size());
            items.addAll(request.getItineraries());
            // Uber options follow the trip-plan itineraries, sorted so the saved preferred product
            // comes first. Only the first is added unless showAllUber is set. Each takes the first
            // itinerary's scale so all bars share one pixels-per-minute value.
            if (uberItineraries != null) {
                int uberCount = uberItineraries.size();
                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_trip_planner,
                        R.string.stats_trip_planner_show_uber_cell);
                SharedPreferences prefs2 = getActivity().getSharedPreferences("Transit",
                        Context.MODE_PRIVATE);
                final String preferredProductId = prefs2.getString("uber_product", null);
                // The preferred Uber product goes first
                Collections.sort(uberItineraries, new Comparator<RoutingItinerary>() {

                    @Override
                    public int compare(RoutingItinerary itin0, RoutingItinerary itin1) {
                        if (itin0.getProductId() != null && itin0.getProductId().equals(preferredProductId)) {
                            return -1;
                        } else if (itin1.getProductId() != null && itin1.getProductId().equals(preferredProductId)) {
                            return 1;
                        }
                        return 0;
                    }
                });
                if (!showAllUber && uberCount > 0) {
                    uberCount = 1;
                }
                for (int i = 0; i < uberCount; i++) {
                    RoutingItinerary itinerary = uberItineraries.get(i);
                    itinerary.setPixelsPerMinute(items.get(0)
                            .getPixelsPerMinute());
                    items.add(itinerary);
                }
            }

            // Every car-sharing option is appended after the Uber ones, with the same scale.
            if (carSharingItineraries != null) {
                int carShareCount = carSharingItineraries.size();

                for (int i = 0; i < carShareCount; i++) {
                    RoutingItinerary itinerary = carSharingItineraries.get(i);
                    itinerary.setPixelsPerMinute(items.get(0)
                            .getPixelsPerMinute());
                    items.add(itinerary);
                }
            }
            // The earliest start among all bars becomes the ruler's origin.
            long minTime = Long.MAX_VALUE;
            for (RoutingItinerary item : items) {
                minTime = Math.min(item.getStartTime(), minTime);
            }
            timeRuler.setScale(request.getItineraries().get(0).getPixelsPerMinute());
            timeRuler.setMinuteOffset(minTime);
            for (RoutingItinerary item : items) {
                ItineraryBarView bar = new ItineraryBarView(getActivity());
                bar.setItinerary(item);
                bar.setArriveBy(request.isArriveBy());
                bar.setHeight(barheight);
                // The left padding shifts each bar by its start time relative to the earliest one,
                // in whole minutes. A bar starting 150000 ms later at 3 pixels per minute shifts 2
                // x 3 = 6 pixels plus the base padding, because the long division drops the extra
                // 30 seconds.
                bar.setPadding(
                        (int) ((item.getStartTime() - minTime) / 60000L
                                * item.getPixelsPerMinute()) + padding,
                        padding,
                        padding, padding);
                // Bars are at least as wide as the container.
                bar.setWidth(Math.max(bar.getPreferredWidth(), timebarContainer.getWidth()));
                bar.setTag(item);
                // onClick reads this tag to know which itinerary was tapped.
                bar.setOnClickListener(this);
                timebars.addView(bar);
            }
            // After more Uber options are shown, the list scrolls to the bottom once laid out,
            // where those options were appended.
            if (showAllUber) {
                timebars.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) timebars.getParent()).fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
            ((ScrollView) timebars.getParent()).setBackgroundDrawable(timeRuler);
        } else {
            timebarContainer.setVisibility(View.GONE);
        }
        // Drawn results, or an empty bar area, always replace the search list.
        searchResults.setVisibility(View.GONE);
    }

    // Stores the request as Base64-encoded Java serialization under "last_routing"
    private void saveLastRouting(RoutingRequest requestToSave) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objOut = new ObjectOutputStream(bytes);
            objOut.writeObject(requestToSave);
            byte[] byteArray = bytes.toByteArray();
            objOut.close();
            bytes.close();

            // The Base64.DEFAULT output is stored as a string. An IOException is only printed,
            // leaving any earlier cached value in place.
            ByteArrayOutputStream base64Bytes = new ByteArrayOutputStream();
            Base64OutputStream base64 = new Base64OutputStream(base64Bytes, Base64.DEFAULT);
            base64.write(byteArray);
            base64.close();
            base64Bytes.close();
            prefs.edit()
                    .putString("last_routing", new String(base64Bytes.toByteArray()))
                    .apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setLocationField(final SuggestionTextView view, final Placemark placemark) {
        // The field first shows the coordinates in the default locale's format with up to six
        // fraction digits, so 40.7127753 shows as 40.712775. A reverse geocode then renames the
        // same placemark object.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(6);
        placemark.setName(nf.format(placemark.getLatitude()) + ", "
                + nf.format(placemark.getLongitude()));
        view.setText(placemark);
        new ReverseGeocodeTask(getActivity(), new Callback<String>() {

            @Override
            public void onResult(String result) {
                // A null result keeps the coordinate name. onClick stored this same object in the
                // request, so the new name reaches the request too. updateRouteButton then starts
                // the search if both ends are set.
                if (result != null) {
                    placemark.setName(result);
                    view.setText(placemark);
                    if (request.isValid()) {
                        hideSearchResults();
                    }
                    updateRouteButton();
                }
            }
        }).execute(placemark.getLatLng());
    }

    final void updateLocationViews() {
        // Does nothing until the map and both markers exist. It then refreshes both fields and
        // both markers from the request.
        if (getMap() != null && startMarker != null && endMarker != null) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            Placemark start = request.getStart();
            Placemark end = request.getEnd();
            if (start != null) {
                startInput.setText(start);
                // The start marker is hidden when the start lies within 50 of the last known
                // location, and shown when no location is known.
                Location userloc = getLastLocation();
                boolean isCustom = true;
                if (userloc != null) {
                    isCustom = DistanceUtils.distanceBetween(start.getLatLng(), userloc) > 50;
                }
                startMarker.setPosition(start.getLatLng());
                startMarker.setVisible(isCustom);
                boundsBuilder.include(start.getLatLng());
            } else {
                // A missing endpoint clears its field through setQuery and hides its marker.
                startInput.setQuery(false, "");
                startMarker.setVisible(false);
            }
            if (request.getEnd() != null) {
                endInput.setText(end);
                endMarker.setPosition(end.getLatLng());
                endMarker.setVisible(true);
                boundsBuilder.include(end.getLatLng());
            } else {
                endInput.setQuery(false, "");
                endMarker.setVisible(false);
            }
        }
    }

    private void showError(ErrorType error, String customTitle, String customBody) {
        if (error == null) {
            setBannerShown(true);
            return;
        }
        hideSearchResults();
        int title = error.getTitleId();
        int body = error.getMessageId();
        // An error type's resource ids fill in only a missing custom title or body. A value of -1
        // means the type has none.
        if (title != -1 && customTitle == null) {
            customTitle = getString(title);
        }
        if (body != -1 && customBody == null) {
            customBody = getString(body);
        }
        switch (error) {
        // TIMEOUT formats its body with the app name, replacing any custom body, then falls
        // through to share NO_INTERNET's banner. That banner's retry hides the banner and searches
        // again.
        case TIMEOUT:
            customBody = getString(body, getString(R.string.app_name));
        case NO_INTERNET:
            showErrorBanner(customTitle, customBody, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setBannerShown(false);
                    requestRoutes();
                }
            });
            break;
        // Missing offline data uses the formatted stock body, ignoring any custom body, and offers
        // no retry.
        case NO_OFFLINE_DATA_ERROR:
            showErrorBanner(customTitle, getString(body, getString(R.string.app_name)),
                    null);
            break;
        // Every other error shows a dialog. Unsupported regions always get the fixed message.
        default:
            if (error == ErrorType.REGION_UNSUPPORTED) {
                customBody = getString(R.string.alert_directions_unsupported_region_message);
            }
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = DialogFactory
                        .createStyledDialog(getActivity(), R.style.DialogStyle).setTitle(customTitle)
                        .setMessage(customBody)
                        .setCancelable(true).setPositiveButton(R.string.ok, null).show();
            }
            break;
        }
    }

    @SuppressLint("NewApi")
    private void setViewAlpha(View view, float alpha) {
        // Before Honeycomb there is no setAlpha, so a zero-length AlphaAnimation with fill-after
        // holds the view at that alpha.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
            alphaAnim.setDuration(0);
            alphaAnim.setFillAfter(true);
            view.startAnimation(alphaAnim);
        }
    }

    private void bindFieldListeners(SuggestionTextView view) {
        // A click and any focus change, gained or lost, both run onFieldActivated. The editor
        // action only hides the keyboard and consumes the event.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onFieldActivated(v);
            }
        });
        view.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFieldActivated(v);
            }
        });
        view.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(v);
                return true;
            }
        });
    }

    private void onFieldActivated(View v) {
        // Re-attaches the shared adapter if the list holds another one and refreshes suggestions
        // with an empty query. It shows only the active field's clear button and opens the list,
        // counting a search entry only when the list was not already visible.
        showKeyboard(v);
        setBannerShown(true);
        if (searchResults.getAdapter() != searchAdapter) {
            searchResults.setAdapter(searchAdapter);
        }
        searchAdapter.getFilter().filter("");
        if (v == startInput) {
            startClear.setVisibility(View.VISIBLE);
            endClear.setVisibility(View.GONE);
        } else {
            startClear.setVisibility(View.GONE);
            endClear.setVisibility(View.VISIBLE);
        }
        if (searchResults.getVisibility() != View.VISIBLE) {
            searchResults.setVisibility(View.VISIBLE);
            AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_search,
                    R.string.stats_search_enter);
        }
    }

    final void hideSearchResults() {
        // Skipped when the list is already gone, so the keyboard and the clear buttons are left as
        // they are.
        if (searchResults.getVisibility() != View.GONE) {
            hideKeyboard(startInput);
            startClear.setVisibility(View.GONE);
            endClear.setVisibility(View.GONE);
            searchResults.setVisibility(View.GONE);
        }
    }
}
