/*
 * Finds transit routes near the user through native calls and tags the result with how it was
 * made. Until both coordinates are set, a load runs the nearby search. Once both are set, it asks
 * the native side to update routes near that point instead and wraps the services in a new result.
 * The static natives push and pop a native context and record that the nearby tutorial was seen.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyService;

public class NearbyRouteLoader extends BaseLoader {

    /**
     * -1 marks an unset coordinate; both must be set before a load takes the update path.
     */
    private int latitudeE6 = -1;
    private int longitudeE6 = -1;
    private boolean includeInactives;

    public NearbyRouteLoader(Context context, boolean includeInactives) {
        super(context);
        this.includeInactives = includeInactives;
    }

    public void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }

    public void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }

    public static native void pushContext();

    public static native void popContext();

    public static native void setHasSeenNearbyTutorial();

    private native NearbyResult findRoutesNearLocation(boolean includeInactives);

    private native NearbyService[] updateRoutesNearLocation(int latitudeE6, int longitudeE6);

    @Override
    public NearbyResult loadInBackground() {
        return findNearbyRoutes();
    }

    public NearbyResult findNearbyRoutes() {
        NearbyResult result;
        if (latitudeE6 != -1 && longitudeE6 != -1) {
            NearbyService[] services = updateRoutesNearLocation(latitudeE6, longitudeE6);
            boolean showLobby = !TransitLib.getInstance(getContext()).hasSeenLobby();
            result = new NearbyResult(0, services, showLobby);
            result.setType(NearbyResult.UPDATE);
        } else {
            result = findRoutesNearLocation(includeInactives);
            if (result != null) {
                result.setType(NearbyResult.NEARBY);
            }
        }
        if (result != null) {
            result.setContainsInactives(includeInactives);
        }
        return result;
    }
}
