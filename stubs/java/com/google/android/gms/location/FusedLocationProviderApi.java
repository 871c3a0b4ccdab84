package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (not served in a version that fits):
 * reads places from the device's LocationManager and hands them to the listeners on the main
 * thread.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    /**
     * The newest last known place of the enabled providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = LocationServices.locationManager(client);
        Location last = null;
        // Play services returns its own fused fix; here the last known fixes of the enabled
        // providers are compared by time and the newest wins, however coarse.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }

    /**
     * As with Play services, a listener registered again gets the new request in place of the old.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        registered.put(listener, forward);
        LocationManager manager = LocationServices.locationManager(client);
        // Updates come from the one platform provider the request picks, with no fusing of
        // providers.
        manager.requestLocationUpdates(request.provider(manager), request.minTime(), request.smallestDisplacement,
                forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null)
            LocationServices.locationManager(client).removeUpdates(forward);
    }
}
