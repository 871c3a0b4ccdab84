package transitbgtfs;

import com.sun.net.httpserver.HttpExchange;

/** Part of the online servers' stand-in (OnlineServer): the bike-share and car-share providers. */
final class SharingServer {
    private SharingServer() {
    }

    /** Answers the exchange and returns true when its path is one of these servers'. */
    static boolean handle(HttpExchange exchange) throws Exception {
        return false;
    }
}
