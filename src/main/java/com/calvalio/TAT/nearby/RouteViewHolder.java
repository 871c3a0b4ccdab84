/*
 * Holds the child views of one route cell so that NearbyRouteAdapter looks them up once, in
 * createViewHolder.
 */
package com.calvalio.TAT.nearby;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.ui.ViewPager;

class RouteViewHolder {
    public ImageView alertIcon;
    /**
     * Five slots indexed 0 to 4: alert, map, favorite, schedule and social.
     */
    public View[] actionButtons = new View[]{null, null, null, null, null};
    public View buttons;
    public View content;
    public View root;
    public TextView branchText;
    public ImageView favIcon;
    public ImageView imageLeft;
    public ImageView imageRight;
    public TextView numberText;
    public ViewPager pager;
    public ImageView pagination;
    public TextView tooltip;
}
