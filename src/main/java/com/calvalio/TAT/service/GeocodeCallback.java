/*
 * A one-method listener that AddressGeocodeTask calls on the main thread with its single result,
 * or null.
 */
package com.calvalio.TAT.service;

import com.geocoding.model.GeocodeResult;

/**
 * Receives the place AddressGeocodeTask found for a text, or null when none was found.
 */
public interface GeocodeCallback {
    void onGeocodeResult(GeocodeResult result);
}
