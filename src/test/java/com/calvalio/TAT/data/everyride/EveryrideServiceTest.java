package com.calvalio.TAT.data.everyride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.e.enjoy.EnjoyDataSource;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo.LayoutType;
import com.calvalio.TAT.model.cpp.MapLayerModelInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.LoginDialog;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Enjoy on the Everyride platform against a server on this machine: sign in, reserve a car, and
 * the reserved cars listed again.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryrideServiceTest {
    private static final String RIDER = "Basic cmlkZXI6cHc="; // rider:pw

    private HttpServer server;
    /** "METHOD path body" of each call. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final long until = (System.currentTimeMillis() + 20 * 60000) / 1000 * 1000;
    private final List<Object[]> statuses = new ArrayList<>();
    private Object layerEvent;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SimpleDateFormat rome = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        rome.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        final String booking = "{\"bookingID\":\"B-1\",\"dateEnd\":\"" + rome.format(new Date(until)) + "\","
                + "\"vehicle\":{\"providerID\":210,\"virtualRentalID\":\"EN5\",\"plates\":\"EN 555\",\"geoLat\":\"45.46\",\"geoLng\":\"9.19\"}}";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add((exchange.getRequestMethod() + " " + path + " " + body).trim());
            int status = 200;
            String answer = "{}";
            if (!RIDER.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.equals("/api/bookings")) {
                answer = booking;
            } else if (path.equals("/api/bookings?providerID=210")) {
                answer = "[" + booking + "]";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
        ReflectionHelpers.setStaticField(EnjoyDataSource.class, "instance", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    @Test
    public void aSignedInRiderReservesACarAndFindsItAgain() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EnjoyDataSource service = EnjoyDataSource.getInstance(activity);
        service.addListener(new MapLayerListener() {
            @Override
            public void onLayerEvent(MapLayer layer, Object eventData) {
                layerEvent = eventData;
            }

            @Override
            public void onActionStatusChanged(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus status) {
                statuses.add(new Object[]{placemark, status});
            }
        });
        MapLayerPlacemark car = new MapLayerPlacemark();
        car.setId("EN5");
        car.setPosition(new LatLng(45.46, 9.19));
        car.setAnnotationInfo(new MapLayerAnnotationInfo("pin-icon-car", null, 0, "Enjoy", Color.RED, Color.WHITE, 0.5, Color.RED, 0, 0, "PIN"));
        car.setModelInfo(new MapLayerModelInfo(null, null, null, -1, null));
        MapLayer layer = new MapLayer(5, "Enjoy", "enjoy", new MapLayerPlacemark[]{car}, 60, 15, 10, System.currentTimeMillis() / 1000, Color.RED, null, null);

        // Booking while signed out asks to sign in first, then books.
        service.bookPlacemark(layer, car);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText("rider");
        ((EditText) dialog.findViewById(R.id.login_password)).setText("pw");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("pw", service.getPreferences().getString("enjoy_password", null));
        assertEquals(Arrays.asList("GET /api/user?providerID=210", "POST /api/bookings providerID=210&vehicleID=EN5"), calls);
        assertEquals("B-1", car.getModelInfo().getBookingId());
        assertEquals(until, car.getModelInfo().getReservedUntil());
        assertEquals(LayoutType.RESERVE, car.getAnnotationInfo().getSupportedLayouts().get(0));
        assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());
        Object[] last = statuses.get(statuses.size() - 1);
        assertSame(car, last[0]);
        assertEquals(CarActionStatus.SUCCESS, last[1]);

        calls.clear();
        service.onLayerRemoved(layer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GET /api/bookings?providerID=210"), calls);
        @SuppressWarnings("unchecked")
        List<MapLayerPlacemark> reserved = (List<MapLayerPlacemark>) layerEvent;
        assertEquals(1, reserved.size());
        assertEquals("EN5", reserved.get(0).getId());
        assertEquals("210", reserved.get(0).getModelInfo().getModelId());
        assertEquals(until, reserved.get(0).getModelInfo().getReservedUntil());
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": EN 555", reserved.get(0).getAnnotationInfo().getTitle());
        assertTrue(reserved.get(0).getModelInfo().isReserved());
        assertSame(layer, reserved.get(0).getParent());
    }
}
