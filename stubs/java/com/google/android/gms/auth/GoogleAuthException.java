package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException (auth = sign-in, not served in a version
 * that fits): a token request that failed for good.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
