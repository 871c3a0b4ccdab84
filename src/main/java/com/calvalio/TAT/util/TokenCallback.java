/*
 * Receives a push token, which may be null when registration failed.
 */
package com.calvalio.TAT.util;

public interface TokenCallback {
    public void onTokenReceived(String token);
}
