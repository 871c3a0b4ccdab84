/*
 * Callbacks that NotificationAdapter.onClick invokes, one per notification kind, each given the
 * tapped Notification.
 */
package com.calvalio.TAT.adapter;

import com.calvalio.TAT.model.cpp.Notification;

public interface NotificationListener {
    public void onAlarmClicked(Notification alarm);
    public void onServiceAlertClicked(Notification alert);
    public void onAnnouncementClicked(Notification announcement);
    public void onChatClicked(Notification chat);
}
