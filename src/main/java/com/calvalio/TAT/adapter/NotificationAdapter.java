/*
 * Binds notification rows for a list grouped into four sections: alarms, stop announcements,
 * service alerts and chat subscriptions. getItemViewType sorts each Notification into a section
 * number. getView uses that number to pick the section's title, empty text, icon and layout. It
 * then shows either an empty placeholder, when the notification has no route, or a route-colored
 * cell with headsign, stop or chat room, and subscription details. The view that receives clicks
 * carries its Notification as a tag, and onClick routes it to the NotificationListener method for
 * its kind.
 */
package com.calvalio.TAT.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.nearby.NearbyRouteAdapter;
import com.calvalio.TAT.model.cpp.Notification;
import com.calvalio.TAT.ui.RouteColorDrawable;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.FontUtil;

import java.util.Collection;

/**
 * The adapter is itself the click handler, registered on each bound route row's clear button or on
 * the whole row.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> implements OnClickListener {

    /**
     * Receives row clicks; while it is null, onClick drops them.
     */
    private NotificationListener listener;

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public NotificationAdapter(Context context) {
        super(context, R.layout.cell_about_item);
    }


    @Override
    public int getViewTypeCount() {
        // One type per section number that getItemViewType returns (0 to 3), so the list recycles
        // rows only within a section.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Notification item = super.getItem(position);
        // The checks run in order, so a notification that reports more than one kind takes the
        // first match: alarm, then announcement, then service alert, then chat.
        return item.isAlarmNotification() ? 0
                : item.isAnnouncementNotification() ? 1
                : item.isServiceAlertNotification() ? 2
                : item.isChatSubscriptionNotification() ? 3
                : Integer.MAX_VALUE;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        int layout = -1;
        int title = -1;
        int emptyTextRes = -1;
        int icon = -1;

        int itemType = getItemViewType(position);
        switch (itemType) {
            case 0:
                title = R.string.alarms;
                emptyTextRes = R.string.empty_notifications_alarms;
                icon = R.drawable.inline_schedule;
                layout = R.layout.cell_alarm_notification;
                break;
            case 1:
                title = R.string.stop_announcements;
                emptyTextRes = R.string.empty_notifications_announcements;
                icon = R.drawable.inline_map;
                layout = R.layout.cell_alarm_notification;
                break;
            case 2:
                title = R.string.service_alerts;
                emptyTextRes = R.string.empty_notifications_alerts;
                icon = R.drawable.inline_alerts;
                layout = R.layout.cell_alert_notification;
                break;
            case 3:
                title = R.string.transit_social;
                emptyTextRes = R.string.empty_notifications_chats;
                icon = R.drawable.inline_map;
                layout = R.layout.cell_alarm_notification;
                break;
        }

        // The view id records which layout a row was inflated from. Alarm, announcement and chat
        // rows share cell_alarm_notification, while service alerts use cell_alert_notification, so
        // a recycled view is reinflated only when its layout differs.
        if (view == null || view.getId() != layout) {
            view = LayoutInflater.from(super.getContext()).inflate(layout, parent, false);
            view.setId(layout);
        }

        Notification notification = super.getItem(position);

        View notificationItem = view.findViewById(R.id.notification_item);
        // The section header shows only on the first row of a run of the same type. For example,
        // if rows 0 and 1 are both alarms, row 0 shows ALARMS and row 1 hides the header, so items
        // must be grouped by type in adapter order.
        if (position != 0 && itemType == getItemViewType(position - 1))
            view.findViewById(R.id.notification_title_holder).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.notification_title_holder).setVisibility(View.VISIBLE);
            TextView sectionTitleView = (TextView) view.findViewById(R.id.notification_title);
            sectionTitleView.setText(super.getContext().getString(title).toUpperCase());
        }

        // A notification without a route stands for an empty section: it shows the section's empty
        // text and a tap-to-configure hint, and hides the route cell.
        if (notification.getRoute() == null) {
            TextView emptyText = (TextView) view.findViewById(R.id.notification_empty);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyTextRes);

            // The <IMG> placeholder is replaced by the section's icon
            String text = super.getContext().getString(R.string.tap_to_configure, "<IMG>");
            int pos = text.indexOf("<IMG>");
            SpannableString span = new SpannableString(text);
            // The span covers the five characters of "<IMG>", so the icon replaces exactly the
            // placeholder.
            span.setSpan(new ImageSpan(super.getContext(), icon), pos, pos + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            TextView tapText = (TextView) view.findViewById(R.id.notification_tap);
            tapText.setVisibility(View.VISIBLE);
            tapText.setText(span);

            notificationItem.setVisibility(View.GONE);
        } else {
            // A recycled row may have shown an empty section: its texts hide, the route cell shows.
            view.findViewById(R.id.notification_empty).setVisibility(View.GONE);
            view.findViewById(R.id.notification_tap).setVisibility(View.GONE);
            notificationItem.setVisibility(View.VISIBLE);
            RouteColorDrawable background;

            // A drawable left on a recycled row is reused and only recolored; a new one gets a 3
            // dp corner radius and a 2 dp dark stroke before the same recoloring.
            if (notificationItem.getBackground() instanceof RouteColorDrawable) {
                background = (RouteColorDrawable) notificationItem.getBackground();
            } else {
                background = new RouteColorDrawable(super.getContext());
                background.setCornerRadius(DisplayUnits.dipToPx(3.0f, super.getContext()));
                background.setStrokeStyle(0xFF353632, (int) DisplayUnits.dipToPx(2.0f, super.getContext()));
            }

            background.setColorsFromService(notification.getRoute());
            view.findViewById(R.id.notification_item).setBackgroundDrawable(background);

            ImageView route_image_left = (ImageView) view.findViewById(R.id.route_image_left);
            TextView route_number = (TextView) view.findViewById(R.id.route_number);
            ImageView route_image_right = (ImageView) view.findViewById(R.id.route_image_right);
            TextView route_branch = (TextView) view.findViewById(R.id.route_branch);

            // Both route labels get the app's shared typeface before NearbyRouteAdapter binds
            // their text and images.
            route_number.setTypeface(FontUtil.getTypeface(view.getContext()));
            route_branch.setTypeface(FontUtil.getTypeface(view.getContext()));

            NearbyRouteAdapter.bindRouteLabelsStyled(route_number, route_branch, notification.getRoute(), false);
            NearbyRouteAdapter.loadRouteImages(route_image_left, route_image_right, route_number, notification.getRoute(), null);

            TextView headsign = (TextView) view.findViewById(R.id.notification_headsign);
            // The headsign view may be absent from a layout; chat rows never set it.
            if (headsign != null && itemType != 3) {
                headsign.setText(notification.getRoute().getCurrentDirection().getHeadsign());
                headsign.setTextColor(notification.getRoute().getTextColor());
            }
            
            TextView stopName = (TextView) view.findViewById(R.id.notificat_stop_name);
            if (stopName != null) {
                // Chat rows show the room name in place of a stop. Other rows show the current
                // direction's stop name, or hide the line when that direction has no stop.
                if (itemType == 3) {
                    stopName.setText("Chatroom " + notification.getRoomName());
                    stopName.setTextColor(notification.getRoute().getTextColor());
                    stopName.setVisibility(View.VISIBLE);
                } else {
                    if (notification.getRoute().getCurrentDirection().getStop() != null) {
                        stopName.setText(super.getContext().getString(R.string.stop_name, notification.getRoute().getCurrentDirection().getStop().getName()));
                        stopName.setTextColor(notification.getRoute().getTextColor());
                        stopName.setVisibility(View.VISIBLE);
                    } else {
                        stopName.setVisibility(View.GONE);
                    }
                }
            }

            // The subscription line is labeled by the service alert type: all times or commute
            // hours only, in the route's text color.
            TextView subscription = (TextView) view.findViewById(R.id.notification_subscription);
            if (subscription != null) {
                subscription.setTextColor(notification.getRoute().getTextColor());
                switch (notification.getServiceAlertType()) {
                    case ALL_TIME:
                        subscription.setText(R.string.at_all_times);
                        break;
                    case COMMUTE_HOURS:
                        subscription.setText(R.string.commute_hours_only);
                        break;
                }
            }

            // When the layout has a clear button, it is tinted with the route's text color and
            // takes the click; otherwise the whole row takes it.
            View clear = view.findViewById(R.id.notification_clear);
            if (clear != null) {
                ((ImageView) clear).setColorFilter(notification.getRoute().getTextColor());
            } else {
                clear = view;
            }
            // The tag is how onClick recovers which notification was tapped.
            clear.setTag(notification);
            clear.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped when no listener is set or when the view carries no Notification tag.
        if (v.getTag() != null && v.getTag() instanceof Notification && listener != null) {
            Notification notif = (Notification) v.getTag();
            // Each notification reaches at most one callback, checked as alarm, service alert,
            // announcement, then chat.
            if (notif.isAlarmNotification())
                listener.onAlarmClicked(notif);
            else if (notif.isServiceAlertNotification())
                listener.onServiceAlertClicked(notif);
            else if (notif.isAnnouncementNotification())
                listener.onAnnouncementClicked(notif);
            else if (notif.isChatSubscriptionNotification())
                listener.onChatClicked(notif);
        }
    }

    public void addNotifications(Collection<? extends Notification> collection) {
        // Auto-notification is suspended during the loop, so the list is notified once for the
        // whole batch rather than once per add; an empty collection still triggers one
        // notification.
        super.setNotifyOnChange(false);
        for (Notification n : collection)
            super.add(n);
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

}
