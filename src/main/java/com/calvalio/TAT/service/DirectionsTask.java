/*
 * Requests directions between two points from the Google Directions web service and returns the
 * parsed JSON response. Responses live in a static map keyed by the full request URL, which all
 * instances share for the life of the process. Repeating the same origin, destination and mode
 * therefore skips the network.
 */
package com.calvalio.TAT.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.BaseOnlineSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DirectionsTask extends DialogAsyncTask {
    private static Map<String, JSONObject> responseCache = new HashMap<String, JSONObject>();
    /**
     * Sent as the mode parameter; setMode must be called before the task runs, because
     * requestDirections reads it when it builds the URL.
     */
    private String mode = "driving";
    private BaseOnlineSource directionsSource;
    private LatLng origin;
    private LatLng destination;

    @Override
    public Object fetch() {
        // Runs on the worker thread through DialogAsyncTask.doInBackground; the one-argument super
        // constructor means no progress dialog is shown.
        return requestDirections();
    }

    public DirectionsTask(Context context, LatLng origin, LatLng destination) {
        super(context);
        this.directionsSource = new BaseOnlineSource(context, false);
        this.origin = origin;
        this.destination = destination;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public JSONObject requestDirections() {
        JSONObject response;
        StringBuilder url = new StringBuilder();
        url.append("https://maps.googleapis.com/maps/api/directions/json?key=");
        url.append("YOUR_GOOGLE_API_KEY");
        url.append("&origin=");
        url.append(this.origin.latitude);
        url.append(",");
        url.append(this.origin.longitude);
        url.append("&destination=");
        url.append(this.destination.latitude);
        url.append(",");
        url.append(this.destination.longitude);
        url.append("&mode=");
        url.append(this.mode);
        // The key is the whole URL, for example ending
        // "&origin=1.5,2.5&destination=3.0,4.0&mode=driving", so a different mode or coordinate is
        // a separate entry.
        if (responseCache.containsKey(url.toString())) {
            response = responseCache.get(url.toString());
        } else {
            try {
                response = this.directionsSource.request(url.toString()).toJsonObject();
                responseCache.put(url.toString(), response);
            } catch (Exception e) {
                if (TransitActivity.debugBuild) {
                    Log.e("Transit", "Error calling Directions API", e);
                }
                response = new JSONObject();
            }
        }
        return response;
    }
}
