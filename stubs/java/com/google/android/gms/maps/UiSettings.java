package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps UiSettings: which of the map's own controls are shown.
 * The stand-in map draws no controls; it keeps the choices.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
