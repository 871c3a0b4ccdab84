package com.calvalio.TAT.service;

/**
 * Receives the place PlaceDetailsTask found for a place reference, or null when none was found.
 */
public interface PlaceDetailsCallback extends GeocodeCallback {
}
