/*
 * Keeps every stop announcement under way in one static list and feeds them all from a single
 * location listener. announce builds an announcement's stops from the line's itineraries, adds it,
 * and registers the listener only when the list goes from empty to one. remove takes announcements
 * out and unregisters the listener and stops the service once the list is empty. Each fix goes to
 * follow on every announcement, and follow may call remove itself when the announced stop is
 * reached. remove and toggleAnnouncement use the context kept by announce, so announce has to run
 * first.
 */
package com.calvalio.TAT.data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calvalio.TAT.loader.ItineraryLoader;
import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.service.BackgroundLocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stop announcements while riding a line: one stop of a direction, or every stop up to it. While
 * any is active, BackgroundLocationService keeps the location on; the fixes it gets, read here
 * through the passive provider, move the rider along the stops from the one nearest the rider,
 * and TransitLib.sendMessage(Stop, int) posts what is due: "next stop is" on leaving a stop,
 * "two stops away" for a single announced stop, "approaching" within APPROACHING_DISTANCE of an
 * announced stop. An announcement ends once its stop is approached. They are kept in memory, so
 * none is left once the process is gone.
 */
public class StopAnnouncement {
    /**
     * Message kinds handed to TransitLib.sendMessage together with the stop the message is about.
     */
    private static final int NEXT_STOP = 0;
    private static final int APPROACHING = 1;
    private static final int TWO_STOPS_AWAY = 2;
    /** Metres from a stop within which it is being approached. */
    private static final float APPROACHING_DISTANCE = 200f;

    /**
     * Kept in the order of the announce calls, so the last entry is always the newest;
     * getAnnouncedRoute relies on that.
     */
    private static final List<StopAnnouncement> announcements = new ArrayList<>();
    private static Context context;
    /**
     * One listener shared by all announcements, registered only while the list is not empty.
     */
    private static final LocationListener fixes = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Iterates a copy because follow can call remove, which takes the announcement out of
            // the list; iterating the live list would throw ConcurrentModificationException.
            for (StopAnnouncement announcement : new ArrayList<>(announcements)) {
                announcement.follow(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private final NearbyRoute route;
    /** The stops of the direction, from the rider's to the announced one. */
    private final List<Stop> stops;
    /**
     * True when every stop of the ride is announced, false when only the last one is.
     */
    private final boolean surrounding;
    /** The last stop come within APPROACHING_DISTANCE of, -1 before the first. */
    private int reached;
    /**
     * True while the rider counts as at stops[reached]; the first fix outside the radius posts the
     * departure message and clears it, so the message is posted once per stop.
     */
    private boolean atStop;

    /**
     * With more than one stop the first is the rider's, where the ride starts.
     */
    private StopAnnouncement(NearbyRoute route, List<Stop> stops, boolean surrounding) {
        this.route = route;
        this.stops = stops;
        this.surrounding = surrounding;
        // Example: for a ride A, B, C with surrounding off, reached starts at 0 and atStop is
        // true, so the first fix more than 200 m from A posts "two stops away" for C. A one-stop
        // ride starts at -1 and not at a stop, so it only posts on approach.
        this.reached = stops.size() > 1 ? 0 : -1;
        this.atStop = stops.size() > 1;
    }

    /**
     * Announces the stop, or with surrounding every stop up to it, in place of the line's current
     * announcement.
     */
    public static void announce(Context context, NearbyRoute route, Stop stop, boolean surrounding) {
        StopAnnouncement.context = context.getApplicationContext();
        // Any announcement of this line is dropped first, so a line has at most one. If it was the
        // only one, the listener and service stop here and are started again below.
        remove(route, null);
        // The core must be up for the itineraries and the notification.
        TransitLib.getInstance(context);

        MapItinerary[] itineraries = new ItineraryLoader(context, route, null).getItineraries();
        List<Stop> stops = new ArrayList<>();
        // The line's current direction is looked in first: a stop may be on both.
        for (int i = 0; i < itineraries.length && stops.isEmpty(); i++) {
            // Tries the current direction first and then wraps with the modulo: with 3 itineraries
            // and current index 2, the order is 2, 0, 1. The loop ends at the first direction that
            // holds the stop.
            List<Stop> direction = itineraries[(route.getCurrentDirectionIndex() + i) % itineraries.length].getStops();
            int at = indexOf(direction, stop);
            // The ride starts at the rider's stop when it comes before the announced one.
            int from = at;
            // Only stops before the announced one are scanned, and the last closest one wins. When
            // none is closest, from stays at, so the ride is just the announced stop. When at is
            // -1 the loop does not run.
            for (int j = 0; j < at; j++) {
                if (direction.get(j).isClosest()) {
                    from = j;
                }
            }
            if (at != -1) {
                // Example: with the announced stop at 5 and the closest at 2, the ride is stops 2
                // to 5, four stops.
                stops.addAll(direction.subList(from, at + 1));
            }
        }
        // The stop is on no direction, so the ride is this stop alone and is announced only when
        // approached.
        if (stops.isEmpty()) {
            stops.add(stop);
        }

        announcements.add(new StopAnnouncement(route, stops, surrounding));
        if (announcements.size() == 1) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The passive provider with 0 ms and 0 m takes every fix other clients produce.
            // BackgroundLocationService, started below, keeps such fixes coming, and they are
            // delivered on the main thread.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, fixes, Looper.getMainLooper());
        }
        context.startService(new Intent(context, BackgroundLocationService.class));
    }

    /**
     * Ends the line's announcement that has the stop.
     */
    public static void cancel(NearbyRoute route, Stop stop) {
        // With a null stop, every announcement of the line ends.
        remove(route, stop);
    }

    public static void toggleAnnouncement(NearbyRoute route, Stop stop) {
        // Ends the line's announcement that has the stop; otherwise starts one for that stop
        // alone, using the context kept from the last announce.
        if (!remove(route, stop)) {
            announce(context, route, stop, false);
        }
    }

    public static int getNumberOfActiveTripAnnouncements() {
        return announcements.size();
    }

    /** The line of the latest announcement under way, null when none is. */
    public static NearbyRoute getAnnouncedRoute() {
        return announcements.isEmpty() ? null : announcements.get(announcements.size() - 1).route;
    }

    /** The line of each announcement under way. */
    public static List<NearbyRoute> getAnnouncedRoutes() {
        List<NearbyRoute> routes = new ArrayList<>();
        for (StopAnnouncement announcement : announcements) {
            routes.add(announcement.route);
        }
        return routes;
    }

    /**
     * Removes the line's announcement (only one that has the stop, when a stop is given); once none
     * is left, the fixes are no longer read and the service is stopped.
     */
    private static boolean remove(NearbyRoute route, Stop stop) {
        boolean removed = false;
        for (StopAnnouncement announcement : new ArrayList<>(announcements)) {
            // The stop may be any stop of the ride, so cancelling with the rider's starting stop
            // also ends it.
            if (announcement.route.equals(route) && (stop == null || indexOf(announcement.stops, stop) != -1)) {
                removed = announcements.remove(announcement);
            }
        }
        // The listener is removed only when this call emptied the list; a call that removed
        // nothing leaves it alone.
        if (removed && announcements.isEmpty()) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixes);
            context.stopService(new Intent(context, BackgroundLocationService.class));
        }
        return removed;
    }

    private static int indexOf(List<Stop> stops, Stop stop) {
        for (int i = 0; i < stops.size(); i++) {
            // Stops are matched by id, so two Stop objects for the same stop count as one.
            if (stops.get(i).getId() == stop.getId()) {
                return i;
            }
        }
        return -1;
    }

    private void follow(Location location) {
        int last = stops.size() - 1;
        // The search only looks forward from the last reached stop, so the rider never moves back.
        // A later stop replaces nearest only when it is strictly closer, so ties keep the earlier
        // stop.
        int nearest = Math.max(reached, 0);
        for (int i = nearest + 1; i <= last; i++) {
            if (location.distanceTo(stops.get(i).getLocation()) < location.distanceTo(stops.get(nearest).getLocation())) {
                nearest = i;
            }
        }
        if (location.distanceTo(stops.get(nearest).getLocation()) <= APPROACHING_DISTANCE) {
            // Each stop posts its approach only the first time it comes within the radius. Stops
            // that are skipped over, for example a jump from 0 to 2, never post one.
            if (nearest > reached) {
                reached = nearest;
                atStop = true;
                if (surrounding || nearest == last) {
                    TransitLib.sendMessage(stops.get(nearest), APPROACHING);
                }
                if (nearest == last) {
                    // The announcement ends at its own stop. Removing it here is why
                    // onLocationChanged iterates over a copy.
                    remove(route, null);
                }
            }
        } else if (atStop) {
            atStop = false;
            // next never passes last, because reaching the last stop removes the announcement.
            int next = reached + 1;
            if (surrounding || next == last) {
                TransitLib.sendMessage(stops.get(next), NEXT_STOP);
            } else if (next + 1 == last) {
                TransitLib.sendMessage(stops.get(last), TWO_STOPS_AWAY);
            }
        }
    }
}
