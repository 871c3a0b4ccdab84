/*
 * Checks how TripStepAdapter turns routing legs into list rows, using a TransitActivity built by
 * Robolectric as the context and a ListView as the parent the rows inflate into. The first test
 * loads legs with TripPlanLoader from a JSON plan that a LocalServer returns. The second uses
 * hand-built legs for a car trip, followed by a null item. Each test reads a row back through
 * row(), which joins the visible texts of five fixed views. It compares the result with strings
 * built from the same time format the adapter sees.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.loader.TripPlanLoader;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.RouteDirection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The steps of a trip as RoutingDetailsFragment lists them. */
@RunWith(RobolectricTestRunner.class)
public class TripStepAdapterTest {
    /**
     * Base instant in milliseconds. Every leg time below is an offset from it: the transit leg
     * runs from T + 420000 to T + 1020000, seven to seventeen minutes after leaving, and the trip
     * arrives at T + 1080000.
     */
    private static final long T = 1_700_000_000_000L;
    /**
     * Single quotes keep the JSON readable and are swapped for double quotes at the end. The
     * itinerary has six legs, yet the test expects four rows: the WAIT leg and the final 60000 ms,
     * 80 m walk get no row of their own.
     */
    private static final String PLAN = ("{'itineraries':[{'legs':["
            + "{'legType':'START','startTime':" + T + "},"
            + "{'legType':'WALK','duration':300000,'distance':350},"
            + "{'legType':'WAIT','duration':120000},"
            + "{'legType':'TRANSIT','startTime':" + (T + 420000) + ",'endTime':" + (T + 1020000) + ",'shortName':'10','headsign':'City Hall',"
            + "'fromPlacemark':{'name':'Central Station','latitude':45.5,'longitude':-73.57},'toPlacemark':{'name':'City Hall','latitude':45.506,'longitude':-73.562},"
            + "'route':{'globalRouteID':10,'name':'King Street','shortName':'10'}},"
            + "{'legType':'WALK','duration':60000,'distance':80},"
            + "{'legType':'END','endTime':" + (T + 1080000) + "}]}]}").replace('\'', '"');

    private TransitActivity activity;
    private ListView list;
    private TripStepAdapter adapter;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can serve as the
        // Context for the adapter and for the time format.
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        list = new ListView(activity);
        adapter = new TripStepAdapter(activity);
        // Attaching the adapter gives getView a real parent to inflate rows against.
        list.setAdapter(adapter);
    }

    private String time(long at) {
        // Uses the device's 12 or 24 hour setting, so the expected strings match whatever format
        // the adapter produces under the test's locale.
        return DateFormat.getTimeFormat(activity).format(at);
    }

    /** The row's shown texts: times, title, start and end stop. */
    private String row(int position) {
        // A null convertView forces a fresh inflation, so nothing carries over from a row built
        // earlier.
        View row = adapter.getView(position, null, list);
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.routing_step_time_start, R.id.routing_step_time_end, R.id.routing_step_title, R.id.routing_step_start_stop, R.id.routing_step_end_stop}) {
            TextView text = row.findViewById(id);
            // Hidden views are skipped, so the joined string also checks which fields each kind of
            // row shows: a walk row yields only its duration and title.
            if (text.getVisibility() == View.VISIBLE) shown.add(text.getText().toString().trim());
        }
        return String.join("/", shown);
    }

    @Test
    public void aPlannedTripListsItsLegsButNotWaitsOrShortWalks() throws Exception {
        RoutingRequest request = new RoutingRequest();
        request.setStart(new Placemark("Home", 45.49, -73.58));
        request.setEnd(new Placemark("Work", 45.51, -73.56));
        // The handler returns 200 with PLAN for any call, and try-with-resources closes the server
        // once the plan is read.
        try (LocalServer server = new LocalServer(call -> new Object[] {200, PLAN})) {
            // loadInBackground runs on the test thread here, so the legs are parsed before the
            // adapter is checked.
            adapter.addLegs(new TripPlanLoader(activity, request).loadInBackground().getItineraries().get(0).getLegs());
        }
        assertEquals(4, adapter.getCount());
        // The START row takes the name Home from the request, since the plan's START leg has no
        // placemark.
        assertEquals(time(T) + "/Leave/Home", row(0));
        // A duration of 300000 ms shows as 5 min, and the walk row has no times or stops visible.
        assertEquals("5 min/Walk 350 m", row(1));
        assertEquals(time(T + 420000) + "/" + time(T + 1020000) + "/10 City Hall/Central Station/City Hall", row(2));
        // The route's long name appears only in the content description, not among the visible
        // texts.
        assertTrue(adapter.getView(2, null, list).getContentDescription().toString().contains("King Street"));
        assertEquals(time(T + 1080000) + "/Arrive/Work", row(3));

        // This walk is shorter than the dropped 80 m walk, yet with the car sharing mode it still
        // gets a row. With no duration set, it shows 0 min.
        RoutingLeg carSharingWalk = new RoutingLeg();
        carSharingWalk.setLegType(LegType.WALK);
        carSharingWalk.setTransportationMode(RoutingLeg.TransportationMode.CAR_SHARING);
        carSharingWalk.setDistance(60);
        adapter.addLegs(Collections.singletonList(carSharingWalk));
        assertEquals("0 min/Walk 60 m", row(4));
    }

    /**
     * Every leg shares Home and Work placemarks and an empty short name, so on a transit row the
     * headsign UberX is the only title text.
     */
    private static RoutingLeg leg(LegType type, NearbyUber uber, long start, long end) {
        RoutingLeg leg = new RoutingLeg();
        leg.setLegType(type);
        leg.setRoute(uber);
        leg.setShortName("");
        leg.setHeadsign("UberX");
        leg.setFromPlacemark(new Placemark("Home", 45.49, -73.58));
        leg.setToPlacemark(new Placemark("Work", 45.51, -73.56));
        leg.setStartTime(start);
        leg.setEndTime(end);
        return leg;
    }

    @Test
    public void anUberTripWaitsForTheCarAndEndsWithTheRequestRow() {
        NearbyUber uber = new NearbyUber();
        uber.setDirections(new ArrayList<>(Arrays.asList(new RouteDirection("p1", "UberX", 180, 1, null))));
        // Index 0 picks the only direction in the list.
        uber.setSelectedProductIndex(0);
        // legs as UberItineraryLoader builds them, then the null row RoutingDetailsFragment adds
        adapter.addLegs(Arrays.asList(leg(LegType.START, null, T, 0), leg(LegType.WAIT, uber, T, T + 180000),
                leg(LegType.TRANSIT, uber, T + 180000, T + 780000), leg(LegType.END, null, 0, T + 780000)));
        // The null item is added after the legs and becomes the request row at position 3.
        adapter.add(null);
        // Five items were added but the count is four. Row 0 carries the start time and place
        // together with the 180000 ms wait, shown as Wait 3 min.
        assertEquals(4, adapter.getCount());
        assertEquals(time(T) + "/Wait 3 min/Home", row(0));
        assertEquals(time(T + 180000) + "/" + time(T + 780000) + "/UberX/Home/Work", row(1));
        View request = adapter.getView(3, null, list);
        assertEquals("Request UberX", ((TextView) request.findViewById(R.id.icon_button_title)).getText().toString());
        assertEquals("Pickup in 3 min", ((TextView) request.findViewById(R.id.icon_button_subtitle)).getText().toString());
        assertFalse(request.findViewById(R.id.request_uber_button).willNotDraw()); // its pressed overlay is drawn
    }
}
