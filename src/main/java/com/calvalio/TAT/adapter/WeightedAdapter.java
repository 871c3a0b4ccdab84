/*
 * Base list adapter with a per-position weight, 1 by default, plus hooks that map a view or an
 * item back to its position.
 */
package com.calvalio.TAT.adapter;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class WeightedAdapter extends BaseAdapter {

    public float getWeight(int index) {
        return 1F;
    }

    public abstract boolean matchesTag(View view, Object object);

    public abstract int indexOf(Object object);
}
