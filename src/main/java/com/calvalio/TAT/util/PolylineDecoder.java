package com.calvalio.TAT.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the encoded-polyline format: each coordinate is a zigzag-encoded delta split into 5-bit
 * chunks offset by 63, scaled by 1e5.
 */
public final class PolylineDecoder {

    /**
     * Decodes an encoded path string into a sequence of LatLngs.
     */
    public static List<LatLng> decodePolyline(String encodedPath) {
        return decodePolyline(encodedPath, null);
    }

    /**
     * Decodes an encoded path string into a sequence of LatLngs.
     */
    public static List<LatLng> decodePolyline(String encodedPath, LatLngBounds.Builder boundsBuilder) {
        int i, j;
        int len = encodedPath.length();
        int lat = 0;
        int lng = 0;
        LatLng p;
        List<LatLng> path = new ArrayList<LatLng>();
        for (i = 0; i < len; i = j) {
            int result = 0;
            int shift = 0;
            int b;
            do {
                // A chunk of 32 or more has its continuation bit set, so another chunk follows.
                // Truncated input throws StringIndexOutOfBoundsException.
                b = encodedPath.charAt(i++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            // An odd result means a negative value, so it is inverted. The sum gives the absolute
            // position from the previous point's delta.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            result = 0;
            shift = 0;
            do {
                b = encodedPath.charAt(i++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            p = new LatLng(lat / 100000.0, lng / 100000.0);
            path.add(p);
            j = i;
            // Each point goes to the bounds builder as soon as it is decoded, in path order.
            if(boundsBuilder != null) boundsBuilder.include(p);
        }
        return path;
    }
}
