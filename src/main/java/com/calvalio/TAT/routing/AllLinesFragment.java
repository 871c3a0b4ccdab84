/*
 * Shows every transit line as an expandable list of route groups, narrowed by the text in the
 * search field. Data comes from a TransitGroupLoader, and each finished load reapplies the current
 * filter and schedules run() three seconds later, which restarts the loader, so the list keeps
 * reloading while the fragment is added. Tapping a route opens a RouteMapFragment for it, and a
 * long press flips its favourite flag, saves it through TransitLib and reloads the list.
 */
package com.calvalio.TAT.routing;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.ChildLongClickListener;
import com.calvalio.TAT.adapter.RouteListAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.TransitGroupLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.util.AnalyticsTracker;

public class AllLinesFragment extends BaseScreenFragment implements LoaderManager.LoaderCallbacks<TransitGroup[]>, TextWatcher, AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener, ChildLongClickListener, Runnable {

    EditText searchField;
    private ExpandableListView routeList;
    private RouteListAdapter routeAdapter;
    private TextView emptyView;

    private Handler handler = new Handler();

    public AllLinesFragment() {
        super(TransitScreen.ALL_LINES_SCREEN);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchField = (EditText) view.findViewById(R.id.search_route);
        // The watcher is attached before the "search" argument is copied into the field below, so
        // prefilled text goes through afterTextChanged and filters the list just like typed text.
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action, such as the keyboard's done or search key, only hides the
            // keyboard and is reported as handled.
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(searchField);
                return true;
            }
        });

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_search_line);
            }
        });
        routeList = (ExpandableListView) view.findViewById(R.id.route_list);
        routeList.setOnScrollListener(this);
        emptyView = (TextView) view.findViewById(R.id.empty_routes);
        routeList.setEmptyView(emptyView);
        // The adapter is built once per fragment instance. It must exist before the setText call
        // below, because afterTextChanged calls into it.
        if (routeAdapter == null) {
            routeAdapter = new RouteListAdapter(getActivity());
            routeAdapter.setFragmentManager(getActivity().getSupportFragmentManager());
            routeAdapter.setOnChildLongClickListener(this);
            routeAdapter.setOnChildClickListener(this);
            routeList.setAdapter(routeAdapter);
        }
        Bundle args = getArguments();
        if (args != null && args.containsKey("search")) {
            searchField.setText(args.getString("search"));
        }
        // initLoader passes null args, so onCreateLoader builds the loader with false; only the
        // timed reload in run() passes a Bundle and gets true.
        getLoaderManager().initLoader(R.id.loader_all_route, null, this);
    }

    @Override public void onStart() {
        super.onStart();
        // While TransitLib reports the lobby as visible, every start reloads the data, again with
        // null args.
        if (TransitLib.getInstance(getActivity()).isLobbyVisible()) {
            getLoaderManager().restartLoader(R.id.loader_all_route, null, this);
        }
    }

    @Override
    public Loader<TransitGroup[]> onCreateLoader(int id, Bundle args) {
        return new TransitGroupLoader(getActivity(), args != null);
    }

    @Override
    public void run() {
        // The delayed post can fire after the fragment has left its activity, so the loader is
        // only touched while the fragment is still added.
        if (getActivity() != null && isAdded()) {
            getLoaderManager().restartLoader(R.id.loader_all_route, new Bundle(), AllLinesFragment.this);
        }
    }

    @Override public void onLoadFinished(Loader<TransitGroup[]> loader, TransitGroup[] data) {
        emptyView.setText(R.string.no_line_found);
        if (data != null) {
            routeAdapter.setGroups(data, routeList);
            // Reapplying the filter after setGroups keeps the typed search in force on fresh data.
            // A null result leaves the previous groups in place.
            routeAdapter.filter(searchField.getText().toString());
        }
        // Removing any pending post first keeps a single scheduled reload instead of a growing
        // stack; each reload then schedules the next one 3000 ms after it finishes.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 3000);
    }

    @Override public void onLoaderReset(Loader<TransitGroup[]> loader) {
    }

    @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

    @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

    @Override public void afterTextChanged(Editable edit) {
        routeAdapter.filter(edit.toString());
        // The suppress-stats flag is set only for the span of these programmatic expansions and
        // cleared right after. An empty query collapses nothing, so groups keep whatever state
        // they had.
        routeAdapter.setSuppressStats(true);
        for (int i = 0; i < routeAdapter.getGroupCount(); i++) {
            if (edit.length() > 0) {
                routeList.expandGroup(i);
            }
        }
        routeAdapter.setSuppressStats(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.hideKeyboard(view);
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        super.hideKeyboard(v);

        NearbyRoute route = routeAdapter.getRouteAt(groupPosition, childPosition);
        Bundle args = new Bundle();
        // The map screen gets the route plus allRoute set to true, replaces R.id.screen and goes
        // on the back stack under the ITINERARY_SCREEN name, so Back returns to this list.
        args.putSerializable("route", route);
        args.putBoolean("allRoute", true);

        RouteMapFragment fragment = new RouteMapFragment();
        fragment.setArguments(args);

        FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
        fr.replace(R.id.screen, fragment, TransitScreen.ITINERARY_SCREEN.name());
        fr.addToBackStack(TransitScreen.ITINERARY_SCREEN.name());
        try {
            fr.commit();
        } catch (IllegalStateException e) {

        }
        AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_tap_line);
        return true;
    }

    @Override
    public boolean onChildLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        NearbyRoute route = routeAdapter.getRouteAt(groupPosition, childPosition);
        // The flag is flipped on the adapter's route object and persisted, and the loader is
        // restarted with null args so the list is rebuilt from the updated data.
        route.setFavorite(!route.isFavorite());
        TransitLib.getInstance(getActivity()).updateRouteFavorite(route);
        getLoaderManager().restartLoader(R.id.loader_all_route, null, this);

        AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_long_tap);
        AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_add_to_favorites);
        return true;
    }
}
