package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' maps Projection: turns places into pixels of the map view and
 * back, in the Web Mercator projection the map uses (a 256 dp world at zoom 0, doubling with each
 * zoom level). The camera target sits in the middle of the view less its padding.
 */
public final class Projection {

    static final float TILE_DP = 256;

    private final int width, height;
    private final double centerX, centerY;
    private final double targetX, targetY;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, int left, int top, int right, int bottom, float density) {
        this.width = width;
        this.height = height;
        centerX = left + (width - left - right) / 2.0;
        centerY = top + (height - top - bottom) / 2.0;
        targetX = x(camera.target.longitude);
        targetY = y(camera.target.latitude);
        scale = TILE_DP * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (x(location.longitude) - targetX) * scale),
                (int) Math.round(centerY + (y(location.latitude) - targetY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        // The longitude is not wrapped here, so a point left of the antimeridian gives less than
        // -180; the Maps API answers with a LatLng wrapped into [-180, 180).
        return new LatLng(latitude(targetY + (point.y - centerY) / scale),
                longitude(targetX + (point.x - centerX) / scale));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude),
                new LatLng(topLeft.latitude, bottomRight.longitude)));
    }

    /** Longitude as a fraction of the world's width, 0 at 180 degrees west. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
