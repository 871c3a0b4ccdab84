/*
 * Turns broadcast extras into system notifications and handles the buttons on them. The title,
 * body, category, sound and JSON payload extras drive onReceive. The four dismiss and stop
 * categories cancel an existing notification. Any other broadcast with a title or body builds a
 * notification, lets a category helper add actions and choose a tag, and posts it under that tag
 * with id 0. setLargeIcon decides whether posting waits for an asynchronous icon load or happens
 * at once. The alarm_<id> and chat_<id> tags link each notification to the cancel calls its stop
 * and snooze buttons trigger later.
 */
package com.calvalio.TAT;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.calvalio.TAT.routing.RouteState;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NotificationLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.TransitBitmaps;

import org.json.JSONException;
import org.json.JSONObject;

public class TransitBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TransitLib.getInstance(context);

        Bundle rawData = intent.getExtras();
        String title = rawData.getString("title");
        String body = rawData.getString("body");
        String category = rawData.getString("category");
        String sound = rawData.getString("sound");

        if ("alarm-dismiss".equalsIgnoreCase(category) || "alarm-stop".equalsIgnoreCase(category)) {
            // A missing alarmId reads as 0 from the Bundle, giving the tag alarm_0. Stop also
            // clears every continuous alarm, while dismiss only removes the notification.
            int alarmId = rawData.getInt("alarmId");
            if ("alarm-stop".equalsIgnoreCase(category)) {
                ScheduleAlarm.removeAllContinuousAlarms();
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel("alarm_" + alarmId, 0);
        } else if ("chat-dismiss".equalsIgnoreCase(category) || "chat-stop".equalsIgnoreCase(category)) {
            int globalRouteId = rawData.getInt("global_route_id");
            String roomName = rawData.getString("room_name");
            // An empty room defaults to lobby, the same default chatNotification uses when it
            // builds the stop action.
            roomName = CharSequenceUtils.isEmpty(roomName) ? "lobby" : roomName;
            if ("chat-stop".equalsIgnoreCase(category))
                NotificationLoader.unsubscribeToChatById(globalRouteId, roomName, null);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the route id forms the tag, matching the chat_<id> tag that chatNotification
            // returns.
            nm.cancel("chat_" + globalRouteId, 0);
        } else if (!CharSequenceUtils.isEmpty(title) || !CharSequenceUtils.isEmpty(body)) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).
                    setSmallIcon(R.drawable.ic_stat_notify).
                    setContentTitle(title).
                    setColor(ContextCompat.getColor(context, R.color.primary)).
                    setWhen(System.currentTimeMillis()).
                    setShowWhen(true).
                    setAutoCancel(true).
                    setGroup("Transit");

            if (!CharSequenceUtils.isEmpty(body)) {
                notificationBuilder.setContentText(body);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            }

            JSONObject payload;
            // A missing or empty payload becomes an empty object. A malformed one is logged with
            // its raw text and also replaced by an empty object, so the notification still goes
            // out with default values.
            try {
                String data = rawData.getString("payload");
                payload = CharSequenceUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
            } catch (JSONException e) {
                Crashlytics crashlytics = Crashlytics.getInstance();
                if (crashlytics != null) {
                    crashlytics.core.setString("json", rawData.getString("payload"));
                    crashlytics.core.logException(e);
                }

                payload = new JSONObject();
            }

            // Each known sound file name maps to a fixed resource id under this package's resource
            // URI, and any other non-empty name gets the last id. Setting a sound also sets the
            // priority and the defaults.
            if (!CharSequenceUtils.isEmpty(sound)) {
                String soundUriPrefix = "android.resource://" + context.getPackageName() + "/";
                notificationBuilder.
                        setSound(
                                Uri.parse("chime.caf".equalsIgnoreCase(sound)
                                        ? soundUriPrefix + "2131099650"
                                        :
                                        "ding.caf".equalsIgnoreCase(sound)
                                                ? soundUriPrefix + "2131099651"
                                                :
                                                "ding-ding-ding.caf".equalsIgnoreCase(sound) ? soundUriPrefix + "2131099652"
                                                        : soundUriPrefix + "2131099648"
                                )
                        ).
                        setPriority(2).
                        setDefaults(2);
            }

            // An unknown category leaves the tag null, so nothing is posted although RESULT_OK is
            // still set.
            String notificationTag = null;
            if ("alert".equalsIgnoreCase(category)) {
                notificationTag = alertNotification(context, notificationBuilder, payload);
            } else if ("alarm".equalsIgnoreCase(category)) {
                notificationTag = alarmNotification(context, notificationBuilder, payload, body, false);
            } else if ("alarm-continuous".equalsIgnoreCase(category)) {
                notificationTag = alarmNotification(context, notificationBuilder, payload, body, true);
            } else if ("chat".equalsIgnoreCase(category)) {
                notificationTag = chatNotification(context, notificationBuilder, payload);
            }

            if (notificationTag != null) {
                // When setLargeIcon returns true its load callback posts the notification, so
                // posting is skipped here to avoid posting it twice.
                if (!setLargeIcon(context, notificationBuilder, payload, notificationTag)) {
                    showNotification(context, notificationTag, notificationBuilder.build());
                }
            }

            setResultCode(Activity.RESULT_OK);
        }
    }

    private void showNotification(Context context, String notificationTag, Notification notification) {
        // Posting again with an existing tag and id 0 replaces that notification instead of adding
        // a new one.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationTag, 0, notification);
    }

    private String alertNotification(Context context, NotificationCompat.Builder notificationBuilder, JSONObject payload) {
        // The route action is added first, and its route id both forms the tag and decides whether
        // anything is shown.
        int globalRouteId = addRouteAction(context, notificationBuilder, payload);
        // Severity arrives as a string, and when it is absent the default 100 counts as high.
        // Below 2 adds lights blinking 1000 ms on and 1000 ms off, above 2 changes the priority,
        // and exactly 2 changes neither.
        int severity = Integer.parseInt(payload.optString("severity", "100"));
        if (severity < 2) {
            notificationBuilder.setLights(0xFF00FF00, 1000, 1000);
        } else if (severity > 2) {
            notificationBuilder.setPriority(0xFFFFFFFF);
        }

        return globalRouteId != -1 ? "alert_" + globalRouteId : null;
    }

    private String alarmNotification(Context context, NotificationCompat.Builder notificationBuilder, JSONObject payload, String body,
                                     boolean enableStop) {
        // Missing fields default to 0, and missing coordinates to NaN, as optInt and optDouble
        // behave; only alarm_id has an explicit default of -1.
        int alarmId = payload.optInt("alarm_id", -1);
        int directionType = payload.optInt("direction_type");
        int globalRouteId = payload.optInt("global_route_id");
        String groupingHeadsign = payload.optString("grouping_headsign");
        double latitude = payload.optDouble("latitude");
        double longitude = payload.optDouble("longitude");

        // The tag is built even for -1, giving alarm_-1; such a notification is still posted, but
        // without a tap target, actions or lights.
        String notificationTag = "alarm_" + alarmId;
        Intent intent = new Intent(context, TransitActivity.class);
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("direction_type", directionType);
        intent.putExtra("global_route_id", globalRouteId);
        intent.putExtra("grouping_headsign", groupingHeadsign);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(TransitActivity.class);
        stackBuilder.addNextIntent(intent);
        // Using alarmId as the request code keeps one pending intent per alarm, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same alarm fires again.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(alarmId, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmId != -1) {
            // Continuous alarms get stop and snooze buttons that come back here as alarm-stop and
            // alarm-dismiss, and the offsets 2000000 and 1000000 keep the two request codes apart
            // for the same alarm. A one-off alarm is instead removed from the schedule as soon as
            // it fires, provided a route can be found for it.
            if (enableStop) {
                Intent stopIntent = new Intent(context, TransitBroadcastReceiver.class);
                stopIntent.putExtra("category", "alarm-stop");
                stopIntent.putExtra("alarmId", alarmId);
                Intent dismissIntent = new Intent(context, TransitBroadcastReceiver.class);
                dismissIntent.putExtra("category", "alarm-dismiss");
                dismissIntent.putExtra("alarmId", alarmId);
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 2000000 + alarmId, stopIntent,
                        0);
                PendingIntent dismissPendingIntent = PendingIntent
                        .getBroadcast(context, 1000000 + alarmId, dismissIntent, 0);
                notificationBuilder.
                        setStyle(new NotificationCompat.BigTextStyle().bigText(body)).
                        addAction(R.drawable.ic_clear_white_24dp, context.getString(R.string.stop), stopPendingIntent).
                        addAction(R.drawable.ic_alarm_white_24dp, context.getString(R.string.snooze), dismissPendingIntent);
            } else {
                NearbyRoute closestRoute = ScheduleAlarm.getRouteForAlarm(alarmId);
                if (closestRoute != null)
                    ScheduleAlarm.removeAlarm(alarmId, closestRoute, false, null);
            }

            notificationBuilder.
                    setContentIntent(pendingIntent).
                    setPriority(1).
                    setCategory("alarm").
                    setLights(0xFF00FF00, 1000, 1000);
        }

        return notificationTag;
    }

    private String chatNotification(Context context, NotificationCompat.Builder notificationBuilder, JSONObject payload) {
        // The route id may arrive under global_route_id or globalRouteId; -1 means neither key was
        // present.
        int chatGlobalRouteId = Integer.parseInt(payload.optString("global_route_id", "-1"));
        String roomName = payload.optString("room_name", "lobby");
        String notificationTag = "chat_";
        if (chatGlobalRouteId == -1) {
            chatGlobalRouteId = Integer.parseInt(payload.optString("globalRouteId", "-1"));
        }

        SharedPreferences prefs = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
        String myChatId = prefs.getString("chat_social_id", null);
        String chatId = payload.optString("social_id");
        // No notification is shown for the user's own messages, matched against the stored
        // chat_social_id, or for the route currently open in RouteState. Example: with
        // RouteState.globalRouteId 42 and an incoming id 42 the tag is null and nothing is posted.
        if ((myChatId != null && myChatId.equals(chatId)) || RouteState.globalRouteId == chatGlobalRouteId) {
            notificationTag = null;
        } else if (chatGlobalRouteId != -1) {
            notificationTag = "chat_" + chatGlobalRouteId;
            Intent stopIntent = new Intent(context, TransitBroadcastReceiver.class);
            stopIntent.putExtra("category", "chat-stop");
            stopIntent.putExtra("global_route_id", chatGlobalRouteId);
            stopIntent.putExtra("room_name", roomName);
            Intent dismissIntent = new Intent(context, TransitBroadcastReceiver.class);
            dismissIntent.putExtra("category", "chat-dismiss");
            dismissIntent.putExtra("global_route_id", chatGlobalRouteId);

            Intent intent = new Intent(context, TransitActivity.class);
            intent.putExtra("chat_global_route_id", chatGlobalRouteId);
            intent.putExtra("room_name", roomName);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(TransitActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(chatGlobalRouteId, PendingIntent.FLAG_UPDATE_CURRENT);

            // The request codes combine the room name's hash with the route id, so different rooms
            // of one route get separate pending intents; here stop takes the 1000000 offset and
            // snooze takes 2000000.
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context,
                    roomName.hashCode() + chatGlobalRouteId + 1000000, stopIntent, 0);
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context,
                    roomName.hashCode() + chatGlobalRouteId + 2000000, dismissIntent, 0);

            notificationBuilder.
                    setContentIntent(pendingIntent).
                    addAction(R.drawable.ic_clear_white_24dp, context.getString(R.string.stop), stopPendingIntent).
                    addAction(R.drawable.ic_alarm_white_24dp, context.getString(R.string.snooze), dismissPendingIntent);
        }

        return notificationTag;
    }

    private int addRouteAction(Context context, NotificationCompat.Builder notificationBuilder, JSONObject payload) {
        // Uses the same two-key lookup as chatNotification. When an id is found, tapping the
        // notification and pressing its see-more button fire the same pending intent, whose
        // request code is the route id.
        int globalRouteId = Integer.parseInt(payload.optString("global_route_id", "-1"));
        if (globalRouteId == -1) {
            globalRouteId = Integer.parseInt(payload.optString("globalRouteId", "-1"));
        }

        if (globalRouteId != -1) {
            Intent intent = new Intent(context, TransitActivity.class);
            intent.putExtra("alert_global_route_id", globalRouteId);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(TransitActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(globalRouteId, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.
                    addAction(R.drawable.ic_more_white_24dp, context.getString(R.string.see_more), pendingIntent);
        }
        return globalRouteId;
    }

    private boolean setLargeIcon(final Context context, final NotificationCompat.Builder notificationBuilder,
                                 final JSONObject payload, final String notificationTag) {
        // Colors are hex digits without a leading #; the foreground defaults to ffffff, and an
        // absent background falls back to the app's primary color. Both colors are parsed even
        // when no icon is loaded.
        String colorStr = payload.optString("icon_foreground_color", "ffffff");
        String backgroundColorStr = payload.optString("icon_background_color");
        final int foregroundColor = Color.parseColor("#" + colorStr);
        final int backgroundColor = CharSequenceUtils.isEmpty(backgroundColorStr)
                ? ContextCompat.getColor(context, R.color.primary)
                : Color.parseColor("#" + backgroundColorStr);
        String iconUrl = payload.optString("icon");
        // With an icon URL the method returns true at once and the loader callback posts the
        // notification later, with a circular icon if a bitmap arrived and without one if the load
        // returned null.
        if (!CharSequenceUtils.isEmpty(iconUrl)) {
            RouteImageUtility.loadImageBitmap(context, iconUrl, RouteImageUtility.RouteImageType.PUSH_ICON, false, 1,
                    new Loader.OnLoadCompleteListener<Bitmap>() {
                        @Override
                        public void onLoadComplete(Loader<Bitmap> loader, Bitmap image) {
                            if (image != null) {
                                notificationBuilder.setLargeIcon(
                                        TransitBitmaps.createCircularBitmap(context, image, backgroundColor, foregroundColor)
                                );
                            }

                            showNotification(context, notificationTag, notificationBuilder.build());
                        }
                    }
            );
            return true;
        }
        return false;
    }
}
