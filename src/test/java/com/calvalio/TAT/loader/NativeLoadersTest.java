/*
 * Runs the loaders whose work happens in the native core, against its data set. ServiceAlertLoader
 * is checked for a line's alerts and sync time, and ItineraryLoader for per-direction stops,
 * shapes and next departures. The static push and chat subscription calls are checked together
 * with NotificationLoader, which lists them. setUp launches the core before every test because the
 * loaders need it. Subscriptions must survive a second launch and disappear after the matching
 * unsubscribe calls.
 */
package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.TAT.model.cpp.Notification;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.model.cpp.ServiceAlert$Severity;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.util.PolylineDecoder;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import transitbgtfs.Core;

/**
 * The loaders whose native methods run in the core's stand-in library, on its data set (line 10,
 * "King Street", has one warning; line 70 has none).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLoadersTest {
    private Context context;
    private NearbyRoute kingStreet;

    /** What TransitLib.getInstance does before any loader runs: load the library, launch the core. */
    private void launchCore() {
        System.loadLibrary("transitBgtfs");
        // The first two arguments are the app's docs and cache directory paths; the remaining
        // values are passed as given.
        Core.onLaunch(context.getDir("docs", 0).getAbsolutePath(), context.getCacheDir().getAbsolutePath(), 2f, "15", "3475", "test", "id", "Transit", "en", "", "America/Toronto", "EST", true);
    }

    /**
     * A route known only by its id, set both as the ref and as the global route id.
     */
    private static NearbyRoute line(int id) {
        NearbyRoute route = new NearbyRoute();
        route.set_ref(id);
        route.setGlobalRouteID(id);
        return route;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        launchCore();
        kingStreet = line(10);
    }

    @Test
    public void alertsOfALineAndTheirSyncTime() {
        ServiceAlertLoader loader = new ServiceAlertLoader(context, kingStreet);
        ServiceAlert[] alerts = loader.loadInBackground();
        assertEquals(1, alerts.length);
        assertTrue(alerts[0].getContent().startsWith("King Street detour"));
        assertEquals(ServiceAlert$Severity.WARNING, alerts[0].getSeverity());
        // The colour for a severity is looked up by the severity's ordinal.
        assertEquals(Color.parseColor("#EF6C00"), ServiceAlertLoader.getColorForSeverity(ServiceAlert$Severity.WARNING.ordinal()));
        // The loader's last sync time equals the alert's synced-at time in milliseconds.
        assertEquals(alerts[0].getSyncedAt().getTime(), loader.getLastSyncTime());

        ServiceAlertLoader none = new ServiceAlertLoader(context, line(70));
        assertEquals(0, none.loadInBackground().length);
        // A line with no alerts reports the same sync time, so the time does not depend on the
        // line's alerts.
        assertEquals(loader.getLastSyncTime(), none.getLastSyncTime());
    }

    @Test
    public void itinerariesFollowTheStopsOfEachDirection() {
        // The current time truncated to whole seconds, taken before loading as the lower bound for
        // every departure.
        long before = System.currentTimeMillis() / 1000 * 1000;
        MapItinerary[] itineraries = new ItineraryLoader(context, kingStreet, null).loadInBackground();
        assertEquals(2, itineraries.length);
        List<String> names = new ArrayList<>();
        List<LatLng> shape = PolylineDecoder.decodePolyline(itineraries[0].getShape());
        for (int i = 0; i < itineraries[0].getStops().size(); i++) {
            Stop stop = itineraries[0].getStops().get(i);
            names.add(stop.getName());
            // Each stop lies on the shape vertex of the same index, to within 1e-5 degrees.
            assertEquals(stop.getPosition().latitude, shape.get(i).latitude, 1e-5);
            assertEquals(stop.getPosition().longitude, shape.get(i).longitude, 1e-5);
        }
        assertEquals(Arrays.asList("University", "Central Station", "Market Square", "City Hall"), names);
        assertEquals(4, shape.size());
        // the next departure at every stop, none in the past
        assertEquals(4, itineraries[0].getScheduleItems().size());
        for (ScheduleItem item : itineraries[0].getScheduleItems()) {
            assertTrue(item.getDeparture() >= before);
            assertEquals("City Hall", item.getHeadsign());
        }
        // In the second direction the fourth stop is University, the first stop of the first
        // direction.
        assertEquals("University", itineraries[1].getStops().get(3).getName());
    }

    @Test
    public void alertAndChatSubscriptionsAreRememberedAndListed() {
        final List<String> told = new ArrayList<>();
        assertEquals(AlertSubscriptionType.NEVER, ServiceAlertLoader.getAlertSubscriptionType(kingStreet));
        // A known route subscribes; the callback reports type 1 for COMMUTE_HOURS and success.
        assertTrue(ServiceAlertLoader.subscribeRouteForPush("alerts", "nearby", kingStreet, AlertSubscriptionType.COMMUTE_HOURS, (type, ok) -> told.add("push " + type + " " + ok)));
        NotificationLoader.subscribeToChat("room-10", "line", kingStreet, "King Street", ok -> told.add("chat " + ok));
        // Route 999 is not in the data, so the call returns false and the callback reports type 2
        // with failure.
        assertFalse(ServiceAlertLoader.subscribeRouteForPush("alerts", "nearby", line(999), AlertSubscriptionType.ALL_TIME, (type, ok) -> told.add("push " + type + " " + ok)));
        assertEquals(Arrays.asList("push 1 true", "chat true", "push 2 false"), told);

        // A second launch shows the subscriptions are stored and not only held in memory.
        launchCore();
        assertEquals(AlertSubscriptionType.COMMUTE_HOURS, ServiceAlertLoader.getAlertSubscriptionType(kingStreet));
        assertTrue(NotificationLoader.isSubscribedToChat(kingStreet, "room-10"));
        Notification[] rows = new NotificationLoader(context).loadInBackground();
        // One row for the alert subscription comes first, then one for the chat room.
        assertEquals(2, rows.length);
        assertEquals(AlertSubscriptionType.COMMUTE_HOURS, rows[0].getServiceAlertType());
        assertEquals("room-10", rows[1].getRoomName());
        assertTrue(rows[1].isChatSubscriptionNotification());
        assertEquals("King Street", rows[1].getRoute().getLongName());

        told.clear();
        // The unsubscribe callback here reports type 2 and success.
        ServiceAlertLoader.unsubscribeRouteForPush(kingStreet, (type, ok) -> told.add("push " + type + " " + ok));
        NotificationLoader.unsubscribeFromChat(kingStreet, "room-10", ok -> told.add("chat " + ok));
        assertEquals(Arrays.asList("push 2 true", "chat true"), told);
        // After both unsubscribes nothing is listed.
        assertEquals(0, new NotificationLoader(context).loadInBackground().length);
    }
}
