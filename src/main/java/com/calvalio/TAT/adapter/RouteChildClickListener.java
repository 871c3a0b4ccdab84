/*
 * Forwards a click on one child view to the adapter's child click listener, if one is set, with
 * the positions fixed at creation and a null parent view.
 */
package com.calvalio.TAT.adapter;

import android.view.View;

class RouteChildClickListener implements View.OnClickListener {
    final RouteListAdapter adapter;
    final int groupPosition;
    final int childPosition;

    RouteChildClickListener(RouteListAdapter adapter, int groupPosition, int childPosition) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public void onClick(View v) {
        if (adapter.childClickListener != null) {
            adapter.childClickListener.onChildClick(null, v, groupPosition, childPosition, adapter.getChildId(groupPosition, childPosition));
        }
    }
}
