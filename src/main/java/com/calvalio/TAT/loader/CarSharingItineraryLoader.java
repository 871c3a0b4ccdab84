/*
 * Builds car-sharing trip options between the request's start and end. For each enabled
 * car-sharing system whose map layer is live, it takes up to three vehicles nearest the start. A
 * distance matrix service gives walking times from the start to each vehicle and driving times
 * from each vehicle to the end, and the vehicle with the lowest sum is kept. findClosestPlacemarks
 * fills the chosen placemarks and five parallel lists, which getCarSharingItineraries reads by the
 * same index to build START, WALK, DRIVE, PARK and END legs. When an itinerary is set instead, the
 * loader only fetches the shapes of its walk and drive legs.
 */
package com.calvalio.TAT.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.service.DirectionsTask;
import com.calvalio.TAT.service.DistanceMatrixService;
import com.calvalio.TAT.util.DistanceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarSharingItineraryLoader extends BaseLoader implements LayerManagerListener {

    /**
     * Added after the drive as the PARK leg's duration and counted in the END leg's time: 3 × 60 ×
     * 1000 = 180000 ms.
     */
    private static long parkingDurationMillis = 3 * 60 * 1000; //estimated time the user spends parking
    /**
     * Compared with the DistanceUtils distance from the start to a system's nearest vehicle; a
     * system whose nearest vehicle is this far or farther is dropped.
     */
    private static long maxWalkDistance = 2000; //2km estimated max walking distance

    private RoutingRequest request = null;
    private SharingSystem[] sharingSystems = null;
    private MapLayerController mapLayerManager = null;
    /**
     * When non-null, a load skips the search and only fills in shapes for this itinerary's legs.
     */
    private RoutingItinerary itinerary = null;
    /**
     * Chosen vehicle per kept system, in the same order as the five lists below; an entry is null
     * when no candidate had a usable duration.
     */
    private List<MapLayerPlacemark> placemarks = new ArrayList<>();
    /**
     * Parallel lists, cleared and refilled by findClosestPlacemarks; entry k belongs to placemarks
     * entry k, and durations are in milliseconds.
     */
    private List<Long> walkDurations = new ArrayList<>();
    private List<Long> driveDurations = new ArrayList<>();
    private List<Long> walkDistances = new ArrayList<>();
    private List<Long> driveDistances = new ArrayList<>();
    private List<String> productNames = new ArrayList<>();

    public CarSharingItineraryLoader(Context context) {
        // Caching is off, so every start runs a new search rather than redelivering an earlier
        // list.
        super(context, false);
    }

    public void setRequest(RoutingRequest request) {
        this.request = request;
    }

    public void setSharingSystems(SharingSystem[] sharingSystems) {
        this.sharingSystems = sharingSystems;
    }

    @Override
    public void setMapLayer(MapLayerController mapLayerController) {
        this.mapLayerManager = mapLayerController;
    }

    public void setItinerary(RoutingItinerary itinerary) {
        this.itinerary = itinerary;

    }

    /**
     * Runs on the loader's worker thread, so the network requests made below do not block the UI
     * thread.
     */
    @Override
    public List<RoutingItinerary> loadInBackground() {
        return getCarSharingItineraries();
    }

    @SuppressLint("DefaultLocale")
    public List<RoutingItinerary> getCarSharingItineraries() {
        List<RoutingItinerary> itineraries = new ArrayList<>();
        // Reuse path: legs 1 and 2 are the WALK and DRIVE legs in the order built below (0 is
        // START), so the itinerary needs at least three legs.
        if (this.itinerary != null) {
            loadLegShape(this.itinerary.getLegs().get(1));
            loadLegShape(this.itinerary.getLegs().get(2));
            itineraries.add(this.itinerary);
        } else {
            // Every leg time is an offset from this one instant. Example: walk 300000 ms and drive
            // 900000 ms give WALK 0–300000, DRIVE 300000–1200000, PARK 1200000–1380000 and END at
            // 1380000, each added to currentTime.
            long currentTime = new Date().getTime();
            LatLng from = this.request.getStart().getLatLng();
            LatLng to = this.request.getEnd().getLatLng();
            // Without a map layer controller, the placemarks and parallel lists left by the
            // previous search are read as they stand.
            if (this.mapLayerManager != null) {
                this.placemarks = findClosestPlacemarks(from, to);
            }
            // Position in the parallel lists filled by findClosestPlacemarks.
            int driveLegsIndex = 0;
            for (MapLayerPlacemark placemark : this.placemarks) {
                // A kept system none of whose candidates had a summed duration below
                // Long.MAX_VALUE yields a null placemark here.
                if (placemark != null) {
                    long walkDuration = this.walkDurations.get(driveLegsIndex);
                    long walkDistance = this.walkDistances.get(driveLegsIndex);
                    long driveDuration = this.driveDurations.get(driveLegsIndex);
                    long driveDistance = this.driveDistances.get(driveLegsIndex);

                    //Generate car sharing itinerary
                    RoutingItinerary itinerary = new RoutingItinerary();
                    itinerary.setItineraryType(RoutingItinerary.ItineraryType.CAR_SHARING);
                    // The product name is the layer name recorded when the system was kept.
                    itinerary.setProductName(this.productNames.get(driveLegsIndex));
                    itinerary.setStart(this.request.getStart());
                    itinerary.setEnd(this.request.getEnd());
                    itinerary.setFetchDate(System.currentTimeMillis());

                    //start
                    RoutingLeg firstLeg = new RoutingLeg();
                    firstLeg.setLegType(RoutingLeg.LegType.START);
                    firstLeg.setFromPlacemark(this.request.getStart());
                    firstLeg.setStartTime(currentTime);
                    itinerary.getLegs().add(firstLeg);

                    //walk
                    RoutingLeg walkLeg = new RoutingLeg();
                    walkLeg.setLegType(RoutingLeg.LegType.WALK);
                    walkLeg.setFromPlacemark(this.request.getStart());
                    walkLeg.setToPlacemark((placemark.asPlacemark()));
                    walkLeg.setTransportationMode(RoutingLeg.TransportationMode.CAR_SHARING);
                    walkLeg.setStartTime(currentTime);
                    walkLeg.setEndTime(currentTime + walkDuration);
                    walkLeg.setDuration(walkDuration);
                    walkLeg.setDistance(walkDistance);
                    itinerary.getLegs().add(walkLeg);

                    //drive
                    RoutingLeg driveLeg = new RoutingLeg();
                    driveLeg.setLegType(RoutingLeg.LegType.DRIVE);
                    driveLeg.setFromPlacemark((placemark.asPlacemark()));
                    driveLeg.setToPlacemark((this.request.getEnd()));
                    driveLeg.setTransportationMode(RoutingLeg.TransportationMode.CAR_SHARING);
                    driveLeg.setStartTime(currentTime + walkDuration);
                    // The drive leg takes its bar colour and icon from the vehicle's annotation,
                    // and the vehicle's coordinates as its previous stop.
                    driveLeg.setTimeBarColor(placemark.getAnnotationInfo().getColor());
                    driveLeg.setIconName(placemark.getAnnotationInfo().getIcon());
                    driveLeg.setPreviousStopLatitude(placemark.getLatitude());
                    driveLeg.setPreviousStopLongitude(placemark.getLongitude());
                    driveLeg.setEndTime(currentTime + walkDuration + driveDuration);
                    driveLeg.setDuration(driveDuration);
                    driveLeg.setDistance(driveDistance);
                    itinerary.getLegs().add(driveLeg);

                    //park
                    RoutingLeg parkLeg = new RoutingLeg();
                    parkLeg.setLegType(RoutingLeg.LegType.PARK);
                    parkLeg.setStartTime(currentTime + walkDuration + driveDuration);
                    parkLeg.setEndTime(currentTime + walkDuration + driveDuration + parkingDurationMillis);
                    parkLeg.setPreviousStopLatitude(placemark.getLatitude());
                    parkLeg.setPreviousStopLongitude(placemark.getLongitude());
                    parkLeg.setDuration(parkingDurationMillis);
                    // Parking covers no distance; only the fixed parking time counts.
                    parkLeg.setDistance(0);
                    itinerary.getLegs().add(parkLeg);

                    //end
                    RoutingLeg endLeg = new RoutingLeg();
                    endLeg.setLegType(RoutingLeg.LegType.END);
                    endLeg.setToPlacemark(this.request.getEnd());
                    // Same instant as the PARK leg's end, with the terms added in another order.
                    endLeg.setEndTime(walkDuration + (currentTime + driveDuration) + parkingDurationMillis);
                    itinerary.getLegs().add(endLeg);

                    itineraries.add(itinerary);
                    driveLegsIndex++;
                }
            }
        }

        return itineraries;
    }

    //Find the closest placemark in each system with the lowest duration and return a list
    private List<MapLayerPlacemark> findClosestPlacemarks(LatLng from, LatLng to) {
        // Clears the parallel lists first so that their indexes match the list this call returns.
        // Candidates of all kept systems go into one flat locations list, so that a single walking
        // request and a single driving request cover them all.
        this.walkDurations.clear();
        this.driveDurations.clear();
        this.walkDistances.clear();
        this.driveDistances.clear();
        this.productNames.clear();
        List<List<MapLayerPlacemark>> placemarks = new ArrayList<>();
        List<LatLng> locations = new ArrayList<>();

        //Order the map placemarks by distance to location. Take the 3 closest.
        for (SharingSystem system : this.sharingSystems) {
            // Only enabled systems whose trip planner engine id is exactly car-sharing are
            // searched.
            if (system.getTripPlannerEngineId().equals("car-sharing") && system.isEnabled()) {
                MapLayer layer = this.mapLayerManager.findLayerById(system.getId());
                CarActionablePlacemarkService service = null;
                boolean isValid = false;
                // instanceof is false for a missing handler, so a layer without a
                // CarActionablePlacemarkService handler, or whose service is not available, is
                // skipped.
                if (layer != null && this.mapLayerManager.getServiceHandlers().get(layer.getServiceId()) instanceof CarActionablePlacemarkService) {
                    service = ((CarActionablePlacemarkService) this.mapLayerManager.getServiceHandlers().get(layer.getServiceId()));
                    if (service != null && service.isAvailable()) {
                        isValid = true;
                    }
                }
                //check if map layer is valid
                if (layer != null && isValid) {

                    //order the placemarks by distance. Take at most 3
                    List<MapLayerPlacemark> list = findNearestPlacemarks(from, layer, 3);
                    // Only the nearest candidate is tested against maxWalkDistance; once it
                    // passes, all candidates of the system are kept.
                    if (list.size() > 0) {
                        //check if the closest is in walking distance
                        MapLayerPlacemark min = list.get(0);
                        if (DistanceUtils.distanceBetween(min.getPosition(), from) < maxWalkDistance) {
                            placemarks.add(list);
                            // Names are appended in the same order as placemarks, one per kept
                            // system.
                            this.productNames.add(layer.getName());
                            for (MapLayerPlacemark placemark : list) {
                                // Flattened in system order. Example: system A with 3 candidates
                                // and system B with 2 give locations 0–2 for A and 3–4 for B.
                                locations.add(placemark.getPosition());
                            }
                        }
                    }
                }
            }
        }

        List<MapLayerPlacemark> placemarksResponse = new ArrayList<>();

        //Run distance matrix api call for the placemarks.
        List<Pair<Long, Long>> walkingRows = fetchDistanceMatrix(Arrays.asList(from), locations, "walking");
        List<Pair<Long, Long>> drivingRows = fetchDistanceMatrix(locations, Arrays.asList(to), "driving");

        //select the the best result from the list
        if (walkingRows.size() == locations.size() && drivingRows.size() == locations.size()) {
            // Offset of the current system's first candidate in the flat rows; in the example
            // above it is 0 for A and 3 for B.
            int index = 0;
            for (List<MapLayerPlacemark> realtimePlacemarks : placemarks) {
                long minDuration = Long.MAX_VALUE;
                MapLayerPlacemark placemark = null;

                long walkDuration = Long.MAX_VALUE;
                long driveDuration = Long.MAX_VALUE;

                long walkDistance = 0;
                long driveDistance = 0;

                for (int i = 0; i < realtimePlacemarks.size(); i++) {
                    Pair<Long, Long> walking = walkingRows.get(i + index);
                    Pair<Long, Long> driving = drivingRows.get(i + index);

                    // Strict < keeps the earlier, nearer candidate on a tie. Example: sums of
                    // 900000 and 900000 keep candidate 0.
                    long duration = walking.first + driving.first;
                    if (duration < minDuration) {
                        minDuration = duration;
                        placemark = realtimePlacemarks.get(i);
                        walkDuration = walking.first;
                        driveDuration = driving.first;

                        walkDistance = walking.second;
                        driveDistance = driving.second;
                    }
                }

                // One entry per kept system is added even when placemark is null, so these lists
                // stay the same length as placemarksResponse.
                this.walkDistances.add(walkDistance);
                this.walkDurations.add(walkDuration);

                this.driveDistances.add(driveDistance);
                this.driveDurations.add(driveDuration);

                placemarksResponse.add(placemark);
                index += realtimePlacemarks.size();
            }
        }

        return placemarksResponse;
    }

    //Run distance matrix api request & return (duration in ms, distance) pairs
    @SuppressLint("DefaultLocale")
    private List<Pair<Long, Long>> fetchDistanceMatrix(List<LatLng> from, List<LatLng> to, String mode) {
        // Any exception ends parsing and returns the pairs read so far, possibly none; the caller
        // detects this by comparing sizes.
        List<Pair<Long, Long>> results = new ArrayList<>();

        try {
            DistanceMatrixService service = new DistanceMatrixService(getContext(), from, to, mode);
            JSONObject response = service.requestDistanceMatrix();

            JSONArray array = response.optJSONArray("rows");
            // Rows come one per origin with one element per destination, so pairs are read in
            // row-major order: origin 0 to every destination, then origin 1, and so on.
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                JSONArray elements = itemJson.optJSONArray("elements");
                for (int j = 0; j < elements.length(); j++) {
                    JSONObject element = elements.optJSONObject(j);
                    long distance = element.optJSONObject("distance").optLong("value", Long.MAX_VALUE);
                    long duration = element.optJSONObject("duration").optLong("value", Long.MAX_VALUE);
                    // Scaled by 1000 to milliseconds, the unit the leg times use.
                    duration = duration * 1000;

                    results.add(new Pair<Long, Long>(duration, distance));
                }
            }
        } catch (Exception ex) {
        }

        return results;
    }

    //return the placemarks of the layer closest to the position, at most take of them
    private List<MapLayerPlacemark> findNearestPlacemarks(final LatLng position, MapLayer layer, int take) {
        // Sorts the layer's own list in place by DistanceUtils distance to position, nearest
        // first, then returns a new list of at most take entries.
        List<MapLayerPlacemark> placemarks = layer.getPlacemarks();
        if (placemarks != null && placemarks.size() > 1) {
            Collections.sort(placemarks, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    LatLng position1 = ((MapLayerPlacemark) o1).getPosition();
                    LatLng position2 = ((MapLayerPlacemark) o2).getPosition();
                    double distanceToo1 = DistanceUtils.distanceBetween(position, position1);
                    double distanceToo2 = DistanceUtils.distanceBetween(position, position2);
                    // Returns 0 when two distances are equal.
                    return Double.compare(distanceToo1, distanceToo2);
                }
            });
            // Example: 5 placemarks and take 3 give 3; 2 placemarks give 2.
            int newSize = Math.min(placemarks.size(), take);
            // A copy: the layer's list changes when the map refreshes the layer.
            placemarks = new ArrayList<>(placemarks.subList(0, newSize));
        } else {
            placemarks = new ArrayList<>();
        }
        return placemarks;
    }

    /**
     * Fetches directions between the leg's two placemarks and stores the first route's encoded
     * overview polyline as its shape. WALK legs ask for walking mode, and other legs use the
     * DirectionsTask default. Any failure, or a response without routes, leaves the shape as it
     * was.
     */
    public void loadLegShape(RoutingLeg leg) {
        try {
            DirectionsTask task = new DirectionsTask(getContext(), leg.getFromPlacemark().getLatLng(), leg.getToPlacemark().getLatLng());
            if (leg.getLegType() == RoutingLeg.LegType.WALK) {
                task.setMode("walking");
            }
            JSONObject directions = task.requestDirections();
            JSONArray paths = directions.optJSONArray("routes");
            if (paths != null && paths.length() > 0) {
                JSONObject overviewPolyline =
                        paths.optJSONObject(0).optJSONObject("overview_polyline");
                String encodedShape = overviewPolyline.optString("points");
                leg.setShape(encodedShape);
            }
        } catch (Exception ex) {
        }
    }
}
