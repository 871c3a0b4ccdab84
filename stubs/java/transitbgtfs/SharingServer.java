/*
 * Answers the bike-share and car-share calls from the data set loaded once by data(), with shared
 * static maps of members, tokens, offers and bookings behind a synchronized handle. Bookings are
 * keyed by system code and car id and expire on read, through booking and held. Evo and Pogo move
 * a car through token or request, then offer, then booking, so their calls must come in that
 * order.
 */
package transitbgtfs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Part of the online servers' stand-in (OnlineServer): the bike-share provider (PbscEndpoints'
 * paths) and the car-share providers, Evo's SOAP service, Pogo's REST service, car2go's
 * (Car2GoService) and the JSON services that share paths and are told apart by the host the call
 * was sent to (X-Forwarded-Host): Communauto's (ReservautoService, which asks a car's free time
 * first and books it until the return time given), Auto-mobile's, CarShare Halifax's and Enjoy's
 * on Everyride. Sign-in takes the one account the data set names ("account"); the bike share
 * also takes the members signed up while the server runs. Plans are the bike-share system's, cars
 * the car-share systems' placemarks. Buying a plan (a sign-up buys one too) is a payment: it is
 * answered unpaid unless a test's own call lets payments through (acceptPayments); a ride code
 * needs a plan. A booking holds the car for its account until it is cancelled or HOLD has passed;
 * a car another account holds is refused. Members, plans and bookings live while the server runs.
 */
public final class SharingServer {
    private static final String PBSC = "/ube/mobile/v1/", EVO = "/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", POGO = "/rest/8/v1/", CAR2GO = "/api/v2/";
    private static final List<String> CAR_HOSTS = Arrays.asList("reservauto.example", "automobile.example", "carsharehfx.example", "everyride.example");
    private static final long HOLD = 30 * 60000L, CODE_LIFE = 10 * 60000L;
    private static final SecureRandom random = new SecureRandom();
    private static JSONObject data, account;
    private static boolean paymentsAccepted;
    private static int serial = 1000;
    /** Bike-share members by user name: id, password, names, and the plan bought ("plan", "until"). */
    private static final Map<String, JSONObject> members = new HashMap<>();
    /** Car bookings by system code and car id. */
    private static final Map<String, Booking> bookings = new HashMap<>();
    private static final Map<String, String> evoTokens = new HashMap<>(), pogoRequests = new HashMap<>(), pogoOffers = new HashMap<>();

    private static final class Booking {
        String code, id, user;
        JSONObject car;
        long until;
    }

    private SharingServer() {
    }

    /** For a test's own use only: lets payments through (true), or answers them unpaid again (false). */
    public static synchronized void acceptPayments(boolean accept) {
        paymentsAccepted = accept;
    }

    /** Answers the exchange and returns true when its path is one of these servers'. */
    static synchronized boolean handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PBSC)) {
            bikes(exchange, path.substring(PBSC.length()));
        } else if (path.equals(EVO)) {
            evo(exchange);
        } else if (path.startsWith(POGO)) {
            pogo(exchange, path.substring(POGO.length()));
        } else if (path.startsWith(CAR2GO)) {
            car2go(exchange, path.substring(CAR2GO.length()));
        } else if (path.startsWith("/api/") && CAR_HOSTS.contains(exchange.getRequestHeaders().getFirst("X-Forwarded-Host"))) {
            cars(exchange, exchange.getRequestHeaders().getFirst("X-Forwarded-Host"), path.substring(5));
        } else {
            return false;
        }
        return true;
    }

    // ---- bike share ----

    private static void bikes(HttpExchange e, String path) throws Exception {
        JSONObject system = system("pbsc");
        String[] parts = path.split("/");
        boolean post = e.getRequestMethod().equals("POST");
        // Any X-API-KEY value is taken here and only its absence is refused, where a real key
        // would be checked.
        if (e.getRequestHeaders().getFirst("X-API-KEY") == null) {
            refuse(e, 403, "API_KEY_MISSING", "An API key is needed");
        } else if (path.equals("public/server-time")) {
            json(e, 200, new JSONObject().put("serverTime", utc("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
        } else if (path.startsWith("public/plans/") && parts.length == 3) {
            JSONArray plans = new JSONArray();
            for (int i = 0; i < system.getJSONArray("plans").length(); i++) {
                plans.put(plan(system.getJSONArray("plans").getJSONObject(i), 0));
            }
            json(e, 200, plans);
        } else if (path.startsWith("public/plans/") && parts.length == 5 && parts[3].equals("agreement")) {
            JSONObject plan = find(system.getJSONArray("plans"), "id", parts[2]);
            if (plan == null) {
                refuse(e, 404, "PLAN_NOT_FOUND", "No such plan");
            } else {
                json(e, 200, new JSONObject().put("fullText", plan.getString("agreement")));
            }
        } else if (post && (path.equals("public/validateMember") || path.equals("public/signup"))) {
            JSONObject user = new JSONObject(body(e));
            String[] refusal = memberRefusal(user);
            JSONObject plan = find(system.getJSONArray("plans"), "id", user.optString("planId"));
            if (refusal != null) {
                refuse(e, 400, refusal[0], refusal[1]);
            } else if (path.equals("public/validateMember")) {
                json(e, 200, new JSONObject());
            } else if (plan == null || plan.getInt("agreementId") != user.optInt("agreementId")) {
                refuse(e, 400, "PLAN_NOT_FOUND", "No such plan or agreement");
            } else if (!paymentsAccepted) {
                refuse(e, 402, "PAYMENT_FAILED", "The payment was not accepted.");
            } else {
                JSONObject member = new JSONObject().put("id", ++serial).put("password", user.getString("password"))
                        .put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName"));
                members.put(user.getString("userName"), member.put("plan", plan.getInt("id")).put("until", System.currentTimeMillis() + plan.getLong("hours") * 3600000L));
                json(e, 201, member(member, system));
            }
        } else {
            String[] credentials = credentials(e);
            JSONObject member = credentials == null ? null : members.get(credentials[0]);
            if (member == null || !member.getString("password").equals(credentials[1])) {
                refuse(e, 401, "UNAUTHORIZED", "Wrong user name or password");
            } else if (path.equals("authenticate")) {
                json(e, 200, member(member, system));
            } else if (!post || parts.length != 3 || !parts[0].equals("members") || !parts[1].equals(member.getString("id"))) {
                refuse(e, 404, "NOT_FOUND", "No such resource");
            } else if (parts[2].equals("plan")) {
                JSONObject request = new JSONObject(body(e));
                JSONObject plan = find(system.getJSONArray("plans"), "id", request.optString("planId"));
                if (plan == null || plan.getInt("agreementId") != request.optInt("agreementId")) {
                    refuse(e, 400, "PLAN_NOT_FOUND", "No such plan or agreement");
                } else if (!paymentsAccepted) {
                    refuse(e, 402, "PAYMENT_FAILED", "The payment was not accepted.");
                } else {
                    member.put("plan", plan.getInt("id")).put("until", System.currentTimeMillis() + plan.getLong("hours") * 3600000L);
                    json(e, 200, new JSONObject().put("plan", member(member, system).get("plan")));
                }
            } else if (parts[2].equals("ride-codes")) {
                JSONObject request = new JSONObject(body(e));
                JSONObject station = find(system.getJSONArray("placemarks"), "id", request.optString("stationId"));
                int count = request.optInt("count", 1);
                if (member.optLong("until") <= System.currentTimeMillis()) {
                    refuse(e, 400, "MEMBER_NOT_ELIGIBLE_TO_RIDE_CODE", "A ride code needs a plan");
                } else if (station == null) {
                    refuse(e, 404, "STATION_NOT_FOUND", "No such station");
                } else if (station.getInt("bikes") < count) {
                    refuse(e, 400, "NOT_ENOUGH_BIKES", "Not enough bikes at the station");
                } else {
                    JSONArray codes = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        StringBuilder code = new StringBuilder();
                        // The station's keypad has the keys 1 to 3.
                        for (int k = 0; k < 5; k++) {
                            code.append(1 + random.nextInt(3));
                        }
                        codes.put(new JSONObject().put("code", code.toString()).put("expiresAt", utc("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + CODE_LIFE)));
                    }
                    json(e, 200, new JSONObject().put("codes", codes));
                }
            } else {
                refuse(e, 404, "NOT_FOUND", "No such resource");
            }
        }
    }

    /** The first refusal a new member's details meet: a field left out, or a user name taken. */
    private static String[] memberRefusal(JSONObject user) {
        for (String field : new String[]{"firstName", "lastName", "password", "email"}) {
            if (user.optString(field).trim().isEmpty()) {
                return new String[]{"UI_VALIDATION", field + " is required"};
            }
        }
        return members.containsKey(user.optString("userName")) ? new String[]{"USER_NAME_ALREADY_EXIST", "The user name is taken"} : null;
    }

    /** The plan as the app reads it; with its end time when until is given. */
    private static JSONObject plan(JSONObject plan, long until) throws Exception {
        JSONObject r = new JSONObject().put("planId", plan.getInt("id")).put("planName", plan.getString("name")).put("cost", plan.getDouble("cost"))
                .put("total", plan.getDouble("cost")).put("agreementId", plan.getInt("agreementId")).put("summary", plan.getString("summary"));
        return until > 0 ? r.put("endTime", utc("yyyy-MM-dd HH:mm:ss", until)) : r;
    }

    /** The member as authenticate and sign-up answer it, with the plan while it runs. */
    private static JSONObject member(JSONObject member, JSONObject system) throws Exception {
        JSONObject r = new JSONObject().put("id", member.getInt("id")).put("firstName", member.getString("firstName")).put("lastName", member.getString("lastName"));
        JSONObject plan = find(system.getJSONArray("plans"), "id", member.optString("plan"));
        return plan != null && member.getLong("until") > System.currentTimeMillis() ? r.put("plan", plan(plan, member.getLong("until"))) : r;
    }

    private static void refuse(HttpExchange e, int status, String code, String message) throws Exception {
        json(e, status, new JSONObject().put("errorCode", code).put("errorMessage", message));
    }

    // ---- car shares ----

    /** Evo's front-office SOAP service: the operation is the element in the envelope's body. */
    private static void evo(HttpExchange e) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node op = factory.newDocumentBuilder().parse(e.getRequestBody()).getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
        while (op != null && !(op instanceof Element)) {
            op = op.getNextSibling();
        }
        String name = op == null ? "" : op.getLocalName(), content = "";
        String user = op == null ? null : evoTokens.get(text(op, "UserToken"));
        // Every operation but ValidateLogin needs a token from an earlier ValidateLogin and the
        // data set account's id; tokens live only in evoTokens while the server runs.
        boolean success = user != null && text(op, "UserId").equals(account().getString("id"));
        if (name.equals("ValidateLogin")) {
            success = signIn(text(op, "Login"), text(op, "Password"));
            if (success) {
                String token = UUID.randomUUID().toString();
                evoTokens.put(token, text(op, "Login"));
                content = "<UserToken>" + token + "</UserToken><UserId>" + account().getString("id") + "</UserId>";
            }
        } else if (name.equals("CreateBooking")) {
            success = success && book("evo", text(op, "VehiculeId"), user) != null;
        } else if (name.equals("CancelBooking")) {
            success = success && cancel("evo", text(op, "VehiculeId"), user);
        } else if (name.equals("CurrentBooking")) {
            for (Booking b : held("evo", success ? user : null)) {
                JSONObject car = b.car;
                // The app reads the end of the hold in its own time zone.
                SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                content = "<CurrentBooking><Vehicule><Id>" + car.getString("id") + "</Id><LicensePlate>" + car.getString("name") + "</LicensePlate><Position><Lat>" + car.getDouble("lat")
                        + "</Lat><Lon>" + car.getDouble("lng") + "</Lon></Position></Vehicule><Date>" + local.format(new Date(b.until)) + "</Date></CurrentBooking>";
            }
        } else {
            OnlineServer.send(e, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation " + name + "</faultstring></soap:Fault>"));
            return;
        }
        OnlineServer.send(e, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response><" + name + "Result><Success>" + success + "</Success><Content>" + content + "</Content></" + name + "Result></" + name + "Response>"));
    }

    /** Pogo's REST service: a reservation request for a car, its offer, and the reservation the offer becomes. */
    private static void pogo(HttpExchange e, String path) throws Exception {
        String[] credentials = credentials(e);
        if (credentials == null || !signIn(credentials[0], credentials[1])) {
            OnlineServer.send(e, 401, "text/plain", "");
            return;
        }
        String user = credentials[0];
        boolean post = e.getRequestMethod().equals("POST");
        if (path.equals("Profile")) {
            json(e, 200, new JSONObject().put("customers", new JSONArray().put(new JSONObject().put("id", account().getInt("id"))
                    .put("firstName", account().getString("firstName")).put("lastName", account().getString("lastName")))));
        } else if (post && path.equals("ReservationRequests")) {
            Map<String, String> form = form(body(e));
            // Only the data set account's customer id is taken, and a car that is not a pogo
            // placemark gives 400.
            if (!account().getString("id").equals(form.get("customerId")) || find(system("pogo").getJSONArray("placemarks"), "id", form.get("itemId")) == null) {
                OnlineServer.send(e, 400, "text/plain", "no such customer or car");
                return;
            }
            String id = "" + ++serial;
            pogoRequests.put(id, form.get("itemId"));
            e.getResponseHeaders().set("Location", POGO + "ReservationRequests/" + id);
            OnlineServer.send(e, 201, "text/plain", "");
        } else if (path.equals("ReservationOffers")) {
            // A car another account holds gets no offer.
            String car = pogoRequests.get(form(e.getRequestURI().getRawQuery()).get("requestId"));
            Booking held = car == null ? null : booking("pogo", car);
            JSONArray offers = new JSONArray();
            if (car != null && (held == null || held.user.equals(user))) {
                String id = "" + ++serial;
                pogoOffers.put(id, car);
                offers.put(new JSONObject().put("id", Integer.parseInt(id)).put("item", pogoItem(find(system("pogo").getJSONArray("placemarks"), "id", car))));
            }
            json(e, 200, new JSONObject().put("listData", offers));
        } else if (path.equals("Reservations") && post) {
            String car = pogoOffers.remove(form(body(e)).get("offerId"));
            Booking b = car == null ? null : book("pogo", car, user);
            if (b == null) {
                OnlineServer.send(e, 409, "text/plain", "the offer is gone or the car is taken");
            } else {
                json(e, 201, pogoReservation(b));
            }
        } else if (path.equals("Reservations")) {
            JSONArray reservations = new JSONArray();
            for (Booking b : held("pogo", user)) {
                reservations.put(pogoReservation(b));
            }
            json(e, 200, new JSONObject().put("listData", reservations));
        } else {
            OnlineServer.send(e, 404, "text/plain", "no such resource");
        }
    }

    private static JSONObject pogoItem(JSONObject car) throws Exception {
        return new JSONObject().put("id", car.getString("id")).put("licencePlate", car.getString("name"))
                .put("latestTripEndPosition", new JSONObject().put("latitude", car.getDouble("lat")).put("longitude", car.getDouble("lng")));
    }

    /** A reservation is named by its car: the map keys the reserved car's pin by this id. */
    private static JSONObject pogoReservation(Booking b) throws Exception {
        return new JSONObject().put("id", b.car.getString("id")).put("untilUtc", utc("yyyy-MM-dd'T'HH:mm:ss", b.until)).put("item", pogoItem(b.car));
    }

    /** car2go's service: the account, bookings of a car by its VIN, the account's bookings and their cancel. */
    private static void car2go(HttpExchange e, String path) throws Exception {
        String[] credentials = credentials(e);
        if (credentials == null || !signIn(credentials[0], credentials[1])) {
            OnlineServer.send(e, 401, "text/plain", "");
            return;
        }
        String user = credentials[0];
        String[] parts = path.split("/");
        boolean post = e.getRequestMethod().equals("POST");
        if (path.equals("account")) {
            json(e, 200, new JSONObject().put("username", user).put("firstName", account().getString("firstName")).put("lastName", account().getString("lastName")));
        } else if (path.equals("bookings") && post) {
            Booking b = book("car2go", form(body(e)).get("vin"), user);
            if (b == null) {
                OnlineServer.send(e, 409, "text/plain", "no such car, or it is taken");
            } else {
                json(e, 201, car2goBooking(b));
            }
        } else if (path.equals("bookings")) {
            JSONArray list = new JSONArray();
            for (Booking b : held("car2go", user)) {
                list.put(car2goBooking(b));
            }
            json(e, 200, list);
        } else if (post && parts.length == 3 && parts[0].equals("bookings") && parts[2].equals("cancel")) {
            cancelBooking(e, "car2go", parts[1], user);
        } else {
            OnlineServer.send(e, 404, "text/plain", "no such resource");
        }
    }

    private static JSONObject car2goBooking(Booking b) throws Exception {
        // Fuel is given in hundredths of a percent.
        JSONObject vehicle = new JSONObject().put("vin", b.car.getString("id")).put("fuel", b.car.getInt("fuel") * 100)
                .put("position", new JSONObject().put("latitude", b.car.getDouble("lat")).put("longitude", b.car.getDouble("lng")));
        return new JSONObject().put("bookingId", b.id).put("vehicle", vehicle).put("reservationTime", new JSONObject().put("timeInMillis", b.until));
    }

    /**
     * The JSON car shares: the account ("Account", Everyride's "user"), a car's free time
     * (Communauto's "Vehicles/ID/Availability"), reservations made and listed ("Reservations",
     * Everyride's "bookings") and cancelled (".../ID/Cancel"). A provider number in the query or
     * form names the system on the Reservauto and Everyride hosts.
     */
    private static void cars(HttpExchange e, String host, String path) throws Exception {
        String[] credentials = credentials(e);
        Map<String, String> params = form(e.getRequestURI().getRawQuery());
        boolean post = e.getRequestMethod().equals("POST");
        if (post) {
            params.putAll(form(body(e)));
        }
        // A Reservauto or Everyride host with any other provider number maps to no system and gets
        // 404. Every other host maps to the text before its first dot, for example
        // automobile.example to automobile.
        String code = host.startsWith("reservauto") ? ("1".equals(params.get("providerType")) ? "communauto" : null)
                : host.startsWith("everyride") ? ("210".equals(params.get("providerID")) ? "enjoy" : null) : host.substring(0, host.indexOf('.'));
        String[] parts = path.split("/");
        if (credentials == null || !signIn(credentials[0], credentials[1])) {
            OnlineServer.send(e, 401, "text/plain", "");
        } else if (code == null) {
            OnlineServer.send(e, 404, "text/plain", "no such provider");
        } else if (path.equals("Account") || path.equals("user")) {
            json(e, 200, new JSONObject().put("userName", credentials[0]).put("firstName", account().getString("firstName")).put("lastName", account().getString("lastName")));
        } else if (parts.length == 3 && parts[0].equals("Vehicles") && parts[2].equals("Availability")) {
            JSONObject car = find(system(code).getJSONArray("placemarks"), "id", parts[1]);
            Booking held = booking(code, parts[1]);
            if (car == null || held != null && !held.user.equals(credentials[0])) {
                OnlineServer.send(e, 409, "text/plain", "no such car, or it is taken");
            } else {
                long now = System.currentTimeMillis();
                json(e, 200, new JSONObject().put("from", now).put("until", freeUntil(system(code), car, now)));
            }
        } else if (post && (path.equals("Reservations") || path.equals("bookings"))) {
            String car = params.containsKey("vehicleId") ? params.get("vehicleId") : params.get("vehicleID");
            JSONObject placemark = find(system(code).getJSONArray("placemarks"), "id", car);
            long end = code.equals("communauto") ? Long.parseLong(params.get("end")) : 0;
            // Communauto books the car from now to the return time given, within its free time.
            boolean free = placemark != null && (end == 0 || end > System.currentTimeMillis() && end <= freeUntil(system(code), placemark, System.currentTimeMillis()));
            Booking b = free ? book(code, car, credentials[0]) : null;
            if (b == null) {
                OnlineServer.send(e, 409, "text/plain", "no such car, or it is taken or not free then");
            } else {
                b.until = end == 0 ? b.until : end;
                json(e, 201, carReservation(b));
            }
        } else if (path.equals("Reservations") || path.equals("bookings")) {
            JSONArray list = new JSONArray();
            for (Booking b : held(code, credentials[0])) {
                list.put(carReservation(b));
            }
            json(e, 200, list);
        } else if (post && parts.length == 3 && parts[2].equalsIgnoreCase("cancel")) {
            cancelBooking(e, code, parts[1], credentials[0]);
        } else {
            OnlineServer.send(e, 404, "text/plain", "no such resource");
        }
    }

    /** Cancels the user's booking with the id (200), or answers that there is none (404). */
    private static void cancelBooking(HttpExchange e, String code, String id, String user) throws Exception {
        for (Booking b : held(code, user)) {
            if (b.id.equals(id) && cancel(code, b.car.getString("id"), user)) {
                json(e, 200, new JSONObject());
                return;
            }
        }
        OnlineServer.send(e, 404, "text/plain", "no such booking");
    }

    /** The end of a Communauto car's free time: its next booking, at most the system's bookAhead hours from now. */
    private static long freeUntil(JSONObject system, JSONObject car, long now) {
        // The bookAhead hours are turned into minutes here, and the car's nextBooking is also in
        // minutes from now. For example, with bookAhead 2 and nextBooking 45, the free time ends
        // 45 minutes from now.
        return now + Math.min(car.optLong("nextBooking", Long.MAX_VALUE), system.optLong("bookAhead") * 60) * 60000L;
    }

    /** A booking in the shape its service reads. */
    private static JSONObject carReservation(Booking b) throws Exception {
        JSONObject car = b.car;
        if (b.code.equals("automobile")) {
            // The date the booking was made, in the /Date(ms)/ form the app cuts its number out of; it holds for HOLD.
            return new JSONObject().put("bookingId", b.id).put("Id", car.getString("id")).put("Name", car.getString("name")).put("ModelName", car.getString("model"))
                    .put("Date", "/Date(" + (b.until - HOLD) + ")/").put("Position", new JSONObject().put("Lat", car.getDouble("lat")).put("Lon", car.getDouble("lng")));
        } else if (b.code.equals("enjoy")) {
            SimpleDateFormat rome = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            rome.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            return new JSONObject().put("bookingID", b.id).put("dateEnd", rome.format(new Date(b.until))).put("vehicle", new JSONObject().put("providerID", 210)
                    .put("virtualRentalID", car.getString("id")).put("plates", car.getString("name")).put("geoLat", car.getDouble("lat")).put("geoLng", car.getDouble("lng")));
        }
        return new JSONObject().put("reservationId", b.id).put("latitude", car.getDouble("lat")).put("longitude", car.getDouble("lng")).put("end", b.until);
    }

    /** The car's booking that still holds, or null. */
    private static Booking booking(String code, String car) {
        Booking b = bookings.get(code + " " + car);
        return b != null && b.until > System.currentTimeMillis() ? b : null;
    }

    /** Books the car for the user (or gives the user's booking of it); null when the system has no such car or another account holds it. */
    private static Booking book(String code, String car, String user) throws Exception {
        JSONObject placemark = find(system(code).getJSONArray("placemarks"), "id", car);
        Booking b = placemark == null ? null : booking(code, car);
        if (placemark != null && b == null) {
            b = new Booking();
            b.code = code;
            b.id = "" + ++serial;
            b.user = user;
            b.car = placemark;
            b.until = System.currentTimeMillis() + HOLD;
            bookings.put(code + " " + car, b);
        }
        return b != null && b.user.equals(user) ? b : null;
    }

    private static boolean cancel(String code, String car, String user) {
        Booking b = booking(code, car);
        return b != null && b.user.equals(user) && bookings.remove(code + " " + car) != null;
    }

    /** The user's bookings in the system that still hold. */
    private static List<Booking> held(String code, String user) {
        List<Booking> r = new ArrayList<>();
        for (Iterator<Booking> i = bookings.values().iterator(); i.hasNext(); ) {
            Booking b = i.next();
            if (b.until <= System.currentTimeMillis()) {
                i.remove();
            } else if (b.code.equals(code) && b.user.equals(user)) {
                r.add(b);
            }
        }
        return r;
    }

    // ---- the data set and the calls ----

    private static synchronized JSONObject data() throws Exception {
        if (data == null) {
            try (InputStream in = SharingServer.class.getResourceAsStream("/transitBgtfs.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            account = data.getJSONObject("account");
            // The account is a bike-share member too, without a plan.
            members.put(account.getString("user"), new JSONObject(account.toString()));
        }
        return data;
    }

    private static JSONObject account() throws Exception {
        data();
        return account;
    }

    /** Whether the user name and password are the data set's account. */
    private static boolean signIn(String user, String password) throws Exception {
        // Only the data set's one account signs in here, where the real providers keep an account
        // per customer.
        return account().getString("user").equals(user) && account().getString("password").equals(password);
    }

    /** The sharing system of the data set with the code. */
    private static JSONObject system(String code) throws Exception {
        return find(data().getJSONArray("sharing"), "code", code);
    }

    /** The first object of the array whose key reads as the value, or null. */
    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The basic credentials of the call, {user, password}, or null. */
    private static String[] credentials(HttpExchange e) {
        String header = e.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static String body(HttpExchange e) throws Exception {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> r = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                r.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return r;
    }

    private static String text(Node parent, String tag) {
        Node n = ((Element) parent).getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void json(HttpExchange e, int status, Object body) throws Exception {
        OnlineServer.send(e, status, "application/json", body.toString());
    }
}
