/*
 * Drives the alarm scheduler against Robolectric's AlarmManager and NotificationManager shadows
 * for one route with one direction. A listener records every add and remove callback as text in
 * told, so assertions can check the exact sequence of outcomes. One test fires a single alarm by
 * sending its PendingIntent and checks the notification it posts. The other schedules a master
 * alarm for every remaining departure and checks that stopping continuous alarms leaves single
 * alarms alone.
 */
package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.calvalio.TAT.loader.ScheduleLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.Stop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmTest {
    private Application context;
    private NearbyRoute kingStreet;
    private final Stop centralStation = new Stop(1, 1, "Central Station", 45.5, -73.57, true, false);
    /**
     * Filled by the listener in call order, so index n is the n-th callback.
     */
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
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static singleton before getInstance gives each test a fresh library
        // instance instead of one left over from an earlier test.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        TransitLib.getInstance(context);
        kingStreet = new NearbyRoute();
        kingStreet.set_ref(10);
        kingStreet.setGlobalRouteID(10);
        kingStreet.setShortName("10");
        // The direction's headsign and first stop later become the notification's title and text.
        kingStreet.getDirections().add(new RouteDirection("0", "City Hall", centralStation, "4", new String[]{"4"}, new boolean[1]));
    }

    private List<ScheduledAlarm> rings() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void add(long departure, int offset, boolean master) {
        ScheduleAlarm.addAlarm(context.getPackageName(), "token", kingStreet, null, departure, offset, master, listener);
    }

    @Test
    public void anAlarmRingsBeforeItsDepartureAndTheReceiverPostsIt() throws Exception {
        // The departure is given in seconds, 20 minutes from now. With a 300 s offset the alarm is
        // due at (departure - 300) * 1000 ms, which is 15 minutes from now.
        long departure = System.currentTimeMillis() / 1000 + 20 * 60;
        add(departure, 300, false);
        int id = ScheduleAlarm.findAlarmId(kingStreet, null);
        assertEquals("[added true " + id + " 300 false]", told.toString());
        ScheduledAlarm ring = rings().get(0);
        assertEquals((departure - 300) * 1000, ring.triggerAtTime);

        // Sending the PendingIntent and idling the main looper runs the receiver. The notification
        // is tagged alarm_ plus the alarm id, with id 0, and the 300 s offset reads as 5 minutes.
        ring.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("alarm_" + id, 0);
        assertEquals("10 City Hall", shadowOf(posted).getContentTitle().toString());
        assertEquals("Departs in 5 minutes, at Central Station", shadowOf(posted).getContentText().toString());
        // A fired single alarm leaves nothing scheduled, so toggling the route afterwards reports
        // a failed removal.
        assertTrue(rings().isEmpty());
        ScheduleAlarm.toggleAlarm(kingStreet, listener);
        assertEquals("removed false false", told.get(1));
    }

    @Test
    public void aMasterAlarmRingsBeforeEveryDepartureLeftUntilStopped() {
        List<Long> expected = new ArrayList<>();
        // Each expected trigger time is a remaining departure's start less 600000 ms (the 600 s
        // offset), kept only if it is still in the future.
        for (ScheduleItem item : new ScheduleLoader(context, kingStreet, centralStation, false).getSchedules()[0].getScheduleItems()) {
            if (!item.isPast() && item.getStartTime() - 600000 > System.currentTimeMillis()) {
                expected.add(item.getStartTime() - 600000);
            }
        }
        // A departure of -1 with master true asks for alarms on every remaining departure; success
        // is reported only if at least one alarm was set.
        add(-1L, 600, true);
        assertEquals("[added " + !expected.isEmpty() + " " + ScheduleAlarm.getMasterAlarmId(kingStreet, null) + " 600 true]", told.toString());
        List<Long> rung = new ArrayList<>();
        for (ScheduledAlarm ring : rings()) {
            assertEquals("alarm-continuous", shadowOf(ring.operation).getSavedIntent().getStringExtra("category"));
            rung.add(ring.triggerAtTime);
        }
        // Sorting makes the comparison independent of the order in which alarms were scheduled.
        Collections.sort(rung);
        assertEquals(expected, rung);

        // Stop ends master alarms only; a tap on the line removes its alarm
        add(System.currentTimeMillis() / 1000 + 3600, 60, false);
        ScheduleAlarm.removeAllContinuousAlarms();
        assertEquals(-1, ScheduleAlarm.getMasterAlarmId(kingStreet, null));
        // With the master cleared, toggling removes the remaining single alarm. told.get(2) is the
        // entry that follows the master add and the single add.
        ScheduleAlarm.toggleAlarm(kingStreet, listener);
        assertTrue(rings().isEmpty());
        assertEquals("removed true false", told.get(2));
    }
}
