/*
 * onCreate builds the list and sends the first request. The answer with status 3 replaces the
 * itinerary, keeps the route images in RouteBitmapCache and rewrites one label per leg. A tap
 * opens the leg at that position together with the whole itinerary. The activity is a
 * WearableManager listener from onCreate until onDestroy.
 */
package com.calvalio.TAT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvalio.TAT.dialog.ProgressDialogHelper;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.util.RouteBitmapCache;
import com.calvalio.TAT.util.ScreenLayoutHelper;
import com.calvalio.TAT.util.WearableManager;

import java.util.HashMap;

/**
 * The watch's trip screen, started for a result with the trip type (0 the most recent trip, 1 home,
 * 2 work): it asks the handheld for the trip and lists the itinerary's legs; a leg opens in
 * LegMapsActivity.
 */
public class TripPlannerActivity extends BaseWatchActivity {
    private int tripType;
    private ArrayAdapter<String> legs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, the most recent trip.
        tripType = getIntent().getIntExtra("com.calvalio.key.trip_type", 0);
        // Set before requestNearby, which reads its imageScale.
        appConstants = new WatchConstants(this);
        setContentView(R.layout.listview_container);
        setupScreen();
        // The listview_container layout must hold R.id.list inside R.id.list_container.
        listView = (ListView) listContainer.findViewById(R.id.list);
        legs = new ArrayAdapter<>(this, R.layout.cell_watch_leg);
        listView.setAdapter(legs);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TripPlannerActivity.this, LegMapsActivity.class);
                intent.putExtra("com.calvalio.key.current_itinerary", itinerary);
                // The row position is the leg's index, because tripReceiver adds exactly one label
                // per leg, in the itinerary's order.
                intent.putExtra("com.calvalio.key.routing_leg_to_map", itinerary.getLegs().get(position));
                startActivity(intent);
            }
        });
        // Runs after listView is set, because applyScreenLayout lays it out.
        setupViews();
        WearableManager.getInstance(this).addListener(this);
        // The progress dialog stays up until tripReceiver or showError hides it.
        ProgressDialogHelper.show(getFragmentManager(), rootView, listContainer);
        requestNearby();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WearableManager.getInstance(this).removeListener(this);
    }

    /**
     * Asks the handheld for the trip of this screen's type.
     */
    @Override
    protected boolean requestNearby() {
        // The base always returns true here, so the trip type is always added and sent.
        if (!super.requestNearby())
            return false;
        requestBundle.putInt("com.calvalio.key.trip_type", tripType);
        WearableManager.getInstance(this).sendToHandheld(getRequestPath(), requestBundle);
        return true;
    }

    @Override
    protected String getRequestPath() {
        return "/trip_request";
    }

    @Override
    protected int getHeaderLayoutId() {
        // -1 makes hasCustomToolbar true, so setupScreen inflates no header.
        return -1;
    }

    @Override
    protected void applyScreenLayout() {
        ScreenLayoutHelper layoutHelper = ScreenLayoutHelper.getInstance(resources);
        // A round screen lays out the list together with the screen; a square one only the screen
        // view.
        if (layoutHelper.isRound())
            layoutHelper.applyListLayout(listView, screenView);
        else
            layoutHelper.applyTo(screenView);
    }

    @Override
    protected BroadcastReceiver createReceiver() {
        return tripReceiver;
    }

    private final BroadcastReceiver tripReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only answers (status 3) change the list; every other status is ignored.
            if (intent.getIntExtra("com.calvalio.key.wearable_request_status", 0) != 3)
                return;
            itinerary = (RoutingItinerary) intent.getSerializableExtra("com.calvalio.key.itinerary");
            // The route images that come with the answer are kept in RouteBitmapCache for later
            // lookups.
            RouteBitmapCache.store((HashMap) intent.getSerializableExtra("com.calvalio.key.route_bitmaps"));
            // Cleared first, so each answer rebuilds the labels rather than adding to them.
            legs.clear();
            for (RoutingLeg leg : itinerary.getLegs()) {
                LegType type = leg.getLegType();
                // The start leg names its origin; every other leg names its destination.
                Placemark place = type == LegType.START ? leg.getFromPlacemark() : leg.getToPlacemark();
                String line = leg.getRoute() instanceof NearbyRoute ? ((NearbyRoute) leg.getRoute()).getShortName() + " " : "";
                // For example, a NearbyRoute leg with short name "42" ending at a placemark named
                // "Central" reads "42 ", then the "to" string, then " Central"; without a route or
                // a name those parts are left out.
                legs.add(line + getString(type == LegType.START ? R.string.leave : type == LegType.END ? R.string.arrive : R.string.to)
                        + (place != null && place.getName() != null ? " " + place.getName() : ""));
            }
            ProgressDialogHelper.setVisible(getFragmentManager(), false);
        }
    };
}
