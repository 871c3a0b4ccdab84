package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps VisibleRegion: the part of the world the map view shows.
 */
public final class VisibleRegion {

    /**
     * Only the bounds are kept; the Maps API's VisibleRegion also gives the corners nearLeft,
     * nearRight, farLeft and farRight.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
