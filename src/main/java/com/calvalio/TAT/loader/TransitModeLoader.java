/*
 * Loads transit modes and sharing systems from the shared TransitLib instance in one background
 * load, cached until reset.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.TransitMode;

public class TransitModeLoader extends BaseLoader<TransitMode[][]> {

    public TransitModeLoader(Context context) {
        super(context);
    }

    public TransitMode[][] getTransitModes() {
        TransitLib instance = TransitLib.getInstance(getContext());
        TransitMode[] transitModes = instance.getTransitModes();
        TransitMode[] sharingSystems = instance.getSharingSystems();
        // Index 0 holds the transit modes and index 1 the sharing systems.
        return new TransitMode[][]{transitModes, sharingSystems};
    }

    @Override
    public TransitMode[][] loadInBackground() {
        return getTransitModes();
    }
}
