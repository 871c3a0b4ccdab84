/*
 * Shows the transit services near a map position in a list under a map and keeps that list
 * refreshed. Location fixes and camera moves go through updateLocation, which tells TransitLib
 * about the position and restarts the nearby loader. onLoadFinished then fills the adapter or
 * shows an error banner, and schedules the fragment itself, a Runnable, on the handler. run then
 * restarts the loader, either as a stats "update" of the listed rows or as a full reload. The
 * adapter is shared by the loader callbacks and the TransitLib message callback under the static
 * lock. The ConnectingLinesScreen subclass ignores fixes and camera moves and centers on a stop
 * passed in its arguments instead.
 */
package com.calvalio.TAT.routing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.NearbyAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.service.LocationReporter;
import com.calvalio.TAT.ui.NearbyCalloutFragment;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.UiConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NearbyFragment
        extends MapBaseScreen
        implements Handler.Callback, LoaderManager.LoaderCallbacks<NearbyResult>,
        AbsListView.OnScrollListener, LayerManagerListener, Runnable {
    /**
     * Static, so it is shared by every instance; it guards the adapter reads and writes in
     * onCreateLoader, onLoadFinished and handleMessage.
     */
    private static final Object lock = new Object();
    /**
     * The fragment posts itself here as the refresh Runnable; callers remove pending copies before
     * reposting so repeated triggers do not stack refreshes.
     */
    private Handler handler = new Handler();
    /**
     * Set to null by dismissLoadingDialog, after which onResume no longer schedules it;
     * onViewCreated builds a new one.
     */
    private ProgressDialog progressDialog;
    private ListView routesList;
    private NearbyCalloutFragment calloutFragment;
    private NearbyAdapter adapter;
    /**
     * True from onResume to onPause; onLoadFinished applies UPDATE results only while this is set.
     */
    private boolean resumed;
    private MapLayerController mapLayer = null;
    /**
     * Set through setRegionInFlagship; while true, onLoadFinished drops every result and schedules
     * no further refresh.
     */
    private boolean ignoreResults;
    /**
     * Position, time and zoom of the last accepted updateLocation call; onResume moves the camera
     * back to lastLocation at lastZoom.
     */
    private LatLng lastLocation;
    private long lastUpdateTime;
    private float lastZoom;
    /**
     * While true, the next location fix moves the list to the device position; it is cleared after
     * one use and by centerOn.
     */
    private boolean autoCenter = true;
    private boolean firstLoad = true;
    /**
     * Time of the last full fill of the list; run takes the cheaper "update" path only within 20
     * minutes (1200000 ms) of it.
     */
    private long lastFetchTime = 0L;
    /**
     * First visible row and its pixel offset, saved in onPause; -1 means nothing to restore.
     */
    private int scrollPosition = -1;
    private int scrollOffset = -1;

    /**
     * The default constructor builds the plain nearby screen.
     */
    public NearbyFragment() {
        this(TransitScreen.NEARBY_SCREEN);
    }

    @SuppressLint("ValidFragment")
    public NearbyFragment(TransitScreen screen) {
        super(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers under id 1, the same id whose pending messages onCreateLoader cancels before a
        // full reload.
        TransitLib.getInstance(getActivity()).registerCallback(1, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TransitActivity transitActivity = (TransitActivity) getActivity();
        routesList = (ListView) view.findViewById(R.id.routes);

        // The adapter and dialog are made once per fragment instance and reused when the view is
        // recreated.
        if (adapter == null) {
            adapter = new NearbyAdapter(getActivity());
            adapter.setListView(routesList);
            adapter.setFragment(this);
        }

        if (progressDialog == null) {
            progressDialog = DialogFactory.createProgressDialog(getActivity(), R.style.DialogStyle);
            progressDialog.setMessage(getString(R.string.locating));
            progressDialog.setCancelable(true);
        }

        // The connecting-lines screen uses its own toolbar and shows no callout header, so it sets
        // no scroll listener.
        if (this instanceof ConnectingLinesScreen) {
            Toolbar bar = (Toolbar) view.findViewById(R.id.connecting_toolbar);
            bar.setVisibility(View.VISIBLE);
            transitActivity.setSupportActionBar(bar);
            getSupportActionBar().setTitle(R.string.nearby_lines);
            if (getArguments() != null) {
                // The arguments must hold a Stop under "stop"; centerOn then triggers an immediate
                // load there, because updateLocation always refreshes for this screen.
                Stop stop = (Stop) getArguments().getSerializable("stop");
                getSupportActionBar().setSubtitle(stop.getName());
                centerOn(stop.getPosition());
                adapter.setUseRouteColor(true);
            }
        } else {
            Toolbar bar = (Toolbar) view.findViewById(R.id.toolbar);
            bar.setVisibility(View.VISIBLE);
            transitActivity.initSearchBar(bar);
            // The header and callout are added only when the list has no header yet.
            if (routesList.getHeaderViewsCount() == 0) {
                View header =
                        LayoutInflater.from(getActivity()).
                                inflate(R.layout.transit_callout, routesList, false);
                routesList.addHeaderView(header);
                setupCallout();
            }
        }
        // The adapter is set after addHeaderView, which older Android versions require for the
        // header to show.
        routesList.setAdapter(adapter);
    }

    /**
     * Replaces the callout fragment held in the list header. The scroll listener is detached while
     * the old callout is removed, so scroll events never reach a removed fragment. Commits that
     * throw IllegalStateException, for example after the state has been saved, are ignored. The
     * listener is reattached once the new callout is in place.
     */
    private void setupCallout() {
        if (calloutFragment != null) {
            try {
                routesList.setOnScrollListener(null);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(calloutFragment);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
        calloutFragment = new NearbyCalloutFragment();
        if (getBanner() != null) {
            // The new callout follows the banner's size changes.
            getBanner().addSizeChangeListener(calloutFragment);
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.callout_holder, calloutFragment);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
        routesList.setOnScrollListener(this);
    }

    @Override
    public void setMapLayer(MapLayerController layer) {
        // A null layer is ignored and the current one is kept; a new layer is resumed at once.
        if (layer != null) {
            mapLayer = layer;
            mapLayer.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Any dialog still showing is closed. The loading dialog is shown again after 2 seconds,
        // and only if Play services are available.
        if (progressDialog != null) {
            progressDialog.dismiss();
            if (TransitActivity.playServicesAvailable) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                }, 2000L);
            }
        }

        // Restores the scroll position saved by onPause; both values must be set.
        if (scrollPosition != -1 && scrollOffset != -1) {
            routesList.setSelectionFromTop(scrollPosition, scrollOffset);
        }
        if (calloutFragment != null) {
            View view = calloutFragment.getView();
            if (view != null) {
                // The locate button lives inside the callout's view, so it can only be wired once
                // that view exists.
                setLocateButton(view.findViewById(R.id.current_location_button));
            }
        }
        // After 20 minutes (1200000 ms) without an update, the next fix recenters the list on the
        // device again.
        if (lastUpdateTime < System.currentTimeMillis() - 1200000L) {
            autoCenter = true;
        }
        // The camera returns to the last position, and TransitLib is told about it again with a
        // speed of -1.0 instead of a measured one.
        if (lastLocation != null && getMap() != null) {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, lastZoom));
            TransitLib
                    .getInstance(getActivity())
                    .appDidChangeLocation(lastLocation.latitude, lastLocation.longitude, -1.0, false);
        }
        if (mapLayer != null) {
            // Clears any filter bounds so the layer is no longer limited to a region.
            mapLayer.setFilterBounds(null);
            mapLayer.resume();
        }
        // One refresh on coming back: a second restart while the first load's result is on its
        // way is lost by the support library's LoaderManager, and the list would stop refreshing.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void centerOn(LatLng center) {
        // Timestamp far in the future keeps auto-centering off when resuming
        lastUpdateTime = System.currentTimeMillis() * 2L;
        autoCenter = false;
        // Device tracking stops so that later fixes do not move the map away from the chosen
        // point.
        stopLocating();
        updateLocation(center, 15.0F);
    }

    @Override
    public void onPause() {
        // Saves the first visible row and its top offset from the list padding; with no child the
        // offset is -1, so onResume skips the restore.
        View child = routesList.getChildAt(0);
        scrollPosition = routesList.getFirstVisiblePosition();
        scrollOffset = (child == null) ? -1 : child.getTop() - routesList.getPaddingTop();

        if (mapLayer != null) {
            mapLayer.pause();
        }
        if (calloutFragment != null) {
            calloutFragment.resetMapPosition();
        }
        resumed = false;
        adapter.notifyDataSetChanged();
        super.onPause();
        // Pending refreshes are dropped while paused; onResume posts a new one.
        handler.removeCallbacks(this);
        setBannerShown(true);
    }

    @Override
    public void onMyLocationChange(Location location) {
        // The connecting-lines screen stays on its stop and ignores device fixes.
        if (!(this instanceof ConnectingLinesScreen)) {
            if (autoCenter) {
                // Only the first fix after autoCenter is set moves the list; later fixes just
                // reach the base class.
                startLocating();
                autoCenter = false;
                updateLocation(
                        new LatLng(location.getLatitude(), location.getLongitude()),
                        15.0F);
            }
            super.onMyLocationChange(location);
        }
    }

    @Override
    public void onCameraChange(final CameraPosition position) {
        if (!(this instanceof ConnectingLinesScreen)) {
            super.onCameraChange(position);
            if (mapLayer != null) {
                mapLayer.onCameraChange(position);
            }
            if (calloutFragment != null && calloutFragment.isAnimating()) {
                View view = getView();
                if (view != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCameraChange(position);
                        }
                    }, 200L);
                }
            } else if (position.zoom > UiConstants.MIN_ZOOM) {
                if (calloutFragment != null) {
                    calloutFragment.onCameraChange(position);
                }
                updateLocation(position.target, position.zoom);
            }
        }
    }

    /**
     * Accepts the position when there is none yet or it moved more than 100 by DistanceUtils, and
     * always on the connecting-lines screen. The position is recorded, reported to TransitLib and
     * StatsTracker, and the loader is restarted with no bundle, which makes it a full reload. A
     * speed from the last fix is reported only when a callout exists and the base class is
     * locating; otherwise the speed is 0.
     */
    private void updateLocation(LatLng position, float zoom) {
        if (shouldRefresh(position) || this instanceof ConnectingLinesScreen) {
            lastLocation = position;
            lastUpdateTime = System.currentTimeMillis();
            lastZoom = zoom;
            TransitLib instance = TransitLib.getInstance(getActivity());
            instance.setLobbyVisible(false);
            boolean locating;
            float speed;
            if (calloutFragment != null && super.isLocating()) {
                Location location = getLastLocation();
                locating = true;
                if (location != null) {
                    speed = location.getSpeed();
                } else {
                    speed = 0.0F;
                }
            } else {
                locating = false;
                speed = 0.0F;
            }
            instance.appDidChangeLocation(position.latitude, position.longitude, speed, false);
            StatsTracker.getInstance(getActivity()).trackLocation(position, speed, locating, false);

            handler.removeCallbacks(this);
            if (instance.isValid()) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);
            } else {
                // Retry until the library reports a valid location
                handler.postDelayed(this, 1000L);
            }
        }
    }

    /**
     * The presence of the "inactive" and "update" keys decides the loader's mode, not their
     * values. With "update" the loader gets the visible row range and the listed rows are reported
     * to StatsTracker. Without it, a full reload is coming, so queued id 1 messages from
     * TransitLib are cancelled.
     */
    @Override
    public Loader<NearbyResult> onCreateLoader(int i, Bundle bundle) {
        boolean inactives = bundle != null && bundle.containsKey("inactive");
        boolean updateStats = bundle != null && bundle.containsKey("update");

        NearbyRouteLoader serviceLoader = new NearbyRouteLoader(getActivity(), inactives);
        if (updateStats) {
            // The first and last visible list positions are handed to the loader through these two
            // setters.
            serviceLoader.setLatitudeE6(routesList.getFirstVisiblePosition());
            serviceLoader.setLongitudeE6(routesList.getLastVisiblePosition());

            synchronized (lock) {
                // Only rows before the last visible position are tracked. For example, with 10
                // rows and a last visible position of 4, rows 0 to 3 are tracked. If the adapter
                // shrinks meanwhile, the loop stops at the first missing row.
                int cnt = Math.min(adapter.getCount(), routesList.getLastVisiblePosition());
                for (int idx = 0; idx < cnt; idx++) {
                    try {
                        NearbyService item = adapter.getItem(idx);
                        StatsTracker.getInstance(getActivity()).trackService(item);
                    } catch (IndexOutOfBoundsException ignored) {
                        break;
                    }
                }
            }
        } else {
            TransitLib.getInstance(getActivity()).cancelMessages(1);
        }
        return serviceLoader;
    }

    /**
     * For example, no previous location, or a move of 150, means refresh; a move of 80 does not.
     */
    private boolean shouldRefresh(LatLng position) {
        return lastLocation == null || DistanceUtils.distanceBetween(position, lastLocation) > 100.0F;
    }

    /**
     * The delay picks the next refresh: 3000 ms by default, 0 after a full list arrives, 1000 ms
     * while the library has no valid location, and -1 for none. Error banners keep the 3000 ms
     * default.
     */
    @Override
    public void onLoadFinished(Loader<NearbyResult> loader, NearbyResult loaderResult) {
        TransitLib lib = TransitLib.getInstance(getActivity());
        int delay = 3000;
        if (getActivity() != null && isAdded()) {
            dismissLoadingDialog();
        }
        if (!ignoreResults) {
            synchronized (lock) {
                if (loaderResult != null) {
                    adapter.setNearbyCellFlag(loaderResult.isShouldShowTip());
                    if (loaderResult.getType() == NearbyResult.UPDATE) {
                        // Updates are applied only while resumed; when paused with rows still
                        // listed, the normal reschedule is skipped and onResume refreshes them.
                        if (resumed && loaderResult.getServices() != null) {
                            // If the row count is unchanged, the cells are redrawn in place.
                            // Otherwise the whole list is notified, and notification is held back
                            // during clear and add so the list redraws once.
                            int oldcount = adapter.getCount();
                            adapter.setNotifyOnChange(false);
                            adapter.clear();
                            for (NearbyService service : loaderResult.getServices()) {
                                adapter.add(service);
                            }
                            adapter.setNotifyOnChange(true);
                            if (adapter.getCount() == oldcount) {
                                adapter.refreshCells();
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            if (calloutFragment != null) {
                                calloutFragment.setExpanded(adapter.getCount() > 0);
                            }
                        } else if (adapter.getCount() > 0) {
                            delay = -1;
                        }
                    } else if (loaderResult.getServices() != null &&
                            loaderResult.getServices().length > 0) {
                        boolean centerCallout;
                        // The callout is centered only on the first load, or when the list was
                        // empty; firstLoad is cleared once consumed and set again by onPlacemarkSelected.
                        if (!firstLoad && adapter.getCount() != 0) {
                            centerCallout = false;
                        } else {
                            centerCallout = firstLoad;
                            firstLoad = false;
                        }
                        // A result object is added to the list only once; redelivery of the same
                        // loader result, for example after a configuration change or on coming
                        // back to the screen, leaves the current rows and the changed-lines flag
                        // alone, so the next refresh still reloads them in full.
                        if (!loaderResult.isDelivered()) {
                            lib.setLobbyVisible(false);
                            adapter.clear();
                            lastFetchTime = new Date().getTime();
                            adapter.addServices(loaderResult.getServices());
                            loaderResult.setDelivered(true);
                        }
                        showError(null, null, null);
                        if (centerCallout) {
                            // Scrolls by the screen height minus 350 dip. For example, if 350 dip
                            // is 1050 px on a 1920 px tall screen, the list moves 870 px over 500
                            // ms.
                            int top = (int) DisplayUnits.dipToPx(350.0F, getResources());
                            int height = getResources().getDisplayMetrics().heightPixels - top;
                            routesList.smoothScrollBy(height, 500);
                        } else if (loaderResult.isContainsInactives()) {
                            // When the result contains inactive lines, the list scrolls down by
                            // 100 dip instead.
                            int top = (int) DisplayUnits.dipToPx(100.0F, getResources());
                            routesList.smoothScrollBy(top, 500);
                        }
                        // An immediate rerun; with rows listed and a fresh lastFetchTime, run then
                        // asks only for an update.
                        delay = 0;
                    } else if (loaderResult.getError() != null) {
                        showError(loaderResult.getError(), null, null);
                    } else if (lib.isValid()) {
                        if (lib.isInSupportedRegion()) {
                            showError(ErrorType.NO_NEARBY_LINES, null, null);
                        } else {
                            showError(ErrorType.REGION_UNSUPPORTED, null, null);
                        }
                    } else {
                        delay = 1000;
                    }
                }
            }
            // A delay of -1 leaves the refresh to onResume.
            if (delay >= 0) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, delay);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<NearbyResult> loader) {
        // Do nothing.
    }

    /**
     * Finds the listed service equal to the message object, copies its direction state, and
     * redraws the cells. A null message or object is ignored, and every path returns true. The
     * object must be a NearbyService. When the listed match is a DirectionedService, the object
     * must be one too, or the cast throws.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isAdded()) {
            if (msg == null) {
                return true;
            }
            if (msg.obj == null) {
                return true;
            }
            final NearbyService serv = (NearbyService) msg.obj;
            synchronized (lock) {
                for (int idx = 0; idx < adapter.getCount(); ++idx) {
                    NearbyService item = adapter.getItem(idx);
                    if (item == null || !item.equals(serv)) {
                        continue;
                    }
                    // Copy the updated direction state onto the listed service
                    if (item instanceof NearbyService.DirectionedService) {
                        NearbyService.DirectionedService subject =
                                (NearbyService.DirectionedService) item;
                        NearbyService.DirectionedService from =
                                (NearbyService.DirectionedService) serv;
                        subject.setDirections(from.getDirections());
                        subject.setCurrentDirectionIndex(from.getCurrentDirectionIndex());
                    }
                    adapter.refreshCells();
                    break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Runs the scheduled refresh. With rows listed, a fetch within 20 minutes and the lobby
     * hidden, it restarts the loader with "update". Otherwise it does a full reload when
     * TransitLib has a valid location, and retries every second when it does not. The map layer is
     * refreshed on every run while the fragment is attached.
     */
    @Override
    public void run() {
        if (getActivity() != null && isAdded()) {
            TransitLib instance = TransitLib.getInstance(getActivity());
            if (adapter.getCount() != 0 &&
                    new Date().getTime() - lastFetchTime <= 1200000L &&
                    !instance.isLobbyVisible()) {
                Bundle args = new Bundle();
                args.putBoolean("update", true);
                getLoaderManager().restartLoader(getLoaderId(), args, this);
            } else if (instance.isValid()) {
                getLoaderManager().restartLoader(getLoaderId(), null, this);
            } else {
                // Retry until the library reports a valid location
                handler.postDelayed(this, 1000L);
            }
            if (mapLayer != null) {
                mapLayer.refresh();
            }
        }
    }

    /**
     * Each row view carries its adapter position under tag_route; untagged children such as the
     * header are skipped. Any failure yields an empty list instead of a partial one.
     */
    public List<NearbyService> getVisibleRoutes() {
        try {
            List<NearbyService> routes = new ArrayList<NearbyService>();
            for (int index = 0; index < routesList.getChildCount(); ++index) {
                View child = routesList.getChildAt(index);
                if (child.getTag(R.id.tag_route) != null) {
                    routes.add(adapter.getItem((Integer) child.getTag(R.id.tag_route)));
                }
            }
            return routes;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Jumps to the first row below the header and re-arms the one-time callout centering for the
     * next load.
     */
    public void onPlacemarkSelected() {
        routesList.setSelectionAfterHeaderView();
        firstLoad = true;
    }

    /**
     * A null error, or a map zoomed out below MIN_ZOOM, hides the banner and shows notifications
     * again. Otherwise the banner is shown, the rows are cleared and the callout collapses.
     */
    public void showError(ErrorType error, String title, String msg) {
        if (isAdded()) {
            if (error != null &&
                    (getMap() == null ||
                     !(getMap().getCameraPosition().zoom < UiConstants.MIN_ZOOM))) {
                int titleId = error.getTitleId();
                int messageId = error.getMessageId();
                // A passed title or message wins; the resource is used only when its id is not -1
                // and no text was passed. For example, titleId -1 with a null title leaves the
                // title null.
                title = titleId == -1 || title != null ? title : getString(titleId);
                msg = messageId == -1 || msg != null ? msg : getString(messageId);
                View.OnClickListener listener = null;
                switch (error) {
                    case TIMEOUT:
                        // TIMEOUT formats its message with the app name and then falls through
                        // into NO_INTERNET to get the same retry listener. That listener hides the
                        // banner and forces a full reload.
                        msg = getString(messageId, new Object[]{getString(R.string.app_name)});
                    case NO_INTERNET:
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setBannerShown(false);
                                getLoaderManager().restartLoader(getLoaderId(), null, NearbyFragment.this);
                            }
                        };
                        break;
                    case NO_OFFLINE_DATA_ERROR:
                        msg = getString(messageId, new Object[]{getString(R.string.app_name)});
                        break;
                    case REGION_UNSUPPORTED:
                        // Counted only when no banner is already up, so a repeated error is
                        // tracked once per banner.
                        if (!hasErrorBanner()) {
                            AnalyticsTracker.getInstance(getActivity())
                                    .trackAction(R.string.stats_unsupported_region, R.string.stats_unsupported_region_banner_shown);
                        }
                        // On flagship builds a tap reports the placemark location when
                        // GET_ACCOUNTS is granted, and otherwise requests it with request code 78.
                        // On other builds the message is dropped and only the title shows.
                        if (TransitLib.getInstance(getActivity()).isFlagship()) {
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsTracker.getInstance(getActivity())
                                            .trackAction(R.string.stats_unsupported_region, R.string.stats_unsupported_region_tap_banner);
                                    if (TransitActivity.hasPermission(
                                            getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                                        new LocationReporter(getActivity(), getToPlacemark().getLocation());
                                    } else {
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                getActivity(),
                                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                                78);
                                    }
                                }
                            };
                        } else {
                            msg = null;
                        }
                        ((TransitActivity) getActivity()).setNotificationsVisible(false);
                        break;
                    default:
                        break;
                }
                showErrorBanner(title, msg, listener);
                adapter.clear();
                if (calloutFragment != null) {
                    calloutFragment.setExpanded(adapter.getCount() > 0);
                    routesList.scrollTo(0, 0);
                }
            } else {
                setBannerShown(false);
                ((TransitActivity) getActivity()).setNotificationsVisible(true);
                if (calloutFragment != null) {
                    calloutFragment.setExpanded(adapter.getCount() > 0);
                }
            }
        }
    }

    /**
     * Passing true collapses the callout and clears the rows. Passing false only lets results
     * through again; it does not start a refresh itself.
     */
    public void setRegionInFlagship(boolean ignoreResults) {
        this.ignoreResults = ignoreResults;
        if (calloutFragment != null && ignoreResults) {
            calloutFragment.setExpanded(false);
        }
        if (adapter != null && ignoreResults) {
            adapter.clear();
        }
    }

    /**
     * Both full reloads and "update" restarts use this id, so each restart replaces the running
     * load.
     */
    public int getLoaderId() {
        return R.id.loader_nearby;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (calloutFragment != null) {
            calloutFragment.onScrollStateChanged(view, scrollState);
        }
        // When scrolling stops, a refresh runs at once, so the stats update covers the rows now on
        // screen.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            handler.removeCallbacks(this);
            handler.post(this);
        }
    }

    @Override
    public void onScroll(
            AbsListView view,
            int first,
            int visibleItemCount,
            int totalItemCount) {
        // Scroll positions are forwarded to the callout so it can follow the list.
        if (calloutFragment != null) {
            calloutFragment.onScroll(view, first, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Shows the locating dialog only while there are no rows and no banner. If after 10 seconds
     * there is still no content and no from-placemark, a location warning is shown; the dialog is
     * closed either way.
     */
    final void showLoadingDialog() {
        if (progressDialog != null && getActivity() != null && isAdded()) {
            if (!hasContent()) {
                progressDialog.show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && isAdded()) {
                            if (getFromPlacemark() == null && !hasContent()) {
                                ((TransitActivity) getActivity()).showLocationServiceWarning(R.string.watch_location_not_found);
                            }
                            dismissLoadingDialog();
                        }
                    }
                }, 10000L);
            } else {
               dismissLoadingDialog();
            }
        }
    }

    /**
     * Rows in the adapter or a visible banner both count as content.
     */
    final boolean hasContent() {
        return adapter.getCount() != 0 ||
                (getBanner() != null && getBanner().isShowing());
    }

    public void onLocationPermissionDenied() {
        // Without the permission no fix will come, so the locating dialog is closed at once.
        dismissLoadingDialog();
    }

    /**
     * Dismisses and drops the dialog, so later onResume calls do not bring it back until the view
     * is recreated.
     */
    public void dismissLoadingDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

}
