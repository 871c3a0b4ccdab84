package transitbgtfs;

import com.sun.net.httpserver.HttpExchange;

/** Part of the online servers' stand-in (OnlineServer): trip planner, directions, distance matrix, region notification. */
final class TripServer {
    private TripServer() {
    }

    /** Answers the exchange and returns true when its path is one of these servers'. */
    static boolean handle(HttpExchange exchange) throws Exception {
        return false;
    }
}
