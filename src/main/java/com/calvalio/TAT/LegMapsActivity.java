/*
 * Shows the start and end maps for one routing leg that is passed in through the launching intent.
 * onCreate looks up the views. Each onResume reads the itinerary and leg extras, attaches both map
 * fragments and calls updateViews. updateViews decides which half of the screen is visible and
 * picks a one-map or two-map layout. Both layout paths finish in loadMaps, which starts a
 * LegMapLoader for each visible map. onPause detaches the maps, and onNewIntent swaps the intent
 * so the next resume shows the new leg.
 */
package com.calvalio.TAT;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvalio.TAT.util.ScreenLayoutHelper;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.service.LegMapLoader;
import com.calvalio.TAT.ui.WearableMapLayout;

public class LegMapsActivity extends BaseWatchActivity {

    /**
     * True for a WALK leg that has a shape. Such a leg hides the "from" half, shows only the "to"
     * map and passes 2 instead of 1 to its LegMapLoader.
     */
    boolean isPathLeg;
    private RoutingLeg leg;
    private LinearLayout container;
    private ScrollView scrollView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasCustomToolbar();

        setContentView(R.layout.leg_maps);
        super.setupScreen();
        scrollView = (ScrollView) rootView.findViewById(R.id.leg_maps_scroll_view);
        container = (LinearLayout) scrollView.findViewById(R.id.leg_maps_container);
        ScreenLayoutHelper.getInstance(resources).applyScrollLayout(headerView, scrollView, true);
        fromText = (TextView) container.findViewById(R.id.from_text);
        toText = (TextView) container.findViewById(R.id.to_text);
        fromPlacemarkName = (TextView) container.findViewById(R.id.from_placemark_name);
        toPlacemarkName = (TextView) container.findViewById(R.id.to_placemark_name);
        applyScreenLayout();
        fromMap = (WearableMapLayout) container.findViewById(R.id.from_map_container);
        toMap = (WearableMapLayout) container.findViewById(R.id.to_map_container);
    }

    private WearableMapLayout fromMap, toMap;
    private TextView fromText, toText, fromPlacemarkName, toPlacemarkName;

    @Override public void onResume() {
        super.onResume();
        // The extras are read on every resume, not once in onCreate, so a leg delivered through
        // onNewIntent replaces the old one.
        itinerary = (RoutingItinerary) getIntent().getSerializableExtra("com.calvalio.key.current_itinerary");
        leg = (RoutingLeg) getIntent().getSerializableExtra("com.calvalio.key.routing_leg_to_map");
        FragmentManager fragmentManager = getFragmentManager();
        // Both map fragments are attached even when updateViews then hides one of them with GONE.
        fromMap.showMap(fragmentManager);
        toMap.showMap(fragmentManager);
        updateViews();
    }

    @Override public void onPause() {
        super.onPause();
        FragmentManager fragmentManager = getFragmentManager();
        fromMap.hideMap(fragmentManager);
        toMap.hideMap(fragmentManager);
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in the next onResume would still return the first intent
        // and show the old leg.
        setIntent(intent);
    }

    @Override protected String getRequestPath() {
        return "";
    }

    @Override protected BroadcastReceiver createReceiver() {
        return null;
    }

    @Override protected int getHeaderLayoutId() {
        return -1;
    }

    @Override protected void applyScreenLayout() {
        // Only round screens get the leg-specific arrangement; other screens keep the layout as
        // inflated.
        if (ScreenLayoutHelper.getInstance(resources).isRound()) {
            ScreenLayoutHelper.getInstance(resources).applyLegLayout(scrollView, container, fromPlacemarkName, fromText, toPlacemarkName, toText);
        }
    }

    private boolean showFromMap;

    private boolean shouldShowFromMap() {
        return showFromMap;
    }

    private boolean showToMap;

    /**
     * showToMap is always false for a path leg, so the isPathLeg term is what makes the path's
     * single map visible.
     */
    private boolean shouldShowToMap() {
        return showToMap || isPathLeg;
    }

    private void setViewsVisibility(View map, View placeName, View text, int visibility) {
        map.setVisibility(visibility);
        placeName.setVisibility(visibility);
        text.setVisibility(visibility);
    }

    public void updateViews() {
        LegType legType = leg.getLegType();
        // Worked cases: a WALK leg with a shape gives isPathLeg true and both flags false, so only
        // toMap shows. A START leg with both placemarks shows only the from half, labelled
        // "leave". An END leg shows only the to half, labelled "arrive".
        isPathLeg = legType == LegType.WALK && leg.getShape() != null;
        showFromMap = !isPathLeg && leg.getFromPlacemark() != null && leg.getLegType() != LegType.END;
        showToMap = !isPathLeg && leg.getToPlacemark() != null && leg.getLegType() != LegType.START;

        boolean showFromView = shouldShowFromMap();
        boolean showToView = shouldShowToMap();

        setViewsVisibility(fromMap, fromPlacemarkName, fromText, showFromView ? View.VISIBLE : View.GONE);
        if (showFromView) {
            fromPlacemarkName.setText(leg.getFromPlacemark().getName());
            fromText.setText(legType == LegType.START ? R.string.leave : R.string.from);
        }
        setViewsVisibility(toMap, toPlacemarkName, toText, showToView ? View.VISIBLE : View.GONE);
        if (showToView) {
            toPlacemarkName.setText(leg.getToPlacemark().getName());
            toText.setText(legType == LegType.END ? R.string.arrive : R.string.to);
        }

        // Both halves visible means two maps at a fixed height. Otherwise one map, or none, goes
        // through the fill-the-screen path.
        if (showFromView && showToView) {
            layoutTwoMaps();
        } else {
            setSingleMapLayout();
        }
    }

    private void setSingleMapLayout() {
        scrollView.setFillViewport(true);
        // The container fills the viewport so the weighted map can take the remaining height.
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This picks fromMap only when showFromMap is set. A path leg, or a leg with neither half
        // visible, falls back to toMap.
        final View mapView = showFromMap ? fromMap : toMap;
        mapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // Once the single map is measured, fall back to the fixed-height layout if it came out too small
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The height can be 0 before the first measurement, so the listener waits for a
                // real size. It then removes itself so the check and the map load run only once.
                if (mapView.getHeight() > 0) {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int minimumHeight = isPathLeg ? resources.getDimensionPixelOffset(R.dimen.leg_map_minimum_path_leg_map_height) : resources.getDimensionPixelOffset(R.dimen.leg_map_minimum_placemark_leg_map_height);
                    // If the stretched map is shorter than the minimum, the code switches to fixed
                    // heights inside a scrolling container. Hidden views stay GONE. Both branches
                    // end in exactly one loadMaps call.
                    if (mapView.getHeight() < minimumHeight) {
                        layoutTwoMaps();
                    } else {
                        loadMaps();
                    }
                }
            }
        });
    }

    /**
     * Gives maps the fixed minimum height and lets the scroll view wrap content so they can
     * scroll. The bottom margin goes only on fromMap, which is what separates the two maps.
     */
    final void layoutTwoMaps() {
        scrollView.setFillViewport(false);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int mapMinimumHeight = isPathLeg ? resources.getDimensionPixelOffset(R.dimen.leg_map_minimum_path_leg_map_height) : resources.getDimensionPixelOffset(R.dimen.leg_map_minimum_placemark_leg_map_height);
        LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapMinimumHeight);
        mapLayoutParams.setMargins(0, 0, 0, resources.getDimensionPixelOffset(R.dimen.leg_map_bottom_margin));
        fromMap.setLayoutParams(mapLayoutParams);
        toMap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mapMinimumHeight));
        loadMaps();
    }

    /**
     * Each visible map gets its own loader. The from map uses 0; the to map uses 2 for a path leg
     * and 1 otherwise.
     */
    final void loadMaps() {
        if (shouldShowFromMap())
            new LegMapLoader(fromMap, 0, leg, this).start();
        if (shouldShowToMap())
            new LegMapLoader(toMap, isPathLeg ? 2 : 1, leg, this).start();
    }
}
