/*
 * Answers the planner, Google directions, distance matrix and notification requests from a bundled
 * data set instead of live services. Google's replies are built from straight-line distances
 * between coordinates at a fixed walking or driving pace.
 */
package transitbgtfs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the online servers' stand-in (OnlineServer): the trip planner (/v3/plan), Google's
 * directions and distance matrix, and the region notification (/v3/notification). The planner
 * works on the data set's stops and timetables: for each line direction that passes a stop within
 * the region's nearby radius of the start and later one within it of the end, it walks to the
 * first, rides the trip that leaves next after the time asked (or the last that arrives before it,
 * for arriveBy) within the region's active hours, and walks to the end; a walking itinerary comes
 * last. With minimizeWalking, among trips arriving within 5 minutes of each other the one with the
 * least walking comes first. Walks and drives are straight lines at a pace.
 */
final class TripServer {
    /** Paces in metres a minute. */
    private static final double WALK = 80, DRIVE = 500;
    /** The region notifications received: email, lat and lng as sent. */
    static final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();
    private static JSONObject data;

    private TripServer() {
    }

    /** Answers the exchange and returns true when its path is one of these servers'. */
    static boolean handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/v3/plan")) {
            OnlineServer.send(exchange, 200, "application/json", plan(query).toString());
        } else if (path.endsWith("/maps/api/directions/json")) {
            OnlineServer.send(exchange, 200, "application/json", directions(query).toString());
        } else if (path.endsWith("/maps/api/distancematrix/json")) {
            OnlineServer.send(exchange, 200, "application/json", matrix(query).toString());
        } else if (path.endsWith("/v3/notification")) {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!form.containsKey("email")) {
                OnlineServer.send(exchange, 400, "application/json", "{\"error\":\"no email\"}");
            } else {
                notifications.add(form);
                OnlineServer.send(exchange, 200, "application/json", "{\"success\":true}");
            }
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> r = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            r.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    private static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            try (InputStream in = TripServer.class.getResourceAsStream("/transitBgtfs.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    private static double[] point(String latLng) {
        String[] p = latLng.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static double distance(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Whole minutes, in milliseconds, to walk between the points. */
    private static long walk(double[] a, double[] b) {
        return (long) Math.ceil(distance(a, b) / WALK) * 60000;
    }

    /** Google's encoded polyline of the points. */
    private static String polyline(List<double[]> points) {
        StringBuilder s = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : points) {
            long a = Math.round(p[0] * 1e5), b = Math.round(p[1] * 1e5);
            encode(a - lat, s);
            encode(b - lng, s);
            lat = a;
            lng = b;
        }
        return s.toString();
    }

    private static void encode(long v, StringBuilder s) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) {
            s.append((char) ((0x20 | (v & 0x1f)) + 63));
        }
        s.append((char) (v + 63));
    }

    // ---- trip planner ----

    private static JSONObject stop(int id) throws Exception {
        JSONArray stops = data().getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (stops.getJSONObject(i).getInt("id") == id) {
                return stops.getJSONObject(i);
            }
        }
        throw new IllegalStateException("no stop " + id);
    }

    private static double[] at(JSONObject stop) {
        return new double[]{stop.optDouble("lat"), stop.optDouble("lng")};
    }

    private static JSONObject placemark(JSONObject stop) throws JSONException {
        return new JSONObject().put("id", stop.getInt("id")).put("name", stop.getString("name"))
                .put("latitude", stop.getDouble("lat")).put("longitude", stop.getDouble("lng"));
    }

    private static int color(String hex) {
        return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
    }

    private static boolean supported(double[] p) throws Exception {
        JSONArray stops = data().getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            if (distance(p, at(stops.getJSONObject(i))) <= data().getJSONObject("region").getDouble("supportedRadius")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject leg(String type, long start, long end) throws Exception {
        return new JSONObject().put("legType", type).put("startTime", start).put("endTime", end).put("duration", end - start)
                .put("timeZone", data().getJSONObject("region").getString("timeZone"));
    }

    private static JSONObject walkLeg(double[] from, double[] to, long start) throws Exception {
        List<double[]> ends = new ArrayList<>();
        ends.add(from);
        ends.add(to);
        return leg("WALK", start, start + walk(from, to)).put("distance", Math.round(distance(from, to))).put("shape", polyline(ends))
                .put("fromPlacemark", new JSONObject().put("latitude", from[0]).put("longitude", from[1]))
                .put("toPlacemark", new JSONObject().put("latitude", to[0]).put("longitude", to[1]));
    }

    /** The itinerary: the start, a walk, the ride (when given), a walk, the end. */
    private static JSONObject itinerary(double[] from, double[] to, long leave, JSONObject ride) throws Exception {
        JSONArray legs = new JSONArray().put(leg("START", leave, leave));
        if (ride == null) {
            legs.put(walkLeg(from, to, leave));
        } else {
            JSONObject board = ride.getJSONObject("fromPlacemark"), alight = ride.getJSONObject("toPlacemark");
            legs.put(walkLeg(from, new double[]{board.getDouble("latitude"), board.getDouble("longitude")}, leave));
            legs.put(ride);
            legs.put(walkLeg(new double[]{alight.getDouble("latitude"), alight.getDouble("longitude")}, to, ride.getLong("endTime")));
        }
        long end = legs.getJSONObject(legs.length() - 1).getLong("endTime");
        return new JSONObject().put("legs", legs.put(leg("END", end, end)));
    }

    /** The trip riding the direction from its stop i to its stop j, or null when no trip fits the time. */
    private static JSONObject trip(JSONObject line, JSONObject dir, int i, int j, double[] from, double[] to, long time, boolean arriveBy) throws Exception {
        JSONObject region = data().getJSONObject("region");
        ZoneId zone = ZoneId.of(region.getString("timeZone"));
        LocalDate today = Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
        long window = region.getInt("activeHours") * 3600000L;
        JSONArray stopIds = dir.getJSONArray("stops"), offsets = dir.getJSONArray("offsets");
        long walkIn = walk(from, at(stop(stopIds.getInt(i)))), walkOut = walk(at(stop(stopIds.getInt(j))), to);
        long best = -1;
        for (int d = -1; d <= 1; d++) {
            long day = today.plusDays(d).atStartOfDay(zone).toInstant().toEpochMilli();
            for (int m = minutes(dir.getString("first")); m <= minutes(dir.getString("last")); m += dir.getInt("every")) {
                long dep = day + (m + offsets.getInt(i)) * 60000L, arr = day + (m + offsets.getInt(j)) * 60000L;
                boolean fits = arriveBy ? arr + walkOut <= time && arr + walkOut >= time - window : dep - walkIn >= time && dep - walkIn <= time + window;
                if (fits && (best < 0 || (arriveBy ? dep > best : dep < best))) {
                    best = dep;
                }
            }
        }
        if (best < 0) {
            return null;
        }
        List<double[]> points = new ArrayList<>();
        JSONArray between = new JSONArray();
        double metres = 0;
        for (int k = i; k <= j; k++) {
            JSONObject s = stop(stopIds.getInt(k));
            if (k > i) {
                metres += distance(points.get(points.size() - 1), at(s));
            }
            if (k > i && k < j) {
                between.put(placemark(s));
            }
            points.add(at(s));
        }
        int textColor = color(line.getString("textColor"));
        JSONObject route = new JSONObject().put("globalRouteID", line.getInt("id")).put("feedID", line.getInt("network"))
                .put("name", line.getString("long")).put("shortName", line.getString("short")).put("color", color(line.getString("color")))
                .put("textColor", textColor).put("useWhiteTextColor", textColor == 0xffffffff).put("imageLeft", "line_" + line.getInt("id"));
        JSONObject ride = leg("TRANSIT", best, best + (offsets.getInt(j) - offsets.getInt(i)) * 60000L).put("distance", Math.round(metres))
                .put("shape", polyline(points)).put("shortName", line.getString("short")).put("headsign", dir.getString("headsign"))
                .put("fromPlacemark", placemark(stop(stopIds.getInt(i)))).put("toPlacemark", placemark(stop(stopIds.getInt(j))))
                .put("intermediateStops", between).put("route", route);
        return itinerary(from, to, best - walkIn, ride);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** The itinerary's start (end false) or end time. */
    private static long time(JSONObject itinerary, boolean end) {
        JSONArray legs = itinerary.optJSONArray("legs");
        return end ? legs.optJSONObject(legs.length() - 1).optLong("endTime") : legs.optJSONObject(0).optLong("startTime");
    }

    /** The metres walked in the itinerary. */
    private static long walked(JSONObject itinerary) {
        long metres = 0;
        JSONArray legs = itinerary.optJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            metres += "WALK".equals(legs.optJSONObject(i).optString("legType")) ? legs.optJSONObject(i).optLong("distance") : 0;
        }
        return metres;
    }

    private static JSONObject plan(Map<String, String> q) throws Exception {
        double[] from = point(q.get("from")), to = point(q.get("to"));
        String set = System.getProperty("transit.time"); // the core's clock, when no time is asked
        long time = q.containsKey("time") ? Long.parseLong(q.get("time")) : set != null ? Instant.parse(set).toEpochMilli() : System.currentTimeMillis();
        boolean arriveBy = Boolean.parseBoolean(q.get("arriveBy"));
        if (!supported(from) || !supported(to)) {
            return new JSONObject().put("error", "REGION_UNSUPPORTED");
        }
        double radius = data().getJSONObject("region").getDouble("nearbyRadius");
        List<JSONObject> trips = new ArrayList<>();
        boolean joined = false;
        JSONArray lines = Boolean.parseBoolean(q.get("walkingOnly")) ? new JSONArray() : data().getJSONArray("lines");
        for (int l = 0; l < lines.length(); l++) {
            JSONObject line = lines.getJSONObject(l);
            JSONArray dirs = q.containsKey("feedId") && !q.get("feedId").equals("" + line.getInt("network")) ? new JSONArray() : line.getJSONArray("directions");
            for (int d = 0; d < dirs.length(); d++) {
                JSONArray stopIds = dirs.getJSONObject(d).getJSONArray("stops");
                JSONObject best = null;
                for (int i = 0; i < stopIds.length(); i++) {
                    for (int j = i + 1; j < stopIds.length(); j++) {
                        if (distance(from, at(stop(stopIds.getInt(i)))) > radius || distance(at(stop(stopIds.getInt(j))), to) > radius) {
                            continue;
                        }
                        joined = true;
                        JSONObject trip = trip(line, dirs.getJSONObject(d), i, j, from, to, time, arriveBy);
                        // per direction the soonest arrival, or for arriveBy the latest start
                        if (trip != null && (best == null || (arriveBy ? time(trip, false) > time(best, false) : time(trip, true) < time(best, true)))) {
                            best = trip;
                        }
                    }
                }
                if (best != null) {
                    trips.add(best);
                }
            }
        }
        if (lines.length() > 0 && !joined) {
            return new JSONObject().put("error", "TRIP_PLANNER_SPLIT_GRAPH");
        }
        if (lines.length() > 0 && trips.isEmpty()) {
            return new JSONObject().put("error", "DIRECTION_NO_SERVICE");
        }
        trips.sort(Comparator.comparingLong(trip -> time(trip, true)));
        // minimizeWalking: the trips arriving within 5 minutes of the first of them, the least walking first
        for (int g = 0, e = 0; Boolean.parseBoolean(q.get("minimizeWalking")) && g < trips.size(); g = e) {
            while (e < trips.size() && time(trips.get(e), true) - time(trips.get(g), true) <= 300000) {
                e++;
            }
            trips.subList(g, e).sort(Comparator.comparingLong(TripServer::walked));
        }
        long walking = walk(from, to);
        trips.add(itinerary(from, to, arriveBy ? time - walking : time, null));
        return new JSONObject().put("itineraries", new JSONArray(trips));
    }

    // ---- Google's directions and distance matrix ----

    /** Distance and duration, in Google's shape, of the straight way at the mode's pace. */
    private static JSONObject element(double[] a, double[] b, String mode) throws JSONException {
        double metres = distance(a, b);
        // Google puts both a "text" and a "value" in each distance and duration; this stub gives
        // only the value, in metres and seconds as Google does. Any mode but "walking", bicycling
        // and transit included, takes the driving pace here, while Google answers each of those
        // modes on its own network.
        return new JSONObject().put("status", "OK").put("distance", new JSONObject().put("value", Math.round(metres)))
                .put("duration", new JSONObject().put("value", Math.round(metres / ("walking".equals(mode) ? WALK : DRIVE) * 60)));
    }

    private static JSONObject directions(Map<String, String> q) throws JSONException {
        // Google's Directions API needs an API key and answers REQUEST_DENIED without one; this
        // stub reads no key. Google routes along roads and gives each leg its steps and addresses;
        // this stub gives one route with one leg that holds only the distance and duration of the
        // straight line, and a polyline of just the two ends.
        double[] a = point(q.get("origin")), b = point(q.get("destination"));
        List<double[]> points = new ArrayList<>();
        points.add(a);
        points.add(b);
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(element(a, b, q.get("mode"))))
                .put("overview_polyline", new JSONObject().put("points", polyline(points)));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    private static JSONObject matrix(Map<String, String> q) throws JSONException {
        JSONArray rows = new JSONArray();
        if (q.get("origins").isEmpty() || q.get("destinations").isEmpty()) // as Google answers a request with no places
            return new JSONObject().put("status", "INVALID_REQUEST").put("rows", rows);
        // Google takes addresses, place IDs and coordinates as origins and destinations; point()
        // here parses only "lat,lng", so any other place makes Double.parseDouble throw instead of
        // being geocoded.
        for (String origin : q.get("origins").split("\\|")) {
            JSONArray elements = new JSONArray();
            for (String destination : q.get("destinations").split("\\|")) {
                elements.put(element(point(origin), point(destination), q.get("mode")));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        // Google's OK reply also carries the origin_addresses and destination_addresses arrays
        // next to rows; this stub leaves both out.
        return new JSONObject().put("status", "OK").put("rows", rows);
    }
}
