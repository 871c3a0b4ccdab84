/*
 * Gathers the notifications shown to the user and merges them into one array: the native core's
 * list, then one entry per alarm id from ScheduleAlarm, then one per route that StopAnnouncement
 * reports. Static wrappers turn a NearbyRoute into its native ref for chat subscribe, unsubscribe
 * and status checks, and report outcomes through a SubscriptionListener. Caching is on, so a
 * restart redelivers the merged array until reset.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationLoader extends BaseLoader<Notification[]> {

    public NotificationLoader(Context context) {
        super(context);
    }

    public Notification[] getCoreNotifications() {
        return getNotifications();
    }

    private native Notification[] getNotifications();

    /**
     * The core's alert and chat subscriptions, then the alarms kept on the device and the stop
     * announcements under way.
     */
    @Override
    public Notification[] loadInBackground() {
        List<Notification> notifications = new ArrayList<>(Arrays.asList(getCoreNotifications()));
        // Entries kept on the device carry the NEVER alert subscription type, passed by ordinal.
        int never = NearbyRoute.AlertSubscriptionType.NEVER.ordinal();
        for (int alarmId : ScheduleAlarm.getAlarmIds()) {
            notifications.add(new Notification(ScheduleAlarm.getRouteForAlarm(alarmId), alarmId, never));
        }
        for (NearbyRoute route : StopAnnouncement.getAnnouncedRoutes()) {
            // Announced routes get -1 as their id, unlike alarms, which get their alarm id.
            notifications.add(new Notification(route, -1, never));
        }
        return notifications.toArray(new Notification[0]);
    }

    private static native void subscribeToChat(String topicId, String topicCategory, long routeRef, String title, SubscriptionListener listener);

    private static native boolean isSubscribedToChat(long id, String topicId);

    private static native void unsubscribeToChat(long id, String topicId, SubscriptionListener listener);

    /**
     * Public entry that takes the numeric id directly instead of a NearbyRoute.
     */
    public static native void unsubscribeToChatById(int id, String topicId, SubscriptionListener listener);

    public static void subscribeToChat(String topicId, String topicCategory, NearbyRoute line, String title, SubscriptionListener listener) {
        subscribeToChat(topicId, topicCategory, line.get_ref(), title, listener);
    }

    public static void unsubscribeFromChat(NearbyRoute line, String topicId, SubscriptionListener listener) {
        unsubscribeToChat(line.get_ref(), topicId, listener);
    }

    public static boolean isSubscribedToChat(NearbyRoute line, String topicId) {
        return isSubscribedToChat(line.get_ref(), topicId);
    }

}
