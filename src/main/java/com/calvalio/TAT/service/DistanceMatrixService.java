/*
 * Builds a Distance Matrix request URL from the origins, the destinations and the mode given at
 * construction, sends it through a BaseOnlineSource and returns the parsed JSON reply. Nothing is
 * sent until requestDistanceMatrix is called, and each call sends a fresh request. Network and
 * signing failures surface as the declared exceptions.
 */
package com.calvalio.TAT.service;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.data.HttpException;

import java.io.IOException;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONObject;

/**
 * Asks the Distance Matrix API for the distance and duration from each origin to each destination
 * in the given mode ("walking", "driving"). The answer has one row per origin and one element per
 * destination in it.
 */
public class DistanceMatrixService {
    private BaseOnlineSource source;
    private List<LatLng> origins;
    private List<LatLng> destinations;
    private String mode;

    public DistanceMatrixService(Context context, List<LatLng> origins, List<LatLng> destinations, String mode) {
        this.source = new BaseOnlineSource(context, false);
        this.origins = origins;
        this.destinations = destinations;
        this.mode = mode;
    }

    public JSONObject requestDistanceMatrix() throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        StringBuilder url = new StringBuilder();
        // Parameters are appended without encoding, except the "|" between locations, so the mode
        // has to be a plain word such as walking.
        url.append("https://maps.googleapis.com/maps/api/distancematrix/json?key=");
        url.append("YOUR_GOOGLE_API_KEY");
        url.append("&origins=");
        appendLocations(url, this.origins);
        url.append("&destinations=");
        appendLocations(url, this.destinations);
        url.append("&mode=");
        url.append(this.mode);
        return this.source.request(url.toString()).toJsonObject();
    }

    /**
     * Locations as "lat,lng" separated by an encoded "|".
     */
    private static void appendLocations(StringBuilder url, List<LatLng> locations) {
        // For example, the points (1.5, 2.5) and (3, 4) become "1.5,2.5%7C3.0,4.0"; an empty list
        // appends nothing and leaves the parameter empty.
        for (int i = 0; i < locations.size(); i++) {
            if (i > 0) {
                url.append("%7C");
            }
            url.append(locations.get(i).latitude);
            url.append(",");
            url.append(locations.get(i).longitude);
        }
    }
}
