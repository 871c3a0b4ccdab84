package com.facebook;

/**
 * Stand-in for the Facebook SDK 4 AccessToken (a sign-in service, not served): the token string of
 * a Facebook login. The stand-in login never makes one.
 */
public final class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
