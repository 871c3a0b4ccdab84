/*
 * Fetches one NearbyRoute for the callback in one of three ways, chosen by the create overload
 * used: a plain lookup by route id, a lookup that also selects an alarm's direction, or the
 * currently announced route with no lookup at all. The private constructor sets every field, with
 * -1 and null meaning unused, and doInBackground reads them to decide what to do. onPostExecute
 * hands the result to the callback on the main thread.
 */
package com.calvalio.TAT.service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;

/**
 * Looks a line up by its global route id through the core in the background, its directions served
 * from the stops nearest a location, and hands it to the callback; null when the core has no such
 * line. For an alarm the direction the alarm was set on is selected. Without a route id it hands
 * over the line of the trip announcement under way.
 */
public class RouteLookupTask extends AsyncTask<Void, Void, NearbyRoute> {
    private final Context context;
    private final int globalRouteId;
    private final Location location;
    private final int directionType;
    private final String groupingHeadsign;
    private final NearbyRoute announcedRoute;
    private final Callback<NearbyRoute> callback;

    private RouteLookupTask(Context context, int globalRouteId, Location location, int directionType,
                            String groupingHeadsign, NearbyRoute announcedRoute, Callback<NearbyRoute> callback) {
        this.context = context;
        this.globalRouteId = globalRouteId;
        this.location = location;
        this.directionType = directionType;
        this.groupingHeadsign = groupingHeadsign;
        this.announcedRoute = announcedRoute;
        this.callback = callback;
    }

    public static RouteLookupTask create(Context context, int globalRouteId, Location location, Callback<NearbyRoute> callback) {
        // With no alarm, directionType -1 and no headsign leave the direction the core chose.
        return new RouteLookupTask(context, globalRouteId, location, -1, null, null, callback);
    }

    /**
     * For an alarm: the direction is the one with the headsign, else the one at the index.
     */
    public static RouteLookupTask create(Context context, int globalRouteId, Location location, int directionType,
                                         String groupingHeadsign, Callback<NearbyRoute> callback) {
        return new RouteLookupTask(context, globalRouteId, location, directionType, groupingHeadsign, null, callback);
    }

    /**
     * The line of the trip announcement under way, or null when none is.
     */
    public static RouteLookupTask create(Context context, Callback<NearbyRoute> callback) {
        // The announced route is read on the calling thread when the task is created, not later
        // when it runs.
        return new RouteLookupTask(context, -1, null, -1, null, StopAnnouncement.getAnnouncedRoute(), callback);
    }

    @Override
    protected NearbyRoute doInBackground(Void... voids) {
        // A route id of -1 marks the announced-route form, and that route is returned as it is,
        // without asking the core.
        if (globalRouteId == -1) {
            return announcedRoute;
        }
        // Without a location, the stops nearest (0, 0) serve the directions.
        NearbyRoute[] routes = TransitLib.getInstance(context).getRoutes(new int[]{globalRouteId},
                location != null ? location.getLatitude() : 0, location != null ? location.getLongitude() : 0);
        // Only the first route returned is used, since the id array asks for a single line.
        if (routes == null || routes.length == 0) {
            return null;
        }
        NearbyRoute route = routes[0];
        // An index out of range, as -1, leaves the direction as it is.
        route.changeDirection(directionType);
        // A headsign match overrides the index: directionType 0 with the headsign of direction 1
        // ends on direction 1, and if several directions share the headsign, the last one wins.
        for (int i = 0; i < route.getDirections().size(); i++) {
            if (groupingHeadsign != null && groupingHeadsign.equals(route.getDirections().get(i).getHeadsign())) {
                route.changeDirection(i);
            }
        }
        return route;
    }

    @Override
    protected void onPostExecute(NearbyRoute route) {
        callback.onResult(route);
    }
}
