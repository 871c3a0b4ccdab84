/*
 * Drives the ride-hailing and car-sharing itinerary loaders against a local server that returns
 * fixed directions and distance-matrix answers. UberItineraryLoader builds one itinerary per
 * product with a driving leg, and once an itinerary is set it loads that ride's shape.
 * CarSharingItineraryLoader takes cars from a MapLayerController and asks for walking times to
 * each car and driving times from each car. It then ranks the cars by the sum. The tests check the
 * query strings sent and the totals derived from the fixed answers.
 */
package com.calvalio.TAT.loader;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LoginMapLayer;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharingItineraryLoadersTest {
    private LocalServer server;
    private TransitActivity activity;
    private final RoutingRequest request = new RoutingRequest();

    /**
     * One matrix element with its duration in seconds and distance in metres; setUp turns the
     * single quotes into double quotes.
     */
    private static String element(int seconds, int meters) {
        return "{'duration':{'value':" + seconds + "},'distance':{'value':" + meters + "}}";
    }

    @Before
    public void setUp() throws Exception {
        // Directions requests get one 720 s, 4500 m leg and a shape. Walking matrices get two
        // elements (240 s/300 m, 600 s/800 m), and any other matrix two rows (1200 s/5000 m, 700
        // s/4000 m).
        server = new LocalServer(call -> new Object[] {200, (call.path.contains("directions")
                ? "{'routes':[{'legs':[" + element(720, 4500) + "],'overview_polyline':{'points':'_p~iF'}}]}"
                : call.path.endsWith("walking")
                ? "{'rows':[{'elements':[" + element(240, 300) + "," + element(600, 800) + "]}]}"
                : "{'rows':[{'elements':[" + element(1200, 5000) + "]},{'elements':[" + element(700, 4000) + "]}]}").replace('\'', '"')});
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        request.setStart(new Placemark("Station", 45.5, -73.57));
        request.setEnd(new Placemark("Work", 45.52, -73.6));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String asked(int call) {
        // Keeps only the query after the KEY parameter, so assertions ignore the host, the path
        // and the key.
        return server.calls.get(call).path.replaceFirst(".*KEY&", "");
    }

    @Test
    public void uberOptionsForEachProductThenTheRideShape() {
        TransitLib lib = TransitLib.getInstance(activity);
        // Enables sharing system 203 and reports a location before anything is loaded.
        lib.toggleSharingSystem(203, true);
        lib.appDidChangeLocation(45.5, -73.57, 10, false);
        UberItineraryLoader loader = new UberItineraryLoader(activity);
        loader.setRequest(request);
        List<RoutingItinerary> itineraries = loader.loadInBackground();

        assertEquals("origin=45.5,-73.57&destination=45.52,-73.6&mode=driving", asked(0));
        RoutingItinerary xl = itineraries.get(1);
        assertEquals("uberxl UberXL", xl.getProductId() + " " + xl.getProductName());
        assertEquals(4500, xl.getLegs().get(2).getDistance(), 0);
        // The duration adds the 8-minute wait to the 720 s drive: 480 000 + 720 000 ms.
        assertEquals(8 * 60_000L + 720_000L, xl.getDuration()); // UberXL is 8 min away

        loader.setItinerary(xl); // "show on map" loads the ride's shape
        // With an itinerary set, the load returns that same object, its ride leg now holding the
        // shape from the directions answer.
        assertEquals(xl, loader.loadInBackground().get(0));
        assertEquals("_p~iF", xl.getLegs().get(2).getShape());
    }

    private static MapLayerPlacemark car(double lat, double lng) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setPosition(new LatLng(lat, lng));
        // An empty annotation is enough, since only positions feed the ranking.
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo());
        return placemark;
    }

    @Test
    public void carSharingTakesTheCarWithTheShortestWalkPlusDrive() {
        MapLayerController controller = new MapLayerController(activity);
        // Layer 202 holds two cars, one east of the start and one north of it.
        controller.handleMessage(Message.obtain(null, 0, new MapLayer[] {new MapLayer(202, "Car Share", "car2go", new MapLayerPlacemark[] {
                car(45.5, -73.5598), car(45.5027, -73.57)}, 120, 14, 11, 0, 0, null, null)}));
        ((LoginMapLayer) controller.getServiceHandlers().get("car2go")).setUsername("me"); // cars need a signed-in user

        CarSharingItineraryLoader loader = new CarSharingItineraryLoader(activity);
        // System 202 matches the layer's id.
        loader.setSharingSystems(new SharingSystem[] {
                new SharingSystem(202, 2, "car2go", "Car Share", "", true, 2, -1, true, true, false, "car-sharing")});
        loader.setMapLayer(controller);
        loader.setRequest(request);
        List<RoutingItinerary> itineraries = loader.loadInBackground();

        // The nearer car (45.5027) is listed first in both queries, joined by an encoded pipe.
        assertEquals("origins=45.5,-73.57&destinations=45.5027,-73.57%7C45.5,-73.5598&mode=walking", asked(0));
        assertEquals("origins=45.5027,-73.57%7C45.5,-73.5598&destinations=45.52,-73.6&mode=driving", asked(1));
        // the farther car: 600 s walking + 700 s driving beats 240 s + 1200 s
        assertEquals(-73.5598, itineraries.get(0).getLegs().get(1).getToPlacemark().getLongitude(), 1e-6);
        // The total is 600 s of walking, 700 s of driving and a further 180 000 ms: 1 480 000 ms
        // in all.
        assertEquals(600_000L + 700_000L + 180_000L, itineraries.get(0).getDuration());
    }
}
