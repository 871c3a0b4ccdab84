package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.service.BackgroundLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A ride on line 10 (King Street) from University towards City Hall, through Central Station and
 * Market Square, fed to the location as BackgroundLocationService's fixes would come.
 */
@RunWith(RobolectricTestRunner.class)
public class StopAnnouncementTest {
    private Application context;
    private ShadowApplication app;
    private NearbyRoute kingStreet;
    private final Stop university = new Stop(5, 5, "University", 45.5045, -73.576, false, false);
    private final Stop centralStation = new Stop(1, 1, "Central Station", 45.5, -73.57, false, false);
    private final Stop marketSquare = new Stop(2, 2, "Market Square", 45.503, -73.566, false, false);
    private final Stop cityHall = new Stop(3, 3, "City Hall", 45.506, -73.562, false, false);

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = shadowOf(context);
        Field instance = TransitLib.class.getDeclaredField("libInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field announcements = StopAnnouncement.class.getDeclaredField("announcements");
        announcements.setAccessible(true);
        ((List<?>) announcements.get(null)).clear();

        // The rider waits at University.
        TransitLib.getInstance(context).userDidChangeLocation(45.5045, -73.576, 10, 0, System.currentTimeMillis());
        kingStreet = new NearbyRoute();
        kingStreet.set_ref(10);
        kingStreet.setGlobalRouteID(10);
        kingStreet.getDirections().add(new RouteDirection("0", "City Hall", university, "2", new String[]{"2"}, new boolean[1]));
    }

    /** A fix the given fraction of the way from one stop to the next. */
    private void rideTo(Stop from, Stop to, double fraction) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(from.getPlacemark().getLatitude() + fraction * (to.getPlacemark().getLatitude() - from.getPlacemark().getLatitude()));
        fix.setLongitude(from.getPlacemark().getLongitude() + fraction * (to.getPlacemark().getLongitude() - from.getPlacemark().getLongitude()));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String announced() {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("trip-announcement", 0);
        return notification != null ? shadowOf(notification).getContentText().toString() : null;
    }

    private void assertService(Intent intent) {
        assertEquals(BackgroundLocationService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void oneStopIsAnnouncedTwoStopsAwayThenNextThenApproaching() {
        StopAnnouncement.announce(context, kingStreet, cityHall, false);
        assertEquals(1, StopAnnouncement.getNumberOfActiveTripAnnouncements());
        assertService(app.getNextStartedService());

        rideTo(university, centralStation, 0.5);
        rideTo(university, centralStation, 1);
        assertNull(announced());
        rideTo(centralStation, marketSquare, 0.5);
        assertEquals("City Hall is two stops away", announced());
        rideTo(centralStation, marketSquare, 1);
        rideTo(marketSquare, cityHall, 0.5);
        assertEquals("Next stop is City Hall", announced());
        // 229 m away, then 137 m.
        rideTo(marketSquare, cityHall, 0.5);
        assertEquals("Next stop is City Hall", announced());
        rideTo(marketSquare, cityHall, 0.7);
        assertEquals("Approaching City Hall", announced());

        // Approached, the announcement is over and so is the service.
        assertEquals(0, StopAnnouncement.getNumberOfActiveTripAnnouncements());
        assertService(app.getNextStoppedService());
    }

    @Test
    public void everyStopOnTheWayIsAnnouncedUntilCancelled() {
        StopAnnouncement.announce(context, kingStreet, marketSquare, true);
        rideTo(university, centralStation, 0.5);
        assertEquals("Next stop is Central Station", announced());
        rideTo(university, centralStation, 0.8);
        assertEquals("Approaching Central Station", announced());

        StopAnnouncement.cancel(kingStreet, centralStation);
        assertEquals(0, StopAnnouncement.getNumberOfActiveTripAnnouncements());
        assertService(app.getNextStoppedService());
        rideTo(centralStation, marketSquare, 0.5);
        assertEquals("Approaching Central Station", announced());

        // From the notification screen: on, then off again.
        StopAnnouncement.toggleAnnouncement(kingStreet, marketSquare);
        assertEquals(1, StopAnnouncement.getNumberOfActiveTripAnnouncements());
        StopAnnouncement.toggleAnnouncement(kingStreet, marketSquare);
        assertEquals(0, StopAnnouncement.getNumberOfActiveTripAnnouncements());
    }
}
