/*
 * Lists the stops of a route as rows with a name, an optional next departure time and a
 * StopDrawable that draws the route line beside each stop. pastIndex splits the stops into dimmed
 * earlier ones and later ones that offer a trip-announcement bell. boldIndex marks one stop in
 * bold, and both indexes are passed to the drawable. setRoute and setTimeZone must be called
 * before rows are bound, since binding reads both. Bell clicks go to the external listener with
 * the Stop as the view tag.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.ui.StopDrawable;

import java.util.ArrayList;
import java.util.TimeZone;

public class StopAdapter extends ArrayAdapter<Stop> implements OnClickListener {

    /**
     * -1 means no split: no row is dimmed and no row gets a bell.
     */
    private int pastIndex = -1;
    /**
     * -1 means no row is bold.
     */
    private int boldIndex = -1;
    private NearbyRoute route;
    private OnClickListener clickListener;
    private TimeZone timeZone;

    public StopAdapter(Context context) {
        super(context, R.layout.cell_stop, new ArrayList<Stop>());
    }

    public void setPastIndex(int pastIndex) {
        this.pastIndex = pastIndex;
    }

    public int getPastIndex() {
        return this.pastIndex;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRoute(NearbyRoute route) {
        this.route = route;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        Stop stop = super.getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.cell_stop, parent, false);
        }

        // Rows before pastIndex are half transparent; the row at pastIndex itself is not.
        setViewAlpha(convertView, (position < pastIndex ? .5f : 1f));

        TextView titleTextView = (TextView) convertView.findViewById(R.id.stop_name);
        titleTextView.setText(stop.getName());

        if (position == boldIndex) {
            titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            titleTextView.setTypeface(Typeface.DEFAULT);
        }

        TextView timeTextView = (TextView) convertView.findViewById(R.id.stop_time);
        // -1 marks a stop with no next departure, which hides the time.
        if (stop.getNextDeparture() != -1) {

            //convert utc to selected timezone before formatting it.
            long startTime = stop.getNextDeparture();
            // The device offset is removed and the selected zone's offset is added, so the
            // device-zone formatter shows that zone's clock time.
            long convertedTime = startTime - TimeZone.getDefault().getOffset(startTime);
            long newTimeWithDaylightSavings = convertedTime + timeZone.getOffset(convertedTime);
            timeTextView.setText(DateFormat.getTimeFormat(super.getContext()).format(newTimeWithDaylightSavings));
            timeTextView.setVisibility(View.VISIBLE);
        } else {
            timeTextView.setVisibility(View.GONE);
        }

        ImageView stopImageView = (ImageView) convertView.findViewById(R.id.stop_image);
        // The drawable stays on the recycled ImageView, so it is created once per row view and set
        // up again on each bind.
        StopDrawable drawable = (StopDrawable) stopImageView.getDrawable();

        if (drawable == null) {
            drawable = new StopDrawable(super.getContext());
            stopImageView.setImageDrawable(drawable);
        }

        ImageView tripAnnouncement = (ImageView) convertView.findViewById(R.id.stop_trip_announcement);
        // The bell is tinted with the route color only for white-text routes.
        tripAnnouncement.setColorFilter(route.isUseWhiteTextColor() ? route.getColor() : Color.BLACK);
        // Only stops strictly after pastIndex get a bell, and only when a split is set; e.g.
        // pastIndex 3 shows bells from row 4 on.
        if (position > pastIndex && pastIndex != -1) {
            tripAnnouncement.setVisibility(View.VISIBLE);
            tripAnnouncement.setOnClickListener(this);

            if (stop.isTripAnnouncement()) {
                tripAnnouncement.setImageResource(R.drawable.bell_active);
            } else {
                tripAnnouncement.setImageResource(R.drawable.bell);
            }
        } else {
            tripAnnouncement.setVisibility(View.GONE);
        }
        // The tag is set even when the bell is hidden, so it always holds the Stop of the row's
        // current binding.
        tripAnnouncement.setTag(R.id.tag_announcement, stop);

        drawable.setRoute(route);
        drawable.setPosition(position, super.getCount(), pastIndex, boldIndex);

        return convertView;
    }

    @SuppressLint("NewApi")
    private void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    /**
     * Refreshes the list at once because bold state is drawn by getView and by the drawable.
     */
    public void setBoldIndex(int boldIndex) {
        this.boldIndex = boldIndex;
        super.notifyDataSetChanged();
    }

    public void resetBoldIndex() {
        setBoldIndex(-1);
    }
}
