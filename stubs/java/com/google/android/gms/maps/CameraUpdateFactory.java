package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services' maps CameraUpdateFactory: camera moves to a place, a camera
 * position, or the view that fits a box.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * This works at any time here, while the real factory throws until the Maps API has been
     * initialized.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(CameraPosition.fromLatLngZoom(target, zoom));
    }

    /** Fits the box, less the padding on each side, in the map view less the map's padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, map.getInnerWidth(), map.getInnerHeight(), padding, map.getDensity());
            }
        };
    }

    /** Fits the box, less the padding on each side, in a view of the given size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, width, height, padding, map.getDensity());
            }
        };
    }

    /**
     * The camera centred on the box at the largest zoom that shows all of it. As with the real
     * map, a view with no room left after the padding (or not laid out yet) cannot be fitted.
     */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        if (width - 2 * padding <= 0 || height - 2 * padding <= 0)
            throw new IllegalStateException("Map size is too small after padding is applied");
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
        float zoom = (float) (Math.log(scale / (Projection.TILE_DP * density)) / Math.log(2));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return CameraPosition.fromLatLngZoom(center, zoom);
    }
}
