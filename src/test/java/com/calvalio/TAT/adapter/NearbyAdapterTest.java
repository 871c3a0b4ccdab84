/*
 * Binds the nearby screen's list to real loader rows under Robolectric and drives it by taps and
 * pager moves. setUp grants fine location, launches TransitActivity, simulates a fix, attaches a
 * NearbyFragment, and loads rows with NearbyRouteLoader on the test thread. It then binds them
 * through a NearbyAdapter to a ListView added to R.id.screen. The tall h2000dp qualifier gives the
 * list room to lay out the rows the tests reach through row(). The adapter and the tests share the
 * same row objects, so a tap's effect on a route is read back from rows.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyTutorial;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.routing.NearbyFragment;
import com.calvalio.TAT.ui.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The nearby list as the nearby screen feeds it: the core's rows for Central Station. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NearbyAdapterTest {
    private TransitActivity activity;
    private NearbyFragment fragment;
    private ListView list;
    private NearbyAdapter adapter;
    /**
     * The same instances the adapter binds, so tests read model changes made through the views
     * directly from here.
     */
    private NearbyService[] rows;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so its location use is allowed from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        // PNG decoding first set up in the rows' image loader threads can hang or abort Robolectric's runtime
        File png = new File(activity.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.57);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        idle(); // the map comes from MapLoader and follows the device location; the nearby screen follows the map
        fragment = new NearbyFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "nearby").commit();
        // Executing the transaction now attaches the fragment before the adapter is given it.
        activity.getSupportFragmentManager().executePendingTransactions();
        rows = new NearbyRouteLoader(activity, false).loadInBackground().getServices(); // last: null, the inactive-lines button
        list = new ListView(activity);
        ((ViewGroup) activity.findViewById(R.id.screen)).addView(list);
        adapter = newAdapter();
        adapter.addServices(rows);
        idle();
    }

    private NearbyAdapter newAdapter() {
        // Sets itself as the list's adapter, replacing any earlier one; the favourite test uses
        // this for a second list over the same rows.
        NearbyAdapter nearby = new NearbyAdapter(activity);
        nearby.setListView(list);
        nearby.setFragment(fragment);
        list.setAdapter(nearby);
        return nearby;
    }

    private void idle() {
        // Advances the main looper clock 2 s, running everything posted or delayed within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int first(Class<?> type) {
        // Returns the first index holding the type, or -1 when none does.
        for (int i = 0; i < rows.length; i++) if (type.isInstance(rows[i])) return i;
        return -1;
    }

    private View row(int position) {
        // getChildAt takes an index among laid-out children, so the adapter position is shifted by
        // the first visible one; it returns null for a row that is not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private ViewPager pager(int position) {
        return row(position).findViewById(R.id.route_direction_pager);
    }

    private View page(int position) {
        ViewPager pager = pager(position);
        // Takes the pager's children to be in item order, so child getCurrentItem() is the shown
        // page.
        return pager.getChildAt(pager.getCurrentItem());
    }

    /** The favourite tips shown; other dialogs, such as a screen's "locating" one, may show too. */
    private long tips() {
        String tip = activity.getString(R.string.alert_favorites_message);
        // Counts matching dialogs rather than checking the latest, so a tip shown twice makes the
        // count 2.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(android.R.id.message) instanceof TextView
                && tip.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsAreBoundFromTheCoreArray() {
        int r = first(NearbyRoute.class);
        NearbyRoute route = (NearbyRoute) rows[r];
        RouteDirection direction = route.getCurrentDirection();
        assertEquals(route.getShortName(), text(row(r), R.id.route_number));
        assertEquals(direction.getHeadsign(), text(page(r), R.id.route_name));
        assertEquals(activity.getString(R.string.stop_name, direction.getStop().getName()), text(page(r), R.id.route_stop_name));
        assertEquals(direction.getMinutes(), text(page(r), R.id.route_time));
        // The minutes text must parse as an int: "1" selects one_minute, and any other value, such
        // as "5", selects multiple_minute.
        assertEquals(activity.getString(Integer.parseInt(direction.getMinutes()) == 1 ? R.string.one_minute : R.string.multiple_minute), text(page(r), R.id.route_minutes));
        // Route rows start collapsed.
        assertEquals(View.GONE, row(r).findViewById(R.id.route_buttons).getVisibility());
        // Special rows are recognised by a view id equal to their layout resource id.
        assertEquals(R.layout.cell_tutorial, row(first(NearbyTutorial.class)).getId());
        assertEquals(R.layout.cell_uber, row(first(NearbyUber.class)).getId());
        // The last entry of rows is null and is bound as the route_inactive row.
        assertEquals(R.layout.route_inactive, row(rows.length - 1).getId());
        assertEquals(activity.getString(R.string.show_inactive_routes), text(row(rows.length - 1), R.id.show_inactive_button));
    }

    @Test
    public void aTapExpandsTheRowAndItsPagerTurnsTheDirection() {
        int r = first(NearbyRoute.class);
        NearbyRoute route = (NearbyRoute) rows[r];
        page(r).performClick();
        assertEquals(View.VISIBLE, row(r).findViewById(R.id.route_buttons).getVisibility());
        // Expanding the next route row collapses the first, so only one row is expanded at a time;
        // this needs rows[r + 1] to be a route with a pager.
        page(r + 1).performClick();
        idle();
        assertEquals(View.GONE, row(r).findViewById(R.id.route_buttons).getVisibility());
        assertEquals(View.VISIBLE, row(r + 1).findViewById(R.id.route_buttons).getVisibility());
        // Tapping the expanded row again collapses it.
        page(r + 1).performClick();
        idle();
        assertEquals(View.GONE, row(r + 1).findViewById(R.id.route_buttons).getVisibility());

        RouteDirection other = route.getDirections().get(1);
        // Moving the pager sets the route's current direction in the model and adds that
        // direction's headsign and minutes to the pager's content description.
        pager(r).setCurrentItem(1);
        assertEquals(1, route.getCurrentDirectionIndex());
        assertTrue(pager(r).getContentDescription().toString().contains(activity.getString(R.string.nearby_accessibility_description, other.getHeadsign(), other.getMinutes())));
        // After a rebind, the pager is restored from the model's direction index rather than reset
        // to 0.
        adapter.notifyDataSetChanged();
        idle();
        assertEquals(1, pager(r).getCurrentItem());
        assertEquals(other.getHeadsign(), text(page(r), R.id.route_name));
    }

    @Test
    public void favouriteTogglesTheStarAndItsTipShowsOncePerInstall() {
        int r = first(NearbyRoute.class);
        NearbyRoute route = (NearbyRoute) rows[r];
        // The route is subscribed first, with a callback that ignores its result, so the favourite
        // toggles act on a subscribed route.
        ServiceAlertLoader.subscribeRouteForPush("alerts", "nearby", route, AlertSubscriptionType.COMMUTE_HOURS, (type, ok) -> { });
        row(r).findViewById(R.id.route_fav_button).performClick();
        assertTrue(route.isFavorite());
        assertEquals(View.VISIBLE, row(r).findViewById(R.id.route_fav).getVisibility());
        assertEquals(1, tips());
        row(r).findViewById(R.id.route_fav_button).performClick();
        assertFalse(route.isFavorite());
        // Unstarring hides the star as INVISIBLE, not GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, row(r).findViewById(R.id.route_fav).getVisibility());

        // A new adapter over the same rows still must not show the tip again, so the count stays
        // 1.
        adapter = newAdapter();
        adapter.addServices(rows);
        idle();
        row(r).findViewById(R.id.route_fav_button).performClick();
        assertTrue(route.isFavorite());
        assertEquals(1, tips());
    }

    @Test
    public void theUberRowPagesThroughItsProducts() {
        int u = first(NearbyUber.class);
        NearbyUber uber = (NearbyUber) rows[u];
        // Paging to item 1 makes the second product current and puts its headsign on the request
        // button.
        pager(u).setCurrentItem(1);
        assertEquals(1, uber.getCurrentDirectionIndex());
        assertEquals(activity.getString(R.string.request_uber, uber.getDirections().get(1).getHeadsign()), text(row(u), R.id.route_uber_button));
    }
}
