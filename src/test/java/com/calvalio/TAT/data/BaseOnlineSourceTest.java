/*
 * Runs the HTTP client against a LocalServer, which receives every call whatever host the URL
 * names. The server answers with the status, the body and the optional header name/value pairs its
 * handler returns. One test shows how the boolean constructor flag decides between throwing on an
 * error status and returning the response. The other shows which headers a GET or POST carries.
 */
package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v4.util.Pair;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseOnlineSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @After
    public void tearDown() {
        // Each test assigns server before making any call, so it is set by the time this runs.
        server.close();
    }

    @Test
    public void errorStatusesThrowOrComeBackWithTheirBody() throws Exception {
        server = new LocalServer(call -> new Object[] {404, "{\"message\":\"no such account\"}"});
        try {
            // With the flag true, a 404 surfaces as an HttpException that carries the status, and
            // the path and query still reach the server.
            new BaseOnlineSource(context, true).get("https://bikes.example/missing?id=7");
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
        }
        assertEquals("/missing?id=7", server.last().path);
        // With the flag false, the same status comes back as a normal response whose body stays
        // readable.
        ApiResponse response = new BaseOnlineSource(context, false).get("https://bikes.example/missing");
        assertEquals(404, response.getStatusCode());
        assertEquals("no such account", response.toJsonObject().getString("message"));
    }

    @Test
    public void postsCarryTheCallersHeadersCredentialsAndContentType() throws Exception {
        server = new LocalServer(call -> new Object[] {201, "{}", "Location", "/requests/42"});
        BaseOnlineSource source = new BaseOnlineSource(context, true);
        source.setContentType("application/json");
        source.setCredentials("rider", "secret");
        source.getHeaders().add(new Pair<>("X-Api-Key", "k1"));
        ApiResponse response = source.post("https://cars.example/requests", "{}");

        LocalServer.Call call = server.last();
        assertEquals("POST {}", call.method + " " + call.body);
        assertEquals("application/json", call.header("Content-Type"));
        // Credentials go out as a Basic header, and the expected value is the fixed string checked
        // here.
        assertEquals("Basic cmlkZXI6c2VjcmV0", call.header("Authorization"));
        assertEquals("k1", call.header("X-Api-Key"));
        assertEquals("/requests/42", response.getHeader("Location"));

        // a form to the app's own API is signed
        new BaseOnlineSource(context, true).request(context.getString(R.string.api_url) + "/v3/notification", "email=a");
        // Nothing is set on this fresh source, so the form content type and the OAuth header come
        // from the URL and the body alone.
        assertEquals("application/x-www-form-urlencoded", server.last().header("Content-Type"));
        assertTrue(server.last().header("Authorization").startsWith("OAuth "));
    }
}
