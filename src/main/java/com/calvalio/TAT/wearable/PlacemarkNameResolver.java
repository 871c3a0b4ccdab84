/*
 * Gives placemarks a readable name when theirs is empty or contains the current-location string. A
 * static cache maps locations to names, and a placemark within 20 m of a cached location takes
 * that name and location at once. Otherwise, when a callback is given, the placemark is queued
 * under that callback and a reverse-geocode task is started. Each accepted geocode result is
 * cached, and resolvePending then retries every queued placemark, calling each callback with null
 * once for every placemark it names.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.service.ReverseGeocodeTask;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class PlacemarkNameResolver {
    static HashMap<Location, String> resolvedNames = new HashMap<>();
    private static HashMap<Callback<Location>, HashSet<Placemark>> pendingPlacemarks = new HashMap<>();

    public static void resolveRequest(RoutingRequest request, final Context context, final Callback<Location> callback) {
        resolvePlacemark(request.getStart(), context, callback);
        resolvePlacemark(request.getEnd(), context, callback);
    }

    public static void resolveItinerary(RoutingItinerary itinerary, final Context context, final Callback<Location> callback) {
        resolvePlacemark(itinerary.getStart(), context, callback);
        resolvePlacemark(itinerary.getEnd(), context, callback);
        for (RoutingLeg leg : itinerary.getLegs()){
            resolvePlacemark(leg.getFromPlacemark(), context, callback);
            resolvePlacemark(leg.getToPlacemark(), context, callback);
        }
    }

    /**
     * Returns true only when the name came from the cache; queued or skipped placemarks return
     * false, and without a callback nothing is queued or looked up.
     */
    public static boolean resolvePlacemark(final Placemark p, final Context context, final Callback<Location> callback) {
        if (p == null)
            return false;

        if (!isUnnamed(p, context))
            return false;

        Pair<String, Location> resolvedPlacemark = findResolvedName(p.getLocation());
        if (resolvedPlacemark != null && !CharSequenceUtils.isEmpty(resolvedPlacemark.first)) {
            p.setName(resolvedPlacemark.first);
            // The placemark is moved onto the cached location, not just renamed.
            p.setLatitude(resolvedPlacemark.second.getLatitude());
            p.setLongitude(resolvedPlacemark.second.getLongitude());
            if (callback != null)
                callback.onResult(null);
            return true;
        } else {
            if (callback != null) {
                if (!pendingPlacemarks.containsKey(callback))
                    pendingPlacemarks.put(callback, new HashSet<Placemark>());

                pendingPlacemarks.get(callback).add(p);

                final Location pLocation = p.getLocation();
                ReverseGeocodeTask plAsyncTask = new ReverseGeocodeTask(context, new Callback<String>() {
                    @Override
                    public void onResult(final String name) {
                        // Keeps digits only: a latitude of 51.5074 becomes 515074, so the check
                        // below looks for 51 and 507 in the name, and likewise for the longitude.
                        final String lat = Double.toString(pLocation.getLatitude()).replaceAll("[^0-9]","");
                        final String lng = Double.toString(pLocation.getLongitude()).replaceAll("[^0-9]","");

                        // A name made only of the coordinates is not a real name
                        if (name.contains(lat.substring(0, 2)) && name.contains(lat.substring(2, Math.min(5, lat.length()))) && name.contains(lng.substring(0, 2)) && name.contains(lng.substring(2, Math.min(5, lng.length()))))
                            return;

                        resolvedNames.put(pLocation, name);
                        resolvePending(context);
                    }
                });
                plAsyncTask.execute(new LatLng(pLocation.getLatitude(), pLocation.getLongitude()));
            }
        }
        return false;
    }

    static void resolvePending(final Context context) {
        // The map is copied and cleared first because resolvePlacemark puts still-unnamed
        // placemarks back into pendingPlacemarks and starts a new lookup for each; iterating the
        // live map would change it during the loop.
        HashMap<Callback<Location>, HashSet<Placemark>> snapshot = new HashMap<>(pendingPlacemarks);
        pendingPlacemarks.clear();
        Iterator<Map.Entry<Callback<Location>, HashSet<Placemark>>> itr = snapshot.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Callback<Location>, HashSet<Placemark>> itm = itr.next();
            itr.remove();
            Callback<Location> callback = itm.getKey();
            HashSet<Placemark> placemarks = itm.getValue();
            for (Placemark p : placemarks) {
                resolvePlacemark(p, context, callback);
            }
        }
    }

    public static boolean isUnnamed(final Placemark placemark, final Context context) {
        String name = placemark.getName();
        // The string resource is matched as a substring, so a name that merely includes it also
        // counts as unnamed.
        return CharSequenceUtils.isEmpty(name) || name.contains(context.getString(R.string.current_location));
    }

    public static Pair<String, Location> findResolvedName(Location loc) {
        // Returns the first cached location within 20 m in HashMap iteration order, so when two
        // cached locations are near, either may win.
        for (Location resolvedLoc : resolvedNames.keySet()) {
            if (loc.distanceTo(resolvedLoc) <= 20)
                return Pair.create(resolvedNames.get(resolvedLoc), resolvedLoc);
        }
        return null;
    }
}
