package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for Crashlytics' core kit, which is not served: keys, messages and exceptions go to the
 * Android log under the tag "Crashlytics".
 */
public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "user = " + identifier);
    }

    public void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
