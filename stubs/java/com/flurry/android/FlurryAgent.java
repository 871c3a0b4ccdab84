package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for Flurry's FlurryAgent (not served): sessions, page views and events become lines of
 * flurry_events.txt in the app's files, and of the log when logging is enabled; nothing is sent.
 */
public final class FlurryAgent {
    private static Context context;
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {}

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Events logged before init are not kept.
     */
    public static void init(Context context, String apiKey) {
        FlurryAgent.context = context.getApplicationContext();
        record("init " + apiKey);
    }

    public static void onStartSession(Context context) {
        record("session start " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        record("session end " + context.getClass().getName());
    }

    public static void onPageView() {
        record("page view");
    }

    public static void logEvent(String eventId) {
        record("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("event " + eventId + " " + parameters);
    }

    private static synchronized void record(String event) {
        if (logEnabled)
            Log.println(logLevel, "FlurryAgent", event);
        if (context == null)
            return;
        // Flurry sends events to its servers; this stub only appends them to a private file that
        // nothing here ever trims.
        try (OutputStream out = context.openFileOutput("flurry_events.txt", Context.MODE_APPEND)) {
            out.write((System.currentTimeMillis() + " " + event + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
            // An event that cannot be written is lost, as an unsent event would be.
        }
    }
}
