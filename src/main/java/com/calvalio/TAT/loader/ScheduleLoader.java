/*
 * Loads a route's schedules through native code, making sure the shared TransitLib instance exists
 * first. The loadMore flag, fixed at construction, picks between fetching schedules for the route
 * (and for a stop, if given) and loading further schedules for it. Static helpers add or remove a
 * native observer and ask for a route's schedule to be updated.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.Stop;

public class ScheduleLoader extends BaseLoader<RouteSchedule[]> {

    private boolean loadMore;
    private NearbyRoute route;
    private Stop stop;

    public ScheduleLoader(Context context, NearbyRoute route, Stop stop, boolean loadMore) {
        super(context);
        this.route = route;
        this.stop = stop;
        this.loadMore = loadMore;
    }

    private native RouteSchedule[] fetchSchedules(long routeRef, long routeItem, long stop);

    private native RouteSchedule[] loadMoreSchedules(long routeRef);

    public static native void addObserver();

    public static native void removeObserver();

    private static native void updateSchedule(long routeRef);

    /**
     * Lets callers tell a load-more result from a fresh fetch.
     */
    public boolean isLoadingMore() {
        return loadMore;
    }

    @Override
    public RouteSchedule[] loadInBackground() {
        return getSchedules();
    }

    public RouteSchedule[] getSchedules() {
        // ensures the TransitLib instance exists before calling into native code
        TransitLib.getInstance(getContext());
        RouteSchedule[] schedules;
        if (loadMore) {
            schedules = loadMoreSchedules(route.get_ref());
        } else {
            // Without a stop, ref 0 is passed to the native fetch.
            long stopRef = this.stop != null ? this.stop.get_ref() : 0;
            schedules = fetchSchedules(route.get_ref(), route.get_recipeRef(), stopRef);
        }
        return schedules;
    }

    public static void updateSchedule(NearbyRoute route) {
        updateSchedule(route.get_ref());
    }

}
