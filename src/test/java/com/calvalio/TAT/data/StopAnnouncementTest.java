/*
 * Rides a simulated device past four stops in a line and checks the announcement notification's
 * text at each point. announce starts the background location service, and each fix reaches its
 * listener once the main looper idles. The service stops once the chosen stop is approached or the
 * announcement is cancelled. The last argument of announce chooses between announcing only the
 * target stop and announcing every stop on the way.
 */
package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.service.BackgroundLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopAnnouncementTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Stop university = new Stop(5, 5, "University", 45.5045, -73.576, false, false);
    private final Stop centralStation = new Stop(1, 1, "Central Station", 45.5, -73.57, false, false);
    private final Stop marketSquare = new Stop(2, 2, "Market Square", 45.503, -73.566, false, false);
    private final Stop cityHall = new Stop(3, 3, "City Hall", 45.506, -73.562, false, false);

    private NearbyRoute kingStreet() {
        // Reports the device at University, the direction's first stop, before the route is built.
        TransitLib.getInstance(context).userDidChangeLocation(45.5045, -73.576, 10, 0, System.currentTimeMillis());
        NearbyRoute route = new NearbyRoute();
        route.set_ref(10);
        route.getDirections().add(new RouteDirection("0", "City Hall", university, "2", new String[]{"2"}, new boolean[1]));
        return route;
    }

    private void rideTo(Stop from, Stop to, double fraction) {
        // Places the fix on the straight line between two stops; fraction 0.5 from University to
        // Central Station gives 45.50225, -73.573.
        Location a = from.getLocation(), b = to.getLocation(), fix = new Location(a);
        fix.setLatitude(a.getLatitude() + fraction * (b.getLatitude() - a.getLatitude()));
        fix.setLongitude(a.getLongitude() + fraction * (b.getLongitude() - a.getLongitude()));
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling runs the location callback, so the notification is updated before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String announced() {
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("trip-announcement", 0);
        // Null means nothing has been posted under this tag yet.
        return posted != null ? shadowOf(posted).getContentText().toString() : null;
    }

    private static void assertService(Intent intent) {
        assertEquals(BackgroundLocationService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void oneStopIsAnnouncedTwoStopsAwayThenNextThenApproaching() {
        StopAnnouncement.announce(context, kingStreet(), cityHall, false);
        assertService(shadowOf(context).getNextStartedService());
        rideTo(university, centralStation, 0.5);
        rideTo(university, centralStation, 1);
        // Nothing is posted on the first leg, up to Central Station.
        assertNull(announced());
        rideTo(centralStation, marketSquare, 0.5);
        assertEquals("City Hall is two stops away", announced());
        rideTo(centralStation, marketSquare, 1);
        rideTo(marketSquare, cityHall, 0.5);
        assertEquals("Next stop is City Hall", announced());
        // 229 m away, then 137 m
        rideTo(marketSquare, cityHall, 0.7);
        assertEquals("Approaching City Hall", announced());
        // Announcing the target as approaching ends the trip, so the service is stopped.
        assertService(shadowOf(context).getNextStoppedService());
    }

    @Test
    public void everyStopOnTheWayIsAnnouncedUntilCancelled() {
        NearbyRoute kingStreet = kingStreet();
        // With true, the first stop ahead is announced even though the target is Market Square.
        StopAnnouncement.announce(context, kingStreet, marketSquare, true);
        rideTo(university, centralStation, 0.5);
        assertEquals("Next stop is Central Station", announced());
        rideTo(university, centralStation, 0.8);
        assertEquals("Approaching Central Station", announced());
        // Cancelling with the route and the current stop stops the service without the target
        // being reached.
        StopAnnouncement.cancel(kingStreet, centralStation);
        assertService(shadowOf(context).getNextStoppedService());
    }
}
