/*
 * Describes one notification tied to a NearbyRoute and sorts it into one of four kinds: an alarm,
 * a service alert, a chat subscription or, when none of those apply, an announcement. compareTo
 * orders notifications by that kind.
 */
package com.calvalio.TAT.model.cpp;

import com.calvalio.TAT.util.CharSequenceUtils;

import java.io.Serializable;

import lombok.Data;

@Data
public class Notification implements Serializable, Comparable<Notification> {
    private static final long serialVersionUID = 764376258815068962L;

    private NearbyRoute route;
    private int alarmId;
    /**
     * Stays NEVER unless the constructor receives an in-range ordinal, so NEVER marks a
     * notification that carries no service alert.
     */
    private NearbyRoute.AlertSubscriptionType serviceAlertType = NearbyRoute.AlertSubscriptionType.NEVER;
    private String roomName;

    public Notification(NearbyRoute route, int alarmId, int serviceAlertType) {
        this(route, alarmId, serviceAlertType, null);
    }

    public Notification(NearbyRoute route, String roomName) {
        // Passing -1 as both alarmId and alert ordinal rules out the alarm and service-alert
        // kinds, so only the room name decides the kind.
        this(route, -1, -1, roomName);
    }

    public Notification(NearbyRoute route, int alarmId, int serviceAlertType, String roomName) {
        this.route = route;
        this.alarmId = alarmId;
        this.roomName = roomName;
        // An out-of-range ordinal, such as the -1 passed above, is ignored and keeps the NEVER
        // default instead of throwing.
        if (serviceAlertType >= 0 && serviceAlertType < NearbyRoute.AlertSubscriptionType.values().length) {
            this.serviceAlertType = NearbyRoute.AlertSubscriptionType.values()[serviceAlertType];
        }
    }

    public boolean isAlarmNotification() {
        return alarmId != -1;
    }

    public boolean isServiceAlertNotification() {
        return serviceAlertType != NearbyRoute.AlertSubscriptionType.NEVER;
    }

    public boolean isAnnouncementNotification() {
        return !isAlarmNotification() && !isServiceAlertNotification() && !isChatSubscriptionNotification();
    }

    public boolean isChatSubscriptionNotification() {
        return !CharSequenceUtils.isEmpty(roomName);
    }

    @Override
    public int compareTo(Notification o) {
        int leftType;
        int rightType;

        if (isAlarmNotification()) {
            leftType = 0;
        } else if (isAnnouncementNotification()) {
            leftType = 1;
        } else {
            leftType = 2;
        }

        if (o.isAlarmNotification()) {
            rightType = 0;
        } else if (o.isAnnouncementNotification()) {
            rightType = 1;
        } else {
            rightType = 2;
        }

        return leftType - rightType;
    }

}
