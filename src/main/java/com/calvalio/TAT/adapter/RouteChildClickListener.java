package com.calvalio.TAT.adapter;

import android.view.View;

/**
 * Forwards a click on a child view to the adapter's listener with a null parent view, and does
 * nothing when no listener is set.
 */
class RouteChildClickListener implements View.OnClickListener {
    final RouteListAdapter outer;
    final int groupPosition;
    final int childPosition;

    RouteChildClickListener(RouteListAdapter outer, int groupPosition, int childPosition) {
        this.outer = outer;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public void onClick(View v) {
        if (outer.childClickListener != null) {
            outer.childClickListener.onChildClick(null, v, groupPosition, childPosition, outer.getChildId(groupPosition, childPosition));
        }
    }
}
