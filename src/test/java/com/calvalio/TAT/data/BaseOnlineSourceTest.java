package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v4.util.Pair;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.StreamUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP client of the online sources against a server started on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseOnlineSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String method;
    private volatile String path;
    private volatile Headers headers;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = StreamUtils.readStream(exchange.getRequestBody());
            String answer;
            int status;
            if (path.startsWith("/missing")) {
                status = 404;
                answer = "{\"message\":\"no such account\"}";
            } else if (path.startsWith("/requests")) {
                status = 201;
                answer = "{}";
                exchange.getResponseHeaders().add("Location", "/requests/42");
            } else {
                status = 200;
                answer = "{\"ok\":true}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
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
    public void errorStatusesThrowOrComeBackWithTheirBody() throws Exception {
        try {
            new BaseOnlineSource(context, true).get("https://bikes.example/missing?id=7");
            fail("a 404 must throw");
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
            assertTrue(e.getMessage(), e.getMessage().contains("no such account"));
        }
        assertEquals("/missing?id=7", path);

        ApiResponse response = new BaseOnlineSource(context, false).get("https://bikes.example/missing?id=7");
        assertEquals(404, response.getLimit());
        assertEquals("no such account", response.toJsonObject().getString("message"));

        assertTrue(new BaseOnlineSource(context, true).request("https://bikes.example/ok").toJsonObject().getBoolean("ok"));
    }

    @Test
    public void postsCarryTheCallersHeadersCredentialsAndContentType() throws Exception {
        BaseOnlineSource source = new BaseOnlineSource(context, true);
        source.setContentType("application/json");
        source.setCredentials("rider", "secret");
        source.getHeaders().add(new Pair<>("X-Api-Key", "k1"));
        ApiResponse response = source.post("https://cars.example/requests", "{\"product\":\"x\"}");

        assertEquals("POST", method);
        assertEquals("{\"product\":\"x\"}\n", body);
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("Basic cmlkZXI6c2VjcmV0", headers.getFirst("Authorization"));
        assertEquals("k1", headers.getFirst("X-Api-Key"));
        assertEquals(201, response.getLimit());
        assertEquals("/requests/42", response.getHeader("Location"));
        assertEquals("https://cars.example/requests", source.getLastUrl());

        // A form to the app's own API is signed; without default headers nothing is added.
        BaseOnlineSource api = new BaseOnlineSource(context, true);
        api.request(context.getString(R.string.api_url) + "/v3/notification", "email=a%40b.c");
        assertEquals("POST", method);
        assertEquals("email=a%40b.c\n", body);
        assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));
        assertTrue(headers.getFirst("Authorization"), headers.getFirst("Authorization").startsWith("OAuth "));
        assertEquals("en", headers.getFirst("Accept-Language"));

        BaseOnlineSource plain = new BaseOnlineSource(context, true);
        plain.setUseDefaultHeaders(false);
        plain.request(context.getString(R.string.api_url) + "/v3/notification", false);
        assertEquals("GET", method);
        assertNull(headers.getFirst("Authorization"));
        assertNull(headers.getFirst("Accept-Language"));
    }
}
