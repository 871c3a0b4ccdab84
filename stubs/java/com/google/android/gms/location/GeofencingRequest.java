package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingRequest (not served in a version that fits): the
 * geofences to add, and which transition to report at once for the side the device is already on.
 */
public final class GeofencingRequest {
    final List<Geofence> geofences;
    /** 1: report ENTER when already inside; 2: report EXIT when already outside. */
    final int initialTrigger;

    GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            // An empty request is built here; the real build throws IllegalArgumentException when
            // no geofence has been added.
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
