/*
 * Exercises MapLayerController on the map of a real TransitActivity. Layer data arrives through
 * handleMessage as message 17 carrying a MapLayer array. The camera is moved and run() is called
 * right after, so the controller sees the new view. Results are read by tapping a projected screen
 * point and checking whose info window opened. The tests cover the zoom and distance filters,
 * reuse of markers that left the screen, reserved placemarks kept across data refreshes, and
 * listener removal when an activity is destroyed.
 */
package com.calvalio.TAT.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.evo.EvoPlacemarkService;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerModelInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapLayerControllerTest {
    // B is 250 m north of A, F 3 km east
    private static final LatLng A = new LatLng(45.5, -73.6);
    private static final LatLng B = new LatLng(45.50225, -73.6);
    private static final LatLng F = new LatLng(45.5, -73.56);

    private TransitActivity activity;
    private MapLayerController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        // The idle lets queued main-looper work run before the controller is built and the map is
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map comes from MapLoader
        controller = new MapLayerController(activity);
        // The camera is placed before resume, at zoom 16, above the zoom-15 threshold the first
        // test probes.
        camera(A, 16);
        controller.resume();
    }

    private static MapLayer layer(MapLayerPlacemark... placemarks) {
        // Every test uses the same layer id 7, so each send() replaces that layer's placemarks
        // rather than adding a layer: the third send in offScreenMarkersAreRecycled drops f.
        return new MapLayer(7, "Demo", "demo", placemarks, 60, 15, 10, 0, 0xffff0000, null, null);
    }

    private static MapLayerPlacemark placemark(String id, LatLng position, long reservedUntil) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(id);
        placemark.setPosition(position);
        // The parent is a separate empty layer with the same id, built by layer() with no
        // placemarks.
        placemark.setParent(layer());
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo(null, null, 0, id, 0xffff0000, 0xffffffff, 0.5, 0xff0000ff, 0, 0, "PIN"));
        // reservedUntil goes into the model info. The third test passes a time ten minutes ahead
        // for placemarks that should stay, and 0 for those that should go.
        placemark.setModelInfo(new MapLayerModelInfo(null, null, null, reservedUntil, null));
        return placemark;
    }

    private void send(MapLayerPlacemark... placemarks) {
        // handleMessage is called directly on the test thread, with the one-element MapLayer array
        // as the message object.
        controller.handleMessage(Message.obtain(null, 17, new MapLayer[]{layer(placemarks)}));
    }

    private void camera(LatLng target, float zoom) {
        activity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        // run() is called right after each move, so the controller works from the new zoom and
        // bounds before the next tap.
        controller.run();
    }

    private Marker tap(LatLng place) {
        // Projects the geographic point to a screen pixel, so the touch lands where that
        // placemark's marker would be.
        Point p = activity.getMap().getProjection().toScreenLocation(place);
        // An ACTION_UP at that pixel, sent to the map fragment's view, counts as a tap. The result
        // is the marker whose info window opened, or null.
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        return activity.getMap().getInfoWindowMarker();
    }

    @Test
    public void markersFromZoom15OrNearTheFilterPoints() {
        camera(A, 14);
        send(placemark("a", A, 0), placemark("b", B, 0));
        // At zoom 14 with no filter points nothing is drawn, so tapping A opens nothing.
        assertNull(tap(A));
        camera(A, 15);
        assertEquals("b", tap(B).getTitle());
        // At 14.9, just under 15, the markers are gone again.
        camera(A, 14.9f);
        assertNull(tap(B));

        // filtered, at any zoom: only placemarks within 200 m of a point
        controller.setFilterBounds(Arrays.asList(A));
        assertEquals("a", tap(A).getTitle());
        assertNull(tap(B));
        controller.setFilterBounds(Arrays.asList(F, B));
        assertNull(tap(A));
        assertEquals("b", tap(B).getTitle());
    }

    @Test
    public void offScreenMarkersAreRecycled() {
        send(placemark("a", A, 0));
        Marker marker = tap(A);
        camera(F, 16);
        send(placemark("a", A, 0), placemark("f", F, 0));
        // The marker that showed a, now off screen, is the same instance that shows f, with its
        // title changed.
        assertSame(marker, tap(F));
        assertEquals("f", marker.getTitle());
        // gone from the data: no marker
        send(placemark("a", A, 0));
        assertNull(tap(F));
    }

    @Test
    public void reservedPlacemarksOutliveDataRefreshes() {
        long until = System.currentTimeMillis() + 600000;
        // the service's reserved car, not in the core's data
        controller.onLayerEvent(layer(), layer(placemark("r", B, until)).getPlacemarks());
        // A refresh with no placemarks still leaves r on the map.
        send();
        assertEquals("r", tap(B).getTitle());
        // next data: booked, kept; cancelled, dropped
        controller.onActionStatusChanged(layer(), placemark("s", A, until), CarActionStatus.SUCCESS);
        controller.onActionStatusChanged(layer(), placemark("r", B, 0), CarActionStatus.SUCCESS);
        send();
        assertEquals("s", tap(A).getTitle());
        assertNull(tap(B));
        // a failed booking only says so
        controller.onActionStatusChanged(layer(), placemark("f", F, 0), CarActionStatus.ERROR);
        assertEquals(activity.getString(R.string.error_reserve_vehicle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServicesStopCallingTheLayersOfADestroyedActivity() {
        // A second activity is built so that destroying it leaves the setUp activity alive for the
        // service lookup below.
        ActivityController<TransitActivity> started = Robolectric.buildActivity(TransitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The activity's controller is read from its private field named layer.
        MapLayerController layers = ReflectionHelpers.getField(started.get(), "layer");
        started.destroy();
        // getInstance is called with the setUp activity, which is still alive.
        assertFalse(EvoPlacemarkService.getInstance(activity).getListeners().contains(layers));
    }
}
