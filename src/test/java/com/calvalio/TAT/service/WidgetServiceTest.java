/*
 * Checks the home-screen widget against the same nearby data the app itself computes. setUp resets
 * TransitLib, creates a widget through Robolectric's AppWidgetManager shadow with 400 by 160 size
 * options, and simulates a fixed GPS location. The test computes the expected line list with
 * NearbyRouteLoader, then starts WidgetService with the intent the widget's alarm saved. cells
 * walks the widget's view tree to read each TextView with a given id, and waitFor polls while
 * advancing the main looper. tap clicks the widget and returns the service intent that click
 * started, which the test feeds back into the same ServiceController.
 */
package com.calvalio.TAT.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitAppWidgetProvider;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The home-screen widget: its alarm runs WidgetService, which fills the cells with the lines near the device. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    /**
     * The Robolectric application is the context for every shadow and system service used here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // Clears the library singleton so the location and nearby list of this test are computed
        // fresh.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        File png = new File(app.getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // The decoded bitmap is discarded; only the decode call itself is wanted here.
        BitmapFactory.decodeFile(png.getPath());
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // widgetId is what getViewFor and the option update below refer to.
        widgetId = widgets.createWidget(TransitAppWidgetProvider.class, R.layout.widget_layout);
        Bundle twoByTwo = new Bundle();
        twoByTwo.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        twoByTwo.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        // Sizes are given as maximum height 160 and width 400; the test expects at most four
        // number cells at this size.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, twoByTwo);
        Location centralStation = new Location(LocationManager.GPS_PROVIDER);
        centralStation.setLatitude(45.5);
        centralStation.setLongitude(-73.57);
        // Places the device at the same coordinates the test passes to appDidChangeLocation, so
        // the service and the loader see the same place.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(centralStation);
    }

    /**
     * Reads the texts in depth-first tree order, which is the order the assertions compare against
     * the expected line list.
     */
    private List<String> cells(int id) {
        List<String> cells = new ArrayList<>();
        collect(widgets.getViewFor(widgetId), id, cells);
        return cells;
    }

    /**
     * A view with the id is taken and not searched further; any other ViewGroup is searched child
     * by child. A matching view must be a TextView or the cast fails.
     */
    private static void collect(View view, int id, List<String> into) {
        if (view.getId() == id) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    /**
     * Polls up to 100 times; each round sleeps 20 ms of real time for background work and advances
     * the main looper by 100 ms so posted updates run. It returns quietly when the limit is hit,
     * so callers assert afterwards, and waitFor(() -> false) simply runs all 100 rounds.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private Intent tap() {
        // Clears earlier started services so the intent returned is the one this click started.
        shadowOf(app).clearStartedServices();
        // Robolectric only records the started service, so the test passes the returned intent to
        // WidgetService itself.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_parent).performClick();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void anUpdateFillsTheCellsWithTheLinesNearbyAndATapChangesDirection() throws Exception {
        // Sets the library's location directly so the loader below computes the same nearby list
        // the service will show.
        TransitLib.getInstance(app).appDidChangeLocation(45.5, -73.57, 10, false);
        List<String> lines = new ArrayList<>();
        NearbyRoute first = null;
        // Builds the expected cell texts: routes give their short name, NearbyService entries of
        // the other accepted type give an empty string, and the rest are skipped; the first route
        // is kept to check its headsign.
        for (NearbyService near : new NearbyRouteLoader(app, false).loadInBackground().getServices()) {
            if (near instanceof NearbyRoute && first == null) first = (NearbyRoute) near;
            if (near instanceof NearbyRoute || near instanceof NearbyUber) lines.add(near instanceof NearbyRoute ? ((NearbyRoute) near).getShortName() : "");
        }
        // Takes the intent the widget scheduled with AlarmManager, so the service starts exactly
        // as the alarm would start it.
        Intent update = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        // Start id 1; each later command on the same service instance uses the next id.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, update).create().startCommand(0, 1);
        waitFor(() -> !cells(R.id.widget_number).isEmpty());
        // Only the first four lines are shown, or fewer when fewer are nearby.
        assertEquals(lines.subList(0, Math.min(4, lines.size())), cells(R.id.widget_number));
        // The first label cell shows the headsign of the first route's current direction.
        assertEquals(first.getCurrentDirection().getHeadsign(), cells(R.id.widget_label).get(0));

        // A tap intent sent to the service switches the first cell to its next direction.
        service.withIntent(tap()).startCommand(0, 2);
        // Mirrors the switch on the test's own route to know the expected headsign; with two
        // directions, index 1 gives (1 + 1) % 2 = 0.
        first.changeDirection((first.getCurrentDirectionIndex() + 1) % first.getDirections().size());
        assertEquals(first.getCurrentDirection().getHeadsign(), cells(R.id.widget_label).get(0));
        // the alarm's next run refreshes the times and keeps the direction; a quick second tap opens the app
        service.withIntent(update).startCommand(0, 3);
        // Runs the full wait so the alarm-driven refresh can finish before the label is checked.
        waitFor(() -> false);
        assertEquals(first.getCurrentDirection().getHeadsign(), cells(R.id.widget_label).get(0));
        service.withIntent(tap()).startCommand(0, 4);
        service.withIntent(tap()).startCommand(0, 5);
        // The activity start is recorded by the application shadow; only its component class is
        // compared.
        assertEquals(TransitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
