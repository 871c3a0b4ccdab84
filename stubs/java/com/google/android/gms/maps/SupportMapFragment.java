package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' maps SupportMapFragment: a support-library fragment whose view
 * is the stand-in map's plain view. The map starts as the GoogleMapOptions in the arguments under
 * "MapOptions" say, and is there from the first onCreateView on.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            Bundle args = getArguments();
            map = new GoogleMap(inflater.getContext(), args != null ? (GoogleMapOptions) args.getParcelable("MapOptions") : null);
        }
        return map.view;
    }

    /** Null until the fragment's view is made. */
    public GoogleMap getMap() {
        return map;
    }
}
