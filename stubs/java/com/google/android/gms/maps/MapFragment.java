package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' maps MapFragment: a framework fragment whose view is the
 * stand-in map's plain view, started as the given options say.
 */
public class MapFragment extends Fragment {

    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        map = new GoogleMap(inflater.getContext(), args != null ? (GoogleMapOptions) args.getParcelable("MapOptions") : null);
        return map.view;
    }

    /** Null until the fragment's view is made. */
    public GoogleMap getMap() {
        return map;
    }
}
