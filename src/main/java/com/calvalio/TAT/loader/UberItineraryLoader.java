/*
 * Runs in one of two modes, set before loading. With an itinerary set, it only fills in the ride
 * leg's shape from a route request. Otherwise it needs the request: it finds the ride row among
 * nearby services, asks for one route from start to end, and builds start, wait, ride and end legs
 * for every product of that row. All itineraries share one clock reading and the route's duration
 * and distance, differing only in product and wait. Finding no row or no route gives an empty
 * list.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.service.DirectionsTask;
import com.calvalio.TAT.util.UberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds Uber itineraries, one per product of the Uber row the core lists nearby: wait for the
 * car, then ride it from the start to the destination. Given an itinerary, only loads its ride
 * shape.
 */
public class UberItineraryLoader extends BaseLoader<List<RoutingItinerary>> {

    /**
     * Must be set when no itinerary is, since building reads its start and end.
     */
    private RoutingRequest request = null;
    /**
     * When set, loading only adds this itinerary's ride shape and returns it alone.
     */
    private RoutingItinerary itinerary = null;

    public UberItineraryLoader(Context context) {
        // Caching is off, so a start with a new itinerary loads that itinerary's shape.
        super(context, false);
    }

    public void setRequest(RoutingRequest request) {
        this.request = request;
    }

    public void setItinerary(RoutingItinerary itinerary) {
        this.itinerary = itinerary;
    }

    @Override
    public List<RoutingItinerary> loadInBackground() {
        return getUberItineraries();
    }

    public List<RoutingItinerary> getUberItineraries() {
        List<RoutingItinerary> itineraries = new ArrayList<>();
        // Leg 2 is the ride in the layout built below.
        if (this.itinerary != null) {
            RoutingLeg ride = this.itinerary.getLegs().get(2);
            JSONObject route = requestRoute(ride.getFromPlacemark().getLatLng(), ride.getToPlacemark().getLatLng());
            if (route != null) {
                // Stores the route's encoded overview polyline as the ride's shape. With no route
                // the shape is left as it was, and the itinerary is still returned.
                ride.setShape(route.optJSONObject("overview_polyline").optString("points"));
            }
            itineraries.add(this.itinerary);
            return itineraries;
        }

        NearbyUber uber = findUber();
        if (uber == null) {
            return itineraries;
        }
        JSONObject route = requestRoute(this.request.getStart().getLatLng(), this.request.getEnd().getLatLng());
        if (route == null) {
            return itineraries;
        }
        // The route's duration is in seconds, e.g. 600 becomes 600000 ms.
        JSONObject routeLeg = route.optJSONArray("legs").optJSONObject(0);
        long rideDuration = routeLeg.optJSONObject("duration").optLong("value") * 1000;
        // Distance in metres, as the directions response gives it.
        long rideDistance = routeLeg.optJSONObject("distance").optLong("value");
        // Read once, so every product's legs start at the same moment.
        long currentTime = new Date().getTime();

        for (int i = 0; i < uber.getDirections().size(); i++) {
            // Each itinerary gets its own row set to its product, which the bars and steps show.
            NearbyUber product = new NearbyUber();
            product.setColor(uber.getColor());
            product.setTextColor(uber.getTextColor());
            product.setUseWhiteTextColor(uber.isUseWhiteTextColor());
            product.setDirections(uber.getDirections());
            // The row differs from the found one only in its selected product index, i.
            product.setSelectedProductIndex(i);
            // Minutes become milliseconds in long arithmetic, e.g. 4 gives 240000.
            long waitDuration = UberHelper.getUberEtaMinutes(product) * 60000L;

            RoutingItinerary itinerary = new RoutingItinerary();
            itinerary.setItineraryType(RoutingItinerary.ItineraryType.UBER);
            // The product id is the current direction's global index, and the product name is its
            // headsign.
            itinerary.setProductId(product.getCurrentDirection().getGlobalDirectionIndex());
            itinerary.setProductName(product.getCurrentDirection().getHeadsign());
            itinerary.setStart(this.request.getStart());
            itinerary.setEnd(this.request.getEnd());
            itinerary.setFetchDate(System.currentTimeMillis());

            //start
            RoutingLeg firstLeg = new RoutingLeg();
            firstLeg.setLegType(RoutingLeg.LegType.START);
            firstLeg.setFromPlacemark(this.request.getStart());
            firstLeg.setStartTime(currentTime);
            itinerary.getLegs().add(firstLeg);

            //wait for the car
            RoutingLeg waitLeg = new RoutingLeg();
            waitLeg.setLegType(RoutingLeg.LegType.WAIT);
            waitLeg.setRoute(product);
            waitLeg.setStartTime(currentTime);
            // With T the current time, a 4-minute wait and a 600 s ride, the wait runs from T to
            // T+240000, the ride from T+240000 to T+840000, and the end leg ends at T+840000.
            waitLeg.setEndTime(currentTime + waitDuration);
            waitLeg.setDuration(waitDuration);
            itinerary.getLegs().add(waitLeg);

            //ride
            RoutingLeg rideLeg = new RoutingLeg();
            rideLeg.setLegType(RoutingLeg.LegType.TRANSIT);
            rideLeg.setRoute(product);
            // The ride has no short name; the product's headsign names it instead.
            rideLeg.setShortName("");
            rideLeg.setHeadsign(product.getCurrentDirection().getHeadsign());
            rideLeg.setFromPlacemark(this.request.getStart());
            rideLeg.setToPlacemark(this.request.getEnd());
            rideLeg.setStartTime(currentTime + waitDuration);
            rideLeg.setEndTime(currentTime + waitDuration + rideDuration);
            rideLeg.setDuration(rideDuration);
            rideLeg.setDistance(rideDistance);
            itinerary.getLegs().add(rideLeg);

            //end
            RoutingLeg endLeg = new RoutingLeg();
            endLeg.setLegType(RoutingLeg.LegType.END);
            endLeg.setToPlacemark(this.request.getEnd());
            endLeg.setEndTime(currentTime + waitDuration + rideDuration);
            itinerary.getLegs().add(endLeg);

            itineraries.add(itinerary);
        }
        return itineraries;
    }

    /**
     * The Uber row of the core's nearby result, or null. The nearby screen's rows are set aside
     * meanwhile, so its updates keep matching.
     */
    private NearbyUber findUber() {
        NearbyRouteLoader.pushContext();
        // The first ride-service row in the result is taken, and any others are ignored.
        NearbyResult result = new NearbyRouteLoader(getContext(), false).findNearbyRoutes();
        NearbyRouteLoader.popContext();
        if (result != null && result.getServices() != null) {
            for (NearbyService service : result.getServices()) {
                if (service instanceof NearbyUber) {
                    return (NearbyUber) service;
                }
            }
        }
        return null;
    }

    /**
     * The first driving route between the points, or null; DirectionsTask keeps the response, so
     * the shape of a built itinerary loads without a second request.
     */
    private JSONObject requestRoute(LatLng from, LatLng to) {
        JSONArray routes = new DirectionsTask(getContext(), from, to).requestDirections().optJSONArray("routes");
        if (routes != null && routes.length() > 0) {
            // Only the first of the alternative routes is used.
            return routes.optJSONObject(0);
        }
        return null;
    }
}
