package com.facebook;

/**
 * Stand-in for the Facebook SDK 4 AccessTokenTracker (a sign-in service, not served): told when
 * the current access token changes until it stops tracking. The stand-in login never changes the
 * token, so it is never told.
 */
public abstract class AccessTokenTracker {
    private boolean tracking = true;

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        tracking = false;
    }
}
