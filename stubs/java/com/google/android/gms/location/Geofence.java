package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' Geofence (not served in a version that fits): a circle on the
 * map, watched by GeofencingApi for the transitions asked for. Serializable so that GeofencingEvent
 * can carry it in an Intent.
 */
public final class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    /** Milliseconds after being added; negative means never. */
    final long expirationDuration;
    /** ENTER and/or EXIT, as bits. */
    final int transitionTypes;

    Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
        transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Play services' build throws IllegalArgumentException when the request id, region,
         * transition types or expiration is unset; this one builds anyway, so with expiration
         * unset the geofence is dropped almost at once.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
