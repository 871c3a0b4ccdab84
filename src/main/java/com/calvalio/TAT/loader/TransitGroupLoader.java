/*
 * Loads all route groups from the shared TransitLib instance, passing the includeInactives flag
 * fixed at construction, and caches the result until reset.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.TransitGroup;

public class TransitGroupLoader extends BaseLoader<TransitGroup[]> {

    private boolean includeInactives;

    public TransitGroupLoader(Context context, boolean includeInactives) {
        super(context);
        this.includeInactives = includeInactives;
    }

    public TransitGroup[] getAllRoutes() {
        // A different flag needs a new loader, since the field is set only in the constructor.
        return TransitLib.getInstance(getContext()).getAllRoutes(includeInactives);
    }

    @Override
    public TransitGroup[] loadInBackground() {
        return getAllRoutes();
    }
}
