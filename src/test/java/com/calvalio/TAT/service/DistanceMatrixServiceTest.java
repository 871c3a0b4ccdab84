package com.calvalio.TAT.service;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The distance matrix against a server started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceMatrixServiceTest {
    private HttpServer server;
    private volatile String query;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/distancematrix/json", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"rows\":[{\"elements\":["
                    + "{\"distance\":{\"value\":350},\"duration\":{\"value\":240}},"
                    + "{\"distance\":{\"value\":900},\"duration\":{\"value\":660}}]}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    @Test
    public void asksFromEachOriginToEachDestinationInTheMode() throws Exception {
        DistanceMatrixService service = new DistanceMatrixService(RuntimeEnvironment.getApplication(),
                Arrays.asList(new LatLng(45.5, -73.6)), Arrays.asList(new LatLng(45.51, -73.57), new LatLng(45.52, -73.58)), "walking");
        JSONObject matrix = service.requestDistanceMatrix();

        assertEquals("key=YOUR_GOOGLE_API_KEY&origins=45.5,-73.6&destinations=45.51,-73.57|45.52,-73.58&mode=walking", query);
        JSONObject second = matrix.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(1);
        assertEquals(900, second.getJSONObject("distance").getLong("value"));
        assertEquals(660, second.getJSONObject("duration").getLong("value"));
    }
}
