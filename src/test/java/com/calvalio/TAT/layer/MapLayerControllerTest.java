package com.calvalio.TAT.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerModelInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared vehicles on the map: which placemarks of the layers the core sends get markers. A
 * placemark has a marker when a tap on its place opens an info window with its title.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayerControllerTest {

    // A, B 250 m north of it, F 3 km east of it
    private static final LatLng A = new LatLng(45.5, -73.6);
    private static final LatLng B = new LatLng(45.5 + 250 / 111200.0, -73.6);
    private static final LatLng F = new LatLng(45.5, -73.6 + 3000 / (111320 * Math.cos(Math.toRadians(45.5))));

    private TransitActivity activity;
    private GoogleMap map;
    private View mapView;
    private MapLayerController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        map = activity.getMap();
        mapView = activity.getSupportFragmentManager().findFragmentById(R.id.screen).getView();
        controller = new MapLayerController(activity);
        camera(A, 16);
        controller.resume();
    }

    private static MapLayerPlacemark placemark(String id, LatLng position, long reservedUntil) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(id);
        placemark.setPosition(position);
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo(null, null, 0, id, Color.RED, Color.WHITE, 0.5, Color.BLUE, 0, 0, "PIN"));
        placemark.setModelInfo(new MapLayerModelInfo(null, null, null, reservedUntil, null));
        return placemark;
    }

    /** What the core sends with callback 17: one layer of the "demo" service, id 7. */
    private void send(MapLayerPlacemark... placemarks) {
        Message msg = Message.obtain();
        msg.obj = new MapLayer[]{layer(placemarks)};
        controller.handleMessage(msg);
    }

    private static MapLayer layer(MapLayerPlacemark... placemarks) {
        return new MapLayer(7, "Demo", "demo", placemarks, 60, 15, 10, 0, Color.RED, null, null);
    }

    /** A placemark the service hands back, which knows its layer as the core's do. */
    private static MapLayerPlacemark ofLayer(MapLayerPlacemark placemark) {
        placemark.setParent(layer());
        return placemark;
    }

    /** The camera moves and the controller's delayed camera run happens. */
    private void camera(LatLng target, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        controller.run();
    }

    /** The marker a tap on the place hits, or null. */
    private Marker tap(LatLng place) {
        map.showInfoWindow(null);
        Point p = map.getProjection().toScreenLocation(place);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
        return map.getInfoWindowMarker();
    }

    private String titleAt(LatLng place) {
        Marker marker = tap(place);
        return marker == null ? null : marker.getTitle();
    }

    @Test
    public void markersFromZoom15OrNearTheFilterPoints() {
        // zoomed out, data adds no markers; zooming in adds them, zooming out hides them
        camera(A, 14);
        send(placemark("a", A, 0), placemark("b", B, 0));
        assertNull(titleAt(A));
        assertNull(titleAt(B));
        camera(A, 15);
        assertEquals("a", titleAt(A));
        assertEquals("b", titleAt(B));
        camera(A, 14.9f);
        assertNull(titleAt(A));

        // filtering shows, at any zoom, only the placemarks within 200 m of a filter point
        controller.setFilterBounds(Arrays.asList(A));
        assertEquals("a", titleAt(A));
        assertNull(titleAt(B));
        controller.setFilterBounds(Arrays.asList(F, B));
        assertNull(titleAt(A));
        assertEquals("b", titleAt(B));
        controller.setFilterBounds(null);
        assertNull(titleAt(B));
    }

    @Test
    public void offScreenMarkersAreRecycled() {
        send(placemark("a", A, 0));
        Marker marker = tap(A);
        assertEquals("a", marker.getTitle());

        // A is off screen once the map shows F: its marker becomes F's
        camera(F, 16);
        send(placemark("a", A, 0), placemark("f", F, 0));
        assertSame(marker, tap(F));
        assertEquals("f", marker.getTitle());

        // a placemark gone from the layer loses its marker
        send(placemark("a", A, 0));
        assertNull(tap(F));
    }

    @Test
    public void reservedPlacemarksOutliveDataRefreshes() {
        send(placemark("a", A, 0));
        long until = System.currentTimeMillis() + 600_000L;
        // the service reports its reserved car, which the core's data does not list
        List<MapLayerPlacemark> reserved = new ArrayList<>(Arrays.asList(ofLayer(placemark("r", B, until))));
        controller.onLayerEvent(layer(), reserved);
        assertEquals("r", titleAt(B));
        send(placemark("a", A, 0));
        assertEquals("r", titleAt(B));

        // cancelled: the next data drops it
        controller.onActionStatusChanged(layer(), ofLayer(placemark("r", B, 0)), CarActionablePlacemarkService.CarActionStatus.SUCCESS);
        send(placemark("a", A, 0));
        assertNull(titleAt(B));

        // booked: kept from the next data on
        controller.onActionStatusChanged(layer(), ofLayer(placemark("s", B, until)), CarActionablePlacemarkService.CarActionStatus.SUCCESS);
        send(placemark("a", A, 0));
        assertEquals("s", titleAt(B));

        // a failed booking of a free car only says so
        controller.onActionStatusChanged(layer(), ofLayer(placemark("a", A, 0)), CarActionablePlacemarkService.CarActionStatus.ERROR);
        assertEquals(activity.getString(R.string.error_reserve_vehicle), ShadowToast.getTextOfLatestToast());
        send(placemark("a", A, 0));
        assertEquals("a", titleAt(A));
        assertEquals("s", titleAt(B));
    }
}
