package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calvalio.TAT.TransitBroadcastReceiver;
import com.calvalio.TAT.loader.ScheduleLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.Stop;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Departure alarms on the core's data set: line 10 (King Street) at Central Station, where its buses
 * pass every 10 minutes each way from early morning to midnight.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmTest {
    private Application context;
    private AlarmManager alarmManager;
    private NearbyRoute kingStreet;
    private final List<String> told = new ArrayList<>();
    private final AlarmListener listener = new AlarmListener() {
        @Override
        public void onAlarmAdded(boolean success, int alarmId, int seconds, boolean master) {
            told.add("added " + success + " " + alarmId + " " + seconds + " " + master);
        }

        @Override
        public void onAlarmRemoved(boolean success, boolean master) {
            told.add("removed " + success + " " + master);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new TransitLib for this test's application, as the app makes it on start.
        Field instance = TransitLib.class.getDeclaredField("libInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        TransitLib.getInstance(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        kingStreet = new NearbyRoute();
        kingStreet.set_ref(10);
        kingStreet.setGlobalRouteID(10);
        kingStreet.setShortName("10");
        Stop centralStation = new Stop(1, 1, "Central Station", 45.5, -73.57, true, false);
        kingStreet.getDirections().add(new RouteDirection("0", "City Hall", centralStation, "4", new String[]{"4"}, new boolean[1]));
    }

    private List<ScheduledAlarm> rings() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    @Test
    public void anAlarmRingsBeforeItsDepartureAndTheReceiverPostsIt() throws Exception {
        long departure = System.currentTimeMillis() / 1000 + 20 * 60;
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, departure, 300, false, listener);
        int id = ScheduleAlarm.findAlarmId(kingStreet, null);
        assertEquals(Arrays.asList("added true " + id + " 300 false"), told);
        assertEquals(300, ScheduleAlarm.getAlarmOffset(kingStreet, null));
        assertEquals(-1, ScheduleAlarm.getMasterAlarmId(kingStreet, null));
        assertEquals("Central Station", ScheduleAlarm.getRouteForAlarm(id).getCurrentDirection().getStop().getName());

        assertEquals(1, rings().size());
        ScheduledAlarm ring = rings().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, ring.type);
        assertEquals((departure - 300) * 1000, ring.triggerAtTime);
        Intent intent = shadowOf(ring.operation).getSavedIntent();
        assertEquals(TransitBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("alarm", intent.getStringExtra("category"));
        assertEquals("10 City Hall", intent.getStringExtra("title"));
        assertEquals("Departs in 5 minutes, at Central Station", intent.getStringExtra("body"));
        JSONObject payload = new JSONObject(intent.getStringExtra("payload"));
        assertEquals(id, payload.getInt("alarm_id"));
        assertEquals(10, payload.getInt("global_route_id"));
        assertEquals("City Hall", payload.getString("grouping_headsign"));
        assertEquals(45.5, payload.getDouble("latitude"), 1e-9);

        // When it rings, the receiver posts the alarm, and the alarm, rung, is gone.
        context.registerReceiver(new TransitBroadcastReceiver(), new IntentFilter("unused"));
        ring.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("alarm_" + id, 0);
        assertNotNull(posted);
        assertEquals("Departs in 5 minutes, at Central Station", shadowOf(posted).getContentText().toString());
        assertEquals(-1, ScheduleAlarm.findAlarmId(kingStreet, null));
        assertTrue(rings().isEmpty());
    }

    @Test
    public void removingAnAlarmCancelsItsRing() {
        long departure = System.currentTimeMillis() / 1000 + 30 * 60;
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, departure, 60, false, listener);
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, departure + 600, 120, false, listener);
        int first = ScheduleAlarm.findAlarmId(kingStreet, null);
        assertEquals(2, rings().size());

        ScheduleAlarm.removeAlarm(first, kingStreet, false, listener);
        assertEquals(1, rings().size());
        assertEquals((departure + 600 - 120) * 1000, rings().get(0).triggerAtTime);
        assertNull(ScheduleAlarm.getRouteForAlarm(first));
        assertEquals(120, ScheduleAlarm.getAlarmOffset(kingStreet, null));

        // The notification screen's tap removes the line's alarm; then there is none to remove.
        ScheduleAlarm.toggleAlarm(kingStreet, listener);
        ScheduleAlarm.toggleAlarm(kingStreet, listener);
        assertTrue(rings().isEmpty());
        assertEquals(-1, ScheduleAlarm.findAlarmId(kingStreet, null));
        assertEquals("removed true false", told.get(2));
        assertEquals("removed true false", told.get(3));
        assertEquals("removed false false", told.get(4));
    }

    @Test
    public void aMasterAlarmRingsBeforeEveryDepartureLeftUntilStopped() {
        long single = System.currentTimeMillis() / 1000 + 3600;
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, single, 60, false, listener);

        // Ten minutes before each departure the stop's schedule lists, while that is still ahead
        // (none late in the evening, when the alarm can't be set).
        List<Long> expected = new ArrayList<>();
        long now = System.currentTimeMillis();
        Stop centralStation = kingStreet.getCurrentDirection().getStop();
        for (ScheduleItem item : new ScheduleLoader(context, kingStreet, centralStation, false).getSchedules()[0].getScheduleItems()) {
            if (!item.isPast() && item.getStartTime() - 600000 > now) {
                expected.add(item.getStartTime() - 600000);
            }
        }
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, -1L, 600, true, listener);
        int master = ScheduleAlarm.getMasterAlarmId(kingStreet, null);
        assertEquals("added " + !expected.isEmpty() + " " + master + " 600 true", told.get(1));
        List<Long> continuous = new ArrayList<>();
        for (ScheduledAlarm ring : rings()) {
            if ("alarm-continuous".equals(shadowOf(ring.operation).getSavedIntent().getStringExtra("category"))) {
                continuous.add(ring.triggerAtTime);
            }
        }
        Collections.sort(continuous);
        assertEquals(expected, continuous);

        // Stop (or leaving the stop) ends the master alarm only.
        ScheduleAlarm.removeAllContinuousAlarms();
        assertEquals(-1, ScheduleAlarm.getMasterAlarmId(kingStreet, null));
        assertEquals(1, rings().size());
        assertEquals((single - 60) * 1000, rings().get(0).triggerAtTime);
        assertFalse(ScheduleAlarm.findAlarmId(kingStreet, null) == -1);
    }
}
