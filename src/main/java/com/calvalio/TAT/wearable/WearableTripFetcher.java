/*
 * Builds a routing request for one of three trip kinds (0 most recent, 1 home, 2 work) for the
 * wearable node named by `key`. It then gets an itinerary, either by reusing a stored request that
 * is still current or by running a TripPlanLoader, and sends the itinerary or a WearableError to
 * that node through WearableManager. Control runs from requestRoute through needsNewItinerary to
 * onLoadComplete, which filters, rewrites and caches the result, then waits for RouteImageBatch
 * before sendItinerary. Two static maps keyed by node id are shared by all instances: the latest
 * fetcher per node, and a three-slot request array indexed by request type. suppressCallback drops
 * the next onLoadComplete once, and awaitingLocation lets onResult resend only after an itinerary
 * has been sent.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.calvalio.TAT.loader.TripPlanLoader;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.util.RoutingRequestCache;
import com.calvalio.TAT.util.TimeUtils;
import com.calvalio.TAT.util.WearableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WearableTripFetcher implements Loader.OnLoadCompleteListener<RoutingRequest>, Callback<Location> {
	private Context context;
	/**
	 * Private "Transit" preferences, read for the saved "last_routing" request and the
	 * "useImperialSystem" flag.
	 */
	private final SharedPreferences prefs;
	/**
	 * Request currently being served; needsNewItinerary may swap it for a stored request before
	 * onLoadComplete receives it.
	 */
	private RoutingRequest request;
	// 0: most recent trip, 1: home, 2: work
	private int requestType;
	/**
	 * Reused for every send and cleared first, so no key from an earlier message survives.
	 */
	private Bundle extras;
	/**
	 * Routes of the TRANSIT legs of currentItinerary, rebuilt by prepareItinerary and turned into
	 * images before sending.
	 */
	private ArrayList<NearbyService> nearbyRoutes;
	private RoutingItinerary currentItinerary;

	/**
	 * One-shot flag: the next onLoadComplete clears it and returns without sending anything.
	 */
	private boolean suppressCallback;
	/**
	 * False from the start of requestRoute until sendItinerary runs, so onResult does not resend
	 * while a request is in progress.
	 */
	private boolean awaitingLocation;
	/**
	 * Built once in the constructor while request is still null; requestRoute sets the real
	 * request before each load.
	 */
	private TripPlanLoader loader;

	private String key;
	private float imageScale;

	/**
	 * Latest fetcher built for each node id; building another fetcher for the same id replaces the
	 * entry.
	 */
	private static HashMap<String,WearableTripFetcher> instancesByKey = new HashMap<>();
	/**
	 * Three stored requests per node, indexed by request type; a new fetcher for the same node
	 * keeps the existing array.
	 */
	private static HashMap<String,RoutingRequest[]> requestsByKey = new HashMap<>();

	public WearableTripFetcher(String nodeId, Context context, float imageScale) {
		this.extras = new Bundle();
		this.nearbyRoutes = new ArrayList<>(8);
		this.suppressCallback = false;
		this.awaitingLocation = true;
		this.context = context;
		this.imageScale = imageScale;
		this.key = nodeId;
		prefs = this.context.getSharedPreferences("Transit", Context.MODE_PRIVATE);

		// request is null here; setRequest in requestRoute supplies it before forceLoad.
		loader = new TripPlanLoader(context, request);
		// Registers this instance so the loader's results arrive in onLoadComplete.
		loader.registerListener(0, this);

		instancesByKey.put(nodeId, this);
		// Creates the slot array only when it is missing, so requests cached by an earlier fetcher
		// for this node are kept.
		if (requestsByKey.get(nodeId) == null) {
			RoutingRequest[] requests = new RoutingRequest[3];
			requestsByKey.put(nodeId, requests);
		}
	}

	public void setSuppressCallback(boolean setting) {
		suppressCallback = setting;
	}

	/**
	 * Has no effect if no fetcher is registered for the key. Otherwise it also drops the direct
	 * onLoadComplete call made on the reuse path in requestRoute.
	 */
	public static void suppressByKey(String key) {
		WearableTripFetcher fetcher = instancesByKey.get(key);
		if (fetcher != null) {
			fetcher.setSuppressCallback(true);
		}
	}

	/**
	 * For type 1 or 2, a missing favorite is reported before a missing location. A type outside 0
	 * to 2 matches no branch, leaves request null and ends in an OTHER error; for example, type 5
	 * gives OTHER.
	 */
	public void requestRoute(int type) {
		requestType = type;
		awaitingLocation = false;
		request = null;
		WearableErrorType errorType = null;

		if (requestType == 1 || requestType == 2) {
			Location myLocation = LocationTracker.getInstance(context).getLocation();
			Placemark destination = ListenToWearablesService.getFavoritePlacemark(context, requestType);
			if (destination == null) {
				errorType = requestType == 1 ? WearableErrorType.HOME_NOT_FOUND : WearableErrorType.WORK_NOT_FOUND;
			} else {
				if (myLocation == null) {
					errorType = WearableErrorType.LOCATION_UNAVAILABLE;
				} else {
					request = buildRequest(myLocation, destination);
				}
			}
		} else if (requestType == 0) {
			// The most recent trip uses either the request stored in the Prefs, or the one stored for this key
			RoutingRequest savedRequest = RoutingRequestCache.loadRoutingRequest(prefs, "last_routing");
			// Never null here, because the constructor created the array for this key.
			RoutingRequest defaultRequest = requestsByKey.get(key)[requestType];

			// The request saved in preferences takes priority over slot 0 in memory.
			if (savedRequest != null) {
				request = savedRequest;
			} else if (defaultRequest != null){
				request = defaultRequest;
			} else {
				errorType = WearableErrorType.MOST_RECENT_TRIP_NOT_FOUND;
			}
		}

		// Catches a type outside 0 to 2, and any branch that ended without a request or an error.
		if (errorType == null && request == null) {
			errorType = WearableErrorType.OTHER;
		}

		if (errorType != null) {
			WearableError error = new WearableError(errorType, "Error while generating RoutingRequest", "/trip_request");
			WearableManager.getInstance(context).sendError(key, error);

		} else {
			PlacemarkNameResolver.resolveRequest(request, context, this);

			// needsNewItinerary runs first and, when it returns false, sets this.request to the
			// stored request. The argument passed below is read after that, so onLoadComplete
			// receives the cached request with its itineraries.
			if (!needsNewItinerary(request)) {
				onLoadComplete(null, request);
			} else {
				loader.setRequest(request);
				// Resets the loader before forceLoad so the load starts again with the new request
				// instead of keeping an earlier result.
				loader.reset();
				loader.forceLoad();
			}
		}
	}

	/**
	 * Builds a depart-now request (arriveBy false, current time) from the device's coordinates to
	 * the destination.
	 */
	private RoutingRequest buildRequest(Location currentLocation, Placemark destination) {
		Placemark origin = new Placemark(currentLocation.getLatitude(), currentLocation.getLongitude());
		RoutingRequest routingRequest = new RoutingRequest();
		routingRequest.setStart(origin);
		routingRequest.setEnd(destination);
		routingRequest.setArriveBy(false);
		routingRequest.setDate(new Date());
		return routingRequest;
	}

	/**
	 * Returns true when a fresh load is needed. It returns false only if the stored request has a
	 * usable itinerary that has not expired and has start and end points within 20 m of the new
	 * request.
	 */
	private boolean needsNewItinerary(RoutingRequest request) {
		RoutingRequest storedRequest;
		// For type 0 the stored and target requests are the same object, so the distance check
		// below passes unless the fallback replaces storedRequest.
		if (requestType == 0) {
			// For the most recent trip, the passed-in RoutingRequest is used
			storedRequest = request;
		} else {
			// For home and work, the RoutingRequest stored for this request type is used
			storedRequest = requestsByKey.get(key)[requestType];
		}

		// Without a usable stored itinerary, a new one is needed
		RoutingItinerary itinerary = findValidItinerary(storedRequest);
		if (itinerary == null) {
			return true;
		}

		long relevantTime = 0;
		// For the most recent trip, the itinerary's end time is used, otherwise its start time
		if (requestType == 0) {
			// Type 0 counts as current until the itinerary's end plus a buffer. If that time has
			// already passed, slot 0 of the in-memory array is tried instead.
			relevantTime = TimeUtils.getItineraryEndWithBuffer(itinerary);
			if (relevantTime < TimeUtils.getNowInItineraryZone(itinerary)) {
                // Fall back to the itinerary stored for this request type, if any
                if (requestsByKey.get(key)[requestType] != null) {
                    storedRequest = requestsByKey.get(key)[requestType];
                    itinerary = findValidItinerary(storedRequest);
                    relevantTime = TimeUtils.getItineraryEndWithBuffer(itinerary);
                }
			}
		} else if (requestType == 2 || requestType == 1) {
			// For home or work, an itinerary whose start time has passed counts as stale, even if
			// the trip is still in progress.
			relevantTime = itinerary.getStartTime();
		}

		if (relevantTime < TimeUtils.getNowInItineraryZone(itinerary)) {
			return true;
		}

        // The start and end locations of both requests must be close to each other
		Location requestStart = storedRequest.getStart().getLocation();
		Location requestEnd   = storedRequest.getEnd().getLocation();
		Location startTarget  =   request.getStart().getLocation();
		Location endTarget    =   request.getEnd().getLocation();

		// 20 metres. For example, a device 25 m from the stored start triggers a new load, while
		// 15 m reuses the stored result.
		float maxDistance = 20f;
		if (requestStart.distanceTo(startTarget) > maxDistance || requestEnd.distanceTo(endTarget) > maxDistance) {
			return true; // Locations moved enough to warrant a new itinerary
		}

		// The stored request is reused
		this.request = storedRequest;

		return false; // No need for a new itinerary
	}

	@Override
	public void onLoadComplete(Loader<RoutingRequest> loader, RoutingRequest result) {
		WearableError error = null;

		if (suppressCallback) {
			suppressCallback = false;
			return;
		}

		if (result == null || result.getError() != null) {
			// The loader could not complete the request
			if (result != null) {
				error = new WearableError(result.getError(), null, "/trip_request");
			} else {
				error = new WearableError(WearableErrorType.OTHER, "fetchRoutingItineraries() returned a " +
						"null RoutingRequest, or the request was invalid and had a null error", "/trip_request");
			}
			WearableManager.getInstance(context).sendError(key, error);
			return;
		}

		if (result.getItineraries() == null || result.getItineraries().isEmpty()) {
			// The loader came back with no itineraries, send error
			error = new WearableError(WearableErrorType.OTHER, "fetchRoutingItineraries() returned a " +
					"null RoutingRequest, or the request was invalid and had a null error", "/trip_request");
			WearableManager.getInstance(context).sendError(key, error);
			return;
		}

		// Picks the first itinerary in list order whose legs are all supported.
		currentItinerary = findValidItinerary(result);

		if (currentItinerary == null) {
			// Every itinerary has an unsupported leg type
			error = new WearableError(WearableErrorType.NO_TRIP_FOUND_BETWEEN_POINTS,
					"All available itineraries contained driving steps, which the wearable cannot handle at this time",
					"/trip_request");
			WearableManager.getInstance(context).sendError(key, error);
			return;
		}

		// Must run before resolveItinerary so the rewritten WALK placemarks are the ones resolved,
		// and before the services array is built from nearbyRoutes.
		prepareItinerary(currentItinerary); // Fix WALK leg placemarks, collect the transit routes
		PlacemarkNameResolver.resolveItinerary(currentItinerary, context, this);
		// Caches the whole result in the slot for this type, so the next request of the same type
		// can reuse it through needsNewItinerary.
		storeRequest(requestType, result);

		NearbyService[] services = nearbyRoutes.toArray(new NearbyService[nearbyRoutes.size()]);
		// Sending waits for this callback, so the itinerary always goes out together with whatever
		// route images were produced.
		new RouteImageBatch(services, context, imageScale, true, key, new Callback<HashMap<String, byte[]>>() {
			@Override
			public void onResult(HashMap<String, byte[]> result) {
				sendItinerary(result);
			}
		});
	}


	/**
	 * Returns null for a null request or an empty itinerary list. The cached arrays therefore need
	 * no separate emptiness check.
	 */
	private RoutingItinerary findValidItinerary(RoutingRequest request) {
		if (request == null) {
			return null;
		}

		for (RoutingItinerary itinerary : request.getItineraries()) {
			if (allLegsSupported(itinerary.getLegs())) {
				return itinerary;
			}
        }

		return null;
	}

	/**
	 * An empty leg list counts as supported. Any LegType outside the five listed cases rejects the
	 * whole itinerary.
	 */
	private boolean allLegsSupported(List<RoutingLeg> legs) {
		for (RoutingLeg leg : legs) {
			LegType legType = leg.getLegType();
			switch (legType) {
				// Currently supporting start, walk, wait, transit, end
			case START:
			case WALK:
			case WAIT:
			case TRANSIT:
			case END:
				break;
			default:
				return false;
			}
		}
		return true;
	}

	private void storeRequest(int type, RoutingRequest request) {
		// Recreates the array if it is missing. type is only 0, 1 or 2 here, because other types
		// never produce a request.
		RoutingRequest[] requests = requestsByKey.get(key);
		if (requests == null) {
			requests = new RoutingRequest[3];
			requestsByKey.put(key, requests);
		}
		requests[type] = request; // Index is equal to requestType
	}

	/**
	 * Rewrites WALK leg endpoints in place from their neighbours. For legs START, WALK, TRANSIT,
	 * the WALK takes its from-point from START's from-placemark and its to-point from TRANSIT's
	 * from-placemark. The changed itinerary is the one stored by storeRequest.
	 */
	private void prepareItinerary(RoutingItinerary currentItinerary) {
		// Clears the list so routes from the previously prepared itinerary are not sent again.
		nearbyRoutes.clear();

		List<RoutingLeg> legs = currentItinerary.getLegs();

		// Manual position counter, since the for-each loop gives no index for looking up the
		// neighbouring legs.
		int index = 0;
		for (RoutingLeg leg : legs) {
			LegType legType = leg.getLegType();

			switch (legType) {
    		case TRANSIT:
    			NearbyService currentRoute = leg.getRoute();
    			nearbyRoutes.add(currentRoute);
    			break;
    		case WALK:
    			if (index-1 >= 0) { // Ensure there is a leg before the WALK leg
        			// We need to change this WALK leg's From Placemark so it can be reverse geocoded
        			Placemark placemark = leg.getFromPlacemark();
        			RoutingLeg previousLeg = legs.get(index-1); // Ensured to be within range above

        			Placemark previousLegPlacemark;
        			// A START leg's useful point is its from-placemark; for any other leg it is
        			// the to-placemark.
        			if (previousLeg.getLegType().equals(LegType.START)) {
        				previousLegPlacemark = previousLeg.getFromPlacemark();
        			} else {
        				previousLegPlacemark = previousLeg.getToPlacemark();
        			}
        			placemark.setName(previousLegPlacemark.getName());
        			placemark.setLatitude(previousLegPlacemark.getLatitude());
        			placemark.setLongitude(previousLegPlacemark.getLongitude());
    			}

    			if (index+1 < legs.size()) { // Ensure there is a leg after the WALK leg
        			// We also need to change this WALK leg's To Placemark so it can be reverse geocoded
        			Placemark placemark = leg.getToPlacemark();
        			RoutingLeg nextLeg = legs.get(index+1); // Ensured to be within range above

        			Placemark nextLegPlacemark;
        			// An END leg's useful point is its to-placemark; for any other leg it is the
        			// from-placemark.
        			if (nextLeg.getLegType().equals(LegType.END)) {
        				nextLegPlacemark = nextLeg.getToPlacemark();
        			} else {
        				nextLegPlacemark = nextLeg.getFromPlacemark();
        			}
        			placemark.setName(nextLegPlacemark.getName());
        			placemark.setLatitude(nextLegPlacemark.getLatitude());
        			placemark.setLongitude(nextLegPlacemark.getLongitude());
    			}
    			break;
    		default:
    			break;
			}

			index++;
		}
	}

	private void sendItinerary(HashMap<String, byte[]> nearbyBitmapMap) {
		// A null map becomes an empty map, so the route_bitmaps extra is never null; onResult
		// relies on this by passing null.
		if (nearbyBitmapMap == null) {
			nearbyBitmapMap = new HashMap<>();
		}
		extras.clear();
		extras.putSerializable("com.calvalio.key.itinerary", currentItinerary);
		extras.putSerializable("com.calvalio.key.route_bitmaps", nearbyBitmapMap);
		extras.putInt("com.calvalio.key.wearable_request_status", NearbyRequestHandler.REQUEST_STATUS_JAVA_LOADED_AND_READY);
		// Defaults to false when the preference has never been set.
		extras.putBoolean("useImperialSystem", prefs.getBoolean("useImperialSystem", false));

		WearableManager.getInstance(context).sendMessage(key, "/trip_request", extras);
		// Re-enables onResult resends until the next requestRoute.
		awaitingLocation = true;
	}

	@Override
	public void onResult(Location location) {
		if (awaitingLocation) {
            sendItinerary(null);
		}
	}
}
