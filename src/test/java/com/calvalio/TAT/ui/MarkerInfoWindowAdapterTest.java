/*
 * Checks how MarkerInfoWindowAdapter turns a marker's snippet into the depart line and bell of its
 * info window. setUp hosts a SupportMapFragment in a bare activity and installs the adapter on its
 * map. show adds a marker at a fixed position, opens its window and returns the window's root
 * view, or null when no window opened. depart also checks the title and returns the depart text,
 * or null when that line is hidden.
 */
package com.calvalio.TAT.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The info window of a stop or vehicle marker on the map: the snippet tag becomes the departure,
 * arrival, status or frequency text, and the bell shows whether an alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerInfoWindowAdapterTest {
    private FragmentActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        map = fragment.getMap();
        // The adapter is installed before any marker is added, so every window below is built by
        // it.
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(activity));
    }

    private View show(String title, String snippet) {
        Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(45.5, -73.57)).title(title).snippet(snippet));
        marker.showInfoWindow();
        // The window is found through its info_name view in the activity; null is returned when
        // the marker reports no shown window.
        return marker.isInfoWindowShown() ? activity.findViewById(R.id.info_name).getRootView() : null;
    }

    private String depart(String title, String snippet) {
        View window = show(title, snippet);
        assertEquals(title, ((TextView) window.findViewById(R.id.info_name)).getText().toString());
        TextView depart = (TextView) window.findViewById(R.id.info_depart);
        // A hidden depart line gives null, so a test can tell a hidden line from empty text.
        return depart.getVisibility() == View.VISIBLE ? depart.getText().toString() : null;
    }

    @Test
    public void departuresArrivalsAndStatusAreWrittenFromTheTag() {
        long now = System.currentTimeMillis();
        // Kind 1 with a time 5 minutes 30 seconds ahead reads as a countdown of 5 min.
        assertEquals("Departs in 5 min", depart("Central Station", "1|" + (now + 5 * 60000 + 30000)));
        Date later = new Date(now + 2 * 3600000);
        // Two hours ahead, the countdown gives way to the clock time in the device's time format.
        assertEquals("Departs at " + DateFormat.getTimeFormat(activity).format(later), depart("Central Station", "1|" + later.getTime()));
        Date before = new Date(now - 5 * 60000 - 30000);
        // A past time gives "Departed at" for kind 1; kind 0 below gives "Arrived at", both with
        // the clock time.
        assertEquals("Departed at " + DateFormat.getTimeFormat(activity).format(before), depart("Central Station", "1|" + before.getTime()));
        assertEquals("Arrived at " + DateFormat.getTimeFormat(activity).format(before), depart("Market Square", "0|" + before.getTime()));

        // Kind 4 is a status age: 30.5 seconds ago reads in seconds, and a third field is appended
        // after a dash.
        String status = depart("Bike dock", "4|" + (System.currentTimeMillis() - 30500) + "|3 bikes");
        // The pattern allows 30 to 32 seconds for the time the test itself takes between building
        // and reading the snippet.
        assertTrue(status, status.matches("Updated 3[0-2] seconds ago — 3 bikes"));
        // 75 seconds shows as one minute in words and 185 seconds as 3 minutes, so ages are shown
        // in whole minutes.
        assertEquals("Updated one minute ago", depart("Bike dock", "4|" + (System.currentTimeMillis() - 75000)));
        assertEquals("Updated 3 minutes ago", depart("Bike dock", "4|" + (System.currentTimeMillis() - 185000)));

        // After '<' the number is seconds: 150 becomes every 2 min for kind 1, and 180 becomes 3
        // min later for kind 0.
        assertEquals("Departs every 2 min", depart("Harbour", "1<150"));
        assertEquals("Arrives 3 min later", depart("Harbour", "0<180"));
        // A car snippet shows only its third field.
        assertEquals("Smart fortwo", depart("Car", "car|12|Smart fortwo"));
        // a tag that is no number stays as it is
        assertEquals("1<soon", depart("Harbour", "1<soon"));
    }

    @Test
    public void bellFollowsTheAlarmFlagAndUntitledMarkersGetNoWindow() {
        // Ten and a half minutes ahead, read back as 10 min.
        long in10 = System.currentTimeMillis() + 10 * 60000 + 30000;
        // With the '@t' prefix, the rest of the snippet is still read as a departure and the bell
        // is shown.
        View window = show("Central Station", "@t1|" + in10);
        assertEquals(View.VISIBLE, window.findViewById(R.id.info_bell).getVisibility());
        assertEquals("Departs in 10 min", ((TextView) window.findViewById(R.id.info_depart)).getText().toString());

        // '@f' also shows the bell, and with nothing after it the depart line is hidden.
        window = show("Central Station", "@f");
        assertEquals(View.VISIBLE, window.findViewById(R.id.info_bell).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.info_depart).getVisibility());

        // A null snippet hides the bell.
        assertEquals(View.GONE, show("Central Station", null).findViewById(R.id.info_bell).getVisibility());

        // A marker with no title gets no window even with a valid snippet, and getInfoWindow
        // returns null for it.
        Marker untitled = map.addMarker(new MarkerOptions().position(new LatLng(45.5, -73.57)).snippet("1|" + in10));
        untitled.showInfoWindow();
        assertFalse(untitled.isInfoWindowShown());
        assertNull(new MarkerInfoWindowAdapter(activity).getInfoWindow(untitled));
    }
}
