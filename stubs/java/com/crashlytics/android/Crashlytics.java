package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for Crashlytics (Fabric), which is not served: crash reports are written to the Android
 * log instead of being sent. Only the members the app calls.
 */
public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String message) {
        instance.core.log(message);
    }

    public static void logException(Throwable throwable) {
        instance.core.logException(throwable);
    }
}
