/*
 * Builds and attaches a map fragment after a short delay, then waits until the map exists,
 * configures it and notifies the activity. run and setUpMap alternate: the first run adds the
 * fragment, the fragment calls setUpMap, and while getMap returns null setUpMap reposts run, which
 * calls setUpMap again.
 */
package com.calvalio.TAT.util;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.ui.MarkerInfoWindowAdapter;

public class MapLoader implements Runnable {
    private TransitActivity mActivity;
    private MapHostFragment mFragment;
    private GoogleMap mMap;

    public MapLoader(TransitActivity activity) {
        mActivity = activity;
        // The first run fires 500 ms later on the looper of the constructing thread.
        new Handler().postDelayed(this, 500);
    }

    /**
     * Clears the activity so any pending run or retry stops without touching it.
     */
    public void detach() {
        mActivity = null;
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public void run() {
        if (mActivity != null) {
            if (mFragment != null) {
                setUpMap();
            } else {
                GoogleMapOptions options = new GoogleMapOptions();
                options.zoomControlsEnabled(false);
                options.rotateGesturesEnabled(false);

                if (mActivity.getSelectedPlacemark() != null) {
                    LatLng target = mActivity.getSelectedPlacemark().getLatLng();
                    // A latitude of exactly 0 counts as unset: a placemark at (0, 30) with a
                    // current location known centres there instead; without one the camera stays
                    // at (0, 30).
                    if (target.latitude == 0 && mActivity.getCurrentLocation() != null)
                        target = mActivity.getCurrentLocation().getLatLng();
                    options.camera(CameraPosition.fromLatLngZoom(target, 15));
                }
                // Still null only when no placemark is selected; then the last known location is
                // used, if any.
                if (options.getCamera() == null) {
                    Location location = mActivity.getLastLocation();
                    if (location != null)
                        options.camera(CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                }

                mFragment = MapHostFragment.newInstance(this, options);
                mActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.map, mFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    final void setUpMap() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mMap = mFragment.getMap();
            if (mMap != null) {
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.setIndoorEnabled(false);
                mMap.setTrafficEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.setOnCameraChangeListener(mActivity);
                mMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(mActivity));
                if (LocationHelper.hasLocationPermission(mActivity, false))
                    mMap.setMyLocationEnabled(true);
                mActivity.onMapReady();
            } else
                new Handler().postDelayed(this, 200);
        }
    }
}
