/*
 * Declares a callback for long clicks on a child row of an expandable list.
 */
package com.calvalio.TAT.adapter;

import android.view.View;
import android.widget.ExpandableListView;

public interface ChildLongClickListener {
    
    public boolean onChildLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);
    
}
