package com.calvalio.TAT.loader;

/**
 * Callback for changes to a chat subscription; status tells whether the change was made (the
 * notifications screen reloads on true and shows an error on false, after an unsubscribe too).
 */
public interface SubscriptionListener {
    void onSubscriptionChanged(boolean status);
}
