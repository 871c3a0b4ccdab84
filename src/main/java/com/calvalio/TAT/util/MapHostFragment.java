/*
 * Map fragment that carries its options in its arguments and, once its activity is created, hands
 * control back to a MapLoader to configure the map.
 */
package com.calvalio.TAT.util;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

public class MapHostFragment extends SupportMapFragment {
    private MapLoader mCallback;

    public static MapHostFragment newInstance(MapLoader loader, GoogleMapOptions options) {
        MapHostFragment fragment = new MapHostFragment();
        fragment.setCallback(loader);
        Bundle b = new Bundle();
        b.putParcelable("MapOptions", options);
        fragment.setArguments(b);
        return fragment;
    }

    public void setCallback(MapLoader callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback is a plain field, not in the arguments, so a fragment recreated by the
        // system has none and skips setup.
        if (mCallback != null)
            mCallback.setUpMap();
    }
}
