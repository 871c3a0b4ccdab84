package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Message;

import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LoginMapLayer;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerModelInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Uber and car-sharing options of a trip plan, with the core's stand-in data (Uber: UberX
 * 4 min away, UberXL 8 min) and a directions / distance-matrix server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingItineraryLoadersTest {

    private HttpServer server;
    private final List<String> asked = new ArrayList<>();
    private TransitActivity activity;
    private RoutingRequest request;

    private static String element(int seconds, int meters) {
        return "{\"elements\":[{\"duration\":{\"value\":" + seconds + "},\"distance\":{\"value\":" + meters + "}}]}";
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            asked.add(exchange.getRequestURI().getPath() + "?" + query);
            String answer;
            if (exchange.getRequestURI().getPath().contains("directions")) {
                answer = "{\"routes\":[{\"legs\":[{\"duration\":{\"value\":720},\"distance\":{\"value\":4500}}],\"overview_polyline\":{\"points\":\"_p~iF~ps|U\"}}]}";
            } else if (query.endsWith("mode=walking")) {
                // from the start to the nearer car, then to the farther one
                answer = "{\"rows\":[{\"elements\":[{\"duration\":{\"value\":240},\"distance\":{\"value\":300}},{\"duration\":{\"value\":600},\"distance\":{\"value\":800}}]}]}";
            } else {
                answer = "{\"rows\":[" + element(1200, 5000) + "," + element(700, 4000) + "]}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        request = new RoutingRequest();
        request.setStart(new Placemark("Central Station", 45.5, -73.57));
        request.setEnd(new Placemark("Work", 45.52, -73.6));
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    @Test
    public void uberOptionsForEachProductThenTheRideShape() {
        TransitLib lib = TransitLib.getInstance(activity);
        lib.toggleSharingSystem(203, true);
        lib.appDidChangeLocation(45.5, -73.57, 10, false);
        UberItineraryLoader loader = new UberItineraryLoader(activity);
        loader.setRequest(request);
        List<RoutingItinerary> itineraries = loader.loadInBackground();

        assertEquals(2, itineraries.size());
        RoutingItinerary xl = itineraries.get(1);
        assertTrue(xl.isUberItinerary());
        assertEquals("uberxl", xl.getProductId());
        assertEquals("UberXL", xl.getProductName());
        List<RoutingLeg> legs = xl.getLegs();
        assertEquals(LegType.WAIT, legs.get(1).getLegType());
        assertEquals(8 * 60_000L, legs.get(1).getDuration());
        RoutingLeg ride = legs.get(2);
        assertEquals(LegType.TRANSIT, ride.getLegType());
        assertEquals("UberXL", ride.getHeadsign());
        assertEquals("UberXL", ((NearbyUber) ride.getRoute()).getCurrentDirection().getHeadsign());
        assertEquals(720_000L, ride.getDuration());
        assertEquals(4500, ride.getDistance(), 0);
        assertEquals(8 * 60_000L + 720_000L, xl.getDuration());
        assertEquals("UberX", itineraries.get(0).getLegs().get(2).getHeadsign());
        assertEquals(4 * 60_000L, itineraries.get(0).getLegs().get(1).getDuration());
        assertNull(ride.getShape());
        assertTrue(asked.get(0), asked.get(0).startsWith("/maps/api/directions/json?") && asked.get(0).contains("origin=45.5,-73.57&destination=45.52,-73.6&mode=driving"));

        // "show on map": the same loader type loads the ride's shape for the chosen option
        UberItineraryLoader shapes = new UberItineraryLoader(activity);
        shapes.setItinerary(xl);
        assertEquals(xl, shapes.loadInBackground().get(0));
        assertEquals("_p~iF~ps|U", ride.getShape());
    }

    private static MapLayerPlacemark car(String id, double lat, double lng) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(id);
        placemark.setPosition(new LatLng(lat, lng));
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo("car", null, 0, id, Color.BLUE, Color.WHITE, 0.5, Color.BLUE, 0, 0, "PIN"));
        placemark.setModelInfo(new MapLayerModelInfo(null, null, null, 0, null));
        return placemark;
    }

    @Test
    public void carSharingTakesTheCarWithTheShortestWalkPlusDrive() {
        MapLayerController controller = new MapLayerController(activity);
        Message msg = Message.obtain();
        msg.obj = new MapLayer[]{new MapLayer(202, "Car Share", "car2go", new MapLayerPlacemark[]{
                car("near", 45.5027, -73.57), car("far", 45.5, -73.5598)}, 120, 14, 11, 0, Color.BLUE, null, null)};
        controller.handleMessage(msg);
        // the service's cars are offered to a signed-in user only
        ((LoginMapLayer) controller.getServiceHandlers().get("car2go")).setUsername("me");

        CarSharingItineraryLoader loader = new CarSharingItineraryLoader(activity);
        loader.setSharingSystems(new SharingSystem[]{
                new SharingSystem(201, 2, "pbsc", "Bikes", "", true, 1, -1, true, false, false, "bikes"),
                new SharingSystem(202, 2, "car2go", "Car Share", "", true, 2, -1, true, true, false, "car-sharing")});
        loader.setMapLayer(controller);
        loader.setRequest(request);
        List<RoutingItinerary> itineraries = loader.loadInBackground();

        assertEquals(1, itineraries.size());
        RoutingItinerary itinerary = itineraries.get(0);
        assertTrue(itinerary.isCarSharingItinerary());
        assertEquals("Car Share", itinerary.getProductName());
        // the farther car: 600 s walking + 700 s driving beats 240 s + 1200 s
        RoutingLeg walk = itinerary.getLegs().get(1);
        assertEquals(-73.5598, walk.getToPlacemark().getLongitude(), 1e-6);
        assertEquals(600_000L, walk.getDuration());
        assertEquals(800, walk.getDistance(), 0);
        assertEquals(700_000L, itinerary.getLegs().get(2).getDuration());
        assertEquals(600_000L + 700_000L + 180_000L, itinerary.getDuration());
    }
}
