package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingApi (not served in a version that fits): keeps the
 * added geofences and watches every place the device's LocationManager gets (passive provider).
 * When the device enters or leaves a circle it sends the geofence's PendingIntent, filled in with
 * what GeofencingEvent.fromIntent reads.
 */
public class GeofencingApi {
    private final List<Watched> watched = new ArrayList<>();
    private android.location.LocationListener watcher;
    private Context context;

    private static final class Watched {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long added = SystemClock.elapsedRealtime();
        /** Null until the first place is known. */
        Boolean inside;

        Watched(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    /**
     * Play services returns a PendingResult<Status> here; this stub returns nothing, so an error
     * reaches only the PendingIntent.
     */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Context app = client.getContext().getApplicationContext();
        // Another application object is a new process (a new run of the host): nothing of the
        // last one is watched any more.
        if (app != context) {
            // Play services keeps geofences after the app's process ends; this stub loses them
            // with it.
            watched.clear();
            watcher = null;
        }
        context = app;
        LocationManager manager = LocationServices.locationManager(client);
        // With the device's location off nothing can be watched: like Play services, report
        // GEOFENCE_NOT_AVAILABLE (1000) to the PendingIntent.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
            return;
        }
        for (Geofence geofence : request.geofences) {
            // A geofence added again under the same request id replaces the earlier one.
            remove(Collections.singletonList(geofence.requestId));
            // Play services allows at most 100 active geofences per app; this stub sets no limit.
            watched.add(new Watched(geofence, pendingIntent, request.initialTrigger));
        }
        if (watcher == null) {
            watcher = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    check(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {}
            };
            // The passive provider only receives fixes that other requests cause; Play services
            // asks for location itself, so here transitions can go unseen while nothing else is
            // requesting fixes.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, watcher, Looper.getMainLooper());
        }
        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null)
            check(last);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        remove(requestIds);
        return new PendingResult<>(new Status(0, null));
    }

    private void remove(List<String> requestIds) {
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            if (requestIds.contains(it.next().geofence.requestId))
                it.remove();
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (watched.isEmpty() && watcher != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(watcher);
            watcher = null;
        }
    }

    private void check(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Watched> it = watched.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            Geofence geofence = w.geofence;
            if (geofence.expirationDuration >= 0 && now - w.added > geofence.expirationDuration) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            int transition;
            if (w.inside == null)
                transition = w.initialTrigger & (inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            else if (inside != w.inside)
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            else
                transition = 0;
            w.inside = inside;
            // Only the transitions the geofence asked for are reported.
            if ((transition & geofence.transitionTypes) != 0) {
                ArrayList<Geofence> triggering = new ArrayList<>();
                triggering.add(geofence);
                send(w.pendingIntent, new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCES, triggering));
            }
        }
        stopIfIdle();
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
            // The receiver is gone; nothing is waiting for this event.
        }
    }
}
