/*
 * Searches the platform Geocoder for a query and turns the hits into placemarks. doInBackground
 * geocodes the query, copies each address's parts into a Placemark and drops names already in the
 * history, then onPostExecute hands the list to the callback on the main thread. The query is
 * copied to a String at construction, so later edits to the CharSequence do not change the search.
 */
package com.calvalio.TAT.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.geocoding.model.GeocodeResult;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.model.cpp.Placemark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks the query up as a place with the platform's Geocoder in the background, around the given
 * location when there is one. The places found become GOOGLE_RESULT placemarks, without those whose
 * name (ignoring case) is already in the history, and go to the callback; null when the Geocoder is
 * missing or fails.
 */
public class PlacemarkSearchTask extends AsyncTask<Void, Void, List<Placemark>> {
    /**
     * At most five places are requested; removing history matches can leave fewer, down to an
     * empty list.
     */
    private static final int MAX_RESULTS = 5;
    /**
     * Half the side of the box searched around the location, in degrees: about the 100 km within
     * which SearchSuggestionAdapter offers the nearby actions.
     */
    private static final double SEARCH_BOX = 1.0;

    private final Context context;
    private final String query;
    private final LatLng location;
    private final List<Placemark> history;
    private final Callback<List<Placemark>> callback;

    public PlacemarkSearchTask(Context context, CharSequence query, LatLng location, List<Placemark> history,
                               Callback<List<Placemark>> callback) {
        this.context = context;
        this.query = query.toString();
        this.location = location;
        this.history = history;
        this.callback = callback;
    }

    @Override
    protected List<Placemark> doInBackground(Void... voids) {
        if (!Geocoder.isPresent()) {
            // Null, rather than an empty list, tells the callback the search could not run.
            return null;
        }
        List<Address> addresses;
        try {
            // With a location at (48, 2) the search is limited to the box from (47, 1) to (49, 3);
            // without one, the search is not bounded.
            Geocoder geo = new Geocoder(context, Locale.getDefault());
            // A latitude of 0 counts as no location, as in PlacemarkFilter.
            addresses = location != null && location.latitude != 0
                    ? geo.getFromLocationName(query, MAX_RESULTS, location.latitude - SEARCH_BOX, location.longitude - SEARCH_BOX,
                    location.latitude + SEARCH_BOX, location.longitude + SEARCH_BOX)
                    : geo.getFromLocationName(query, MAX_RESULTS);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed lookup, such as one without network, also yields null.
            return null;
        }

        List<Placemark> placemarks = new ArrayList<>();
        for (Address address : addresses) {
            GeocodeResult result = new GeocodeResult(address);
            // The placemark takes its name and coordinates from the GeocodeResult wrapper rather
            // than from the raw Address.
            Placemark placemark = new Placemark(result.getAddress(), result.getLatitude(), result.getLongitude());
            placemark.setLocality(result.getLocality());
            placemark.setSubLocality(result.getSubLocality());
            placemark.setCountry(result.getCountry());
            placemark.setCountryCode(result.getCountryCode());
            placemark.setLocationType(Placemark.LocationType.GOOGLE_RESULT);
            if (!isInHistory(placemark)) {
                placemarks.add(placemark);
            }
        }
        return placemarks;
    }

    private boolean isInHistory(Placemark match) {
        if (history != null) {
            for (Placemark placemark : history) {
                // Null entries in the history are skipped, and names are compared without regard
                // to case, so "Main St" and "main st" count as the same place.
                if (placemark != null && match.getName().equalsIgnoreCase(placemark.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(List<Placemark> result) {
        callback.onResult(result);
    }
}
