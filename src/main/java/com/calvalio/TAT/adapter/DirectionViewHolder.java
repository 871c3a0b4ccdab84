/*
 * Holds no logic: its public fields are set when a page's views are first found and read on every
 * later bind, so a reused page needs no new lookups.
 */
package com.calvalio.TAT.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.model.cpp.RouteDirection;

/**
 * Views of one direction page, found once by RouteDirectionAdapter and stored in the view tag.
 */
class DirectionViewHolder {
    public RouteDirection direction;
    public ImageView image;
    public TextView name;
    public TextView stopName;
    public ImageView noService;
    public TextView timeMin;
    public TextView minutes;
    public TextView time;
    public TextView time2;
    public TextView time3;
    public FrameLayout realtime;
    public FrameLayout realtime2;
    public FrameLayout realtime3;
    public View minuteContainer;
    public ImageView alertDown;
}
