/*
 * Backs the nearby list: each NearbyService becomes a row whose kind depends on its class, and
 * each null entry becomes a button row that shows or hides inactive routes. Binding is handed to
 * per-layout helpers kept in cells. Those helpers call back into this adapter through
 * NearbyCallback to expand or collapse a row, open another screen, or read the destination
 * placemark. The selected service survives a reload only if addServices sees it again, and
 * scrollToSelection re-expands its row after layout. setListView and setFragment must be called
 * before rows are expanded, refreshed or the inactive button is clicked, because those paths
 * dereference them.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.nearby.NearbyCallback;
import com.calvalio.TAT.nearby.NearbyItemAdapter;
import com.calvalio.TAT.nearby.NearbyRouteAdapter;
import com.calvalio.TAT.nearby.NearbyTutorialAdapter;
import com.calvalio.TAT.nearby.UberCell;
import com.calvalio.TAT.routing.NearbyFragment;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyTutorial;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.ui.RouteColorDrawable;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.ViewAnimations;

public class NearbyAdapter extends ArrayAdapter<NearbyService> implements NearbyCallback {

    /**
     * Helpers keyed by the layout resource id they bind. getView stores that same id on each
     * inflated row, and refreshCells and scrollToSelection use it for lookups. route_inactive has
     * no entry because this class binds it directly.
     */
    SparseArray<NearbyItemAdapter> cells = new SparseArray<>();
    /**
     * True after the last inactive-button row was clicked to load inactive routes. clear() resets
     * it, and bindInactiveButton uses it to choose the last row's label.
     */
    boolean showingInactive;

    private NearbyFragment mFragment;
    private ListView mListView;
    /**
     * Service whose row is expanded. expandItem sets it; collapseItem clears it, and so does
     * addServices when a reload no longer contains it.
     */
    private NearbyService mSelectedService;
    private boolean mUseRouteColor;

    public void setListView(ListView mListView) {
        this.mListView = mListView;
    }

    public NearbyFragment getFragment() {
        return mFragment;
    }

    public void setFragment(NearbyFragment fragment) {
        this.mFragment = fragment;
    }

    public void setUseRouteColor(boolean mUseRouteColor) {
        this.mUseRouteColor = mUseRouteColor;
    }

    /**
     * These keys match the layouts chosen in getView, so cells.get(layout) there always finds a
     * helper for tutorial, Uber and route rows.
     */
    public NearbyAdapter(Context context) {
        super(context, R.layout.cell_nearby);
        cells.put(R.layout.cell_tutorial, new NearbyTutorialAdapter(context, this));
        cells.put(R.layout.cell_nearby, new NearbyRouteAdapter(context, this, this));
        cells.put(R.layout.cell_uber, new UberCell(context, this, this));
    }

    @SuppressLint("ViewTag")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NearbyService service = super.getItem(position);
        final int ITEM_TYPE = getItemViewType(position);

        int layout;
        // Maps view type to layout: 0 (a null item) is the inactive-routes button, 1 is a
        // tutorial, 2 is Uber, and 3 (any other service) uses the route cell, which the default
        // branch also covers.
        switch (ITEM_TYPE) {
            case 1:
                layout = R.layout.cell_tutorial;
                break;
            case 2:
                layout = R.layout.cell_uber;
                break;
            default:
                layout = R.layout.cell_nearby;
                break;
            case 0:
                layout = R.layout.route_inactive;
                break;
        }

        // The view id records which layout a row was inflated from, so a recycled view is reused
        // only for the same layout. The RouteColorDrawable is attached only at inflation, and
        // later binding code casts getBackground() back to it.
        if (convertView == null || convertView.getId() != layout) {
            convertView = LayoutInflater.from(super.getContext()).inflate(layout, parent, false);
            convertView.setId(layout);
            convertView.setBackgroundDrawable(new RouteColorDrawable(convertView.getContext()));
        }

        // A non-null row is bound by its helper, then takes colours from its own service and the
        // next one, and is re-expanded if it holds the selected service.
        switch (ITEM_TYPE) {
            case 2:
            case 1:
            case 3:
                cells.get(layout).bindView(convertView, position, service);
                updateCellBackground(convertView, position, service);
                scrollToSelection(convertView, layout, service);
                break;
            case 0:
                bindInactiveButton(convertView, position);
                break;
            default:
                break;
        }

        // This runs on every bind, so a tutorial or Uber row that scrolls back into view is
        // tracked again.
        switch (ITEM_TYPE) {
            case 1:
                AnalyticsTracker.getInstance(super.getContext()).trackAction(R.string.stats_tutorial, R.string.stats_tutorial_show);
                break;
            case 2:
                AnalyticsTracker.getInstance(super.getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_show_cell, "Uber");
                break;
            case 3:
                break;
        }

        return convertView;
    }

    @Override
    public void navigateTo(Fragment fragment, NearbyService service, TransitScreen screen) {
        Bundle args = new Bundle();
        args.putSerializable("route", service);
        fragment.setArguments(args);

        // Replaces whatever occupies R.id.screen and pushes the change onto the back stack, both
        // named after the screen enum. mFragment must be attached to an activity at this point.
        FragmentTransaction transaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.screen, fragment, screen.name());
        transaction.addToBackStack(screen.name());
        // If commit throws IllegalStateException, the exception is discarded and no navigation
        // happens.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {}
    }

    @Override
    public ListView expandItem(View v, NearbyService service, boolean forCurrentLocation) {
        // Only rows currently attached to the ListView are visited. Off-screen rows are rebuilt by
        // getView, which checks mSelectedService.
        mSelectedService = service;
        // Collapse every other cell that currently shows its buttons
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View buttons = mListView.getChildAt(i).findViewById(R.id.route_buttons);
            if (buttons != null && buttons.getVisibility() == View.VISIBLE) {
                ViewAnimations.collapse(buttons, forCurrentLocation);
                // A row with a direction pager also hides its pagination and turns off realtime in
                // its RouteDirectionAdapter.
                ViewPager pager = (ViewPager) mListView.getChildAt(i).findViewById(R.id.route_direction_pager);
                if (pager != null) {
                    mListView.getChildAt(i).findViewById(R.id.route_pagination).setVisibility(View.GONE);
                    RouteDirectionAdapter adapter = (RouteDirectionAdapter) pager.getAdapter();
                    adapter.setRealtimeEnabled(false);
                }
            }
        }
        return mListView;
    }

    @Override
    public ListView collapseItem(View v, NearbyService service, boolean forCurrentLocation) {
        // Clearing the selection stops scrollToSelection from re-expanding this row on its next
        // bind.
        mSelectedService = null;
        return mListView;
    }

    @Override
    public Placemark getPlacemark() {
        return mFragment != null ? mFragment.getToPlacemark() : null;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        NearbyService service = super.getItem(position);
        // A null item maps to 0 before any instanceof test.
        return (service == null ? 0 : service instanceof NearbyTutorial ? 1 : service instanceof NearbyUber ? 2 : 3);
    }

    @Override
    public void clear() {
        super.clear();
        showingInactive = false;
    }

    public void addServices(NearbyService[] services) {
        // Null entries are added too and become inactive-button rows; they are never compared with
        // the selection.
        boolean isContained = false;
        for (NearbyService service : services) {
            if (service != null)
                if  (service.equals(mSelectedService))
                    isContained = true;
            super.add(service);
        }

        // Drops a selection the new data no longer holds, so scrollToSelection does not look for a
        // stale service.
        if (!isContained)
            mSelectedService = null;
        // Needs at least three services, and the colour comes from the second-to-last one, e.g.
        // index 3 of a five-element array, only when that entry is not null.
        if (mUseRouteColor && services.length > 0)
            if (mListView != null && services.length - 2 > 0 && services[services.length - 2] != null)
                mListView.setBackgroundColor(services[services.length - 2].getColor());
    }

    /**
     * Rebinds visible rows in place through rebindView, using the position stored under
     * tag_route. Tags pointing past the current count are ignored.
     */
    public void refreshCells() {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View convertView = mListView.getChildAt(i);
            if (convertView.getTag(R.id.tag_route) != null) {
                final int position = (Integer) convertView.getTag(R.id.tag_route);

                if (super.getCount() > position) {
                    final NearbyService service = super.getItem(position);

                    // The helper is chosen by class. A null item, or a service of none of these
                    // three classes, is left unchanged, although getView would bind such a service
                    // with the route cell.
                    if (service instanceof NearbyTutorial)
                        cells.get(R.layout.cell_tutorial).rebindView(convertView, position, service);
                    else if (service instanceof NearbyRoute)
                        cells.get(R.layout.cell_nearby).rebindView(convertView, position, service);
                    else if (service instanceof NearbyUber)
                        cells.get(R.layout.cell_uber).rebindView(convertView, position, service);
                }
            }
        }
    }

    public void setNearbyCellFlag(boolean enable) {
        ((NearbyRouteAdapter) cells.get(R.layout.cell_nearby)).setChatEnabled(enable);
    }

    private void bindInactiveButton(View view, final int position) {
        Button inactiveButton = (Button) view.findViewById(R.id.show_inactive_button);

        // Row 0 says inactive lines are shown and is disabled. The last row offers to show
        // inactive routes, or says there are none once they are shown. Any other row offers to
        // hide them.
        if (position == 0) {
            inactiveButton.setText(R.string.showing_inactive_lines);
            inactiveButton.setEnabled(false);
        } else {
            if (showingInactive) {
                inactiveButton.setText(position == getCount() - 1 ? R.string.no_inactive_lines : R.string.hide_inactive_lines);
                inactiveButton.setEnabled(true);
            } else {
                inactiveButton.setText(position == getCount() - 1 ? R.string.show_inactive_routes : R.string.hide_inactive_lines);
                inactiveButton.setEnabled(true);
            }
        }
        inactiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Clicking the last row requests inactive routes by setting "inactive". Any other
                // row reloads without that flag and clears showingInactive.
                if (position == getCount() - 1) {
                    args.putBoolean("inactive", true);
                    showingInactive = true;
                } else
                    showingInactive = false;
                // Restarts the fragment's nearby loader with the new args, so the list is rebuilt
                // from scratch.
                getFragment().getLoaderManager().restartLoader(getFragment().getLoaderId(), args, getFragment());
                AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_nearby, R.string.stats_nearby_load_inactive_routes);
            }
        });

        // Colours come from the previous non-null item, or else the next one. For example, a null
        // at position 4 after a route at position 3 uses route 3. If neither neighbour exists,
        // fixed colours are used.
        RouteColorDrawable drawable = ((RouteColorDrawable) view.getBackground());
        NearbyService service = null;
        if (position > 0 && super.getItem(position - 1) != null)
            service = super.getItem(position - 1);
        else if (super.getCount() > position + 1 && super.getItem(position + 1) != null)
            service = super.getItem(position +1);
        if (service != null) {
            inactiveButton.setTextColor(service.getTextColor());
            drawable.setColorsFromService(service);
        } else
            drawable.setColors(0xFF2E2E2E, 0, Integer.MIN_VALUE);
        view.setBackgroundDrawable(drawable);
    }

    @SuppressLint("NewApi")
    public void scrollToSelection(final View view, final int layout, NearbyService service) {
        // Only the row holding the selected service registers a listener. service is non-null here
        // because getView calls this method only for view types 1 to 3.
        if (service.equals(mSelectedService)) {
            // Re-expand the selected cell once it has been laid out again
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself before acting, so it fires once. Platforms older
                    // than Jelly Bean offer only removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Replays a click on the laid-out row through its helper.
                    NearbyItemAdapter cell = cells.get(layout);
                    cell.onClick(view);
                }
            });
        }
    }

    private void updateCellBackground(View view, int position, NearbyService service) {
        NearbyService nextService = super.getCount() > position + 1  ? super.getItem(position + 1) : null;
        RouteColorDrawable drawable = ((RouteColorDrawable) view.getBackground());
        drawable.setColorsFromServices(service, nextService);
    }
}
