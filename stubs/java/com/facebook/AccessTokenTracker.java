package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK 4 AccessTokenTracker (a sign-in service, not served): from its
 * creation until it stops tracking, told when the current access token changes.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        tracking.remove(this);
    }

    /**
     * Trackers are called at once on the caller's thread; the SDK sends the change by local
     * broadcast.
     */
    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : tracking)
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
