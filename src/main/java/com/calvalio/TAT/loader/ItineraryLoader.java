/*
 * Loads the itineraries of a nearby route, optionally for one schedule item, through native code,
 * and caches the delivered result until the loader is reset; a static helper asks the native side
 * to refresh a route's vehicle location.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.ScheduleItem;

public class ItineraryLoader extends BaseLoader<MapItinerary[]> {

    private NearbyRoute route;
    private ScheduleItem scheduleItem;

    public ItineraryLoader(Context context, NearbyRoute route, ScheduleItem scheduleItem) {
        super(context, true);
        this.route = route;
        this.scheduleItem = scheduleItem;
    }

    private static native boolean updateVehicleLocation(long routeRef, long routeItem);

    private static native MapItinerary[] loadItineraries(long routeRef, long scheduleItem);

    @Override
    public MapItinerary[] loadInBackground() {
        return getItineraries();
    }

    public MapItinerary[] getItineraries() {
        // With no schedule item, ref 0 is passed to the native call.
        long scheduleItemRef = this.scheduleItem != null ? this.scheduleItem.get_ref() : 0;
        return loadItineraries(route.get_ref(), scheduleItemRef);
    }

    public static boolean refreshVehicleLocation(NearbyRoute route) {
        return updateVehicleLocation(route.get_ref(), route.get_recipeRef());
    }

}
