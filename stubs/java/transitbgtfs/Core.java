/*
 * onLaunch has to run before any other call: it reads the data set into the stop, network and line
 * maps and the region object that every query reads, and loads the saved choices into one JSON
 * state object that later changes are written back from. Departure times are generated, not
 * stored: each direction runs trips from its first to its last minute, a fixed number of minutes
 * apart, and a stop's time is the trip start plus that stop's offset. The nearby rows, the stack
 * of saved contexts, the schedule pages per line, the vehicles last placed and the weakly held
 * lines handed out stay in static fields between calls, so a direction chosen on a handed-out line
 * narrows later schedules and itineraries. Nearby results need a location from
 * appDidChangeLocation or userDidChangeLocation first; until then findRoutesNearLocation gives
 * null.
 */
package transitbgtfs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.calvalio.TAT.data.ImageCallback;
import com.calvalio.TAT.data.RoutePushCallback;
import com.calvalio.TAT.layer.MapLayerRenderer;
import com.calvalio.TAT.loader.SubscriptionListener;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.cpp.Joke;
import com.calvalio.TAT.model.cpp.LegalItem;
import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAction;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyTutorial;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Notification;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.SearchResults;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.model.cpp.ServiceAlert$Severity;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.model.cpp.TransitMode;
import com.calvalio.TAT.model.cpp.VehicleLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stand-in for the app's native transit core, the "transitBgtfs" library (not available). The
 * library built from stubs/native/transitBgtfs.c forwards every native method of data/TransitLib
 * and of the loaders to the static method of the same name here. The answers are computed from the
 * data set stubs/data/transitBgtfs.json (stops, lines, directions and their timetables, alerts,
 * sharing systems, legal items, jokes) and the clock; what the user chooses (favourites, modes,
 * sharing systems, places, subscriptions) is kept in core-state.json in the docs folder. The core
 * reaches TransitLib's static senders by name at run time, as the native core does through JNI.
 * Loaders call in from their own threads, so each entry point holds the class lock.
 */
public final class Core {
    private static final String BRIDGE = "com.calvalio.TAT.data.TransitLib";
    private static final int NEVER = NearbyRoute.AlertSubscriptionType.NEVER.ordinal();
    /** Heights of the nearby rows, in sp: a line or the Uber row, and the tutorial. */
    private static final double ROW_HEIGHT = 72, TUTORIAL_HEIGHT = 200;

    static final class StopData { int id; String code, name; double lat, lng; }
    static final class Dir { int index; String headsign; int[] stops, offsets; int first, last, every; }
    static final class Net { int id; String name; JSONObject mode; }
    static final class Line { int id, color, textColor; Net net; String shortName, longName; Dir[] dirs; }

    private static JSONObject data, region;
    private static TimeZone zone;
    private static final Map<Integer, StopData> stops = new LinkedHashMap<>();
    private static final Map<Integer, Line> lines = new LinkedHashMap<>();
    private static final Map<Integer, Net> nets = new LinkedHashMap<>();
    private static String docsPath, cachePath, launchInfo;
    private static long launchedAt;
    private static double[] location;
    private static double[] userLocation;
    private static boolean inRegion;
    private static final Deque<Object[]> contexts = new ArrayDeque<>();
    private static NearbyService[] shownRows = new NearbyService[0];
    private static final Map<Long, long[]> scheduleItems = new HashMap<>();
    private static long nextRef = 1;
    /** The lines handed out, by handle (the line's id below bit 32, a serial number above): the app chooses a direction on the line itself. */
    private static final Map<Long, WeakReference<NearbyRoute>> handedOut = new HashMap<>();
    private static final Map<Integer, Integer> schedulePages = new HashMap<>();
    private static final Map<Integer, Integer> scheduleStops = new HashMap<>();
    private static int observers;
    private static final Map<Integer, Map<String, double[]>> vehicles = new HashMap<>();
    private static final List<String> transitions = new ArrayList<>();
    private static final Map<String, Boolean> downloads = new HashMap<>();
    private static int jokeIndex;
    private static JSONObject state;

    private Core() {
    }

    // ---- launch, state, data ----

    public static synchronized void onLaunch(String docs, String cache, float scale, String osVersion, String appBuild, String deviceModel, String installId, String appName, String language, String configuration, String timeZone, String timeZoneAbbreviation, boolean use24HourFormat) {
        docsPath = docs;
        cachePath = cache;
        location = null;
        userLocation = null;
        inRegion = false;
        shownRows = new NearbyService[0];
        launchedAt = System.currentTimeMillis() / 1000;
        launchInfo = appName + " " + appBuild + ", Android " + osVersion + ", " + deviceModel + ", install " + installId + ", " + language + ", " + timeZone + " (" + timeZoneAbbreviation + ")" + (use24HourFormat ? ", 24h" : ", 12h") + ", scale " + scale;
        try (InputStream in = Core.class.getResourceAsStream("/transitBgtfs.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            region = data.getJSONObject("region");
            zone = TimeZone.getTimeZone(region.getString("timeZone"));
            readNetwork();
            File saved = new File(docs, "core-state.json");
            state = saved.exists() ? new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("transit data set unreadable", e);
        }
    }

    private static void readNetwork() throws JSONException {
        stops.clear();
        lines.clear();
        nets.clear();
        JSONArray s = data.getJSONArray("stops");
        for (int i = 0; i < s.length(); i++) {
            JSONObject o = s.getJSONObject(i);
            StopData d = new StopData();
            d.id = o.getInt("id");
            d.code = o.getString("code");
            d.name = o.getString("name");
            d.lat = o.getDouble("lat");
            d.lng = o.getDouble("lng");
            stops.put(d.id, d);
        }
        JSONArray modes = data.getJSONArray("modes");
        for (int i = 0; i < modes.length(); i++) {
            JSONArray n = modes.getJSONObject(i).getJSONArray("networks");
            for (int j = 0; j < n.length(); j++) {
                Net net = new Net();
                net.id = n.getJSONObject(j).getInt("id");
                net.name = n.getJSONObject(j).getString("name");
                net.mode = modes.getJSONObject(i);
                nets.put(net.id, net);
            }
        }
        JSONArray l = data.getJSONArray("lines");
        for (int i = 0; i < l.length(); i++) {
            JSONObject o = l.getJSONObject(i);
            Line line = new Line();
            line.id = o.getInt("id");
            line.net = nets.get(o.getInt("network"));
            line.shortName = o.getString("short");
            line.longName = o.getString("long");
            line.color = Color.parseColor(o.getString("color"));
            line.textColor = Color.parseColor(o.getString("textColor"));
            JSONArray ds = o.getJSONArray("directions");
            line.dirs = new Dir[ds.length()];
            for (int j = 0; j < ds.length(); j++) {
                JSONObject d = ds.getJSONObject(j);
                Dir dir = new Dir();
                dir.index = j;
                dir.headsign = d.getString("headsign");
                dir.stops = ints(d.getJSONArray("stops"));
                dir.offsets = ints(d.getJSONArray("offsets"));
                dir.first = minutes(d.getString("first"));
                dir.last = minutes(d.getString("last"));
                dir.every = d.getInt("every");
                line.dirs[j] = dir;
            }
            lines.put(line.id, line);
        }
    }

    private static int[] ints(JSONArray a) throws JSONException {
        int[] r = new int[a.length()];
        for (int i = 0; i < r.length; i++) {
            r[i] = a.getInt(i);
        }
        return r;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private static JSONObject section(String name) {
        JSONObject o = state.optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            put(state, name, o);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void save() {
        try (FileOutputStream out = new FileOutputStream(new File(docsPath, "core-state.json"))) {
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the user's choices; a pause also ends the rows, vehicles and contexts handed out, while a finalizing close (a library object collected, the widget service gone) leaves them to the screens still open. */
    public static synchronized void onClose(boolean finalizing) {
        save();
        if (!finalizing) {
            shownRows = new NearbyService[0];
            vehicles.clear();
            contexts.clear();
        }
    }

    public static synchronized void onFinalize(long ref) {
        scheduleItems.remove(ref);
    }

    public static synchronized void downloadComplete(String file, boolean success) {
        downloads.put(file, success);
    }

    /** Calls one of TransitLib's static senders; while no TransitLib is loaded there is nobody to tell. */
    private static void send(String name, Class<?>[] types, Object... args) {
        Class<?> bridge;
        try {
            bridge = Class.forName(BRIDGE, true, Core.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            bridge.getMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    // ---- time and place ----

    /** The clock: the instant the setting transit.time gives (ISO-8601, such as 2026-12-14T13:00:00Z), else this machine's. */
    private static long now() {
        String set = System.getProperty("transit.time");
        return set != null ? Instant.parse(set).getEpochSecond() : System.currentTimeMillis() / 1000;
    }

    private static long dayStart(long sec) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(sec * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Trip starts of a direction from the service day before {@code from} until {@code to}, ascending. */
    private static List<Long> tripStarts(Dir dir, long from, long to) {
        List<Long> starts = new ArrayList<>();
        for (long day = dayStart(from - 86400); day <= to; day = dayStart(day + 90000)) {
            for (int m = dir.first; m <= dir.last; m += dir.every) {
                starts.add(day + m * 60L);
            }
        }
        return starts;
    }

    /** Departures of a direction at its stop {@code at} in [from, to). */
    private static List<long[]> departures(Dir dir, int at, long from, long to) {
        List<long[]> r = new ArrayList<>();
        for (long start : tripStarts(dir, from, to)) {
            long t = start + dir.offsets[at] * 60L;
            if (t >= from && t < to) {
                r.add(new long[]{t, start});
            }
        }
        return r;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distanceTo(StopData s, double lat, double lng) {
        return distance(s.lat, s.lng, lat, lng);
    }

    private static boolean supported(double lat, double lng) {
        for (StopData s : stops.values()) {
            if (distanceTo(s, lat, lng) <= region.optDouble("supportedRadius")) {
                return true;
            }
        }
        return false;
    }

    /** Index in the direction of the stop nearest (lat, lng) that trips leave from, within maxDistance. */
    private static int nearestStop(Dir dir, double lat, double lng, double maxDistance) {
        int best = -1;
        for (int i = 0; i < dir.stops.length - 1; i++) {
            double d = distanceTo(stops.get(dir.stops[i]), lat, lng);
            if (d <= maxDistance && (best < 0 || d < distanceTo(stops.get(dir.stops[best]), lat, lng))) {
                best = i;
            }
        }
        return best;
    }

    /** The flags are kept per network; a mode is on while any of its networks is. */
    private static boolean enabled(JSONObject mode) {
        JSONArray n = mode.optJSONArray("networks");
        for (int j = 0; j < n.length(); j++) {
            if (section("modes").optBoolean("" + n.optJSONObject(j).optInt("id"), true)) {
                return true;
            }
        }
        return false;
    }

    private static boolean enabled(Line line) {
        return section("modes").optBoolean("" + line.net.id, true);
    }

    private static Stop stop(StopData s, boolean closest) {
        return new Stop(s.id, s.id, s.name, s.lat, s.lng, closest, false);
    }

    // ---- nearby ----

    private static RouteDirection direction(Dir dir, int at, long now) {
        StopData s = stops.get(dir.stops[at]);
        List<long[]> next = departures(dir, at, now, now + 86400);
        int count = Math.min(3, next.size());
        String[] minutes = new String[count];
        for (int i = 0; i < count; i++) {
            minutes[i] = "" + (next.get(i)[0] - now) / 60;
        }
        RouteDirection d = new RouteDirection("", dir.headsign, stop(s, true), count > 0 ? minutes[0] : "-", minutes, new boolean[Math.max(1, count)]);
        d.setGlobalDirectionIndex(dir.index + "");
        return d;
    }

    private static List<ServiceAlert> alerts(int lineId) {
        List<ServiceAlert> r = new ArrayList<>();
        JSONArray a = data.optJSONArray("alerts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o.optInt("line") == lineId) {
                int severity = o.optInt("severity");
                r.add(new ServiceAlert(o.optInt("id"), severity, o.optString("type"), o.optString("content"), o.optBoolean("html"), o.optString("source"), o.optLong("created"), o.optLong("start"), o.optLong("end"), launchedAt, getColorForSeverity(severity), o.optLong("start") > now()));
            }
        }
        return r;
    }

    /** The line as a row, its directions served from the stops nearest (lat, lng); null when none is. */
    private static NearbyRoute route(Line line, double lat, double lng, double maxDistance, long now) {
        NearbyRoute r = new NearbyRoute();
        for (Dir dir : line.dirs) {
            int at = nearestStop(dir, lat, lng, maxDistance);
            if (at >= 0) {
                r.getDirections().add(direction(dir, at, now));
            }
        }
        if (r.getDirections().isEmpty()) {
            return null;
        }
        r.set_ref(nextRef++ << 32 | line.id);
        handedOut.values().removeIf(held -> held.get() == null);
        handedOut.put(r.get_ref(), new WeakReference<>(r));
        r.set_recipeRef(line.net.id);
        r.setGlobalRouteID(line.id);
        r.setFeedID(line.net.id);
        r.setFeedCode(line.net.name);
        r.setName(line.shortName);
        r.setShortName(line.shortName);
        r.setLongName(line.longName);
        r.setShortBlindName(line.shortName);
        r.setBrand(line.net.name);
        r.setMode(line.net.mode.optString("name"));
        r.setType(NearbyRoute.Type.valueOf(line.net.mode.optString("type")));
        r.setTimeZone(zone.getID());
        r.setImageLeft("line_" + line.id);
        r.setVehicleImage(line.net.mode.optString("image"));
        r.setColor(line.color);
        r.setTextColor(line.textColor);
        r.setActionRowColor(line.color);
        r.setUseWhiteTextColor(line.textColor == Color.WHITE);
        r.setFavorite(section("favorites").optBoolean("" + line.id));
        r.setSupportAlerts(true);
        r.setCellHeight(ROW_HEIGHT);
        for (ServiceAlert alert : alerts(line.id)) {
            r.setAlertsCount(r.getAlertsCount() + 1);
            r.setWarningAlerts(r.isWarningAlerts() || alert.getSeverity() == ServiceAlert$Severity.WARNING);
            r.setDowntimeAlerts(r.isDowntimeAlerts() || alert.getSeverity() == ServiceAlert$Severity.DOWNTIME);
        }
        return r;
    }

    /** The line's directions asked about: the one chosen on the line handed out as routeRef, else all. */
    private static List<Dir> directions(Line line, long routeRef) {
        NearbyRoute held = handedOut.containsKey(routeRef) ? handedOut.get(routeRef).get() : null;
        RouteDirection chosen = held != null ? held.getCurrentDirection() : null;
        return chosen != null ? Collections.singletonList(line.dirs[Integer.parseInt(chosen.getGlobalDirectionIndex())]) : Arrays.asList(line.dirs);
    }

    private static double nearestDistance(NearbyRoute r, double lat, double lng) {
        double best = Double.MAX_VALUE;
        for (RouteDirection d : r.getDirections()) {
            best = Math.min(best, distance(d.getStop().getPlacemark().getLatitude(), d.getStop().getPlacemark().getLongitude(), lat, lng));
        }
        return best;
    }

    private static boolean active(NearbyRoute r) {
        for (RouteDirection d : r.getDirections()) {
            if (!d.getNextDepartures().isEmpty() && Integer.parseInt(d.getMinutes()) < region.optInt("activeHours") * 60) {
                return true;
            }
        }
        return false;
    }

    /** Lines within the nearby radius: favourites first, then by distance to their nearest stop. */
    private static List<NearbyRoute> linesNear(double lat, double lng) {
        long now = now();
        List<NearbyRoute> found = new ArrayList<>();
        final Map<NearbyRoute, Double> dist = new HashMap<>();
        for (Line line : lines.values()) {
            NearbyRoute r = enabled(line) ? route(line, lat, lng, region.optDouble("nearbyRadius"), now) : null;
            if (r != null) {
                found.add(r);
                dist.put(r, nearestDistance(r, lat, lng));
            }
        }
        found.sort((a, b) -> a.isFavorite() != b.isFavorite() ? (a.isFavorite() ? -1 : 1) : Double.compare(dist.get(a), dist.get(b)));
        return found;
    }

    private static NearbyUber uber() {
        JSONArray sharing = data.optJSONArray("sharing");
        for (int i = 0; i < sharing.length(); i++) {
            JSONObject o = sharing.optJSONObject(i);
            if (o.optBoolean("nearbyService") && sharingEnabled(o)) {
                NearbyUber row = new NearbyUber();
                JSONArray products = o.optJSONArray("products");
                for (int j = 0; j < products.length(); j++) {
                    JSONObject p = products.optJSONObject(j);
                    RouteDirection d = new RouteDirection(p.optString("id"), p.optString("name"), (float) p.optDouble("eta"), (float) p.optDouble("surge"), p.optString("image"));
                    d.setStop(new Stop(new Placemark(userLocation != null ? userLocation[0] : location[0], userLocation != null ? userLocation[1] : location[1])));
                    row.getDirections().add(d);
                }
                row.setColor(Color.parseColor(o.optString("color")));
                row.setTextColor(Color.WHITE);
                row.setUseWhiteTextColor(true);
                row.setCellHeight(ROW_HEIGHT);
                return row;
            }
        }
        return null;
    }

    public static synchronized NearbyResult findRoutesNearLocation(boolean includeInactives) {
        if (location == null) {
            return null;
        }
        boolean shouldShowTip = !hasSeenLobby();
        if (!isInSupportedRegion()) {
            return new NearbyResult(ErrorType.REGION_UNSUPPORTED.ordinal() + 1, new NearbyService[0], shouldShowTip);
        }
        List<NearbyService> rows = new ArrayList<>();
        if (!section("flags").optBoolean("tutorialSeen")) {
            NearbyTutorial tutorial = new NearbyTutorial();
            tutorial.setCellHeight(TUTORIAL_HEIGHT);
            rows.add(tutorial);
        }
        List<NearbyRoute> found = linesNear(location[0], location[1]);
        if (found.isEmpty()) {
            shownRows = new NearbyService[0];
            return new NearbyResult(ErrorType.NO_NEARBY_LINES.ordinal() + 1, new NearbyService[0], shouldShowTip);
        }
        List<NearbyRoute> inactive = new ArrayList<>();
        for (NearbyRoute r : found) {
            if (!active(r)) {
                inactive.add(r);
            }
        }
        found.removeAll(inactive);
        rows.addAll(found);
        NearbyUber uber = uber();
        if (uber != null) {
            rows.add(uber);
        }
        // a null row is the inactive lines' button: "show" at the end, "hide" above the inactive lines
        rows.add(null);
        if (includeInactives) {
            rows.addAll(inactive);
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null) {
                rows.get(i).setIndex(i);
            }
        }
        shownRows = rows.toArray(new NearbyService[0]);
        return new NearbyResult(0, shownRows, shouldShowTip);
    }

    /** The shown rows, those first..last (the loader's two numbers) with their departures as of now. */
    public static synchronized NearbyService[] updateRoutesNearLocation(int first, int last) {
        List<NearbyService> rows = new ArrayList<>();
        long now = now();
        for (int i = 0; i < shownRows.length; i++) {
            if (i >= first && i <= last && shownRows[i] instanceof NearbyRoute && location != null) {
                NearbyRoute old = (NearbyRoute) shownRows[i];
                NearbyRoute fresh = route(lines.get(old.getGlobalRouteID()), location[0], location[1], region.optDouble("nearbyRadius"), now);
                if (fresh != null) {
                    old.setDirections(fresh.getDirections());
                }
            }
            rows.add(shownRows[i]);
        }
        return rows.toArray(new NearbyService[0]);
    }

    /** Sends code 1 for each listed line whose departures changed, keeping the direction the user chose. */
    private static void refreshShownRows() {
        if (location == null) {
            return;
        }
        long now = now();
        for (NearbyService shown : shownRows) {
            if (shown instanceof NearbyRoute) {
                NearbyRoute old = (NearbyRoute) shown;
                NearbyRoute fresh = route(lines.get(old.getGlobalRouteID()), location[0], location[1], region.optDouble("nearbyRadius"), now);
                if (fresh != null && !departuresOf(fresh).equals(departuresOf(old))) {
                    fresh.setIndex(old.getIndex());
                    fresh.setCurrentDirectionIndex(Math.min(old.getCurrentDirectionIndex(), fresh.getDirections().size() - 1));
                    old.setDirections(fresh.getDirections());
                    send("sendMessage", new Class<?>[]{NearbyService.class}, fresh);
                }
            }
        }
    }

    private static List<List<String>> departuresOf(NearbyRoute r) {
        List<List<String>> all = new ArrayList<>();
        for (RouteDirection d : r.getDirections()) {
            all.add(d.getNextDepartures());
        }
        return all;
    }

    public static synchronized void pushContext() {
        contexts.push(new Object[]{location, shownRows});
    }

    public static synchronized void popContext() {
        if (!contexts.isEmpty()) {
            Object[] c = contexts.pop();
            location = (double[]) c[0];
            shownRows = (NearbyService[]) c[1];
        }
    }

    /** The tutorial is seen: it leaves the rows shown, so the screen's refreshes don't bring it back. */
    public static synchronized void setHasSeenNearbyTutorial() {
        put(section("flags"), "tutorialSeen", true);
        save();
        List<NearbyService> rows = new ArrayList<>(Arrays.asList(shownRows));
        rows.removeIf(row -> row instanceof NearbyTutorial);
        shownRows = rows.toArray(new NearbyService[0]);
    }

    public static synchronized boolean isValid() {
        return data != null && location != null;
    }

    public static synchronized boolean isInSupportedRegion() {
        return location != null && supported(location[0], location[1]);
    }

    public static synchronized boolean isFlagship() {
        return region.optBoolean("flagship");
    }

    public static synchronized void appDidChangeLocation(double latitude, double longitude, double accuracy, boolean moving) {
        location = new double[]{latitude, longitude, accuracy};
    }

    /** The device moved: departures listed for it are refreshed, and entering or leaving the region is told. */
    public static synchronized void userDidChangeLocation(double latitude, double longitude, double accuracy, double speed, long timestamp) {
        userLocation = new double[]{latitude, longitude, accuracy, speed, timestamp};
        if (location == null) {
            location = userLocation;
        }
        boolean inside = supported(latitude, longitude);
        if (inside != inRegion) {
            inRegion = inside;
            JSONObject b = region.optJSONObject("banner");
            if (inside && b != null) {
                send("locationChanged", new Class<?>[]{int.class, String.class, String.class, String.class, String.class, int.class, int.class, boolean.class},
                        b.optInt("id"), b.optString("message"), b.optString("url"), b.optString("button"), b.optString("title"), b.optInt("delay"), b.optInt("timeout"), false);
            }
            if (inside) {
                sendGlobalAlerts();
                // a rider with line alerts from before notifications is asked once how to receive them
                if (section("push").length() > 0 && !section("flags").has("alertsMode")) {
                    send("showServiceAlertPrompt", new Class<?>[]{boolean.class}, false);
                }
            }
        }
        refreshShownRows();
    }

    private static void sendGlobalAlerts() {
        List<ServiceAlert> global = alerts(0);
        if (!global.isEmpty() && !section("flags").optBoolean("globalAlertsRead")) {
            send("onGlobalAlertsReceived", new Class<?>[]{ServiceAlert.class, int.class}, global.get(0), global.size());
        }
    }

    public static synchronized void onResume() {
        refreshShownRows();
    }

    public static synchronized NearbyRoute[] getRoutes(int[] routeIds, double latitude, double longitude) {
        List<NearbyRoute> r = new ArrayList<>();
        for (int id : routeIds) {
            Line line = lines.get(id);
            NearbyRoute route = line != null ? route(line, latitude, longitude, Double.MAX_VALUE, now()) : null;
            if (route != null) {
                r.add(route);
            }
        }
        return r.toArray(new NearbyRoute[0]);
    }

    public static synchronized String getClosestStop(int feedId, double latitude, double longitude, int routeId) {
        Line line = lines.get(routeId);
        StopData best = null;
        if (line != null && line.net.id == feedId) {
            for (Dir dir : line.dirs) {
                for (int id : dir.stops) {
                    StopData s = stops.get(id);
                    if (best == null || distanceTo(s, latitude, longitude) < distanceTo(best, latitude, longitude)) {
                        best = s;
                    }
                }
            }
        }
        return best != null ? best.name : null;
    }

    public static synchronized String getTimeZone(double latitude, double longitude) {
        return supported(latitude, longitude) ? zone.getID() : null;
    }

    /** The name of a switched-off mode or network with a line near (latitude, longitude), else null. */
    public static synchronized String getDisabledTransitMode(double latitude, double longitude) {
        for (Line line : lines.values()) {
            if (!enabled(line) && route(line, latitude, longitude, region.optDouble("nearbyRadius"), now()) != null) {
                return enabled(line.net.mode) ? line.net.name : line.net.mode.optString("name");
            }
        }
        return null;
    }

    // ---- modes, sharing systems, lines ----

    public static synchronized TransitMode[] getTransitModes() {
        JSONArray modes = data.optJSONArray("modes");
        List<TransitMode> r = new ArrayList<>();
        for (int i = 0; i < modes.length(); i++) {
            JSONObject m = modes.optJSONObject(i);
            JSONArray n = m.optJSONArray("networks");
            TransitMode[] networks = new TransitMode[n.length()];
            for (int j = 0; j < n.length(); j++) {
                int id = n.optJSONObject(j).optInt("id");
                networks[j] = new TransitMode(id, TransitMode.Type.TRANSIT.ordinal(), nets.get(id).name, m.optString("name"), m.optString("image"), section("modes").optBoolean("" + id, true), null, i, j);
            }
            int id = m.optInt("id");
            r.add(new TransitMode(id, TransitMode.Type.TRANSIT.ordinal(), m.optString("name"), n.optJSONObject(0).optString("name"), m.optString("image"), enabled(m), networks, i, 0));
        }
        r.sort(null);
        return r.toArray(new TransitMode[0]);
    }

    /** Switches the network at the position in the mode, or all its networks for position -1. */
    public static synchronized void toggleTransitMode(int modeId, boolean enabled, int position) {
        JSONArray modes = data.optJSONArray("modes");
        for (int i = 0; i < modes.length(); i++) {
            JSONArray n = modes.optJSONObject(i).optJSONArray("networks");
            for (int j = 0; modes.optJSONObject(i).optInt("id") == modeId && j < n.length(); j++) {
                if (position < 0 || position == j) {
                    put(section("modes"), "" + n.optJSONObject(j).optInt("id"), enabled);
                }
            }
        }
        save();
    }

    private static boolean sharingEnabled(JSONObject system) {
        return section("sharing").optBoolean("" + system.optInt("id"), system.optBoolean("enabled"));
    }

    public static synchronized SharingSystem[] getSharingSystems() {
        JSONArray sharing = data.optJSONArray("sharing");
        SharingSystem[] r = new SharingSystem[sharing.length()];
        for (int i = 0; i < r.length; i++) {
            JSONObject o = sharing.optJSONObject(i);
            // A sharing system has no image and minor -1: that is how the options screen tells it from a mode.
            r[i] = new SharingSystem(o.optInt("id"), o.optInt("type"), o.optString("name"), o.optString("description"), null, sharingEnabled(o), o.optInt("priority"), -1, o.optBoolean("mapLayer"), o.optBoolean("mapOverlay"), o.optBoolean("nearbyService"), o.optString("engine"));
        }
        return r;
    }

    public static synchronized void toggleSharingSystem(int systemId, boolean enabled) {
        put(section("sharing"), "" + systemId, enabled);
        save();
    }

    /**
     * The system's feed as placemarks: bike stations with bikes and free docks (the pin fills with
     * the share of bikes), a pass to buy and a bike to unlock; or cars with their fuel, to reserve or
     * to read about.
     */
    private static MapLayerPlacemark[] placemarks(JSONObject system) {
        JSONArray a = system.optJSONArray("placemarks");
        MapLayerPlacemark[] r = new MapLayerPlacemark[a.length()];
        int color = Color.parseColor(system.optString("color"));
        boolean bikes = system.optString("engine").equals("bikes");
        for (int i = 0; i < r.length; i++) {
            JSONObject p = a.optJSONObject(i);
            String id = p.optString("id");
            String subtitle;
            double level;
            MapLayerAction[] actions;
            if (bikes) {
                int free = p.optInt("bikes"), docks = p.optInt("docks");
                subtitle = free + " bikes, " + docks + " docks";
                level = free / (double) Math.max(1, free + docks);
                actions = new MapLayerAction[]{new MapLayerAction("-pbsc-purchase", "Buy a pass", null), new MapLayerAction("-pbsc-unlock", "Unlock a bike", id)};
            } else {
                subtitle = p.optString("model") + ", fuel " + p.optInt("fuel") + "%";
                level = p.optInt("fuel") / 100.0;
                actions = new MapLayerAction[]{new MapLayerAction("book", "Reserve", null), new MapLayerAction("open-url", "How " + system.optString("name") + " works", system.optString("infoUrl"))};
            }
            r[i] = new MapLayerPlacemark(id, p.optString("name"), p.optDouble("lat"), p.optDouble("lng"), system.optString("icon"), subtitle, level, p.optString("name"), color, Color.WHITE, 0.5, Color.WHITE, 0, 0,
                    system.optString("layouts"), null, null, p.optString("model", null), -1, actions);
        }
        return r;
    }

    /** Sends code 17 with the map layers of the sharing systems switched on, their feeds read just now. */
    public static synchronized void updateSharingSystems(boolean force) {
        JSONArray sharing = data.optJSONArray("sharing");
        List<MapLayer> layers = new ArrayList<>();
        for (int i = 0; i < sharing.length(); i++) {
            JSONObject o = sharing.optJSONObject(i);
            if (o.optBoolean("mapLayer") && sharingEnabled(o)) {
                layers.add(new MapLayer(o.optInt("id"), o.optString("name"), o.optString("code"), placemarks(o), o.optInt("updateInterval"), o.optInt("annotationZoom"), o.optInt("overlayZoom"), now(), Color.parseColor(o.optString("color")), o.optString("logo"), o.optString("accountUrl")));
            }
        }
        send("sendMessage", new Class<?>[]{MapLayer[].class}, (Object) layers.toArray(new MapLayer[0]));
    }

    public static synchronized void initMapOverlays() {
        updateSharingSystems(false);
        send("sendTileMessage", new Class<?>[0]);
    }

    /** The stops inside tile (x, y) at the zoom, in the web map projection. */
    public static synchronized MapLayerRenderer renderTile(int x, int y, float zoom) {
        double n = Math.pow(2, zoom);
        double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        List<Placemark> inside = new ArrayList<>();
        for (StopData s : stops.values()) {
            if (s.lng >= west && s.lng < east && s.lat <= north && s.lat > south) {
                inside.add(placemark(s));
            }
        }
        return new MapLayerRenderer(x, y, zoom, inside.toArray(new Placemark[0]));
    }

    /** Every line of the switched-on networks, grouped by network (the flag asks for fresh data: all of it is). */
    public static synchronized TransitGroup[] getAllRoutes(boolean refresh) {
        List<TransitGroup> groups = new ArrayList<>();
        double[] at = location != null ? location : new double[]{stops.values().iterator().next().lat, stops.values().iterator().next().lng};
        for (Net net : nets.values()) {
            List<NearbyRoute> routes = new ArrayList<>();
            for (Line line : lines.values()) {
                NearbyRoute r = line.net == net && enabled(line) ? route(line, at[0], at[1], Double.MAX_VALUE, now()) : null;
                if (r != null) {
                    routes.add(r);
                }
            }
            if (!routes.isEmpty()) {
                groups.add(new TransitGroup(net.mode.optString("name"), net.name, routes.toArray(new NearbyRoute[0])));
            }
        }
        return groups.toArray(new TransitGroup[0]);
    }

    public static synchronized void setAllRouteFavorite(long routeRef, boolean favorite) {
        put(section("favorites"), "" + (int) routeRef, favorite);
        save();
    }

    public static synchronized void accessingLobby(long routeRef) {
        put(section("lobbies"), "" + (int) routeRef, now());
        save();
    }

    public static synchronized boolean hasSeenLobby() {
        return section("lobbies").length() > 0;
    }

    public static synchronized boolean chatSupported() {
        return region.optBoolean("chat") && (location == null || isInSupportedRegion());
    }

    // ---- search and places ----

    private static Placemark placemark(StopData s) {
        Placemark p = new Placemark(s.name, s.lat, s.lng);
        p.setStopCode(s.code);
        p.setLocationType(Placemark.LocationType.SEARCH);
        return p;
    }

    public static synchronized SearchResults searchStop(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Placemark> places = new ArrayList<>();
        for (StopData s : stops.values()) {
            if (s.name.toLowerCase(Locale.ROOT).contains(q) || s.code.equals(q)) {
                Placemark p = placemark(s);
                p.setMatchStopCode(s.code.equals(q));
                places.add(p);
            }
        }
        List<NearbyRoute> routes = new ArrayList<>();
        for (Line line : lines.values()) {
            if (enabled(line) && (line.shortName.toLowerCase(Locale.ROOT).equals(q) || line.longName.toLowerCase(Locale.ROOT).contains(q))) {
                StopData first = stops.get(line.dirs[0].stops[0]);
                routes.add(route(line, location != null ? location[0] : first.lat, location != null ? location[1] : first.lng, Double.MAX_VALUE, now()));
            }
        }
        return new SearchResults(routes.toArray(new NearbyRoute[0]), places.toArray(new Placemark[0]));
    }

    private static JSONArray history() {
        JSONArray h = state.optJSONArray("history");
        if (h == null) {
            h = new JSONArray();
            put(state, "history", h);
        }
        return h;
    }

    /** Places chosen, the latest first; HOME and WORK belong to one place each. */
    public static synchronized Placemark[] getSearchHistory() {
        JSONArray h = history();
        Placemark[] r = new Placemark[h.length()];
        for (int i = 0; i < r.length; i++) {
            JSONObject o = h.optJSONObject(i);
            Placemark p = new Placemark(o.optString("name"), o.optDouble("lat"), o.optDouble("lng"));
            p.setId(o.optInt("id"));
            p.setAddress(o.optString("address", null));
            p.setLocality(o.optString("locality", null));
            p.setSubLocality(o.optString("subLocality", null));
            p.setCountry(o.optString("country", null));
            p.setCountryCode(o.optString("countryCode", null));
            p.setFeedId(o.optInt("feedId", -1));
            p.setRouteId(o.optInt("routeId", -1));
            p.setMatchStopCode(o.optBoolean("matchStopCode"));
            p.setStopCode(o.optString("stopCode", null));
            p.setImage(o.optString("image", null));
            p.setFavoriteType(Placemark.FavoriteType.values()[o.optInt("favoriteType")]);
            p.setLocationType(Placemark.LocationType.RECENT);
            r[i] = p;
        }
        return r;
    }

    private static void toFront(JSONObject entry, int favoriteType) {
        JSONArray h = history();
        JSONArray r = new JSONArray();
        put(entry, "favoriteType", favoriteType);
        r.put(entry);
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.optJSONObject(i);
            if (o.optInt("id") != entry.optInt("id")) {
                if (favoriteType != Placemark.FavoriteType.NORMAL.ordinal() && o.optInt("favoriteType") == favoriteType) {
                    put(o, "favoriteType", Placemark.FavoriteType.NORMAL.ordinal());
                }
                r.put(o);
            }
        }
        put(state, "history", r);
        save();
    }

    public static synchronized void placemarkSelected(int placemarkId, int favoriteType) {
        JSONArray h = history();
        for (int i = 0; i < h.length(); i++) {
            if (h.optJSONObject(i).optInt("id") == placemarkId) {
                toFront(h.optJSONObject(i), favoriteType);
                return;
            }
        }
    }

    public static synchronized void newPlacemarkSelected(String name, double latitude, double longitude, String address, String locality, String subLocality, String country, String countryCode, int feedId, int routeId, int favoriteType, boolean realLocation, boolean matchStopCode, String stopCode, String image) {
        JSONObject o = new JSONObject();
        int id = state.optInt("nextPlacemarkId", 1);
        put(state, "nextPlacemarkId", id + 1);
        put(o, "id", id);
        put(o, "name", name);
        put(o, "lat", latitude);
        put(o, "lng", longitude);
        put(o, "address", address);
        put(o, "locality", locality);
        put(o, "subLocality", subLocality);
        put(o, "country", country);
        put(o, "countryCode", countryCode);
        put(o, "feedId", feedId);
        put(o, "routeId", routeId);
        put(o, "realLocation", realLocation);
        put(o, "matchStopCode", matchStopCode);
        put(o, "stopCode", stopCode);
        put(o, "image", image);
        toFront(o, favoriteType);
    }

    public static synchronized void removePlacemark(int placemarkId) {
        JSONArray h = history();
        JSONArray r = new JSONArray();
        for (int i = 0; i < h.length(); i++) {
            if (h.optJSONObject(i).optInt("id") != placemarkId) {
                r.put(h.optJSONObject(i));
            }
        }
        put(state, "history", r);
        save();
    }

    // ---- schedules, itineraries, vehicles ----

    /** The departures at the stop on the day, those an alarm set on the device rings for carrying it. */
    private static RouteSchedule scheduleDay(Line line, List<Dir> dirs, int stopId, long day, int section) {
        long now = now();
        JSONObject alarms = deviceAlarms();
        List<long[]> items = new ArrayList<>();
        for (Dir dir : dirs) {
            for (int at = 0; at < dir.stops.length - 1; at++) {
                if (dir.stops[at] == stopId) {
                    for (long[] d : departures(dir, at, day, dayStart(day + 90000))) {
                        items.add(new long[]{d[0], d[1], dir.index});
                    }
                }
            }
        }
        items.sort((a, b) -> Long.compare(a[0], b[0]));
        ScheduleItem[] r = new ScheduleItem[items.size()];
        for (int i = 0; i < r.length; i++) {
            long[] it = items.get(i);
            Dir dir = line.dirs[(int) it[2]];
            long ref = nextRef++;
            scheduleItems.put(ref, new long[]{line.id, dir.index, it[1]});
            long end = it[1] + dir.offsets[dir.offsets.length - 1] * 60L;
            String tripId = line.id + "-" + dir.index + "-" + it[1];
            JSONObject alarm = alarmFor(alarms, line.id, stopId, it[0]);
            r[i] = new ScheduleItem(ref, false, it[0] < now, false, false, false, false, dir.index, tripId, it[0] < now ? "" : "" + (it[0] - now) / 60,
                    it[0], it[0], end, dir.every * 60, dir.headsign, section, i, null, alarm != null ? alarm.optInt("id") : -1, alarm != null ? alarm.optInt("offset") : -1, alarm != null && alarm.optBoolean("master"));
        }
        return new RouteSchedule(day, r);
    }

    /** The alarms set on the device, as data/ScheduleAlarm keeps them in the app's "Transit" preferences. */
    private static JSONObject deviceAlarms() {
        try {
            Class<?> bridge = Class.forName(BRIDGE, true, Core.class.getClassLoader());
            Context app = (Context) bridge.getMethod("getContext").invoke(bridge.getMethod("getInstance", Context.class).invoke(null, (Object) null));
            return new JSONObject(app.getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("schedule_alarms", "{}"));
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The alarm of the line at the stop that rings for the departure at time t (seconds), or null. */
    private static JSONObject alarmFor(JSONObject alarms, int lineId, int stopId, long t) {
        for (java.util.Iterator<String> ids = alarms.keys(); ids.hasNext(); ) {
            JSONObject alarm = alarms.optJSONObject(ids.next());
            JSONArray rings = alarm.optJSONArray("times");
            for (int i = 0; alarm.optInt("routeId") == lineId && alarm.optInt("stopId") == stopId && i < rings.length(); i++) {
                if (rings.optLong(i) == (t - alarm.optInt("offset")) * 1000) {
                    return alarm;
                }
            }
        }
        return null;
    }

    /** Today's departures of the line in its chosen direction at the stop (or at its stop nearest the location), past ones marked. */
    public static synchronized RouteSchedule[] fetchSchedules(long routeRef, long routeItem, long stop) {
        Line line = lines.get((int) routeRef);
        if (line == null) {
            return new RouteSchedule[0];
        }
        List<Dir> dirs = directions(line, routeRef);
        int stopId = (int) stop;
        if (stopId == 0 && location != null) {
            for (Dir dir : dirs) {
                int at = nearestStop(dir, location[0], location[1], Double.MAX_VALUE);
                if (stopId == 0 || distanceTo(stops.get(dir.stops[at]), location[0], location[1]) < distanceTo(stops.get(stopId), location[0], location[1])) {
                    stopId = dir.stops[at];
                }
            }
        }
        if (stopId == 0) {
            stopId = dirs.get(0).stops[0];
        }
        scheduleStops.put(line.id, stopId);
        schedulePages.put(line.id, 0);
        return days(line, routeRef, stopId);
    }

    /**
     * The schedule at the stop the line's schedule was last fetched for, one service day longer:
     * every day so far, as the schedule screen rebuilds its list from each answer.
     */
    public static synchronized RouteSchedule[] loadMoreSchedules(long routeRef) {
        Line line = lines.get((int) routeRef);
        Integer stopId = scheduleStops.get((int) routeRef);
        if (line == null || stopId == null) {
            return new RouteSchedule[0];
        }
        schedulePages.put(line.id, schedulePages.get(line.id) + 1);
        return days(line, routeRef, stopId);
    }

    /** The line's schedule at the stop in its chosen direction, for today and each day loaded after it. */
    private static RouteSchedule[] days(Line line, long routeRef, int stopId) {
        RouteSchedule[] days = new RouteSchedule[schedulePages.get(line.id) + 1];
        long day = dayStart(now());
        for (int i = 0; i < days.length; i++) {
            days[i] = scheduleDay(line, directions(line, routeRef), stopId, day, i);
            day = dayStart(day + 90000);
        }
        return days;
    }

    /**
     * Answers a new observer with code 5 and no schedule, which has the schedule screen ask for its
     * schedule as of now and keep asking; the screen listens for code 5 once this has returned.
     */
    public static synchronized void addObserver() {
        observers++;
        new Handler(Looper.getMainLooper()).post(() -> send("sendMessage", new Class<?>[]{RouteSchedule[].class}, (Object) null));
    }

    public static synchronized void removeObserver() {
        observers = Math.max(0, observers - 1);
    }

    /** While a schedule is watched, sends code 19 with the line's schedule for the days loaded, its id and whether it has alerts. */
    public static synchronized void updateSchedule(long routeRef) {
        Line line = lines.get((int) routeRef);
        Integer stopId = scheduleStops.get((int) routeRef);
        if (observers > 0 && line != null && stopId != null) {
            send("sendMessage", new Class<?>[]{RouteSchedule[].class, int.class, boolean.class}, days(line, routeRef, stopId), line.id, !alerts(line.id).isEmpty());
        }
    }

    /** Google's encoded polyline of the points, five decimals. */
    private static String encode(List<double[]> points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    b.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                b.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    /** The chosen direction's shape and stops (each direction's when none is) with their next departure; for a trip, only its direction and its times. */
    public static synchronized MapItinerary[] loadItineraries(long routeRef, long scheduleItem) {
        Line line = lines.get((int) routeRef);
        if (line == null) {
            return new MapItinerary[0];
        }
        long[] trip = scheduleItems.get(scheduleItem);
        long now = now();
        List<MapItinerary> r = new ArrayList<>();
        for (Dir dir : directions(line, routeRef)) {
            if (trip != null && trip[1] != dir.index) {
                continue;
            }
            int closest = userLocation != null ? nearestStop(dir, userLocation[0], userLocation[1], Double.MAX_VALUE) : -1;
            List<double[]> shape = new ArrayList<>();
            Stop[] st = new Stop[dir.stops.length];
            ScheduleItem[] times = new ScheduleItem[dir.stops.length];
            for (int i = 0; i < st.length; i++) {
                StopData s = stops.get(dir.stops[i]);
                shape.add(new double[]{s.lat, s.lng});
                st[i] = stop(s, i == closest);
                long start = -1;
                if (trip != null) {
                    start = trip[2];
                } else {
                    List<long[]> next = departures(dir, i, now, now + 86400);
                    if (!next.isEmpty()) {
                        start = next.get(0)[1];
                    }
                }
                if (start >= 0) {
                    long t = start + dir.offsets[i] * 60L;
                    times[i] = new ScheduleItem(0, false, t < now, false, false, false, false, dir.index, line.id + "-" + dir.index + "-" + start, "" + Math.max(0, t - now) / 60,
                            t, start, start + dir.offsets[dir.offsets.length - 1] * 60L, dir.every * 60, dir.headsign, 0, i, null, -1, -1, false);
                    st[i].setNextDeparture(t * 1000);
                }
            }
            r.add(new MapItinerary(encode(shape), st, trip != null ? times : nonNull(times)));
        }
        return r.toArray(new MapItinerary[0]);
    }

    private static ScheduleItem[] nonNull(ScheduleItem[] items) {
        List<ScheduleItem> r = new ArrayList<>();
        for (ScheduleItem i : items) {
            if (i != null) {
                r.add(i);
            }
        }
        return r.toArray(new ScheduleItem[0]);
    }

    /**
     * Places the line's trips under way between their stops by the timetable and sends code 3 with
     * the vehicles new since the last call, those still running, and those gone. True when any runs.
     */
    public static synchronized boolean updateVehicleLocation(long routeRef, long routeItem) {
        Line line = lines.get((int) routeRef);
        if (line == null) {
            return false;
        }
        long now = now();
        Map<String, double[]> before = vehicles.getOrDefault(line.id, new HashMap<>());
        Map<String, double[]> running = new HashMap<>();
        List<VehicleLocation> added = new ArrayList<>(), moved = new ArrayList<>(), gone = new ArrayList<>();
        for (Dir dir : line.dirs) {
            long length = dir.offsets[dir.offsets.length - 1] * 60L;
            for (long start : tripStarts(dir, now - length, now)) {
                if (start > now || start + length < now) {
                    continue;
                }
                int i = 0;
                while (i < dir.offsets.length - 2 && start + dir.offsets[i + 1] * 60L <= now) {
                    i++;
                }
                StopData a = stops.get(dir.stops[i]), b = stops.get(dir.stops[i + 1]);
                long ta = start + dir.offsets[i] * 60L, tb = start + dir.offsets[i + 1] * 60L;
                double f = tb > ta ? Math.min(1, (now - ta) / (double) (tb - ta)) : 0;
                double lat = a.lat + (b.lat - a.lat) * f, lng = a.lng + (b.lng - a.lng) * f;
                String id = line.id + "-" + dir.index + "-" + start;
                running.put(id, new double[]{lat, lng});
                VehicleLocation v = new VehicleLocation(lat, lng, now, id, dir.headsign, true, false, false, (float) (i + f), b.name);
                (before.containsKey(id) ? moved : added).add(v);
            }
        }
        for (Map.Entry<String, double[]> e : before.entrySet()) {
            if (!running.containsKey(e.getKey())) {
                gone.add(new VehicleLocation(e.getValue()[0], e.getValue()[1], now, e.getKey(), null, true, false, false, 0, null));
            }
        }
        vehicles.put(line.id, running);
        send("sendMessage", new Class<?>[]{VehicleLocation[].class, VehicleLocation[].class, VehicleLocation[].class},
                added.toArray(new VehicleLocation[0]), moved.toArray(new VehicleLocation[0]), gone.toArray(new VehicleLocation[0]));
        return !running.isEmpty();
    }

    // ---- alerts and subscriptions ----

    public static synchronized ServiceAlert[] getAlerts(long routeRef) {
        return alerts((int) routeRef).toArray(new ServiceAlert[0]);
    }

    public static synchronized long getAlertsSyncAt() {
        return launchedAt;
    }

    public static synchronized boolean hasServiceAlerts() {
        for (Line line : lines.values()) {
            if (enabled(line) && !alerts(line.id).isEmpty()) {
                return true;
            }
        }
        return !section("flags").optBoolean("globalAlertsRead") && !alerts(0).isEmpty();
    }

    /** The rider's answer to the alerts prompt: its mode (an AlertSubscriptionType ordinal) is kept, so the prompt does not come again. */
    public static synchronized void transitionServiceAlerts(String toView, String fromView, int fromIndex) {
        transitions.add(fromView + "[" + fromIndex + "] -> " + toView);
        put(section("flags"), "alertsMode", fromIndex);
        save();
    }

    public static synchronized void markGlobalAlertsAsRead() {
        put(section("flags"), "globalAlertsRead", true);
        save();
    }

    /** The commute hours as the alert screen reads them: "start,end" in minutes after midnight, ranges split by '|'. */
    public static synchronized String getCurrentSelectedHours() {
        return region.optString("commuteHours");
    }

    public static synchronized int getColorForSeverity(int severity) {
        return Color.parseColor(region.optJSONArray("severityColors").optString(severity, "#757575"));
    }

    public static synchronized int subscriptionTypeForRouteSubscribedForPush(long routeRef) {
        return section("push").optInt("" + (int) routeRef, NEVER);
    }

    public static synchronized boolean subscribeRouteForPush(String toView, String fromView, long routeRef, int subscriptionType, RoutePushCallback callback) {
        boolean known = lines.containsKey((int) routeRef);
        if (known) {
            put(section("push"), "" + (int) routeRef, subscriptionType);
            transitions.add(fromView + "[" + subscriptionType + "] -> " + toView);
            save();
        }
        if (callback != null) {
            callback.onSubscriptionChanged(subscriptionTypeForRouteSubscribedForPush(routeRef), known);
        }
        return known;
    }

    public static synchronized boolean unsubscribeRouteForPush(long routeRef, RoutePushCallback callback) {
        boolean known = section("push").remove("" + (int) routeRef) != null;
        save();
        if (callback != null) {
            callback.onSubscriptionChanged(NEVER, known);
        }
        return known;
    }

    public static synchronized void subscribeToChat(String topicId, String topicCategory, long routeRef, String title, SubscriptionListener listener) {
        boolean known = lines.containsKey((int) routeRef);
        if (known) {
            JSONObject o = new JSONObject();
            put(o, "category", topicCategory);
            put(o, "title", title);
            put(section("chat"), (int) routeRef + "|" + topicId, o);
            save();
        }
        if (listener != null) {
            listener.onSubscriptionChanged(known);
        }
    }

    public static synchronized boolean isSubscribedToChat(long id, String topicId) {
        return section("chat").has((int) id + "|" + topicId);
    }

    public static synchronized void unsubscribeToChat(long id, String topicId, SubscriptionListener listener) {
        boolean known = section("chat").remove((int) id + "|" + topicId) != null;
        save();
        if (listener != null) {
            listener.onSubscriptionChanged(known);
        }
    }

    public static synchronized void unsubscribeToChatById(int id, String topicId, SubscriptionListener listener) {
        unsubscribeToChat(id, topicId, listener);
    }

    /** A row for each line with alert pushes, and one for each chat room followed. */
    public static synchronized Notification[] getNotifications() {
        List<Notification> r = new ArrayList<>();
        Set<String> keys = new TreeSet<>();
        JSONObject push = section("push");
        for (java.util.Iterator<String> it = push.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            NearbyRoute route = notificationRoute(Integer.parseInt(key));
            if (route != null) {
                r.add(new Notification(route, -1, push.optInt(key)));
            }
        }
        keys.clear();
        for (java.util.Iterator<String> it = section("chat").keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            NearbyRoute route = notificationRoute(Integer.parseInt(key.substring(0, key.indexOf('|'))));
            if (route != null) {
                r.add(new Notification(route, key.substring(key.indexOf('|') + 1)));
            }
        }
        return r.toArray(new Notification[0]);
    }

    private static NearbyRoute notificationRoute(int lineId) {
        Line line = lines.get(lineId);
        if (line == null) {
            return null;
        }
        StopData first = stops.get(line.dirs[0].stops[0]);
        return route(line, location != null ? location[0] : first.lat, location != null ? location[1] : first.lng, Double.MAX_VALUE, now());
    }

    // ---- other content ----

    public static synchronized LegalItem[] getLegalInfos() {
        JSONArray a = data.optJSONArray("legal");
        LegalItem[] r = new LegalItem[a.length()];
        for (int i = 0; i < r.length; i++) {
            JSONObject o = a.optJSONObject(i);
            r[i] = new LegalItem(o.optString("feed"), o.optString("license"), o.optString("url"), o.optLong("updated"));
        }
        return r;
    }

    /** The jokes in turn. */
    public static synchronized Joke getOneJoke() {
        JSONArray a = data.optJSONArray("jokes");
        JSONObject o = a.optJSONObject(jokeIndex++ % a.length());
        Joke j = new Joke();
        j.setTitle(o.optString("title"));
        j.setText(o.optString("text"));
        j.setAttribution(o.optString("attribution"));
        j.setAttributionURL(o.optString("url"));
        return j;
    }

    /** Draws the named image (a disc in its line's or mode's colour, white when it is to be tinted) into the cache and reports the file. */
    public static synchronized void getImage(String imageName, int size, boolean tinted, ImageCallback callback) {
        int color = Color.GRAY;
        for (Line line : lines.values()) {
            if (imageName.equals("line_" + line.id)) {
                color = line.color;
            } else if (imageName.equals(line.net.mode.optString("image"))) {
                color = Color.DKGRAY;
            }
        }
        File file = new File(cachePath, "images/" + imageName + "_" + size + (tinted ? "_t" : "") + ".png");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(tinted ? Color.WHITE : color);
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                callback.imageDownloaded(null);
                return;
            }
        }
        callback.imageDownloaded(file.getAbsolutePath());
    }

    public static synchronized String getDebugInfo() {
        StringBuilder b = new StringBuilder(launchInfo).append('\n');
        b.append("region: ").append(region.optString("name")).append(", location: ");
        b.append(location != null ? location[0] + "," + location[1] : "none");
        b.append(userLocation != null ? ", device: " + userLocation[0] + "," + userLocation[1] + " ±" + userLocation[2] + " m, " + userLocation[3] + " m/s" : "").append('\n');
        b.append("nearby rows: ").append(shownRows.length).append(", context depth: ").append(contexts.size()).append('\n');
        b.append("state: ").append(state).append('\n');
        b.append("alert transitions: ").append(transitions).append('\n');
        b.append("downloads: ").append(downloads).append('\n');
        return b.toString();
    }

    /** Writes the debug info where the app's debug info provider serves it from. */
    public static synchronized boolean sendDebugInfo() {
        try (FileOutputStream out = new FileOutputStream(new File(cachePath, "Debugging_info.txt"))) {
            out.write(getDebugInfo().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
