/*
 * Turns an address text into a single place: doInBackground asks the platform Geocoder for at most
 * one match and wraps it in a GeocodeResult, then onPostExecute passes that result, or null, to
 * the GeocodeCallback on the main thread.
 */
package com.calvalio.TAT.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.geocoding.model.GeocodeResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks the text of an address up with the platform's Geocoder in the background and hands the
 * first place found to the callback; null when the Geocoder is missing, fails or finds nothing.
 */
public class AddressGeocodeTask extends AsyncTask<String, Void, GeocodeResult> {
    private final Context context;
    private final GeocodeCallback callback;

    public AddressGeocodeTask(Context context, GeocodeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected GeocodeResult doInBackground(String... texts) {
        // isPresent is false on devices without a geocoding backend; the result is then null and
        // no lookup is made.
        if (Geocoder.isPresent()) {
            try {
                // Only the first text passed to execute is looked up, and a maximum of 1 asks for
                // the best match alone.
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(texts[0], 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return new GeocodeResult(addresses.get(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(GeocodeResult result) {
        callback.onGeocodeResult(result);
    }
}
