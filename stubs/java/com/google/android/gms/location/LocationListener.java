package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (not served in a version that
 * fits): receives the places FusedLocationProviderApi reads from the device.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
