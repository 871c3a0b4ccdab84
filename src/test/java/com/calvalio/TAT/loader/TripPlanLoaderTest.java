/*
 * Checks TripPlanLoader against a local server whose status and body each test can change. It
 * covers the request sent, how the answer's legs become RoutingItinerary objects, the shared
 * time-bar scale, and how failures map to an ErrorType on the request. plan builds the same fixed
 * request each time, loads it synchronously and returns the filled-in request. status and answer
 * are volatile because the server reads them on its own thread.
 */
package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripPlanLoaderTest {
    /**
     * Two itineraries. The first walks, then rides 15 min after a 2 min wait, and ends at 1 320
     * 000 ms. The second only starts and ends, spanning 60 000 to 1 860 000 ms.
     */
    private static final String TWO_TRIPS = ("{'itineraries':[{'legs':["
            + "{'legType':'START','startTime':60000,'timeZone':'America/Toronto'},"
            + "{'legType':'WALK'},"
            + "{'legType':'TRANSIT','duration':900000,'waitDuration':120000,'headsign':'Dundas',"
            + "'shape':'_p~iF','intermediateStops':[{'name':'King St','latitude':43.65,'longitude':-79.38}],'route':{'globalRouteID':10}},"
            + "{'legType':'END','endTime':1320000}]},"
            + "{'legs':[{'legType':'START','startTime':60000},{'legType':'END','endTime':1860000}]}]}").replace('\'', '"');

    private volatile int status = 200;
    private volatile String answer = TWO_TRIPS;
    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(call -> new Object[] {status, answer});
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RoutingRequest plan() {
        RoutingRequest request = new RoutingRequest();
        request.setStart(new Placemark("Home", 43.64, -79.38));
        request.setEnd(new Placemark("Work", 43.66, -79.39));
        // 1 700 000 000 000 ms appears unchanged as the time parameter.
        request.setDate(new Date(1_700_000_000_000L));
        request.setArriveBy(true);
        request.setWalkingOnly(true);
        return new TripPlanLoader(activity, request).loadInBackground();
    }

    @Test
    public void thePlannerIsAskedForTheRequestAndItsAnswerFillsTheItineraries() throws Exception {
        activity.getSharedPreferences("Transit", 0).edit().putBoolean("mini_walk", false).commit(); // Options' "Minimize walking"
        RoutingRequest request = plan();
        // minimizeWalking comes from the mini_walk preference set above; arriveBy and walkingOnly
        // come from the request.
        assertEquals("/v3/plan?from=43.64,-79.38&to=43.66,-79.39&time=1700000000000&arriveBy=true&walkingOnly=true&minimizeWalking=false",
                URLDecoder.decode(server.last().path, "UTF-8"));
        assertNull(request.getError());
        assertEquals(2, request.getItineraries().size());
        RoutingItinerary transit = request.getItineraries().get(0);
        // From start time 60 000 to end time 1 320 000 ms is 1 260 000 ms, 21 minutes.
        assertEquals(21 * 60_000L, transit.getDuration());
        // The first leg's start and the last leg's end are the request's own placemark objects.
        assertSame(request.getStart(), transit.getLegs().get(0).getFromPlacemark());
        assertSame(request.getEnd(), transit.getLegs().get(3).getToPlacemark());
        assertEquals("America/Toronto", transit.getLegs().get(0).getTimeZone().getID());
        RoutingLeg ride = transit.getLegs().get(2);
        assertEquals(RoutingLeg.LegType.TRANSIT, ride.getLegType());
        // The total is ride plus wait: 900 000 + 120 000 = 1 020 000 ms, 17 minutes.
        assertEquals(17 * 60_000L, ride.getTotalDuration());
        assertEquals("Dundas _p~iF", ride.getHeadsign() + " " + ride.getShape());
        assertEquals("King St", ride.getIntermediateStops().get(0).getName());
        assertEquals(10, ((NearbyRoute) ride.getRoute()).getGlobalRouteID());
        // one scale for all bars: the longest span (30 min) fills the width
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.timebar_padding);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The second trip spans 30 minutes, so 30 times the shared pixels-per-minute equals the
        // screen width minus both paddings.
        assertEquals(width - 2 * padding, 30 * request.getItineraries().get(0).getPixelsPerMinute(), 0.01);
    }

    @Test
    public void failuresBecomeTheRequestsError() {
        // Status 900 maps to the split-graph error, while a plain 500 maps to UNKNOWN_ERROR.
        status = 900;
        assertEquals(ErrorType.TRIP_PLANNER_SPLIT_GRAPH, plan().getError());
        status = 500;
        assertEquals(ErrorType.UNKNOWN_ERROR, plan().getError());
        status = 200;
        // A body that is not JSON also gives UNKNOWN_ERROR on the request.
        answer = "<html>not json</html>";
        assertEquals(ErrorType.UNKNOWN_ERROR, plan().getError());
        // An error field in a 200 answer becomes the error type, and errorMessage is kept as the
        // request's message.
        answer = "{\"error\":\"DIRECTION_NO_SERVICE\",\"errorMessage\":\"No service\"}";
        RoutingRequest noService = plan();
        assertEquals(ErrorType.DIRECTION_NO_SERVICE, noService.getError());
        assertEquals("No service", noService.getErrorMessage());

        answer = TWO_TRIPS;
        // With no active network the loader reports NO_INTERNET and leaves the itinerary list
        // empty, even though the server would answer with two trips.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RoutingRequest offline = plan();
        assertEquals(ErrorType.NO_INTERNET, offline.getError());
        assertTrue(offline.getItineraries().isEmpty());
    }
}
