/*
 * Checks the trip-planning model under Robolectric. It covers when a routing request counts as
 * valid, and how an itinerary gets its duration and its leave and arrive texts from its legs. It
 * also covers how a leg's map bounds combine its two placemarks with its encoded shape, and how
 * the stored last trip in shared preferences is handed back only while its ride hasn't ended.
 * Expected strings are built from the app's own resources and the device time format, not
 * hard-coded text.
 */
package com.calvalio.TAT.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Base64;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.util.RoutingRequestCache;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Derives the duration as end minus start, so callers give only the two times; for example,
     * start 0 and end 60000 give a duration of 60000.
     */
    private static RoutingLeg leg(RoutingLeg.LegType type, long start, long end) {
        RoutingLeg leg = new RoutingLeg();
        leg.setLegType(type);
        leg.setStartTime(start);
        leg.setEndTime(end);
        leg.setDuration(end - start);
        return leg;
    }

    @Test
    public void aRequestNeedsBothEndsAndStartsWithoutItineraries() {
        // A new request starts with an empty itinerary list, and a start alone does not make it
        // valid: both ends are needed.
        RoutingRequest request = new RoutingRequest();
        assertTrue(request.getItineraries().isEmpty());
        request.setStart(new Placemark(45.5, -73.6));
        assertFalse(request.isValid());
        request.setEnd(new Placemark("Work", 45.6, -73.5));
        assertTrue(request.isValid());
    }

    @Test
    public void itinerariesTakeTheirTimesFromTheirLegs() {
        RoutingItinerary itinerary = new RoutingItinerary();
        // An itinerary with no legs reports a duration of -1.
        assertEquals(-1, itinerary.getDuration());
        long now = System.currentTimeMillis();
        // The extra 30 seconds keeps the time left before departure between 5 and 6 minutes while
        // the test runs, so the expected 5 does not depend on timing.
        long start = now + 5 * 60_000L + 30_000L;
        long end = start + 25 * 60_000L;
        itinerary.getLegs().add(leg(RoutingLeg.LegType.START, start, start));
        RoutingLeg ride = leg(RoutingLeg.LegType.TRANSIT, start, end);
        ride.setWaitDuration(120_000L);
        itinerary.getLegs().add(ride);
        itinerary.getLegs().add(leg(RoutingLeg.LegType.END, end, end));

        // The itinerary's 25 minutes leave out the ride's 2-minute wait, while the ride's total
        // duration adds it: 25 + 2 = 27 minutes.
        assertEquals(25 * 60_000L, itinerary.getDuration());
        assertEquals(27 * 60_000L, ride.getTotalDuration());
        assertFalse(itinerary.isUberItinerary());
        String endTime = DateFormat.getTimeFormat(context).format(end);
        // Both arrive calls pass true for the first flag; the last flag picks between the end time
        // with the 25-minute duration and the end time alone.
        assertEquals(context.getString(R.string.leave_in_min, 5), itinerary.getLeaveString(context));
        assertEquals(context.getString(R.string.arrive_at_duration, endTime, 25), itinerary.getArriveString(context, true, false));
        assertEquals(context.getString(R.string.arrive_by_time, endTime), itinerary.getArriveString(context, true, true));
        // A leg that began a minute ago gets the leave-now text, not a negative count, and with
        // its flag true the ride's leave text shows the clock time of its start.
        assertEquals(context.getString(R.string.leave_now), leg(RoutingLeg.LegType.WALK, now - 60_000L, now).getLeaveString(context, false));
        assertEquals(context.getString(R.string.leave_at, DateFormat.getTimeFormat(context).format(start)), ride.getLeaveString(context, true));
    }

    @Test
    public void aLegsBoundsHoldItsEndsAndShape() {
        RoutingLeg walk = leg(RoutingLeg.LegType.WALK, 0, 0);
        walk.setFromPlacemark(new Placemark(40.0, -120.0));
        walk.setToPlacemark(new Placemark(40.5, -120.5));
        walk.setShape("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The bounds take in the shape's points as well as the two placemarks: the placemarks
        // alone span 40.0 to 40.5 degrees of latitude, yet the box reaches from 38.5 to 43.252.
        LatLngBounds bounds = walk.getBounds();
        assertEquals(38.5, bounds.southwest.latitude, 1e-6);
        assertEquals(-126.453, bounds.southwest.longitude, 1e-6);
        assertEquals(43.252, bounds.northeast.latitude, 1e-6);
        assertEquals(-120.0, bounds.northeast.longitude, 1e-6);
    }

    @Test
    public void theLastTripIsResumedUntilItHasEnded() throws Exception {
        RoutingRequest request = new RoutingRequest();
        request.setStart(new Placemark(45.5, -73.6));
        request.setEnd(new Placemark(45.6, -73.5));
        RoutingItinerary itinerary = new RoutingItinerary();
        long now = System.currentTimeMillis();
        RoutingLeg ride = leg(RoutingLeg.LegType.TRANSIT, now, now + 60_000L);
        // Gives the ride a route and a time zone, so these also go through the serialize-and-load
        // round trip.
        ride.setRoute(new NearbyRoute());
        ride.setTimeZone(TimeZone.getTimeZone("America/Montreal"));
        itinerary.getLegs().add(ride);
        request.getItineraries().add(itinerary);

        SharedPreferences prefs = context.getSharedPreferences("trips", Context.MODE_PRIVATE);
        // Stores the request in the form the loader reads back: Base64 text of the Java-serialized
        // object, under the key it is given.
        prefs.edit().putString("last", serialized(request)).apply();
        // While the ride is still running, the loaded request equals the stored one.
        assertEquals(request, RoutingRequestCache.loadRoutingRequest(prefs, "last"));

        // With the ride ending four minutes ago, the loader returns null and also removes the key,
        // so a finished trip is not offered again.
        ride.setEndTime(now - 4 * 60_000L);
        prefs.edit().putString("last", serialized(request)).apply();
        assertNull(RoutingRequestCache.loadRoutingRequest(prefs, "last"));
        assertFalse(prefs.contains("last"));
    }

    /**
     * Java-serializes the object and Base64-encodes the bytes with the default flags;
     * try-with-resources closes the stream, so every byte is flushed before the array is read.
     */
    private static String serialized(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}
