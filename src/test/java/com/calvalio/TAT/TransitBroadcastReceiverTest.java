/*
 * Exercises the app's push receiver under Robolectric by broadcasting messages, then reading back
 * what it posts to the NotificationManager. push() broadcasts a RECEIVE intent with a fixed title
 * and body and a per-test category and payload, and posted() runs the main looper and fetches the
 * notification by tag with id 0. Tests check the texts, read the extras the content and action
 * PendingIntents were built with, and fire the actions to see the notification removed. setUp
 * rebuilds the TransitLib singleton for this test's application. The geofence test moves the
 * simulated device in and out of a fence and runs the service that the crossing starts.
 */
package com.calvalio.TAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NotificationLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.routing.RouteState;
import com.calvalio.TAT.util.LocationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/** Pushes as GCM delivers them, posted as notifications, their actions, and geofence alarms. */
@RunWith(RobolectricTestRunner.class)
public class TransitBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing the static field before getInstance makes TransitLib build a new instance on
        // this test's application instead of keeping one bound to an earlier test's.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        TransitLib.getInstance(app);
    }

    @After
    public void tearDown() {
        // The chat test sets this to mark its chat as on screen; resetting it keeps later tests
        // from inheriting that.
        RouteState.globalRouteId = 0;
    }

    private Notification push(String category, String payload, String tag) {
        // The category is the package name so the broadcast reaches this app's receiver; title and
        // body are fixed so tests can compare them against the posted texts.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "10 King Street").putExtra("body", "Buses skip Market Square")
                .putExtra("category", category).putExtra("payload", payload));
        // Returns null when nothing was posted under the tag, which tests use to prove a push was
        // suppressed or cancelled.
        return posted(tag);
    }

    private Notification posted(String tag) {
        // Runs the receiver and any posting work queued on the main looper before the notification
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }

    private static Intent sent(PendingIntent pendingIntent) {
        // Reads the intent the PendingIntent wraps without sending it, so its extras can be
        // checked directly.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void anAlertPushIsPostedAndOpensItsLine() {
        // global_route_id 10 in the payload yields tag alert_10 and the content intent's
        // alert_global_route_id extra; the -1 default makes a missing extra fail the assert.
        Notification alert = push("alert", "{\"global_route_id\": 10, \"severity\": 3}", "alert_10");
        assertEquals("10 King Street", shadowOf(alert).getContentTitle().toString());
        assertEquals("Buses skip Market Square", shadowOf(alert).getContentText().toString());
        assertEquals("See more", alert.actions[0].title.toString());
        assertEquals(10, sent(alert.contentIntent).getIntExtra("alert_global_route_id", -1));
    }

    @Test
    public void aDepartureAlarmPushHasStopAndSnooze() throws Exception {
        Notification alarm = push("alarm-continuous", "{\"alarm_id\": 7, \"global_route_id\": 10}", "alarm_7");
        assertEquals(7, sent(alarm.contentIntent).getIntExtra("alarm_id", -1));
        assertEquals("Stop", alarm.actions[0].title.toString());
        assertEquals("Snooze", alarm.actions[1].title.toString());
        // Sending the second action, Snooze, must remove the alarm_7 notification.
        alarm.actions[1].actionIntent.send();
        assertNull(posted("alarm_7"));
        // A repeat push without global_route_id still posts, and its first action, Stop, removes
        // it as well.
        push("alarm-continuous", "{\"alarm_id\": 7}", "alarm_7").actions[0].actionIntent.send();
        assertNull(posted("alarm_7"));
    }

    @Test
    public void aChatPushIsNotPostedWhileItsChatShowsAndStopLeavesTheRoom() throws Exception {
        NearbyRoute kingStreet = new NearbyRoute();
        kingStreet.set_ref(10);
        // Subscribes kingStreet to the lobby chat so the later Stop action has a subscription to
        // leave.
        NotificationLoader.subscribeToChat("lobby", "chat", kingStreet, "10", null);
        RouteState.globalRouteId = 10;
        // While RouteState.globalRouteId equals the payload's route, the chat push must not be
        // posted.
        assertNull(push("chat", "{\"global_route_id\": 10, \"social_id\": \"ann\"}", "chat_10"));
        RouteState.globalRouteId = 0;
        Notification chat = push("chat", "{\"global_route_id\": 10, \"social_id\": \"ann\"}", "chat_10");
        assertEquals(10, sent(chat.contentIntent).getIntExtra("chat_global_route_id", -1));
        // The first action both cancels chat_10 and unsubscribes kingStreet from lobby.
        chat.actions[0].actionIntent.send();
        assertNull(posted("chat_10"));
        assertFalse(NotificationLoader.isSubscribedToChat(kingStreet, "lobby"));
    }

    @Test
    public void leavingTheStopOfAMasterAlarmStopsIt() throws Exception {
        LocationHelper helper = new LocationHelper(app, null);
        // Idling after start lets the helper's location setup queued on the main looper run before
        // the fence is added.
        helper.start();
        shadowOf(Looper.getMainLooper()).idle();
        helper.addGeofence(new Placemark(45.5, -73.57), "alarm_7", new JSONObject("{\"alarmId\": 7, \"category\": \"alarm-stop\"}"), -1L, 2);
        // The alarm notification must exist first, so that the later null proves the geofence
        // transition cancelled it.
        assertNotNull(push("alarm-continuous", "{\"alarm_id\": 7}", "alarm_7"));
        walkInAndOut();
        // The crossing only starts the service; it is built here from that started intent and
        // given one start command.
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The service handles commands on its own looper thread, so the test polls up to 100 times
        // 20 ms, about 2 s, for that looper to go idle.
        ShadowPausedLooper serviceLooper = Shadow.extract(ReflectionHelpers.getField(service, "mServiceLooper"));
        for (int i = 0; i < 100 && !serviceLooper.isIdle(); i++)
            Thread.sleep(20); // the service's own thread takes the transition
        assertNull(posted("alarm_7"));
        walkInAndOut();
        // A second crossing must start no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void walkInAndOut() {
        // 45.5 puts the fix at the fence's centre; 45.51 is 0.01 degree north, about 1.1 km away.
        // Idling after each fix lets the listener handle it before the next one arrives.
        for (double latitude : new double[]{45.5, 45.51}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(-73.57);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
