/*
 * Loads service alerts for one route, or for the region when no route is given, and records when
 * those alerts were last synced. Static natives cover alert screen transitions, marking global
 * alerts as read, severity colours and push subscriptions. Wrappers convert a NearbyRoute to its
 * ref and an AlertSubscriptionType to and from its ordinal.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.RoutePushCallback;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.ServiceAlert;

public class ServiceAlertLoader extends BaseLoader<ServiceAlert[]> {

    private NearbyRoute route;
    /**
     * -1 until a load sets it; in milliseconds once set.
     */
    private long syncedAt = -1;

    public ServiceAlertLoader(Context context, NearbyRoute route) {
        super(context);
        this.route = route;
    }

    private native ServiceAlert[] getAlerts(long routeRef);

    private native long getAlertsSyncAt();

    public static native void transitionServiceAlerts(String toView, String fromView, int fromIndex);

    public static native void markGlobalAlertsAsRead();

    public static native String getCurrentSelectedHours();

    public static native int getColorForSeverity(int severity);

    private static native int subscriptionTypeForRouteSubscribedForPush(long routeRef);

    public static NearbyRoute.AlertSubscriptionType getAlertSubscriptionType(NearbyRoute route) {
        int subscriptionType = subscriptionTypeForRouteSubscribedForPush(route.get_ref());
        // The native int is used as an index into values(), so it must be a valid ordinal or the
        // lookup throws ArrayIndexOutOfBoundsException.
        return NearbyRoute.AlertSubscriptionType.values()[subscriptionType];
    }

    private static native boolean subscribeRouteForPush(String toView, String fromView, long routeRef, int subscriptionType, RoutePushCallback callback);

    public static boolean subscribeRouteForPush(String toView, String fromView, NearbyRoute route, NearbyRoute.AlertSubscriptionType type, RoutePushCallback callback) {
        return subscribeRouteForPush(toView, fromView, route.get_ref(), type.ordinal(), callback);
    }

    private static native boolean unsubscribeRouteForPush(long routeRef, RoutePushCallback callback);

    public static boolean unsubscribeRouteForPush(NearbyRoute route, RoutePushCallback callback) {
        return unsubscribeRouteForPush(route.get_ref(), callback);
    }

    public long getLastSyncTime() {
        return syncedAt;
    }

    @Override
    public ServiceAlert[] loadInBackground() {
        return getServiceAlerts();
    }

    public ServiceAlert[] getServiceAlerts() {
        // Without a route (the region's alerts, from the global alert banner) the core is asked for ref 0.
        ServiceAlert[] alerts = getAlerts(route != null ? route.get_ref() : 0);
        // The first alert's sync date is used when present. With no alerts, the core's separate
        // sync time is used, scaled by 1000 to milliseconds. If the first alert has no sync date,
        // syncedAt keeps its earlier value.
        if (alerts != null && alerts.length != 0) {
            if (alerts[0].getSyncedAt() != null) {
                syncedAt = alerts[0].getSyncedAt().getTime();
            }
        } else {
            syncedAt = (getAlertsSyncAt() * 1000);
        }
        return alerts;
    }

}
