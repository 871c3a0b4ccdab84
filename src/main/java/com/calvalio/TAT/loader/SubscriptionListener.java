package com.calvalio.TAT.loader;

/**
 * Callback for changes to a chat subscription; status is the new subscribed state.
 */
public interface SubscriptionListener {
    void onSubscriptionChanged(boolean status);
}
