/*
 * Renders NotificationAdapter rows and checks their sections, texts and tap callbacks. setUp
 * grants location, builds the activity with a simulated fix, rebuilds the TransitLib singleton,
 * and attaches an adapter whose listener logs each callback into told. load merges the loader's
 * rows with extra Notifications, sorts them and refills the adapter. Each test then inflates rows
 * through getView and reads them with text.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NotificationLoader;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.TAT.model.cpp.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The adapter as NotificationScreen wires and feeds it: the core stand-in's rows plus alarms and announcements. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {
    /**
     * Each callback appends "kind shortName", so this one list records which callback fired, for
     * which line, and in what order the taps came.
     */
    private final List<String> told = new ArrayList<>();
    private ListView list;
    private NotificationAdapter adapter;

    @Before
    public void setUp() {
        // Granted before setup() runs the activity's lifecycle, so location requests made there
        // are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TransitActivity activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.57);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling the main looper for a second delivers the simulated fix and other posted work
        // before the library is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clearing the static instance makes the next getInstance build a fresh library, so
        // subscriptions added by one test do not carry into the next.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        TransitLib.getInstance(activity);
        adapter = new NotificationAdapter(activity);
        adapter.setListener(new NotificationListener() {
            public void onAlarmClicked(Notification n) { told.add("alarm " + n.getRoute().getShortName()); }
            public void onServiceAlertClicked(Notification n) { told.add("alert " + n.getRoute().getShortName()); }
            public void onAnnouncementClicked(Notification n) { told.add("announcement " + n.getRoute().getShortName()); }
            public void onChatClicked(Notification n) { told.add("chat " + n.getRoute().getShortName()); }
        });
        list = new ListView(activity);
        list.setAdapter(adapter);
    }

    private void load(Notification... extra) {
        // loadInBackground runs on the test thread, so rows arrive synchronously. The copy into an
        // ArrayList is needed because Arrays.asList is fixed-size and addAll on it would throw.
        List<Notification> rows = new ArrayList<>(Arrays.asList(new NotificationLoader(adapter.getContext()).loadInBackground()));
        Collections.addAll(rows, extra);
        // The row order the tests expect rests on this sort by Notification's own ordering.
        Collections.sort(rows);
        // Clearing first makes a second load replace the rows rather than extend them, which the
        // recycling check relies on.
        adapter.clear();
        adapter.addNotifications(rows);
    }

    private View row(int position) {
        return adapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A field counts as shown only when it and its parent are visible, and anything hidden
        // reads as "-". For example, the second alarm row's title reads "-".
        return ((View) view.getParent()).getVisibility() == View.VISIBLE && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void eachKindHasItsRowAndItsTapCallback() {
        ServiceAlertLoader.subscribeRouteForPush("alerts", "nearby", line(10), AlertSubscriptionType.COMMUTE_HOURS, null);
        NotificationLoader.subscribeToChat("room-24", "line", line(24), "Harbour", null);
        List<NearbyRoute> bus = TransitLib.getInstance(null).getAllRoutes(true)[0].getRoutes();
        load(new Notification(bus.get(0), 4, 2), new Notification(bus.get(1), 5, 2), new Notification(bus.get(0), -1, 2));

        // Three extras plus the alert row and the chat row give 5. The -1 extra lands under STOP
        // ANNOUNCEMENTS.
        assertEquals(5, adapter.getCount());
        int[] layouts = {R.layout.cell_alarm_notification, R.layout.cell_alarm_notification, R.layout.cell_alarm_notification,
                R.layout.cell_alert_notification, R.layout.cell_alarm_notification};
        // Only a section's first row shows its title: the second alarm shares ALARMS, so its title
        // reads "-".
        String[] titles = {"ALARMS", "-", "STOP ANNOUNCEMENTS", "SERVICE ALERTS", "LINE CHAT"};
        String[] stops = {"At Central Station", "At Central Station", "At Central Station", null, "Chatroom room-24"};
        for (int i = 0; i < 5; i++) {
            View row = row(i);
            assertEquals(layouts[i], row.getId());
            assertEquals(titles[i], text(row, R.id.notification_title));
            assertEquals(View.VISIBLE, row.findViewById(R.id.notification_item).getVisibility());
            // Rows with a stop line are tapped through their clear button. The alert row has none,
            // so it is tapped as a whole.
            if (stops[i] != null) {
                assertEquals(stops[i], text(row, R.id.notificat_stop_name));
                row.findViewById(R.id.notification_clear).performClick();
            } else {
                assertEquals("Commute hours only", text(row, R.id.notification_subscription));
                row.performClick();
            }
        }
        assertEquals("City Hall", text(row(0), R.id.notification_headsign));
        assertEquals("Harbour Front", text(row(1), R.id.notification_headsign));
        assertEquals(Arrays.asList("alarm 10", "alarm 24", "announcement 10", "alert 10", "chat 24"), told);
    }

    @Test
    public void emptySectionsShowHowToSetThemUpAndIgnoreTaps() {
        // Rows with a null route give empty sections, here ALARMS and STOP ANNOUNCEMENTS, with the
        // item hidden and an explanation shown.
        load(new Notification(null, 1, 2), new Notification(null, -1, 2));
        View alarms = row(0);
        assertEquals("ALARMS", text(alarms, R.id.notification_title));
        assertEquals("You have no alarms.", text(alarms, R.id.notification_empty));
        assertEquals(View.GONE, alarms.findViewById(R.id.notification_item).getVisibility());
        assertEquals("STOP ANNOUNCEMENTS", text(row(1), R.id.notification_title));
        // Neither a tap on the row nor one on its clear button may reach the listener for an empty
        // section.
        alarms.performClick();
        alarms.findViewById(R.id.notification_clear).performClick();
        assertEquals(0, told.size());

        load(new Notification(TransitLib.getInstance(null).getAllRoutes(true)[0].getRoutes().get(0), 4, 2));
        // Passing the empty-section view back as convertView checks that recycling shows the item
        // again and hides the empty text and tap hint.
        View recycled = adapter.getView(0, alarms, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.notification_item).getVisibility());
        assertEquals("-", text(recycled, R.id.notification_empty));
        assertEquals("-", text(recycled, R.id.notification_tap));
    }

    /**
     * Sets only the ref and the global id, both to id. No names are set here.
     */
    private static NearbyRoute line(int id) {
        NearbyRoute route = new NearbyRoute();
        route.set_ref(id);
        route.setGlobalRouteID(id);
        return route;
    }
}
