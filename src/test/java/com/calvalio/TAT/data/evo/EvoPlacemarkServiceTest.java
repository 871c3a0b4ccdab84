package com.calvalio.TAT.data.evo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo.LayoutType;
import com.calvalio.TAT.model.cpp.MapLayerAction;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Evo car-sharing against a SOAP server on this machine: sign-in, booking, the reserved car and
 * its cancellation. The server reads each posted envelope and answers the operation it names.
 */
@RunWith(RobolectricTestRunner.class)
public class EvoPlacemarkServiceTest {
    private static final String PASSWORD = "p&ss<1>";

    private FragmentActivity activity;
    private EvoPlacemarkService service;
    private HttpServer server;
    /** Each posted operation: its name under "op", then its arguments. */
    private final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
    private volatile boolean bookingAccepted = true;
    private final List<Object[]> statuses = new ArrayList<>();
    private Object layerEvent;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                Element operation = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
                        .getElementsByTagName("soap:Body").item(0).getFirstChild();
                Map<String, String> call = new LinkedHashMap<>();
                call.put("op", operation.getTagName());
                for (Node arg = operation.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                    call.put(arg.getNodeName(), arg.getTextContent());
                }
                calls.add(call);
                answer = answer(call);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReflectionHelpers.setStaticField(EvoPlacemarkService.class, "instance", null);
        service = EvoPlacemarkService.getInstance(activity);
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
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    private String answer(Map<String, String> call) {
        String result;
        switch (call.get("op")) {
            case "ValidateLogin":
                result = "<ValidateLoginResult><Success>" + PASSWORD.equals(call.get("Password")) + "</Success>"
                        + "<Content><UserToken>tok-9</UserToken><UserId>77</UserId></Content></ValidateLoginResult>";
                break;
            case "CreateBooking":
                result = "<CreateBookingResult><Success>" + bookingAccepted + "</Success></CreateBookingResult>";
                break;
            case "CancelBooking":
                result = "<CancelBookingResult><Success>true</Success></CancelBookingResult>";
                break;
            default:
                String until = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 20 * 60000));
                result = "<CurrentBookingResult><CurrentBooking><Vehicule><Id>V42</Id><LicensePlate>EVO 042</LicensePlate>"
                        + "<Position><Lat>49.28</Lat><Lon>-123.12</Lon></Position></Vehicule><Date>" + until + "</Date></CurrentBooking></CurrentBookingResult>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + call.get("op") + "Response xmlns=\"http://tempuri.org/\">" + result + "</" + call.get("op") + "Response></soap:Body></soap:Envelope>";
    }

    private static MapLayerPlacemark car(String id) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(id);
        placemark.setPosition(new LatLng(49.28, -123.12));
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo("pin-icon-car", null, 0, "Evo", Color.BLUE, Color.WHITE, 0.5, Color.BLUE, 0, 0, "PIN"));
        placemark.setModelInfo(new MapLayerModelInfo(null, null, null, -1, new MapLayerAction[]{new MapLayerAction("book", "Reserve", null)}));
        return placemark;
    }

    private static MapLayer layer(MapLayerPlacemark car) {
        return new MapLayer(3, "Evo", "evo", new MapLayerPlacemark[]{car}, 60, 15, 10, System.currentTimeMillis() / 1000, Color.BLUE, null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submit(LoginDialog dialog, String login, String password) {
        ((EditText) dialog.findViewById(R.id.login_username)).setText(login);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> operations() {
        List<String> ops = new ArrayList<>();
        for (Map<String, String> call : calls) {
            ops.add(call.get("op"));
        }
        return ops;
    }

    private void assertLastStatus(MapLayerPlacemark placemark, CarActionStatus status) {
        Object[] last = statuses.get(statuses.size() - 1);
        assertSame(placemark, last[0]);
        assertEquals(status, last[1]);
    }

    @Test
    public void signInKeepsThePasswordAndBooksTheCarOnce() {
        MapLayerPlacemark car = car("V42");
        MapLayer layer = layer(car);
        service.onPlacemarkSelected(layer, car.getPosition(), car);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        submit(dialog, "rider@evo", PASSWORD);

        assertFalse(dialog.isShowing());
        assertEquals(PASSWORD, service.getPreferences().getString("evo_password", null));
        assertEquals("rider@evo", service.getUsername());
        // Sign-in, then the booking signs in again for a fresh token and books once.
        assertEquals(Arrays.asList("ValidateLogin", "ValidateLogin", "CreateBooking"), operations());
        assertEquals("rider@evo", calls.get(0).get("Login"));
        assertEquals(PASSWORD, calls.get(0).get("Password"));
        assertEquals("tok-9", calls.get(2).get("UserToken"));
        assertEquals("77", calls.get(2).get("UserId"));
        assertEquals("V42", calls.get(2).get("VehiculeId"));

        assertTrue(car.getModelInfo().isReserved());
        assertEquals(LayoutType.RESERVE, car.getAnnotationInfo().getSupportedLayouts().get(0));
        assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());
        assertLastStatus(car, CarActionStatus.SUCCESS);
    }

    @Test
    public void aRefusedSignInOrBookingGivesError() {
        MapLayerPlacemark car = car("V42");
        MapLayer layer = layer(car);
        service.onPlacemarkSelected(layer, car.getPosition(), car);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        submit(dialog, "rider@evo", "wrong");

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.invalid_username_password), ((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
        assertFalse(service.isLoggedIn());
        assertNull(service.getPreferences().getString("evo_password", null));
        assertEquals(Arrays.asList("ValidateLogin"), operations());
        assertLastStatus(null, CarActionStatus.ERROR);

        // Signed in at the second try, but the server turns the booking down.
        bookingAccepted = false;
        calls.clear();
        submit(dialog, "rider@evo", PASSWORD);
        assertEquals(Arrays.asList("ValidateLogin", "ValidateLogin", "CreateBooking"), operations());
        assertFalse(car.getModelInfo().isReserved());
        assertEquals("pin-icon-car", car.getAnnotationInfo().getIcon());
        assertLastStatus(car, CarActionStatus.ERROR);
    }

    @Test
    public void theReservedCarIsReadFromTheCurrentBookingAndCancelled() {
        service.setUsername("rider@evo");
        service.password = PASSWORD;
        MapLayer layer = layer(car("V1"));
        service.onLayerRemoved(layer);
        idle();

        assertEquals(Arrays.asList("ValidateLogin", "CurrentBooking"), operations());
        assertEquals("tok-9", calls.get(1).get("UserToken"));
        assertEquals("77", calls.get(1).get("UserId"));
        @SuppressWarnings("unchecked")
        List<MapLayerPlacemark> reserved = (List<MapLayerPlacemark>) layerEvent;
        assertEquals(1, reserved.size());
        MapLayerPlacemark car = reserved.get(0);
        assertEquals("V42", car.getId());
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": EVO 042", car.getAnnotationInfo().getTitle());
        assertEquals(49.28, car.getPosition().latitude, 1e-9);
        assertEquals(-123.12, car.getPosition().longitude, 1e-9);
        assertTrue(car.getModelInfo().getReservedUntil() > System.currentTimeMillis());
        assertSame(layer, car.getParent());

        calls.clear();
        service.cancelBooking(layer, car);
        idle();
        assertEquals(Arrays.asList("ValidateLogin", "CancelBooking"), operations());
        assertEquals("tok-9", calls.get(1).get("UserToken"));
        assertEquals("77", calls.get(1).get("UserId"));
        assertEquals("V42", calls.get(1).get("VehiculeId"));
        assertFalse(car.getModelInfo().isReserved());
        assertFalse(car.getAnnotationInfo().getSupportedLayouts().contains(LayoutType.RESERVE));
        assertEquals("pin-icon-car", car.getAnnotationInfo().getIcon());
        assertLastStatus(car, CarActionStatus.SUCCESS);
    }
}
