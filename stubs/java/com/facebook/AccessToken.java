package com.facebook;

/**
 * Stand-in for the Facebook SDK 4 AccessToken (a sign-in service, not served): the token string of
 * a Facebook login, and the current one, whose changes the token trackers are told of.
 */
public final class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Nothing is saved here, unlike the SDK, which keeps the current token across restarts.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        AccessTokenTracker.currentAccessTokenChanged(old, token);
    }
}
