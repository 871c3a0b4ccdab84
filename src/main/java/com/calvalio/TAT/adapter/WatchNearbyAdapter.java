/*
 * Rows are the lines added through addServices, and getView paints each row from its NearbyRoute
 * and rebuilds its direction views every time, the chosen direction first. Expansion is a set of
 * service indexes that row taps toggle and that expandAll and resetExpansion change all at once,
 * each followed by a redraw. Direction views carry their row position and, unless chosen, their
 * direction index as tags. They send their taps to the activity's routeDirectionListener, which
 * reads the index back with getDirectionIndex.
 */
package com.calvalio.TAT.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.NearbyActivity;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.util.RouteBitmapCache;

import java.util.HashSet;

/**
 * The watch's nearby list: a row per line in the line's colours, its image and short name and its
 * chosen direction; an expanded row also lists the line's other directions, which a tap chooses. A
 * tap on a row expands or collapses it.
 */
public class WatchNearbyAdapter extends ArrayAdapter<NearbyService> {
    private final NearbyActivity activity;
    /**
     * Keyed by the service's own index, not by the row position.
     */
    private final HashSet<Integer> expanded = new HashSet<>();

    public WatchNearbyAdapter(NearbyActivity activity) {
        super(activity, R.layout.cell_watch_route);
        this.activity = activity;
    }

    public void setListView(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Any item that is not a service leaves the expansion as it is.
                if (item instanceof NearbyService) {
                    // remove returns false when the index is absent, so one pair of calls toggles
                    // it: index 7 absent is added, and a second tap removes it.
                    if (!expanded.remove(((NearbyService) item).getIndex()))
                        expanded.add(((NearbyService) item).getIndex());
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Adds the lines among the services (the handheld's list keeps empty places); returns how many.
     */
    public int addServices(NearbyService[] services) {
        // Only NearbyRoute entries are added, and getView relies on this when it casts every item
        // to NearbyRoute.
        int added = 0;
        for (NearbyService service : services) {
            if (service instanceof NearbyRoute) {
                add(service);
                added++;
            }
        }
        return added;
    }

    public void expandAll() {
        for (int i = 0; i < getCount(); i++)
            expanded.add(getItem(i).getIndex());
        notifyDataSetChanged();
    }

    public void resetExpansion() {
        expanded.clear();
        notifyDataSetChanged();
    }

    /**
     * The direction a tapped direction view offers, or -1 for the chosen one.
     */
    public int getDirectionIndex(View view) {
        Object direction = view.getTag(R.id.tag_direction);
        // The chosen direction carries a null tag, so it gives -1.
        return direction == null ? -1 : (Integer) direction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every part that changes is set again below.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.cell_watch_route, parent, false);
        NearbyRoute route = (NearbyRoute) getItem(position);
        row.setBackgroundColor(route.getColor());
        ((ImageView) row.findViewById(R.id.route_image_left)).setImageBitmap(RouteBitmapCache.get(route.getImageLeft()));
        TextView name = (TextView) row.findViewById(R.id.route_name);
        name.setText(route.getShortName());
        name.setTextColor(route.getTextColor());

        LinearLayout directions = (LinearLayout) row.findViewById(R.id.route_directions);
        // A recycled row still holds the previous row's direction views, so they are removed
        // before any are added.
        directions.removeAllViews();
        // the chosen direction first, then the others when the row is expanded
        addDirection(directions, route, position, route.getCurrentDirectionIndex());
        // The expansion test is part of the loop condition, so a collapsed row shows only the
        // chosen direction. With three directions and chosen index 1, an expanded row shows 1,
        // then 0, then 2.
        for (int i = 0; expanded.contains(route.getIndex()) && i < route.getDirections().size(); i++) {
            if (i != route.getCurrentDirectionIndex())
                addDirection(directions, route, position, i);
        }
        return row;
    }

    private void addDirection(LinearLayout directions, NearbyRoute route, int position, int index) {
        RouteDirection shown = route.getDirections().get(index);
        // The chosen direction is marked activated for its look and tagged null, so a tap on it
        // reports -1.
        boolean chosen = index == route.getCurrentDirectionIndex();
        TextView direction = (TextView) activity.getLayoutInflater().inflate(R.layout.cell_watch_direction, directions, false);
        direction.setText(activity.getString(R.string.nearby_accessibility_description, shown.getHeadsign(), shown.getMinutes()));
        direction.setTextColor(route.getTextColor());
        direction.setActivated(chosen);
        // The row position lets the shared listener find the line the tapped direction belongs to.
        direction.setTag(R.id.tag_route, position);
        direction.setTag(R.id.tag_direction, chosen ? null : index);
        direction.setOnClickListener(activity.routeDirectionListener);
        directions.addView(direction);
    }
}
