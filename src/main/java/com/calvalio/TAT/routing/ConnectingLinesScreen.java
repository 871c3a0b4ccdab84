package com.calvalio.TAT.routing;

import android.app.Activity;
import android.location.Location;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;

public class ConnectingLinesScreen extends NearbyFragment {

    public ConnectingLinesScreen() {
        super(TransitScreen.CONNECTING_LINES);
    }

    @Override
    public int getLoaderId() {
        return R.id.loader_connecting_lines;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pushed on attach and popped in onDetach(), so the two calls must stay paired or the loader
        // context stack drifts.
        NearbyRouteLoader.pushContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NearbyRouteLoader.popContext();
        // Once its own loader context is popped, the current location is sent to TransitLib again
        // so that underlying screens reload for it. MapBaseScreen keeps its activity after
        // detaching, so getLocationHelper() still gives the activity's helper here.
        Location location = super.getLocationHelper().getLocation();
        if (location != null) {
            TransitLib.getInstance(super.getActivity()).appDidChangeLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), false);
        }
    }

}
