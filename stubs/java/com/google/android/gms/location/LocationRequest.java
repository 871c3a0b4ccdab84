package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.List;

/**
 * Stand-in for Google Play services' LocationRequest (not served in a version that fits): how
 * often, how far apart and from which of the device's providers places are wanted.
 */
public class LocationRequest {
    /**
     * These fields start at zero here, while the real LocationRequest starts at balanced power
     * priority with its own default intervals.
     */
    private int priority;
    private long interval;
    private long fastestInterval;
    float smallestDisplacement;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Negative values are kept here; the real setters throw IllegalArgumentException for them.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /**
     * The shortest time between two places: the fastest interval when one is set.
     */
    long minTime() {
        return fastestInterval > 0 ? Math.min(interval, fastestInterval) : interval;
    }

    /**
     * High accuracy (priority 100) comes from GPS. Other priorities come from the network
     * provider, or from GPS when only GPS is on or the device has no network provider. The
     * passive provider stands in when the device has not got the one chosen.
     */
    String provider(LocationManager manager) {
        List<String> providers = manager.getAllProviders();
        String provider = LocationManager.GPS_PROVIDER;
        if (priority != 100 && providers.contains(LocationManager.NETWORK_PROVIDER)
                && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
            provider = LocationManager.NETWORK_PROVIDER;
        return providers.contains(provider) ? provider : LocationManager.PASSIVE_PROVIDER;
    }
}
