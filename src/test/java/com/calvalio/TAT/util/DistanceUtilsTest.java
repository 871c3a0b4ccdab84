/*
 * Pins the text DistanceUtils gives on each side of its unit switch points, and checks that
 * distanceBetween returns metres; it runs under Robolectric.
 */
package com.calvalio.TAT.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceUtilsTest {

    @Test
    public void metricShowsMetresUpTo500ThenTenthsOfKilometres() {
        assertEquals("500 m", DistanceUtils.formatDistance(500, false));
        // Past 500 m the value is shown in kilometres with one decimal, so 501 m already reads 0.5
        // km.
        assertEquals("0.5 km", DistanceUtils.formatDistance(501, false));
        assertEquals("1.2 km", DistanceUtils.formatDistance(1234, false));
    }

    @Test
    public void imperialShowsFeetUpToATenthOfAMileThenMiles() {
        // 150 m is about 492 ft, still under a tenth of a mile (about 161 m).
        assertEquals("492 ft", DistanceUtils.formatDistance(150, true));
        // 609.6 m is 2000 ft, about 0.38 mi, which rounds to one decimal as 0.4.
        assertEquals("0.4 mi", DistanceUtils.formatDistance(609.6, true));
        assertEquals("1.0 mi", DistanceUtils.formatDistance(1609.344, true));
    }

    @Test
    public void distanceBetweenIsInMetres() {
        // one degree of latitude is about 111 km
        float d = DistanceUtils.distanceBetween(new LatLng(45.0, -73.0), new LatLng(46.0, -73.0));
        assertEquals(111_000f, d, 1_000f);
    }
}
