/*
 * Turns a RoutingRequest into a planner query, fetches it through BaseOnlineSource.request, and
 * writes the answer back into the same request object, which is also returned. planTrip builds the
 * parameters, reads each itinerary, and then works out one time scale over all of them. readLeg
 * converts a leg and passes its nested objects to readPlacemark and readRoute. The request's old
 * itineraries and error are cleared only after the answer has been fetched and parsed as JSON, so
 * an exception thrown before that leaves them as they were.
 */
package com.calvalio.TAT.data;

import android.content.Context;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.util.StreamUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online trip planner. A trip is asked for with a GET on the API's /v3/plan carrying the
 * request's ends ("from", "to" as "lat,lng"), its time in milliseconds ("time", left out for now),
 * "arriveBy", "walkingOnly", "minimizeWalking" (the Options' "Minimize walking", on by default)
 * and "feedId" when set.
 * The answer is {"itineraries": [{"legs": [leg, ...]}, ...]}, a leg holding RoutingLeg's fields:
 * legType (a LegType name), fromPlacemark and toPlacemark ({id, name, latitude, longitude}),
 * startTime, endTime, duration and waitDuration in milliseconds, distance in metres, shape (an
 * encoded polyline), timeZone (an id), shortName, headsign, route (globalRouteID, feedID, name,
 * shortName, color, textColor, useWhiteTextColor, imageLeft, imageRight) and intermediateStops
 * (placemarks). The START leg leaves from the request's start and the END leg arrives at its end.
 * A trip that can't be planned is answered with {"error": an ErrorType name} and, when the server
 * has text of its own, errorTitle and errorMessage.
 */
public class TripPlanner extends BaseOnlineSource {

    public TripPlanner(Context context) {
        super(context, true);
    }

    /**
     * Fills the request's itineraries, or its error, from the planner's answer. All itineraries
     * get one scale: the span from the earliest start to the latest end fills the screen width
     * inside the bars' padding.
     */
    public RoutingRequest planTrip(RoutingRequest request, int screenWidth) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, JSONException {
        // LinkedHashMap keeps insertion order, so the parameters appear in the URL in the order
        // they are put here.
        Map<String, String> params = new LinkedHashMap<>();
        // Coordinates are joined with Java's default double formatting, for example "52.5,13.4".
        params.put("from", request.getStart().getLatitude() + "," + request.getStart().getLongitude());
        params.put("to", request.getEnd().getLatitude() + "," + request.getEnd().getLongitude());
        if (request.getDate() != null) {
            params.put("time", String.valueOf(request.getDate().getTime()));
        }
        params.put("arriveBy", String.valueOf(request.isArriveBy()));
        params.put("walkingOnly", String.valueOf(request.isWalkingOnly()));
        // Preference file "Transit" in private mode (0), key mini_walk; a missing key sends true.
        params.put("minimizeWalking", String.valueOf(getContext().getSharedPreferences("Transit", 0).getBoolean("mini_walk", true)));
        if (request.getFeedId() != null) {
            params.put("feedId", request.getFeedId());
        }
        String url = getContext().getString(R.string.api_url) + "/v3/plan?" + StreamUtils.encodeParams(params);

        // Network, HTTP, signing and JSON errors propagate from here before any field of the
        // request is changed.
        JSONObject answer = request(url).toJsonObject();
        request.setError(null);
        request.setErrorTitle(null);
        request.setErrorMessage(null);
        // Cleared so that a repeated call on the same request replaces its itineraries instead of
        // adding to them.
        request.getItineraries().clear();
        if (answer.has("error")) {
            // valueOf throws IllegalArgumentException for a name that ErrorType lacks, and that
            // exception propagates.
            request.setError(ErrorType.valueOf(answer.getString("error")));
            request.setErrorTitle(answer.optString("errorTitle", null));
            request.setErrorMessage(answer.optString("errorMessage", null));
            return request;
        }

        JSONArray itineraries = answer.getJSONArray("itineraries");
        // Every itinerary of one answer gets the same fetch time.
        long fetchDate = System.currentTimeMillis();
        // first starts at Long.MAX_VALUE and last at 0, so the first itinerary sets both.
        long first = Long.MAX_VALUE;
        long last = 0;
        for (int i = 0; i < itineraries.length(); i++) {
            RoutingItinerary itinerary = new RoutingItinerary();
            itinerary.setStart(request.getStart());
            itinerary.setEnd(request.getEnd());
            itinerary.setFetchDate(fetchDate);
            JSONArray legs = itineraries.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                itinerary.getLegs().add(readLeg(legs.getJSONObject(j), request));
            }
            request.getItineraries().add(itinerary);
            first = Math.min(first, itinerary.getStartTime());
            last = Math.max(last, itinerary.getEndTime());
        }

        // Skipped when there are no itineraries, because first stays at MAX_VALUE, and when all
        // share one instant; both cases would divide by zero or less. Example: width 1080 with 40
        // px padding over a 60-minute span gives (1080 - 80) / 60 ≈ 16.7 pixels per minute.
        if (last > first) {
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.timebar_padding);
            float pixelsPerMinute = (screenWidth - 2 * padding) / ((last - first) / 60000f);
            for (RoutingItinerary itinerary : request.getItineraries()) {
                itinerary.setPixelsPerMinute(pixelsPerMinute);
            }
        }
        return request;
    }

    private static RoutingLeg readLeg(JSONObject json, RoutingRequest request) throws JSONException {
        RoutingLeg leg = new RoutingLeg();
        leg.setLegType(RoutingLeg.LegType.valueOf(json.getString("legType")));
        // START and END legs reuse the request's own placemarks instead of the ones the server
        // sends.
        leg.setFromPlacemark(leg.getLegType() == RoutingLeg.LegType.START ? request.getStart() : readPlacemark(json.optJSONObject("fromPlacemark")));
        leg.setToPlacemark(leg.getLegType() == RoutingLeg.LegType.END ? request.getEnd() : readPlacemark(json.optJSONObject("toPlacemark")));
        // Missing times and durations are read as 0.
        leg.setStartTime(json.optLong("startTime"));
        leg.setEndTime(json.optLong("endTime"));
        leg.setDuration(json.optLong("duration"));
        leg.setWaitDuration(json.optLong("waitDuration"));
        leg.setDistance(json.optDouble("distance", 0));
        leg.setShape(json.optString("shape", null));
        if (json.has("timeZone")) {
            // TimeZone.getTimeZone returns GMT for an id it does not know.
            leg.setTimeZone(TimeZone.getTimeZone(json.getString("timeZone")));
        }
        leg.setShortName(json.optString("shortName", null));
        leg.setHeadsign(json.optString("headsign", null));
        // null when the leg has no route object.
        leg.setRoute(readRoute(json.optJSONObject("route")));
        JSONArray stops = json.optJSONArray("intermediateStops");
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                leg.getIntermediateStops().add(new Stop(readPlacemark(stops.getJSONObject(i))));
            }
        }
        return leg;
    }

    private static Placemark readPlacemark(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Latitude and longitude are required, and getDouble throws JSONException without them; a
        // missing id becomes -1.
        Placemark placemark = new Placemark(json.optString("name", null), json.getDouble("latitude"), json.getDouble("longitude"));
        placemark.setId(json.optInt("id", -1));
        return placemark;
    }

    private static NearbyRoute readRoute(JSONObject json) {
        if (json == null) {
            return null;
        }
        NearbyRoute route = new NearbyRoute();
        route.setGlobalRouteID(json.optInt("globalRouteID"));
        route.setFeedID(json.optInt("feedID"));
        route.setName(json.optString("name", null));
        // optString without a fallback gives "" for a missing shortName, while a missing name
        // stays null.
        route.setShortName(json.optString("shortName"));
        route.setColor(json.optInt("color"));
        route.setTextColor(json.optInt("textColor"));
        route.setUseWhiteTextColor(json.optBoolean("useWhiteTextColor"));
        route.setImageLeft(json.optString("imageLeft", null));
        route.setImageRight(json.optString("imageRight", null));
        return route;
    }
}
