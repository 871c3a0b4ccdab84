/*
 * Collects usage events as JSON objects in memory and writes them out on demand. Every track
 * method builds an Event with a type and the current time, adds its fields and queues it through
 * record. flush appends the queue to the file, one JSON object per line, and empties it only after
 * a full write. A single instance per process shares the queue.
 */
package com.calvalio.TAT.model.stats;

import android.content.Context;

import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records the app's usage (locations, lines shown and used, trips, map layer events) as JSON
 * events; flush() appends the pending ones, one per line, to stats.json in the app's files.
 */
public class StatsTracker {
    static final String FILE_NAME = "stats.json";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static StatsTracker instance;

    private final File file;
    /**
     * Guarded by the instance lock, since record and flush are both synchronized.
     */
    private final List<JSONObject> pending = new ArrayList<>();

    /**
     * Only the files directory is taken from the context; no context is stored.
     */
    private StatsTracker(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized StatsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StatsTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void trackLocation(LatLng position, float speed, boolean locating, boolean background) {
        // position must be non-null, as its coordinates are read directly.
        record(event("location").put("latitude", position.latitude).put("longitude", position.longitude)
                .put("speed", speed).put("locating", locating).put("background", background));
    }

    /**
     * A row of the nearby list that was shown; the inactive lines' button (a null row) is not a service.
     */
    public void trackService(NearbyService service) {
        if (service != null)
            record(service(event("service"), service));
    }

    /**
     * A row of the nearby list that was used.
     */
    public void trackUsage(NearbyService service) {
        // service must be non-null here, since service() reads its index.
        record(service(event("usage"), service));
    }

    public void trackRoute(LatLng from, LatLng to, Date depart, Date arrive) {
        // from and to must be non-null; a null depart or arrive reaches JSONObject.put as null,
        // which removes the key, so that field is left out.
        record(event("route").put("from", from.latitude + "," + from.longitude).put("to", to.latitude + "," + to.longitude)
                .put("depart", depart != null ? depart.getTime() : null).put("arrive", arrive != null ? arrive.getTime() : null));
    }

    public void trackUberRequest(Placemark pickup, Placemark dropoff, String productName, boolean inApp) {
        // A null product name is likewise left out of the event.
        Event event = event("uber-request").put("product", productName).put("inApp", inApp);
        if (pickup != null) {
            event.put("pickup", pickup.getLatitude() + "," + pickup.getLongitude());
        }
        if (dropoff != null) {
            event.put("dropoff", dropoff.getLatitude() + "," + dropoff.getLongitude());
        }
        record(event);
    }

    public void trackEvent(MapLayer layer, MapLayerPlacemark placemark, String name) {
        trackEventWithProperties(layer, placemark, name, null);
    }

    public void trackEventWithProperties(MapLayer layer, MapLayerPlacemark placemark, String name, JSONObject properties) {
        // A missing layer, placemark or properties object leaves that key out, as put with null
        // removes it.
        Event event = event("layer").put("name", name).put("layer", layer != null ? layer.getServiceId() : null)
                .put("placemark", placemark != null ? placemark.getId() : null).put("properties", properties);
        record(event);
    }

    public void trackPlacemarkTap(MapLayerPlacemark placemark, MapLayer layer) {
        trackEvent(layer, placemark, "placemark-tap");
    }

    /**
     * Writes the pending events; they stay pending when the file can't be written.
     */
    public synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        // FileWriter in append mode adds to earlier flushes instead of replacing the file, and
        // try-with-resources closes it even when a write fails.
        try (Writer writer = new FileWriter(file, true)) {
            for (JSONObject event : pending) {
                writer.write(event.toString());
                writer.write('\n');
            }
            // If a write fails partway, nothing is cleared, so the next flush writes the whole
            // queue again, including lines that were already appended.
            pending.clear();
        } catch (IOException ignored) {
        }
    }

    private synchronized void record(Event event) {
        pending.add(event.json);
    }

    private Event service(Event event, NearbyService service) {
        // index is always put; route is put only for a NearbyRoute, from its global route id.
        event.put("index", service.getIndex());
        if (service instanceof NearbyRoute) {
            event.put("route", ((NearbyRoute) service).getGlobalRouteID());
        }
        return event;
    }

    private Event event(String type) {
        // Every event starts with its type and the current time in milliseconds.
        return new Event().put("type", type).put("time", System.currentTimeMillis());
    }

    private static class Event {
        final JSONObject json = new JSONObject();

        Event put(String key, Object value) {
            try {
                // Android's JSONObject.put throws for a null key or a NaN or infinite number, such
                // as a NaN speed; that field is then dropped and the chain goes on.
                json.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }
    }
}
