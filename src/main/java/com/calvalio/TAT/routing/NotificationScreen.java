/*
 * Shows the user's notification subscriptions in a list that a loader fills when the screen
 * resumes and again after each change. onLoadFinished merges the loaded array with extra entries
 * for the alarm and announcement kinds, and for service alerts when the library has them, if none
 * of that kind was loaded. It then sorts the list and hands it to the adapter. The adapter reports
 * item clicks here, and they go to the alarm, announcement, advisory and chat helpers with this
 * fragment as the callback. Successful callbacks restart the loader so the list shows the new
 * state, and failures show a toast.
 */
package com.calvalio.TAT.routing;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.adapter.NotificationAdapter;
import com.calvalio.TAT.adapter.NotificationListener;
import com.calvalio.TAT.data.AlarmListener;
import com.calvalio.TAT.data.RoutePushCallback;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NotificationLoader;
import com.calvalio.TAT.loader.SubscriptionListener;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationScreen extends BaseScreenFragment
        implements LoaderManager.LoaderCallbacks<Notification[]>, NotificationListener, AlarmListener, RoutePushCallback,
        SubscriptionListener {
    /**
     * Created in onViewCreated and null before then, which is why onLoadFinished checks it.
     */
    private NotificationAdapter adapter;

    public NotificationScreen() {
        super(TransitActivity.TransitScreen.NOTIFICATION_SCREEN);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new NotificationAdapter(getActivity());
        adapter.setListener(this);
        ((ListView) view.findViewById(R.id.notification_list_view)).setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader already registered under this id and redelivers its last
        // result, so resuming does not force a fresh query; the change callbacks below use
        // restartLoader when the data must be re-read.
        getLoaderManager().initLoader(R.id.loader_notifications, null, this);
    }

    @Override
    public Loader<Notification[]> onCreateLoader(int id, Bundle args) {
        return new NotificationLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Notification[]> loader, Notification[] data) {
        // A result delivered before the view exists is dropped, not kept for later.
        if (adapter != null) {
            adapter.clear();
            if (data != null) {
                // Copied into a growable list because the loaded array has a fixed length and
                // entries may be appended below.
                List<Notification> notificationList = new ArrayList<>(data.length);
                Collections.addAll(notificationList, data);

                // Check if we have all notifications types.
                boolean noAlarmPushed = true; // true while no alarm notification is pushed
                boolean noAnnouncementPushed = true; // true while no announcement notification is pushed
                boolean noAdvisoryPushed = true; // true while no service advisory notification is pushed
                boolean noChatPushed = true; // true while no chat room notification is pushed
                // Because of the else-if chain, a notification counts toward only the first kind
                // it matches, in the order alarm, announcement, advisory, chat.
                for (Notification notification : notificationList) {
                    if (notification.isAlarmNotification()) noAlarmPushed = false;
                    else if (notification.isAnnouncementNotification()) noAnnouncementPushed = false;
                    else if (notification.isServiceAlertNotification()) noAdvisoryPushed = false;
                    else if (notification.isChatSubscriptionNotification()) noChatPushed = false;
                }

                // Add unpushed notification.
                if (noAlarmPushed) notificationList.add(new Notification(null, 1, 2));
                if (noAnnouncementPushed) notificationList.add(new Notification(null, -1, 2));
                // The service-alert entry is added only when the library reports that service
                // alerts exist.
                if (noAdvisoryPushed && shouldShowServiceAlerts()) notificationList.add(new Notification(null, -1, 0));
                // Chat subscriptions get no placeholder entry.
                if (noChatPushed && shouldShowChat()) { }
                // Appended entries end up wherever Notification's natural ordering puts them, not
                // at the end of the list.
                Collections.sort(notificationList);

                adapter.addNotifications(notificationList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Notification[]> loader) {
    }

    @Override
    public void onAlarmClicked(Notification notification) {
        // The outcome comes back through onAlarmAdded or onAlarmRemoved, which reload the list.
        ScheduleAlarm.toggleAlarm(notification.getRoute(), this);
    }

    @Override
    public void onServiceAlertClicked(Notification notification) {
        ServiceAlertFragment.showSubscriptionDialog(
                getActivity(), notification.getRoute(), this, R.string.receive_service_advisories, R.menu.alert_update);
    }

    @Override
    public void onAnnouncementClicked(Notification notification) {
        // An announcement needs a stop on the route's current direction; without one the click
        // does nothing.
        if (notification.getRoute().getCurrentDirection().getStop() != null) {
            NearbyRoute route = notification.getRoute();
            StopAnnouncement.toggleAnnouncement(route, route.getCurrentDirection().getStop());
            // This toggle takes no callback here, so the list is reloaded directly after it.
            getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
        }
    }

    @Override
    public void onChatClicked(Notification notification) {
        // The outcome comes back through onSubscriptionChanged(boolean).
        NotificationLoader.unsubscribeFromChat(notification.getRoute(), notification.getRoomName(), this);
    }

    // For push changes.
    @Override
    public void onSubscriptionChanged(int type, boolean on) {
        // The type argument is not used; any successful change reloads the whole list.
        if (on) {
            getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
        } else {
            showToast(R.string.push_notifications_error);
        }
    }

    // For alarm add changes
    @Override
    public void onAlarmAdded(boolean success, int id, int type, boolean isChanged) {
        // A failed add shows no toast, unlike a failed removal.
        if (success) {
            getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
        }
    }

    // For alarm removed changes
    @Override
    public void onAlarmRemoved(boolean success, boolean isChanged) {
        if (success) {
            getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
        } else {
            showToast(R.string.schedule_alarm_error);
        }
    }

    // For chat change
    @Override
    public void onSubscriptionChanged(boolean on) {
        if (on) {
            getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
        } else {
            showToast(R.string.push_notifications_error);
        }
    }

    private void showToast(final int messageRes) {
        // A callback that arrives after the view is gone shows nothing. Posting to the view queues
        // the toast on the UI thread, whatever thread the callback runs on.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private boolean shouldShowServiceAlerts() {
        return TransitLib.getInstance(getActivity()).hasServiceAlerts();
    }

    private boolean shouldShowChat() {
        // Debug builds report chat as shown whatever the library says.
        return TransitActivity.debugBuild || TransitLib.getInstance(getContext()).chatSupported();
    }

}
