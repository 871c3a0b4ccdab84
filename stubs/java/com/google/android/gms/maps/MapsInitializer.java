package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Play services' maps MapsInitializer: readies the maps classes before a map
 * exists. The stand-in has nothing to load, so it always succeeds (0, ConnectionResult.SUCCESS).
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
