/*
 * Hosts the app's main screen, with one fragment slot, a toolbar search field with its suggestion
 * list, and a shared map. Intent extras read in onStart pick the first screen, such as the trip
 * planner, an alert, a chat, a schedule or a route map; they are cleared once handled. Location
 * fixes, camera moves and TransitLib messages arrive here and are passed on to the current
 * fragment, the search adapter and on-screen banners. Screens change only through showScreen,
 * which names each back-stack entry after a TransitScreen value so that getCurrentScreen can read
 * it back. The lifecycle pairs TransitLib callback registration and location updates: onResume
 * turns them on and onPause turns them off.
 */
package com.calvalio.TAT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.client.Config;
import com.firebase.client.Firebase;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.adapter.SearchSuggestionAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.BaseMapLayer;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.model.cpp.ServiceAlert$Severity;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.routing.AboutFragment;
import com.calvalio.TAT.routing.AllLinesFragment;
import com.calvalio.TAT.routing.MapBaseScreen;
import com.calvalio.TAT.routing.NearbyFragment;
import com.calvalio.TAT.routing.NotificationScreen;
import com.calvalio.TAT.routing.OptionsScreen;
import com.calvalio.TAT.routing.RouteMapFragment;
import com.calvalio.TAT.routing.RouteState;
import com.calvalio.TAT.routing.RoutingFragment;
import com.calvalio.TAT.routing.ScheduleFragment;
import com.calvalio.TAT.routing.ServiceAlertFragment;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.service.LocationReporter;
import com.calvalio.TAT.service.ReverseGeocodeTask;
import com.calvalio.TAT.service.RouteLookupTask;
import com.calvalio.TAT.ui.SuggestionTextView;
import com.calvalio.TAT.ui.TransitBanner;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.LocationHelper;
import com.calvalio.TAT.util.MapLoader;
import com.calvalio.TAT.util.MapReadyListener;
import com.calvalio.TAT.util.PlacemarkFilter;
import com.calvalio.TAT.util.ServiceAlertDialogs;
import com.calvalio.TAT.util.UiConstants;

import java.io.IOException;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import org.OpenUDID.OpenUDID_manager;

/**
 * Acts as the TransitLib message handler, the search list click listener, the location listener,
 * the camera listener and the map-ready listener, and passes most of these events to whichever
 * fragment sits in R.id.screen.
 */
public class TransitActivity extends AppCompatActivity implements Handler.Callback, AdapterView.OnItemClickListener, LocationListener, GoogleMap.OnCameraChangeListener, MapReadyListener {

    public static final boolean debugBuild = "".equalsIgnoreCase("debug");
    /**
     * Refreshed on every onStart from the Play Services availability check, and shared by all
     * instances because it is static.
     */
    public static boolean playServicesAvailable = true;
    /**
     * Stays null until onMapReady builds it, so screens created before the map is ready get their
     * layer later, through setMapLayer in onMapReady.
     */
    MapLayerController layer = null;
    /**
     * Created on the first location fix and then updated in place, so every holder of this
     * reference sees later fixes. onItemClick compares against it by identity.
     */
    Placemark currentLocation = null;
    /**
     * Tracks the map camera's target and whatever was last picked in search; the same object is
     * mutated and never replaced.
     */
    Placemark selectedPlacemark = new Placemark();
    SuggestionTextView searchField;
    ListView searchResults;
    private NearbyFragment nearbyFragment;
    private RoutingFragment routingFragment;
    private LocationHelper locationHelper;
    private ImageButton directionButton;
    /**
     * Holds the delayed reverse-geocode runnables posted by onCameraChange; each camera change
     * clears them all.
     */
    private Handler handler = new Handler();
    private MapLoader mapHolder;
    /**
     * Search text saved when the suggestion list opens, put back when back closes the list, and
     * set to null when hideSearch runs.
     */
    private String savedQuery;
    private ImageButton clearButton;
    private View searchButton, focusHelper;
    private MenuItem notificationsItem;
    private SearchSuggestionAdapter searchAdapter;
    /**
     * Set on the first resume, so only that first start of location updates happens without a
     * granted location permission.
     */
    private boolean permissionsRequested = false;

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    /**
     * Guarded so that a later instance leaves the shared default Firebase config alone once it has
     * been frozen.
     */
    public TransitActivity() {
        Config config = Firebase.getDefaultConfig();
        if (!config.isFrozen()) {
            config.setPersistenceEnabled(true);
        }
    }

    public Placemark getCurrentLocation() {
        return currentLocation;
    }

    public Placemark getSelectedPlacemark() {
        return selectedPlacemark;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the fragment manager restores no
        // fragments, so the nearby screen built below is the only screen after a recreation.
        super.onCreate(null);
        Firebase.setAndroidContext(this);
        OpenUDID_manager.sync(this);
        Fabric.with(this, new Crashlytics());
        Crashlytics.getInstance().core.setUserIdentifier(OpenUDID_manager.getOpenUDID());
        super.setContentView(R.layout.activity_mainscreen);
        // The helper receives this activity as its listener, so fixes come back through
        // onLocationChanged.
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this, this);
        }

        mapHolder = new MapLoader(this);
        focusHelper = super.findViewById(R.id.focus_helper);
        // Runs before any screen is created, so a failure to load the native library shows its
        // blocking dialog first.
        checkNativeLibrary();
        //always at least show nearby screen
        nearbyFragment = new NearbyFragment();
        // In a fresh activity the layer is usually still null here; onMapReady hands it to the
        // screen once the map loads.
        if (layer != null) {
            nearbyFragment.setMapLayer(layer);
        }
        // Kept off the back stack so that back pressed on the nearby screen leaves the activity.
        showScreen(nearbyFragment, TransitScreen.NEARBY_SCREEN, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero is the Play Services success result code.
        playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
        Bundle extras = super.getIntent().getExtras();
        // Only the first matching key group is handled, in this order: planner endpoints, query,
        // alert route, chat route, alarm, trip announcement.
        if (extras != null) {
            if (extras.containsKey("from") ||
                    extras.containsKey("to")) {
                // A copy is handed over because the original extras are cleared further down,
                // which would otherwise empty the planner's arguments.
                openTripPlanner(new Bundle(extras));
            } else if (extras.containsKey("query")) {
                String query = extras.getString("query");
                if (query != null) {
                    String[] tokens = query.split("@");
                    String[] latlong = new String[0];
                    double latitude = 0, longitude = 0;
                    try {
                        if (tokens.length > 1) {
                            latlong = tokens[tokens.length - 1].split(",");
                        }
                        if (latlong.length == 2) {
                            latitude = Double.parseDouble(latlong[0]);
                            longitude = Double.parseDouble(latlong[1]);
                            selectedPlacemark.setAddress(tokens[0]);
                        } else {
                            // With no "@" part, or a part that is not exactly two values, control
                            // jumps to the geocoding path below, the same path a number that fails
                            // to parse takes.
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException nfe) {
                        if (Geocoder.isPresent()) {
                            // Geocodes only the text before the "@", so "Main St@oops" looks up
                            // "Main St".
                            if (tokens.length > 1) query = tokens[0];
                            try {
                                Geocoder gc = new Geocoder(this);
                                // Blocking lookup on the main thread that asks for at most one
                                // match. An IOException leaves both coordinates at zero.
                                List<Address> res = gc.getFromLocationName(query, 1);
                                if (res != null && res.size() > 0) {
                                    Address addr = res.get(0);
                                    latitude = addr.getLatitude();
                                    longitude = addr.getLongitude();
                                    selectedPlacemark.setAddress(addr.getAddressLine(0));
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                    // A zero latitude or longitude counts as not found, so the placemark and map
                    // stay as they were.
                    if (latitude != 0 && longitude != 0) {
                        selectedPlacemark.setLatitude(latitude);
                        selectedPlacemark.setLongitude(longitude);
                        // Only the nearby screen is recentred; any other current screen leaves the
                        // map where it is.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.screen);
                        if (f != null && f instanceof NearbyFragment) {
                            ((NearbyFragment) f).centerOn(new LatLng(latitude, longitude));
                        }
                    }
                }
            } else if (extras.containsKey("alert_global_route_id")) {
                // The lookup finishes asynchronously; the callback opens the alert screen only if
                // a route came back and the activity is not finishing.
                RouteLookupTask lookupTask = RouteLookupTask.create(this, extras.getInt("alert_global_route_id"), locationHelper.getLocation(), new Callback<NearbyRoute>() {
                    @Override
                    public void onResult(NearbyRoute route) {
                        if (route != null && !isFinishing()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("route", route);
                            bundle.putBoolean("allRoute", true);
                            Fragment fragment = new ServiceAlertFragment();
                            fragment.setArguments(bundle);
                            showScreen(fragment, TransitScreen.ALERT_SCREEN, true);
                        }
                    }
                });
                lookupTask.execute();
            } else if (extras.containsKey("chat_global_route_id")) {
                RouteLookupTask lookupTask = RouteLookupTask.create(this, extras.getInt("chat_global_route_id"), locationHelper.getLocation(), new Callback<NearbyRoute>() {
                    @Override
                    public void onResult(NearbyRoute route) {
                        if (route != null && !isFinishing()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("route", route);
                            bundle.putBoolean("allRoute", true);
                            Fragment fragment = new RouteState();
                            fragment.setArguments(bundle);
                            showScreen(fragment, TransitScreen.CHAT_SCREEN, true);
                        }
                    }
                });
                lookupTask.execute();
            } else if (extras.containsKey("alarm_id")) {
                // An alarm carries its own route, direction, headsign and coordinates, so the
                // lookup uses the alarm's location rather than the device fix.
                int globalRouteId = extras.getInt("global_route_id");
                int directionType = extras.getInt("direction_type");
                double latitude = extras.getDouble("latitude");
                double longitude = extras.getDouble("longitude");
                String groupingHeadsign = extras.getString("grouping_headsign");
                Location location = new Location("alarmLocation");
                location.setLongitude(longitude);
                location.setLatitude(latitude);
                RouteLookupTask lookupTask = RouteLookupTask.create(this, globalRouteId, location, directionType, groupingHeadsign, new Callback<NearbyRoute>() {
                    @Override
                    public void onResult(NearbyRoute route) {
                        if (route != null && !isFinishing()) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("route", route);
                            bundle.putBoolean("allRoute", true);
                            bundle.putBoolean("fromAlarm", true);
                            Fragment fragment = new ScheduleFragment();
                            fragment.setArguments(bundle);
                            showScreen(fragment, TransitScreen.SCHEDULE_SCREEN, true);
                        }
                    }
                });
                lookupTask.execute();
            } else if (extras.containsKey("category") && "trip-announcement".equals(extras.getString("category"))) {
                // The result opens the route map screen with fromAnnouncement set. Unlike the
                // other lookups, this callback does not check isFinishing.
                RouteLookupTask lookupTask = RouteLookupTask.create(this, new Callback<NearbyRoute>() {
                    @Override
                    public void onResult(NearbyRoute route) {
                        if (route != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("route", route);
                            bundle.putBoolean("allRoute", true);
                            bundle.putBoolean("fromAnnouncement", true);
                            Fragment fragment = new RouteMapFragment();
                            fragment.setArguments(bundle);
                            showScreen(fragment, TransitScreen.ITINERARY_SCREEN, true);
                        }
                    }
                });
                lookupTask.execute();
            }
            // Clearing and writing back the extras keeps a later onStart, for example after
            // returning from another app, from acting on the same intent again.
            extras.clear();
            super.getIntent().replaceExtras(extras);
        }
        TransitLib.getInstance(this).onResume();
        if (!isDebugBuild()) {
            AnalyticsTracker.getInstance(this).trackSessionStart(this);
        }
    }

    @Override
    protected void onResume() {
        StatsTracker.getInstance(this);
        TransitLib appLib = TransitLib.getInstance(this);
        // Routes TransitLib messages to handleMessage until onPause clears the callback.
        appLib.registerCallback(11, this);
        appLib.setLocationEnabled(true);
        super.onResume();
        if (locationHelper != null) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            // Starts location when either coarse or fine permission is held, or on the very first
            // resume whatever the permission state.
            if (hasPermission(this, permissions[0]) || hasPermission(this, permissions[1]) || !permissionsRequested) {
                locationHelper.start();
                permissionsRequested = true;
                if (getMap() != null) {
                    getMap().setMyLocationEnabled(true);
                }
            }
        }
        // The up arrow is shown while the suggestion list is open or has not been set up yet;
        // hideSearch turns it off.
        if ((searchResults == null || searchResults.getVisibility() == View.VISIBLE) && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toolbar home or up button acts like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (!super.isFinishing()) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.screen);
            if (f != null) {
                // On the nearby screen with suggestions open, back restores the text saved by
                // showSearch and closes the list instead of popping a screen.
                if (f instanceof NearbyFragment && searchResults != null && searchResults.getVisibility() == View.VISIBLE) {
                    if (savedQuery != null) {
                        searchField.setQuery(false, savedQuery);
                    }
                    hideSearch();
                    return;
                } else if (f instanceof BaseScreenFragment) {
                    // A screen that handles back itself, such as closing its search, takes it here.
                    if (((BaseScreenFragment) f).handleBackPressed()) {
                        return;
                    }
                }
            }
            // Reached when no open search or screen took the back press, so the back stack pops or
            // the activity finishes.
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 88: {
                // A cancelled result for request 88 shows the location warning banner if location
                // services are still off.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (locationHelper != null && !locationHelper.isLocationEnabled()) {
                        showLocationServiceWarning(R.string.location_service_disabled);
                    }
                }
                break;
            }
        }
        // Forward result to fragments too
        if (requestCode >> 16 == 0) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                // Dialog fragments get the result even when not visible; other fragments only
                // while visible.
                if (f != null && f.isAdded() && (f.isVisible() || f instanceof DialogFragment)) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        // Any single grant counts. An empty result array, as when the request is interrupted,
        // leaves granted false.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        switch (requestCode) {
            case 78: {
                // Request 78 sends a LocationReporter for the selected placemark whether or not
                // permission was granted.
                new LocationReporter(this, selectedPlacemark.getLocation());
                break;
            }
            case 89: {
                // Request 89: a grant starts location updates and the map's my-location layer
                // without waiting for the next resume.
                if (granted && locationHelper != null) {
                    locationHelper.start();
                    if (getMap() != null) {
                        getMap().setMyLocationEnabled(true);
                    }
                } else if (searchField != null && currentLocation == null) {
                    searchField.requestFocus();
                    if (nearbyFragment != null) {
                        nearbyFragment.onLocationPermissionDenied();
                    }
                }
                break;
            }
        }
    }

    /**
     * Needs initSearchBar to have run first, because it uses the search views and adapter without
     * null checks.
     */
    final void showSearch() {
        if (searchResults.getVisibility() != View.VISIBLE) {
            // Remembered so that back can put this text back after the user edits it.
            savedQuery = searchField.getText().toString();
            int height = super.getWindow().getDecorView().getHeight();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            showKeyboard(searchField);
            // Empty filter text refreshes the suggestions for an empty query.
            searchAdapter.getFilter().filter("");

            // The list is moved down by the full window height and slides up to its normal place
            // over 200 ms.
            ViewCompat.setTranslationY(searchResults, height);
            ViewCompat.animate(searchResults).translationY(0F).setDuration(200).start();
            searchButton.setVisibility(View.GONE);
            searchResults.setVisibility(View.VISIBLE);
            directionButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);

            AnalyticsTracker.getInstance(this).trackAction(R.string.stats_search, R.string.stats_search_enter);
        }
    }

    private void hideSearch() {
        // Does nothing before initSearchBar has set the views, or once the list is already GONE.
        if (searchResults != null && searchField != null &&
                searchButton != null && searchResults.getVisibility() != View.GONE) {
            // Cleared so that a later back press has nothing to restore.
            savedQuery = null;
            searchButton.setVisibility(View.VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            hideKeyboard(searchField);
            // Moving focus away from the search field keeps its focus listener from reopening
            // search.
            focusHelper.requestFocus();
            int height = super.getWindow().getDecorView().getHeight();
            // The list stays VISIBLE while it slides down and becomes GONE only at the end, so a
            // second call during the slide runs the animation again.
            ViewCompat.animate(searchResults).translationY(height).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    searchResults.setVisibility(View.GONE);
                }
            }).start();
            directionButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // TransitLib may fail with UnsatisfiedLinkError when its native library did not load;
        // pausing then goes on without it.
        try {
            TransitLib appLib = TransitLib.getInstance(this);
            appLib.setLocationEnabled(false);
            // Pairs with the registration in onResume so that no messages reach a paused activity.
            appLib.registerCallback(11, null);
            appLib.onClose(false);
        } catch (UnsatisfiedLinkError ule) {

        }
        StatsTracker.getInstance(this).flush();
        if (getMap() != null) {
            getMap().setMyLocationEnabled(false);
        }
        super.onPause();
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance(this).trackSessionEnd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapHolder != null) {
            mapHolder.detach();
        }
        if (layer != null) {
            // The services outlive this activity, so its layers stop listening to them.
            for (BaseMapLayer service : layer.getServiceHandlers().values()) {
                service.removeListener(layer);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (!super.isFinishing() && cameraPosition != null) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.screen);
            if (f != null) {
                // Current screens that listen to the camera see every move before the search bar
                // logic below.
                if (f instanceof GoogleMap.OnCameraChangeListener) {
                    ((GoogleMap.OnCameraChangeListener) f).onCameraChange(cameraPosition);
                }
            }
            handler.removeCallbacksAndMessages(null); //don't let this run if camera still moving
            // Measures how far the camera target is from the last selected point, in the units
            // DistanceUtils returns.
            float distance = DistanceUtils.distanceBetween(selectedPlacemark.getLatLng(), cameraPosition.target);
            if (!(distance < 50)) {   //if we zoom a little bit, do not change the searchbar text
                selectedPlacemark.setLatitude(cameraPosition.target.latitude);
                selectedPlacemark.setLongitude(cameraPosition.target.longitude);
                // Suggestions are ranked around the new camera target even when the bar text is
                // left alone.
                searchAdapter.setFilterLocation(cameraPosition.target);
                // The bar text changes only on the visible nearby screen while the suggestion list
                // is closed.
                if (nearbyFragment != null && searchField != null && searchResults.getVisibility() != View.VISIBLE && nearbyFragment.isVisible()) {
                    // Only above the minimum zoom and once a fix exists. A target within 50 of the
                    // device's location empties the query; any other target starts a delayed
                    // reverse geocode.
                    if (cameraPosition.zoom > UiConstants.MIN_ZOOM && currentLocation != null) {
                        float dist = DistanceUtils.distanceBetween(currentLocation.getLatLng(), cameraPosition.target);
                        if (dist < 50) {
                            searchField.setQuery(false, "");
                        } else {
                            // Debounced by one second: a camera move at 0 s followed by another at
                            // 0.6 s cancels the first runnable, so only one lookup runs, at 1.6 s.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new ReverseGeocodeTask(TransitActivity.this, new Callback<String>() {
                                        @Override
                                        public void onResult(String result) {
                                            selectedPlacemark.setName(result);
                                            // The geocoded name is stored either way, but the
                                            // field is not overwritten while the user is typing in
                                            // it.
                                            if (!searchField.hasFocus()) {
                                                searchField.setText(selectedPlacemark);
                                            }
                                        }
                                    }).execute(selectedPlacemark.getLatLng());
                                }
                            }, 1000);
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Every fix goes to the native library, including accuracy, speed and timestamp.
            TransitLib.getInstance(this).userDidChangeLocation(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getSpeed(), location.getTime());
            // Created once on the first fix and reused afterwards, so the adapter's filter
            // placemark and identity checks keep pointing at the live object.
            if (currentLocation == null) {
                currentLocation = new Placemark();
                currentLocation.setName(super.getString(R.string.current_location));
                currentLocation.setLocationType(Placemark.LocationType.REAL);
                if (searchAdapter != null) {
                    searchAdapter.setFilterPlacemark(currentLocation);
                }
            }
            currentLocation.setLatitude(location.getLatitude());
            currentLocation.setLongitude(location.getLongitude());
            // The address arrives later and asynchronously; until then the placemark has only
            // coordinates.
            new ReverseGeocodeTask(this, new Callback<String>() {
                @Override
                public void onResult(String result) {
                    currentLocation.setAddress(result);
                }
            }).execute(currentLocation.getLatLng());
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
            // Screens that track the user's location get the raw fix.
            if (fragment != null && fragment instanceof GoogleMap.OnMyLocationChangeListener) {
                ((GoogleMap.OnMyLocationChangeListener) fragment).onMyLocationChange(location);
            }
        }
    }

    /**
     * MapLoader holds the map; callers check for null before using it.
     */
    public GoogleMap getMap() {
        return mapHolder.getMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item opens its screen only when that screen is not already the current one, and
        // otherwise returns false.
        menu.add(R.string.options).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;
                if (getCurrentScreen() != TransitScreen.OPTION_SCREEN) {
                    OptionsScreen optionFragment = new OptionsScreen();
                    optionFragment.setMapLayer(layer);
                    showScreen(optionFragment, TransitScreen.OPTION_SCREEN, true);
                    result = true;
                }
                return result;
            }
        });

        // Kept so that setNotificationsVisible can show or hide it later.
        notificationsItem = menu.add("Notifications");
        notificationsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;
                if (getCurrentScreen() != TransitScreen.NOTIFICATION_SCREEN) {
                    NotificationScreen notificationScreen = new NotificationScreen();
                    showScreen(notificationScreen, TransitScreen.NOTIFICATION_SCREEN, true);
                    result = true;
                }
                return result;
            }
        });
        menu.add(R.string.about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;
                if (getCurrentScreen() != TransitScreen.ABOUT_SCREEN) {
                    AboutFragment aboutFragment = new AboutFragment();
                    // The about screen receives whatever screen was showing before it opens.
                    aboutFragment.setPreviousFragment(getSupportFragmentManager().findFragmentById(R.id.screen));
                    showScreen(aboutFragment, TransitScreen.ABOUT_SCREEN, true);
                    result = true;
                }
                return result;
            }
        });

        return true;
    }


    public Location getLastLocation() {
        // Null when no helper exists; otherwise whatever the helper last held.
        return locationHelper != null ? locationHelper.getLocation() : null;
    }


    /**
     * Shows the warning only when a helper exists and reports location services off.
     */
    public void checkLocationService() {
        if (locationHelper != null) {
            if (!locationHelper.isLocationEnabled()) {
                showLocationServiceWarning(R.string.location_service_disabled);
            }
        }
    }

    public void showLocationServiceWarning(int id) {
        // Java's && binds before ||, so this reads as nearby added, or routing visible.
        if (nearbyFragment != null && nearbyFragment.isAdded() ||
                routingFragment != null && routingFragment.isVisible()) {
            // The banner appears only if the current screen is a MapBaseScreen; see
            // showActionBanner.
            showActionBanner(super.getString(id),
                    super.getString(R.string.alert_location_service_disabled_message),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v instanceof TransitBanner) {
                                ((TransitBanner) v).hide(TransitBanner.BannerType.LOCATION_SERVICES);
                                // Any failure to open the system location settings is ignored, and
                                // the banner stays hidden.
                                try {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }, Color.parseColor("#E2AF21"), TransitBanner.BannerType.LOCATION_SERVICES);
        }
    }

    public boolean isDebugBuild() {
        return debugBuild;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (nearbyFragment != null) {
            // Any pick in search clears the nearby screen's region flag first.
            nearbyFragment.setRegionInFlagship(false);
        }
        // Guards against a click position past the adapter's current items and against a map that
        // is not loaded yet.
        if (getMap() != null && searchAdapter.getCount() > position) {
            Placemark placemark = searchAdapter.getItem(position);
            if (placemark != null) {
                String query = searchField.getText().toString();
                int searchType = R.string.stats_search_search_string;
                try {
                    // A query whose first character is a digit is logged as a number search. For
                    // example "42 Main" parses "4" and counts as a number, while "Main" throws and
                    // stays a text search.
                    if (query.length() > 0 && Integer.parseInt(query.substring(0, 1)) < 10) {
                        searchType = R.string.stats_search_search_number;
                    }
                } catch (NumberFormatException nfe) {
                }
                AnalyticsTracker.getInstance(this).trackAction(R.string.stats_search, searchType);
                AnalyticsTracker.getInstance(this).trackSearchTap(placemark);
                // Route results open a route screen and leave the map and search bar alone.
                if (placemark instanceof RoutePlacemark || placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE) {
                    Bundle bundle = new Bundle();
                    Fragment fragment = null;
                    TransitScreen target = null;
                    if (placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE) {
                        // The typed text is passed to the all-lines screen only for items with a
                        // positive id.
                        if (placemark.getId() > 0)
                            bundle.putString("search", searchField.getText().toString());
                        fragment = new AllLinesFragment();
                        target = TransitScreen.ALL_LINES_SCREEN;
                    } else if (placemark instanceof RoutePlacemark) {
                        bundle.putSerializable("route", ((RoutePlacemark) placemark).getRoute());
                        bundle.putBoolean("allRoute", true);
                        fragment = new RouteMapFragment();
                        target = TransitScreen.ITINERARY_SCREEN;
                    }
                    if (fragment != null) {
                        fragment.setArguments(bundle);
                        showScreen(fragment, target, true);
                    }
                } else if (placemark.getLatitude() != 0 && placemark.getLongitude() != 0) {
                    // Stored as "lat,long", for example "40.7,-73.9".
                    super.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit()
                            .putString("lastSelectedLocation", placemark.getLatitude() + "," + placemark.getLongitude()).apply();
                    // An identity check: only the live current-location object takes this path,
                    // which empties the query rather than showing the name.
                    if (placemark == currentLocation) {
                        searchField.setQuery(false, "");
                        moveCameraTo(placemark);
                    } else {
                        // The device's own location is not passed to TransitLib as a selection.
                        if (placemark.getLocationType() != Placemark.LocationType.REAL) {
                            TransitLib.getInstance(this).selectPlacemark(placemark);
                        }
                        // The adapter's item id tells a directions tap apart from a plain pick.
                        if (id == R.id.directions_to_here) {
                            openPlannerTo(placemark);
                        } else {
                            searchField.setText(placemark);
                            selectedPlacemark.setName(placemark.getName());
                            moveCameraTo(placemark);
                        }
                    }
                    // Closes search for every placemark with coordinates, including the directions
                    // case.
                    hideSearch();
                }
            }
        }
    }

    // Handles the messages TransitLib posts through the registered callback
    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            if (msg.obj instanceof ServiceAlert) {
                // The banner title is the alert's first line, so "Delay\nDetails follow" gives
                // "Delay".
                String content = ((ServiceAlert) msg.obj).getContent();
                int firstLine = content.indexOf("\n");
                String title = firstLine != -1 ? content.substring(0, firstLine) : content;
                // arg1 carries the alert count; above one, the text includes the count.
                showActionBanner(title,
                        msg.arg1 > 1 ?
                                super.getString(R.string.tap_to_see_more_details_and_count, msg.arg1) :
                                super.getString(R.string.tap_to_see_more_details),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The alert screen opens with no arguments here, unlike the
                                // route-specific alert opened in onStart.
                                showScreen(new ServiceAlertFragment(), TransitScreen.ALERT_SCREEN, true);
                            }
                        }, ServiceAlert$Severity.WARNING.getColor(this), TransitBanner.BannerType.GLOBAL_SERVICE_ALERT);
            } else if (msg.obj != null && nearbyFragment != null) {
                if (nearbyFragment.isVisible()) {
                    // Any other message object is read as a string array in showBanner's order:
                    // id, message, info URL, button text, title. arg1 and arg2 supply the dismiss
                    // seconds and the timeout.
                    String args[] = (String[]) msg.obj;
                    // An empty id or "0" means no message banner, so the region flag in arg1
                    // decides instead.
                    if (!CharSequenceUtils.isEmpty(args[0]) && !args[0].equals("0")) {
                        // Reads a comma-separated id list; a matching id skips the banner and
                        // still reports the message as handled.
                        String[] banners = super.getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("shownBanners", "").split(",");
                        for (String s : banners) {
                            if (s.equals(args[0])) {
                                return true; //banner was already shown
                            }
                        }
                        showBanner(args[0], args[1], args[2], args[3], args[4], msg.arg1, msg.arg2, TransitBanner.BannerType.MESSAGE);
                        nearbyFragment.setRegionInFlagship(false);
                        setNotificationsVisible(true);
                    } else if (msg.arg1 == 1) {
                        showActionBanner(super.getString(R.string.region_in_flagship),
                                super.getString(R.string.tap_to_download),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AboutFragment.openDownloadPage(true, TransitActivity.this);
                                    }
                                }, Color.parseColor("#E2AF21"), TransitBanner.BannerType.REGION_IN_FLAGSHIP);
                        nearbyFragment.setRegionInFlagship(true);
                        setNotificationsVisible(false);
                    } else {
                        // Any other value clears a message banner and restores notifications.
                        dismissBanner(TransitBanner.BannerType.MESSAGE);
                        nearbyFragment.setRegionInFlagship(false);
                        setNotificationsVisible(true);
                    }
                }
            } else if (msg.arg1 > 0) {
                // Plain messages carry a string resource id in arg1. One id opens the service
                // alert dialog and every other id is shown as a toast.
                if (msg.arg1 == R.string.service_alerts_transition_message) {
                    ServiceAlertDialogs.showServiceAlertDialog(this);
                } else {
                    Toast.makeText(this, msg.arg1, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Every message is reported as handled.
        return true;
    }

    @Override
    public void onMapReady() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        // A fresh controller is built on every call and replaces the previous one.
        layer = new MapLayerController(this);
        if (fragment != null && fragment instanceof MapReadyListener) {
            ((MapReadyListener) fragment).onMapReady();
        }
        if (fragment != null && fragment instanceof LayerManagerListener) {
            ((LayerManagerListener) fragment).setMapLayer(layer);
        }
    }

    private void checkNativeLibrary() {
        try {
            // Touching the singleton is enough to find out whether the native library links.
            TransitLib.getInstance(this);
        } catch (UnsatisfiedLinkError ule) {
            Crashlytics.getInstance().core.logException(ule);
            DialogFactory.createStyledDialog(this, R.style.DialogStyle)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_with_update)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The only way out of the dialog: it opens the system application
                            // settings and finishes the activity.
                            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                            TransitActivity.this.finish();
                        }
                    })
                    .show();
        }
    }

    public void openTripPlanner(Bundle bundle) {
        // Always a fresh fragment, kept in a field so that showLocationServiceWarning can check
        // whether it is visible.
        routingFragment = new RoutingFragment();
        if (layer != null) {
            routingFragment.setMapLayer(layer);
        }
        if (bundle != null) {
            routingFragment.setArguments(bundle);
        }
        // Logged with the same direction-button action whichever caller opened the planner.
        AnalyticsTracker.getInstance(this).trackAction(R.string.stats_trip_planner, R.string.stats_trip_planner_show_via_direction_button);
        showScreen(routingFragment, TransitScreen.ROUTING_SCREEN, true);
    }

    private void showScreen(Fragment fragment, TransitScreen screen, boolean addToBackStack) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The screen's enum name is both the fragment tag and the back-stack name, which is
            // what getCurrentScreen and findFragmentByTag depend on.
            transaction.replace(R.id.screen, fragment, screen.name());
            if (addToBackStack) {
                transaction.addToBackStack(screen.name());
            }
            try {
                // If commit throws IllegalStateException, for example after state has been saved,
                // the screen change is dropped and search stays as it was.
                transaction.commit();
                hideSearch();
            } catch (IllegalStateException ise) {

            }
        }
    }

    final TransitScreen getCurrentScreen() {
        FragmentManager f = super.getSupportFragmentManager();
        // Returns the name of the top-most named back-stack entry. Every name read here must be a
        // TransitScreen constant, or valueOf throws.
        int n = f.getBackStackEntryCount();
        if (n > 0) {
            for (int i = n - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry entry = f.getBackStackEntryAt(i);
                if (entry.getName() != null) {
                    return TransitScreen.valueOf(entry.getName());
                }
            }
        } else {
            // With an empty back stack, a resumed fragment tagged as the routing screen counts as
            // current.
            Fragment frag = f.findFragmentByTag(TransitScreen.ROUTING_SCREEN.name());
            if (frag != null && frag.isResumed()) {
                return TransitScreen.ROUTING_SCREEN;
            }
        }
        // Default when nothing above matches.
        return TransitScreen.NEARBY_SCREEN;
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) super.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) super.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideSearch and
            // the scroll listener do.
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    public void setToolbar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    /**
     * Can be called again for a new toolbar; each call builds a new adapter and carries over the
     * previous adapter's filter location.
     */
    public void initSearchBar(Toolbar toolbar) {
        searchResults = (ListView) super.findViewById(R.id.search_results);
        searchField = (SuggestionTextView) toolbar.findViewById(R.id.location_search);
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearch();
                }
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                TransitActivity.this.hideKeyboard(v);
                // Consuming every editor action means the keyboard's action key only hides the
                // keyboard and never submits.
                return true;
            }
        });
        LatLng filterLocation = searchAdapter == null ? null : ((PlacemarkFilter) searchAdapter.getFilter()).getLocation();
        searchAdapter = new SearchSuggestionAdapter(this, true);
        if (filterLocation != null) searchAdapter.setFilterLocation(filterLocation);
        searchAdapter.setListView(searchResults);
        searchAdapter.setFragmentManager(super.getSupportFragmentManager());
        searchAdapter.setNearbyEnabled(true);
        if (currentLocation != null)
            searchAdapter.setFilterPlacemark(currentLocation);
        searchField.setAdapter(searchAdapter);
        searchResults.setAdapter(searchAdapter);
        // Taps on suggestions go to onItemClick.
        searchResults.setOnItemClickListener(this);
        searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(searchField);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchResults.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id) {
                if (searchField.hasFocus()) {
                    hideKeyboard(searchField);
                }
                // Long presses are consumed so that they never count as a click.
                return true;
            }
        });

        directionButton = (ImageButton) toolbar.findViewById(R.id.location_direction);
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTripPlanner(null);
            }
        });

        clearButton = (ImageButton) toolbar.findViewById(R.id.location_clear);
        clearButton.setColorFilter(Color.WHITE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        searchButton = toolbar.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus triggers the focus listener, which opens search.
                searchField.requestFocus();
            }
        });
    }

    /**
     * Shown only when the current screen is a MapBaseScreen, in the main colour on white;
     * otherwise nothing happens.
     */
    public void showBanner(String bannerId, String msg, String infoUrl, String btnText, String title, int secondsInDismissable, int bannerTimeout, TransitBanner.BannerType bannerType) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        if (fragment != null && fragment instanceof MapBaseScreen) {
            ((MapBaseScreen) fragment).showBanner(bannerId, msg, infoUrl, btnText, title, ContextCompat.getColor(this, R.color.main_color), Color.WHITE, bannerType);
        }
    }

    /**
     * Same MapBaseScreen check as showBanner, but with the caller's colour and click action.
     */
    public void showActionBanner(String message, String btnTxt, View.OnClickListener listener, int color, TransitBanner.BannerType bannerType) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        if (fragment != null && fragment instanceof MapBaseScreen) {
            ((MapBaseScreen) fragment).showActionBanner(message, btnTxt, listener, color, bannerType);
        }
    }

    public void dismissBanner(TransitBanner.BannerType bannerType) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        if (fragment != null && fragment instanceof MapBaseScreen) {
            ((MapBaseScreen) fragment).hideBanner(bannerType);
        }
    }

    public void setNotificationsVisible(boolean visible) {
        // Does nothing before onCreateOptionsMenu has created the item.
        if (notificationsItem != null) {
            notificationsItem.setVisible(visible);
        }
    }

    private void openPlannerTo(Placemark p) {
        final Bundle bundle = new Bundle();
        // "from" is the current location, which may still be null before the first fix.
        bundle.putSerializable("from", currentLocation);
        bundle.putSerializable("to", p);
        openTripPlanner(bundle);
    }

    private void moveCameraTo(Placemark p) {
        // Needs a loaded map; it zooms to level 15 on the placemark.
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(p.getLatLng(), 15));
        if (nearbyFragment != null && nearbyFragment.isVisible()) {
            nearbyFragment.onPlacemarkSelected();
        }
    }

    /**
     * Constant names are stored as fragment tags and back-stack names, so a name used elsewhere
     * must match a constant or getCurrentScreen fails.
     */
    public enum TransitScreen {
        NEARBY_SCREEN, ROUTING_SCREEN, ITINERARY_SCREEN, SCHEDULE_SCREEN, OPTION_SCREEN,
        ABOUT_SCREEN, LEGAL_SCREEN, ROUTING_SCREEN_DETAILS,
        ALL_LINES_SCREEN, ALERT_SCREEN, CONNECTING_LINES, WEBVIEW_SCREEN,
        NOTIFICATION_SCREEN,
        CHAT_SCREEN,
        ALERT_CREATE_SCREEN
    }
}
