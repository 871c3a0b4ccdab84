/*
 * The ordinal follows the enum's declaration order, so reordering AlertSubscriptionType changes
 * what each number means.
 */
package com.calvalio.TAT.data;

/**
 * Told by the core once a line's alert push subscription has changed: the
 * NearbyRoute.AlertSubscriptionType ordinal now in force, and whether the change succeeded.
 */
public interface RoutePushCallback {
    void onSubscriptionChanged(int subscriptionType, boolean subscribed);
}
