package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 4 FacebookSdk (a sign-in service, not served): remembers the
 * application context it is initialised with.
 */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        // Reads no app ID, unlike the SDK.
        applicationContext = context.getApplicationContext();
    }
}
