package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TripPlanner;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The trip planner against a planner server started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPlanLoaderTest {
    private static final long T0 = 1_700_000_000_000L;

    private HttpServer server;
    private volatile String query;
    private volatile String path;
    private volatile int status = 200;
    private volatile String answer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    private static RoutingRequest request() {
        RoutingRequest request = new RoutingRequest();
        request.setStart(new Placemark("Home", 43.6426, -79.3871));
        request.setEnd(new Placemark("Work", 43.6629, -79.3957));
        request.setDate(new Date(T0));
        request.setArriveBy(true);
        return request;
    }

    private static String stop(int id, String name, double lat, double lng) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"latitude\":" + lat + ",\"longitude\":" + lng + "}";
    }

    private static final String KING = stop(12, "King St", 43.6487, -79.3854);
    private static final String QUEEN = stop(13, "Queen St", 43.6527, -79.3900);
    private static final String COLLEGE = stop(14, "College St", 43.6610, -79.3950);

    private static final String TWO_TRIPS = "{\"itineraries\":["
            + "{\"legs\":["
            + "{\"legType\":\"START\",\"startTime\":" + T0 + ",\"endTime\":" + T0 + ",\"timeZone\":\"America/Toronto\"},"
            + "{\"legType\":\"WALK\",\"fromPlacemark\":" + stop(-1, "Home", 43.6426, -79.3871) + ",\"toPlacemark\":" + KING
            + ",\"startTime\":" + T0 + ",\"endTime\":" + (T0 + 300_000) + ",\"duration\":300000,\"distance\":420.5},"
            + "{\"legType\":\"TRANSIT\",\"fromPlacemark\":" + KING + ",\"toPlacemark\":" + COLLEGE
            + ",\"startTime\":" + (T0 + 420_000) + ",\"endTime\":" + (T0 + 1_320_000) + ",\"duration\":900000,\"waitDuration\":120000"
            + ",\"shortName\":\"504\",\"headsign\":\"Dundas West\",\"shape\":\"_p~iF~ps|U_ulLnnqC\",\"intermediateStops\":[" + QUEEN + "]"
            + ",\"route\":{\"globalRouteID\":10,\"feedID\":3,\"name\":\"King\",\"shortName\":\"504\",\"color\":-65536,\"textColor\":-1,\"useWhiteTextColor\":true,\"imageLeft\":\"streetcar\"}},"
            + "{\"legType\":\"END\",\"startTime\":" + (T0 + 1_320_000) + ",\"endTime\":" + (T0 + 1_320_000) + "}"
            + "]},"
            + "{\"legs\":["
            + "{\"legType\":\"START\",\"startTime\":" + T0 + ",\"endTime\":" + T0 + "},"
            + "{\"legType\":\"WALK\",\"fromPlacemark\":" + stop(-1, "Home", 43.6426, -79.3871) + ",\"toPlacemark\":" + stop(-1, "Work", 43.6629, -79.3957)
            + ",\"startTime\":" + T0 + ",\"endTime\":" + (T0 + 1_800_000) + ",\"duration\":1800000,\"distance\":2400},"
            + "{\"legType\":\"END\",\"startTime\":" + (T0 + 1_800_000) + ",\"endTime\":" + (T0 + 1_800_000) + "}"
            + "]}]}";

    @Test
    public void thePlannerIsAskedForTheRequestAndItsAnswerFillsTheItineraries() throws Exception {
        answer = TWO_TRIPS;
        RoutingRequest request = request();
        request.setError(ErrorType.NO_INTERNET);
        TripPlanLoader loader = new TripPlanLoader(activity, request);
        assertSame(request, loader.loadInBackground());

        assertEquals("/v3/plan", path);
        assertTrue(query, query.contains("from=43.6426,-79.3871"));
        assertTrue(query, query.contains("to=43.6629,-79.3957"));
        assertTrue(query, query.contains("time=" + T0));
        assertTrue(query, query.contains("arriveBy=true"));
        assertTrue(query, query.contains("walkingOnly=false"));

        assertNull(request.getError());
        assertEquals(2, request.getItineraries().size());
        RoutingItinerary transit = request.getItineraries().get(0);
        assertEquals(4, transit.getLegs().size());
        assertEquals(T0, transit.getStartTime());
        assertEquals(22 * 60_000L, transit.getDuration());
        assertSame(request.getStart(), transit.getStart());
        assertSame(request.getStart(), transit.getLegs().get(0).getFromPlacemark());
        assertSame(request.getEnd(), transit.getLegs().get(3).getToPlacemark());
        assertEquals("America/Toronto", transit.getLegs().get(0).getTimeZone().getID());

        RoutingLeg walk = transit.getLegs().get(1);
        assertEquals(RoutingLeg.LegType.WALK, walk.getLegType());
        assertEquals(420.5, walk.getDistance(), 0);
        assertEquals("King St", walk.getToPlacemark().getName());

        RoutingLeg ride = transit.getLegs().get(2);
        assertEquals(RoutingLeg.LegType.TRANSIT, ride.getLegType());
        assertEquals(17 * 60_000L, ride.getTotalDuration());
        assertEquals("504 Dundas West", ride.getShortName() + " " + ride.getHeadsign());
        assertEquals(12, ride.getFromPlacemark().getId());
        assertEquals(43.6610, ride.getToPlacemark().getLatitude(), 0);
        assertEquals("Queen St", ride.getIntermediateStops().get(0).getName());
        assertEquals(13, ride.getIntermediateStops().get(0).getId());
        assertEquals("_p~iF~ps|U_ulLnnqC", ride.getShape());
        NearbyRoute route = (NearbyRoute) ride.getRoute();
        assertEquals(10, route.getGlobalRouteID());
        assertEquals("King", route.getName());
        assertEquals(0xffff0000, route.getColor());
        assertEquals(0xffffffff, route.getTextColor());
        assertTrue(route.isUseWhiteTextColor());
        assertEquals("streetcar", route.getImageLeft());

        // One scale for both bars: the 30-minute walk, the longest span, fills the screen width.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.timebar_padding);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        for (RoutingItinerary itinerary : request.getItineraries()) {
            assertEquals(width - 2 * padding, 30 * itinerary.getPixelsPerMinute(), 0.01);
        }
        assertNull(request.getItineraries().get(1).getLegs().get(1).getRoute());

        // Asked again, the request holds the new answer only.
        request.setWalkingOnly(true);
        new TripPlanner(activity).planTrip(request, width);
        assertTrue(query, query.contains("walkingOnly=true"));
        assertEquals(2, request.getItineraries().size());
    }

    @Test
    public void failuresBecomeTheRequestsError() {
        status = 900;
        answer = "split graph";
        assertEquals(ErrorType.TRIP_PLANNER_SPLIT_GRAPH, new TripPlanLoader(activity, request()).planTrip().getError());

        status = 500;
        answer = "{\"itineraries\":[]}";
        assertEquals(ErrorType.UNKNOWN_ERROR, new TripPlanLoader(activity, request()).planTrip().getError());

        status = 200;
        answer = "<html>not json</html>";
        assertEquals(ErrorType.UNKNOWN_ERROR, new TripPlanLoader(activity, request()).planTrip().getError());

        answer = "{\"error\":\"DIRECTION_NO_SERVICE\",\"errorMessage\":\"No service on Sundays\"}";
        RoutingRequest noService = new TripPlanLoader(activity, request()).planTrip();
        assertEquals(ErrorType.DIRECTION_NO_SERVICE, noService.getError());
        assertNull(noService.getErrorTitle());
        assertEquals("No service on Sundays", noService.getErrorMessage());
        assertTrue(noService.getItineraries().isEmpty());

        // Without a network the planner is not asked.
        path = null;
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        answer = TWO_TRIPS;
        RoutingRequest offline = new TripPlanLoader(activity, request()).planTrip();
        assertEquals(ErrorType.NO_INTERNET, offline.getError());
        assertTrue(offline.getItineraries().isEmpty());
        assertNull(path);
    }
}
