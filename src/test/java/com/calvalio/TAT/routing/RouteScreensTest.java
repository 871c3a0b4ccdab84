/*
 * Tests the line screens reached from the nearby list and from launch extras. start() boots
 * TransitActivity with a fresh TransitLib, location permission and a location at Central Station.
 * tap() finds a line's nearby row and presses one of its buttons, and screen() waits until the
 * named fragment is in the screen container with its view. Results are read from shown texts,
 * bottom sheet items, map markers and polylines, scheduled alarms and notifications, with some
 * private fields reached by reflection. Several tests call start() again to reopen the app. The
 * schedule test serves a walking plan from a LocalServer and sets transit.time, clearing it
 * afterwards.
 */
package com.calvalio.TAT.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.ResultOrError;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.service.BackgroundLocationService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The line screens as the nearby rows and TransitActivity's launch extras open them, the device at Central Station. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RouteScreensTest {
    /**
     * Used to read the started services and the alarm and notification managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TransitActivity activity;

    /**
     * Some tests call this more than once. Each call replaces activity, so later lookups use the
     * newest one.
     */
    private void start(Intent launch) throws Exception {
        ShadowGeocoder.setIsPresent(false);
        // Clearing the cached TransitLib instance makes each start, including a restart within a
        // test, begin with a new core.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(TransitActivity.class, launch).setup().get();
        // the first PNG decode set up on an image loader thread can hang Robolectric's runtime
        File png = new File(activity.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        idle();
        // The first location puts the device at Central Station.
        moveTo(45.5, -73.57);
    }

    private void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so either clock
        // dates the location as new.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Shares the polling rules of MenuScreensTest: up to about 4 s of real time and 20 s of
        // looper time.
        MenuScreensTest.waitFor(done);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T screen(TransitScreen expected) throws Exception {
        // Polls until the container holds a fragment tagged with the expected name and its view
        // exists. The fragment is then fetched again for the return.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.screen);
            return f != null && expected.name().equals(f.getTag()) && f.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    /** Taps a button of the line's nearby row. */
    private <T extends Fragment> T tap(String line, int button, TransitScreen expected) throws Exception {
        ListView rows = activity.findViewById(R.id.routes);
        // Items other than NearbyRoute are in the list too, hence the instanceof check when
        // searching.
        waitFor(() -> rows.getCount() > 2);
        // scrolled to the line, whether or not the first answer lifted the list over the map
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) instanceof NearbyRoute && line.equals(((NearbyRoute) rows.getItemAtPosition(i)).getShortName()))
                rows.setSelection(i);
        // A row is only a child once laid out, so the test waits until the selected one is.
        waitFor(() -> row(rows, line) != null);
        row(rows, line).findViewById(button).performClick();
        return screen(expected);
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first child with the text among its shown texts, or null when none is
            // laid out yet.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The texts shown in the view, or those of the views with the id. */
    private static List<String> texts(View view, int... id) {
        List<String> all = new ArrayList<>();
        // An invisible or gone view hides the texts of its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return all;
        // With an id, only TextViews of that id are kept, though the walk still descends through
        // every visible group; only id[0] is read.
        if (view instanceof TextView && (id.length == 0 || view.getId() == id[0])) all.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return all;
    }

    /** The items of the bottom sheet on show, or a tap on one of them. */
    private static List<Integer> sheet(int pick) {
        // The bottom sheet's grid is taken from a private field named list on the latest dialog.
        GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every item must be a MenuItem, or the cast throws.
            int id = ((MenuItem) grid.getAdapter().getItem(i)).getItemId();
            ids.add(id);
            // The click happens inside the loop, yet every id is still collected. For example,
            // sheet(R.id.show_schedule) returns three ids and opens the schedule, and a pick
            // matching none only lists them.
            if (id == pick) grid.performItemClick(null, i, id);
        }
        return ids;
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker m : markers) titles.add(m.getTitle());
        return titles;
    }

    @Test
    public void aLineWithoutAVehicleImageShowsItsBusesOnThePlainIcon() throws Exception {
        start(null);
        ListView rows = activity.findViewById(R.id.routes);
        waitFor(() -> rows.getCount() > 2);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) instanceof NearbyRoute) ((NearbyRoute) rows.getItemAtPosition(i)).setVehicleImage(null);
        RouteMapFragment screen = tap("10", R.id.route_map_button, TransitScreen.ITINERARY_SCREEN);
        assertEquals(null, screen.getRoute().getVehicleImage());
        // The map's private markers list is read by reflection, and is checked again as it fills.
        List<Marker> markers = ReflectionHelpers.getField(activity.getMap(), "markers");
        // Bus is the title the vehicle markers carry once vehicle positions arrive.
        waitFor(() -> titles(markers).contains("Bus"));
    }

    @Test
    public void theMapButtonShowsTheStopsAndBusesAndTheStopSheetsAnnounceAndOpenTheSchedule() throws Exception {
        start(null);
        RouteMapFragment screen = tap("10", R.id.route_map_button, TransitScreen.ITINERARY_SCREEN);
        ListView stops = screen.getView().findViewById(R.id.stop_list);
        // Rows appear only after the line's stops load.
        waitFor(() -> row(stops, "City Hall") != null);
        // from the stop before the rider's, whose marker has its window open
        List<String> names = texts(stops, R.id.stop_name);
        assertEquals(Arrays.asList("University", "Central Station", "Market Square", "City Hall"), names);
        assertEquals("Central Station", activity.getMap().getInfoWindowMarker().getTitle());
        List<Marker> markers = ReflectionHelpers.getField(activity.getMap(), "markers");
        assertTrue(titles(markers).containsAll(names));
        waitFor(() -> titles(markers).contains("Bus"));
        // zoomed out the rider's stop alone shows, zoomed in every stop, though the rider's comes first
        Map<Marker, Object> stopMarkers = ReflectionHelpers.getField(screen, "stopMarkers");
        Marker closest = ReflectionHelpers.getField(screen, "closestMarker");
        // A LinkedHashMap iterates in insertion order, and putAll keeps an existing key's
        // position. So the closest marker stays first while every other stop follows.
        Map<Marker, Object> closestFirst = new LinkedHashMap<>(Collections.singletonMap(closest, stopMarkers.get(closest)));
        closestFirst.putAll(stopMarkers);
        ReflectionHelpers.setField(screen, "stopMarkers", closestFirst);
        // The camera zooms out to 10 and back in to 16, with an idle after each move. At zoom 16
        // every stop marker must end up visible.
        for (float zoom : new float[] {10, 16}) {
            activity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(closest.getPosition(), zoom));
            idle();
        }
        for (Marker stop : closestFirst.keySet()) assertTrue(stop.isVisible());

        row(stops, "City Hall").findViewById(R.id.stop_trip_announcement).performClick();
        // The sheet offers both kinds of announcement. Picking one stop starts
        // BackgroundLocationService and records this screen's route as announced.
        assertEquals(Arrays.asList(R.id.announce_all_stop, R.id.announce_one_stop), sheet(R.id.announce_one_stop));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(screen.getRoute(), StopAnnouncement.getAnnouncedRoute());
        // Idle lets the list redraw, so the bell shows bell_active.
        idle();
        ImageView bell = row(stops, "City Hall").findViewById(R.id.stop_trip_announcement);
        assertEquals(R.drawable.bell_active, shadowOf(bell.getDrawable()).getCreatedFromResId());
        bell.performClick();
        // With an announcement on, the bell's sheet holds only the removal entry.
        assertEquals(Arrays.asList(R.id.announce_remove), sheet(R.id.announce_remove));
        assertEquals(0, StopAnnouncement.getNumberOfActiveTripAnnouncements());

        // the other direction's tab: its stops from the one before the rider's
        screen.getTabStrip().getChildAt(1).performClick();
        waitFor(() -> texts(stops, R.id.stop_name).equals(Arrays.asList("Market Square", "Central Station", "University")));
        View market = row(stops, "Market Square");
        // A tap on the row itself, not on its bell, opens the stop sheet.
        stops.performItemClick(market, stops.getPositionForView(market), 0);
        assertEquals(Arrays.asList(R.id.show_on_map, R.id.show_schedule, R.id.connecting_lines), sheet(R.id.show_schedule));
        assertEquals("Market Square", this.<ScheduleFragment>screen(TransitScreen.SCHEDULE_SCREEN).getDestinationStop().getName());
        // Back: the line is on the map once, its three polylines
        activity.onBackPressed();
        screen(TransitScreen.ITINERARY_SCREEN);
        idle();
        assertEquals(3, ReflectionHelpers.<List<?>>getField(activity.getMap(), "polylines").size());
    }

    private static List<String> days(ListView list) {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a ResultOrError. Those without a value carry a message, collected here
            // as the day headings.
            ResultOrError<?> row = (ResultOrError<?>) list.getAdapter().getItem(i);
            if (!row.hasValue()) days.add(row.getMessage());
        }
        return days;
    }

    private ScheduleFragment schedule() throws Exception {
        ScheduleFragment screen = tap("10", R.id.route_schedule_button, TransitScreen.SCHEDULE_SCREEN);
        ListView list = screen.getView().findViewById(R.id.scheduleList);
        // Waits until the first departures load, so callers can read the list at once.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void theScheduleButtonListsTheDeparturesByDayAndARowsBellSetsAnAlarmThatReopensIt() throws Exception {
        // A plan from START at 60000 ms to END at 300000 ms lasts 240000 ms, which the alarm
        // dialog shows as 4 minutes walk.
        String walk = "{'itineraries':[{'legs':[{'legType':'START','startTime':60000},{'legType':'END','endTime':300000}]}]}";
        // tomorrow morning: the day's departures fill the screen, its alarms still ahead
        System.setProperty("transit.time", Instant.now().truncatedTo(ChronoUnit.DAYS).plus(Duration.ofMinutes(36 * 60 + 55)).toString());
        try (LocalServer planner = new LocalServer(call -> new Object[] {200, walk.replace('\'', '"')})) {
            start(null);
            ScheduleFragment screen = schedule();
            ListView list = screen.getView().findViewById(R.id.scheduleList);
            // Selects the last item, then waits for two day headings. A further 20 s idle confirms
            // no more are added.
            list.setSelection(list.getAdapter().getCount() - 1);
            waitFor(() -> days(list).size() == 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals(2, days(list).size());

            // Tab 1 switches to the direction whose headsign is University.
            screen.getTabStrip().getChildAt(1).performClick();
            waitFor(() -> list.getAdapter().getCount() > 0);
            idle();
            assertEquals("University", screen.getRoute().getCurrentDirection().getHeadsign());
            assertEquals(Collections.singleton("University"), new HashSet<>(texts(list, R.id.schedule_headsign)));
            ImageView bell = bell(list, 0);
            // The bell's tag holds its departure, later used to match the alarm's trigger time.
            ScheduleItem departure = (ScheduleItem) bell.getTag(R.id.tag_schedule);
            bell.performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView walking = dialog.findViewById(R.id.alarm_walking_time);
            // The walking-time line becomes visible once the plan request has been answered.
            waitFor(() -> walking.getVisibility() == View.VISIBLE);
            assertEquals("4 minutes walk to the stop", walking.getText().toString());
            // from and to are the same point, 45.5,-73.57, with each comma URL-encoded as %2C.
            assertTrue(planner.last().path, planner.last().path.startsWith("/v3/plan?from=45.5%2C-73.57&to=45.5%2C-73.57&"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ScheduleAlarm.findAlarmId(screen.getRoute(), null) != -1);
            int id = ScheduleAlarm.findAlarmId(screen.getRoute(), null);
            // The first scheduled alarm must fire at the departure's start time.
            ScheduledAlarm ring = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
            assertEquals(departure.getStartTime(), ring.triggerAtTime);
            // the open schedule refreshes every 20 s, the departure's row with its alarm
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            // The row is found by start time, since the refresh can rebuild the list rows.
            assertEquals(R.drawable.bell_active, shadowOf(bell(list, departure.getStartTime()).getDrawable()).getCreatedFromResId());

            // Firing the alarm's PendingIntent posts a notification tagged alarm_ plus the alarm
            // id, with id 0.
            ring.operation.send();
            idle();
            Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("alarm_" + id, 0);
            start(shadowOf(posted.contentIntent).getSavedIntent());
            ScheduleFragment reopened = screen(TransitScreen.SCHEDULE_SCREEN);
            assertEquals(10, reopened.getRoute().getGlobalRouteID());
            assertEquals("University", reopened.getRoute().getCurrentDirection().getHeadsign());
            assertEquals("Central Station", reopened.getRoute().getCurrentDirection().getStop().getName());
        } finally {
            System.clearProperty("transit.time");
        }
    }

    /** The bell of the first departure shown, or of the one at the time. */
    private static ImageView bell(ListView list, long time) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView b = list.getChildAt(i).findViewById(R.id.schedule_alarm);
            // A time of 0 takes the first visible bell; otherwise only the bell tagged with that
            // start time matches.
            if (b != null && b.getVisibility() == View.VISIBLE && (time == 0 || ((ScheduleItem) b.getTag(R.id.tag_schedule)).getStartTime() == time)) return b;
        }
        return null;
    }

    /** The schedule's master bell, made anew with the menu. */
    private MenuItem masterBell(Toolbar bar) {
        for (int i = 0; i < bar.getMenu().size(); i++) {
            // Matches by the create title, whichever icon the item shows.
            if (activity.getString(R.string.schedule_alarm_create).equals(bar.getMenu().getItem(i).getTitle())) return bar.getMenu().getItem(i);
        }
        return null;
    }

    @Test
    public void theMasterBellShowsItsAlarmAndRemovesIt() throws Exception {
        start(null);
        ScheduleFragment screen = schedule();
        Toolbar bar = screen.getView().findViewById(R.id.toolbar);
        assertEquals(R.drawable.bell, shadowOf(masterBell(bar).getIcon()).getCreatedFromResId());
        ((MenuBuilder) bar.getMenu()).performItemAction(masterBell(bar), 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ScheduleAlarm.getMasterAlarmId(screen.getRoute(), null) != -1);
        idle();
        assertEquals(R.drawable.bell_active, shadowOf(masterBell(bar).getIcon()).getCreatedFromResId());
        ((MenuBuilder) bar.getMenu()).performItemAction(masterBell(bar), 0);
        idle();
        assertEquals(-1, ScheduleAlarm.getMasterAlarmId(screen.getRoute(), null));
        assertEquals(R.drawable.bell, shadowOf(masterBell(bar).getIcon()).getCreatedFromResId());
    }

    @Test
    public void theAlertButtonListsTheLinesAlertsAndSubscribesAndALineWithoutShowsAJoke() throws Exception {
        start(null);
        View view = this.<ServiceAlertFragment>tap("10", R.id.route_alert_button, TransitScreen.ALERT_SCREEN).getView();
        waitFor(() -> !texts(view, R.id.alert_title).isEmpty());
        assertEquals(Arrays.asList("Detour"), texts(view, R.id.alert_title));
        assertTrue(texts(view, R.id.alert_content).get(0).startsWith("King Street detour"));
        assertEquals(View.GONE, view.findViewById(R.id.empty_alerts).getVisibility());
        view.findViewById(R.id.alert_push_button).performClick();
        // Picking commute hours subscribes the line. The screen then shows Commute hours only and
        // its time windows.
        sheet(R.id.subscribe_commutes);
        waitFor(() -> texts(view).contains("Commute hours only"));
        assertTrue(texts(view).toString(), texts(view).contains("Receiving alerts during 7:00-9:00 AM, 4:00-6:30 PM"));

        start(new Intent().putExtra("alert_global_route_id", 24));
        View none = this.<ServiceAlertFragment>screen(TransitScreen.ALERT_SCREEN).getView();
        waitFor(() -> none.findViewById(R.id.alert_joke_text).getVisibility() == View.VISIBLE);
        assertEquals("24", ((TextView) none.findViewById(R.id.route_number)).getText().toString());
        assertTrue(texts(none, R.id.alert_title).isEmpty());
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_alerts).getVisibility());
        assertFalse(texts(none, R.id.alert_joke_text).get(0).isEmpty());
    }

    @Test
    public void aRiderWithLineAlertsIsAskedOnceToReceiveThemAsNotifications() throws Exception {
        start(null);
        View alerts = this.<ServiceAlertFragment>tap("10", R.id.route_alert_button, TransitScreen.ALERT_SCREEN).getView();
        alerts.findViewById(R.id.alert_push_button).performClick();
        sheet(R.id.subscribe_commutes);
        waitFor(() -> texts(alerts).contains("Commute hours only"));
        // the rider opens the app again: asked once, the answer reaches the core
        start(null);
        String asked = activity.getString(R.string.service_alerts_transition_message);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(asked, ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt opens a sheet, where the all-time subscription is picked.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sheet(R.id.subscribe_all_time);
        // Waits until the core's debug info reports the alertsMode the all-time choice set.
        waitFor(() -> TransitLib.getInstance(activity).getDebugInfo().contains("\"alertsMode\":0"));
        start(null);
        // Across every dialog shown during the test, the prompt appears once: on the second start,
        // not on the third.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) instanceof TextView
                && asked.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count());
    }

    @Test
    public void theRegionsAlertBannerOpensTheRegionsAlerts() throws Exception {
        start(null);
        // the banner comes on entering the region
        moveTo(40, -70);
        moveTo(45.5, -73.57);
        activity.findViewById(R.id.banner).performClick();
        View view = this.<ServiceAlertFragment>screen(TransitScreen.ALERT_SCREEN).getView();
        waitFor(() -> !texts(view, R.id.alert_title).isEmpty());
        assertEquals(Arrays.asList("Weather"), texts(view, R.id.alert_title));
        // Region alerts have no push subscription button.
        assertEquals(View.GONE, view.findViewById(R.id.alert_push_button).getVisibility());
    }
}
