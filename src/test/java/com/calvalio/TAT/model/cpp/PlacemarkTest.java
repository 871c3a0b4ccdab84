/*
 * Checks placemarks as search results. It covers their sort order by favorite and location kind,
 * when two count as the same place, how the subtitle adds a distance in local units, and that a
 * placemark made from a line takes the line's name.
 */
package com.calvalio.TAT.model.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.model.cpp.Placemark.LocationType;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkTest {

    private static Placemark place(String name, LocationType type, FavoriteType favorite) {
        // Every placemark sits at the same point, so ordering and equality depend only on name,
        // kind and favorite type.
        Placemark placemark = new Placemark(name, 45.5, -73.6);
        placemark.setLocationType(type);
        placemark.setFavoriteType(favorite);
        return placemark;
    }

    @Test
    public void searchResultsSortFavoritesFirstThenByKind() {
        Placemark online = place("Online", LocationType.GOOGLE_RESULT, FavoriteType.NORMAL);
        Placemark stop = place("Stop", LocationType.SEARCH, FavoriteType.NORMAL);
        Placemark recent = place("Recent", LocationType.RECENT, FavoriteType.NORMAL);
        Placemark home = place("Home", LocationType.RECENT, FavoriteType.HOME);
        List<Placemark> list = new ArrayList<>(Arrays.asList(online, stop, recent, home));
        // The input is in the reverse of the expected order, so sorting must move the HOME
        // favorite first, then recent, then search, then the online result.
        Collections.sort(list);
        assertEquals(Arrays.asList(home, recent, stop, online), list);
    }

    @Test
    public void samePlacesAndSubtitles() {
        Placemark stop = place("Stop", LocationType.SEARCH, FavoriteType.NORMAL);
        // The copy gets a different id, yet equalsPlacemark still matches it; changing the
        // location type breaks the match.
        Placemark copy = new Placemark(stop);
        copy.setId(12);
        assertTrue(stop.equalsPlacemark(copy));
        copy.setLocationType(LocationType.RECENT);
        assertFalse(stop.equalsPlacemark(copy));

        stop.setAddress("1 Main St");
        // Without a reference point the subtitle is the address alone. Otherwise the distance is
        // put in front with a middle dot: 0.01 degrees of latitude is about 1.1 km, shown as about
        // 0.7 mi once the country code is US.
        assertEquals("1 Main St", stop.getSubtitle(null));
        assertEquals("1.1 km · 1 Main St", stop.getSubtitle(new LatLng(45.51, -73.6)).toString());
        stop.setCountryCode("US");
        assertEquals("0.7 mi · 1 Main St", stop.getSubtitle(new LatLng(45.51, -73.6)).toString());

        NearbyRoute line = new NearbyRoute();
        line.setName("Green line");
        assertEquals("Green line", new RoutePlacemark(line).getName());
    }
}
