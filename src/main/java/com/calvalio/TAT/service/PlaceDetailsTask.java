/*
 * Reuses AddressGeocodeTask's lookup unchanged; only the callback type differs, so the reference
 * text goes to the platform Geocoder just as an address would.
 */
package com.calvalio.TAT.service;

import android.content.Context;

/**
 * Resolves a place reference, the text that names a place found online, to its coordinates and
 * address parts, as AddressGeocodeTask does for an address.
 */
public class PlaceDetailsTask extends AddressGeocodeTask {
    public PlaceDetailsTask(Context context, PlaceDetailsCallback callback) {
        super(context, callback);
    }
}
