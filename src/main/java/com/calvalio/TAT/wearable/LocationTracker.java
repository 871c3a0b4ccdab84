/*
 * Keeps one shared last-known location for the wearable features. The constructor seeds it from
 * LocationHelper, getLocation starts updates whenever the value is missing or not recent per
 * WearableManager.isLocationRecent, and onLocationChanged stores every non-null fix and stops
 * updates once one is recent.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.calvalio.TAT.util.LocationHelper;
import com.calvalio.TAT.util.WearableManager;

public class LocationTracker implements LocationListener {
    private static LocationTracker instance;
    private volatile LocationHelper locationProvider;
    private volatile Location lastLocation;

    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    private LocationTracker(Context context) {
        locationProvider = new LocationHelper(context, this);
        lastLocation = locationProvider.getLocation();
    }

    public Location getLocation() {
        // The stale or null value is still returned right away; a fresher fix only shows up on a
        // later call.
        if (lastLocation == null || !WearableManager.isLocationRecent(lastLocation)) {
            locationProvider.start();
        }
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            if (WearableManager.isLocationRecent(location)) {
                locationProvider.stop();
            }

        }
    }
}
