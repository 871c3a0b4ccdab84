/*
 * Drives RouteListAdapter inside an ExpandableListView over the library's networks and lines.
 * setUp resets the TransitLib singleton and gives the adapter the activity's fragment manager. It
 * also adds two listeners that log taps and long presses with their group and child positions. It
 * then loads the groups synchronously with TransitGroupLoader and applies an empty filter so every
 * line shows. The tests read group and child views, narrow the list with filter, and follow the
 * alert icon into a fragment transaction.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.TransitGroupLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.routing.ServiceAlertFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The adapter as AllLinesFragment wires and feeds it, over the core stand-in's networks and lines. */
@RunWith(RobolectricTestRunner.class)
public class RouteListAdapterTest {
    private TransitActivity activity;
    private ExpandableListView list;
    private RouteListAdapter adapter;
    /**
     * Holds "tap g c" or "long g c" entries with the positions the listeners were handed, in call
     * order.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        list = new ExpandableListView(activity);
        adapter = new RouteListAdapter(activity);
        // The alert icon commits its transaction on this manager, which the third test inspects.
        adapter.setFragmentManager(activity.getSupportFragmentManager());
        adapter.setOnChildLongClickListener((parent, v, group, child, id) -> told.add("long " + group + " " + child));
        adapter.setOnChildClickListener((parent, v, group, child, id) -> told.add("tap " + group + " " + child));
        list.setAdapter(adapter);
        // The list is passed in so the adapter can expand groups itself; the first test finds
        // group 2 expanded.
        adapter.setGroups(new TransitGroupLoader(activity, true).loadInBackground(), list);
        // An empty filter shows every network and line, which is the starting state all tests
        // assume.
        adapter.filter("");
    }

    private View row(int group, int child) {
        // A null convertView inflates a fresh child row on each call.
        return adapter.getChildView(group, child, false, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void networksGroupTheLinesAndTheFilterNarrowsThem() {
        assertEquals(3, adapter.getGroupCount());
        View bus = adapter.getGroupView(0, true, null, list);
        assertEquals("Bus", text(bus, R.id.group_name));
        assertEquals("Harbour Transit", text(bus, R.id.group_subname));
        assertTrue(list.isGroupExpanded(2));
        assertEquals(3, adapter.getChildrenCount(0));
        assertEquals("King Street", text(row(0, 0), R.id.all_route_long));
        assertEquals("24", text(row(0, 1), R.id.all_route_short));
        // In the Bus network only King Street carries the brand mark.
        assertEquals(View.VISIBLE, row(0, 0).findViewById(R.id.all_route_brand).getVisibility());
        assertEquals(View.GONE, row(0, 1).findViewById(R.id.all_route_brand).getVisibility());

        // Filtering drops networks without a matching line: "LS" leaves only Regional Rail,
        // holding Lakeshore.
        adapter.filter("LS");
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Regional Rail", text(adapter.getGroupView(0, true, null, list), R.id.group_subname));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Lakeshore", text(row(0, 0), R.id.all_route_long));
        // Lowercase "street" still finds King Street, so matching ignores case.
        adapter.filter("street");
        assertEquals("King Street", adapter.getRouteAt(0, 0).getLongName());
        assertEquals(1, adapter.getChildrenCount(0));
        // Clearing the filter brings back all three networks and their lines.
        adapter.filter("");
        assertEquals(3, adapter.getGroupCount());
        assertEquals(3, adapter.getChildrenCount(0));
    }

    @Test
    public void tapsAndLongPressesReachTheListenersWithTheirPositions() {
        row(0, 2).performClick();
        // performLongClick returns true, so the row consumes the long press.
        assertTrue(row(1, 0).performLongClick());
        adapter.filter("green");
        // After filtering, positions refer to the filtered list: the tap reports 0 0, and
        // getRouteAt(0, 0) maps that to Green Line.
        row(0, 0).performClick();
        assertEquals("[tap 0 2, long 1 0, tap 0 0]", told.toString());
        assertEquals("Green Line", adapter.getRouteAt(0, 0).getLongName());
    }

    @Test
    public void theAlertIconOpensTheAlertScreenOfItsLine() {
        // The alert icon is hidden on the second Bus line and shown on King Street.
        assertEquals(View.GONE, row(0, 1).findViewById(R.id.all_route_alert).getVisibility());
        View alert = row(0, 0).findViewById(R.id.all_route_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        alert.performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The click only commits a transaction, and running pending ones makes the new fragment
        // visible to the lookups below.
        fm.executePendingTransactions();
        Fragment screen = fm.findFragmentById(R.id.screen);
        assertTrue(screen instanceof ServiceAlertFragment);
        assertEquals(TransitScreen.ALERT_SCREEN.name(), screen.getTag());
        assertEquals(TransitScreen.ALERT_SCREEN.name(), fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        // The fragment receives the tapped line as its Serializable "route" argument.
        assertEquals("King Street", ((NearbyRoute) screen.getArguments().getSerializable("route")).getLongName());
        // Popping the back stack entry named ALERT_SCREEN removes the alert screen again.
        fm.popBackStackImmediate();
        assertFalse(fm.findFragmentById(R.id.screen) instanceof ServiceAlertFragment);
    }
}
