/*
 * Runs a JDK HttpServer on a free loopback port and points the transit.server system property at
 * it while it is open. Each request is recorded as a Call, in arrival order, before the test's
 * Answerer is asked for the reply. close clears the property and stops the server, so the server
 * belongs in try-with-resources around the code under test.
 */
package com.calvalio.TAT;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on this machine that the online sources are pointed at through the "transit.server"
 * setting. Each request is recorded; the test's answerer gives the status, body and headers.
 */
public class LocalServer implements AutoCloseable {
    public static class Call {
        public String method;
        public String path;
        public Map<String, List<String>> headers;
        public String body;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Header names match case-insensitively, only the first value is returned, and an
                // absent header gives null.
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    public interface Answerer {
        /** Returns {status, body} or {status, body, headerName, headerValue}. */
        Object[] answer(Call call) throws Exception;
    }

    /**
     * A copy-on-write list, because the server's handler thread adds calls while the test thread
     * reads them.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(final Answerer answerer) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().toString();
            call.headers = exchange.getRequestHeaders();
            call.body = read(exchange.getRequestBody());
            calls.add(call);
            Object[] a;
            try {
                a = answerer.answer(call);
            } catch (Exception e) {
                // An answerer that throws becomes a 500 whose body is the exception's text, so the
                // client still gets a reply.
                a = new Object[] {500, String.valueOf(e)};
            }
            if (a.length > 3) exchange.getResponseHeaders().add((String) a[2], (String) a[3]);
            byte[] bytes = String.valueOf(a[1]).getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer takes as no body; any other
            // body is sent with its exact byte count.
            exchange.sendResponseHeaders((Integer) a[0], bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public Call last() {
        return calls.get(calls.size() - 1);
    }

    @Override
    public void close() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
