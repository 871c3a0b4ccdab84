/*
 * Fills one map of a route leg on a wearable screen. start hands the task to the shared thread
 * pool, doInBackground works out the points for the chosen mapType, and onPostExecute draws them
 * on the layout's map and hides its spinner. Types 0 and 1 give one point, drawn as a marker at a
 * fixed zoom; type 2 gives the decoded path, drawn as a polyline with the camera fitted around it.
 */
package com.calvalio.TAT.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.ui.WearableMapLayout;
import com.calvalio.TAT.util.PolylineDecoder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collections;
import java.util.List;

/**
 * Loads one map of a leg on the watch: 0 the leg's start placemark, 1 its end placemark, 2 its
 * path (a walking leg's shape, decoded off the main thread); the map's spinner goes when it shows.
 */
public class LegMapLoader extends AsyncTask<Void, Void, List<LatLng>> {
    /**
     * The zoom for maps 0 and 1, which have only a single point to frame.
     */
    private static final float PLACEMARK_ZOOM = 16;
    private final WearableMapLayout mapLayout;
    private final int mapType;
    private final RoutingLeg leg;
    private final Activity activity;

    public LegMapLoader(WearableMapLayout mapLayout, int mapType, RoutingLeg leg, Activity activity) {
        this.mapLayout = mapLayout;
        this.mapType = mapType;
        this.leg = leg;
        this.activity = activity;
    }

    public void start() {
        // The pool executor lets several leg maps load at the same time instead of queuing behind
        // the default serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected List<LatLng> doInBackground(Void... params) {
        if (mapType == 2)
            return PolylineDecoder.decodePolyline(leg.getShape());
        // Any mapType other than 2 or 0 is handled like 1 and gives the end placemark.
        return Collections.singletonList((mapType == 0 ? leg.getFromPlacemark() : leg.getToPlacemark()).getLatLng());
    }

    @Override
    protected void onPostExecute(List<LatLng> points) {
        GoogleMap map = mapLayout.getMapFragment().getMap();
        // the screen has gone since, taking the map away
        if (map == null || activity.isFinishing())
            return;
        if (mapType == 2) {
            // The bounds take in every decoded point, and the padding keeps the path's ends away
            // from the screen edge.
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (LatLng point : points)
                bounds.include(point);
            map.addPolyline(new PolylineOptions().addAll(points).color(ContextCompat.getColor(activity, R.color.main_color)));
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), activity.getResources().getDimensionPixelOffset(R.dimen.background_rectangle_horizontal_padding)));
        } else {
            map.addMarker(new MarkerOptions().position(points.get(0)).title((mapType == 0 ? leg.getFromPlacemark() : leg.getToPlacemark()).getName()));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), PLACEMARK_ZOOM));
        }
        // When the map is gone the method returns early and the spinner stays, since nothing was
        // drawn.
        mapLayout.hideProgress();
    }
}
