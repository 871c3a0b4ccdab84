/*
 * Forwards a long click on one child view to the adapter's long-click listener with fixed
 * positions and a null parent. The press counts as consumed only when that listener exists and
 * returns true.
 */
package com.calvalio.TAT.adapter;

import android.view.View;

class RouteChildLongClickListener implements View.OnLongClickListener {
    final RouteListAdapter adapter;
    final int groupPosition;
    final int childPosition;

    RouteChildLongClickListener(RouteListAdapter adapter, int groupPosition, int childPosition) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.childLongClickListener != null && adapter.childLongClickListener.onChildLongClick(null, v, groupPosition, childPosition, adapter.getChildId(groupPosition, childPosition));
    }
}
