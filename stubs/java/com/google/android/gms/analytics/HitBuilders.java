package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' analytics HitBuilders (not served in a version that fits):
 * build the parameter maps Tracker.send records, under Measurement Protocol names.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * Play services' EventBuilder also has setValue and a constructor taking category and action;
     * this stub offers neither.
     */
    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }
}
