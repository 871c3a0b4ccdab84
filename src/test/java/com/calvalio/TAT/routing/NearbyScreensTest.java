package com.calvalio.TAT.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.RouteListAdapter;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.util.DistanceUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The screens of the nearby area as TransitActivity opens them, over the core stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class NearbyScreensTest {
    // a little north of Park Avenue: over 1 km from Central Station
    private static final LatLng HERE = new LatLng(45.511, -73.571);
    private static final Stop CENTRAL = new Stop(1, 1, "Central Station", 45.5, -73.57, false, false);

    private TransitActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        ShadowGeocoder.setIsPresent(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
        // PNG decoding first set up in the rows' image loader threads can hang Robolectric's runtime
        File png = new File(activity.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        BitmapFactory.decodeFile(png.getPath());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        Fragment nearby = screen(TransitScreen.NEARBY_SCREEN);
        idle(10, () -> linesListed(nearby, HERE, 1000) > 0);
    }

    /** Runs the app until the check holds, for at most the given seconds, giving the loaders' threads real time to answer. */
    private void idle(int seconds, BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !until.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Fragment screen(TransitScreen tag) {
        Fragment screen = fm.findFragmentById(R.id.screen);
        assertSame(screen, fm.findFragmentByTag(tag.name()));
        return screen;
    }

    /** The lines the screen lists, each with the stops of all its directions within the given metres of the point. */
    private int linesListed(Fragment screen, LatLng at, float metres) {
        ListView list = (ListView) screen.getView().findViewById(R.id.routes);
        int lines = 0;
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof NearbyRoute) {
                for (RouteDirection direction : ((NearbyRoute) list.getItemAtPosition(i)).getDirections())
                    assertTrue(direction.getStop().getName(), DistanceUtils.distanceBetween(at, direction.getStop().getPosition()) <= metres);
                lines++;
            }
        }
        return lines;
    }

    private static List<String> names(TransitGroup[] groups) {
        List<String> names = new ArrayList<>();
        for (TransitGroup group : groups)
            for (NearbyRoute route : group.getRoutes())
                names.add(group.getMajorName() + "/" + group.getMinorName() + ": " + route.getShortName());
        return names;
    }

    private static List<String> names(RouteListAdapter shown) {
        TransitGroup[] groups = new TransitGroup[shown.getGroupCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = shown.getGroupAt(i);
        return names(groups);
    }

    @Test
    public void theNearbyScreenListsTheLinesNearTheDeviceLocation() {
        assertTrue(linesListed(screen(TransitScreen.NEARBY_SCREEN), HERE, 1000) > 0);
    }

    @Test
    public void connectingLinesListTheLinesAtTheStop() throws Exception {
        Bundle args = new Bundle();
        args.putSerializable("stop", CENTRAL);
        Fragment connecting = new ConnectingLinesScreen();
        connecting.setArguments(args);
        fm.beginTransaction().replace(R.id.screen, connecting, TransitScreen.CONNECTING_LINES.name())
                .addToBackStack(TransitScreen.CONNECTING_LINES.name()).commit();
        fm.executePendingTransactions();
        idle(10, () -> linesListed(connecting, CENTRAL.getPosition(), 1) > 0);
        assertEquals(activity.getString(R.string.connecting_lines), activity.getSupportActionBar().getTitle());
        assertEquals(CENTRAL.getName(), activity.getSupportActionBar().getSubtitle());
        assertTrue(linesListed(screen(TransitScreen.CONNECTING_LINES), CENTRAL.getPosition(), 1) > 0);
    }

    @Test
    public void allLinesFromTheSearchListByNetworkFilteredByNameAndFavourite() throws Exception {
        activity.findViewById(R.id.location_search).performClick();
        ListView results = (ListView) activity.findViewById(R.id.search_results);
        idle(10, () -> results.getCount() > 0);
        assertEquals(Placemark.LocationType.ALL_ROUTE, ((Placemark) results.getItemAtPosition(0)).getLocationType());
        results.performItemClick(null, 0, 0);
        fm.executePendingTransactions();
        AllLinesFragment screen = (AllLinesFragment) screen(TransitScreen.ALL_LINES_SCREEN);
        ExpandableListView list = (ExpandableListView) screen.getView().findViewById(R.id.route_list);
        RouteListAdapter lines = (RouteListAdapter) list.getExpandableListAdapter();
        idle(10, () -> lines.getGroupCount() > 0);
        List<String> shown = names(TransitLib.getInstance(activity).getAllRoutes(false));
        assertEquals(shown, names(lines));
        // the timed refresh keeps the same lines
        idle(4, () -> false);
        assertEquals(shown, names(lines));

        NearbyRoute first = lines.getRouteAt(0, 0);
        ((EditText) screen.getView().findViewById(R.id.search_route)).setText(first.getLongName().toUpperCase());
        assertEquals(1, lines.getGroupCount());
        assertEquals(1, lines.getChildrenCount(0));
        assertTrue(list.isGroupExpanded(0));

        boolean favourite = first.isFavorite();
        lines.getChildView(0, 0, false, null, list).performLongClick();
        idle(10, () -> lines.getRouteAt(0, 0) != first); // reloaded
        assertNotEquals(favourite, lines.getRouteAt(0, 0).isFavorite());
        assertEquals(first.getShortName(), lines.getRouteAt(0, 0).getShortName());

        lines.getChildView(0, 0, false, null, list).performClick();
        fm.executePendingTransactions();
        Fragment map = screen(TransitScreen.ITINERARY_SCREEN);
        assertEquals(first.getShortName(), ((NearbyRoute) map.getArguments().getSerializable("route")).getShortName());
    }
}
