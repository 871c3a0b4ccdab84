/*
 * Checks PolylineDecoder on an encoded three-point path with known coordinates, on the bounds
 * builder that every decoded point extends, on an empty string and on a string cut off partway
 * through a point.
 */
package com.calvalio.TAT.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.util.List;

public class PolylineDecoderTest {

    @Test
    public void decodesDeltasWithSignsAndFeedsEachPointToTheBuilder() {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        List<LatLng> path = PolylineDecoder.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@", bounds);

        assertEquals(3, path.size());
        // Every point after the first is stored as a delta, so these absolute values show the
        // deltas are summed.
        assertEquals(38.5, path.get(0).latitude, 1e-9);
        assertEquals(-120.2, path.get(0).longitude, 1e-9);
        assertEquals(40.7, path.get(1).latitude, 1e-9);
        assertEquals(-120.95, path.get(1).longitude, 1e-9);
        assertEquals(43.252, path.get(2).latitude, 1e-9);
        assertEquals(-126.453, path.get(2).longitude, 1e-9);

        LatLngBounds box = bounds.build();
        // The box spans the extremes of all three points: south and north come from the first and
        // third latitudes, west and east from the third and first longitudes.
        assertEquals(38.5, box.southwest.latitude, 1e-9);
        assertEquals(-126.453, box.southwest.longitude, 1e-9);
        assertEquals(43.252, box.northeast.latitude, 1e-9);
        assertEquals(-120.2, box.northeast.longitude, 1e-9);
    }

    @Test
    public void emptyPathHasNoPoints() {
        // The one-argument overload needs no bounds builder.
        assertEquals(0, PolylineDecoder.decodePolyline("").size());
    }

    /**
     * A string that ends partway through a point makes the decoder read past its end.
     */
    @Test(expected = StringIndexOutOfBoundsException.class)
    public void truncatedPathThrows() {
        PolylineDecoder.decodePolyline("_p~iF");
    }
}
