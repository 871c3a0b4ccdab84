/*
 * Drives the phone's wearable listener service under Robolectric with the app in the background,
 * speaking to it as the watch would. send packs ints and longs into a Bundle, turns it into bytes
 * and sends it to the local node; await idles the main looper and drains what the Watch listener
 * caught until a message with the wanted path and status turns up. A LocalServer acts as the trip
 * planner: it answers with the JSON that plan prepared, or with HTTP 500 when there is none. The
 * tests cover nearby lines and direction changes, trips to a saved home or work place, a planner
 * failure, reuse of a planned trip and a missing most recent trip.
 */
package com.calvalio.TAT.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.util.ParcelUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's side of the watch link, with the phone app closed: the watch's requests and the phone's answers. */
@RunWith(RobolectricTestRunner.class)
public class ListenToWearablesServiceTest {
    /**
     * Bundle key carried by every request and answer: the tests send 1 to ask, the phone sends 2
     * first and then 3 with a result or 4 with an error, and 5 from the watch stops the nearby
     * updates.
     */
    private static final String STATUS = "com.calvalio.key.wearable_request_status";

    /** A listener service of the watch's, added to the app's own: keeps what reaches the watch. */
    public static class Watch extends WearableListenerService {
        /**
         * Static, so the tests can read what the service instance created by the framework
         * received; setUp clears it before each test.
         */
        static final List<MessageEvent> got = new ArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent event) {
            got.add(event);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The planner's JSON reply; volatile because the server's handler may read it from another
     * thread. While it is null, the server answers 500.
     */
    private volatile String answer;
    private LocalServer planner;

    @Before
    public void setUp() throws Exception {
        Watch.got.clear();
        // Registering Watch with the wearable bind action adds it as a second listener next to the
        // app's own service.
        ComponentName watch = new ComponentName(context, Watch.class);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(watch);
        shadowOf(context.getPackageManager()).addIntentFilterForService(watch, new IntentFilter("com.google.android.gms.wearable.BIND_LISTENER"));
        // The phone app is in the background; it last saw the phone at Harbour Front
        TransitLib.getInstance(context).setLocationEnabled(false);
        // With location off, this saved "latitude,longitude" value is the phone's place; the trip
        // test expects it as the from= point.
        context.getSharedPreferences("Transit", 0).edit().putString("lastKnownLocation", "45.4975,-73.559").commit();
        // A first PNG decode on a background thread (the route images) can hang native graphics
        File png = new File(context.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        // Every planner call gets status 500 with a null body until plan sets an answer, and 200
        // with that JSON after it; the call itself is not looked at.
        planner = new LocalServer(call -> new Object[] {answer == null ? 500 : 200, answer});
    }

    @After
    public void tearDown() {
        // Stops the planner server that setUp started.
        planner.close();
    }

    /**
     * Arguments alternate key and value: a Long value is put as a long and any other value is cast
     * to Integer, so an odd count or another value type throws.
     */
    private void send(String path, Object... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Long) data.putLong((String) keysAndValues[i], (Long) keysAndValues[i + 1]);
            else data.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        }
        GoogleApiClient watch = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        // The watch addresses the phone by the local node's id; await blocks until the id is
        // known.
        String phone = Wearable.NodeApi.getLocalNode(watch).await().getNode().getId();
        // The result of sendMessage is not awaited; delivery shows only through the phone's later
        // replies.
        Wearable.MessageApi.sendMessage(watch, phone, path, ParcelUtils.toBytes(data));
    }

    /** Lets the phone work until the watch gets a message on the path with the status; earlier ones are dropped. */
    private Bundle await(String path, int status) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s of waiting, before it gives up.
        for (int i = 0; i < 400; i++) {
            // Runs the queued main-looper tasks before it looks at what arrived.
            shadowOf(Looper.getMainLooper()).idle();
            while (!Watch.got.isEmpty()) {
                // Messages are taken oldest first, and those that do not match are thrown away for
                // good, so a later await never sees them.
                MessageEvent event = Watch.got.remove(0);
                Bundle data = ParcelUtils.fromBytes(event.getData(), Bundle.CREATOR);
                // Lets getSerializable load the app's model classes from the bundle rebuilt from
                // bytes.
                data.setClassLoader(getClass().getClassLoader());
                if (event.getPath().equals(path) && data.getInt(STATUS) == status) return data;
            }
            // Gives background work, such as the planner request, time between idles.
            Thread.sleep(25);
        }
        throw new AssertionError("the watch got no " + path + " with status " + status);
    }

    /**
     * Reads the nearby result and checks its type, e.g. NEARBY for the first answer and UPDATE for
     * the ones after it.
     */
    private static NearbyResult nearby(Bundle data, int type) {
        NearbyResult result = (NearbyResult) data.getSerializable("com.calvalio.key.nearby");
        assertEquals(type, result.getType());
        return result;
    }

    /**
     * Reads the error type from a status-4 answer.
     */
    private static WearableErrorType error(Bundle data) {
        return ((WearableError) data.getSerializable("com.calvalio.key.wearable_error")).getWearableErrorType();
    }

    @Test
    public void theWatchGetsTheLinesAtThePhonesPlaceAndItsDirectionChangesUntilItStops() throws Exception {
        send("/nearby_request", STATUS, 1);
        await("/nearby_request", 2);
        NearbyService[] lines = nearby(await("/nearby_request", 3), NearbyResult.NEARBY).getServices();
        // the nearest line leaves from Harbour Front in its second direction
        assertEquals("Harbour Front", lines[0].getDirections().get(1).getStop().getName());
        nearby(await("/nearby_request", 3), NearbyResult.UPDATE);

        NearbyService turned = lines[1];
        // Turns the line with this route index to direction 1; the path string also serves as the
        // Bundle key for the new direction index, and the index is cast to long so send puts it as
        // a long.
        send("/wearable_change_route_direction", "com.calvalio.key.nearby/route_index", (long) turned.getIndex(), "/wearable_change_route_direction", 1);
        send("/confirm_updates");
        // In the next UPDATE only the turned line is on direction 1 and every other line is on 0;
        // null slots in the array are skipped.
        for (NearbyService line : nearby(await("/nearby_request", 3), NearbyResult.UPDATE).getServices()) {
            if (line != null) assertEquals(line.getIndex() == turned.getIndex() ? 1 : 0, line.getCurrentDirectionIndex());
        }

        // Status 5 ends the updates: after one simulated minute of main-looper time and half a
        // second of real time, no further message may have reached the watch.
        send("/nearby_request", STATUS, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Watch.got.isEmpty());
    }

    /**
     * The place is saved through selectPlacemark with its favorite type set, so a trip request can
     * find it as home or work.
     */
    private void save(String name, double latitude, double longitude, Placemark.FavoriteType type) {
        Placemark place = new Placemark(name, latitude, longitude);
        place.setFavoriteType(type);
        TransitLib.getInstance(context).selectPlacemark(place);
    }

    /** The planner's answer: walk to Harbour Front, line 1 to the place, leaving in ten minutes. */
    private void plan(double latitude, double longitude) {
        // The trip leaves ten minutes from now, so it is still ahead when the service looks at it,
        // and it ends 15 minutes after that.
        long start = System.currentTimeMillis() + 600_000;
        String harbourFront = "{'name':'Harbour Front','latitude':45.4975,'longitude':-73.559}";
        // Single quotes are turned into double quotes at the end to give valid JSON; the itinerary
        // has four legs: START, WALK, TRANSIT on route 1, and END.
        answer = ("{'itineraries':[{'legs':[{'legType':'START','startTime':" + start + ",'timeZone':'America/Toronto'},"
                + "{'legType':'WALK','fromPlacemark':{'latitude':45.4975,'longitude':-73.559},'toPlacemark':" + harbourFront + "},"
                + "{'legType':'TRANSIT','route':{'globalRouteID':1},'fromPlacemark':" + harbourFront + ","
                + "'toPlacemark':{'name':'Stop','latitude':" + latitude + ",'longitude':" + longitude + "}},"
                + "{'legType':'END','endTime':" + (start + 900_000) + "}]}]}").replace('\'', '"');
    }

    @Test
    public void aTripHomeIsPlannedFromThePhonesPlaceAndSentToTheWatch() throws Exception {
        save("12 Park Avenue", 45.509, -73.571, Placemark.FavoriteType.HOME);
        plan(45.509, -73.571);
        // trip_type 1 asks for a trip home, which goes to the HOME place saved above.
        send("/trip_request", STATUS, 1, "com.calvalio.key.trip_type", 1);
        await("/trip_request", 2);
        RoutingItinerary trip = (RoutingItinerary) await("/trip_request", 3).getSerializable("com.calvalio.key.itinerary");
        // Exactly one planner call, whose URL names the phone's saved place as from and the home
        // place as to.
        assertEquals(1, planner.calls.size());
        assertTrue(URLDecoder.decode(planner.last().path, "UTF-8").contains("from=45.4975,-73.559&to=45.509,-73.571"));
        assertEquals(4, trip.getLegs().size());
        assertEquals(1, ((NearbyRoute) trip.getLegs().get(2).getRoute()).getGlobalRouteID());
        // The END leg had no place in the planner's JSON; it now carries the saved place's name.
        assertEquals("12 Park Avenue", trip.getLegs().get(3).getToPlacemark().getName());
    }

    @Test
    public void aFailedPlanIsReportedAPlannedTripIsKeptWhileAheadAndNoRecentTripIsReported() throws Exception {
        save("Market Square offices", 45.503, -73.566, Placemark.FavoriteType.WORK);
        // trip_type 2 goes to the WORK place; no answer is set yet, so the planner returns 500 and
        // the watch gets status 4 with SERVER_ERROR.
        send("/trip_request", STATUS, 1, "com.calvalio.key.trip_type", 2);
        assertEquals(WearableErrorType.SERVER_ERROR, error(await("/trip_request", 4)));

        plan(45.503, -73.566);
        send("/trip_request", STATUS, 1, "com.calvalio.key.trip_type", 2);
        await("/trip_request", 3);
        // A second identical request is answered without a new planner call: two calls in all, the
        // failed one and the first planned one.
        send("/trip_request", STATUS, 1, "com.calvalio.key.trip_type", 2);
        await("/trip_request", 3);
        assertEquals(2, planner.calls.size());

        // trip_type 0 asks for the most recent trip, and none is found even after the planned
        // trip.
        send("/trip_request", STATUS, 1, "com.calvalio.key.trip_type", 0);
        assertEquals(WearableErrorType.MOST_RECENT_TRIP_NOT_FOUND, error(await("/trip_request", 4)));
    }
}
