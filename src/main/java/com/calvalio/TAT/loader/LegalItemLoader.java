/*
 * Loads the legal info items from the shared TransitLib instance; the one-argument BaseLoader
 * constructor keeps caching on, so restarts redeliver them until reset.
 */
package com.calvalio.TAT.loader;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.LegalItem;

public class LegalItemLoader extends BaseLoader<LegalItem[]> {

    public LegalItemLoader(Context context) {
        super(context);
    }

    public LegalItem[] getLegalInfos() {
        return TransitLib.getInstance(getContext()).getLegalInfos();
    }

    @Override
    public LegalItem[] loadInBackground() {
        return getLegalInfos();
    }
}
