/*
 * Runs one local HTTP server whose root context offers each request to TripServer, then
 * SharingServer; unclaimed paths get 404, a thrown exception 500 with its text, and send logs and
 * writes every answer.
 */
package transitbgtfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the online servers the app calls (not available here): the trip planner, Google's
 * directions and distance matrix, the region notification, the bike-share and car-share providers.
 * It listens on this machine; the "transit.server" setting points data/BaseOnlineSource at it, which
 * keeps each call's path and query, so the calls are told apart by path. Answers are computed from
 * the request and the data set transitBgtfs.json.
 */
public final class OnlineServer {
    private OnlineServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OnlineServer::dispatch);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("transit.server=http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            if (!TripServer.handle(exchange) && !SharingServer.handle(exchange))
                send(exchange, 404, "text/plain", "no such path");
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println("Online servers: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + (body.length() > 200 ? body.substring(0, 200) + "..." : body));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
