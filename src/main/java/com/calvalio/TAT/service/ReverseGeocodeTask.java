/*
 * Turns the first of the given coordinates into a one-line address in doInBackground and passes it
 * to the callback from onPostExecute. When no geocoder is present, the lookup throws or nothing is
 * found, the text is the coordinates formatted to at most four fraction digits. A successful
 * lookup also stores whether the country code is "us" under useImperialSystem in the "Transit"
 * preferences, unless that key is already set.
 */
package com.calvalio.TAT.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {
    private Context context;
    private Callback<String> callback;
    private SharedPreferences prefs;

    public ReverseGeocodeTask(Context context, Callback<String> callback) {
        this.context = context;
        this.callback = callback;
        this.prefs = this.context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
    }

    protected String geocode(LatLng... locations) {
        String address = null;

        // With no coordinates passed, null is returned and handed to the callback.
        if (locations.length > 0) {
            if (Geocoder.isPresent()) {
                Geocoder geo = new Geocoder(context, Locale.getDefault());

                try {
                    List<Address> addresses = geo.getFromLocation(locations[0].latitude, locations[0].longitude, 1);
                    if (!addresses.isEmpty()) {
                        Address result = addresses.get(0);
                        // Uses only the first line; a result with no line (max line index -1) gives
                        // null and takes the coordinate fallback.
                        address = result.getMaxAddressLineIndex() >= 0 ? result.getAddressLine(0) : null;

                        // Written once; later lookups never overwrite an existing value.
                        if (!prefs.contains("useImperialSystem")) {
                            boolean imperial = "us".equalsIgnoreCase(result.getCountryCode());
                            prefs.edit().putBoolean("useImperialSystem", imperial).apply();
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (address == null) {
                // Uses the default locale's number format, e.g. 52.370216 and 4.895168 give
                // "52.3702, 4.8952" in an English locale.
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(4);

                address = format.format(locations[0].latitude) + ", ";
                address += format.format(locations[0].longitude);
            }
        }

        return address;
    }

    protected void deliverResult(String address) {
        super.onPostExecute(address);
        callback.onResult(address);
    }

    @Override
    protected String doInBackground(LatLng... latLngs) {
        return geocode(latLngs);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
