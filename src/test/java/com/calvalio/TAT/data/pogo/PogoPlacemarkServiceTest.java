package com.calvalio.TAT.data.pogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.calvalio.TAT.R;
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
 * Pogo car-sharing against a server on this machine: sign-in finds the customer, a booking goes
 * request -> offer -> reservation, and the reserved cars are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class PogoPlacemarkServiceTest {
    private static final String V1 = "/rest/8/v1/";
    private static final String RIDER = "Basic cmlkZXI6cHc="; // rider:pw

    private FragmentActivity activity;
    private HttpServer server;
    /** "METHOD path body" of each call. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<Object[]> statuses = new ArrayList<>();
    private Object layerEvent;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add((exchange.getRequestMethod() + " " + path + " " + body).trim());
            int status = 200;
            String answer = "{}";
            if (!RIDER.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.equals(V1 + "Profile")) {
                answer = "{\"customers\":[{\"id\":31}]}";
            } else if (path.equals(V1 + "ReservationRequests")) {
                status = 201;
                exchange.getResponseHeaders().add("Location", "http://blc-cs-prod01.dyndns.org:8780" + V1 + "ReservationRequests/555");
            } else if (path.equals(V1 + "ReservationOffers?requestId=555")) {
                answer = "{\"listData\":[{\"id\":9001}]}";
            } else if (path.equals(V1 + "Reservations") && body.isEmpty()) {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                answer = "{\"listData\":[{\"id\":\"R1\",\"untilUtc\":\"" + utc.format(new Date(System.currentTimeMillis() + 20 * 60000)) + "\","
                        + "\"item\":{\"id\":\"P7\",\"licencePlate\":\"POGO 7\",\"latestTripEndPosition\":{\"latitude\":46.81,\"longitude\":-71.21}}}]}";
            } else if (path.equals(V1 + "Reservations")) {
                status = 201;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReflectionHelpers.setStaticField(PogoPlacemarkService.class, "instance", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    private PogoPlacemarkService service() {
        PogoPlacemarkService service = PogoPlacemarkService.getInstance(activity);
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
        return service;
    }

    private static MapLayerPlacemark car(String id) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(id);
        placemark.setPosition(new LatLng(46.81, -71.21));
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo("pin-icon-car", null, 0, "Pogo", Color.GREEN, Color.WHITE, 0.5, Color.GREEN, 0, 0, "PIN"));
        placemark.setModelInfo(new MapLayerModelInfo(null, null, null, -1, null));
        return placemark;
    }

    private static MapLayer layer(MapLayerPlacemark car) {
        return new MapLayer(4, "Pogo", "pogo", new MapLayerPlacemark[]{car}, 60, 15, 10, System.currentTimeMillis() / 1000, Color.GREEN, null, null);
    }

    private static void submit(LoginDialog dialog, String login, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(login);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInFindsTheCustomerAndBooksThroughAnOffer() {
        PogoPlacemarkService service = service();
        MapLayerPlacemark car = car("P7");
        MapLayer layer = layer(car);
        service.onPlacemarkSelected(layer, car.getPosition(), car);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();

        submit(dialog, "rider", "wrong");
        assertTrue(dialog.isShowing());
        assertFalse(service.isLoggedIn());
        assertEquals(Arrays.asList("GET " + V1 + "Profile"), calls);
        assertEquals(CarActionStatus.ERROR, statuses.get(0)[1]);

        calls.clear();
        long before = System.currentTimeMillis();
        submit(dialog, "rider", "pw");
        assertFalse(dialog.isShowing());
        assertEquals("31", service.getPreferences().getString("pogo_customer_id", null));
        assertEquals("pw", service.getPreferences().getString("pogo_password", null));
        assertEquals(Arrays.asList(
                "GET " + V1 + "Profile",
                "POST " + V1 + "ReservationRequests cityId=11&reservationType=14&customerId=31&itemId=P7",
                "GET " + V1 + "ReservationOffers?requestId=555",
                "POST " + V1 + "Reservations offerId=9001"), calls);

        assertTrue(car.getModelInfo().isReserved());
        assertTrue(car.getModelInfo().getReservedUntil() >= before + 15 * DateUtils.MINUTE_IN_MILLIS);
        assertEquals("P7", car.getModelInfo().getBookingId());
        assertEquals(activity.getString(R.string.reserved_vehicle), car.getAnnotationInfo().getTitle());
        assertEquals(LayoutType.RESERVE, car.getAnnotationInfo().getSupportedLayouts().get(0));
        assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());
        Object[] last = statuses.get(statuses.size() - 1);
        assertSame(car, last[0]);
        assertEquals(CarActionStatus.SUCCESS, last[1]);
    }

    @Test
    public void theReservedCarsComeFromReservations() {
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit()
                .putString("pogo_username", "rider").putString("pogo_password", "pw").putString("pogo_customer_id", "31").commit();
        PogoPlacemarkService service = service();
        MapLayer layer = layer(car("P1"));
        service.onLayerRemoved(layer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("GET " + V1 + "Reservations"), calls);
        @SuppressWarnings("unchecked")
        List<MapLayerPlacemark> reserved = (List<MapLayerPlacemark>) layerEvent;
        assertEquals(1, reserved.size());
        MapLayerPlacemark car = reserved.get(0);
        assertEquals("R1", car.getId());
        assertEquals("P7", car.getModelInfo().getBookingId());
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": POGO 7", car.getAnnotationInfo().getTitle());
        assertEquals(46.81, car.getPosition().latitude, 1e-9);
        assertTrue(car.getModelInfo().getReservedUntil() > System.currentTimeMillis());
        assertSame(layer, car.getParent());
    }
}
