/*
 * Drives the menu screens of TransitActivity end to end. start() boots the app with location
 * permission and a simulated location. menu() taps toolbar entries, and rows(), row() and click()
 * read and tap list rows by their joined visible texts. The Options test toggles modes, a sharing
 * system and units, then checks them in TransitLib and shared preferences. The Notifications test
 * creates one item per section and clears each from the list. The About test follows the share,
 * feedback, legal and privacy entries, including the web view client's link handling. waitFor()
 * covers work done off the main thread, and setUp sets the transit.time property that tearDown
 * clears.
 */
package com.calvalio.TAT.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NotificationLoader;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.TransitMode;
import com.calvalio.TAT.ui.LoginDialog;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/** The screens of TransitActivity's menu, Options, Notifications and About with what it opens, over the core stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MenuScreensTest {
    private TransitActivity activity;

    /** The app as Android starts it, at Central Station, once the map and its sharing layers are up. */
    public static TransitActivity start(Intent launch) throws Exception {
        // Makes Geocoder.isPresent() report false for the whole run.
        ShadowGeocoder.setIsPresent(false);
        // Clearing the cached TransitLib instance by reflection makes each start build a fresh
        // core, so state from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the activity has location access from its first lifecycle
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // PNG decoding first set up in the route image threads can hang Robolectric's native graphics
        File png = new File(app.getCacheDir(), "warm.png");
        // The one-pixel bitmap is written to the cache dir and read straight back; only the decode
        // on the test thread matters.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        TransitActivity activity = Robolectric.buildActivity(TransitActivity.class, launch).setup().get();
        // Lets the activity's queued startup work run before the location arrives.
        idle();
        // The simulated location sits at 45.5, -73.57 with 10 m accuracy and the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.57);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        idle();
        // A second pass gives work posted back from other threads during the first pass a chance
        // to run.
        idle();
        return activity;
    }

    public static void idle() {
        // Advances the paused main looper's clock by one second, running every task due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times. Each pass sleeps 20 ms of real time for background threads, then
        // advances the looper 100 ms, so the wait is at most about 4 s of real time and 20 s of
        // looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails with a plain assertion if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    /** Taps the entry of the bottom sheet showing. */
    public static void pick(String entry) {
        AdapterView<?> grid = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only MenuItem entries count, matched by title. Every match is clicked, not just the
            // first.
            if (item instanceof MenuItem && entry.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("transit.time", "2026-12-14T12:55:00Z"); // a Monday, 7:55: the subway runs
        activity = start(new Intent());
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.time");
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T screen(TransitScreen tag) {
        // The screen container holds the current screen fragment, tagged with its TransitScreen
        // name. The assert fails early when another screen is on show.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.screen);
        assertEquals(tag.name(), f.getTag());
        return (T) f;
    }

    private <T extends View> T view(TransitScreen tag, int id) {
        return screen(tag).getView().findViewById(id);
    }

    /** Taps the entry of the action bar menu, as the overflow menu does. */
    private void menu(String title) {
        // The toolbar inside the screen container, not an activity-level bar, holds the current
        // screen's menu.
        Menu menu = ((Toolbar) activity.findViewById(R.id.screen).findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // performItemAction runs the item as a tap would, including its click handling.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
        idle();
    }

    private static List<String> texts(View view, List<String> into) {
        // Only shown, non-empty TextViews are collected, depth first in child order, so each
        // joined row follows layout order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /** Each row's shown texts, joined by "|". */
    private static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out rows are children, so rows scrolled out of view are not listed.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join("|", texts(list.getChildAt(i), new ArrayList<>())));
        return rows;
    }

    private static View row(AbsListView list, String row) {
        // Matching is on the whole joined text, so every shown text of the row must be given.
        int i = rows(list).indexOf(row);
        assertTrue(row + " in " + rows(list), i >= 0);
        return list.getChildAt(i);
    }

    private static void click(AbsListView list, String row) {
        // Children are indexed from the first visible position, so adding it gives the adapter
        // position the click needs.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row(list, row));
        list.performItemClick(row(list, row), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static boolean enabled(TransitMode[] modes, String name) {
        // Throws with the mode's name when no entry matches, instead of returning a default.
        for (TransitMode mode : modes) if (mode.getName().equals(name)) return mode.isEnabled();
        throw new AssertionError(name);
    }

    @Test
    public void optionsShowTheCoresModesSharingSystemsAndLayersAndTheTapsReachTheCore() throws Exception {
        // True once a NearbyRoute with short name 1 is in the nearby list. Its later absence shows
        // that the Subway toggle reached the nearby screen.
        BooleanSupplier greenLine = () -> { // the nearby list holds the subway's line 1
            AbsListView l = view(TransitScreen.NEARBY_SCREEN, R.id.routes);
            return IntStream.range(0, l.getCount()).anyMatch(i -> l.getItemAtPosition(i) instanceof NearbyRoute && "1".equals(((NearbyRoute) l.getItemAtPosition(i)).getShortName()));
        };
        waitFor(greenLine);
        menu("Options");
        AbsListView list = view(TransitScreen.OPTION_SCREEN, R.id.transit_mode);
        // A size above one means more than a single row has loaded into the list.
        waitFor(() -> list.getChildCount() > 1); // the core's modes load on a loader's thread
        // Section titles show inside the same list child as the first entry below them, so they
        // lead that row's joined text.
        assertEquals(Arrays.asList("TRANSIT MODES|Bus|Harbour Transit|Harbour Transit", "Subway|Harbour Metro|Harbour Metro",
                "Train|Regional Rail|Regional Rail", "Uber|Ride requests", "MAP LAYERS|Harbour Bikes|Bike-share stations|Sign in",
                "Car Share|Free-floating cars", "Evo|Cars by the minute", "Pogo|Cars by the hour", "Communauto|Cars booked ahead",
                "Auto-mobile|Electric cars by the minute", "CarShare Halifax|Cars by the hour", "Enjoy|Cars by the minute", "TRIP PLANNER|Minimize walking", "Use metric system", "Powered by Wayfarer"), rows(list));

        // Each click flips one setting: Subway goes off and Car Share on, while Bus, untouched,
        // stays enabled.
        click(list, "Subway|Harbour Metro|Harbour Metro");
        click(list, "Car Share|Free-floating cars");
        click(list, "Use metric system");
        TransitLib core = TransitLib.getInstance(activity);
        assertFalse(enabled(core.getTransitModes(), "Subway"));
        assertTrue(enabled(core.getTransitModes(), "Bus"));
        assertTrue(enabled(core.getSharingSystems(), "Car Share"));
        ImageView check = row(list, "Subway|Harbour Metro|Harbour Metro").findViewById(R.id.option_check);
        // The check's image is identified by the drawable resource it was made from. feed_disabled
        // marks a mode that is off.
        assertEquals(R.drawable.feed_disabled, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("useImperialSystem", false));
        // back on Nearby the subway's line is gone; Options again shows Subway off, and its row switches it on
        activity.onBackPressed();
        waitFor(() -> !greenLine.getAsBoolean());
        menu("Options");
        AbsListView again = view(TransitScreen.OPTION_SCREEN, R.id.transit_mode);
        // A new Options screen is built, so its list has to load again.
        waitFor(() -> again.getChildCount() > 1);
        check = row(again, "Subway|Harbour Metro|Harbour Metro").findViewById(R.id.option_check);
        assertEquals(R.drawable.feed_disabled, shadowOf(check.getDrawable()).getCreatedFromResId());
        click(again, "Subway|Harbour Metro|Harbour Metro");
        assertTrue(enabled(core.getTransitModes(), "Subway"));

        // The sign-in button on the Harbour Bikes row opens a LoginDialog titled with that
        // system's name.
        row(again, "MAP LAYERS|Harbour Bikes|Bike-share stations|Sign in").findViewById(R.id.option_signin_car2go).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals("Harbour Bikes", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        row(again, "Powered by Wayfarer").findViewById(R.id.power_by_button).performClick();
        idle();
        // The Powered by button opens the web view screen; its webView field is read directly.
        assertEquals("http://wayfarer.example/", shadowOf(((WebViewFragment) screen(TransitScreen.WEBVIEW_SCREEN)).webView).getLastLoadedUrl());
    }

    @Test
    public void notificationsShowTheSubscriptionsAlarmsAndAnnouncementsAndTheirTapsEndThem() throws Exception {
        // One item per section is set up before the screen opens: an alert subscription, a chat,
        // an alarm and a stop announcement.
        ServiceAlertLoader.subscribeRouteForPush("alerts", "nearby", line(10), NearbyRoute.AlertSubscriptionType.COMMUTE_HOURS, null);
        NotificationLoader.subscribeToChat("room-24", "line", line(24), "Harbour", null);
        // Routes of the first group from getAllRoutes(true). The first gets an alarm one hour
        // ahead, counted in seconds; the second gets a stop announcement at its current stop.
        List<NearbyRoute> bus = TransitLib.getInstance(null).getAllRoutes(true)[0].getRoutes();
        ScheduleAlarm.addAlarm(activity.getPackageName(), null, bus.get(0), null, System.currentTimeMillis() / 1000 + 3600, 300, false, null);
        StopAnnouncement.announce(activity, bus.get(1), bus.get(1).getCurrentDirection().getStop(), false);
        menu("Notifications");
        AbsListView list = view(TransitScreen.NOTIFICATION_SCREEN, R.id.notification_list_view);
        // Four children, one per section, once every section has loaded.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("ALARMS|10|City Hall|At Central Station", "STOP ANNOUNCEMENTS|24|Harbour Front|At Central Station",
                "SERVICE ALERTS|10|Commute hours only", "LINE CHAT|24|Chatroom room-24"), rows(list));

        // Clearing an item leaves its section with an empty-state row, whose shown text includes
        // <IMG>.
        row(list, "ALARMS|10|City Hall|At Central Station").findViewById(R.id.notification_clear).performClick();
        waitFor(() -> rows(list).contains("ALARMS|You have no alarms.|Tap <IMG> to set up"));
        assertTrue(ScheduleAlarm.getAlarmIds().isEmpty());
        row(list, "STOP ANNOUNCEMENTS|24|Harbour Front|At Central Station").findViewById(R.id.notification_clear).performClick();
        waitFor(() -> rows(list).contains("STOP ANNOUNCEMENTS|You have no stop announcements.|Tap <IMG> to set up"));
        assertEquals(0, StopAnnouncement.getNumberOfActiveTripAnnouncements());
        row(list, "LINE CHAT|24|Chatroom room-24").findViewById(R.id.notification_clear).performClick();
        // Clearing the chat removes its whole section, so the count drops to three instead of
        // showing an empty row.
        waitFor(() -> list.getChildCount() == 3);
        assertFalse(NotificationLoader.isSubscribedToChat(line(24), "room-24"));
        // Tapping the alert row opens a bottom sheet, and its Never entry ends the subscription.
        row(list, "SERVICE ALERTS|10|Commute hours only").performClick();
        pick("Never");
        waitFor(() -> rows(list).contains("SERVICE ALERTS|You are not following any service alerts.|Tap <IMG> to set up"));
    }

    @Test
    public void aboutOpensTheCoresLegalNoticesAndThePrivacyPage() throws Exception {
        menu("About");
        AbsListView about = view(TransitScreen.ABOUT_SCREEN, R.id.about_list);
        assertEquals(Arrays.asList("WAYFARER", "Rate us on Google Play", "Share the app", "Send feedback", "Call us", "Website",
                "LEGAL", "Data sources", "Privacy policy"), rows(about));
        click(about, "Share the app");
        // The started intent is a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Wayfarer is the simple and beautiful way"));
        click(about, "Send feedback");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is read through the content resolver. Its text must begin with the first
        // line of the core's debug info.
        try (InputStream in = activity.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith(TransitLib.getInstance(activity).getDebugInfo().split("\n")[0]));
        }
        // The About screen is still showing after the share and feedback taps, so its list is
        // looked up again.
        click(view(TransitScreen.ABOUT_SCREEN, R.id.about_list), "Data sources");
        AbsListView legal = view(TransitScreen.LEGAL_SCREEN, R.id.legal_list);
        // Four rows once loaded: row 1 holds a feed's licence, and row 3 the Play services notice.
        waitFor(() -> legal.getChildCount() == 4);
        assertTrue(rows(legal).get(1).startsWith("Harbour Metro|Creative Commons Attribution 4.0\nhttps://creativecommons.org/licenses/by/4.0/\nUpdated Nov 1"));
        assertEquals("Google Play Services|Wayfarer uses Google Play services, which have their own license terms.", rows(legal).get(3));

        activity.onBackPressed();
        // Idle lets the back navigation finish before the About list is read again.
        idle();
        click(view(TransitScreen.ABOUT_SCREEN, R.id.about_list), "Privacy policy");
        WebViewFragment page = screen(TransitScreen.WEBVIEW_SCREEN);
        assertEquals("http://app.example/privacy", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Privacy policy", activity.getSupportActionBar().getTitle());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // The client's callbacks are called directly, to drive the loading icon on and off.
        client.onPageStarted(page.webView, "http://app.example/privacy", null);
        assertEquals(View.VISIBLE, page.loadingIcon.getVisibility());
        client.onPageFinished(page.webView, "http://app.example/privacy");
        assertEquals(View.GONE, page.loadingIcon.getVisibility());
        // A web link loads in the same web view, and the client returns true to report it handled
        // the URL.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "http://app.example/terms"));
        assertEquals("http://app.example/terms", shadowOf(page.webView).getLastLoadedUrl());
        // A mailto link leaves the web view and starts an activity with the link as its data.
        client.shouldOverrideUrlLoading(page.webView, "mailto:help@app.example");
        assertEquals("mailto:help@app.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static NearbyRoute line(int id) {
        // A bare route whose _ref and global route id both hold the given number.
        NearbyRoute route = new NearbyRoute();
        route.set_ref(id);
        route.setGlobalRouteID(id);
        return route;
    }
}
