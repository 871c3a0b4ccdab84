/*
 * Launches NearbyActivity as the watch app under Robolectric and lets the phone-side handlers in
 * the same process answer it. Each test starts from cleared singletons and message listeners, a
 * fixed transit.time property, and a PNG codec that is already set up. start() stores the phone's
 * last known place and launches the activity, and idle() pumps the main looper while real threads
 * run until a condition holds. The tests compare the watch list with a direct NearbyRouteLoader
 * result and follow a direction change from the watch to the phone and back. They also open a trip
 * home against a local planning server through to its leg maps, and check the error shown for a
 * place outside the supported region.
 */
package com.calvalio.TAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.adapter.WatchNearbyAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.ui.MinorErrorLayout;
import com.calvalio.TAT.ui.WearableMapLayout;
import com.calvalio.TAT.util.WearableManager;
import com.calvalio.TAT.wearable.LocationTracker;
import com.calvalio.TAT.wearable.NearbyRequestHandler;
import com.google.android.gms.wearable.MessageApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The watch app's screens as it opens them, answered by the phone's side in the same process over the wearable stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {
    /**
     * Kept for tearDown, which pauses, stops and destroys it; every test must call start so this
     * is set.
     */
    private ActivityController<NearbyActivity> launched;
    private NearbyActivity watch;

    @Before
    public void setUp() throws Exception {
        // Set before fresh() and the launch so the app sees it from its first read; tearDown
        // clears it.
        System.setProperty("transit.time", "2026-12-14T12:55:00Z"); // a Monday, 7:55
        fresh();
        // PNG coding first set up on the route images' threads can hang Robolectric's runtime
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // Encoding and decoding a 1x1 image on the test thread sets up PNG coding here, before the
        // route image threads need it.
        BitmapFactory.decodeFile(png.getPath());
    }

    @After
    public void tearDown() {
        launched.pause().stop().destroy();
        System.clearProperty("transit.time");
        // Runs again after the activity is destroyed so the next test class also meets no leftover
        // singleton.
        fresh();
    }

    /** The app starts anew, as a device's process would: no singleton keeps an earlier test's app or place. */
    private static void fresh() {
        // TransitLib keeps its singleton in libInstance and the other two in instance, so the loop
        // picks the field name per class.
        for (Class<?> single : new Class<?>[] {TransitLib.class, LocationTracker.class, WearableManager.class})
            ReflectionHelpers.setStaticField(single, single == TransitLib.class ? "libInstance" : "instance", null);
        ReflectionHelpers.setStaticField(NearbyRequestHandler.class, "instancesByKey", new HashMap<>());
        // Emptying the services map drops anything an earlier test's activity registered there.
        ReflectionHelpers.<Map<?, ?>>getStaticField(MessageApi.class, "services").clear();
    }

    /** The watch's launcher, the phone last seen at the place. */
    private void start(String latLng) throws InterruptedException {
        // commit() writes synchronously, so the place is stored before the activity is built and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Transit", 0).edit().putString("lastKnownLocation", latLng).commit();
        launched = Robolectric.buildActivity(NearbyActivity.class).setup();
        watch = launched.get();
        // Waits for either outcome: rows in the adapter, or the error layout for a place with no
        // service.
        idle(20, () -> watch.adapter != null && watch.adapter.getCount() > 0 || error().isErrorShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out its rows
    }

    private void idle(int seconds, BooleanSupplier until) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads and advances the main looper
        // 100 ms, so idle(20, …) allows 200 rounds, about 10 s of sleep and 20 s of looper time.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < seconds * 10 && !until.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(until.getAsBoolean());
    }

    private MinorErrorLayout error() {
        return (MinorErrorLayout) watch.findViewById(R.id.minor_error_layout);
    }

    private static List<String> lines(NearbyService[] services) {
        List<String> names = new ArrayList<>();
        // Null entries, such as a trailing placeholder, are skipped; every other entry must be a
        // NearbyRoute or the cast throws.
        for (NearbyService service : services)
            if (service != null) names.add(((NearbyRoute) service).getShortName());
        return names;
    }

    @Test
    public void theWatchListsTheLinesThePhoneFindsAtItsPlace() throws Exception {
        start("45.5,-73.57");
        NearbyService[] shown = new NearbyService[watch.adapter.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = watch.adapter.getItem(i);
        // The phone's own answer is computed directly, then filtered the way it is for the watch,
        // so both lists should name the same lines in the same order.
        NearbyResult phone = new NearbyRouteLoader(watch, false).findNearbyRoutes();
        phone.filterServicesForWearable();
        assertEquals(lines(phone.getServices()), lines(shown));
        // the spinner has made way for the list
        assertTrue(watch.findViewById(R.id.list).isShown());
    }

    @Test
    public void aDirectionChosenOnTheWatchTurnsTheLineOnThePhoneAndInTheWatchsList() throws Exception {
        start("45.5,-73.57");
        NearbyRoute line = (NearbyRoute) watch.adapter.getItem(0);
        ViewGroup directions = (ViewGroup) ((ListView) watch.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.route_directions);
        // Clicking the second child of the first row's route_directions chooses direction 1 on the
        // watch.
        directions.getChildAt(1).performClick();
        // the phone sends the change with its next update, which the watch confirms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The watch's own model must report direction 1 before the phone side is checked.
        idle(10, () -> watch.adapter.getItem(0).getCurrentDirectionIndex() == 1);
        NearbyRouteLoader phone = new NearbyRouteLoader(watch, false);
        phone.setLatitudeE6(0);
        phone.setLongitudeE6(9);
        boolean turned = false;
        // turned holds the check for the last row whose global route id matches the line, and
        // stays false if no row matches.
        for (NearbyService row : phone.findNearbyRoutes().getServices())
            if (row instanceof NearbyRoute && ((NearbyRoute) row).getGlobalRouteID() == line.getGlobalRouteID()) turned = row.getCurrentDirectionIndex() == 1;
        assertTrue(turned);
        TextView first = (TextView) directions.getChildAt(0);
        // The first direction view must be activated and show direction 1's headsign once the
        // change comes back.
        assertTrue(first.isActivated() && first.getText().toString().contains(line.getDirections().get(1).getHeadsign()));
    }

    @Test
    public void aTripHomeOpensItsLegsOnMaps() throws Exception {
        // Port 0 lets the system choose a free port, and the planner's URL reaches the app through
        // transit.server; the finally block stops the server and clears the property.
        HttpServer planner = transitbgtfs.OnlineServer.start(0);
        System.setProperty("transit.server", "http://127.0.0.1:" + planner.getAddress().getPort());
        try {
            Placemark home = new Placemark("8 University Street", 45.5045, -73.576);
            // Marked as HOME and selected before the launch, so the watch's trip_to_container
            // leads to this place.
            home.setFavoriteType(Placemark.FavoriteType.HOME);
            TransitLib.getInstance(RuntimeEnvironment.getApplication()).selectPlacemark(home);
            start("45.5,-73.57");
            watch.findViewById(R.id.trip_to_container).performClick();
            Intent asked = shadowOf(watch).getNextStartedActivity();
            // The trip planner is asked for with trip_type 1, and the same intent is then used to
            // build it.
            assertEquals(1, asked.getIntExtra("com.calvalio.key.trip_type", 0));
            TripPlannerActivity trip = Robolectric.buildActivity(TripPlannerActivity.class, asked).setup().get();
            ListView legs = (ListView) trip.findViewById(R.id.list);
            idle(20, () -> legs.getCount() > 0);
            // The last leg's text must end with the home placemark's name.
            assertTrue(((String) legs.getItemAtPosition(legs.getCount() - 1)).endsWith("8 University Street"));
            for (int i = 0; i < legs.getCount(); i++) {
                RoutingLeg leg = trip.itinerary.getLegs().get(i);
                legs.performItemClick(null, i, i);
                LegMapsActivity maps = Robolectric.buildActivity(LegMapsActivity.class, shadowOf(trip).getNextStartedActivity()).setup().get();
                // START legs show their origin in the from_ views, all others their destination in
                // the to_ views; a null name is expected as empty text.
                boolean start = leg.getLegType() == LegType.START;
                Placemark shown = start ? leg.getFromPlacemark() : leg.getToPlacemark();
                assertEquals(shown.getName() == null ? "" : shown.getName(), ((TextView) maps.findViewById(start ? R.id.from_placemark_name : R.id.to_placemark_name)).getText().toString());
                WearableMapLayout map = maps.findViewById(start ? R.id.from_map_container : R.id.to_map_container);
                idle(5, () -> map.getProgressContainer().getVisibility() == View.GONE); // its map is drawn
            }
        } finally {
            planner.stop(0);
            System.clearProperty("transit.server");
        }
    }

    @Test
    public void anErrorThePhoneReportsShowsInTheWatchsErrorLayout() throws Exception {
        start("48.85,2.35");
        // With the last known place at 48.85,2.35, the phone's answer must make the error layout
        // visible with the unsuported_region text.
        assertEquals(View.VISIBLE, error().getVisibility());
        assertEquals(watch.getString(R.string.unsuported_region), ((TextView) error().findViewById(R.id.minor_error_message)).getText().toString());
    }
}
