/*
 * Drives the home-screen app widget. While the screen is on, each start command gets a location
 * fix, asks NearbyRouteLoader for nearby services and draws them into every widget instance as a
 * grid of tiles, or shows an error message. Control runs from onStartCommand through
 * refreshLocation and refreshNearby to the loader, then to onLoadComplete and updateWidgetViews;
 * location fixes enter through onLocationChanged, which also calls refreshNearby. Tile clicks come
 * back as TRANSIT_APPWIDGET_CLICK intents that switch the tile's direction or selected product and
 * redraw; two clicks within 500 ms also open TransitActivity. The services array, the last
 * location, the paging index, the timestamps and the bitmap cache are kept on the service instance
 * between calls.
 */
package com.calvalio.TAT.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitAppWidgetProvider;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.LocationHelper;
import com.calvalio.TAT.util.RouteImageUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WidgetService extends Service implements Loader.OnLoadCompleteListener<NearbyResult>, LocationListener {
    private LocationHelper locationTracker;
    private Location lastLocation;
    private NearbyRouteLoader routeLoader;
    /**
     * Time of the last locationTracker.start(); refreshLocation waits 5 minutes between starts.
     */
    private long lastLocationRequestTime = 0;
    /**
     * Index in services just past the last tile updateWidgetViews drew; a non-forced refreshNearby
     * hands it to the loader as the longitude, with latitude 0.
     */
    private int nextServiceIndex;
    private NearbyService[] services;
    /**
     * Set when a loader result of any type other than NearbyResult.UPDATE arrives; isDataStale
     * compares it with the current time.
     */
    private long lastFetchTime;
    /**
     * Bitmaps keyed by image URL, kept while the service lives, so later redraws reuse images that
     * have already loaded.
     */
    Map<String, Bitmap> bitmapCache = new HashMap<>();
    private long lastClickTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with onClose(true) in onDestroy.
        TransitLib.getInstance(this).onResume();
        routeLoader = new NearbyRouteLoader(this, false);
        routeLoader.registerListener(0, this);
        locationTracker = new LocationHelper(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) super.getSystemService(POWER_SERVICE);
        // With the screen off, the service returns early and starts no location or network work;
        // API 20 and later use isInteractive, older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= 20 ? !powerManager.isInteractive() : !powerManager.isScreenOn()) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A null intent (a restarted service) or any action other than the click action counts as
        // a refresh request.
        if (intent == null || !"TRANSIT_APPWIDGET_CLICK".equals(intent.getAction())) {
            refreshLocation();
            if (lastLocation != null) {
                // Reuses the cached services unless they are missing or older than 20 minutes.
                refreshNearby(isDataStale());
            } else {
                showError(ErrorType.MESSAGE, super.getString(R.string.locating));
            }
        } else {
            handleServiceClick(intent.getExtras().getInt("index", 0), intent.getExtras().getInt("position", 0));
            // A second click within 500 ms of the previous one also opens TransitActivity; the
            // direction change above has already been applied.
            if (new Date().getTime() - lastClickTime < 500) {
                PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, TransitActivity.class), 0);
                try {
                    activity.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            lastClickTime = new Date().getTime();
            AnalyticsTracker.getInstance(this).trackEvent("Widget Clicked");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TransitLib.getInstance(this).onClose(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLoadComplete(Loader<NearbyResult> loader, NearbyResult result) {
        // Replaced even when the result carries an error.
        services = result.getServices();
        if (result.getType() != NearbyResult.UPDATE) {
            lastFetchTime = new Date().getTime();
        }
        if (result.getError() == null) {
            // Fewer than two services counts as nothing nearby, the same threshold refreshNearby
            // uses.
            if (services != null && services.length >= 2) {
                updateWidgetViews();
            } else {
                showError(ErrorType.MESSAGE, super.getString(R.string.no_nearby_lines));
            }
        } else {
            showError(result.getError(), null);
        }
    }

    private boolean isDataStale() {
        // Example: services fetched 21 minutes ago gives 1,260,000 ms, which exceeds 1,200,000, so
        // the data is stale.
        return services == null || new Date().getTime() - lastFetchTime > 20 * 60 * 1000;
    }

    private int[] getWidgetIds() {
        ComponentName thisWidget = new ComponentName(this, TransitAppWidgetProvider.class);
        return AppWidgetManager.getInstance(this).getAppWidgetIds(thisWidget);
    }

    private void refreshLocation() {
        long t = System.currentTimeMillis();
        // Starts location updates at most once per 5 minutes, and only when at least one widget
        // instance exists; a call 3 minutes after the previous start does nothing.
        if (lastLocationRequestTime < t - 5 * 60 * 1000 && getWidgetIds().length > 0) {
            lastLocationRequestTime = t;
            locationTracker.start();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            StatsTracker.getInstance(this).trackLocation(new LatLng(location.getLatitude(), location.getLongitude()), location.getSpeed(), false, true);
            // Stops updates once a fix no older than 10 minutes arrives; an older cached fix is
            // still used, but updates keep running.
            if (location.getTime() >= System.currentTimeMillis() - 600_000) {
                locationTracker.stop();
            }
            lastLocation = location;
            // A new location always forces a full reload rather than paging.
            refreshNearby(true);
        }
    }

    private void handleServiceClick(int index, int position) {
        // A click whose index falls outside the current services array triggers a forced reload
        // instead of a redraw.
        if (services != null && services.length > index) {
            final NearbyService service = services[index];
            if (service instanceof NearbyRoute) {
                ((NearbyRoute) service).changeDirection(position);
            } else if (service instanceof NearbyUber) {
                ((NearbyUber) service).setSelectedProductIndex(position);
            }
            updateWidgetViews();
        } else {
            refreshNearby(true);
        }
    }

    private void refreshNearby(boolean force) {
        if (lastLocation == null) {
            refreshLocation();
        } else {
            TransitLib transitLib = TransitLib.getInstance(this);
            transitLib.onResume();
            Location location = lastLocation;
            // The loader runs only when TransitLib reports location as not enabled, after the
            // location is passed to it; otherwise the cached services are redrawn.
            if (!transitLib.isLocationEnabled()) {
                transitLib.appDidChangeLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), true);
                // A non-forced refresh with at least two services and a non-zero nextServiceIndex
                // passes 0 and that index; a forced refresh, or one without usable services,
                // passes -1 for both.
                if (!force && services != null && services.length >= 2 && nextServiceIndex != 0) {
                    routeLoader.setLatitudeE6(0);
                    routeLoader.setLongitudeE6(nextServiceIndex);
                } else {
                    routeLoader.setLatitudeE6(-1);
                    routeLoader.setLongitudeE6(-1);
                }
                // startLoading followed by forceLoad makes the loader deliver a new result to
                // onLoadComplete.
                routeLoader.startLoading();
                routeLoader.forceLoad();
            } else if (services != null && services.length >= 2) {
                updateWidgetViews();
            } else {
                showError(ErrorType.MESSAGE, super.getString(R.string.no_nearby_lines));
            }
        }
    }

    private void updateWidgetViews() {
        // Shared across all widget instances, so a second widget continues from the service where
        // the first one stopped.
        int i = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        for (int widgetID : getWidgetIds()) {
            RemoteViews widgetView = new RemoteViews(super.getPackageName(), R.layout.widget_layout);
            widgetView.removeAllViews(R.id.widget_layout);
            int rows = 1;
            int cols = 1;
            if (Build.VERSION.SDK_INT >= 16) {
                Bundle bundle = appWidgetManager.getAppWidgetOptions(widgetID);
                String heightOption;
                // Portrait uses the maximum reported height and landscape the minimum, which fits
                // the orientation the launcher is showing.
                if (super.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    heightOption = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
                } else {
                    heightOption = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
                }
                // One row per 80 dp and one column per 200 dp: a 250 dp by 390 dp widget gives 3
                // rows and 1 column; anything smaller is clamped to 1.
                rows = bundle.getInt(heightOption, 80) / 80;
                cols = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200) / 200;
                if (rows < 1) {
                    rows = 1;
                }
                if (cols < 1) {
                    cols = 1;
                }
            }
            for (int r = 0; r < rows; r++) {
                RemoteViews layoutView = new RemoteViews(super.getPackageName(), R.layout.widget_layout_horizontal);
                for (int c = 0; c < cols; c++) {
                    // When services run out, the remaining cells stay empty.
                    if (services.length > i) {
                        final NearbyService service = services[i++];
                        if (service != null) {
                            StatsTracker.getInstance(this).trackService(service);
                            if (service instanceof NearbyRoute) {
                                layoutView.addView(R.id.widget_layout, buildRouteViews((NearbyRoute) service));
                            } else if (service instanceof NearbyUber) {
                                layoutView.addView(R.id.widget_layout, buildUberViews((NearbyUber) service));
                            } else {
                                // A null or unrecognised service does not use up a cell: c is
                                // stepped back so the next service fills the same column, while i
                                // still advances.
                                c--;
                            }
                        } else {
                            c--;
                        }
                    }
                }
                widgetView.addView(R.id.widget_layout, layoutView);
            }
            appWidgetManager.updateAppWidget(widgetID, widgetView);
        }
        // Recorded only after every widget has been drawn, so it reflects the total tiles used.
        nextServiceIndex = i;
        StatsTracker.getInstance(this).flush();
    }

    private RemoteViews buildRouteViews(final NearbyRoute route) {
        RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_item);
        // ANDs the alpha byte with 0xDD, so an opaque 0xFF336699 becomes 0xDD336699, which is
        // slightly translucent.
        views.setInt(R.id.widget_background, "setBackgroundColor", route.getColor() & 0xddffffff);
        views.setTextViewText(R.id.widget_number, route.getShortName());
        views.setTextColor(R.id.widget_number, route.getTextColor());
        views.setTextViewText(R.id.widget_label, route.getCurrentDirection().getHeadsign());
        views.setTextColor(R.id.widget_label, route.getTextColor());
        if (route.getCurrentDirection().getBranchCode() != null && route.getCurrentDirection().getBranchCode().length() > 0) {
            views.setTextViewText(R.id.widget_branch, route.getCurrentDirection().getBranchCode());
            views.setTextColor(R.id.widget_branch, route.getTextColor());
            views.setViewVisibility(R.id.widget_branch, View.VISIBLE);
        }
        if (route.getCurrentDirection().isRealtime(0)) {
            views.setViewVisibility(R.id.widget_realtime, View.VISIBLE);
            views.setInt(R.id.widget_rt_wave_big, "setColorFilter", route.getTextColor());
            views.setInt(R.id.widget_rt_wave_small, "setColorFilter", route.getTextColor());
        } else {
            views.setViewVisibility(R.id.widget_realtime, View.GONE);
        }
        StringBuilder builder = new StringBuilder();
        String minutesLabel = super.getString(R.string.multiple_abbreviated_minute);
        boolean first;
        // A minutes string containing "<" is shown as it is; otherwise departures are joined with
        // ", " before the second and " & " after that, so "3", "12", "25" become "3, 12 & 25"
        // followed by the minutes label.
        if (route.getCurrentDirection().getMinutes().indexOf("<") != -1) {
            builder.append(route.getCurrentDirection().getMinutes());
        } else {
            first = true;
            for (String each : route.getCurrentDirection().getNextDepartures()) {
                if (builder.length() > 0 && !CharSequenceUtils.isEmpty(each)) {
                    builder.append(first ? ", " : " & ");
                    first = false;
                }
                builder.append(each);
            }
        }
        // With no departure text, only the out-of-service string is shown, without the minutes
        // label.
        if (builder.length() == 0) {
            builder.append(super.getString(R.string.out_of_service));
        } else {
            builder.append(" ");
            builder.append(minutesLabel);
        }
        views.setTextViewText(R.id.widget_time, builder.toString());
        views.setTextColor(R.id.widget_time, route.getTextColor());
        views.setOnClickPendingIntent(R.id.widget_parent, createClickIntent(route));
        if (route.getImageLeft() != null) {
            setRouteImage(route, views, true);
        }
        if (route.getImageRight() != null) {
            setRouteImage(route, views, false);
        }
        updateImageSpacers(route, views);
        views.setInt(R.id.widget_alerts, "setColorFilter", route.getTextColor());
        // The time stays visible in both cases; only the alerts icon depends on downtime or
        // warning alerts.
        if (route.isDowntimeAlerts() || route.isWarningAlerts()) {
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
            views.setViewVisibility(R.id.widget_alerts, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_time, View.VISIBLE);
            views.setViewVisibility(R.id.widget_alerts, View.GONE);
        }
        return views;
    }

    private RemoteViews buildUberViews(final NearbyUber route) {
        final RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_item);
        views.setInt(R.id.widget_background, "setBackgroundColor", route.getColor() & 0xddffffff);
        // Without a current direction, the tile keeps only its background colour.
        if (route.getCurrentDirection() != null) {
            views.setTextViewText(R.id.widget_label, route.getCurrentDirection().getHeadsign());
            views.setTextColor(R.id.widget_label, route.getTextColor());
            views.setViewVisibility(R.id.widget_realtime, View.VISIBLE);
            views.setInt(R.id.widget_rt_wave_big, "setColorFilter", route.getTextColor());
            views.setInt(R.id.widget_rt_wave_small, "setColorFilter", route.getTextColor());
            String minutesLabel = super.getString(R.string.multiple_abbreviated_minute);
            try {
                // A numeric minutes value is formatted with the n_min resource; a non-numeric one
                // falls back to the raw text plus the label.
                views.setTextViewText(R.id.widget_time, super.getString(R.string.n_min, Integer.parseInt(route.getCurrentDirection().getMinutes()), minutesLabel));
            } catch (NumberFormatException e) {
                views.setTextViewText(R.id.widget_time, route.getCurrentDirection().getMinutes() + " " + minutesLabel);
            }
            views.setTextColor(R.id.widget_time, route.getTextColor());
            views.setOnClickPendingIntent(R.id.widget_parent, createClickIntent(route));
            final String image = route.getCurrentDirection().getImage();
            views.setInt(R.id.widget_image_left, "setColorFilter", route.getTextColor());
            if (bitmapCache.containsKey(image)) {
                views.setImageViewBitmap(R.id.widget_image_left, bitmapCache.get(image));
            } else {
                // The drawable is a placeholder until the image loads; the loaded bitmap goes into
                // bitmapCache, and later redraws take it from there.
                views.setImageViewResource(R.id.widget_image_left, R.drawable.uber_car);
                RouteImageUtility.loadImageBitmap(this, image, RouteImageUtility.RouteImageType.VERY_SMALL, false, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
                    @Override
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap result) {
                        if (result != null) {
                            bitmapCache.put(image, result);
                            views.setImageViewBitmap(R.id.widget_image_left, bitmapCache.get(image));
                        }
                    }
                });
            }
            views.setViewVisibility(R.id.widget_alerts, View.GONE);
        }
        return views;
    }

    private void setRouteImage(final NearbyRoute route, final RemoteViews views, boolean isLeft) {
        final int imageId = isLeft ? R.id.widget_image_left : R.id.widget_image_right;
        final String imageUrl = isLeft ? route.getImageLeft() : route.getImageRight();
        views.setInt(imageId, "setColorFilter", route.getTextColor());
        if (bitmapCache.containsKey(imageUrl)) {
            views.setImageViewBitmap(imageId, bitmapCache.get(imageUrl));
        } else {
            // While the image loads, the number slot shows the route's full name; once it loads,
            // the slot goes back to the short name.
            views.setTextViewText(R.id.widget_number, route.getName());
            RouteImageUtility.loadRouteBitmapByImage(this, route, RouteImageUtility.RouteImageType.NEARBY, isLeft, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
                @Override
                public void onLoadComplete(Loader<Bitmap> loader, Bitmap result) {
                    if (result != null) {
                        // Images are cached at 75% size, so a 40×20 bitmap is stored as 30×15.
                        int width = (int) (result.getWidth() * 0.75);
                        int height = (int) (result.getHeight() * 0.75);
                        bitmapCache.put(imageUrl, Bitmap.createScaledBitmap(result, width, height, true));
                        views.setImageViewBitmap(imageId, bitmapCache.get(imageUrl));
                        views.setTextViewText(R.id.widget_number, route.getShortName());
                    }
                }
            });
        }
    }

    private PendingIntent createClickIntent(NearbyService route) {
        int position = 0;
        if (route instanceof NearbyService.DirectionedService) {
            NearbyService.DirectionedService directionedRoute = (NearbyService.DirectionedService) route;
            // Position is the next direction, wrapping around: with 3 directions and current index
            // 2 it is 0. A service without directions sends 0.
            position = (directionedRoute.getCurrentDirectionIndex() + 1) % directionedRoute.getDirections().size();
        }
        Intent intent = new Intent(this, WidgetService.class);
        intent.setAction("TRANSIT_APPWIDGET_CLICK");
        intent.putExtra("index", route.getIndex());
        intent.putExtra("position", position);
        // Using the intent's hash as the request code keeps PendingIntents for different tiles,
        // which differ only in their extras, from being merged into one.
        return PendingIntent.getService(this, intent.hashCode(), intent, 0);
    }

    private void showError(final ErrorType error, final String errorMessage) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] widgetIds = getWidgetIds();
        int i = widgetIds.length;
        int i2 = 0;
        while (i2 < i) {
            int widgetID = widgetIds[i2];
            RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_layout);
            views.setOnClickPendingIntent(R.id.widget_error, PendingIntent.getActivity(this, 0, new Intent(this, TransitActivity.class), 0));
            // MESSAGE shows the given text; every other error type shows its title resource, and
            // errorMessage is ignored.
            if (error == ErrorType.MESSAGE) {
                views.setTextViewText(R.id.widget_error_text, errorMessage);
            } else {
                views.setTextViewText(R.id.widget_error_text, super.getString(error.getTitleId()));
            }
            appWidgetManager.updateAppWidget(widgetID, views);
            i2++;
        }
    }

    private void updateImageSpacers(NearbyRoute route, RemoteViews views) {
        // With a short name, each spacer shows only when its image exists; without one, the left
        // spacer is hidden and the right one shows only when both images exist.
        if (!CharSequenceUtils.isEmpty(route.getShortName())) {
            if (route.getImageLeft() != null) {
                views.setViewVisibility(R.id.widget_image_left_spacer, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_image_left_spacer, View.GONE);
            }
            if (route.getImageRight() != null) {
                views.setViewVisibility(R.id.widget_image_right_spacer, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_image_right_spacer, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.widget_image_left_spacer, View.GONE);
            if (route.getImageLeft() != null && route.getImageRight() != null) {
                views.setViewVisibility(R.id.widget_image_right_spacer, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_image_right_spacer, View.GONE);
            }
        }
    }
}
