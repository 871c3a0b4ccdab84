/*
 * Checks the nearby screens as TransitActivity shows them, with the core's clock pinned by the
 * transit.time property and a simulated GPS fix. setUp clears the TransitLib singleton, builds the
 * activity and feeds the fix. It then waits until lines within 1000 m are listed and quiet() has
 * let every loader deliver. Tests read the list through routes(), position() and row(), which look
 * the Nearby fragment up again on each call, because reloads and screen changes replace views.
 * idle() runs the looper with its clock moving, so timed refreshes fire; settle() keeps the clock
 * still. quiet() must follow a tap that starts a load before the next one starts another.
 */
package com.calvalio.TAT.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.RouteListAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyTutorial;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.ui.TransitBanner;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.DistanceUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The screens of the nearby area as TransitActivity opens them, over the core stand-in's data, at a set time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NearbyScreensTest {
    // between Market Square and City Hall: King Street (10) stops 278 m away, the Green Line (1) 551 m,
    // Harbour (24) and Lakeshore (LS) 686 m; the Night Owl (99) stops 278 m away but runs only at night
    private static final LatLng HERE = new LatLng(45.5055, -73.566);
    /**
     * Set as the transit.time system property in setUp and cleared in tearDown, so every departure
     * the core computes is for this one instant.
     */
    private static final String MONDAY_0755 = "2026-12-14T12:55:00Z";
    /**
     * Used both as the ConnectingLinesScreen argument and as the point that each listed line's
     * stops must lie within 1 m of.
     */
    private static final Stop CENTRAL = new Stop(1, 1, "Central Station", 45.5, -73.57, false, false);

    private TransitActivity activity;
    /**
     * The activity's support fragment manager, shared by screen() and the transactions the tests
     * commit.
     */
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so the very first nearby load already uses the fixed
        // time.
        System.setProperty("transit.time", MONDAY_0755);
        // Clears the TransitLib singleton so no core built by an earlier test under another time
        // is reused.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        ShadowGeocoder.setIsPresent(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built before the PNG warm-up, but the location fix that starts the nearby loads and
        // their image threads comes only after it.
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
        // PNG decoding first set up in the rows' image loader threads can hang Robolectric's runtime
        File png = new File(activity.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        // Accuracy 12 and speed 3 are what the first test later finds in the core's debug info as
        // "±12.0 m, 3.0 m/s".
        here.setAccuracy(12);
        here.setSpeed(3);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        Fragment nearby = screen(TransitScreen.NEARBY_SCREEN);
        // Waits up to 10 s for a listed line; linesListed also asserts that every stop lies within
        // 1000 m, so a far stop fails setUp itself.
        idle(10, () -> linesListed(nearby, HERE, 1000) > 0);
        quiet();
    }

    /**
     * Lets the nearby loads under way deliver. The support library's LoaderManager never starts a
     * load asked for while an earlier one has finished but not yet delivered and a third is kept:
     * a user's step waits until they are in, as it would on a device.
     */
    private void quiet() throws InterruptedException {
        // Settles until the Nearby fragment's LoaderManager reports no running loaders, which can
        // take at most about 10 s of real time.
        settle(() -> !screen(TransitScreen.NEARBY_SCREEN).getLoaderManager().hasRunningLoaders());
    }

    @After
    public void tearDown() {
        // Clears the pinned time so it cannot leak into other test classes that run in the same
        // JVM.
        System.clearProperty("transit.time");
    }

    /** Runs the app until the check holds, for at most the given seconds, giving the loaders' threads real time to answer. */
    private void idle(int seconds, BooleanSupplier until) throws InterruptedException {
        // Runs seconds × 10 turns of a 50 ms sleep plus a 100 ms looper advance. idle(10, …) thus
        // gives at most about 5 s of real time and 10 s of looper time, while idle(1, () -> false)
        // always runs all 10 turns as a plain one-second wait.
        for (int i = 0; i < seconds * 10 && !until.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Fragment screen(TransitScreen tag) {
        Fragment screen = fm.findFragmentById(R.id.screen);
        // The fragment in the container must be the same object as the one tagged with that name,
        // so a stale or extra screen fails here.
        assertSame(screen, fm.findFragmentByTag(tag.name()));
        return screen;
    }

    /** The lines the screen lists, each with the stops of all its directions within the given metres of the point. */
    private int linesListed(Fragment screen, LatLng at, float metres) {
        // Header views are skipped, and only NearbyRoute items count; button rows and the tutorial
        // are left out of the count.
        ListView list = (ListView) screen.getView().findViewById(R.id.routes);
        int lines = 0;
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof NearbyRoute) {
                for (RouteDirection direction : ((NearbyRoute) list.getItemAtPosition(i)).getDirections())
                    assertTrue(direction.getStop().getName(), DistanceUtils.distanceBetween(at, direction.getStop().getPosition()) <= metres);
                lines++;
            }
        }
        return lines;
    }

    private static List<String> names(TransitGroup[] groups) {
        List<String> names = new ArrayList<>();
        for (TransitGroup group : groups)
            for (NearbyRoute route : group.getRoutes())
                names.add(group.getMajorName() + "/" + group.getMinorName() + ": " + route.getShortName());
        return names;
    }

    private static List<String> names(RouteListAdapter shown) {
        // Rebuilds the groups from the adapter, so any name filter in force shapes the result.
        TransitGroup[] groups = new TransitGroup[shown.getGroupCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = shown.getGroupAt(i);
        return names(groups);
    }

    private ListView routes() {
        // Looked up on each call, because the screen or its list may have been replaced since the
        // last call.
        return (ListView) screen(TransitScreen.NEARBY_SCREEN).getView().findViewById(R.id.routes);
    }

    /** The short names of the lines listed, in order. */
    private List<String> lineNames() {
        List<String> names = new ArrayList<>();
        // Filters on NearbyRoute, so the tutorial, button rows and headers never appear among the
        // names.
        for (int i = 0; i < routes().getCount(); i++)
            if (routes().getItemAtPosition(i) instanceof NearbyRoute)
                names.add(((NearbyRoute) routes().getItemAtPosition(i)).getShortName());
        return names;
    }

    private int position(String line) {
        for (int i = 0; i < routes().getCount(); i++)
            if (routes().getItemAtPosition(i) instanceof NearbyRoute && ((NearbyRoute) routes().getItemAtPosition(i)).getShortName().equals(line))
                return i;
        // -1 when the line is not listed; any later row() or getItemAtPosition call on it then
        // fails.
        return -1;
    }

    /** The row's view, laid out and scrolled into sight. */
    private View row(int position) {
        ListView list = routes();
        // A 50 ms idle lets the list lay out; a position off screen is scrolled to with
        // setSelection and laid out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The child index is position minus first visible: position 5 with first visible 3 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Runs what is due on the main looper, its clock kept still (so the screen's timed refresh waits), until the check holds. */
    private static void settle(BooleanSupplier until) throws InterruptedException {
        // At most 200 turns, about 10 s of real time; idle() runs only tasks already due, so
        // delayed refreshes never fire here.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page the row's pager shows. */
    private View page(int position) {
        ViewPager pager = row(position).findViewById(R.id.route_direction_pager);
        // Takes the pager's child at the current item's index as the page shown.
        return pager.getChildAt(pager.getCurrentItem());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger drags from the right edge of the view to its left edge. */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // Starts one pixel inside the right edge, halfway down.
        float y = view.getHeight() / 2f, x = view.getWidth() - 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves, 10 ms apart, each stepping x/8 to the left: with x = 800, the finger
        // reaches 700, 600 and so on down to 0 at the eighth. This fast leftward drag flings the
        // pager to its next page.
        for (int i = 1; i <= 8; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 8, y, 0));
        // The finger lifts at the left edge 90 ms after touching down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 0, y, 0));
    }

    @Test
    public void startListsTheLinesNearestTheDeviceInDistanceOrderWithTheirNextDepartures() {
        // This order follows the stop distances in the class comment (278, 551 and 686 m), and the
        // Night Owl is absent because it only runs at night.
        assertEquals(Arrays.asList("10", "1", "24", "LS"), lineNames());
        float last = 0;
        for (int i = 0; i < routes().getCount(); i++) {
            if (routes().getItemAtPosition(i) instanceof NearbyRoute) {
                float nearest = Float.MAX_VALUE;
                // Each line's distance is its nearest stop over all its directions, and those
                // distances must never fall down the list.
                for (RouteDirection direction : ((NearbyRoute) routes().getItemAtPosition(i)).getDirections()) {
                    nearest = Math.min(nearest, DistanceUtils.distanceBetween(HERE, direction.getStop().getPosition()));
                    // getMinutes must be numeric text here; any other text makes parseInt throw.
                    assertTrue(Integer.parseInt(direction.getMinutes()) >= 0);
                }
                assertTrue(nearest >= last);
                last = nearest;
            }
        }
        // King Street leaves Market Square every 10 minutes, at 07:58 towards City Hall
        int king = position("10");
        assertEquals("City Hall", text(page(king), R.id.route_name));
        assertEquals(activity.getString(R.string.stop_name, "Market Square"), text(page(king), R.id.route_stop_name));
        // 3 minutes to the 07:58 departure, with the core clock pinned at the MONDAY_0755 instant.
        assertEquals("3", text(page(king), R.id.route_time));
        // the device's fix reached the core whole
        assertTrue(TransitLib.getInstance(activity).getDebugInfo().contains("±12.0 m, 3.0 m/s"));
    }

    @Test
    public void aPlaceWithNoLinesNearShowsTheNoNearbyLinesState() throws Exception {
        // the map is panned 3 km north-west, inside the region
        ((MapBaseScreen) screen(TransitScreen.NEARBY_SCREEN)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.53, -73.59), 15));
        TransitBanner banner = (TransitBanner) activity.findViewById(R.id.banner);
        idle(10, () -> banner.isShowing(TransitBanner.BannerType.NEARBY_ERROR));
        assertTrue(banner.isShowing(TransitBanner.BannerType.NEARBY_ERROR));
        // The banner's message is the first child of its second child.
        assertEquals(activity.getString(R.string.no_nearby_lines), ((TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(0)).getText().toString());
        // With the error shown, the list holds no line at all.
        assertTrue(lineNames().isEmpty());
    }

    @Test
    public void outsideTheRegionItsBannerTakesAnEmailForTheRegion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ((MapBaseScreen) screen(TransitScreen.NEARBY_SCREEN)).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 15));
        TransitBanner banner = (TransitBanner) activity.findViewById(R.id.banner);
        idle(10, () -> banner.isShowing(TransitBanner.BannerType.NEARBY_ERROR));
        // a refused request is told as such, not as a subscription
        for (int status : new int[]{200, 500}) try (LocalServer server = new LocalServer(call -> new Object[]{status, "{\"success\":true}"})) {
            banner.performClick();
            idle(1, () -> false);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("rider@harbour.example");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Status 200 must yield the subscribed toast and status 500 the connection error, even
            // though the body still reports success.
            String told = activity.getString(status == 200 ? R.string.subscribed : R.string.alert_connection_error_message);
            idle(5, () -> told.equals(ShadowToast.getTextOfLatestToast()));
            // The request is form-encoded, so the @ of the address is sent as %40.
            assertTrue(server.last().path.endsWith("/v3/notification") && server.last().body.contains("email=rider%40harbour.example"));
            assertEquals(told, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theCoresMessageShowsInAReadableBanner() throws Exception {
        TransitLib.locationChanged(8, "Winter schedules start on Monday.", "https://transit.example/winter", "Details", "Winter service", 0, 30, false);
        idle(1, () -> false);
        TransitBanner banner = (TransitBanner) activity.findViewById(R.id.banner);
        assertTrue(banner.isShowing(TransitBanner.BannerType.MESSAGE));
        // The message banner uses main_color for its background with white title text.
        assertEquals(activity.getResources().getColor(R.color.main_color), ((ColorDrawable) banner.getBackground()).getColor());
        TextView title = (TextView) ((ViewGroup) banner.getChildAt(1)).getChildAt(0);
        assertEquals("Winter schedules start on Monday.", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void swipingALineTurnsItToItsOtherDirectionWithItsDepartures() throws Exception {
        int king = position("10");
        swipeLeft(row(king).findViewById(R.id.route_direction_pager));
        idle(1, () -> false);
        // After the swipe the route's current direction index is 1, and the page shows that
        // direction's destination and minutes.
        assertEquals(1, ((NearbyRoute) routes().getItemAtPosition(king)).getCurrentDirectionIndex());
        assertEquals("University", text(page(king), R.id.route_name));
        assertEquals("4", text(page(king), R.id.route_time));
        // the screen's refreshes keep the direction chosen
        idle(4, () -> false);
        assertEquals("University", text(page(position("10")), R.id.route_name));
    }

    @Test
    public void aFavouriteLineFromItsRowIsListedFirst() throws Exception {
        int harbour = position("24");
        // The page is tapped first, and only then is the row's favourite button pressed.
        page(harbour).performClick();
        row(harbour).findViewById(R.id.route_fav_button).performClick();
        assertEquals(View.VISIBLE, row(harbour).findViewById(R.id.route_fav).getVisibility());
        // A fresh NearbyRouteLoader is run on the test thread, so the stored favourite is read
        // back without going through the LoaderManager.
        NearbyRouteLoader reload = new NearbyRouteLoader(activity, false);
        NearbyService[] rows = reload.loadInBackground().getServices();
        assertEquals("24", ((NearbyRoute) rows[1]).getShortName()); // below the tutorial
        assertTrue(((NearbyRoute) rows[1]).isFavorite());
    }

    @Test
    public void showInactiveLinesListsTheNightLineBelowAHideButton() throws Exception {
        // The last item is null: the show-inactive button row has no data item.
        int button = routes().getCount() - 1;
        assertNull(routes().getItemAtPosition(button));
        assertEquals(activity.getString(R.string.show_inactive_routes), text(row(button), R.id.show_inactive_button));
        row(button).findViewById(R.id.show_inactive_button).performClick();
        // Once shown, the night line comes last, after the active lines.
        settle(() -> lineNames().contains("99"));
        assertEquals(Arrays.asList("10", "1", "24", "LS", "99"), lineNames());
        // quiet() lets this load deliver first, so the hide tap's load is not held back behind it.
        quiet();
        // The hide button sits just above the first inactive line.
        int hide = position("99") - 1;
        assertNull(routes().getItemAtPosition(hide));
        assertEquals(activity.getString(R.string.hide_inactive_lines), text(row(hide), R.id.show_inactive_button));
        row(hide).findViewById(R.id.show_inactive_button).performClick();
        settle(() -> lineNames().equals(Arrays.asList("10", "1", "24", "LS")));
        assertEquals(Arrays.asList("10", "1", "24", "LS"), lineNames());
    }

    @Test
    public void gotItOnTheLastTutorialSheetDismissesTheTutorial() throws Exception {
        // The tutorial is the first item after the header views.
        assertTrue(routes().getItemAtPosition(routes().getHeaderViewsCount()) instanceof NearbyTutorial);
        View tutorial = row(routes().getHeaderViewsCount());
        ViewPager sheets = tutorial.findViewById(R.id.tutorial_pager);
        // Jumps straight to the last sheet, the one holding the done button.
        sheets.setCurrentItem(sheets.getAdapter().getCount() - 1);
        sheets.getChildAt(sheets.getCurrentItem()).findViewById(R.id.tutorial_done).performClick();
        idle(4, () -> false);
        assertFalse(routes().getItemAtPosition(routes().getHeaderViewsCount()) instanceof NearbyTutorial);
        // A fresh load no longer starts with the tutorial, so the dismissal is stored beyond this
        // screen.
        assertFalse(new NearbyRouteLoader(activity, false).loadInBackground().getServices()[0] instanceof NearbyTutorial);
    }

    @Test
    public void connectingLinesListTheLinesAtTheStop() throws Exception {
        Bundle args = new Bundle();
        args.putSerializable("stop", CENTRAL);
        Fragment connecting = new ConnectingLinesScreen();
        connecting.setArguments(args);
        // The screen is committed as the app's screens are, with its TransitScreen name as both
        // tag and back-stack name, so screen() accepts it.
        fm.beginTransaction().replace(R.id.screen, connecting, TransitScreen.CONNECTING_LINES.name())
                .addToBackStack(TransitScreen.CONNECTING_LINES.name()).commit();
        // Runs the commit now instead of on a later looper turn.
        fm.executePendingTransactions();
        // Within 1 m, every listed line must have stops at the station itself.
        idle(10, () -> linesListed(connecting, CENTRAL.getPosition(), 1) > 0);
        assertEquals(activity.getString(R.string.connecting_lines), activity.getSupportActionBar().getTitle());
        assertEquals(CENTRAL.getName(), activity.getSupportActionBar().getSubtitle());
        assertTrue(linesListed(screen(TransitScreen.CONNECTING_LINES), CENTRAL.getPosition(), 1) > 0);
    }

    @Test
    public void allLinesFromTheSearchListByNetworkFilteredByNameAndFavourite() throws Exception {
        activity.findViewById(R.id.location_search).performClick();
        ListView results = (ListView) activity.findViewById(R.id.search_results);
        idle(10, () -> results.getCount() > 0);
        // The first result of an empty search opens the all-lines list.
        assertEquals(Placemark.LocationType.ALL_ROUTE, ((Placemark) results.getItemAtPosition(0)).getLocationType());
        results.performItemClick(null, 0, 0);
        fm.executePendingTransactions();
        AllLinesFragment screen = (AllLinesFragment) screen(TransitScreen.ALL_LINES_SCREEN);
        ExpandableListView list = (ExpandableListView) screen.getView().findViewById(R.id.route_list);
        RouteListAdapter lines = (RouteListAdapter) list.getExpandableListAdapter();
        idle(10, () -> lines.getGroupCount() > 0);
        // The screen must show the core's getAllRoutes(false) groups in the same order.
        List<String> shown = names(TransitLib.getInstance(activity).getAllRoutes(false));
        assertEquals(shown, names(lines));
        // the timed refresh keeps the same lines
        idle(4, () -> false);
        assertEquals(shown, names(lines));

        NearbyRoute first = lines.getRouteAt(0, 0);
        ((EditText) screen.getView().findViewById(R.id.search_route)).setText(first.getLongName().toUpperCase());
        assertEquals(1, lines.getGroupCount());
        assertEquals(1, lines.getChildrenCount(0));
        assertTrue(list.isGroupExpanded(0));

        boolean favourite = first.isFavorite();
        // A long press toggles the favourite and reloads the list, which replaces the route
        // object; hence the wait is on identity, not on equality.
        lines.getChildView(0, 0, false, null, list).performLongClick();
        idle(10, () -> lines.getRouteAt(0, 0) != first); // reloaded
        assertNotEquals(favourite, lines.getRouteAt(0, 0).isFavorite());
        assertEquals(first.getShortName(), lines.getRouteAt(0, 0).getShortName());

        // A tap on the line opens the itinerary screen with the route as its argument.
        lines.getChildView(0, 0, false, null, list).performClick();
        fm.executePendingTransactions();
        Fragment map = screen(TransitScreen.ITINERARY_SCREEN);
        assertEquals(first.getShortName(), ((NearbyRoute) map.getArguments().getSerializable("route")).getShortName());
        // back on Nearby, the search measures from the map's place, not from (0,0)
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.findViewById(R.id.location_search).performClick();
        idle(10, () -> results.getCount() > 1);
        // The row is built fresh from the adapter at position 2; its "0 m" distance shows that the
        // map's place and the fix coincide.
        assertEquals("Current location", text(results.getAdapter().getView(2, null, results), R.id.suggestion_title));
        assertTrue(text(results.getAdapter().getView(2, null, results), R.id.suggestion_subtitle).startsWith("0 m"));
        // a line found by name opens its map
        ((EditText) activity.findViewById(R.id.location_search)).setText("Lakes");
        // Typing a part of the line's name must bring a RoutePlacemark to the top of the results.
        idle(10, () -> results.getCount() > 0 && results.getItemAtPosition(0) instanceof RoutePlacemark);
        results.performItemClick(null, 0, 0);
        fm.executePendingTransactions();
        assertEquals("LS", ((NearbyRoute) screen(TransitScreen.ITINERARY_SCREEN).getArguments().getSerializable("route")).getShortName());
    }
}
