/*
 * Callback telling a listener the map is ready.
 */
package com.calvalio.TAT.util;

public interface MapReadyListener {
    void onMapReady();
}
