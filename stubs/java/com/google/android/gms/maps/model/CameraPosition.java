package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps CameraPosition: where the camera looks and how close.
 * The stand-in map draws no tilt or rotation, so those two values are not kept.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // Nothing is checked here, where the Maps API throws for a null target or a tilt outside 0
        // to 90 degrees.
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0, 0);
    }
}
