package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' maps LatLng (not served in a version that fits): a point
 * given in degrees.
 */
public final class LatLng implements Serializable {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the Maps API's LatLng clamps latitude to ±90 and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
