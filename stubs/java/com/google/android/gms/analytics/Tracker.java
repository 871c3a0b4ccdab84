package com.google.android.gms.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' analytics Tracker (not served in a version that fits): each
 * hit becomes one line of google_analytics_hits.txt in the app's files; nothing is sent.
 */
public class Tracker {
    private final Context context;
    private final String trackingId;
    private String screenName;

    Tracker(Context context, String trackingId) {
        this.context = context;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("&tid", trackingId);
        params.put("&cd", screenName);
        params.putAll(hit);
        String line = System.currentTimeMillis() + " " + params + "\n";
        synchronized (Tracker.class) {
            // Play services sends hits to Google Analytics; this stub only appends them to a
            // private file that is never trimmed.
            try (OutputStream out = context.openFileOutput("google_analytics_hits.txt", Context.MODE_APPEND)) {
                out.write(line.getBytes("UTF-8"));
            } catch (IOException ignored) {
                // A hit that cannot be written is lost, as an unsent hit would be.
            }
        }
    }
}
