/*
 * Checks the nearby-services model. It covers how core error codes map to ErrorType, how a route
 * steps through its directions and is identified, how the list sent to the watch is trimmed, and
 * how notifications sort. The route helper builds routes with one direction per headsign.
 */
package com.calvalio.TAT.model.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvalio.TAT.model.ErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    private static NearbyRoute route(int id, String... headsigns) {
        NearbyRoute route = new NearbyRoute();
        route.setGlobalRouteID(id);
        for (String headsign : headsigns) {
            // Each direction gets the departures "3", null and "12", and getNextDepartures returns
            // them without the null.
            route.getDirections().add(new RouteDirection(null, headsign, null, "3", new String[]{"3", null, "12"}, new boolean[]{true}));
        }
        return route;
    }

    @Test
    public void coreErrorCodesMapToErrorTypesWithText() {
        Context context = RuntimeEnvironment.getApplication();
        int last = ErrorType.values().length - 1;
        // Codes count from 1 into ErrorType, so code n gives values()[n-1], and 99 is mapped on
        // its own; 0 and any code past the last value give null.
        assertEquals(ErrorType.values()[0], new NearbyResult(1, null, false).getError());
        assertEquals(ErrorType.values()[last - 1], new NearbyResult(last, null, false).getError());
        assertEquals(ErrorType.REGION_IN_FLAGSHIP, new NearbyResult(99, null, false).getError());
        assertNull(new NearbyResult(0, null, false).getError());
        assertNull(new NearbyResult(last + 1, null, false).getError());
        // Every type except MESSAGE must have non-empty title text, and TIMEOUT's message text
        // takes a format argument.
        for (ErrorType type : ErrorType.values()) {
            if (type != ErrorType.MESSAGE) {
                assertTrue(context.getString(type.getTitleId()).length() > 0);
            }
        }
        assertTrue(context.getString(ErrorType.TIMEOUT.getMessageId(), "App").contains("App"));
    }

    @Test
    public void linesChangeDirectionAndAreKnownByTheirRouteId() {
        NearbyRoute route = route(7, "North", "South");
        assertEquals("North", route.getCurrentDirection().getHeadsign());
        assertEquals(Arrays.asList("3", "12"), route.getCurrentDirection().getNextDepartures());
        route.changeDirection(1);
        assertEquals("South", route.getCurrentDirection().getHeadsign());
        // Index 2 is past the two directions, so the index stays at 1.
        route.changeDirection(2);
        assertEquals(1, route.getCurrentDirectionIndex());
        // A route with no directions has no current direction.
        assertNull(route(8).getCurrentDirection());

        // Routes compare by global route id, so a copy with different directions and a different
        // index still equals the original.
        NearbyRoute update = route(7, "North");
        update.setIndex(3);
        assertEquals(route, update);
        NearbyUber uber = new NearbyUber();
        // 150 seconds show as "3" minutes, and selecting product index 4 with only one product
        // still gives that product.
        uber.getDirections().add(new RouteDirection("p1", "uberX", 150, 1.5f, "uberx"));
        uber.setSelectedProductIndex(4);
        assertEquals("3", uber.getCurrentDirection().getMinutes());
        NearbyUber other = new NearbyUber();
        other.setIndex(1);
        // These services compare by index alone: index 1 differs from 0, and matching the index
        // makes them equal though the other has no products.
        assertNotEquals(uber, other);
        other.setIndex(0);
        assertEquals(uber, other);
    }

    @Test
    public void theWatchGetsAtMostFiveLines() {
        // Eight services: one ride service, one tutorial, and six routes with global ids 2 to 7.
        NearbyService[] services = new NearbyService[8];
        services[0] = new NearbyUber();
        services[1] = new NearbyTutorial();
        for (int i = 2; i < services.length; i++) {
            services[i] = route(i);
        }
        NearbyResult result = new NearbyResult(0, services, true);
        // Filtering keeps only routes and caps them at five in their original order, so ids 2 to 6
        // stay and 7 is cut.
        result.filterServicesForWearable();
        assertEquals(5, result.getServices().length);
        assertEquals(2, ((NearbyRoute) result.getServices()[0]).getGlobalRouteID());
        assertEquals(6, ((NearbyRoute) result.getServices()[4]).getGlobalRouteID());
    }

    @Test
    public void notificationsSortAlarmsThenAnnouncementsThenSubscriptions() {
        NearbyRoute line = route(1, "North");
        List<Notification> list = new ArrayList<>();
        list.add(new Notification(null, -1, 0));
        list.add(new Notification(line, "room"));
        list.add(new Notification(null, -1, 2));
        list.add(new Notification(null, 1, 2));
        // Sorting uses the notifications' own ordering: the alarm first, then the announcement,
        // then subscriptions, with the ALL_TIME one ahead of the chat subscription whose alert
        // type is NEVER.
        Collections.sort(list);
        assertTrue(list.get(0).isAlarmNotification());
        assertTrue(list.get(1).isAnnouncementNotification());
        assertEquals(NearbyRoute.AlertSubscriptionType.ALL_TIME, list.get(2).getServiceAlertType());
        assertTrue(list.get(3).isChatSubscriptionNotification());
        assertEquals(NearbyRoute.AlertSubscriptionType.NEVER, list.get(3).getServiceAlertType());
    }
}
