/*
 * Every public method reads the kept alarms through alarms, which also prunes spent ones, and any
 * change writes back the whole JSON text. addAlarm works out the ring times in milliseconds. set
 * registers one AlarmManager ring per time and builds the kept record: id, line, stop, offset,
 * master flag, ring times and the serialized line. That record is saved under the new id. Removal
 * rebuilds each ring's PendingIntent from the stored id and time so that AlarmManager can match it
 * and cancel it. Lookups by line and stop all go through find.
 */
package com.calvalio.TAT.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitBroadcastReceiver;
import com.calvalio.TAT.loader.ScheduleLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.Stop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Departure alarms, set on this device with AlarmManager. An alarm rings a number of seconds before
 * a departure of a line at a stop: a single alarm for one departure, or a master alarm for every
 * departure left today at the stop. When a ring is due, AlarmManager hands TransitBroadcastReceiver
 * the extras of an alarm push (title, body, sound, and a payload naming the alarm, line, direction
 * and stop) with category "alarm", or "alarm-continuous" for a master alarm, whose notification
 * has Stop and Snooze. The alarms are kept in the "Transit" preferences, as the receiver may run in
 * a new process; an alarm whose last ring has passed is dropped.
 */
public class ScheduleAlarm {
    /**
     * Preference key of the JSON object that maps each alarm id, as text, to its record.
     */
    private static final String ALARMS = "schedule_alarms";
    /**
     * Preference key of the highest id handed out; it grows only when an alarm is saved.
     */
    private static final String LAST_ID = "schedule_alarm_last_id";

    /**
     * The offset in seconds of the line's alarm at the stop, or -1 when it has none. A null stop is
     * the stop of the line's current direction, here and below.
     */
    public static int getAlarmOffset(NearbyRoute route, Stop stop) {
        // Any alarm of the line at the stop counts, master or single, whichever the iteration
        // reaches first.
        JSONObject alarm = find(route.getGlobalRouteID(), stopId(route, stop), false);
        return alarm != null ? alarm.optInt("offset") : -1;
    }

    /**
     * The id of the line's master alarm at the stop, or -1.
     */
    public static int getMasterAlarmId(NearbyRoute route, Stop stop) {
        JSONObject alarm = find(route.getGlobalRouteID(), stopId(route, stop), true);
        return alarm != null ? alarm.optInt("id") : -1;
    }

    /**
     * The id of the line's alarm at the stop, master or single, or -1.
     */
    public static int findAlarmId(NearbyRoute route, Stop stop) {
        JSONObject alarm = find(route.getGlobalRouteID(), stopId(route, stop), false);
        return alarm != null ? alarm.optInt("id") : -1;
    }

    /**
     * The ids of the alarms kept.
     */
    public static List<Integer> getAlarmIds() {
        List<Integer> ids = new ArrayList<>();
        // Keys are decimal ids as text, so each one parses back to an int; alarms whose last ring
        // has passed are already gone.
        for (Iterator<String> it = alarms(context()).keys(); it.hasNext(); ) {
            ids.add(Integer.valueOf(it.next()));
        }
        return ids;
    }

    public static NearbyRoute getRouteForAlarm(int alarmId) {
        JSONObject alarm = alarms(context()).optJSONObject("" + alarmId);
        // A record without a route gives an empty string, which readRoute turns into null.
        return alarm != null ? readRoute(alarm.optString("route")) : null;
    }

    /**
     * Sets an alarm offset seconds before the departure at startTime (seconds), or, for a master
     * alarm, before every departure at the stop from startTime on (from now when it is not set)
     * that is still more than the offset away. The package name and push token were what the
     * alarm server pushed the alarm back with; an alarm set on the device needs neither.
     */
    public static void addAlarm(String packageName, String token, NearbyRoute route, Stop stop, long startTime,
                                int offset, boolean master, AlarmListener listener) {
        Context context = context();
        if (stop == null) {
            // Replaced before any use, so the ScheduleLoader and the kept record both name a real
            // stop.
            stop = route.getCurrentDirection().getStop();
        }
        List<Long> rings = new ArrayList<>();
        if (master) {
            long now = System.currentTimeMillis();
            for (RouteSchedule schedule : new ScheduleLoader(context, route, stop, false).getSchedules()) {
                for (ScheduleItem item : schedule.getScheduleItems()) {
                    // offset * 1000L is computed as a long, so a large offset cannot overflow int
                    // arithmetic.
                    long ring = item.getStartTime() - offset * 1000L;
                    // startTime is in seconds and schedule times are in milliseconds, hence the *
                    // 1000. Frequency-based items and past departures are skipped, and so is any
                    // departure whose ring would already have passed. A startTime of 0 lets every
                    // departure of today through the start test.
                    if (!item.isPast() && !item.isFrequency() && item.getStartTime() >= startTime * 1000 && ring > now) {
                        rings.add(ring);
                    }
                }
            }
        } else {
            // For example, startTime 3600 and offset 120 ring at 3,600,000 − 120,000 = 3,480,000
            // ms.
            rings.add(startTime * 1000 - offset * 1000L);
        }

        // The id is read, not reserved: it is stored only when the alarm is saved, so a failed
        // attempt leaves it free for the next one.
        int id = prefs(context).getInt(LAST_ID, 0) + 1;
        JSONObject alarms = alarms(context);
        // A master alarm with no departure left gives no rings and is reported as not added.
        boolean added = !rings.isEmpty();
        if (added) {
            try {
                alarms.put("" + id, set(context, id, route, stop, offset, master, rings));
            } catch (JSONException e) {
                added = false;
            }
        }
        if (added) {
            // The new id and the updated map are written in one edit.
            prefs(context).edit().putInt(LAST_ID, id).putString(ALARMS, alarms.toString()).apply();
        }
        if (listener != null) {
            // The listener is told in every case, with -1 as the id when nothing was saved.
            listener.onAlarmAdded(added, added ? id : -1, offset, master);
        }
    }

    /**
     * Removes the alarm and its rings still to come; it fails when there is no such alarm.
     */
    public static void removeAlarm(int alarmId, NearbyRoute route, boolean master, AlarmListener listener) {
        Context context = context();
        JSONObject alarms = alarms(context);
        // JSONObject.remove returns the removed record, or null when no alarm has that id.
        JSONObject alarm = (JSONObject) alarms.remove("" + alarmId);
        if (alarm != null) {
            // Rings are cancelled before the map is saved without the record.
            cancel(context, alarm);
            prefs(context).edit().putString(ALARMS, alarms.toString()).apply();
        }
        if (listener != null) {
            listener.onAlarmRemoved(alarm != null, master);
        }
    }

    /**
     * Removes every master alarm (the Stop of its notification, or leaving the stop).
     */
    public static void removeAllContinuousAlarms() {
        Context context = context();
        JSONObject alarms = alarms(context);
        for (Iterator<String> it = alarms.keys(); it.hasNext(); ) {
            JSONObject alarm = alarms.optJSONObject(it.next());
            if (alarm.optBoolean("master")) {
                cancel(context, alarm);
                it.remove();
            }
        }
        // Written back even when no master alarm was found.
        prefs(context).edit().putString(ALARMS, alarms.toString()).apply();
    }

    /**
     * A tap on a line's row among the alarms: its alarm, at whichever stop, is removed.
     */
    public static void toggleAlarm(NearbyRoute route, AlarmListener listener) {
        // -1 as the stop matches the line's alarm at any stop.
        JSONObject alarm = find(route.getGlobalRouteID(), -1, false);
        // With no alarm for the line, id -1 is removed, nothing is found, and the listener is told
        // that removal failed.
        removeAlarm(alarm != null ? alarm.optInt("id") : -1, route, alarm != null && alarm.optBoolean("master"), listener);
    }

    /**
     * Hands AlarmManager each ring, with what the receiver reads from an alarm push, and gives the
     * alarm as it is kept.
     */
    private static JSONObject set(Context context, int id, NearbyRoute route, Stop stop, int offset, boolean master,
                                  List<Long> rings) throws JSONException {
        String headsign = route.getCurrentDirection().getHeadsign();
        JSONObject payload = new JSONObject();
        payload.put("alarm_id", id);
        payload.put("global_route_id", route.getGlobalRouteID());
        payload.put("direction_type", route.getCurrentDirectionIndex());
        payload.put("grouping_headsign", headsign);
        payload.put("latitude", stop.getPlacemark().getLatitude());
        payload.put("longitude", stop.getPlacemark().getLongitude());

        // Whole minutes by integer division: 90 s gives 1 and the one-minute word, and 30 s gives
        // 0 and the zero-minute word.
        int minutes = offset / 60;
        String unit = context.getString(minutes == 0 ? R.string.zero_minute
                : minutes == 1 ? R.string.one_minute : R.string.multiple_minute);
        Intent intent = new Intent(context, TransitBroadcastReceiver.class);
        // trim drops the leading space when the line has no short name.
        intent.putExtra("title", (route.getShortName() + " " + headsign).trim());
        intent.putExtra("body", context.getString(R.string.departs_in, minutes, unit)
                + context.getString(R.string.at_stop, stop.getName()));
        intent.putExtra("category", master ? "alarm-continuous" : "alarm");
        intent.putExtra("sound", "chime.caf");
        intent.putExtra("payload", payload.toString());

        JSONArray times = new JSONArray();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (long ring : rings) {
            times.put(ring);
            // RTC_WAKEUP rings at wall-clock time even while the device sleeps; every ring shares
            // this intent's extras.
            alarmManager.set(AlarmManager.RTC_WAKEUP, ring, ring(context, id, ring, intent));
        }

        JSONObject alarm = new JSONObject();
        alarm.put("id", id);
        alarm.put("routeId", route.getGlobalRouteID());
        alarm.put("stopId", stop.getId());
        alarm.put("offset", offset);
        alarm.put("master", master);
        // Ring times in milliseconds; alarms prunes the record once the last entry has passed.
        alarm.put("times", times);
        // The whole line is kept so that getRouteForAlarm can rebuild it later without a lookup.
        alarm.put("route", writeRoute(route));
        return alarm;
    }

    /**
     * The app's context, which TransitLib keeps; every caller runs after TransitLib has been made
     * (the receiver makes it before anything else).
     */
    private static Context context() {
        return TransitLib.getInstance(null).getContext().getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        // The same "Transit" file in private mode, shared with the rest of the app.
        return context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
    }

    private static int stopId(NearbyRoute route, Stop stop) {
        if (stop == null) {
            stop = route.getCurrentDirection().getStop();
        }
        // -1 when even the current direction has no stop, which find treats as any stop.
        return stop != null ? stop.getId() : -1;
    }

    /**
     * The first alarm of the line at the stop (any stop for -1), only a master one if asked.
     */
    private static JSONObject find(int routeId, int stopId, boolean masterOnly) {
        JSONObject alarms = alarms(context());
        for (Iterator<String> it = alarms.keys(); it.hasNext(); ) {
            JSONObject alarm = alarms.optJSONObject(it.next());
            if (alarm.optInt("routeId") == routeId && (stopId == -1 || alarm.optInt("stopId") == stopId)
                    && (alarm.optBoolean("master") || !masterOnly)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The alarms by id, without those whose last ring has passed.
     */
    private static JSONObject alarms(Context context) {
        SharedPreferences prefs = prefs(context);
        JSONObject alarms;
        try {
            // A missing entry reads as "{}", so there is no alarm at all.
            alarms = new JSONObject(prefs.getString(ALARMS, "{}"));
        } catch (JSONException e) {
            // Unreadable text gives an empty map for this call; nothing is written, so the stored
            // text stays as it is.
            return new JSONObject();
        }
        boolean dropped = false;
        long now = System.currentTimeMillis();
        for (Iterator<String> it = alarms.keys(); it.hasNext(); ) {
            JSONArray times = alarms.optJSONObject(it.next()).optJSONArray("times");
            // Only the last entry of times is compared: with times [t1, t2] and now between them
            // the alarm stays, and once t2 has passed it is dropped.
            if (times.optLong(times.length() - 1) < now) {
                it.remove();
                dropped = true;
            }
        }
        if (dropped) {
            // Written back only when something was dropped, so a plain read costs no write.
            prefs.edit().putString(ALARMS, alarms.toString()).apply();
        }
        return alarms;
    }

    /**
     * Each ring is a PendingIntent of its own: extras don't tell PendingIntents apart, the data
     * does.
     */
    private static PendingIntent ring(Context context, int id, long time, Intent intent) {
        // The request code is the alarm id and the data "alarm:id/time" is unique per ring.
        // FLAG_UPDATE_CURRENT puts the latest extras on a matching PendingIntent.
        return PendingIntent.getBroadcast(context, id, new Intent(intent).setData(Uri.parse("alarm:" + id + "/" + time)),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancel(Context context, JSONObject alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONArray times = alarm.optJSONArray("times");
        for (int i = 0; i < times.length(); i++) {
            // Intent matching compares the target class and data but not extras, so a bare intent
            // with the same data finds the ring that was set.
            PendingIntent ring = ring(context, alarm.optInt("id"), times.optLong(i), new Intent(context, TransitBroadcastReceiver.class));
            alarmManager.cancel(ring);
            // Cancels the PendingIntent itself as well, after AlarmManager has dropped the ring.
            ring.cancel();
        }
    }

    private static String writeRoute(NearbyRoute route) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(route);
            out.close();
        } catch (IOException e) {
            // An empty string is kept when the line can't be serialized; readRoute then gives
            // null.
            return "";
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static NearbyRoute readRoute(String data) {
        try {
            // Empty or truncated data makes the stream fail with an IOException, caught below as
            // null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            return (NearbyRoute) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
