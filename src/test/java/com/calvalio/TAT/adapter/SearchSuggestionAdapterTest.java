/*
 * Checks the suggestions the search bar shows for empty and typed queries and for a saved home.
 * setUp fills the search history with three chosen places, one of them saved as HOME, and puts
 * text on the clipboard. searchBar then builds an adapter with or without lines, centred on the
 * current location. search runs the adapter's Filter and waits for its result on the main looper.
 * rows and image then render every position into comparable strings and drawable ids.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.model.cpp.Placemark.LocationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search bar's suggestions over the core stand-in's history and data. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionAdapterTest {
    private TransitActivity activity;
    private ListView list;
    private SearchSuggestionAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        TransitLib lib = TransitLib.getInstance(activity);
        // Selecting three searched places fills the history: Maple Street is saved as HOME, the
        // other two as NORMAL.
        for (String name : new String[] {"Riverside", "Harbour Club", "Maple Street"}) {
            Placemark chosen = new Placemark(name, 45.51, -73.59);
            chosen.setLocationType(LocationType.SEARCH);
            chosen.setFavoriteType(name.startsWith("Maple") ? FavoriteType.HOME : FavoriteType.NORMAL);
            lib.selectPlacemark(chosen);
        }
        // This text is what the Clipboard suggestion shows as its subtitle.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "12 Main St"));
        searchBar(true);
    }

    /** As TransitActivity.initSearchBar (with lines) or RoutingFragment (without) set it up. */
    private void searchBar(boolean lines) {
        // The current location is also the filter origin, so it shows 0 m. History places at
        // 45.51, -73.59 are about 1.11 km north and 1.56 km west of it, which shows as 1.9 km.
        Placemark here = new Placemark(activity.getString(R.string.current_location), 45.5, -73.57);
        list = new ListView(activity);
        adapter = new SearchSuggestionAdapter(activity, lines);
        adapter.setListView(list);
        // Only the bar with lines gets a fragment manager and nearby lines, and only that bar
        // shows the Browse all lines row.
        if (lines) {
            adapter.setFragmentManager(activity.getSupportFragmentManager());
            adapter.setNearbyEnabled(true);
        }
        adapter.setFilterPlacemark(here);
        adapter.setFilterLocation(here.getLatLng());
        list.setAdapter(adapter);
    }

    private void search(String query) throws InterruptedException {
        boolean[] done = {false};
        // Filtering runs off the main thread and publishes results through the main looper. The
        // loop therefore sleeps and idles the looper, up to 500 × 10 ms, until the listener sets
        // done.
        adapter.getFilter().filter(query, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if no result arrived within that wait.
        assertTrue(done[0]);
    }

    /** Each row as shown: "#title" for a header, else its title and, after "|", its subtitle. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.suggestion_title);
            TextView subtitle = row.findViewById(R.id.suggestion_subtitle);
            TextView line = row.findViewById(R.id.all_route_long);
            TextView header = row.findViewById(R.id.suggestion_header_title);
            // A line row is recognised by its long-name view and a header by its header view.
            // Other rows add their subtitle only when it is visible.
            rows.add(line != null ? "line " + line.getText() : header != null ? "#" + header.getText()
                    : title.getText() + (subtitle.getVisibility() == View.VISIBLE ? "|" + subtitle.getText() : ""));
        }
        return rows;
    }

    private int image(int position) {
        // Returns the resource id that the suggestion icon's drawable was created from.
        return shadowOf(((ImageView) adapter.getView(position, null, list).findViewById(R.id.suggestion_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anEmptyQueryGroupsLinesMyLocationsHistoryAndClipboard() throws Exception {
        search("");
        // Maple Street shows as Home under My locations, which leaves Harbour Club and Riverside
        // under Recent.
        assertEquals(Arrays.asList("Browse all lines", "#My locations", "Current location|0 m", "Home|1.9 km",
                "#Recent", "Harbour Club|1.9 km", "Riverside|1.9 km", "Clipboard|12 Main St"), rows());
        assertEquals(R.drawable.suggestion_current, image(2));
        assertEquals(R.drawable.suggestion_home, image(3));
        assertEquals(R.drawable.suggestion_recent, image(5));
        assertEquals(R.drawable.suggestion_clipboard, image(7));

        // Without lines, the same list lacks only the Browse all lines row.
        searchBar(false);
        search("");
        assertEquals(Arrays.asList("#My locations", "Current location|0 m", "Home|1.9 km",
                "#Recent", "Harbour Club|1.9 km", "Riverside|1.9 km", "Clipboard|12 Main St"), rows());
    }

    @Test
    public void aQueryGroupsLinesRecentAndStopsByNameOrCode() throws Exception {
        search("");
        search("harbour");
        // A typed query gives a matching line, recent places and stops, each under its own header,
        // with line rows ahead of headers.
        assertEquals(Arrays.asList("line Harbour", "#Recent", "Harbour Club|1.9 km", "#Stops and stations", "Harbour Front|0.9 km"), rows());
        search("1004");
        // A numeric query matches Harbour Front by stop code, and the subtitle names the matched
        // code instead of a distance.
        assertEquals(Arrays.asList("#Stops and stations", "Harbour Front|" + activity.getString(R.string.match_stop_code, "1004")), rows());
    }

    private void pick(int itemId) {
        // The long-press menu holds its items in a GridView kept in the dialog's "list" field,
        // read here by reflection. The item with the wanted id is clicked.
        GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, itemId);
            }
        }
    }

    @Test
    public void savingAnotherHomeDemotesThePreviousOne() throws Exception {
        search("");
        assertEquals("Home|1.9 km", rows().get(3));
        search("club");
        // After the "club" query, position 1 is Harbour Club under the Recent header. The long
        // press opens the menu and is consumed.
        assertTrue(adapter.getView(1, null, list).performLongClick());
        pick(R.id.save_home);
        // The list shows the change without another search: Harbour Club now appears as Home.
        assertEquals(Arrays.asList("#My locations", "Home|1.9 km"), rows());
        Placemark[] history = TransitLib.getInstance(activity).getSearchHistory();
        // Harbour Club becomes HOME and Maple Street drops to NORMAL, so only one HOME remains.
        assertEquals("Harbour Club HOME, Maple Street NORMAL", history[0].getName() + " " + history[0].getFavoriteType() + ", " + history[1].getName() + " " + history[1].getFavoriteType());
        search("maple");
        // Maple Street is back under Recent with its own name.
        assertEquals(Arrays.asList("#Recent", "Maple Street|1.9 km"), rows());
    }
}
