/*
 * Robolectric tests that drive TransitActivity's trip planner against a LocalServer. The server
 * answers plan requests with PLAN, a canned set of two itineraries, and answers directions
 * requests with 404 unless a test replaces `directions`. setUp records the decoded path of each
 * plan request in `asked`. planned() waits for the two itinerary bars and for the loaders to
 * finish, then returns that query and clears it, so each step's request can be compared with TRIP,
 * BACK or BACK_ARRIVING. Tests swap `plan` or `directions` between steps, and call planned() or
 * quiet() after each tap so that later steps are not lost.
 */
package com.calvalio.TAT.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.ui.TransitBanner.BannerType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The trip planner as TransitActivity opens it, planning through the online trip planner. */
@RunWith(RobolectricTestRunner.class)
public class RoutingScreensTest {
    /**
     * Rounded down to a whole minute by integer division: 125,000 ms gives 2, times 60000 is
     * 120,000.
     */
    private static final long NOW = System.currentTimeMillis() / 60000 * 60000;
    /**
     * The first itinerary has a 350 m walk of 300000 ms, then route 10 from NOW+6 min to NOW+16
     * min with one intermediate stop, then END at NOW+17 min; the second has only START and END,
     * 30 min apart. Single quotes are turned into double quotes afterwards to make valid JSON.
     */
    private static final String PLAN = ("{'itineraries':[{'legs':["
            + "{'legType':'START','startTime':" + NOW + "},"
            + "{'legType':'WALK','distance':350,'duration':300000,'shape':'_vutGnc``M'},"
            + "{'legType':'TRANSIT','startTime':" + (NOW + 360000) + ",'endTime':" + (NOW + 960000) + ",'shortName':'10','headsign':'City Hall','shape':'_vutGnc``Mod@_q@',"
            + "'fromPlacemark':{'name':'Central Station','latitude':45.5,'longitude':-73.57},'toPlacemark':{'name':'City Hall','latitude':45.506,'longitude':-73.562},"
            + "'intermediateStops':[{'name':'Market Square','latitude':45.503,'longitude':-73.566}],'route':{'globalRouteID':10,'name':'King Street','shortName':'10'}},"
            + "{'legType':'END','endTime':" + (NOW + 1020000) + "}]},"
            + "{'legs':[{'legType':'START','startTime':" + NOW + "},{'legType':'END','endTime':" + (NOW + 1800000) + "}]}]}").replace('\'', '"');

    /**
     * Compared after planned() drops everything before "from=", so it holds the launch's Home and
     * Work points.
     */
    private static final String TRIP = "from=45.49,-73.58&to=45.51,-73.56&arriveBy=false&walkingOnly=false&minimizeWalking=true";
    private static final String BACK = "from=45.51,-73.56&to=45.49,-73.58&arriveBy=false&walkingOnly=false&minimizeWalking=true";
    /**
     * The bare "time" stands for the time=<digits> value that planned() blanks, so the comparison
     * does not depend on the clock.
     */
    private static final String BACK_ARRIVING = "from=45.51,-73.56&to=45.49,-73.58&time&arriveBy=true&walkingOnly=false&minimizeWalking=true";
    /**
     * Status and body pairs returned by the server callback; volatile so the callback sees the
     * values the test thread reassigns mid-test.
     */
    private volatile Object[] plan = {200, PLAN};
    private volatile Object[] directions = {404, ""};
    private volatile String asked;
    private LocalServer server;
    private TransitActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the library's static instance so that no state carries from one test to the next.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        // With no geocoder present, places are never resolved by address lookup.
        ShadowGeocoder.setIsPresent(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Directions paths get `directions`; any other path not under /v3/plan gets 404; plan
        // paths are decoded, kept in `asked`, and answered with `plan`.
        server = new LocalServer(call -> {
            if (call.path.startsWith("/maps/api/directions")) return directions;
            if (!call.path.startsWith("/v3/plan")) return new Object[] {404, ""};
            asked = URLDecoder.decode(call.path, "UTF-8");
            return plan;
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(Intent launch) throws Exception {
        // Calling start again replaces `activity`, which the second test uses as the app's next
        // launch.
        activity = Robolectric.buildActivity(TransitActivity.class, launch).setup().get();
        // PNG decoding first set up in the nearby rows' image loader threads can hang Robolectric's runtime
        File png = new File(activity.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        // Lets the startup work posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The plans under way are in: a step taken before would not be planned (see NearbyScreensTest.quiet). */
    private void quiet() throws InterruptedException {
        waitFor(() -> !planner().getLoaderManager().hasRunningLoaders());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 100 ms of looper time plus 20 ms of real sleep for background
        // threads, then the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail();
    }

    private RoutingFragment planner() {
        return (RoutingFragment) activity.getSupportFragmentManager().findFragmentByTag(TransitScreen.ROUTING_SCREEN.name());
    }

    private View view(int id) {
        return planner().getView().findViewById(id);
    }

    /** Waits for the itinerary bars and gives the query the planner was asked for them, if any. */
    private String planned() throws Exception {
        // Runs pending main-thread work first so the bars layout is already inflated.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout bars = (LinearLayout) view(R.id.timebars);
        // Two bars, the first one tagged, means the itineraries have been bound.
        waitFor(() -> bars.getChildCount() == 2 && bars.getChildAt(0).getTag() != null);
        quiet();
        String query = asked;
        asked = null;
        // Returns null when no plan request was made since the last call; otherwise
        // "…?from=…&time=123&…" becomes "from=…&time&…".
        return query == null ? null : query.substring(query.indexOf("from=")).replaceAll("time=\\d+", "time");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The device reports the place the trips here start from. */
    private static void standAtTheTripsStart() {
        // The same point as the "from" of TRIP.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.49);
        here.setLongitude(-73.58);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void theLaunchTripIsPlannedAndATappedBarShowsItsStepsAndRoute() throws Exception {
        // Each end is given as name@latitude,longitude.
        start(new Intent().putExtra("from", "Home@45.49,-73.58").putExtra("to", "Work@45.51,-73.56"));
        assertEquals(TRIP, planned());

        ((LinearLayout) view(R.id.timebars)).getChildAt(0).performClick();
        // Runs the fragment transaction that the click started.
        shadowOf(Looper.getMainLooper()).idle();
        RoutingDetailsFragment details = (RoutingDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen);
        assertEquals(TransitScreen.ROUTING_SCREEN_DETAILS.name(), details.getTag());
        ListView steps = details.getView().findViewById(R.id.routing_steps);
        StringBuilder shown = new StringBuilder();
        // Skips the header views so that only the legs are read.
        for (int i = steps.getHeaderViewsCount(); i < steps.getCount(); i++) shown.append(((RoutingLeg) steps.getItemAtPosition(i)).getLegType()).append(' ');
        assertEquals("START WALK TRANSIT END ", shown.toString());

        List<Object> lines = field(activity.getMap(), "polylines");
        assertEquals(8, lines.size()); // the ride first, a back and a colour line per leg
        // The second polyline is the ride; its second point must be the ride's toPlacemark.
        List<LatLng> ride = field(lines.get(1), "points");
        assertEquals("45.506,-73.562", ride.get(1).latitude + "," + ride.get(1).longitude);
        StringBuilder titles = new StringBuilder();
        for (Marker m : (List<Marker>) field(activity.getMap(), "markers")) titles.append(m.getTitle()).append('/');
        // The ride's board and alight stops come first, then its intermediate stop.
        assertTrue(titles.toString(), titles.toString().startsWith("Central Station/City Hall/Market Square/"));
    }

    @Test
    public void theDirectionsButtonPlansFromTheDeviceToTheMapCentreAndTheNextVisitShowsThatTrip() throws Exception {
        start(new Intent());
        // Set after start so the running activity receives the fix; the 2 s idle lets it arrive.
        standAtTheTripsStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The map centre becomes TRIP's "to" point.
        activity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.51, -73.56), 15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.location_direction).performClick();
        assertEquals(TRIP, planned());

        start(new Intent()); // the next launch shows the saved trip without asking again
        activity.findViewById(R.id.location_direction).performClick();
        // Null, because no plan request reached the server.
        assertNull(planned());
    }

    @Test
    public void swappedEndsAndArriveByTimesArePlannedAgainAndFailedPlansShowTheirError() throws Exception {
        start(new Intent().putExtra("from", "Home@45.49,-73.58").putExtra("to", "Work@45.51,-73.56"));
        // Consumes the launch's plan so the next planned() sees only the swap's request.
        planned();
        view(R.id.routing_switch).performClick();
        assertEquals(BACK, planned());
        // After the swap, the start field shows the former destination.
        assertEquals("Work", ((TextView) view(R.id.routing_start)).getText().toString());

        shadowOf(activity).clickMenuItem(R.string.time_options);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.picker_type)).setSelection(2);
        // Dismissing the dialog applies the choice; position 2 yields arriveBy=true, as in
        // BACK_ARRIVING.
        picker.dismiss();
        assertEquals(BACK_ARRIVING, planned());

        // A 200 status whose body carries an error, so the error message must come from the JSON.
        plan = new Object[] {200, "{\"error\":\"DIRECTION_NO_SERVICE\",\"errorMessage\":\"No service tonight\"}"};
        view(R.id.route_button).performClick();
        // Any dialog other than the picker is taken as the error dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != picker);
        assertEquals("No service tonight", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The itinerary bars are hidden when the plan fails.
        assertEquals(View.GONE, view(R.id.timebar_container).getVisibility());

        // offline: the error banner's tap plans again
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the failed load finish before the network goes away.
        quiet();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view(R.id.route_button).performClick();
        waitFor(() -> planner().getBanner().isShowing(BannerType.NEARBY_ERROR));
        quiet();
        // Network and a good plan are both restored before the banner tap, so the retry can
        // succeed.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        plan = new Object[] {200, PLAN};
        planner().getBanner().performClick();
        // The retry asks for the same arrive-by query, so the swapped ends and the time choice
        // were both kept.
        assertEquals(BACK_ARRIVING, planned());
    }

    @Test
    public void seeMoreOnTheUberTripAddsTheOtherUberProductsBesideTheTrips() throws Exception {
        // The location is set before start, because this launch plans at once.
        standAtTheTripsStart();
        // A 180 s, 1497 m drive for the ride estimate.
        directions = new Object[] {200, "{\"routes\":[{\"legs\":[{\"duration\":{\"value\":180},\"distance\":{\"value\":1497}}]}]}"};
        start(new Intent().putExtra("from", "Home@45.49,-73.58").putExtra("to", "Market@45.503,-73.566"));
        LinearLayout bars = (LinearLayout) view(R.id.timebars);
        // Three bars: the two trips and one ride product.
        waitFor(() -> bars.getChildCount() == 3);
        quiet();
        // The third bar is the ride product.
        bars.getChildAt(2).performClick();
        MenuScreensTest.pick(activity.getString(R.string.see_more));
        assertEquals(4, bars.getChildCount()); // both trips and both Uber products
    }
}
