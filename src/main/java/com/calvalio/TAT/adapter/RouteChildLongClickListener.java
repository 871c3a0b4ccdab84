package com.calvalio.TAT.adapter;

import android.view.View;

/**
 * Returns false when no listener is set, so the long click is not consumed.
 */
class RouteChildLongClickListener implements View.OnLongClickListener {
    final RouteListAdapter outer;
    final int groupPosition;
    final int childPosition;

    RouteChildLongClickListener(RouteListAdapter outer, int groupPosition, int childPosition) {
        this.outer = outer;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public boolean onLongClick(View v) {
        return outer.childLongClickListener != null && outer.childLongClickListener.onChildLongClick(null, v, groupPosition, childPosition, outer.getChildId(groupPosition, childPosition));
    }
}
